/*
 * Holds one customer record while it is created or edited, checks it against per-field rules taken
 * from AppPreferences, and writes it to the CLIENTE table of the SQLite database. Fields start
 * from preference defaults in resetDefaults or from a stored row through load, are changed through
 * the setters, and salvar then runs validate and issues a single INSERT OR REPLACE. excluir
 * deletes a customer together with its orders and related rows, and removeExpirados applies
 * excluir to old sent customers that have no orders. exportar writes each pending customer as a
 * fixed-width line built by toString and then marks those rows as sent. The database, preferences
 * and context handles are transient and are attached again after deserialization.
 */
package br.com.jalbetro.onmobile.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.util.onLibrary;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Cloning goes through Object.clone. Serialization skips the three service handles and restores
 * them in readObject.
 */
public class ClienteEdicao implements Cloneable, Serializable {

    /**
     * Fixed stream version id. A stream written with a different id fails in readObject with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 3077308772761095702L;

    /**
     * These handles are assigned in initServices and are not written to the stream. After
     * deserialization they stay null until readObject calls initServices again.
     */
    private transient SQLiteDatabase database;
    private transient AppPreferences preferences;
    private transient Context context;

    /**
     * The customer fields match the CLIENTE columns written by salvar. resetDefaults gives each
     * String field a value from preferences or "". equals, hashCode, validate and toString call
     * methods on these fields without null checks.
     */
    private String vendedorCod;
    private String clienteCod;
    private String categoriaCod;
    private String grupoClienteCod;
    private String subgrupoClienteCod;
    private int ordem;
    private String nomeFantasia;
    private String razaoSocial;
    private String logradouro;
    private String bairro;
    private String complemento;
    private String cidade;
    private String cep;
    private String uf;
    private String fax;
    private String email;
    private Parametros.Pessoa pessoa;
    private String cnpjcpf;
    /**
     * Holds the document number as last read by load, or "" after resetDefaults.
     * isCnpjcpfCadastrado skips the duplicate lookup while cnpjcpf still equals this value, so
     * saving an edited customer does not collide with its own row.
     */
    private String mCnpjcpf;
    private String ie;
    private String im;
    private String contato1;
    private String contato2;
    private String tel1;
    private String tel2;
    private String homepage;
    /**
     * Kept as a float. setLimiteCredito and getLimiteCredito convert it to and from text through
     * onLibrary, and validate treats exactly 0 as empty.
     */
    private float limiteCredito;
    private Cliente.Status status;
    private String statusDescricao;
    private String tabPrecoCod;
    private String tabCondicaoCod;
    private String tabDescontoCod;
    private String contasReceberPrazoAlerta;
    private String contasReceberPrazoBloqueio;
    /**
     * resetDefaults sets rInicio to the current time. rTermino may be null; salvar then writes the
     * current time to CLIENTE_RTERMINO instead.
     */
    private Date rInicio;
    private Date rTermino;
    /**
     * The record state is stored through its toString in CLIENTE_REC_ST. hasPendentes,
     * removeExpirados and exportar filter on that column, and excluir checks this field before
     * deleting.
     */
    private Cliente.Status recST;
    /**
     * Only exportar sets this field and only toString reads it. salvar, equals and hashCode ignore
     * it.
     */
    private Date dataEnvio;

    /**
     * The order of these two calls matters. resetDefaults reads this.preferences, which is null
     * until initServices has assigned it.
     */
    public ClienteEdicao() {
        initServices();
        resetDefaults();
    }

    @Override
    public boolean equals(Object obj) {

        // Compares every persisted field except mCnpjcpf and dataEnvio. rTermino is the only field
        // compared in a null-aware way; every other field is dereferenced directly on both
        // objects.
        if (this == obj)
            return true;

        if (!(obj instanceof ClienteEdicao))
            return false;

        ClienteEdicao cliente = (ClienteEdicao) obj;

        return (
            vendedorCod.equals(cliente.vendedorCod) &&
            clienteCod.equals(cliente.clienteCod) &&
            categoriaCod.equals(cliente.categoriaCod) &&
            grupoClienteCod.equals(cliente.grupoClienteCod) &&
            subgrupoClienteCod.equals(cliente.subgrupoClienteCod) &&
            ordem == cliente.ordem &&
            nomeFantasia.equals(cliente.nomeFantasia) &&
            razaoSocial.equals(cliente.razaoSocial) &&
            logradouro.equals(cliente.logradouro) &&
            bairro.equals(cliente.bairro) &&
            complemento.equals(cliente.complemento) &&
            cidade.equals(cliente.cidade) &&
            cep.equals(cliente.cep) &&
            uf.equals(cliente.uf) &&
            fax.equals(cliente.fax) &&
            email.equals(cliente.email) &&
            pessoa.equals(cliente.pessoa) &&
            cnpjcpf.equals(cliente.cnpjcpf) &&
            ie.equals(cliente.ie) &&
            im.equals(cliente.im) &&
            contato1.equals(cliente.contato1) &&
            contato2.equals(cliente.contato2) &&
            tel1.equals(cliente.tel1) &&
            tel2.equals(cliente.tel2) &&
            homepage.equals(cliente.homepage) &&
            limiteCredito == cliente.limiteCredito &&
            status.equals(cliente.status) &&
            statusDescricao.equals(cliente.statusDescricao) &&
            tabPrecoCod.equals(cliente.tabPrecoCod) &&
            tabCondicaoCod.equals(cliente.tabCondicaoCod) &&
            tabDescontoCod.equals(cliente.tabDescontoCod) &&
            contasReceberPrazoAlerta.equals(cliente.contasReceberPrazoAlerta) &&
            contasReceberPrazoBloqueio.equals(cliente.contasReceberPrazoBloqueio) &&
            rInicio.equals(cliente.rInicio) &&
            (rTermino == null ? cliente.rTermino == null : rTermino.equals(cliente.rTermino)) &&
            recST.equals(cliente.recST)
        );
    }

