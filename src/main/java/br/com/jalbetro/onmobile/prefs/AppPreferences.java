/*
 * Loads the app's configuration from the CONTROLE key/value table of the app database into one
 * shared object, whose public fields hold the values as booleans, numbers, enums, dates and
 * strings, with literal or string-resource defaults for missing keys. openInstance creates that
 * object and loads it on first use, reloads it only when asked, and on every call rebuilds the
 * working directory paths from the empresaCnpj value and the internal-memory choice. Loading
 * rebinds one compiled SELECT per key, while save and importFromFile write through INSERT OR
 * REPLACE inside a transaction. The order-code methods change pedidoCod, pedidoCodTemp and
 * pedidoTempMd5 in memory and then call save at once.
 */
package br.com.jalbetro.onmobile.prefs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.text.TextUtils;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.AppDatabase;
import br.com.jalbetro.onmobile.util.onLibrary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * Most settings are public mutable fields. Only the keys written by save outlive a reload, so a
 * change to any other field is lost the next time loadSettings runs.
 */
@SuppressWarnings("unused")
public final class AppPreferences
{
    /**
     * Lazily created by openInstance and then reused. It is assigned before its first loadSettings
     * call, so if that load throws, the partly filled object stays cached and is reloaded only
     * through openInstance(true).
     */
    private static AppPreferences instance = null;
    /**
     * Chooses the base of the per-company paths in openInstance: getFilesDirPath when true,
     * getStoragePath when false.
     */
    private boolean internalMemory;
    public String appVersionName;
    public String empresaCnpj;
    public String vendedorCod;
    public String vendedorNome;
    public String vendedorPwd;
    public String serverHost;
    public int serverPort;
    public String serverUser;
    public String serverPasswd;
    public String pathCarga = "/carga";
    public String pathDescarga = "/descarga";
    public String pathAtualizacao = "/atualizacao";
    public String pathImagens = "/imagens";
    /**
     * Last order code handed out, kept as a zero-padded string through padLeft. nextPedidoCod
     * parses it as an int, so it must stay numeric.
     */
    private String pedidoCod;
    /**
     * Empty when no temporary order is pending, which is what hasPedidoCodTemp tests. It is set
     * together with pedidoTempMd5 by setPedidoTemp.
     */
    private String pedidoCodTemp;
    private String pedidoTempMd5;
    /**
     * The three dates are never null after a load: a missing or unparsable value becomes the time
     * of the load.
     */
    public Date dataUltimaSinc;
    public Date dataUltimaLib;
    public Date dataUltimaExec;
    public boolean sincBloqRemoto;
    public String dbVersion;
    public String versaoKey = "versao";
    public String apkName = "atualizacao.apk";
    public String deviceId;
    public boolean gerenciarConexao;
    public Parametros.ClienteFiltro clienteFiltro;
    public Parametros.TabelaCondicao tabCondicao;
    public boolean condicaoAutomatica;
    public boolean condicaoUltCompras;
    public Parametros.CondicaoFator condicaoFator;
    public boolean condicaoPrecoPadrao;
    public boolean condicaoPrecoDesconto;
    public boolean condicaoFatorMinimo;
    public boolean condicaoFatorMaximo;
    public boolean condicaoFatorVenda;
    public Parametros.SubGrupo clienteSubgrupo;
    public String clienteGrupoDescr;
    public String clienteSubgrupoDescr;
    public boolean clienteExibirObs;
    public boolean clienteTel;
    public boolean clienteSms;
    public boolean clienteEmail;
    public boolean clienteMapa;
    public int pedidoDias;
    public boolean pedidoNf;
    public int pedidoDataEntrega;
    public boolean pedidoConfDataEntrega;
    public boolean pedidoContarItem;
    public boolean pedidoExibirResumo;
    public boolean descontoPedidoLimite;
    public boolean descontoPedidoHabilitado;
    public boolean descontoPedidoAlt;
    public Parametros.Desconto descontoPedidoConfig;
    public int descontoPedidoDec;
    public boolean descontoProduto;
    public int descontoProdutoDec;
    public boolean descontoProdutoLimite;
    public boolean alterarProdutoVr;
    public boolean produtoVrAltAlterar;
    public Parametros.DescontoPrecedencia descontoPrecedencia;
    public Parametros.PedidoMinimo pedidoMinimo;
    /**
     * Holds the PEDIDO_MIN_UE value divided by 1,000,000. pedidoMinVr holds its key's value
     * divided by 100.
     */
    public float pedidoMinUe;
    public float pedidoMinVr;
    public boolean pedidoSemItem;
    public boolean tabelaPreco;
    public Parametros.Cota produtoCota;
    public Parametros.LimiteCredito clienteLimiteCredito;
    public int clienteRnCrPzoAlerta;
    public int clienteRnCrPzoBloq;
    public boolean positivacao;
    public Parametros.Mensagem positivacaoMsg;
    public Parametros.Mensagem negativacaoMsg;
    public boolean negativacaoCancelarPedido;
    public boolean negativacaoPermiteExcluir;
    public int positivacaoDias;
    public boolean positivacaoMensal;
    public boolean relatorios;
    public boolean abaCliContato;
    public boolean abaCliCredito;
    public boolean abaCliReceber;
    public boolean abaCliUltCompras;
    public boolean abaCliPositivacao;
    public boolean abaCadCliContatos;
    public boolean abaCadCliRegras;
    public boolean abaProPrecos;
    public boolean abaProFotos;
    public boolean abaProUltCompras;
    public boolean pedidoObsSimples;
    public int pedidoObsLimite;
    public boolean abaPedidoObsEstendida;
    public int obsEstendidaLimite;
    public boolean abaPedidoTroca;
    public boolean abaPedidoBrinde;
    public boolean duplaConfirmacao;
    public int sincDiasAviso;
    public int sincDiasBloqPed;
    public int sincDiasBloqSis;
    public int sincPedidoQtdeAviso;
    public int sincPedidoQtdeBloq;
    public float sincPedidoUeAviso;
    public float sincPedidoUeBloq;
    public float sincPedidoValorAviso;
    public float sincPedidoValorBloq;
    public boolean estoquePedidoDias;
    /**
     * Shares the ESTOQUE_PEDIDO_DIAS key with estoquePedidoDias, but defaults to 1 instead of 0
     * when the key is absent.
     */
    public int estoquePedidoDiasCount;
    public Parametros.SubGrupo produtoSubgrupo;
    public String produtoGrupoDescr;
    public String produtoSubgrupoDescr;
    public boolean produtoVrBase;
    public boolean produtoVrBaseMin;
    public boolean produtoVrBaseMax;
    public boolean produtoVrCondMin;
    public boolean produtoVrCondMax;
    public boolean produtoPack;
    public boolean produtoPackConverte;
    public boolean produtoExibirObs;
    public boolean produtoAlertarQtde;
    /**
     * Holds the PRODUTO_ALERTAR_QTDE_FATOR value divided by 1000, so a stored "1500" becomes 1.5.
     */
    public float produtoAlertarQtdeFator;
    public int produtoQtdeDec;
    public int produtoValorDec;
    public Parametros.PrecoQuantidadeFiltro ultimoFiltroProduto;
    public Parametros.PrecoQuantidade ultimoPrecoProduto;
    public Parametros.PrecoQuantidade ultimaQtdeProduto;
    public Parametros.UF empresaUf;
    public boolean produtoVrAltSt;
    public boolean produtoVrAlt;
    public boolean produtoVrAltCalc;
    public String produtoVrAltDesc;
    public String produtoPackVrAltDesc;
    public boolean produtoSubtAlt;
    public String produtoSubtAltDesc;
    public String pedidoVrItemTitulo;
    public String pedidoVrTotTitulo;
    public boolean produtoVrTabela;
    public boolean produtoVrAltTabela;
    public boolean produtoPackVrTabela;
    public boolean produtoPackVrAltTabela;
    public boolean nfitVrAlt;
    public String nfitVrAltDesc;
    public boolean nfitSubtAlt;
    public String nfitSubtAltDesc;
    public boolean tipoFreteAtivo;
    public Parametros.Frete tipoFretePadrao;
    public String tipoFreteCifDescricao;
    public String tipoFreteFobDescricao;
    public Parametros.FreteFormula tipoFreteCifFormula;
    public Parametros.FreteFormula tipoFreteFobFormula;
    public boolean cadcliAtivo;
    public boolean cadcliPedido;
    public int cadcliDias;
    public Parametros.TipoCampo cadcliPessoaTipo;
    public Parametros.Pessoa cadcliPessoaPadrao;
    public Parametros.TipoCampo cadcliRazaoSocialTipo;
    public String cadcliRazaoSocialPadrao;
    public Parametros.TipoCampo cadcliNomeFantasiaTipo;
    public String cadcliNomeFantasiaPadrao;
    public Parametros.TipoCampo cadcliLogradouroTipo;
    public String cadcliLogradouroPadrao;
    public Parametros.TipoCampo cadcliBairroTipo;
    public String cadcliBairroPadrao;
    public Parametros.TipoCampo cadcliComplementoTipo;
    public String cadcliComplementoPadrao;
    public Parametros.TipoCampo cadcliCidadeTipo;
    public String cadcliCidadePadrao;
    public Parametros.TipoCampo cadcliCepTipo;
    public String cadcliCepPadrao;
    public Parametros.TipoCampo cadcliUfTipo;
    public String cadcliUfPadrao;
    public Parametros.TipoCampo cadcliContato1Tipo;
    public String cadcliContato1Padrao;
    public Parametros.TipoCampo cadcliTel1Tipo;
    public String cadcliTel1Padrao;
    public Parametros.TipoCampo cadcliContato2Tipo;
    public String cadcliContato2Padrao;
    public Parametros.TipoCampo cadcliTel2Tipo;
    public String cadcliTel2Padrao;
    public Parametros.TipoCampo cadcliFaxTipo;
    public String cadcliFaxPadrao;
    public Parametros.TipoCampo cadcliEmailTipo;
    public String cadcliEmailPadrao;
    public Parametros.TipoCampo cadcliIeTipo;
    public String cadcliIePadrao;
    public Parametros.TipoCampo cadcliImTipo;
    public String cadcliImPadrao;
    public Parametros.TipoCampo cadcliCategoriaTipo;
    public String cadcliCategoriaPadrao;
    public Parametros.TipoCampo cadcliGrupoClienteTipo;
    public String cadcliGrupoClientePadrao;
    public Parametros.TipoCampo cadcliSubgrupoClienteTipo;
    public String cadcliSubgrupoClientePadrao;
    public Parametros.TipoCampo cadcliLimiteCreditoTipo;
    public float cadcliLimiteCreditoPadrao;
    public Parametros.TipoCampo cadcliTabPrecoTipo;
    public String cadcliTabPrecoPadrao;
    public Parametros.TipoCampo cadcliTabCondicaoTipo;
    public String cadcliTabCondicaoPadrao;
    public String cadcliTabDescontoPadrao;
    public String cadcliStatusDescricaoPadrao;
    /**
     * These path fields are filled only by openInstance, after loadSettings. They stay null on an
     * object whose openInstance call has not yet returned.
     */
    public String zipCargaPath;
    public String zipDescargaPath;
    public String cargaDir;
    public String descargaDir;
    public String atualizacaoDir;
    public String imagensDir;
    public String dadosDir;
    public String nfeDir;
    public String restoreDbPath;

