/*
 * Keeps the one sales order being edited in memory. newOrder fills it from the customer and the
 * defaults, loadOrder reads a saved order and its item, observation, exchange and bonus lists from
 * SQLite, and persist writes it back, either as a temporary copy whose number ends in T or as the
 * final order. Any change to the item list runs recalculateItems through a listener, which
 * rebuilds the totals that calculateDiscounts, validate and checkCreditLimit read, so totals must
 * be current before a discount or a minimum is checked. Rule problems come back as Restricao
 * values or go to the MessageListener, while failures in delete and persist are rethrown
 * unchecked.
 */
package br.com.jalbetro.onmobile.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros.ClienteTipo;
import br.com.jalbetro.onmobile.prefs.Parametros.CondicaoFator;
import br.com.jalbetro.onmobile.prefs.Parametros.Desconto;
import br.com.jalbetro.onmobile.prefs.Parametros.Frete;
import br.com.jalbetro.onmobile.prefs.Parametros.FreteFormula;
import br.com.jalbetro.onmobile.prefs.Parametros.LimiteCredito;
import br.com.jalbetro.onmobile.prefs.Parametros.PedidoMinimo;
import br.com.jalbetro.onmobile.prefs.Parametros.Semaforo;
import br.com.jalbetro.onmobile.prefs.Parametros.UF;
import br.com.jalbetro.onmobile.provider.TabDesconto.Distribuido;
import br.com.jalbetro.onmobile.security.Restricao;
import br.com.jalbetro.onmobile.security.Restricao.CodigoRestricao;
import br.com.jalbetro.onmobile.ui.onMobileApplication;
import br.com.jalbetro.onmobile.ui.widget.MessageListener;
import br.com.jalbetro.onmobile.ui.widget.OnListChangedListener;
import br.com.jalbetro.onmobile.util.onLibrary;
import br.com.jalbetro.onmobile.util.onLibrary.DateConversion;
import br.com.jalbetro.onmobile.util.onLibrary.DateFormatTo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Pedido {

	/**
	 * Each constant carries the one-letter code that the queries compute into PEDIDO_STATUS_ENVIO.
	 * toString returns that letter rather than the constant name, so the letter is what fromValue
	 * matches and what the queryOrders filter compares.
	 */
	public enum PedidoStatus {
		NaoEnviado("A"), Enviado("E"), Status("S"), Todos("T");

		private String value;

		PedidoStatus(String value) {
			this.value = value;
		}

		public static PedidoStatus fromValue(String value) {
			for (PedidoStatus status : PedidoStatus.values()) {
				if (status.toString().equals(value)) {
					return status;
				}
			}
			return Todos;
		}

		@Override
		public String toString() {
			return value;
		}
	}
		
	/**
	 * The listener installed in the constructor recalculates the order totals on every change to
	 * this list, so code that edits many items at once turns notifications off first and
	 * recalculates once at the end.
	 */
	private PedidoItemList items;
	private PedidoObsList observations;
	private PedidoTrocaList exchanges;
	private PedidoBrindeList bonuses;
	// Configurações gerais
	private Context context;
	/**
	 * Holds both the configuration flags read throughout the class and the bookkeeping for the
	 * temporary order, namely its number and its MD5, which getInstance and persist(true) use.
	 */
	private AppPreferences settings;
	// Cabeçalho do pedido
	private String vendedorCod = "";
	/**
	 * Kept as ten characters padded with zeros. A copy saved by persist(true) ends in T, for
	 * example "000000042T", and propagateOrderNumber and persist(false) strip that letter again.
	 */
	private String orderNumber = "";
	private String operationCode = "";
	private String operationDescription = "";
	/**
	 * Taken from the operation type. When it is false, the discount checks accept up to 100
	 * percent or up to the whole items value, product prices lose their minimum and maximum, and
	 * the minimum-order and credit-limit checks are skipped.
	 */
	private boolean rnActive = true;
	private boolean observationRequired = false;
	private String customerOrderNumber = "";
	/**
	 * The customer's own price table. While it is set, a payment condition never replaces
	 * priceTableCode, in refreshFromDatabase and in setConditionCode alike.
	 */
	private String customerCode = "";
	private String customerCompanyName = "";
	private String customerTradeName = "";
	private String customerPriceTableCode = "";
	private UF state = UF.SP;
	private String clientTypeCode = "";
	private String priceTableCode = "";
	private String conditionTableCode = "";
	private String conditionCode = "";
	private String conditionDescription = "";
	/**
	 * Multiplier of the payment condition. It is always passed to product price lookups, and it is
	 * applied to the order totals only when settings.condicaoFator is Pedido; in every other case
	 * the totals use 1.
	 */
	private float conditionFactor = 1.0F;
	private float conditionMinUnits = 0F;
	private float conditionMinValue = 0F;
	/**
	 * Padrao means the order minimum comes from the settings instead of from the condition's own
	 * units and value; validate makes that substitution.
	 */
	private PedidoMinimo minimumOrderMode = PedidoMinimo.Padrao;
	private String discountTableCode = "";
	private float discountMinUnits = 0F;
	private float discountMinValue = 0F;
	/**
	 * tableDiscount, its type and its distribution mode are copied from the matching discount
	 * table row only after calculateDiscounts accepts a discount, and they are saved with the
	 * order.
	 */
	private float tableDiscount = 0F;
	private Desconto tableDiscountType = Desconto.Percentual;
	private Distribuido discountDistribution = Distribuido.Desabilitado;
	private String addressBilling = "";
	private String addressDelivery = "";
	private Date creationDate = new Date();
	private Date deliveryDate = null;
	private boolean urgent = false;
	private Frete freightType = Frete.Nenhum;
	private FreteFormula freightFormula = FreteFormula.PrecoVsCondicao;
	/**
	 * Sum of each item's company units, rebuilt by recalculateItems. It is also one of the two
	 * inputs used to pick the discount table row.
	 */
	private float totalUnits = 0F;
	/**
	 * Sum of each item's minimum unit and pack prices times their quantities. The discount checks
	 * keep the amount to pay at or above this value.
	 */
	private float minimumValue = 0F;
	/**
	 * Sum of the original item prices times their quantities; an absolute discount is converted to
	 * a percentage of this value and the other way round.
	 */
	private float baseValue = 0F;
	private float baseValue2 = 0F;
	/**
	 * Sum of the item subtotals before the order discount and the condition factor. The fields
	 * ending in 2 hold the same sums over the second price of each item.
	 */
	private float itemsValue = 0F;
	private float itemsValue2 = 0F;
	private Desconto discountType = Desconto.Percentual;
	private float discount = 0F;
	/**
	 * Amount to pay after the condition factor and the order discount. payValueReturn starts from
	 * the same amount and adds each item's return total.
	 */
	private float payValue = 0F;
	private float payValue2 = 0F;
	private float payValueReturn = 0F;
	private boolean sendEmail = false;
	private String email = "";
	private String notes = "";
	private Date startTime;
	private Date endTime;
	private PedidoStatus status;
	private Date exportTime;
	private float totalQuantity = 0;
	/**
	 * MD5 of toString for the header and every list entry, taken when the order was created,
	 * loaded or restored from settings. isModified compares it with a fresh hash.
	 */
	private String hash;
	/**
	 * Set to false while persist runs and by reset. persist(true) returns without saving while it
	 * is false, so nothing is saved automatically after a reset.
	 */
	private boolean editable;
	/**
	 * True for a new order and for a loaded order that has no end time. persist(false) sends the
	 * analytics transaction only while it is true.
	 */
	private boolean open;
	private boolean usaMarkup = false;
	private float totalCost = 0;
	private float totalPackCost = 0;
	// Instância para Singleton
	private static Pedido instance;
	// Listener para eventos
	private MessageListener listener;

	/**
	 * Private, so getInstance is the only way to build an order. Installing the item listener here
	 * means every add, remove or clear on the list recomputes the totals without refreshing
	 * product prices.
	 */
	private Pedido() {
		settings = AppPreferences.getInstance();
		context = onLibrary.getContext();
		items = new PedidoItemList();
		items.setListener(new OnListChangedListener() {
			@Override
			public void onListChanged(ListChangedEventArgs e) {
				recalculateItems(false);
			}
		});
		observations = new PedidoObsList();
		exchanges = new PedidoTrocaList();
		bonuses = new PedidoBrindeList();
	}

	/**
	 * Builds the instance only on the first call; later calls ignore loadTemp. With loadTemp, a
	 * remembered temporary order is reloaded without a fresh hash, and the MD5 saved with it is
	 * put back so that isModified compares against the last temporary save. A failed load is only
	 * printed, and the instance is returned either way.
	 */
	public static Pedido getInstance(boolean loadTemp) {
		if (instance == null) {
			instance = new Pedido();

			// Carrega o último pedido temporário
			if (instance.settings.hasPedidoCodTemp()) {
				if (loadTemp) {
					try {
						instance.loadOrder(instance.settings
								.getPedidoCodTemp(), false);
						instance.hash = instance.settings.getPedidoTempMd5();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return instance;
	}

	/**
	 * Same as getInstance(true): the first caller also restores a remembered temporary order.
	 */
	public static Pedido getCurrent() {
		return getInstance(true);
	}

	/**
	 * Strips any T and pads back to ten characters, then stamps the number on every item and
	 * exchange and passes it to each observation's setDescricao. For example "000000042T" becomes
	 * "000000042" and then "0000000042", so a loaded temporary order carries its final number in
	 * memory.
	 */
	private void propagateOrderNumber() {
		orderNumber = onLibrary.padLeft(orderNumber.replace("T", ""), 10, '0');

		for (PedidoItem item : items) {
			item.setPedidoNum(orderNumber);
		}
		for (ObsCampo obs : observations) {
			obs.setDescricao(orderNumber);
		}
		for (PedidoTrocaItem exchange : exchanges) {
			exchange.setPedidoNum(orderNumber);
		}
	}

	/**
	 * Deletes from settings.nfeDir every file whose name starts with the settings seller code
	 * padded with zeros to fourteen characters, followed by the order number. Seller "12" and
	 * order "0000000042" give the prefix "000000000000120000000042". listFiles returns null when
	 * the folder cannot be listed, and then nothing is deleted.
	 */
	private void deleteExportFiles(final String ordernumber) {
		// Filtro para os arquivos exportados deste pedido
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.startsWith(onLibrary.padLeft(
						settings.vendedorCod, 14, '0')
						+ ordernumber)) {
					return true;
				}
				return false;
			}
		};
		File[] files = new File(settings.nfeDir).listFiles(filter);
		if (files == null) {
			return;
		}
		for (File file : files) {
			file.delete();
		}
	}

	public void setChangeListener(MessageListener listener) {
		this.listener = listener;
	}

	/**
	 * Messages are dropped without any error when no listener is set.
	 */
	private void notifyListener(String message, String details) {
		if (listener != null) {
			listener.onMessage(message, details);
		}
	}

	/**
	 * Starts a fresh unsent order for the customer. Status is set first because
	 * refreshFromDatabase only acts on unsent orders. The number comes from
	 * settings.nextPedidoCod, the customer record supplies names, state and the price, condition
	 * and discount tables, and every total, date and flag is reset. The hash is computed last, so
	 * a new order counts as unmodified until something changes.
	 */
	public void newOrder(String customerCode, boolean usaMarkup) {
		editable = true;
		open = true;
		status = PedidoStatus.NaoEnviado;
		// Limpa listas
		items.clear();
		observations.clear();
		exchanges.clear();
		bonuses.clear();

		vendedorCod = settings.vendedorCod;
		orderNumber = settings.nextPedidoCod();
		this.customerCode = customerCode;

		// Dados do cliente
		Cliente.ClienteCursor cc = new Cliente().findByCodigo(this.customerCode);
		customerCompanyName = cc.getRazaoSocial();
		customerTradeName = cc.getNomeFantasia();
		customerPriceTableCode = cc.getTabPrecoCod();
		state = cc.getUf();
		clientTypeCode = cc.getCategoriaCod();
		email = cc.getEmail();
		// The customer's table is the starting price table; the condition chosen below may fill it
		// only while it is still empty.
		priceTableCode = cc.getTabPrecoCod();
		conditionTableCode = cc.getTabCondicaoCod();
		discountTableCode = cc.getTabDescontoCod();
		tableDiscountType = settings.descontoPedidoConfig;
		tableDiscount = 0F;
		discountDistribution = Distribuido.Desabilitado;
		discountMinUnits = 0F;
		discountMinValue = 0F;
		cc.close();

		// Tipo de operação padrão
		OperationTypeDao.OperationTypeCursor ot = new OperationTypeDao()
				.findAll();
		// The first operation type returned by findAll becomes the default. With none, the code
		// stays empty and validate refuses the order until one is chosen.
		if (ot.moveToFirst()) {
			operationCode = ot.getId();
			operationDescription = ot.getDescricao();
			rnActive = ot.isRegraNegocio();
			observationRequired = ot.isObsPedido();
		} else {
			operationCode = "";
			operationDescription = "";
			rnActive = true;
			observationRequired = false;
		}
		ot.close();

		customerOrderNumber = "";

		// With condicaoAutomatica off, no condition is chosen and validate will refuse the order
		// until one is set.
		if (settings.condicaoAutomatica) {
			// Condição da tabela de condições do cliente
			PaymentConditionDao.ConditionCursor pc = new PaymentConditionDao()
					.queryByTable(conditionTableCode);
			// The first condition of the customer's condition table is used, and its price table
			// only fills priceTableCode when the customer has none. An empty condition table
			// leaves the condition fields as they were.
			if (pc.moveToFirst()) {
				conditionCode = pc.getId();
				conditionDescription = pc.getDescription();
				conditionFactor = pc.getFactor();
				conditionMinUnits = pc.getMinOrderUnits();
				conditionMinValue = pc.getMinOrderValue();
				minimumOrderMode = pc.getMinOrderMode();
				final String priceTable = pc.getPriceTableCode();
				if (TextUtils.isEmpty(priceTableCode)
						&& !TextUtils.isEmpty(priceTable)) {
					priceTableCode = priceTable;
				}
			}
			pc.close();
			// With condicaoUltCompras, the last condition used for this seller, customer and
			// operation overrides the table's first one; status was already set to NaoEnviado, so
			// refreshFromDatabase does act.
			if (settings.condicaoUltCompras) {
				refreshFromDatabase();
			}
		} else {
			conditionCode = "";
			conditionDescription = "";
			conditionFactor = 1.0F;
			conditionMinUnits = 0F;
			conditionMinValue = 0F;
			minimumOrderMode = PedidoMinimo.Padrao;
		}

		addressBilling = "";
		addressDelivery = "";
		creationDate = new Date();
		// With pedidoConfDataEntrega the delivery date starts empty so the user has to set it, and
		// validate refuses the order while it is null; otherwise it starts as today.
		deliveryDate = settings.pedidoConfDataEntrega ? null : new Date();
		urgent = false;
		freightType = settings.tipoFretePadrao;
		// The freight formula is derived here directly rather than through setFreightType, which
		// would reset the discounts and refresh the items of an order that has none yet.
		FreightSetting fs = new FreightSetting();
		fs.setFreight(freightType);
		freightFormula = fs.getFormula();
		minimumValue = 0F;
		baseValue = 0F;
		baseValue2 = 0F;
		itemsValue = 0F;
		itemsValue2 = 0F;
		discountType = settings.descontoPedidoConfig;
		discount = 0F;
		payValue = 0F;
		payValue2 = 0F;
		payValueReturn = 0F;
		sendEmail = false;
		notes = "";
		startTime = new Date();
		endTime = null;
		exportTime = null;
		this.usaMarkup = usaMarkup;
		totalCost = 0F;
		totalPackCost = 0F;
		hash = computeHash();
	}

	/**
	 * Only for unsent orders, loads the last condition used by this seller and customer with this
	 * operation and condition table, and replaces every condition field. The price table is
	 * replaced only when the customer has no table of its own. When no earlier condition exists,
	 * nothing changes.
	 */
	public void refreshFromDatabase() {
		if (status == PedidoStatus.NaoEnviado) {
			// Última condição utilizada
			PaymentConditionDao.ConditionCursor c = new PaymentConditionDao()
					.queryLastCondition(vendedorCod, customerCode,
							operationCode, conditionTableCode);
			if (c.moveToFirst()) {
				conditionCode = c.getId();
				conditionDescription = c.getDescription();
				conditionFactor = c.getFactor();
				conditionMinUnits = c.getMinOrderUnits();
				conditionMinValue = c.getMinOrderValue();
				minimumOrderMode = c.getMinOrderMode();
				final String priceTable = c.getPriceTableCode();
				if (TextUtils.isEmpty(customerPriceTableCode)
						&& !TextUtils.isEmpty(priceTable)) {
					priceTableCode = priceTable;
				}
			}
			c.close();
		}
	}

	public boolean hasItems() {
		// Exchanges count as content only when pedidoSemItem is on.
		return (!items.isEmpty() || (settings.pedidoSemItem && !exchanges.isEmpty()));
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public boolean hasDiscount() {
		return (discount > 0);
	}

	public boolean hasBonuses() {
		return (!bonuses.isEmpty());
	}

	public boolean hasCustomerPriceTable() {
		return !TextUtils.isEmpty(customerPriceTableCode);
	}

	/**
	 * Removes this order's header and the rows of six related tables inside one transaction, and
	 * only for unsent orders; any other status raises an error with a localised message. The four
	 * lists are emptied in finally even when a delete fails, while the header fields stay as they
	 * are. Errors reach the caller unchecked through rethrow.
	 */
	public void delete() {
		try {
			if (status != PedidoStatus.NaoEnviado) {
				throw new Exception(
						context.getString(R.string.registro_sincronizado_impossivel_excluir));
			}
			String[] args = new String[] { vendedorCod, orderNumber };
			// Abre transação de banco de dados
			SQLiteDatabase db = AppDatabase.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL(
						"DELETE FROM PEDIDO WHERE (VENDEDOR_COD = ? AND PEDIDO_NUM = ?)",
						args);
				db.execSQL(
						"DELETE FROM PEDIDOITEM WHERE (VENDEDOR_COD = ? AND PEDIDO_NUM = ?)",
						args);
				db.execSQL(
						"DELETE FROM PEDIDO_OBS WHERE (VENDEDOR_COD = ? AND PEDIDO_NUM = ?)",
						args);
				db.execSQL(
						"DELETE FROM PEDIDOTROCA WHERE (VENDEDOR_COD = ? AND PEDIDO_NUM = ?)",
						args);
				db.execSQL(
						"DELETE FROM PEDIDOBRINDE WHERE (VENDEDOR_COD = ? AND PEDIDO_NUM = ?)",
						args);
				db.execSQL(
						"DELETE FROM PEDIDO_STATUS WHERE (VENDEDOR_COD = ? AND PEDIDO_NUM = ?)",
						args);
				db.execSQL(
						"DELETE FROM POSITIVACAO WHERE (VENDEDOR_COD = ? AND PEDIDO_NUM = ?)",
						args);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				// Rethrowing here lets finally end the transaction without
				// setTransactionSuccessful, so SQLite rolls back every delete.
				throw e;
			} finally {
				// Fecha transação de banco de dados
				db.endTransaction();
				// Limpa listas
				items.clear();
				observations.clear();
				exchanges.clear();
				bonuses.clear();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * The cutoff is today moved back by settings.pedidoDias days, so 30 deletes sent orders dated
	 * 30 days ago or earlier; unsent orders are never touched. Export files go first, while the
	 * header rows that list the order numbers still exist.
	 */
	public void deleteOldOrders() {
		// Deleta todos os pedidos que passaram do prazo
		String[] args = new String[] { settings.vendedorCod,
				onLibrary.formatTodayOffset(settings.pedidoDias * -1) };

		SQLiteDatabase db = AppDatabase.getWritableDatabase();

		// Procura todos os pedidos que serão removidos
		Cursor c = db
				.rawQuery(
						"SELECT PEDIDO_NUM FROM PEDIDO WHERE (VENDEDOR_COD = ?) AND (DATE(PEDIDO_DATA) <= ?) AND (PEDIDO_DTENVIO IS NOT NULL)",
						args);
		if (c.moveToFirst()) {
			do {
				deleteExportFiles(c.getString(0));
			} while (c.moveToNext());
		}
		c.close();

		db.beginTransaction();
		try {
			// The related tables are cleared before PEDIDO because each subquery reads PEDIDO;
			// deleting the headers first would leave the subqueries empty and the child rows in
			// place. These child deletes match on the order number alone.
			db.execSQL(
					"DELETE FROM PEDIDOBRINDE WHERE PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO WHERE (VENDEDOR_COD = ?) AND (DATE(PEDIDO_DATA) <= ?) AND (PEDIDO_DTENVIO IS NOT NULL))",
					args);
			db.execSQL(
					"DELETE FROM PEDIDOTROCA WHERE PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO WHERE (VENDEDOR_COD = ?) AND (DATE(PEDIDO_DATA) <= ?) AND (PEDIDO_DTENVIO IS NOT NULL))",
					args);
			db.execSQL(
					"DELETE FROM PEDIDO_OBS WHERE PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO WHERE (VENDEDOR_COD = ?) AND (DATE(PEDIDO_DATA) <= ?) AND (PEDIDO_DTENVIO IS NOT NULL))",
					args);
			db.execSQL(
					"DELETE FROM POSITIVACAO WHERE PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO WHERE (VENDEDOR_COD = ?) AND (DATE(PEDIDO_DATA) <= ?) AND (PEDIDO_DTENVIO IS NOT NULL))",
					args);
			db.execSQL(
					"DELETE FROM PEDIDO_STATUS WHERE PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO WHERE (VENDEDOR_COD = ?) AND (DATE(PEDIDO_DATA) <= ?) AND (PEDIDO_DTENVIO IS NOT NULL))",
					args);
			db.execSQL(
					"DELETE FROM PEDIDOITEM WHERE PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO WHERE (VENDEDOR_COD = ?) AND (DATE(PEDIDO_DATA) <= ?) AND (PEDIDO_DTENVIO IS NOT NULL))",
					args);
			db.execSQL(
					"DELETE FROM PEDIDO WHERE (VENDEDOR_COD = ?) AND (DATE(PEDIDO_DATA) <= ?) AND (PEDIDO_DTENVIO IS NOT NULL)",
					args);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// A failure is only printed; the transaction ends without being marked successful, so
			// nothing is deleted.
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Runs only when settings.pedidoNf is on, and removes every order of this seller whose number
	 * appears in the NF table. The subqueries read NF rather than PEDIDO, so deleting the header
	 * first does not affect the later statements. Each placeholder pair is the seller code twice,
	 * once for the outer table and once for NF.
	 */
	public void deleteInvoiced() {
		// Apaga pedidos que foram faturados (NF)
		if (!settings.pedidoNf) {
			return;
		}

		String[] args = new String[] { settings.vendedorCod,
				settings.vendedorCod };

		// Procura todos os pedidos faturados para obter o número
		SQLiteDatabase db = AppDatabase.getWritableDatabase();
		Cursor c = db
				.rawQuery(
						"SELECT PEDIDO_NUM FROM NF WHERE VENDEDOR_COD = ?",
						new String[] { settings.vendedorCod });
		if (c.moveToFirst()) {
			do {
				deleteExportFiles(c.getString(0));
			} while (c.moveToNext());
		}
		c.close();

		// Inicia transação do banco de dados
		db.beginTransaction();
		try {
			db.execSQL(
					"DELETE FROM PEDIDO WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM NF WHERE VENDEDOR_COD = ?)",
					args);
			db.execSQL(
					"DELETE FROM PEDIDOITEM WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM NF WHERE VENDEDOR_COD = ?)",
					args);
			db.execSQL(
					"DELETE FROM PEDIDO_STATUS WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM NF WHERE VENDEDOR_COD = ?)",
					args);
			db.execSQL(
					"DELETE FROM POSITIVACAO WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM NF WHERE VENDEDOR_COD = ?)",
					args);
			db.execSQL(
					"DELETE FROM PEDIDO_OBS WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM NF WHERE VENDEDOR_COD = ?)",
					args);
			db.execSQL(
					"DELETE FROM PEDIDOTROCA WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM NF WHERE VENDEDOR_COD = ?)",
					args);
			db.execSQL(
					"DELETE FROM PEDIDOBRINDE WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM NF WHERE VENDEDOR_COD = ?)",
					args);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Removes this seller's orders flagged with PEDIDO_STATUS_APAGAR = '1', deleting their export
	 * files before the database rows.
	 */
	public void deleteMarked() {
		// Apaga pedidos que foram marcados para exclusão
		String[] args = new String[] { settings.vendedorCod,
				settings.vendedorCod };

		// Procura todos os pedidos marcados para exclusão
		SQLiteDatabase db = AppDatabase.getWritableDatabase();
		Cursor c = db
				.rawQuery(
						"SELECT PEDIDO_NUM FROM PEDIDO_STATUS WHERE VENDEDOR_COD = ? AND (PEDIDO_STATUS_APAGAR = '1')",
						new String[] { settings.vendedorCod });
		if (c.moveToFirst()) {
			do {
				deleteExportFiles(c.getString(0));
			} while (c.moveToNext());
		}
		c.close();

		// Inicia transação do banco de dados
		db.beginTransaction();
		try {
			db.execSQL(
					"DELETE FROM PEDIDO WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO_STATUS WHERE VENDEDOR_COD = ? AND (PEDIDO_STATUS_APAGAR = '1'))",
					args);
			db.execSQL(
					"DELETE FROM PEDIDOITEM WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO_STATUS WHERE VENDEDOR_COD = ? AND (PEDIDO_STATUS_APAGAR = '1'))",
					args);
			db.execSQL(
					"DELETE FROM POSITIVACAO WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO_STATUS WHERE VENDEDOR_COD = ? AND (PEDIDO_STATUS_APAGAR = '1'))",
					args);
			db.execSQL(
					"DELETE FROM PEDIDO_OBS WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO_STATUS WHERE VENDEDOR_COD = ? AND (PEDIDO_STATUS_APAGAR = '1'))",
					args);
			db.execSQL(
					"DELETE FROM PEDIDOTROCA WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO_STATUS WHERE VENDEDOR_COD = ? AND (PEDIDO_STATUS_APAGAR = '1'))",
					args);
			db.execSQL(
					"DELETE FROM PEDIDOBRINDE WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO_STATUS WHERE VENDEDOR_COD = ? AND (PEDIDO_STATUS_APAGAR = '1'))",
					args);
			// PEDIDO_STATUS is cleared last because every earlier subquery reads the deletion flag
			// from it.
			db.execSQL(
					"DELETE FROM PEDIDO_STATUS WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO_STATUS WHERE VENDEDOR_COD = ? AND (PEDIDO_STATUS_APAGAR = '1'))",
					args);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Removes every order of this seller whose number ends in T, together with its related rows.
	 * Related tables go first because their subqueries look the numbers up in PEDIDO. The
	 * remembered temporary code is cleared in finally, so it is forgotten even when the deletes
	 * fail.
	 */
	public void deleteTemporary() {
		// Apaga pedidos temporários
		String[] args = new String[] { settings.vendedorCod,
				settings.vendedorCod };

		SQLiteDatabase db = AppDatabase.getWritableDatabase();

		db.beginTransaction();
		try {
			db.execSQL(
					"DELETE FROM PEDIDOITEM WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO WHERE VENDEDOR_COD = ? AND PEDIDO_NUM LIKE '%T')",
					args);
			db.execSQL(
					"DELETE FROM POSITIVACAO WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO WHERE VENDEDOR_COD = ? AND PEDIDO_NUM LIKE '%T')",
					args);
			db.execSQL(
					"DELETE FROM PEDIDO_OBS WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO WHERE VENDEDOR_COD = ? AND PEDIDO_NUM LIKE '%T')",
					args);
			db.execSQL(
					"DELETE FROM PEDIDO_STATUS WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO WHERE VENDEDOR_COD = ? AND PEDIDO_NUM LIKE '%T')",
					args);
			db.execSQL(
					"DELETE FROM PEDIDOTROCA WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO WHERE VENDEDOR_COD = ? AND PEDIDO_NUM LIKE '%T')",
					args);
			db.execSQL(
					"DELETE FROM PEDIDOBRINDE WHERE VENDEDOR_COD = ? AND PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO WHERE VENDEDOR_COD = ? AND PEDIDO_NUM LIKE '%T')",
					args);
			db.execSQL(
					"DELETE FROM PEDIDO WHERE VENDEDOR_COD = ? AND PEDIDO_NUM LIKE '%T'",
					new String[] { settings.vendedorCod });

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			settings.setPedidoCodTemp("");
		}
	}

	/**
	 * Finds the discount table row for the current totalUnits and itemsValue, checks the order
	 * discount against the table limit or, without a table, against the room left above
	 * minimumValue, and sets the amounts to pay. The totals must already be up to date. A rejected
	 * discount throws with a localised message before any field changes. For example, itemsValue
	 * 1000, a 5 percent discount and factor 1 give payValue 950, and payValueReturn is 950 plus
	 * the items' return totals.
	 */
	private void calculateDiscounts() throws Exception {
		// Calcula o desconto aplicável ao pedido com base nos descontos. Pode
		// lançar uma Exception em situações de desconto incompatíveis com as
		// regras de negócio
		float conditionFactor = settings.condicaoFator == CondicaoFator.Pedido ? this.conditionFactor
				: 1f;
		boolean hasTabledisc = !TextUtils.isEmpty(discountTableCode);
		Desconto actualDiscountType = Desconto.Percentual;
		Distribuido actualDiscountMode = Distribuido.Desabilitado;
		float discountDif = 0, discountMinUe = 0, discountMinVr = 0;

		// Without a discount table the limit, the minimums and the distribution stay at zero and
		// Desabilitado, and those values are what end up in the table discount fields.
		if (hasTabledisc) {
			TabDesconto td = new TabDesconto();
			TabDesconto.DescontoCursor c = td.loadDesconto(discountTableCode,
					totalUnits, itemsValue);

			discountDif = c.getDesconto();
			discountMinUe = c.getMinUe();
			discountMinVr = c.getMinVr();
			actualDiscountType = c.getTipo();
			actualDiscountMode = c.getDistribuido();

			c.close();
		}

		float discLimit, discMax, origItemsPay, origItemsPay2, origBasePay;

		if (discountType == Desconto.Percentual) {
			// Limite do desconto da tabela, em porcentagem
			discLimit = onLibrary.roundFloat(discountDif,
					settings.descontoPedidoDec);
			// A table limit in money becomes a percentage of baseValue: 50 over a baseValue of
			// 1000 gives 5 percent. A baseValue of 0 divides by 1 instead.
			if (actualDiscountType == Desconto.Absoluto) {
				discLimit = onLibrary.roundFloat(discountDif
						/ (baseValue == 0 ? 1 : baseValue) * 100);
			}
			// Desconto máximo até o valor mínimo do pedido
			discMax = onLibrary.roundFloat(
					(1 - (minimumValue / (itemsValue == 0 ? 1 : itemsValue))) * 100,
					settings.descontoPedidoDec);

			// Valor dos itens, com desconto
			origItemsPay = onLibrary.roundFloat(itemsValue
					* (1 - (discount / 100)) * conditionFactor);
			// The second value takes the order discount only when produtoVrAltCalc is on; otherwise
			// only the condition factor applies to it.
			origItemsPay2 = settings.produtoVrAltCalc ? onLibrary.roundFloat(itemsValue2
					* (1 - (discount / 100)) * conditionFactor)
					: onLibrary.roundFloat(itemsValue2 * conditionFactor);
			// Valor de retorno, com desconto
			origBasePay = onLibrary.roundFloat(itemsValue * (1 - (discount
					/ 100))
					* conditionFactor);
			for (PedidoItem item : items) {
				origBasePay += onLibrary.roundFloat(item.getTotalRetorno());
			}

			// A discount is accepted when it is within the table limit. With business rules off,
			// anything up to 100 percent is accepted. The message shows the limit only when
			// descontoPedidoLimite is set.
			if (hasTabledisc) {
				// Se possui tabela de desconto, verifica se está na faixa
				// percentual da tabela
				if (!(discount <= discLimit || (discount <= 100 && !rnActive))) {
					String erro = settings.descontoPedidoLimite ? context.getString(
							R.string.impossivel_aplicar_desconto_percentual_limite,
							onLibrary.formatFloat(discount,
									settings.descontoPedidoDec), onLibrary
									.formatFloat(rnActive ? discLimit
											: 100, settings.descontoPedidoDec))
							: context.getString(
									R.string.impossivel_aplicar_desconto_percentual,
									onLibrary.formatFloat(discount,
											settings.descontoPedidoDec));
					throw new Exception(erro);
				}
				// A distributing table pushes the discount into the item prices, and the totals
				// then come from the discounted items instead of from the amounts computed above.
				if (actualDiscountMode != Distribuido.Desabilitado) {
					distributeDiscount(discount, actualDiscountMode);
				} else {
					payValue = origItemsPay;
					payValue2 = origItemsPay2;
					payValueReturn = origBasePay;
				}
			} else {
				// Verifica se o desconto em % não ultrapassa o valor mínimo
				// do pedido
				if (!(discount <= discMax || (discount <= 100 && !rnActive))) {
					String erro = settings.descontoPedidoLimite ? context.getString(
							R.string.impossivel_aplicar_desconto_percentual_limite,
							onLibrary.formatFloat(discount,
									settings.descontoPedidoDec), onLibrary
									.formatFloat(rnActive ? discMax
											: 100, settings.descontoPedidoDec))
							: context.getString(
									R.string.impossivel_aplicar_desconto_percentual,
									onLibrary.formatFloat(discount,
											settings.descontoPedidoDec));
					throw new Exception(erro);
				}

				// Todas as validações foram OK. Salva os resultados parciais
				payValue = origItemsPay;
				payValue2 = origItemsPay2;
				payValueReturn = origBasePay;
			}
		} else if (discountType == Desconto.Absoluto) {
			// A table limit given as a percentage becomes money over baseValue: 3 percent of 2000
			// gives 60.
			discLimit = onLibrary.roundFloat(discountDif);
			if (actualDiscountType == Desconto.Percentual) {
				discLimit = onLibrary.roundFloat(baseValue * discountDif / 100,
						settings.descontoPedidoDec);
			}
			// Money that can be taken off before the items fall below the minimum: itemsValue 1000
			// and minimumValue 900 leave 100. This value is not rounded.
			discMax = itemsValue - minimumValue;

			// Valor dos itens, com desconto
			origItemsPay = onLibrary
					.roundFloat((itemsValue - discount) * conditionFactor);
			origItemsPay2 = settings.produtoVrAltCalc ? onLibrary
					.roundFloat((itemsValue2 - discount) * conditionFactor)
					: onLibrary.roundFloat(itemsValue2 * conditionFactor);
			// Valor de retorno, com desconto
			origBasePay = onLibrary
					.roundFloat((itemsValue - discount) * conditionFactor);
			for (PedidoItem item : items) {
				origBasePay += onLibrary.roundFloat(item.getTotalRetorno());
			}

			if (hasTabledisc) {
				// Se possui tabela de desconto, verifica se está na faixa
				// permitida da tabela
				if (!(discount <= discLimit || (discount <= itemsValue && !rnActive))) {
					String erro = settings.descontoPedidoLimite ? context
							.getString(
									R.string.impossivel_aplicar_desconto_real_limite,
									discount, !rnActive ? itemsValue
											: discLimit)
							: context.getString(
									R.string.impossivel_aplicar_desconto_real,
									discount);
					throw new Exception(erro);
				}
				// Distribui o desconto convertido em porcentagem
				if (actualDiscountMode != Distribuido.Desabilitado) {
					// The amount is turned into a percentage before it is spread over the items:
					// 100 off a baseValue of 2000 is spread as 5 percent.
					distributeDiscount(onLibrary.roundFloat(discount
							/ (baseValue == 0 ? 1 : baseValue) * 100,
							settings.descontoPedidoDec), actualDiscountMode);
				} else {
					payValue = origItemsPay;
					payValue2 = origItemsPay2;
					payValueReturn = origBasePay;
				}
			} else {
				// Verifica se o desconto informado não ultrapassa o valor
				// mínimo do pedido
				if (!(discount <= discMax || (discount <= itemsValue && !rnActive))) {
					String erro = settings.descontoPedidoLimite ? context
							.getString(
									R.string.impossivel_aplicar_desconto_real_limite,
									discount, !rnActive ? itemsValue
											: discMax)
							: context.getString(
									R.string.impossivel_aplicar_desconto_real,
									discount);
					throw new Exception(erro);
				}

				// Todas as validações foram OK. Salva os resultados parciais
				payValue = origItemsPay;
				payValue2 = origItemsPay2;
				payValueReturn = origBasePay;
			}
		}

		// These fields are reached only when every check passed, so a thrown discount error leaves
		// them and the amounts to pay as they were before the call.
		tableDiscount = discountDif;
		discountDistribution = actualDiscountMode;
		discountMinUnits = discountMinUe;
		discountMinValue = discountMinVr;
		tableDiscountType = actualDiscountType;
	}

	/**
	 * Keeps the current discount type and only changes the value.
	 */
	public void setDiscountFromString(String value) {
		setDiscount(null, value);
	}

	/**
	 * Atualização manual do desconto do Pedido. Este método realiza
	 * validações antes de alterar o valor do desconto.
	 * 
	 * @param discountType
	 *            O tipo do desconto. Pode ser null, caso o tipo do desconto
	 *            não deva ser alterado.
	 * @param discountValue
	 *            O valor do desconto, convertido para Float de uma string.
	 */
	public void setDiscount(Desconto discountType, String discountValue) {
		if (discountType == null) {
			discountType = this.discountType;
		}
		// The text is parsed with the decimals of the type the order has now: descontoPedidoDec
		// places for a percentage and two places for money.
		float discountVal = 0F;
		if (this.discountType == Desconto.Percentual) {
			discountVal = onLibrary.parseLocalizedFloat(discountValue,
					settings.descontoPedidoDec);
		} else if (this.discountType == Desconto.Absoluto) {
			discountVal = onLibrary.parseLocalizedFloat(discountValue, 2);
		}
		// Verifica se o valor alterado
		if (this.discountType == discountType && this.discount == discountVal) {
			return;
		}

		// Armazena temporariamente o valor antigo
		Desconto originalType = this.discountType;
		float originalValue = this.discount;

		// On a rejected discount the old type and value are put back and the reason goes to the
		// listener; the caller sees no exception, and the amounts to pay keep their last accepted
		// result.
		try {
			// Altera o valor do desconto e calcula
			this.discountType = discountType;
			this.discount = discountVal;
			calculateDiscounts();
		} catch (Exception e) {
			// Reverte se houve um erro na validação dos descontos
			this.discountType = originalType;
			this.discount = originalValue;
			notifyListener(context.getString(R.string.desconto_invalido),
					e.getMessage());
		}
	}

	private void distributeDiscount(float valorDesconto, Distribuido dis) {
		// Aplica o desconto diretamente nos itens conforme o modo de
		// distribuição
		items.setNotificationsEnabled(false);
		float tmbase = 0, tmitens = 0, tmitens2 = 0;
		for (int i = 0; i < items.size(); i++) {
			PedidoItem item = items.get(i);
			// Aplica de acordo com o modo de Distribuição
			if (dis == Distribuido.ProdutosUE) {
				if (item.getProdutoUETotal() > 0) {
					item.applyDesconto(valorDesconto);
				}
			} else if (dis == Distribuido.TodosProdutos) {
				item.applyDesconto(valorDesconto);
			}

			tmbase += onLibrary.parseFloat(item.getSubtotalText());
			tmitens += onLibrary.parseFloat(item.getSubtotal2Text());
			tmitens2 += onLibrary.parseFloat(item.getSubtotalRetornoText());
		}
		itemsValue = tmbase;
		payValue = tmbase;
		itemsValue2 = tmitens;
		payValue2 = tmitens;
		payValueReturn = tmitens2;
		items.setNotificationsEnabled(true);
	}

	public String getConditionTableCode() {
		return conditionTableCode;
	}

	public void setConditionTableCode(String value) {
		conditionTableCode = value;
	}

	public String getPriceTableCode() {
		return priceTableCode;
	}

	public Desconto getDiscountType() {
		return discountType;
	}

	public Frete getFreightType() {
		return freightType;
	}

	public FreteFormula getFreightFormula() {
		return freightFormula;
	}

	public PedidoStatus getStatus() {
		return status;
	}

	public String getOperationCode() {
		return operationCode;
	}

	public String getOperationDescription() {
		return operationDescription;
	}

	public boolean isRnActive() {
		return rnActive;
	}

	/**
	 * A code equal to the current one, ignoring case, is ignored. rnChanged keeps the previous
	 * rnActive. If the new code is not found, the description and the two flags keep their old
	 * values while the code still changes.
	 */
	public void setOperationCode(String value) {
		if (operationCode.equalsIgnoreCase(value)) {
			return;
		}

		boolean rnChanged = rnActive;

		operationCode = value;

		OperationTypeDao otDao = new OperationTypeDao();
		OperationTypeDao.OperationTypeCursor c = otDao.findByCode(operationCode);
		if (c.moveToFirst()) {
			operationDescription = c.getDescricao();
			rnActive = c.isRegraNegocio();
			observationRequired = c.isObsPedido();
		}
		c.close();

		// Moving from an operation without business rules to one with them zeroes the order
		// discount and every item discount, then reloads product prices, because values accepted
		// without limits may exceed the limits now in force.
		if (!rnChanged && rnActive) {
			// Mudou de operação sem regra de negócio para operação com regra
			// de negócio. Valida novamente descontos e produtos
			setDiscountFromString("0");
			for (int i = 0; i < items.size(); i++) {
				items.get(i).setDescontoFromString("0");
			}
			recalculateItems(true);
		}
	}

	public String getConditionCode() {
		return conditionCode;
	}

	public String getConditionDescription() {
		return conditionDescription;
	}

	/**
	 * The new condition is looked up inside the current condition table. If it is not found, only
	 * the code changes and the factor and the minimums keep their previous values. The order
	 * discount is reset to zero either way.
	 */
	public void setConditionCode(String value) {
		if (conditionCode.equalsIgnoreCase(value)) {
			return;
		}

		conditionCode = value;

		PaymentConditionDao pcd = new PaymentConditionDao();
		PaymentConditionDao.ConditionCursor c = pcd.queryByTableAndCode(
				conditionTableCode, conditionCode);
		if (c.moveToFirst()) {
			conditionDescription = c.getDescription();
			conditionFactor = c.getFactor();
			conditionMinUnits = c.getMinOrderUnits();
			conditionMinValue = c.getMinOrderValue();
			minimumOrderMode = c.getMinOrderMode();
			final String presetPriceTable = c.getPriceTableCode();
			if (TextUtils.isEmpty(customerPriceTableCode)
					&& !TextUtils.isEmpty(presetPriceTable)) {
				priceTableCode = presetPriceTable;
			}
		}
		c.close();

		setDiscountFromString("0");

		// Product mode reloads every item price with the new factor; Pedido mode keeps the prices
		// and only rebuilds the totals, because the factor is applied to the whole order. Any
		// other mode triggers no recalculation.
		if (settings.condicaoFator == CondicaoFator.Produto) {
			// Obtém o preço já com fator e com o valor total ambos por produto
			recalculateItems(true);
		} else if (settings.condicaoFator == CondicaoFator.Pedido) {
			// Obtém o preço já com fator calculado no valor total
			recalculateItems(false);
		}
	}

	/**
	 * The same freight type returns early. A new type changes the price formula, so both the order
	 * discount and every item discount go back to zero and every product price is reloaded with
	 * the new formula.
	 */
	public void setFreightType(Frete value) {
		if (freightType == value) {
			return;
		}

		freightType = value;

		FreightSetting fs = new FreightSetting();
		fs.setFreight(value);
		freightFormula = fs.getFormula();

		setDiscountFromString("0");
		for (int i = 0; i < items.size(); i++) {
			items.get(i).setDescontoFromString("0");
		}

		// Recalcula com base na nova fórmula
		recalculateItems(true);
	}

	/**
	 * Accepts dates from the start of the creation day up to creation day plus
	 * settings.pedidoDataEntrega days. An order created on the 10th at 15:00 with 7 days allows
	 * the 10th through the 17th and refuses the 9th and the 18th. A refused date keeps the old
	 * value and only sends a message to the listener.
	 */
	public void setDeliveryDate(String value) {
		Date newDate = onLibrary.parseDate(value, DateFormatTo.Date);
		if (deliveryDate != null && deliveryDate.equals(newDate)) {
			// Não houve alteração
			return;
		}

		String message = null;
		Date creation = onLibrary.startOfDay(creationDate);
		Date expiration = onLibrary.addDays(creation,
				settings.pedidoDataEntrega);
		if (newDate.before(creation)) {
			// Data de entrega imcompatível com a data atual do pedido
			message = context
					.getString(R.string.data_entrega_anterior_pedido);
		} else if (newDate.after(expiration)) {
			// Data de entrega não permitida a partir do ultimo dia permitido
			message = context.getString(R.string.data_entrega_nao_permitida);
		}

		if (TextUtils.isEmpty(message)) {
			deliveryDate = newDate;
		} else {
			notifyListener(context.getString(R.string.data_invalida), message);
		}
	}

	public String getDeliveryDateText() {
		return (deliveryDate != null ? onLibrary.formatDate(deliveryDate,
				DateFormatTo.Date) : "");
	}

	public void setUrgent(boolean value) {
		urgent = value;
	}

	/**
	 * Uses the same decimals that setDiscount parses with, so the text can be read back unchanged.
	 */
	public String getDiscountText() {
		if (discountType == Desconto.Percentual) {
			return onLibrary.formatFloat(discount, settings.descontoPedidoDec);
		} else if (discountType == Desconto.Absoluto) {
			return onLibrary.formatFloat(discount, 2);
		} else {
			return "";
		}
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setSendEmail(boolean value) {
		sendEmail = value;
	}

	public String getNotes() {
		return notes;
	}

	public void setDescricaoObs(String value) {
		notes = value;
	}

	public void setCustomerOrderNumber(String value) {
		customerOrderNumber = value;
	}

	public void setAddressBilling(String address) {
		addressBilling = address;
	}

	public void setAddressDelivery(String address) {
		addressDelivery = address;
	}

	public String getAddressBilling() {
		return addressBilling;
	}

	public String getAddressDelivery() {
		return addressDelivery;
	}

	public boolean isSendEmail() {
		return sendEmail;
	}

	public String getCustomerCode() {
		return customerCode;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public String getVendedorCod() {
		return vendedorCod;
	}

	public String getCustomerOrderNumber() {
		return customerOrderNumber;
	}

	public String getCustomerTradeName() {
		return customerTradeName;
	}

	public String getCustomerCompanyName() {
		return customerCompanyName;
	}

	/**
	 * True when the items' return totals push the return amount above the amount to pay.
	 */
	public boolean hasExtraValue() {
		return (payValueReturn > payValue);
	}

	public boolean isUrgent() {
		return urgent;
	}

	/**
	 * Leaves the header fields and the status as they are. Clearing the temporary code keeps
	 * getInstance from reloading this order, and editable false stops persist(true) until an order
	 * is created or loaded.
	 */
	public void reset() {
		editable = false;
		settings.setPedidoCodTemp("");
		items.clear();
		observations.clear();
		exchanges.clear();
		bonuses.clear();
	}

	public boolean isOpen() {
		return open;
	}

	public boolean isUsaMarkup() {
		return usaMarkup;
	}

	/**
	 * True when no editable unsent order is loaded, so stock is shown without leaving an order out.
	 */
	public boolean usesTotalStock() {
		return !editable || status != PedidoStatus.NaoEnviado;
	}

	/**
	 * Fails on the first item with a red traffic light, then measures markup over cost: itemsValue
	 * 1200 over a total cost of 1000 gives 20 percent, compared with the seller's minimum from
	 * SalesRepQuota. With a total cost of zero the float division gives infinity, which passes any
	 * finite minimum; itemsValue 0 always fails.
	 */
	public boolean isMarginOk() {
		// Verifica se algum produto está com o semáforo vermelho
		for (PedidoItem item : items) {
			if (item.getSemaforo() == Semaforo.Vermelho) {
				return false;
			}
		}
		// Verifica se a margem do pedido atinge a margem mínima do vendedor
		float margem = (itemsValue / (totalCost + totalPackCost) - 1) * 100;
		return (itemsValue > 0 && margem >= SalesRepQuota
				.getVendorMinMarkup());
	}

	/**
	 * Profit as a share of the sale price, unlike the markup over cost in isMarginOk: 1200 against
	 * a cost of 1000 shows 16.67 here but 20 in isMarginOk. Zero itemsValue shows zero.
	 */
	public String getMarginText() {
		float lucro = 0;
		if (itemsValue > 0) {
			lucro = ((itemsValue - (totalCost + totalPackCost)) * 100)
					/ itemsValue;
		}
		return onLibrary.formatFloat(lucro);
	}

	public void loadOrder(String pedidocod) {
		// Carrega um pedido existente do banco de dados
		loadOrder(pedidocod, true);
	}

	/**
	 * Reads the header with settings.vendedorCod, then loads the lists and rebuilds the totals
	 * from the items, so the stored amounts to pay are replaced. With updatePreferences false the
	 * hash is left empty for the caller to fill, as getInstance does. The order number in memory
	 * loses its T at the end.
	 */
	public void loadOrder(String pedidocod, boolean updatePreferences) {
		// Carrega um pedido
		editable = true;
		// Limpa listas
		items.clear();
		observations.clear();
		exchanges.clear();
		bonuses.clear();

		// Obtém o cursor informado
		PedidoCursor c = queryOrder(pedidocod);

		vendedorCod = c.getVendedorCod();
		orderNumber = c.getOrderNumber();
		operationCode = c.getOperationCode();
		operationDescription = c.getOperationDescription();
		rnActive = c.isRnActive();
		observationRequired = c.isObservationRequired();
		customerOrderNumber = c.getCustomerOrderNumber();
		customerCode = c.getCustomerCode();
		customerCompanyName = c.getCustomerCompanyName();
		customerTradeName = c.getCustomerTradeName();
		customerPriceTableCode = c.getCustomerPriceTableCode();
		state = c.getCustomerState();
		clientTypeCode = c.getCategoryCode();
		priceTableCode = c.getPriceTableCode();

		conditionTableCode = c.getConditionTableCode();
		conditionCode = c.getConditionCode();
		conditionDescription = c.getConditionDescription();
		conditionFactor = c.getConditionFactor();
		conditionMinUnits = c.getConditionMinUnits();
		conditionMinValue = c.getConditionMinValue();
		minimumOrderMode = c.getMinimumOrderMode();
		discountTableCode = c.getDiscountTableCode();
		discountMinUnits = c.getDiscountMinUnits();
		discountMinValue = c.getDiscountMinValue();
		tableDiscount = c.getTableDiscount();
		tableDiscountType = c.getTableDiscountType();
		discountDistribution = c.getDiscountDistribution();
		addressBilling = c.getAddressBilling();
		addressDelivery = c.getAddressDelivery();
		creationDate = c.getCreationDate();
		deliveryDate = c.getDeliveryDate();
		urgent = c.isUrgent();
		// Going through setFreightType derives freightFormula before loadItems needs it. A type
		// equal to the previous order's keeps its formula, and when the type differs, the discount
		// reset and item refresh it runs act on an empty list and on values that the fields read
		// below replace.
		setFreightType(c.getFreightType());
		totalUnits = c.getTotalUnits();
		minimumValue = c.getMinimumValue();
		baseValue = c.getBaseValue();
		baseValue2 = c.getBaseValue2();
		itemsValue = c.getItemsValue();
		itemsValue2 = c.getItemsValue2();
		discountType = c.getOrderDiscountType();
		discount = c.getDiscount();
		payValue = c.getPayValue();
		payValue2 = c.getPayValue2();
		payValueReturn = c.getPayValueReturn();
		sendEmail = c.isSendEmail();
		email = c.getEmail();
		notes = c.getNotes();
		startTime = c.getStartDate();
		endTime = c.getEndDate();
		status = c.getStatus();
		usaMarkup = c.isUsaMarkup();
		totalCost = c.getTotalCost();
		totalPackCost = c.getTotalPackCost();

		// Carrega os itens, observações, trocas e brindes do pedido
		items.setNotificationsEnabled(false);
		items.loadItems(vendedorCod, orderNumber, priceTableCode,
				conditionFactor, freightFormula, state);
		items.setNotificationsEnabled(true);
		observations.loadPedidoObs(vendedorCod, orderNumber);
		exchanges.loadItems(vendedorCod, orderNumber);
		bonuses.loadItems(vendedorCod, orderNumber);

		c.close();

		recalculateItems(false);

		hash = (updatePreferences ? computeHash() : "");
		// Temporary saves never set endTime, so a restored temporary order counts as open, and an
		// order already saved for good does not.
		open = endTime == null;

		// Atualiza o número do pedido para todos os objetos
		propagateOrderNumber();
	}

	/**
	 * Walks the items once, summing quantities, company units, costs, minimum values, original
	 * prices and subtotals, then applies the condition factor and the order discount to get the
	 * amounts to pay. With refreshProducts, each product is first reloaded with the current price
	 * table, factor, freight formula and state, which resets its price limits and bases; a product
	 * missing from the table is removed from the order. Notifications are off for the list and for
	 * each item so the updates do not call this method again.
	 */
	private void recalculateItems(boolean refreshProducts) {
		items.setNotificationsEnabled(false);
		// Recalcula os valores do pedido conforme os itens da lista
		float calcQuantity = 0, calcUnits = 0, calcMinimum = 0, calcBase = 0, calcBase2 = 0, calcTotal = 0, calcTotal2 = 0;
		float totalCost = 0, totalPackCost = 0;
		Produto prod = null;

		// Recalcula os itens
		for (int i = 0; i < items.size(); i++) {
			PedidoItem item = items.get(i);
			// Preenche o item para atualizar o status
			item.setNotifyChanges(false);
			item.setVendedorCod(vendedorCod);
			item.setPedidoNum(orderNumber);
			// Items are numbered again from 1 on every pass, so removed items leave no gaps.
			item.setNumItem(i + 1);

			float qte = onLibrary.parseLocalizedFloat(item.getQtdeText(),
					settings.produtoQtdeDec);
			// The pack quantity must be whole-number text; anything else makes Integer.parseInt
			// throw.
			float pqte = Integer.parseInt(item.getPackQtdeText());
			// Calcula os totais para os itens
			calcQuantity += qte + pqte;
			calcUnits += item.getProdutoUETotal();
			totalCost += item.getCustoTotal();
			totalPackCost += item.getCustoPackTotal();

			if (refreshProducts) {
				// Obtém o último valor unitário negociado para o item
				String vrun = item.getVrUnitText();
				String pvrun = item.getVrPackUnitText();
				String pctg = item.getDescontoText();

				// Atualiza o preço do item com base na nova condição
				if (prod == null) {
					prod = new Produto();
				}

				Produto.ProdutoCursor c = prod.loadProduto(priceTableCode, item
						.getProdutoCod(), this.conditionFactor, freightFormula,
						state);

				if (c.getCount() > 0) {
					// Atualiza o valor base para o produto
					if (rnActive) {
						// Com a regra de negócio ativa, atualiza o valor
						// mínimo e máximo para o produto
						item.setVrUnitMin(c.getVrMinFinal());
						item.setVrUnitMax(c.getVrMaxFinal());
						item.setVrPackUnitMin(c.getPackVrMinFinal());
						item.setVrPackUnitMax(c.getPackVrMaxFinal());
					} else {
						// Com a regra de negócio inativa, não limita o valor
						// mínimo e máximo para o produto
						item.setVrUnitMin(0);
						item.setVrUnitMax(Float.MAX_VALUE);
						item.setVrPackUnitMin(0);
						item.setVrPackUnitMax(Float.MAX_VALUE);
					}

					item.setVrUnitBase(c.getVr());
					item.setVrUnitBase2(c.getVr2());
					item.setVrPackUnitBase(c.getPackVr());
					item.setVrPackUnitBase2(c.getPackVr2());
					item.setVrUnitOri(c.getVrLimitado());
					item.setVrUnitOri2(c.getVrPreco());
					item.setVrPackUnitOri(c.getPackVrLimitado());
					item.setVrPackUnitOri2(c.getPackVrPreco());

					// condicaoPrecoPadrao replaces the negotiated price with the table's limited price.
					// Otherwise the prices read before the reload are written back so they survive
					// the new limits.
					if (settings.condicaoPrecoPadrao) {
						// Atualiza o preço negociado do item com o preço da
						// tabela
						item.applyVrUnitFromString(onLibrary.formatFloat(c.getVrLimitado(),
								settings.produtoValorDec), true);
						item.applyVrPackUnitFromString(onLibrary.formatFloat(c.getPackVrLimitado(),
								settings.produtoValorDec), true);

						// Mantém o desconto informado no item
						if (settings.condicaoPrecoDesconto) {
							item.applyDescontoFromString(pctg, true);
						}
					} else {
						// Mantém os preços negociados do item
						item.applyVrUnitFromString(vrun, true);
						item.applyVrPackUnitFromString(pvrun, true);
					}
				} else {
					// Item não localizado. Remove o item da lista e atualiza o
					// índice do loop
					items.remove(i);
					i--;
					calcQuantity -= qte + pqte;
					calcUnits -= item.getProdutoUETotal();
					totalCost -= item.getCustoTotal();
					totalPackCost -= item.getCustoPackTotal();
					c.close();
					continue;
				}
				c.close();
			}

			// Acumula os valores mínimos e base do pedido
			calcMinimum += (item.getVrUnitMin() * qte) + (item.getVrPackUnitMin() * pqte);
			calcBase += (onLibrary.parseLocalizedFloat(item.getVrUnitOriText(),
					settings.produtoValorDec) * qte)
					+ (onLibrary.parseLocalizedFloat(item.getVrPackUnitOriText(),
							settings.produtoValorDec) * pqte);
			calcBase2 += (onLibrary.parseLocalizedFloat(item.getVrUnitOri2Text(),
					settings.produtoValorDec) * qte)
					+ (onLibrary.parseLocalizedFloat(item.getVrPackUnitOri2Text(),
							settings.produtoValorDec) * pqte);
			calcTotal += onLibrary.parseFloat(item.getSubtotalText());
			calcTotal2 += onLibrary.parseFloat(item.getSubtotal2Text());
			item.setNotifyChanges(true);
		}

		items.setNotificationsEnabled(true);

		totalQuantity = calcQuantity;
		totalUnits = calcUnits;
		minimumValue = calcMinimum;
		baseValue = calcBase;
		baseValue2 = calcBase2;
		itemsValue = calcTotal;
		itemsValue2 = calcTotal2;
		float conditionFactor;
		if (settings.condicaoFator == CondicaoFator.Pedido) {
			conditionFactor = this.conditionFactor;
		} else {
			conditionFactor = 1f;
		}

		// Aplica o fator da condição e o desconto do pedido
		if (discountDistribution != Distribuido.Desabilitado) {
			// Considera apenas o fator da condição no valor total do pedido
			calcTotal = (itemsValue * conditionFactor);
			calcTotal2 = (itemsValue2 * conditionFactor);
		} else {
			// The stored discount is applied as it stands without any limit check. For example
			// itemsValue 1000, 5 percent and factor 1.02 give roundFloat(1000 × 0.95 × 1.02) =
			// 969.
			if (discountType == Desconto.Percentual) {
				calcTotal = onLibrary.roundFloat(itemsValue
						* (1 - (discount / 100)) * conditionFactor);
				calcTotal2 = settings.produtoVrAltCalc ? onLibrary
						.roundFloat(itemsValue2 * (1 - (discount / 100))
								* conditionFactor) : onLibrary
						.roundFloat(itemsValue2 * conditionFactor);
			} else if (discountType == Desconto.Absoluto) {
				calcTotal = onLibrary.roundFloat((itemsValue - discount)
						* conditionFactor);
				calcTotal2 = settings.produtoVrAltCalc ? onLibrary
						.roundFloat((itemsValue2 - discount) * conditionFactor)
						: onLibrary.roundFloat(itemsValue2 * conditionFactor);
			}
		}

		payValue = calcTotal;
		payValue2 = calcTotal2;
		// The return amount starts from the amount to pay and then adds each item's return total.
		payValueReturn = calcTotal;

		// Recalcula o valor de retorno
		for (PedidoItem item : items) {
			payValueReturn += onLibrary.roundFloat(item.getTotalRetorno());
		}

		// The local sums shadow the cost fields, so the fields are written only here, after the
		// loop is finished.
		this.totalCost = totalCost;
		this.totalPackCost = totalPackCost;
	}

	public boolean hasUnsentOrders() {
		return existsUnsentOrders();
	}

	/**
	 * Counts orders of every seller with no send date, leaving out temporary ones ending in T. A
	 * query error is printed and reported as no unsent orders.
	 */
	private boolean existsUnsentOrders() {
		// Verifica se há pedidos não enviados
		SQLiteDatabase db = AppDatabase.getReadableDatabase();
		SQLiteStatement stmt = db
				.compileStatement("SELECT COUNT(PEDIDO_NUM) FROM PEDIDO WHERE PEDIDO_NUM NOT LIKE '%T' AND PEDIDO_DTENVIO IS NULL");
		try {
			return ((int) stmt.simpleQueryForLong() > 0) ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			stmt.close();
		}
		return false;
	}

	public String getCreationDateTimeText() {
		return onLibrary.formatDate(creationDate, DateFormatTo.DateTime);
	}

	/**
	 * Concatenates toString for the header and each item, observation, exchange and bonus, in that
	 * order, and hashes the text with MD5. Any change to a field in one of those records changes
	 * the hash.
	 */
	private String computeHash() {
		// Gera um hash do pedido e de suas listas para identificar
		// alterações

		// Um pedido com status de envio diferente de "não enviado" nunca possui
		// hash, já que não poderá ser editado
		if (status != PedidoStatus.NaoEnviado) {
			return "";
		}

		StringBuilder sb = new StringBuilder();

		sb.append(this.toString());

		for (int i = 0; i < items.size(); i++) {
			sb.append(items.get(i).toString());
		}
		for (int i = 0; i < observations.size(); i++) {
			sb.append(observations.get(i).toString());
		}
		for (int i = 0; i < exchanges.size(); i++) {
			sb.append(exchanges.get(i).toString());
		}
		for (int i = 0; i < bonuses.size(); i++) {
			sb.append(bonuses.get(i).toString());
		}

		return onLibrary.md5Hex(sb.toString());
	}

	/**
	 * Compares ignoring case. A sent order's fresh hash is always empty, so the answer depends
	 * only on the stored hash.
	 */
	public boolean isModified() {
		String actualHash = computeHash();
		return !hash.equalsIgnoreCase(actualHash);
	}

	/**
	 * Verifica se o pedido está obedecendo o limite de crédito disponível do
	 * cliente de acordo com a configuração de limite de crédito. Pode retornar
	 * uma mensagem de alerta ou de limite, dependendo da parametrização
	 * 
	 * @return Uma instância de Restricao com o código ou mensagem de restrição.
	 */
	public Restricao checkCreditLimit() {
		// Verifica se a regra de negócios está habilitada e se o limite de
		// crédito do cliente não permite este pedido
		Restricao restricao = new Restricao();
		restricao.code = CodigoRestricao.SemRestricao;

		// Checked only when the operation has business rules and the credit limit setting is not
		// Desativado. Available credit 500 against a payValue of 650 reports an excess of 150.
		// Alerta only warns; Bloqueio switches to the blocking code and adds the save-cancelled
		// text.
		if (rnActive && settings.clienteLimiteCredito != LimiteCredito.Desativado) {
			float creditoDisponivel = 0;
			Cliente c = new Cliente();
			Cliente.ClienteCursor cc = c.findByCodigo(customerCode);
			creditoDisponivel = cc.getCreditoDisponivel();
			cc.close();

			if (payValue > creditoDisponivel) {
				restricao.code = CodigoRestricao.MensagemAlerta;
				restricao.message = context
						.getString(
								R.string.credito_disponivel_excedido,
								customerCompanyName, creditoDisponivel,
								(payValue - creditoDisponivel));
				if (settings.clienteLimiteCredito == LimiteCredito.Bloqueio) {
					restricao.code = CodigoRestricao.ClienteLimiteCredito;
					restricao.message = restricao.message
							+ "\n\n"
							+ context
									.getString(R.string.gravacao_pedido_cancelada);
				}
			}
		}

		return restricao;
	}

	/**
	 * Verifica se o pedido é válido de acordo com as restrições existentes.
	 * Exige que operação, condição, frete e pelo menos um item sejam
	 * preenchidos
	 * 
	 * @return Uma instância de Restricao com a causa e mensagens de erro
	 */
	public Restricao validate() {
		Restricao restricao = new Restricao();
		restricao.code = CodigoRestricao.SemRestricao;

		// The checks run in this order and the first one that fails decides the message; later
		// checks are not reached. Each of these failures uses ProcedimentoCancelado.
		if (TextUtils.isEmpty(operationCode)) {
			restricao.code = CodigoRestricao.ProcedimentoCancelado;
			restricao.message = context
					.getString(R.string.escolha_operacao);
		} else if (TextUtils.isEmpty(conditionCode)) {
			restricao.code = CodigoRestricao.ProcedimentoCancelado;
			restricao.message = context
					.getString(R.string.insira_condicao_aprovada_cliente);
		} else if (freightType == Frete.Nenhum) {
			restricao.code = CodigoRestricao.ProcedimentoCancelado;
			restricao.message = context.getString(R.string.escolha_frete);
		} else if (!hasItems()) {
			restricao.code = CodigoRestricao.ProcedimentoCancelado;
			restricao.message = context
					.getString(R.string.pedido_sem_itens_impossivel_gravar);
		} else if (settings.pedidoConfDataEntrega && deliveryDate == null) {
			restricao.code = CodigoRestricao.ProcedimentoCancelado;
			restricao.message = context
					.getString(R.string.data_entrega_nao_preenchida);
		} else if (settings.pedidoObsSimples && observationRequired
				&& TextUtils.isEmpty(notes.trim())) {
			restricao.code = CodigoRestricao.ProcedimentoCancelado;
			restricao.message = context
					.getString(R.string.observacao_pedido_nao_preenchida);
		} else {

			// Verifica se o pedido está obedecendo a margem mínima do vendedor
			// e se todos os itens respeitam a margem mínima de semáforo
			if (usaMarkup) {
				// Markup orders must meet the vendedor's minimum, have no red item and pass
				// isMarginOk, each returning at once on failure.
				final float minOrderMarkup = SalesRepQuota
						.getVendorMinOrderMarkup();
				// diference is the minimum read from SalesRepQuota less payValue and is shown as
				// the shortfall: a minimum of 800 with payValue 650 shows 150.
				final float actualMarkup = SalesRepQuota.getVendorMinOrderMarkup();
				final float diference = actualMarkup - payValue;
				if (minOrderMarkup > payValue) {
					restricao.code = CodigoRestricao.ProcedimentoCancelado;
					restricao.message = String.format(
							"%s\n\n%s",
							context.getString(
									R.string.valor_minimo_pedido_semaforo,
									onLibrary
											.formatFloat(minOrderMarkup),
									getPayValueFormatted(),
									onLibrary.formatFloat(diference)),
							context.getString(R.string.procedimento_cancelado));
					return restricao;
				}
				// Stops at the first red item and names its product.
				for (PedidoItem item : items) {
					if (item.getSemaforo() == Semaforo.Vermelho) {
						restricao.code = CodigoRestricao.ProcedimentoCancelado;
						restricao.message = String.format(
								"%s\n\n%s",
								context.getString(
										R.string.produto_esta_abaixo_margem_permitida,
										item.getProdutoDescricao()),
								context.getString(R.string.procedimento_cancelado));
						return restricao;
					}
				}

				// isMarginOk repeats the red-item check, so this branch fails on the order margin
				// itself or on a zero items value.
				if (!isMarginOk()) {
					restricao.code = CodigoRestricao.ProcedimentoCancelado;
					restricao.message = String
							.format("%s\n\n%s",
									context.getString(R.string.pedido_margem_insuficiente_insira_itens_maior_margem),
									context.getString(R.string.procedimento_cancelado));
					return restricao;
				}
			}

			if (rnActive) {
				// Pedido mínimo da condição ou, se padrão, das configurações
				PedidoMinimo minimumMode = minimumOrderMode;
				float minUnits = conditionMinUnits;
				float minValue = conditionMinValue;
				float actualUnits = totalUnits;
				// Padrao takes the mode, units and value from the settings instead of from the
				// condition.
				if (minimumMode == PedidoMinimo.Padrao) {
					minimumMode = settings.pedidoMinimo;
					minUnits = settings.pedidoMinUe;
					minValue = settings.pedidoMinVr;
				}

				// The Bloqueio modes block the save; the matching Aviso modes run the same checks
				// but only warn.
				boolean isCritical = (minimumMode == PedidoMinimo.SomenteUEBloqueio
						|| minimumMode == PedidoMinimo.SomenteValorBloqueio
						|| minimumMode == PedidoMinimo.UEOuValorBloqueio || minimumMode == PedidoMinimo.UEEValorBloqueio);

				String message = "";
				switch (minimumMode) {
				case SomenteUEBloqueio:
				case SomenteUEAviso:
					if (actualUnits < minUnits) {
						message = context
								.getString(
										R.string.minimo_unidade_empresa_nao_foi_atingido_neste_pedido,
										minUnits, actualUnits, minUnits
												- actualUnits);
					}
					break;
				case SomenteValorBloqueio:
				case SomenteValorAviso:
					if (payValue < minValue) {
						message = context
								.getString(
										R.string.minimo_valor_nao_foi_atingido_neste_pedido,
										minValue, payValue, minValue - payValue);
					}
					break;
				case UEOuValorBloqueio:
				case UEOuValorAviso:
					// Either minimum is enough here: 8 units against a minimum of 10 passes when
					// payValue 600 meets a minimum value of 500.
					if (actualUnits < minUnits && payValue < minValue) {
						message = context
								.getString(
										R.string.minimo_ue_ou_valor_nao_foi_atingido_pedido,
										minUnits, actualUnits, minUnits
												- actualUnits, minValue, payValue,
										minValue - payValue);
					}
					break;
				case UEEValorBloqueio:
				case UEEValorAviso:
					// Both minimums are required; the message names whichever one fell short, or
					// both when neither was met.
					if (actualUnits < minUnits && payValue >= minValue) {
						message = context
								.getString(
										R.string.minimo_unidade_empresa_nao_foi_atingido_neste_pedido,
										minUnits, actualUnits, minUnits
												- actualUnits);
					} else if (payValue < minValue && actualUnits >= minUnits) {
						message = context
								.getString(
										R.string.minimo_valor_nao_foi_atingido_neste_pedido,
										minValue, payValue, minValue - payValue);
					} else if (actualUnits < minUnits || payValue < minValue) {
						message = context
								.getString(
										R.string.minimo_ue_e_valor_nao_foram_atingidos_neste_pedido,
										minUnits, actualUnits, minUnits
												- actualUnits, minValue, payValue,
										minValue - payValue);
					}
					break;
				default:
					break;
				}

				// A warning uses MensagemAlerta; a blocking mode uses the PedidoMinimo code and
				// appends the save-cancelled text.
				if (!TextUtils.isEmpty(message)) {
					restricao.code = CodigoRestricao.MensagemAlerta;
					if (isCritical) {
						restricao.code = CodigoRestricao.PedidoMinimo;
						message += "\n\n"
								+ context
										.getString(R.string.gravacao_pedido_cancelada);
					}
					restricao.message = message;
				}
			}
		}

		return restricao;
	}

	/**
	 * Persiste o pedido no banco de dados de forma definitiva
	 */
	public void persist() {
		persist(false);
	}

	/**
	 * Persiste o pedido no banco de dados de acordo com a forma especificada de
	 * gravação - Normal ou temporária. No caso de gravação normal, remove a letra
	 * T do número do pedido
	 * 
	 * @param temporary
	 *            Indica se o pedido deve ser gravado de forma temporária
	 */
	public void persist(boolean temporary) {
		// persist(true) returns without saving when the order is not editable or not unsent, while
		// persist(false) throws for an order that was already sent. The header is written with
		// INSERT OR REPLACE and the related rows are deleted and inserted again, all in one
		// transaction. The settings are updated only after a successful save, and any failure
		// reaches the caller unchecked.
		try {
			if (temporary) {
				if (!editable || status != PedidoStatus.NaoEnviado) {
					// Não pode editar este pedido (ou é temporário)
					return;
				}
			}
			if (status != PedidoStatus.NaoEnviado) {
				throw new Exception(
						context.getString(R.string.registro_sincronizado_impossivel_editar));
			}

			// Blocks saves while this one runs; a temporary save turns it back on, a final save
			// leaves it off.
			editable = false;
			String actualOrderNumber = orderNumber;
			if (temporary) {
				// "0000000042" becomes 42, then "42T", then "000000042T". A number that already
				// holds a T is used as it is.
				if (!actualOrderNumber.contains("T")) {
					// Marca o número do pedido como temporário
					actualOrderNumber = onLibrary.padLeft(
							Integer.toString(Integer.parseInt(actualOrderNumber))
									+ "T", 10, '0');
				}
			} else {
				// Salva o pedido definitivo e atualiza o número
				actualOrderNumber = onLibrary.padLeft(actualOrderNumber.replace("T",
						""), 10, '0');
				// A final save drops the T, keeps the result as the order number and stamps the
				// end time.
				orderNumber = actualOrderNumber;
				endTime = new Date();
			}

			// Persiste o pedido e suas listas no banco de dados em uma única
			// transação
			String[] args = new String[] { vendedorCod, actualOrderNumber,
					operationCode, customerOrderNumber, customerCode,
					priceTableCode, conditionTableCode, conditionCode,
					Float.toString(conditionFactor),
					Float.toString(conditionMinUnits),
					Float.toString(conditionMinValue), minimumOrderMode.toString(),
					discountTableCode, Float.toString(discountMinUnits),
					Float.toString(discountMinValue), Float.toString(tableDiscount),
					tableDiscountType.toString(), discountDistribution.toString(),
					addressBilling, addressDelivery,
					onLibrary.convertDate(getCreationDateTimeText(), DateConversion.DateTimeToSQLite),
					onLibrary.convertDate(getDeliveryDateText(), DateConversion.DateToSQLite),
					urgent ? "1" : "0", freightType.toString(),
					Float.toString(totalUnits), Float.toString(minimumValue),
					Float.toString(baseValue), Float.toString(baseValue2),
					Float.toString(itemsValue), Float.toString(itemsValue2),
					discountType.toString(), Float.toString(discount),
					Float.toString(payValue), Float.toString(payValue2),
					Float.toString(payValueReturn), sendEmail ? "1" : "0", email,
					notes, onLibrary.formatDateTime(startTime), endTime != null ? onLibrary.formatDateTime(endTime) : null,
					usaMarkup ? "S" : "N", Float.toString(totalCost),
					Float.toString(totalPackCost) };
			String[] reqArgs = new String[] { vendedorCod, actualOrderNumber };

			// Indica falha na gravação: neste caso não atualiza o pedido
			// temporário nem as listas
			boolean failed = false;

			// Abre transação de banco de dados
			SQLiteDatabase db = AppDatabase.getWritableDatabase();
			db.beginTransaction();
			try {
				// Cabeçalho
				db.execSQL(
						"INSERT OR REPLACE INTO PEDIDO (VENDEDOR_COD, PEDIDO_NUM, TIPOOPERACAO_COD, PEDIDO_NUMPEDCLI, CLIENTE_COD, TABPRECO_COD, TABCONDICAO_COD, CONDICAO_COD, CONDICAO_FATOR, CONDICAO_RN_MIN_UE, CONDICAO_RN_MIN_VR, CONDICAO_RN_MIN_MODO, TABDESCONTO_COD, TABDESCONTO_MIN_UE, TABDESCONTO_MIN_VR, TABDESCONTO_DESCONTO, TABDESCONTO_TIPO, TABDESCONTO_DISTRIBUIDO, ENDERECO_COBRANCA, ENDERECO_ENTREGA, PEDIDO_DATA, PEDIDO_DATA_ENTREGA, PEDIDO_URGENTE, PEDIDO_TIPOFRETE, PEDIDO_TOTAL_UE, PEDIDO_VRMINIMO, PEDIDO_VRBASE, PEDIDO_VRBASE2, PEDIDO_VRITENS, PEDIDO_VRITENS2, PEDIDO_TIPODESCONTO, PEDIDO_DESCONTO, PEDIDO_VRPAGAR, PEDIDO_VRPAGAR2, PEDIDO_VRPAGAR_RETORNO, PEDIDO_ENVIA_EMAIL, PEDIDO_EMAIL, PEDIDO_OBS, PEDIDO_RINICIO, PEDIDO_RTERMINO,PEDIDO_USA_MKP, PEDIDO_TOTAL_CUSTO, PEDIDO_TOTAL_PACK_CUSTO) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						args);
				db.execSQL(
						"DELETE FROM PEDIDOITEM WHERE VENDEDOR_COD = ? AND PEDIDO_NUM = ?",
						reqArgs);
				db.execSQL(
						"DELETE FROM PEDIDO_OBS WHERE VENDEDOR_COD = ? AND PEDIDO_NUM = ?",
						reqArgs);
				db.execSQL(
						"DELETE FROM PEDIDOTROCA WHERE VENDEDOR_COD = ? AND PEDIDO_NUM = ?",
						reqArgs);
				db.execSQL(
						"DELETE FROM PEDIDOBRINDE WHERE VENDEDOR_COD = ? AND PEDIDO_NUM = ?",
						reqArgs);

				// Itens do pedido
				for (int i = 0; i < items.size(); i++) {
					PedidoItem item = items.get(i);
					args = new String[] {
							vendedorCod,
							actualOrderNumber,
							item.getProdutoCod(),
							item.getProdutoStatus().toString(),
							Float.toString(item.getProdutoUE()),
							Float.toString(item.getTabPrecoFrete()),
							item.getNumItemText(),
							Float.toString(onLibrary.parseLocalizedFloat(
									item.getQtdeText(), settings.produtoQtdeDec)),
							Float.toString(item.getVrUnitMin()),
							Float.toString(item.getVrUnitMax()),
							Float.toString(item.getVrUnitBase()),
							Float.toString(item.getVrUnitBase2()),
							Float.toString(onLibrary.parseLocalizedFloat(
									item.getVrUnitOriText(), settings.produtoValorDec)),
							Float.toString(onLibrary.parseLocalizedFloat(
									item.getVrUnitOri2Text(), settings.produtoValorDec)),
							Float.toString(onLibrary.parseLocalizedFloat(
									item.getVrUnitText(), settings.produtoValorDec)),
							Float.toString(onLibrary.parseLocalizedFloat(
									item.getVrUnit2Text(), settings.produtoValorDec)),
							Float.toString(onLibrary.parseLocalizedFloat(
									item.getDescontoText(), settings.descontoProdutoDec)),
							Float.toString(onLibrary.parseLocalizedFloat(
									item.getVrUnitRetornoText(), settings.produtoValorDec)),
							Float.toString(onLibrary.parseLocalizedFloat(
									item.getVrRetornoText(), settings.produtoValorDec)),
							Float.toString(item.getVrMaxRetorno()),
							Float.toString(item.getIdxRetorno()),
							Float.toString(item.getProdutoPackUE()),
							Integer.toString(item.getProdutoPackQtde()),
							Float.toString(item.getTabPrecoPackFrete()),
							item.getPackQtdeText(),
							Float.toString(item.getVrPackUnitMin()),
							Float.toString(item.getVrPackUnitMax()),
							Float.toString(item.getVrPackUnitBase()),
							Float.toString(item.getVrPackUnitBase2()),
							Float.toString(onLibrary.parseLocalizedFloat(
									item.getVrPackUnitOriText(), settings.produtoValorDec)),
							Float.toString(onLibrary.parseLocalizedFloat(
									item.getVrPackUnitOri2Text(), settings.produtoValorDec)),
							Float.toString(onLibrary.parseLocalizedFloat(
									item.getVrPackUnitText(), settings.produtoValorDec)),
							Float.toString(onLibrary.parseLocalizedFloat(
									item.getVrPackUnit2Text(), settings.produtoValorDec)),
							Float.toString(onLibrary.parseLocalizedFloat(
									item.getVrPackUnitRetornoText(), settings.produtoValorDec)),
							Float.toString(onLibrary.parseLocalizedFloat(
									item.getVrPackRetornoText(), settings.produtoValorDec)),
							Float.toString(item.getVrPackMaxRetorno()),
							Float.toString(item.getPackIdxRetorno()),
							Float.toString(onLibrary.parseFloat(item.getSubtotalText())),
							Float.toString(onLibrary.parseFloat(item.getSubtotal2Text())),
							Float.toString(onLibrary.parseFloat(item.getSubtotalRetornoText())),
							usaMarkup ? "S" : "N", Float.toString(item.getVrCusto()),
							Float.toString(item.getVrPackCusto()), Float.toString(item.getVrUnitCusto()),
							Float.toString(item.getVrPackUnitCusto()) };
					db.execSQL(
							"INSERT INTO PEDIDOITEM (VENDEDOR_COD, PEDIDO_NUM, PRODUTO_COD, PRODUTO_STATUS, PRODUTO_UE, TABPRECO_FRETE, PEDIDOITEM_NUMITEM, PEDIDOITEM_QTDE, PEDIDOITEM_VRUNITMIN, PEDIDOITEM_VRUNITMAX, PEDIDOITEM_VRUNITBASE, PEDIDOITEM_VRUNITBASE2, PEDIDOITEM_VRUNIT_ORI, PEDIDOITEM_VRUNIT_ORI2, PEDIDOITEM_VRUNIT, PEDIDOITEM_VRUNIT2, PEDIDOITEM_DESCONTO, PEDIDOITEM_VRUNIT_RETORNO, PEDIDOITEM_VR_RETORNO, TABPRECO_VRMAX_RETORNO, TABPRECO_IDX_RETORNO, PRODUTO_PACK_UE, PRODUTO_PACK_QTDE, TABPRECO_PACK_FRETE, PEDIDOITEM_PACK_QTDE, PEDIDOITEM_PACK_VRUNITMIN, PEDIDOITEM_PACK_VRUNITMAX, PEDIDOITEM_PACK_VRUNITBASE, PEDIDOITEM_PACK_VRUNITBASE2, PEDIDOITEM_PACK_VRUNIT_ORI, PEDIDOITEM_PACK_VRUNIT_ORI2, PEDIDOITEM_PACK_VRUNIT, PEDIDOITEM_PACK_VRUNIT2, PEDIDOITEM_PACK_VRUNIT_RETORNO, PEDIDOITEM_PACK_VR_RETORNO, TABPRECO_PACK_VRMAX_RETORNO, TABPRECO_PACK_IDX_RETORNO, PEDIDOITEM_SUBTOTAL_VR, PEDIDOITEM_SUBTOTAL_VR2, PEDIDOITEM_SUBTOTAL_VR_RETORNO, PEDIDOITEM_USA_MKP, TABPRECO_VR_CUSTO, TABPRECO_PACK_VR_CUSTO, PEDIDOITEM_VR_CUSTO, PEDIDOITEM_PACK_VR_CUSTO) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
							args);
				}

				// Observações
				for (int i = 0; i < observations.size(); i++) {
					ObsCampo obs = observations.get(i);
					args = new String[] { vendedorCod, actualOrderNumber,
							obs.getSequencia(), obs.getValorFormatado() };
					db.execSQL(
							"INSERT INTO PEDIDO_OBS (VENDEDOR_COD, PEDIDO_NUM, OBS_PADRAO_COD, PEDIDO_OBS_COMPL ) VALUES (?, ?, ?, ?)",
							args);
				}

				// Troca
				for (int i = 0; i < exchanges.size(); i++) {
					PedidoTrocaItem troca = exchanges.get(i);
					args = new String[] {
							vendedorCod,
							actualOrderNumber,
							Integer.toString(troca.getNumItem()),
							troca.getProdutoCod(),
							troca.getMotivoCod(),
							troca.getQuantidade(),
							troca.getValorUnitario(),
							troca.getUnidade(),
							troca.getObservacao() };
					db.execSQL(
							"INSERT INTO PEDIDOTROCA (VENDEDOR_COD, PEDIDO_NUM, PEDIDOTROCA_NUMITEM, PRODUTO_COD,MOTIVOTROCA_COD,PEDIDOTROCA_QTDE,PEDIDOTROCA_VRUNIT,UNIDADE,PEDIDOTROCA_OBS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
							args);
				}

				// Brindes
				for (int i = 0; i < bonuses.size(); i++) {
					PedidoBrinde brinde = bonuses.get(i);
					args = new String[] { vendedorCod, actualOrderNumber,
							brinde.getProdutoCod(), brinde.getBrindeCod(),
							Float.toString(brinde.getQuantidade()) };
					// Every bonus row is inserted with PEDIDOBRINDE_REC_ST set to 'I'.
					db.execSQL(
							"INSERT INTO PEDIDOBRINDE (VENDEDOR_COD, PEDIDO_NUM, PRODUTO_COD,BRINDE_COD,PEDIDOBRINDE_QTDE,PEDIDOBRINDE_REC_ST) VALUES (?, ?, ?, ?, ?, 'I')",
							args);
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				// failed makes finally skip the settings and list bookkeeping; the exception still
				// leaves through the outer catch.
				failed = true;
				throw e;
			} finally {
				db.endTransaction();

				if (!failed) {
					if (temporary) {
						// Atualiza o hash do pedido temporário na configuração.
						// Utilizado para identificar se o pedido foi alterado
						settings.setPedidoTemp(actualOrderNumber, hash);
						editable = true;
					} else {
						// A final save forgets the temporary order, so it is not restored at the
						// next start.
						settings.setPedidoCodTemp("");

						// open was set before endTime was stamped, so only an order that was still
						// open sends the analytics transaction; saving again an order loaded after
						// closing sends nothing.
						if (isOpen()) {
							trackTransaction();
						}

						// Limpa as listas para a carga do próximo pedido
						items.clear();
						observations.clear();
						exchanges.clear();
					}
				}
			}
		} catch (Throwable t) {
			// rethrow lets checked exceptions leave without being declared.
			throw rethrow(t);
		}
	}

	public String getItemsValueFormatted() {
		return onLibrary.formatFloat(itemsValue);
	}

	public String getItemsValue2Formatted() {
		return onLibrary.formatFloat(itemsValue2);
	}

	public String getPayValueFormatted() {
		return onLibrary.formatFloat(payValue);
	}

	public String getPayValue2Formatted() {
		return onLibrary.formatFloat(payValue2);
	}

	public String getPayValueReturnFormatted() {
		return onLibrary.formatFloat(payValueReturn);
	}

	public PedidoItemList getItems() {
		return items;
	}

	public PedidoTrocaList getExchanges() {
		return exchanges;
	}

	public PedidoBrindeList getBonusesList() {
		return bonuses;
	}

	/**
	 * Builds one fixed-width record used both for the export header file and for the change hash.
	 * Numbers become integers by scaling and padding on the left: conditionFactor 1.05 gives
	 * "105000", and payValue 123.45 gives "000012345". A null delivery date adds nothing, and so
	 * do a missing end or export time, so the record length varies.
	 */
	@Override
	public String toString() {
		// Mostra este pedido em forma serializada de acordo com o padrão exigido
		// pela legada
		SimpleDateFormat dateformat = new SimpleDateFormat("ddMMyyyy",
				Locale.US);
		SimpleDateFormat datetimeformat = new SimpleDateFormat("ddMMyyyyHHmmss",
				Locale.US);

		StringBuilder sb = new StringBuilder();

		// vendedor, nº pedido, tipo operação, nº pedido cliente, cliente,
		// tabela de preços, tabela de condição, condição, fator de condição,
		// mínimo UE, mínimo valor e modo de pedido mínimo da condição
		sb.append(onLibrary.padRight(vendedorCod, 14, ' '));
		sb.append(onLibrary.padLeft(orderNumber, 10, '0'));
		sb.append(onLibrary.padRight(operationCode, 6, ' '));
		sb.append(onLibrary.padRight(customerOrderNumber, 15, ' '));
		sb.append(onLibrary.padRight(customerCode, 14, ' '));
		sb.append(onLibrary.padRight(priceTableCode, 14, ' '));
		sb.append(onLibrary.padRight(conditionTableCode, 14, ' '));
		sb.append(onLibrary.padRight(conditionCode, 14, ' '));
		sb.append(onLibrary.padLeft(
				String.format("%.0f", conditionFactor * 100000), 6, '0'));
		sb.append(onLibrary.padLeft(
				String.format("%.0f", (conditionMinUnits * 1000000)), 12, '0'));
		sb.append(onLibrary.padLeft(
				String.format("%.0f", (conditionMinValue * 100)), 8, '0'));
		sb.append(minimumOrderMode.toString());
		// tabela de desconto, mínimo UE, mínimo VR, desconto, tipo de desconto,
		// distribuição
		sb.append(onLibrary.padRight(discountTableCode, 14, ' '));
		sb.append(onLibrary.padLeft(
				String.format("%.0f", (discountMinUnits * 1000000)), 15, '0'));
		sb.append(onLibrary.padLeft(
				String.format("%.0f", (discountMinValue * 100)), 9, '0'));
		sb.append(onLibrary.padLeft(
				String.format("%.0f", (tableDiscount * 1000)), 9, '0'));
		sb.append(tableDiscountType.toString());
		sb.append(discountDistribution.toString());
		// endereço de cobrança, endereço de entrega, data do pedido, data de
		// entrega, entrega urgente, tipo de frete
		sb.append(onLibrary.padRight(addressBilling, 14, ' '));
		sb.append(onLibrary.padRight(addressDelivery, 14, ' '));
		sb.append(dateformat.format(creationDate));
		sb.append(deliveryDate != null ? dateformat.format(deliveryDate) : "");
		sb.append(urgent ? "1" : "0");
		sb.append(freightType.toString());
		// total UE, mínimo, vr base, vr base 2, vr itens, vr itens 2,
		// desconto, vr pagar, vr pagar2, vr pagar retorno
		sb.append(onLibrary.padLeft(
				String.format("%.0f", (totalUnits * 1000000)), 15, '0'));
		sb.append(onLibrary.padLeft(
				String.format("%.0f", (minimumValue * 100)), 9, '0'));
		sb.append(onLibrary.padLeft(
				String.format("%.0f", (baseValue * 100)), 9, '0'));
		sb.append(onLibrary.padLeft(
				String.format("%.0f", (baseValue2 * 100)), 9, '0'));
		sb.append(onLibrary.padLeft(
				String.format("%.0f", (itemsValue * 100)), 9, '0'));
		sb.append(onLibrary.padLeft(
				String.format("%.0f", (itemsValue2 * 100)), 9, '0'));
		sb.append(discountType.toString());
		sb.append(onLibrary.padLeft(
				String.format("%.0f", (discount * 1000)), 9, '0'));
		sb.append(onLibrary.padLeft(
				String.format("%.0f", (payValue * 100)), 9, '0'));
		sb.append(onLibrary.padLeft(
				String.format("%.0f", (payValue2 * 100)), 9, '0'));
		sb.append(onLibrary.padLeft(
				String.format("%.0f", (payValueReturn * 100)), 9, '0'));
		// enviar email, email, obs pedido
		sb.append(sendEmail ? "1" : "0");
		sb.append(onLibrary.padRight(email, 60, ' '));
		// Line breaks in the notes become spaces so the record stays on one line of the export
		// file.
		sb.append(onLibrary.padRight(notes.replace("\n", " "), 128, ' '));
		// data hora inicio, término, exportação
		sb.append(datetimeformat.format(startTime));
		if (endTime != null) {
			sb.append(datetimeformat.format(endTime));
		}
		if (exportTime != null) {
			sb.append(datetimeformat.format(exportTime));
		}
		// Dois campos preenchidos com zeros, uso de markup e custos
		sb.append(onLibrary.padLeft("0", 14, '0'));
		sb.append(onLibrary.padLeft("0", 14, '0'));
		sb.append(usaMarkup ? "S" : "N");
		sb.append(onLibrary.padLeft(
				String.format("%.0f", (totalCost * 100)), 9, '0'));
		sb.append(onLibrary.padLeft(
				String.format("%.0f", (totalPackCost * 100)), 9, '0'));
		return sb.toString();
	}

	public PedidoObsList getObservations() {
		return observations;
	}

	public String getTotalQuantityText() {
		return onLibrary.formatFloat(totalQuantity, settings.produtoQtdeDec);
	}
	
	public ClienteTipo getClientType() {
		return ClienteTipo.fromValue(clientTypeCode);
	}

	public UF getState() {
		return state;
	}

	public float getConditionFactor() {
		return conditionFactor;
	}

	/**
	 * Loads every header column for one number of the settings seller, joined with the customer,
	 * the operation type, the condition description and the status row. The cursor is placed on
	 * the first row; when nothing matches, the getters used by loadOrder fail.
	 */
	private PedidoCursor queryOrder(String orderNumber) {
		// Executa a consulta de query no banco de dados para obtenção da listagem
		// de todos os campos do pedido
		String[] args = new String[] { settings.vendedorCod, orderNumber };
		SQLiteDatabase db = AppDatabase.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append("  P.VENDEDOR_COD AS VENDEDOR_COD,");
		sql.append("  P.PEDIDO_NUM AS _id,");
		sql.append("  P.TIPOOPERACAO_COD AS TIPOOPERACAO_COD,");
		sql.append("  T.TIPOOPERACAO_DESCRICAO AS TIPOOPERACAO_DESCRICAO,");
		sql.append("  T.TIPOOPERACAO_RN AS TIPOOPERACAO_RN,");
		sql.append("  T.TIPOOPERACAO_OBS_PEDIDO AS TIPOOPERACAO_OBS_PEDIDO,");
		sql.append("  P.PEDIDO_NUMPEDCLI AS PEDIDO_NUMPEDCLI,");
		sql.append("  P.CLIENTE_COD AS CLIENTE_COD,");
		sql.append("  P.TABPRECO_COD AS TABPRECO_COD,");
		sql.append("  P.TABCONDICAO_COD AS TABCONDICAO_COD,");
		sql.append("  P.CONDICAO_COD AS CONDICAO_COD,");
		sql.append("  CD.CONDICAO_DESCRICAO AS CONDICAO_DESCRICAO,");
		sql.append("  P.CONDICAO_FATOR AS CONDICAO_FATOR,");
		sql.append("  P.CONDICAO_RN_MIN_UE AS CONDICAO_RN_MIN_UE,");
		sql.append("  P.CONDICAO_RN_MIN_VR AS CONDICAO_RN_MIN_VR,");
		sql.append("  P.CONDICAO_RN_MIN_MODO AS CONDICAO_RN_MIN_MODO,");
		sql.append("  P.TABDESCONTO_COD AS TABDESCONTO_COD,");
		sql.append("  P.TABDESCONTO_MIN_UE AS TABDESCONTO_MIN_UE,");
		sql.append("  P.TABDESCONTO_MIN_VR AS TABDESCONTO_MIN_VR,");
		sql.append("  P.TABDESCONTO_DESCONTO AS TABDESCONTO_DESCONTO,");
		sql.append("  P.TABDESCONTO_TIPO AS TABDESCONTO_TIPO,");
		sql.append("  P.TABDESCONTO_DISTRIBUIDO AS TABDESCONTO_DISTRIBUIDO,");
		sql.append("  P.ENDERECO_COBRANCA AS ENDERECO_COBRANCA,");
		sql.append("  P.ENDERECO_ENTREGA AS ENDERECO_ENTREGA,");
		sql.append("  P.PEDIDO_DATA AS PEDIDO_DATA,");
		sql.append("  P.PEDIDO_DATA_ENTREGA AS PEDIDO_DATA_ENTREGA,");
		sql.append("  P.PEDIDO_URGENTE AS PEDIDO_URGENTE,");
		sql.append("  P.PEDIDO_TIPOFRETE AS PEDIDO_TIPOFRETE,");
		sql.append("  P.PEDIDO_TOTAL_UE AS PEDIDO_TOTAL_UE,");
		sql.append("  P.PEDIDO_VRMINIMO AS PEDIDO_VRMINIMO,");
		sql.append("  P.PEDIDO_VRBASE AS PEDIDO_VRBASE,");
		sql.append("  P.PEDIDO_VRBASE2 AS PEDIDO_VRBASE2,");
		sql.append("  P.PEDIDO_VRITENS AS PEDIDO_VRITENS,");
		sql.append("  P.PEDIDO_VRITENS2 AS PEDIDO_VRITENS2,");
		sql.append("  P.PEDIDO_TIPODESCONTO AS PEDIDO_TIPODESCONTO,");
		sql.append("  P.PEDIDO_DESCONTO AS PEDIDO_DESCONTO,");
		sql.append("  P.PEDIDO_VRPAGAR AS PEDIDO_VRPAGAR,");
		sql.append("  P.PEDIDO_VRPAGAR2 AS PEDIDO_VRPAGAR2,");
		sql.append("  P.PEDIDO_VRPAGAR_RETORNO AS PEDIDO_VRPAGAR_RETORNO,");
		sql.append("  P.PEDIDO_ENVIA_EMAIL AS PEDIDO_ENVIA_EMAIL,");
		sql.append("  P.PEDIDO_EMAIL AS PEDIDO_EMAIL,");
		sql.append("  P.PEDIDO_OBS AS PEDIDO_OBS,");
		sql.append("  P.PEDIDO_RINICIO AS PEDIDO_RINICIO,");
		sql.append("  P.PEDIDO_RTERMINO AS PEDIDO_RTERMINO,");
		sql.append("  P.PEDIDO_DTENVIO AS PEDIDO_DTENVIO,");
		// A row in PEDIDO_STATUS wins over the send date, so a sent order that has a status row
		// reads as S rather than E.
		sql.append("  (CASE ");
		sql.append("    WHEN PS.PEDIDO_NUM IS NOT NULL THEN 'S'");
		sql.append("    WHEN P.PEDIDO_DTENVIO IS NULL THEN 'A'");
		sql.append("    WHEN P.PEDIDO_DTENVIO IS NOT NULL THEN 'E' END");
		sql.append("  ) AS PEDIDO_STATUS_ENVIO,");
		sql.append("  P.PEDIDO_USA_MKP AS PEDIDO_USA_MKP,");
		sql.append("  P.PEDIDO_TOTAL_CUSTO AS PEDIDO_TOTAL_CUSTO,");
		sql.append("  P.PEDIDO_TOTAL_PACK_CUSTO AS PEDIDO_TOTAL_PACK_CUSTO,");
		sql.append("  C.CLIENTE_NOMEFANTASIA AS CLIENTE_NOMEFANTASIA,");
		sql.append("  C.CLIENTE_RAZAOSOCIAL AS CLIENTE_RAZAOSOCIAL,");
		sql.append("  C.TABPRECO_COD AS CLIENTE_TABPRECO_COD,");
		sql.append("  C.CLIENTE_UF AS CLIENTE_UF,");
		sql.append("  C.CATEGORIA_COD AS CATEGORIA_COD");
		sql.append(" FROM PEDIDO P");
		sql.append(" INNER JOIN CLIENTE C ON P.CLIENTE_COD = C.CLIENTE_COD");
		sql.append(" LEFT JOIN TIPOOPERACAO T ON (P.TIPOOPERACAO_COD = T.TIPOOPERACAO_COD)");
		sql.append(" LEFT JOIN CONDICAO CD ON (");
		sql.append("  (P.TABCONDICAO_COD = CD.TABCONDICAO_COD) ");
		sql.append("  AND (P.CONDICAO_COD = CD.CONDICAO_COD)");
		sql.append(") LEFT JOIN PEDIDO_STATUS PS ON P.PEDIDO_NUM = PS.PEDIDO_NUM");
		sql.append(" WHERE (P.VENDEDOR_COD = ?) AND (P.PEDIDO_NUM = ?)");
		// PEDIDO_STATUS is joined by number alone, so grouping collapses any duplicate rows it
		// produces.
		sql.append(" GROUP BY P.PEDIDO_NUM, PEDIDO_STATUS_ENVIO");

		PedidoCursor c = (PedidoCursor) db.rawQueryWithFactory(
				new PedidoCursor.PedidoCursorFactory(), sql.toString(), args, null);
		c.moveToFirst();
		return c;
	}

	public PedidoCursor queryOrders(String customerCode, Date dateMin,
			Date dateMax, PedidoStatus displayMode, int startItem, int count) {
		// Obtém todos os pedidos com um resumo para a pesquisa informada
		String dateminString = "";
		String datemaxString = "";
		if (dateMin != null) {
			dateminString = onLibrary.formatIsoDate(dateMin);
		}
		if (dateMax != null) {
			datemaxString = onLibrary.formatIsoDate(dateMax);
		}
		if (displayMode == null) {
			displayMode = PedidoStatus.Todos;
		}
		StringBuilder sql = new StringBuilder();

		sql.append("SELECT ");
		sql.append("  P.PEDIDO_NUM 					AS _id, ");
		sql.append("  P.PEDIDO_DATA 				AS PEDIDO_DATA, ");
		sql.append("  P.PEDIDO_DTENVIO 				AS PEDIDO_DTENVIO, ");
		sql.append("  P.PEDIDO_VRPAGAR 				AS PEDIDO_VRPAGAR, ");
		sql.append("  P.PEDIDO_VRPAGAR2 			AS PEDIDO_VRPAGAR2, ");
		sql.append("  P.PEDIDO_VRPAGAR_RETORNO 		AS PEDIDO_VRPAGAR_RETORNO, ");
		sql.append("  P.TIPOOPERACAO_COD 			AS TIPOOPERACAO_COD, ");
		sql.append("  TP.TIPOOPERACAO_DESCRICAO 	AS TIPOOPERACAO_DESCRICAO, ");
		sql.append("  P.TABCONDICAO_COD 			AS TABCONDICAO_COD, ");
		sql.append("  P.CONDICAO_COD 				AS CONDICAO_COD,	 ");
		sql.append("  CD.CONDICAO_DESCRICAO			AS CONDICAO_DESCRICAO,	 ");
		sql.append("  P.CLIENTE_COD 		AS CLIENTE_COD, ");
		sql.append("  C.CLIENTE_NOMEFANTASIA 	AS CLIENTE_NOMEFANTASIA, ");
		sql.append("  C.CLIENTE_RAZAOSOCIAL 			AS CLIENTE_RAZAOSOCIAL, ");
		sql.append("  (CASE ");
		sql.append("    WHEN PS.PEDIDO_NUM IS NOT NULL THEN 'S'");
		sql.append("    WHEN P.PEDIDO_DTENVIO IS NULL THEN 'A'");
		sql.append("    WHEN P.PEDIDO_DTENVIO IS NOT NULL THEN 'E' END");
		sql.append("  ) AS PEDIDO_STATUS_ENVIO,");
		sql.append("  P.PEDIDO_USA_MKP");
		sql.append(" FROM PEDIDO P");
		sql.append(" INNER JOIN CLIENTE C ON P.CLIENTE_COD = C.CLIENTE_COD");
		sql.append(" LEFT JOIN TIPOOPERACAO TP ON P.TIPOOPERACAO_COD = TP.TIPOOPERACAO_COD");
		sql.append(" LEFT JOIN CONDICAO CD ON ");
		sql.append("  P.TABCONDICAO_COD = CD.TABCONDICAO_COD");
		sql.append("  AND P.CONDICAO_COD = CD.CONDICAO_COD ");
		sql.append(" LEFT JOIN PEDIDO_STATUS PS ON P.PEDIDO_NUM = PS.PEDIDO_NUM ");

		ArrayList<String> args = new ArrayList<String>();

		boolean hasDateMin = !TextUtils.isEmpty(dateminString);
		boolean hasDateMax = !TextUtils.isEmpty(datemaxString);
		sql.append("WHERE P.PEDIDO_NUM NOT LIKE '%T' ");
		if (hasDateMin || hasDateMax || displayMode != PedidoStatus.Todos) {
			sql.append("AND ");
		}
		if (hasDateMin) {
			sql.append("(DATE(P.PEDIDO_DATA) >= ?) ");
			args.add(dateminString);

			if (hasDateMax || displayMode != PedidoStatus.Todos) {
				sql.append("AND ");
			}
		}
		if (hasDateMax) {
			sql.append("(DATE(P.PEDIDO_DATA) <= ?) ");
			args.add(datemaxString);

			if (displayMode != PedidoStatus.Todos) {
				sql.append("AND ");
			}
		}

		switch (displayMode) {
		case NaoEnviado:
			sql.append("(P.PEDIDO_DTENVIO IS NULL) ");
			break;
		case Enviado:
			sql.append("(P.PEDIDO_DTENVIO IS NOT NULL) ");
			break;
		case Status:
			sql.append("(PEDIDO_STATUS_ENVIO = 'S') ");
			break;
		default:
			break;
		}

		// Caso seja preenchido, retorna somente pedidos deste cliente
		if (!TextUtils.isEmpty(customerCode)) {
			// Always joined with AND, because the WHERE clause already holds the temporary-order
			// filter.
			sql.append("AND P.CLIENTE_COD = ? ");
			args.add(customerCode);
		}

		// LIMIT takes the offset first, so startItem 20 and count 10 return the 21st to the 30th
		// orders.
		sql.append("GROUP BY P.PEDIDO_NUM, PEDIDO_STATUS_ENVIO ORDER BY P.PEDIDO_NUM DESC LIMIT ?,?");

		args.add(Integer.toString(startItem));
		args.add(Integer.toString(count));

		String[] args2 = args.toArray(new String[args.size()]);

		PedidoCursor c = (PedidoCursor) AppDatabase.getReadableDatabase()
				.rawQueryWithFactory(new PedidoCursor.PedidoCursorFactory(),
						sql.toString(), args2, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * The header event carries payValue as revenue; each item event carries its subtotal as price
	 * and its quantity cut to a whole number, so 2.5 becomes 2.
	 */
	private void trackTransaction() {
		// Envia a transação do pedido e seus itens ao rastreador da aplicação
		String transactionId = Long.toString((new Date()).getTime());
		// transactionId, the current time in milliseconds, goes to the header object and to every item
		// object, so all of them carry the same value.
		lib.analytics.core.api.tracking.AnalyticsTracker tracker = onMobileApplication.tracker;

		lib.analytics.core.api.tracking.TransactionBuilder transaction = new lib.analytics.core.api.tracking.TransactionBuilder();
		transaction.setTransactionId(transactionId);
		transaction.setAffiliation("");
		transaction.setRevenue(payValue);
		transaction.setTax(0.0d);
		transaction.setShipping(0.0d);
		transaction.setCurrencyCode("BRL");
		tracker.send(transaction.build());

		for (PedidoItem item : items) {
			lib.analytics.core.api.tracking.ItemBuilder entity = new lib.analytics.core.api.tracking.ItemBuilder();
			entity.setTransactionId(transactionId);
			entity.setName("Produto " + item.getNumItemText());
			entity.setSku(item.getProdutoCod());
			entity.setCategory("");
			entity.setPrice(onLibrary.parseFloat(item.getSubtotalText()));
			entity.setQuantity((long) onLibrary.parseLocalizedFloat(item.getQtdeText(),
					settings.produtoQtdeDec));
			entity.setCurrencyCode("BRL");
			tracker.send(entity.build());
		}
	}

	/**
	 * Loads every unsent, non-temporary order of every seller into this same instance, in date
	 * order, and writes the header, item, observation, exchange and bonus records to five
	 * Windows-1252 files with CRLF line endings. The order being edited is replaced along the way
	 * and cleared by reset at the end. Only after every file is closed are the orders marked as
	 * sent; any failure returns false and leaves them unsent, although the files may already hold
	 * some records.
	 */
	public boolean exportOrders(String exportFileName, String exportFileNameItems,
			String exportFileNameObs, String exportFileNameTroca,
			String exportFileNameBrinde) {
		// Grava a exportação dos pedidos não enviados em arquivos, carregando
		// cada pedido neste mesmo objeto
		BufferedWriter exportWriter = null, exportItemsWriter = null, exportObsWriter = null,
				exportTrocaWriter = null, exportBrindeWriter = null;
		Cursor c = null;
		try {
			// One timestamp serves as the export time in every header record and as the send date
			// stored afterwards.
			Date startDate = new Date();
			exportWriter = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(exportFileName),
							"WINDOWS-1252"));
			exportItemsWriter = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(
							exportFileNameItems), "WINDOWS-1252"));
			exportObsWriter = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(
							exportFileNameObs), "WINDOWS-1252"));
			exportTrocaWriter = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(
							exportFileNameTroca), "WINDOWS-1252"));
			exportBrindeWriter = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(
							exportFileNameBrinde), "WINDOWS-1252"));

			// Realiza a consulta para obter todos os pedidos não enviados
			SQLiteDatabase db = AppDatabase.getReadableDatabase();
			c = db
					.rawQuery(
							"SELECT PEDIDO_NUM FROM PEDIDO WHERE PEDIDO_NUM NOT LIKE '%T' AND PEDIDO_DTENVIO IS NULL ORDER BY PEDIDO_DATA",
							null);
			// The cursor starts before the first row, so moveToNext visits every order.
			while (c.moveToNext()) {
				// Obtém o pedido informado (Pedido é um singleton, então os
				// dados podem ser recuperados direto dele)
				loadOrder(c.getString(0));

				// Informa a data de exportação deste pedido
				exportTime = startDate;

				// toString includes exportTime, which was set just above, so each record carries
				// the export timestamp.
				exportWriter.write(this.toString() + "\r\n");
				exportWriter.flush();

				for (int i = 0; i < items.size(); i++) {
					exportItemsWriter.write(items.get(i).toString() + "\r\n");
					exportItemsWriter.flush();
				}
				for (int i = 0; i < observations.size(); i++) {
					exportObsWriter.write(observations.get(i).toString()
							+ "\r\n");
					exportObsWriter.flush();
				}
				for (int i = 0; i < exchanges.size(); i++) {
					exportTrocaWriter
							.write(exchanges.get(i).toString() + "\r\n");
					exportTrocaWriter.flush();
				}
				for (int i = 0; i < bonuses.size(); i++) {
					exportBrindeWriter
							.write(bonuses.get(i).toString() + "\r\n");
					exportBrindeWriter.flush();
				}
			}

			c.close();

			// Reseta o pedido atual. Um novo pedido deverá ser criado
			reset();

			// The writers are closed before the send date is recorded, so orders are marked only
			// once the files are complete; the closeQuietly calls in finally cover the failure
			// paths.
			exportWriter.close();
			exportItemsWriter.close();
			exportObsWriter.close();
			exportTrocaWriter.close();
			exportBrindeWriter.close();

			// Atualiza a data de envio de todos os pedidos não enviados para
			// esta data
			db.execSQL(
					"UPDATE PEDIDO SET PEDIDO_DTENVIO = ? WHERE PEDIDO_DTENVIO IS NULL AND PEDIDO_NUM NOT LIKE '%T'",
					new String[] { onLibrary.formatDateTime(startDate) });

			// Every non-temporary order still without a send date gets the same start timestamp.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			onLibrary.closeQuietly(exportWriter);
			onLibrary.closeQuietly(exportItemsWriter);
			onLibrary.closeQuietly(exportObsWriter);
			onLibrary.closeQuietly(exportTrocaWriter);
			onLibrary.closeQuietly(exportBrindeWriter);
			onLibrary.closeQuietly(c);
		}
	}

	/**
	 * Looks each item up in the given price table with the current factor, freight formula and
	 * state, and returns "code - description" for each one that is missing. An order whose
	 * products are all present gives an empty array.
	 */
	public String[] getMissingProducts(String tabpreco) {
		// Retorna um array contendo os produtos que estão relacionados a este
		// pedido, porém inexistentes na tabela de preço informada. Como
		// resultado, retorna uma lista da forma CODIGO - DESCRICAO
		ArrayList<String> result = new ArrayList<String>();
		Produto prod = null;
		for (int i = 0; i < items.size(); i++) {
			PedidoItem item = items.get(i);
			if (prod == null) {
				prod = new Produto();
			}
			SQLiteCursor c = prod.loadProduto(tabpreco, item.getProdutoCod(),
					conditionFactor, freightFormula, state);
			if (c.getCount() == 0) {
				result.add(String.format("%s - %s", item.getProdutoCod(),
						item.getProdutoDescricao()));
			}
			c.close();
		}
		return result.toArray(new String[result.size()]);
	}

	// Relança a exceção sem precisar declará-la
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * The typed getters find their columns by alias with getColumnIndexOrThrow, so they work only
	 * when the query selected that alias; queryOrder selects all of them, queryOrders only some.
	 */
	public static class PedidoCursor extends SQLiteCursor {

		/**
		 * Handed to rawQueryWithFactory so the query returns a PedidoCursor, which is what the
		 * casts in queryOrder and queryOrders rely on.
		 */
		private static class PedidoCursorFactory implements
				SQLiteDatabase.CursorFactory {
			@Override
			public SQLiteCursor newCursor(SQLiteDatabase db,
					SQLiteCursorDriver masterQuery, String editTable,
					SQLiteQuery query) {
				return new PedidoCursor(db, masterQuery, editTable, query);
			}
		}

		public PedidoCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
				String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		public String getVendedorCod() {
			return getString(getColumnIndexOrThrow("VENDEDOR_COD"));
		}

		/**
		 * The order number is read from the _id alias, the column name Android cursor adapters
		 * expect.
		 */
		public String getOrderNumber() {
			return getString(getColumnIndexOrThrow("_id"));
		}

		public String getOperationCode() {
			return getString(getColumnIndexOrThrow("TIPOOPERACAO_COD"));
		}

		public String getOperationDescription() {
			return getString(getColumnIndexOrThrow("TIPOOPERACAO_DESCRICAO"));
		}

		/**
		 * Flag columns hold "1" for true; any other text reads as false.
		 */
		public boolean isRnActive() {
			return getString(getColumnIndexOrThrow("TIPOOPERACAO_RN"))
					.equalsIgnoreCase("1");
		}

		public boolean isObservationRequired() {
			return getString(getColumnIndexOrThrow("TIPOOPERACAO_OBS_PEDIDO"))
					.equalsIgnoreCase("1");
		}

		public String getCustomerOrderNumber() {
			return getString(getColumnIndexOrThrow("PEDIDO_NUMPEDCLI"));
		}

		public String getCustomerCode() {
			return getString(getColumnIndexOrThrow("CLIENTE_COD"));
		}

		public String getCustomerTradeName() {
			return getString(getColumnIndexOrThrow("CLIENTE_NOMEFANTASIA"));
		}

		public String getCustomerCompanyName() {
			return getString(getColumnIndexOrThrow("CLIENTE_RAZAOSOCIAL"));
		}

		public String getCustomerPriceTableCode() {
			return getString(getColumnIndexOrThrow("CLIENTE_TABPRECO_COD"));
		}

		public UF getCustomerState() {
			return UF.fromValue(getString(getColumnIndexOrThrow("CLIENTE_UF")));
		}

		public String getPriceTableCode() {
			return getString(getColumnIndexOrThrow("TABPRECO_COD"));
		}

		public String getConditionTableCode() {
			return getString(getColumnIndexOrThrow("TABCONDICAO_COD"));
		}

		public String getConditionCode() {
			return getString(getColumnIndexOrThrow("CONDICAO_COD"));
		}

		public String getConditionDescription() {
			return getString(getColumnIndexOrThrow("CONDICAO_DESCRICAO"));
		}

		public float getConditionFactor() {
			return getFloat(getColumnIndexOrThrow("CONDICAO_FATOR"));
		}

		public float getConditionMinUnits() {
			return getFloat(getColumnIndexOrThrow("CONDICAO_RN_MIN_UE"));
		}
		
		public float getConditionMinValue() {
			return getFloat(getColumnIndexOrThrow("CONDICAO_RN_MIN_VR"));
		}
		
		public String getCategoryCode() {
			return getString(getColumnIndexOrThrow("CATEGORIA_COD"));
		}

		public PedidoMinimo getMinimumOrderMode() {
			return PedidoMinimo.fromValue(
					getString(getColumnIndexOrThrow("CONDICAO_RN_MIN_MODO")));
		}

		public String getDiscountTableCode() {
			return getString(getColumnIndexOrThrow("TABDESCONTO_COD"));
		}

		public float getDiscountMinUnits() {
			return getFloat(getColumnIndexOrThrow("TABDESCONTO_MIN_UE"));
		}

		public float getDiscountMinValue() {
			return getFloat(getColumnIndexOrThrow("TABDESCONTO_MIN_VR"));
		}

		public float getTableDiscount() {
			return getFloat(getColumnIndexOrThrow("TABDESCONTO_DESCONTO"));
		}

		public Desconto getTableDiscountType() {
			return Desconto.fromValue(getString(getColumnIndexOrThrow("TABDESCONTO_TIPO")));
		}

		public Distribuido getDiscountDistribution() {
			return Distribuido.fromValue(getString(getColumnIndexOrThrow("TABDESCONTO_DISTRIBUIDO")));
		}

		public String getAddressBilling() {
			return getString(getColumnIndexOrThrow("ENDERECO_COBRANCA"));
		}

		public String getAddressDelivery() {
			return getString(getColumnIndexOrThrow("ENDERECO_ENTREGA"));
		}

		/**
		 * Dates are stored in SQLite format, converted to the app's text format and then parsed
		 * into a Date.
		 */
		public Date getCreationDate() {
			return onLibrary.parseDate(
					onLibrary.convertDate(getString(getColumnIndexOrThrow("PEDIDO_DATA")),
							DateConversion.SQLiteToDateTime), DateFormatTo.DateTime);
		}

		public Date getDeliveryDate() {
			return onLibrary.parseDate(
					onLibrary.convertDate(getString(getColumnIndexOrThrow("PEDIDO_DATA_ENTREGA")),
							DateConversion.SQLiteToDate), DateFormatTo.Date);
		}

		public boolean isUrgent() {
			return getString(getColumnIndexOrThrow("PEDIDO_URGENTE"))
					.equalsIgnoreCase("1");
		}

		public Frete getFreightType() {
			return Frete.fromValue(getString(getColumnIndexOrThrow("PEDIDO_TIPOFRETE")));
		}

		public float getTotalUnits() {
			return getFloat(getColumnIndexOrThrow("PEDIDO_TOTAL_UE"));
		}

		public float getMinimumValue() {
			return getFloat(getColumnIndexOrThrow("PEDIDO_VRMINIMO"));
		}

		public float getBaseValue() {
			return getFloat(getColumnIndexOrThrow("PEDIDO_VRBASE"));
		}

		public float getBaseValue2() {
			return getFloat(getColumnIndexOrThrow("PEDIDO_VRBASE2"));
		}

		public float getItemsValue() {
			return getFloat(getColumnIndexOrThrow("PEDIDO_VRITENS"));
		}

		public float getItemsValue2() {
			return getFloat(getColumnIndexOrThrow("PEDIDO_VRITENS2"));
		}

		public Desconto getOrderDiscountType() {
			return Desconto.fromValue(getString(getColumnIndexOrThrow("PEDIDO_TIPODESCONTO")));
		}

		public float getDiscount() {
			return getFloat(getColumnIndexOrThrow("PEDIDO_DESCONTO"));
		}

		public float getPayValue() {
			return getFloat(getColumnIndexOrThrow("PEDIDO_VRPAGAR"));
		}

		public float getPayValue2() {
			return getFloat(getColumnIndexOrThrow("PEDIDO_VRPAGAR2"));
		}

		public float getPayValueReturn() {
			return getFloat(getColumnIndexOrThrow("PEDIDO_VRPAGAR_RETORNO"));
		}

		public boolean isSendEmail() {
			return getString(getColumnIndexOrThrow("PEDIDO_ENVIA_EMAIL"))
					.equalsIgnoreCase("1");
		}

		public String getEmail() {
			return getString(getColumnIndexOrThrow("PEDIDO_EMAIL"));
		}

		public String getNotes() {
			return getString(getColumnIndexOrThrow("PEDIDO_OBS"));
		}

		public Date getStartDate() {
			return onLibrary.parseDate( 
					onLibrary.convertDate(getString(getColumnIndexOrThrow("PEDIDO_RINICIO")),
							DateConversion.SQLiteToDateTime), DateFormatTo.DateTime);
		}

		public Date getEndDate() {
			return onLibrary.parseDate(
					onLibrary.convertDate(getString(getColumnIndexOrThrow("PEDIDO_RTERMINO")),
							DateConversion.SQLiteToDateTime), DateFormatTo.DateTime);
		}

		/**
		 * The usaMarkup flag uses "S" rather than "1", matching what persist writes.
		 */
		public boolean isUsaMarkup() {
			return getString(getColumnIndexOrThrow("PEDIDO_USA_MKP"))
					.equalsIgnoreCase("S");
		}

		public PedidoStatus getStatus() {
			return PedidoStatus.fromValue(getString(getColumnIndexOrThrow("PEDIDO_STATUS_ENVIO")));
		}

		public String getSentDateText() {
			return onLibrary.convertDate(getString(getColumnIndexOrThrow("PEDIDO_DTENVIO")),
							DateConversion.SQLiteToDateTime);
		}

		public float getTotalCost() {
			return getFloat(getColumnIndexOrThrow("PEDIDO_TOTAL_CUSTO"));
		}

		public float getTotalPackCost() {
			return getFloat(getColumnIndexOrThrow("PEDIDO_TOTAL_PACK_CUSTO"));
		}
	}
}
