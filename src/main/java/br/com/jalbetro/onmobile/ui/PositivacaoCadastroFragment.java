/*
 * Records one visit result (Positivado or Negativado) for the current seller and a client: a
 * standard reason picked from a spinner plus free text. onCreate reads the client and date
 * arguments. With no date it starts a new Negativado entry dated today; otherwise it loads the
 * stored row and may lock the form as readOnly. onCreateView binds the widgets, and its listeners
 * copy each user choice into the fields. salvar checks the required-reason rule, writes the fields
 * to positivacao and saves, and fechar then closes the host activity or pops the back stack.
 */
package br.com.jalbetro.onmobile.ui;

import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.provider.Positivacao;
import br.com.jalbetro.onmobile.provider.Positivacao.PositivacaoCursor;
import br.com.jalbetro.onmobile.provider.Positivacao.PositivacaoTipo;
import br.com.jalbetro.onmobile.provider.PositivacaoProvider;
import br.com.jalbetro.onmobile.ui.phone.PositivacaoCadastroActivity;
import br.com.jalbetro.onmobile.util.onLibrary;

public class PositivacaoCadastroFragment extends Fragment {
	/**
	 * Shared singleton held statically. It supplies vendedorCod and the two per-type rules
	 * (positivacaoMsg, negativacaoMsg) that decide whether a reason is required.
	 */
	private static AppPreferences preferences = AppPreferences.getInstance();

	private String codigoEmpresa;
	private String codigoCliente = "";
	/**
	 * Description of the selected standard reason. It is used only for the required-reason check
	 * and to find the spinner position; it is never written to positivacao.
	 */
	private String observacao;
	private String codigoMotivo;
	private String dataPositivacao = "";
	/**
	 * Free text the user typed. The second TextWatcher keeps it current, and salvar stores it.
	 */
	private String observacaoTexto;
	private Positivacao.PositivacaoTipo tipo;
	private String descricaoTipo;
	private Positivacao positivacao;
	/**
	 * Set in onCreate when a stored entry breaks the required-reason rule. It hides the cancel
	 * button and makes fechar(false) do nothing, so the user must pick a reason and save.
	 */
	private boolean readOnly = false;
	private PositivacaoProvider.PositivacaoPadraoCursor cursorObservacoes;

	private TextView tipoTextView, dataTextView;
	private Spinner spinnerObsPadrao;
	private TextView lblObservacao;
	private EditText edtObservacao;
	private Button salvarButton;
	private Button cancelarButton;

