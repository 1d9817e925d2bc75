/*
 * Client records are read from the local SQLite database through ClienteCursor, whose accessors
 * read columns by name. Every query runs through a private cursor factory, so callers always get a
 * ClienteCursor. findByCodigo loads one full client record with group, subgroup and category
 * descriptions plus open receivable and pending order totals; queryClientes returns a filtered,
 * paged list with a summary of positivation types. checkRestricoes needs a cursor from
 * findByCodigo, because it reads columns that only that query selects, and it runs its checks in
 * order, with later checks overwriting the message and code of earlier ones.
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
import java.util.Date;
import java.util.List;

/**
 * Query and rule holder for clients; database and preferences are fetched once at construction, so
 * preference changes made afterwards are not seen by an existing instance.
 */
public class Cliente {
    private SQLiteDatabase database;
    private AppPreferences preferences;

    public Cliente() {
        this.database = AppDatabase.getReadableDatabase();
        this.preferences = AppPreferences.getInstance();
    }

    /**
     * Single-letter codes stored in CLIENTE_STATUS and CLIENTE_REC_ST; toString returns the stored
     * letter, which fromValue compares against.
     */
    public enum Status {
        Ativo("A"),
        Bloqueado("B"),
        Prospect("P"),
        Enviado("E");

        private String value;

        Status(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Linear scan over the constants comparing stored letters; any unrecognised code, for
         * example "X", falls back to Bloqueado, so an unknown status makes checkRestricoes treat
         * the client as blocked.
         */
        public static Status fromValue(String value) {
            for (Status n : Status.values()) {
                if (n.toString().equals(value)) {
                    return n;
                }
            }
            return Bloqueado;
        }
    }

