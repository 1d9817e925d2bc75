/*
 * Runs a data synchronization and shows its progress in a compact status panel and a detailed log
 * panel, which the menu toggles. The first resume, or the sync menu item, asks ConnectionManager
 * to bring up a connection. Its listener updates the panels and, on Connected, runs a SyncTask.
 * The task drives SyncManager off the main thread and turns its callbacks into status-code and
 * text pairs published as progress. handleStatus applies each pair to the views and the syncing
 * flag, and releases the connection when the run ends.
 */
package br.com.jalbetro.onmobile.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.io.ConnectionListener;
import br.com.jalbetro.onmobile.io.ConnectionManager;
import br.com.jalbetro.onmobile.io.SyncManager;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.ui.widget.MessageListener;
import br.com.jalbetro.onmobile.ui.widget.ProgressListener;
import br.com.jalbetro.onmobile.util.onLibrary;

import java.util.ArrayList;

public class SincronizarFragment extends Fragment {

	/**
	 * Status codes travel through AsyncTask progress as their string values, and fromValue maps
	 * them back; a string that matches no code gives null.
	 */
	private static enum Status {
		Mensagem("MENSAGEM"),
		MensagemStatus("MENSAGEM_STATUS"),
		Progresso("PROGRESSO"),
		Alerta("ALERTA"),
		Sucesso("SUCESSO"), 
		Falha("FALHA"),
		Sincronizando("SINCRONIZANDO");
		
		private String value;

		Status(String val) {
			this.value = val;
		}
		
		public static Status fromValue(String value) {
			for (Status s : Status.values()) {
				if (s.toString().equals(value)) {
					return s;
				}
			}
			return null;
		}
		
		public String toString() {			
			return this.value;
		}
	}
	
	/**
	 * Declared static, so it holds no hidden reference to the fragment. The fragment is passed in,
	 * and every update goes through publishStatus, which skips it when that reference is null.
	 */
	private static class SyncTask extends AsyncTask<Void, String, Void> {
		private SincronizarFragment fragment = null;
		private SyncManager engine = null;
		private boolean succeeded = false;
		

		public SyncTask(SincronizarFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the main thread, so it can call handleStatus directly before
			// the background work starts.
			this.publishStatus(SincronizarFragment.Status.Sincronizando.toString());
		}

		private void publishStatus(String... values) {
			if (fragment != null) {
				fragment.handleStatus(values);
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Each update is a pair: the status code first and its text second, which handleStatus
			// reads as values[0] and values[1].
			this.publishStatus(values);
		}

		@Override
		protected Void doInBackground(Void... params) {	
			this.engine = new SyncManager();
			// The listeners only call publishProgress, so the views are changed on the main thread
			// through onProgressUpdate. Only logMsg is forwarded; msg is not used.
			this.engine.setAlertListener(new MessageListener() {					
				@Override
				public void onMessage(String msg, String logMsg) {
					SyncTask.this.publishProgress(SincronizarFragment.Status.Alerta.toString(), logMsg);											
				}
			});
			
			this.engine.setOmbListener(new MessageListener() {					
				@Override
				public void onMessage(String msg, String logMsg) {
					SyncTask.this.publishProgress(SincronizarFragment.Status.Mensagem.toString(), logMsg);					
				}
			});
			
			this.engine.setUiListener(new MessageListener() {					
				@Override
				public void onMessage(String msg, String logMsg) {
					SyncTask.this.publishProgress(SincronizarFragment.Status.MensagemStatus.toString(), logMsg);				
				}
			});
			
			this.engine.setProgressListener(new ProgressListener() {					
				@Override
				public void onProgress(int progress) {
					// Progress is sent as text. For example, 42 becomes "42", and handleStatus
					// parses it back for the bar and shows "42%".
					SyncTask.this.publishProgress(SincronizarFragment.Status.Progresso.toString(), Integer.toString(progress));				
				}
			});
		
			succeeded = this.engine.runSync();
			
			return null;
		}
					
		@Override
		protected void onPostExecute(Void param) {
			// succeeded is set in doInBackground and read here, after AsyncTask has handed the
			// result to the main thread.
			if (succeeded) {
				this.publishStatus(SincronizarFragment.Status.Sucesso.toString());
			} else {
				this.publishStatus(SincronizarFragment.Status.Falha.toString());
			}			
		}			
	}
	
	/**
	 * Timestamped log lines, capped at 300 by appendLog; the log view is rebuilt from this list on
	 * each append.
	 */
	private ArrayList<String> logLines = new ArrayList<String>();
	
	private SyncTask syncTask;
	
	private LinearLayout smallPanel;
	private ProgressBar smallProgress;
	private TextView smallMessage;
	
	private LinearLayout detailPanel;	
	private ProgressBar progressBar;
	private TextView percentText;
	private TextView logView;
	private ScrollView logScroll;
	
	/**
	 * Set after the first automatic start, so returning to the fragment does not start another
	 * sync.
	 */
	private boolean started;
	
	private ConnectionManager connectionManager;
	
	/**
	 * True from a start request until a disconnection, success or failure. startSync refuses a
	 * second run while it is set.
	 */
	private boolean syncing;
	
	private void togglePanels() {
		if (this.smallPanel.getVisibility() == View.VISIBLE) {
			this.detailPanel.setVisibility(View.VISIBLE);
			this.smallPanel.setVisibility(View.GONE);			
		} else {
			this.smallPanel.setVisibility(View.VISIBLE);
			this.detailPanel.setVisibility(View.GONE);				
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (!this.started) {
			this.startSync();
			this.started = true;
		}
	}
	
	public boolean isSyncing() {
		return this.syncing;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_configuracao_rede) {
			onLibrary.openNetworkSettings(getActivity());
		}
		else if (itemId == R.id.menu_log) {
			this.togglePanels();							
		}
		else if(itemId == R.id.menu_sincronizar) {
			this.startSync();
	    }		
		
		// Whichever item was handled, the method returns the superclass's result.
		return super.onOptionsItemSelected(item);
	}
	
