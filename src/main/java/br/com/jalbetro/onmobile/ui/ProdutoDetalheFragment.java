/*
 * Shows one product as a tab host where each tab swaps its own child fragment into the shared tab
 * content area. onCreate reads the product code, mode flags and item number from the arguments and
 * picks the starting tab. onCreateView then adds only the tabs allowed by those flags and by the
 * app preferences. showTab creates a tab's fragment on first use and replaces the one on screen.
 * The current order from Pedido.getCurrent() is taken once in onCreate and persisted on every
 * pause.
 */
package br.com.jalbetro.onmobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.provider.Pedido;

public class ProdutoDetalheFragment extends Fragment {
	/**
	 * Tag of the tab on screen. It is also the fragment tag used to find that tab's fragment in
	 * the fragment manager.
	 */
	private String currentTab = "pedido_item";

	private boolean troca;
	private boolean tabelaPreco;
	private boolean somenteCadastro;
	private String produtoCod;
	private Pedido pedido;
	private String tabPrecoCod;
	private int numItem;
	
	private AppPreferences settings;
	private ViewGroup rootView;

	@Override
	public void onPause() {
		try {
			// Persisting the shared current order on each pause keeps edits made in the child
			// tabs. A failure is only printed, so leaving the screen is never blocked.
			this.pedido.persist(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = (ViewGroup) inflater.inflate(R.layout.fragment_produto_detalhe, null);
		TabHost tabHost = (TabHost)rootView.findViewById(android.R.id.tabhost);
		tabHost.setup();

		// The item-entry tab exists only in normal order mode; a price-table or register-only view
		// starts on the register tab instead.
		if (!this.tabelaPreco && !this.somenteCadastro) {
			tabHost.addTab(tabHost.newTabSpec("pedido_item")
					.setIndicator(createTabIndicator(R.string.itens, R.drawable.ic_tab_itens))
					.setContent(R.id.empty_view));
		}
		
		tabHost.addTab(tabHost.newTabSpec("produto_cadastro")
				.setIndicator(createTabIndicator(R.string.cadastro, R.drawable.ic_tab_cadastro))
				.setContent(R.id.empty_view));

		if (this.settings.abaProPrecos == true) {
			tabHost.addTab(tabHost.newTabSpec("produto_precos")
					.setIndicator(createTabIndicator(R.string.precos, R.drawable.ic_tab_precos))
					.setContent(R.id.empty_view));
		}
		
		if (this.settings.abaProFotos == true) {
			tabHost.addTab(tabHost.newTabSpec("produto_fotos")
					.setIndicator(createTabIndicator(R.string.fotos, R.drawable.ic_tab_fotos))
					.setContent(R.id.empty_view));
		}

		// Last purchases stay hidden in price-table mode even when the preference turns them on.
		if (this.settings.abaProUltCompras == true && !this.tabelaPreco) {
			tabHost.addTab(tabHost.newTabSpec("produto_compras")
					.setIndicator(createTabIndicator(R.string.compras, R.drawable.ic_tab_compras))
					.setContent(R.id.empty_view));
		}

		// currentTab must name a tab that was added. The default chosen in onCreate() picks
		// produto_cadastro exactly when pedido_item is left out.
		tabHost.setCurrentTabByTag(this.currentTab);
		// The change listener is attached only after this first explicit call, so the initial tab
		// is not shown a second time by the listener.
		this.showTab(this.currentTab);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {	
					
			public void onTabChanged(String tabId) {				
				ProdutoDetalheFragment.this.showTab(tabId);			
			}
		});
		
		return this.rootView;
	}

	protected void showTab(String tabId) {
		FragmentManager fm = getActivity().getSupportFragmentManager();

		// Both lookups go by tag: first the fragment of the tab being left, then the one for the
		// requested tab if it was created before.
		Fragment currentFragment = fm.findFragmentByTag(this.currentTab);
		Fragment fragment = fm.findFragmentByTag(tabId);
		
		if (fragment == null) {			
			if (tabId.equals("pedido_item")) {
				// When the product was opened as an exchange, the item tab hosts the exchange form
				// instead of the normal item form.
				if (this.troca) {
					fragment = new TrocaFragment();
				} else {
					fragment = new PedidoItemFragment();
				}
			} else if (tabId.equals("produto_cadastro")) {
				fragment = new ProdutoCadastroFragment();
			} else if (tabId.equals("produto_precos")) {
				fragment = new ProductPricesFragment();
			} else if (tabId.equals("produto_fotos")) {
				fragment = new ProdutoFotosFragment();
			} else if (tabId.equals("produto_compras")) {
				fragment = new ComprasFragment();
			}
			else {
				// An unknown tag returns without committing anything, so currentTab keeps naming
				// the last tab shown.
				return;
			}
			
			// Each child gets the same arguments: the customer code from the current order plus
			// the product fields held here.
			Bundle args = new Bundle();
			args.putString("clienteCod", this.pedido.getCustomerCode());
			args.putString("produtoCod", this.produtoCod);
			args.putBoolean("tabelaPreco", this.tabelaPreco);
			args.putString("tabPrecoCod", this.tabPrecoCod);
			args.putInt("numItem", this.numItem);
			fragment.setArguments(args);
		}
		
		// If the requested fragment is already on screen, nothing is committed. Otherwise it
		// replaces whatever occupies tabcontent under the tab's own tag, so a later lookup by that
		// tag finds it.
		if (!fragment.equals(currentFragment)) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(android.R.id.tabcontent, fragment, tabId);
			ft.commit();
			this.currentTab = tabId;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.pedido = Pedido.getCurrent();
		// Reading through an intent lets missing keys fall back to the defaults below. For
		// example, arguments with produtoCod "10" and tabelaPreco true give troca false,
		// somenteCadastro false, numItem -1 and the starting tab produto_cadastro.
		Intent i = BaseActivity.bundleToIntent(this.getArguments());
		this.produtoCod = i.getStringExtra("produtoCod");
		this.troca = i.getBooleanExtra("produtoTroca", false);
		this.tabelaPreco = i.getBooleanExtra("tabelaPreco", false);
		this.tabPrecoCod = i.getStringExtra("tabPrecoCod");
		this.somenteCadastro = i.getBooleanExtra("somenteCadastro", false);
		this.numItem = i.getIntExtra("numItem", -1);

		if (savedInstanceState != null) {
			// A recreated instance returns to the tab it was on when its state was saved.
			this.currentTab = savedInstanceState.getString("tabSelecionada");
		} else {
			this.currentTab = (this.tabelaPreco || this.somenteCadastro) ?
					"produto_cadastro" : "pedido_item";
		}

		this.settings = AppPreferences.getInstance();
		this.setHasOptionsMenu(true);
		
		// Exchange mode makes the activity window resize when the soft keyboard opens; the setting
		// stays on the activity's window.
		if (troca) {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {		
		// Stored under "tabSelecionada", the key read back in onCreate().
		outState.putString("tabSelecionada", this.currentTab);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Creates a tab indicator view.
	 */
	private View createTabIndicator(int titleRes, int iconRes) {
		// Inflated against the tab strip to get matching layout parameters but not attached,
		// because addTab attaches the indicator itself. It reads rootView, so it only works once
		// onCreateView has assigned it.
		LinearLayout view = (LinearLayout)getActivity()
				.getLayoutInflater()
				.inflate(R.layout.tab_indicator,
						(ViewGroup)this.rootView.findViewById(android.R.id.tabs), false);

		TextView title = (TextView)view.findViewById(R.id.tab_label);
		title.setText(this.getString(titleRes));

		ImageView icon = (ImageView)view.findViewById(R.id.tab_icon);
		icon.setImageResource(iconRes);

		return view;
	}
}
