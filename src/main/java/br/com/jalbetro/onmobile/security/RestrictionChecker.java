/*
 * Decides whether the app may be used or take orders by running up to three checks into one
 * Restricao: a clock check against the last recorded run, a check of sync age and pending files,
 * and a check of unsent order totals against preference limits. verifyRestrictions runs them in
 * that order, each later check only while the code is still SemRestricao (or, for orders,
 * MensagemAlerta with the checker active), then hands the result to RestrictionManager. When the
 * manager calls back, a release of a blocking code stamps new release and run dates in
 * AppPreferences before the outer listener is told.
 */
package br.com.jalbetro.onmobile.security;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.provider.AppDatabase;
import br.com.jalbetro.onmobile.util.onLibrary;

import java.io.File;
import java.util.Date;

public class RestrictionChecker {
    private static RestrictionChecker instance;

    private Context context = onLibrary.getContext();
    private AppPreferences prefs = AppPreferences.getInstance();

    private OnRetornoListener listener;
    private RestrictionManager dispatcher;

    /**
     * When false, the order-block level of the sync check and the whole order check are skipped.
     */
    private boolean active;

    private RestrictionChecker(){
        this.dispatcher = RestrictionManager.getInstance();
    }

    /**
     * Every call, not only the first, resets active to true, so setActive(false) has to be called
     * again after each getInstance to take effect.
     */
    public static RestrictionChecker getInstance(){
        if(instance == null){
            instance = new RestrictionChecker();
        }
        instance.active = true;
        return instance;
    }

    private void checkSyncRestriction(Restricao rest){
        // A remote block wins over everything else in this method: no folder or day checks run.
        if(prefs.sincBloqRemoto) {
            String data = onLibrary.formatDate(onLibrary.startOfDay(prefs.dataUltimaSinc), onLibrary.DateFormatTo.Date);
            rest.message = context.getString(R.string.necessario_sincronizar_sistema_bloqueado_remoto, data);
            rest.code = Restricao.CodigoRestricao.SincronizacaoBloqueioRemoto;
        }else{
            // Files in this folder only set a warning, and the folder check below still runs and
            // can overwrite it; a folder that does not exist counts as empty.
            File pastaDescarga = new File(prefs.zipDescargaPath);
            String[] arquivos = (pastaDescarga.exists() ? pastaDescarga.list() : new String[0]);
            if(arquivos.length > 0) {
                String data = onLibrary.formatDate(onLibrary.startOfDay(prefs.dataUltimaSinc), onLibrary.DateFormatTo.Date);
                rest.message = context.getString(R.string.existem_arquivos_nao_enviados, data);
                rest.code = Restricao.CodigoRestricao.MensagemAlerta;
            }
            File pastaCarga = new File(prefs.zipCargaPath);
            arquivos = (pastaCarga.exists() ? pastaCarga.list() : new String[0]);
            // Files waiting here give a full block, replacing any warning just set; the day limits
            // are applied only when this folder is empty.
            if(arquivos.length > 0) {
                String data = onLibrary.formatDate(onLibrary.startOfDay(prefs.dataUltimaSinc), onLibrary.DateFormatTo.Date);
                rest.message = context.getString(R.string.existem_arquivos_nao_importados, data);
                rest.code = Restricao.CodigoRestricao.SincronizacaoBloqueioCompleto;
            }else {
                Date now = onLibrary.startOfDay(new Date());
                Date dtUltSinc = onLibrary.startOfDay(prefs.dataUltimaSinc);
                int diasAviso = prefs.sincDiasAviso;
                int diasBloqueioPedido = prefs.sincDiasBloqPed;
                int diasBloqueioTotal = prefs.sincDiasBloqSis;
                // Each branch below also needs now to be after this release date, so a release
                // keeps every day-based level off while today is not after it.
                Date dataUltimaLib = onLibrary.startOfDay(prefs.dataUltimaLib);
                Date dataAviso = onLibrary.startOfDay(onLibrary.addDays(dtUltSinc, diasAviso));
                Date dataBloqueioPedido = onLibrary.startOfDay(onLibrary.addDays(dtUltSinc, diasBloqueioPedido));
                Date dataBloqueioTotal = onLibrary.startOfDay(onLibrary.addDays(dtUltSinc, diasBloqueioTotal));
                String data;
                // Levels are tried from most to least severe, and a day count of zero or less
                // turns that level off. Example, taking addDays as adding whole days: last sync on
                // day D with diasAviso 3, diasBloqueioPedido 5 and diasBloqueioTotal 7 gives
                // limits D+3, D+5 and D+7; since after is strict, on D+6 only the order block
                // applies, and only if the checker is active.
                if (now.after(dataBloqueioTotal) && now.after(dataUltimaLib) && diasBloqueioTotal > 0) {
                    data = onLibrary.formatDate(dtUltSinc, onLibrary.DateFormatTo.Date);
                    rest.message = context.getString(R.string.necessario_sincronizar_sistema_bloqueado, data);
                    rest.code = Restricao.CodigoRestricao.SincronizacaoBloqueioCompleto;
                } else if (now.after(dataBloqueioPedido) && now.after(dataUltimaLib) && diasBloqueioPedido > 0 && active) {
                    data = onLibrary.formatDate(dtUltSinc, onLibrary.DateFormatTo.Date);
                    rest.message = context.getString(R.string.necessario_sincronizar_pedido_bloqueado, data);
                    rest.code = Restricao.CodigoRestricao.SincronizacaoBloqueioPedido;
                } else if (now.after(dataAviso) && now.after(dataUltimaLib) && diasAviso > 0) {
                    data = onLibrary.formatDate(dtUltSinc, onLibrary.DateFormatTo.Date);
                    rest.message = context.getString(R.string.necessario_sincronizar, data);
                    // The warning text is extended with the coming block dates; both dates appear
                    // only when the full block falls later than the order block.
                    if (diasBloqueioTotal > 0 && diasBloqueioPedido > 0 && diasBloqueioTotal > diasBloqueioPedido) {
                        String data2 = onLibrary.formatDate(dataBloqueioPedido, onLibrary.DateFormatTo.Date);
                        String data3 = onLibrary.formatDate(dataBloqueioTotal, onLibrary.DateFormatTo.Date);
                        rest.message += context.getString(R.string.utilizar_bloqueado_pedido_sistema, data2, data3);
                    } else if (diasBloqueioTotal > 0) {
                        data = onLibrary.formatDate(dataBloqueioTotal, onLibrary.DateFormatTo.Date);
                        rest.message += context.getString(R.string.utilizar_bloqueado_sistema, data);
                    } else if (diasBloqueioPedido > 0) {
                        data = onLibrary.formatDate(dataBloqueioPedido, onLibrary.DateFormatTo.Date);
                        rest.message += context.getString(R.string.utilizar_bloqueado_pedido, data);
                    }
                    rest.code = Restricao.CodigoRestricao.MensagemAlerta;
                }
            }
        }
    }

