/*
 * Edits one customer record in a form. onCreate loads or restores a ClienteEdicao along with a
 * cloned snapshot, onCreateView wires the widgets and lookup spinners, and onResume fills the
 * widgets from the record through populateViews. Text edits flow back into the record through
 * copyViewsToCliente, which runs before state is saved, after every successful child-screen
 * result, and before saving or cancelling, so the record is what populateViews repaints from on
 * each resume. Spinner listeners write their choice straight into the record, while the group and
 * subgroup codes live in fields until they are copied.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros.Pessoa;
import br.com.jalbetro.onmobile.prefs.Parametros.SubGrupo;
import br.com.jalbetro.onmobile.prefs.Parametros.TipoCampo;
import br.com.jalbetro.onmobile.provider.CategoryDao;
import br.com.jalbetro.onmobile.provider.CategoryDao.CategoryCursor;
import br.com.jalbetro.onmobile.provider.ClienteEdicao;
import br.com.jalbetro.onmobile.provider.GrupoClienteProvider;
import br.com.jalbetro.onmobile.provider.GrupoClienteProvider.GrupoClienteCursor;
import br.com.jalbetro.onmobile.provider.SubgrupoClienteProvider;
import br.com.jalbetro.onmobile.provider.SubgrupoClienteProvider.SubgrupoClienteCursor;
import br.com.jalbetro.onmobile.provider.TabCondicaoProvider;
import br.com.jalbetro.onmobile.provider.TabCondicaoProvider.TabCondicaoCursor;
import br.com.jalbetro.onmobile.provider.TabPrecoProvider;
import br.com.jalbetro.onmobile.provider.TabPrecoProvider.TabPrecoCursor;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;
import br.com.jalbetro.onmobile.util.onLibrary;

public class ClienteEdicaoFragment extends Fragment
{
	/**
	 * Customer code from the fragment arguments; null when the form creates a new customer, in
	 * which case nothing is loaded.
	 */
	private String clienteCod;
	/**
	 * Working copy edited by the form; spinner listeners write into it immediately and
	 * copyViewsToCliente copies the text fields into it.
	 */
	private ClienteEdicao cliente;
	/**
	 * Widget references filled in onCreateView; populateViews and copyViewsToCliente read it, so
	 * they can only run once the view exists.
	 */
	private ClienteEdicaoViews views;
	/**
	 * Adapter over the state abbreviations, used both to find a stored state's position and to
	 * read the abbreviation at a chosen position.
	 */
	private ArrayAdapter<CharSequence> ufAdapter;
	/**
	 * Cursors backing the three lookup spinners; the item listeners move them to the selected row
	 * before reading, so each selection changes their position.
	 */
	private CategoryCursor categoriaCursor;
	private TabPrecoCursor tabPrecoCursor;
	private TabCondicaoCursor tabCondicaoCursor;
	/**
	 * Snapshot cloned before any edits, or restored from saved state, that confirmCancel compares
	 * against to decide whether to ask before discarding.
	 */
	private ClienteEdicao clienteOriginal;
	/**
	 * Current group and subgroup choice, kept outside the record until copyViewsToCliente; the
	 * descriptions are what the two text views show.
	 */
	private String grupoCod = "";
	private String grupoDescricao = "";
	private String subgrupoCod = "";
	private String subgrupoDescricao = "";

	/**
	 * Preferences singleton deciding which sections show, which fields are enabled, and whether
	 * subgroups depend on the group.
	 */
	private AppPreferences parametros;
	
	/**
	 * Holder for the widget references, looked up once per view creation and grouped by form
	 * section.
	 */
	private static final class ClienteEdicaoViews
	{
		RadioButton rbJuridica;
		RadioButton rbFisica;
		TextView txtCnpjCpf;
		EditText edtCnpjCpf;
		EditText edtRazaoSocial;
		EditText edtNomeFantasia;
		LinearLayout contatos;
		EditText edtContato1;
		EditText edtContato2;
		EditText edtTelefone1;
		EditText edtTelefone2;
		EditText edtFax;
		EditText edtLogradouro;
		EditText edtBairro;
		EditText edtComplemento;
		EditText edtCidade;
		EditText edtCep;
		Spinner spnEstado;
		LinearLayout adicionais;
		EditText edtIm;
		EditText edtIe;
		EditText edtEmail;
		EditText edtSite;
		LinearLayout regras;
		Spinner spnCategoria;
		Spinner spnTabPreco;
		Spinner spnTabCondicao;
		LinearLayout limite;
		TextView txtLimite;
		LinearLayout grupo;
		TextView lblGrupo;
		TextView txtGrupo;
		LinearLayout subgrupo;
		TextView lblSubgrupo;
		TextView txtSubgrupo;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		parametros = AppPreferences.getInstance();
		
		// The arguments bundle is turned into an Intent so the customer code can be read as a
		// string extra.
		final Intent extras = BaseActivity.bundleToIntent(getArguments());
		clienteCod = extras.getStringExtra("clienteCod");
		
		// After a recreation both records come from the saved state, so in-progress edits survive
		// and cancel still compares against the state from before editing.
		if(savedInstanceState != null)
		{
			cliente = (ClienteEdicao)savedInstanceState.getSerializable("cliente");
			clienteOriginal = (ClienteEdicao)savedInstanceState.getSerializable("clienteOriginal");
		}
		else
		{
			cliente = new ClienteEdicao();
			
			// Only an existing customer is loaded; a new one stays a blank ClienteEdicao.
			if(clienteCod != null)
			{
				cliente.setClienteCod(clienteCod);
				cliente.load();
			}

			// The clone is taken right after loading, before any widget writes into cliente; a
			// clone failure is only printed.
			try
			{
				clienteOriginal = (ClienteEdicao)cliente.clone();
			}
			catch(CloneNotSupportedException erro)
			{
				erro.printStackTrace();
			}
		}
		
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.cliente_edicao_menu_items, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Text fields are copied first so unsaved typing goes into the serialized record; onCreate
		// reads both keys back.
		copyViewsToCliente();
		
		outState.putSerializable("cliente", cliente);
		outState.putSerializable("clienteOriginal", clienteOriginal);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.fragment_cliente_edicao, null);
		
		// A fresh holder for each view creation, so its references never point into an earlier
		// view hierarchy.
		views = new ClienteEdicaoViews();
		
		views.rbJuridica = (RadioButton)v.findViewById(R.id.rbJuridica);
		views.rbFisica = (RadioButton)v.findViewById(R.id.rbFisica);
		views.txtCnpjCpf = (TextView)v.findViewById(R.id.txtCNPJCPF);
		views.edtCnpjCpf = (EditText)v.findViewById(R.id.edtCNPJCPF);
		views.edtRazaoSocial = (EditText)v.findViewById(R.id.edtRazaoSocial);
		views.edtNomeFantasia = (EditText)v.findViewById(R.id.edtNomeFantasia);

		/*
		 * Contatos
		 */
		
		views.contatos = (LinearLayout)v.findViewById(R.id.contatos);
		views.edtContato1 = (EditText)v.findViewById(R.id.edtContato1);
		views.edtContato2 = (EditText)v.findViewById(R.id.edtContato2);
		views.edtTelefone1 = (EditText)v.findViewById(R.id.edtTelefone1);
		views.edtTelefone2 = (EditText)v.findViewById(R.id.edtTelefone2);
		views.edtFax = (EditText)v.findViewById(R.id.edtFax);

		/*
		 * Localização
		 */
		
		views.edtLogradouro = (EditText)v.findViewById(R.id.edtLogradouro);
		views.edtBairro = (EditText)v.findViewById(R.id.edtBairro);
		views.edtComplemento = (EditText)v.findViewById(R.id.edtComplemento);
		views.edtCidade = (EditText)v.findViewById(R.id.edtCidade);
		views.edtCep = (EditText)v.findViewById(R.id.edtCEP);
		views.spnEstado = (Spinner)v.findViewById(R.id.spnEstado);
		
		/*
		 * Dados Adicionais
		 */
		
		views.adicionais = (LinearLayout)v.findViewById(R.id.adicionais);
		views.edtIm = (EditText)v.findViewById(R.id.edtIM);
		views.edtIe = (EditText)v.findViewById(R.id.edtIE);
		views.edtEmail = (EditText)v.findViewById(R.id.edtEMail);
		views.edtSite = (EditText)v.findViewById(R.id.edtSite);

		/*
		 * Regras
		 */
		
		views.regras = (LinearLayout)v.findViewById(R.id.regras);
		views.spnCategoria = (Spinner)v.findViewById(R.id.spnCategoria);
		views.spnTabPreco = (Spinner)v.findViewById(R.id.spnTabPreco);
		views.spnTabCondicao = (Spinner)v.findViewById(R.id.spnTabCondicao);
		views.limite = (LinearLayout)v.findViewById(R.id.limite);
		views.txtLimite = (TextView)v.findViewById(R.id.txtLimite);
		views.grupo = (LinearLayout)v.findViewById(R.id.grupo);
		views.lblGrupo = (TextView)v.findViewById(R.id.lblGrupo);
		views.txtGrupo = (TextView)v.findViewById(R.id.txtGrupo);
		views.subgrupo = (LinearLayout)v.findViewById(R.id.subgrupo);
		views.lblSubgrupo = (TextView)v.findViewById(R.id.lblSubgrupo);
		views.txtSubgrupo = (TextView)v.findViewById(R.id.txtSubgrupo);

		// Each phone field needs its own watcher instance; it reformats the number as the user
		// types, following the device locale.
		views.edtTelefone1.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		views.edtTelefone2.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		views.edtFax.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		
		/*
		 * Ufs.
		 */
		
		ufAdapter = ArrayAdapter
				.createFromResource(
						getActivity(), 
						R.array.uf_siglas,
						android.R.layout.simple_spinner_item
				);
		
		ufAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		views.spnEstado.setPromptId(R.string.estado);
		views.spnEstado.setAdapter(ufAdapter);
		// Choosing a state writes its abbreviation to the record at once; the listener can also
		// fire after populateViews sets the selection, keeping record and spinner in step.
		views.spnEstado.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long id)
			{
				cliente.setUf(ufAdapter.getItem(position).toString());
			}
			
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		/*
		 * Categoria.
		 */
		
		CategoryDao categoriaDao = new CategoryDao();
		// A managed cursor follows the activity lifecycle and is closed by the activity when it is
		// destroyed, so this fragment never closes it itself.
		categoriaCursor = categoriaDao.queryCategories(true);
		getActivity().startManagingCursor(categoriaCursor);
		
		final SimpleCursorAdapter categoriaAdapter = new SimpleCursorAdapter(
				getActivity(),
				android.R.layout.simple_spinner_item, 
				categoriaCursor, 
				new String[] {"CATEGORIA_DESCRICAO"}, 
				new int[] {android.R.id.text1});
		categoriaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		views.spnCategoria.setPromptId(R.string.categoria);
		views.spnCategoria.setAdapter(categoriaAdapter);
		views.spnCategoria.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long id)
			{
				// The spinner position equals the cursor row because the adapter is backed by this
				// same cursor; categories are stored by id, while the two tables below are stored
				// by code.
				categoriaCursor.moveToPosition(position);
				cliente.setCategoriaCod(categoriaCursor.getId());
			}
			
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		/*
		 * Tabela de preço.
		 */
		
		tabPrecoCursor = new TabPrecoProvider()
				.queryWithOptionalEmpty(true);
		getActivity().startManagingCursor(tabPrecoCursor);
		
		final SimpleCursorAdapter tabPrecoAdapter = new SimpleCursorAdapter(
				getActivity(),
				android.R.layout.simple_spinner_item, 
				tabPrecoCursor, 
				new String[] {"TABPRECO_DESCRICAO"}, 
				new int[] {android.R.id.text1});
		tabPrecoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		views.spnTabPreco.setPromptId(R.string.tabela_preco);
		views.spnTabPreco.setAdapter(tabPrecoAdapter);
		views.spnTabPreco.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long id)
			{
				// Same position-to-row mapping as the category spinner, storing the price table's
				// code.
				tabPrecoCursor.moveToPosition(position);
				cliente.setTabPrecoCod(tabPrecoCursor.getCod());
			}
			
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		/*
		 * Tabela de condição.
		 */
		
		tabCondicaoCursor = new TabCondicaoProvider()
				.queryWithOptionalEmpty(true);
		getActivity().startManagingCursor(tabCondicaoCursor);
		
		final SimpleCursorAdapter tabCondicaoAdapter = new SimpleCursorAdapter(
				getActivity(),
				android.R.layout.simple_spinner_item, 
				tabCondicaoCursor, 
				new String[] {"TABCONDICAO_DESCRICAO"}, 
				new int[] {android.R.id.text1});
		tabCondicaoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		views.spnTabCondicao.setPromptId(R.string.tabela_condicao);
		views.spnTabCondicao.setAdapter(tabCondicaoAdapter);
		views.spnTabCondicao.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			
			public void onItemSelected(AdapterView<?> arg0,
					View view, int position, long id)
			{
				// Same position-to-row mapping, storing the payment condition table's code.
				tabCondicaoCursor.moveToPosition(position);
				cliente.setTabCondicaoCod(tabCondicaoCursor.getCod());
			}
			
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		views.limite.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Request code 1 routes the answer to onActivityResult case 1; the value is
				// limited to 7 integer and 2 decimal digits.
				startNumberInput(getString(R.string.limite), 
						null, 
						cliente.getLimiteCredito(),
						7, 2, 1);
			}
		});

		/*
		 * Grupo / subgrupo.
		 */
		
		if(GrupoClienteProvider.countGrupoClientes() == 0)
		{
			// With no groups the group row is hidden, and in hierarchical mode the subgroup row as
			// well, because subgroups there hang under a group.
			views.grupo.setVisibility(View.GONE);
			
			if(parametros.clienteSubgrupo == SubGrupo.Hierarquico)
			{
				views.subgrupo.setVisibility(View.GONE);
			}
		}
		if(SubgrupoClienteProvider.countSubgrupos() == 0)
		{
			// With no subgroups at all the subgroup row is hidden in either mode.
			views.subgrupo.setVisibility(View.GONE);
		}
		
		views.lblGrupo.setText(parametros.clienteGrupoDescr);
		views.txtGrupo.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The group picker uses request code 2 and gets the current group plus a clear
				// button that returns an empty value; the "pesquisa" extra is echoed back so
				// onActivityResult knows which picker answered.
				final Intent intent = new Intent(getActivity(), GrupoListActivity.class);
				intent.putExtra("titulo", parametros.clienteGrupoDescr);
				intent.putExtra("grupoCod", grupoCod);
				intent.putExtra("pesquisa", GrupoPesquisa.GrupoCliente);
				intent.putExtra("botaoLimparDescricao", getString(R.string.limpar));
				intent.putExtra("botaoLimparRetorno", "");
				startActivityForResult(intent, 2);
			}
		});

		views.lblSubgrupo.setText(parametros.clienteSubgrupoDescr);
		views.txtSubgrupo.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				final Intent intent = new Intent(getActivity(), GrupoListActivity.class);
				intent.putExtra("titulo", parametros.clienteSubgrupoDescr);
				
				// Only in hierarchical mode is the chosen group passed with the subgroup request;
				// independent mode sends an empty group code.
				switch(parametros.clienteSubgrupo)
				{
					case Independente:
						intent.putExtra("grupoCod", "");
						break;
					case Hierarquico:
						intent.putExtra("grupoCod", grupoCod);
						break;
				}

				intent.putExtra("subgrupoCod", subgrupoCod);
				intent.putExtra("pesquisa", GrupoPesquisa.SubgrupoCliente);
				intent.putExtra("botaoLimparDescricao", getString(R.string.limpar));
				intent.putExtra("botaoLimparRetorno", "");
				startActivityForResult(intent, 2);
			}
		});

		// One filter instance is shared by the name, address and additional-data fields; CNPJ/CPF
		// and the phone fields are left without it.
		final InputFilter uppercaseFilter = onLibrary.createInputFilter();
		onLibrary.addInputFilter(views.edtRazaoSocial, uppercaseFilter);
		onLibrary.addInputFilter(views.edtNomeFantasia, uppercaseFilter);
		onLibrary.addInputFilter(views.edtContato1, uppercaseFilter);
		onLibrary.addInputFilter(views.edtContato2, uppercaseFilter);
		onLibrary.addInputFilter(views.edtLogradouro, uppercaseFilter);
		onLibrary.addInputFilter(views.edtBairro, uppercaseFilter);
		onLibrary.addInputFilter(views.edtComplemento, uppercaseFilter);
		onLibrary.addInputFilter(views.edtCidade, uppercaseFilter);
		onLibrary.addInputFilter(views.edtCep, uppercaseFilter);
		onLibrary.addInputFilter(views.edtIm, uppercaseFilter);
		onLibrary.addInputFilter(views.edtIe, uppercaseFilter);
		onLibrary.addInputFilter(views.edtEmail, uppercaseFilter);
		onLibrary.addInputFilter(views.edtSite, uppercaseFilter);

		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed results change nothing, not even the record.
		if(resultCode == Activity.RESULT_OK)
		{
			switch(requestCode)
			{
				case 1:
					// Code 1 is the credit-limit input; its value replaces the text shown in the
					// limit row.
					views.txtLimite.setText(data.getStringExtra("valor"));
					break;
				case 2:
					// Code 2 serves both pickers, so the echoed search type decides which
					// selection to update.
					final GrupoPesquisa pesquisa = (GrupoPesquisa)data.getSerializableExtra("pesquisa");
					switch(pesquisa)
					{
					case GrupoCliente:
						grupoCod = data.getStringExtra("grupoCod");
						grupoDescricao = data.getStringExtra("grupoDescricao");
						
						if(parametros.clienteSubgrupo == SubGrupo.Hierarquico)
						{
							subgrupoCod = "";
							subgrupoDescricao = getString(R.string.todos);
						}
						break;
					case SubgrupoCliente:
						subgrupoCod = data.getStringExtra("subgrupoCod");
						subgrupoDescricao = data.getStringExtra("subgrupoDescricao");
						break;
					}
	
					views.txtGrupo.setText(grupoDescricao);
					views.txtSubgrupo.setText(subgrupoDescricao);
					break;
			}

			// The widgets must reach the record here because onResume runs afterwards and
			// populateViews repaints every widget from cliente; without this copy, text typed
			// before opening a child screen would be lost.
			copyViewsToCliente();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Repaints every widget from cliente and applies the field settings; it runs on every resume,
	 * so it must only read values that copyViewsToCliente already wrote back.
	 */
	private void populateViews()
	{
		// Any Pessoa value other than these two leaves both radio buttons as they were.
		switch(cliente.getPessoa())
		{
		case Juridica:
			views.rbJuridica.setChecked(true);
			break;
		case Fisica:
			views.rbFisica.setChecked(true);
			break;
		}

		views.edtCnpjCpf.setText(cliente.getCnpjcpf());
		// The number goes into both the editable field and the read-only text; which one is
		// visible is decided below by hasTermino.
		views.txtCnpjCpf.setText(cliente.getCnpjcpf());
		views.edtRazaoSocial.setText(cliente.getRazaoSocial());
		views.edtNomeFantasia.setText(cliente.getNomeFantasia());
		views.edtContato1.setText(cliente.getContato1());
		views.edtContato2.setText(cliente.getContato2());
		views.edtTelefone1.setText(cliente.getTel1());
		views.edtTelefone2.setText(cliente.getTel2());
		views.edtFax.setText(cliente.getFax());
		views.edtLogradouro.setText(cliente.getLogradouro());
		views.edtBairro.setText(cliente.getBairro());
		views.edtComplemento.setText(cliente.getComplemento());
		views.edtCidade.setText(cliente.getCidade());
		views.edtCep.setText(cliente.getCep());
		views.spnEstado.setSelection(ufAdapter.getPosition(cliente.getUf()));
		views.edtIm.setText(cliente.getIm());
		views.edtIe.setText(cliente.getIe());
		views.edtEmail.setText(cliente.getEmail());
		views.edtSite.setText(cliente.getHomepage());
		views.txtLimite.setText(cliente.getLimiteCredito());
		// Each lookup spinner is selected by searching its cursor for the stored code and using
		// the row position found.
		views.spnCategoria.setSelection(categoriaCursor.findPosition(cliente.getCategoriaCod()));
		views.spnTabPreco.setSelection(tabPrecoCursor.findPositionByCod(cliente.getTabPrecoCod()));
		views.spnTabCondicao.setSelection(tabCondicaoCursor.findPositionByCod(cliente.getTabCondicaoCod()));

		// Descriptions come from a lookup by code; when no row matches, the description field
		// keeps whatever it already held, which starts as "".
		grupoCod = cliente.getGrupoClienteCod();
		final GrupoClienteCursor grupoCursor = new GrupoClienteProvider()
				.findGrupoCliente(grupoCod);
		if(grupoCursor.getCount() > 0)
		{
			grupoDescricao = grupoCursor.getDescricao();
		}
		// These lookup cursors are local and unmanaged, so they are closed here right after use.
		grupoCursor.close();

		views.txtGrupo.setText(grupoDescricao);
		
		subgrupoCod = cliente.getSubgrupoClienteCod();
		// The subgroup is looked up with both codes, so its description depends on the current
		// group.
		final SubgrupoClienteCursor subgrupoCursor = new SubgrupoClienteProvider()
				.findSubgrupo(grupoCod, subgrupoCod);
		if(subgrupoCursor.getCount() > 0)
		{
			subgrupoDescricao = subgrupoCursor.getDescricao();
		}
		subgrupoCursor.close();
		
		views.txtSubgrupo.setText(subgrupoDescricao);

		// Once hasTermino is true the person type is locked and CNPJ/CPF shows only as text; the
		// hidden edit field still holds the loaded number, so copyViewsToCliente writes the same
		// value back.
		if(cliente.hasTermino())
		{
			views.rbJuridica.setEnabled(false);
			views.rbFisica.setEnabled(false);
			views.txtCnpjCpf.setVisibility(View.VISIBLE);
			views.edtCnpjCpf.setVisibility(View.GONE);
		}
		else
		{
			// Otherwise the radio buttons follow the person-type setting.
			views.rbJuridica.setEnabled(parametros.cadcliPessoaTipo != TipoCampo.Desativado);
			views.rbFisica.setEnabled(parametros.cadcliPessoaTipo != TipoCampo.Desativado);
		}

		// From here on, each field is disabled when its setting is Desativado and enabled for
		// every other TipoCampo value, and section containers follow the tab flags.
		views.edtRazaoSocial.setEnabled(parametros.cadcliRazaoSocialTipo != TipoCampo.Desativado);

		views.edtNomeFantasia.setEnabled(parametros.cadcliNomeFantasiaTipo != TipoCampo.Desativado);
		
		views.contatos.setVisibility(parametros.abaCadCliContatos? View.VISIBLE: View.GONE);
		
		views.edtContato1.setEnabled(parametros.cadcliContato1Tipo != TipoCampo.Desativado);
		
		views.edtContato2.setEnabled(parametros.cadcliContato2Tipo != TipoCampo.Desativado);
		
		views.edtTelefone1.setEnabled(parametros.cadcliTel1Tipo != TipoCampo.Desativado);
		
		views.edtTelefone2.setEnabled(parametros.cadcliTel2Tipo != TipoCampo.Desativado);
		
		views.edtFax.setEnabled(parametros.cadcliFaxTipo != TipoCampo.Desativado);
		
		views.edtLogradouro.setEnabled(parametros.cadcliLogradouroTipo != TipoCampo.Desativado);
		
		views.edtBairro.setEnabled(parametros.cadcliBairroTipo != TipoCampo.Desativado);
		
		views.edtComplemento.setEnabled(parametros.cadcliComplementoTipo != TipoCampo.Desativado);
		
		views.edtCidade.setEnabled(parametros.cadcliCidadeTipo != TipoCampo.Desativado);
		
		views.edtCep.setEnabled(parametros.cadcliCepTipo != TipoCampo.Desativado);
		
		views.spnEstado.setEnabled(parametros.cadcliUfTipo != TipoCampo.Desativado);
		
		views.adicionais.setVisibility(parametros.abaCadCliContatos? View.VISIBLE: View.GONE);
		
		views.edtIm.setEnabled(parametros.cadcliImTipo != TipoCampo.Desativado);
		
		views.edtIe.setEnabled(parametros.cadcliIeTipo != TipoCampo.Desativado);
		
		views.edtEmail.setEnabled(parametros.cadcliEmailTipo != TipoCampo.Desativado);
		
		views.regras.setVisibility(parametros.abaCadCliRegras? View.VISIBLE: View.GONE);
		
		views.spnTabPreco.setEnabled(parametros.cadcliTabPrecoTipo != TipoCampo.Desativado);

		views.spnTabCondicao.setEnabled(parametros.cadcliTabCondicaoTipo != TipoCampo.Desativado);
		
		views.txtLimite.setEnabled(parametros.cadcliLimiteCreditoTipo != TipoCampo.Desativado);
		
		views.txtGrupo.setEnabled(parametros.cadcliGrupoClienteTipo != TipoCampo.Desativado);
		
		views.txtSubgrupo.setEnabled(parametros.cadcliSubgrupoClienteTipo != TipoCampo.Desativado);
	}

	/**
	 * Spinner choices are not read here because their listeners already wrote them into cliente.
	 */
	private void copyViewsToCliente()
	{
		// If neither radio button is checked, the person type keeps its earlier value.
		if(views.rbJuridica.isChecked())
		{
			cliente.setPessoa(Pessoa.Juridica);
		}
		else if(views.rbFisica.isChecked())
		{
			cliente.setPessoa(Pessoa.Fisica);
		}

		cliente.setCnpjcpf(views.edtCnpjCpf.getText().toString());
		cliente.setRazaoSocial(views.edtRazaoSocial.getText().toString());
		cliente.setNomeFantasia(views.edtNomeFantasia.getText().toString());
		cliente.setContato1(views.edtContato1.getText().toString());
		cliente.setContato2(views.edtContato2.getText().toString());
		cliente.setTel1(views.edtTelefone1.getText().toString());
		cliente.setTel2(views.edtTelefone2.getText().toString());
		cliente.setFax(views.edtFax.getText().toString());
		cliente.setLogradouro(views.edtLogradouro.getText().toString());
		cliente.setBairro(views.edtBairro.getText().toString());
		cliente.setComplemento(views.edtComplemento.getText().toString());
		cliente.setCidade(views.edtCidade.getText().toString());
		cliente.setCep(views.edtCep.getText().toString());
		cliente.setIm(views.edtIm.getText().toString());
		cliente.setIe(views.edtIe.getText().toString());
		cliente.setEmail(views.edtEmail.getText().toString());
		cliente.setHomepage(views.edtSite.getText().toString());
		// The limit comes from the displayed text, which onActivityResult fills from the numeric
		// input screen.
		cliente.setLimiteCredito(views.txtLimite.getText().toString());
		
		// Group codes come from the fields, which hold the latest picker result rather than
		// anything shown on screen.
		cliente.setGrupoClienteCod(grupoCod);
		cliente.setSubgrupoClienteCod(subgrupoCod);
	}

	private void startNumberInput(String campoNome, String campoDescricao, String valorAtual, int limiteInteiro, int limiteDecimal, int requestCode)
	{
		// The screen starts with an empty value and shows a "current value" line built from
		// valorAtual; its answer comes back to onActivityResult under requestCode.
		final Intent intent = new Intent(getActivity(), InputNumberActivity.class);
		intent.putExtra("campoNome", campoNome);
		intent.putExtra("campoDescricao", getString(R.string.valor_atual, valorAtual));
		intent.putExtra("valor", "");
		intent.putExtra("inteiro", limiteInteiro);
		intent.putExtra("decimal", limiteDecimal);
		startActivityForResult(intent, requestCode);
	}

	private void save()
	{
		// The record must hold the latest typing before salvar is called.
		copyViewsToCliente();

		try
		{
			// On success the toast is shown and the activity closed; any exception keeps the
			// screen open with its message so the user can correct the data and retry.
			cliente.salvar();
			Toast.makeText(getActivity(), R.string.alteracoes_gravadas_com_sucesso, Toast.LENGTH_SHORT).show();
			((BaseActivity)getActivity()).close();
		}
		catch(Exception erro)
		{
			erro.printStackTrace();
			Toast.makeText(getActivity(), erro.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	public void confirmCancel()
	{
		// Views are copied first so the comparison with clienteOriginal sees unsaved typing as
		// well.
		copyViewsToCliente();
	    
	    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
	    {
			public void onClick(DialogInterface dialog, int which)
			{
				((BaseActivity)getActivity()).close();
			}
		};

		// An unchanged record closes at once; otherwise only the "sim" button closes, the "nao"
		// button gets no listener, and the double-confirmation setting is passed to the dialog.
		if(!clienteOriginal.equals(cliente))
		{
			new ConfirmDialogFragment(getString(R.string.confirma), 
					getString(R.string.cancelar_alteracoes),
					getString(R.string.sim), listener, 
					getString(R.string.nao), null,
					parametros.duplaConfirmacao)
						.show(getFragmentManager(), null);
		}
		else
		{
			((BaseActivity)getActivity()).close();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch(item.getItemId())
	    {
	    case R.id.menu_cancel:
	    	confirmCancel();
	        break;
	    case R.id.menu_save:
	    	// With no status description configured, saving happens at once; otherwise the
	    	// description is shown as HTML and save runs only when OK is pressed.
	    	if(TextUtils.isEmpty(parametros.cadcliStatusDescricaoPadrao))
	    	{
	    		save();
	    	}
	    	else
	    	{
	    		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(DialogInterface dialog, int which)
	    			{
	    				save();
	    			}
	    		};

	    		new ConfirmDialogFragment(getString(R.string.atencao), 
	    				Html.fromHtml(parametros.cadcliStatusDescricaoPadrao),
	    				getString(R.string.ok), listener)
	    				.show(getFragmentManager(), null);
	    	}
	        break;
	    }
	    
		// The superclass result is returned for every item, including the two handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// onResume follows onCreateView and any onActivityResult, so the repaint reflects values
		// returned from child screens.
		populateViews();
	}
}
