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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Parametros;
import br.com.jalbetro.onmobile.provider.Cliente;
import br.com.jalbetro.onmobile.provider.Cliente.ClienteCursor;
import br.com.jalbetro.onmobile.provider.ClienteEdicao;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.security.OnRetornoListener;
import br.com.jalbetro.onmobile.security.Restricao;
import br.com.jalbetro.onmobile.security.RestrictionChecker;
import br.com.jalbetro.onmobile.security.RestrictionManager;
import br.com.jalbetro.onmobile.ui.BaseActivity;
import br.com.jalbetro.onmobile.ui.phone.ClienteDetalheActivity;
import br.com.jalbetro.onmobile.ui.phone.PedidoDetalheActivity;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;
import br.com.jalbetro.onmobile.util.onLibrary;

/**
 * Adapter para Clientes usando CursorAdapter
 * 
 */
public class ClienteCursorAdapter extends CursorAdapter {

	private Context context;
	private Fragment fragment;
	private boolean novoPedido;
	private AppPreferences preferencias;
	private int corBloqueado;
	private int corDestaque;
	private int corProspect;

	private String termoBusca;

	public ClienteCursorAdapter(Context context, Fragment _fragment,
			boolean novoPedido) {
		// Starts with no cursor, so the list is empty until one is supplied.
		super(context, null);

		this.context = context;
		this.fragment = _fragment;
		this.novoPedido = novoPedido;
		this.preferencias = AppPreferences.getInstance();
		this.corBloqueado = context.getResources().getColor(R.color.red);
		this.corDestaque = context.getResources().getColor(R.color.blue);
		this.corProspect = context.getResources().getColor(R.color.royalblue);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ClienteCursor clienteCursor = (ClienteCursor) cursor;
		// The cursor is shared by all rows and moves as other rows bind. The row position is
		// captured so the handlers below can move back to this row before reading it.
		final int position = cursor.getPosition();
		
		// Only Bloqueado and Prospect change the colour. Every other status stays black.
		int color = Color.BLACK;

		TextView line1 = (TextView) view.findViewById(R.id.line1);
		TextView line2 = (TextView) view.findViewById(R.id.line2);
		TextView line3 = (TextView) view.findViewById(R.id.line3);
		ImageView imgStatus = (ImageView)view.findViewById(R.id.imgStatus);
		ImageButton btnExcluir = (ImageButton)view.findViewById(R.id.btnExcluir);
		
		switch (clienteCursor.getStatus()) {
			case Bloqueado:
				color = corBloqueado;
				break;
			case Prospect:
				color = corProspect;
				break;
			default:
				break;
		}
		
		line1.setTextColor(color);

		// positivação por ícones
		if (preferencias.positivacao) {
			// Made visible first because a recycled row may have been hidden by the SemPositivacao
			// case.
			imgStatus.setVisibility(View.VISIBLE);
			switch (clienteCursor.getPositivacaoTipo()) {
				case Positivado:
					imgStatus.setImageResource(R.drawable.ic_tick);
					break;
				case Negativado:
					imgStatus.setImageResource(R.drawable.ic_cross);
					break;
				case Ambos:
					imgStatus.setImageResource(R.drawable.ic_asterisk_orange);
					break;
				case SemPositivacao:
					imgStatus.setVisibility(View.INVISIBLE);
					break;
			}
		} else {
			// INVISIBLE keeps the icon's space in the layout, unlike GONE.
			imgStatus.setVisibility(View.INVISIBLE);
		}

		// If clienteFiltro is neither RazaoSocial nor NomeFantasia, both lines are set to null and
		// show empty.
		CharSequence cs1 = null, cs2 = null;

		// aplica destaque do termo de busca nas duas primeiras linhas
		if (preferencias.clienteFiltro == Parametros.ClienteFiltro.RazaoSocial) {
			cs1 = onLibrary.highlight(clienteCursor.getRazaoSocial(), termoBusca,
					corDestaque);
			// The second line is "codigo - the other name", so the search term is highlighted in
			// both names.
			cs2 = onLibrary.highlight(String.format("%s - %s",
					clienteCursor.getCodigo(), clienteCursor.getNomeFantasia()),
					termoBusca, corDestaque);
		} else if (preferencias.clienteFiltro == Parametros.ClienteFiltro.NomeFantasia) {
			cs1 = onLibrary.highlight(clienteCursor.getNomeFantasia(), termoBusca,
					corDestaque);
			cs2 = onLibrary.highlight(String.format("%s - %s",
					clienteCursor.getCodigo(), clienteCursor.getRazaoSocial()),
					termoBusca, corDestaque);
		}

		line1.setText(cs1);
		line2.setText(cs2);

		// montar linhas de contato, telefone, cidade e estado
		{
			String contato1 = clienteCursor.getContato1();
			String tel1 = clienteCursor.getTel1();
			String cidade = clienteCursor.getCidade();
			// Empty parts are skipped together with their separator, and uf is always last. For
			// example, no contact, tel "555" and cidade "X" give "555 - X - " followed by uf.
			String uf = clienteCursor.getUf().toString();

			line3.setText(((!TextUtils.isEmpty(contato1) ? contato1 + " - "
					: "") + (!TextUtils.isEmpty(tel1) ? tel1
					+ " - " : "")
					+ (!TextUtils.isEmpty(cidade) ? cidade
							+ " - " : "") + uf));
		}

		// evento de clique no item
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clienteCursor.moveToPosition(position);
				
				final String codigo = clienteCursor.getCodigo();
				final String obs = clienteCursor.getStatusDescricao();

				// With clienteExibirObs on and a non-empty status text, the text is shown as HTML
				// first. Details open only after OK.
				if (preferencias.clienteExibirObs && !TextUtils.isEmpty(obs)) {
					final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							openDetalhe(codigo);
						}
					};

