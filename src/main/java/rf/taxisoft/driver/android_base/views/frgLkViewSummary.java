/*
 * Shows today's trip statistics and the account balance. Two independent requests are started in
 * init, and each result is handled on the UI thread, filling only its own group of text views. On
 * failure that group gets dashes, and a long toast explains the problem. The last shown failure
 * details are shared by both handlers, so the same failure arriving from both requests is
 * announced once.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.core.net.commands.AccountBalanceResponse;
import rf.taxisoft.driver.android_base.core.net.commands.TodayStatisticsResponse;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.lk.ProfileLoadState;

public class frgLkViewSummary extends Fragment {

    private TextView _balance;
    private TextView _credits;
    private TextView _bonuses;

    private TextView _value_rides;
    private TextView _distance;
    private TextView _drive_time;
    private TextView _earned;
    /**
     * Details of the last failure toasted, used to suppress repeats.
     */
    private String _lastFailureShown;

    @Override
    public View onCreateView(LayoutInflater inflater,  @Nullable  ViewGroup container,  @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frg_lk_view2_summary, null);

        _balance   = root.findViewById(R.id.lk_summary_balans);
        _credits   = root.findViewById(R.id.lk_summary_credits);
        _bonuses   = root.findViewById(R.id.lk_summary_bonuses);
        _value_rides    = root.findViewById(R.id.lk_summary_value_rides);
        _distance  = root.findViewById(R.id.lk_summary_distance);
        _drive_time  = root.findViewById(R.id.lk_summary_total_drive_time);
        _earned = root.findViewById(R.id.lk_summary_total_earned);

        init(root);

        return root;
    }

    private void init(View root)
    {
        TaxiSoftApp.getApp(this).getTodayStatistics().NextOnUI(new TaskRunnable<TaskResult<TodayStatisticsResponse>, Void>(){
            @Override
            protected Void run(TaskResult<TodayStatisticsResponse> result) throws Exception {

                if (!ProfileLoadState.hasResult(result)) {
                    // Statistics failures touch only rides, distance, drive time and earnings; the
                    // balance group is left alone.
                    showUnavailable(new TextView[] {_value_rides, _distance, _drive_time, _earned},
                            R.string.lk_statistics_unavailable, ProfileLoadState.failureOf(result));
                    return null;
                }
                TodayStatisticsResponse response = result.getResult();
                // Numeric values are converted with String.valueOf, so no unit or formatting is
                // added.
                _value_rides.setText(String.valueOf(response.getRides()));
                _distance.setText(String.valueOf(response.getDistance()));
                _drive_time.setText(String.valueOf(response.getTime()));
                _earned.setText(String.valueOf(response.getEarned()));
                return null;
            }
        });

        TaxiSoftApp.getApp(this).getAccountBalance().NextOnUI(new TaskRunnable<TaskResult<AccountBalanceResponse>, Void>(){
            @Override
            protected Void run(TaskResult<AccountBalanceResponse> result) throws Exception {

                if (!ProfileLoadState.hasResult(result)) {
                    // Balance failures blank balance, credits and bonuses only.
                    showUnavailable(new TextView[] {_balance, _credits, _bonuses},
                            R.string.lk_balance_unavailable, ProfileLoadState.failureOf(result));
                    return null;
                }

                final AccountBalanceResponse response = result.getResult();

                _balance.setText(response.getBalance());
                _credits.setText(response.getCredits());
                _bonuses.setText(response.getBonuses());
                return null;
            }
        });
    }

    private void showUnavailable(TextView[] fields, int labelRes, Exception failure) {
        // Dashes are set even when no context is available for the toast.
        for (TextView field : fields) {
            if (field != null) field.setText("—");
        }
        Context context = getContext();
        if (context == null) return;
        String message = ProfileLoadState.failureMessage(context.getString(labelRes), failure);
        String details = ProfileLoadState.failureDetails(failure);
        // Null details always show a toast; for example, two requests failing with the same
        // "timeout" details toast once, while different details toast again.
        if (details == null || !details.equals(_lastFailureShown)) {
            _lastFailureShown = details;
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
