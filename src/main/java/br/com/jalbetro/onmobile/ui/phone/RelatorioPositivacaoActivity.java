/*
 * Single-pane phone screen whose content is a PositivationReportFragment; all other behaviour
 * comes from SinglePaneActivity.
 */
package br.com.jalbetro.onmobile.ui.phone;

import android.support.v4.app.Fragment;

import br.com.jalbetro.onmobile.ui.PositivationReportFragment;
import br.com.jalbetro.onmobile.ui.SinglePaneActivity;

public class RelatorioPositivacaoActivity extends SinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new PositivationReportFragment();
	}

}
