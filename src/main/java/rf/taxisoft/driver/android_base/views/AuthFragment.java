/*
 * Login screen that collects a phone number (country code plus a masked local part), a password
 * and a remember switch, then passes them to the app's authorize call. When the view is built it
 * reads the server, app id and default phone code from the package meta-data. Between onStart and
 * onStop it listens for core state changes and runs updateCoreState for each one. updateCoreState
 * fills the form once from stored settings and may start login on its own after a crash restart,
 * and updateUIState then enables or disables the controls for the current state. The same button
 * sends credentials or, while a test authorization runs, logs out.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rf.taxisoft.driver.android_base.FixedFragment;
import rf.taxisoft.driver.android_base.IBackHandler;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.UiSettings;
import rf.taxisoft.driver.android_base.controls.MaskedEditText;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.controls.UiTheme;
import rf.taxisoft.driver.android_base.core.AutoLogin;
import rf.taxisoft.driver.android_base.core.LocalSettings;
import rf.taxisoft.driver.android_base.core.Logger.LogRedactor;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.TaxiCore;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

/**
 * Основной экран авторизации
 */
public class AuthFragment extends FixedFragment implements IBackHandler, SelectCodeDialog.OnCodeSelectedListener {

    private static final Logger logger = Logger.getForCurrentClass();

    // Ключи для сохранения/восстановления состояния
    private static final String STATE_KEY_RESTORED = "STATE_KEY_RESTORED";
    /**
     * These keys are written by onSaveInstanceState and read back in onViewStateRestored, so both
     * methods must use the same names.
     */
    private static final String STATE_KEY_CODE = "STATE_KEY_CODE";
    private static final String STATE_KEY_PHONE = "STATE_KEY_PHONE";
    private static final String STATE_KEY_PASS = "STATE_KEY_PASS";

    String uriEdit = "";
    String _authServerMeta = null;

    private EditText serverUri;
    private Button _btnLogin;

    private Button _btnRestore;

    /**
     * Holds only the part of the number after the country code; applyCode swaps its mask whenever
     * the code changes.
     */
    private MaskedEditText _editLogin;
    private EditText _editPassword;
    private SwitchButton _cbSave;

    private ProgressBar _pbSpinner;

    private TextView _code;
    /**
     * Subscription handle created in onStart and cancelled and cleared in onStop, so it is
     * non-null only while the fragment is started.
     */
    private ITask<Void> _stateChanged;

    private Button _btnBecome;
    private ImageView _btnEditServer;
    /**
     * _server and _appId come from meta-data and are only fallbacks; onLoginClick prefers the
     * values stored in UiSettings. They stay null when the keys are absent.
     */
    private String _server;
    private String _appId;
    private String _defaultCode;