	private void startSync() {
		if (!this.isSyncing()) {
			this.syncing = true;			
			AppPreferences prefs = AppPreferences.getInstance();
			// Starting only enables the connection, passing on the gerenciarConexao preference.
			// The SyncTask itself runs later, from the Connected callback.
			this.connectionManager.setConnectionEnabled(prefs.gerenciarConexao);		
		} else {
			// A request made while a sync is in progress only shows a toast.
			Toast.makeText(this.getActivity(), getString(R.string.aguarde_sincronizacao_finalizar), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		// A task exists from the start, so the Connected case can always check its status.
		syncTask = new SyncTask(this);
		
		connectionManager = new ConnectionManager();
		connectionManager.setListener(new ConnectionListener() {								
			@Override
			public void onConnectionStateChanged(ConnectionManager.ConnectionState newState) {
				switch (newState) {
					case WaitingConnection:
						smallProgress.setVisibility(View.VISIBLE);
						smallMessage.setCompoundDrawables(null, null, null, null);
						smallMessage.setText(R.string.iniciando_conexao);
						appendLog(getString(R.string.iniciando_conexao));
						break;
					case Disconnected:
						// Clearing syncing on disconnection lets the user retry from the menu.
						syncing = false;
						smallProgress.setVisibility(View.GONE);
						smallMessage.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_warning, 0, 0);
						smallMessage.setText(R.string.nenhuma_conexao_disponivel);
						appendLog(getString(R.string.nenhuma_conexao_disponivel));
						onLibrary.notifyNoConnection(getActivity());
						break;
					case Connected:
						smallProgress.setVisibility(View.VISIBLE);
						smallMessage.setCompoundDrawables(null, null, null, null);
						smallMessage.setText(R.string.sincronizando);
						appendLog(getString(R.string.sincronizando));
						// An AsyncTask can only run once, so a finished one is replaced
						if (syncTask.getStatus() == AsyncTask.Status.FINISHED) {							
							syncTask = new SyncTask(SincronizarFragment.this);							
						}
						
						// execute is skipped while an earlier run is still going, because calling
						// execute on a running task throws.
						if (syncTask.getStatus() != AsyncTask.Status.RUNNING) {
							syncTask.execute();
						}
						break;
				}
			}
		});
		
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view fields are set here; the connection listener and handleStatus use them, so they
		// depend on this having run first, as it does before onResume starts the sync.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_sincronizar, null);
		this.smallPanel = (LinearLayout) rootView.findViewById(R.id.syncSmall);
		this.smallProgress = (ProgressBar) rootView.findViewById(R.id.sync_progress_small);
		this.smallMessage = (TextView) rootView.findViewById(R.id.sync_message);
		
		this.detailPanel = (LinearLayout) rootView.findViewById(R.id.syncDetail);
		this.progressBar = (ProgressBar) rootView.findViewById(R.id.sync_progress);		
		this.percentText = (TextView) rootView.findViewById(R.id.sync_percent);
		this.logView = (TextView) rootView.findViewById(R.id.sync_log);
		this.logScroll = (ScrollView) rootView.findViewById(R.id.sync_scroll);
				
		return rootView;
	}
	
	private void appendLog(final String text) {
		this.logLines.add(onLibrary.getTimestamp() + " - " + text + "\n");
		// Keeps only the most recent 300 lines
		if (this.logLines.size() > 300) {
			// For example, with 300 lines stored, a new line makes 301 and the oldest is dropped,
			// leaving 300.
			this.logLines.remove(0);
		}
		// The whole text is rebuilt on every append, so each call takes time in proportion to the
		// number of stored lines.
		StringBuilder sb = new StringBuilder();
		for (String s : this.logLines) {
			sb.append(s);
		}
		this.logView.setText(sb.toString());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sincronizar_menu_items, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

    private void handleStatus(String... values) {
		// values[0] is a status code and values[1], when present, is its text; a code sent alone,
		// such as SUCESSO, gets an empty message.
		Status s = Status.fromValue(values[0]);
		String message = values.length > 1 ? values[1] : "";
		
		switch (s) {
			case Sincronizando:
				this.syncing = true;
				break;
			case Mensagem:
				this.appendLog(message);
				// Only normal messages scroll the log to the bottom; alerts are appended without
				// scrolling.
				this.logScroll.fullScroll(ScrollView.FOCUS_DOWN);
				break;
			case MensagemStatus:
				this.smallMessage.setText(message);
				break;
			case Progresso:
				this.progressBar.setProgress(Integer.parseInt(message));
				this.percentText.setText(message + "%");
				break;
			case Alerta:
				this.smallMessage.setText(message);
				this.appendLog(message);
				break;
			// Success and failure both release the connection and call onLibrary.syncFinished();
			// only success writes a final line to the log.
			case Sucesso:
				this.syncing = false;
				this.connectionManager.release();
				onLibrary.syncFinished();
				this.smallMessage.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sucess, 0, 0);
				this.smallMessage.setText(R.string.sincronizacao_finalizada_sucesso);
				this.smallProgress.setVisibility(View.GONE);
				this.appendLog(getString(R.string.sincronizacao_finalizada_sucesso));
				break;
			case Falha:
				this.connectionManager.release();
				onLibrary.syncFinished();
				this.syncing = false;
				this.smallMessage.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_warning, 0, 0);
				this.smallProgress.setVisibility(View.GONE);				
				break;
		}
	}	
}
