/*
 * Form that creates or edits one Empresa in the shared Empresas list. The fields show the working
 * copy empresaEditada. onSaveInstanceState refreshes that copy from the screen and saves it
 * together with the target empresa. salvar validates the raw field text, writes it into empresa,
 * adds empresa to the list when it is new and persists the list. Save and cancel both leave by
 * popping the back stack, so the form must be opened as a back-stack transaction, as the company
 * list does.
 */
package br.com.jalbetro.onmobile.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.Empresa;
import br.com.jalbetro.onmobile.prefs.Empresas;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;
import br.com.jalbetro.onmobile.util.onLibrary;

public class EmpresaFragment extends Fragment {

    /**
     * True when the arguments gave a company index. It locks the identifying fields and skips the
     * duplicate check and the add.
     */
    private boolean edicao;

	/**
	 * Object that salvar writes into: an entry of the Empresas list when editing, a new instance
	 * otherwise.
	 */
	private Empresa empresa;
	/**
	 * Working copy shown in the fields and carried across state saves; salvar never reads it.
	 */
	private Empresa empresaEditada;

	/**
	 * Holds the form's EditText views, found in onCreateView.
	 */
	private static class EmpresaCampos {
		EditText cnpj;
		EditText descricao;

        EditText vendedorCodigo;
		EditText senhaVendedor;

		EditText enderecoServidor;
		EditText portaServidor;

		EditText usuarioServidor;
		EditText senhaServidor;
	}
	
	private EmpresaCampos campos;

	private Empresas empresas;
	
	private void cancelar() {
		getFragmentManager().popBackStack();
	}

