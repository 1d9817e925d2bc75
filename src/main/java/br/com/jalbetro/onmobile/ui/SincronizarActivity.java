/*
 * Hosts a single SincronizarFragment kept across configuration changes through setRetainInstance,
 * and blocks the back button with a short toast while that fragment reports a sync still running.
 */
package br.com.jalbetro.onmobile.ui;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import br.com.jalbetro.onmobile.R;

public class SincronizarActivity extends SinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        Fragment f = new SincronizarFragment();
        f.setRetainInstance(true);
        return f;
    }

    @Override
    public void onBackPressed() {
        SincronizarFragment f = (SincronizarFragment)getPaneFragment();
        if (f.isSyncing()) {
            Toast.makeText(this, getString(R.string.aguarde_sincronizacao_finalizar), Toast.LENGTH_SHORT).show();
        }else {
            super.onBackPressed();
        }
    }
}