    /**
     * Filters on client code alone and leaves the cursor on the first matching row; if no row
     * matches, moveToFirst returns false and the accessors have no row to read.
     */
    public ClienteCursor findByCodigo(String clienteCod) {
        StringBuilder sql = new StringBuilder();

        // The _id column joins seller and client codes because Android cursor adapters require a
        // column by that name. CR_VR_TOTAL sums only unpaid receivables (CR_PGTO IS NULL), and
        // PEDIDO_VRPAGAR_TOTAL skips orders whose number ends in T. SUM over no rows yields NULL.
        // In hierarchical mode a subgroup code is matched together with its group code; otherwise
        // the subgroup code alone is used for the join.
        sql.append("SELECT ").
                append("CLIENTE.VENDEDOR_COD || CLIENTE.CLIENTE_COD AS _id,").
                append("CLIENTE.VENDEDOR_COD, ").
                append("CLIENTE.CLIENTE_COD, ").
                append("CLIENTE.CATEGORIA_COD, ").
                append("CATEGORIA.CATEGORIA_DESCRICAO, ").
                append("CLIENTE.GRUPOCLIENTE_COD, ").
                append("GRUPOCLIENTE.GRUPOCLIENTE_DESCRICAO, ").
                append("CLIENTE.SUBGRUPOCLIENTE_COD, ").
                append("SUBGRUPOCLIENTE.SUBGRUPOCLIENTE_DESCRICAO, ").
                append("CLIENTE.CLIENTE_ORDEM, ").
                append("CLIENTE.CLIENTE_NOMEFANTASIA, ").
                append("CLIENTE.CLIENTE_RAZAOSOCIAL, ").
                append("CLIENTE.CLIENTE_LOGRADOURO, ").
                append("CLIENTE.CLIENTE_BAIRRO, ").
                append("CLIENTE.CLIENTE_COMPLEMENTO, ").
                append("CLIENTE.CLIENTE_CIDADE, ").
                append("CLIENTE.CLIENTE_CEP, ").
                append("CLIENTE.CLIENTE_UF, ").
                append("CLIENTE.CLIENTE_FAX, ").
                append("CLIENTE.CLIENTE_EMAIL, ").
                append("CLIENTE.CLIENTE_PESSOA, ").
                append("CLIENTE.CLIENTE_CNPJCPF, ").
                append("CLIENTE.CLIENTE_IE, ").
                append("CLIENTE.CLIENTE_IM, ").
                append("CLIENTE.CLIENTE_CONTATO1, ").
                append("CLIENTE.CLIENTE_CONTATO2, ").
                append("CLIENTE.CLIENTE_TEL1, ").
                append("CLIENTE.CLIENTE_TEL2, ").
                append("CLIENTE.CLIENTE_HOMEPAGE, ").
                append("CLIENTE.CLIENTE_LIMITECREDITO, ").
                append("CLIENTE.CLIENTE_STATUS, ").
                append("CLIENTE.CLIENTE_STATUSDESCRICAO, ").
                append("CLIENTE.TABPRECO_COD, ").
                append("CLIENTE.TABCONDICAO_COD, ").
                append("CLIENTE.TABDESCONTO_COD, ").
                append("CLIENTE.CLIENTE_RN_CR_PZO_ALERTA, ").
                append("CLIENTE.CLIENTE_RN_CR_PZO_BLOQ, ").
                append("CLIENTE.CLIENTE_RINICIO, ").
                append("CLIENTE.CLIENTE_RTERMINO, ").
                append("CLIENTE.CLIENTE_REC_ST, ").
                append("(SELECT SUM(CR.CR_VR) FROM CR WHERE CR_PGTO IS NULL AND CR.VENDEDOR_COD = CLIENTE.VENDEDOR_COD AND CR.CLIENTE_COD = CLIENTE.CLIENTE_COD) AS CR_VR_TOTAL, ").
                append("(SELECT SUM(PEDIDO_VRPAGAR) FROM PEDIDO WHERE PEDIDO.VENDEDOR_COD = CLIENTE.VENDEDOR_COD AND PEDIDO.CLIENTE_COD = CLIENTE.CLIENTE_COD AND PEDIDO.PEDIDO_NUM NOT LIKE '%").append("T").append("') AS PEDIDO_VRPAGAR_TOTAL ").
                append("FROM CLIENTE ").
                append("LEFT JOIN GRUPOCLIENTE ON CLIENTE.GRUPOCLIENTE_COD = GRUPOCLIENTE.GRUPOCLIENTE_COD ").
                append("LEFT JOIN SUBGRUPOCLIENTE ON ").
                append((preferences.clienteSubgrupo == Parametros.SubGrupo.Hierarquico ? "CLIENTE.GRUPOCLIENTE_COD = SUBGRUPOCLIENTE.GRUPOCLIENTE_COD AND CLIENTE.SUBGRUPOCLIENTE_COD = SUBGRUPOCLIENTE.SUBGRUPOCLIENTE_COD " : "CLIENTE.SUBGRUPOCLIENTE_COD = SUBGRUPOCLIENTE.SUBGRUPOCLIENTE_COD ")).
                append("LEFT JOIN CATEGORIA ON CLIENTE.CATEGORIA_COD = CATEGORIA.CATEGORIA_COD ").
                append("WHERE (CLIENTE.CLIENTE_COD = ?)");

        String[] args = {clienteCod};
        // The factory makes rawQueryWithFactory build a ClienteCursor, which is why the cast
        // cannot fail.
        ClienteCursor cursor = (ClienteCursor) database.rawQueryWithFactory(new ClienteCursor.ClienteCursorFactory(), sql.toString(), args, null);

        cursor.moveToFirst();

        return cursor;
    }

