/*
 * Shows the popup_test layout in a cancelable AlertDialog themed with AppTheme_Dialog, which uses
 * the base class's default cancel listener. show builds the dialog around the view returned by
 * init, then makes the window background transparent so only the layout's own background is drawn.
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

public class PopupTest extends PopupViewBase {

    @Override
    protected Dialog show(TaxiSoftApp app, Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme_Dialog));
        builder.setCancelable(true);
        builder.setOnCancelListener(getDefaultCancelListener());
        builder.setView(init(app, context));
        final AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    protected View init(TaxiSoftApp app, Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so layout parameters on the XML root element are not
        // applied.
        View view = inflater.inflate(R.layout.popup_test, null);

        return view;
    }
}
