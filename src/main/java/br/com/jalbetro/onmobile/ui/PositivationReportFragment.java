/*
 * Shows a client positivation report for a chosen date range and client group, drawing its figures
 * from a query object and writing them into the view's text fields. Four pieces of state are
 * shared by every method: the start and end dates, the group code and the group description.
 * onCreate sets that state from the saved bundle or from defaults. onCreateView binds the views
 * and wires the date pickers and the group picker. refreshReport turns the state into displayed
 * figures. Date changes, group selection and onResume each update the state and then call
 * refreshReport, which needs the views from onCreateView to be bound first.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.provider.GrupoClienteProvider;
import br.com.jalbetro.onmobile.provider.SalesReportQueries;
import br.com.jalbetro.onmobile.ui.widget.DatePickerFragment;
import br.com.jalbetro.onmobile.util.onLibrary;

import java.util.Calendar;
import java.util.Date;

public class PositivationReportFragment extends Fragment {

    /**
     * Period bounds passed to the stats query; after a picker change they are parsed back from the
     * date-only field text.
     */
    private Date startDate;
    private Date endDate;
    /**
     * The date field the open picker is editing; a click handler sets it before the picker is
     * shown, and onDateSet reads it.
     */
    private TextView dateTarget;
    private SalesReportQueries reportProvider;
    private AppPreferences prefs;
    private TextView groupField;
    /**
     * Group filter passed to the stats query; it starts as an empty string when no group has been
     * chosen yet.
     */
    private String groupCode;
    private String groupDescription;
    private TextView obsLabel;
    private TextView clientsText;
    private TextView visitedText;
    private TextView outsideText;
    private TextView positiveText;
    private TextView negativeText;
    private TextView negativePctText;
    private TextView positivePctText;
    private TextView visitedPctText;

    /**
     * Runs the positivation query for the current period and group, then fills every bound text
     * view. It is called from onResume, from a valid date change and from a group selection.
     */
    private void refreshReport() {
        String strStartDate = onLibrary.formatDate(startDate,
                onLibrary.DateFormatTo.Date);
        String strEndDate = onLibrary.formatDate(endDate, onLibrary.DateFormatTo.Date);

        SalesReportQueries.PositivationStats stats = reportProvider.getPositivationStats(startDate, endDate,
                groupCode);
        groupField.setText(groupDescription);
        clientsText.setText(Integer.toString(stats.getTotalClients()));
        visitedText.setText(Integer.toString(stats.getContactedClients()));
        outsideText.setText(Integer.toString(stats.getOutOfRouteClients()));
        positiveText.setText(Integer.toString(stats.getPositivatedClients()));
        negativeText.setText(Integer.toString(stats.getNegatedClients()));

        // Only the contacted, positivated and negated counts have a percentage view; each value is
        // formatted and given a "%" suffix.
        visitedPctText.setText(onLibrary.formatNumber(stats.getContactedPercent()) + "%");
        positivePctText.setText(onLibrary.formatNumber(stats.getPositivatedPercent()) + "%");
        negativePctText.setText(onLibrary.formatNumber(stats.getNegatedPercent()) + "%");

        // The note text is built by putting the start date, end date and group description into a
        // string resource.
        obsLabel.setText(getString(R.string.clientes_visitdados_pelo_menos_uma_vez_no_periodo_de_a_em,
                strStartDate, strEndDate, groupDescription));
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshReport();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppPreferences.getInstance();
        // The keys read here must match those written in onSaveInstanceState(); the dates come back from date-only
        // strings.
        if (savedInstanceState != null) {
            startDate = onLibrary.parseDate(savedInstanceState.getString("data_inicial"),
                    onLibrary.DateFormatTo.Date);
            endDate = onLibrary.parseDate(savedInstanceState.getString("data_final"),
                    onLibrary.DateFormatTo.Date);
            groupCode = savedInstanceState.getString("grupocliente_cod");
            groupDescription = savedInstanceState.getString("grupocliente_descricao");
        } else {
            // Default range runs from seven days ago to now; for example, if today is the 15th the
            // report starts on the 8th.
            startDate = onLibrary.addDays(new Date(), -7);
            endDate = new Date();
            groupCode = "";
            groupDescription = getString(R.string.todos);
        }
        reportProvider = new SalesReportQueries();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("data_inicial",
                onLibrary.formatDate(startDate, onLibrary.DateFormatTo.Date));
        outState.putString("data_final",
                onLibrary.formatDate(endDate, onLibrary.DateFormatTo.Date));
        outState.putString("grupocliente_cod", groupCode);
        outState.putString("grupocliente_descricao", groupDescription);
        // The fragment's own keys are written before the superclass saves its state.
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                         Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_relatorio_positivacao, null);

        final TextView startDateField = (TextView) rootView
                .findViewById(R.id.txtDataInicial);
        // The text of this field is parsed again in onDateSet, so it acts as the stored start date
        // while the user edits.
        startDateField.setText(onLibrary.formatDate(startDate, onLibrary.DateFormatTo.Date));

        final TextView endDateField = (TextView) rootView
                .findViewById(R.id.txtDataFinal);
        endDateField.setText(onLibrary.formatDate(endDate, onLibrary.DateFormatTo.Date));

        // Alterando data inicial ou final
        final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month,
                                  int day) {
                try {
                    // Calendar.getInstance keeps the current time of day, and the picker's month
                    // is zero-based, the same as Calendar.MONTH.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DATE, day);
                    Date selectedDate = calendar.getTime();
                    // The previous value is kept so the field can be restored if the new choice
                    // makes the range invalid.
                    Date prevDate = onLibrary.parseDate(
                            dateTarget.getText().toString(),
                            onLibrary.DateFormatTo.Date);
                    // The choice is written to the field first so that the two parses below see
                    // the new value together with the other bound.
                    dateTarget.setText(onLibrary.formatDate(selectedDate,
                            onLibrary.DateFormatTo.Date));
                    Date startDate = onLibrary.parseDate(startDateField
                            .getText().toString(), onLibrary.DateFormatTo.Date);
                    Date endDate = onLibrary.parseDate(endDateField.getText()
                            .toString(), onLibrary.DateFormatTo.Date);
                    // Only a start strictly after the end is refused; for example, start 10 and
                    // end 5 shows a toast and restores the old value, while equal dates are
                    // accepted.
                    if (startDate.after(endDate)) {
                        Toast.makeText(
                                getActivity(),
                                getString(R.string.data_inicial_maior_data_final), Toast.LENGTH_SHORT)
                                .show();
                        selectedDate = prevDate;
                    } else {
                        PositivationReportFragment.this.startDate = startDate;
                        PositivationReportFragment.this.endDate = endDate;
                        refreshReport();
                    }
                    // Writes either the accepted date or the restored previous one.
                    dateTarget.setText(onLibrary.formatDate(selectedDate,
                            onLibrary.DateFormatTo.Date));
                } catch (Exception e) {
                    // When parsing fails the error is only printed, and the field keeps whatever
                    // text it last held.
                    e.printStackTrace();
                }
            }
        };

        rootView.findViewById(R.id.data_inicial).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both date fields share one listener, so dateTarget tells onDateSet which
                        // field to change.
                        dateTarget = startDateField;
                        new DatePickerFragment(
                                dateTarget.getText().toString(), listener).show(getFragmentManager(), null);
                    }
                });

        // Alterando data final
        rootView.findViewById(R.id.data_final).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dateTarget = endDateField;
                        new DatePickerFragment(
                                dateTarget.getText().toString(), listener).show(getFragmentManager(), null);
                    }
                });

        /**
         * GRUPO DE CLIENTES
         */
        // Esconde o grupo de clientes (apenas mostra seu container caso exista
        // algum cadastrado)
        LinearLayout readOnlyQuantLayout = (LinearLayout) rootView
                .findViewById(R.id.grupo);
        // The group container is hidden when no client groups are registered, so the report is
        // then never filtered by group from this screen.
        if (GrupoClienteProvider.countGrupoClientes() == 0) {
            readOnlyQuantLayout.setVisibility(View.GONE);
        }

        // label com o nome do grupo de clientes
        final TextView lblGrupo = (TextView) rootView
                .findViewById(R.id.lblGrupo);
        // The group label text comes from preferences and is also sent as the title of the group
        // list screen.
        lblGrupo.setText(prefs.clienteGrupoDescr);

        // text-box com a seleção do grupo de clientes
        groupField = (TextView) rootView.findViewById(R.id.txtGrupo);
        groupField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GrupoListActivity.class);
                intent.putExtra("titulo", prefs.clienteGrupoDescr);
                intent.putExtra("grupoCod", groupCode);
                intent.putExtra("pesquisa", GrupoPesquisa.GrupoCliente);
                // Request code 0 is not checked in onActivityResult, which acts on any RESULT_OK.
                startActivityForResult(intent, 0);
            }
        });

        // These views must be bound before onResume calls refreshReport, which writes into all of
        // them.
        clientsText = (TextView) rootView.findViewById(R.id.txtClientes);
        visitedText = (TextView) rootView.findViewById(R.id.txtVisitados);
        outsideText = (TextView) rootView.findViewById(R.id.txtFora);
        positiveText = (TextView) rootView.findViewById(R.id.txtPositivados);
        negativeText = (TextView) rootView.findViewById(R.id.txtNegativados);
        negativePctText = (TextView) rootView.findViewById(R.id.txtNegativadosPct);
        positivePctText = (TextView) rootView.findViewById(R.id.txtPositivadosPct);
        visitedPctText = (TextView) rootView.findViewById(R.id.txtVisitadosPct);
        obsLabel = (TextView) rootView.findViewById(R.id.lblObs);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled selection leaves the current group filter unchanged; on success both the
        // code and the description are replaced and the report is run again.
        if (resultCode == Activity.RESULT_OK) {
            groupCode = data.getStringExtra("grupoCod");
            groupDescription = data.getStringExtra("grupoDescricao");
            refreshReport();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