    /**
     * query must not be null because it is trimmed at once; the returned cursor is not moved, so
     * the caller positions it before reading.
     */
    public ClienteCursor queryClientes(String grupoCod, String subgrupoCod, String query, Parametros.TipoOrdenacao ordenacao, int offset, int limite, String status) {
        List<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder();

        query = query.trim();
        // Spaces become wildcards and the whole text is wrapped in percent signs, so "joao silva"
        // becomes "%joao%silva%", matching both words in that order with anything between them.
        String queryLike = String.format("%%%s%%", query.replace(' ', '%'));
        boolean hasGrupo = !TextUtils.isEmpty(grupoCod);
        boolean hasSubgrupo = !TextUtils.isEmpty(subgrupoCod);
        boolean hasQuery = !TextUtils.isEmpty(query);

        // RECNO is 0 for a client whose code equals the search text and 1 otherwise, so an exact
        // code match sorts first. The positivation subquery first keeps one row per distinct type
        // per client with the type raised by one, then sums and subtracts one. For types 0 and 1
        // this gives 1+2-1 = 2, while a single type 1 gives 1 and a single type 0 gives 0; clients
        // without positivation rows get NULL from the left join. Rows whose CLIENTE_REC_ST is NULL
        // also fail the <> 'E' test under SQL comparison rules and are left out.
        sql.append("SELECT ").
                append("CLIENTE.VENDEDOR_COD || CLIENTE.CLIENTE_COD AS _id, ").
                append("CLIENTE.CLIENTE_COD, ").
                append("CLIENTE.CLIENTE_ORDEM, ").
                append("CLIENTE.CLIENTE_NOMEFANTASIA, ").
                append("CLIENTE.CLIENTE_RAZAOSOCIAL, ").
                append("CLIENTE.CLIENTE_CIDADE, ").
                append("CLIENTE.CLIENTE_UF, ").
                append("CLIENTE.CLIENTE_CONTATO1, ").
                append("CLIENTE.CLIENTE_TEL1, ").
                append("CLIENTE.CLIENTE_STATUS, ").
                append("CLIENTE.CLIENTE_STATUSDESCRICAO, ").
                append("CLIENTE.CLIENTE_REC_ST, ").
                append("POSITIVACAO.POSITIVACAO_TIPO, ").
                append("(CASE WHEN CLIENTE.CLIENTE_COD = ? THEN 0 ELSE 1 END) AS RECNO ").
                append("FROM CLIENTE LEFT JOIN ").
                append("(").
                append("SELECT ").
                append("   VENDEDOR_COD, ").
                append("   CLIENTE_COD, ").
                append("   SUM(POSITIVACAO_TIPO) -1 AS POSITIVACAO_TIPO ").
                append(" FROM ( ").
                append("   SELECT ").
                append("     VENDEDOR_COD, ").
                append("     CLIENTE_COD, ").
                append("     (POSITIVACAO_TIPO + 1) AS POSITIVACAO_TIPO ").
                append("   FROM POSITIVACAO ").
                append("   GROUP BY VENDEDOR_COD, CLIENTE_COD, POSITIVACAO_TIPO) ").
                append(" GROUP BY VENDEDOR_COD, CLIENTE_COD) AS POSITIVACAO ").
                append("ON CLIENTE.VENDEDOR_COD = POSITIVACAO.VENDEDOR_COD ").
                append("AND CLIENTE.CLIENTE_COD = POSITIVACAO.CLIENTE_COD ").
                append("WHERE (CLIENTE.CLIENTE_REC_ST <> 'E') ");

        // Arguments are bound by position, so this value for the RECNO placeholder must be added
        // before any filter argument, and every later add must follow the order of the
        // placeholders appended to sql.
        args.add(query);

        if (hasGrupo) {
            sql.append("AND (CLIENTE.GRUPOCLIENTE_COD = ?) ");
            args.add(grupoCod);
        }

        if (hasSubgrupo) {
            sql.append("AND (CLIENTE.SUBGRUPOCLIENTE_COD = ?) ");
            args.add(subgrupoCod);
        }

        // The exact-code comparison uses the trimmed text, while the two LIKE tests use the
        // wildcard form, so three arguments are added for this clause.
        if (hasQuery) {
            sql.append("AND ((CLIENTE.CLIENTE_COD = ?) OR ((CLIENTE.CLIENTE_RAZAOSOCIAL LIKE ?) OR (CLIENTE.CLIENTE_NOMEFANTASIA LIKE ?))) ");
            args.add(query);
            args.add(queryLike);
            args.add(queryLike);
        }

        // An empty or null status adds no filter, so clients of every status are listed.
        if (!TextUtils.isEmpty(status)) {
            sql.append("AND CLIENTE.CLIENTE_STATUS = ? ");
            args.add(status);
        }

        // Secondary ordering follows RECNO and CLIENTE_ORDEM; with Descricao and a filter setting
        // that is neither razao social nor nome fantasia, no extra sort column is appended.
        sql.append("ORDER BY RECNO, CLIENTE.CLIENTE_ORDEM ");

        switch (ordenacao) {
            case Codigo:
                sql.append(", CLIENTE.CLIENTE_COD ");
                break;
            case Descricao:
                if (preferences.clienteFiltro == Parametros.ClienteFiltro.RazaoSocial) {
                    sql.append(", CLIENTE.CLIENTE_RAZAOSOCIAL ");
                } else if (preferences.clienteFiltro == Parametros.ClienteFiltro.NomeFantasia) {
                    sql.append(", CLIENTE.CLIENTE_NOMEFANTASIA ");
                }
                break;
        }

        // SQLite reads LIMIT a,b as offset a and count b, so offset 40 with limite 20 returns rows
        // 41 through 60 of the ordered result.
        sql.append("LIMIT ?,?");

        args.add(Integer.toString(offset));
        args.add(Integer.toString(limite));

        String SQL = sql.toString();
        String[] ARGS = args.toArray(new String[args.size()]);

        ClienteCursor cliente = (ClienteCursor) database.rawQueryWithFactory(new ClienteCursor.ClienteCursorFactory(), SQL, ARGS, null);

        return cliente;
    }

