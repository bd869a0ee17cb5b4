/*
 * Shows one dispatcher message as a SystemSheet when ShiftsApi is available or as an AlertDialog
 * otherwise, with OK and any close both dismissing the popup. The sent time is formatted with
 * date, time and short month names, and is left out when the message has no date.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.format.DateUtils;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.Message;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/**
 * A message from the dispatcher: its title (or "Message"), the time it was sent and the text.
 */
public class MessagePopupView extends PopupViewBase {
    private final Message _message;

    public MessagePopupView(Message message) {
        _message = message;
    }

    public Message getMessage() {
        return _message;
    }

    @Override
    protected Dialog show(TaxiSoftApp app, Context context) {
        // Nothing to show without a message.
        if (_message == null) return null;
        String title = _message.hasTitle() ? _message.getTitle() : context.getString(R.string.sheet_message_title);
        // A missing date leaves when null; the sheet head then gets null as its second line.
        String when = _message.getDate() == null ? null
                : DateUtils.formatDateTime(context, _message.getDate().getMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);

        // Uses the app's own sheet when ShiftsApi is available, otherwise a plain AlertDialog.
        if (ShiftsApi.isAvailable(context)) {
            return new SystemSheet(context)
                    .head(R.drawable.ic_ui_chat, Ui.PURPLE, title, when)
                    .text(_message.getText())
                    .button(context.getString(R.string.ok), SystemSheet.PRIMARY, this::dismiss)
                    .onClose(this::dismiss)
                    .build();
        }
        // With a date the text reads the time, a blank line, then the message text; without one,
        // the text alone.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(when == null ? _message.getText() : when + "\n\n" + _message.getText())
                .setPositiveButton(R.string.ok, getDefaultOnClickListener())
                .setOnCancelListener(getDefaultCancelListener())
                .create();
    }
}