    public void setListener(OnRetornoListener listener){
        this.listener = listener;
    }

    /**
     * The singleton is dropped only when a listener exists; without one the same instance is kept.
     */
    protected void notifyListener(OnRetornoListener.Retorno retorno, Restricao rest){
        if(listener != null) {
            listener.onResult(retorno, rest);
            // a fresh checker is created on the next getInstance()
            instance = null;
        }
    }

    private void checkOrderRestriction(Restricao res){
        int qtdeAviso = prefs.sincPedidoQtdeAviso;
        int qtdeBloq = prefs.sincPedidoQtdeBloq;
        float ueAviso = prefs.sincPedidoUeAviso;
        float ueBloq = prefs.sincPedidoUeBloq;
        float vrAviso = prefs.sincPedidoValorAviso;
        float vrBloq = prefs.sincPedidoValorBloq;
        SQLiteDatabase db = AppDatabase.getReadableDatabase();
        // All three queries cover only orders with no send date whose number does not end in T.
        String sqlQtde = "SELECT COUNT(PEDIDO_NUM) AS COLUMN_RESULT FROM PEDIDO WHERE PEDIDO_DTENVIO IS NULL AND PEDIDO_NUM NOT LIKE '%T'";
        String sqlUe = "SELECT SUM(PRODUTO_UE) AS COLUMN_RESULT FROM PEDIDOITEM WHERE PEDIDO_NUM IN (SELECT PEDIDO_NUM FROM PEDIDO WHERE PEDIDO_DTENVIO IS NULL AND PEDIDO_NUM NOT LIKE '%T')";
        String sqlValor = "SELECT SUM(PEDIDO_VRPAGAR) AS COLUMN_RESULT FROM PEDIDO WHERE PEDIDO_DTENVIO IS NULL AND PEDIDO_NUM NOT LIKE '%T'";
        SQLiteStatement stmtQtde = db.compileStatement(sqlQtde);
        SQLiteStatement stmtUe = db.compileStatement(sqlUe);
        SQLiteStatement stmtVr = db.compileStatement(sqlValor);
        // totals of orders not yet sent
        float qtdePedidos = 0;
        float ue = 0;
        float valor = 0;
        // If a query throws, the totals already read are kept and the rest stay 0; the statements
        // are closed either way.
        try{
            qtdePedidos = stmtQtde.simpleQueryForLong();
            ue = stmtUe.simpleQueryForLong();
            valor = stmtVr.simpleQueryForLong();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            stmtQtde.close();
            stmtUe.close();
            stmtVr.close();
        }
        // Block limits are checked before any warning, in the order count, units, value, and the
        // first one reached sets the code; a limit of zero or less is off.
        if(qtdeBloq > 0 && qtdePedidos >= qtdeBloq){
            res.message = context.getString(R.string.quantidade_pedido_bloqueado_pedido);
            res.code = Restricao.CodigoRestricao.PedidoQuantidadeSincronizacao;
        }else if(ueBloq > 0 && ue >= ueBloq){
            res.message = context.getString(R.string.quantidade_ue_bloqueado_pedido);
            res.code = Restricao.CodigoRestricao.PedidoUnidadeEmpresaSincronizacao;
        }else if(vrBloq > 0 && valor >= vrBloq){
            res.message = context.getString(R.string.valor_pedido_bloqueado_pedido);
            res.code = Restricao.CodigoRestricao.PedidoSomatoriaSincronizacao;
        }else {
            float restante;
            // A warning is given only while the matching block limit is still ahead. Example:
            // qtdeAviso 5, qtdeBloq 8 and 6 unsent orders give restante 2 and return; with
            // qtdeBloq 0, restante is negative and the units check runs instead.
            if (qtdeAviso > 0 && qtdePedidos >= qtdeAviso) {
                restante = qtdeBloq - qtdePedidos;
                if (restante > 0) {
                    res.message = context.getString(R.string.sincronizar_pedido_restante, restante);
                    res.code = Restricao.CodigoRestricao.MensagemAlerta;
                    return;
                }
            }
            if (ueAviso > 0 && ue >= ueAviso) {
                restante = ueBloq - ue;
                if (restante > 0){
                    res.message = context.getString(R.string.sincronizar_ue_restante, restante);
                    res.code = Restricao.CodigoRestricao.MensagemAlerta;
                    return;
                }
            }
            // Last check in the chain, so no return is needed once its warning is set.
            if (vrAviso > 0 && valor >= vrAviso) {
                restante = vrBloq - valor;
                if (restante > 0){
                    res.message = context.getString(R.string.sincronizar_valor_restante, restante);
                    res.code = Restricao.CodigoRestricao.MensagemAlerta;
                }
            }
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Runs the checks and passes the result to the manager; the listener given to setListener is
     * reached only when the manager calls back after verifyAccess.
     */
    public void verifyRestrictions(){
        Restricao rest = new Restricao();
        checkDateTime(rest);
        if(rest.code == Restricao.CodigoRestricao.SemRestricao)checkSyncRestriction(rest);
        // The order check may replace a sync warning with an order block or with another warning.
        if((rest.code == Restricao.CodigoRestricao.SemRestricao | rest.code == Restricao.CodigoRestricao.MensagemAlerta) && active) checkOrderRestriction(rest);
        dispatcher.setRestriction(rest);
        dispatcher.setListener(new OnRetornoListener() {
            @Override
            public void onResult(Retorno retorno, Restricao restricao) {
                // Only a release of one of these blocking codes records new dates, which keeps the
                // day-based sync levels off while today is not after dataUltimaLib and moves the
                // clock check's baseline to now.
                if(retorno == Retorno.OperacaoLiberada) {
                    if(
                            (restricao.code == Restricao.CodigoRestricao.SistemaAlteracaoDataHora)
                            || (restricao.code == Restricao.CodigoRestricao.SincronizacaoBloqueioPedido)
                            || (restricao.code == Restricao.CodigoRestricao.SincronizacaoBloqueioCompleto)
                            || (restricao.code == Restricao.CodigoRestricao.PedidoQuantidadeSincronizacao)
                            || (restricao.code == Restricao.CodigoRestricao.PedidoUnidadeEmpresaSincronizacao)
                            || (restricao.code == Restricao.CodigoRestricao.PedidoSomatoriaSincronizacao)
                       ){
                        prefs.dataUltimaLib = new Date();
                        prefs.dataUltimaExec = new Date();
                        prefs.save();
                    }
                }
                notifyListener(retorno, restricao);
            }
        });
        dispatcher.verifyAccess();
    }

    private void checkDateTime(Restricao res){
        Date dataAtual = new Date();
        // the clock was set back before the last recorded run
        if(prefs.dataUltimaExec.after(dataAtual)){
            res.code = Restricao.CodigoRestricao.SistemaAlteracaoDataHora;
            String data = onLibrary.formatDate(dataAtual, onLibrary.DateFormatTo.DateTime);
            res.message = context.getString(R.string.data_hora_sistema_bloqueado, data);
        }else{
            // Each run that passes stores the current time as the new baseline; a later run whose
            // clock reads earlier than it is then blocked.
            prefs.dataUltimaExec = new Date();
            prefs.save();
        }
    }
}
