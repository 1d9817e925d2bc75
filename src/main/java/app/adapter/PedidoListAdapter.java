/*
 * Binds order rows from a PedidoCursor into list_item_pedido views and wires their actions.
 * bindView reads the row's fields, builds the header and total texts and sets icon visibility by
 * status. A tap loads the order into the shared Pedido.getCurrent() object and opens the detail
 * screen, and a long press opens the customer, sometimes after a status dialog. The single button
 * either deletes an unsent order after confirmation or, for other statuses, opens printing when a
 * matching NFe file exists. Each listener keeps its row position and moves the cursor back to it
 * before reading, because CursorAdapter binds all rows from one cursor.
 */
package app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.provider.Cliente;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.Pedido.PedidoCursor;
import br.com.jalbetro.onmobile.provider.Pedido.PedidoStatus;
import br.com.jalbetro.onmobile.ui.BaseActivity;
import br.com.jalbetro.onmobile.ui.phone.ClienteDetalheActivity;
import br.com.jalbetro.onmobile.ui.phone.ImprimirActivity;
import br.com.jalbetro.onmobile.ui.phone.PedidoDetalheActivity;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;
import br.com.jalbetro.onmobile.util.onLibrary;
import br.com.jalbetro.onmobile.util.onLibrary.DateFormatTo;

import java.io.File;
import java.io.FilenameFilter;

public class PedidoListAdapter extends CursorAdapter {

	private AppPreferences prefs;
	private Context context;
	private Fragment fragment;
	/**
	 * One shared order object; the click and delete handlers both call loadOrder on this same
	 * instance.
	 */
	private Pedido pedido;
	/**
	 * When true, rows get no long-press action for opening the customer.
	 */
	private boolean filteredByClient;