    /**
     * Returns a Restricao whose code is SemRestricao, MensagemAlerta or a blocking code, with the
     * last message set by the checks.
     */
    public Restricao checkRestricoes(final ClienteCursor clienteCursor) {
        Context context = onLibrary.getContext();
        Restricao restricao = new Restricao();
        // Stays null when the name filter preference is neither razao social nor nome fantasia,
        // and is passed into the formatted messages as is.
        String nome_cliente = null;

        if (preferences.clienteFiltro == Parametros.ClienteFiltro.RazaoSocial) {
            nome_cliente = clienteCursor.getRazaoSocial();
        } else if (preferences.clienteFiltro == Parametros.ClienteFiltro.NomeFantasia) {
            nome_cliente = clienteCursor.getNomeFantasia();
        }

        boolean saiu = false;
        String mensagem = null;

        Restricao.CodigoRestricao codigoRestricao = Restricao.CodigoRestricao.SemRestricao;

        // A blocked status or a sent record status blocks the client, and saiu then skips the
        // credit and receivables checks.
        if (clienteCursor.getStatus() == Status.Bloqueado || clienteCursor.getStatusRec() == Status.Enviado) {
            mensagem = context.getString(R.string.cliente_esta_bloqueado, nome_cliente);
            codigoRestricao = Restricao.CodigoRestricao.ClienteBloqueado;
            saiu = true;
        }

        // A prospect can only place orders when cadcliPedido is true; this check overwrites the
        // code set by the previous one if both apply.
        if (clienteCursor.getStatusRec() == Status.Prospect && preferences.cadcliPedido != true) {
            mensagem = context.getString(R.string.cliente_esta_bloqueado, nome_cliente);
            codigoRestricao = Restricao.CodigoRestricao.ClienteCadastradoBloqueadoPedido;
            saiu = true;
        }

        // Credit is checked only when enabled and not already blocked. In alert mode only the
        // message is set, so the code stays SemRestricao and later becomes MensagemAlerta.
        // Example: limit 1000, open receivables 600 and pending orders 500 leave -100, which is at
        // or below zero.
        if (preferences.clienteLimiteCredito != Parametros.LimiteCredito.Desativado && !saiu) {
            if (clienteCursor.getCreditoDisponivel() <= 0) {
                mensagem = context.getString(R.string.credito_indisponivel_para_cliente, nome_cliente, clienteCursor.getCreditoDisponivel());

                if (preferences.clienteLimiteCredito == Parametros.LimiteCredito.Bloqueio) {
                    codigoRestricao = Restricao.CodigoRestricao.ClienteLimiteCredito;
                    saiu = true;
                }
            }
        }

        int prazoAlerta;
        int prazoBloqueio;

        // Per-client periods override the preference defaults; a non-empty value must parse as an
        // integer or parseInt throws.
        if (TextUtils.isEmpty(clienteCursor.getPrazoAlertaCr())) {
            prazoAlerta = preferences.clienteRnCrPzoAlerta;
        } else {
            prazoAlerta = Integer.parseInt(clienteCursor.getPrazoAlertaCr());
        }

        if (TextUtils.isEmpty(clienteCursor.getPrazoBloqueioCr())) {
            prazoBloqueio = preferences.clienteRnCrPzoBloq;
        } else {
            prazoBloqueio = Integer.parseInt(clienteCursor.getPrazoBloqueioCr());
        }

        // The blocking count takes priority for the message and the code; overdue accounts past
        // only the alert period set a message without a code.
        if ((prazoAlerta > 0 || prazoBloqueio > 0) && !saiu) {
            int[] contas = countContasAtrasadas(clienteCursor.getCodigo(), prazoAlerta, prazoBloqueio);

            int qtdeVencidasAlerta = contas[0];
            int qtdeVencidasBloqueio = contas[1];

            if (qtdeVencidasBloqueio > 0) {
                mensagem = context.getResources().getQuantityString(R.plurals.contas_em_atraso, qtdeVencidasBloqueio, nome_cliente, qtdeVencidasBloqueio);
                codigoRestricao = Restricao.CodigoRestricao.ClienteContasReceber;
            } else if (qtdeVencidasAlerta > 0) {
                mensagem = context.getResources().getQuantityString(R.plurals.contas_em_atraso, qtdeVencidasAlerta, nome_cliente, qtdeVencidasAlerta);
            }
        }

        // The price table expiry check runs even for clients already blocked and overwrites any
        // earlier message and code, so an expired table always wins.
        if ((new TabPrecoProvider().isExpired(clienteCursor.getTabPrecoCod()))) {
            mensagem = context.getString(R.string.validade_tabela_preco_expirou);
            codigoRestricao = Restricao.CodigoRestricao.ClienteTabelaPreco;
        }

        restricao.code = codigoRestricao;
        restricao.message = mensagem;

        // A message left without a restriction code, such as a credit or overdue alert, is
        // reported as MensagemAlerta.
        if (restricao.code == Restricao.CodigoRestricao.SemRestricao && mensagem != null) {
            restricao.code = Restricao.CodigoRestricao.MensagemAlerta;
        }

        return restricao;
    }

