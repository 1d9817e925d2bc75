/*
 * Dialog-sized activity for entering one number, configured entirely through intent extras and
 * answering with the typed text in "valor" under RESULT_OK. A key listener limits integer and
 * decimal digits. Unless the packaging status is Desativado, four shortcut buttons fill in 2 to 5
 * times the multiple. Both the OK button and the keyboard's Done action go through confirmInput,
 * which checks that the quantity is an exact multiple. When it is not, Alerta lets the user keep
 * it from the warning, while any other status gives the warning no listener, so nothing is
 * returned from it.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.provider.Produto;
import br.com.jalbetro.onmobile.ui.widget.ConfirmDialogFragment;
import br.com.jalbetro.onmobile.ui.widget.DecimalKeyListener;
import br.com.jalbetro.onmobile.util.onLibrary;

public class InputNumberActivity extends FragmentActivity
{
    private AppPreferences preferences;
    private InputMethodManager inputMethodManager;

    private String fieldName;
    private String fieldDescription;
    private String initialValue;
    private int integerDigits;
    private int decimalDigits;
    private String productDescription;
    /**
     * Defaults to 1 when the caller passes no "multiplo" extra.
     */
    private float multiple;
    private Produto.ProdutoEmbalagem packagingStatus;

    private TextView nameText;
    private TextView descriptionText;
    private EditText valueEdit;
    private View multiplesLayout;
    private Button multiple2Button;
    private Button multiple3Button;
    private Button multiple4Button;
    private Button multiple5Button;
    private Button saveButton;
    private Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        preferences = AppPreferences.getInstance();
        inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_input_number);
        // Stretches the dialog window to full width, with height following its content.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        Intent intent = getIntent();
        fieldName = intent.getStringExtra("campoNome");
        fieldDescription = intent.getStringExtra("campoDescricao");
        initialValue = intent.getStringExtra("valor");
        // Without extras the field accepts 5 integer and 2 decimal digits.
        integerDigits = intent.getIntExtra("inteiro", 5);
        decimalDigits = intent.getIntExtra("decimal", 2);
        productDescription = intent.getStringExtra("produtoDescricao");
        multiple = intent.getFloatExtra("multiplo", 1);
        packagingStatus = Produto.ProdutoEmbalagem.fromString(intent.getStringExtra("multiploStatus"));

        nameText = (TextView) findViewById(R.id.txtCampoNome);
        descriptionText = (TextView) findViewById(R.id.txtCampoDescricao);

        // Shown only when there is text; otherwise the layout's own visibility stays.
        if (!TextUtils.isEmpty(fieldDescription))
        {
            descriptionText.setVisibility(View.VISIBLE);
        }

        valueEdit = (EditText) findViewById(R.id.edtValor);
        multiplesLayout = (View) findViewById(R.id.view_multiplos);
        multiple2Button = (Button) findViewById(R.id.btnMultiplo2);
        multiple3Button = (Button) findViewById(R.id.btnMultiplo3);
        multiple4Button = (Button) findViewById(R.id.btnMultiplo4);
        multiple5Button = (Button) findViewById(R.id.btnMultiplo5);
        saveButton = (Button) findViewById(R.id.btnSalvar);
        cancelButton = (Button) findViewById(R.id.btnCancelar);

        if (packagingStatus == Produto.ProdutoEmbalagem.Desativado)
        {
            multiplesLayout.setVisibility(View.GONE);
        }
        else
        {
            // Example: multiple 6 labels the buttons 12, 18, 24 and 30, formatted with
            // produtoQtdeDec decimals, the same precision confirmInput parses with.
            multiple2Button.setText(onLibrary.formatNumber((multiple * 2),
                    preferences.produtoQtdeDec));
            multiple3Button.setText(onLibrary.formatNumber((multiple * 3),
                    preferences.produtoQtdeDec));
            multiple4Button.setText(onLibrary.formatNumber((multiple * 4),
                    preferences.produtoQtdeDec));
            multiple5Button.setText(onLibrary.formatNumber((multiple * 5),
                    preferences.produtoQtdeDec));

            View.OnClickListener onMultipleClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Button button = (Button) v;
                    String text = button.getText().toString();
                    // Tapping a shortcut only fills the field; the user still confirms through
                    // confirmInput.
                    valueEdit.setText(text);
                }
            };

            multiple2Button.setOnClickListener(onMultipleClickListener);
            multiple3Button.setOnClickListener(onMultipleClickListener);
            multiple4Button.setOnClickListener(onMultipleClickListener);
            multiple5Button.setOnClickListener(onMultipleClickListener);
        }

        valueEdit.setKeyListener(DecimalKeyListener.getInstance(integerDigits,
                decimalDigits));
        valueEdit.setOnEditorActionListener(
                new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event)
                    {
                        if (actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            confirmInput();
                            return true;
                        }
                        return false;
                    }
                });

        saveButton.setText(R.string.ok);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmInput();
            }
        });

        cancelButton.setText(R.string.voltar);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    @Override
    protected void onPause()
    {
        // Hides the keyboard before the window loses focus so it doesn't stay open over the
        // caller.
        inputMethodManager.hideSoftInputFromWindow(valueEdit.getWindowToken(),
                0);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        nameText.setText(fieldName);
        descriptionText.setText(fieldDescription);
        // Each resume puts back the initial value, so text typed before the activity went to the
        // background is replaced.
        valueEdit.setText(initialValue);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void returnResult()
    {
        Intent returnIntent = new Intent();
        // Returns the raw text, not a parsed number; the caller parses it.
        returnIntent.putExtra("valor", valueEdit.getText().toString());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void confirmInput()
    {
        if (packagingStatus != Produto.ProdutoEmbalagem.Desativado)
        {
            Float actualQuantity = onLibrary.parseNumber(valueEdit.getText().toString(),
                    preferences.produtoQtdeDec);
            // A multiple of 0 counts as not a multiple, which also keeps BigDecimal.remainder from
            // dividing by zero. Going through Float.toString gives decimal values, so 1.2 against
            // 0.4 leaves remainder 0 and passes, while 7 against 3 leaves 1 and fails.
            boolean isMultiple = multiple != 0
                    && new BigDecimal(Float.toString(actualQuantity))
                            .remainder(new BigDecimal(Float.toString(multiple))).signum() == 0;
            if (!isMultiple)
            {
                // Only an alert lets the user keep a quantity that is not a multiple
                DialogInterface.OnClickListener listener = null;

                // Only Alerta gets a listener that returns the value anyway.
                if (packagingStatus == Produto.ProdutoEmbalagem.Alerta)
                {
                    listener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which)
                        {
                            returnResult();
                        }
                    };
                }

                // The warning names the product and the formatted multiple.
                ConfirmDialogFragment dialogFragment =
                        new ConfirmDialogFragment(
                                getString(R.string.atencao),
                                getString(R.string.produto_vendido_multiplos, productDescription,
                                        onLibrary.formatNumber(multiple, preferences.produtoQtdeDec)),
                                getString(R.string.ok),
                                listener);

                dialogFragment.show(getSupportFragmentManager(), null);
            }
            else
            {
                returnResult();
            }
        }
        else
        {
            returnResult();
        }
    }
}