	/**
	 * True when Integer.valueOf parses the text, so for digit strings it rejects only values
	 * beyond int range, e.g. 99999999999.
	 */
	private static boolean portaValida(String portaStr) {
		try {
			Integer.valueOf(portaStr);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Runs from onResume, so after a restore the fields show the saved working copy.
	 */
	private void preencherCampos() {
		campos.cnpj.setText(empresaEditada.getCnpj());
		campos.descricao.setText(empresaEditada.getDescricao());

        campos.vendedorCodigo.setText(empresaEditada.getVendedorCodigo());
        campos.senhaVendedor.setText(empresaEditada.getVendedorSenha());

		campos.enderecoServidor.setText(empresaEditada.getServidorEndereco());
		campos.portaServidor.setText(Integer.toString(empresaEditada.getServidorPorta()));
		campos.usuarioServidor.setText(empresaEditada.getServidorUsuario());
		campos.senhaServidor.setText(empresaEditada.getServidorSenha());
		
		// Na edição, os campos que identificam a empresa não podem ser alterados
		campos.cnpj.setEnabled(!edicao);
        campos.descricao.setEnabled(!edicao);
        campos.vendedorCodigo.setEnabled(!edicao);
	}
	
	/**
	 * Copies the field text into the working copy only, never into empresa.
	 */
	private void lerCampos() {
		String cnpj = campos.cnpj.getText().toString();
		String descricao = campos.descricao.getText().toString();
		String vendedor = campos.vendedorCodigo.getText().toString();
		String senhaVendedor = campos.senhaVendedor.getText().toString();
		String enderecoServidor = campos.enderecoServidor.getText().toString();
		String portaStr = campos.portaServidor.getText().toString();
		String usuarioServidor = campos.usuarioServidor.getText().toString();
		String senhaServidor = campos.senhaServidor.getText().toString();
		
		empresaEditada.setCnpj(cnpj);
		empresaEditada.setDescricao(descricao);
		empresaEditada.setVendedorCodigo(vendedor);
		empresaEditada.setVendedorSenha(senhaVendedor);
		empresaEditada.setServidorEndereco(enderecoServidor);
		// A blank, non-numeric or out-of-range port leaves the previous port in the working copy.
		if (!TextUtils.isEmpty(portaStr) && TextUtils.isDigitsOnly(portaStr) && portaValida(portaStr)) {
			empresaEditada.setServidorPorta(Integer.valueOf(portaStr));
		}
		empresaEditada.setServidorUsuario(usuarioServidor);
		empresaEditada.setServidorSenha(senhaServidor);
	}
	
	private void salvar() {
		
		String cnpj = campos.cnpj.getText().toString();
		String descricao = campos.descricao.getText().toString();
		String vendedorCodigo = campos.vendedorCodigo.getText().toString();
		String senhaVendedor = campos.senhaVendedor.getText().toString();
		String enderecoServidor = campos.enderecoServidor.getText().toString();
		String portaStr = campos.portaServidor.getText().toString();
		String usuarioServidor = campos.usuarioServidor.getText().toString();
		String senhaServidor = campos.senhaServidor.getText().toString();
		
		// Only the first failing field is reported: with both the description and the port empty,
		// only the description gets focus and a message. The vendor password is never checked.
		EditText primeiroCampo = null;
		String nomeCampo = null;
		boolean camposValidos = true;
		
		// Localiza o primeiro campo obrigatório não preenchido ou inválido
		if (TextUtils.isEmpty(cnpj) || !onLibrary.isValidCnpj(cnpj)) {
			primeiroCampo = campos.cnpj;
			nomeCampo = getString(R.string.cnpj);
			
		} else

		if (TextUtils.isEmpty(descricao)) {
			primeiroCampo = campos.descricao;
			nomeCampo = getString(R.string.descricao);

		} else

        if (TextUtils.isEmpty(vendedorCodigo)) {
            primeiroCampo = campos.vendedorCodigo;
            nomeCampo = getString(R.string.codigo);

        } else

		if (TextUtils.isEmpty(enderecoServidor)) {
			primeiroCampo = campos.enderecoServidor;
			nomeCampo = getString(R.string.endereco);

		} else
		
		if (TextUtils.isEmpty(portaStr) || !TextUtils.isDigitsOnly(portaStr) || !portaValida(portaStr)) {
			primeiroCampo = campos.portaServidor;
			nomeCampo = getString(R.string.porta);

		} else

		if (TextUtils.isEmpty(usuarioServidor)) {
			primeiroCampo = campos.usuarioServidor;
			nomeCampo = getString(R.string.usuario);

		} else

		if (TextUtils.isEmpty(senhaServidor)) {
			primeiroCampo = campos.senhaServidor;
			nomeCampo = getString(R.string.senha);
			
		} else {
			// Reached only when every check passed, so after this chain the flag is true exactly
			// when a field was picked and primeiroCampo is set.
			camposValidos = false;
		}
		
		if (camposValidos) {
			primeiroCampo.requestFocus();
			
			Toast.makeText(getActivity(), 
					getString(R.string.o_campo_deve_ser_preenchido, nomeCampo), 
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// A CNPJ already in the list blocks only new companies; on edit the CNPJ field is
		// disabled.
		if (!edicao && empresas.getByCnpj(cnpj) != null) {
			campos.cnpj.requestFocus();
			
			ConfirmDialogFragment newFragment = new ConfirmDialogFragment(
					getString(R.string.empresa),
					getString(R.string.empresa_duplicada),
					getString(R.string.ok),
					null);
		    newFragment.show(getFragmentManager(), null);
		    return;
		}
		
		empresa.setCnpj(cnpj);
		empresa.setDescricao(descricao);
		empresa.setVendedorCodigo(vendedorCodigo);
		empresa.setVendedorSenha(senhaVendedor);
		empresa.setServidorEndereco(enderecoServidor);
		// Cannot throw here, because the port text passed the checks above.
		empresa.setServidorPorta(Integer.valueOf(portaStr));
		empresa.setServidorUsuario(usuarioServidor);
		empresa.setServidorSenha(senhaServidor);

		// Editing changes the listed object in place, so only a new company is added.
		if (!edicao) {
			empresas.add(empresa);
		}
		
		// A toast reports the result of persisting the list, and either outcome then leaves the
		// screen.
		if (Empresas.save()) {
			Toast.makeText(getActivity(), 
					getString(R.string.alteracoes_gravadas_com_sucesso), 
					Toast.LENGTH_SHORT).show();
			
		} else {
			Toast.makeText(getActivity(), 
					getString(R.string.falha_gravar_alteracoes), 
					Toast.LENGTH_SHORT).show();
		}
		
		getFragmentManager().popBackStack();

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		preencherCampos();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Reads the fields first, so text that was typed but not saved survives in the working
		// copy.
		lerCampos();
		outState.putSerializable("empresa", empresa);
		outState.putSerializable("empresaEdicao", empresaEditada);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater
				.inflate(R.layout.fragment_empresa, null);

		campos = new EmpresaCampos();

		campos.cnpj = (EditText) root.findViewById(R.id.txtCNPJ);
		campos.descricao = (EditText) root.findViewById(R.id.txtDescricao);
		
		campos.vendedorCodigo = (EditText) root.findViewById(R.id.txtVendedorCod);
		campos.senhaVendedor = (EditText) root.findViewById(R.id.txtSenha);
		
		campos.enderecoServidor = (EditText) root.findViewById(R.id.txtServidorEndereco);
		campos.portaServidor = (EditText) root.findViewById(R.id.txtServidorPorta);
		campos.usuarioServidor = (EditText) root.findViewById(R.id.txtServidorUsuario);
		campos.senhaServidor = (EditText) root.findViewById(R.id.txtServidorSenha);

		CheckBox chkMostrarSenha = (CheckBox) root.findViewById(R.id.chkMostrarSenhaVendedor);
		// Each checkbox switches its password field between plain text (checked) and masked
		// password input (unchecked).
		chkMostrarSenha.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					campos.senhaVendedor.setInputType(
							android.text.InputType.TYPE_CLASS_TEXT);
				} else {
					campos.senhaVendedor.setInputType(
							android.text.InputType.TYPE_CLASS_TEXT | 
							android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				
			}
		});
		
		chkMostrarSenha = (CheckBox) root.findViewById(R.id.chkMostrarSenhaServidor);
		chkMostrarSenha.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					campos.senhaServidor.setInputType(
							android.text.InputType.TYPE_CLASS_TEXT);
				} else {
					campos.senhaServidor.setInputType(
							android.text.InputType.TYPE_CLASS_TEXT | 
							android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				
			}
		});

		
		View btnSalvar = root.findViewById(R.id.btnSalvar);
		btnSalvar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				salvar();
			}
		});
		
		View btnCancelar = root.findViewById(R.id.btnCancelar);
		btnCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelar();
			}
		});
		
		return root;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bundle.getInt returns 0 for a missing key, so only absent arguments leave the index at
		// -1, which means a new company.
		Bundle bundle = getArguments();
		int empresaIndex = -1;
		if (bundle != null) {
			empresaIndex = bundle.getInt("empresaIndex");
		}

		empresas = Empresas.getInstance();

		if (savedInstanceState != null) {
        	empresaEditada = (Empresa) savedInstanceState.getSerializable("empresaEdicao");
        	// When editing, the target is looked up again by index, so salvar changes the listed
        	// object and not a deserialized copy.
        	empresa = (empresaIndex != -1) ? empresas.get(empresaIndex)
        			: (Empresa) savedInstanceState.getSerializable("empresa");
			
		} else
		
		if (empresaIndex == -1) {
			empresa = new Empresa();
			empresaEditada = new Empresa();
			
		} else {
			empresa = empresas.get(empresaIndex);
			try {
				// The working copy starts as a clone, so edits on screen leave the stored entry as
				// it was until salvar.
				empresaEditada = (Empresa) empresa.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		
		edicao = (empresaIndex != -1);
	}
}