					ConfirmDialogFragment cdf = new ConfirmDialogFragment(
							context.getString(R.string.status), 
							Html.fromHtml(obs), 
							context.getString(R.string.ok), 
							listener);

					cdf.show(fragment.getFragmentManager(), null);
				} else {
					openDetalhe(codigo);
				}
			}
		});

		// evento de clique longo no item
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				clienteCursor.moveToPosition(position);
				
				final String codigo = clienteCursor.getCodigo();
				final String obs = clienteCursor.getStatusDescricao();

				if (preferencias.clienteExibirObs && !TextUtils.isEmpty(obs)) {
					final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							novoPedido(codigo);
						}
					};

					ConfirmDialogFragment cdf = new ConfirmDialogFragment(
							context.getString(R.string.status), 
							Html.fromHtml(obs), 
							context.getString(R.string.ok), 
							listener);

					cdf.show(fragment.getFragmentManager(), null);
				} else {
					novoPedido(codigo);
				}

				// Returning true consumes the long click, so the normal click does not also fire.
				return true;
			}
		});
		
		// Only records whose getStatusRec is Prospect can be deleted. Others get GONE, which also
		// clears the button on a recycled row.
		if (clienteCursor.getStatusRec() == Cliente.Status.Prospect) {
			btnExcluir.setVisibility(View.VISIBLE);
			btnExcluir.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								// remover do banco de dados
								clienteCursor.moveToPosition(position);
								final ClienteEdicao ce = new ClienteEdicao();
								ce.setClienteCod(clienteCursor.getCodigo());
								ce.excluir();
								
								// Requerying refreshes the list without the deleted row. Any
								// failure is shown as a toast with the exception message.
								clienteCursor.requery();
								
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					};

					ConfirmDialogFragment cdf = new ConfirmDialogFragment(
							context.getString(R.string.confirma),
							context.getString(R.string.deseja_excluir_cliente),
							context.getString(R.string.sim),
							listener,
							context.getString(R.string.nao),
							null,
							preferencias.duplaConfirmacao);

					cdf.show(fragment.getFragmentManager(), null);
				}
			});
		} else {
			btnExcluir.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.list_item_cliente, parent,
				false);
	}

	/**
	 * Abre a tela de detalhes de acordo com o registro selecionado
	 * 
	 * @param clienteCod
	 *            Código do cliente selecionado
	 */
	private void openDetalhe(String clienteCod) {
		// The adapter's context must be a BaseActivity, because the cast below throws otherwise.
		Intent i = new Intent(context, ClienteDetalheActivity.class);
		i.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.cliente));
		i.putExtra("clienteCod", clienteCod);
		i.putExtra("novoPedido", novoPedido);

		((BaseActivity) context).startIntent(i);
	}

	/**
	 * Inicia um novo pedido usando o cliente informado. Este método dispara o
	 * processo de aprovação baseado nas regras de restrição.
	 * 
	 * @param clienteCod
	 *            Código do cliente selecionado
	 */
	private void novoPedido(final String clienteCod) {

		// iniciar o processo de aprovação
		RestrictionChecker rc = RestrictionChecker.getInstance();

		// This is a two-stage approval. The general check runs first, then the client's own
		// restrictions go through RestrictionManager. The order starts only when both return
		// OperacaoLiberada, and any other result does nothing.
		rc.setListener(new OnRetornoListener() {

			@Override
			public void onResult(Retorno retorno, Restricao restricao) {
				if (retorno == Retorno.OperacaoLiberada) {

					// verificar as restrições do cliente selecionado para
					// determinar se será necessária aprovação
					Cliente c = new Cliente();
					ClienteCursor cur = c.findByCodigo(clienteCod);
					Restricao r = c.checkRestricoes(cur);
					// The cursor is closed as soon as the restrictions are read.
					cur.close();

					// submeter a restrição do cliente ao fluxo de aprovação
					RestrictionManager rm = RestrictionManager.getInstance();
					rm.setRestriction(r);

					rm.setListener(new OnRetornoListener() {

						@Override
						public void onResult(Retorno retorno,
								Restricao restricao) {
							if (retorno == Retorno.OperacaoLiberada) {
								try {
									// iniciar um novo pedido
									Pedido.getCurrent().newOrder(clienteCod, false);

									// abrir tela do pedido
									Intent i = new Intent(context, PedidoDetalheActivity.class);
									i.putExtra("go_home", false);
									i.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.novo_pedido));

									((BaseActivity) context).startIntent(i);

								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(context, context.getString(R.string.falha_ao_carregar_pedido), Toast.LENGTH_SHORT).show();
								}
							}
						}
					});

					// fazer a verificação de acesso
					rm.verifyAccess();
				}
			}
		});

		// The listener is set before verifyRestrictions is called.
		rc.setActive(novoPedido);
		rc.verifyRestrictions();
	}

	/**
	 * The new term applies only to rows bound after this call.
	 */
	public void setTermoBusca(String termoBusca) {
		this.termoBusca = termoBusca;
	}
}
