/*
 * Yes/no popup built from a title, a text and two button labels. show builds the app's SystemSheet
 * when ShiftsApi.isAvailable is true and a stock AlertDialog otherwise. In both, each answer first
 * calls dismiss() and then reports to the listener, and closing or cancelling counts as negative.
 * The listener is optional and set fluently after construction.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

public class QuestionPopupView extends PopupViewBase {
    private final String _title;
    private final String _text;
    private final boolean _isCancelable;
    /**
     * Not final and null until setListener is called; every callback checks it before use.
     */
    private IQuestionPopupViewListener _listener;
    private final String _positiveText;
    private final String _negativeText;

    public QuestionPopupView(String title, String text, String positiveText, String negativeText,
                             boolean isCancelable) {
        super();
        _title = title;
        _text = text;
        _positiveText = positiveText;
        _negativeText = negativeText;
        _isCancelable = isCancelable;
    }

    public QuestionPopupView setListener(IQuestionPopupViewListener listener) {
        _listener = listener;
        return this;
    }

    @Override
    protected Dialog show(TaxiSoftApp app, Context context) {
        // Uses the app's own sheet when ShiftsApi is available, otherwise a plain AlertDialog.
        if (ShiftsApi.isAvailable(context))
            return new SystemSheet(context)
                .head(R.drawable.ic_ui_info, Ui.PURPLE_SOFT, _title, null)
                .text(_text)
                .button(_negativeText, 0, () -> {
                    dismiss();
                    // The local copy means the null check and the call use the same reference.
                    IQuestionPopupViewListener listener = _listener;
                    if (listener != null)
                        listener.onNegative();
                })
                .button(_positiveText, 1, () -> {
                    dismiss();
                    IQuestionPopupViewListener listener = _listener;
                    if (listener != null)
                        listener.onPositive();
                })
                .cancelable(_isCancelable)
                .onClose(() -> {
                    dismiss();
                    IQuestionPopupViewListener listener = _listener;
                    if (listener != null)
                        listener.onNegative(); // closing counts as a negative answer
                })
                .build();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(_title)
                .setMessage(_text)
                .setCancelable(_isCancelable);
        builder.setPositiveButton(_positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (_listener != null)
                    _listener.onPositive();
            }
        });
        builder.setNegativeButton(_negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (_listener != null)
                    _listener.onNegative();
            }
        });
        // A cancel is reported as negative, matching onClose in the sheet branch.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismiss();
                if (_listener != null)
                    _listener.onNegative();
            }
        });

        return builder.create();
    }

    public interface IQuestionPopupViewListener {
        void onPositive();

        void onNegative();
    }
}
