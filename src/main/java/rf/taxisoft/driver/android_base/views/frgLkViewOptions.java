/*
 * Shows the driver's options as a list. When the view is created it asks the app for driver
 * options and handles the result on the UI thread: a failure becomes a long toast, a success is
 * copied from the SparseArray into a list and bound to a new OptionsAdapter. The adapter reports
 * each toggle through onOptionChanged, which forwards the option id and new state to the app.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.adapters.OptionsAdapter;
import rf.taxisoft.driver.android_base.core.DriverOptions;
import rf.taxisoft.driver.android_base.core.net.commands.DriverOptionsResponse;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.lk.ProfileLoadState;

public class frgLkViewOptions  extends Fragment implements OptionsAdapter.IListener{

    ListView lvOptions;
    OptionsAdapter optionsAdapter;
    /**
     * Reused across results; cleared before each refill.
     */
    ArrayList<DriverOptions> optionsItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable  ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_lk_view2_options, null);
        Log.d("LOG_TAG", "Start Options");

        lvOptions = view.findViewById(R.id.lk_view_options_list_view);
        TaxiSoftApp.getApp(this).getDriverOptions().NextOnUI(new TaskRunnable<TaskResult<DriverOptionsResponse>, Void>() {
            @Override
            protected Void run(TaskResult<DriverOptionsResponse> result) throws Exception {
                // The fragment may already be detached when the result arrives, so the context is
                // checked before showing a toast.
                if (!ProfileLoadState.hasResult(result)) {
                    Context context = getContext();
                    if (context != null) {
                        String message = ProfileLoadState.failureMessage(
                                context.getString(R.string.lk_options_unavailable),
                                ProfileLoadState.failureOf(result));
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                    return null;
                }
                SparseArray<DriverOptions> _optionsMap = result.getResult().getDriverOptions();

                optionsItems.clear();
                // SparseArray values come in ascending key order, so options are listed in that
                // order.
                for (int i=0;i<_optionsMap.size();i++) {
                    optionsItems.add(_optionsMap.valueAt(i));
                }
                fillData(optionsItems);
                return null;
            }
        });

        return view;
    }

    void fillData(ArrayList<DriverOptions> items){

        // A new adapter is made on each fill rather than updating the old one.
        optionsAdapter = new OptionsAdapter(getContext(), items, this);
        lvOptions.setAdapter(optionsAdapter);

    }

    @Override
    public void onOptionChanged(DriverOptions newValue, boolean value) {
        // Only the id and new state are passed on; the DriverOptions object itself is not changed
        // here.
        TaxiSoftApp.getApp(this).updateDriverOption(newValue.id(), value);
    }
}
