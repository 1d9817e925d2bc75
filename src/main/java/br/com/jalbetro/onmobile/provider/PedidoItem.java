/*
 * Models one line of a sales order: a product with a loose quantity and a pack quantity, each with
 * its own limit, reference, alternate and return prices, and keeps prices, discount, subtotals and
 * UE totals consistent as the user edits them. Text setters parse input and check it against
 * quota, price-range, discount and markup rules taken from prefs and the current Pedido. A value
 * that passes is applied through the private apply and update methods. A value that fails is
 * handed to RestrictionManager as a Restricao, and the callback then applies the value, clamps it
 * or drops it. Applied changes end in recalculateTotals and notifyChange, which calls the
 * RefreshListener unless notifications are switched off. Items are filled from a product query or
 * restored from a stored-item cursor, and toString writes them out as a fixed-width record.
 */
package br.com.jalbetro.onmobile.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.prefs.Parametros.Cota;
import br.com.jalbetro.onmobile.prefs.Parametros.FreteFormula;
import br.com.jalbetro.onmobile.prefs.Parametros.PrecoQuantidadeFiltro;
import br.com.jalbetro.onmobile.prefs.Parametros.Semaforo;
import br.com.jalbetro.onmobile.prefs.Parametros.UF;
import br.com.jalbetro.onmobile.provider.Produto.ProdutoEmbalagem;
import br.com.jalbetro.onmobile.provider.Produto.ProdutoStatus;
import br.com.jalbetro.onmobile.security.OnRetornoListener;
import br.com.jalbetro.onmobile.security.Restricao;
import br.com.jalbetro.onmobile.security.Restricao.CodigoRestricao;
import br.com.jalbetro.onmobile.security.RestrictionManager;
import br.com.jalbetro.onmobile.ui.widget.MessageListener;
import br.com.jalbetro.onmobile.ui.widget.RefreshListener;
import br.com.jalbetro.onmobile.util.onLibrary;
import br.com.jalbetro.onmobile.util.onLibrary.DateConversion;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable with context, prefs, listeners and the order reference marked transient; readObject
 * rebuilds the services, but both listeners must be set again after deserialization.
 */
public class PedidoItem implements Cloneable, Serializable {
	private static final long serialVersionUID = 5950471703304300624L;

	private String pedidoNum = "";
	private String produtoCod = "";
	private String vendedorCod = "";
	private ProdutoStatus produtoStatus = ProdutoStatus.Ativo;
	private String produtoObs = "";
	/**
	 * Per-unit UE of the loose quantity; produtoPackUE is the same for one pack, and
	 * produtoUETotal combines both scaled by qtde and packQtde.
	 */
	private float produtoUE = 0;
	private float produtoPackUE = 0;
	private float produtoUETotal = 0;
	private float tabPrecoFrete = 0;
	private int numItem = 0;
	/**
	 * Loose quantity, starting at 1; loadProdutoFromDb passes it to applyQtde when the product has
	 * no sales packaging, so a freshly loaded item begins with one unit.
	 */
	private float qtde = 1;
	/**
	 * Remaining quota for this product, filled only by loadProdutoFromDb from calcularSaldoCota;
	 * the quantity setters compare new quantities against it when quotas are on.
	 */
	private float qtdeDisponivel = 0;
	/**
	 * vrUnitMin and vrUnitMax bound vrUnit when the order's isRnActive is true; the pack fields
	 * below mirror them for vrPackUnit.
	 */
	private float vrUnitMin = 0;
	private float vrUnitMax = 0;
	private float vrUnitBase = 0;
	private float vrUnitBase2 = 0;
	/**
	 * Reference price: discounts are measured against vrUnitOri (and vrUnitOri2 for the alternate
	 * price), and a bypassed out-of-range price falls back to it.
	 */
	private float vrUnitOri = 0;
	private float vrUnitOri2 = 0;
	private float vrUnit = 0;
	/**
	 * Alternate price shown next to vrUnit; with produtoVrAltCalc it follows vrUnitOri2 scaled by
	 * the same discount, otherwise it is reset to vrUnitOri2.
	 */
	private float vrUnit2 = 0;
	/**
	 * Discount percentage relative to the reference prices, e.g. 10 for a price 10% below;
	 * applyVrUnit and applyVrPackUnit derive it from prices, applyDesconto imposes it on prices.
	 */
	private float desconto = 0;
	/**
	 * vrUnitRetorno is vrUnit plus vrRetorno weighted by idxRetorno; vrMaxRetorno caps vrRetorno
	 * when the order's rules are active.
	 */
	private float vrUnitRetorno = 0;
	private float vrRetorno = 0;
	private float vrMaxRetorno = 0;
	private float idxRetorno = 0;

	/**
	 * Units in one pack; applyQtde uses it to turn loose units into packs and the pack-quantity
	 * setter uses it to express packs in units for the quota check. Zero disables conversion.
	 */
	private int produtoPackQtde = 0;
	private float tabPrecoPackFrete = 0;
	/**
	 * Whole packs ordered; kept as an int, so pack prices multiply it directly without quantity
	 * rounding.
	 */
	private int packQtde = 0;
	private float vrPackUnitMin = 0;
	private float vrPackUnitMax = 0;
	private float vrPackUnitBase = 0;
	private float vrPackUnitBase2 = 0;
	private float vrPackUnitOri = 0;
	private float vrPackUnitOri2 = 0;
	private float vrPackUnit = 0;
	private float vrPackUnit2 = 0;
	private float vrPackUnitRetorno = 0;
	private float vrPackRetorno = 0;
	private float vrPackMaxRetorno = 0;
	private float packIdxRetorno = 0;

	/**
	 * Written by recalculateTotals: subtotal from main prices, subtotal2 from alternate prices,
	 * subtotalRetorno from return prices.
	 */
	private float subtotal = 0;
	private float subtotal2 = 0;
	private float subtotalRetorno = 0;
	private String produtoDescricao = "";
	private String produtoUnidade = "";
	private String produtoPackUnidade = "";
	/**
	 * Default quantity applied on load when produtoEmbalagemVenda is anything other than
	 * Desativado.
	 */
	private float produtoEmbalagem = 1;
	private ProdutoEmbalagem produtoEmbalagemVenda = ProdutoEmbalagem.Desativado;
	private boolean produtoST = false;
	private boolean usaMarkup = false;
	/**
	 * vrCusto and vrPackCusto come from the price table; the UnitCusto fields are the final unit
	 * costs behind getCustoTotal, getCustoPackTotal, getSemaforo and the margin text.
	 */
	private float vrCusto = 0;
	private float vrPackCusto = 0;
	private float vrUnitCusto = 0;
	private float vrPackUnitCusto = 0;

	/**
	 * When false, lowering vrUnit or changing the discount is cancelled unless bypass is set.
	 */
	private boolean tabPrecoAceitaDesconto = false;

	/**
	 * Lets a caller make several changes without a refresh per change; notifyChange checks it
	 * before calling the listener.
	 */
	private boolean notifyChanges = true;

	private transient Context context;
	private transient AppPreferences prefs;
	private transient RefreshListener refreshListener;
	private transient MessageListener alertView;
	/**
	 * Order captured when the item is built or deserialized; the rule checks read isRnActive and
	 * isUsaMarkup from it, while checkLastOrderQuantity and loadLastOrderValues call
	 * Pedido.getCurrent() again.
	 */
	private transient Pedido pedido;

	/**
	 * Binds context, prefs and whatever Pedido.getCurrent() returns at this moment; the item keeps
	 * that order reference afterwards.
	 */
	public PedidoItem() {
		initServices();
	}

	/**
	 * Prices are rounded to produtoValorDec and qtde to produtoQtdeDec before multiplying, so
	 * totals follow the displayed values; packQtde is integral and not rounded. With vrUnit 2.5,
	 * qtde 4, vrPackUnit 25 and packQtde 2, subtotal is 10 + 50 = 60.
	 */
	private void recalculateTotals() {
		produtoUETotal = produtoUE * qtde + produtoPackUE * packQtde;

		subtotal = (onLibrary.roundFloat(vrUnit, prefs.produtoValorDec) * onLibrary.roundFloat(qtde, prefs.produtoQtdeDec)) + (onLibrary.roundFloat(vrPackUnit, prefs.produtoValorDec) * packQtde);
		subtotal2 = (onLibrary.roundFloat(vrUnit2, prefs.produtoValorDec) * onLibrary.roundFloat(qtde, prefs.produtoQtdeDec)) + (onLibrary.roundFloat(vrPackUnit2, prefs.produtoValorDec) * packQtde);
		subtotalRetorno = (onLibrary.roundFloat(vrUnitRetorno, prefs.produtoValorDec) * onLibrary.roundFloat(qtde, prefs.produtoQtdeDec)) + (onLibrary.roundFloat(vrPackUnitRetorno, prefs.produtoValorDec) * packQtde);
	}

