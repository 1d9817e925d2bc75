/*
 * Loads products from the local SQLite catalogue, joined with their price table, seller stock,
 * extra tax data and fiscal class, and returns each row through a typed cursor that turns stored
 * prices into selling prices and limits. loadProduto and queryProdutos first store the conversion
 * factor, freight formula and destination UF in static fields, and the cursor's price getters read
 * those fields, so prices always follow the most recent of the two calls. checkRestricao takes a
 * cursor row and decides whether the product may be sold or exchanged, running a further quota
 * query when needed. AppPreferences flags choose among the price and quota paths.
 */
package br.com.jalbetro.onmobile.provider;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.security.Restricao;
import br.com.jalbetro.onmobile.util.onLibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Produto {

  /**
   * Every getter looks up its column with getColumnIndexOrThrow, so it throws
   * IllegalArgumentException if the query did not select that column. For example, queryProdutos
   * selects no pack price, pack quantity, group or subgroup columns, and loadProduto selects no
   * PRODUTO_POSITIVADO.
   */
  public static class ProdutoCursor extends SQLiteCursor {
    /**
     * Destination UFs that use the region-1 ICMS rate when they differ from the company's UF.
     */
    private static Parametros.UF[] ufsSulSudeste = new Parametros.UF[] {
        Parametros.UF.MG, Parametros.UF.RJ, Parametros.UF.SP, Parametros.UF.PR, Parametros.UF.SC, Parametros.UF.RS };
    /**
     * UFs that use the region-2 ICMS rate. A destination found in neither list, and not equal to
     * the company UF, gets no ICMS deduction.
     */
    private static Parametros.UF[] ufsDemaisRegioes = new Parametros.UF[] {
        Parametros.UF.AC, Parametros.UF.AM, Parametros.UF.AP, Parametros.UF.PA, Parametros.UF.RO, Parametros.UF.RR, Parametros.UF.TO,
        Parametros.UF.AL, Parametros.UF.BA, Parametros.UF.CE, Parametros.UF.ES, Parametros.UF.MA, Parametros.UF.PB, Parametros.UF.PE, Parametros.UF.PI, Parametros.UF.RN, Parametros.UF.SE,
        Parametros.UF.GO, Parametros.UF.MT, Parametros.UF.MS, Parametros.UF.DF };
    /**
     * Preference flags read by the price and quota methods, taken from the shared AppPreferences
     * instance when the cursor is built.
     */
    private AppPreferences preferencias = AppPreferences.getInstance();

    /**
     * Passed to rawQueryWithFactory so the database builds ProdutoCursor instances, which is what
     * makes the casts in loadProduto and queryProdutos hold.
     */
    public static class ProdutoCursorFactory implements SQLiteDatabase.CursorFactory {
      @Override
      public SQLiteCursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
        return new ProdutoCursor(db, masterQuery, editTable, query);
      }
    }

    public float getAliqIva() {
      return this.getFloat(this.getColumnIndexOrThrow("CLASSFISCAL_ALIQ_IVA"));
    }

    public String getCodigo() {
      return this.getString(this.getColumnIndexOrThrow("_id"));
    }

    public ProdutoStatus getStatus() {
      // A status code that is missing or unknown maps to Bloqueado through fromString.
      return ProdutoStatus.fromString(this.getString(this.getColumnIndexOrThrow("PRODUTO_STATUS")));
    }

    public String getSubgrupoCod() {
      return this.getString(this.getColumnIndexOrThrow("SUBGRUPOPRODUTO_COD"));
    }

    public boolean isAceitaDesconto() {
      // True only when the stored flag is S, in either case.
      return this.getString(this.getColumnIndexOrThrow("TABPRECO_ACEITA_DESCONTO")).equalsIgnoreCase("S");
    }

    public String getTabPrecoCod() {
      return this.getString(this.getColumnIndexOrThrow("TABPRECO_COD"));
    }

    public String getTabPrecoDescricao() {
      return this.getString(this.getColumnIndexOrThrow("TABPRECO_DESCRICAO"));
    }

    // Adds the IVA (tax substitution) and subtracts the ICMS that applies to the destination UF
    private float aplicarImposto(float precoFinal) {
      // Without both an IVA margin and an IVA rate, the price passes through unchanged.
      if (!this.temIva()) return precoFinal;
      float iva = this.getIva();
      float aliqIva = this.getAliqIva();
      float icms = 0;
      // The company's own UF takes the internal rate, checked before the region lists, so a
      // company UF that is also in a list still gets the internal rate.
      if (Produto.ufDestino == this.preferencias.empresaUf) {
        icms = this.getIcmsInterna();
      } else if (Arrays.asList(ufsSulSudeste).contains(Produto.ufDestino)) {
        icms = this.getIcmsRegiao1();
      } else if (Arrays.asList(ufsDemaisRegioes).contains(Produto.ufDestino)) {
        icms = this.getIcmsRegiao2();
      }
      // Example: price 100, IVA 40, rate 18, ICMS 12 gives 1.4 × 100 × 18 / 100 = 25.2 added and
      // 12 taken off, so 113.2.
      return precoFinal + ((((iva / 100) + 1) * precoFinal * aliqIva / 100) - (icms * precoFinal / 100));
    }

    /**
     * Sums the quantities of this product in orders not yet sent, or also in orders dated inside
     * the recent-days window when estoquePedidoDias is on. It skips the order pedidoNumIgnorado
     * and any order number ending in T, then subtracts the total from ESTOQUE_COTA.
     */
    public float calcularSaldoCota(String pedidoNumIgnorado) {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT ");
      if (this.preferencias.produtoPack) {
        // In pack mode, packs are turned into units. For example, 5 units plus 2 packs of 12 count
        // as 29.
        sql.append("SUM(PEDIDOITEM.PEDIDOITEM_QTDE + (PEDIDOITEM.PEDIDOITEM_PACK_QTDE * PEDIDOITEM.PRODUTO_PACK_QTDE)) AS QTDE_COMPRADA ");
      } else {
        sql.append("SUM(PEDIDOITEM.PEDIDOITEM_QTDE) AS QTDE_COMPRADA ");
      }
      // The product filter sits in the ON clause, and its placeholder is the first one, so the
      // product code is added to selectionArgs first.
      sql.append("FROM PEDIDOITEM INNER JOIN PEDIDO ON (PEDIDOITEM.PEDIDO_NUM = PEDIDO.PEDIDO_NUM) AND (PEDIDOITEM.PRODUTO_COD = ?) ");
      List<String> selectionArgs = new ArrayList<String>();
      selectionArgs.add(this.getCodigo());
      if (this.preferencias.estoquePedidoDias) {
        // Orders already sent still count when their date is after the cutoff, which is today
        // moved back by estoquePedidoDiasCount days.
        sql.append("WHERE ((PEDIDO.PEDIDO_DTENVIO IS NULL) OR (DATE(PEDIDO.PEDIDO_DATA) > ?)) ");
        selectionArgs.add(onLibrary.formatTodayOffset(this.preferencias.estoquePedidoDiasCount * -1));
      } else {
        sql.append("WHERE (PEDIDO.PEDIDO_DTENVIO IS NULL) ");
      }
      if (pedidoNumIgnorado != null) {
        sql.append("AND (PEDIDO.PEDIDO_NUM <> ?) ");
        selectionArgs.add(pedidoNumIgnorado);
      }
      // A literal rather than a placeholder, so the order of selectionArgs still matches the ?
      // marks above.
      sql.append("AND PEDIDO.PEDIDO_NUM NOT LIKE '%T'");

      SQLiteStatement statement = AppDatabase.getWritableDatabase().compileStatement(sql.toString());
      // SQLite bind indexes start at 1. Arguments are bound in the order they were added, which is
      // the order of the placeholders.
      for (int i = 0; i < selectionArgs.size(); i++) {
        statement.bindString(i + 1, selectionArgs.get(i));
      }

      float qtdeComprada = 0;
      try {
        try {
          // The sum comes back as a long, so fractional quantities are truncated. On any exception
          // the stack trace is printed and the purchased quantity stays 0, so the full quota is
          // returned.
          qtdeComprada = statement.simpleQueryForLong();
        } catch (Exception e) {
          e.printStackTrace();
        }
      } finally {
        // The statement is closed whether or not the query succeeded.
        statement.close();
      }

      // Example: a quota of 50 with 29 already ordered leaves 21, and ordering more than the quota
      // gives a negative result.
      float saldo = this.getEstoqueCota() - qtdeComprada;
      return saldo;
    }

    public float getIva() {
      return this.getFloat(this.getColumnIndexOrThrow("CLASSFISCAL_IVA"));
    }

    public float getPackFrete() {
      return this.getFloat(this.getColumnIndexOrThrow("TABPRECO_PACK_FRETE"));
    }

    public float getFrete() {
      return this.getFloat(this.getColumnIndexOrThrow("TABPRECO_FRETE"));
    }

    public float getIdxRetorno() {
      return this.getFloat(this.getColumnIndexOrThrow("TABPRECO_IDX_RETORNO"));
    }

    public float getPackIdxRetorno() {
      return this.getFloat(this.getColumnIndexOrThrow("TABPRECO_PACK_IDX_RETORNO"));
    }

    public float getPackVr() {
      return this.getFloat(this.getColumnIndexOrThrow("TABPRECO_PACK_VR"));
    }

    public float getPackVr2() {
      // With produtoVrAltSt on, this value is derived from the pack price plus tax instead of
      // being read from TABPRECO_PACK_VR2.
      if (this.preferencias.produtoVrAltSt) {
        return this.aplicarImposto(this.getPackVr());
      }
      return this.getFloat(this.getColumnIndexOrThrow("TABPRECO_PACK_VR2"));
    }

    public float getPackVrCusto() {
      return this.getFloat(this.getColumnIndexOrThrow("TABPRECO_PACK_VR_CUSTO"));
    }

    public float getPackVrMax() {
      return this.getFloat(this.getColumnIndexOrThrow("TABPRECO_PACK_VRMAX"));
    }

    public float getPackVrMaxFinal() {
      // Runs the stored maximum through FreightSetting.calculatePrice with pack freight. The
      // static conversion factor is used only when condicaoFatorMaximo is on; otherwise the factor
      // is 1.
      return FreightSetting.calculatePrice(this.getFloat(this.getColumnIndexOrThrow("TABPRECO_PACK_VRMAX")), this.preferencias.condicaoFatorMaximo ? Produto.fatorConversao : 1, Produto.formulaFrete, this.getPackFrete());
    }

    public float getPackVrMaxRetorno() {
      return this.getFloat(this.getColumnIndexOrThrow("TABPRECO_PACK_VRMAX_RETORNO"));
    }

    public float getPackVrMin() {
      return this.getFloat(this.getColumnIndexOrThrow("TABPRECO_PACK_VRMIN"));
    }

    public float getPackVrMinFinal() {
      // Same as the maximum, but the factor depends on condicaoFatorMinimo.
      return FreightSetting.calculatePrice(this.getFloat(this.getColumnIndexOrThrow("TABPRECO_PACK_VRMIN")), this.preferencias.condicaoFatorMinimo ? Produto.fatorConversao : 1, Produto.formulaFrete, this.getPackFrete());
    }

    public float getVr() {
      return this.getFloat(this.getColumnIndexOrThrow("TABPRECO_VR"));
    }

    public float getVr2() {
      // With produtoVrAltSt on, this value is the unit price plus tax instead of the stored
      // TABPRECO_VR2.
      if (this.preferencias.produtoVrAltSt) {
        return this.aplicarImposto(this.getVr());
      }
      return this.getFloat(this.getColumnIndexOrThrow("TABPRECO_VR2"));
    }

    public float getVrCusto() {
      return this.getFloat(this.getColumnIndexOrThrow("TABPRECO_VR_CUSTO"));
    }

    public float getVrMax() {
      return this.getFloat(this.getColumnIndexOrThrow("TABPRECO_VRMAX"));
    }

    public float getVrMaxFinal() {
      // Unit counterpart of getPackVrMaxFinal, using unit freight.
      return FreightSetting.calculatePrice(this.getFloat(this.getColumnIndexOrThrow("TABPRECO_VRMAX")), this.preferencias.condicaoFatorMaximo ? Produto.fatorConversao : 1, Produto.formulaFrete, this.getFrete());
    }

    public float getVrMaxRetorno() {
      return this.getFloat(this.getColumnIndexOrThrow("TABPRECO_VRMAX_RETORNO"));
    }

    public float getVrMin() {
      return this.getFloat(this.getColumnIndexOrThrow("TABPRECO_VRMIN"));
    }

    public float getVrMinFinal() {
      // Unit counterpart of getPackVrMinFinal, using unit freight.
      return FreightSetting.calculatePrice(this.getFloat(this.getColumnIndexOrThrow("TABPRECO_VRMIN")), this.preferencias.condicaoFatorMinimo ? Produto.fatorConversao : 1, Produto.formulaFrete, this.getFrete());
    }

    public float getUe() {
      return this.getFloat(this.getColumnIndexOrThrow("PRODUTO_UE"));
    }

    public String getUnidade() {
      return this.getString(this.getColumnIndexOrThrow("PRODUTO_UNIDADE"));
    }

    public boolean temIva() {
      // Both the margin and the rate must be non-zero for aplicarImposto to change a price.
      return (this.getIva() != 0) && (this.getAliqIva() != 0);
    }

    public float getIcmsInterna() {
      return this.getFloat(this.getColumnIndexOrThrow("PRODUTO_ICMS_INTERNA"));
    }

    public float getIcmsRegiao1() {
      return this.getFloat(this.getColumnIndexOrThrow("PRODUTO_ICMS_REGIAO1"));
    }

    public float getIcmsRegiao2() {
      return this.getFloat(this.getColumnIndexOrThrow("PRODUTO_ICMS_REGIAO2"));
    }

    public boolean isPositivado() {
      // Reads the flag that queryProdutos computes from the current order's items.
      return this.getInt(this.getColumnIndexOrThrow("PRODUTO_POSITIVADO")) == 1;
    }

    /**
     * Clamps the pack sale price, after factor and freight, into the final minimum–maximum range.
     * The minimum is checked first, so when the minimum exceeds the maximum a low price is raised
     * to the minimum. Example: min 10, max 20, price 25 gives 20.
     */
    public float getPackVrLimitado() {
      float packVrMin = this.getPackVrMinFinal();
      float packVrMax = this.getPackVrMaxFinal();
      float packVr = FreightSetting.calculatePrice(this.getFloat(this.getColumnIndexOrThrow("TABPRECO_PACK_VR")), this.preferencias.condicaoFatorVenda ? Produto.fatorConversao : 1, Produto.formulaFrete, this.getPackFrete());
      if (packVr < packVrMin) {
        packVr = packVrMin;
      } else if (packVr > packVrMax) {
        packVr = packVrMax;
      }
      return packVr;
    }

    public float getPackVrPreco() {
      // Three paths in priority order: the clamped price plus tax, then VR2 run through factor and
      // freight, then getPackVr2.
      if (this.preferencias.produtoVrAltSt) {
        return this.aplicarImposto(this.getPackVrLimitado());
      }
      if (this.preferencias.produtoVrAltCalc) {
        return FreightSetting.calculatePrice(this.getFloat(this.getColumnIndexOrThrow("TABPRECO_PACK_VR2")), this.preferencias.condicaoFatorVenda ? Produto.fatorConversao : 1, Produto.formulaFrete, this.getPackFrete());
      }
      // Here produtoVrAltSt is off, so getPackVr2 returns the stored TABPRECO_PACK_VR2 unchanged.
      return this.getPackVr2();
    }

    public float getPackVrCustoFinal() {
      return FreightSetting.calculatePrice(this.getFloat(this.getColumnIndexOrThrow("TABPRECO_PACK_VR_CUSTO")), this.preferencias.condicaoFatorVenda ? Produto.fatorConversao : 1, Produto.formulaFrete, this.getPackFrete());
    }

    /**
     * Unit counterpart of getPackVrLimitado. The sale factor follows condicaoFatorVenda, and the
     * limits follow their own flags.
     */
    public float getVrLimitado() {
      float vrMin = this.getVrMinFinal();
      float vrMax = this.getVrMaxFinal();
      float vr = FreightSetting.calculatePrice(this.getFloat(this.getColumnIndexOrThrow("TABPRECO_VR")), this.preferencias.condicaoFatorVenda ? Produto.fatorConversao : 1, Produto.formulaFrete, this.getFrete());
      if (vr < vrMin) {
        vr = vrMin;
      } else if (vr > vrMax) {
        vr = vrMax;
      }
      return vr;
    }

    public float getVrPreco() {
      // Same priority as getPackVrPreco, applied to unit prices.
      if (this.preferencias.produtoVrAltSt) {
        return this.aplicarImposto(this.getVrLimitado());
      }
      if (this.preferencias.produtoVrAltCalc) {
        return FreightSetting.calculatePrice(this.getFloat(this.getColumnIndexOrThrow("TABPRECO_VR2")), this.preferencias.condicaoFatorVenda ? Produto.fatorConversao : 1, Produto.formulaFrete, this.getFrete());
      }
      // produtoVrAltSt is off here, so getVr2 returns the stored TABPRECO_VR2.
      return this.getVr2();
    }

    public float getVrCustoFinal() {
      return FreightSetting.calculatePrice(this.getFloat(this.getColumnIndexOrThrow("TABPRECO_VR_CUSTO")), this.preferencias.condicaoFatorVenda ? Produto.fatorConversao : 1, Produto.formulaFrete, this.getFrete());
    }

    public String getDescricao() {
      return this.getString(this.getColumnIndexOrThrow("PRODUTO_DESCRICAO"));
    }

    public float getEmbalagem() {
      float embalagem;
      embalagem = this.getFloat(this.getColumnIndexOrThrow("PRODUTO_EMBALAGEM"));
      // Written as a negation so that zero, negative and NaN all fall back to 1.
      if (!(embalagem > 0)) {
        embalagem = 1;
      }
      return embalagem;
    }

    public ProdutoEmbalagem getEmbalagemVenda() {
      // A code that is missing or unknown falls back to Desativado.
      return ProdutoEmbalagem.fromString(this.getString(this.getColumnIndexOrThrow("PRODUTO_EMBALAGEM_VENDA")));
    }

    public float getEstoqueCota() {
      return this.getFloat(this.getColumnIndexOrThrow("ESTOQUE_COTA"));
    }

    public float getEstoqueQtde() {
      return this.getFloat(this.getColumnIndexOrThrow("ESTOQUE_QTDE"));
    }

    public float getSaldo() {
      // Quota balance with no order excluded, so every unsent or recent order counts.
      return this.calcularSaldoCota(null);
    }

    public String getGrupoCod() {
      return this.getString(this.getColumnIndexOrThrow("GRUPOPRODUTO_COD"));
    }

    public String getObservacao() {
      // Pipe characters become HTML line breaks.
      return this.getString(this.getColumnIndexOrThrow("PRODUTO_OBS")).replace("|", "<br>");
    }

    public int getPackQtde() {
      return this.getInt(this.getColumnIndexOrThrow("PRODUTO_PACK_QTDE"));
    }

    public float getPackUe() {
      return this.getFloat(this.getColumnIndexOrThrow("PRODUTO_PACK_UE"));
    }

    public String getPackUnidade() {
      return this.getString(this.getColumnIndexOrThrow("PRODUTO_PACK_UNIDADE"));
    }

    /**
     * Private, so cursors are only created through ProdutoCursorFactory.
     */
    private ProdutoCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
      super(db, masterQuery, editTable, query);
    }

  }

  /**
   * Stores the code kept in PRODUTO_EMBALAGEM_VENDA. toString returns that code, which is what
   * fromString compares against.
   */
  public enum ProdutoEmbalagem {

    // @formatter:off

    Desativado("0"),
    Multiplo("1"),
    Alerta("2");

    // @formatter:on

    public static ProdutoEmbalagem fromString(String value) {
      for (ProdutoEmbalagem tipoEmbalagem : ProdutoEmbalagem.values()) {
        if (tipoEmbalagem.toString().equals(value)) {
          return tipoEmbalagem;
        }
      }
      return Desativado;
    }

    private String value;

    private ProdutoEmbalagem(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return this.value;
    }

  }

  /**
   * toString returns the stored code, N, B or P. Any other value read by fromString becomes
   * Bloqueado, which checkRestricao then rejects for sale.
   */
  public enum ProdutoStatus {

    // @formatter:off

    Ativo("N"),
    Bloqueado("B"),
    Promocao("P");

    // @formatter:on

    public static ProdutoStatus fromString(String value) {
      for (ProdutoStatus statusProduto : ProdutoStatus.values()) {
        if (statusProduto.toString().equals(value)) {
          return statusProduto;
        }
      }
      return Bloqueado;
    }

    private String value;

    private ProdutoStatus(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return this.value;
    }

  }

  /**
   * These three statics are shared by every ProdutoCursor and overwritten by each loadProduto or
   * queryProdutos call, so a cursor opened earlier prices with the latest call's values.
   */
  private static float fatorConversao;
  private static Parametros.FreteFormula formulaFrete;
  private static Parametros.UF ufDestino;

  private SQLiteDatabase database;

  private AppPreferences preferencias;

  private Pedido pedido;

  /**
   * The current order is captured here, once. checkRestricao uses it for the quota check and to
   * exclude its own number.
   */
  public Produto() {
    this.database = AppDatabase.getWritableDatabase();
    this.preferencias = AppPreferences.getInstance();
    this.pedido = Pedido.getCurrent();
  }

  /**
   * Returns the single product in the given price table, with stock for the configured seller and
   * fiscal data for the destination UF. ufDestino must not be null because its toString is bound
   * as an argument.
   */
  public ProdutoCursor loadProduto(String tabPrecoCod, String produtoCod, float fatorConversao, Parametros.FreteFormula formulaFrete, Parametros.UF ufDestino) {
    Produto.fatorConversao = fatorConversao;
    Produto.formulaFrete = formulaFrete;
    Produto.ufDestino = ufDestino;
    ProdutoCursor cursor = (ProdutoCursor) this.database.rawQueryWithFactory(new ProdutoCursor.ProdutoCursorFactory(),
        // @formatter:off
        "SELECT P.PRODUTO_COD as _id, P.GRUPOPRODUTO_COD, P.SUBGRUPOPRODUTO_COD, P.PRODUTO_DESCRICAO, P.PRODUTO_UNIDADE, P.PRODUTO_UE, P.PRODUTO_PACK_UNIDADE, P.PRODUTO_PACK_UE, " +
        "P.PRODUTO_PACK_QTDE, P.PRODUTO_OBS, TP.TABPRECO_COD, TP.TABPRECO_VR, T.TABPRECO_DESCRICAO, TP.TABPRECO_VR2, TP.TABPRECO_VRMIN, TP.TABPRECO_VRMAX, TP.TABPRECO_FRETE, " +
        "TP.TABPRECO_VRMAX_RETORNO, TP.TABPRECO_IDX_RETORNO, TP.TABPRECO_PACK_VR, TP.TABPRECO_PACK_VR2, TP.TABPRECO_PACK_VRMIN, TP.TABPRECO_PACK_VRMAX, TP.TABPRECO_PACK_FRETE, " +
        "TP.TABPRECO_PACK_VRMAX_RETORNO, TP.TABPRECO_PACK_IDX_RETORNO, TP.TABPRECO_VR_CUSTO, TP.TABPRECO_PACK_VR_CUSTO, TP.TABPRECO_ACEITA_DESCONTO, TP.PRODUTO_STATUS, " +
        "E.ESTOQUE_QTDE, E.ESTOQUE_COTA, " +
        "PA.PRODUTO_ICMS_INTERNA, PA.PRODUTO_ICMS_REGIAO1, PA.PRODUTO_ICMS_REGIAO2, " +
        "PA.PRODUTO_EMBALAGEM, PA.PRODUTO_EMBALAGEM_VENDA, " +
        "PCF.CLASSFISCAL_IVA, PCF.CLASSFISCAL_ALIQ_IVA " +
        "FROM PRODUTO P " +
        "INNER JOIN TABPRECO_PRODUTO TP ON P.PRODUTO_COD = TP.PRODUTO_COD " +
        "INNER JOIN TABPRECO T ON TP.TABPRECO_COD = T.TABPRECO_COD " +
        "LEFT JOIN ESTOQUE E ON E.VENDEDOR_COD = ? AND P.PRODUTO_COD = E.PRODUTO_COD " +
        "LEFT JOIN PRODUTO_ADICIONAIS PA ON P.PRODUTO_COD = PA.PRODUTO_COD " +
        "LEFT JOIN PRODUTO_CLASSFISCAL PCF ON PA.CLASSFISCAL_COD = PCF.CLASSFISCAL_COD AND PCF.CLASSFISCAL_UF = ? " +
        "WHERE (TP.TABPRECO_COD = ?) AND (P.PRODUTO_COD = ?)",
        // @formatter:on
        new String[] { this.preferencias.vendedorCod, ufDestino.toString(), tabPrecoCod, produtoCod }, null);
    // Positioned on the first row so the getters work right away. When nothing matches, the cursor
    // is empty.
    cursor.moveToFirst();
    return cursor;
  }

  /**
   * Returns one page of products: rows from offset inicio, at most maximo of them. Empty group or
   * subgroup codes mean no filter. filtro must not be null because it is trimmed.
   */
  public ProdutoCursor queryProdutos(String grupoProdutoCod, String subgrupoProdutoCod, String filtro, String tabPrecoCod, float fatorConversao, Parametros.FreteFormula formulaFrete, Parametros.UF ufDestino, Parametros.TipoOrdenacao tipoOrdenacao, int inicio, int maximo) {
    Produto.fatorConversao = fatorConversao;
    Produto.formulaFrete = formulaFrete;
    Produto.ufDestino = ufDestino;

    List<String> argumentos = new ArrayList<String>();

    String filtroTmp = filtro.trim();
    // Spaces become wildcards, so "arroz tipo" turns into %arroz%tipo% and matches those words in
    // that order with anything between.
    String filtroLike = String.format("%%%s%%", filtroTmp.replace(' ', '%'));

    boolean temFiltroGrupo = !TextUtils.isEmpty(grupoProdutoCod);
    boolean temFiltroSubgrupo = !TextUtils.isEmpty(subgrupoProdutoCod);
    boolean temFiltroDescricao = !TextUtils.isEmpty(filtroTmp);

    // Codes of the items already in the current order. These mark rows with PRODUTO_POSITIVADO =
    // 1.
    PedidoItemList positivados = Pedido.getCurrent().getItems();
    String[] produtosCod = new String[positivados.size()];
    for (int i = 0; i < positivados.size(); i++) {
      String produtoCod = positivados.get(i).getProdutoCod();
      // Quotes are doubled because the codes are written into the SQL literal below
      produtosCod[i] = produtoCod == null ? null : produtoCod.replace("'", "''");
    }
    // Joined with ',' so that, inside the ('%s') of the CASE below, codes A and B read as
    // ('A','B').
    String positivadoCodigo = onLibrary.join(produtosCod, "','");

    StringBuilder sql = new StringBuilder();
    // The outer select exists so the union can be re-sorted by RECNO after the page is taken.
    sql.append("SELECT * FROM (");

    // An exact code match is listed first (RECNO 0), ahead of the description matches (RECNO 1)
    if (temFiltroDescricao) {
      sql.append("SELECT ");
      sql.append("P.PRODUTO_COD as _id, ");
      sql.append("P.PRODUTO_DESCRICAO AS PRODUTO_DESCRICAO, ");
      sql.append("P.PRODUTO_UNIDADE AS PRODUTO_UNIDADE, ");
      sql.append("P.PRODUTO_OBS AS PRODUTO_OBS, ");
      sql.append("TP.TABPRECO_COD AS TABPRECO_COD, ");
      sql.append("TP.TABPRECO_VR AS TABPRECO_VR, ");
      sql.append("TP.TABPRECO_VRMIN AS TABPRECO_VRMIN, ");
      sql.append("TP.TABPRECO_VRMAX AS TABPRECO_VRMAX, ");
      sql.append("TP.TABPRECO_VR2 AS TABPRECO_VR2, ");
      sql.append("TP.TABPRECO_FRETE AS TABPRECO_FRETE, ");
      sql.append("TP.TABPRECO_PACK_FRETE AS TABPRECO_PACK_FRETE, ");
      sql.append("TP.PRODUTO_STATUS AS PRODUTO_STATUS, ");
      sql.append("TP.TABPRECO_VR_CUSTO AS TABPRECO_VR_CUSTO, ");
      sql.append("TP.TABPRECO_PACK_VR_CUSTO AS TABPRECO_PACK_VR_CUSTO, ");
      sql.append("TP.TABPRECO_ACEITA_DESCONTO AS TABPRECO_ACEITA_DESCONTO, ");
      sql.append("E.ESTOQUE_QTDE AS ESTOQUE_QTDE, ");
      sql.append("E.ESTOQUE_COTA AS ESTOQUE_COTA, ");
      sql.append(String.format("(CASE WHEN P.PRODUTO_COD IN ('%s') THEN 1 ELSE 0 END) AS PRODUTO_POSITIVADO, ", positivadoCodigo));
      sql.append("PA.PRODUTO_ICMS_INTERNA, ");
      sql.append("PA.PRODUTO_ICMS_REGIAO1, ");
      sql.append("PA.PRODUTO_ICMS_REGIAO2, ");
      sql.append("PA.PRODUTO_EMBALAGEM, ");
      sql.append("PA.PRODUTO_EMBALAGEM_VENDA, ");
      sql.append("PCF.CLASSFISCAL_IVA, ");
      sql.append("PCF.CLASSFISCAL_ALIQ_IVA, ");
      sql.append("0 AS RECNO ");
      sql.append("FROM PRODUTO P ");
      sql.append("INNER JOIN TABPRECO_PRODUTO TP ON TP.TABPRECO_COD = ? AND P.PRODUTO_COD = TP.PRODUTO_COD ");
      sql.append("LEFT JOIN ESTOQUE E ON E.VENDEDOR_COD = ? AND P.PRODUTO_COD = E.PRODUTO_COD ");
      sql.append("LEFT JOIN PRODUTO_ADICIONAIS PA ON P.PRODUTO_COD = PA.PRODUTO_COD ");
      sql.append("LEFT JOIN PRODUTO_CLASSFISCAL PCF ON PA.CLASSFISCAL_COD = PCF.CLASSFISCAL_COD AND PCF.CLASSFISCAL_UF = ? ");
      // The filter text is compared with the product code exactly, under the same group and
      // subgroup filters as the second branch.
      sql.append("WHERE (P.PRODUTO_COD = ?) ");

      // Added in placeholder order: price table, seller, UF, code, then the optional group and
      // subgroup.
      argumentos.add(tabPrecoCod);
      argumentos.add(this.preferencias.vendedorCod);
      argumentos.add(ufDestino.toString());
      argumentos.add(filtroTmp);

      if (temFiltroGrupo) {
        sql.append("AND (P.GRUPOPRODUTO_COD = ?) ");
        argumentos.add(grupoProdutoCod);
      }
      if (temFiltroSubgrupo) {
        sql.append("AND (P.SUBGRUPOPRODUTO_COD = ?) ");
        argumentos.add(subgrupoProdutoCod);
      }

      sql.append("UNION ALL ");
    }

    sql.append("SELECT ");
    sql.append("P.PRODUTO_COD as _id, ");
    sql.append("P.PRODUTO_DESCRICAO AS PRODUTO_DESCRICAO, ");
    sql.append("P.PRODUTO_UNIDADE AS PRODUTO_UNIDADE, ");
    sql.append("P.PRODUTO_OBS AS PRODUTO_OBS, ");
    sql.append("TP.TABPRECO_COD AS TABPRECO_COD, ");
    sql.append("TP.TABPRECO_VR AS TABPRECO_VR, ");
    sql.append("TP.TABPRECO_VRMIN AS TABPRECO_VRMIN, ");
    sql.append("TP.TABPRECO_VRMAX AS TABPRECO_VRMAX, ");
    sql.append("TP.TABPRECO_VR2 AS TABPRECO_VR2, ");
    sql.append("TP.TABPRECO_FRETE AS TABPRECO_FRETE, ");
    sql.append("TP.TABPRECO_PACK_FRETE AS TABPRECO_PACK_FRETE, ");
    sql.append("TP.PRODUTO_STATUS AS PRODUTO_STATUS, ");
    sql.append("TP.TABPRECO_VR_CUSTO AS TABPRECO_VR_CUSTO, ");
    sql.append("TP.TABPRECO_PACK_VR_CUSTO AS TABPRECO_PACK_VR_CUSTO, ");
    sql.append("TP.TABPRECO_ACEITA_DESCONTO AS TABPRECO_ACEITA_DESCONTO, ");
    sql.append("E.ESTOQUE_QTDE AS ESTOQUE_QTDE, ");
    sql.append("E.ESTOQUE_COTA AS ESTOQUE_COTA, ");
    sql.append(String.format("(CASE WHEN P.PRODUTO_COD IN ('%s') THEN 1 ELSE 0 END) AS PRODUTO_POSITIVADO, ", positivadoCodigo));
    sql.append("PA.PRODUTO_ICMS_INTERNA, ");
    sql.append("PA.PRODUTO_ICMS_REGIAO1, ");
    sql.append("PA.PRODUTO_ICMS_REGIAO2, ");
    sql.append("PA.PRODUTO_EMBALAGEM, ");
    sql.append("PA.PRODUTO_EMBALAGEM_VENDA, ");
    sql.append("PCF.CLASSFISCAL_IVA, ");
    sql.append("PCF.CLASSFISCAL_ALIQ_IVA, ");
    sql.append("1 AS RECNO ");
    sql.append("FROM PRODUTO P ");
    sql.append("INNER JOIN TABPRECO_PRODUTO TP ON TP.TABPRECO_COD = ? AND P.PRODUTO_COD = TP.PRODUTO_COD ");
    sql.append("LEFT JOIN ESTOQUE E ON E.VENDEDOR_COD = ? AND P.PRODUTO_COD = E.PRODUTO_COD ");
    sql.append("LEFT JOIN PRODUTO_ADICIONAIS PA ON P.PRODUTO_COD = PA.PRODUTO_COD ");
    sql.append("LEFT JOIN PRODUTO_CLASSFISCAL PCF ON PA.CLASSFISCAL_COD = PCF.CLASSFISCAL_COD AND PCF.CLASSFISCAL_UF = ? ");

    argumentos.add(tabPrecoCod);
    argumentos.add(this.preferencias.vendedorCod);
    argumentos.add(ufDestino.toString());

    // WHERE is written only when at least one filter is present, and the AND joins below are added
    // only between filters that exist.
    if (temFiltroGrupo || temFiltroSubgrupo || temFiltroDescricao) {
      sql.append("WHERE ");
    }

    if (temFiltroGrupo) {
      sql.append("(P.GRUPOPRODUTO_COD = ?) ");
      argumentos.add(grupoProdutoCod);
      if (temFiltroSubgrupo || temFiltroDescricao) {
        sql.append("AND ");
      }
    }
    if (temFiltroSubgrupo) {
      sql.append("(P.SUBGRUPOPRODUTO_COD = ?) ");
      argumentos.add(subgrupoProdutoCod);
      if (temFiltroDescricao) {
        sql.append("AND ");
      }
    }

    if (temFiltroDescricao) {
      // Excluding the exact code keeps the row found by the first branch from appearing twice.
      sql.append("((P.PRODUTO_COD <> ?) AND (P.PRODUTO_DESCRICAO LIKE ?)) ");
      argumentos.add(filtroTmp);
      argumentos.add(filtroLike);
    }

    // Any other ordering type adds no ORDER BY.
    switch (tipoOrdenacao) {
      case Codigo:
        sql.append("ORDER BY P.PRODUTO_COD ");
        break;
      case Descricao:
        sql.append("ORDER BY P.PRODUTO_DESCRICAO ");
        break;
    }

    // In SQLite the ORDER BY and LIMIT after the last SELECT apply to the whole UNION ALL. LIMIT
    // takes the offset first and then the count, and the outer ORDER BY RECNO then moves an
    // exact-code match ahead of the other rows on the page.
    sql.append("LIMIT ?,?) AS P_RECNO ORDER BY P_RECNO.RECNO");
    argumentos.add(Integer.toString(inicio));
    argumentos.add(Integer.toString(maximo));

    String[] argumentosArray = new String[argumentos.size()];
    argumentos.toArray(argumentosArray);

    ProdutoCursor cursor = (ProdutoCursor) this.database.rawQueryWithFactory(
      new ProdutoCursor.ProdutoCursorFactory(), sql.toString(), argumentosArray, null);

    return cursor;
  }

  /**
   * Fills a Restricao with a code and message for the first rule that fails, or returns it
   * untouched when every rule passes.
   */
  public Restricao checkRestricao(ProdutoCursor cursor, boolean isTroca) {
    Context context = onLibrary.getContext();
    Restricao emptyRestricao = new Restricao();
    String descricaoProduto = cursor.getDescricao();
    // An exchange only requires the product to have unit rows; status, price table and quota are
    // not checked.
    if (isTroca) {
      ProdutoUnidadeProvider provider = new ProdutoUnidadeProvider();
      SQLiteCursor unidadeCursor = provider.queryByProdutoCod(cursor.getCodigo());
      if (unidadeCursor.getCount() == 0) {
        emptyRestricao.code = Restricao.CodigoRestricao.ProcedimentoCancelado;
        emptyRestricao.message = context.getString(R.string.produto_nao_permite_troca, descricaoProduto);
      }
      // The unit cursor is closed before returning, whether or not it had rows.
      unidadeCursor.close();
    } else {
      // For a sale, the checks run in order and stop at the first one that fails: blocked status,
      // then an expired price table, then the quota.
      if (cursor.getStatus() == ProdutoStatus.Bloqueado) {
        emptyRestricao.code = Restricao.CodigoRestricao.ProdutoBloqueado;
        emptyRestricao.message = context.getString(R.string.produto_esta_bloqueado, descricaoProduto);
        return emptyRestricao;
      }
      TabPrecoProvider tabPrecoProvider = new TabPrecoProvider();
      if (tabPrecoProvider.isExpired(cursor.getTabPrecoCod())) {
        emptyRestricao.code = Restricao.CodigoRestricao.ClienteTabelaPreco;
        emptyRestricao.message = context.getString(R.string.validade_tabela_preco_expirou);
        return emptyRestricao;
      }
      // The quota is checked only when it is enabled and the current order reports isRnActive.
      if ((this.preferencias.produtoCota != Parametros.Cota.Desativado) && (this.pedido.isRnActive())) {
        // The current order's number is excluded, so its own items do not reduce the balance.
        float saldoEstoque = cursor.calcularSaldoCota(this.pedido.getOrderNumber());
        // An empty or negative balance only warns, unless the quota mode is Bloqueio, in which
        // case the code becomes ProdutoCota.
        if (saldoEstoque <= 0) {
          emptyRestricao.code = Restricao.CodigoRestricao.MensagemAlerta;
          if (this.preferencias.produtoCota == Parametros.Cota.Bloqueio) {
            emptyRestricao.code = Restricao.CodigoRestricao.ProdutoCota;
          }
          emptyRestricao.message = context.getString(R.string.produto_quantidade_insuficiente, descricaoProduto, saldoEstoque);
        }
      }
    }
    return emptyRestricao;
  }

}
