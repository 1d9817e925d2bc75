/*
 * Synchronizes the device with a remote server in one pass: pending local records are exported to
 * text files, zipped and uploaded over FTP, and this seller's zips are downloaded and their
 * fixed-width text files imported into the local database. The constructor connects an
 * FtpTransfer, a ZipArchiver and an Importacao to the shared writable database. It also builds one
 * LayoutImportacao per target table; most columns get a name, a character span, a SQL type and,
 * for timestamps, a date pattern. Callers attach progress, server-log, UI and alert listeners,
 * which are passed on to the three collaborators, and then call runSync, which returns true only
 * when no step added to its error count. importFile gives each text file and its layout to the
 * single shared importer and reports failures through the importErrors field, which runSync adds
 * to its own count after each zip.
 */
package br.com.jalbetro.onmobile.io;

import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.provider.AppDatabase;
import br.com.jalbetro.onmobile.provider.ClienteEdicao;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.Positivacao;
import br.com.jalbetro.onmobile.ui.widget.MessageListener;
import br.com.jalbetro.onmobile.ui.widget.ProgressListener;
import br.com.jalbetro.onmobile.util.onLibrary;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Each instance owns its collaborators and layouts, so the listener setters affect only this
 * instance. The usual order is to construct, attach listeners, then call runSync.
 */
public class SyncManager {
    /**
     * Shared FTP client: runSync sets host, port and credentials on it before connecting, and the
     * progress, server-log and status listeners are given to it by the setters below.
     */
    private FtpTransfer ftp;
    /**
     * Compresses the outgoing text folder into one zip and expands each incoming zip into the
     * carga folder.
     */
    private ZipArchiver zipper;
    /**
     * Single importer reused for every table: importFile replaces its file path and layout before
     * each importData call, so imports run one after another, never side by side.
     */
    private Importacao importer;
    /**
     * Count of importFile calls that threw since the last reset. runSync adds it to its own error
     * count after the imports of each zip and sets it back to zero, so a failure from one zip is
     * never counted twice.
     */
    private int importErrors;

    /**
     * Receives each logMessage text with an "[OMB] " prefix and is also the server or OMB log sink
     * of the three collaborators.
     */
    private MessageListener    ombListener;
    /**
     * Receives logMessage text without a prefix and is the status or log sink of the
     * collaborators.
     */
    private MessageListener     uiListener;
    /**
     * Used only by showAlert after a failed sync; unlike the other listeners it is not passed to
     * any collaborator.
     */
    private MessageListener alertListener;
    /**
     * Kept so that notifyProgress can reset the bar between phases; the same listener is also
     * given to the FTP, zip and import objects.
     */
    private ProgressListener progressListener;

    /**
     * One layout per imported table, built once in initLayouts and reused on every run; runSync
     * pairs each with a fixed file name in the carga folder, and all 31 are used there.
     */
    private LayoutImportacao vendedorLayout;
    private LayoutImportacao grupoClienteLayout;
    private LayoutImportacao subGrupoClienteLayout;
    private LayoutImportacao clienteLayout;
    private LayoutImportacao categoriaLayout;
    private LayoutImportacao enderecoLayout;
    private LayoutImportacao tipoEnderecoLayout;
    private LayoutImportacao crLayout;
    private LayoutImportacao grupoProdutoLayout;
    private LayoutImportacao subGrupoProdutoLayout;
    private LayoutImportacao produtoLayout;
    private LayoutImportacao produtoAdicionaisLayout;
    private LayoutImportacao produtoClassFiscalLayout;
    private LayoutImportacao produtoUnidadeLayout;
    private LayoutImportacao brindeLayout;
    private LayoutImportacao produtoBrindeLayout;
    private LayoutImportacao motivoTrocaLayout;
    private LayoutImportacao tabPrecoLayout;
    private LayoutImportacao tabPrecoProdutoLayout;
    private LayoutImportacao tabDescontoLayout;
    private LayoutImportacao estoqueLayout;
    private LayoutImportacao tipoOperacaoLayout;
    private LayoutImportacao tabCondicaoLayout;
    private LayoutImportacao condicaoLayout;
    private LayoutImportacao obsPadraoLayout;
    private LayoutImportacao obsTipoLayout;
    private LayoutImportacao obsFaixaLayout;
    private LayoutImportacao pedidoStatusLayout;
    private LayoutImportacao positivacaoLayout;
    private LayoutImportacao nfLayout;
    private LayoutImportacao nfItLayout;

    //-------------------------------------------------------------------//
    public SyncManager() {
        // The collaborators exist from construction on, so the listener setters, which forward to
        // them, can be called at any time after this constructor returns.
        ftp = new FtpTransfer();
        zipper = new ZipArchiver();
        importer = new Importacao();

        // The restore path is read once here. If the preference is later changed, for example by a
        // CONFIG.TXT applied in runSync, this importer keeps the value it was given until a new
        // SyncManager is built.
        importer.setRestoreFilePath(AppPreferences.getInstance().restoreDbPath);
        importer.setDatabase(AppDatabase.getWritableDatabase());

        // Layouts are built last; they only fill fields of this object and touch no collaborator.
        initLayouts();
    }
    //-------------------------------------------------------------------//
    public void setProgressListener(ProgressListener listener)
    {
        // A null listener is stored here and passed unchanged to the three collaborators;
        // notifyProgress then does nothing.
        this.progressListener = listener;
        this.ftp.setProgressListener(listener);
        this.zipper.setProgressListener(listener);
        this.importer.setProgressListener(listener);
    }
    //-------------------------------------------------------------------//
    public void setOmbListener(MessageListener listener)
    {
        // The same listener becomes the server log sink of the FTP and zip objects and the OMB log
        // of the importer, so their messages and those of logMessage arrive at one place;
        // logMessage adds the "[OMB] " prefix to its own messages.
        this.ombListener = listener;
        this.ftp.setServerLogListener(listener);
        this.zipper.setServerLogListener(listener);
        this.importer.setOmbLogListener(listener);
    }
    //-------------------------------------------------------------------//
    public void setUiListener(MessageListener listener)
    {
        // Becomes the status sink of the FTP and zip objects and the plain log of the importer;
        // logMessage also writes here without a prefix, so the UI gets both the phase messages of
        // this class and the collaborators' status lines.
        this.uiListener = listener;
        this.ftp.setStatusListener(listener);
        this.zipper.setStatusListener(listener);
        this.importer.setLogListener(listener);
    }
    //-------------------------------------------------------------------//
    private void logMessage(String message)
    {
        // Each message goes to up to two listeners, and null ones are skipped. For "Exportando
        // Pedidos..." the OMB listener gets "[OMB] Exportando Pedidos..." while the UI listener
        // gets the text as it is; the first argument of onMessage is always null here.
        if (this.ombListener != null) {
            this.ombListener.onMessage(null,"[OMB] " + message);
        }
        if (this.uiListener != null) {
            this.uiListener.onMessage(null, message);
        }
    }
    //-------------------------------------------------------------------//
    public void setAlertListener(MessageListener listener)
    {
        // Only stored; nothing is forwarded, so this listener has no effect on FTP, zip or import
        // reporting.
        this.alertListener = listener;
    }
    //-------------------------------------------------------------------//
    private void notifyProgress(int progress)
    {
        // runSync calls this only with 0, to reset the bar around the image, NFe, configuration
        // and update steps; percentages during transfers and imports come from the collaborators
        // through the same listener.
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }
     //-------------------------------------------------------------------//
    private void showAlert(String message) {
        // Called only from the failure branch of runSync; without an alert listener the failure is
        // reported through logMessage alone.
        if (alertListener != null) {
            alertListener.onMessage(null, message);
        }
    }
    //-------------------------------------------------------------------//
    private void initLayouts()
    {
        // Every layout below follows one pattern: a table name, a display name, and columns whose
        // IntPair reads as start offset and width. In this table each start equals the previous
        // start plus the previous width (0+14=14, 14+30=44, 44+6=50, up to 72+9=81). Columns added
        // to getKeyColumns as well as getColumns form the key; here that is only VENDEDOR_COD, the
        // first 14 characters.
        this.vendedorLayout = new LayoutImportacao();
        this.vendedorLayout.setTableName("VENDEDOR");
        this.vendedorLayout.setDisplayName("VENDEDOR");
        ImportColumn col1 = new ImportColumn();
        col1.setName("VENDEDOR_COD");
        col1.setSize(new IntPair(0, 14));
        col1.setType(SqlDbType.NVarChar);
        this.vendedorLayout.getColumns().add(col1);
        this.vendedorLayout.getKeyColumns().add(col1);

        ImportColumn col2 = new ImportColumn();
        col2.setName("VENDEDOR_NOME");
        col2.setSize(new IntPair(14, 30));
        col2.setType(SqlDbType.NVarChar);
        this.vendedorLayout.getColumns().add(col2);

        ImportColumn col3 = new ImportColumn();
        col3.setName("VENDEDOR_MKP_MINIMO");
        col3.setSize(new IntPair(44, 6));
        col3.setType(SqlDbType.Float);
        // Six characters wide with three decimals set; the width and the decimal count are
        // separate settings, and both have to match the server file.
        col3.setDecimals(3);
        this.vendedorLayout.getColumns().add(col3);

        ImportColumn col4 = new ImportColumn();
        col4.setName("VENDEDOR_PED_DISPONIVEL");
        col4.setSize(new IntPair(50, 4));
        col4.setType(SqlDbType.Int);
        this.vendedorLayout.getColumns().add(col4);

        ImportColumn col5 = new ImportColumn();
        col5.setName("VENDEDOR_PED_REALIZADO");
        col5.setSize(new IntPair(54, 4));
        col5.setType(SqlDbType.Int);
        this.vendedorLayout.getColumns().add(col5);

        ImportColumn col6 = new ImportColumn();
        col6.setName("VENDEDOR_PED_DATA");
        col6.setSize(new IntPair(58, 14));
        col6.setType(SqlDbType.DateTime);
        // The pattern ddMMyyyyHHmmss has exactly 14 characters, the same as the column width of
        // 14. Each date column gets its own new SimpleDateFormat, so no formatter object is shared
        // between columns.
        col6.setDateFormat(new SimpleDateFormat("ddMMyyyyHHmmss"));
        this.vendedorLayout.getColumns().add(col6);

        ImportColumn col7 = new ImportColumn();
        col7.setName("VENDEDOR_MKP_PED_MINIMO");
        col7.setSize(new IntPair(72, 9));
        col7.setType(SqlDbType.Float);
        col7.setDecimals(2);
        this.vendedorLayout.getColumns().add(col7);

        //=========================================================//
        this.grupoClienteLayout = new LayoutImportacao();
        // Record of 54 characters: a 14-character key at 0 and a 40-character description at 14.
        // The display name differs from the table name; only the table name is given as the target
        // table.
        this.grupoClienteLayout.setTableName("GRUPOCLIENTE");
        this.grupoClienteLayout.setDisplayName("GRUPO DE CLIENTES");
        ImportColumn col71 = new ImportColumn();
        col71.setName("GRUPOCLIENTE_COD");
        col71.setSize(new IntPair(0, 14));
        col71.setType(SqlDbType.NVarChar);
        this.grupoClienteLayout.getColumns().add(col71);
        this.grupoClienteLayout.getKeyColumns().add(col71);

        ImportColumn col72 = new ImportColumn();
        col72.setName("GRUPOCLIENTE_DESCRICAO");
        col72.setSize(new IntPair(14, 40));
        col72.setType(SqlDbType.NVarChar);
        this.grupoClienteLayout.getColumns().add(col72);

        //=========================================================//
        this.subGrupoClienteLayout = new LayoutImportacao();
        // The key is the pair of group and subgroup codes, in that order, both marked as key
        // columns.
        this.subGrupoClienteLayout.setTableName("SUBGRUPOCLIENTE");
        this.subGrupoClienteLayout.setDisplayName("SUBGRUPOS DE CLIENTE");
        ImportColumn col73 = new ImportColumn();
        col73.setName("GRUPOCLIENTE_COD");
        col73.setSize(new IntPair(0, 14));
        col73.setType(SqlDbType.NVarChar);
        this.subGrupoClienteLayout.getColumns().add(col73);
        this.subGrupoClienteLayout.getKeyColumns().add(col73);

        ImportColumn col74 = new ImportColumn();
        col74.setName("SUBGRUPOCLIENTE_COD");
        col74.setSize(new IntPair(14, 14));
        col74.setType(SqlDbType.NVarChar);
        this.subGrupoClienteLayout.getColumns().add(col74);
        this.subGrupoClienteLayout.getKeyColumns().add(col74);

        ImportColumn col75 = new ImportColumn();
        col75.setName("SUBGRUPOCLIENTE_DESCRICAO");
        col75.setSize(new IntPair(24, 40));
        col75.setType(SqlDbType.NVarChar);
        this.subGrupoClienteLayout.getColumns().add(col75);

        //=========================================================//
        this.clienteLayout = new LayoutImportacao();
        // CLIENTE is the widest layout and the only one with the Inteligente mode and SQL clauses.
        // Its key is the seller code plus the client code, both 14 characters, in that order.
        this.clienteLayout.setTableName("CLIENTE");
        this.clienteLayout.setDisplayName("CLIENTES");
        // Only this layout uses Inteligente; PEDIDO_STATUS is set to Bulk, and every other layout
        // keeps whatever default LayoutImportacao has.
        this.clienteLayout.setImportMode(LayoutImportacao.ModoImportacao.Inteligente);
        // Both clause strings test CLIENTE_REC_ST: the where clause keeps rows whose value is
        // neither 'P' nor 'E', and the extra clause begins with AND and selects 'E'. Where they
        // are placed in a statement is decided inside the importer.
        this.clienteLayout.setWhereClause("(CLIENTE_REC_ST <> 'P' AND CLIENTE_REC_ST <> 'E')");
        this.clienteLayout.setExtraClause("AND CLIENTE_REC_ST = 'E'");

        // The fields run without gaps from offset 0 to 917. For example, CLIENTE_NOMEFANTASIA at
        // 68 plus 60 ends where CLIENTE_RAZAOSOCIAL starts at 128, and the last spanned field,
        // CLIENTE_DTEXPORTACAO, covers 903 to 916.
        ImportColumn col8 = new ImportColumn();
        col8.setName("VENDEDOR_COD");
        col8.setSize(new IntPair(0, 14));
        col8.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(col8);
        this.clienteLayout.getKeyColumns().add(col8);

        ImportColumn col9 = new ImportColumn();
        col9.setName("CLIENTE_COD");
        col9.setSize(new IntPair(14, 14));
        col9.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(col9);
        this.clienteLayout.getKeyColumns().add(col9);

        ImportColumn colA = new ImportColumn();
        colA.setName("CATEGORIA_COD");
        // Six characters at 28, the same width as the CATEGORIA_COD key of the CATEGORIA layout.
        colA.setSize(new IntPair(28, 6));
        colA.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colA);

