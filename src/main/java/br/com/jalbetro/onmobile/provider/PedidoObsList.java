/*
 * Keeps the observation fields of one order as a List of ObsCampo backed by an ArrayList, filled
 * from PEDIDO_OBS joined with OBS_PADRAO and OBS_TIPO. loadPedidoObs runs the query through a
 * typed PedidoObsCursor and has ObsCampo.loadFrom read each row. The List methods delegate to the
 * backing list and raise no change notifications.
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

public class PedidoObsList
implements List<ObsCampo>
{
	// major properties
	private List<ObsCampo> items = new ArrayList<ObsCampo>();

	/**
	 * Typed cursor over the loadPedidoObs query, with columns looked up by name with
	 * getColumnIndexOrThrow. The rules for size, decimals and complement are taken from the static
	 * helpers on ObsPadrao.ObsPadraoCursor, so this cursor applies the same limits as that one.
	 */
	protected static class PedidoObsCursor extends SQLiteCursor
	{
		public PedidoObsCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		/**
		 * Same rules as ObsPadraoCursor: Desativado stays only for the Padrao and Faixa domains.
		 */
		public ObsPadrao.ComplementoTipo getComplemento() {
			return ObsPadrao.ObsPadraoCursor.complemento(getDominio(), ObsPadrao.ComplementoTipo.fromString(
					getString(getColumnIndexOrThrow("OBS_PADRAO_COMPL"))));
		}

		public String getFaixaCod() {
			return getString(getColumnIndexOrThrow("OBS_FAIXA_COD"));
		}

		public String getPadraoCod() {
			return getString(getColumnIndexOrThrow("OBS_PADRAO_COD"));
		}

		public String getPadraoDescricao() {
			return getString(getColumnIndexOrThrow("OBS_PADRAO_DESCRICAO"));
		}

		/**
		 * Kept below the size, as ObsPadraoCursor.getCasasDecimais does.
		 */
		public int getTipoDecimal() {
			// The limit comes from getTipoTamanho, so decimals are bounded by the size after its
			// per-domain cap, not by the raw OBS_TIPO_TAMANHO value.
			return ObsPadrao.ObsPadraoCursor.casasDecimais(getTipoTamanho(), getInt(getColumnIndexOrThrow("OBS_TIPO_DECIMAL")));
		}

		public String[] getTipoDescricaoParts() {
			String descricao = getString(getColumnIndexOrThrow("OBS_TIPO_DESCRICAO"));
			// A '|' is appended and split is called with limit -1, so trailing empty parts are
			// kept. For example, A|B becomes A|B| and splits into A, B and an empty string, while
			// NULL becomes | and splits into two empty strings. The array therefore always has at
			// least two elements.
			return (descricao != null ? descricao + "|" : "|").split("\\|", -1);
		}

		public ObsPadrao.Dominio getDominio() {
			// The domain is stored as an integer and mapped by Dominio.fromValue. getComplemento
			// and getTipoTamanho both depend on it.
			return ObsPadrao.Dominio.fromValue(
					getInt(getColumnIndexOrThrow("OBS_TIPO_DOMINIO")));
		}

		/**
		 * Capped per domain, as ObsPadraoCursor.getTamanho does.
		 */
		public int getTipoTamanho() {
			return ObsPadrao.ObsPadraoCursor.tamanho(getDominio(), getInt(getColumnIndexOrThrow("OBS_TIPO_TAMANHO")));
		}

		
		public String getPedidoNum() {
			return getString(getColumnIndexOrThrow("PEDIDO_NUM"));
		}

		public String getPedidoObsCompl() {
			return getString(getColumnIndexOrThrow("PEDIDO_OBS_COMPL"));
		}

		public String getVendedorCod() {
			return getString(getColumnIndexOrThrow("VENDEDOR_COD"));
		}

		/**
		 * Given to rawQueryWithFactory so the query returns a PedidoObsCursor, which makes the
		 * cast in loadPedidoObs hold.
		 */
		private static class PedidoObsCursorFactory
		implements SQLiteDatabase.CursorFactory
		{
			public PedidoObsCursorFactory() { }

			public SQLiteCursor newCursor(
					SQLiteDatabase db, 
					SQLiteCursorDriver driver,
					String editTable, 
					SQLiteQuery query) 
			{
				return new PedidoObsCursor(db, driver, editTable, query);
			}
		}
	}

	/*******************************************
	 * public methods
	 *******************************************/

	@Override
	public void add(int index, ObsCampo item) {
		items.add(index, item);
	}

	@Override
	public boolean add(ObsCampo item) {
		return items.add(item);
	}

	@Override
	public boolean addAll(Collection<? extends ObsCampo> collection) {
		return items.addAll(collection);
	}

	@Override
	public boolean addAll(int index, Collection<? extends ObsCampo> collection) {
		return items.addAll(index, collection);
	}

	@Override
	public ObsCampo set(int index, ObsCampo item) {
		return items.set(index, item);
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
	public ObsCampo get(int index) {
		return items.get(index);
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
	public Iterator<ObsCampo> iterator() {
		return items.iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		return items.lastIndexOf(object);
	}

	@Override
	public ListIterator<ObsCampo> listIterator() {
		return items.listIterator();
	}

	@Override
	public ListIterator<ObsCampo> listIterator(int index) {
		return items.listIterator(index);
	}

	@Override
	public ObsCampo remove(int index) {
		return items.remove(index);
	}

	@Override
	public boolean remove(Object object) {
		return items.remove(object);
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
	public List<ObsCampo> subList(int start, int end) {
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

	public ObsCampo findObs(String descricao, String sequencia) {
		// Exact, case-sensitive match on both description and sequence, unlike the
		// case-insensitive findItem in PedidoItemList. Returns the first match, or null.
		for (ObsCampo obs : items)
			if (obs.getDescricao().equals(descricao) &&
					obs.getSequencia().equals(sequencia))
				return obs;
		return null;
	}

	/**
	 * Replaces the list contents with the observations of one order. The query has no ORDER BY, so
	 * items come in the order SQLite returns the rows. The LEFT JOINs keep an observation whose
	 * standard or type row is missing, with those columns NULL.
	 */
	public void loadPedidoObs(String vendedorCod, String pedidoNum) {
		SQLiteDatabase db = AppDatabase.getReadableDatabase();

		String selectionArgs[] = {
				vendedorCod,
				pedidoNum
		};

		// run query
		PedidoObsCursor cursor = (PedidoObsCursor) db.rawQueryWithFactory(
				new PedidoObsCursor.PedidoObsCursorFactory(), 
				"SELECT " +
						"PO.VENDEDOR_COD, " +
						"PO.PEDIDO_NUM, " +
						"PO.OBS_PADRAO_COD, " +
						"PO.PEDIDO_OBS_COMPL, " +
						"OP.OBS_PADRAO_DESCRICAO, " +
						"OP.OBS_PADRAO_COMPL, " +
						"OT.OBS_TIPO_DESCRICAO, " +
						"OT.OBS_TIPO_DOMINIO, " +
						"OT.OBS_TIPO_TAMANHO, " +
						"OT.OBS_TIPO_DECIMAL, " +
						"OT.OBS_FAIXA_COD " +
				"FROM PEDIDO_OBS PO " + 
				"LEFT JOIN OBS_PADRAO OP " + 
				"ON PO.OBS_PADRAO_COD = OP.OBS_PADRAO_COD " +
				"LEFT JOIN OBS_TIPO OT " + 
				"ON PO.OBS_PADRAO_COD = OT.OBS_PADRAO_COD " +
				"WHERE PO.VENDEDOR_COD = ? AND PO.PEDIDO_NUM = ?", selectionArgs, null);

		// clear current items
		items.clear();
		
		// populate list
		if (cursor.moveToFirst()) {
			do {
				ObsCampo campo = new ObsCampo();
				// loadFrom receives the cursor positioned on the current row, and each row gets
				// its own new ObsCampo.
				campo.loadFrom(cursor);
				items.add(campo);
			} 
			while (cursor.moveToNext());
		}

		cursor.close();	
	}
}