    /**
     * Private, so the only way to get an instance is openInstance or getInstance.
     */
    private AppPreferences()
    {

    }

    /**
     * Reads every setting from the CONTROLE key/value table, falling back to the literal defaults
     * below when a key is absent. A non-numeric value in any key parsed with Integer.parseInt or
     * Float.parseFloat throws NumberFormatException out of this method. Fields assigned before
     * that key keep their new values, and the statement is still closed.
     */
    private void loadSettings()
    {
        final SQLiteDatabase db = AppDatabase.getReadableDatabase();
        // A single compiled statement serves every key: queryStringOrDefault rebinds parameter 1
        // before each query, so the order of reads does not matter to the statement.
        SQLiteStatement s = db.compileStatement("SELECT CONTENT FROM CONTROLE WHERE PARM = ?");
        try
        {
        Context context = onLibrary.getContext();

        // API levels above 28 (Android P) always use internal memory whatever MEMORIA_INTERNA
        // holds. Below that, only the stored value "1" enables it.
        internalMemory = Build.VERSION.SDK_INT > Build.VERSION_CODES.P || queryStringOrDefault(s, "MEMORIA_INTERNA", "0").equalsIgnoreCase("1");
        appVersionName = onLibrary.getAppVersionName();
        // Reports the SQLite database's own version number as a string, not a CONTROLE value.
        dbVersion = Integer.toString(db.getVersion());
        deviceId = onLibrary.getDeviceId();
        // queryString yields "" rather than null for an absent key, so empresaCnpj is never null
        // after a load. openInstance relies on it when building paths.
        empresaCnpj = queryString(s, "EMPRESA_CNPJ");
        serverHost = queryStringOrDefault(s, "SERVER_HOST", "sync.onmobile.com.br");
        serverPort = Integer.parseInt(queryStringOrDefault(s, "SERVER_PORT", "21"));
        serverUser = queryString(s, "SERVER_USER");
        serverPasswd = queryString(s, "SERVER_PASSWD");
        gerenciarConexao = queryStringOrDefault(s, "GERENCIAR_CONEXAO", "0").equalsIgnoreCase("1");

        // The effective order code is the larger of PEDIDO_COD_ONLINK and PEDIDO_COD, compared as
        // integers. For example, ONLINK "0000000123" and PEDIDO_COD "45" give 123 > 45, so
        // pedidoCod becomes "0000000123". On a tie the PEDIDO_COD string is kept. A value above
        // 2147483647 or with non-digits makes Integer.parseInt throw.
        String pedidoCodOnLink = onLibrary.padLeft(queryStringOrDefault(s, "PEDIDO_COD_ONLINK", "0000000000"), 10, '0');
        pedidoCod = onLibrary.padLeft(queryStringOrDefault(s, "PEDIDO_COD", "0000000001"), 10, '0');
        int onLinkCodInt = Integer.parseInt(pedidoCodOnLink);
        int pedidoCodInt = Integer.parseInt(pedidoCod);
        if (onLinkCodInt > pedidoCodInt)
            pedidoCod = pedidoCodOnLink;

        // Stored values are trimmed and absent keys give "", so these two fields are never null
        // after a load. That keeps save's bindString calls from failing on them.
        pedidoCodTemp = queryStringOrDefault(s, "PEDIDO_COD_TEMP", "");
        pedidoTempMd5 = queryStringOrDefault(s, "PEDIDO_TEMP_MD5", "");

        vendedorCod = queryString(s, "VENDEDOR_COD");
        // vendedorCod comes from queryString and is at least "", so the selection argument is
        // never null. A seller code with no VENDEDOR row leaves vendedorNome as "".
        Cursor c = db.rawQuery("SELECT VENDEDOR_NOME FROM VENDEDOR WHERE VENDEDOR_COD = ?", new String[]{ vendedorCod });
        if (c.moveToFirst())
            vendedorNome = c.getString(0);
        else
            vendedorNome = "";

        // Closed before the next read so the cursor is not left open during the remaining queries.
        c.close();
        vendedorPwd = queryString(s, "VENDEDOR_PWD");
        clienteFiltro = Parametros.ClienteFiltro.fromValue(queryStringOrDefault(s, "CLIENTE_FILTRO", "RAZAOSOCIAL"));
        tabCondicao = Parametros.TabelaCondicao.fromValue(queryStringOrDefault(s, "TABCONDICAO", "CLIENTE"));
        condicaoAutomatica = queryStringOrDefault(s, "CONDICAO_AUTOMATICA", "1").equalsIgnoreCase("1");
        condicaoUltCompras = queryStringOrDefault(s, "CONDICAO_ULTCOMPRAS", "0").equalsIgnoreCase("1");
        condicaoFator = Parametros.CondicaoFator.fromValue(queryStringOrDefault(s, "CONDICAO_FATOR", "PRODUTO"));
        condicaoPrecoPadrao = queryStringOrDefault(s, "CONDICAO_PRECO_PADRAO", "0").equalsIgnoreCase("1");
        condicaoPrecoDesconto = queryStringOrDefault(s, "CONDICAO_PRECO_DESCONTO", "0").equalsIgnoreCase("1");
        condicaoFatorMinimo = queryStringOrDefault(s, "CONDICAO_FATOR_MINIMO", "1").equalsIgnoreCase("1");
        condicaoFatorMaximo = queryStringOrDefault(s, "CONDICAO_FATOR_MAXIMO", "1").equalsIgnoreCase("1");
        condicaoFatorVenda = queryStringOrDefault(s, "CONDICAO_FATOR_VENDA", "1").equalsIgnoreCase("1");

        clienteSubgrupo = Parametros.SubGrupo.fromValue(queryStringOrDefault(s, "CLIENTE_SUBGRUPO", "0"));
        // The resource default applies only when the key is missing. A key stored with a blank
        // value yields "", not the resource text.
        clienteGrupoDescr = queryStringOrDefault(s, "CLIENTE_GRUPO_DESCR", context.getString(R.string.grupo));
        clienteSubgrupoDescr = queryStringOrDefault(s, "CLIENTE_SUBGRUPO_DESCR", context.getString(R.string.subgrupo));
        clienteExibirObs = queryStringOrDefault(s, "CLIENTE_EXIBIR_OBS", "0").equalsIgnoreCase("1");
        clienteTel = queryStringOrDefault(s, "CLIENTE_TEL", "1").equalsIgnoreCase("1");
        clienteSms = queryStringOrDefault(s, "CLIENTE_SMS", "1").equalsIgnoreCase("1");
        clienteEmail = queryStringOrDefault(s, "CLIENTE_EMAIL", "1").equalsIgnoreCase("1");
        clienteMapa = queryStringOrDefault(s, "CLIENTE_MAPA", "1").equalsIgnoreCase("1");

        pedidoDias = Integer.parseInt(queryStringOrDefault(s, "PEDIDO_DIAS", "30"));
        pedidoNf = queryStringOrDefault(s, "PEDIDO_NF", "1").equalsIgnoreCase("1");
        pedidoDataEntrega = Integer.parseInt(queryStringOrDefault(s, "PEDIDO_DATA_ENTREGA", "15"));
        pedidoConfDataEntrega = queryStringOrDefault(s, "PEDIDO_CONF_DATA_ENTREGA", "0").equalsIgnoreCase("1");
        pedidoContarItem = queryStringOrDefault(s, "PEDIDO_CONTAR_ITEM", "0").equalsIgnoreCase("1");
        Parametros.TituloCampo.fromValue(queryStringOrDefault(s, "PEDIDO_TOTS_PADRAO", "P"));
        pedidoExibirResumo = queryStringOrDefault(s, "PEDIDO_EXIBIR_RESUMO", "0").equalsIgnoreCase("1");

        descontoPedidoLimite = queryStringOrDefault(s, "DESCONTO_PEDIDO_LIMITE", "1").equalsIgnoreCase("1");
        // The switch is off only when DESCONTO_PEDIDO is present but blank. A missing key defaults
        // to "P", which counts as enabled.
        descontoPedidoHabilitado = !queryStringOrDefault(s, "DESCONTO_PEDIDO", "P").equalsIgnoreCase("");
        descontoPedidoAlt = queryStringOrDefault(s, "DESCONTO_PEDIDO_ALT", "1").equalsIgnoreCase("1");

        // The same key is read a second time. A blank value is turned back into "P", so
        // descontoPedidoConfig always gets a non-empty code even when ordering discount is
        // disabled.
        String descontoPedido = queryStringOrDefault(s, "DESCONTO_PEDIDO", "P");
        descontoPedidoConfig = Parametros.Desconto.fromValue(descontoPedido.equalsIgnoreCase("") ? "P" : descontoPedido);

        descontoPedidoDec = Integer.parseInt(queryStringOrDefault(s, "DESCONTO_PEDIDO_DEC", "3"));

        descontoProduto = queryStringOrDefault(s, "DESCONTO_PRODUTO", "1").equalsIgnoreCase("1");
        descontoProdutoDec = Integer.parseInt(queryStringOrDefault(s, "DESCONTO_PRODUTO_DEC", "3"));
        descontoProdutoLimite = queryStringOrDefault(s, "DESCONTO_PRODUTO_LIMITE", "0").equalsIgnoreCase("1");

        alterarProdutoVr = queryStringOrDefault(s, "ALTERAR_PRODUTO_VR", "1").equalsIgnoreCase("1");
        produtoVrAltAlterar = queryStringOrDefault(s, "PRODUTO_VRALT_ALTERAR", "1").equalsIgnoreCase("1");

        // Only the exact stored value "0", or an absent key, selects UnidadeEmpresa. Any other
        // text, even a blank, selects Valor.
        descontoPrecedencia = queryStringOrDefault(s, "TABDESCONTO_PRECEDENCIA", "0").equalsIgnoreCase("0") ?
                Parametros.DescontoPrecedencia.UnidadeEmpresa : Parametros.DescontoPrecedencia.Valor;

        pedidoMinimo = Parametros.PedidoMinimo.fromValue(queryStringOrDefault(s, "PEDIDO_MIN_MODO", "0"));
        // Scaled integers become fractions here: PEDIDO_MIN_UE "2500000" becomes 2.5, and
        // PEDIDO_MIN_VR "15050" becomes 150.5. Float.parseFloat also accepts values that already
        // have decimals, and those are divided as well.
        pedidoMinUe = Float.parseFloat(queryStringOrDefault(s, "PEDIDO_MIN_UE", "0")) / 1000000f;
        pedidoMinVr = Float.parseFloat(queryStringOrDefault(s, "PEDIDO_MIN_VR", "0")) / 100f;
        pedidoSemItem = queryStringOrDefault(s, "PEDIDO_SEM_ITEM", "0").equalsIgnoreCase("1");
        tabelaPreco = queryStringOrDefault(s, "TABELA_PRECO", "1").equalsIgnoreCase("1");
        produtoCota = Parametros.Cota.fromValue(queryStringOrDefault(s, "PRODUTO_COTA", "0"));
        clienteLimiteCredito = Parametros.LimiteCredito.fromValue(queryStringOrDefault(s, "CLIENTE_LCREDITO", "0"));
        clienteRnCrPzoAlerta = Integer.parseInt(queryStringOrDefault(s, "CLIENTE_RN_CR_PZO_ALERTA", "0"));
        clienteRnCrPzoBloq = Integer.parseInt(queryStringOrDefault(s, "CLIENTE_RN_CR_PZO_BLOQ", "0"));
        positivacao = queryStringOrDefault(s, "POSITIVACAO", "0").equalsIgnoreCase("1");
        positivacaoMsg = Parametros.Mensagem.fromValue(queryStringOrDefault(s, "POSITIVACAO_MSG", "0"));
        negativacaoMsg = Parametros.Mensagem.fromValue(queryStringOrDefault(s, "NEGATIVACAO_MSG", "0"));
        negativacaoCancelarPedido = queryStringOrDefault(s, "NEGATIVACAO_CANCELAR_PEDIDO", "0").equalsIgnoreCase("1");
        negativacaoPermiteExcluir = queryStringOrDefault(s, "NEGATIVACAO_PERMITE_EXCLUIR", "1").equalsIgnoreCase("1");
        positivacaoDias = Integer.parseInt(queryStringOrDefault(s, "POSITIVACAO_DIAS", "7"));
        positivacaoMensal = queryStringOrDefault(s, "POSITIVACAO_MENSAL", "0").equalsIgnoreCase("1");
        Integer.parseInt(queryStringOrDefault(s, "ROTA_PERIODO", "1"));
        relatorios = queryStringOrDefault(s, "RELATORIOS", "1").equalsIgnoreCase("1");
        abaCliContato = queryStringOrDefault(s, "ABA_CLI_CONTATO", "1").equalsIgnoreCase("1");
        abaCliCredito = queryStringOrDefault(s, "ABA_CLI_CREDITO", "1").equalsIgnoreCase("1");
        abaCliReceber = queryStringOrDefault(s, "ABA_CLI_RECEBER", "1").equalsIgnoreCase("1");
        abaCliUltCompras = queryStringOrDefault(s, "ABA_CLI_ULTCOMPRAS", "1").equalsIgnoreCase("1");
        abaCliPositivacao = queryStringOrDefault(s, "ABA_CLI_POSITIVACAO", "1").equalsIgnoreCase("1");
        abaCadCliContatos = queryStringOrDefault(s, "ABA_CADCLI_CONTATOS", "1").equalsIgnoreCase("1");
        abaCadCliRegras = queryStringOrDefault(s, "ABA_CADCLI_REGRAS", "1").equalsIgnoreCase("1");
        abaProPrecos = queryStringOrDefault(s, "ABA_PRO_PRECOS", "1").equalsIgnoreCase("1");
        queryStringOrDefault(s, "ABA_PRO_OBSERVACAO", "1").equalsIgnoreCase("1");
        abaProFotos = queryStringOrDefault(s, "ABA_PRO_FOTOS", "1").equalsIgnoreCase("1");
        abaProUltCompras = queryStringOrDefault(s, "ABA_PRO_ULTCOMPRAS", "1").equalsIgnoreCase("1");
        pedidoObsSimples = queryStringOrDefault(s, "PEDIDO_OBS_SIMPLES", "1").equalsIgnoreCase("1");
        pedidoObsLimite = Integer.parseInt(queryStringOrDefault(s, "PEDIDO_OBS_LIMITE", "128"));
        abaPedidoObsEstendida = queryStringOrDefault(s, "ABA_PEDIDO_OBSESTENDIDA", "1").equalsIgnoreCase("1");
        obsEstendidaLimite = Integer.parseInt(queryStringOrDefault(s, "OBS_ESTENDIDA_LIMITE", "128"));
        abaPedidoTroca = queryStringOrDefault(s, "ABA_PEDIDO_TROCA", "1").equalsIgnoreCase("1");
        abaPedidoBrinde = queryStringOrDefault(s, "ABA_PEDIDO_BRINDE", "1").equalsIgnoreCase("1");
        duplaConfirmacao = queryStringOrDefault(s, "DUPLA_CONFIRMACAO", "0").equalsIgnoreCase("1");
        sincDiasAviso = Integer.parseInt(queryStringOrDefault(s, "SINC_DIAS_AVISO", "0"));
        sincDiasBloqPed = Integer.parseInt(queryStringOrDefault(s, "SINC_DIAS_BLOQ_PED", "0"));
        sincDiasBloqSis = Integer.parseInt(queryStringOrDefault(s, "SINC_DIAS_BLOQ_SIS", "0"));
        // The default is the current time formatted by formatDateTime, so a missing key parses
        // back to about now. A stored value that parseDateTime cannot read gives null, which the
        // check below also replaces with the current time.
        dataUltimaSinc = onLibrary.parseDateTime(queryStringOrDefault(s, "DATA_ULTIMA_SINC", onLibrary.formatDateTime(new Date())));
        if (dataUltimaSinc == null)
            dataUltimaSinc = new Date();

        dataUltimaLib = onLibrary.parseDateTime(queryStringOrDefault(s, "DATA_ULTIMA_LIB", onLibrary.formatDateTime(new Date())));
        if (dataUltimaLib == null)
            dataUltimaLib = new Date();

        dataUltimaExec = onLibrary.parseDateTime(queryStringOrDefault(s, "DATA_ULTIMA_EXEC", onLibrary.formatDateTime(new Date())));
        if (dataUltimaExec == null)
            dataUltimaExec = new Date();

        sincBloqRemoto = queryStringOrDefault(s, "SINC_BLOQ_REMOTO", "0").equalsIgnoreCase("1");

        sincPedidoQtdeAviso = Integer.parseInt(queryStringOrDefault(s, "SINC_PEDIDO_QTDE_AVISO", "0"));
        sincPedidoQtdeBloq = Integer.parseInt(queryStringOrDefault(s, "SINC_PEDIDO_QTDE_BLOQ", "0"));
        // The unit-quantity thresholds are divided by 1,000,000 and the value thresholds by 100,
        // using the same scaling as the PEDIDO_MIN keys above.
        sincPedidoUeAviso = Float.parseFloat(queryStringOrDefault(s, "SINC_PEDIDO_UE_AVISO", "0")) / 1000000f;
        sincPedidoUeBloq = Float.parseFloat(queryStringOrDefault(s, "SINC_PEDIDO_UE_BLOQ", "0")) / 1000000f;
        sincPedidoValorAviso = Float.parseFloat(queryStringOrDefault(s, "SINC_PEDIDO_VALOR_AVISO", "0")) / 100f;
        sincPedidoValorBloq = Float.parseFloat(queryStringOrDefault(s, "SINC_PEDIDO_VALOR_BLOQ", "0")) / 100f;

        // Traced cases: stored "5" gives flag true and count 5; stored "0" gives false and 0; a
        // missing key gives false and 1. A non-numeric value sets the flag to true but then makes
        // the parseInt on the next line throw.
        estoquePedidoDias = !queryStringOrDefault(s, "ESTOQUE_PEDIDO_DIAS", "0").equalsIgnoreCase("0");
        estoquePedidoDiasCount = Integer.parseInt(queryStringOrDefault(s, "ESTOQUE_PEDIDO_DIAS", "1"));
        produtoSubgrupo = Parametros.SubGrupo.fromValue(queryStringOrDefault(s, "PRODUTO_SUBGRUPO", "1"));
        produtoGrupoDescr = queryStringOrDefault(s, "PRODUTO_GRUPO_DESCR", context.getString(R.string.grupo));
        produtoSubgrupoDescr = queryStringOrDefault(s, "PRODUTO_SUBGRUPO_DESCR", context.getString(R.string.subgrupo));
        produtoVrBase = queryStringOrDefault(s, "PRODUTO_VRBASE", "1").equalsIgnoreCase("1");
        produtoVrBaseMin = queryStringOrDefault(s, "PRODUTO_VRBASE_MIN", "0").equalsIgnoreCase("1");
        produtoVrBaseMax = queryStringOrDefault(s, "PRODUTO_VRBASE_MAX", "0").equalsIgnoreCase("1");

        produtoVrCondMin = queryStringOrDefault(s, "PRODUTO_VRCOND_MIN", "0").equalsIgnoreCase("1");
        produtoVrCondMax = queryStringOrDefault(s, "PRODUTO_VRCOND_MAX", "0").equalsIgnoreCase("1");
        produtoPack = queryStringOrDefault(s, "PRODUTO_PACK", "0").equalsIgnoreCase("1");
        produtoPackConverte = queryStringOrDefault(s, "PRODUTO_PACK_CONVERTE", "1").equalsIgnoreCase("1");
        produtoExibirObs = queryStringOrDefault(s, "PRODUTO_EXIBIR_OBS", "0").equalsIgnoreCase("1");
        produtoAlertarQtde = queryStringOrDefault(s, "PRODUTO_ALERTAR_QTDE", "0").equalsIgnoreCase("1");
        produtoAlertarQtdeFator = Float.parseFloat(queryStringOrDefault(s, "PRODUTO_ALERTAR_QTDE_FATOR", "0")) / 1000f;
        produtoQtdeDec = Integer.parseInt(queryStringOrDefault(s, "PRODUTO_QTDE_DEC", "0"));
        produtoValorDec = Integer.parseInt(queryStringOrDefault(s, "PRODUTO_VALOR_DEC", "2"));
        ultimoFiltroProduto = Parametros.PrecoQuantidadeFiltro.fromValue(queryStringOrDefault(s, "PRODUTO_ULT_FILTRO", "3"));
        ultimoPrecoProduto = Parametros.PrecoQuantidade.fromValue(queryStringOrDefault(s, "PRODUTO_ULT_PRECO", "0"));
        ultimaQtdeProduto = Parametros.PrecoQuantidade.fromValue(queryStringOrDefault(s, "PRODUTO_ULT_QTDE", "0"));
        empresaUf = Parametros.UF.fromValue(queryStringOrDefault(s, "EMPRESA_ST_UF", "SP"));
        // PRODUTO_VRALT_ST must be read first, because when it is "1" it forces the
        // alternate-price, subtotal and table flags below to true. It also replaces their
        // descriptions and titles with the _st string resources, and those stored keys are then
        // not read at all.
        produtoVrAltSt = queryStringOrDefault(s, "PRODUTO_VRALT_ST", "0").equalsIgnoreCase("1");
        produtoVrAlt = produtoVrAltSt || queryStringOrDefault(s, "PRODUTO_VRALT", "0").equalsIgnoreCase("1");
        produtoVrAltCalc = produtoVrAltSt || queryStringOrDefault(s, "PRODUTO_VRALT_CALC", "1").equalsIgnoreCase("1");
        produtoVrAltDesc = produtoVrAltSt ? context.getString(R.string.vr_venda_2_st) : queryStringOrDefault(s, "PRODUTO_VRALT_DESC", context.getString(R.string.vr_venda_2));
        produtoPackVrAltDesc = produtoVrAltSt ? context.getString(R.string.vr_pack_2_st) : queryStringOrDefault(s, "PRODUTO_PACK_VRALT_DESC", context.getString(R.string.vr_pack_2));
        produtoSubtAlt = produtoVrAltSt || queryStringOrDefault(s, "PRODUTO_SUBTALT", "1").equalsIgnoreCase("1");
        produtoSubtAltDesc = produtoVrAltSt ? context.getString(R.string.subtotal_2_st) : queryStringOrDefault(s, "PRODUTO_SUBTALT_DESC", context.getString(R.string.subtotal_2));
        pedidoVrItemTitulo = produtoVrAltSt ? context.getString(R.string.vr_it_alt_st) : queryStringOrDefault(s, "PEDIDO_VRITEM_TITULO", context.getString(R.string.vr_it_alt));
        pedidoVrTotTitulo = produtoVrAltSt ? context.getString(R.string.vr_tot_alt_st) : queryStringOrDefault(s, "PEDIDO_VRTOT_TITULO", context.getString(R.string.vr_tot_alt));
        produtoVrTabela = queryStringOrDefault(s, "PRODUTO_VR_TABELA", "1").equalsIgnoreCase("1");
        produtoVrAltTabela = produtoVrAltSt || queryStringOrDefault(s, "PRODUTO_VRALT_TABELA", "1").equalsIgnoreCase("1");
        produtoPackVrTabela = queryStringOrDefault(s, "PRODUTO_PACK_VR_TABELA", "1").equalsIgnoreCase("1");
        produtoPackVrAltTabela = produtoVrAltSt || queryStringOrDefault(s, "PRODUTO_PACK_VRALT_TABELA", "1").equalsIgnoreCase("1");
        nfitVrAlt = queryStringOrDefault(s, "NFIT_VRALT", "0").equalsIgnoreCase("1");
        // Unlike the neighbouring descriptions, this default is a literal rather than a string
        // resource.
        nfitVrAltDesc = queryStringOrDefault(s, "NFIT_VRALT_DESC", "Unitário2");
        nfitSubtAlt = queryStringOrDefault(s, "NFIT_SUBTALT", "0").equalsIgnoreCase("1");
        nfitSubtAltDesc = queryStringOrDefault(s, "NFIT_SUBTALT_DESC", context.getString(R.string.subtotal_2));
        tipoFreteAtivo = queryStringOrDefault(s, "TIPOFRETE_ATIVO", "1").equalsIgnoreCase("1");
        tipoFretePadrao = Parametros.Frete.fromValue(queryStringOrDefault(s, "TIPOFRETE_PADRAO", "C"));
        tipoFreteCifDescricao = queryStringOrDefault(s, "TIPOFRETE_CIF_DESCRICAO", "CIF");
        tipoFreteCifFormula = Parametros.FreteFormula.fromValue(queryStringOrDefault(s, "TIPOFRETE_CIF_FORMULA", "[PRECO]*[CONDICAO]"));
        tipoFreteFobDescricao = queryStringOrDefault(s, "TIPOFRETE_FOB_DESCRICAO", "FOB");
        tipoFreteFobFormula = Parametros.FreteFormula.fromValue(queryStringOrDefault(s, "TIPOFRETE_FOB_FORMULA", "[PRECO]*[CONDICAO]"));
        cadcliAtivo = queryStringOrDefault(s, "CADCLI_ATIVO", "1").equalsIgnoreCase("1");
        cadcliPedido = queryStringOrDefault(s, "CADCLI_PEDIDO", "1").equalsIgnoreCase("1");
        cadcliDias = Integer.parseInt(queryStringOrDefault(s, "CADCLI_DIAS", "30"));
        cadcliPessoaTipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_PESSOA", "2"));
        cadcliPessoaPadrao = Parametros.Pessoa.fromValue(queryStringOrDefault(s, "CADCLI_PESSOA_PADRAO", "J"));
        cadcliRazaoSocialTipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_RAZAOSOCIAL", "1"));
        cadcliRazaoSocialPadrao = queryStringOrDefault(s, "CADCLI_RAZAOSOCIAL_PADRAO", "");
        cadcliNomeFantasiaTipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_NOMEFANTASIA", "1"));
        cadcliNomeFantasiaPadrao = queryStringOrDefault(s, "CADCLI_NOMEFANTASIA_PADRAO", "");
        cadcliLogradouroTipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_LOGRADOURO", "1"));
        cadcliLogradouroPadrao = queryStringOrDefault(s, "CADCLI_LOGRADOURO_PADRAO", "");
        cadcliBairroTipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_BAIRRO", "1"));
        cadcliBairroPadrao = queryStringOrDefault(s, "CADCLI_BAIRRO_PADRAO", "");
        cadcliComplementoTipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_COMPLEMENTO", "1"));
        cadcliComplementoPadrao = queryStringOrDefault(s, "CADCLI_COMPLEMENTO_PADRAO", "");
        cadcliCidadeTipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_CIDADE", "1"));
        cadcliCidadePadrao = queryStringOrDefault(s, "CADCLI_CIDADE_PADRAO", "");
        cadcliCepTipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_CEP", "1"));
        cadcliCepPadrao = queryStringOrDefault(s, "CADCLI_CEP_PADRAO", "");
        cadcliUfTipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_UF", "1"));
        cadcliUfPadrao = queryStringOrDefault(s, "CADCLI_UF_PADRAO", "");
        cadcliContato1Tipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_CONTATO1", "1"));
        cadcliContato1Padrao = queryStringOrDefault(s, "CADCLI_CONTATO1_PADRAO", "");
        cadcliTel1Tipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_TEL1", "1"));
        cadcliTel1Padrao = queryStringOrDefault(s, "CADCLI_TEL1_PADRAO", "");
        cadcliContato2Tipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_CONTATO2", "1"));
        cadcliContato2Padrao = queryStringOrDefault(s, "CADCLI_CONTATO2_PADRAO", "");
        cadcliTel2Tipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_TEL2", "1"));
        cadcliTel2Padrao = queryStringOrDefault(s, "CADCLI_TEL2_PADRAO", "");
        cadcliFaxTipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_FAX", "1"));
        cadcliFaxPadrao = queryStringOrDefault(s, "CADCLI_FAX_PADRAO", "");
        cadcliEmailTipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_EMAIL", "1"));
        cadcliEmailPadrao = queryStringOrDefault(s, "CADCLI_EMAIL_PADRAO", "");
        cadcliIeTipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_IE", "1"));
        cadcliIePadrao = queryStringOrDefault(s, "CADCLI_IE_PADRAO", "");
        cadcliImTipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_IM", "1"));
        cadcliImPadrao = queryStringOrDefault(s, "CADCLI_IM_PADRAO", "");
        cadcliCategoriaTipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_CATEGORIA", "1"));
        cadcliCategoriaPadrao = queryStringOrDefault(s, "CADCLI_CATEGORIA_PADRAO", "");
        cadcliGrupoClienteTipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_GRUPOCLIENTE", "1"));
        cadcliGrupoClientePadrao = queryStringOrDefault(s, "CADCLI_GRUPOCLIENTE_PADRAO", "");
        cadcliSubgrupoClienteTipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_SUBGRUPOCLIENTE", "1"));
        cadcliSubgrupoClientePadrao = queryStringOrDefault(s, "CADCLI_SUBGRUPOCLIENTE_PADRAO", "");
        cadcliLimiteCreditoTipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_LIMITECREDITO", "1"));
        // The default credit limit uses the same divide-by-100 scaling as the other value fields,
        // so "50000" becomes 500.0.
        cadcliLimiteCreditoPadrao = Float.parseFloat(queryStringOrDefault(s, "CADCLI_LIMITECREDITO_PADRAO", "0")) / 100f;
        cadcliTabPrecoTipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_TABPRECO", "1"));
        cadcliTabPrecoPadrao = queryStringOrDefault(s, "CADCLI_TABPRECO_PADRAO", "");
        cadcliTabCondicaoTipo = Parametros.TipoCampo.fromValue(queryStringOrDefault(s, "CADCLI_TABCONDICAO", "1"));
        cadcliTabCondicaoPadrao = queryStringOrDefault(s, "CADCLI_TABCONDICAO_PADRAO", "");
        cadcliTabDescontoPadrao = queryStringOrDefault(s, "CADCLI_TABDESCONTO_PADRAO", "");
        cadcliStatusDescricaoPadrao = queryStringOrDefault(s, "CADCLI_STATUSDESCRICAO_PADRAO", "");
        }
        finally
        {
            // The shared statement is closed once reading ends, because every query above
            // rebinds it.
            s.close();
        }
    }

