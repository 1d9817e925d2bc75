/*
 * Lets the user pick a paired Bluetooth device and prints a list of boleto files on it, one after
 * another. onCreate reads the list from the "filesToPrint" argument, creates the
 * BluetoothFileSender and makes sure Bluetooth is on; this may pass through the system enable
 * request and onActivityResult before the paired devices fill the list. Tapping a device resets
 * the index to the first boleto and asks for confirmation, and each confirmed boleto runs an
 * ImpressaoTask. On a Ready status the task advances boletoIndex and asks about the next boleto;
 * after the last one the activity finishes.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import br.com.jalbetro.blueprint.BluetoothFileSender;
import br.com.jalbetro.blueprint.StatusListener;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.NFeBoleto;
import br.com.jalbetro.onmobile.provider.NFeBoletoList;
import br.com.jalbetro.onmobile.util.SerializableHolder;

import java.io.File;
import java.util.List;

public class SelecionarImpressoraFragment extends ListFragment {
    private BluetoothFileSender printer;
    /**
     * Paired devices in the same order as deviceAdapter's rows, so a list position maps directly
     * to a device.
     */
    private List<BluetoothDevice> devices;
    /**
     * Position of the boleto being printed; shared by printBoleto, the background task and its
     * progress callback.
     */
    private int boletoIndex;
    private NFeBoletoList boletos;
    private ArrayAdapter<String> deviceAdapter;

    /**
     * Device chosen in the list; every boleto in the run is sent to it.
     */
    private BluetoothDevice selectedDevice;

    /**
     * If Bluetooth is present but off, asks the system to enable it with request code 1, which
     * onActivityResult checks for; if it is already on, fills the list directly. With no Bluetooth
     * adapter, only a toast is shown.
     */
    private void ensureBluetoothEnabled() {
        if (printer.isAvailable()) {
            if (!printer.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 1);
            } else {
                refreshDeviceList();
            }
        } else {
            Toast.makeText(getActivity(), R.string.dispositivo_bluetooth_ausente, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces all rows with one "name\naddress" entry per paired device; falls back to the enable
     * request when Bluetooth is off.
     */
    private void refreshDeviceList() {
        if (printer.isAvailable()) {
            if (printer.isEnabled()) {
                this.devices = printer.getPairedDevices();
                deviceAdapter.clear();
                for (BluetoothDevice device : devices) {
                    deviceAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            } else {
                ensureBluetoothEnabled();
            }
        } else {
            Toast.makeText(getActivity(), R.string.dispositivo_bluetooth_ausente, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks before each boleto so the user can get the printer ready; only "sim" starts the send,
     * and "nao" stops the run at the current boleto.
     */
    private void printBoleto() {
        final NFeBoleto boleto = boletos.get(boletoIndex);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Dialog));
        builder.setTitle(R.string.prepare_impressora);
        builder.setMessage(getString(R.string.documento_sera_impresso, boleto.getDocumento()));
        builder.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new ImpressaoTask().execute();
            }
        });
        builder.setNegativeButton(R.string.nao, null);
        builder.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_selecionar_impressora, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_atualizar) {
            refreshDeviceList();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The list arrives wrapped in a SerializableHolder under the "filesToPrint" key.
            SerializableHolder holder = (SerializableHolder) args.getSerializable("filesToPrint");
            boletos = (NFeBoletoList) holder.getContent();
        }

        printer = new BluetoothFileSender();

        deviceAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        setListAdapter(deviceAdapter);

        ensureBluetoothEnabled();
        setHasOptionsMenu(true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Every tap restarts the run from the first boleto on the chosen device.
        selectedDevice = this.devices.get(position);
        this.boletoIndex = 0;
        printBoleto();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes only when the enable request (code 1) succeeded; a refused request leaves the
        // list unchanged.
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
            refreshDeviceList();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.selecionar_impressora_menu_items, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sends one boleto in the background and passes the sender's Status values to the UI thread.
     */
    private class ImpressaoTask extends AsyncTask<Void, br.com.jalbetro.blueprint.Status, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.conectando));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            NFeBoleto boleto = boletos.get(boletoIndex);
            // The listener is called during sendFile on the background thread; publishProgress
            // hands each status to onProgressUpdate on the main thread.
            printer.setListener(new StatusListener() {
                @Override
                public void onStatus(br.com.jalbetro.blueprint.Status status) {
                    publishProgress(status);
                }
            });
            // The path is diretorio and arquivo joined with no separator added, so diretorio must
            // end with one.
            printer.sendFile(selectedDevice, new File(boleto.getDiretorio() + boleto.getArquivo()));
            return null;
        }

        @Override
        protected void onProgressUpdate(br.com.jalbetro.blueprint.Status... values) {
            br.com.jalbetro.blueprint.Status status = values[0];

            switch (status) {
                // Failure statuses only show a toast; the index does not advance, so the run stops
                // there.
                case NoBluetooth:
                    Toast.makeText(getActivity(), R.string.dispositivo_bluetooth_ausente, Toast.LENGTH_LONG).show();
                    break;

                case FileNotFound:
                    Toast.makeText(getActivity(), R.string.arquivo_nao_existente, Toast.LENGTH_LONG).show();
                    break;

                case Error:
                    Toast.makeText(getActivity(), R.string.verifique_impressora, Toast.LENGTH_LONG).show();
                    break;

                case Connecting:
                    progressDialog.setMessage(getString(R.string.conectando));
                    break;

                case Connected:
                    progressDialog.setMessage(getString(R.string.conectado));
                    break;

                case Sending:
                    progressDialog.setMessage(getString(R.string.enviando));
                    break;

                // Ready moves on to the next boleto. With three boletos, Ready at index 0 sets it
                // to 1 and shows the confirmation again; Ready at index 2 shows the final toast
                // and finishes the activity.
                case Ready:
                    progressDialog.setMessage(getString(R.string.impressao_finalizada));

                    if (boletoIndex < boletos.size() - 1) {
                        boletoIndex++;

                        printBoleto();
                    } else {
                        Toast.makeText(getActivity(), R.string.impressao_finalizada, Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                    break;
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed once doInBackground returns, whatever the last status was.
            progressDialog.dismiss();
        }
    }
}