        ImportColumn colB = new ImportColumn();
        colB.setName("GRUPOCLIENTE_COD");
        colB.setSize(new IntPair(34, 14));
        colB.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colB);

        ImportColumn colC = new ImportColumn();
        colC.setName("SUBGRUPOCLIENTE_COD");
        colC.setSize(new IntPair(48, 14));
        colC.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colC);

        ImportColumn colD = new ImportColumn();
        colD.setName("CLIENTE_ORDEM");
        colD.setSize(new IntPair(62, 6));
        colD.setType(SqlDbType.Int);
        this.clienteLayout.getColumns().add(colD);

        ImportColumn colE = new ImportColumn();
        colE.setName("CLIENTE_NOMEFANTASIA");
        colE.setSize(new IntPair(68, 60));
        colE.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colE);

        ImportColumn colF = new ImportColumn();
        colF.setName("CLIENTE_RAZAOSOCIAL");
        colF.setSize(new IntPair(128, 60));
        colF.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colF);

        ImportColumn colG = new ImportColumn();
        colG.setName("CLIENTE_LOGRADOURO");
        colG.setSize(new IntPair(188, 80));
        colG.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colG);

        ImportColumn colH = new ImportColumn();
        colH.setName("CLIENTE_BAIRRO");
        colH.setSize(new IntPair(268, 40));
        colH.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colH);

        ImportColumn colI = new ImportColumn();
        colI.setName("CLIENTE_COMPLEMENTO");
        colI.setSize(new IntPair(308, 40));
        colI.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colI);

        ImportColumn colJ = new ImportColumn();
        colJ.setName("CLIENTE_CIDADE");
        colJ.setSize(new IntPair(348, 40));
        colJ.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colJ);

        ImportColumn colK = new ImportColumn();
        colK.setName("CLIENTE_CEP");
        colK.setSize(new IntPair(388, 10));
        colK.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colK);

        ImportColumn colL = new ImportColumn();
        colL.setName("CLIENTE_UF");
        colL.setSize(new IntPair(398, 2));
        colL.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colL);

        ImportColumn colM = new ImportColumn();
        colM.setName("CLIENTE_FAX");
        colM.setSize(new IntPair(400, 14));
        colM.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colM);

        ImportColumn colN = new ImportColumn();
        colN.setName("CLIENTE_EMAIL");
        colN.setSize(new IntPair(414, 60));
        colN.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colN);

        ImportColumn colO = new ImportColumn();
        colO.setName("CLIENTE_PESSOA");
        colO.setSize(new IntPair(474, 1));
        colO.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colO);

        ImportColumn colP = new ImportColumn();
        colP.setName("CLIENTE_CNPJCPF");
        colP.setSize(new IntPair(475, 14));
        colP.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colP);

        ImportColumn colQ = new ImportColumn();
        colQ.setName("CLIENTE_IE");
        colQ.setSize(new IntPair(489, 20));
        colQ.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colQ);

        ImportColumn colR = new ImportColumn();
        colR.setName("CLIENTE_IM");
        colR.setSize(new IntPair(509, 18));
        colR.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colR);

        ImportColumn colS = new ImportColumn();
        colS.setName("CLIENTE_CONTATO1");
        colS.setSize(new IntPair(527, 30));
        colS.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colS);

        ImportColumn colT = new ImportColumn();
        colT.setName("CLIENTE_CONTATO2");
        colT.setSize(new IntPair(557, 30));
        colT.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colT);

        ImportColumn colU = new ImportColumn();
        colU.setName("CLIENTE_TEL1");
        colU.setSize(new IntPair(587, 14));
        colU.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colU);

        ImportColumn colV = new ImportColumn();
        colV.setName("CLIENTE_TEL2");
        colV.setSize(new IntPair(601, 14));
        colV.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colV);

        ImportColumn colW = new ImportColumn();
        colW.setName("CLIENTE_HOMEPAGE");
        colW.setSize(new IntPair(615, 60));
        colW.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colW);

        ImportColumn colX = new ImportColumn();
        colX.setName("CLIENTE_LIMITECREDITO");
        // Credit limit: nine characters with two decimals, the same shape as the money fields of
        // CR and NF.
        colX.setSize(new IntPair(675, 9));
        colX.setType(SqlDbType.Float);
        colX.setDecimals(2);
        this.clienteLayout.getColumns().add(colX);

        ImportColumn colY = new ImportColumn();
        colY.setName("CLIENTE_STATUS");
        colY.setSize(new IntPair(684, 1));
        colY.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colY);

        ImportColumn colZ = new ImportColumn();
        colZ.setName("CLIENTE_STATUSDESCRICAO");
        colZ.setSize(new IntPair(685, 128));
        colZ.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colZ);

        ImportColumn colAA = new ImportColumn();
        colAA.setName("TABPRECO_COD");
        colAA.setSize(new IntPair(813, 14));
        colAA.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colAA);

        ImportColumn colBB = new ImportColumn();
        colBB.setName("TABCONDICAO_COD");
        colBB.setSize(new IntPair(827, 14));
        colBB.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colBB);

        ImportColumn colCC = new ImportColumn();
        colCC.setName("TABDESCONTO_COD");
        colCC.setSize(new IntPair(841, 14));
        colCC.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colCC);

        ImportColumn colDD = new ImportColumn();
        colDD.setName("CLIENTE_RN_CR_PZO_ALERTA");
        colDD.setSize(new IntPair(855, 3));
        colDD.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colDD);

        ImportColumn colEE = new ImportColumn();
        colEE.setName("CLIENTE_RN_CR_PZO_BLOQ");
        colEE.setSize(new IntPair(858, 3));
        colEE.setType(SqlDbType.NVarChar);
        this.clienteLayout.getColumns().add(colEE);

        ImportColumn colFF = new ImportColumn();
        colFF.setName("CLIENTE_RINICIO");
        colFF.setSize(new IntPair(861, 14));
        // The four timestamps at 861, 875, 889 and 903 each use the 14-character pattern
        // ddMMyyyyHHmmss and fill their 14-character width exactly.
        colFF.setType(SqlDbType.DateTime);
        colFF.setDateFormat(new SimpleDateFormat("ddMMyyyyHHmmss"));
        this.clienteLayout.getColumns().add(colFF);

        ImportColumn colGG = new ImportColumn();
        colGG.setName("CLIENTE_RTERMINO");
        colGG.setSize(new IntPair(875, 14));
        colGG.setType(SqlDbType.DateTime);
        colGG.setDateFormat(new SimpleDateFormat("ddMMyyyyHHmmss"));
        this.clienteLayout.getColumns().add(colGG);

        ImportColumn colHH = new ImportColumn();
        colHH.setName("CLIENTE_DTENVIO");
        colHH.setSize(new IntPair(889, 14));
        colHH.setType(SqlDbType.DateTime);
        colHH.setDateFormat(new SimpleDateFormat("ddMMyyyyHHmmss"));
        this.clienteLayout.getColumns().add(colHH);

        ImportColumn colII = new ImportColumn();
        colII.setName("CLIENTE_DTEXPORTACAO");
        colII.setSize(new IntPair(903, 14));
        colII.setType(SqlDbType.DateTime);
        colII.setDateFormat(new SimpleDateFormat("ddMMyyyyHHmmss"));
        this.clienteLayout.getColumns().add(colII);

        ImportColumn colJJ = new ImportColumn();
        // CLIENTE_REC_ST has no span in the file. It is given the constant blank character for
        // every imported row, a value that is neither 'P' nor 'E', the two values the where and
        // extra clauses above test for; the NChar type matches a one-character constant.
        colJJ.setName("CLIENTE_REC_ST");
        colJJ.setType(SqlDbType.NChar);
        colJJ.setConstantValue(' ');
        this.clienteLayout.getColumns().add(colJJ);

        //=========================================================//
        this.categoriaLayout = new LayoutImportacao();
        // The code is 6 characters, the same width as CATEGORIA_COD inside the client record at
        // offset 28, and the record ends at 36.
        this.categoriaLayout.setTableName("CATEGORIA");
        this.categoriaLayout.setDisplayName("CATEGORIA");
        ImportColumn col10 = new ImportColumn();
        col10.setName("CATEGORIA_COD");
        col10.setSize(new IntPair(0, 6));
        col10.setType(SqlDbType.NVarChar);
        this.categoriaLayout.getColumns().add(col10);
        this.categoriaLayout.getKeyColumns().add(col10);

        ImportColumn col11 = new ImportColumn();
        col11.setName("CATEGORIA_DESCRICAO");
        col11.setSize(new IntPair(6, 30));
        col11.setType(SqlDbType.NVarChar);
        this.categoriaLayout.getColumns().add(col11);

        //=========================================================//
        this.enderecoLayout = new LayoutImportacao();
        // Three key columns, the address, seller and client codes, take the first 42 characters.
        // The address fields that follow use the same widths as the client's (80, 40, 40, 40, 10,
        // 2) and end at 318.
        this.enderecoLayout.setTableName("ENDERECO");
        this.enderecoLayout.setDisplayName("ENDEREÇOS");
        ImportColumn col20 = new ImportColumn();
        col20.setName("ENDERECO_COD");
        col20.setSize(new IntPair(0, 14));
        col20.setType(SqlDbType.NVarChar);
        this.enderecoLayout.getColumns().add(col20);
        this.enderecoLayout.getKeyColumns().add(col20);

        ImportColumn col21 = new ImportColumn();
        col21.setName("VENDEDOR_COD");
        col21.setSize(new IntPair(14, 14));
        col21.setType(SqlDbType.NVarChar);
        this.enderecoLayout.getColumns().add(col21);
        this.enderecoLayout.getKeyColumns().add(col21);

        ImportColumn col22 = new ImportColumn();
        col22.setName("CLIENTE_COD");
        col22.setSize(new IntPair(28, 14));
        col22.setType(SqlDbType.NVarChar);
        this.enderecoLayout.getColumns().add(col22);
        this.enderecoLayout.getKeyColumns().add(col22);

        ImportColumn col23 = new ImportColumn();
        col23.setName("ENDERECO_DESCRICAO");
        col23.setSize(new IntPair(42, 64));
        col23.setType(SqlDbType.NVarChar);
        this.enderecoLayout.getColumns().add(col23);

        ImportColumn col24  = new ImportColumn();
        col24.setName("ENDERECO_LOGRADOURO");
        col24.setSize(new IntPair(106, 80));
        col24.setType(SqlDbType.NVarChar);
        this.enderecoLayout.getColumns().add(col24);

        ImportColumn col26 = new ImportColumn();
        col26.setName("ENDERECO_BAIRRO");
        col26.setSize(new IntPair(186, 40));
        col26.setType(SqlDbType.NVarChar);
        this.enderecoLayout.getColumns().add(col26);

        ImportColumn col27 = new ImportColumn();
        col27.setName("ENDERECO_COMPLEMENTO");
        col27.setSize(new IntPair(226, 40));
        col27.setType(SqlDbType.NVarChar);
        this.enderecoLayout.getColumns().add(col27);

        ImportColumn col28 = new ImportColumn();
        col28.setName("ENDERECO_CIDADE");
        col28.setSize(new IntPair(266, 40));
        col28.setType(SqlDbType.NVarChar);
        this.enderecoLayout.getColumns().add(col28);

        ImportColumn col29 = new ImportColumn();
        col29.setName("ENDERECO_CEP");
        col29.setSize(new IntPair(306, 10));
        col29.setType(SqlDbType.NVarChar);
        this.enderecoLayout.getColumns().add(col29);

        ImportColumn col30 = new ImportColumn();
        col30.setName("ENDERECO_UF");
        col30.setSize(new IntPair(316, 2));
        col30.setType(SqlDbType.NVarChar);
        this.enderecoLayout.getColumns().add(col30);

        //=========================================================//
        this.tipoEnderecoLayout = new LayoutImportacao();
        // Every column is a key column, so a row carries nothing beyond its identity: the same
        // three 14-character codes as ENDERECO plus a one-character type at offset 42.
        this.tipoEnderecoLayout.setTableName("TIPO_ENDERECO");
        this.tipoEnderecoLayout.setDisplayName("TIPOS DE ENDEREÇO");
        ImportColumn col40 = new ImportColumn();
        col40.setName("ENDERECO_COD");
        col40.setSize(new IntPair(0, 14));
        col40.setType(SqlDbType.NVarChar);
        this.tipoEnderecoLayout.getColumns().add(col40);
        this.tipoEnderecoLayout.getKeyColumns().add(col40);

        ImportColumn col41 = new ImportColumn();
        col41.setName("VENDEDOR_COD");
        col41.setSize(new IntPair(14, 14));
        col41.setType(SqlDbType.NVarChar);
        this.tipoEnderecoLayout.getColumns().add(col41);
        this.tipoEnderecoLayout.getKeyColumns().add(col41);

        ImportColumn col42 = new ImportColumn();
        col42.setName("CLIENTE_COD");
        col42.setSize(new IntPair(28, 14));
        col42.setType(SqlDbType.NVarChar);
        this.tipoEnderecoLayout.getColumns().add(col42);
        this.tipoEnderecoLayout.getKeyColumns().add(col42);

        ImportColumn col43 = new ImportColumn();
        col43.setName("TIPO_ENDERECO_COD");
        col43.setSize(new IntPair(42, 1));
        col43.setType(SqlDbType.NVarChar);
        this.tipoEnderecoLayout.getColumns().add(col43);
        this.tipoEnderecoLayout.getKeyColumns().add(col43);

        //=========================================================//
        this.crLayout = new LayoutImportacao();
        // Keyed on seller, client and the 15-character title number; the record ends at 179.
        // Unlike the 14-character timestamps elsewhere, the three dates here use the 8-character
        // pattern ddMMyyyy, which matches their width of 8.
        this.crLayout.setTableName("CR");
        this.crLayout.setDisplayName("TÍTULOS");
        ImportColumn col50 = new ImportColumn();
        col50.setName("VENDEDOR_COD");
        col50.setSize(new IntPair(0, 14));
        col50.setType(SqlDbType.NVarChar);
        this.crLayout.getColumns().add(col50);
        this.crLayout.getKeyColumns().add(col50);

        ImportColumn col51 = new ImportColumn();
        col51.setName("CLIENTE_COD");
        col51.setSize(new IntPair(14, 14));
        col51.setType(SqlDbType.NVarChar);
        this.crLayout.getColumns().add(col51);
        this.crLayout.getKeyColumns().add(col51);

        ImportColumn col52 = new ImportColumn();
        col52.setName("CR_NUM");
        col52.setSize(new IntPair(28, 15));
        col52.setType(SqlDbType.NVarChar);
        this.crLayout.getColumns().add(col52);
        this.crLayout.getKeyColumns().add(col52);

        ImportColumn col53 = new ImportColumn();
        col53.setName("NF_NUM");
        col53.setSize(new IntPair(43, 20));
        col53.setType(SqlDbType.NVarChar);
        this.crLayout.getColumns().add(col53);

        ImportColumn col54  = new ImportColumn();
        col54.setName("CR_TIPO");
        col54.setSize(new IntPair(63, 10));
        col54.setType(SqlDbType.NVarChar);
        this.crLayout.getColumns().add(col54);

        ImportColumn col55 = new ImportColumn();
        col55.setName("CR_EMISSAO");
        col55.setSize(new IntPair(73, 8));
        col55.setType(SqlDbType.DateTime);
        col55.setDateFormat(new SimpleDateFormat("ddMMyyyy"));
        this.crLayout.getColumns().add(col55);

        ImportColumn col56 = new ImportColumn();
        col56.setName("CR_VECTO");
        col56.setSize(new IntPair(81, 8));
        col56.setType(SqlDbType.DateTime);
        col56.setDateFormat(new SimpleDateFormat("ddMMyyyy"));
        this.crLayout.getColumns().add(col56);

        ImportColumn col57 = new ImportColumn();
        col57.setName("CR_PGTO");
        col57.setSize(new IntPair(89, 8));
        col57.setType(SqlDbType.DateTime);
        col57.setDateFormat(new SimpleDateFormat("ddMMyyyy"));
        this.crLayout.getColumns().add(col57);

        ImportColumn col58 = new ImportColumn();
        // Title value and amount paid sit side by side at 97 and 106, each 9 characters with 2
        // decimals.
        col58.setName("CR_VR");
        col58.setSize(new IntPair(97, 9));
        col58.setType(SqlDbType.Float);
        col58.setDecimals(2);
        this.crLayout.getColumns().add(col58);

        ImportColumn col59 = new ImportColumn();
        col59.setName("CR_VR_PAGO");
        col59.setSize(new IntPair(106, 9));
        col59.setType(SqlDbType.Float);
        col59.setDecimals(2);
        this.crLayout.getColumns().add(col59);

        ImportColumn col60 = new ImportColumn();
        col60.setName("CR_OBS");
        col60.setSize(new IntPair(115, 64));
        col60.setType(SqlDbType.NVarChar);
        this.crLayout.getColumns().add(col60);

        //=========================================================//
        this.grupoProdutoLayout = new LayoutImportacao();
        // Same shape as GRUPOCLIENTE: a 14-character key and a 40-character description, 54
        // characters in all.
        this.grupoProdutoLayout.setTableName("GRUPOPRODUTO");
        this.grupoProdutoLayout.setDisplayName("GRUPOS DE PRODUTO");
        ImportColumn col100 = new ImportColumn();
        col100.setName("GRUPOPRODUTO_COD");
        col100.setSize(new IntPair(0, 14));
        col100.setType(SqlDbType.NVarChar);
        this.grupoProdutoLayout.getColumns().add(col100);
        this.grupoProdutoLayout.getKeyColumns().add(col100);

        ImportColumn col101 = new ImportColumn();
        col101.setName("GRUPOPRODUTO_DESCRICAO");
        col101.setSize(new IntPair(14, 40));
        col101.setType(SqlDbType.NVarChar);
        this.grupoProdutoLayout.getColumns().add(col101);

        //=========================================================//
        this.subGrupoProdutoLayout = new LayoutImportacao();
        // Keyed on group then subgroup, like SUBGRUPOCLIENTE, with the same three spans.
        this.subGrupoProdutoLayout.setTableName("SUBGRUPOPRODUTO");
        this.subGrupoProdutoLayout.setDisplayName("SUBGRUPOS DE PRODUTO");
        ImportColumn col110 = new ImportColumn();
        col110.setName("GRUPOPRODUTO_COD");
        col110.setSize(new IntPair(0, 14));
        col110.setType(SqlDbType.NVarChar);
        this.subGrupoProdutoLayout.getColumns().add(col110);
        this.subGrupoProdutoLayout.getKeyColumns().add(col110);

        ImportColumn col111 = new ImportColumn();
        col111.setName("SUBGRUPOPRODUTO_COD");
        col111.setSize(new IntPair(14, 14));
        col111.setType(SqlDbType.NVarChar);
        this.subGrupoProdutoLayout.getColumns().add(col111);
        this.subGrupoProdutoLayout.getKeyColumns().add(col111);

        ImportColumn col112 = new ImportColumn();
        col112.setName("SUBGRUPOPRODUTO_DESCRICAO");
        col112.setSize(new IntPair(24, 40));
        col112.setType(SqlDbType.NVarChar);
        this.subGrupoProdutoLayout.getColumns().add(col112);

        //=========================================================//
        this.produtoLayout = new LayoutImportacao();
        // Only PRODUTO_COD, 15 characters wide, is the key; the group and subgroup codes are plain
        // columns here. The product code is 15 characters in every layout that carries it, one
        // more than the 14 used for most other codes, and this record runs to 266.
        this.produtoLayout.setTableName("PRODUTO");
        this.produtoLayout.setDisplayName("PRODUTOS");
        ImportColumn col120 = new ImportColumn();
        col120.setName("PRODUTO_COD");
        col120.setSize(new IntPair(0, 15));
        col120.setType(SqlDbType.NVarChar);
        this.produtoLayout.getColumns().add(col120);
        this.produtoLayout.getKeyColumns().add(col120);

        ImportColumn col121 = new ImportColumn();
        col121.setName("GRUPOPRODUTO_COD");
        col121.setSize(new IntPair(15, 14));
        col121.setType(SqlDbType.NVarChar);
        this.produtoLayout.getColumns().add(col121);

        ImportColumn col122 = new ImportColumn();
        col122.setName("SUBGRUPOPRODUTO_COD");
        col122.setSize(new IntPair(29, 14));
        col122.setType(SqlDbType.NVarChar);
        this.produtoLayout.getColumns().add(col122);

        ImportColumn col123 = new ImportColumn();
        col123.setName("PRODUTO_DESCRICAO");
        col123.setSize(new IntPair(43, 120));
        col123.setType(SqlDbType.NVarChar);
        this.produtoLayout.getColumns().add(col123);

        ImportColumn col124 = new ImportColumn();
        col124.setName("PRODUTO_UNIDADE");
        col124.setSize(new IntPair(163, 5));
        col124.setType(SqlDbType.NVarChar);
        this.produtoLayout.getColumns().add(col124);

        ImportColumn col125 = new ImportColumn();
        col125.setName("PRODUTO_UE");
        // Twelve characters with six decimals; the only other columns with six decimals are
        // PRODUTO_PACK_UE, TABDESCONTO_MIN_UE and CONDICAO_RN_MIN_UE.
        col125.setSize(new IntPair(168, 12));
        col125.setType(SqlDbType.Float);
        col125.setDecimals(6);
        this.produtoLayout.getColumns().add(col125);

        ImportColumn col126 = new ImportColumn();
        col126.setName("PRODUTO_OBS");
        col126.setSize(new IntPair(180, 64));
        col126.setType(SqlDbType.NVarChar);
        this.produtoLayout.getColumns().add(col126);

        ImportColumn col127 = new ImportColumn();
        col127.setName("PRODUTO_PACK_UNIDADE");
        col127.setSize(new IntPair(244, 5));
        col127.setType(SqlDbType.NVarChar);
        this.produtoLayout.getColumns().add(col127);

        ImportColumn col128 = new ImportColumn();
        col128.setName("PRODUTO_PACK_UE");
        col128.setSize(new IntPair(249, 12));
        col128.setType(SqlDbType.Float);
        col128.setDecimals(6);
        this.produtoLayout.getColumns().add(col128);

        ImportColumn col129 = new ImportColumn();
        col129.setName("PRODUTO_PACK_QTDE");
        col129.setSize(new IntPair(261, 5));
        col129.setType(SqlDbType.Int);
        this.produtoLayout.getColumns().add(col129);

        //=========================================================//
        this.produtoAdicionaisLayout = new LayoutImportacao();
        // Keyed by product code alone. Its two-character CLASSFISCAL_COD at offset 15 has the same
        // width as the key of PRODUTO_CLASSFISCAL, and the record ends at 41 with a one-character
        // NChar.
        this.produtoAdicionaisLayout.setTableName("PRODUTO_ADICIONAIS");
        this.produtoAdicionaisLayout.setDisplayName("PRODUTOS ADICIONAIS");

        ImportColumn col130 = new ImportColumn();
        col130.setName("PRODUTO_COD");
        col130.setSize(new IntPair(0, 15));
        col130.setType(SqlDbType.NVarChar);
        this.produtoAdicionaisLayout.getColumns().add(col130);
        this.produtoAdicionaisLayout.getKeyColumns().add(col130);

        ImportColumn col131 = new ImportColumn();
        col131.setName("CLASSFISCAL_COD");
        col131.setSize(new IntPair(15, 2));
        col131.setType(SqlDbType.NVarChar);
        this.produtoAdicionaisLayout.getColumns().add(col131);

        ImportColumn col132 = new ImportColumn();
        col132.setName("PRODUTO_ICMS_INTERNA");
        col132.setSize(new IntPair(17, 5));
        col132.setType(SqlDbType.Float);
        col132.setDecimals(2);
        this.produtoAdicionaisLayout.getColumns().add(col132);

        ImportColumn col133 = new ImportColumn();
        col133.setName("PRODUTO_ICMS_REGIAO1");
        col133.setSize(new IntPair(22, 5));
        col133.setType(SqlDbType.Float);
        col133.setDecimals(2);
        this.produtoAdicionaisLayout.getColumns().add(col133);

        ImportColumn col134 = new ImportColumn();
        col134.setName("PRODUTO_ICMS_REGIAO2");
        col134.setSize(new IntPair(27, 5));
        col134.setType(SqlDbType.Float);
        col134.setDecimals(2);
        this.produtoAdicionaisLayout.getColumns().add(col134);

        ImportColumn col135 = new ImportColumn();
        col135.setName("PRODUTO_EMBALAGEM");
        col135.setSize(new IntPair(32, 8));
        col135.setType(SqlDbType.Float);
        col135.setDecimals(3);
        this.produtoAdicionaisLayout.getColumns().add(col135);

        ImportColumn col136 = new ImportColumn();
        col136.setName("PRODUTO_EMBALAGEM_VENDA");
        col136.setSize(new IntPair(40, 1));
        col136.setType(SqlDbType.NChar);
        this.produtoAdicionaisLayout.getColumns().add(col136);

        //=========================================================//
        this.produtoClassFiscalLayout = new LayoutImportacao();
        // The key pairs the two-character class code with a two-character UF; the two rates follow
        // at 4 and 9, each 5 characters with 2 decimals, ending at 14.
        this.produtoClassFiscalLayout.setTableName("PRODUTO_CLASSFISCAL");
        this.produtoClassFiscalLayout.setDisplayName("PRODUTOS CLASSIFICAÇÃO FISCAL");

        ImportColumn col140 = new ImportColumn();
        col140.setName("CLASSFISCAL_COD");
        col140.setSize(new IntPair(0, 2));
        col140.setType(SqlDbType.NVarChar);
        this.produtoClassFiscalLayout.getColumns().add(col140);
        this.produtoClassFiscalLayout.getKeyColumns().add(col140);

        ImportColumn col141 = new ImportColumn();
        col141.setName("CLASSFISCAL_UF");
        col141.setSize(new IntPair(2, 2));
        col141.setType(SqlDbType.NVarChar);
        this.produtoClassFiscalLayout.getColumns().add(col141);
        this.produtoClassFiscalLayout.getKeyColumns().add(col141);

        ImportColumn col142 = new ImportColumn();
        col142.setName("CLASSFISCAL_IVA");
        col142.setSize(new IntPair(4, 5));
        col142.setType(SqlDbType.Float);
        col142.setDecimals(2);
        this.produtoClassFiscalLayout.getColumns().add(col142);

        ImportColumn col143 = new ImportColumn();
        col143.setName("CLASSFISCAL_ALIQ_IVA");
        col143.setSize(new IntPair(9, 5));
        col143.setType(SqlDbType.Float);
        col143.setDecimals(2);
        this.produtoClassFiscalLayout.getColumns().add(col143);

        //=========================================================//
        this.produtoUnidadeLayout = new LayoutImportacao();
        // Both columns are key columns and there is no other data: each row links a 15-character
        // product code to a 5-character unit, 20 characters in all.
        this.produtoUnidadeLayout.setTableName("PRODUTO_UNIDADE");
        this.produtoUnidadeLayout.setDisplayName("PRODUTO UNIDADE");

        ImportColumn col150 = new ImportColumn();
        col150.setName("PRODUTO_COD");
        col150.setSize(new IntPair(0, 15));
        col150.setType(SqlDbType.NVarChar);
        this.produtoUnidadeLayout.getColumns().add(col150);
        this.produtoUnidadeLayout.getKeyColumns().add(col150);

        ImportColumn col151 = new ImportColumn();
        col151.setName("UNIDADE");
        col151.setSize(new IntPair(15, 5));
        col151.setType(SqlDbType.NVarChar);
        this.produtoUnidadeLayout.getColumns().add(col151);
        this.produtoUnidadeLayout.getKeyColumns().add(col151);

        //=========================================================//
        this.brindeLayout = new LayoutImportacao();
        // Record of 84 characters: a 15-character code, a 64-character description at 15 and a
        // 5-character unit at 79.
        this.brindeLayout.setTableName("BRINDE");
        this.brindeLayout.setDisplayName("BRINDES");

        ImportColumn col160 = new ImportColumn();
        col160.setName("BRINDE_COD");
        col160.setSize(new IntPair(0, 15));
        col160.setType(SqlDbType.NVarChar);
        this.brindeLayout.getColumns().add(col160);
        this.brindeLayout.getKeyColumns().add(col160);

        ImportColumn col161 = new ImportColumn();
        col161.setName("BRINDE_DESCRICAO");
        col161.setSize(new IntPair(15, 64));
        col161.setType(SqlDbType.NVarChar);
        this.brindeLayout.getColumns().add(col161);

        ImportColumn col162 = new ImportColumn();
        col162.setName("BRINDE_UNIDADE");
        col162.setSize(new IntPair(79, 5));
        col162.setType(SqlDbType.NVarChar);
        this.brindeLayout.getColumns().add(col162);

        //=========================================================//
        this.produtoBrindeLayout = new LayoutImportacao();
        // Keyed on the product and gift codes, both 15 characters. The two quantities have 3
        // decimals, and PRODUTO_BRINDE_REC_NO is declared Float with 0 decimals over 3 characters,
        // ending the record at 49.
        this.produtoBrindeLayout.setTableName("PRODUTO_BRINDE");
        this.produtoBrindeLayout.setDisplayName("BRINDES DOS PRODUTOS");

        ImportColumn col170 = new ImportColumn();
        col170.setName("PRODUTO_COD");
        col170.setSize(new IntPair(0, 15));
        col170.setType(SqlDbType.NVarChar);
        this.produtoBrindeLayout.getColumns().add(col170);
        this.produtoBrindeLayout.getKeyColumns().add(col170);

        ImportColumn col171 = new ImportColumn();
        col171.setName("BRINDE_COD");
        col171.setSize(new IntPair(15, 15));
        col171.setType(SqlDbType.NVarChar);
        this.produtoBrindeLayout.getColumns().add(col171);
        this.produtoBrindeLayout.getKeyColumns().add(col171);

        ImportColumn col172 = new ImportColumn();
        col172.setName("PRODUTO_QTDE");
        col172.setSize(new IntPair(30, 8));
        col172.setType(SqlDbType.Float);
        col172.setDecimals(3);
        this.produtoBrindeLayout.getColumns().add(col172);

        ImportColumn col173 = new ImportColumn();
        col173.setName("BRINDE_QTDE");
        col173.setSize(new IntPair(38, 8));
        col173.setType(SqlDbType.Float);
        col173.setDecimals(3);
        this.produtoBrindeLayout.getColumns().add(col173);

        ImportColumn col174 = new ImportColumn();
        col174.setName("PRODUTO_BRINDE_REC_NO");
        col174.setSize(new IntPair(46, 3));
        col174.setType(SqlDbType.Float);
        col174.setDecimals(0);
        this.produtoBrindeLayout.getColumns().add(col174);

        //=========================================================//
        this.motivoTrocaLayout = new LayoutImportacao();
        // A 3-character code and a 64-character description, 67 characters per record.
        this.motivoTrocaLayout.setTableName("MOTIVOTROCA");
        this.motivoTrocaLayout.setDisplayName("MOTIVOS DE TROCA");

        ImportColumn col180 = new ImportColumn();
        col180.setName("MOTIVOTROCA_COD");
        col180.setSize(new IntPair(0, 3));
        col180.setType(SqlDbType.NVarChar);
        this.motivoTrocaLayout.getColumns().add(col180);
        this.motivoTrocaLayout.getKeyColumns().add(col180);

        ImportColumn col181 = new ImportColumn();
        col181.setName("MOTIVOTROCA_DESCRICAO");
        col181.setSize(new IntPair(3, 64));
        col181.setType(SqlDbType.NVarChar);
        this.motivoTrocaLayout.getColumns().add(col181);

        //=========================================================//
        this.tabPrecoLayout = new LayoutImportacao();
        // The validity timestamp at 54 uses the 14-character pattern, bringing the record to 68
        // characters.
        this.tabPrecoLayout.setTableName("TABPRECO");
        this.tabPrecoLayout.setDisplayName("TABELAS DE PREÇO");

        ImportColumn col190 = new ImportColumn();
        col190.setName("TABPRECO_COD");
        col190.setSize(new IntPair(0, 14));
        col190.setType(SqlDbType.NVarChar);
        this.tabPrecoLayout.getColumns().add(col190);
        this.tabPrecoLayout.getKeyColumns().add(col190);

        ImportColumn col191 = new ImportColumn();
        col191.setName("TABPRECO_DESCRICAO");
        col191.setSize(new IntPair(14, 40));
        col191.setType(SqlDbType.NVarChar);
        this.tabPrecoLayout.getColumns().add(col191);

        ImportColumn col192 = new ImportColumn();
        col192.setName("TABPRECO_VALIDADE");
        col192.setSize(new IntPair(54, 14));
        col192.setType(SqlDbType.DateTime);
        col192.setDateFormat(new SimpleDateFormat("ddMMyyyyHHmmss"));
        this.tabPrecoLayout.getColumns().add(col192);

        //=========================================================//
        this.tabPrecoProdutoLayout = new LayoutImportacao();
        // Keyed on price table and product code. The columns run without gaps from 0 to 185; for
        // example TABPRECO_VR at 44 with width 9 ends at 53, where TABPRECO_VR2 begins. Most money
        // fields are 9 characters with 3 decimals, the two freight fields are 10 characters with 5
        // decimals, and the two index fields are 6 characters with 5 decimals.
        this.tabPrecoProdutoLayout.setTableName("TABPRECO_PRODUTO");
        this.tabPrecoProdutoLayout.setDisplayName("PREÇOS");

        ImportColumn col200 = new ImportColumn();
        col200.setName("TABPRECO_COD");
        col200.setSize(new IntPair(0, 14));
        col200.setType(SqlDbType.NVarChar);
        this.tabPrecoProdutoLayout.getColumns().add(col200);
        this.tabPrecoProdutoLayout.getKeyColumns().add(col200);

        ImportColumn col201 = new ImportColumn();
        col201.setName("PRODUTO_COD");
        col201.setSize(new IntPair(14, 15));
        col201.setType(SqlDbType.NVarChar);
        this.tabPrecoProdutoLayout.getColumns().add(col201);
        this.tabPrecoProdutoLayout.getKeyColumns().add(col201);

        ImportColumn col202 = new ImportColumn();
        col202.setName("TABCONDICAO_COD");
        col202.setSize(new IntPair(29, 14));
        col202.setType(SqlDbType.NVarChar);
        this.tabPrecoProdutoLayout.getColumns().add(col202);

        ImportColumn col203 = new ImportColumn();
        col203.setName("PRODUTO_STATUS");
        col203.setSize(new IntPair(43, 1));
        col203.setType(SqlDbType.NVarChar);
        this.tabPrecoProdutoLayout.getColumns().add(col203);

        ImportColumn col204 = new ImportColumn();
        col204.setName("TABPRECO_VR");
        col204.setSize(new IntPair(44, 9));
        col204.setType(SqlDbType.Float);
        col204.setDecimals(3);
        this.tabPrecoProdutoLayout.getColumns().add(col204);

       ImportColumn col205 = new ImportColumn();
        col205.setName("TABPRECO_VR2");
        col205.setSize(new IntPair(53, 9));
        col205.setType(SqlDbType.Float);
        col205.setDecimals(3);
        this.tabPrecoProdutoLayout.getColumns().add(col205);

        ImportColumn col206 = new ImportColumn();
        col206.setName("TABPRECO_VRMIN");
        col206.setSize(new IntPair(62, 9));
        col206.setType(SqlDbType.Float);
        col206.setDecimals(3);
        this.tabPrecoProdutoLayout.getColumns().add(col206);

        ImportColumn col207 = new ImportColumn();
        col207.setName("TABPRECO_VRMAX");
        col207.setSize(new IntPair(71, 9));
        col207.setType(SqlDbType.Float);
        col207.setDecimals(3);
        this.tabPrecoProdutoLayout.getColumns().add(col207);

        ImportColumn col208 = new ImportColumn();
        col208.setName("TABPRECO_FRETE");
        col208.setSize(new IntPair(80, 10));
        col208.setType(SqlDbType.Float);
        col208.setDecimals(5);
        this.tabPrecoProdutoLayout.getColumns().add(col208);

        ImportColumn col209 = new ImportColumn();
        col209.setName("TABPRECO_PACK_VR");
        col209.setSize(new IntPair(90, 9));
        col209.setType(SqlDbType.Float);
        col209.setDecimals(3);
        this.tabPrecoProdutoLayout.getColumns().add(col209);

        ImportColumn col210 = new ImportColumn();
        col210.setName("TABPRECO_PACK_VR2");
        col210.setSize(new IntPair(99, 9));
        col210.setType(SqlDbType.Float);
        col210.setDecimals(3);
        this.tabPrecoProdutoLayout.getColumns().add(col210);

        ImportColumn col211 = new ImportColumn();
        col211.setName("TABPRECO_PACK_VRMIN");
        col211.setSize(new IntPair(108, 9));
        col211.setType(SqlDbType.Float);
        col211.setDecimals(3);
        this.tabPrecoProdutoLayout.getColumns().add(col211);

        ImportColumn col212 = new ImportColumn();
        col212.setName("TABPRECO_PACK_VRMAX");
        col212.setSize(new IntPair(117, 9));
        col212.setType(SqlDbType.Float);
        col212.setDecimals(3);
        this.tabPrecoProdutoLayout.getColumns().add(col212);

        ImportColumn col213 = new ImportColumn();
        col213.setName("TABPRECO_PACK_FRETE");
        col213.setSize(new IntPair(126, 10));
        col213.setType(SqlDbType.Float);
        col213.setDecimals(5);
        this.tabPrecoProdutoLayout.getColumns().add(col213);

        ImportColumn col214 = new ImportColumn();
        col214.setName("TABPRECO_VRMAX_RETORNO");
        col214.setSize(new IntPair(136, 9));
        col214.setType(SqlDbType.Float);
        col214.setDecimals(3);
        this.tabPrecoProdutoLayout.getColumns().add(col214);

        ImportColumn col215 = new ImportColumn();
        col215.setName("TABPRECO_IDX_RETORNO");
        col215.setSize(new IntPair(145, 6));
        col215.setType(SqlDbType.Float);
        col215.setDecimals(5);
        this.tabPrecoProdutoLayout.getColumns().add(col215);

        ImportColumn col216 = new ImportColumn();
        col216.setName("TABPRECO_PACK_VRMAX_RETORNO");
        col216.setSize(new IntPair(151, 9));
        col216.setType(SqlDbType.Float);
        col216.setDecimals(3);
        this.tabPrecoProdutoLayout.getColumns().add(col216);

        ImportColumn col217 = new ImportColumn();
        col217.setName("TABPRECO_PACK_IDX_RETORNO");
        col217.setSize(new IntPair(160, 6));
        col217.setType(SqlDbType.Float);
        col217.setDecimals(5);
        this.tabPrecoProdutoLayout.getColumns().add(col217);

        ImportColumn col218 = new ImportColumn();
        col218.setName("TABPRECO_VR_CUSTO");
        col218.setSize(new IntPair(166, 9));
        col218.setType(SqlDbType.Float);
        col218.setDecimals(3);
        this.tabPrecoProdutoLayout.getColumns().add(col218);

        ImportColumn col219 = new ImportColumn();
        col219.setName("TABPRECO_PACK_VR_CUSTO");
        col219.setSize(new IntPair(175, 9));
        col219.setType(SqlDbType.Float);
        col219.setDecimals(3);
        this.tabPrecoProdutoLayout.getColumns().add(col219);

        ImportColumn col220 = new ImportColumn();
        col220.setName("TABPRECO_ACEITA_DESCONTO");
        col220.setSize(new IntPair(184, 1));
        col220.setType(SqlDbType.NChar);
        this.tabPrecoProdutoLayout.getColumns().add(col220);

        //=========================================================//
        this.tabDescontoLayout = new LayoutImportacao();
        // Only the 14-character table code is marked as key. The minimum quantity is 15 characters
        // with 6 decimals, and two one-character NChar fields at 47 and 48 end the record at 49.
        this.tabDescontoLayout.setTableName("TABDESCONTO");
        this.tabDescontoLayout.setDisplayName("TABELAS DE DESCONTO");

        ImportColumn col220D = new ImportColumn();
        col220D.setName("TABDESCONTO_COD");
        col220D.setSize(new IntPair(0, 14));
        col220D.setType(SqlDbType.NVarChar);
        this.tabDescontoLayout.getColumns().add(col220D);
        this.tabDescontoLayout.getKeyColumns().add(col220D);

        ImportColumn col220E = new ImportColumn();
        col220E.setName("TABDESCONTO_MIN_UE");
        col220E.setSize(new IntPair(14, 15));
        col220E.setType(SqlDbType.Float);
        col220E.setDecimals(6);
        this.tabDescontoLayout.getColumns().add(col220E);

        ImportColumn col220F = new ImportColumn();
        col220F.setName("TABDESCONTO_MIN_VR");
        col220F.setSize(new IntPair(29, 9));
        col220F.setType(SqlDbType.Float);
        col220F.setDecimals(2);
        this.tabDescontoLayout.getColumns().add(col220F);

        ImportColumn col220G = new ImportColumn();
        col220G.setName("TABDESCONTO_DESCONTO");
        col220G.setSize(new IntPair(38, 9));
        col220G.setType(SqlDbType.Float);
        col220G.setDecimals(3);
        this.tabDescontoLayout.getColumns().add(col220G);

        ImportColumn col220H = new ImportColumn();
        col220H.setName("TABDESCONTO_TIPO");
        col220H.setSize(new IntPair(47, 1));
        col220H.setType(SqlDbType.NChar);
        this.tabDescontoLayout.getColumns().add(col220H);

        ImportColumn col220I = new ImportColumn();
        col220I.setName("TABDESCONTO_DISTRIBUIDO");
        col220I.setSize(new IntPair(48, 1));
        col220I.setType(SqlDbType.NChar);
        this.tabDescontoLayout.getColumns().add(col220I);

        //-------------------------------------------------------//
        this.estoqueLayout = new LayoutImportacao();
        // Each row is identified by a seller code and a product code; quantity and quota are each
        // 8 characters with 3 decimals, ending at 45.
        this.estoqueLayout.setTableName("ESTOQUE");
        this.estoqueLayout.setDisplayName("ESTOQUE");

        ImportColumn col221 = new ImportColumn();
        col221.setName("VENDEDOR_COD");
        col221.setSize(new IntPair(0, 14));
        col221.setType(SqlDbType.NVarChar);
        this.estoqueLayout.getColumns().add(col221);
        this.estoqueLayout.getKeyColumns().add(col221);

        ImportColumn col222 = new ImportColumn();
        col222.setName("PRODUTO_COD");
        col222.setSize(new IntPair(14, 15));
        col222.setType(SqlDbType.NVarChar);
        this.estoqueLayout.getColumns().add(col222);
        this.estoqueLayout.getKeyColumns().add(col222);

        ImportColumn col223 = new ImportColumn();
        col223.setName("ESTOQUE_QTDE");
        col223.setSize(new IntPair(29, 8));
        col223.setType(SqlDbType.Float);
        col223.setDecimals(3);
        this.estoqueLayout.getColumns().add(col223);

        ImportColumn col224 = new ImportColumn();
        col224.setName("ESTOQUE_COTA");
        col224.setSize(new IntPair(37, 8));
        col224.setType(SqlDbType.Float);
        col224.setDecimals(3);
        this.estoqueLayout.getColumns().add(col224);

        //=========================================================//
        this.tipoOperacaoLayout = new LayoutImportacao();
        // A 6-character code is the key of a 172-character record; the long observation spans 37
        // to 164, and TIPOOPERACAO_REC_NO at 166 is a plain Int column, not part of the key.
        this.tipoOperacaoLayout.setTableName("TIPOOPERACAO");
        this.tipoOperacaoLayout.setDisplayName("TIPOS DE OPERAÇÃO");

        ImportColumn col230 = new ImportColumn();
        col230.setName("TIPOOPERACAO_COD");
        col230.setSize(new IntPair(0, 6));
        col230.setType(SqlDbType.NVarChar);
        this.tipoOperacaoLayout.getColumns().add(col230);
        this.tipoOperacaoLayout.getKeyColumns().add(col230);

        ImportColumn col231 = new ImportColumn();
        col231.setName("TIPOOPERACAO_DESCRICAO");
        col231.setSize(new IntPair(6, 30));
        col231.setType(SqlDbType.NVarChar);
        this.tipoOperacaoLayout.getColumns().add(col231);

        ImportColumn col232 = new ImportColumn();
        col232.setName("TIPOOPERACAO_RN");
        col232.setSize(new IntPair(36, 1));
        col232.setType(SqlDbType.NChar);
        this.tipoOperacaoLayout.getColumns().add(col232);

        ImportColumn col233 = new ImportColumn();
        col233.setName("TIPOOPERACAO_OBS");
        col233.setSize(new IntPair(37, 128));
        col233.setType(SqlDbType.NVarChar);
        this.tipoOperacaoLayout.getColumns().add(col233);

        ImportColumn col234 = new ImportColumn();
        col234.setName("TIPOOPERACAO_OBS_PEDIDO");
        col234.setSize(new IntPair(165, 1));
        col234.setType(SqlDbType.NChar);
        this.tipoOperacaoLayout.getColumns().add(col234);

        ImportColumn col235 = new ImportColumn();
        col235.setName("TIPOOPERACAO_REC_NO");
        col235.setSize(new IntPair(166, 6));
        col235.setType(SqlDbType.Int);
        this.tipoOperacaoLayout.getColumns().add(col235);

        //=========================================================//
        this.tabCondicaoLayout = new LayoutImportacao();
        // Same 14 plus 40 shape as the other code and description tables, 54 characters in all.
        this.tabCondicaoLayout.setTableName("TABCONDICAO");
        this.tabCondicaoLayout.setDisplayName("TABELAS DE CONDIÇÕES");

        ImportColumn col240 = new ImportColumn();
        col240.setName("TABCONDICAO_COD");
        col240.setSize(new IntPair(0, 14));
        col240.setType(SqlDbType.NVarChar);
        this.tabCondicaoLayout.getColumns().add(col240);
        this.tabCondicaoLayout.getKeyColumns().add(col240);

        ImportColumn col241 = new ImportColumn();
        col241.setName("TABCONDICAO_DESCRICAO");
        col241.setSize(new IntPair(14, 40));
        col241.setType(SqlDbType.NVarChar);
        this.tabCondicaoLayout.getColumns().add(col241);

        //=========================================================//
        this.condicaoLayout = new LayoutImportacao();
        // Keyed on table code and condition code; TABPRECO_COD at 28 is a plain column. The record
        // ends at 115, and CONDICAO_FATOR takes 6 characters with 5 decimals.
        this.condicaoLayout.setTableName("CONDICAO");
        this.condicaoLayout.setDisplayName("CONDIÇÕES");

        ImportColumn col250 = new ImportColumn();
        col250.setName("TABCONDICAO_COD");
        col250.setSize(new IntPair(0, 14));
        col250.setType(SqlDbType.NVarChar);
        this.condicaoLayout.getColumns().add(col250);
        this.condicaoLayout.getKeyColumns().add(col250);

        ImportColumn col251 = new ImportColumn();
        col251.setName("CONDICAO_COD");
        col251.setSize(new IntPair(14, 14));
        col251.setType(SqlDbType.NVarChar);
        this.condicaoLayout.getColumns().add(col251);
        this.condicaoLayout.getKeyColumns().add(col251);

        ImportColumn col252 = new ImportColumn();
        col252.setName("TABPRECO_COD");
        col252.setSize(new IntPair(28, 14));
        col252.setType(SqlDbType.NVarChar);
        this.condicaoLayout.getColumns().add(col252);

        ImportColumn col253 = new ImportColumn();
        col253.setName("CONDICAO_DESCRICAO");
        col253.setSize(new IntPair(42, 40));
        col253.setType(SqlDbType.NVarChar);
        this.condicaoLayout.getColumns().add(col253);

        ImportColumn col254 = new ImportColumn();
        col254.setName("CONDICAO_FATOR");
        col254.setSize(new IntPair(82, 6));
        col254.setType(SqlDbType.Float);
        col254.setDecimals(5);
        this.condicaoLayout.getColumns().add(col254);

        ImportColumn col255 = new ImportColumn();
        col255.setName("CONDICAO_RN_MIN_UE");
        col255.setSize(new IntPair(88, 12));
        col255.setType(SqlDbType.Float);
        col255.setDecimals(6);
        this.condicaoLayout.getColumns().add(col255);

        ImportColumn col256 = new ImportColumn();
        col256.setName("CONDICAO_RN_MIN_VR");
        col256.setSize(new IntPair(100, 8));
        col256.setType(SqlDbType.Float);
        col256.setDecimals(2);
        this.condicaoLayout.getColumns().add(col256);

        ImportColumn col257 = new ImportColumn();
        col257.setName("CONDICAO_RN_MIN_MODO");
        col257.setSize(new IntPair(108, 1));
        col257.setType(SqlDbType.NChar);
        this.condicaoLayout.getColumns().add(col257);

        ImportColumn col258 = new ImportColumn();
        col258.setName("CONDICAO_REC_NO");
        col258.setSize(new IntPair(109, 6));
        col258.setType(SqlDbType.Int);
        this.condicaoLayout.getColumns().add(col258);

        //=========================================================//
        this.obsPadraoLayout = new LayoutImportacao();
        // A six-character code, a 128-character description and a one-character NChar at 134, 135
        // characters in all.
        this.obsPadraoLayout.setTableName("OBS_PADRAO");
        this.obsPadraoLayout.setDisplayName("OBSERVAÇÕES ESTENDIDAS");

        ImportColumn col260 = new ImportColumn();
        col260.setName("OBS_PADRAO_COD");
        col260.setSize(new IntPair(0, 6));
        col260.setType(SqlDbType.NVarChar);
        this.obsPadraoLayout.getColumns().add(col260);
        this.obsPadraoLayout.getKeyColumns().add(col260);

        ImportColumn col261 = new ImportColumn();
        col261.setName("OBS_PADRAO_DESCRICAO");
        col261.setSize(new IntPair(6, 128));
        col261.setType(SqlDbType.NVarChar);
        this.obsPadraoLayout.getColumns().add(col261);

        ImportColumn col262 = new ImportColumn();
        col262.setName("OBS_PADRAO_COMPL");
        col262.setSize(new IntPair(134, 1));
        col262.setType(SqlDbType.NChar);
        this.obsPadraoLayout.getColumns().add(col262);

        //=========================================================//
        this.obsTipoLayout = new LayoutImportacao();
        // Only OBS_PADRAO_COD is marked as key. The record ends at 150 with OBS_FAIXA_COD, the
        // same 6-character width as the first key column of OBS_FAIXA.
        this.obsTipoLayout.setTableName("OBS_TIPO");
        this.obsTipoLayout.setDisplayName("OBSERVAÇÕES ESTENDIDAS TIPO");

        ImportColumn col270 = new ImportColumn();
        col270.setName("OBS_PADRAO_COD");
        col270.setSize(new IntPair(0, 6));
        col270.setType(SqlDbType.NVarChar);
        this.obsTipoLayout.getColumns().add(col270);
        this.obsTipoLayout.getKeyColumns().add(col270);

        ImportColumn col271 = new ImportColumn();
        col271.setName("OBS_PADRAO_NUM");
        col271.setSize(new IntPair(6, 3));
        col271.setType(SqlDbType.Int);
        this.obsTipoLayout.getColumns().add(col271);

        ImportColumn col272 = new ImportColumn();
        col272.setName("OBS_TIPO_DESCRICAO");
        col272.setSize(new IntPair(9, 128));
        col272.setType(SqlDbType.NVarChar);
        this.obsTipoLayout.getColumns().add(col272);

        ImportColumn col273 = new ImportColumn();
        col273.setName("OBS_TIPO_DOMINIO");
        col273.setSize(new IntPair(137, 3));
        col273.setType(SqlDbType.Int);
        this.obsTipoLayout.getColumns().add(col273);

        ImportColumn col274 = new ImportColumn();
        col274.setName("OBS_TIPO_TAMANHO");
        col274.setSize(new IntPair(140, 3));
        col274.setType(SqlDbType.Int);
        this.obsTipoLayout.getColumns().add(col274);

        ImportColumn col275 = new ImportColumn();
        col275.setName("OBS_TIPO_DECIMAL");
        col275.setSize(new IntPair(143, 1));
        col275.setType(SqlDbType.Int);
        this.obsTipoLayout.getColumns().add(col275);

        ImportColumn col276 = new ImportColumn();
        col276.setName("OBS_FAIXA_COD");
        col276.setSize(new IntPair(144, 6));
        col276.setType(SqlDbType.NVarChar);
        this.obsTipoLayout.getColumns().add(col276);

        //=========================================================//
        this.obsFaixaLayout = new LayoutImportacao();
        // Keyed on the 6-character range code plus a 6-character value stored as text; the record
        // ends at 144.
        this.obsFaixaLayout.setTableName("OBS_FAIXA");
        this.obsFaixaLayout.setDisplayName("OBSERVAÇÕES ESTENDIDAS FAIXA");

        ImportColumn col280 = new ImportColumn();
        col280.setName("OBS_FAIXA_COD");
        col280.setSize(new IntPair(0, 6));
        col280.setType(SqlDbType.NVarChar);
        this.obsFaixaLayout.getColumns().add(col280);
        this.obsFaixaLayout.getKeyColumns().add(col280);

        ImportColumn col281 = new ImportColumn();
        col281.setName("OBS_FAIXA_VALOR");
        col281.setSize(new IntPair(6, 6));
        col281.setType(SqlDbType.NVarChar);
        this.obsFaixaLayout.getColumns().add(col281);
        this.obsFaixaLayout.getKeyColumns().add(col281);

        ImportColumn col282 = new ImportColumn();
        col282.setName("OBS_FAIXA_DESCRICAO");
        col282.setSize(new IntPair(12, 128));
        col282.setType(SqlDbType.NVarChar);
        this.obsFaixaLayout.getColumns().add(col282);

        ImportColumn col283 = new ImportColumn();
        col283.setName("OBS_FAIXA_NUM");
        col283.setSize(new IntPair(140, 3));
        col283.setType(SqlDbType.Int);
        this.obsFaixaLayout.getColumns().add(col283);

        ImportColumn col284 = new ImportColumn();
        col284.setName("OBS_FAIXA_COMPL");
        col284.setSize(new IntPair(143, 1));
        col284.setType(SqlDbType.NChar);
        this.obsFaixaLayout.getColumns().add(col284);

        //=========================================================//
        this.pedidoStatusLayout = new LayoutImportacao();
        // The only layout with the Bulk mode and the only one with no key columns. Its columns run
        // to 183, with two 14-character timestamps at 24 and 38.
        this.pedidoStatusLayout.setTableName("PEDIDO_STATUS");
        this.pedidoStatusLayout.setDisplayName("STATUS DOS PEDIDOS");
        this.pedidoStatusLayout.setImportMode(LayoutImportacao.ModoImportacao.Bulk);

        ImportColumn col290 = new ImportColumn();
        col290.setName("VENDEDOR_COD");
        col290.setSize(new IntPair(0, 14));
        col290.setType(SqlDbType.NVarChar);
        this.pedidoStatusLayout.getColumns().add(col290);

        ImportColumn col291 = new ImportColumn();
        col291.setName("PEDIDO_NUM");
        col291.setSize(new IntPair(14, 10));
        col291.setType(SqlDbType.NVarChar);
        this.pedidoStatusLayout.getColumns().add(col291);

        ImportColumn col292 = new ImportColumn();
        col292.setName("PEDIDO_STATUS_DATA");
        col292.setSize(new IntPair(24, 14));
        col292.setType(SqlDbType.DateTime);
        col292.setDateFormat(new SimpleDateFormat("ddMMyyyyHHmmss"));
        this.pedidoStatusLayout.getColumns().add(col292);

        ImportColumn col293 = new ImportColumn();
        col293.setName("PEDIDO_STATUS_LIDO");
        col293.setSize(new IntPair(38, 14));
        col293.setType(SqlDbType.DateTime);
        col293.setDateFormat(new SimpleDateFormat("ddMMyyyyHHmmss"));
        this.pedidoStatusLayout.getColumns().add(col293);

        ImportColumn col294 = new ImportColumn();
        col294.setName("PEDIDO_STATUS");
        col294.setSize(new IntPair(52, 1));
        col294.setType(SqlDbType.NChar);
        this.pedidoStatusLayout.getColumns().add(col294);

        ImportColumn col295 = new ImportColumn();
        col295.setName("PEDIDO_STATUS_DESCRICAO");
        col295.setSize(new IntPair(53, 128));
        col295.setType(SqlDbType.NVarChar);
        this.pedidoStatusLayout.getColumns().add(col295);

        ImportColumn col296 = new ImportColumn();
        col296.setName("PEDIDO_STATUS_ALERTA");
        col296.setSize(new IntPair(181, 1));
        col296.setType(SqlDbType.NChar);
        this.pedidoStatusLayout.getColumns().add(col296);

        ImportColumn col297 = new ImportColumn();
        col297.setName("PEDIDO_STATUS_APAGAR");
        col297.setSize(new IntPair(182, 1));
        col297.setType(SqlDbType.NChar);
        this.pedidoStatusLayout.getColumns().add(col297);

        //=========================================================//
        this.positivacaoLayout = new LayoutImportacao();
        // The table name matches the file name POSITIVACAO_PADRAO.TXT that runSync imports it
        // from; the record is 71 characters.
        this.positivacaoLayout.setTableName("POSITIVACAO_PADRAO");
        this.positivacaoLayout.setDisplayName("POSITIVAÇÕES");
        ImportColumn col300 = new ImportColumn();
        col300.setName("POSITIVACAO_PADRAO_COD");
        col300.setSize(new IntPair(0, 6));
        col300.setType(SqlDbType.NVarChar);
        this.positivacaoLayout.getColumns().add(col300);
        this.positivacaoLayout.getKeyColumns().add(col300);

        ImportColumn col301 = new ImportColumn();
        col301.setName("POSITIVACAO_PADRAO_DESCRICAO");
        col301.setSize(new IntPair(6, 64));
        col301.setType(SqlDbType.NVarChar);
        this.positivacaoLayout.getColumns().add(col301);

        ImportColumn col302 = new ImportColumn();
        col302.setName("POSITIVACAO_PADRAO_TIPO");
        col302.setSize(new IntPair(70, 1));
        col302.setType(SqlDbType.NVarChar);
        this.positivacaoLayout.getColumns().add(col302);

        //=========================================================//
        this.nfLayout = new LayoutImportacao();
        // Keyed on seller and the 20-character invoice number. It holds two order numbers,
        // NF_PEDIDO_NUM at 34 with width 10 and PEDIDO_NUM at 92 with width 14; the date uses
        // ddMMyyyy over 8 characters, and the record ends at 275.
        this.nfLayout.setTableName("NF");
        this.nfLayout.setDisplayName("ÚLTIMAS COMPRAS");

        ImportColumn col310 = new ImportColumn();
        col310.setName("VENDEDOR_COD");
        col310.setSize(new IntPair(0, 14));
        col310.setType(SqlDbType.NVarChar);
        this.nfLayout.getColumns().add(col310);
        this.nfLayout.getKeyColumns().add(col310);

        ImportColumn col311 = new ImportColumn();
        col311.setName("NF_NUM");
        col311.setSize(new IntPair(14, 20));
        col311.setType(SqlDbType.NVarChar);
        this.nfLayout.getColumns().add(col311);
        this.nfLayout.getKeyColumns().add(col311);

        ImportColumn col312 = new ImportColumn();
        col312.setName("NF_PEDIDO_NUM");
        col312.setSize(new IntPair(34, 10));
        col312.setType(SqlDbType.NVarChar);
        this.nfLayout.getColumns().add(col312);

        ImportColumn col313 = new ImportColumn();
        col313.setName("TIPOOPERACAO_COD");
        col313.setSize(new IntPair(44, 6));
        col313.setType(SqlDbType.NVarChar);
        this.nfLayout.getColumns().add(col313);

        ImportColumn col314 = new ImportColumn();
        col314.setName("CLIENTE_COD");
        col314.setSize(new IntPair(50, 14));
        col314.setType(SqlDbType.NVarChar);
        this.nfLayout.getColumns().add(col314);

        ImportColumn col315 = new ImportColumn();
        col315.setName("TABCONDICAO_COD");
        col315.setSize(new IntPair(64, 14));
        col315.setType(SqlDbType.NVarChar);
        this.nfLayout.getColumns().add(col315);

        ImportColumn col316 = new ImportColumn();
        col316.setName("CONDICAO_COD");
        col316.setSize(new IntPair(78, 14));
        col316.setType(SqlDbType.NVarChar);
        this.nfLayout.getColumns().add(col316);

        ImportColumn col317 = new ImportColumn();
        col317.setName("PEDIDO_NUM");
        col317.setSize(new IntPair(92, 14));
        col317.setType(SqlDbType.NVarChar);
        this.nfLayout.getColumns().add(col317);

        ImportColumn col318 = new ImportColumn();
        col318.setName("NF_NUMPEDCLI");
        col318.setSize(new IntPair(106, 15));
        col318.setType(SqlDbType.NVarChar);
        this.nfLayout.getColumns().add(col318);

        ImportColumn col319 = new ImportColumn();
        col319.setName("NF_DATA");
        col319.setSize(new IntPair(121, 8));
        col319.setType(SqlDbType.DateTime);
        col319.setDateFormat(new SimpleDateFormat("ddMMyyyy"));
        this.nfLayout.getColumns().add(col319);

        ImportColumn col320 = new ImportColumn();
        col320.setName("NF_VRITENS");
        col320.setSize(new IntPair(129, 9));
        col320.setType(SqlDbType.Float);
        col320.setDecimals(2);
        this.nfLayout.getColumns().add(col320);

        ImportColumn col321 = new ImportColumn();
        col321.setName("NF_VRPAGAR");
        col321.setSize(new IntPair(138, 9));
        col321.setType(SqlDbType.Float);
        col321.setDecimals(2);
        this.nfLayout.getColumns().add(col321);

        ImportColumn col322 = new ImportColumn();
        col322.setName("NF_OBS1");
        col322.setSize(new IntPair(147, 64));
        col322.setType(SqlDbType.NVarChar);
        this.nfLayout.getColumns().add(col322);

        ImportColumn col323 = new ImportColumn();
        col323.setName("NF_OBS2");
        col323.setSize(new IntPair(211, 64));
        col323.setType(SqlDbType.NVarChar);
        this.nfLayout.getColumns().add(col323);

        //=========================================================//
        this.nfItLayout = new LayoutImportacao();
        // Keyed on seller, invoice and product. The item number NFIT_NUMITEM, the only SmallInt
        // column in these layouts, is a plain column, and the record ends at 214.
        this.nfItLayout.setTableName("NF_IT");
        this.nfItLayout.setDisplayName("ÚLTIMAS COMPRAS ITENS");

        ImportColumn col330 = new ImportColumn();
        col330.setName("VENDEDOR_COD");
        col330.setSize(new IntPair(0, 14));
        col330.setType(SqlDbType.NVarChar);
        this.nfItLayout.getColumns().add(col330);
        this.nfItLayout.getKeyColumns().add(col330);

        ImportColumn col331 = new ImportColumn();
        col331.setName("NF_NUM");
        col331.setSize(new IntPair(14, 20));
        col331.setType(SqlDbType.NVarChar);
        this.nfItLayout.getColumns().add(col331);
        this.nfItLayout.getKeyColumns().add(col331);

        ImportColumn col332 = new ImportColumn();
        col332.setName("PRODUTO_COD");
        col332.setSize(new IntPair(34, 15));
        col332.setType(SqlDbType.NVarChar);
        this.nfItLayout.getColumns().add(col332);
        this.nfItLayout.getKeyColumns().add(col332);

        ImportColumn col333 = new ImportColumn();
        col333.setName("NFIT_NUMITEM");
        col333.setSize(new IntPair(49, 3));
        col333.setType(SqlDbType.SmallInt);
        this.nfItLayout.getColumns().add(col333);

        ImportColumn col334 = new ImportColumn();
        col334.setName("NFIT_QTDEPED");
        col334.setSize(new IntPair(52, 8));
        col334.setType(SqlDbType.Float);
        col334.setDecimals(3);
        this.nfItLayout.getColumns().add(col334);

        ImportColumn col335 = new ImportColumn();
        col335.setName("NFIT_QTDEATD");
        col335.setSize(new IntPair(60, 8));
        col335.setType(SqlDbType.Float);
        col335.setDecimals(3);
        this.nfItLayout.getColumns().add(col335);

        ImportColumn col336 = new ImportColumn();
        col336.setName("NFIT_VRUNIT");
        col336.setSize(new IntPair(68, 9));
        col336.setType(SqlDbType.Float);
        col336.setDecimals(3);
        this.nfItLayout.getColumns().add(col336);

        ImportColumn col337 = new ImportColumn();
        col337.setName("NFIT_VRUNIT2");
        col337.setSize(new IntPair(77, 9));
        col337.setType(SqlDbType.Float);
        col337.setDecimals(3);
        this.nfItLayout.getColumns().add(col337);

        ImportColumn col338 = new ImportColumn();
        col338.setName("NFIT_OBS");
        col338.setSize(new IntPair(86, 128));
        col338.setType(SqlDbType.NVarChar);
        this.nfItLayout.getColumns().add(col338);
    }
    //-----------------------------------------------------------------
    public boolean runSync() {
        // ler as preferências
        AppPreferences prefs = AppPreferences.getInstance();

        // ler os paths da sincronia
        String descargaDir = prefs.descargaDir;
        // Runs one full sync and returns true only if no step raised the error count. Every path
        // and server setting is copied into locals here, at the start, so a CONFIG.TXT imported
        // later in the same run changes the preferences for the next call, not for the rest of
        // this one. The steps are export, zip, FTP exchange, then import per zip. Failures are
        // counted without stopping later steps, except that zipping is skipped once an export has
        // failed.
        String cargaDir = prefs.cargaDir;
        String atualizacaoDir = prefs.atualizacaoDir;
        String imagensDir = prefs.imagensDir;
        String dadosDir = prefs.dadosDir;
        String nfeDir = prefs.nfeDir;
        String zipDescargaPath = prefs.zipDescargaPath;
        String zipCargaPath = prefs.zipCargaPath;
        String versaoKey = prefs.versaoKey;
        String apkName = prefs.apkName;
        String pathDescarga = prefs.pathDescarga;
        String pathCarga = prefs.pathCarga;
        String remoteDir = prefs.pathAtualizacao;

        // ler os dados do FTP
        String serverHost = prefs.serverHost;
        int serverPort = prefs.serverPort;
        String serverUser = prefs.serverUser;
        String serverPasswd = prefs.serverPasswd;

        // padLeft is asked for width 14 with '0' as filler, the width VENDEDOR_COD has in every
        // layout. The result prefixes both the zip built here and the mask that picks this
        // seller's zips on the server.
        String vendedorCod = onLibrary.padLeft(prefs.vendedorCod, 14, '0');
        // One timestamp serves the whole run and names every exported text file and the outgoing
        // zip, so the files of one run share a prefix. yyyyMMddHHmmss always gives 14 digits, and
        // Locale.US keeps them ASCII digits whatever the device locale.
        String data = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        // With a 14-character seller code, the name is 32 characters: 14 for the code, 14 for the
        // timestamp, then .ZIP.
        String zipFileName = vendedorCod + data + ".ZIP";
        // Paths are built by plain concatenation, as in descargaDir + data + "CLI0.TXT", so every
        // directory preference must already end with a separator.
        File descargaDirFile = new File(descargaDir);
        File cargaDirFile = new File(cargaDir);
        File atualizacaoDirFile = new File(atualizacaoDir);
        File imagensDirFile = new File(imagensDir);
        File dadosDirFile = new File(dadosDir);
        File nfeDirFile = new File(nfeDir);
        File zipDescargaFile = new File(zipDescargaPath);
        File zipCargaFile = new File(zipCargaPath);

        // montar a estrutura de diretórios se necessário
        if (!descargaDirFile.exists()) {
            // mkdirs also creates missing parent folders; its boolean result is not checked here.
            descargaDirFile.mkdirs();
        }
        if (!cargaDirFile.exists()) {
            cargaDirFile.mkdirs();
        }
        if (!atualizacaoDirFile.exists()) {
            atualizacaoDirFile.mkdirs();
        }
        if (!imagensDirFile.exists()) {
            imagensDirFile.mkdirs();
            // onLibrary.createNoMediaFile runs for the image and data folders only, and only when
            // the folder was just created; a folder that already exists is left as it is.
            onLibrary.createNoMediaFile(imagensDir);
        }
        if (!dadosDirFile.exists()) {
            dadosDirFile.mkdirs();
            onLibrary.createNoMediaFile(dadosDir);
        }
        if (!nfeDirFile.exists()) {
            nfeDirFile.mkdirs();
        }
        // The two zip locations are created as directories: compress writes into zipDescargaPath,
        // and the incoming zips are listed from zipCargaPath.
        if (!zipDescargaFile.exists()) {
            zipDescargaFile.mkdirs();
        }
        if (!zipCargaFile.exists()) {
            zipCargaFile.mkdirs();
        }

        // ler os dados do FTP e configurar os objetos
        ftp.setHost(serverHost);
        // Host, port and credentials have to be set before ftp.connect below; they stay on the
        // shared FTP object after this run.
        ftp.setPort(serverPort);
        ftp.setUsername(serverUser);
        ftp.setPassword(serverPasswd);

        // contador de erros
        int errors = 0;

        // extrair os clientes em edição para um arquivo
        ClienteEdicao clienteEdicao = new ClienteEdicao();
        // Client edits are exported only when something is pending; a failed export adds one
        // error, which later stops the zip step.
        if (clienteEdicao.isPendente()) {
            logMessage("Exportando Clientes...");
            // The file is written to the outgoing text folder as the run timestamp plus CLI0.TXT,
            // the same prefix the order and positivação files get.
            if (!clienteEdicao.exportar(descargaDir + data + "CLI0.TXT")) {
                errors += 1;
            }
        }

        // extrair os pedidos para montar os arquivos
        Pedido pedido = Pedido.getCurrent();
        // The same Pedido object is used again at the end for the cleanup calls. The five order
        // files share the run timestamp and are numbered PED0, PED1, PED3, PED4 and PED5; PED2 is
        // written by the positivação export below.
        if (pedido.hasUnsentOrders()) {
            logMessage("Exportando Pedidos...");
            if (!pedido.exportOrders(
                    descargaDir + data + "PED0.TXT",
                    descargaDir + data + "PED1.TXT",
                    descargaDir + data + "PED3.TXT",
                    descargaDir + data + "PED4.TXT",
                    descargaDir + data + "PED5.TXT")) {
                errors += 1;
            }
        }

        // extrair a positivação se necessário
        Positivacao positivacao = new Positivacao();
        // The positivação export writes PED2.TXT with the run timestamp; as with the other
        // exports, a false result counts as one error.
        if (positivacao.hasPendentes()) {
            logMessage("Exportando Positivação...");
            if (!positivacao.exportToFile(descargaDir + data + "PED2.TXT")) {
                errors += 1;
            }
        }

        // zipar os arquivos
        if ((errors == 0) && !zipper.compress(descargaDir, zipDescargaPath, zipFileName)) {
            errors += 1;
        }

        // abrir o ftp e começar a transferência dos arquivos zip, e baixar as novidades
        if (ftp.connect()) {
            // Only the upload and the download of this seller's zips, chosen by the mask
            // vendedorCod + "*.ZIP", add to the error count. Further on, apkName is fetched only
            // when the versaoKey file downloads and onLibrary.isNewerVersionFile accepts it. The
            // logo, the update package and the images are fetched without their results being
            // counted.
            if (!ftp.uploadFiles(zipDescargaPath, pathDescarga, true))
                errors += 1;

            // recarregar a pasta de carga com dados da retaguarda
            if (!ftp.downloadFiles(pathCarga, zipCargaPath, vendedorCod + "*.ZIP", true))
                errors += 1;

            // obter o arquivo único de versão e baixar a atualização, se houver
            if (ftp.downloadFiles(remoteDir, atualizacaoDir, versaoKey, false) &&
                    onLibrary.isNewerVersionFile(atualizacaoDir + versaoKey)) {
                // baixar a atualização
                ftp.downloadFiles(remoteDir, atualizacaoDir, apkName, false);
            }

            // baixar arquivo com logomarca
            ftp.downloadFolder(remoteDir, dadosDir, "logo.png", false);

            // testar a conexão Wi-Fi
            if (onLibrary.isWifiConnected()) {
                // baixar as imagens, mantendo as novas e eliminando as que não existem mais
                List<String> imageList = new ArrayList<String>();
                // Images are synced only over Wi-Fi; otherwise the whole image step is skipped
                // with a log line. The local file names are collected first so that only remote
                // JPG files missing locally are fetched.
                File imagensPath = new File(imagensDir);
                File[] imageFiles = imagensPath.listFiles();
                for (File file : imageFiles) {
                    imageList.add(file.getName());
                }
                Collections.sort(imageList);

                // baixar as atualizações
                List<String> remoteFiles = ftp.listRemoteFiles(prefs.pathImagens, "*.JPG");
                // The download set is the remote list minus the local names, compared as exact
                // strings, so a local file whose name differs from the remote one only in letter
                // case counts as missing and is fetched again.
                List<String> filesToDownload = new ArrayList<String>(remoteFiles);
                filesToDownload.removeAll(imageList);
                for (String imageFile : filesToDownload) {
                    File imageToDownload = new File(imagensDir + imageFile);
                    // The first failed download ends the loop without counting an error; the
                    // images not yet fetched are still absent locally, so the next Wi-Fi sync
                    // picks them up again.
                    if (!ftp.downloadFile(imageToDownload, prefs.pathImagens, imageFile)) {
                        break;
                    }
                }

                // eliminar as imagens antigas
                imageList.clear();
                imagensPath = new File(imagensDir);
                imageFiles = imagensPath.listFiles();
                for (File file : imageFiles) {
                    imageList.add(file.getName());
                }
                Collections.sort(imageList);
                imageList.removeAll(remoteFiles);
                for (String imageFile : imageList) {
                    File imageToDelete = new File(imagensDir + imageFile);
                    imageToDelete.delete();
                }
            } else {
                logMessage("Sem conexão Wi-Fi!");
            }

            // desconectar
            ftp.disconnect();
        } else {
            errors += 1;
        }

        // descompactar os arquivos e importar para a base de dados
        File cargaPath = new File(zipCargaPath);
        // Every entry in the incoming zip folder is treated as a zip and sorted by name, so zips
        // are imported in ascending name order; if their names follow the outgoing pattern, seller
        // code then yyyyMMddHHmmss, that order is also chronological.
        String[] zipFiles = cargaPath.list();
        Arrays.sort(zipFiles);
        // Each pass clears the carga folder, expands one zip, imports the tables, moves images and
        // NFe files, then applies CONFIG.TXT and UPDATE.TXT, so settings and scripts from an
        // earlier-sorted zip are applied before those of a later one.
        for (String file : zipFiles) {
            // abrir o arquivo e importar para a base de dados
            // apagar todos os arquivos da última carga
            File path = new File(cargaDir);
            // Plain files are removed before each zip so nothing from the previous zip is imported
            // twice; subfolders are kept.
            File[] files = path.listFiles();
            for (File fileToDel : files) {
                if (fileToDel.isFile()) {
                    fileToDel.delete();
                }
            }

            // descompactar arquivos
            if (!zipper.decompress(zipCargaPath, cargaDir, file)) {
                errors += 1;
            }

            // importar arquivos
            importFile(cargaDir + "VENDEDOR.TXT", vendedorLayout);
            importFile(cargaDir + "GRUPOCLIENTE.TXT", grupoClienteLayout);
            importFile(cargaDir+ "SUBGRUPOCLIENTE.TXT", subGrupoClienteLayout);
            importFile(cargaDir + "CLIENTE.TXT", clienteLayout);
            importFile(cargaDir + "CATEGORIA.TXT", categoriaLayout);
            importFile(cargaDir + "CR.TXT", crLayout);
            importFile(cargaDir + "NF.TXT", nfLayout);
            importFile(cargaDir + "NF_IT.TXT", nfItLayout);
            importFile(cargaDir + "ENDERECO.TXT", enderecoLayout);
            importFile(cargaDir + "TIPO_ENDERECO.TXT", tipoEnderecoLayout);
            importFile(cargaDir + "PEDIDOSTATUS.TXT", pedidoStatusLayout);
            importFile(cargaDir + "TIPOOPERACAO.TXT", tipoOperacaoLayout);
            importFile(cargaDir + "TABCONDICAO.TXT", tabCondicaoLayout);
            importFile(cargaDir + "CONDICAO.TXT", condicaoLayout);
            importFile(cargaDir + "GRUPOPRODUTO.TXT", grupoProdutoLayout);
            importFile(cargaDir+ "SUBGRUPOPRODUTO.TXT", subGrupoProdutoLayout);
            importFile(cargaDir + "PRODUTO.TXT", produtoLayout);
            importFile(cargaDir + "PRODUTO_ADICIONAIS.TXT", produtoAdicionaisLayout);
            importFile(cargaDir + "PRODUTO_CLASSFISCAL.TXT", produtoClassFiscalLayout);
            importFile(cargaDir + "PRODUTO_UNIDADE.TXT", produtoUnidadeLayout);
            importFile(cargaDir + "MOTIVOTROCA.TXT", motivoTrocaLayout);
            importFile(cargaDir + "BRINDE.TXT", brindeLayout);
            importFile(cargaDir + "PRODUTO_BRINDE.TXT", produtoBrindeLayout);
            importFile(cargaDir + "ESTOQUE.TXT", estoqueLayout);
            importFile(cargaDir + "TABPRECO.TXT", tabPrecoLayout);
            importFile(cargaDir + "TABPRECO_PRODUTO.TXT", tabPrecoProdutoLayout);
            importFile(cargaDir + "TABDESCONTO.TXT", tabDescontoLayout);
            importFile(cargaDir + "POSITIVACAO_PADRAO.TXT", positivacaoLayout);
            importFile(cargaDir + "OBS_PADRAO.TXT", obsPadraoLayout);
            importFile(cargaDir + "OBS_TIPO.TXT", obsTipoLayout);
            importFile(cargaDir + "OBS_FAIXA.TXT", obsFaixaLayout);
            // importFile counted its failures in importErrors; they are added here and the field
            // is reset, so the next zip starts from zero.
            errors += importErrors;
            importErrors = 0;

            // mover todos os arquivos JPG da MOB
            FilenameFilter rule = new FilenameFilter() {
                @Override
                public boolean accept(File file, String name) {
                    return (name.toUpperCase().endsWith(".JPG"));
                }
            };
            String[] imgFiles = new File(cargaDir).list(rule);
            // imgIndex only serves to log and reset progress once, before the first image; with no
            // images nothing is logged.
            int imgIndex = 1;
            for (String image : imgFiles) {
                if (imgIndex == 1) {
                    logMessage("Importando FOTOS...");
                    notifyProgress(0);
                }
                String source = cargaDir + image;
                String target = imagensDir + image;
                try {
                    File imageToCopy = new File(source);
                    // Copying and then deleting the source makes a move between folders; if the
                    // copy throws, the source stays in the carga folder and one error is counted.
                    onLibrary.copyFile(imageToCopy, new File(target));
                    imageToCopy.delete();
                } catch (Exception ex) {
                    errors += 1;
                    logMessage("Erro :" + ex.getMessage());
                }
                ++imgIndex;
            }

            // mover todos os arquivos PRN da MOB para a pasta de NFE
            rule = new FilenameFilter() {
                @Override
                public boolean accept(File file, String name) {
                    return (name.toUpperCase().endsWith(".PRN"));
                }
            };
            // PRN files get the same case-insensitive match and the same copy-then-delete move,
            // into the NFe folder, with one error per failed file.
            String[] prnFiles = new File(cargaDir).list(rule);
            int prnIndex = 1;
            for (String prn : prnFiles) {
                if (prnIndex == 1) {
                    logMessage("Importando NFe...");
                    notifyProgress(0);
                }
                String source = cargaDir + prn;
                String target = nfeDir + prn;
                try {
                    File prnToCopy = new File(source);
                    onLibrary.copyFile(prnToCopy, new File(target));
                    prnToCopy.delete();
                } catch (Exception ex) {
                    errors += 1;
                    logMessage("Erro :" + ex.getMessage());
                }
                ++prnIndex;
            }

            notifyProgress(0);

            // atualizar as preferências
            File preferencesFile = new File(cargaDir + "CONFIG.TXT");
            // CONFIG.TXT is applied to the same preferences object that is saved at the end, and
            // deleted only if the import does not throw. A failing file stays in the carga folder,
            // which is cleared again before the next zip is expanded.
            if (preferencesFile.exists()) {
                try {
                    logMessage("Atualizando Configurações...");
                    prefs.importFromFile(cargaDir + "CONFIG.TXT");
                    preferencesFile.delete();
                } catch (Exception ex) {
                    errors += 1;
                    logMessage("Erro :" + ex.getMessage());
                }
            }

            notifyProgress(0);

            // executar os scripts de atualização
            File updaterFile = new File(cargaDir + "UPDATE.TXT");
            // UPDATE.TXT is run as a database script through AppDatabase.importScript after the
            // table imports of the same zip; like CONFIG.TXT, it is deleted only when the call
            // does not throw.
            if (updaterFile.exists()) {
                try {
                    logMessage("Executando Atualizações...");
                    AppDatabase.importScript(updaterFile);
                    updaterFile.delete();
                } catch (Exception ex) {
                    errors += 1;
                    logMessage("Erro :" + ex.getMessage());
                }
            }

            notifyProgress(0);

            // eliminar o arquivo importado
            logMessage("Removendo arquivos...");
            // The zip is deleted only while the run's error count, accumulated since the first
            // export, is still zero; once any step has failed, this zip and every later one stay
            // in the incoming folder and are imported again on the next sync.
            if (errors == 0)
                new File(zipCargaPath + file).delete();
        }

        // atualizar a data de sincronia se não houver erros
        if (errors == 0) {
            // atualizar a data de sincronização
            prefs.dataUltimaSinc = new Date();
            // The sync date is set and the remote-block flag cleared, then both are saved, only
            // after a run with no errors; any error keeps the previous date.
            prefs.sincBloqRemoto = false;
            prefs.save();

            // otimizar a base de dados
            logMessage("Otimizando base de dados...");
            // analyzeDatabase is called before and after the cleanup calls. The deletions and
            // purges run only on success, so after a failed sync this method leaves the order,
            // positivação and client-edit records for the next attempt.
            AppDatabase.analyzeDatabase();
            pedido.deleteTemporary();
            pedido.deleteMarked();
            pedido.deleteInvoiced();
            pedido.deleteOldOrders();
            positivacao.purgeOld();
            clienteEdicao.removeExpirados();
            AppDatabase.analyzeDatabase();

            logMessage("Sincronização finalizada com sucesso!");
        } else {
            logMessage("Sincronização Falhou!");
            // The alert text contains a line break; only the alert listener receives it, while
            // both message listeners get the shorter failure line.
            showAlert("A Sincronização falhou!\nInicie o processo de Sincronização novamente!");
        }

        // True means zero errors; beyond the messages already sent, the caller learns nothing
        // about which step failed.
        return (errors == 0);
    }
    //-----------------------------------------------------------------
    private void importFile(String filePath, LayoutImportacao layout) {
        // Imports one text file with the given layout through the shared importer. A missing file
        // is a normal case and returns without touching importErrors. On success the file is
        // deleted. If setFilePath, setLayout or importData throws, the failure is counted in
        // importErrors, its stack trace printed and the file left in place, to be cleared with the
        // rest of the carga folder before the next zip is expanded.
        File fileToImport = new File(filePath);
        if (fileToImport.exists()) {
            try {
                this.importer.setFilePath(filePath);
                this.importer.setLayout(layout);
                this.importer.importData();
                fileToImport.delete();
            } catch(Exception ex){
                importErrors += 1;
                ex.printStackTrace();
           }
        }
    }
    //-----------------------------------------------------------------
}
