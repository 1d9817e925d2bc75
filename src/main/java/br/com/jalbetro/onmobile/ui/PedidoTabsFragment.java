/*
 * Runs the order editing screen as a tab host whose tabs each swap a child fragment into the tab
 * content area, and drives the save and cancel flows for the shared current Pedido. Saving passes
 * an optional bonus-item notice and a summary confirmation, then two chained RestrictionManager
 * checks (validation, then credit limit) before persisting; a successful save may record a
 * positive visit and open the visit-note screen. Cancelling resets the order and, for open orders
 * with visit tracking on, may record a negative visit. abaSelecionada holds the visible tab's tag,
 * survives recreation, and tells save and cancel whether the additional-data fragment must first
 * push its edits into the order.
 */
package br.com.jalbetro.onmobile.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Empresas;
import br.com.jalbetro.onmobile.prefs.Parametros.ClienteTipo;
import br.com.jalbetro.onmobile.prefs.Parametros.Desconto;
import br.com.jalbetro.onmobile.prefs.Parametros.Mensagem;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.Pedido.PedidoStatus;
import br.com.jalbetro.onmobile.provider.PedidoBrinde;
import br.com.jalbetro.onmobile.provider.Positivacao;
import br.com.jalbetro.onmobile.provider.Positivacao.PositivacaoTipo;
import br.com.jalbetro.onmobile.security.OnRetornoListener;
import br.com.jalbetro.onmobile.security.Restricao;
import br.com.jalbetro.onmobile.security.RestrictionManager;
import br.com.jalbetro.onmobile.ui.phone.PositivacaoCadastroActivity;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;
import br.com.jalbetro.onmobile.util.onLibrary;

public class PedidoTabsFragment extends Fragment {
	/**
	 * Shared current order from Pedido.getCurrent(); every flow here reads and mutates this same
	 * instance.
	 */
	private Pedido pedido;
	private AppPreferences preferencias;
	/**
	 * Tag of the tab fragment on screen; set in onCreate, then changed only when selecionarAba
	 * actually swaps fragments.
	 */
	private String abaSelecionada;
	/**
	 * Inflated root; criarIndicadorAba reads its tabs widget, so it must be set before any tab is
	 * added.
	 */
	private ViewGroup tabRoot;

