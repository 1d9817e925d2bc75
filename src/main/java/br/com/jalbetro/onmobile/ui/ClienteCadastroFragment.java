/*
 * Shows one client's registration data on a read-only screen. onCreate takes the client code from
 * the fragment arguments, and onCreateView inflates the layout and keeps its widgets in a holder.
 * onResume calls loadCliente, which queries the client by code and fills the holder. Each contact
 * field (phones, address, e-mail, site) gets an action button only when it has a value and, except
 * for the site, when the matching AppPreferences flag allows it; the buttons start chooser intents
 * for dialer, SMS, map, mail or browser apps. The bottom bar's save button is relabelled to open
 * the client editor and stays visible only for prospect records.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.provider.Cliente;
import br.com.jalbetro.onmobile.ui.phone.ClienteEdicaoActivity;
import br.com.jalbetro.onmobile.util.onLibrary;

/**
 * Relies on onCreateView running before onResume, because loadCliente writes into viewHolder
 * without checking it; the fragment lifecycle gives that order.
 */
public class ClienteCadastroFragment extends Fragment {
    /**
     * Shared settings read throughout loadCliente; assigned in onCreate before any view work.
     */
    private AppPreferences prefs;

    /**
     * Key of the client shown; read from the "clienteCod" argument in onCreate and passed on to
     * the editor in openEditor.
     */
    private String clienteCodigo;
    /**
     * Widget references filled once per onCreateView, so the repeated loadCliente calls on each
     * resume need no findViewById lookups.
     */
    private ClienteCadastroViewHolder viewHolder;

