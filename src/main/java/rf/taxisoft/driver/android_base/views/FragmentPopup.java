/*
 * Builds a cancelable themed dialog whose content is the full-size FrameLayout returned by init.
 * show wraps the parent context in the dialog theme, attaches the container and the base class's
 * default cancel listener, then clears the window background.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;

public class FragmentPopup extends PopupViewBase {
    @Override
    protected Dialog show(TaxiSoftApp app, Context parentContext) {
        // The dialog is inflated with the AppTheme_Dialog style layered over the caller's context,
        // so views built from this builder pick up that theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(parentContext, R.style.AppTheme_Dialog));
        builder.setCancelable(true);

        View container = init(app, parentContext);
        builder.setView(container);
        builder.setOnCancelListener(getDefaultCancelListener());

        AlertDialog d = builder.create();
        // A transparent window background means only the container's own drawing is visible, with
        // no default dialog frame around it.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return d;
    }

    /**
     * Subclasses can override this to supply other content. parentContext must be a
     * FragmentActivity, because the cast below throws ClassCastException for any other context.
     */
    protected View init(TaxiSoftApp app, Context parentContext) {
        FrameLayout dialogContainer = new FrameLayout(parentContext);
        dialogContainer.setBackgroundColor(0x12E334);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogContainer.setLayoutParams(params);
        ((FragmentActivity)parentContext).getSupportFragmentManager();

        return dialogContainer;
    }
}