    /**
     * Returns {alert count, block count}; each count stays 0 when its period is 0 or its query
     * throws.
     */
    private int[] countContasAtrasadas(String clienteCod, int prazoAlerta, int prazoBloqueio) {
        if ((prazoAlerta == 0) && (prazoBloqueio == 0)) {
            return new int[]{0, 0};
        }

        String sql = "SELECT COUNT(CR_NUM) AS QTDE_VENCIDAS FROM CR " +
                " WHERE (VENDEDOR_COD = ?) AND (CLIENTE_COD = ?) AND (DATE(CR_VECTO) <= ?) AND (CR_PGTO IS NULL)";

        // One compiled statement is reused for both counts, with only the third parameter rebound
        // between them.
        SQLiteStatement stmt = database.compileStatement(sql);

        // The seller code comes from preferences, not from the client cursor.
        stmt.bindString(1, preferences.vendedorCod);
        stmt.bindString(2, clienteCod);

        int mensagem_warning = 0;
        int mensagem_erro = 0;

        if (prazoAlerta != 0) {
            // The period is negated before being passed to getDateOffset, and the query counts
            // unpaid receivables whose due date is on or before the returned date.
            stmt.bindString(3, onLibrary.getDateOffset(prazoAlerta * -1));

            try {
                mensagem_warning = (int) stmt.simpleQueryForLong();
            } catch (Exception ex) {
                mensagem_warning = 0;
                ex.printStackTrace();
            }
        }

        if (prazoBloqueio != 0) {
            stmt.bindString(3, onLibrary.getDateOffset(prazoBloqueio * -1));

            try {
                mensagem_erro = (int) stmt.simpleQueryForLong();
            } catch (Exception ex) {
                mensagem_erro = 0;
                ex.printStackTrace();
            }
        }

        stmt.close();

        return new int[]{mensagem_warning, mensagem_erro};
    }
    /**
     * Each accessor looks up its column by name on every call; getColumnIndexOrThrow throws
     * IllegalArgumentException when the column is not in the query, for example getTel2 on a
     * cursor from queryClientes.
     */
    public static class ClienteCursor extends SQLiteCursor {

