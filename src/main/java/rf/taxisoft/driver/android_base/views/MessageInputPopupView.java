/*
 * Popup that collects a line of text, shown as the app's SystemSheet when ShiftsApi is available
 * or as a plain AlertDialog otherwise. Both paths share one EditText and route the action button
 * to send. send trims the text, rejects an empty entry when required, and otherwise dismisses
 * before calling the listener. The title, subtitle and button are string resource ids; the
 * subtitle is also the hint and the error shown on an empty required entry. setListener must be
 * called before the button is pressed for the text to reach anyone.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/**
 * Asks for a line of text (for example the message a cancel reason requires) and hands it to the
 * listener. Closing the popup any other way sends nothing.
 */
public class MessageInputPopupView extends PopupViewBase {
    /**
     * String resource ids, resolved against the dialog's context when it is shown.
     */
    private final int _title;
    private final int _subtitle;
    private final int _button;
    /** When set, the button does nothing until some text is typed. */
    private final boolean _required;
    /**
     * May be null; send then just dismisses.
     */
    private IMessageInputPopupViewListener _listener;

    public MessageInputPopupView(int title, int subtitle, int button, boolean required) {
        _title = title;
        _subtitle = subtitle;
        _button = button;
        _required = required;
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public MessageInputPopupView setListener(IMessageInputPopupViewListener listener) {
        _listener = listener;
        return this;
    }

    public interface IMessageInputPopupViewListener {
        void onMessage(String message);
    }

    @Override
    protected Dialog show(TaxiSoftApp app, Context context) {
        final EditText edit = new EditText(context);
        // The multi-line flag lets the text wrap over 2 to 5 lines; sentence caps start each
        // sentence upper-case.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        edit.setMinLines(2);
        edit.setMaxLines(5);
        edit.setHint(_subtitle);

        if (ShiftsApi.isAvailable(context)) {
            int pad = Ui.dp(context, 12);
            edit.setTextColor(Ui.TEXT);
            edit.setHintTextColor(Ui.GRAY);
            edit.setBackground(Ui.outlined(context, Ui.CARD, 12));
            edit.setPadding(pad, pad, pad, pad);
            // onClose routes any close of the sheet to dismiss, which never reaches the listener.
            Dialog dialog = new SystemSheet(context)
                    .head(R.drawable.ic_ui_chat, Ui.PURPLE, context.getString(_title),
                            context.getString(_subtitle))
                    .view(edit)
                    .button(context.getString(_button), SystemSheet.PRIMARY, () -> send(edit))
                    .stay()
                    .onClose(this::dismiss)
                    .build();
            // Shows the keyboard when the window appears and resizes the window so the field stays
            // above it.
            showKeyboard(dialog);
            return dialog;
        }

        LinearLayout box = new LinearLayout(context);
        int pad = Ui.dp(context, 20);
        box.setPadding(pad, Ui.dp(context, 8), pad, 0);
        box.addView(edit, new LinearLayout.LayoutParams(-1, -2));
        // The null positive listener is replaced once the dialog is shown; Cancel and a back press
        // both use the base class's default handlers.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(_title)
                .setMessage(_subtitle)
                .setView(box)
                .setPositiveButton(_button, null)
                .setNegativeButton(R.string.cancel, getDefaultOnClickListener())
                .setOnCancelListener(getDefaultCancelListener())
                .create();
        // The button is wired after show so an empty required text keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> send(edit)));
        showKeyboard(dialog);
        return dialog;
    }

    private void send(EditText edit) {
        String text = edit.getText().toString().trim();
        // Example: with required set, "   " trims to empty, so the field shows the subtitle as an
        // error, takes focus, and the dialog stays open.
        if (_required && text.isEmpty()) {
            edit.setError(edit.getContext().getString(_subtitle));
            edit.requestFocus();
            return;
        }
        // Dismissed first, so the popup is already gone when the listener runs.
        dismiss();
        if (_listener != null) _listener.onMessage(text);
    }

    private static void showKeyboard(Dialog dialog) {
        // getWindow can return null; then no keyboard mode is set.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