	private void salvar() {
		// The reason is required when the preference for this entry's type is Obrigatorio. For
		// example, a Negativado entry with negativacaoMsg Obrigatorio and no spinner choice shows
		// the toast and saves nothing.
		if (((preferences.positivacaoMsg == Parametros.Mensagem.Obrigatorio && tipo == PositivacaoTipo.Positivado)
				|| (preferences.negativacaoMsg == Parametros.Mensagem.Obrigatorio && tipo == PositivacaoTipo.Negativado))
				&& TextUtils.isEmpty(observacao)) {
			Toast.makeText(getActivity(), R.string.escolha_observacao,
					Toast.LENGTH_LONG).show();
			return;
		}

		try {
			// Every form field is copied onto positivacao here, just before save. Values only
			// persist through this block.
			positivacao.setVendedorCod(codigoEmpresa);
			positivacao.setClienteCod(codigoCliente);
			positivacao.setPadraoCod(codigoMotivo);
			positivacao.setData(dataPositivacao);
			positivacao.setObservacao(observacaoTexto);
			positivacao.setTipo(tipo);
			positivacao.save();

			// The form closes only after save returns without SQLException. On failure it stays
			// open and keeps what was typed.
			fechar(true);
		} catch (SQLException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), getString(R.string.falha_gravar_alteracoes),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Public so a host can trigger it. It goes through fechar(false), so it has no effect while
	 * readOnly is set.
	 */
	public void cancelar() {
		fechar(false);
	}

	private void fechar(boolean saved) {
		// a read-only form can only be left by saving it
		if (readOnly && !saved)
			return;

		// The host is identified by class name. Inside PositivacaoCadastroActivity the whole
		// activity closes. In any other host, such as the tab container PositivacaoListFragment
		// uses, only the back-stack entry is popped.
		if (getActivity().getClass().getName()
				.equals(PositivacaoCadastroActivity.class.getName())) {
			((BaseActivity) getActivity()).close();
		} else {
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads clienteCod and positivacaoData. A bundle without positivacaoData leaves the date
		// null, which selects the new-entry branch below.
		Bundle extras = getArguments();
		if (extras != null) {
			codigoCliente = extras.getString("clienteCod");
			dataPositivacao = extras.getString("positivacaoData");
		}

		// One instance serves both to look up the stored row and to save. In the edit branch
		// pedidoNum is copied from the row so that a save keeps it.
		positivacao = new Positivacao();

		codigoEmpresa = preferences.vendedorCod;

		// New entry: type Negativado, empty reason code, and today's date from
		// onLibrary.getDataAtual().
		if (dataPositivacao == null) {
			codigoMotivo = "";
			tipo = PositivacaoTipo.Negativado;
			descricaoTipo = getString(R.string.negativacao);
			dataPositivacao = onLibrary.getDataAtual();
		} else {
			// Looks up the entry for this seller, client and date. Only the first row is read, and
			// the cursor is closed afterwards whether or not a row was found.
			PositivacaoCursor cursor = positivacao.queryByVendedorClienteData(codigoEmpresa,
					codigoCliente, dataPositivacao);
			if (cursor.moveToFirst()) {
				codigoCliente = cursor.getClienteCod();
				observacao = cursor.getPadraoDescricao();
				codigoMotivo = cursor.getPadraoCod();
				positivacao.setPedidoNum(cursor.getPedidoNum());
				dataPositivacao = cursor.getData();
				observacaoTexto = cursor.getObservacao();
				tipo = cursor.getTipo();
				descricaoTipo = cursor.getTipoDescricao();

				// Same rule salvar applies. A stored entry of a type that requires a reason but
				// has an empty description opens locked until it is saved with one.
				readOnly = (((preferences.positivacaoMsg == Parametros.Mensagem.Obrigatorio && tipo == PositivacaoTipo.Positivado) || (preferences.negativacaoMsg == Parametros.Mensagem.Obrigatorio
						&& tipo == PositivacaoTipo.Negativado)) && TextUtils
							.isEmpty(observacao));
			}
			cursor.close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup main = (ViewGroup) inflater.inflate(
				R.layout.fragment_positivacao_cadastro, container, false);

		tipoTextView = (TextView) main.findViewById(R.id.txtPositivacaoTipo);
		dataTextView = (TextView) main.findViewById(R.id.txtPositivacaoData);
		spinnerObsPadrao = (Spinner) main
				.findViewById(R.id.spnPositivacaoObsPadrao);
		lblObservacao = (TextView) main.findViewById(R.id.lblPositivacaoObs);
		edtObservacao = (EditText) main.findViewById(R.id.edtPositivacaoObs);

		// The limit only feeds the counter label. The watcher below repeats 128, so both must
		// change together. For example, 5 typed characters show " - 5/128" after the label.
		int max = 128;
		lblObservacao.setText(getString(R.string.observacao)
				+ String.format(" - %d/%d", edtObservacao.getText().length(),
						max));
		edtObservacao.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// getString needs the fragment attached, so the label is refreshed only while
				// isAdded() is true.
				if (isAdded())
					lblObservacao.setText(getString(R.string.observacao)
							+ String.format(" - %d/%d", edtObservacao.getText()
									.length(), 128));
			}
		});

		InputFilter filter = onLibrary.getFiltroTexto();
		onLibrary.adicionarFiltro(edtObservacao, filter);
		
		salvarButton = (Button) main.findViewById(R.id.btnSalvar);
		salvarButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				salvar();
			}
		});

		cancelarButton = (Button) main.findViewById(R.id.btnCancelar);
		cancelarButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelar();
			}
		});
		// Hidden while readOnly, matching fechar's refusal to close unsaved.
		cancelarButton.setVisibility(readOnly ? View.GONE : View.VISIBLE);

		// The spinner lists the standard reasons for the current tipo. The cursor is managed by
		// the host activity, so its lifecycle follows that activity.
		PositivacaoProvider provider = new PositivacaoProvider(getActivity());
		cursorObservacoes = provider.queryByTipo(tipo);
		getActivity().startManagingCursor(cursorObservacoes);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
				android.R.layout.simple_spinner_item, cursorObservacoes,
				new String[] { "POSITIVACAO_PADRAO_DESCRICAO" },
				new int[] { android.R.id.text1 });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerObsPadrao.setPromptId(R.string.observacao_padrao);
		spinnerObsPadrao.setAdapter(adapter);
		// Preselects the row whose description matches the loaded observacao. For a new entry
		// observacao is null.
		spinnerObsPadrao.setSelection(cursorObservacoes.getPosicao(observacao));
		spinnerObsPadrao
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The cursor must sit on the chosen row before its columns are read.
						cursorObservacoes.moveToPosition(position);
						// observacao holds the row's description text, which salvar checks; the
						// code is what it stores.
						observacao = cursorObservacoes.getDescricao();
						codigoMotivo = cursorObservacoes.getCod();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// Set before the copying watcher is attached, so loading the text does not rewrite
		// observacaoTexto. It still fires the counter watcher, which shows the loaded length.
		edtObservacao.setText(observacaoTexto);
		edtObservacao.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isAdded())
					observacaoTexto = s.toString();
			}
		});

		// Green for Positivado and red for any other type.
		int tipoColor = tipo == PositivacaoTipo.Positivado ? getResources().getColor(
				R.color.green) : getResources().getColor(R.color.red);
		tipoTextView.setTextColor(tipoColor);
		tipoTextView.setText(descricaoTipo);
		dataTextView.setText(dataPositivacao);

		return main;
	}
}
