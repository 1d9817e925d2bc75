package br.com.jalbetro.onmobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import br.com.jalbetro.onmobile.R;

/**
 * Base class for activities that show a single fragment in
 * {@code R.id.root_container}.
 */
public abstract class SinglePaneActivity extends BaseActivity {

	/**
	 * The fragment shown in the root container.
	 */
	private Fragment contentFragment;

	/**
	 * Looks up the fragment currently placed in the root container.
	 */
	protected Fragment getPaneFragment() {
		// Caches the fragment found in the root container in the field, so the field and the
		// return value always agree after this call.
		contentFragment = getSupportFragmentManager().findFragmentById(R.id.root_container);
		return contentFragment;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_singlepane_empty);

		// Determina opção de home
		Intent intent = getIntent();
		CharSequence title = intent.getStringExtra(Intent.EXTRA_TITLE);
		// With no extras, the home option is on and the default buttons are off.
		boolean goHome = intent.getBooleanExtra("go_home", true);
		boolean defaultButtons = intent.getBooleanExtra("default_buttons", false);
		
		getMenuHelper().setActionBar(getTitle(),goHome, defaultButtons);
		// The EXTRA_TITLE extra replaces the activity title only when present; setActionBar() above
		// still receives the activity title.
		getMenuHelper().setTitle(title == null ? getTitle() : title);

		// Only on first creation. After a restore the fragment manager puts the old fragment back
		// in the container itself, so adding here would stack a second copy.
		if (savedInstanceState == null) {
			// Create new fragment and transaction
			contentFragment = onCreatePane();
			contentFragment.setArguments(intentToBundle(getIntent()));

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.root_container, contentFragment);
			transaction.commit();
		}
	}

	/**
	 * Creates the fragment to be shown in the root container.
	 */
	protected abstract Fragment onCreatePane();
	
}
