/*
 * Keeps the items of one order in memory as a List backed by an ArrayList, and loads them from the
 * PEDIDOITEM table joined with product and price-table rows. Each item reports its changes to one
 * OnListChangedListener. The insertion paths and loadItems hand each item this list as its
 * RefreshListener, so a refresh from an item comes back through onRefresh as an ItemChanged event.
 * Every event goes through raiseListChanged, which drops it while notifications are disabled or no
 * listener is set. Read methods delegate straight to the backing list.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import br.com.jalbetro.onmobile.prefs.Parametros.FreteFormula;
import br.com.jalbetro.onmobile.prefs.Parametros.UF;
import br.com.jalbetro.onmobile.ui.widget.OnListChangedListener;
import br.com.jalbetro.onmobile.ui.widget.RefreshListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class PedidoItemList
implements RefreshListener, List<PedidoItem> 
{
	// major properties
	private List<PedidoItem> items = new ArrayList<PedidoItem>();

	// listeners
	private OnListChangedListener listener = null;

	// flags
	private boolean notificationsEnabled = true;

	/**
	 * Typed cursor over the loadItems query. Each getter looks its column up by name with
	 * getColumnIndexOrThrow, so a getter whose column is missing from the SELECT list throws
	 * IllegalArgumentException instead of returning a default.
	 */
	protected static class PedidoItemCursor extends SQLiteCursor
	{
		public PedidoItemCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		public float getTabprecoPackVrmaxRetorno() {
			return getFloat(getColumnIndexOrThrow("TABPRECO_PACK_VRMAX_RETORNO"));
		}

		public float getPedidoItemPackVrRetorno() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_PACK_VR_RETORNO"));
		}

		public float getPedidoItemPackVrunit() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_PACK_VRUNIT"));
		}

		public float getPedidoItemPackVrunit2() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_PACK_VRUNIT2"));
		}

		public float getPedidoItemPackVrunitBase() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_PACK_VRUNITBASE"));
		}

		public float getPedidoItemPackVrunitBase2() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_PACK_VRUNITBASE2"));
		}

		public float getPedidoItemPackVrCusto() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_PACK_VR_CUSTO"));
		}

		public float getPedidoItemPackVrunitMax() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_PACK_VRUNITMAX"));
		}

		public float getPedidoItemPackVrunitMin() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_PACK_VRUNITMIN"));
		}

		public float getPedidoItemPackVrunitOri() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_PACK_VRUNIT_ORI"));
		}

		public float getPedidoItemPackVrunitOri2() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_PACK_VRUNIT_ORI2"));
		}

		public float getPedidoItemPackVrunitRetorno() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_PACK_VRUNIT_RETORNO"));
		}

		public float getPedidoItemVrRetorno() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_VR_RETORNO"));
		}

		public float getPedidoItemVrunit() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_VRUNIT"));
		}

		public float getPedidoItemVrunit2() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_VRUNIT2"));
		}

		public float getPedidoItemVrunitBase() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_VRUNITBASE"));
		}

		public float getPedidoItemVrunitBase2() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_VRUNITBASE2"));
		}

		public float getPedidoItemVrCusto() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_VR_CUSTO"));
		}

		public float getPedidoItemVrunitMax() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_VRUNITMAX"));
		}

		public float getPedidoItemVrunitMin() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_VRUNITMIN"));
		}

		public float getPedidoItemVrunitOri() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_VRUNIT_ORI"));
		}

		public float getPedidoItemVrunitOri2() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_VRUNIT_ORI2"));
		}

		public float getPedidoItemVrunitRetorno() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_VRUNIT_RETORNO"));
		}

		public boolean isPedidoItemUsaMkp() {
			// True only for a value equal to S, ignoring case. The string is dereferenced
			// directly, so this requires PEDIDOITEM_USA_MKP to be non-NULL, unlike
			// isTabprecoAceitaDesconto.
			return getString(getColumnIndexOrThrow("PEDIDOITEM_USA_MKP")).equalsIgnoreCase("S");
		}

		public float getPedidoItemDesconto() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_DESCONTO"));
		}

		public float getTabprecoIdxRetorno() {
			return getFloat(getColumnIndexOrThrow("TABPRECO_IDX_RETORNO"));
		}

		public int getPedidoItemNumItem() {
			return getInt(getColumnIndexOrThrow("PEDIDOITEM_NUMITEM"));
		}

		public float getTabprecoPackIdxRetorno() {
			return getFloat(getColumnIndexOrThrow("TABPRECO_PACK_IDX_RETORNO"));
		}

		public int getPedidoItemPackQtde() {
			return getInt(getColumnIndexOrThrow("PEDIDOITEM_PACK_QTDE"));
		}

		public String getPedidoNum() {
			return getString(getColumnIndexOrThrow("PEDIDO_NUM"));
		}

		public String getProdutoCod() {
			return getString(getColumnIndexOrThrow("PRODUTO_COD"));
		}

		public String getProdutoDescricao() {
			return getString(getColumnIndexOrThrow("PRODUTO_DESCRICAO"));
		}

		public String getProdutoObs() {
			String obs = getString(getColumnIndexOrThrow("PRODUTO_OBS"));
			// The stored text uses '|' between lines, and each one becomes a newline, so A|B comes
			// back as A and B on two lines. A NULL column stays null.
			return obs != null ? obs.replace('|', '\n') : null;
		}

		public int getProdutoPackQtde() {
			return getInt(getColumnIndexOrThrow("PRODUTO_PACK_QTDE"));
		}

		public float getProdutoPackUe() {
			return getFloat(getColumnIndexOrThrow("PRODUTO_PACK_UE"));
		}

		public String getProdutoPackUnidade() {
			return getString(getColumnIndexOrThrow("PRODUTO_PACK_UNIDADE"));
		}

		public Produto.ProdutoStatus getProdutoStatus() {
			// The raw status text is mapped to the enum by Produto.ProdutoStatus.fromString; this
			// getter adds no rule of its own.
			return Produto.ProdutoStatus.fromString(getString(getColumnIndexOrThrow("PRODUTO_STATUS")));
		}

		public float getProdutoUe() {
			return getFloat(getColumnIndexOrThrow("PRODUTO_UE"));
		}

		public String getProdutoUnidade() {
			return getString(getColumnIndexOrThrow("PRODUTO_UNIDADE"));
		}

		public float getPedidoItemQtde() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_QTDE"));
		}

		public float getPedidoItemSubtotalVr() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_SUBTOTAL_VR"));
		}

		public float getPedidoItemSubtotalVr2() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_SUBTOTAL_VR2"));
		}

		public float getPedidoItemSubtotalVrRetorno() {
			return getFloat(getColumnIndexOrThrow("PEDIDOITEM_SUBTOTAL_VR_RETORNO"));
		}

		public boolean isTabprecoAceitaDesconto() {
			// The comparison starts from the literal, so a NULL column reads as false. That
			// happens when the LEFT JOIN finds no TABPRECO_PRODUTO row for the given price table.
			return "S".equalsIgnoreCase(getString(getColumnIndexOrThrow("TABPRECO_ACEITA_DESCONTO")));
		}

		public float getTabprecoFrete() {
			return getFloat(getColumnIndexOrThrow("TABPRECO_FRETE"));
		}

		public float getTabprecoPackFrete() {
			return getFloat(getColumnIndexOrThrow("TABPRECO_PACK_FRETE"));
		}

		public String getVendedorCod() {
			return getString(getColumnIndexOrThrow("VENDEDOR_COD"));
		}

		public float getTabprecoVrCusto() {
			return getFloat(getColumnIndexOrThrow("TABPRECO_VR_CUSTO"));
		}

		public float getTabprecoVrmaxRetorno() {
			return getFloat(getColumnIndexOrThrow("TABPRECO_VRMAX_RETORNO"));
		}

		
		public float getTabprecoPackVrCusto() {
			return getFloat(getColumnIndexOrThrow("TABPRECO_PACK_VR_CUSTO"));
		}

		/**
		 * Passed to rawQueryWithFactory so that the cursor the query returns is a
		 * PedidoItemCursor. That is what lets loadItems cast the result and use the typed getters.
		 */
		private static class PedidoItemCursorFactory 
		implements SQLiteDatabase.CursorFactory
		{
			public PedidoItemCursorFactory() { }

			public SQLiteCursor newCursor(
					SQLiteDatabase db, 
					SQLiteCursorDriver driver,
					String editTable, 
					SQLiteQuery query) 
			{
				return new PedidoItemCursor(db, driver, editTable, query);
			}
		}
	}

	/*******************************************
	 * public methods
	 *******************************************/

	@Override
	public void	add(int index, PedidoItem item) {
		// The list registers itself on the item before inserting it, so the item can report
		// refreshes through onRefresh once it is in the list.
		item.setRefreshListener(this);
		items.add(index, item);
		// The event is raised after the insertion, so a listener that reads size() or get()
		// already sees the new item.
		raiseListChanged(OnListChangedListener.ListChangedEventArgs.ItemAdded);
	}

	@Override
	public boolean add(PedidoItem item) {
		item.setRefreshListener(this);
		if (items.add(item)) { 
			raiseListChanged(OnListChangedListener.ListChangedEventArgs.ItemAdded);
			return true;
		}
		return false;
	}

	@Override
	public boolean addAll(Collection<? extends PedidoItem> collection) {
		// Null elements are skipped when hooking the listener, but addAll still inserts them. A
		// single ItemAdded event covers the whole batch, and an empty collection raises none
		// because addAll then returns false.
		for (PedidoItem item : collection)
			if (item != null)
				item.setRefreshListener(this);
		if (items.addAll(collection)) {
			raiseListChanged(OnListChangedListener.ListChangedEventArgs.ItemAdded);
			return true;
		}
		return false;
	}

	@Override
	public boolean addAll(int index, Collection<? extends PedidoItem> collection) {
		for (PedidoItem item : collection)
			if (item != null)
				item.setRefreshListener(this);
		if (items.addAll(index, collection)) {
			raiseListChanged(OnListChangedListener.ListChangedEventArgs.ItemAdded);
			return true;
		}
		return false;
	}

	@Override
	public PedidoItem set(int index, PedidoItem item) {
		// ItemChanged is raised even when the same item is stored again. The item that was
		// replaced is returned unchanged.
		PedidoItem pedidoItem = items.set(index,  item);
		if (item != null)
			item.setRefreshListener(this);
		raiseListChanged(OnListChangedListener.ListChangedEventArgs.ItemChanged);
		return pedidoItem;
	}

	@Override
	public void clear() {
		items.clear();
		// Reset is raised even when the list was already empty.
		raiseListChanged(OnListChangedListener.ListChangedEventArgs.Reset);
	}

	@Override
	public boolean contains(Object object) {
		return items.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return items.containsAll(collection);
	}

	@Override
	public PedidoItem get(int index) {
		return items.get(index);
	}

	@Override
	public int indexOf(Object object) {
		return items.indexOf(object);
	}

	public PedidoItem findItem(String vendedorCod, String pedidoNum, String produtoCod) {
		// Linear scan that compares all three keys ignoring case and returns the first item that
		// matches, or null when none does.
		for (PedidoItem item : items)
			if (item.getVendedorCod().equalsIgnoreCase(vendedorCod) &&
			    item.getPedidoNum().equalsIgnoreCase(pedidoNum) &&
			    item.getProdutoCod().equalsIgnoreCase(produtoCod))
				return item;
		return null;
	}
	
	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public Iterator<PedidoItem> iterator() {
		// Iterators and subList are views of the backing list. Changes made through them raise no
		// event and hook no RefreshListener.
		return items.iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		return items.lastIndexOf(object);
	}

	@Override
	public ListIterator<PedidoItem> listIterator() {
		return items.listIterator();
	}

	@Override
	public ListIterator<PedidoItem> listIterator(int index) {
		return items.listIterator(index);
	}

	/**
	 * Replaces the list contents with the items of one order, in PEDIDOITEM_NUMITEM order.
	 * vrCarrinho, freteFormula and ufBase are not used here; they are only passed on to
	 * loadProdutoFromDb for each row.
	 */
	public void loadItems(
			String vendedorCod, 
			String pedidoNum, 
			String tabPrecoCod,
			float vrCarrinho,
			FreteFormula freteFormula, 
			UF ufBase) 
					{
		SQLiteDatabase db = AppDatabase.getReadableDatabase();
		// The argument order follows the placeholders in the SQL text. The price-table code comes
		// first because its ? is in the JOIN condition, ahead of the two in the WHERE clause. Both
		// joins are LEFT JOINs, so an order item with no product or price-table row is still
		// returned, with those columns NULL.
		String selectionArgs[] = { tabPrecoCod, vendedorCod, pedidoNum };

		// run query
		PedidoItemCursor cursor = (PedidoItemCursor) db.rawQueryWithFactory(
				new PedidoItemCursor.PedidoItemCursorFactory(), 
				"SELECT " +
						"PI.VENDEDOR_COD, " +
						"PI.PEDIDO_NUM, " +
						"PI.PRODUTO_COD, " +
						"PI.PRODUTO_STATUS, " +
						"PI.PRODUTO_UE, " +
						"PI.TABPRECO_FRETE, " +
						"PI.PEDIDOITEM_NUMITEM, " +
						"PI.PEDIDOITEM_QTDE, " +
						"PI.PEDIDOITEM_VRUNITMIN, " +
						"PI.PEDIDOITEM_VRUNITMAX, " +
						"PI.PEDIDOITEM_VRUNITBASE, " +
						"PI.PEDIDOITEM_VRUNITBASE2, " +
						"PI.PEDIDOITEM_VRUNIT_ORI, " +
						"PI.PEDIDOITEM_VRUNIT_ORI2, " +
						"PI.PEDIDOITEM_VRUNIT, " +
						"PI.PEDIDOITEM_VRUNIT2, " +
						"PI.PEDIDOITEM_DESCONTO, " +
						"PI.PEDIDOITEM_VRUNIT_RETORNO, " +
						"PI.PEDIDOITEM_VR_RETORNO, " +
						"PI.TABPRECO_VRMAX_RETORNO, " +
						"PI.TABPRECO_IDX_RETORNO, " +
						"PI.PRODUTO_PACK_UE, " +
						"PI.PRODUTO_PACK_QTDE, " +
						"PI.TABPRECO_PACK_FRETE, " +
						"PI.PEDIDOITEM_PACK_QTDE, " +
						"PI.PEDIDOITEM_PACK_VRUNITMIN, " +
						"PI.PEDIDOITEM_PACK_VRUNITMAX, " +
						"PI.PEDIDOITEM_PACK_VRUNITBASE, " +
						"PI.PEDIDOITEM_PACK_VRUNITBASE2, " +
						"PI.PEDIDOITEM_PACK_VRUNIT_ORI, " +
						"PI.PEDIDOITEM_PACK_VRUNIT_ORI2, " +
						"PI.PEDIDOITEM_PACK_VRUNIT, " +
						"PI.PEDIDOITEM_PACK_VRUNIT2, " +
						"PI.PEDIDOITEM_PACK_VRUNIT_RETORNO, " +
						"PI.PEDIDOITEM_PACK_VR_RETORNO, " +
						"PI.TABPRECO_PACK_VRMAX_RETORNO, " +
						"PI.TABPRECO_PACK_IDX_RETORNO, " +
						"PI.PEDIDOITEM_SUBTOTAL_VR, " +
						"PI.PEDIDOITEM_SUBTOTAL_VR2, " +
						"PI.PEDIDOITEM_SUBTOTAL_VR_RETORNO, " +
						"PI.PEDIDOITEM_USA_MKP, " +
						"PI.TABPRECO_VR_CUSTO, " +
						"PI.TABPRECO_PACK_VR_CUSTO, " +
						"PI.PEDIDOITEM_VR_CUSTO, " +
						"PI.PEDIDOITEM_PACK_VR_CUSTO, " +
						"P.PRODUTO_DESCRICAO, " +
						"P.PRODUTO_OBS, " +
						"P.PRODUTO_UNIDADE, " +
						"P.PRODUTO_PACK_UNIDADE, " +
						"TP.TABPRECO_ACEITA_DESCONTO " +
						"FROM PEDIDOITEM PI " +
						"LEFT JOIN PRODUTO P " +
						"ON PI.PRODUTO_COD = P.PRODUTO_COD " +
						"LEFT JOIN TABPRECO_PRODUTO TP " +
						"ON PI.PRODUTO_COD = TP.PRODUTO_COD " +
						"AND TP.TABPRECO_COD = ? " +
						"WHERE PI.VENDEDOR_COD = ? " +
						"AND PI.PEDIDO_NUM = ? " +
						"ORDER BY PI.PEDIDOITEM_NUMITEM", selectionArgs, null);

		// clear current items
		items.clear();

		// populate list
		try {
		// The list has already been cleared at this point. If the order has no rows, the list
		// stays empty and no Reset is raised, because the event is raised only inside this branch.
		if (cursor.moveToFirst()) {
			do {
				PedidoItem pedidoItem = new PedidoItem();
				// copyFrom runs after loadProdutoFromDb, so where both write the same field, the
				// value stored with the order item is the one that remains.
				pedidoItem.loadProdutoFromDb(pedidoNum, tabPrecoCod, cursor.getProdutoCod(), vrCarrinho, freteFormula, ufBase);
				pedidoItem.copyFrom(cursor);
				// Rows are added to the backing list directly rather than through add(), so no
				// ItemAdded event fires for each row. The listener is hooked here instead, and a
				// single Reset follows the loop.
				pedidoItem.setRefreshListener(this);
				items.add(pedidoItem);
			} 
			while (cursor.moveToNext());

			raiseListChanged(OnListChangedListener.ListChangedEventArgs.Reset);
		}
		} finally {
		// Closing in finally releases the cursor even when building an item throws partway through
		// the rows.
		cursor.close();	
		}

	}

	@Override
	public boolean remove(Object object) {
		if (items.remove(object)) { 
			// Raised only when an element equal to the argument was actually found and removed.
			raiseListChanged(OnListChangedListener.ListChangedEventArgs.ItemDeleted);
			return true;
		}
		return false;
	}

	@Override
	public PedidoItem remove(int index) {
		PedidoItem pedidoItem = items.remove(index);
		// An index out of range throws from the backing list before the event line is reached, so
		// no ItemDeleted is raised for it.
		raiseListChanged(OnListChangedListener.ListChangedEventArgs.ItemDeleted);
		return pedidoItem;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		// Reset is raised rather than ItemDeleted because any number of items may have gone.
		// Nothing is raised when no element matched.
		if (items.removeAll(collection)) {
			raiseListChanged(OnListChangedListener.ListChangedEventArgs.Reset);
			return true;
		}
		return false;
	}

	@Override
	public void onRefresh() {
		// Called through the RefreshListener interface that every added item receives, and turned
		// into one ItemChanged event for the whole list.
		raiseListChanged(OnListChangedListener.ListChangedEventArgs.ItemChanged);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		if (items.retainAll(collection)) {
			// As with removeAll, Reset is raised only when the list actually changed.
			raiseListChanged(OnListChangedListener.ListChangedEventArgs.Reset);
			return true;
		}
		return false;
	}

	public void setListener(OnListChangedListener listener) {
		this.listener = listener;
	}

	public void setNotificationsEnabled(boolean value) {
		// While this is false, raiseListChanged discards events. They are not queued and not
		// replayed when notifications are turned back on.
		notificationsEnabled = value;
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public List<PedidoItem> subList(int start, int end) {
		return items.subList(start,  end);
	}

	@Override
	public Object[] toArray() {
		return items.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return items.toArray(array);
	}

	private void raiseListChanged(OnListChangedListener.ListChangedEventArgs args) {
		// Both conditions are checked on every event, so a listener can be swapped or removed with
		// setListener at any time.
		if (notificationsEnabled &&
				listener != null) {
			listener.onListChanged(args);
		}
	}

}