        /**
         * The stored text is converted from SQLite format to a date-time string and then parsed
         * into a Date by onLibrary.
         */
        public Date getRelacionamentoInicio() {
            String date = this.getString(this.getColumnIndexOrThrow("CLIENTE_RINICIO"));
            return onLibrary.toDate(onLibrary.convertDate(date, onLibrary.DateConversion.SQLiteToDateTime), onLibrary.DateFormatTo.DateTime);
        }

        public Date getRelacionamentoTermino() {
            String date = this.getString(this.getColumnIndexOrThrow("CLIENTE_RTERMINO"));
            return onLibrary.toDate(onLibrary.convertDate(date, onLibrary.DateConversion.SQLiteToDateTime), onLibrary.DateFormatTo.DateTime);
        }

        public String getRazaoSocial() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_RAZAOSOCIAL"));
        }

        /**
         * NULL is read as Ativo, while an unknown letter becomes Bloqueado through fromValue.
         */
        public Status getStatusRec() {
            String value = this.getString(this.getColumnIndexOrThrow("CLIENTE_REC_ST"));
            if (value == null)
                return Status.Ativo;

            return Status.fromValue(value);
        }

        public Status getStatus() {
            String value = this.getString(this.getColumnIndexOrThrow("CLIENTE_STATUS"));
            if (value == null)
                return Status.Ativo;

            return Status.fromValue(value);
        }

        /**
         * Pipe separators in the stored description are turned into HTML line breaks for display.
         */
        public String getStatusDescricao() {
            String value = this.getString(this.getColumnIndexOrThrow("CLIENTE_STATUSDESCRICAO"));
            return value.replace("|", "<br>");
        }

        public String getSubgrupoCod() {
            return this.getString(this.getColumnIndexOrThrow("SUBGRUPOCLIENTE_COD"));
        }

        public String getSubgrupoDescricao() {
            return this.getString(this.getColumnIndexOrThrow("SUBGRUPOCLIENTE_DESCRICAO"));
        }

        public String getTabCondicaoCod() {
            return this.getString(this.getColumnIndexOrThrow("TABCONDICAO_COD"));
        }

        public String getTabDescontoCod() {
            return this.getString(this.getColumnIndexOrThrow("TABDESCONTO_COD"));
        }

        public String getTabPrecoCod() {
            return this.getString(this.getColumnIndexOrThrow("TABPRECO_COD"));
        }

        public String getTel1() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_TEL1"));
        }

