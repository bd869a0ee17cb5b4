/*
 * Base for settings dialogs made of switch and radio rows. show builds a themed, untitled
 * AlertDialog with a transparent window background around the setting_dialog layout. init sets the
 * title and the OK button, then calls addItems, where subclasses add rows with addSwitch and
 * addRadio. onCheckedChanged forwards switch changes to onSwitchChanged and treats all radio
 * buttons as one group before calling onRadioSelected. OK calls onOk and then dismisses, and
 * onDismiss notifies the listener.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;

public class SettingDialogBase extends PopupViewBase implements CompoundButton.OnCheckedChangeListener {

    /**
     * True only while addItems runs, so the initial setChecked calls on new rows don't trigger the
     * change hooks.
     */
    private boolean _ignoreEvents = false;
    private ISettingDialogListener _listener;
    private LayoutInflater _inflater;
    private LinearLayout _items;
    /**
     * Holds every radio added by addRadio across the whole dialog; it is rebuilt on each show.
     */
    private List<RadioButton> _rbs;

    /**
     * Returns this so the call can be chained after construction.
     */
    public SettingDialogBase setListener(ISettingDialogListener listener) {
        _listener = listener;
        return this;
    }

    public interface ISettingDialogListener {
        void onComplete();
    }

    @Override
    protected void onDismiss() {
        // The listener is told after the base dismissal handling has run.
        super.onDismiss();

        if (_listener != null) {
            _listener.onComplete();
        }
    }

    @Override
    protected Dialog show(TaxiSoftApp app, Context context) {
        // Reset before init runs, because addRadio appends to this list.
        _rbs = new ArrayList<RadioButton>();
        // Wrapping the context in AppTheme_Dialog styles the dialog and the rows inflated into it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme_Dialog));
        builder.setCancelable(true);
        builder.setView(init(app, context));
        builder.setOnCancelListener(getDefaultCancelListener());
        AlertDialog dialog = builder.create();
        // The transparent background lets the layout draw its own, and the title feature is
        // dropped because the layout has its own title view.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    protected View init(final TaxiSoftApp app, Context context) {
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View root = _inflater.inflate(R.layout.setting_dialog, null);
        _items = root.findViewById(R.id.items);
        ((TextView) root.findViewById(R.id.title)).setText(getTitle(app));

        root.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onOk runs before the dialog closes, so subclasses can save their choices there.
                onOk(app);
                dismiss();
            }
        });
        _ignoreEvents = true;
        addItems(app);
        _ignoreEvents = false;
        return root;
    }

    protected String getTitle(TaxiSoftApp app) {
        return "Settings";
    }

    protected void onOk(TaxiSoftApp app) {
    }

    protected void addItems(final TaxiSoftApp app) {

    }

    /**
     * No divider goes before the first row, so three rows get two dividers.
     */
    private void addDivider() {
        if (_items.getChildCount() == 0)
            return;

        _inflater.inflate(R.layout.setting_divider, _items);
    }

    protected View addSwitch(String title, String summery, boolean check) {
        addDivider();
        View v = _inflater.inflate(R.layout.settings_switch, null);
        TextView text = v.findViewById(R.id.title);
        text.setText(title);
        text = v.findViewById(R.id.subtitle);
        text.setText(summery);

        final SwitchButton checkBox = v.findViewById(R.id.check);
        _items.addView(v);
        // The listener is attached before setChecked, so setting the initial state does reach
        // onCheckedChanged; only _ignoreEvents keeps it quiet, and rows added outside addItems
        // will fire the hooks.
        checkBox.setOnCheckedChangeListener(this);
        checkBox.setChecked(check);
        return checkBox;
    }

    protected View addRadio(String title, String summery, boolean check) {
        addDivider();
        View v = _inflater.inflate(R.layout.settings_radio, null);
        TextView text = v.findViewById(R.id.title);
        text.setText(title);
        text = v.findViewById(R.id.subtitle);
        text.setText(summery);

        final RadioButton checkBox = v.findViewById(R.id.check);
        _items.addView(v);
        // Registering the radio here is what makes it part of the single group handled in
        // onCheckedChanged.
        _rbs.add(checkBox);
        checkBox.setOnCheckedChangeListener(this);
        checkBox.setChecked(check);
        return checkBox;
    }

    protected void onSwitchChanged(View view, boolean state) {
    }

    protected void onRadioSelected(View view) {
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean b) {
        if (_ignoreEvents) return;

        // Matches the exact class: only SwitchButton instances go to onSwitchChanged, and every
        // other button is treated as a radio.
        if (view.getClass() == SwitchButton.class) {
            onSwitchChanged(view, b);
            return;
        }

        // Uncheck events are ignored, including those caused by the loop below, so it never
        // recurses.
        if (!b) {
            return;
        }

        // Radio buttons act as one group: unchecking the others
        for (RadioButton rb : _rbs) {
            if (rb == view) continue;
            rb.setChecked(false);
        }
        // Called only for the radio that became checked, after all others in the group have been
        // unchecked.
        onRadioSelected((RadioButton) view);
    }
}
