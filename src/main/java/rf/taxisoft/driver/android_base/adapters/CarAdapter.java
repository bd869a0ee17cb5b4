/*
 * Lists the driver's cars with avatar, name and number, and marks the selected car with a radio
 * button. The current id lives in the adapter and each CarFiller reads it in fillView. So
 * setCurrentId only has to trigger a redraw for every visible row to update its check.
 */
package rf.taxisoft.driver.android_base.adapters;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.CircleImageView;
import rf.taxisoft.driver.android_base.core.CarInfo;
import rf.taxisoft.driver.android_base.utils.ImageUtils;

public class CarAdapter extends BaseListAdapter<CarInfo> {

    /**
     * Starts at 0, so before setCurrentId is called a car whose id is 0 shows as checked; every
     * row with a matching id is checked.
     */
    private int _currentId;

    public CarAdapter(Context context) {
        super(context);
    }

    @Override
    public IBaseFiller<CarInfo> createFiller() {
        return new CarFiller();
    }

    public void setCurrentId(int id){
        _currentId = id;
        notifyDataSetChanged();
    }

    private boolean isCurrent(int id){
        return id == _currentId;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private class CarFiller implements IBaseFiller<CarInfo>{
        private CircleImageView _icon;
        private TextView _model;
        private TextView _description;
        private RadioButton _check;

        @Override
        public int getLayoutResource() {
            return R.layout.select_car_item;
        }

        @Override
        public void bindView(View v) {
            _icon = v.findViewById(R.id.ivCar);
            _model = v.findViewById(R.id.tvModelCar);
            _description = v.findViewById(R.id.tvDescriptionCar);
            _check = v.findViewById(R.id.rbSelect);
        }

        @Override
        public void fillView(CarInfo item) {
            // Passes the avatar URL together with the theme attribute default_avatar for the
            // circular icon.
            ImageUtils.LoadImageToCircleImageViewThemed(_icon, item.getAvatarUrl(), R.attr.default_avatar);
            _model.setText(item.getName());
            _description.setText(item.getNumber());
            _check.setChecked(isCurrent(item.getId()));
        }
    }
}