        public String getTel2() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_TEL2"));
        }

        /**
         * CR_VR_TOTAL and PEDIDO_VRPAGAR_TOTAL exist only in the findByCodigo result.
         */
        public float getCrValorTotal() {
            return this.getFloat(this.getColumnIndexOrThrow("CR_VR_TOTAL"));
        }

        public float getPedidoValorTotal() {
            return this.getFloat(this.getColumnIndexOrThrow("PEDIDO_VRPAGAR_TOTAL"));
        }

        public Parametros.UF getUf() {
            return Parametros.UF.fromString(this.getString(this.getColumnIndexOrThrow("CLIENTE_UF")));
        }

        public String getVendedorCod() {
            return this.getString(this.getColumnIndexOrThrow("VENDEDOR_COD"));
        }

        public String getBairro() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_BAIRRO"));
        }

        public String getCep() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_CEP"));
        }

        public String getCnpjCpf() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_CNPJCPF"));
        }

        public String getCategoriaCod() {
            return this.getString(this.getColumnIndexOrThrow("CATEGORIA_COD"));
        }

        public String getCategoriaDescricao() {
            return this.getString(this.getColumnIndexOrThrow("CATEGORIA_DESCRICAO"));
        }

        public String getCidade() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_CIDADE"));
        }

        public String getCodigo() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_COD"));
        }

        public String getComplemento() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_COMPLEMENTO"));
        }

        public String getPrazoAlertaCr() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_RN_CR_PZO_ALERTA"));
        }

        public String getPrazoBloqueioCr() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_RN_CR_PZO_BLOQ"));
        }

        public String getContato1() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_CONTATO1"));
        }

        public String getContato2() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_CONTATO2"));
        }

        /**
         * Available credit is the limit minus unpaid receivables and pending orders; for example
         * 1000 - (300 + 200) gives 500.
         */
        public float getCreditoDisponivel() {
            float limiteCredito = this.getFloat(this.getColumnIndexOrThrow("CLIENTE_LIMITECREDITO"));
            float crValorTotal = this.getFloat(this.getColumnIndexOrThrow("CR_VR_TOTAL"));
            float pedidoValorTotal = this.getFloat(this.getColumnIndexOrThrow("PEDIDO_VRPAGAR_TOTAL"));

            return (limiteCredito - (crValorTotal + pedidoValorTotal));
        }

        public String getEmail() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_EMAIL"));
        }

        public String getFax() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_FAX"));
        }

        public String getGrupoCod() {
            return this.getString(this.getColumnIndexOrThrow("GRUPOCLIENTE_COD"));
        }

        public String getGrupoDescricao() {
            return this.getString(this.getColumnIndexOrThrow("GRUPOCLIENTE_DESCRICAO"));
        }

        public String getHomepage() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_HOMEPAGE"));
        }

        public String getIe() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_IE"));
        }

        public String getIm() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_IM"));
        }

        public float getLimiteCredito() {
            return this.getFloat(this.getColumnIndexOrThrow("CLIENTE_LIMITECREDITO"));
        }

        public String getLogradouro() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_LOGRADOURO"));
        }

        public String getNomeFantasia() {
            return this.getString(this.getColumnIndexOrThrow("CLIENTE_NOMEFANTASIA"));
        }

        public int getOrdem() {
            return this.getInt(this.getColumnIndexOrThrow("CLIENTE_ORDEM"));
        }

        public Parametros.Pessoa getPessoa() {
            return Parametros.Pessoa.fromString(getString(getColumnIndexOrThrow("CLIENTE_PESSOA")));
        }

        /**
         * NULL, which the left join yields for clients without positivation rows, maps to
         * SemPositivacao; other values are the combined sum computed in queryClientes.
         */
        public Positivacao.PositivacaoTipo getPositivacaoTipo() {
            String positivacao = getString(getColumnIndexOrThrow("POSITIVACAO_TIPO"));
            if (positivacao == null)
                return Positivacao.PositivacaoTipo.SemPositivacao;

            return Positivacao.PositivacaoTipo.fromString(positivacao);
        }

        /**
         * Private so that ClienteCursor instances are created only by ClienteCursorFactory during
         * a query.
         */
        private ClienteCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
            super(db, driver, editTable, query);
        }

        /**
         * Passed to rawQueryWithFactory so that SQLiteDatabase builds a ClienteCursor instead of a
         * plain SQLiteCursor.
         */
        private static class ClienteCursorFactory implements SQLiteDatabase.CursorFactory {
            @Override
            public SQLiteCursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
                return new ClienteCursor(db, masterQuery, editTable, query);
            }
        }
    }
}