    /**
     * Reads the client with the stored code and pushes each column into the widgets. If no row
     * matches, moveToFirst returns false, nothing is filled and the cursor is only closed.
     */
    private void loadCliente() {
        Cliente c = new Cliente();
        Cliente.ClienteCursor cursor = c.findByCodigo(clienteCodigo);

        if (cursor.moveToFirst()) {
            // Exibe os campos no layout
            viewHolder.codigo.setText(cursor.getCodigo());

            // The status dialog is wired only when a description exists; otherwise the status row
            // gets no click handler here and tapping it does nothing.
            final String statusDescricao = cursor.getStatusDescricao();
            if (!TextUtils.isEmpty(statusDescricao)) {
                viewHolder.statusContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The ContextThemeWrapper applies the app's Dialog style to the alert; the
                        // dialog closes on its button or on a touch outside it.
                        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Dialog)).create();
                        dialog.setTitle(R.string.status);
                        // The description is rendered through Html.fromHtml, so markup stored in
                        // the text shows formatted rather than as raw tags.
                        dialog.setMessage(Html.fromHtml(statusDescricao));
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.setButton(getString(R.string.fechar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
            }

            // The icon follows getStatus: Ativo and Bloqueado have their own drawables, and every
            // other value falls to the neutral icon.
            switch (cursor.getStatus()) {
                case Ativo:
                    viewHolder.statusImage.setImageResource(R.drawable.ic_status_ativo);
                    break;

                case Bloqueado:
                    viewHolder.statusImage.setImageResource(R.drawable.ic_status_bloqueado);
                    break;

                default:
                    viewHolder.statusImage.setImageResource(R.drawable.ic_status_neutro);
                    break;
            }

            // The client filter preference decides which name comes first: with RazaoSocial the
            // legal name is the primary line and the trade name secondary, with NomeFantasia the
            // reverse. Any other value leaves both labels and names as the layout set them.
            Parametros.ClienteFiltro filtro = prefs.clienteFiltro;
            if (filtro == Parametros.ClienteFiltro.RazaoSocial) {
                viewHolder.label1.setText(getString(R.string.razao_social));
                viewHolder.primaryName.setText(cursor.getRazaoSocial());
                viewHolder.label2.setText(getString(R.string.nome_fantasia));
                viewHolder.secondaryName.setText(cursor.getNomeFantasia());
            } else if (filtro == Parametros.ClienteFiltro.NomeFantasia) {
                viewHolder.label1.setText(getString(R.string.nome_fantasia));
                viewHolder.primaryName.setText(cursor.getNomeFantasia());
                viewHolder.label2.setText(getString(R.string.razao_social));
                viewHolder.secondaryName.setText(cursor.getRazaoSocial());
            }

            viewHolder.cnpjCpf.setText(cursor.getCnpjCpf());
            viewHolder.categoria.setText(cursor.getCategoriaDescricao());

            // Group and subgroup rows take their caption from preferences, so the label text is
            // configurable; an empty description hides the whole row instead.
            String grupo = cursor.getGrupoDescricao();
            if (TextUtils.isEmpty(grupo)) {
                viewHolder.grupoContainer.setVisibility(View.GONE);
            } else {
                viewHolder.grupoLabel.setText(prefs.clienteGrupoDescr);
                viewHolder.grupo.setText(grupo);
            }

            String subgrupo = cursor.getSubgrupoDescricao();
            if (TextUtils.isEmpty(subgrupo)) {
                viewHolder.subgrupoContainer.setVisibility(View.GONE);
            } else {
                viewHolder.subgrupoLabel.setText(prefs.clienteSubgrupoDescr);
                viewHolder.subgrupo.setText(subgrupo);
            }

            // Each phone has two independent actions: the call button needs prefs.clienteTel and
            // the SMS button needs prefs.clienteSms. An empty number hides both containers; a
            // non-empty number with a disabled preference hides only that action's container. The
            // number text is set before the check, so it is written even when hidden.
            final String telefone1 = cursor.getTel1();
            viewHolder.telefone1.setText(telefone1);
            if (TextUtils.isEmpty(telefone1)) {
                viewHolder.telefone1Container.setVisibility(View.GONE);
                viewHolder.sms1Container.setVisibility(View.GONE);
            } else {
                if (prefs.clienteTel) {
                    viewHolder.btnCall1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_DIAL with a tel: URI opens a dialer prefilled with the
                            // trimmed number without placing the call; the chooser lets the user
                            // pick the app.
                            String phone = "tel:" + telefone1.trim();
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse(phone));
                            startActivity(Intent.createChooser(intent, getResources().getString(R.string.fazer_ligacao)));
                        }
                    });
                } else {
                    viewHolder.telefone1Container.setVisibility(View.GONE);
                }

                if (prefs.clienteSms) {
                    viewHolder.btnSms1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An sms: URI with ACTION_VIEW opens a messaging app addressed to the
                            // trimmed number.
                            String phone = "sms:" + telefone1.trim();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(phone));
                            startActivity(Intent.createChooser(intent, getResources().getString(R.string.enviar_sms)));
                        }
                    });
                } else {
                    viewHolder.sms1Container.setVisibility(View.GONE);
                }
            }

            // The second phone follows the same rules as the first, using its own buttons and
            // containers.
            final String telefone2 = cursor.getTel2();
            viewHolder.telefone2.setText(telefone2);
            if (TextUtils.isEmpty(telefone2)) {
                viewHolder.telefone2Container.setVisibility(View.GONE);
                viewHolder.sms2Container.setVisibility(View.GONE);
            } else {
                if (prefs.clienteTel) {
                    viewHolder.btnCall2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String phone = "tel:" + telefone2.trim();
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse(phone));
                            startActivity(Intent.createChooser(intent, getResources().getString(R.string.fazer_ligacao)));
                        }
                    });
                } else {
                    viewHolder.telefone2Container.setVisibility(View.GONE);
                }

                if (prefs.clienteSms) {
                    viewHolder.btnSms2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String phone = "sms:" + telefone2.trim();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(phone));
                            startActivity(Intent.createChooser(intent, getResources().getString(R.string.enviar_sms)));
                        }
                    });
                } else {
                    viewHolder.sms2Container.setVisibility(View.GONE);
                }
            }

            viewHolder.contato1.setText(cursor.getContato1());
            viewHolder.contato2.setText(cursor.getContato2());
            // The contact section is shown or hidden only by prefs.abaCliContato, even when both
            // contact names are empty.
            viewHolder.contatoContainer.setVisibility(prefs.abaCliContato ? View.VISIBLE : View.GONE);

            // Builds one address string for the map search: logradouro first, then bairro, cidade
            // and uf, each appended after ", " only when non-empty. Example: logradouro "Rua A",
            // empty bairro, cidade "Centro", uf "SP" gives "Rua A, Centro, SP".
            final String logradouro = cursor.getLogradouro();
            final String bairro = cursor.getBairro();
            final String cidade = cursor.getCidade();
            final String uf = cursor.getUf().toString();
            final String endereco = logradouro
                    + (!TextUtils.isEmpty(bairro) ? ", " + bairro : "")
                    + (!TextUtils.isEmpty(cidade) ? ", " + cidade : "")
                    + (!TextUtils.isEmpty(uf) ? ", " + uf : "");
            // The maps row is hidden when the combined address is empty, or when prefs.clienteMapa
            // is off.
            if (TextUtils.isEmpty(endereco)) {
                viewHolder.mapsContainer.setVisibility(View.GONE);
            } else {
                if (prefs.clienteMapa) {
                    viewHolder.btnAddress.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A geo:0,0?q= URI asks the map app to search for the address text
                            // rather than show fixed coordinates.
                            String geo = "geo:0,0?q=" + endereco.trim();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(geo));
                            startActivity(Intent.createChooser(intent, getResources().getString(R.string.abrir_mapa)));
                        }
                    });
                } else {
                    viewHolder.mapsContainer.setVisibility(View.GONE);
                }
            }

            // The address parts are also shown field by field, whether or not the map button is
            // visible.
            viewHolder.logradouro.setText(logradouro);
            viewHolder.bairro.setText(bairro);
            viewHolder.complemento.setText(cursor.getComplemento());
            viewHolder.cidade.setText(cidade);
            viewHolder.cep.setText(cursor.getCep());
            viewHolder.estado.setText(uf);
            viewHolder.im.setText(cursor.getIm());
            viewHolder.ie.setText(cursor.getIe());

            // The e-mail row is visible only when the address is non-empty and prefs.clienteEmail
            // is set; the text and send button are filled only in that case.
            final String email = cursor.getEmail();
            if (TextUtils.isEmpty(email)) {
                viewHolder.emailContainer.setVisibility(View.GONE);
            } else {
                viewHolder.emailContainer.setVisibility(prefs.clienteEmail ? View.VISIBLE : View.GONE);
                if (prefs.clienteEmail) {
                    viewHolder.email.setText(email);
                    viewHolder.btnEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_SEND with text/plain and EXTRA_EMAIL as a one-element array
                            // opens a composer with the client as recipient; no subject or body is
                            // set.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                            startActivity(Intent.createChooser(intent, getResources().getString(R.string.enviar_email)));
                        }
                    });
                }
            }

            // Unlike the other actions, the site button has no preference check: it shows whenever
            // a homepage is stored.
            final String homepage = cursor.getHomepage();
            if (TextUtils.isEmpty(homepage)) {
                viewHolder.siteButton.setVisibility(View.GONE);
            } else {
                viewHolder.siteButton.setVisibility(View.VISIBLE);
                viewHolder.site.setText(homepage);
                viewHolder.siteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri linkUri;
                        if (homepage.startsWith("http://") || homepage.startsWith("https://")) linkUri = Uri.parse(homepage);
                        else linkUri = Uri.parse("http://" + homepage);
                        intent.setData(linkUri);
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.abrir_site)));
                    }
                });
            }

            // The four credit figures are formatted with onLibrary.formatCurrency; the credit
            // section itself is shown only when prefs.abaCliCredito is set.
            String limiteCredito = onLibrary.formatCurrency(cursor.getLimiteCredito());
            String contas = onLibrary.formatCurrency(cursor.getCrValorTotal());
            String pedidos = onLibrary.formatCurrency(cursor.getPedidoValorTotal());
            String disponivel = onLibrary.formatCurrency(cursor.getCreditoDisponivel());
            viewHolder.limite.setText(limiteCredito);
            viewHolder.contas.setText(contas);
            viewHolder.pedidos.setText(pedidos);
            viewHolder.disponivel.setText(disponivel);
            viewHolder.creditoContainer.setVisibility(prefs.abaCliCredito ? View.VISIBLE : View.GONE);

            // Editing is offered only for records whose getStatusRec is Prospect; for any other
            // value the bar holding the edit button is hidden.
            if (cursor.getStatusRec() != Cliente.Status.Prospect) {
                viewHolder.saveCancelBar.setVisibility(View.GONE);
            }
        }
        // Closed after the fill in both cases, including when no row was found.
        cursor.close();
    }

    /**
     * Starts the client editor through the host activity, passing the client code as "clienteCod",
     * the edit title as EXTRA_TITLE, and go_home set to false. The host must be a BaseActivity, or
     * the cast throws ClassCastException.
     */
    private void openEditor() {
        Intent intent = new Intent(getActivity(), ClienteEdicaoActivity.class);
        intent.putExtra("go_home", false);
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.editar_cliente));
        intent.putExtra("clienteCod", clienteCodigo);
        ((BaseActivity) getActivity()).startIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here rather than in onCreateView refreshes the data each time the fragment
        // comes back to the foreground, such as after the editor closes.
        loadCliente();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppPreferences.getInstance();
        // The arguments are turned into an Intent by BaseActivity.bundleToIntent, and the code is
        // read as the "clienteCod" string extra; getStringExtra gives null when that extra is
        // absent.
        Intent intent = BaseActivity.bundleToIntent(this.getArguments());
        clienteCodigo = intent.getStringExtra("clienteCod");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; every widget that loadCliente touches is then looked up once
        // and kept in the holder.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_cliente_cadastro, null);

        viewHolder = new ClienteCadastroViewHolder();
        viewHolder.codigo = (TextView) root.findViewById(R.id.txtCodigo);
        viewHolder.statusImage = (ImageView) root.findViewById(R.id.imgStatus);
        viewHolder.primaryName = (TextView) root.findViewById(R.id.txtCliente1);
        viewHolder.secondaryName = (TextView) root.findViewById(R.id.txtCliente2);
        viewHolder.cnpjCpf = (TextView) root.findViewById(R.id.txtCNPJCPF);
        viewHolder.categoria = (TextView) root.findViewById(R.id.txtCategoria);
        viewHolder.grupoLabel = (TextView) root.findViewById(R.id.lblGrupo);
        viewHolder.grupo = (TextView) root.findViewById(R.id.txtGrupo);
        viewHolder.subgrupoLabel = (TextView) root.findViewById(R.id.lblSubgrupo);
        viewHolder.subgrupo = (TextView) root.findViewById(R.id.txtSubgrupo);
        viewHolder.telefone1 = (TextView) root.findViewById(R.id.txtTelefone1);
        viewHolder.btnCall1 = (ImageButton) root.findViewById(R.id.btnTelefone1);
        viewHolder.btnSms1 = (ImageButton) root.findViewById(R.id.btnSMS1);
        viewHolder.telefone1Container = root.findViewById(R.id.view_telefone1);
        viewHolder.sms1Container = root.findViewById(R.id.view_sms1);
        viewHolder.telefone2 = (TextView) root.findViewById(R.id.txtTelefone2);
        viewHolder.btnCall2 = (ImageButton) root.findViewById(R.id.btnTelefone2);
        viewHolder.btnSms2 = (ImageButton) root.findViewById(R.id.btnSMS2);
        viewHolder.telefone2Container = root.findViewById(R.id.view_telefone2);
        viewHolder.sms2Container = root.findViewById(R.id.view_sms2);
        viewHolder.contato1 = (TextView) root.findViewById(R.id.txtContato1);
        viewHolder.contato2 = (TextView) root.findViewById(R.id.txtContato2);
        viewHolder.mapsContainer = root.findViewById(R.id.view_maps);
        viewHolder.btnAddress = (ImageButton) root.findViewById(R.id.btnEndereco);
        viewHolder.logradouro = (TextView) root.findViewById(R.id.txtLogradouro);
        viewHolder.bairro = (TextView) root.findViewById(R.id.txtBairro);
        viewHolder.complemento = (TextView) root.findViewById(R.id.txtComplemento);
        viewHolder.cidade = (TextView) root.findViewById(R.id.txtCidade);
        viewHolder.cep = (TextView) root.findViewById(R.id.txtCEP);
        viewHolder.estado = (TextView) root.findViewById(R.id.txtEstado);
        viewHolder.im = (TextView) root.findViewById(R.id.txtIM);
        viewHolder.ie = (TextView) root.findViewById(R.id.txtIE);
        viewHolder.emailContainer = root.findViewById(R.id.view_email);
        viewHolder.email = (TextView) root.findViewById(R.id.txtEMail);
        viewHolder.btnEmail = (ImageButton) root.findViewById(R.id.btnEMail);
        viewHolder.siteButton = root.findViewById(R.id.btnSite);
        viewHolder.site = (TextView) root.findViewById(R.id.txtSite);
        viewHolder.limite = (TextView) root.findViewById(R.id.txtLimite);
        viewHolder.contas = (TextView) root.findViewById(R.id.txtContas);
        viewHolder.pedidos = (TextView) root.findViewById(R.id.txtPedidos);
        viewHolder.disponivel = (TextView) root.findViewById(R.id.txtDisponivel);
        viewHolder.label1 = (TextView) root.findViewById(R.id.lblCliente1);
        viewHolder.label2 = (TextView) root.findViewById(R.id.lblCliente2);

        viewHolder.grupoContainer = (LinearLayout) root.findViewById(R.id.grupo_view);
        viewHolder.subgrupoContainer = (LinearLayout) root.findViewById(R.id.subgrupo_view);
        viewHolder.contatoContainer = (LinearLayout) root.findViewById(R.id.contato_view);
        viewHolder.creditoContainer = (LinearLayout) root.findViewById(R.id.credito_view);
        viewHolder.statusContainer = (LinearLayout) root.findViewById(R.id.status_view);

        // The shared save/cancel bar is reused: the save button is relabelled "edit client" and
        // opens the editor, and the cancel button is hidden.
        viewHolder.saveCancelBar = root.findViewById(R.id.saveCancelBar);
        viewHolder.btnSave = (Button) root.findViewById(R.id.btnSalvar);
        viewHolder.btnSave.setText(R.string.editar_cliente);
        viewHolder.btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEditor();
            }
        });
        viewHolder.btnCancel = (Button) root.findViewById(R.id.btnCancelar);
        viewHolder.btnCancel.setVisibility(View.GONE);

        return root;
    }

    /**
     * Holder of widget references for one inflated layout; its package-private fields are set only
     * in onCreateView.
     */
    private static final class ClienteCadastroViewHolder {
        TextView codigo;
        ImageView statusImage;
        TextView primaryName;
        TextView secondaryName;
        TextView cnpjCpf;
        TextView categoria;
        TextView grupoLabel;
        TextView grupo;
        TextView subgrupoLabel;
        TextView subgrupo;
        TextView telefone1;
        ImageButton btnCall1;
        ImageButton btnSms1;
        /**
         * Container views wrap each action so a whole row can be hidden at once.
         */
        View telefone1Container;
        View sms1Container;
        TextView telefone2;
        ImageButton btnCall2;
        ImageButton btnSms2;
        View telefone2Container;
        View sms2Container;
        TextView contato1;
        TextView contato2;
        View mapsContainer;
        ImageButton btnAddress;
        TextView logradouro;
        TextView bairro;
        TextView complemento;
        TextView cidade;
        TextView cep;
        TextView estado;
        TextView im;
        TextView ie;
        View emailContainer;
        TextView email;
        ImageButton btnEmail;
        View siteButton;
        TextView site;
        TextView limite;
        TextView contas;
        TextView pedidos;
        TextView disponivel;
        TextView label1;
        TextView label2;

        /**
         * Section containers that loadCliente shows or hides as a unit; statusContainer is also
         * the click target for the status dialog.
         */
        LinearLayout statusContainer;
        LinearLayout grupoContainer;
        LinearLayout subgrupoContainer;
        LinearLayout contatoContainer;
        LinearLayout creditoContainer;

        /**
         * Bottom bar reused for the edit action; btnCancel is kept only so it can be hidden.
         */
        View saveCancelBar;
        Button btnSave;
        Button btnCancel;
    }
}
