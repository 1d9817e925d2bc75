/*
 * Shows a pending restriction to the user and reports the outcome through RestrictionManager's
 * listener. Alert and cancellation codes get a translucent activity with a modal dialog whose OK
 * button resolves them. Other codes show a layout with a generated procedure code and a field for
 * the release code, which ReleaseCodeGenerator checks. Each path through confirmProcedure or
 * cancelProcedure that finishes the activity first clears the manager's stored restriction and
 * notifies with OperacaoLiberada or OperacaoBloqueada.
 */
package br.com.jalbetro.onmobile.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.security.OnRetornoListener.Retorno;
import br.com.jalbetro.onmobile.security.Restricao.CodigoRestricao;

public class ProcedimentoActivity extends Activity {

	private Restricao restriction;
	/**
	 * Shared singleton, also handed back across configuration changes so the displayed code is not
	 * regenerated.
	 */
	private ReleaseCodeGenerator codeManager;
	private RestrictionManager restrictionManager;
	/**
	 * Whichever dialog was last created, kept so onPause can dismiss it.
	 */
	private AlertDialog dialog;
	
	/**
	 * Set only for codes that use the layout; it stays null for alert and cancellation codes.
	 */
	private ViewHolder viewHolder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		restrictionManager = RestrictionManager.getInstance();
		
		// Captura a restrição imposta
		restriction = restrictionManager.getRestriction();

		// With no stored restriction, the activity falls back to a cancellation message, which
		// ends in OperacaoBloqueada.
		if (restriction == null) {
			restriction = new Restricao();
			restriction.code = CodigoRestricao.ProcedimentoCancelado;
			restriction.message = getString(R.string.procedimento_cancelado);
		}
		
		// Executa a primeira inicialização
		if ((codeManager = (ReleaseCodeGenerator)getLastNonConfigurationInstance()) == null) {
			
			// Reached only on a fresh start. After a configuration change, the retained generator
			// comes back from onRetainNonConfigurationInstance, and skipping setRestriction keeps
			// the code already shown, since each call generates a new random code.
			codeManager = ReleaseCodeGenerator.getInstance();
			codeManager.setRestriction(restriction.code, restriction.detail);
			
		}

		// As operações de "Mensagem de alerta" e "Validação cancelada" não possuem um layout específico 
		CodigoRestricao codigo = restriction.code;

		// setTheme is called here, ahead of super.onCreate, so the translucent theme applies
		// before the window is built.
		if (codigo == CodigoRestricao.MensagemAlerta || codigo == CodigoRestricao.ProcedimentoCancelado) {
			
			// Seta o tema transparente para esta atividade
			super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
			
		}
		// As demais operações precisam de um layout padrão
		else {

			this.setContentView(R.layout.activity_codigo_procedimento);

			// Recupera a referência dos demais elementos do layout
			viewHolder = new ViewHolder();
			
			viewHolder.messageLayout = (LinearLayout)findViewById(R.id.viewMensagem);
			viewHolder.messageText = (TextView)findViewById(R.id.txtMensagemProcedimento);
			viewHolder.procedureCodeText = (TextView)findViewById(R.id.txtCodigoProcedimento);
			viewHolder.releaseCodeInput = (EditText)findViewById(R.id.edtCodigoLiberacao);
			viewHolder.saveButton = (Button)findViewById(R.id.btnSalvar);
			viewHolder.saveButton.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmProcedure();
				}
				
			});
			
			viewHolder.cancelButton = (Button)findViewById(R.id.btnCancelar);
			viewHolder.cancelButton.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					cancelProcedure();
				}
				
			});

		}

		super.onCreate(savedInstanceState);
		
		// Ajusta as dimensões padrão da janela
		getWindow().setLayout(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		
	}
	
	@Override
	protected void onPause() {
		
		// Dismissing here keeps the dialog from outliving the window; onResume builds a new one
		// when needed.
		if (dialog != null)
			dialog.dismiss();
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Inicializa os dados dos componentes
		CodigoRestricao codigo = restriction.code;
		
		// Usa o tema transparente e uma DialogBox para exibir as mensagens
		if (codigo == CodigoRestricao.MensagemAlerta || codigo == CodigoRestricao.ProcedimentoCancelado) {
			
			// Built anew on every resume. Cancelable is off, so only the OK button can resolve the
			// restriction.
			dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog)).create();
			
			dialog.setTitle(R.string.atencao);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(restriction.message);
			dialog.setButton( getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					confirmProcedure();
				}

			});
			
			dialog.show();
			
		}
		// Usa os recursos padrões
		else {
			
			// An empty message hides the whole message area.
			if (!TextUtils.isEmpty(restriction.message))
				viewHolder.messageText.setText(restriction.message);
			else
				viewHolder.messageLayout.setVisibility(View.GONE);
			
			viewHolder.saveButton.setText(R.string.confirmar);
			// Shows the spaced code, for example "11 23 45 67".
			viewHolder.procedureCodeText.setText(codeManager.getFormattedCode());
		
		}

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Retains the generator so a recreated activity shows the same code and accepts the same
		// release code.
		return codeManager;
	}
	
	private void cancelProcedure() {
		
		// The stored restriction is cleared before the listener runs; the listener still receives
		// this activity's copy.
		restrictionManager.setRestriction(null);
		restrictionManager.notifyListener(Retorno.OperacaoBloqueada, restriction);
		
		finish();
		
	}
	
	private void confirmProcedure() {

		CodigoRestricao codigo = restriction.code;
		
		// Alertas
		if (codigo == CodigoRestricao.MensagemAlerta) {
			
			restrictionManager.setRestriction(null);
			restrictionManager.notifyListener(Retorno.OperacaoLiberada, restriction);
			
			finish();
			
		}
		// Cancelamento
		else if (codigo == CodigoRestricao.ProcedimentoCancelado) {
			
			restrictionManager.setRestriction(null);
			restrictionManager.notifyListener(Retorno.OperacaoBloqueada, restriction);
			
			finish();

		}
		// Validação
		else {
			
			// The typed text goes straight to the generator. A wrong code clears the field and
			// shows an error dialog but keeps the activity open for another try.
			codeManager.setInputCode( viewHolder.releaseCodeInput.getText().toString() );
			
			
			if (codeManager.isValid()) {
				
				restrictionManager.setRestriction(null);
				restrictionManager.notifyListener(Retorno.OperacaoLiberada, restriction);
				
				finish();
				
			} else {

				viewHolder.releaseCodeInput.setText("");
				
				dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog)).create();
				
				dialog.setCanceledOnTouchOutside(true);
				dialog.setTitle(R.string.codigo_procedimento);
				dialog.setMessage( getString(R.string.codigo_liberacao_nao_aceito) );
				dialog.setButton( getString(R.string.ok), new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismisses through the field, which holds this same dialog.
						ProcedimentoActivity.this.dialog.dismiss();
					}
	
				});
				
				dialog.show();
				
			}
		
		}
		
	}
	
	private static class ViewHolder {
		
		public LinearLayout messageLayout;
		public TextView messageText, procedureCodeText;
		public EditText releaseCodeInput;

		public Button saveButton, cancelButton;
		
	}
	
}