    public static AppPreferences getInstance()
    {
        // Never reloads: after the first call it returns the cached values and only rebuilds the
        // directory paths.
        return openInstance(false);
    }

    public String getPedidoCodTemp()
    {
        return pedidoCodTemp;
    }

    public void setPedidoCodTemp(String value)
    {
        // Setting the temporary code this way also clears pedidoTempMd5 to "" and saves both at
        // once.
        setPedidoTemp(value, "");
    }

    public void save()
    {
        // Writes only these 14 keys, so the ONLINK code and every display or business flag are
        // never written here. Because loadSettings takes the larger of PEDIDO_COD_ONLINK and
        // PEDIDO_COD, a higher ONLINK value still wins on the next load.
        final SQLiteDatabase db = AppDatabase.getWritableDatabase();
        db.beginTransaction();
        try
        {
            // INSERT OR REPLACE creates each key's row or overwrites it, so save can run whether
            // or not the rows already exist.
            SQLiteStatement s = db.compileStatement("INSERT OR REPLACE INTO CONTROLE (PARM, CONTENT) VALUES (?, ?)");
            writeControle(s, "PEDIDO_COD", pedidoCod);
            writeControle(s, "PEDIDO_COD_TEMP", pedidoCodTemp);
            writeControle(s, "PEDIDO_TEMP_MD5", pedidoTempMd5);
            writeControle(s, "DATA_ULTIMA_SINC", onLibrary.formatDateTime(dataUltimaSinc));
            writeControle(s, "DATA_ULTIMA_LIB", onLibrary.formatDateTime(dataUltimaLib));
            writeControle(s, "DATA_ULTIMA_EXEC", onLibrary.formatDateTime(dataUltimaExec));
            writeControle(s, "SINC_BLOQ_REMOTO", sincBloqRemoto ? "1" : "0");
            writeControle(s, "EMPRESA_CNPJ", empresaCnpj);
            writeControle(s, "VENDEDOR_COD", vendedorCod);
            writeControle(s, "VENDEDOR_PWD", vendedorPwd);
            writeControle(s, "SERVER_HOST", serverHost);
            writeControle(s, "SERVER_PORT", Integer.toString(serverPort));
            writeControle(s, "SERVER_USER", serverUser);
            writeControle(s, "SERVER_PASSWD", serverPasswd);
            s.close();
            // Reached only if every write succeeded. Any exception, including the
            // IllegalArgumentException from binding a null field, skips this line, so
            // endTransaction rolls back all 14 writes together.
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            // Failures stop here: the caller is not told, and the in-memory fields keep the values
            // that failed to persist.
            e.printStackTrace();
        }
        finally
        {
            db.endTransaction();
        }
    }

