/*
 * Shows a confirmation AlertDialog whose title, message, button texts and click listeners come
 * from a constructor and are kept in fields until onCreateDialog reads them. The instance is
 * retained, so those fields survive a rotation. If onCreate sees saved state, the dialog is
 * dismissed before it is ever shown. With dual confirmation, a checkbox must be ticked before the
 * positive listener runs. show commits with state loss allowed, so it can be called after the host
 * has saved its state.
 */
package br.com.jalbetro.onmobile.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import br.com.jalbetro.onmobile.R;

public class ConfirmDialogFragment extends DialogFragment {

	private CharSequence title;
	private CharSequence message;
	private CharSequence positiveText;
	private CharSequence negativeText;
	private OnClickListener positiveListener;
	private OnClickListener negativeListener;
	/**
	 * When true, the positive listener only runs if the checkbox is ticked; the other constructors
	 * leave it false.
	 */
	private boolean dualConfirmation;

	/**
	 * Used only by the system, to rebuild the dialog after it ended the process; onCreate drops it.
	 */
	public ConfirmDialogFragment() {
		super();
	}

	public ConfirmDialogFragment(CharSequence title, CharSequence message,
			CharSequence positiveText, OnClickListener positiveListener,
			CharSequence negativeText, OnClickListener negativeListener) {
		super();
		this.title = title;
		this.message = message;
		this.positiveText = positiveText;
		this.positiveListener = positiveListener;
		this.negativeText = negativeText;
		this.negativeListener = negativeListener;
	}

	public ConfirmDialogFragment(CharSequence title, CharSequence message,
			CharSequence positiveText, OnClickListener positiveListener,
			CharSequence negativeText, OnClickListener negativeListener,
			boolean dualConfirmation) {
		super();
		this.title = title;
		this.message = message;
		this.positiveText = positiveText;
		this.positiveListener = positiveListener;
		this.negativeText = negativeText;
		this.negativeListener = negativeListener;
		this.dualConfirmation = dualConfirmation;
	}

	/**
	 * Single-button form: negativeText stays null, so no negative button is added and the dialog
	 * cannot be cancelled.
	 */
	public ConfirmDialogFragment(CharSequence title, CharSequence message,
			CharSequence positiveText, OnClickListener confirmListener) {
		super();
		this.title = title;
		this.message = message;
		this.positiveText = positiveText;
		this.positiveListener = confirmListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the texts and listeners across configuration changes, since they are never written
		// to a Bundle.
		setRetainInstance(true);
		// A retained dialog is not created again on a rotation, so saved state means the process
		// was ended: its texts and listeners are lost, and the dialog goes without showing.
		if (savedInstanceState != null) {
			setShowsDialog(false);
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The themed context is used both by the builder and by the inflated checkbox view, so
		// both get R.style.Dialog.
		ContextThemeWrapper ctxThemeWrapper = new ContextThemeWrapper(
				getActivity(), R.style.Dialog);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctxThemeWrapper);

		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positiveText, positiveListener);

		// Back or outside cancel is allowed only when there is a negative button with no listener
		// of its own. For example, negativeText set with a null negativeListener makes the dialog
		// cancelable; a negative listener, or no negative button at all, keeps it non-cancelable.
		setCancelable(false);
		if (negativeText != null) {
			builder.setNegativeButton(negativeText, negativeListener);
			if (negativeListener == null) {
				setCancelable(true);
			}
		}

		if (dualConfirmation) {
			View confirmationView = View.inflate(ctxThemeWrapper,
					R.layout.dialog_dual_confirmation, null);
			final CheckBox checkBox = ((CheckBox) confirmationView.findViewById(R.id.chkConfirm));
			// Replaces the positive button set above, keeping the same text but wrapping the
			// listener.
			builder.setPositiveButton( positiveText, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The checkbox is read at click time; if it is unticked, the listener is
					// skipped and a toast is shown instead.
					if (checkBox.isChecked() && positiveListener != null) {
						positiveListener.onClick(dialog, which);
					}
					if (!checkBox.isChecked()) {
						Toast.makeText(getActivity(), R.string.operacao_nao_confirmada, Toast.LENGTH_LONG).show();
					}
				}
			});
			builder.setView(confirmationView);
		}

		return builder.create();
	}

	@Override
	public void show(FragmentManager fm, String tag) {
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}

}