    /**
     * Also kept in the saved state, so after recreation updateCoreState does not overwrite what
     * the user typed with the stored login.
     */
    private boolean _restored = false; //Признак того, что сохранённые данные уже восстановлены
    /**
     * Current country code, compared by reference in applyCode and read by getCleanPhone,
     * onSaveInstanceState and onLoginClick, so it must be set in onCreateView before any of those
     * run.
     */
    private SelectCodeDialog.Code _phoneCode;
    /**
     * Matches each run of digits; getCleanPhone joins all the runs and drops everything else.
     */
    private Pattern _digitsPattern = Pattern.compile("(\\d+)");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frg_authorization, null);


        _btnLogin = v.findViewById(R.id.frg_auth_enter);
        _btnRestore = v.findViewById(R.id.frg_auth_restore);
        _btnBecome = v.findViewById(R.id.frg_auth_become);

        _editLogin = v.findViewById(R.id.frg_auth_phone);
        _editPassword = v.findViewById(R.id.frg_auth_pass);
        _cbSave = v.findViewById(R.id.frg_auth_save);

        _pbSpinner = v.findViewById(R.id.frg_auth_spinner);
        _btnEditServer = v.findViewById(R.id.btn_edit_server);

        this.serverUri = v.findViewById(R.id.server_uri);

        // The gear icon opens the server settings popup through the app's popup queue, not as a
        // dialog owned by this fragment.
        this._btnEditServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiSoftApp.getApp(AuthFragment.this).addPopupView(new ServerSettingsPopupView());
            }
        });

        _code = v.findViewById(R.id.frg_auth_code);

        try {
            PackageManager man = getActivity().getPackageManager();
            ApplicationInfo info = man.getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            // getString returns null for a missing key, which leaves the fallbacks null.
            _server = info.metaData.getString("Server");
            _appId = info.metaData.getString("AppId");

            _defaultCode = info.metaData.getString("DefaultPhoneCode");

            // An absent or empty value falls back to "+7". A configured value has its first
            // character removed before the lookup.
            if (_defaultCode == null || _defaultCode.isEmpty()) {
                _defaultCode = "+7";
            } else {
                _defaultCode = _defaultCode.substring(1);
            }

            applyCode(SelectCodeDialog.getByCode(_defaultCode));

        } catch (PackageManager.NameNotFoundException nameNotFoundException) {

        }

        // Every edit runs updateUIState again, so the login button turns on as soon as both fields
        // pass their length thresholds.
        _editLogin.addTextChangedListener(new TextWatcher() {

            PhoneNumberFormattingTextWatcher _wather = new PhoneNumberFormattingTextWatcher();

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateUIState();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        _editLogin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the Next action after moving focus by hand. Any other
                // action returns false and is left to default handling.
                if (EditorInfo.IME_ACTION_NEXT == actionId) {
                    _editPassword.requestFocus();

                    return true;
                }
                return false;
            }
        });

        _editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                updateUIState();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        _editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard submits exactly as the login button does.
                if (EditorInfo.IME_ACTION_DONE == actionId) {

                    onLoginClick();

                    return true;
                }
                return false;
            }
        });

        _btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginClick();
            }
        });

        // Recovery and registration open external pages through WebActivity instead of handling
        // them on this screen.
        _btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebActivity.showInBrowser("https://service.example/auth/recovery", getActivity());
            }
        });

        _btnBecome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                WebActivity.showInBrowser("https://service.example/auth/register", getActivity());
            }
        });

        _code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog reports the chosen code back through OnCodeSelected, which goes
                // through applyCode.
                SelectCodeDialog.show(getActivity(), AuthFragment.this);
            }
        });

        _code.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Pads the phone field so its text starts 5 dp past the right edge of the code
                // label. For example, right = 120 px at density 2 gives a left padding of 130 px.
                // It runs again whenever the label's width changes with a new code.
                float density = getResources().getDisplayMetrics().density;
                _editLogin.setPadding(right + (int) (5 * density), _editLogin.getPaddingTop(), _editLogin.getPaddingRight(), _editLogin.getPaddingBottom());
            }
        });

        // Styling runs last because styleForTheme changes the fields and buttons bound above by
        // reference.
        styleForTheme(v);
        return v;
    }

    /** Модернизированная тема (флаг): перекрашиваем экран авторизации. */
    private void styleForTheme(View root) {
        Context ctx = root.getContext();
        // With the theme flag off, the XML styling stays untouched.
        if (!UiTheme.enabled(ctx)) return;

        root.setBackgroundColor(Ui.BG);

        // логотип в светлой теме — светлая версия
        View logo = root.findViewById(R.id.frg_auth_logo);
        // getIdentifier returns 0 when no such drawable exists, so the logo changes only when the
        // light version is packaged and the theme is not dark.
        int lightLogo = ctx.getResources().getIdentifier("primary_logo_light", "drawable", ctx.getPackageName());
        if (!Ui.DARK && lightLogo != 0 && logo instanceof ImageView) {
            ((ImageView) logo).setImageResource(lightLogo);
        }

        int pad = Ui.dp(ctx, 12f);
        // поля ввода: контур + скругление, и свой курсор на SDK 29+
        for (EditText e : new EditText[]{_editLogin, _editPassword, serverUri}) {
            if (e == null) continue;
            e.setTextColor(Ui.TEXT);
            e.setHintTextColor(Ui.GRAY);
            e.setBackground(Ui.outlined(ctx, Ui.CARD, 12f));
            // The phone field keeps its current left padding, because the layout listener in
            // onCreateView sets that value from the code label's width.
            e.setPadding(e == _editLogin ? e.getPaddingLeft() : pad, pad, pad, pad);
            // setTextCursorDrawable exists only from API 29 (Q), so older devices keep the default
            // cursor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                GradientDrawable cursor = Ui.shape(ctx, Ui.TEXT, 1f);
                cursor.setSize(Ui.dp(ctx, 2f), Ui.dp(ctx, 22f));
                e.setTextCursorDrawable(cursor);
            }
        }
        _code.setTextColor(Ui.TEXT);
        _code.setBackgroundColor(Color.TRANSPARENT);
        for (Drawable d : _code.getCompoundDrawables()) {
            // mutate() gives this view its own drawable copy, so the tint does not reach other
            // views that share the same resource.
            if (d != null) d.mutate().setColorFilter(Ui.TEXT, PorterDuff.Mode.SRC_IN);
        }
        // кликабельный просмотр кода — прижат к верхней и нижней границе поля ввода телефона
        if (_code.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams codeLp = (RelativeLayout.LayoutParams) _code.getLayoutParams();
            codeLp.addRule(RelativeLayout.ALIGN_TOP, R.id.frg_auth_phone);
            codeLp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.frg_auth_phone);
            _code.setLayoutParams(codeLp);
        }

        // шестерёнка настроек сервера
        _btnEditServer.setColorFilter(Ui.GRAY);

        // подпись «Запомнить» и кнопки-ссылки
        View labelSave = root.findViewById(R.id.remember);
        if (labelSave instanceof TextView) ((TextView) labelSave).setTextColor(Ui.TEXT);
        for (Button b : new Button[]{_btnBecome, _btnRestore}) {
            if (b != null) { b.setBackgroundColor(Color.TRANSPARENT); b.setTextColor(Ui.GRAY); }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The handler runs on the UI thread, which lets updateCoreState touch views directly.
        _stateChanged = TaxiSoftApp.getApp(this).getOnCoreStateChangedEvent().NextOnUI(new TaskRunnable<TaskResult<Integer>, Void>() {
            @Override
            protected Void run(TaskResult<Integer> data) {

                updateCoreState();

                return null;
            }
        });

        // Called once right away so the current state shows without waiting for the next change.
        updateCoreState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling here stops state callbacks from reaching views after the fragment is stopped.
        if (_stateChanged != null) {
            _stateChanged.cancel();
            _stateChanged = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState == null) {
            outState = new Bundle();
        }

        outState.putBoolean(STATE_KEY_RESTORED, _restored);
        outState.putString(STATE_KEY_CODE, _phoneCode.getCode());
        outState.putString(STATE_KEY_PHONE, _editLogin.getRawText());
        outState.putString(STATE_KEY_PASS, _editPassword.getText().toString());
    }

    @Override
    public void onViewStateRestored(Bundle outState) {
        super.onViewStateRestored(outState);

        // The bundle here is the one saved by onSaveInstanceState. Each value is applied only when
        // its key is present, and applyCode ignores a code equal to the current one.
        if (outState != null) {
            _restored = outState.getBoolean(STATE_KEY_RESTORED, false);

            String strCode = outState.getString(STATE_KEY_CODE, null);

            if (strCode != null) {
                applyCode(SelectCodeDialog.getByCode(strCode));
            }

            String strPhone = outState.getString(STATE_KEY_PHONE, null);

            if (strPhone != null) {
                _editLogin.setRawText(strPhone);
            }

            String strPassword = outState.getString(STATE_KEY_PASS, null);

            if (strPassword != null) {
                _editPassword.setText(strPassword);
            }
        }
    }

    private void applyCode(SelectCodeDialog.Code selected) {
        // A reference check: picking the code that is already active leaves the mask and the typed
        // text alone.
        if (selected == _phoneCode) {
            return;
        }

        _phoneCode = selected;

        _editLogin.setMask(_phoneCode.getMask());
        _code.setText(_phoneCode.getCode());
    }

    /**
     * Builds the full digits-only number from the code and the field text. For example, code "+7"
     * and text "(912) 345-67-89" give "79123456789".
     */
    private String getCleanPhone() {
        StringBuilder phone = new StringBuilder();

        Matcher matcher = _digitsPattern.matcher(_phoneCode.getCode() + _editLogin.getText());

        while (matcher.find()) {
            phone.append(matcher.group());
        }

        return phone.toString();
    }

    private void updateCoreState() {
        int state = TaxiSoftApp.getApp(this).getCoreState();

        logger.debug("updateCoreState: state=%d, restored=%b", state, _restored);

        // Stored credentials load only once the core is past the not-connected state, and only
        // once per saved instance state.
        if (state > TaxiSoftApp.CORE_STATE_NOT_CONNECTED && !_restored) {
            _restored = true;
            LocalSettings settings = TaxiSoftApp.getApp(this).getSettings();

            String login = settings.getLogin();
            String pass = settings.getPassword();
            String settingsPhoneCode = settings.getPhoneCode();

            logger.debug("Проверка сохраненных данных: login=%s, phoneCode=%s",
                LogRedactor.maskLogin(login), settingsPhoneCode != null ? settingsPhoneCode : "null");

            // The form is filled only when both login and password are stored. A stored code that
            // cannot be found is logged and the current code is kept.
            if (login != null && pass != null) {
                logger.debug("Восстанавливаю сохраненные данные для авторизации");
                
                // Восстанавливаем код страны если есть
                if (settingsPhoneCode != null) {
                    SelectCodeDialog.Code code = SelectCodeDialog.getByCode(settingsPhoneCode);
                    if (code != null) {
                        applyCode(code);
                        logger.debug("Применен код страны: %s", code.getCode());
                    } else {
                        logger.debug("Не найден код страны для: %s", settingsPhoneCode);
                    }
                }
                
                _editLogin.setRawText(login);
                _editPassword.setText(pass);
                // The switch is turned on because the values came from saved settings.
                _cbSave.setChecked(true);
                logger.debug("Установлены сохраненные данные для авторизации");
            } else {
                logger.debug("Нет сохраненных данных для авторизации");
            }

            logger.debug("RESTORE %b on %d", getActivity().getIntent().getBooleanExtra("AFTER_CRASH", false), state);

            if (getActivity() != null && getActivity().getIntent() != null) {
                // Auto-login after a crash needs all four conditions: the AFTER_CRASH intent
                // extra, the app flag still unset, the core waiting for authorization, and
                // AutoLogin enabled. Setting the app-wide flag before the call keeps later state
                // changes from starting login again.
                if (getActivity().getIntent().getBooleanExtra("AFTER_CRASH", false)
                        && !TaxiSoftApp.getApp(this).handledAfterCrash
                        && state == TaxiCore.STATE_NEED_AUTHORIZE && AutoLogin.isEnabled(getActivity())) {
                    //Если мы запущены для обработки падения - самое время перейти к авторизации
                    TaxiSoftApp.getApp(this).handledAfterCrash = true;

                    onLoginClick();
                }
            }
        }

        // Runs on every state change, even after the one-time restore is done.
        updateUIState();
    }

    private void updateUIState() {
        int state = TaxiSoftApp.getApp(this).getCoreState();
        // Every state from STATE_TEST_AUTHORIZE upward counts as busy: the spinner shows and the
        // button turns into cancel.
        boolean working = state >= TaxiCore.STATE_TEST_AUTHORIZE;

        // While busy the button stays enabled so it can cancel. Otherwise it needs more than 3
        // characters of phone text and more than 2 of password; for example "912" with "abc" keeps
        // it disabled.
        _btnLogin.setEnabled(working || (_editLogin.getText().length() > 3 && _editPassword.getText().length() > 2));
        _btnLogin.setText(working ? R.string.frg_auth_cancel : R.string.frg_auth_enter);

        // Input fields, the switch and the link buttons are usable only while the core waits for
        // authorization.
        _editLogin.setEnabled(state == TaxiCore.STATE_NEED_AUTHORIZE);
        _editPassword.setEnabled(state == TaxiCore.STATE_NEED_AUTHORIZE);
        _cbSave.setEnabled(state == TaxiCore.STATE_NEED_AUTHORIZE);
        _btnRestore.setEnabled(state == TaxiCore.STATE_NEED_AUTHORIZE);
        _btnBecome.setEnabled(state == TaxiCore.STATE_NEED_AUTHORIZE);

        // INVISIBLE rather than GONE keeps the spinner's space in the layout, so nothing shifts
        // when it toggles.
        _pbSpinner.setVisibility(working ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public void OnCodeSelected(SelectCodeDialog.Code selected) {
        applyCode(selected);
    }

    private void showDialogChangeServer() {
        ServerChangeDialog serverChangeDialog = new ServerChangeDialog();

        TaxiSoftApp.getApp(this).addPopupView(serverChangeDialog.setListener(new ServerChangeDialog.Listener() {
            @Override
            public void onTimeSelected(String selectedTime) {
                new UiSettings(getActivity()).setNewUriServer(selectedTime);
                uriEdit = selectedTime;
            }
        }));
    }

    private void onLoginClick() {
        UiSettings uiSettings = new UiSettings(getActivity());

        // Values saved in UiSettings take priority, and the meta-data values are passed in as
        // defaults.
        String serverUri = uiSettings.getServer(_server);
        String appId = uiSettings.getAppId(_appId);

        TaxiSoftApp app = TaxiSoftApp.getApp(this);
        boolean shouldSave = _cbSave.isChecked();

        logger.debug("onLoginClick: state=%d, save=%b, phone=%s", app.getCoreState(), shouldSave, LogRedactor.maskLogin(getCleanPhone()));

        // A running test authorization is cancelled through logout. Authorization is sent only in
        // STATE_NEED_AUTHORIZE, and any other state does nothing.
        if (app.getCoreState() == TaxiCore.STATE_TEST_AUTHORIZE) {
            app.logout();
        } else if (app.getCoreState() == TaxiCore.STATE_NEED_AUTHORIZE) {
            String phoneCode = _phoneCode.getCode();
            String phone = _editLogin.getRawText();
            String password = _editPassword.getText().toString();
            logger.debug("Authorizing with phone=%s, code=%s, save=%b", LogRedactor.maskLogin(getCleanPhone()), phoneCode, shouldSave);
            // authorize gets the digits-only full number and, separately, the raw local part and
            // the code, along with the remember flag.
            app.authorize(getCleanPhone(), phone, password, shouldSave, phoneCode, serverUri, appId);
        }
    }
}
