/*
 * Asks for a client rating with a RatingBar inside an AlertDialog; the positive button passes the
 * bar's current value to the listener, then dismisses the popup.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;

public class RatingDialog extends PopupViewBase {

    interface IRatingListener {
        void ratingSelected(float rating);
    }

    private IRatingListener _listener;

    public RatingDialog() {
        super();
    }

    public RatingDialog setListener(IRatingListener listener) {
        _listener = listener;
        return this;
    }

    @Override
    public Dialog show(TaxiSoftApp app, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.make_client_rating);
        // Not cancelable, so back and outside touches do not close it; the Ok button is the exit
        // the dialog offers.
        builder.setCancelable(false);
        builder.setOnCancelListener(getDefaultCancelListener());

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the dialog takes the view through setView.
        final View view = inflater.inflate(R.layout.rating_dialog, null);

        final RatingBar rating_bar = (RatingBar) view.findViewById(R.id.rating_dialog_rating_bar);

        builder.setView(view);
        builder.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The rating is read at click time, as the float the bar reports; with no listener
                // it is simply dropped.
                if (_listener != null)
                    _listener.ratingSelected(rating_bar.getRating());
                // Here dismiss runs after the listener, the reverse of the order in
                // QuestionPopupView.
                dismiss();
            }
        });

        return builder.create();
    }
}