    @Override
    public int hashCode() {

        // Folds the same fields as equals into one int with the 17/31 scheme, so objects that are
        // equal by equals get the same hash. Overflow just wraps around. After the first step, for
        // example, hash is 31 * 17 + vendedorCod.hashCode(), which is 527 plus that string hash.
        int hash = 17;

        hash = 31 * hash + vendedorCod.hashCode();
        hash = 31 * hash + clienteCod.hashCode();
        hash = 31 * hash + categoriaCod.hashCode();
        hash = 31 * hash + grupoClienteCod.hashCode();
        hash = 31 * hash + subgrupoClienteCod.hashCode();
        hash = 31 * hash + ordem;
        hash = 31 * hash + nomeFantasia.hashCode();
        hash = 31 * hash + razaoSocial.hashCode();
        hash = 31 * hash + logradouro.hashCode();
        hash = 31 * hash + bairro.hashCode();
        hash = 31 * hash + complemento.hashCode();
        hash = 31 * hash + cidade.hashCode();
        hash = 31 * hash + cep.hashCode();
        hash = 31 * hash + uf.hashCode();
        hash = 31 * hash + fax.hashCode();
        hash = 31 * hash + email.hashCode();
        hash = 31 * hash + pessoa.hashCode();
        hash = 31 * hash + cnpjcpf.hashCode();
        hash = 31 * hash + ie.hashCode();
        hash = 31 * hash + im.hashCode();
        hash = 31 * hash + contato1.hashCode();
        hash = 31 * hash + contato2.hashCode();
        hash = 31 * hash + tel1.hashCode();
        hash = 31 * hash + tel2.hashCode();
        hash = 31 * hash + homepage.hashCode();
        // floatToIntBits turns the float's bit pattern into an int so that it can take part in the
        // sum.
        hash = 31 * hash + Float.floatToIntBits(limiteCredito);
        hash = 31 * hash + status.hashCode();
        hash = 31 * hash + statusDescricao.hashCode();
        hash = 31 * hash + tabPrecoCod.hashCode();
        hash = 31 * hash + tabCondicaoCod.hashCode();
        hash = 31 * hash + tabDescontoCod.hashCode();
        hash = 31 * hash + contasReceberPrazoAlerta.hashCode();
        hash = 31 * hash + contasReceberPrazoBloqueio.hashCode();
        hash = 31 * hash + rInicio.hashCode();
        // A null rTermino adds 0, which matches the null-aware comparison in equals.
        hash = 31 * hash + (rTermino == null ? 0 : rTermino.hashCode());
        hash = 31 * hash + recST.hashCode();

        return hash;
    }

