/*
 * Holds the troca items of an order in an ArrayList and keeps their item numbers sequential. The
 * add, addAll, set and both remove forms, plus removeAll and retainAll, call renumber, which sets
 * each numItem to its index + 1. Changes made through iterator, listIterator or subList go
 * straight to the backing list and do not renumber. loadItems fills the list from PEDIDOTROCA
 * through PedidoTrocaCursor, and findItem and findItemByProduto search it linearly.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class PedidoTrocaList implements List<PedidoTrocaItem> {
	private List<PedidoTrocaItem> items;
	
	public PedidoTrocaList() {
		items = new ArrayList<PedidoTrocaItem>();
	}
	
	@Override
	public boolean add(PedidoTrocaItem object) {
		// Renumbers after a successful append, so the new item gets the last number: appending to
		// a list of 2 gives it numItem 3.
		boolean added = items.add(object);
		if (added)
			renumber();
		
		return added;
	}

	@Override
	public boolean addAll(Collection<? extends PedidoTrocaItem> collection) {
		boolean added = items.addAll(collection);
		if (added)
			renumber();
		
		return added;
	}

	@Override
	public PedidoTrocaItem set(int index, PedidoTrocaItem object) {
		// Renumbers even though the size is unchanged, because the replacing object carries its
		// own numItem, which must be reset to match its index.
		PedidoTrocaItem replaced = items.set(index, object);
		renumber();
		
		return replaced;
	}

	@Override
	public void clear() {
		items.clear();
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
	public int indexOf(Object object) {
		return items.indexOf(object);
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public Iterator<PedidoTrocaItem> iterator() {
		return items.iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		return items.lastIndexOf(object);
	}

	@Override
	public ListIterator<PedidoTrocaItem> listIterator() {
		return items.listIterator();
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		boolean removed = items.removeAll(collection);
		if (removed)
			renumber();
		
		return removed;
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		boolean changed = items.retainAll(collection);
		if (changed)
			renumber();
		
		return changed;
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public List<PedidoTrocaItem> subList(int start, int end) {
		return items.subList(start, end);
	}

	@Override
	public Object[] toArray() {
		return items.toArray();
	}

	@Override
	public PedidoTrocaItem get(int location) {
		return items.get(location);
	}

	@Override
	public ListIterator<PedidoTrocaItem> listIterator(int location) {
		return items.listIterator(location);
	}

	@Override
	public PedidoTrocaItem remove(int location) {
		// Removing shifts later items down, so numbers are reassigned: with items 1, 2 and 3,
		// removing index 0 leaves the former 2 and 3 numbered 1 and 2.
		PedidoTrocaItem removed = items.remove(location);
		
		renumber();
		
		return removed;
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return items.toArray(array);
	}

	@Override
	public void add(int index, PedidoTrocaItem object) {
		// Inserting in the middle shifts later items up; renumbering gives each of them its new
		// index + 1.
		items.add(index, object);
		
		renumber();
	}

	@Override
	public boolean addAll(int index, Collection<? extends PedidoTrocaItem> collection) {
		boolean added = items.addAll(index, collection);
		
		if (added)
			renumber();
		
		return added;
	}

	@Override
	public boolean remove(Object object) {
		boolean removed = items.remove(object);
		
		if (removed)
			renumber();
		
		return removed;
	}
	
	/**
	 * Column names match the PedidoTrocaCursor getters. The LEFT JOINs keep lines whose product or
	 * motivo is missing, returning their descriptions as null.
	 */
	public void loadItems(String vdrCod, String numPedido) {
        SQLiteDatabase database = AppDatabase.getReadableDatabase();

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT PEDIDOTROCA.VENDEDOR_COD, PEDIDOTROCA.PEDIDO_NUM, PEDIDOTROCA.PEDIDOTROCA_NUMITEM, "
        		+ "PEDIDOTROCA.PRODUTO_COD, PRODUTO.PRODUTO_DESCRICAO, PRODUTO.PRODUTO_UNIDADE, ");
        
        sql.append("PEDIDOTROCA.MOTIVOTROCA_COD, MOTIVOTROCA.MOTIVOTROCA_DESCRICAO, ");
        
        sql.append("PEDIDOTROCA.PEDIDOTROCA_QTDE, ");
        sql.append("PEDIDOTROCA.PEDIDOTROCA_VRUNIT, ");
        sql.append("PEDIDOTROCA.UNIDADE, ");
        sql.append("PEDIDOTROCA.PEDIDOTROCA_OBS FROM PEDIDOTROCA");
        
        sql.append(" LEFT JOIN PRODUTO ON PEDIDOTROCA.PRODUTO_COD = PRODUTO.PRODUTO_COD");
        sql.append(" LEFT JOIN MOTIVOTROCA ON PEDIDOTROCA.MOTIVOTROCA_COD = MOTIVOTROCA.MOTIVOTROCA_COD");
        sql.append(" WHERE PEDIDOTROCA.VENDEDOR_COD = ? AND PEDIDOTROCA.PEDIDO_NUM = ?");
        
        String[] args = new String[] { 
                vdrCod,
                numPedido,
        };
        
        PedidoTrocaCursor cursor = (PedidoTrocaCursor) database.rawQueryWithFactory(new PedidoTrocaCursor.PedidoTrocaCursorFactory(), sql.toString(), args, null);
        PedidoTrocaItem item;
        // Emptied first so that a reload replaces rather than appends.
        items.clear();
        if (cursor.moveToFirst()) {
        	do {
        		item = new PedidoTrocaItem();
        		
        		item.loadFrom(cursor);
        		
        		// Adds directly to the backing list, bypassing renumber, so each item keeps the
        		// PEDIDOTROCA_NUMITEM value stored in the database until the next renumbering
        		// operation.
        		items.add(item);
        		
        	} while (cursor.moveToNext());
        }
        
        cursor.close();
    }
	
	/**
	 * Returns the first item whose vendedor and pedido equal the arguments exactly and whose
	 * numItem matches, or null. The item's vendedor and pedido must be non-null for equals to be
	 * called on them.
	 */
	public PedidoTrocaItem findItem(String vdrCod, String numPedido, int numItem) {
		PedidoTrocaItem item = null;
		for (int x = 0; x < items.size(); x++) {
			item = items.get(x);
			if (item.getVendedorCod().equals(vdrCod)
					&& item.getPedidoNum().equals(numPedido)
					&& item.getNumItem() == numItem)
				break;
			
			item = null;
		}
		
		return item;
	}

	/**
	 * Vendedor and pedido must match exactly, while product code and unit are compared ignoring
	 * case; returns the first match or null.
	 */
	public PedidoTrocaItem findItemByProduto(String vdrCod, String numPedido, String prodCod, String unPed) {
		PedidoTrocaItem item = null;
		for (int x = 0; x < items.size(); x++) {
			item = items.get(x);
			if (item.getVendedorCod().equals(vdrCod)
					&& item.getPedidoNum().equals(numPedido)
					&& item.getProdutoCod().equalsIgnoreCase(prodCod)
					&& item.getUnidade().equalsIgnoreCase(unPed))
				break;
			
			item = null;
		}
		
		return item;
	}
	
	/**
	 * Assigns 1-based numbers in list order, touching every item on each call.
	 */
	private void renumber() {
		for (int x = 0; x < items.size(); x++) {
			PedidoTrocaItem item = items.get(x);
			item.setNumItem(x + 1);
		}
	}
	
	/**
	 * Getters read columns by name and throw IllegalArgumentException if the query did not select
	 * them. getQuantidade and getValorUnitario read the raw numeric columns that PedidoTrocaItem
	 * stores as floats.
	 */
	protected static class PedidoTrocaCursor extends SQLiteCursor {

		public PedidoTrocaCursor(SQLiteDatabase db,
				SQLiteCursorDriver driver, String editTable,
				SQLiteQuery query) {
			super(db, driver, editTable, query);
		}
		
		public String getMotivoCod() {
			return getString(getColumnIndexOrThrow("MOTIVOTROCA_COD"));
		}
		
		public String getMotivoDescricao() {
			return getString(getColumnIndexOrThrow("MOTIVOTROCA_DESCRICAO"));
		}
		
		public int getNumItem() {
			return getInt(getColumnIndexOrThrow("PEDIDOTROCA_NUMITEM"));
		}
		
		public String getObservacao() {
			return getString(getColumnIndexOrThrow("PEDIDOTROCA_OBS"));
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
		
		public String getProdutoUnidade() {
			return getString(getColumnIndexOrThrow("PRODUTO_UNIDADE"));
		}
		
		public float getQuantidade() {
			return getFloat(getColumnIndexOrThrow("PEDIDOTROCA_QTDE"));
		}
		
		public String getUnidade() {
			return getString(getColumnIndexOrThrow("UNIDADE"));
		}
		
		public String getVendedorCod() {
			return getString(getColumnIndexOrThrow("VENDEDOR_COD"));
		}
		
		public float getValorUnitario() {
			return getFloat(getColumnIndexOrThrow("PEDIDOTROCA_VRUNIT"));
		}
		
		/**
		 * Although private, it is reachable from loadItems because nested classes share access
		 * within their top-level class.
		 */
		private static class PedidoTrocaCursorFactory implements SQLiteDatabase.CursorFactory {

			@Override
			public SQLiteCursor newCursor(SQLiteDatabase db,
					SQLiteCursorDriver driver, String editTable,
					SQLiteQuery query) {
				return new PedidoTrocaCursor(db, driver, editTable, query);
			}
			
		}
	}
}
