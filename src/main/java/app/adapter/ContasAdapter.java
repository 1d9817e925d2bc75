/*
 * Binds rows of an accounts cursor to list rows, picking the client name by the configured filter
 * and colouring the account number red for overdue entries. When built with long press enabled,
 * rows show the client name, and a long press looks up that row's client by code. It then either
 * shows the client's status text in a dialog whose OK opens the client detail screen, or opens
 * that screen directly. The constructor passes a null cursor, so the adapter shows no rows until a
 * cursor is given to it.
 */
package app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.provider.Cliente;
import br.com.jalbetro.onmobile.provider.Contas;
import br.com.jalbetro.onmobile.ui.phone.ClienteDetalheActivity;
import br.com.jalbetro.onmobile.ui.BaseActivity;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;

public class ContasAdapter extends CursorAdapter {

	private Context context;
	/**
	 * Fixed for the adapter's lifetime; it decides both whether the client name is shown and
	 * whether rows react to a long press.
	 */
	private boolean longPressEnabled;
	private Fragment fragment;
	private AppPreferences prefs;

	public ContasAdapter(Context context, Fragment fragment, boolean longPressEnabled) {
		super(context, null);
		this.context = context;
		this.fragment = fragment;
		prefs = AppPreferences.getInstance();
		this.longPressEnabled = longPressEnabled;
	}

	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		// The cursor passed in must be a Contas.ContasCursor, or this cast throws
		// ClassCastException.
		final Contas.ContasCursor contas = (Contas.ContasCursor) cursor;

		// Captured now because the shared cursor will have moved to other rows by the time a long
		// press fires.
		final int clickPosition = cursor.getPosition();
		String descricao = null;
		// For any filter value other than these two, descricao stays null.
		if (prefs.clienteFiltro == Parametros.ClienteFiltro.RazaoSocial) {
			descricao = contas.getRazaoSocial();
		} else if (prefs.clienteFiltro == Parametros.ClienteFiltro.NomeFantasia) {
			descricao = contas.getNomeFantasia();
		}
		final String num = contas.getNumero();
		String tipo = contas.getTipo();
		String nfNum = contas.getNfNum();
		String emissao = contas.getDataEmissao();
		String vencto = contas.getDataVencimento();
		String pgto = contas.getDataPagamento();
		String vr = contas.getValor();
		String vrPago = contas.getValorPago();
		String vctoDia = contas.getDiasVencto();
		String obs = contas.getObservacao();
		Contas.Status status = contas.getStatus();

		final TextView resDescricao = (TextView) convertView.findViewById(R.id.txtDescricao);
		TextView resNum = (TextView) convertView.findViewById(R.id.txtCRNum);
		TextView resTipo = (TextView) convertView.findViewById(R.id.txtCRTipo);
		TextView resNfNum = (TextView) convertView.findViewById(R.id.txtNFNum);
		TextView resEmissao = (TextView) convertView.findViewById(R.id.txtCREmissao);
		TextView resVencto = (TextView) convertView.findViewById(R.id.txtCRVencto);
		TextView resPgto = (TextView) convertView.findViewById(R.id.txtCRPgto);
		TextView resVr = (TextView) convertView.findViewById(R.id.txtCRVr);
		TextView resVrPago = (TextView) convertView.findViewById(R.id.txtCRVrPago);
		TextView resVctoDia = (TextView) convertView.findViewById(R.id.txtCRDiasVecto);
		TextView resObsLabel = (TextView) convertView.findViewById(R.id.lblCRObs);
		TextView resObs = (TextView) convertView.findViewById(R.id.txtCRObs);

		// Set on every bind so a recycled row does not keep the red colour of a previous overdue
		// entry.
		resNum.setTextColor(status == Contas.Status.Vencidas ? Color.RED : Color.BLACK);

		if (longPressEnabled) {
			resDescricao.setText(descricao);
		} else {
			resDescricao.setVisibility(View.GONE);
		}
		resNum.setText(num);
		resTipo.setText(tipo);
		resNfNum.setText(nfNum);
		resEmissao.setText(emissao);
		resVencto.setText(vencto);
		resPgto.setText(pgto);
		resVr.setText(vr);
		resVrPago.setText(vrPago);
		resVctoDia.setText(vctoDia);
		// Label and text are hidden or shown together, both ways on each bind, because row views
		// are recycled.
		if (TextUtils.isEmpty(obs)) {
			resObsLabel.setVisibility(View.GONE);
			resObs.setVisibility(View.GONE);
		} else {
			resObsLabel.setVisibility(View.VISIBLE);
			resObs.setVisibility(View.VISIBLE);
			resObs.setText(obs);
		}
		if (longPressEnabled) {
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Moves the shared cursor back to this row before reading its client code.
					contas.moveToPosition(clickPosition);
					final String codigoCliente = contas.getClienteCod();
					Cliente.ClienteCursor c = new Cliente().findByCodigo(codigoCliente);
					if (c.moveToFirst()) {
						final String descObservacao = c.getStatusDescricao();
						if (prefs.clienteExibirObs && !TextUtils.isEmpty(descObservacao)) { //Mostra a Observação somente se estiver configurado para fazer e a observação possuir um conteudo
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									openClienteDetail(codigoCliente);
								}
							};
							// The status text is rendered as HTML, and pressing OK opens the
							// client detail.
							ConfirmDialogFragment dialog = new ConfirmDialogFragment(ContasAdapter.this.context.getString(R.string.status), Html.fromHtml(descObservacao), ContasAdapter.this.context.getString(R.string.ok), listener);
							dialog.show(fragment.getFragmentManager(),null);
						} else {
							openClienteDetail(codigoCliente);
						}
					}
					// Closed whether or not the client was found; if no client row matches, the
					// long press does nothing else.
					c.close();
					return true;
				}
			});
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.list_item_contas, parent, false);
	}

	/**
	 * Opens the client detail screen for the given code on its accounts tab. The context must be a
	 * BaseActivity, since the cast below throws ClassCastException otherwise.
	 */
	private void openClienteDetail(String codigoCliente) {
		Intent intent = new Intent(context, ClienteDetalheActivity.class);
		intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.cliente));
		intent.putExtra("clienteCod", codigoCliente);
		intent.putExtra("novoPedido", true);
		intent.putExtra("tabSelecionada", "cliente_contas");
		((BaseActivity) context).startIntent(intent);
	}

}