    // Validation failures are thrown as checked exceptions without being declared
    private void validate() {
        // The checks run in a fixed order and the first failure throws, so the user sees one
        // problem at a time: first the document format, then duplicates, then each field
        // controlled by preferences. Each field is trimmed and written back before its check, so a
        // validate that passes leaves trimmed values for salvar. Each exception carries a message
        // from string resources and a cause whose message is a field key such as
        // CADASTRO_CLIENTE_TEL1.
        try {

            Parametros.TipoCampo campo;

            String digitoVerificador;

            // The libphonenumber utility instance used by the tel1, tel2 and fax checks.
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            cnpjcpf = cnpjcpf.trim();

            // Only Juridica and Fisica go through a document format check. Any other Pessoa value
            // goes straight to the duplicate lookup.
            if (pessoa == Parametros.Pessoa.Juridica) {
                if (!onLibrary.isCnpjValido(cnpjcpf))
                    throw new Exception(context.getString(R.string.cnpj_invalido), new Exception("CADASTRO_CLIENTE_CNPJCPF"));
            }
            else if (pessoa == Parametros.Pessoa.Fisica) {
                if (!onLibrary.isCpfValido(cnpjcpf))
                    throw new Exception(context.getString(R.string.cpf_invalido), new Exception("CADASTRO_CLIENTE_CNPJCPF"));
            }

            // This runs after the format check, so a malformed number is reported as invalid
            // before any query is made.
            if (isCnpjcpfCadastrado())
                throw new Exception(context.getString(R.string.cnpjcpf_cadastrado), new Exception("CADASTRO_CLIENTE_CNPJCPF"));

            razaoSocial = razaoSocial.trim();

            // Every text field follows the same rule. An empty value after trimming fails only
            // when that field's preference is Obrigatorio, and a non-empty value is accepted
            // without any format check.
            campo = preferences.cadcliRazaoSocialTipo;
            if (TextUtils.isEmpty(razaoSocial)) {
                if (campo == Parametros.TipoCampo.Obrigatorio)
                    throw new Exception(context.getString(R.string.campo_obrigatorio, context.getString(R.string.razao_social)), new Exception("CADASTRO_CLIENTE_RAZAOSOCIAL"));
            }

            nomeFantasia = nomeFantasia.trim();

            campo = preferences.cadcliNomeFantasiaTipo;
            if (TextUtils.isEmpty(nomeFantasia)) {
                if (campo == Parametros.TipoCampo.Obrigatorio)
                    throw new Exception(context.getString(R.string.campo_obrigatorio, context.getString(R.string.nome_fantasia)), new Exception("CADASTRO_CLIENTE_NOMEFANTASIA"));
            }

            tel1 = tel1.trim();

            campo = preferences.cadcliTel1Tipo;
            // An empty phone follows the text-field rule. A non-empty phone is parsed with the
            // region from Locale.getDefault().getCountry(), so a number written without a leading
            // + is read as a number of the device's country, and it must then pass isValidNumber.
            try {
                if (TextUtils.isEmpty(tel1)) {
                    if (campo == Parametros.TipoCampo.Obrigatorio)
                        throw new Exception(context.getString(R.string.campo_obrigatorio, context.getString(R.string.telefone)), new Exception("CADASTRO_CLIENTE_TEL1"));
                } else {
                    if (!phoneUtil.isValidNumber(phoneUtil.parse(tel1, Locale.getDefault().getCountry()))) {
                        throw new Exception(context.getString(R.string.numero_invalido_campo, context.getString(R.string.telefone)), new Exception("CADASTRO_CLIENTE_TEL1"));
                    }
                }
            } catch (NumberParseException e) {
                // parse signals unreadable input with NumberParseException, which gets the same
                // invalid-number message. The Exceptions thrown inside this try are not
                // NumberParseException, so they pass this catch and reach the outer one.
                throw new Exception(context.getString(R.string.numero_invalido_campo, context.getString(R.string.telefone)), new Exception("CADASTRO_CLIENTE_TEL1"));
            }

            logradouro = logradouro.trim();

            campo = preferences.cadcliLogradouroTipo;
            if (TextUtils.isEmpty(logradouro)) {
                if (campo == Parametros.TipoCampo.Obrigatorio)
                    throw new Exception(context.getString(R.string.campo_obrigatorio, context.getString(R.string.logradouro)), new Exception("CADASTRO_CLIENTE_LOGRADOURO"));
            }

            bairro = bairro.trim();

            campo = preferences.cadcliBairroTipo;
            if (TextUtils.isEmpty(bairro)) {
                if (campo == Parametros.TipoCampo.Obrigatorio)
                    throw new Exception(context.getString(R.string.campo_obrigatorio, context.getString(R.string.bairro)), new Exception("CADASTRO_CLIENTE_BAIRRO"));
            }

            complemento = complemento.trim();

            campo = preferences.cadcliComplementoTipo;
            if (TextUtils.isEmpty(complemento)) {
                if (campo == Parametros.TipoCampo.Obrigatorio)
                    throw new Exception(context.getString(R.string.campo_obrigatorio, context.getString(R.string.complemento)), new Exception("CADASTRO_CLIENTE_COMPLEMENTO"));
            }

            cidade = cidade.trim();

            campo = preferences.cadcliCidadeTipo;
            if (TextUtils.isEmpty(cidade)) {
                if (campo == Parametros.TipoCampo.Obrigatorio)
                    throw new Exception(context.getString(R.string.campo_obrigatorio, context.getString(R.string.cidade)), new Exception("CADASTRO_CLIENTE_CIDADE"));
            }

            cep = cep.trim();

            campo = preferences.cadcliCepTipo;
            if (TextUtils.isEmpty(cep)) {
                if (campo == Parametros.TipoCampo.Obrigatorio)
                    throw new Exception(context.getString(R.string.campo_obrigatorio, context.getString(R.string.cep)), new Exception("CADASTRO_CLIENTE_CEP"));
            }

            uf = uf.trim();

            campo = preferences.cadcliUfTipo;
            if (TextUtils.isEmpty(uf)) {
                if (campo == Parametros.TipoCampo.Obrigatorio)
                    throw new Exception(context.getString(R.string.campo_obrigatorio, context.getString(R.string.estado)), new Exception("CADASTRO_CLIENTE_ESTADO"));
            }

            contato1 = contato1.trim();

            campo = preferences.cadcliContato1Tipo;
            if (TextUtils.isEmpty(contato1)) {
                if (campo == Parametros.TipoCampo.Obrigatorio)
                    throw new Exception(context.getString(R.string.campo_obrigatorio, context.getString(R.string.contato)), new Exception("CADASTRO_CLIENTE_CONTATO1"));
            }

            contato2 = contato2.trim();

            campo = preferences.cadcliContato2Tipo;
            if (TextUtils.isEmpty(contato2)) {
                if (campo == Parametros.TipoCampo.Obrigatorio)
                    throw new Exception(context.getString(R.string.campo_obrigatorio, context.getString(R.string.contato)), new Exception("CADASTRO_CLIENTE_CONTATO2"));
            }

            tel2 = tel2.trim();

            campo = preferences.cadcliTel2Tipo;
            try {
                if (TextUtils.isEmpty(tel2)) {
                    if (campo == Parametros.TipoCampo.Obrigatorio)
                        throw new Exception(context.getString(R.string.campo_obrigatorio, context.getString(R.string.telefone)), new Exception("CADASTRO_CLIENTE_TEL2"));
                } else {
                    // Same region rule as tel1. Here the key in the cause is
                    // CADASTRO_CLIENTE_TEL2.
                    if (!phoneUtil.isValidNumber(phoneUtil.parse(tel2, Locale.getDefault().getCountry())))
                        throw new Exception(context.getString(R.string.numero_invalido_campo, context.getString(R.string.telefone)), new Exception("CADASTRO_CLIENTE_TEL2"));
                }
            } catch (NumberParseException e) {
                throw new Exception(context.getString(R.string.numero_invalido_campo, context.getString(R.string.telefone)), new Exception("CADASTRO_CLIENTE_TEL2"));
            }

            fax = fax.trim();

            campo = preferences.cadcliFaxTipo;
            try {
                if (TextUtils.isEmpty(fax)) {
                    if (campo == Parametros.TipoCampo.Obrigatorio)
                        throw new Exception(context.getString(R.string.campo_obrigatorio, context.getString(R.string.fax)), new Exception("CADASTRO_CLIENTE_FAX"));
                } else {
                    // Fax is checked as a phone number in the same way, with the fax label in the
                    // message.
                    if (!phoneUtil.isValidNumber(phoneUtil.parse(fax, Locale.getDefault().getCountry()))) {
                        throw new Exception(context.getString(R.string.numero_invalido_campo, context.getString(R.string.fax)), new Exception("CADASTRO_CLIENTE_FAX"));
                    }
                }
            } catch (NumberParseException e) {
                throw new Exception(context.getString(R.string.numero_invalido_campo, context.getString(R.string.fax)), new Exception("CADASTRO_CLIENTE_FAX"));
            }

            email = email.trim();

            campo = preferences.cadcliEmailTipo;
            if (TextUtils.isEmpty(email)) {
                if (campo == Parametros.TipoCampo.Obrigatorio)
                    throw new Exception(context.getString(R.string.campo_obrigatorio, context.getString(R.string.email)), new Exception("CADASTRO_CLIENTE_EMAIL"));
            }

            ie = ie.trim();

            campo = preferences.cadcliIeTipo;
            if (TextUtils.isEmpty(ie)) {
                if (campo == Parametros.TipoCampo.Obrigatorio)
                    throw new Exception(context.getString(R.string.campo_obrigatorio, context.getString(R.string.ie)), new Exception("CADASTRO_CLIENTE_IE"));
            }

            im = im.trim();

            campo = preferences.cadcliImTipo;
            if (TextUtils.isEmpty(im)) {
                if (campo == Parametros.TipoCampo.Obrigatorio)
                    throw new Exception(context.getString(R.string.campo_obrigatorio, context.getString(R.string.im)), new Exception("CADASTRO_CLIENTE_IM"));
            }

            categoriaCod = categoriaCod.trim();

            campo = preferences.cadcliCategoriaTipo;
            if (TextUtils.isEmpty(categoriaCod)) {
                if (campo == Parametros.TipoCampo.Obrigatorio)
                    throw new Exception("O campo Categoria é obrigatório!", new Exception("CADASTRO_CLIENTE_CATEGORIA"));
            }

            tabPrecoCod = tabPrecoCod.trim();

            campo = preferences.cadcliTabPrecoTipo;
            if (TextUtils.isEmpty(tabPrecoCod)) {
                if (campo == Parametros.TipoCampo.Obrigatorio)
                    throw new Exception(context.getString(R.string.campo_obrigatorio, context.getString(R.string.tabela_preco)), new Exception("CADASTRO_CLIENTE_TABPRECO"));
            }

            tabCondicaoCod = tabCondicaoCod.trim();

            campo = preferences.cadcliTabCondicaoTipo;
            if (TextUtils.isEmpty(tabCondicaoCod)) {
                if (campo == Parametros.TipoCampo.Obrigatorio)
                    throw new Exception(context.getString(R.string.campo_obrigatorio, context.getString(R.string.tabela_condicao)), new Exception("CADASTRO_CLIENTE_TABCONDICAO"));
            }

            campo = preferences.cadcliLimiteCreditoTipo;
            // The credit limit is not text, so 0 stands for empty. When the field is Obrigatorio,
            // exactly 0 fails and any other value passes, negative values included.
            if (limiteCredito == 0) {
                if (campo == Parametros.TipoCampo.Obrigatorio)
                    throw new Exception(context.getString(R.string.campo_obrigatorio, context.getString(R.string.limite)), new Exception("CADASTRO_CLIENTE_LIMITE"));
            }

            grupoClienteCod = grupoClienteCod.trim();

            campo = preferences.cadcliGrupoClienteTipo;
            if (TextUtils.isEmpty(grupoClienteCod)) {
                if (campo == Parametros.TipoCampo.Obrigatorio) {
                    digitoVerificador = preferences.clienteGrupoDescr.replace(':', Character.MIN_VALUE);
                    throw new Exception(context.getString(R.string.campo_obrigatorio, digitoVerificador.trim()), new Exception("CADASTRO_CLIENTE_GRUPO"));
                }
            }

            subgrupoClienteCod = subgrupoClienteCod.trim();

            campo = preferences.cadcliSubgrupoClienteTipo;
            if (TextUtils.isEmpty(subgrupoClienteCod)) {
                if (campo == Parametros.TipoCampo.Obrigatorio) {
                    // Same label handling for the subgroup, using clienteSubgrupoDescr.
                    digitoVerificador = preferences.clienteSubgrupoDescr.replace(':', Character.MIN_VALUE);
                    throw new Exception(context.getString(R.string.campo_obrigatorio, digitoVerificador.trim()), new Exception("CADASTRO_CLIENTE_SUBGRUPO"));
                }
            }
        } catch (Throwable t) {
            // Everything caught here, including the checked Exceptions above and runtime errors
            // such as NullPointerException, is rethrown unchanged through sneakyThrow. Callers of
            // validate and salvar therefore get the original Exception even though no throws
            // clause declares it.
            throw sneakyThrow(t);
        }
    }