	public PedidoListAdapter(Context context, Fragment fragment, boolean filteredByClient) {
		// Starts without a cursor, so no rows appear until one is set.
		super(context, null);
		this.context = context;
		this.fragment = fragment;
		this.filteredByClient = filteredByClient;
		prefs = AppPreferences.getInstance();
		pedido = Pedido.getCurrent();
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		final PedidoCursor pedidoCursor = (PedidoCursor) cursor;
		// Kept for listeners that fire later, when the shared cursor may have been moved to
		// another row.
		final int position = cursor.getPosition();
		String codigo = pedidoCursor.getOrderNumber();
		final String data = onLibrary.formatDate(pedidoCursor.getCreationDate(), DateFormatTo.Date);
		String envio = pedidoCursor.getSentDateText();
		final String operacao = pedidoCursor.getOperationDescription();
		final String condicao = pedidoCursor.getConditionDescription();
		PedidoStatus status = pedidoCursor.getStatus();
		// The return value is added on a second line only when it is greater than the pay value:
		// pay 100 with return 120 gives two lines, return 80 gives one.
		final String vrTotal = 
				onLibrary.formatFloat(pedidoCursor.getPayValue()) +
				(pedidoCursor.getPayValueReturn() > pedidoCursor.getPayValue() ? "\n"
						+ onLibrary.formatFloat(pedidoCursor.getPayValueReturn()) : "");

		final TextView txtCodigoDataEnvio = (TextView) view.findViewById(R.id.txtCodigoDataEnvio);
		final TextView txtCliente = (TextView) view.findViewById(R.id.txtCliente);
		TextView txtOperacao = (TextView) view.findViewById(R.id.txtOperacao);
		TextView txtCondicao = (TextView) view.findViewById(R.id.txtCondicao);
		TextView txtVrTotal = (TextView) view.findViewById(R.id.txtVrTotal);
		ImageView imgSinc = (ImageView) view.findViewById(R.id.imgSinc);
		ImageView imgStatus = (ImageView) view.findViewById(R.id.imgStatus);
		ImageView imgSemaforo = (ImageView) view.findViewById(R.id.imgSemaforo);
		ImageButton btnExcluir = (ImageButton) view.findViewById(R.id.btnExcluir);

		// The sent date is appended for every status except NaoEnviado, giving "codigo - data -
		// envio" for a sent order.
		final String codigoDataEnvio = String.format("%s - %s", codigo, data) +
				(status != PedidoStatus.NaoEnviado ? " - " + envio : "");
		txtCodigoDataEnvio.setText(codigoDataEnvio);
		// The clienteFiltro preference chooses between the company name (RazaoSocial) and the
		// trade name.
		final String cliente = prefs.clienteFiltro == Parametros.ClienteFiltro.RazaoSocial ? 
				pedidoCursor.getCustomerCompanyName() : pedidoCursor.getCustomerTradeName();
		txtCliente.setText(cliente);
		txtOperacao.setText(operacao);
		txtCondicao.setText(condicao);
		txtVrTotal.setText(vrTotal);

		// Reset first because recycled views keep the visibility and icon from the row they showed
		// before; the print branch below swaps the button image.
		imgSinc.setVisibility(View.GONE);
		imgStatus.setVisibility(View.GONE);
		btnExcluir.setVisibility(View.GONE);
		btnExcluir.setImageResource(R.drawable.ic_item_delete);

		// Status shows both icons, Enviado only the sync icon, NaoEnviado the delete button; any
		// status not listed leaves all three hidden.
		switch (status) {
		case Status:
			imgSinc.setVisibility(View.VISIBLE);
			imgStatus.setVisibility(View.VISIBLE);
			break;
		case Enviado:
			imgSinc.setVisibility(View.VISIBLE);
			break;
		case NaoEnviado:
			btnExcluir.setVisibility(View.VISIBLE);
			break;
		}

		imgSemaforo.setVisibility(pedidoCursor.isUsaMarkup() ? View.VISIBLE : View.GONE);

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					pedidoCursor.moveToPosition(position);
					// loadOrder may throw; the catch below shows a toast instead of opening
					// the screen.
					pedido.loadOrder(pedidoCursor.getOrderNumber());
					Intent intent = new Intent(PedidoListAdapter.this.context, PedidoDetalheActivity.class);
					// Unsent orders open with the edit title and go_home set to false; every other
					// status gets only the view title.
					if (pedido.getStatus() == PedidoStatus.NaoEnviado) {
						intent.putExtra("go_home", false);
						intent.putExtra(Intent.EXTRA_TITLE, PedidoListAdapter.this.context
								.getString(R.string.editar_pedido));
					} else {
						intent.putExtra(Intent.EXTRA_TITLE, PedidoListAdapter.this.context
								.getString(R.string.visualizar_pedido));
					}
					((BaseActivity) PedidoListAdapter.this.context)
							.startIntent(intent);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(PedidoListAdapter.this.context,
							PedidoListAdapter.this.context.getString(R.string.falha_ao_carregar_pedido),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// The customer long press is attached only when the list is not filtered to one client.
		if (!filteredByClient)
			view.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					pedidoCursor.moveToPosition(position);
					final String clienteCod = pedidoCursor.getCustomerCode();
					// The customer is looked up only to read its status text, and its cursor is
					// closed right after.
					Cliente.ClienteCursor clienteCursor = new Cliente()
						.findByCodigo(clienteCod);
					String statusDescricao = clienteCursor.getStatusDescricao();
					clienteCursor.close();
					// The dialog appears only when clienteExibirObs is set and the status text is
					// not empty; the text is rendered as HTML and OK continues to the customer
					// screen. Otherwise the screen opens at once.
					if (prefs.clienteExibirObs && !TextUtils.isEmpty(statusDescricao)) {
						DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								openClienteDetalhe(clienteCod);
							}
						};
						new ConfirmDialogFragment(PedidoListAdapter.this.context.getString(R.string.status),
								Html.fromHtml(statusDescricao),
								PedidoListAdapter.this.context.getString(R.string.ok),
								yesListener).show(fragment.getFragmentManager(), null);
					} else openClienteDetalhe(clienteCod);
					// Returning true consumes the long press, so no click is performed after it.
					return true;
				}
			});

		// Only unsent orders get the delete action; other statuses may reuse the same button for
		// printing.
		if (status == PedidoStatus.NaoEnviado)
			btnExcluir.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// The order is reloaded from the tapped row before delete, then
								// the requery refreshes the list; any failure shows the exception
								// message as a toast.
								pedidoCursor.moveToPosition(position);
								pedido.loadOrder(pedidoCursor.getOrderNumber());
								pedido.delete();
								pedidoCursor.requery();
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(PedidoListAdapter.this.context,
										e.getMessage(),
										Toast.LENGTH_SHORT).show();
							}
						}
					};

					// The no button has a null listener and only closes the dialog.
					new ConfirmDialogFragment(
							PedidoListAdapter.this.context.getString(R.string.confirma),
							PedidoListAdapter.this.context.getString(R.string.deseja_excluir_pedido),
							PedidoListAdapter.this.context.getString(R.string.sim),
							yesListener,
							PedidoListAdapter.this.context.getString(R.string.nao),
							null,
							prefs.duplaConfirmacao)
					.show(fragment.getFragmentManager(), null);
				}
			});
		else {
			// Offer printing when an NFe file for this order exists
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// A file matches when its name starts with the seller code run through padLeft
					// with 14 and '0', followed by this row's order number.
					return filename.startsWith(onLibrary.padLeft(prefs.vendedorCod, 14, '0')
							+ pedidoCursor.getOrderNumber());
				}
			};
			File nfeDir = new File(prefs.nfeDir);
			// File.list returns null when the path is not a directory or cannot be read, hence the
			// null check; with no match the button stays hidden.
			String[] nfeFiles = nfeDir.list(filter);
			if (nfeFiles != null && nfeFiles.length > 0) {
				// The same button is shown with the printer icon instead of the delete icon.
				btnExcluir.setImageResource(R.drawable.ic_impressora);
				btnExcluir.setVisibility(View.VISIBLE);
				btnExcluir.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						pedidoCursor.moveToPosition(position);
						Intent intent = new Intent(PedidoListAdapter.this.context, ImprimirActivity.class);
						intent.putExtra(Intent.EXTRA_TITLE, PedidoListAdapter.this.context.getString(R.string.imprimir));
						// The print screen receives the texts already formatted for this row and,
						// as codNFe, the same prefix the file filter matched.
						intent.putExtra("codigoDataEnvio", codigoDataEnvio);
						intent.putExtra("cliente", cliente);
						intent.putExtra("operacao", operacao);
						intent.putExtra("condicao", condicao);
						intent.putExtra("vrTotal", vrTotal);
						intent.putExtra("codNFe", onLibrary.padLeft(prefs.vendedorCod, 14, '0')
								+ pedidoCursor.getOrderNumber());
						((BaseActivity) PedidoListAdapter.this.context).startIntent(intent);
					}
				});
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// attachToRoot is false because the list view adds the returned row itself.
		return inflater.inflate(R.layout.list_item_pedido, parent, false);
	}

	/**
	 * Opens the customer screen for the code with novoPedido set to true; the context must be a
	 * BaseActivity for the cast to work.
	 */
	private void openClienteDetalhe(String clienteCod) {
		Intent intent = new Intent(context, ClienteDetalheActivity.class);
		intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.cliente));
		intent.putExtra("clienteCod", clienteCod);
		intent.putExtra("novoPedido", true);
		((BaseActivity) context).startIntent(intent);
	}

}
