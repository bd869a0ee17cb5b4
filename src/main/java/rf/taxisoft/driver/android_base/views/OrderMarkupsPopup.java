/*
 * Shows a borderless, title-less themed dialog holding the inflated order markups layout. init
 * inflates that layout and returns it without binding any data or listeners, while show wraps it
 * in the dialog and attaches the default cancel listener.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;

public class OrderMarkupsPopup extends PopupViewBase
{
    /**
     * Set in init from the context's inflater service and kept after the view is built.
     */
    private LayoutInflater _inflater;

    @Override
    protected Dialog show(final TaxiSoftApp app, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme_Dialog));
        builder.setCancelable(true);

        builder.setView(init(app, context));
        builder.setOnCancelListener(getDefaultCancelListener());
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }


    protected View init(final TaxiSoftApp app, Context context) {
        _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View result = _inflater.inflate(R.layout.order_markups_popup, null);

        return result;
    }
}