    /**
     * Counts the CLIENTE rows whose CLIENTE_REC_ST is 'P' across the whole table, not only this
     * customer. A query that fails is logged and counts as 0, which gives false.
     */
    private boolean hasPendentes() {

        long rowCount;

        String sql = "SELECT COUNT(CLIENTE_COD) FROM CLIENTE WHERE CLIENTE_REC_ST = 'P'";

        // The finally block closes the compiled statement even when simpleQueryForLong throws.
        SQLiteStatement statement = this.database.compileStatement(sql);

        try {
            rowCount = statement.simpleQueryForLong();
        } catch (Exception e) {
            e.printStackTrace();
            rowCount = 0;
        } finally {
            statement.close();
        }

        return (int) rowCount > 0;
    }

    /**
     * Returns true when a CLIENTE row already has this document number. It returns false without a
     * query when cnpjcpf equals mCnpjcpf. For example, load sets both to the stored value, so a
     * customer saved again with an unchanged number is not reported against itself.
     */
    private boolean isCnpjcpfCadastrado() {

        long rowCount = 0;

        if (mCnpjcpf.equals(cnpjcpf))
            return false;

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT COUNT(CLIENTE_COD) FROM CLIENTE WHERE CLIENTE_CNPJCPF = ?");

        SQLiteStatement statement = this.database.compileStatement(sql.toString());

        // The number is bound as parameter 1 and not spliced into the SQL text. A query error is
        // logged and leaves rowCount at 0, which gives false.
        statement.bindString(1, cnpjcpf);

        try {
            rowCount = statement.simpleQueryForLong();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            statement.close();
        }

        return (int) rowCount > 0;
    }

    private void readObject(ObjectInputStream inputStream) throws ClassNotFoundException, IOException {
        // defaultReadObject restores the non-transient fields. initServices then attaches the
        // database, preferences and context again, since validate, salvar and excluir use them.
        inputStream.defaultReadObject();
        initServices();
    }

    /**
     * Takes the writable database from AppDatabase, the AppPreferences instance and the Context
     * from onLibrary. Both the constructor and readObject call this method.
     */
    private void initServices() {
        this.database = AppDatabase.getWritableDatabase();
        this.preferences = AppPreferences.getInstance();
        this.context = onLibrary.getContext();
    }

    public String getUf() {
        return this.uf;
    }

