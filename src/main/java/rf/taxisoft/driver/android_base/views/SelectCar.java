/*
 * Shows the driver's cars and the currently selected one. onCreateView inflates the layout and
 * gets the app object. init binds the header views and attaches a CarAdapter to the list. load
 * then subscribes to driver info. The order matters because the load callback writes to _adapter
 * and the header views that init creates.
 */
package rf.taxisoft.driver.android_base.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.adapters.CarAdapter;
import rf.taxisoft.driver.android_base.controls.CircleImageView;
import rf.taxisoft.driver.android_base.core.CarInfo;
import rf.taxisoft.driver.android_base.core.DriverInfo;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.ListUtils;
import rf.taxisoft.driver.android_base.utils.ImageUtils;

public class SelectCar extends INavigationItem {
    private TaxiSoftApp _app;
    private ListView _list;
    private CircleImageView _icon;
    private TextView _model;
    private TextView _description;

    private CarAdapter _adapter;

    public SelectCar() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frg_select_car, null);

        _app = TaxiSoftApp.getApp(this);

        init(root);
        load();

        return root;
    }

    private void init(View root) {
        _icon = (CircleImageView) root.findViewById(R.id.ivMainCar);
        _model = (TextView) root.findViewById(R.id.tvModelCar);
        _description = (TextView) root.findViewById(R.id.tvDescription);
        _list = (ListView) root.findViewById(R.id.listCar);
        _adapter = new CarAdapter(getContext());
        _list.setAdapter(_adapter);
    }

    private void load() {
        // Once the driver info task finishes, the callback fills the list and the header from that
        // single result.
        _app.getDriverInfo().getEventAndValue().NextOnUI(new TaskRunnable<TaskResult<DriverInfo>, Void>() {
            @Override
            protected Void run(TaskResult<DriverInfo> result) throws Exception {
                // A failed or unfinished result shows an error under the error_title_cars title
                // and leaves the list and header untouched.
                if (!result.isComplete()) {
                    _app.showError(_app.getString(R.string.error_title_cars), result.getException());
                    return null;
                }
                // Cars arrive as a sparse array and are converted to a list for the adapter; the
                // current id is set after the refresh so it applies to the new rows.
                _adapter.refresh(ListUtils.ListFromSparseArray( result.getResult().getCars() ) );
                _adapter.setCurrentId(result.getResult().getCurrentCarId());

                CarInfo car = result.getResult().getCurrentCar();
                if (car != null) {
                    ImageUtils.LoadImageToCircleImageViewThemed(_icon, car.getAvatarUrl(), R.attr.default_avatar);
                    _model.setText(car.getName());
                    _description.setText(car.getNumber());
                } else {
                    _icon.setImageResource(R.drawable.select_car);
                    _model.setText("");
                    _description.setText("");
                }
                return null;
            }
        });
    }

    @Override
    public boolean handleBack() {
        return false;
    }
}