	/**
	 * Called from the constructor and from readObject, because these references are transient and
	 * default serialization leaves them null.
	 */
	private void initServices() {
		context = onLibrary.getContext();
		prefs = AppPreferences.getInstance();
		pedido = Pedido.getCurrent();
	}

	/**
	 * Fires only when notifications are on and a listener is set; nothing is queued while they are
	 * off.
	 */
	private void notifyChange() {
		if (notifyChanges && refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	/**
	 * Warns when the quantity exceeds the last invoiced quantity for the same seller, customer,
	 * operation and product times produtoAlertarQtdeFator. With 10 last served and a factor of
	 * 1.5, qtdeMax is 15, so 20 warns and 15 does not.
	 */
	private void checkLastOrderQuantity() {
		if (!prefs.produtoAlertarQtde) {
			return;
		}

		Pedido pedido = Pedido.getCurrent();
		String[] selectionArgs = { pedido.getVendedorCod(), pedido.getCustomerCode(), pedido.getOperationCode(), produtoCod };
		float alertarQtdePercent = prefs.produtoAlertarQtdeFator;
		float qtdeAtendida = 0;
		float qtdeMax = 0;
		String ultimoPedido = context.getString(R.string.sem_pedidos);
		final SQLiteDatabase db = AppDatabase.getReadableDatabase();
		// Rows come newest first by date and then invoice number, and only the first row is read.
		final Cursor cursor = db.rawQuery("SELECT NF_IT.NFIT_QTDEATD, NF.NF_DATA FROM NF INNER JOIN NF_IT ON NF.NF_NUM = NF_IT.NF_NUM WHERE (NF.VENDEDOR_COD = ?) AND (NF.CLIENTE_COD = ?) AND (NF.TIPOOPERACAO_COD = ?) AND (NF_IT.PRODUTO_COD = ?) ORDER BY NF.NF_DATA DESC, NF.NF_NUM DESC", selectionArgs);
		if (cursor.moveToFirst()) {
			qtdeAtendida = cursor.getFloat(cursor.getColumnIndexOrThrow("NFIT_QTDEATD"));
			String data = cursor.getString(cursor.getColumnIndexOrThrow("NF_DATA"));
			if (data != null) {
				ultimoPedido = onLibrary.convertDate(data, DateConversion.SQLiteToDate);
			}
			qtdeMax = qtdeAtendida * alertarQtdePercent;
		}
		cursor.close();
		// With no invoice rows, qtdeMax stays 0 and the message carries the no-orders text, so any
		// positive quantity warns.
		if (qtde > qtdeMax) {
			showAlert(context.getString(R.string.quantidade), context.getString(R.string.quantidade_digitada_maior_ultimo_pedido, ultimoPedido, qtdeAtendida, qtde, qtdeMax));
		}
	}

	/**
	 * Rebuilds the transient services after default field reading; refreshListener and alertView
	 * stay null, so refreshes and alerts are silent until they are set again.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		initServices();
	}

	public float getTabPrecoFrete() {
		return tabPrecoFrete;
	}

	public float getTabPrecoPackFrete() {
		return tabPrecoPackFrete;
	}

	public String getVendedorCod() {
		return vendedorCod;
	}

	public float getVrCusto() {
		return vrCusto;
	}

	protected float getVrMaxRetorno() {
		return vrMaxRetorno;
	}

	public float getVrPackCusto() {
		return vrPackCusto;
	}

	protected float getVrPackMaxRetorno() {
		return vrPackMaxRetorno;
	}

	/**
	 * The Text getters format their value with produtoValorDec decimals for display.
	 */
	public String getVrPackRetornoText() {
		return onLibrary.formatFloat(vrPackRetorno, prefs.produtoValorDec);
	}

	public String getVrPackUnitText() {
		return onLibrary.formatFloat(vrPackUnit, prefs.produtoValorDec);
	}

	public String getVrPackUnit2Text() {
		return onLibrary.formatFloat(vrPackUnit2, prefs.produtoValorDec);
	}

	public float getVrPackUnitBase() {
		return vrPackUnitBase;
	}

	public float getVrPackUnitBase2() {
		return vrPackUnitBase2;
	}

	public float getVrPackUnitCusto() {
		return vrPackUnitCusto;
	}

	public float getVrPackUnitMax() {
		return vrPackUnitMax;
	}

	public float getVrPackUnitMin() {
		return vrPackUnitMin;
	}

	public String getVrPackUnitOriText() {
		return onLibrary.formatFloat(vrPackUnitOri, prefs.produtoValorDec);
	}

	public String getVrPackUnitOri2Text() {
		return onLibrary.formatFloat(vrPackUnitOri2, prefs.produtoValorDec);
	}

	public String getVrPackUnitRetornoText() {
		return onLibrary.formatFloat(vrPackUnitRetorno, prefs.produtoValorDec);
	}

	public String getVrRetornoText() {
		return onLibrary.formatFloat(vrRetorno, prefs.produtoValorDec);
	}

	public String getVrUnitText() {
		return onLibrary.formatFloat(vrUnit, prefs.produtoValorDec);
	}

	public String getVrUnit2Text() {
		return onLibrary.formatFloat(vrUnit2, prefs.produtoValorDec);
	}

	public float getVrUnitBase() {
		return vrUnitBase;
	}

	public float getVrUnitBase2() {
		return vrUnitBase2;
	}

	public float getVrUnitCusto() {
		return vrUnitCusto;
	}

	public float getVrUnitMax() {
		return vrUnitMax;
	}

	public float getVrUnitMin() {
		return vrUnitMin;
	}

	public String getVrUnitOriText() {
		return onLibrary.formatFloat(vrUnitOri, prefs.produtoValorDec);
	}

	public String getVrUnitOri2Text() {
		return onLibrary.formatFloat(vrUnitOri2, prefs.produtoValorDec);
	}

	public String getVrUnitRetornoText() {
		return onLibrary.formatFloat(vrUnitRetorno, prefs.produtoValorDec);
	}

	/**
	 * Shallow copy from Object.clone: primitive and String fields are copied, while context,
	 * prefs, pedido and both listeners are shared with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean hasPackReturnLimit() {
		return vrPackMaxRetorno > 0;
	}

	public boolean isProdutoST() {
		return produtoST;
	}

	public boolean hasReturnLimit() {
		return vrMaxRetorno > 0;
	}

	public String getPackQtdeText() {
		return Integer.toString(packQtde);
	}

	/**
	 * Checks only prices not taken from the table (the matching Tabela pref is false) and reports
	 * just the first zero one, in the order main, alternate, pack, pack alternate; the alternate
	 * labels come from prefs.
	 */
	public boolean validateRequiredFields() {
		if (!prefs.produtoVrTabela && vrUnit == 0) {
			showAlert(context.getString(R.string.atencao), context.getString(R.string.necessario_preencher_campo, context.getString(R.string.vr_venda)));
			return false;
		} else if (!prefs.produtoVrAltTabela && vrUnit2 == 0) {
			showAlert(context.getString(R.string.atencao), context.getString(R.string.necessario_preencher_campo, prefs.produtoVrAltDesc));
			return false;
		} else if (!prefs.produtoPackVrTabela && vrPackUnit == 0) {
			showAlert(context.getString(R.string.atencao), context.getString(R.string.necessario_preencher_campo, context.getString(R.string.vr_pack)));
			return false;
		} else if (!prefs.produtoPackVrAltTabela && vrPackUnit2 == 0) {
			showAlert(context.getString(R.string.atencao), context.getString(R.string.necessario_preencher_campo, prefs.produtoPackVrAltDesc));
			return false;
		}
		return true;
	}

	public String getPedidoNum() {
		return pedidoNum;
	}

	public String getProdutoCod() {
		return produtoCod;
	}

	/**
	 * The protected limit, reference and base setters compare the raw argument with the stored
	 * rounded value and notify only on a difference; they recalculate neither totals nor discount.
	 */
	protected void setVrUnitMax(float vrUnitMax) {
		if (this.vrUnitMax != vrUnitMax) {
			this.vrUnitMax = onLibrary.roundFloat(vrUnitMax, prefs.produtoValorDec);
			notifyChange();
		}
	}

	protected void setVrUnitMin(float vrUnitMin) {
		if (this.vrUnitMin != vrUnitMin) {
			this.vrUnitMin = onLibrary.roundFloat(vrUnitMin, prefs.produtoValorDec);
			notifyChange();
		}
	}

	protected void setVrUnitOri(float vrUnitOri) {
		if (this.vrUnitOri != vrUnitOri) {
			this.vrUnitOri = onLibrary.roundFloat(vrUnitOri, prefs.produtoValorDec);
			notifyChange();
		}
	}

	public int getProdutoPackQtde() {
		return produtoPackQtde;
	}

	public float getProdutoPackUE() {
		return produtoPackUE;
	}

	public ProdutoStatus getProdutoStatus() {
		return produtoStatus;
	}

	public float getProdutoUE() {
		return produtoUE;
	}

	public float getProdutoUETotal() {
		return produtoUETotal;
	}

	public String getProdutoUnidade() {
		return produtoUnidade;
	}

	public String getQtdeText() {
		return onLibrary.formatFloat(qtde, prefs.produtoQtdeDec);
	}

	/**
	 * Vermelho when the subtotal is below total cost, Amarelo when the markup over cost is under
	 * the seller minimum from SalesRepQuota, otherwise Verde. The subtotal is parsed back from its
	 * text so the displayed rounding is used. Subtotal 120, cost 100 and minimum 25 give markup
	 * 20, so Amarelo.
	 */
	public Parametros.Semaforo getSemaforo() {
		float subtotal = onLibrary.parseLocalizedFloat(getSubtotalText(), prefs.produtoValorDec);
		float custoTotal = getCustoTotal() + getCustoPackTotal();
		float markupPraticado = (subtotal / custoTotal - 1) * 100;
		float markupMinimo = SalesRepQuota.getVendorMinMarkup();
		Parametros.Semaforo semaforo;
		if (subtotal < custoTotal) {
			semaforo = Parametros.Semaforo.Vermelho;
		} else if (markupPraticado < markupMinimo) {
			semaforo = Parametros.Semaforo.Amarelo;
		} else {
			semaforo = Parametros.Semaforo.Verde;
		}
		return semaforo;
	}

	/**
	 * Registro de largura fixa com todos os campos do item
	 * @return String com o registro
	 */
	@Override
	public String toString() {
		// Numbers are scaled to integers (prices by 1000, UE by 1000000, freight and return
		// indices by 100000, subtotals and costs by 100) and left-padded with zeros to fixed
		// widths; the status token is appended as is.
		StringBuilder buf = new StringBuilder();
		buf.append(onLibrary.padRight(vendedorCod, 14, ' '));
		buf.append(onLibrary.padRight(pedidoNum, 10, ' '));
		buf.append(onLibrary.padRight(produtoCod, 15, ' '));
		buf.append(produtoStatus.toString());
		// For produtoUE 0.25 the scaled value 250000 is padded to twelve digits, giving
		// 000000250000.
		buf.append(onLibrary.padLeft(String.format("%.0f", produtoUE * 1000000), 12, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", tabPrecoFrete * 100000), 10, '0'));
		buf.append(onLibrary.padLeft(Integer.toString(numItem), 3, '0'));
		// A quantity of 2.5 is written as 2500, padded to 00002500.
		buf.append(onLibrary.padLeft(String.format("%.0f", qtde * 1000), 8, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrUnitMin * 1000), 9, '0'));
		// A maximum above 99999 would need more than nine digits once scaled by 1000, so it is
		// written as nine nines instead.
		buf.append(vrUnitMax > 99999 ? "999999999" : onLibrary.padLeft(String.format("%.0f", vrUnitMax * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrUnitBase * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrUnitBase2 * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrUnitOri * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrUnitOri2 * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrUnit * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrUnit2 * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", desconto * 1000), 8, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrUnitRetorno * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrRetorno * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrMaxRetorno * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", idxRetorno * 100000), 6, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", produtoPackUE * 1000000), 12, '0'));
		buf.append(onLibrary.padLeft(Integer.toString(produtoPackQtde), 5, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", tabPrecoPackFrete * 100000), 10, '0'));
		// packQtde is cast to float so it can use the same %.0f format as the loose quantity.
		buf.append(onLibrary.padLeft(String.format("%.0f", (float) (packQtde * 1000)), 8, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrPackUnitMin * 1000), 9, '0'));
		buf.append(vrPackUnitMax > 99999 ? "999999999" : onLibrary.padLeft(String.format("%.0f", vrPackUnitMax * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrPackUnitBase * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrPackUnitBase2 * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrPackUnitOri * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrPackUnitOri2 * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrPackUnit * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrPackUnit2 * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrPackUnitRetorno * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrPackRetorno * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrPackMaxRetorno * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", packIdxRetorno * 100000), 6, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", subtotal * 100), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", subtotal2 * 100), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", subtotalRetorno * 100), 9, '0'));
		buf.append(usaMarkup ? "S" : "N");
		buf.append(onLibrary.padLeft(String.format("%.0f", vrUnitCusto * 1000), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", vrPackUnitCusto * 1000), 9, '0'));
		// Costs are not stored fields; they are computed from unit cost and quantity and scaled by
		// 100 like the subtotals.
		buf.append(onLibrary.padLeft(String.format("%.0f", getCustoTotal() * 100), 9, '0'));
		buf.append(onLibrary.padLeft(String.format("%.0f", getCustoPackTotal() * 100), 9, '0'));
		return buf.toString();
	}

	/**
	 * Formats with onLibrary's default decimals rather than produtoValorDec; getSemaforo and
	 * getMargemLucroText parse this text back into a number.
	 */
	public String getSubtotalText() {
		return onLibrary.formatFloat(subtotal);
	}

	public String getSubtotal2Text() {
		return onLibrary.formatFloat(subtotal2);
	}

	public String getSubtotalRetornoText() {
		return onLibrary.formatFloat(subtotalRetorno);
	}

	/**
	 * Each return value is weighted by its index: vrRetorno 2, idxRetorno 0.5 and qtde 10 give 10,
	 * plus the matching pack term.
	 */
	public float getTotalRetorno() {
		return (vrRetorno * idxRetorno * qtde) + (vrPackRetorno * packIdxRetorno * packQtde);
	}

	public float getCustoPackTotal() {
		return vrPackUnitCusto * packQtde;
	}

	public float getCustoTotal() {
		return vrUnitCusto * qtde;
	}

	/**
	 * Accepts a positive quantity, or zero only while packs remain, so the item never ends up with
	 * nothing; otherwise it alerts and keeps the old value.
	 */
	private void applyQtde(float qtde) {
		if (qtde > 0 || (qtde == 0 && packQtde > 0)) {
			// With produtoPackConverte, whole packs are split off: produtoPackQtde 12 and qtde 30
			// add 2 packs and leave 6 loose units.
			if (produtoPackQtde > 0 && qtde >= produtoPackQtde && prefs.produtoPackConverte) {
				packQtde += (int)(qtde / produtoPackQtde);
				this.qtde = qtde % produtoPackQtde;
			} else {
				this.qtde = qtde;
			}
			// Requests a discount of 0 through applyDescontoFromString without bypass, so the
			// usual discount rules decide; when desconto is already 0 that call does nothing.
			if (packQtde > 0) {
				setDescontoFromString("0");
			}
			recalculateTotals();
			notifyChange();
			// The last-order check runs after the change is stored, so it warns but never blocks.
			checkLastOrderQuantity();
		} else {
			showAlert(context.getString(R.string.quantidade_invalida), context.getString(R.string.quantidade_invalida));
		}
	}

	/**
	 * Stores the rounded return and rebuilds the pack return price from the current vrPackUnit:
	 * vrPackUnit 20, return 4 and packIdxRetorno 0.5 give 22. Callers pass the current
	 * vrPackRetorno just to refresh it after a price change.
	 */
	private void updatePackRetorno(float vrPackRetorno) {
		this.vrPackRetorno = onLibrary.roundFloat(vrPackRetorno, prefs.produtoValorDec);
		this.vrPackUnitRetorno = onLibrary.roundFloat(vrPackUnit + vrPackRetorno * packIdxRetorno, prefs.produtoValorDec);
		recalculateTotals();
		notifyChange();
	}

	/**
	 * Stores the pack price as given, then derives one discount for the whole item from the ratio
	 * of current totals to reference totals; the alternate pack price and the pack return price
	 * follow.
	 */
	private void applyVrPackUnit(float vrPackUnit) {
		this.vrPackUnit = vrPackUnit;

		// Both totals include loose and pack parts, so the discount reflects the whole item rather
		// than the pack alone.
		float valor1 = onLibrary.roundFloat(vrUnitOri * qtde + vrPackUnitOri * packQtde, prefs.produtoValorDec);
		float valor2 = onLibrary.roundFloat(this.vrUnit * qtde + this.vrPackUnit * packQtde, prefs.produtoValorDec);
		float indice = (valor2 / valor1);
		this.desconto = onLibrary.roundFloat((indice < 1) ? (1 - indice) * 100 : 0, prefs.descontoProdutoDec);
		this.vrPackUnit2 = prefs.produtoVrAltCalc ? onLibrary.roundFloat(vrPackUnitOri2 * indice, prefs.produtoValorDec) : vrPackUnitOri2;
		updatePackRetorno(vrPackRetorno);
		recalculateTotals();
		notifyChange();
	}

	/**
	 * Same as updatePackRetorno for the loose part: vrUnit 9, return 2 and idxRetorno 0.5 give a
	 * return price of 10.
	 */
	private void updateRetorno(float vrRetorno) {
		this.vrRetorno = onLibrary.roundFloat(vrRetorno, prefs.produtoValorDec);
		this.vrUnitRetorno = onLibrary.roundFloat(vrUnit + vrRetorno * idxRetorno, prefs.produtoValorDec);
		recalculateTotals();
		notifyChange();
	}

	/**
	 * Same derivation as applyVrPackUnit for the loose price. With vrUnitOri 10, qtde 5 and no
	 * packs, a new vrUnit of 9 gives totals 50 and 45, indice 0.9 and desconto 10; a price above
	 * the reference gives indice above 1 and desconto 0.
	 */
	private void applyVrUnit(float vrUnit) {
		this.vrUnit = vrUnit;

		float valor1 = onLibrary.roundFloat(vrUnitOri * qtde + vrPackUnitOri * packQtde, prefs.produtoValorDec);
		float valor2 = onLibrary.roundFloat(this.vrUnit * qtde + vrPackUnit * packQtde, prefs.produtoValorDec);
		float indice = (valor2 / valor1);
		this.desconto = onLibrary.roundFloat((indice < 1) ? (1 - indice) * 100 : 0, prefs.descontoProdutoDec);
		// With produtoVrAltCalc the alternate price is scaled by the same indice, so vrUnitOri2 12
		// becomes 10.8; otherwise it is reset to vrUnitOri2.
		this.vrUnit2 = prefs.produtoVrAltCalc ? onLibrary.roundFloat(vrUnitOri2 * indice, prefs.produtoValorDec) : vrUnitOri2;
		// Refreshes vrUnitRetorno, which is built on the new vrUnit.
		updateRetorno(vrRetorno);
		recalculateTotals();
		notifyChange();
	}

	/**
	 * Converts an alternate price to the main price in the ratio of the reference prices and
	 * submits it as text through setVrUnitFromString, so the main-price rules still apply. With
	 * vrUnitOri 10, vrUnitOri2 12 and an input of 9 the main price becomes 7.5; zero or negative
	 * inputs are ignored.
	 */
	private void recomputeBase(float vrUnit2) {
		if (vrUnit2 > 0) {
			setVrUnitFromString(onLibrary.formatFloat((vrUnitOri * vrUnit2 / vrUnitOri2), prefs.produtoValorDec));
		}
	}

	protected void setVrPackUnitOri(float vrPackUnitOri) {
		if (this.vrPackUnitOri != vrPackUnitOri) {
			this.vrPackUnitOri = onLibrary.roundFloat(vrPackUnitOri, prefs.produtoValorDec);
			notifyChange();
		}
	}

	protected void setVrPackUnitOri2(float vrPackUnitOri2) {
		if (this.vrPackUnitOri2 != vrPackUnitOri2) {
			this.vrPackUnitOri2 = onLibrary.roundFloat(vrPackUnitOri2, prefs.produtoValorDec);
			notifyChange();
		}
	}

	protected void setVrUnitBase(float vrUnitBase) {
		if (this.vrUnitBase != vrUnitBase) {
			this.vrUnitBase = onLibrary.roundFloat(vrUnitBase, prefs.produtoValorDec);
			notifyChange();
		}
	}

	protected void setVrUnitBase2(float vrUnitBase2) {
		if (this.vrUnitBase2 != vrUnitBase2) {
			this.vrUnitBase2 = onLibrary.roundFloat(vrUnitBase2, prefs.produtoValorDec);
			notifyChange();
		}
	}

	protected void setVrUnitOri2(float vrUnitOri2) {
		if (this.vrUnitOri2 != vrUnitOri2) {
			this.vrUnitOri2 = onLibrary.roundFloat(vrUnitOri2, prefs.produtoValorDec);
			notifyChange();
		}
	}

	/**
	 * Empty text is ignored, and Integer.parseInt throws NumberFormatException on text that is not
	 * a whole number. With quotas on and order rules active, packs are checked in units: 3 packs
	 * of 12 need 36, so with 30 available a restriction is raised and its message shows 2.5 packs.
	 */
	public void setPackQtdeFromString(String packQtde) {
		dosetPackQtdeFromString:
		{
			if (TextUtils.isEmpty(packQtde)) break dosetPackQtdeFromString;
			final int packQtdeNovo = Integer.parseInt(packQtde);
			if (this.packQtde == packQtdeNovo) break dosetPackQtdeFromString;
			if (prefs.produtoCota != Parametros.Cota.Desativado && pedido.isRnActive()) {
				if (produtoPackQtde * packQtdeNovo > qtdeDisponivel) {
					Restricao restricao = new Restricao();
					restricao.code = CodigoRestricao.MensagemAlerta;
					// Bloqueio swaps the alert code for a quota restriction code; in both cases
					// the new count is stored only if the callback reports OperacaoLiberada.
					if (prefs.produtoCota == Parametros.Cota.Bloqueio) {
						restricao.code = CodigoRestricao.ProdutoCota;
					}
					restricao.message = context.getString(R.string.produto_quantidade_insuficiente, produtoDescricao, qtdeDisponivel / produtoPackQtde);
					RestrictionManager restrictionManager = RestrictionManager.getInstance();
					restrictionManager.setRestriction(restricao);
					restrictionManager.setListener(new OnRetornoListener() {
						@Override
						public void onResult(Retorno retorno, Restricao data) {
							if (retorno == Retorno.OperacaoLiberada) {
								setPackQtde(packQtdeNovo);
							}
						}
					});
					restrictionManager.verifyAccess();
				} else {
					setPackQtde(packQtdeNovo);
				}
			} else {
				setPackQtde(packQtdeNovo);
			}
		}
	}

	/**
	 * Compared ignoring case, so a change of letter case alone is not stored and fires no refresh.
	 */
	public void setPedidoNum(String pedidoNum) {
		if (!this.pedidoNum.equalsIgnoreCase(pedidoNum)) {
			this.pedidoNum = pedidoNum;
			notifyChange();
		}
	}

	/**
	 * Parses with produtoQtdeDec and skips unchanged values. Over quota the restriction flow
	 * mirrors setPackQtdeFromString but compares units directly; within quota or with quotas off,
	 * applyQtde runs at once.
	 */
	public void setQtdeFromString(String qtde) {
		doSetQtdeFromString:
		{
			if (TextUtils.isEmpty(qtde)) break doSetQtdeFromString;
			final float qtdeNovo = onLibrary.parseLocalizedFloat(qtde, prefs.produtoQtdeDec);
			if (this.qtde == qtdeNovo) break doSetQtdeFromString;
			if (prefs.produtoCota != Parametros.Cota.Desativado && pedido.isRnActive()) {
				if (qtdeNovo > qtdeDisponivel) {
					Restricao restricao = new Restricao();
					restricao.code = CodigoRestricao.MensagemAlerta;
					if (prefs.produtoCota == Parametros.Cota.Bloqueio) {
						restricao.code = CodigoRestricao.ProdutoCota;
					}
					restricao.message = context.getString(R.string.produto_quantidade_insuficiente, produtoDescricao, qtdeDisponivel);
					RestrictionManager restrictionManager = RestrictionManager.getInstance();
					restrictionManager.setRestriction(restricao);
					restrictionManager.setListener(new OnRetornoListener() {
						@Override
						public void onResult(Retorno retorno, Restricao data) {
							if (retorno == Retorno.OperacaoLiberada) {
								applyQtde(qtdeNovo);
							}
						}
					});
					restrictionManager.verifyAccess();
				} else {
					applyQtde(qtdeNovo);
				}
			} else {
				applyQtde(qtdeNovo);
			}
		}
	}

	/**
	 * Compared ignoring case, like setPedidoNum.
	 */
	public void setVendedorCod(String vendedorCod) {
		if (!this.vendedorCod.equalsIgnoreCase(vendedorCod)) {
			this.vendedorCod = vendedorCod;
			notifyChange();
		}
	}

	public void setAlertView(MessageListener alertView) {
		this.alertView = alertView;
	}

	/**
	 * There are three paths. Markup orders refuse a non-positive value. With
	 * produtoVrAltAlterar, the value is checked as its main-price equivalent against vrUnitMin and
	 * vrUnitMax. Otherwise it is stored as typed, without touching other prices.
	 */
	public void setVrUnit2FromString(String vrUnit2) {
		doSetVrUnit2FromString:
		{
			if (TextUtils.isEmpty(vrUnit2)) break doSetVrUnit2FromString;
			final float vrUnit2Novo = onLibrary.parseLocalizedFloat(vrUnit2, prefs.produtoValorDec);
			if (this.vrUnit2 == vrUnit2Novo) break doSetVrUnit2FromString;
			if (pedido.isUsaMarkup() && vrUnit2Novo <= 0) {
				Restricao restricao = new Restricao();
				restricao.code = CodigoRestricao.ProcedimentoCancelado;
				restricao.message = context.getString(R.string.valor_nao_permitido_pedido_semaforo);
				RestrictionManager restrictionManager = RestrictionManager.getInstance();
				restrictionManager.setRestriction(restricao);
				restrictionManager.setListener(null);
				restrictionManager.verifyAccess();
			} else if (prefs.produtoVrAltAlterar) {
				// The typed alternate price is turned into its main-price equivalent: vrUnitOri
				// 10, vrUnitOri2 12 and an input of 9 give 7.5, and that is the value compared
				// with the main limits.
				final float vrMarkupPraticado = onLibrary.roundFloat(vrUnitOri * (vrUnit2Novo / vrUnitOri2), prefs.produtoValorDec);
				// These locals scale the main limits into alternate-price terms for the messages
				// and for the clamped value after a block; they shadow the fields, which are
				// reached through this or PedidoItem.this.
				float vrUnitMin = this.vrUnitOri2 * (this.vrUnitMin / this.vrUnit);
				float vrUnitMax = this.vrUnitOri2 * (this.vrUnitMax / this.vrUnit);
				// Applied directly when inside the range, when pedido.isRnActive() is false, or on
				// markup orders.
				if (!((vrMarkupPraticado < this.vrUnitMin) || (vrMarkupPraticado > this.vrUnitMax)) || !pedido.isRnActive() || pedido.isUsaMarkup()) {
					recomputeBase(vrUnit2Novo);
				} else {
					Restricao restricao = new Restricao();
					restricao.code = CodigoRestricao.ProdutoValor;
					// The detail is the product code followed by the digits of the formatted
					// value.
					restricao.detail = produtoCod + onLibrary.digitsOnly(onLibrary.formatFloat(vrUnit2Novo, prefs.produtoValorDec));
					if (prefs.descontoPedidoLimite) {
						if (vrMarkupPraticado < this.vrUnitMin) {
							restricao.message = context.getString(R.string.valor_minimo_permitido, onLibrary.formatFloat(vrUnitMin, prefs.produtoValorDec));
						} else if (vrMarkupPraticado > this.vrUnitMax) {
							restricao.message = context.getString(R.string.valor_maximo_permitido, onLibrary.formatFloat(vrUnitMax, prefs.produtoValorDec));
						}
					} else {
						restricao.message = context.getString(R.string.valor_informado_fora_faixa_permitida);
					}
					RestrictionManager restrictionManager = RestrictionManager.getInstance();
					restrictionManager.setRestriction(restricao);
					restrictionManager.setListener(new OnRetornoListener() {
						@Override
						public void onResult(Retorno retorno, Restricao data) {
							if (retorno == Retorno.OperacaoLiberada) {
								recomputeBase(vrUnit2Novo);
							} else if (retorno == Retorno.OperacaoBloqueada) {
								// After a block with descontoProdutoLimite, the alternate limit on
								// the crossed side goes through recomputeBase; without that pref
								// nothing changes.
								if (prefs.descontoProdutoLimite) {
									if (vrMarkupPraticado < PedidoItem.this.vrUnitMin) {
										recomputeBase(vrUnitMin);
									} else if (vrMarkupPraticado > PedidoItem.this.vrUnitMax) {
										recomputeBase(vrUnitMax);
									}
								}
							}
						}
					});
					restrictionManager.verifyAccess();
				}
			} else {
				if (this.vrUnit2 != vrUnit2Novo) {
					this.vrUnit2 = vrUnit2Novo;
					notifyChange();
				}
			}
		}
	}

	public float getProdutoEmbalagem() {
		return produtoEmbalagem;
	}

	public ProdutoEmbalagem getProdutoEmbalagemVenda() {
		return produtoEmbalagemVenda;
	}

	/**
	 * Silent when no MessageListener is set, as after deserialization until setAlertView is called
	 * again.
	 */
	private void showAlert(String title, String msg) {
		if (alertView != null) {
			alertView.onMessage(title, msg);
		}
	}

	/**
	 * The limit is read before the restriction is raised, so a block with descontoProdutoLimite
	 * stores the limit that applied when the value was typed. A value over the limit is stored
	 * directly when the order's isRnActive is false.
	 */
	public void setVrPackRetornoFromString(String vrPackRetorno) {
		doSetVrPackRetornoFromString:
		{
			if (TextUtils.isEmpty(vrPackRetorno)) break doSetVrPackRetornoFromString;
			final float vrPackRetornoMax = vrPackMaxRetorno;
			final float vrPackRetornoNovo = onLibrary.parseLocalizedFloat(vrPackRetorno, prefs.produtoValorDec);
			if (this.vrPackRetorno == vrPackRetornoNovo) break doSetVrPackRetornoFromString;
			if ((vrPackRetornoNovo > vrPackRetornoMax) && pedido.isRnActive()) {
				Restricao restricao = new Restricao();
				restricao.code = CodigoRestricao.ProdutoValorRetorno;
				restricao.detail = produtoCod + onLibrary.digitsOnly(onLibrary.formatFloat(vrPackRetornoNovo, prefs.produtoValorDec));
				if (prefs.descontoPedidoLimite) {
					restricao.message = context.getString(R.string.valor_retorno_maximo_permitido, onLibrary.formatFloat(vrPackMaxRetorno, prefs.produtoValorDec));
				} else {
					restricao.message = context.getString(R.string.valor_retorno_informado_nao_permitido);
				}
				RestrictionManager restrictionManager = RestrictionManager.getInstance();
				restrictionManager.setRestriction(restricao);
				restrictionManager.setListener(new OnRetornoListener() {
					@Override
					public void onResult(Retorno retorno, Restricao data) {
						if (retorno == Retorno.OperacaoLiberada) {
							updatePackRetorno(vrPackRetornoNovo);
						} else if (retorno == Retorno.OperacaoBloqueada) {
							if (prefs.descontoProdutoLimite) {
								updatePackRetorno(vrPackRetornoMax);
							}
						}
					}
				});
				restrictionManager.verifyAccess();
			} else {
				updatePackRetorno(vrPackRetornoNovo);
			}
		}
	}

	/**
	 * Entry point without bypass, so the markup and range rules all apply.
	 */
	public void setVrPackUnitFromString(String vrPackUnit) {
		applyVrPackUnitFromString(vrPackUnit, false);
	}

	/**
	 * Same flow as setVrPackRetornoFromString for the loose return: with vrMaxRetorno 5, typing 8
	 * raises a restriction, and a block with descontoProdutoLimite stores 5.
	 */
	public void setVrRetornoFromString(String vrRetorno) {
		doSetVrRetornoFromString:
		{
			if (TextUtils.isEmpty(vrRetorno)) break doSetVrRetornoFromString;
			final float vrRetornoMax = vrMaxRetorno;
			final float vrRetornoNovo = onLibrary.parseLocalizedFloat(vrRetorno, prefs.produtoValorDec);
			if (this.vrRetorno == vrRetornoNovo) break doSetVrRetornoFromString;
			if ((vrRetornoNovo > vrRetornoMax) && pedido.isRnActive()) {
				Restricao restricao = new Restricao();
				restricao.code = CodigoRestricao.ProdutoValorRetorno;
				restricao.detail = produtoCod + onLibrary.digitsOnly(onLibrary.formatFloat(vrRetornoNovo, prefs.produtoValorDec));
				if (prefs.descontoPedidoLimite) {
					restricao.message = context.getString(R.string.valor_retorno_maximo_permitido, onLibrary.formatFloat(vrMaxRetorno, prefs.produtoValorDec));
				} else {
					restricao.message = context.getString(R.string.valor_retorno_informado_nao_permitido);
				}
				RestrictionManager restrictionManager = RestrictionManager.getInstance();
				restrictionManager.setRestriction(restricao);
				restrictionManager.setListener(new OnRetornoListener() {
					@Override
					public void onResult(Retorno retorno, Restricao data) {
						if (retorno == Retorno.OperacaoLiberada) {
							updateRetorno(vrRetornoNovo);
						} else if (retorno == Retorno.OperacaoBloqueada) {
							if (prefs.descontoProdutoLimite) {
								updateRetorno(vrRetornoMax);
							}
						}
					}
				});
				restrictionManager.verifyAccess();
			} else {
				updateRetorno(vrRetornoNovo);
			}
		}
	}

	/**
	 * Entry point without bypass, so the discount, markup and range rules all apply.
	 */
	public void setVrUnitFromString(String vrUnit) {
		applyVrUnitFromString(vrUnit, false);
	}

	protected void setVrPackUnitBase2(float vrPackUnitBase2) {
		if (this.vrPackUnitBase2 != vrPackUnitBase2) {
			this.vrPackUnitBase2 = onLibrary.roundFloat(vrPackUnitBase2, prefs.produtoValorDec);
			notifyChange();
		}
	}

	public String getNumItemText() {
		return Integer.toString(numItem);
	}

	public void setRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	protected void setVrPackUnitMin(float vrPackUnitMin) {
		if (this.vrPackUnitMin != vrPackUnitMin) {
			this.vrPackUnitMin = onLibrary.roundFloat(vrPackUnitMin, prefs.produtoValorDec);
			notifyChange();
		}
	}

	/**
	 * Turning notifications back on does not fire a refresh for changes made while they were off.
	 */
	public void setNotifyChanges(boolean notifyChanges) {
		this.notifyChanges = notifyChanges;
	}

	public void setNumItem(int numItem) {
		if (this.numItem != numItem) {
			this.numItem = numItem;
			notifyChange();
		}
	}

	protected float getIdxRetorno() {
		return idxRetorno;
	}

	/**
	 * With bypass, three things are skipped: the equality short-circuit, the no-discount rule and
	 * the markup rule. An out-of-range value then falls back to vrUnitOri without asking. The
	 * check order matters. Lowering the price on a table that forbids discounts is cancelled
	 * before the range is looked at, while raising it is allowed.
	 */
	public void applyVrUnitFromString(String vrUnit, boolean bypass) {
		doVrUnitFromString:
		{
			if (TextUtils.isEmpty(vrUnit)) break doVrUnitFromString;
			final float vrUnitNovo = onLibrary.parseLocalizedFloat(vrUnit, prefs.produtoValorDec);
			// With bypass an unchanged value is applied again, which re-derives discount,
			// alternate and return prices.
			if (this.vrUnit == vrUnitNovo && !bypass) break doVrUnitFromString;
			// Only a lower price is refused here; equal or higher prices go on to the later
			// checks.
			if (!tabPrecoAceitaDesconto && vrUnitNovo < this.vrUnit && !bypass) {
				Restricao restricao = new Restricao();
				restricao.code = CodigoRestricao.ProcedimentoCancelado;
				restricao.message = String.format(context.getString(R.string.produto_nao_permite_desconto), produtoDescricao);
				RestrictionManager restrictionManager = RestrictionManager.getInstance();
				restrictionManager.setRestriction(restricao);
				restrictionManager.setListener(null);
				restrictionManager.verifyAccess();
			} else if (pedido.isUsaMarkup() && !bypass && vrUnitNovo <= 0) {
				Restricao restricao = new Restricao();
				restricao.code = CodigoRestricao.ProcedimentoCancelado;
				restricao.message = context.getString(R.string.valor_nao_permitido_pedido_semaforo);
				RestrictionManager restrictionManager = RestrictionManager.getInstance();
				restrictionManager.setRestriction(restricao);
				restrictionManager.setListener(null);
				restrictionManager.verifyAccess();
			}
			else if (((vrUnitNovo < this.vrUnitMin) || (vrUnitNovo > this.vrUnitMax)) && pedido.isRnActive() && !pedido.isUsaMarkup()) {
				if (!bypass) {
					Restricao restricao = new Restricao();
					restricao.code = CodigoRestricao.ProdutoValor;
					restricao.detail = produtoCod + onLibrary.digitsOnly(onLibrary.formatFloat(vrUnitNovo, prefs.produtoValorDec));
					if (prefs.descontoPedidoLimite) {
						if (vrUnitNovo < vrUnitMin) {
							restricao.message = context.getString(R.string.valor_minimo_permitido, onLibrary.formatFloat(vrUnitMin, prefs.produtoValorDec));
						} else if (vrUnitNovo > vrUnitMax) {
							restricao.message = context.getString(R.string.valor_maximo_permitido, onLibrary.formatFloat(vrUnitMax, prefs.produtoValorDec));
						}
					} else {
						restricao.message = context.getString(R.string.valor_informado_fora_faixa_permitida);
					}
					RestrictionManager restrictionManager = RestrictionManager.getInstance();
					restrictionManager.setRestriction(restricao);
					restrictionManager.setListener(new OnRetornoListener() {
						@Override
						public void onResult(Retorno retorno, Restricao data) {
							// Liberada applies the typed value; Bloqueada with
							// descontoProdutoLimite clamps to the crossed limit, so 7 against a
							// minimum of 8 becomes 8; any other result leaves the price unchanged.
							if (retorno == Retorno.OperacaoLiberada) {
								applyVrUnit(vrUnitNovo);
							} else if (retorno == Retorno.OperacaoBloqueada) {
								if (prefs.descontoProdutoLimite) {
									if (vrUnitNovo < vrUnitMin) {
										applyVrUnit(vrUnitMin);
									} else if (vrUnitNovo > vrUnitMax) {
										applyVrUnit(vrUnitMax);
									}
								}
							}
						}
					});
					restrictionManager.verifyAccess();
				} else {
					applyVrUnit(vrUnitOri);
				}
			} else {
				applyVrUnit(vrUnitNovo);
			}
		}
	}

	public String getDescontoText() {
		return onLibrary.formatFloat(desconto, prefs.descontoProdutoDec);
	}

	/**
	 * Entry point without bypass; applyQtde and setPackQtde also call it to reset the discount to
	 * 0.
	 */
	public void setDescontoFromString(String desconto) {
		applyDescontoFromString(desconto, false);
	}

	/**
	 * The maximum discount is the one that brings the table total down to the minimum total. With
	 * 5 units, ori 10 and min 9, the totals are 50 and 45, so descontoMax is 10. Markup
	 * orders refuse a discount that leaves the total at zero or less, such as 100.
	 */
	public void applyDescontoFromString(String desconto, boolean bypass) {
		doDescontoFromString:
		{
			if (TextUtils.isEmpty(desconto)) break doDescontoFromString;
			final float descontoNovo = onLibrary.parseLocalizedFloat(desconto, prefs.descontoProdutoDec);
			if (this.desconto == descontoNovo) break doDescontoFromString;
			if (!tabPrecoAceitaDesconto && !bypass) {
				Restricao restricao = new Restricao();
				restricao.code = CodigoRestricao.ProcedimentoCancelado;
				restricao.message = String.format(context.getString(R.string.produto_nao_permite_desconto), produtoDescricao);
				RestrictionManager restrictionManager = RestrictionManager.getInstance();
				restrictionManager.setRestriction(restricao);
				restrictionManager.setListener(null);
				restrictionManager.verifyAccess();
			} else {
				// Both totals use rounded unit prices times the current quantities and include the
				// pack part, so the maximum applies to the item as a whole.
				final float vrTotalMinimo = onLibrary.roundFloat(onLibrary.roundFloat(vrUnitMin, prefs.produtoValorDec) * qtde + onLibrary.roundFloat(vrPackUnitMin, prefs.produtoValorDec) * packQtde, prefs.produtoValorDec);
				final float vrTotal = onLibrary.roundFloat(onLibrary.roundFloat(vrUnitOri, prefs.produtoValorDec) * qtde + onLibrary.roundFloat(vrPackUnitOri, prefs.produtoValorDec) * packQtde, prefs.produtoValorDec);
				final float descontoMax = onLibrary.roundFloat((1 - (vrTotalMinimo / vrTotal)) * 100, prefs.descontoProdutoDec);
				if (pedido.isUsaMarkup() && !bypass && onLibrary.roundFloat(vrTotal - vrTotal * descontoNovo / 100.0f, prefs.produtoValorDec) <= 0) {
					Restricao restricao = new Restricao();
					restricao.code = CodigoRestricao.ProcedimentoCancelado;
					restricao.message = context.getString(R.string.desconto_nao_permitido_pedido_semaforo);
					RestrictionManager restrictionManager = RestrictionManager.getInstance();
					restrictionManager.setRestriction(restricao);
					restrictionManager.setListener(null);
					restrictionManager.verifyAccess();
				} else if (descontoNovo > descontoMax && pedido.isRnActive() && !pedido.isUsaMarkup()) {
					if (!bypass) {
						Restricao restricao = new Restricao();
						restricao.code = CodigoRestricao.ProdutoValor;
						restricao.detail = produtoCod + onLibrary.digitsOnly(onLibrary.formatFloat(descontoNovo, prefs.descontoProdutoDec));
						if (prefs.descontoPedidoLimite) {
							restricao.message = context.getString(R.string.desconto_maximo_permitido, onLibrary.formatFloat(descontoMax, prefs.descontoProdutoDec));
						} else {
							restricao.message = context.getString(R.string.desconto_informado_nao_permitido);
						}
						RestrictionManager restrictionManager = RestrictionManager.getInstance();
						restrictionManager.setRestriction(restricao);
						restrictionManager.setListener(new OnRetornoListener() {
							@Override
							public void onResult(Retorno retorno, Restricao data) {
								// Liberada applies the typed discount; Bloqueada with
								// descontoProdutoLimite applies descontoMax instead, such as 10 in
								// the example above.
								if (retorno == Retorno.OperacaoLiberada) {
									applyDesconto(descontoNovo);
								} else if (retorno == Retorno.OperacaoBloqueada) {
									if (prefs.descontoProdutoLimite) {
										applyDesconto(descontoMax);
									}
								}
							}
						});
						restrictionManager.verifyAccess();
					}
				} else {
					applyDesconto(descontoNovo);
				}
			}
		}
	}

	protected void setVrPackUnitBase(float vrPackUnitBase) {
		if (this.vrPackUnitBase != vrPackUnitBase) {
			this.vrPackUnitBase = onLibrary.roundFloat(vrPackUnitBase, prefs.produtoValorDec);
			notifyChange();
		}
	}

	protected void setVrPackUnitMax(float vrPackUnitMax) {
		if (this.vrPackUnitMax != vrPackUnitMax) {
			this.vrPackUnitMax = onLibrary.roundFloat(vrPackUnitMax, prefs.produtoValorDec);
			notifyChange();
		}
	}

	public float getQtdeDisponivel() {
		return qtdeDisponivel;
	}

	/**
	 * Margin as a share of the selling price, not of cost: subtotal 120 and cost 100 give about
	 * 16.67 percent.
	 */
	public String getMargemLucroText() {
		float sub = onLibrary.parseLocalizedFloat(getSubtotalText(), prefs.produtoValorDec);
		float custo = getCustoTotal() + getCustoPackTotal();
		return onLibrary.formatFloat(((sub - custo) * 100) / sub);
	}

	/**
	 * Accepts a positive pack count, or zero only while loose units remain; with loose units
	 * present the discount is reset to 0 through the checked path. Unlike applyQtde, it runs no
	 * last-order check.
	 */
	private void setPackQtde(int packQtde) {
		if (packQtde > 0 || (packQtde == 0 && qtde > 0)) {
			this.packQtde = packQtde;
			if (qtde > 0) {
				setDescontoFromString("0");
			}
			recalculateTotals();
			notifyChange();
		} else {
			showAlert(context.getString(R.string.quantidade_invalida), context.getString(R.string.quantidade_invalida));
		}
	}

	protected float getPackIdxRetorno() {
		return packIdxRetorno;
	}

	/**
	 * Pack counterpart of applyVrUnitFromString, with the markup and range checks but without a
	 * tabPrecoAceitaDesconto check.
	 */
	public void applyVrPackUnitFromString(String vrPackUnit, boolean bypass) {
		doVrPackUnitFromString:
		{
			if (TextUtils.isEmpty(vrPackUnit)) break doVrPackUnitFromString;
			final float vrPackUnitNovo = onLibrary.parseLocalizedFloat(vrPackUnit, prefs.produtoValorDec);
			if (this.vrPackUnit == vrPackUnitNovo && !bypass) break doVrPackUnitFromString;
			if (pedido.isUsaMarkup() && !bypass && vrPackUnitNovo <= 0) {
				Restricao restricao = new Restricao();
				restricao.code = CodigoRestricao.ProcedimentoCancelado;
				restricao.message = context.getString(R.string.valor_nao_permitido_pedido_semaforo);
				RestrictionManager restrictionManager = RestrictionManager.getInstance();
				restrictionManager.setRestriction(restricao);
				restrictionManager.setListener(null);
				restrictionManager.verifyAccess();
			} else if (((vrPackUnitNovo < vrPackUnitMin) || (vrPackUnitNovo > vrPackUnitMax)) && pedido.isRnActive() && !pedido.isUsaMarkup()) {
				if (!bypass) {
					Restricao restricao = new Restricao();
					restricao.code = CodigoRestricao.ProdutoValor;
					restricao.detail = produtoCod + onLibrary.digitsOnly(onLibrary.formatFloat(vrPackUnitNovo, prefs.produtoValorDec));
					if (prefs.descontoPedidoLimite) {
						if (vrPackUnitNovo < vrPackUnitMin) {
							restricao.message = context.getString(R.string.valor_minimo_permitido, onLibrary.formatFloat(vrPackUnitMin, prefs.produtoValorDec));
						} else if (vrPackUnitNovo > vrPackUnitMax) {
							restricao.message = context.getString(R.string.valor_maximo_permitido, onLibrary.formatFloat(vrPackUnitMax, prefs.produtoValorDec));
						}
					} else {
						restricao.message = context.getString(R.string.valor_informado_fora_faixa_permitida);
					}
					RestrictionManager restrictionManager = RestrictionManager.getInstance();
					restrictionManager.setRestriction(restricao);
					restrictionManager.setListener(new OnRetornoListener() {
						@Override
						public void onResult(Retorno retorno, Restricao data) {
							if (retorno == Retorno.OperacaoLiberada) {
								applyVrPackUnit(vrPackUnitNovo);
							} else if (retorno == Retorno.OperacaoBloqueada) {
								if (prefs.descontoProdutoLimite) {
									if (vrPackUnitNovo < vrPackUnitMin) {
										applyVrPackUnit(vrPackUnitMin);
									} else if (vrPackUnitNovo > vrPackUnitMax) {
										applyVrPackUnit(vrPackUnitMax);
									}
								}
							}
						}
					});
					restrictionManager.verifyAccess();
				} else {
					// With bypass, an out-of-range pack price falls back to vrPackUnitOri without
					// asking.
					applyVrPackUnit(vrPackUnitOri);
				}
			} else {
				applyVrPackUnit(vrPackUnitNovo);
			}
		}
	}

	public String getProdutoDescricao() {
		return produtoDescricao;
	}

	/**
	 * Applies the percentage to the reference prices only for parts that have quantity: vrUnitOri
	 * 10 with desconto 15 gives 8.5, while a part with zero quantity keeps its price. Return
	 * prices are refreshed afterwards because they are built on the new prices.
	 */
	protected void applyDesconto(float desconto) {
		this.desconto = desconto;
		if (qtde > 0) {
			vrUnit = onLibrary.roundFloat(vrUnitOri * (1 - (desconto / 100)), prefs.produtoValorDec);
			vrUnit2 = prefs.produtoVrAltCalc ? onLibrary.roundFloat(vrUnitOri2 * (1 - (desconto / 100)), prefs.produtoValorDec) : vrUnitOri2;
		}
		if (packQtde > 0) {
			vrPackUnit = onLibrary.roundFloat(vrPackUnitOri * (1 - (desconto / 100)), prefs.produtoValorDec);
			vrPackUnit2 = prefs.produtoVrAltCalc ? onLibrary.roundFloat(vrPackUnitOri2 * (1 - (desconto / 100)), prefs.produtoValorDec) : vrPackUnitOri2;
		}
		updateRetorno(vrRetorno);
		updatePackRetorno(vrPackRetorno);
		recalculateTotals();
		notifyChange();
	}

	/**
	 * Restores a stored item field by field, including its saved subtotals and discount, with no
	 * validation or refresh; only produtoUETotal is recomputed. qtdeDisponivel, produtoST and the
	 * packaging fields are not read and keep their current values.
	 */
	protected void copyFrom(PedidoItemList.PedidoItemCursor cursor) {
		vendedorCod = cursor.getVendedorCod();
		pedidoNum = cursor.getPedidoNum();
		produtoCod = cursor.getProdutoCod();
		produtoStatus = cursor.getProdutoStatus();
		produtoObs = cursor.getProdutoObs();
		produtoUE = cursor.getProdutoUe();
		tabPrecoFrete = cursor.getTabprecoFrete();
		numItem = cursor.getPedidoItemNumItem();
		qtde = cursor.getPedidoItemQtde();
		vrUnitMin = cursor.getPedidoItemVrunitMin();
		vrUnitMax = cursor.getPedidoItemVrunitMax();
		vrUnitBase = cursor.getPedidoItemVrunitBase();
		vrUnitBase2 = cursor.getPedidoItemVrunitBase2();
		vrUnitOri = cursor.getPedidoItemVrunitOri();
		vrUnitOri2 = cursor.getPedidoItemVrunitOri2();
		vrUnit = cursor.getPedidoItemVrunit();
		vrUnit2 = cursor.getPedidoItemVrunit2();
		desconto = cursor.getPedidoItemDesconto();
		vrUnitRetorno = cursor.getPedidoItemVrunitRetorno();
		vrRetorno = cursor.getPedidoItemVrRetorno();
		vrMaxRetorno = cursor.getTabprecoVrmaxRetorno();
		idxRetorno = cursor.getTabprecoIdxRetorno();
		produtoPackUE = cursor.getProdutoPackUe();
		produtoPackQtde = cursor.getProdutoPackQtde();
		tabPrecoPackFrete = cursor.getTabprecoPackFrete();
		packQtde = cursor.getPedidoItemPackQtde();
		vrPackUnitMin = cursor.getPedidoItemPackVrunitMin();
		vrPackUnitMax = cursor.getPedidoItemPackVrunitMax();
		vrPackUnitBase = cursor.getPedidoItemPackVrunitBase();
		vrPackUnitBase2 = cursor.getPedidoItemPackVrunitBase2();
		vrPackUnitOri = cursor.getPedidoItemPackVrunitOri();
		vrPackUnitOri2 = cursor.getPedidoItemPackVrunitOri2();
		vrPackUnit = cursor.getPedidoItemPackVrunit();
		vrPackUnit2 = cursor.getPedidoItemPackVrunit2();
		vrPackUnitRetorno = cursor.getPedidoItemPackVrunitRetorno();
		vrPackRetorno = cursor.getPedidoItemPackVrRetorno();
		vrPackMaxRetorno = cursor.getTabprecoPackVrmaxRetorno();
		packIdxRetorno = cursor.getTabprecoPackIdxRetorno();
		subtotal = cursor.getPedidoItemSubtotalVr();
		subtotal2 = cursor.getPedidoItemSubtotalVr2();
		subtotalRetorno = cursor.getPedidoItemSubtotalVrRetorno();
		produtoDescricao = cursor.getProdutoDescricao();
		produtoUnidade = cursor.getProdutoUnidade();
		produtoPackUnidade = cursor.getProdutoPackUnidade();
		produtoUETotal = produtoUE * qtde + produtoPackUE * packQtde;
		usaMarkup = cursor.isPedidoItemUsaMkp();
		vrCusto = cursor.getTabprecoVrCusto();
		vrPackCusto = cursor.getTabprecoPackVrCusto();
		vrUnitCusto = cursor.getPedidoItemVrCusto();
		vrPackUnitCusto = cursor.getPedidoItemPackVrCusto();
		tabPrecoAceitaDesconto = cursor.isTabprecoAceitaDesconto();
	}

	/**
	 * Loads with a null quota number, which loadProdutoFromDb passes on to calcularSaldoCota.
	 */
	public void loadProduto(String produtoCod, String condicaoTabelaCod, float proporcaoFrete, Parametros.FreteFormula formulaFrete, Parametros.UF estado) {
		loadProdutoFromDb(null, produtoCod, condicaoTabelaCod, proporcaoFrete, formulaFrete, estado);
	}

	/**
	 * Fills the item from the product query; with no row the item is left unchanged. Main and pack
	 * prices start at their reference prices only when the matching Tabela pref is set, otherwise
	 * at 0, which validateRequiredFields then reports.
	 */
	public void loadProdutoFromDb(String cotaNum, String produtoCod, String condicaoTabelaCod, float proporcaoFrete, Parametros.FreteFormula formulaFrete, Parametros.UF estado) {
		Produto produto = new Produto();
		Produto.ProdutoCursor cursor = produto.loadProduto(produtoCod, condicaoTabelaCod, proporcaoFrete, formulaFrete, estado);
		if (cursor.moveToFirst()) {
			this.produtoCod = cursor.getCodigo();
			produtoStatus = cursor.getStatus();
			produtoObs = cursor.getObservacao();
			produtoUE = cursor.getUe();
			tabPrecoFrete = cursor.getFrete();
			vrUnitMin = cursor.getVrMinFinal();
			vrUnitMax = cursor.getVrMaxFinal();
			vrUnitBase = cursor.getVr();
			vrUnitBase2 = cursor.getVr2();
			vrUnitOri = cursor.getVrLimitado();
			vrUnitOri2 = cursor.getVrPreco();
			vrUnit = prefs.produtoVrTabela ? vrUnitOri : 0;
			vrUnit2 = prefs.produtoVrAltTabela ? vrUnitOri2 : 0;
			vrUnitRetorno =  vrUnit;
			vrRetorno = 0;
			vrMaxRetorno = cursor.getVrMaxRetorno();
			idxRetorno = cursor.getIdxRetorno();
			produtoPackUE = cursor.getPackUe();
			produtoPackQtde = cursor.getPackQtde();
			tabPrecoPackFrete = cursor.getPackFrete();
			vrPackUnitMin = cursor.getPackVrMinFinal();
			vrPackUnitMax = cursor.getPackVrMaxFinal();
			vrPackUnitBase = cursor.getPackVr();
			vrPackUnitBase2 = cursor.getPackVr2();
			vrPackUnitOri = cursor.getPackVrLimitado();
			vrPackUnitOri2 = cursor.getPackVrPreco();
			vrPackUnit = prefs.produtoPackVrTabela ? vrPackUnitOri : 0;
			vrPackUnit2 = prefs.produtoPackVrAltTabela ? vrPackUnitOri2 : 0;
			vrPackUnitRetorno = vrPackUnit;
			vrPackRetorno = 0;
			vrPackMaxRetorno = cursor.getPackVrMaxRetorno();
			packIdxRetorno = cursor.getPackIdxRetorno();
			// Provisional subtotals, replaced when applyQtde below recalculates them from the
			// quantity.
			subtotalRetorno = subtotal = vrUnitOri;
			subtotal2 = vrUnitOri2;
			produtoDescricao = cursor.getDescricao();
			produtoUnidade = cursor.getUnidade();
			produtoPackUnidade = cursor.getPackUnidade();
			qtdeDisponivel = cursor.calcularSaldoCota(cotaNum);
			produtoUETotal = produtoUE * qtde + produtoPackUE * packQtde;
			produtoEmbalagem = cursor.getEmbalagem();
			ProdutoEmbalagem produtoEmbalagemVenda = cursor.getEmbalagemVenda();
			this.produtoEmbalagemVenda = produtoEmbalagemVenda;
			// applyQtde sets the starting quantity, recalculates totals, notifies and runs the
			// last-order check; produtoST, the costs and tabPrecoAceitaDesconto are assigned after
			// it, so the listener still sees their earlier values.
			applyQtde(produtoEmbalagemVenda != ProdutoEmbalagem.Desativado ? produtoEmbalagem : qtde);
			produtoST = cursor.temIva();
			usaMarkup = false;
			vrCusto = cursor.getVrCusto();
			vrPackCusto = cursor.getPackVrCusto();
			vrUnitCusto = cursor.getVrCustoFinal();
			vrPackUnitCusto = cursor.getPackVrCustoFinal();
			tabPrecoAceitaDesconto = cursor.isAceitaDesconto();
		}
		cursor.close();
	}

	public void loadLastOrderValues(boolean qtde, boolean vrUnit) {
		if (!vrUnit && !qtde) {
			return;
		}

		Pedido pedido = Pedido.getCurrent();
		StringBuilder q = new StringBuilder("SELECT NF.NF_NUM, NF.NF_DATA, NF_IT.PRODUTO_COD, NF_IT.NFIT_QTDEATD, NF_IT.NFIT_VRUNIT").append(" FROM NF INNER JOIN NF_IT ON NF.NF_NUM = NF_IT.NF_NUM");
		q.append(" WHERE (NF.VENDEDOR_COD = ?) AND (NF.CLIENTE_COD = ?) AND (NF_IT.PRODUTO_COD = ?)");
		ArrayList<String> args = new ArrayList<>();
		args.add(pedido.getVendedorCod());
		args.add(pedido.getCustomerCode());
		args.add(produtoCod);

		Parametros.PrecoQuantidadeFiltro ultimoFiltroProduto = prefs.ultimoFiltroProduto;
		if (ultimoFiltroProduto == Parametros.PrecoQuantidadeFiltro.Todos) {
			q.append(" AND (NF.TIPOOPERACAO_COD = ?) AND (NF.TABCONDICAO_COD = ?) AND (NF.CONDICAO_COD = ?)");
			args.add(pedido.getOperationCode());
			args.add(pedido.getConditionTableCode());
			args.add(pedido.getConditionCode());
		} else if (ultimoFiltroProduto == Parametros.PrecoQuantidadeFiltro.TipoOperacao) {
			q.append(" AND (NF.TIPOOPERACAO_COD = ?)");
			args.add(pedido.getOperationCode());
		} else if (ultimoFiltroProduto == Parametros.PrecoQuantidadeFiltro.Condicao) {
			q.append(" AND (NF.TABCONDICAO_COD = ?) AND (NF.CONDICAO_COD = ?)");
			args.add(pedido.getConditionTableCode());
			args.add(pedido.getConditionCode());
		}

		// LIMIT 0,1 keeps only the most recent invoice by date.
		q.append(" ORDER BY NF.NF_DATA DESC LIMIT 0,1");
		String[] selectionArgs = new String[args.size()];
		args.toArray(selectionArgs);
		final SQLiteDatabase db = AppDatabase.getReadableDatabase();
		final Cursor cursor = db.rawQuery(q.toString(), selectionArgs);
		if (cursor.moveToFirst()) {
			if (qtde) {
				// The served quantity is read as an int, dropping any fraction, and then goes
				// through setQtdeFromString with its quota rules.
				int value = cursor.getInt(cursor.getColumnIndexOrThrow("NFIT_QTDEATD"));
				setQtdeFromString(Integer.toString(value));
			}

			if (vrUnit) {
				float value = cursor.getFloat(cursor.getColumnIndexOrThrow("NFIT_VRUNIT"));
				// The last price goes through setVrUnitFromString, so the discount, markup and
				// range rules apply as if it had been typed.
				setVrUnitFromString(onLibrary.formatFloat(value));
			}
		}
		cursor.close();
	}
}
