/*
 * Edits the extra fields of the current order: customer order number, e-mail copy, notes, delivery
 * date, urgent flag, and delivery and billing addresses. onCreateView fills the widgets from the
 * shared Pedido. Address choices round-trip through EnderecoListActivity and return in
 * onActivityResult. The delivery date is written to the order as soon as it is picked. The other
 * fields are copied back in onPause through salvarPedido, and only while the order is NaoEnviado.
 * onResume enables or disables the fields by status and registers this fragment to receive the
 * order's messages, which it shows as dialogs.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.provider.Endereco;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;
import br.com.jalbetro.onmobile.ui.widget.DatePickerFragment;
import br.com.jalbetro.onmobile.ui.widget.MessageListener;
import br.com.jalbetro.onmobile.util.onLibrary;

import java.util.Calendar;

public class PedidoAdicionaisFragment extends Fragment implements MessageListener {

	/**
	 * Shared order from Pedido.getCurrent(); read when the view is built, written on date pick and
	 * on pause.
	 */
	private Pedido pedido;
	private TextView dataEntregaText;
	private EditText edtPedidoCliente;
	private EditText edtCopia;
	private TextView lblObservacao;
	private EditText edtObservacao;
	private LinearLayout dataEntregaLayout;
	private TextView txtEnderecoEntrega;
	private TextView txtEnderecoCobranca;
	private CheckBox chkUrgente;
	private CheckBox chkCopia;
	/**
	 * The chosen address codes live here between picks and are copied to the order only in
	 * salvarPedido.
	 */
	private String enderecoEntregaCod;
	private String enderecoCobrancaCod;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		pedido = Pedido.getCurrent();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.fragment_pedido_adicionais, null);

		edtPedidoCliente = (EditText) view.findViewById(R.id.edtPedidoCliente);
		edtCopia = (EditText) view.findViewById(R.id.edtCopia);
		lblObservacao = (TextView) view.findViewById(R.id.lblObs);
		edtObservacao = (EditText) view.findViewById(R.id.edtObs);
		dataEntregaText = (TextView) view.findViewById(R.id.txtDataEntrega);
		dataEntregaLayout = (LinearLayout) view.findViewById(R.id.dataEntrega);
		chkUrgente = (CheckBox) view.findViewById(R.id.chkUrgente);
		chkCopia = (CheckBox) view.findViewById(R.id.chkCopia);

		final AppPreferences preferencias = AppPreferences.getInstance();
		
		// The simple notes block is shown only when the pedidoObsSimples preference is on.
		if (preferencias.pedidoObsSimples == false)
    			view.findViewById(R.id.obs_simples).setVisibility(View.GONE);

		// filtro de caracteres dos campos de texto
		InputFilter filtro = onLibrary.createLatin1Filter();

		// filtro para limitar o tamanho máximo da observação
		InputFilter.LengthFilter lenFilter = 
				new InputFilter.LengthFilter(preferencias.pedidoObsLimite);

		// atribui os filtros aos campos de texto
		onLibrary.addFilter(edtPedidoCliente, filtro);
		onLibrary.addFilter(edtCopia, filtro);
		// The notes field gets both the length cap and the Latin-1 filter; the other two text
		// fields get only the character filter.
		onLibrary.addFilter(edtObservacao, lenFilter);
		onLibrary.addFilter(edtObservacao, filtro);

		Endereco endereco = new Endereco();

		enderecoEntregaCod = pedido.getAddressDelivery();
		// The order's saved delivery address code selects the row; an empty cursor shows the
		// "choose address" prompt instead of a description.
		Endereco.EnderecoCursor ecursor = endereco.findEndereco(
				pedido.getCustomerCode(), 
				Endereco.EnderecoTipo.Entrega,
				enderecoEntregaCod);
		
		String enderecoEntregaDescricao;
		if (ecursor.getCount() > 0) {
			enderecoEntregaDescricao = ecursor.getDescricao();
		} else {
			enderecoEntregaDescricao = getString(R.string.escolha_endereco);
		}
		// Closed before the variable is reused for the billing lookup.
		ecursor.close();
		
		txtEnderecoEntrega = (TextView) view.findViewById(R.id.txtEnderecoEntrega);
		txtEnderecoEntrega.setText(enderecoEntregaDescricao);
		txtEnderecoEntrega.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), EnderecoListActivity.class);
        		intent.putExtra("titulo",
        				getString(R.string.endereco_entrega));
        		intent.putExtra("clienteCod",
        				pedido.getCustomerCode());
        		intent.putExtra("enderecoCod",
        				enderecoEntregaCod);
        		intent.putExtra("pesquisa",
        				Endereco.EnderecoTipo.Entrega);
        		// Both address pickers use request code 0; onActivityResult tells them apart by
        		// the "pesquisa" extra in the result. Calling the fragment's own
        		// startActivityForResult routes the result back to this fragment.
        		PedidoAdicionaisFragment.this.startActivityForResult(intent, 0);
            }
        });

		enderecoCobrancaCod = pedido.getAddressBilling();
		// Same lookup as for delivery, but with the billing type and the order's billing code.
		ecursor = endereco.findEndereco(
				pedido.getCustomerCode(), 
				Endereco.EnderecoTipo.Cobranca,
				enderecoCobrancaCod);
		
		String enderecoCobrancaDescricao;
		if (ecursor.getCount() > 0) {
			enderecoCobrancaDescricao = ecursor.getDescricao();
		} else {
			enderecoCobrancaDescricao = getString(R.string.escolha_endereco);
		}
		ecursor.close();
		
		txtEnderecoCobranca = (TextView) view.findViewById(R.id.txtEnderecoCobranca);
		txtEnderecoCobranca.setText(enderecoCobrancaDescricao);
		txtEnderecoCobranca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), EnderecoListActivity.class);
        		intent.putExtra("titulo",
        				getString(R.string.endereco_cobranca));
        		intent.putExtra("clienteCod",
        				pedido.getCustomerCode());
        		intent.putExtra("enderecoCod",
        				enderecoCobrancaCod);
        		intent.putExtra("pesquisa",
        				Endereco.EnderecoTipo.Cobranca);
        		PedidoAdicionaisFragment.this.startActivityForResult(intent, 0);
            }
        });
		
		edtPedidoCliente.setText(pedido.getCustomerOrderNumber());
		edtCopia.setText(pedido.getEmail());
		edtObservacao.setText(pedido.getNotes());
		dataEntregaText.setText(pedido.getDeliveryDateText());
		chkUrgente.setChecked(pedido.isUrgent());
		chkCopia.setChecked(pedido.isSendEmail());
		// Counter label in the form "<label> - typed/limit", e.g. 12 characters with a limit of
		// 200 gives " - 12/200"; the watcher below redraws it after each edit.
		lblObservacao.setText(getString(R.string.observacao) 
				+ String.format(" - %d/%d", 
						edtObservacao.getText().length(),
						preferencias.pedidoObsLimite));

		edtObservacao.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            	lblObservacao.setText(getString(R.string.observacao) 
        				+ String.format(" - %d/%d", 
        						edtObservacao.getText().length(),
        						preferencias.pedidoObsLimite));
            }
        });

		final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {

				// The Calendar starts at the current moment and only year, month and day are
				// replaced; monthOfYear is zero-based like Calendar.MONTH, so it needs no
				// adjustment. The time part is dropped by the Date format.
				Calendar c = Calendar.getInstance(); 
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                
				// Stored on the order immediately rather than in salvarPedido; the label is then
				// refreshed from the order, so it shows the order's own formatting.
				pedido.setDeliveryDate(onLibrary.formatDate(
						c.getTime(), onLibrary.DateFormatTo.Date));
				dataEntregaText.setText(pedido.getDeliveryDateText());
			}

		};
		dataEntregaLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The shown date text is passed so the picker opens on the current delivery date.
				String data = dataEntregaText.getText().toString();
				DatePickerFragment datePicker = new DatePickerFragment(data,
						mDateSetListener);
				datePicker.show(getFragmentManager(), null);
			}
		});


		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves both codes and labels unchanged; on RESULT_OK the result intent
		// is read without a null check.
		if (resultCode == Activity.RESULT_OK) {
			Endereco.EnderecoTipo pesquisa = (Endereco.EnderecoTipo) 
					data.getSerializableExtra("pesquisa");
			
			// The result must carry "pesquisa"; a switch on a null enum throws
			// NullPointerException.
			switch (pesquisa) {
				case Entrega:
					enderecoEntregaCod = 
							data.getStringExtra("enderecoCod");
					txtEnderecoEntrega.setText(
							data.getStringExtra("enderecoDescricao"));
					break;
				case Cobranca:
					enderecoCobrancaCod = 
							data.getStringExtra("enderecoCod");
					txtEnderecoCobranca.setText(
							data.getStringExtra("enderecoDescricao"));
					break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Reads the widgets, so it needs onCreateView to have run; for orders no longer NaoEnviado it
	 * leaves the stored values as they are.
	 */
	public void salvarPedido() {

		if (pedido.getStatus() == Pedido.PedidoStatus.NaoEnviado) {
			pedido.setCustomerOrderNumber(edtPedidoCliente.getText().toString());
			pedido.setEmail(edtCopia.getText().toString());
			pedido.setDescricaoObs(edtObservacao.getText().toString());
			pedido.setSendEmail(chkCopia.isChecked());
			pedido.setUrgent(chkUrgente.isChecked());
			
			pedido.setAddressDelivery(enderecoEntregaCod);
			pedido.setAddressBilling(enderecoCobrancaCod);
		}
	}

	/**
	 * The address labels are disabled too, so their click listeners no longer open the picker.
	 */
	public void desabilitarCampos() {
		edtPedidoCliente.setEnabled(false);
		edtCopia.setEnabled(false);
		edtObservacao.setEnabled(false);
		dataEntregaLayout.setEnabled(false);
		chkUrgente.setEnabled(false);
		chkCopia.setEnabled(false);
		txtEnderecoCobranca.setEnabled(false);
		txtEnderecoEntrega.setEnabled(false);
	}

	/**
	 * Mirror of desabilitarCampos; onResume picks one of the two by order status.
	 */
	public void habilitarCampos() {
		edtPedidoCliente.setEnabled(true);
		edtCopia.setEnabled(true);
		edtObservacao.setEnabled(true);
		dataEntregaLayout.setEnabled(true);
		chkUrgente.setEnabled(true);
		chkCopia.setEnabled(true);
		txtEnderecoCobranca.setEnabled(true);
		txtEnderecoEntrega.setEnabled(true);
	}

	// salva os dados no objeto Pedido
	@Override
	public void onPause() {

		// The order's messages reach this fragment only between onResume and onPause; the listener
		// is cleared before the edits are saved.
		pedido.setChangeListener(null);
		salvarPedido();
		super.onPause();
	}

	
	// habilitar/desabilitar campos da tela
	@Override
	public void onResume() {

		super.onResume();
		pedido.setChangeListener(this);
		// The status is checked on every resume, so a change made elsewhere is reflected on
		// return.
		if (pedido.getStatus() == Pedido.PedidoStatus.NaoEnviado) {
			habilitarCampos();
		} else {
			desabilitarCampos();
		}
	}

	// exibe a mensagem
	@Override
	public void onMessage(String message, String details) {

		// Each message becomes a dialog with a single OK button and no callback.
		new ConfirmDialogFragment(message, details,
				getString(R.string.ok), null).show(getFragmentManager(), null);
	}

}
