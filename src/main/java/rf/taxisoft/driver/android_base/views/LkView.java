/*
 * Shows the driver's account screen: a balance line and a list of account transactions. When the
 * view is created, init finds the widgets and subscribes to two app-level tasks, one for
 * transactions and one for the balance. Each subscription continues on the UI thread and ignores
 * results that are not complete. The first complete result fills its widget, and then that task is
 * cancelled and its field cleared. onDestroyView cancels whichever load has not finished yet.
 */
package rf.taxisoft.driver.android_base.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.adapters.AccountTransactionsAdapter;
import rf.taxisoft.driver.android_base.core.AccountTransaction;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

public class LkView extends INavigationItem {

    private TextView _name;
    private TextView _balance;
    private ListView _list;
    private ITask<Void> _loadTransactions;
    private ITask<Void> _loadBalance;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated without a parent, so it is not attached here; the returned view
        // is attached by the fragment machinery.
        final View view = inflater.inflate(R.layout.lk_view, null);
        init(view);
        return view;
    }

    /**
     * Saves no state; when the view is re-created, init subscribes to both tasks again.
     */
    @Override public void onSaveInstanceState(Bundle outState) {

    }

    private void init(View view) {

        _name = (TextView)view.findViewById(R.id.lk_name);
        _balance = (TextView)view.findViewById(R.id.lk_balance);
        _list = (ListView)view.findViewById(R.id.lk_transactions_list);

        // NextOnUI runs the continuation on the UI thread, so it can touch _list and build an
        // adapter from getActivity() directly.
        _loadTransactions = TaxiSoftApp.getApp(this).getTransactions(false).NextOnUI(new TaskRunnable<TaskResult<List<AccountTransaction>>, Void>() {
            @Override protected Void run(TaskResult<List<AccountTransaction>> data) throws Exception {

                // An incomplete result is skipped, and the subscription stays alive until a
                // complete one arrives.
                if (!data.isComplete())
                    return null;

                final AccountTransactionsAdapter adapter = new AccountTransactionsAdapter(getActivity());
                adapter.refresh(data.getResult());
                _list.setAdapter(adapter);
                // Only the first complete result is shown. Clearing the field after cancelling
                // keeps onDestroyView from cancelling the same task a second time.
                _loadTransactions.cancel();
                _loadTransactions = null;
                return null;
            }
        });

        _loadBalance = TaxiSoftApp.getApp(this).getBalance(false).NextOnUI(new TaskRunnable<TaskResult<Float>, Void>() {
            @Override protected Void run(TaskResult<Float> data) throws Exception {

                if (!data.isComplete())
                    return null;

                // The balance is shown with no decimals and the default locale's rounding: 1234.6
                // becomes "1235 руб.".
                _balance.setText(String.format("%.0f руб.", data.getResult()));
                // Same pattern as the transactions task: only the first complete balance is shown,
                // and the cleared field tells onDestroyView there is nothing left to cancel.
                _loadBalance.cancel();
                _loadBalance = null;
                return null;
            }
        });
    }

    /**
     * Any load still pending is cancelled, so its continuation cannot write into widgets of a
     * destroyed layout.
     */
    @Override public void onDestroyView() {

        super.onDestroyView();

        if (_loadTransactions != null) {
            _loadTransactions.cancel();
            _loadTransactions = null;
        }

        if (_loadBalance != null) {
            _loadBalance.cancel();
            _loadBalance = null;
        }
    }

    @Override public int getViewMode() { return -1; }

    @Override public boolean handleBack() { return false; }
}
