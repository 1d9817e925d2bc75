/*
 * Common base for the app's fragment activities. It wires an ActionBarCompat helper into the
 * options menu, key handling and post-create step, and handles two shared menu items. The settings
 * item does not open its screen directly: it asks the RestrictionManager singleton to check the
 * data-change restriction and opens the company list only from the listener callback. The static
 * helpers convert between intents and bundles, so fragment arguments can be read back as intent
 * extras.
 */
package br.com.jalbetro.onmobile.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.security.OnRetornoListener;
import br.com.jalbetro.onmobile.security.Restricao;
import br.com.jalbetro.onmobile.security.RestrictionManager;
import br.com.jalbetro.onmobile.ui.phone.EmpresaListActivity;
import br.com.jalbetro.onmobile.util.ActionBarCompat;

public abstract class BaseActivity extends FragmentActivity {
	
	/**
	 * Built around this activity; the menu and key overrides below ask it first and fall back to
	 * the framework only when it reports the event as unhandled.
	 */
	final ActionBarCompat menuHelper = ActionBarCompat.wrap(this);
	
	/**
	 * The restriction and listener are set on the shared manager before verifyAccess() is called.
	 * The company list opens only when the listener receives OperacaoLiberada, and any other
	 * result leaves the screen as it is.
	 */
	private void openCompanyListChecked() {
		OnRetornoListener listener = new OnRetornoListener() {
			@Override
			public void onResult(Retorno reason, Restricao restriction) {
				if (reason == Retorno.OperacaoLiberada) {
					Intent intent = new Intent(BaseActivity.this.getBaseContext(), EmpresaListActivity.class);
					// CLEAR_TOP returns to an existing list instance in the task and removes the
					// activities above it, instead of stacking a new copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(Intent.EXTRA_TITLE, BaseActivity.this.getString(R.string.cadastro_empresas));
					BaseActivity.this.startIntent(intent);
				}
			}
		};

		Restricao restriction = new Restricao();
		restriction.code = Restricao.CodigoRestricao.SistemaAlterarDados;

		RestrictionManager manager = RestrictionManager.getInstance();
		manager.setRestriction(restriction);
		manager.setListener(listener);
		manager.verifyAccess();
	}
	
	private void showAboutDialog() {
		DialogFragment about = new AboutDialogFragment();
		about.show(this.getSupportFragmentManager(), "AboutDialogFragment");
	}
	
	public void close() {
		this.finish();
	}
	
	/**
	 * Rebuilds an intent from a bundle, restoring the data URI kept under "_uri".
	 */
	public static Intent bundleToIntent(Bundle b) {
		Intent intent = new Intent();
		// A null bundle yields an empty intent, so callers can read extras with their defaults and
		// need no null check.
		if (b == null) return intent;
		
		Uri contentUri = (Uri)b.getParcelable("_uri");		
        if (contentUri != null) {
        	intent.setData(contentUri);
        }
        intent.putExtras(b);
        // putExtras also copied the URI entry, so it is removed here. For example, a bundle
        // holding "_uri" and "produtoCod" becomes an intent with that URI as its data and only
        // produtoCod as an extra.
        intent.removeExtra("_uri");
        
        return intent;
	}

	/**
	 * Copies an intent's extras into a bundle, keeping its data URI under "_uri".
	 */
	public static Bundle intentToBundle(Intent intent) {
		Bundle b = new Bundle();
		if (intent == null) return b;
		
		Uri uri = intent.getData();
        if (uri != null) {
        	b.putParcelable("_uri", uri);
        }
        // getExtras() returns null when the intent carries no extras, so the check keeps null away
        // from putAll.
        if(intent.getExtras() != null) {
        	b.putAll(intent.getExtras());
        }
        return b;
	}
		
	protected ActionBarCompat getMenuHelper() {
		return this.menuHelper;
	}	
	
	public void startIntent(Intent intent) {
		startActivity(intent);		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (this.menuHelper.addDefaultMenuItems(menu)) {
			return true;
		}
		
		return super.onCreateOptionsMenu(menu);	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (this.menuHelper.isMenuKeyEvent(keyCode, event)) {
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (this.menuHelper.handleBackKey(keyCode, event)) {
			return true;
		}
		
		return super.onKeyLongPress(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = true;

		if (itemId == R.id.menu_configuracao) {
			openCompanyListChecked();
		} else if (itemId == R.id.menu_about){
			this.showAboutDialog();
		} else {
			handled = false;
		}

		// Only the settings and about items are consumed here; any other item goes to the
		// framework's default handling.
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate and any state restore, which is when the helper adds its buttons.
		this.menuHelper.addMenuButtons(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}	
}
