/*
 * Home dashboard screen with four entry points: clients, orders, reports and sync. The first three
 * route through the shared RestrictionChecker and open their screen only when the listener gets
 * Retorno.OperacaoLiberada. Four runtime permissions (storage, fine location, receive and send
 * SMS) gate the dashboard: while any is missing the permission view replaces it. The
 * permissionRaised flag marks a pending system request and survives recreation, so a rebuilt
 * screen doesn't ask again. Each onResume refreshes the version, last sync time, logo and vendor,
 * then either reopens an unsent temporary order or calls onLibrary.installPendingUpdate.
 */
package br.com.jalbetro.onmobile.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Empresas;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.security.OnRetornoListener;
import br.com.jalbetro.onmobile.security.Restricao;
import br.com.jalbetro.onmobile.security.RestrictionChecker;
import br.com.jalbetro.onmobile.ui.phone.ClienteActivity;
import br.com.jalbetro.onmobile.ui.phone.ContasReceberActivity;
import br.com.jalbetro.onmobile.ui.phone.PedidoActivity;
import br.com.jalbetro.onmobile.ui.phone.PedidoDetalheActivity;
import br.com.jalbetro.onmobile.ui.phone.ProdutoActivity;
import br.com.jalbetro.onmobile.ui.phone.RelatorioComprasActivity;
import br.com.jalbetro.onmobile.ui.phone.RelatorioPositivacaoActivity;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;
import br.com.jalbetro.onmobile.util.onLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends BaseActivity
{
    /**
     * Singleton preferences; the reports dialog and onResume read their flags and vendor/order
     * data at the moment they run, not at creation.
     */
    private AppPreferences preferences;
    /**
     * Shared singleton: each button click replaces its listener, so the result goes to the most
     * recently installed callback.
     */
    private RestrictionChecker restrictionManager;

    /**
     * Starts at 0, so once the device has been up more than a second the first press always falls
     * outside the window and only shows the hint.
     */
    private long lastBackPressTime = 0;
    /**
     * Kept so the exiting press can cancel the hint that the previous press put on screen.
     */
    private Toast toast;

    private TextView versionText;
    private TextView syncText;
    private ImageView logoImage;
    private TextView vendorText;

    private Button reportsButton;

    private View dashboardMenu;
    private View permissionView;
    private Button permissionButton;
    /**
     * True from the moment checkPermissions issues a request until onRequestPermissionsResult runs
     * for request code 1.
     */
    private boolean permissionRaised = false;

    @Override
    public void onBackPressed()
    {
        // A second press within one second leaves the app
        if (SystemClock.uptimeMillis() - lastBackPressTime <= 1000)
        {
            // Cancelled before leaving so the hint does not outlive the activity.
            toast.cancel();
            super.onBackPressed();
        }
        else
        {
            toast = Toast.makeText(this, R.string.pressione_voltar_duas_vezes_sair,
                    Toast.LENGTH_SHORT);
            toast.show();
            // Example: presses at 5000 ms and 5800 ms differ by 800, which is at most 1000, so the
            // app exits. Presses at 5000 and 6200 differ by 1200, so a fresh hint is shown and the
            // window restarts at 6200.
            lastBackPressTime = SystemClock.uptimeMillis();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restored before the permission check at the end of onCreate, which needs it to avoid a
        // duplicate request after a recreation such as rotation.
        permissionRaised = savedInstanceState != null
                && savedInstanceState.getBoolean("permission_raised", false);
        setContentView(R.layout.activity_home);

        getMenuHelper().setActionBar(getString(R.string.app_name), false, false);

        preferences = AppPreferences.getInstance();
        restrictionManager = RestrictionChecker.getInstance();

        versionText = (TextView) findViewById(R.id.txtVersao);
        syncText = (TextView) findViewById(R.id.txtSinc);
        logoImage = (ImageView) findViewById(R.id.imgLogo);
        vendorText = (TextView) findViewById(R.id.txtVendedor);

        Button clientsButton = (Button) findViewById(R.id.btnClientes);
        Button orderButton = (Button) findViewById(R.id.btnPedidos);
        Button syncButton = (Button) findViewById(R.id.btnSincronizar);
        reportsButton = (Button) findViewById(R.id.btnRelatorios);

        clientsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnRetornoListener listener = new OnRetornoListener()
                {
                    @Override
                    public void onResult(final Retorno retorno, final Restricao restricao)
                    {
                        if (retorno == Retorno.OperacaoLiberada)
                        {
                            Intent clientsIntent = new Intent(getBaseContext(),
                                    ClienteActivity.class);
                            clientsIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.clientes));
                            clientsIntent.putExtra("novoPedido", true);
                            startActivity(clientsIntent);
                        }
                    }
                };

                // The listener must be installed before verifyRestrictions, because the outcome
                // reaches this screen only through it. The same three-call sequence is repeated in
                // each gated button.
                restrictionManager.setListener(listener);
                restrictionManager.setActive(false);
                restrictionManager.verifyRestrictions();
            }
        });

        orderButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnRetornoListener listener = new OnRetornoListener()
                {
                    @Override
                    public void onResult(final Retorno retorno, final Restricao restricao)
                    {
                        if (retorno == Retorno.OperacaoLiberada)
                        {
                            Intent orderIntent = new Intent(getBaseContext(),
                                    PedidoActivity.class);
                            orderIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.pedidos));
                            startActivity(orderIntent);
                        }
                    }
                };

                restrictionManager.setListener(listener);
                restrictionManager.setActive(false);
                restrictionManager.verifyRestrictions();
            }
        });

        reportsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnRetornoListener listener = new OnRetornoListener()
                {
                    @Override
                    public void onResult(final Retorno retorno, final Restricao restricao)
                    {
                        if (retorno == Retorno.OperacaoLiberada)
                        {
                            // Entries are added in a fixed order, each behind its own preference
                            // flag, so a given report's position in the dialog depends on which
                            // flags are on.
                            final List<String> options = new ArrayList<String>();

                            if (preferences.abaCliReceber)
                            {
                                options.add(getString(R.string.contas_receber));
                            }

                            if (preferences.tabelaPreco)
                            {
                                options.add(getString(R.string.tabela_preco));
                            }

                            if (preferences.relatorios)
                            {
                                options.add(getString(R.string.pedidos_compras));
                            }

                            if (preferences.positivacao)
                            {
                                options.add(getString(R.string.positivacoes));
                            }

                            // If all four flags are false the array is empty and the dialog shows
                            // only its title.
                            CharSequence[] chars = (options
                                    .toArray(new CharSequence[options.size()]));

                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    new ContextThemeWrapper(HomeActivity.this, R.style.Dialog));
                            builder.setTitle(R.string.relatorios)
                                   .setItems(chars, new DialogInterface.OnClickListener()
                                   {
                                       public void onClick(DialogInterface dialog, int which)
                                       {
                                           Intent activityIntent;
                                           // The dialog items come from this same list, so which
                                           // indexes it directly.
                                           String selectedItem = options.get(which);

                                           // The choice is matched by label rather than position
                                           // because positions shift. For example, with
                                           // abaCliReceber off and tabelaPreco on, item 0 is the
                                           // price table.
                                           if (selectedItem.equals(getString(R.string.contas_receber)))
                                           {
                                               activityIntent = new Intent(getBaseContext(),
                                                       ContasReceberActivity.class);
                                               activityIntent.putExtra(
                                                       Intent.EXTRA_TITLE,
                                                       getString(R.string.contas_receber));
                                           }
                                           else if (selectedItem.equals(getString(R.string.tabela_preco)))
                                           {
                                               activityIntent = new Intent(getBaseContext(),
                                                       ProdutoActivity.class);
                                               // The same product screen doubles as a price table
                                               // when this extra is true.
                                               activityIntent.putExtra(
                                                       "tabelaPreco", true);
                                               activityIntent.putExtra(
                                                       Intent.EXTRA_TITLE,
                                                       getString(R.string.tabela_preco));
                                           }
                                           else if (selectedItem.equals(getString(R.string.pedidos_compras)))
                                           {
                                               activityIntent = new Intent(getBaseContext(),
                                                       RelatorioComprasActivity.class);
                                               activityIntent.putExtra(
                                                       Intent.EXTRA_TITLE,
                                                       getString(R.string.pedidos_compras));
                                           }
                                           else if (selectedItem.equals(getString(R.string.positivacoes)))
                                           {
                                               activityIntent = new Intent(getBaseContext(),
                                                       RelatorioPositivacaoActivity.class);
                                               activityIntent.putExtra(
                                                       Intent.EXTRA_TITLE,
                                                       getString(R.string.positivacoes));
                                           }
                                           else
                                           {
                                               activityIntent = null;
                                           }

                                           startActivity(activityIntent);
                                       }
                                   });

                            builder.show();
                        }
                    }
                };

                restrictionManager.setListener(listener);
                restrictionManager.setActive(false);
                restrictionManager.verifyRestrictions();
            }
        });

        syncButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Sync starts only after a Yes; the No button has no listener.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                        HomeActivity.this, R.style.Dialog));
                builder.setTitle(R.string.sincronizar)
                        .setMessage(R.string.iniciar_sincronizacao)
                        .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent syncIntent = new Intent(HomeActivity.this,
                                        SincronizarActivity.class);
                                syncIntent.putExtra("go_home", false);
                                syncIntent.putExtra(Intent.EXTRA_TITLE,
                                        getString(R.string.sincronizar));
                                startActivity(syncIntent);
                            }
                        })
                        .setNegativeButton(R.string.nao, null).show();
            }
        });

        dashboardMenu = findViewById(R.id.dashboard_menu);
        permissionView = findViewById(R.id.permissao_view);
        permissionButton = (Button) findViewById(R.id.btnConfigurarPermissao);

        // On a fresh create, checkPermissions(true) both tests and, if needed, requests. When a
        // request was already pending before recreation, the permission view stays up until its
        // callback. onResume re-evaluates visibility right after either way.
        if (!permissionRaised && checkPermissions(true))
        {
            setDashboardVisible(true);
        }
        else
        {
            setDashboardVisible(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.home_menu_items, menu);

        // With zero or one company in Empresas.getAll() the login item is removed, so close()
        // below is reachable only with two or more.
        if (Empresas.getAll().size() <= 1)
        {
            menu.removeItem(R.id.menu_login);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_login:
                close();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults)
    {
        switch (requestCode)
        {
            // Request code 1 is the one checkPermissions uses for requestPermissions.
            case 1:
                // Cleared first, so any later request from this callback starts a new pending
                // cycle.
                permissionRaised = false;

                // Pre-filled as granted because checkPermissions asks only for the missing subset.
                // Permissions left out of the request were already granted; the loop overwrites
                // only the ones actually asked.
                final Map<String, Integer> permissionResults = new HashMap<>();
                permissionResults.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                permissionResults.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                permissionResults.put(Manifest.permission.RECEIVE_SMS, PackageManager.PERMISSION_GRANTED);
                permissionResults.put(Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);

                // An empty result array, which the system delivers when the request is
                // interrupted, leaves the screen unchanged.
                if (grantResults.length > 0)
                {
                    // Relies on grantResults having one entry per requested permission, in the
                    // same order.
                    for (int i = 0; i < permissions.length; i++)
                    {
                        permissionResults.put(permissions[i], grantResults[i]);
                    }

                    if (permissionResults.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || permissionResults.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            || permissionResults.get(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
                            || permissionResults.get(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
                    {
                        // shouldShowRequestPermissionRationale is false both for granted
                        // permissions and for ones denied with "don't ask again". All four false
                        // therefore means every denied one is blocked from the in-app prompt, and
                        // only system settings can change it.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)
                                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS))
                        {
                            setDashboardVisible(false);

                            // The permission view's button is repurposed to open this app's
                            // settings page.
                            permissionButton.setText(R.string.configurar_permissoes);
                            permissionButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // The user can only grant the permissions in the system's app settings
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The package: URI selects this app's detail page within the
                                    // system settings.
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(intent);
                                }
                            });
                        }
                        else
                        {
                            // At least one denied permission can still be requested in-app, so a
                            // dialog offers to ask again.
                            ConfirmDialogFragment dialogFragment =
                                    new ConfirmDialogFragment(
                                    getString(R.string.configurar_permissoes),
                                    getString(R.string.ativar_permissoes),
                                    getString(R.string.solicitar_permissoes),
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Requests again only what is still missing and sets
                                            // permissionRaised once more.
                                            checkPermissions(true);
                                        }
                                    },
                                    getString(R.string.cancelar),
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // On cancel the button is left as a manual retry that
                                            // runs the same request.
                                            permissionButton.setText(R.string.solicitar_permissoes);
                                            permissionButton.setOnClickListener(new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View v)
                                                {
                                                    checkPermissions(true);
                                                }
                                            });
                                        }
                                    });

                            // The dialog is shown through the fragment manager returned by getSupportFragmentManager().
                            dialogFragment.show(getSupportFragmentManager(), null);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Passes false so resuming never prompts; it only reflects the current grants, including
        // ones changed in system settings.
        if (checkPermissions(false))
        {
            setDashboardVisible(true);
        }
        else
        {
            setDashboardVisible(false);
        }

        // The reports button follows only relatorios and positivacao. With only abaCliReceber or
        // tabelaPreco enabled, those reports are unreachable from here.
        if (preferences.relatorios || preferences.positivacao)
        {
            reportsButton.setVisibility(View.VISIBLE);
        }
        else
        {
            reportsButton.setVisibility(View.GONE);
        }

        versionText.setText(onLibrary.getVersion());
        syncText.setText(onLibrary.formatDate(preferences.dataUltimaSinc,
                onLibrary.DateFormatTo.DateTime));

        // logoImage and vendorText are null-checked, so the code treats them as optional in the
        // layout.
        if (logoImage != null )
        {
            // A company logo found for the stored CNPJ wins; otherwise the bundled drawable is
            // used.
            final Drawable logo = onLibrary.getLogo(preferences.empresaCnpj);

            if (logo != null)
            {
                logoImage.setImageDrawable(logo);
            }
            else
            {
                logoImage.setImageResource(R.drawable.logo);
            }

            // Applied to either source.
            onLibrary.adjustImageView(logoImage);
        }

        if (vendorText != null)
        {

            if (!TextUtils.isEmpty(preferences.vendedorNome))
            {
                // Example: code 12 and name "ABC" display as "12 - ABC". An empty name hides the
                // line even when a code exists.
                vendorText.setText(String.format(
                        "%s - %s", preferences.vendedorCod,
                        preferences.vendedorNome));

                vendorText.setVisibility(View.VISIBLE);
            }
            else
            {
                vendorText.setVisibility(View.GONE);
            }
        }

        // A stored temporary order code means an order was left open. It is reloaded into the
        // Pedido singleton with its saved hash before its status is checked.
        if (preferences.hasPedidoCodTemp())
        {
            Pedido pedido = Pedido.getInstance(false);

            try
            {
                pedido.loadOrder(preferences.getPedidoCodTemp(), false);
                pedido.setHash(preferences.getPedidoTempMd5());
            }
            catch (Exception e)
            {
                // A load failure is only logged, and the status check below still runs on whatever
                // state the singleton holds.
                e.printStackTrace();
            }

            if (pedido.getStatus() == Pedido.PedidoStatus.NaoEnviado)
            {
                Intent detalhesPedidoIntent = new Intent(getBaseContext(),
                        PedidoDetalheActivity.class)
                        .putExtra("go_home", false)
                        .putExtra(Intent.EXTRA_TITLE, getString(R.string.pedido));
                // An order still NaoEnviado takes the user straight back to its detail screen.
                startIntent(detalhesPedidoIntent);

            }
            else
            {
                // Any other status clears the singleton.
                pedido.reset();
            }
        }
        else
        {
            // A pending update is installed only when no temporary order is outstanding.
            onLibrary.installPendingUpdate(this);
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState)
    {
        // Saved so that onCreate can tell a pending system request from a fresh start.
        outState.putBoolean("permission_raised", permissionRaised);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true only when all four permissions are granted. With request true it asks for just
     * the missing ones under code 1 and sets permissionRaised. Example: only SEND_SMS missing
     * gives a one-element request and returns false.
     */
    private boolean checkPermissions(boolean request)
    {
        int hasWriteExternalPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasFineLocationPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int hasReceiveSMSPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECEIVE_SMS);
        int hasSendSMSPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.SEND_SMS);

        final List<String> permissions = new ArrayList<>();

        if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED)
        {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (hasFineLocationPermission != PackageManager.PERMISSION_GRANTED)
        {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (hasReceiveSMSPermission != PackageManager.PERMISSION_GRANTED)
        {
            permissions.add(Manifest.permission.RECEIVE_SMS);
        }

        if (hasSendSMSPermission != PackageManager.PERMISSION_GRANTED)
        {
            permissions.add(Manifest.permission.SEND_SMS);
        }

        if (!permissions.isEmpty())
        {
            if (request)
            {
                permissionRaised = true;
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]),
                        1);
            }

            // Still false when a request was just sent; the grant arrives later through
            // onRequestPermissionsResult.
            return false;
        }

        return true;
    }

    /**
     * The dashboard and the permission view are always shown exclusively: exactly one is visible
     * after each call.
     */
    private void setDashboardVisible(final boolean visible)
    {
        if (visible)
        {
            dashboardMenu.setVisibility(View.VISIBLE);
            permissionView.setVisibility(View.GONE);
        }
        else
        {
            dashboardMenu.setVisibility(View.GONE);
            permissionView.setVisibility(View.VISIBLE);
        }
    }
}
