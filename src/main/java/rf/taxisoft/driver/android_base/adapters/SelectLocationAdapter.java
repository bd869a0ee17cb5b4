/*
 * Lists addresses to choose from, each row showing the address name with an icon. The last address
 * in the list gets the finish marker and every other address gets the stop icon, the same icons
 * the order map uses.
 */
package rf.taxisoft.driver.android_base.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.GeoAddress;

public class SelectLocationAdapter extends BaseListAdapter<GeoAddress> {

    public SelectLocationAdapter(Context context) {
        super(context);
    }

    @Override
    public IBaseFiller<GeoAddress> createFiller() {
        return new LocationFiller();
    }

    /**
     * Uses indexOf, which finds the first equal item. With addresses A, B, A, both A rows resolve
     * to index 0 rather than 2, so neither gets the finish icon.
     */
    private boolean isLast(GeoAddress a){
        return _items.indexOf(a) == _items.size() - 1;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }


    private class LocationFiller implements IBaseFiller<GeoAddress>{

        private ImageView _icon;
        private TextView _text;
        @Override
        public int getLayoutResource() {
            return R.layout.select_location_popup_item;
        }

        @Override
        public void bindView(View view) {
            _icon = (ImageView)view.findViewById(R.id.icon);
            _text = (TextView)view.findViewById(R.id.text);
        }

        @Override
        public void fillView(GeoAddress item) {
            _text.setText(item.getName());



            if(!isLast(item)){
                _icon.setImageResource(R.drawable.map_adr);
            }
            else {
                _icon.setImageResource(R.drawable.marker_finish);
            }
        }
    }




}
