/*
 * Error popup whose title, message and optional code are fixed at construction. When ShiftsApi
 * reports availability for the context, show builds a SystemSheet from the message as parsed by
 * ShiftErrors. Otherwise it builds a plain AlertDialog with the raw message. same and hasTitle let
 * callers compare a showing popup with new text, and close dismisses it and also asks the app to
 * drop it.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftErrors;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

public class ErrorPopupView extends PopupViewBase {

    private final String _title;
    private final String _message;
    private final String _code;

    public ErrorPopupView(String title, String message, String code) {
        _title = title;
        _message = message;
        _code = code;
    }

    public boolean same(String title, String message) {
        // TextUtils.equals treats two nulls as equal, so a popup built with a null title matches a
        // null title.
        return TextUtils.equals(_title, title) && TextUtils.equals(_message, message);
    }

    public boolean hasTitle(String title) {
        return TextUtils.equals(_title, title);
    }

    public void close(TaxiSoftApp app) {
        dismiss();
        app.dismissDialog(this);
    }

    @Override
    public Dialog show(TaxiSoftApp app, Context context) {
        // A null or empty title falls back to the generic error string in both branches.
        String title = TextUtils.isEmpty(_title) ? context.getString(R.string.error) : _title;
        if (ShiftsApi.isAvailable(context)) {
            ShiftErrors.Parsed parsed = ShiftErrors.parse(_message);
            SystemSheet sheet = new SystemSheet(context)
                    .head(R.drawable.ic_ui_info, Ui.ORANGE, title, null)
                    .text(parsed.text.isEmpty() ? context.getString(R.string.sheet_error_unknown) : parsed.text);
            // A code passed to the constructor wins over one parsed out of the message.
            String code = _code == null ? parsed.code : _code;
            ErrorPopupView self = this;
            // Both the close button and closing the sheet any other way dismiss this popup.
            return sheet.code(code)
                    .button(context.getString(R.string.sheet_close), 0, () -> self.dismiss())
                    .onClose(() -> self.dismiss())
                    .build();
        }
        // The fallback dialog shows _message exactly as given, without parsing.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(_message)
                .setPositiveButton(R.string.ok, getDefaultOnClickListener())
                .setOnCancelListener(getDefaultCancelListener())
                .create();
    }
}
