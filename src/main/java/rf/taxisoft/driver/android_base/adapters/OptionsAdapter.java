/*
 * Lists driver options, each with a name and an on/off switch, and stores a switch change on the
 * option before reporting it to the IListener. getView reuses row views, refills the name and the
 * switch, and each time attaches a new change listener bound to that row's option.
 */
package rf.taxisoft.driver.android_base.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import java.util.List;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.DriverOptions;

public class OptionsAdapter extends BaseAdapter {

    public interface IListener{
        void onOptionChanged(DriverOptions o, boolean value);
    }

    private final IListener _listener;

    /**
     * The list is kept by reference, and getCount and getItem read it directly, so it must not be
     * null.
     */
    public OptionsAdapter(Context ctx, List<DriverOptions> o, IListener listener){
        this.ctx = ctx;
        objects = o;
        _listener = listener;
        inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    Context ctx;
    List<DriverOptions> objects;
    LayoutInflater inflater;


    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Inflated with no parent, so no parent layout parameters are applied to the row root.
            convertView = inflater.inflate(R.layout.frg_lk_view_options_list_item, null);
        }

        DriverOptions p = objects.get(position);

        TextView txtNameOptions = convertView.findViewById(R.id.lk_view_options_item_tv_name_opions);
        SwitchButton switchButton = convertView.findViewById(R.id.lk_view_options_item_switch);

        txtNameOptions.setText(p.name());
        switchButton.setChecked(p.enabled());
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changes on a row that is not shown on screen are ignored.
                if(!buttonView.isShown())
                    return;
                // Only a real change is stored and reported, so a checked event on an already
                // enabled option does nothing; the option is updated before the listener hears of
                // it.
                if(isChecked != p.enabled() && _listener != null){
                    p.enabled(isChecked);
                    _listener.onOptionChanged(p, isChecked);
                }
            }
        });

        return convertView;
    }
}
