/*
 * Shows EmpresasFragment as its single pane and treats leaving as logout: both the back key and
 * the home button start LoginActivity and finish this screen.
 */
package br.com.jalbetro.onmobile.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;

import br.com.jalbetro.onmobile.ui.EmpresasFragment;
import br.com.jalbetro.onmobile.ui.LoginActivity;
import br.com.jalbetro.onmobile.ui.SinglePaneActivity;

public class EmpresaListActivity extends SinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new EmpresasFragment();
	}

	private void logout() {
		Intent intent = new Intent(getBaseContext(), LoginActivity.class);
		// CLEAR_TOP closes every activity above an existing LoginActivity in the task rather than
		// stacking another one on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		logout();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The home button may be null, in which case only the back key logs out.
		ImageButton actionLeft = getMenuHelper().getHomeButton();
		if (actionLeft != null) {
			actionLeft.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					logout();
				}
			});
		}
	}
}