    /**
     * validate runs first and its exception reaches the caller, so nothing is written for invalid
     * data.
     */
    public void salvar() {

        this.validate();

        // A new customer, one with an empty clienteCod, gets a code from onLibrary.getTimestamp
        // before the insert. An existing code is kept.
        if (TextUtils.isEmpty(this.clienteCod))
            this.clienteCod = onLibrary.getTimestamp();

        // These values must stay in the same order as the 36 column names and 36 placeholders
        // below, position by position. A new column has to be added in all three places. Enums are
        // stored through toString and the float through Float.toString, so 1500.0f becomes
        // "1500.0".
        String[] parametros = {
                this.vendedorCod,
                this.clienteCod,
                this.categoriaCod,
                this.grupoClienteCod,
                this.subgrupoClienteCod,
                Integer.toString(this.ordem),
                this.nomeFantasia,
                this.razaoSocial,
                this.logradouro,
                this.bairro,
                this.complemento,
                this.cidade,
                this.cep,
                this.uf,
                this.fax,
                this.email,
                this.pessoa.toString(),
                this.cnpjcpf,
                this.ie,
                this.im,
                this.contato1,
                this.contato2,
                this.tel1,
                this.tel2,
                this.homepage,
                Float.toString(this.limiteCredito),
                this.status.toString(),
                this.statusDescricao,
                this.tabPrecoCod,
                this.tabCondicaoCod,
                this.tabDescontoCod,
                this.contasReceberPrazoAlerta,
                this.contasReceberPrazoBloqueio,
                onLibrary.formatDateTime(this.rInicio),
                this.rTermino != null ? onLibrary.formatDateTime(this.rTermino) : onLibrary.formatDateTime(new Date()),
                this.recST.toString()
        };

        StringBuilder sql = new StringBuilder();

        // If the new row conflicts with an existing row on a unique or primary key, SQLite deletes
        // the old row and inserts this one. Creating and editing therefore share this one
        // statement.
        sql.append("INSERT OR REPLACE INTO CLIENTE (");
        sql.append("VENDEDOR_COD, ");
        sql.append("CLIENTE_COD, ");
        sql.append("CATEGORIA_COD, ");
        sql.append("GRUPOCLIENTE_COD, ");
        sql.append("SUBGRUPOCLIENTE_COD, ");
        sql.append("CLIENTE_ORDEM, ");
        sql.append("CLIENTE_NOMEFANTASIA, ");
        sql.append("CLIENTE_RAZAOSOCIAL, ");
        sql.append("CLIENTE_LOGRADOURO, ");
        sql.append("CLIENTE_BAIRRO, ");
        sql.append("CLIENTE_COMPLEMENTO, ");
        sql.append("CLIENTE_CIDADE, ");
        sql.append("CLIENTE_CEP, ");
        sql.append("CLIENTE_UF, ");
        sql.append("CLIENTE_FAX, ");
        sql.append("CLIENTE_EMAIL, ");
        sql.append("CLIENTE_PESSOA, ");
        sql.append("CLIENTE_CNPJCPF, ");
        sql.append("CLIENTE_IE, ");
        sql.append("CLIENTE_IM, ");
        sql.append("CLIENTE_CONTATO1, ");
        sql.append("CLIENTE_CONTATO2, ");
        sql.append("CLIENTE_TEL1, ");
        sql.append("CLIENTE_TEL2, ");
        sql.append("CLIENTE_HOMEPAGE, ");
        sql.append("CLIENTE_LIMITECREDITO, ");
        sql.append("CLIENTE_STATUS, ");
        sql.append("CLIENTE_STATUSDESCRICAO, ");
        sql.append("TABPRECO_COD, ");
        sql.append("TABCONDICAO_COD, ");
        sql.append("TABDESCONTO_COD, ");
        sql.append("CLIENTE_RN_CR_PZO_ALERTA, ");
        sql.append("CLIENTE_RN_CR_PZO_BLOQ, ");
        sql.append("CLIENTE_RINICIO, ");
        sql.append("CLIENTE_RTERMINO, ");
        sql.append("CLIENTE_REC_ST) ");
        sql.append("VALUES (");
        sql.append("?, "); // vendedor cod
        sql.append("?, "); // cliente cod
        sql.append("?, "); // categoria cod
        sql.append("?, "); // grupo cod
        sql.append("?, "); // subgrupo cod
        sql.append("?, "); // cliente ordem
        sql.append("?, "); // nome fantasia
        sql.append("?, "); // razao social
        sql.append("?, "); // logradouro
        sql.append("?, "); // bairro
        sql.append("?, "); // complemento
        sql.append("?, "); // cidade
        sql.append("?, "); // cep
        sql.append("?, "); // estado
        sql.append("?, "); // fax
        sql.append("?, "); // email
        sql.append("?, "); // pessoa
        sql.append("?, "); // cnpjcpf
        sql.append("?, "); // ie
        sql.append("?, "); // im
        sql.append("?, "); // contato1
        sql.append("?, "); // contato2
        sql.append("?, "); // tel1
        sql.append("?, "); // tel2
        sql.append("?, "); // homepage
        sql.append("?, "); // limite de credito
        sql.append("?, "); // status
        sql.append("?, "); // status descricao
        sql.append("?, "); // tab de preco cod
        sql.append("?, "); // tab condicao cod
        sql.append("?, "); // tab desconto cod
        sql.append("?, "); // prazo de alerta (contas a receber)
        sql.append("?, "); // prazo de bloqueio (contas a receber)
        sql.append("?, "); // data de inicio
        sql.append("?, "); // data de termino
        sql.append("?)  "); // recST

        // endTransaction commits only when setTransactionSuccessful was reached. If execSQL
        // throws, the insert is rolled back and the exception goes on to the caller.
        this.database.beginTransaction();
        try {
            this.database.execSQL(sql.toString(), parametros);
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            this.database.endTransaction();
        }
    }

    public boolean hasTermino() {
        return this.rTermino != null;
    }

    /**
     * Delegates to hasPendentes, so the answer covers every pending row in CLIENTE, not just this
     * object.
     */
    public boolean isPendente() {
        return this.hasPendentes();
    }

