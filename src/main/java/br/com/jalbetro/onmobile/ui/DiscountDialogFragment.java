/*
 * Shows a dialog for viewing and changing the discount of the order returned by
 * Pedido.getCurrent(). onCreate grabs the order, the AppPreferences instance and the keyboard
 * service. onCreateView builds the views and wires the listeners, and onStart fills them from the
 * order's current discount type and text. Saving goes through applyDiscount, which writes the
 * typed value back to the order. Saving and cancelling both call the optional dismiss listener,
 * hide the keyboard and then dismiss the dialog.
 */
package br.com.jalbetro.onmobile.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.prefs.Parametros.Desconto;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.ui.widget.DecimalKeyListener;

public class DiscountDialogFragment extends DialogFragment {
	/*
	 * Tipo de desconto
	 * Valor do desconto
	 * Valor dos itens
	 */
		
	private RadioButton percentRadio, valueRadio;
	private EditText discountEdit;
	private TextView currentValueText, itemsTotalText, itemsTotalText2;
	private LinearLayout itemsTotalView;
	/**
	 * Set through setOnDismissListener and may be null. Both close paths call it themselves with
	 * getDialog(), before dismiss().
	 */
	private DialogInterface.OnDismissListener dismissListener;
	private Pedido order;
	private AppPreferences settings;
	private InputMethodManager inputMethodManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in a field so onStart can force the keyboard open and both close paths can hide it.
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		setStyle(STYLE_NO_TITLE, 0);
		// Assigned only here, so the dialog keeps working on the order that was current when it
		// was created.
		order = Pedido.getCurrent();
		settings = AppPreferences.getInstance();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The current discount text is labelled by type: Absoluto puts the currency symbol and a
		// space before it, and Percentual adds a space and the percentage symbol after it.
		String discount = order.getDiscountText();
		switch (order.getDiscountType()) {
		case Absoluto:
			valueRadio.setChecked(true);
			discountEdit.setKeyListener(DecimalKeyListener.getInstance(7, 2));
			discount = getString(R.string.simbolo_cifra) +" "+ discount;
			break;
		case Percentual:
			percentRadio.setChecked(true);
			int decPrec = settings.descontoPedidoDec;
			// A descontoPedidoDec of zero selects the one-argument getInstance(3). Any other value
			// is passed as the second argument next to 6. The radio listener repeats this choice.
			if (decPrec != 0) {
				discountEdit.setKeyListener(DecimalKeyListener.getInstance(6, decPrec));
			} else
				discountEdit.setKeyListener(DecimalKeyListener.getInstance(3));
			discount += " "+ getString(R.string.simbolo_porcentagem);
			break;
		}
		
		currentValueText.setText(getString(R.string.valor_atual, discount));
		itemsTotalText.setText(order.getItemsValueFormatted());
		itemsTotalText2.setText(order.getItemsValue2Formatted());
		// When descontoPedidoAlt is false, both radios are disabled, so the discount type stays
		// the order's own.
		valueRadio.setEnabled(settings.descontoPedidoAlt);
		percentRadio.setEnabled(settings.descontoPedidoAlt);
		// The second items total is hidden when produtoVrAltSt is set and the client type is
		// Consumidor. It is also hidden when produtoVrAltSt and produtoVrAlt are both false. In
		// every other case it stays visible.
		if ((settings.produtoVrAltSt && order.getClientType() == Parametros.ClienteTipo.Consumidor) ||
		(!settings.produtoVrAltSt && !settings.produtoVrAlt)) {
			itemsTotalView.setVisibility(View.GONE);
		}
		// Runs on every onStart, so the keyboard is forced open each time the dialog starts.
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_pedido_desconto, null);
		getDialog().setContentView(view);
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		percentRadio = (RadioButton) view.findViewById(R.id.rbPorc);
		valueRadio = (RadioButton) view.findViewById(R.id.rbValor);
		discountEdit = (EditText) view.findViewById(R.id.edtDesconto);
		currentValueText = (TextView) view.findViewById(R.id.txtDesconto);
		itemsTotalText = (TextView) view.findViewById(R.id.txtVrItens);
		itemsTotalView = (LinearLayout) view.findViewById(R.id.viewVrItens2);
		itemsTotalText2 = (TextView) view.findViewById(R.id.txtVrItens2);
		
		OnClickListener radioListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rbValor:
					discountEdit.setKeyListener(DecimalKeyListener.getInstance(7, 2));
					break;
				case R.id.rbPorc:
					if (settings.descontoPedidoDec != 0)
						discountEdit.setKeyListener(DecimalKeyListener.getInstance(6, settings.descontoPedidoDec));
					else
						discountEdit.setKeyListener(DecimalKeyListener.getInstance(3));
					break;
				default:
					break;
				}
				// Clears the field after the key listener is switched, so text typed under the
				// other discount type is not kept.
				discountEdit.setText("");
			}
		};
		percentRadio.setOnClickListener(radioListener);
		valueRadio.setOnClickListener(radioListener);
		discountEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action applies the discount. Other actions return false and get
				// the editor's default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					applyDiscount();
					return true;
				}
				return false;
			}
		});
		
		Button salvar = (Button) view.findViewById(R.id.btnSalvar);
		salvar.setText(R.string.aplicar_desconto);
		salvar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyDiscount();				
			}
		});
		
		Button cancelar = (Button) view.findViewById(R.id.btnCancelar);
		cancelar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling notifies the listener the same way as saving but leaves the order
				// untouched.
				if (dismissListener != null)
					dismissListener.onDismiss(getDialog());
				inputMethodManager.hideSoftInputFromWindow(discountEdit.getWindowToken(), 0);
				dismiss();
			}
		});
		return null;
	}
	
	private void applyDiscount() {
		Desconto ds = null;
		if (percentRadio.isChecked())
			ds = Desconto.Percentual;
		else if (valueRadio.isChecked())
			ds = Desconto.Absoluto;
		// Empty input leaves the order's discount unchanged, but the dialog still closes and the
		// listener is still notified.
		if (!TextUtils.isEmpty(discountEdit.getText()))
			order.setDiscount(ds, discountEdit.getText().toString());
		if (dismissListener != null)
			dismissListener.onDismiss(getDialog());
		// Uses discountEdit's window token, so the keyboard is hidden before dismiss() is called.
		inputMethodManager.hideSoftInputFromWindow(discountEdit.getWindowToken(), 0);
		dismiss();
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		dismissListener = listener;
	}
	
}
