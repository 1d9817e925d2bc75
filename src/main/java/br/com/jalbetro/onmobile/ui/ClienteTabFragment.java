/*
 * Shows one client's screen as a set of tabs, each of which swaps a child fragment into the tab
 * content area, and offers menu actions that start a new order for that client. The client code,
 * the new-order flag and the initial tab come from the fragment arguments. The selected tab tag
 * survives recreation through the saved state. Every tab change goes through selecionarTab, which
 * reuses a fragment already registered under the tag or builds one carrying the client code.
 * Creating an order runs a chain of checks: the general RestrictionChecker, then the client's own
 * restrictions through RestrictionManager, then Pedido.getCurrent().newOrder and the order detail
 * screen; the semáforo path first runs a quota restriction and then the same chain.
 */
package br.com.jalbetro.onmobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.provider.Cliente;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.SalesRepQuota;
import br.com.jalbetro.onmobile.security.OnRetornoListener;
import br.com.jalbetro.onmobile.security.RestrictionChecker;
import br.com.jalbetro.onmobile.security.RestrictionManager;
import br.com.jalbetro.onmobile.security.Restricao;
import br.com.jalbetro.onmobile.ui.phone.PedidoDetalheActivity;

public class ClienteTabFragment
extends Fragment
{
	/**
	 * Read from the "novoPedido" argument, defaulting to false; criarPedido passes it to setActive
	 * on the general restriction checker.
	 */
	private boolean novoPedido;
	private ViewGroup tabsContainer;
	private AppPreferences prefs;

	private String clienteCod;

	/**
	 * Tag of the tab currently shown. selecionarTab also uses it to find the previous fragment,
	 * and it only changes when a replace transaction is committed.
	 */
	private String tabSelecionada;

	private RestrictionChecker restricaoVerificador;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		prefs = AppPreferences.getInstance();
		restricaoVerificador = RestrictionChecker.getInstance();
		// The arguments are turned into an Intent only to read extras; clienteCod is forwarded
		// unchanged to every child tab and to newOrder.
		clienteCod = BaseActivity.bundleToIntent(getArguments()).getStringExtra("clienteCod");
		novoPedido = BaseActivity.bundleToIntent(getArguments()).getBooleanExtra("novoPedido", false);
		// Saved state takes priority over the arguments so recreation restores the last tab; a
		// null or empty value from the arguments falls back to the registration tab,
		// "cliente_cadastro".
		if (savedInstanceState != null)
			tabSelecionada = savedInstanceState.getString("tabSelecionada");
		else
		{
			tabSelecionada = BaseActivity.bundleToIntent(getArguments()).getStringExtra("tabSelecionada");
			if (TextUtils.isEmpty(tabSelecionada))
				tabSelecionada = "cliente_cadastro";
		}
		// Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be invoked
		// for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Essa linha é importante para a TabWidget continuar salvando o estado de qual página está selecionada.
		outState.putString("tabSelecionada", tabSelecionada);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Only an OperacaoLiberada response at each stage moves on to the next stage; any other
	 * response ends the flow silently. pedidoSemaforo is passed straight through to newOrder.
	 */
	private void criarPedido(final boolean pedidoSemaforo)
	{
		OnRetornoListener retornoListener = new OnRetornoListener()
		{
			@Override
			public void onResult(Retorno resposta, Restricao resultado)
			{
				switch (resposta)
				{
					case OperacaoLiberada:

						// Segundo nível de verificação: restrições do cliente
						// para a criação de pedidos.
						Cliente cliente = new Cliente();
						// The cursor is closed as soon as the client restrictions have been read
						// from it.
						Cliente.ClienteCursor cursor = cliente.findByCodigo(clienteCod);
						Restricao restricao = cliente.checkRestricoes(cursor);
						cursor.close();

						// RestrictionManager is a shared instance, also used by
						// novoPedidoSemaforo, so the restriction and listener must be set right
						// before verifyAccess.
						RestrictionManager manager = RestrictionManager.getInstance();
						manager.setRestriction(restricao);
						manager.setListener(new OnRetornoListener()
						{
							@Override
							public void onResult(Retorno resposta, Restricao resultado)
							{
								switch (resposta)
								{
									case OperacaoLiberada:
										// Any exception from creating the order or opening its
										// detail is reported with a toast instead of ending the
										// screen.
										try
										{
											// Cria o pedido.
											Pedido.getCurrent().newOrder(clienteCod, pedidoSemaforo);

											// Abre o detalhe do novo pedido.
											Intent i = new Intent(getActivity(), PedidoDetalheActivity.class);
											i.putExtra("go_home", false);
											i.putExtra(Intent.EXTRA_TITLE, getString(R.string.novo_pedido));
											((BaseActivity)getActivity()).startIntent(i);
										}
										catch(Exception e)
										{
											e.printStackTrace();
											Toast.makeText(getActivity(),
													getString(R.string.falha_ao_carregar_pedido), 
													Toast.LENGTH_SHORT)
											.show();
										}
										break;
								}
							}
						});
						manager.verifyAccess();

						break;
				}
			}
		};
		// The listener is set before verifyRestrictions so that the result reaches the chain
		// above.
		restricaoVerificador.setListener(retornoListener);
		restricaoVerificador.setActive(novoPedido);
		restricaoVerificador.verifyRestrictions();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Kept in a field because criarIndicadorTab looks up the tabs widget inside it, so it must
		// be assigned before the first addTab.
		tabsContainer = (ViewGroup) inflater.inflate(R.layout.fragment_tabhost, null);
		TabHost tabHost = (TabHost) tabsContainer.findViewById(android.R.id.tabhost);
		tabHost.setup();
		// Every tab points at empty_view; the real content is a fragment placed into tabcontent by
		// selecionarTab. The contas, compras and positivação tabs are added only when their
		// preference flags are set.
		tabHost.addTab(tabHost.newTabSpec("cliente_cadastro").setIndicator(criarIndicadorTab(R.string.cadastro, R.drawable.ic_tab_cadastro)).setContent(R.id.empty_view));

		if (prefs.abaCliReceber)
			tabHost.addTab(tabHost.newTabSpec("cliente_contas").setIndicator(criarIndicadorTab(R.string.contas, R.drawable.ic_tab_contas)).setContent(R.id.empty_view));
		tabHost.addTab(tabHost.newTabSpec("cliente_pedidos").setIndicator(criarIndicadorTab(R.string.pedidos, R.drawable.ic_tab_pedido)).setContent(R.id.empty_view));
		if (prefs.abaCliUltCompras)
			tabHost.addTab(tabHost.newTabSpec("cliente_compras").setIndicator(criarIndicadorTab(R.string.compras, R.drawable.ic_tab_compras)).setContent(R.id.empty_view));
		if (prefs.abaCliPositivacao)
			tabHost.addTab(tabHost.newTabSpec("cliente_positivacao").setIndicator(criarIndicadorTab(R.string.positivacao, R.drawable.ic_tab_positivacao)).setContent(R.id.empty_view));

		tabHost.setCurrentTabByTag(tabSelecionada);
		// Called directly because the change listener is attached only afterwards, so the initial
		// selection would otherwise show no fragment.
		selecionarTab(tabSelecionada);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tag)
			{
				selecionarTab(tag);
			}
		});

		return tabsContainer;
	}

	private void selecionarTab(String tag)
	{
        FragmentManager fm = getActivity().getSupportFragmentManager();

        // Looked up with the old tag before tabSelecionada is updated below.
        Fragment lastTab = fm.findFragmentByTag(tabSelecionada);
        Fragment f = fm.findFragmentByTag(tag);
		// A fragment is created only when none is registered under the tag; an unknown tag returns
		// without changing anything.
		if (f == null)
		{
			if (tag.equals("cliente_cadastro"))
				f = new ClienteCadastroFragment();
			else if (tag.equals("cliente_contas"))
				f = new ContasFragment();
			else if (tag.equals("cliente_pedidos"))
				f = new PedidoListFragment();
			else if (tag.equals("cliente_compras"))
				f = new ComprasFragment();
			else if (tag.equals("cliente_positivacao"))
				f = new PositivacaoListFragment();
			else
				return;

			Bundle args = new Bundle();
			args.putString("clienteCod", clienteCod);
			// Children receive the client code and an empty product code.
			args.putString("produtoCod", "");
			f.setArguments(args);
		}

		// When the fragment for the tag is already the current one, for example after recreation,
		// no transaction is made.
		if (!f.equals(lastTab))
		{
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(android.R.id.tabcontent, f, tag);
			ft.commit();
			tabSelecionada = tag;
		}
	}

	private void abrirNovoPedido()
	{
		criarPedido(false);
	}

	/**
	 * Builds a restriction from the sales quota: with orders remaining, an alert carrying the
	 * remaining count; with none, a cancelled-procedure restriction. Only OperacaoLiberada
	 * continues to criarPedido(true), which still runs the full check chain.
	 */
	private void novoPedidoSemaforo()
	{
		Restricao restricao = new Restricao();
		if (SalesRepQuota.hasRemainingOrders())
		{
			restricao.code = Restricao.CodigoRestricao.MensagemAlerta;
			restricao.message = getString(R.string.voce_tem_pedidos_semaforo_restante, SalesRepQuota.getRemainingOrders());
		}
		else
		{
			restricao.code = Restricao.CodigoRestricao.ProcedimentoCancelado;
			// The two messages are joined with a blank line between them.
			restricao.message = String.format("%s\n\n%s",
					getString(R.string.voce_nao_tem_pedido_semaforo_disponivel),
					getString(R.string.procedimento_cancelado));
		}
		RestrictionManager manager = RestrictionManager.getInstance();
		manager.setRestriction(restricao);
		manager.setListener(new OnRetornoListener()
		{
			@Override
			public void onResult(Retorno resposta, Restricao resultado)
			{
				switch (resposta)
				{
					case OperacaoLiberada:
						criarPedido(true);
						break;
				}
			}
		});
		manager.verifyAccess();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_novo_pedido:
				abrirNovoPedido();
				break;
			case R.id.menu_novo_pedido_semaforo:
				novoPedidoSemaforo();
				break;
		}
		// The result of super is returned even when one of the items above was handled.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.cliente_menu_items, menu);
		// The semáforo item is kept only when the quota reports available orders at the moment the
		// menu is built.
		if (!SalesRepQuota.hasAvailableOrders())
			menu.removeItem(R.id.menu_novo_pedido_semaforo);
		super.onCreateOptionsMenu(menu,inflater);
	}

	/**
	 * Inflates against the tabs widget with attachToRoot false, so the layout parameters fit it
	 * while addTab does the attaching; this needs tabsContainer to be set.
	 */
	private View criarIndicadorTab(int labelId, int iconId)
	{
		LinearLayout view;

		LayoutInflater inflater = getActivity().getLayoutInflater();
		ViewGroup root = (ViewGroup) tabsContainer.findViewById(android.R.id.tabs);
		view = (LinearLayout) inflater.inflate(R.layout.tab_indicator, root, false);

		TextView label = (TextView) view.findViewById(R.id.tab_label);
		label.setText(getString(labelId));

		ImageView icon = (ImageView) view.findViewById(R.id.tab_icon);
		icon.setImageResource(iconId);

		return view;
	}
}