    /**
     * Fills in a blank customer from the cadcli*Padrao preferences and the preference vendedorCod.
     * It also sets an empty code and document, ordem 1, status and recST Prospect, and rInicio
     * now. rTermino and dataEnvio are not touched, so values left by an earlier load or exportar
     * remain.
     */
    public void resetDefaults() {

        this.vendedorCod = this.preferences.vendedorCod;
        this.clienteCod = "";
        this.pessoa = this.preferences.cadcliPessoaPadrao;
        this.cnpjcpf = "";
        this.mCnpjcpf = "";
        this.ordem = 1;
        this.razaoSocial = this.preferences.cadcliRazaoSocialPadrao;
        this.nomeFantasia = this.preferences.cadcliNomeFantasiaPadrao;
        this.logradouro = this.preferences.cadcliLogradouroPadrao;
        this.bairro = this.preferences.cadcliBairroPadrao;
        this.complemento = this.preferences.cadcliComplementoPadrao;
        this.cidade = this.preferences.cadcliCidadePadrao;
        this.cep = this.preferences.cadcliCepPadrao;
        this.uf = this.preferences.cadcliUfPadrao;
        this.contato1 = this.preferences.cadcliContato1Padrao;
        this.tel1 = this.preferences.cadcliTel1Padrao;
        this.contato2 = this.preferences.cadcliContato2Padrao;
        this.tel2 = this.preferences.cadcliTel2Padrao;
        this.homepage = "";
        this.fax = this.preferences.cadcliFaxPadrao;
        this.email = this.preferences.cadcliEmailPadrao;
        this.im = this.preferences.cadcliImPadrao;
        this.ie = this.preferences.cadcliIePadrao;
        this.categoriaCod = this.preferences.cadcliCategoriaPadrao;
        this.grupoClienteCod = this.preferences.cadcliGrupoClientePadrao;
        this.subgrupoClienteCod = this.preferences.cadcliSubgrupoClientePadrao;
        this.limiteCredito = this.preferences.cadcliLimiteCreditoPadrao;
        this.tabPrecoCod = this.preferences.cadcliTabPrecoPadrao;
        this.tabCondicaoCod = this.preferences.cadcliTabCondicaoPadrao;
        this.tabDescontoCod = this.preferences.cadcliTabDescontoPadrao;
        this.categoriaCod = this.categoriaCod;
        this.statusDescricao = this.preferences.cadcliStatusDescricaoPadrao;
        this.status = Cliente.Status.Prospect;
        this.rInicio = new Date();
        this.recST = Cliente.Status.Prospect;
        this.contasReceberPrazoAlerta = "";
        this.contasReceberPrazoBloqueio = "";
    }