	/**
	 * With bonuses, saving continues only from the OK listener after the gift list is shown;
	 * without bonuses it goes straight to gravarPedido.
	 */
	private void confirmarSalvarPedido() {
		if (pedido.hasBonuses()) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					gravarPedido();
				}
			};

			ConfirmDialogFragment dialog;

			dialog = new ConfirmDialogFragment(getString(R.string.atencao), getString(R.string.produtos_gerarao_pedido_brinde) + listarBrindes(), getString(R.string.ok), listener);
			dialog.show(getFragmentManager(), null);
		}
		else
			gravarPedido();
	}

	/**
	 * Builds the summary shown above the save question; a blank line ends each group of lines.
	 */
	private String montarResumoPedido() {
		StringBuilder sb;

		sb = new StringBuilder();
		sb.append(getString(R.string.operacao) + ": " + pedido.getOperationDescription() + "\n");

		if (!TextUtils.isEmpty(pedido.getConditionDescription()))
			sb.append(getString(R.string.condicao) + ": " + pedido.getConditionDescription() + "\n\n");

		// Percentual gets a "%" suffix, Absoluto none; any other discount type adds no discount
		// line.
		if (pedido.getDiscountType() == Desconto.Percentual)
			sb.append(getString(R.string.desconto) + ": " + pedido.getDiscountText() + "%\n\n");
		else
		if (pedido.getDiscountType() == Desconto.Absoluto)
			sb.append(getString(R.string.desconto) + ": " + pedido.getDiscountText() + "\n\n");

		sb.append(getString(R.string.vr_itens) + ": " + pedido.getItemsValueFormatted() + "\n");
		sb.append(getString(R.string.vr_total) + ": " + pedido.getPayValueFormatted() + "\n");

		// The return total line, when present, closes the values group; otherwise only the blank
		// separator is added.
		if (pedido.hasExtraValue())
			sb.append(getString(R.string.vr_total_retorno) + ": " + pedido.getPayValueReturnFormatted() + "\n\n");
		else
			sb.append("\n");

		// Alternate value lines appear when produtoVrAltSt is on and the client is Revenda, or
		// when produtoVrAltSt is off and produtoVrAlt is on; with produtoVrAltSt on and a
		// non-Revenda client none appear, whatever produtoVrAlt says.
		if ((preferencias.produtoVrAltSt) && (pedido.getClientType() == ClienteTipo.Revenda)) {
			sb.append(preferencias.pedidoVrItemTitulo + ": " + pedido.getItemsValue2Formatted() + "\n");
			sb.append(preferencias.pedidoVrTotTitulo + ": " + pedido.getPayValue2Formatted() + "\n\n");
		}
		else
		if ((!preferencias.produtoVrAltSt) && (preferencias.produtoVrAlt)) {
			sb.append(preferencias.pedidoVrItemTitulo + ": " + pedido.getItemsValue2Formatted() + "\n");
			sb.append(preferencias.pedidoVrTotTitulo + ": " + pedido.getPayValue2Formatted() + "\n\n");
		}

		return sb.toString();
	}

	/**
	 * Only when the additional-data tab is showing does its fragment push its fields into the
	 * order, so save and cancel see those edits.
	 */
	private void atualizarAdicionais() {
		PedidoAdicionaisFragment fragment;

		if (abaSelecionada.equals("pedido_adicionais")) {
			fragment = (PedidoAdicionaisFragment) getActivity().getSupportFragmentManager().findFragmentByTag("pedido_adicionais");
			fragment.salvarPedido();
		}
	}
	
	/**
	 * Timestamp is taken once so the negative record and the visit-note screen share the same
	 * value.
	 */
	private void confirmarNegativacao() {
		final String dataAtual;

		dataAtual = onLibrary.getCurrentDateTime();

		// With negativacaoCancelarPedido on, the negative visit is recorded without asking.
		if (preferencias.negativacaoCancelarPedido) {
			negativarCliente(dataAtual);
			abrirPositivacao(dataAtual);
		}
		else {
			DialogInterface.OnClickListener sim = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					negativarCliente(dataAtual);
					abrirPositivacao(dataAtual);
				}
			};
			
			DialogInterface.OnClickListener nao = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining resets the order and closes without recording any visit.
					pedido.reset();
					((BaseActivity) getActivity()).close();
				}
			};
	
	        new ConfirmDialogFragment(getString(R.string.negativacao), getString(R.string.negativar_visita), getString(R.string.sim), sim, getString(R.string.nao), nao).show(getFragmentManager(), null);
		}
	}

	/**
	 * One line per bonus: quantity with 0 decimals, unit, description; a quantity of 2.0 gives "2
	 * - unit - description".
	 */
	private String listarBrindes() {
		StringBuilder sb;

		sb = new StringBuilder();
		
		for (PedidoBrinde brinde : pedido.getBonusesList())
			sb.append(onLibrary.formatFloat(brinde.getQuantidade(), 0) + " - " + brinde.getBrindeUnidade() + " - " + brinde.getBrindeDescricao() + "\n");

		return sb.toString();
	}
	
	private void gravarPedido() {
		ConfirmDialogFragment dialog;
		StringBuilder resumo;
		DialogInterface.OnClickListener listener;

		// Additional-tab edits are pushed before the summary is built, so the summary reflects
		// them.
		atualizarAdicionais();

    	listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RestrictionManager restrictionManager;
				Restricao restriction;
				
				// The order is only saved after both the validation and the credit limit restrictions are released
				restriction = pedido.validate();

				restrictionManager = RestrictionManager.getInstance();
				restrictionManager.setRestriction(restriction);
				restrictionManager.setListener(new OnRetornoListener() {
					@Override
					public void onResult(Retorno retorno, Restricao restricao) {
						RestrictionManager restrictionManager;
						Restricao restriction;

						if (retorno == Retorno.OperacaoLiberada) {
							// Credit limit is checked only after validation is released; the same
							// singleton gets a new restriction and listener, which must precede
							// the verifyAccess call at the end of this branch.
							restriction = pedido.checkCreditLimit();
							
							restrictionManager = RestrictionManager.getInstance();
							restrictionManager.setRestriction(restriction);
							restrictionManager.setListener(new OnRetornoListener() {
								@Override
								public void onResult(Retorno retorno, Restricao restricao) {
									ConfirmDialogFragment dialog;
									DialogInterface.OnClickListener listenerPositivado;
									DialogInterface.OnClickListener listenerNegativado;

									if (retorno == Retorno.OperacaoLiberada) {
										try {
											// Any exception from persist or the visit record is
											// caught below and its message shown in an alert.
											pedido.persist();
											
											// Shared by the positive visit record and the
											// visit-note screen so both carry the same timestamp.
											final String dataAtual = onLibrary.getCurrentDateTime();
											
											listenerPositivado = new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// With messages disabled the note screen is skipped
													// and the screen just closes.
													if (preferencias.positivacaoMsg != Mensagem.Desativado)
														abrirCadastroPositivacao(pedido.getCustomerCode(), dataAtual);
													else
														((BaseActivity) getActivity()).close();
												}
											};
											
											listenerNegativado = new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													((BaseActivity) getActivity()).close();
												}
											};
											
											// Checked after persist; when tracking is off or the
											// order is not open, only a success alert is shown and
											// OK closes the screen.
											if ((preferencias.positivacao) && (pedido.isOpen())) {
												Positivacao positivacao = new Positivacao();
												positivacao.setVendedorCod(pedido.getVendedorCod());
												positivacao.setClienteCod(pedido.getCustomerCode());
												// Unlike negativarCliente, the positive record
												// carries the order number.
												positivacao.setPedidoNum(pedido.getOrderNumber());
												positivacao.setTipo(PositivacaoTipo.Positivado);
												positivacao.setData(dataAtual);
												positivacao.save();
	
												// Obrigatorio offers only OK into the note screen;
												// Facultativo lets the user choose; Desativado gives
												// an OK that closes, since listenerPositivado closes
												// in that case.
												if (preferencias.positivacaoMsg == Mensagem.Obrigatorio)
													dialog = new ConfirmDialogFragment(getString(R.string.pedido),
													                                   String.format("%s\n\n%s\n\n%s", getString(R.string.pedido_gravado_com_sucesso), getString(R.string.cliente_positivao), getString(R.string.necessario_incluir_observacao)),
													                                   getString(R.string.ok), listenerPositivado);
												else
												if (preferencias.positivacaoMsg == Mensagem.Facultativo)
													dialog = new ConfirmDialogFragment(getString(R.string.pedido),
													                                   String.format("%s\n\n%s\n\n%s", getString(R.string.pedido_gravado_com_sucesso), getString(R.string.cliente_positivao), getString(R.string.deseja_incluir_observacao)),
													                                   getString(R.string.sim), listenerPositivado, getString(R.string.nao), listenerNegativado);
												else
												if (preferencias.positivacaoMsg == Mensagem.Desativado)
													dialog = new ConfirmDialogFragment(getString(R.string.pedido), getString(R.string.pedido_gravado_com_sucesso), getString(R.string.ok), listenerPositivado);
												else
													dialog = null;
	
												// An unmatched message mode leaves dialog null, so
												// nothing is shown and the screen stays open.
												if (dialog != null)
													dialog.show(getFragmentManager(), null);
											}
											else
												mostrarAlerta(getString(R.string.pedido_gravado_com_sucesso), listenerNegativado);
										}
										catch (Exception e) {
											e.printStackTrace();
											mostrarAlerta(e.getMessage(), null);
										}
									}
								}
							});
							
							restrictionManager.verifyAccess();
						}
					}
				});
	
				restrictionManager.verifyAccess();
			}
        };

        resumo = new StringBuilder();

        // The summary is optional, but the save question is always appended.
        if (preferencias.pedidoExibirResumo)
			resumo.append(montarResumoPedido());

		resumo.append(getString(R.string.deseja_gravar_pedido));

        // "No" has a null listener, so declining leaves the order unsaved and the screen open.
        dialog = new ConfirmDialogFragment(getString(R.string.gravar_alteracoes), resumo.toString(), getString(R.string.sim), listener, getString(R.string.nao), null);
        dialog.show(getFragmentManager(), null);
    }
	
	@Override
	public void onPause() {
		// Persist failures are only logged so that super.onPause() still runs.
		try {
			// Runs on every pause, so leaving the screen keeps current edits.
			pedido.persist(true);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		super.onPause();
	}
	
	/**
	 * Additional-tab edits are pushed first so isModified accounts for them.
	 */
	public void cancelarPedido() {
		atualizarAdicionais();

		// Only a modified order asks for confirmation; the message depends on isOpen and
		// duplaConfirmacao is passed through to the dialog.
		if (pedido.isModified()) {
			DialogInterface.OnClickListener listener;

			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					pedido.reset();

					// isOpen is read after reset, on the reset order.
					if ((preferencias.positivacao) && (pedido.isOpen()))
						confirmarNegativacao();
					else
						((BaseActivity) getActivity()).close();
				}
			};

			ConfirmDialogFragment dialog;
			dialog = new ConfirmDialogFragment(getString(R.string.confirma), 
					                           pedido.isOpen() ? getString(R.string.cancelar_pedido) : getString(R.string.cancelar_alteracoes_pedido),
					                           getString(R.string.sim), listener, getString(R.string.nao), null, preferencias.duplaConfirmacao);
            dialog.show(getFragmentManager(), null);
		}
		else {
			// Unmodified orders skip the confirmation and take the same
			// reset-then-negative-or-close path.
			pedido.reset();

			if ((preferencias.positivacao) && (pedido.isOpen()))
				confirmarNegativacao();
			else
				((BaseActivity) getActivity()).close();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// This key must match the one read back in onCreate(), or the restored tab falls back to the
		// default.
		outState.putString("tabSelecionada", abaSelecionada);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_save:
				confirmarSalvarPedido();
				break;
			case R.id.menu_cancel:
				cancelarPedido();
				break;
			case R.id.menu_login:
				// CLEAR_TOP removes activities above an existing login screen instead of stacking
				// a new one.
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 				((BaseActivity) getActivity()).startIntent(intent);
				break;
		}

		// The super result is returned even for handled items.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferencias = AppPreferences.getInstance();
		pedido = Pedido.getCurrent();

		// The status tab is the default only when the order is in Status, matching when
		// onCreateView adds that tab.
		if (pedido.getStatus() == PedidoStatus.Status)
			abaSelecionada = "pedido_status";
		else
			abaSelecionada = "pedido_principal";

		// A saved tab overrides the default after recreation.
		if (savedInstanceState != null)
			abaSelecionada = savedInstanceState.getString("tabSelecionada");

		setHasOptionsMenu(true);
	}

	/**
	 * Reuses a fragment already registered under the tag, otherwise creates one; unknown tags are
	 * ignored.
	 */
	private void selecionarAba(String tabId) {
		android.support.v4.app.FragmentManager fm;
		android.support.v4.app.FragmentTransaction ft;
		Fragment fragmentAtual;
		Fragment fragment;

		fm = getActivity().getSupportFragmentManager();
		fragmentAtual = fm.findFragmentByTag(abaSelecionada);
		fragment = fm.findFragmentByTag(tabId);

		if (fragment == null) {
			if (tabId.equals("pedido_principal"))
				fragment = new PedidoPrincipalFragment();
			else
			if (tabId.equals("pedido_itens"))
				fragment = new PedidoItensFragment();
			else
			if (tabId.equals("pedido_adicionais"))
				fragment = new PedidoAdicionaisFragment();
			else
			if (tabId.equals("pedido_obs_estendidas"))
				fragment = new PedidoObservacoesFragment();
			else
			if (tabId.equals("pedido_trocas"))
				fragment = new PedidoTrocasFragment();
			else
			if (tabId.equals("pedido_brindes"))
				fragment = new PedidoBrindesFragment();
			else
			if (tabId.equals("pedido_status"))
				fragment = new PedidoStatusFragment();
			else
				return;
		}

		// Skips the transaction when the target is already current, e.g. a restored fragment on
		// recreation, so it is not rebuilt.
		if (!fragment.equals(fragmentAtual)) {
			ft = fm.beginTransaction();
			ft.replace(android.R.id.tabcontent, fragment, tabId);
			ft.commit();

			abaSelecionada = tabId;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TabHost tabHost;

		// Inflated without a parent; the view is attached by the fragment host from the returned
		// value.
		tabRoot = (ViewGroup) inflater.inflate(R.layout.fragment_tabhost, null);

		tabHost = (TabHost) tabRoot.findViewById(android.R.id.tabhost);
		// setup() is required before addTab when the TabHost is not inside a TabActivity.
		tabHost.setup();

		if (pedido.getStatus() == PedidoStatus.Status)
			tabHost.addTab(tabHost.newTabSpec("pedido_status").setIndicator(criarIndicadorAba(R.string.status, R.drawable.ic_tab_status)).setContent(R.id.empty_view));

		// Each tab's own content is an empty placeholder; the real content is the fragment placed
		// into tabcontent.
		tabHost.addTab(tabHost.newTabSpec("pedido_principal").setIndicator(criarIndicadorAba(R.string.pedido, R.drawable.ic_tab_pedido)).setContent(R.id.empty_view));
		tabHost.addTab(tabHost.newTabSpec("pedido_itens").setIndicator(criarIndicadorAba(R.string.itens, R.drawable.ic_tab_itens)).setContent(R.id.empty_view));
		tabHost.addTab(tabHost.newTabSpec("pedido_adicionais").setIndicator(criarIndicadorAba(R.string.adicionais, R.drawable.ic_tab_adicionais)).setContent(R.id.empty_view));

		if (preferencias.abaPedidoObsEstendida)
			tabHost.addTab(tabHost.newTabSpec("pedido_obs_estendidas").setIndicator(criarIndicadorAba(R.string.obs_estendidas, R.drawable.ic_tab_obsestendidas)).setContent(R.id.empty_view));
		
		if (preferencias.abaPedidoTroca)
			tabHost.addTab(tabHost.newTabSpec("pedido_trocas").setIndicator(criarIndicadorAba(R.string.trocas, R.drawable.ic_tab_troca)).setContent(R.id.empty_view));

		if (preferencias.abaPedidoBrinde)
			tabHost.addTab(tabHost.newTabSpec("pedido_brindes").setIndicator(criarIndicadorAba(R.string.brindes, R.drawable.ic_tab_brinde)).setContent(R.id.empty_view));

		// The change listener is not yet installed, so the fragment for the initial tab is
		// selected explicitly.
		tabHost.setCurrentTabByTag(abaSelecionada);
		selecionarAba(abaSelecionada);

		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				selecionarAba(tabId);
			}
		});

		return (tabRoot);
	}

	/**
	 * When negative messages are enabled the note screen opens (which closes this screen) before
	 * the order is reset.
	 */
	private void abrirPositivacao(final String dataAtual) {
		if (preferencias.negativacaoMsg != Mensagem.Desativado) {
			abrirCadastroPositivacao(pedido.getCustomerCode(), dataAtual);
			pedido.reset();
		}
		else {
			pedido.reset();
			((BaseActivity) getActivity()).close();
		}
	}
	
	/**
	 * Records a negative visit with no order number, dated with the caller's timestamp.
	 */
	private void negativarCliente(final String dataAtual) {
		Positivacao positivacao = new Positivacao();
		positivacao.setVendedorCod(pedido.getVendedorCod());
		positivacao.setClienteCod(pedido.getCustomerCode());
		positivacao.setTipo(PositivacaoTipo.Negativado);
		positivacao.setData(dataAtual);
		positivacao.save();
	}

	private void abrirCadastroPositivacao(String clienteCod, String positivacaoData) {
		Intent intent;

		intent = new Intent(onLibrary.getContext(), PositivacaoCadastroActivity.class);
		intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.positivacao));
		// go_home is true unless negativacaoMsg is Obrigatorio; the positive-visit path reads this
		// same setting.
		intent.putExtra("go_home", (preferencias.negativacaoMsg != Mensagem.Obrigatorio));
		intent.putExtra("clienteCod", clienteCod);
		intent.putExtra("positivacaoData", positivacaoData);

		((BaseActivity) getActivity()).startIntent(intent);
		((BaseActivity) getActivity()).close();
	}
	
	/**
	 * Inflated against the tabs widget without attaching, so it gets that parent's layout params.
	 */
	private View criarIndicadorAba(int texto, int icone) {
		LinearLayout layout;

		layout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_indicator, (ViewGroup) tabRoot.findViewById(android.R.id.tabs), false);
	    ((TextView) layout.findViewById(R.id.tab_label)).setText(getString(texto));
	    ((ImageView) layout.findViewById(R.id.tab_icon)).setImageResource(icone);

	    return layout;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu appears only for orders not yet sent; with at most one company the login item
		// is removed.
		if (pedido.getStatus() == PedidoStatus.NaoEnviado) {
			inflater.inflate(R.menu.pedido_detalhe_menu_items, menu);
			
			if (Empresas.getList().size() <= 1)
				menu.removeItem(R.id.menu_login);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Single-button alert; the listener may be null, as on the error path.
	 */
	private void mostrarAlerta(String texto, DialogInterface.OnClickListener listener) {
		new ConfirmDialogFragment(getString(R.string.pedido), texto, getString(R.string.ok), listener).show(getFragmentManager(), null);
	}
}
