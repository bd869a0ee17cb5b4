/*
 * Shows a new-order offer as a bottom-sheet dialog built from the same OfferContent blocks as the
 * order screen, and counts down the time left to accept it. The constructor chains tick() onto the
 * offer's timeout event on the UI thread, and onDismiss() cancels that chain. show() builds the
 * dialog and wires accept, reject and Back to confirm() or reject() on the offer. tick() either
 * closes the popup after timeout or refreshes the accept button's remaining-time label and
 * progress.
 */
package rf.taxisoft.driver.android_base.order;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.NewOrder;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

public class OrderOfferPopup extends PopupViewBase {
    private final NewOrder offer;
    private final int fullTime;
    private final ITask<Void> onTimeout;
    private AcceptButton accept;
    private Dialog dialog;

    public OrderOfferPopup(NewOrder offer) {
        this.offer = offer;
        // The full time is kept at least 1 because it is the divisor of the accept button's
        // progress fraction; an offer arriving with 0 seconds left would otherwise divide by zero.
        this.fullTime = Math.max(1, offer.getLost());
        this.onTimeout = offer.getTimeoutEvent().NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
            @Override
            protected Void run(TaskResult<Void> taskResult) throws Exception {
                tick();
                return null;
            }
        });
    }

    @Override
    protected void onDismiss() {
        onTimeout.cancel();
    }

    @Override
    protected Dialog show(TaxiSoftApp app, Context context) {
        // An offer that has already expired produces no dialog: the popup dismisses itself and
        // returns null.
        if (offer == null || offer.isTimeout()) {
            dismiss();
            return null;
        }

        OfferContent content = OfferContent.build(context, offer.getOrder(), true, null, null,
                () -> {
                    // Accepting confirms the offer, brings the main activity forward and closes
                    // both the popup and its dialog; rejecting only rejects and closes.
                    offer.confirm();
                    app.showMainActivity();
                    close();
                },
                () -> {
                    offer.reject();
                    close();
                });
        accept = content.accept;

        // Тело шита — те же блоки разметки, что и на экране заказа
        LinearLayout sheet = Ui.column(context);
        int side = Ui.dp(context, 12);
        sheet.setPadding(side, Ui.dp(context, 14), side, side);
        sheet.setBackground(Ui.shape(context, Ui.SHEET, 22));
        for (int i = 0; i < content.blocks.size(); i++) {
            View block = content.blocks.get(i);
            // Each block takes the full width and its own height (MATCH_PARENT, WRAP_CONTENT);
            // every block after the first gets an 8 dp gap above it.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            if (i > 0) {
                params.topMargin = Ui.dp(context, 8);
            }
            sheet.addView(block, params);
        }

        // Прокрутка, если блоки не помещаются по высоте
        NestedScrollView scroll = new NestedScrollView(context);
        scroll.addView(sheet);

        Dialog dialog = new Dialog(context, Ui.DARK
                ? android.R.style.Theme_DeviceDefault_Dialog_NoActionBar
                : android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        dialog.setContentView(scroll);
        dialog.setCancelable(true);
        // Cancelling the dialog (Back or an outside touch) rejects the offer and dismisses only
        // the popup, since the dialog is already going away.
        dialog.setOnCancelListener(d -> {
            // «Назад» на шите предложения = отказ от заказа
            offer.reject();
            dismiss();
        });

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded sheet shape show through; the
            // dialog is docked at the bottom, full width, with a 6 dp inset on the sides and
            // bottom.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(-1, -2);
            window.getDecorView().setPadding(Ui.dp(context, 6), 0, Ui.dp(context, 6), Ui.dp(context, 6));
        }
        this.dialog = dialog;
        // Fills in the accept button's countdown immediately instead of waiting for the first
        // timeout event.
        tick();
        return dialog;
    }

    private void tick() {
        if (offer.isTimeout()) {
            close();
        } else if (accept != null) {
            Context context = accept.getContext();
            // The progress is the remaining fraction of the initial time: 15 of 30 seconds left
            // gives 0.5.
            accept.set(context.getString(R.string.order_accept),
                    OrderTexts.seconds(context, offer.getLost()),
                    offer.getLost() / (float) fullTime);
        }
    }

    /**
     * Dismisses the popup, then the dialog if it is still on screen; the dialog reference is null
     * until show() has built it.
     */
    private void close() {
        dismiss();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