    /**
     * Does nothing unless cadcliAtivo is set. Otherwise it deletes customers whose record state is
     * 'E', whose CLIENTE_RINICIO falls on or before a cutoff date, and that have no row in PEDIDO.
     */
    public void removeExpirados() {

        if (!this.preferences.cadcliAtivo)
            return;

        // cadcliDias is negated to get the offset, so cadcliDias 30 asks
        // onLibrary.formatTodayOffset for the date 30 days before today. In the query, DATE()
        // reduces the stored start value to a date before it is compared with that cutoff.
        String diasOffSet = onLibrary.formatTodayOffset(this.preferences.cadcliDias * -1);

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT CLIENTE.CLIENTE_COD ");
        sql.append("FROM CLIENTE ");
        sql.append("WHERE CLIENTE.CLIENTE_REC_ST = 'E' AND ");
        sql.append("(DATE(CLIENTE.CLIENTE_RINICIO) <= ?) AND ");
        sql.append("CLIENTE.CLIENTE_COD NOT IN (SELECT CLIENTE_COD FROM PEDIDO)");

        Cursor cursor = this.database.rawQuery(sql.toString(), new String[]{diasOffSet});
        // One helper instance is reused for every row. excluir loads the row itself before
        // deleting, so setting the code is enough each time round. Any exception, including
        // excluir refusing a record, is logged and ends the loop; the remaining rows are left for
        // a later call.
        ClienteEdicao clienteEdicao = new ClienteEdicao();

        try {
            if (cursor.moveToFirst()) {
                do {
                    clienteEdicao.setClienteCod(cursor.getString(0));
                    clienteEdicao.excluir();
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    public void setPessoa(Parametros.Pessoa pessoa) {
        this.pessoa = pessoa;
    }

    public void setBairro(String pBairro) {
        bairro = pBairro;
    }

    public String getBairro() {
        return bairro;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy. The Strings and enums cannot change, but the Date
        // fields and the service handles are shared between the copy and the original.
        return super.clone();
    }

    public String getCep() {
        return this.cep;
    }

    public void setCategoriaCod(String pCategoriaCod) {
        this.categoriaCod = pCategoriaCod;
    }

    public String getCategoriaCod() {
        return categoriaCod;
    }

    public void setClienteCod(String pClienteCod) {
        clienteCod = pClienteCod;
    }

    public String getComplemento() {
        return complemento;
    }

    public String getContato1() {
        return contato1;
    }

    public String getContato2() {
        return contato2;
    }

    public String getEmail() {
        return email;
    }

    public String getFax() {
        return fax;
    }

    public String getGrupoClienteCod() {
        return grupoClienteCod;
    }

    public String getHomepage() {
        return homepage;
    }

    public String getIe() {
        return ie;
    }

    public String getIm() {
        return im;
    }

    public String getLimiteCredito() {
        // Returns the limit as text through onLibrary.formatFloat, the counterpart of
        // setLimiteCredito, which parses text.
        return onLibrary.formatFloat(limiteCredito);
    }

    public String getLogradouro() {
        return logradouro;
    }

    public String getNomeFantasia() {
        return nomeFantasia;
    }

    public void setRazaoSocial(String pRazaoSocial) {
        razaoSocial = pRazaoSocial;
    }

    @Override
    public String toString() {

        // Dates are written as ddMMyyyyHHmmss, 14 characters each. Locale.US keeps the digits
        // independent of the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.US);

        StringBuilder sb = new StringBuilder();

        // Builds one fixed-width export line. Text fields go through onLibrary.padRight with ' '
        // and numeric fields through padLeft with '0', each at a fixed width and in a fixed column
        // order. Changing any width or the order changes the layout of every line exportar writes.
        sb.append(onLibrary.padRight(vendedorCod, 14, ' '));
        sb.append(onLibrary.padRight(clienteCod, 14, ' '));
        sb.append(onLibrary.padRight(categoriaCod, 6, ' '));
        sb.append(onLibrary.padRight(grupoClienteCod, 14, ' '));
        sb.append(onLibrary.padRight(subgrupoClienteCod, 14, ' '));
        sb.append(onLibrary.padLeft(Integer.toString(ordem), 6, '0'));
        sb.append(onLibrary.padRight(nomeFantasia, 60, ' '));
        sb.append(onLibrary.padRight(razaoSocial, 60, ' '));
        sb.append(onLibrary.padRight(logradouro, 80, ' '));
        sb.append(onLibrary.padRight(bairro, 40, ' '));
        sb.append(onLibrary.padRight(complemento, 40, ' '));
        sb.append(onLibrary.padRight(cidade, 40, ' '));
        sb.append(onLibrary.padRight(cep, 10, ' '));
        sb.append(onLibrary.padRight(uf, 2, ' '));
        sb.append(onLibrary.padRight(fax, 14, ' '));
        sb.append(onLibrary.padRight(email, 60, ' '));
        // pessoa is appended without padding, so its width is whatever that enum's toString
        // returns. status below is handled the same way.
        sb.append(pessoa.toString());
        sb.append(onLibrary.padRight(cnpjcpf, 14, ' '));
        sb.append(onLibrary.padRight(ie, 20, ' '));
        sb.append(onLibrary.padRight(im, 18, ' '));
        sb.append(onLibrary.padRight(contato1, 30, ' '));
        sb.append(onLibrary.padRight(contato2, 30, ' '));
        sb.append(onLibrary.padRight(tel1, 14, ' '));
        sb.append(onLibrary.padRight(tel2, 14, ' '));
        sb.append(onLibrary.padRight(homepage, 60, ' '));
        // The limit is written in hundredths. For example, 1234.5f * 100 is 123450.0, "%.0f" turns
        // that into "123450", and padLeft then fills it with '0' to width 9.
        sb.append(onLibrary.padLeft(String.format("%.0f", limiteCredito * 100), 9, '0'));
        sb.append(status.toString());
        sb.append(onLibrary.padRight(statusDescricao, 128, ' '));
        sb.append(onLibrary.padRight(tabPrecoCod, 14, ' '));
        sb.append(onLibrary.padRight(tabCondicaoCod, 14, ' '));
        sb.append(onLibrary.padRight(tabDescontoCod, 14, ' '));
        // The two receivables deadlines are strings that padLeft fills with '0' to width 3.
        sb.append(onLibrary.padLeft(contasReceberPrazoAlerta, 3, '0'));
        sb.append(onLibrary.padLeft(contasReceberPrazoBloqueio, 3, '0'));
        sb.append(sdf.format(rInicio));

        // rTermino and dataEnvio each add 14 characters only when they are set, so lines where
        // either is null are shorter.
        if (rTermino != null)
            sb.append(sdf.format(rTermino));

        if (dataEnvio != null)
            sb.append(sdf.format(dataEnvio));

        // A further 14-character field of zeros follows the optional dates.
        sb.append(onLibrary.padLeft("0", 14, '0'));

        sb.append(recST.toString());

        return sb.toString();
    }

    public void setSubgrupoClienteCod(String pSubgrupoClienteCod) {
        subgrupoClienteCod = pSubgrupoClienteCod;
    }

    public String getSubgrupoClienteCod() {
        return subgrupoClienteCod;
    }

    public void setTabPrecoCod(String pTabelaPrecoCod) {
        tabPrecoCod = pTabelaPrecoCod;
    }

    public void setTel1(String pTel1) {
        tel1 = pTel1;
    }

    public String getTel1() {
        return tel1;
    }

    public void setUf(String pUf) {
        uf = pUf;
    }

    /**
     * Reads the row for clienteCod through Cliente.findByCodigo and copies every column into this
     * object. When no row matches, all fields keep their current values. mCnpjcpf gets the loaded
     * document so that the duplicate check ignores the customer's own number. The cursor is closed
     * afterwards.
     */
    public void load() {

        Cliente cliente = new Cliente();
        Cliente.ClienteCursor c = cliente.findByCodigo(this.clienteCod);

        if (c.moveToFirst()) {
            this.vendedorCod = c.getVendedorCod();
            this.clienteCod = c.getCodigo();
            this.categoriaCod = c.getCategoriaCod();
            this.grupoClienteCod = c.getGrupoCod();
            this.subgrupoClienteCod = c.getSubgrupoCod();
            this.ordem = c.getOrdem();
            this.nomeFantasia = c.getNomeFantasia();
            this.razaoSocial = c.getRazaoSocial();
            this.logradouro = c.getLogradouro();
            this.bairro = c.getBairro();
            this.complemento = c.getComplemento();
            this.cidade = c.getCidade();
            this.cep = c.getCep();
            this.uf = c.getUf().toString();
            this.fax = c.getFax();
            this.email = c.getEmail();
            this.pessoa = c.getPessoa();
            this.cnpjcpf = c.getCnpjCpf();
            this.mCnpjcpf = this.cnpjcpf;
            this.ie = c.getIe();
            this.im = c.getIm();
            this.contato1 = c.getContato1();
            this.contato2 = c.getContato2();
            this.tel1 = c.getTel1();
            this.tel2 = c.getTel2();
            this.homepage = c.getHomepage();
            this.limiteCredito = c.getLimiteCredito();
            this.status = c.getStatus();
            this.statusDescricao = c.getStatusDescricao();
            this.tabPrecoCod = c.getTabPrecoCod();
            this.tabCondicaoCod = c.getTabCondicaoCod();
            this.tabDescontoCod = c.getTabDescontoCod();
            this.contasReceberPrazoAlerta = c.getPrazoAlertaCr();
            this.contasReceberPrazoBloqueio = c.getPrazoBloqueioCr();
            this.rInicio = c.getRelacionamentoInicio();
            this.rTermino = c.getRelacionamentoTermino();
            this.recST = c.getStatusRec();
        }

        c.close();
    }

    /**
     * Needs a customer code. Without one it throws a checked Exception with a message for the
     * user.
     */
    public void excluir() throws Exception {

        if (TextUtils.isEmpty(clienteCod))
            throw new Exception("Cliente não selecionado!");

        // Reloading replaces recST, vendedorCod and the other fields with the stored values, so
        // the state check and the deletes below use the database's data.
        this.load();

        // Only Prospect and Enviado records can be deleted. Any other state throws before anything
        // is touched.
        if ((this.recST != Cliente.Status.Prospect) && (this.recST != Cliente.Status.Enviado))
            throw new Exception("O cliente selecionado não pode ser excluído!\n\nCadastro enviado anteriormente!");

        String[] parametros = {vendedorCod, clienteCod};

        // All deletes share one transaction. If anything fails, the error is logged, a generic
        // Exception is thrown, and endTransaction rolls back every delete because
        // setTransactionSuccessful was never reached.
        this.database.beginTransaction();
        try {
            // Finds every order of this vendor and customer. The following loop removes each
            // order's rows from PEDIDO, PEDIDOITEM, PEDIDO_OBS and PEDIDOTROCA, keyed by
            // VENDEDOR_COD and PEDIDO_NUM.
            Cursor cursor = this.database.rawQuery("SELECT PEDIDO_NUM FROM PEDIDO WHERE VENDEDOR_COD = ? AND CLIENTE_COD = ?", parametros);
            if (cursor.moveToFirst()) {
                String[] parametros2;
                do {
                    parametros2 = new String[]{this.vendedorCod,
                            cursor.getString(cursor.getColumnIndex("PEDIDO_NUM"))};
                    this.database.execSQL("DELETE FROM PEDIDO WHERE (VENDEDOR_COD = ? AND PEDIDO_NUM = ?)", parametros2);
                    this.database.execSQL("DELETE FROM PEDIDOITEM WHERE (VENDEDOR_COD = ? AND PEDIDO_NUM = ?)", parametros2);
                    this.database.execSQL("DELETE FROM PEDIDO_OBS WHERE (VENDEDOR_COD = ? AND PEDIDO_NUM = ?)", parametros2);
                    this.database.execSQL("DELETE FROM PEDIDOTROCA WHERE (VENDEDOR_COD = ? AND PEDIDO_NUM = ?)", parametros2);
                } while (cursor.moveToNext());
            }

            cursor.close();

            // After the orders, the customer's POSITIVACAO rows are removed, and finally the
            // CLIENTE row itself.
            this.database.execSQL("DELETE FROM POSITIVACAO WHERE VENDEDOR_COD = ? AND CLIENTE_COD = ?", parametros);
            this.database.execSQL("DELETE FROM CLIENTE WHERE VENDEDOR_COD = ? AND CLIENTE_COD = ?", parametros);

            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Erro ao excluir o cliente selecionado!");
        } finally {
            this.database.endTransaction();
        }
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    /**
     * Setting a value other than mCnpjcpf makes the next validate run the duplicate lookup.
     */
    public void setCnpjcpf(String pCnpjCpf) {

        cnpjcpf = pCnpjCpf;
    }

    public String getCnpjcpf() {
        return cnpjcpf;
    }

    public void setCidade(String pCidade) {
        cidade = pCidade;
    }

    public String getCidade() {
        return cidade;
    }

    public void setComplemento(String pComplemento) {
        complemento = pComplemento;
    }

    public void setContato1(String pContato1) {
        contato1 = pContato1;
    }

    public void setContato2(String pContato2) {
        contato2 = pContato2;
    }

    public void setEmail(String pEmail) {
        email = pEmail;
    }

    public void setFax(String pFax) {
        fax = pFax;
    }

    public void setGrupoClienteCod(String pGrupoClienteCod) {
        grupoClienteCod = pGrupoClienteCod;

    }

    public void setHomepage(String pHomepage) {
        homepage = pHomepage;
    }

    public void setIe(String pIe) {
        ie = pIe;
    }

    public void setIm(String pIm) {
        im = pIm;
    }

    public void setLimiteCredito(String pLimiteCredito) {
        // The text is converted with onLibrary.parseFloat, and validate treats a result of 0 as
        // empty.
        limiteCredito = onLibrary.parseFloat(pLimiteCredito);
    }

    public void setLogradouro(String pLogradouro) {
        logradouro = pLogradouro;
    }

    public void setNomeFantasia(String pNomeFantasia) {
        nomeFantasia = pNomeFantasia;
    }

    public Parametros.Pessoa getPessoa() {
        return pessoa;
    }

    public String getRazaoSocial() {
        return razaoSocial;
    }

    public void setTabCondicaoCod(String mTabelaCondicaoCod) {
        tabCondicaoCod = mTabelaCondicaoCod;

    }

    public String getTabCondicaoCod() {
        return tabCondicaoCod;
    }

    public String getTabPrecoCod() {
        return tabPrecoCod;
    }

    public void setTel2(String pTel2) {
        tel2 = pTel2;
    }

    public String getTel2() {
        return tel2;
    }

    /**
     * Writes each customer whose record state is 'P' to the file at path and then marks those rows
     * as sent. Returns true on success, or false after logging any exception.
     */
    public boolean exportar(String path) {

        BufferedWriter exportWriter = null;
        Cursor c = null;

        try {

            // One timestamp serves the whole batch. It goes into every line as dataEnvio and into
            // CLIENTE_DTENVIO through the UPDATE, so the file and the table carry the same send
            // time.
            Date sendAt = new Date();

            // FileOutputStream replaces any existing file at path. The text is encoded as
            // WINDOWS-1252, and each line ends in CRLF.
            exportWriter = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(path), "WINDOWS-1252"));

            StringBuilder exportQuery = new StringBuilder();

            exportQuery.append("SELECT CLIENTE_COD FROM CLIENTE ");
            exportQuery.append("WHERE CLIENTE_REC_ST = 'P' ");
            // Rows come out in order of relationship start.
            exportQuery.append("ORDER BY CLIENTE_RINICIO");

            c = this.database.rawQuery(exportQuery.toString(), null);

            if (c.moveToFirst()) {
                do {

                    // load fills this same object for each row, so when exportar returns, the
                    // instance holds the last exported customer with dataEnvio set.
                    setClienteCod(c.getString(0));
                    this.load();

                    dataEnvio = sendAt;

                    exportWriter.write(this.toString() + "\r\n");
                    // Each line is flushed to the file as soon as it is written.
                    exportWriter.flush();

                } while (c.moveToNext());
            }

            c.close();

            exportWriter.close();

            // The UPDATE runs only after every line was written and the file closed without error.
            // An export that fails therefore leaves the rows at 'P', and a later call picks them
            // up again. The UPDATE sets CLIENTE_STATUS and CLIENTE_REC_ST to 'E' on every row
            // still marked 'P'.
            exportQuery = new StringBuilder();
            exportQuery.append("UPDATE CLIENTE ");
            exportQuery.append("SET CLIENTE_DTENVIO = ?, CLIENTE_STATUS = 'E', CLIENTE_REC_ST = 'E' ");
            exportQuery.append("WHERE CLIENTE_REC_ST = 'P'");

            this.database.execSQL(exportQuery.toString(), new String[]{onLibrary.formatDateTime(sendAt)});

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // These calls run on both the success path and the error path. On success, c and
            // exportWriter were already closed above.
            onLibrary.closeQuietly(c);
            onLibrary.closeQuietly(exportWriter);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original Throwable is thrown as
        // it is. At the call site T is inferred as RuntimeException, which is why validate needs
        // no throws clause. The RuntimeException return type only makes the caller's "throw
        // sneakyThrow(t)" compile; the method itself never returns.
        throw (T) thrown;
    }
}
