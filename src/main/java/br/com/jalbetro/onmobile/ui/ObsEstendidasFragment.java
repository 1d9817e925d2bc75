/*
 * Lets the user add or edit one extended observation on the current order. The top spinner lists
 * the standard observations, and selecting one, or opening with a code in the arguments, runs
 * loadObs, which rebuilds the form for that observation's domain: visibility, input types, length
 * filters, picker dialogs and a range spinner. Watchers installed by updateLabel copy each field's
 * text into the held obsFaixa and obsValor strings, which onSaveInstanceState and onCreate carry
 * across recreation. salvar checks those strings against the domain and complement rules, copies
 * them into the ObsCampo, adds it to the order's list only when it is new, and pops the back
 * stack.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.provider.ObsCampo;
import br.com.jalbetro.onmobile.provider.ObsPadrao;
import br.com.jalbetro.onmobile.provider.ObsPadrao.ComplementoTipo;
import br.com.jalbetro.onmobile.provider.ObsPadrao.Dominio;
import br.com.jalbetro.onmobile.provider.ObsPadrao.ObsFaixaCursor;
import br.com.jalbetro.onmobile.provider.ObsPadrao.ObsPadraoCursor;
import br.com.jalbetro.onmobile.provider.Pedido;
import br.com.jalbetro.onmobile.provider.PedidoObsList;
import br.com.jalbetro.onmobile.ui.widget.DatePickerFragment;
import br.com.jalbetro.onmobile.ui.widget.DecimalKeyListener;
import br.com.jalbetro.onmobile.ui.widget.TimePickerFragment;
import br.com.jalbetro.onmobile.util.onLibrary;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ObsEstendidasFragment extends Fragment {
  /**
   * Filled in onCreateView, so loadObs and every setup method need the view to exist before they
   * run.
   */
  private ObsViews views;

  private Pedido pedido;
  private PedidoObsList pedidoObsDao;
  /**
   * This is the stored observation when the screen opens with a code; otherwise it is a new
   * ObsCampo that salvar adds to the list.
   */
  private ObsCampo pedidoObs;
  /*
   * Indica se a tela foi aberta com o codigo de uma observacao ja existente
   * nos argumentos.
   */
  private boolean existente = true;

  /**
   * Backs the top spinner. Its row follows the selection, and salvar reads the domain and
   * complement from whichever row is current.
   */
  private ObsPadraoCursor obsPadraoCursor;
  /**
   * Holds the range options of the loaded observation. setupFaixa replaces it on each range load
   * and closes the previous cursor.
   */
  private ObsFaixaCursor obsFaixaCursor;

  // Guardam o valor de acordo com a opcao que o usuario selecionar em cada
  // uma das listas.
  private String obsPadraoCod;
  private String obsFaixaCod, obsFaixaValor, obsFaixaComplemento;
  private String obsValor1, obsValor2;
  /**
   * Holds only the last watcher created by updateLabel. contadorWatchers keeps the current watcher
   * of each field, so updateLabel removes the one on the field it is about to set up.
   */
  private TextWatcher contadorWatcher;
  private final Map<EditText, TextWatcher> contadorWatchers = new HashMap<EditText, TextWatcher>();

  private AppPreferences preferencias;

  private InputMethodManager inputMethodManager;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    inputMethodManager = (InputMethodManager) getActivity()
        .getSystemService(Context.INPUT_METHOD_SERVICE);

    preferencias = AppPreferences.getInstance();

    pedido = Pedido.getCurrent();
    pedidoObsDao = pedido.getObservations();
    // The arguments must be present. An empty or missing obsPadraoCod means a new observation.
    Bundle extras = getArguments();
    obsPadraoCod = extras.getString("obsPadraoCod");
    if (!TextUtils.isEmpty(obsPadraoCod)) {
      existente = true;
      // The stored observation's values seed the held strings, and the saved state read below
      // overrides them.
      pedidoObs = pedidoObsDao.findObs(pedido.getOrderNumber(),
          obsPadraoCod);
      obsFaixaCod = pedidoObs.getCodigoComplemento();
      obsFaixaValor = pedidoObs.getFaixaInicio();
      obsFaixaComplemento = pedidoObs.getFaixaFim();
      obsValor1 = pedidoObs.getValor();
      obsValor2 = pedidoObs.getValorSegundo();
    } else {
      existente = false;
      pedidoObs = new ObsCampo();
    }

    // This is read after the argument values so that edits made before recreation take precedence
    // over the stored record.
    if (savedInstanceState != null) {
      obsPadraoCod = savedInstanceState.getString("obsPadraoCod");
      obsFaixaCod = savedInstanceState.getString("obsFaixaCod");
      obsFaixaValor = savedInstanceState.getString("obsFaixaValor");
      obsFaixaComplemento = savedInstanceState
          .getString("obsFaixaComplemento");
      obsValor1 = savedInstanceState.getString("obsValor1");
      obsValor2 = savedInstanceState.getString("obsValor2");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("obsPadraoCod", obsPadraoCod);
    outState.putString("obsFaixaCod", obsFaixaCod);
    outState.putString("obsFaixaValor", obsFaixaValor);
    outState.putString("obsFaixaComplemento", obsFaixaComplemento);
    outState.putString("obsValor1", obsValor1);
    outState.putString("obsValor2", obsValor2);
    super.onSaveInstanceState(outState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    final ViewGroup root = (ViewGroup) inflater.inflate(
        R.layout.fragment_obs_estendidas, null);

    views = new ObsViews();
    views.spinnerObservacoes = (Spinner) root
        .findViewById(R.id.spnObservacoes);
    views.faixaLayout = (LinearLayout) root.findViewById(R.id.view_faixa);
    views.labelFaixa = (TextView) root.findViewById(R.id.lblObsFaixa);
    views.spinnerFaixa = (Spinner) root.findViewById(R.id.spnObsFaixa);

    views.faixaComplLayout = (LinearLayout) root
        .findViewById(R.id.view_faixa_compl);
    views.labelFaixaCompl = (TextView) root.findViewById(R.id.lblFaixaCompl);
    views.edtFaixaCompl = (EditText) root.findViewById(R.id.edtFaixaCompl);

    views.valorDescricaoLayout = (LinearLayout) root
        .findViewById(R.id.view_valor_descricao);
    views.labelValor1 = (TextView) root.findViewById(R.id.lblValor1);
    views.labelValor2 = (TextView) root.findViewById(R.id.lblValor2);
    views.valorLayout = (LinearLayout) root.findViewById(R.id.view_valor);
    views.edtValor1 = (EditText) root.findViewById(R.id.edtValor1);
    views.edtValor2 = (EditText) root.findViewById(R.id.edtValor2);

    // Create a SimpleCursorAdapter using the cursor and a default
    // spinner layout
    obsPadraoCursor = new ObsPadrao().queryAll();
    // The activity manages this cursor's lifecycle, so the fragment never closes it.
    getActivity().startManagingCursor(obsPadraoCursor);
    SimpleCursorAdapter spinnerAdapter = new SimpleCursorAdapter(getActivity(),
        android.R.layout.simple_spinner_item, obsPadraoCursor,
        new String[] { "OBS_PADRAO_DESCRICAO" },
        new int[] { android.R.id.text1 });
    // Specify the layout to use when the list of choices appears
    spinnerAdapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    views.spinnerObservacoes.setPromptId(R.string.observacao_padrao);
    views.spinnerObservacoes.setAdapter(spinnerAdapter);
    views.spinnerObservacoes
        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

          @Override
          public void onItemSelected(AdapterView<?> parent,
              View view, int position, long id) {
            // Moves the shared cursor to the chosen row. salvar later reads the domain and
            // complement from this position.
            obsPadraoCursor.moveToPosition(position);
            String obsPadraoCod = obsPadraoCursor.getCodigo();
            // If the code differs from the held one, loadObs clears all held values, so changing
            // the observation starts from a blank form.
            loadObs(obsPadraoCod);
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {
          }
        });

    ((Button) root.findViewById(R.id.btnSalvar))
        .setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            salvar();
          }
        });

    ((Button) root.findViewById(R.id.btnCancelar))
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Cancelling leaves pedidoObs and the list untouched, because only salvar writes to
            // them.
            getFragmentManager().popBackStack();
          }
        });

    return root;
  }

  /**
   * Each check that fails shows a toast and returns with the screen still open. Only a full pass
   * writes pedidoObs and leaves the screen.
   */
  private void salvar() {

    // A code that is already on the order blocks saving only for a new observation. An existing
    // one passes because it is the record being edited.
    if (pedidoObsDao.findObs(pedido.getOrderNumber(), obsPadraoCod) != null) {
      if (existente == false) {
        Toast.makeText(getActivity().getBaseContext(),
            getString(R.string.observacao_incluida_pedido),
            Toast.LENGTH_SHORT).show();
        return;
      }
    }

    if (obsPadraoCod.equalsIgnoreCase("")) {
      Toast.makeText(getActivity().getBaseContext(),
          getString(R.string.preencha_obs), Toast.LENGTH_SHORT)
          .show();
      return;
    }

    // For most domains only the first value counts as the complement. The date-plus-value domains
    // below need both values, and the range domains also need a range code.
    boolean campoValorVazio = TextUtils.isEmpty(obsValor1);

    Dominio dominio = obsPadraoCursor.getDominio();
    ComplementoTipo complemento = obsPadraoCursor.getComplemento();
    ComplementoTipo faixaComplemento = ComplementoTipo.Desativado;

    boolean faixaCodigoVazio = false;
    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    switch (dominio) {
    case Padrao:
      break;
    case Alfanumerico:
    case Numerico:
    case Hora:
    case Data:
    case DataHora:
      break;
    case DataAlfanumerico:
    case DataNumerico:
      campoValorVazio = TextUtils.isEmpty(obsValor1)
          || TextUtils.isEmpty(obsValor2);
      break;
    case Telefone:
      boolean validNumber = false;
      try {
        // The device locale's country is used as the default region, so a number without an
        // international prefix is parsed as national. A parse exception leaves validNumber false,
        // which produces the toast below.
        validNumber = phoneUtil.isValidNumber(phoneUtil.parse(obsValor1, Locale
            .getDefault().getCountry()));
      } catch (NumberParseException e) {
        // Numero invalido; tratado abaixo.
      }

      if (!validNumber) {
        Toast.makeText(
            getActivity().getBaseContext(),
            getString(R.string.numero_invalido_campo,
                obsPadraoCursor.getTipoDescricoes()[0]),
            Toast.LENGTH_SHORT).show();
        return;
      }
      break;
    case Faixa:
    case FaixaAlfanumerico:
    case FaixaNumerico:
    case FaixaData:
    case FaixaHora:
    case FaixaDataHora:
      faixaCodigoVazio = TextUtils.isEmpty(obsFaixaCod);
      // This relies on setupFaixa having run for this range domain, so that obsFaixaCursor is set.
      faixaComplemento = obsFaixaCursor.getFaixaComplemento();
      break;
    default:
      break;
    }

    // Example: with complement Exigido and obsValor1 empty, campoValorVazio is true and saving
    // stops. A range complement that is Desativado never blocks on obsFaixaComplemento.
    if (faixaCodigoVazio
        || (complemento == ComplementoTipo.Exigido && campoValorVazio)
        || (faixaComplemento == ComplementoTipo.Exigido && TextUtils
            .isEmpty(obsFaixaComplemento))) {
      Toast.makeText(getActivity().getBaseContext(),
          getString(R.string.preencha_complemento),
          Toast.LENGTH_SHORT).show();
      return;
    }

    // The vendor code goes into codigo and the order number into descricao, then carregarPadrao is
    // called with the selected standard code.
    pedidoObs.setCodigo(pedido.getVendedorCod());
    pedidoObs.setDescricao(pedido.getOrderNumber());
    pedidoObs.carregarPadrao(obsPadraoCod);

    // Range domains store the range start and end plus the first value. Date-plus-value domains
    // store a first and a second value, and every other domain stores only obsValor1.
    switch (dominio) {
    case Faixa:
    case FaixaAlfanumerico:
    case FaixaNumerico:
    case FaixaData:
    case FaixaHora:
    case FaixaDataHora:
      pedidoObs.setFaixaInicio(obsFaixaValor);
      pedidoObs.setFaixaFim(obsFaixaComplemento);
      pedidoObs.setValor(obsValor1);
      break;
    case DataAlfanumerico:
    case DataNumerico:
      pedidoObs.setValor(obsValor1);
      pedidoObs.setValorSegundo(obsValor2);
      break;
    default:
      pedidoObs.setValor(obsValor1);
      break;
    }
    // An existing observation came from the list through findObs and is not added again.
    if (!existente) {
	    pedidoObsDao.add(pedidoObs);
    }
    getFragmentManager().popBackStack();
  }

  @Override
  public void onPause() {
    // Hides the keyboard when leaving, using the window token of a view on this screen.
    inputMethodManager.hideSoftInputFromWindow(
        views.spinnerObservacoes.getWindowToken(), 0);
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Reload the selected observation.
    loadObs(obsPadraoCod);
  }

  /**
   * Shows the label without a length counter. The watcher it installs still copies the text into
   * the held values.
   */
  private void setLabel(TextView labelView, EditText edtValor, String label) {
    updateLabel(labelView, edtValor, label, 0, false);
  }

  /**
   * Uses its own cursor from queryByCodigo, separate from the spinner's cursor, and closes it at
   * the end. The order matters: clear the values on a code change, fill the fields, lock the
   * spinner for an existing observation, set visibility, then configure the fields for the domain.
   */
  private void loadObs(String obsPadraoCod) {
    ObsPadraoCursor obsPadraoCursor = new ObsPadrao()
        .queryByCodigo(obsPadraoCod);

    if (!obsPadraoCod.equalsIgnoreCase(this.obsPadraoCod)) {
      obsFaixaCod = "";
      obsFaixaValor = "";
      obsFaixaComplemento = "";
      obsValor1 = "";
      obsValor2 = "";
    }

    // Fields are filled before the domain setup below replaces their filters, listeners and
    // labels.
    views.edtFaixaCompl.setText(obsFaixaComplemento);
    views.edtValor1.setText(obsValor1);
    views.edtValor2.setText(obsValor2);

    // Assigned only after the comparison above, because that comparison needs the previous code.
    this.obsPadraoCod = obsPadraoCod;
    // An existing observation cannot switch to another code, so the spinner is disabled and
    // positioned on its row.
    if (existente) {
      views.spinnerObservacoes.setEnabled(false);
      views.spinnerObservacoes.setSelection(this.obsPadraoCursor
          .findPosition(obsPadraoCod));
    }

    // This call also detaches the phone formatter from both value fields, so only setupTelefone
    // can attach it again.
    updateVisibility(obsPadraoCursor);

    Dominio dominio = obsPadraoCursor.getDominio();
    switch (dominio) {
    case Padrao:
      // Typed domains make edtValor1 focusable in touch mode, which also makes it focusable again.
      // Picker domains call setFocusable(false), so a tap opens the dialog instead of the
      // keyboard.
      views.edtValor1.setFocusableInTouchMode(true);
      setupPadrao(obsPadraoCursor);
      break;
    case Alfanumerico:
      views.edtValor1.setFocusableInTouchMode(true);
      setupAlfanumerico(views.labelValor1, views.edtValor1,
          obsPadraoCursor.getTamanho(),
          obsPadraoCursor.getTipoDescricoes()[0]);
      break;
    case Numerico:
      views.edtValor1.setFocusableInTouchMode(true);
      setupNumerico(views.labelValor1, views.edtValor1,
          obsPadraoCursor.getTamanho(),
          obsPadraoCursor.getCasasDecimais(),
          obsPadraoCursor.getTipoDescricoes()[0]);
      break;
    case Data:
      views.edtValor1.setFocusable(false);
      setupData(views.labelValor1, views.edtValor1,
          obsPadraoCursor.getTipoDescricoes()[0]);
      break;
    case Hora:
      views.edtValor1.setFocusable(false);
      setupHora(views.labelValor1, views.edtValor1,
          obsPadraoCursor.getTipoDescricoes()[0]);
      break;
    case DataHora:
      views.edtValor1.setFocusable(false);
      setupDataHora(views.labelValor1, views.edtValor1,
          obsPadraoCursor.getTipoDescricoes()[0]);
      break;
    case Faixa:
      setupFaixa(obsPadraoCursor.queryFaixas(),
          obsPadraoCursor.getTipoDescricoes()[0]);
      break;
    case FaixaAlfanumerico:
      views.edtValor1.setFocusableInTouchMode(true);
      // Combined domains label the range spinner with description 0 and the value field with
      // description 1.
      setupFaixa(obsPadraoCursor.queryFaixas(),
          obsPadraoCursor.getTipoDescricoes()[0]);
      setupAlfanumerico(views.labelValor1, views.edtValor1,
          obsPadraoCursor.getTamanho(),
          obsPadraoCursor.getTipoDescricoes()[1]);
      break;
    case FaixaNumerico:
      views.edtValor1.setFocusableInTouchMode(true);
      setupFaixa(obsPadraoCursor.queryFaixas(),
          obsPadraoCursor.getTipoDescricoes()[0]);
      setupNumerico(views.labelValor1, views.edtValor1,
          obsPadraoCursor.getTamanho(),
          obsPadraoCursor.getCasasDecimais(),
          obsPadraoCursor.getTipoDescricoes()[1]);
      break;
    case FaixaData:
      views.edtValor1.setFocusable(false);
      setupFaixa(obsPadraoCursor.queryFaixas(),
          obsPadraoCursor.getTipoDescricoes()[0]);
      setupData(views.labelValor1, views.edtValor1,
          obsPadraoCursor.getTipoDescricoes()[1]);
      break;
    case FaixaHora:
      views.edtValor1.setFocusable(false);
      setupFaixa(obsPadraoCursor.queryFaixas(),
          obsPadraoCursor.getTipoDescricoes()[0]);
      setupHora(views.labelValor1, views.edtValor1,
          obsPadraoCursor.getTipoDescricoes()[1]);
      break;
    case FaixaDataHora:
      views.edtValor1.setFocusable(false);
      setupFaixa(obsPadraoCursor.queryFaixas(),
          obsPadraoCursor.getTipoDescricoes()[0]);
      setupDataHora(views.labelValor1, views.edtValor1,
          obsPadraoCursor.getTipoDescricoes()[1]);
      break;
    case DataAlfanumerico:
      // The picked date goes into edtValor1 and the typed value into edtValor2, which salvar
      // stores as valor and valorSegundo.
      views.edtValor1.setFocusable(false);
      setupData(views.labelValor1, views.edtValor1,
          obsPadraoCursor.getTipoDescricoes()[0]);
      setupAlfanumerico(views.labelValor2, views.edtValor2,
          obsPadraoCursor.getTamanho(),
          obsPadraoCursor.getTipoDescricoes()[1]);
      break;
    case DataNumerico:
      views.edtValor1.setFocusable(false);
      setupData(views.labelValor1, views.edtValor1,
          obsPadraoCursor.getTipoDescricoes()[0]);
      setupNumerico(views.labelValor2, views.edtValor2,
          obsPadraoCursor.getTamanho(),
          obsPadraoCursor.getCasasDecimais(),
          obsPadraoCursor.getTipoDescricoes()[1]);
      break;
    case Telefone:
      views.edtValor1.setFocusableInTouchMode(true);
      setupTelefone(views.labelValor1, views.edtValor1,
          obsPadraoCursor.getTipoDescricoes()[0]);
      break;
    default:
      break;
    }

    // Only this local cursor is closed here; the top spinner's cursor stays open.
    obsPadraoCursor.close();
  }

  /**
   * Phone input is capped at 14 characters and formatted by the framework's watcher as it is
   * typed. The null click listener removes any picker left on the field by a date or time domain.
   */
  private void setupTelefone(TextView lblValor1, final EditText edtValor1,
      final String label) {
    edtValor1.setInputType(InputType.TYPE_CLASS_PHONE);
    edtValor1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
        14) });
    edtValor1.addTextChangedListener(phoneWatcher);
    View.OnClickListener onClickListener = null;
    edtValor1.setOnClickListener(onClickListener);
    setLabelWithLimit(lblValor1, edtValor1, label, 14);
  }

  /**
   * The value is set only through the time picker and stored as HH:mm, 5 characters, which matches
   * the length filter.
   */
  private void setupHora(TextView lblValor1, final EditText edtValor1,
                         final String label) {
    edtValor1.setInputType(InputType.TYPE_CLASS_TEXT);
    edtValor1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
        5) });
    TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
      @Override
      public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);

        DateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String formattedDateTime = formatter.format(c.getTime());
        edtValor1.setText(formattedDateTime);
      }
    };

    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog is seeded with the field's current text so it opens at the stored time.
        TimePickerFragment newFragment = new TimePickerFragment(views.edtValor1.getText().toString(), onTimeSetListener);
        newFragment.show(getFragmentManager(), "TimePickerDialogFragment");
      }
    };
    edtValor1.setOnClickListener(listener);
    setLabel(lblValor1, edtValor1, label);
  }

  private void setupAlfanumerico(TextView lblValor1,
      final EditText edtValor1, int tamanho, String label) {
    edtValor1.setInputType(InputType.TYPE_CLASS_TEXT);
    // The length limit is set first, and then the library's character filter is appended to it.
    InputFilter.LengthFilter filtroTamanho = new InputFilter.LengthFilter(tamanho);
    InputFilter filtroCaracteres = onLibrary.getFiltroCaracteres();
    edtValor1.setFilters(new InputFilter[] { filtroTamanho });
    onLibrary.adicionarFiltro(edtValor1, filtroCaracteres);
    View.OnClickListener onClickListener = null;
    edtValor1.setOnClickListener(onClickListener);
    setLabelWithLimit(lblValor1, edtValor1, label, tamanho);
  }

  /**
   * Key input is restricted by DecimalKeyListener. Example: tamanho 8 with 2 decimals gives 6
   * integer digits and 2 decimal digits, and the counter limit becomes 9 because the separator
   * takes one more character.
   */
  private void setupNumerico(TextView lblValor1, final EditText edtValor1,
      int tamanho, int casasDecimais, String label) {

    // Drops any length or character filter left from a previous domain, so input is bounded only
    // by the key listener.
    edtValor1.setFilters(new InputFilter[0]);
    int newTamanho = tamanho;
    if (casasDecimais > 0) {
      edtValor1.setKeyListener(DecimalKeyListener.getInstance(tamanho
          - casasDecimais, casasDecimais));
      // O ponto sera contado a mais. Entao vamos somar um nos campos.
      newTamanho++;
    } else {
      edtValor1.setKeyListener(DecimalKeyListener.getInstance(tamanho));
    }

    View.OnClickListener onClickListener = null;
    edtValor1.setOnClickListener(onClickListener);
    setLabelWithLimit(lblValor1, edtValor1, label, newTamanho);
  }

  /**
   * The date is set only through DatePickerFragment and stored as dd/MM/yyyy, 10 characters, which
   * matches the filter.
   */
  private void setupData(TextView labelData, final EditText data,
      String stringData) {
    data.setInputType(InputType.TYPE_CLASS_TEXT);
    data.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int monthOfYear,
          int dayOfMonth) {
        // Only year, month and day are replaced; the current time of day stays in the Calendar but
        // is not formatted.
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthOfYear);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy",Locale.getDefault());
        String formattedDateTime = formatter.format(c.getTime());
        data.setText(formattedDateTime);
      }
    };
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DatePickerFragment newFragment = new DatePickerFragment(data
            .getText().toString(), dateListener);
        newFragment.show(getFragmentManager(), "DatePickerDialogFragment");

      }
    };
    data.setOnClickListener(listener);
    setLabel(labelData, data, stringData);
  }

  /**
   * Binds the range options to their spinner. Each selection records the range code and value,
   * shows or hides the complement row, and limits the complement length to the option's
   * getTipoCodigo.
   */
  private void setupFaixa(ObsFaixaCursor cursor, final String label) {
    // Create a SimpleCursorAdapter using the cursor and a default
    // spinner layout
    ObsFaixaCursor faixaAnterior = obsFaixaCursor;
    obsFaixaCursor = cursor;
    final SimpleCursorAdapter spinnerFaixaAdapter = new SimpleCursorAdapter(
        getActivity(), android.R.layout.simple_spinner_item, obsFaixaCursor,
        new String[] { "OBS_FAIXA_DESCRICAO" },
        new int[] { android.R.id.text1 });
    // Specify the layout to use when the list of choices appears
    spinnerFaixaAdapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    views.spinnerFaixa.setPrompt(label);
    views.spinnerFaixa.setAdapter(spinnerFaixaAdapter);
    // The previous cursor is closed only after the new adapter is attached, so the spinner is
    // never left holding a closed cursor.
    if (faixaAnterior != null) {
      faixaAnterior.close();
    }
    views.spinnerFaixa
        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent,
              View view, int position, long id) {
            ObsFaixaCursor obsFaixaCursor = (ObsFaixaCursor) spinnerFaixaAdapter
                .getItem(position);
            ComplementoTipo complemento = obsFaixaCursor
                .getFaixaComplemento();
            switch (complemento) {
            case Desativado:
              // A Desativado complement clears the held text, so salvar stores no leftover
              // complement for this option.
              obsFaixaComplemento = "";
              views.edtFaixaCompl.setText(obsFaixaComplemento);
              views.faixaComplLayout.setVisibility(View.GONE);
              break;
            default:
              views.faixaComplLayout.setVisibility(View.VISIBLE);
              break;
            }
            obsFaixaCod = obsFaixaCursor.getFaixaCod();
            obsFaixaValor = obsFaixaCursor.getFaixaValor();

            views.edtFaixaCompl.setInputType(InputType.TYPE_CLASS_TEXT);
            InputFilter.LengthFilter filtroTamanho = new InputFilter.LengthFilter(
                obsFaixaCursor.getTipoCodigo());
            InputFilter filtroCaracteres = onLibrary.getFiltroCaracteres();
            views.edtFaixaCompl
                .setFilters(new InputFilter[] { filtroTamanho });
            onLibrary.adicionarFiltro(views.edtFaixaCompl,
                filtroCaracteres);
            setLabelWithLimit(views.labelFaixaCompl,
                views.edtFaixaCompl, getString(R.string.complemento),
                obsFaixaCursor.getTipoCodigo());
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {
          }
        });

    // After all is setup we can now set the selected item.
    if (!TextUtils.isEmpty(obsFaixaCod)) {
      views.spinnerFaixa.setSelection(obsFaixaCursor.findPosition(
          obsFaixaCod, obsFaixaValor));
    }
  }

  /**
   * Chooses which rows to show for the domain. The second value label and field appear only for
   * the date-plus-value domains.
   */
  private void updateVisibility(ObsPadraoCursor obsPadraoCursor) {
    Dominio dominio = obsPadraoCursor.getDominio();
    switch (dominio) {
    case Padrao:
      views.faixaLayout.setVisibility(View.GONE);
      // setupPadrao runs after this and hides the value rows again when the cursor's complement is
      // Desativado.
      if (pedidoObs.getTipoComplemento() == ComplementoTipo.Desativado) {
        views.valorDescricaoLayout.setVisibility(View.GONE);
        views.valorLayout.setVisibility(View.GONE);
      } else {
        views.valorDescricaoLayout.setVisibility(View.VISIBLE);
        views.valorLayout.setVisibility(View.VISIBLE);
        views.labelValor2.setVisibility(View.GONE);
        views.edtValor2.setVisibility(View.GONE);
      }
      break;
    case Alfanumerico:
    case Numerico:
    case Data:
    case Hora:
    case DataHora:
    case Telefone:
      views.faixaLayout.setVisibility(View.GONE);
      views.valorDescricaoLayout.setVisibility(View.VISIBLE);
      views.valorLayout.setVisibility(View.VISIBLE);
      views.labelValor2.setVisibility(View.GONE);
      views.edtValor2.setVisibility(View.GONE);
      break;
    case Faixa:

      views.faixaLayout.setVisibility(View.VISIBLE);
      views.valorDescricaoLayout.setVisibility(View.GONE);
      views.valorLayout.setVisibility(View.GONE);
      views.labelFaixa.setText(obsPadraoCursor.getTipoDescricoes()[0]);
      break;
    case FaixaAlfanumerico:
    case FaixaNumerico:
    case FaixaData:
    case FaixaHora:
    case FaixaDataHora:
      views.faixaLayout.setVisibility(View.VISIBLE);
      views.valorDescricaoLayout.setVisibility(View.VISIBLE);
      views.valorLayout.setVisibility(View.VISIBLE);
      views.labelValor2.setVisibility(View.GONE);
      views.edtValor2.setVisibility(View.GONE);
      views.labelFaixa.setText(obsPadraoCursor.getTipoDescricoes()[0]);
      break;
    case DataAlfanumerico:
    case DataNumerico:
      views.faixaLayout.setVisibility(View.GONE);
      views.valorDescricaoLayout.setVisibility(View.VISIBLE);
      views.valorLayout.setVisibility(View.VISIBLE);
      views.labelValor2.setVisibility(View.VISIBLE);
      views.edtValor2.setVisibility(View.VISIBLE);
      break;
    default:
      break;
    }
    // The formatter is detached on every load, and setupTelefone attaches it again only for the
    // phone domain.
    views.edtValor1.removeTextChangedListener(phoneWatcher);
    views.edtValor2.removeTextChangedListener(phoneWatcher);
  }

  private void setupPadrao(final ObsPadraoCursor obsPadraoCursor) {
    if (obsPadraoCursor.getComplemento() == ComplementoTipo.Desativado ) {
      views.valorDescricaoLayout.setVisibility(View.GONE);
      views.valorLayout.setVisibility(View.GONE);
    } else {
      views.edtValor1.setInputType(InputType.TYPE_CLASS_TEXT);
      // The length limit comes from the app preferences instead of the cursor's tamanho.
      InputFilter.LengthFilter filtroTamanho = new InputFilter.LengthFilter(preferencias.obsEstendidaLimite);
      InputFilter filtroCaracteres = onLibrary.getFiltroCaracteres();
      views.edtValor1.setFilters(new InputFilter[] { filtroTamanho });
      onLibrary.adicionarFiltro(views.edtValor1, filtroCaracteres);
      setLabelWithLimit(views.labelValor1, views.edtValor1, getString(R.string.complemento), preferencias.obsEstendidaLimite);
    }
    View.OnClickListener onClickListener = null;
    views.edtValor1.setOnClickListener(onClickListener);
  }

  private void setupDataHora(TextView lblValor1, final EditText edtValor1,
                             final String label) {
    edtValor1.setInputType(InputType.TYPE_CLASS_TEXT);
    edtValor1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
        16) });
    // One Calendar per setup is shared through DatePickerListener with TimePickerListener and
    // carries the date into the time step.
    final Calendar c = Calendar.getInstance();
    DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerListener(
        this, c, edtValor1);
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DatePickerFragment newFragment = new DatePickerFragment(edtValor1
            .getText().toString(), onDateSetListener);
        newFragment.show(getFragmentManager(), "DatePickerDialogFragment");

      }
    };
    edtValor1.setOnClickListener(listener);
    setLabel(lblValor1, edtValor1, label);
  }

  private void setLabelWithLimit(TextView label, EditText edt, String text,
      int valor) {
    updateLabel(label, edt, text, valor, true);
  }

  /**
   * Replaces the field's previous watcher, sets the label and installs a new watcher that
   * refreshes the counter and copies the text into the matching held value. Example: label Obs, 3
   * characters and limit 20 show "Obs - 3/20", and the fourth character changes it to "Obs -
   * 4/20".
   */
  private void updateLabel(final TextView label, final EditText edt,
      final String text, final int limit, final boolean setLimit) {
    // Without this removal, every reload would stack another watcher on the same field and update
    // it more than once per change.
    TextWatcher anterior = contadorWatchers.get(edt);
    if (anterior != null) {
      edt.removeTextChangedListener(anterior);
    }

    if (setLimit) {
      label.setText(String.format("%s - %d/%d", text, edt.getText()
          .length(), limit));
    } else {
      label.setText(text);
    }

    contadorWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (setLimit) {
          label.setText(String.format("%s - %d/%d", text, edt.getText()
              .length(), limit));
        }

        // The field's identity decides which held value it feeds. salvar reads these held strings,
        // not the fields themselves.
        if (edt.equals(views.edtFaixaCompl)) {
          obsFaixaComplemento = edt.getText().toString();
        }

        if (edt.equals(views.edtValor1)) {
          obsValor1 = edt.getText().toString();
        }

        if (edt.equals(views.edtValor2)) {
          obsValor2 = edt.getText().toString();
        }
      }
    };
    edt.addTextChangedListener(contadorWatcher);
    // Keyed by field, so the next updateLabel call for the same field can find and remove this
    // watcher.
    contadorWatchers.put(edt, contadorWatcher);
  }

  /**
   * One formatter instance: setupTelefone attaches it, and updateVisibility detaches it from both
   * value fields on every load.
   */
  private TextWatcher phoneWatcher = new PhoneNumberFormattingTextWatcher();

  /**
   * Widget references grouped by row: standard spinner, range, range complement, value labels and
   * value fields.
   */
  private static final class ObsViews {
    Spinner spinnerObservacoes;

    LinearLayout faixaLayout;
    TextView labelFaixa;
    Spinner spinnerFaixa;

    LinearLayout faixaComplLayout;
    TextView labelFaixaCompl;
    EditText edtFaixaCompl;

    LinearLayout valorDescricaoLayout;
    TextView labelValor1;
    TextView labelValor2;

    LinearLayout valorLayout;
    EditText edtValor1;
    EditText edtValor2;
  }
}
