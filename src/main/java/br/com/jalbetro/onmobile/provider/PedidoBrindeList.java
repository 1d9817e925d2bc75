/*
 * Holds a list of PedidoBrinde objects that forwards every List operation unchanged to an internal
 * ArrayList. loadItems replaces the contents with the PEDIDOBRINDE rows saved for one vendedor and
 * pedido, reading them through PedidoBrinde.BrindeCursor and filling each item with loadFrom.
 * findItem then looks items up by product code.
 */
package br.com.jalbetro.onmobile.provider;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class PedidoBrindeList implements List<PedidoBrinde> {
	/**
	 * Backing store for every List method. Iterators and subList views returned from it operate
	 * directly on this list.
	 */
	private List<PedidoBrinde> items;
	
	public PedidoBrindeList() {
		items = new ArrayList<PedidoBrinde>();
	}
	
	@Override
	public boolean add(PedidoBrinde object) {
		return items.add(object);
	}

	@Override
	public boolean addAll(Collection<? extends PedidoBrinde> collection) {
		return items.addAll(collection);
	}

	@Override
	public PedidoBrinde set(int index, PedidoBrinde object) {
		return items.set(index, object);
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
	public Iterator<PedidoBrinde> iterator() {
		return items.iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		return items.lastIndexOf(object);
	}

	@Override
	public ListIterator<PedidoBrinde> listIterator() {
		return items.listIterator();
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		return items.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		return items.retainAll(collection);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public List<PedidoBrinde> subList(int start, int end) {
		// Returns a view rather than a copy: changes made through it write into items, and
		// structural changes to items afterwards invalidate it.
		return items.subList(start, end);
	}

	@Override
	public Object[] toArray() {
		return items.toArray();
	}

	@Override
	public PedidoBrinde get(int location) {
		return items.get(location);
	}

	@Override
	public ListIterator<PedidoBrinde> listIterator(int location) {
		return items.listIterator(location);
	}

	@Override
	public PedidoBrinde remove(int location) {
		return items.remove(location);
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return items.toArray(array);
	}

	@Override
	public void add(int index, PedidoBrinde object) {
		items.add(index, object);
	}

	@Override
	public boolean addAll(int index, Collection<? extends PedidoBrinde> collection) {
		return items.addAll(index, collection);
	}

	/**
	 * Column names and the QTDE alias are chosen to match the BrindeCursor getters, so loadFrom
	 * works on these rows just as it does on queryBrindes rows. The LEFT JOINs keep saved rows
	 * whose product or brinde no longer exists, with their descriptions and units returned as
	 * null.
	 */
	public void loadItems(String vdrCod, String numPedido) {
        SQLiteDatabase database = AppDatabase.getReadableDatabase();

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT PB.VENDEDOR_COD, PB.PEDIDO_NUM, PB.PRODUTO_COD, P.PRODUTO_DESCRICAO, P.PRODUTO_UNIDADE, ");
        sql.append("PB.BRINDE_COD, B.BRINDE_DESCRICAO, ");
        
        sql.append("PB.PEDIDOBRINDE_QTDE || ' - ' ||   B.BRINDE_UNIDADE || ' - ' ||   B.BRINDE_DESCRICAO   AS BRINDE_DESCRICAO_COMPLETA, ");
        
        sql.append("B.BRINDE_UNIDADE, PB.PEDIDOBRINDE_QTDE AS QTDE ");
        
        sql.append("FROM PEDIDOBRINDE PB ");
        
        sql.append("LEFT JOIN PRODUTO P ON PB.PRODUTO_COD = P.PRODUTO_COD ");
        sql.append("LEFT JOIN BRINDE B ON PB.BRINDE_COD = B.BRINDE_COD ");
        sql.append("WHERE PB.VENDEDOR_COD = ?");
        sql.append(" AND PB.PEDIDO_NUM = ?");
        
        String[] args = new String[]{ 
                vdrCod,
                numPedido
        };
        
        PedidoBrinde.BrindeCursor cursor = (PedidoBrinde.BrindeCursor) database.rawQueryWithFactory(new PedidoBrinde.BrindeCursor.BrindeCursorFactory(), sql.toString(), args, null);
        PedidoBrinde item;
        // Emptied before filling so that repeated loads replace the previous contents instead of
        // appending duplicates.
        items.clear();
        if (cursor.moveToFirst()) {
        	do {
        		item = new PedidoBrinde();
        		
        		item.loadFrom(cursor);
        		
        		items.add(item);
        		
        	} while (cursor.moveToNext());
        }
        
        // Closed once all rows have been copied into PedidoBrinde objects; the items keep no
        // reference to the cursor.
        cursor.close();
    }

	@Override
	public boolean remove(Object object) {
		return items.remove(object);
	}

	
	/**
	 * Matches on product code alone, ignoring case, and returns the first match in list order or
	 * null. vdrCod and numPedido do not take part in the comparison.
	 */
	public PedidoBrinde findItem(String vdrCod, String numPedido, String prodCod) {
		PedidoBrinde item = null;
		for (int x = 0; x < items.size(); x++) {
			item = items.get(x);
			if (item.getProdutoCod().equalsIgnoreCase(prodCod))
				break;
			
			item = null;
		}
		
		return item;
	}
}