    public boolean hasPedidoCodTemp()
    {
        // Treats both null and "" as no pending temporary order.
        return !TextUtils.isEmpty(pedidoCodTemp);
    }

    public String nextPedidoCod()
    {
        // Example: "0000000123" parses to 123, is incremented to 124, and after padLeft becomes
        // "0000000124", which is saved and returned. A failed save is swallowed by save, so the
        // returned code has still advanced in memory.
        int codInt = Integer.parseInt(pedidoCod);
        pedidoCod = Integer.toString(++codInt);
        pedidoCod = onLibrary.padLeft(pedidoCod, 10, '0');
        save();
        return pedidoCod;
    }

    public void setPedidoTemp(String codTemp, String md5)
    {
        // Both values are replaced before save so they are persisted in the same transaction. A
        // null argument makes save's bindString fail and roll back every write.
        pedidoCodTemp = codTemp;
        pedidoTempMd5 = md5;
        save();
    }

    public String getPedidoTempMd5()
    {
        return pedidoTempMd5;
    }

    /**
     * Binds and executes one key/value pair. A SQLiteException is printed and rethrown. bindString rejects
     * a null value with IllegalArgumentException, which escapes to the caller and rolls back the
     * caller's whole transaction.
     */
    private void writeControle(SQLiteStatement s, String parm, String content)
    {
        try
        {
            s.bindString(1, parm);
            s.bindString(2, content);
            // The same statement is reused for the next pair: calling bindString again replaces
            // the previous values before the next execute.
            s.execute();
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Opens the singleton preferences instance, optionally reloading values from the database.
     * @param alwaysLoad Indicates if all settings must be reloaded when this method is called.
     * @return The singleton instance.
     */
    public static AppPreferences openInstance(boolean alwaysLoad)
    {
        // Only the first call or an explicit alwaysLoad runs loadSettings. Every call still
        // rebuilds the paths below, so they follow the current empresaCnpj and internalMemory even
        // if a caller changed those fields without a reload.
        if (instance == null)
        {
            instance = new AppPreferences();
            instance.loadSettings();
        }
        else if (alwaysLoad)
            instance.loadSettings();

        // Example: with internal memory and empresaCnpj "123", pathBase is getFilesDirPath() +
        // "/123/" and cargaDir becomes that + "carga/". An empty empresaCnpj leaves an empty
        // segment between the two separators.
        String pathBase = (instance.internalMemory ? onLibrary.getFilesDirPath() : onLibrary.getStoragePath())
                + File.separator + instance.empresaCnpj + File.separator;

        instance.zipCargaPath = pathBase + "zipcarga" + File.separator;
        instance.zipDescargaPath = pathBase + "zipdescarga" + File.separator;
        instance.cargaDir = pathBase + "carga" + File.separator;
        instance.descargaDir = pathBase + "descarga" + File.separator;
        instance.atualizacaoDir = pathBase + "atualizacao" + File.separator;
        instance.imagensDir = pathBase + "imagens" + File.separator;
        // The data directory is always under getFilesDirPath, whatever internalMemory says, while
        // the other directories follow pathBase.
        instance.dadosDir = onLibrary.getFilesDirPath() + File.separator + instance.empresaCnpj + File.separator + "dados" + File.separator;
        instance.nfeDir = pathBase + "nfe" + File.separator;
        instance.restoreDbPath = pathBase + "restore.db";

        return instance;
    }

    private String queryString(SQLiteStatement s, String parm)
    {
        // An absent key gives "" here, never null.
        return queryStringOrDefault(s, parm, null);
    }

    private String queryStringOrDefault(SQLiteStatement s, String parm, String defaultValue)
    {
        String result = null;

        try
        {
            // Rebinding parameter 1 replaces the key from the previous call on this shared
            // statement.
            s.bindString(1, parm);
            // SQLiteDoneException means the query returned no row, so the key is absent and the
            // default is used. Any other exception propagates to loadSettings.
            result = s.simpleQueryForString();
        }
        catch (SQLiteDoneException ignored)
        {

        }

        // Only stored values are trimmed; a default is returned as given. A present but blank
        // value becomes "" and does not fall back to the default.
        if (result != null)
            result = result.trim();
        else
            result = defaultValue == null ? "" : defaultValue;

        return result;
    }

    /**
     * Imports CONTROLE rows from a WINDOWS-1252 text file inside one transaction. A line shorter
     * than 128 characters throws StringIndexOutOfBoundsException, which rolls back the whole
     * import, not just that line, and is rethrown to the caller. Characters past column 128 are
     * ignored.
     */
    public void importFromFile(String filename) throws Exception
    {
        final SQLiteDatabase db = AppDatabase.getWritableDatabase();
        // A single transaction covers the whole file, so rows become visible only if every line is
        // written.
        db.beginTransaction();
        try
        {
            File file = new File(filename);
            FileInputStream fin = new FileInputStream(file);
            // The reader decodes the file as WINDOWS-1252, so columns are counted in decoded
            // characters, not bytes.
            InputStreamReader reader = new InputStreamReader(fin, "WINDOWS-1252");
            BufferedReader br = new BufferedReader(reader);
            try
            {
                String line;
                SQLiteStatement s = db.compileStatement("INSERT OR REPLACE INTO CONTROLE (PARM, CONTENT) VALUES (?, ?)");
                try
                {
                    // Fixed-width lines: 64 characters of key followed by 64 characters of value
                    while ((line = br.readLine()) != null)
                    {
                        // For example, a line with "SERVER_PORT" padded to column 64 and "21"
                        // padded to column 128 writes key SERVER_PORT with value 21. Trimming
                        // strips the padding on both sides, and a line whose first 64 columns are
                        // blank writes a row with an empty key.
                        String content = line.substring(64, 128).trim();
                        writeControle(s, line.substring(0, 64).trim(), content);
                    }
                }
                finally
                {
                    s.close();
                }

                // Reached only after every line was read and written. Any exception before it
                // leaves the transaction unmarked, so endTransaction discards the partial import.
                db.setTransactionSuccessful();
            }
            finally
            {
                br.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The caller sees the original exception after it is printed here, including
            // FileNotFoundException when the file does not exist.
            throw e;
        }
        finally
        {
            db.endTransaction();
            // The reload runs whether or not the import succeeded, so the fields match what the
            // table holds after the commit or the rollback.
            loadSettings();
        }
    }
}
