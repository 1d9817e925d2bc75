/*
 * Builds the about box as an AlertDialog whose body is an inflated layout; tapping the logo image
 * in that layout sends a view intent for a fixed web address, and the OK button only closes the
 * dialog.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import br.com.jalbetro.onmobile.R;

public class AboutDialogFragment extends DialogFragment {

	/**
	 * Any activity that handles ACTION_VIEW for the parsed URI is started; the fragment has to be
	 * attached to an activity for startActivity to work.
	 */
	private void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {			
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.sobre);
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.fragment_about_dialog, null);
		
		ImageView imageView = (ImageView)root.findViewById(R.id.logo_about);
		imageView.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				AboutDialogFragment.this.openUrl("http://www.company.example");										
			}
		});
		
		builder.setView(root);
		// A null listener means the button does nothing beyond the dialog's own dismissal.
		builder.setPositiveButton(R.string.ok, null);
		return builder.create();
	}

}
