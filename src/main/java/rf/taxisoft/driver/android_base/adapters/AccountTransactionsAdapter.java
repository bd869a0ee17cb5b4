/*
 * Shows a list of account transactions, one row per item, on top of the shared list adapter.
 * BaseListAdapter inflates the transaction row layout once for each new view, and the inner filler
 * keeps its date, comment and amount text views. fillView then writes each transaction into those
 * views.
 */
package rf.taxisoft.driver.android_base.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.AccountTransaction;

public class AccountTransactionsAdapter extends BaseListAdapter<AccountTransaction> {
    /**
     * Shared by all rows; the pattern gives day.month.year followed by 24-hour hours:minutes.
     */
    private static final DateTimeFormatter _format = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");

    public AccountTransactionsAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public IBaseFiller<AccountTransaction> createFiller() {
        return new AccountTransactionFiller();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    class AccountTransactionFiller implements IBaseFiller<AccountTransaction> {
        private TextView _date;
        private TextView _amount;
        private TextView _comment;

        @Override
        public int getLayoutResource() {
            return R.layout.transaction_item_view;
        }

        @Override
        public void bindView(View v) {
            _date = v.findViewById(R.id.date);
            _comment = v.findViewById(R.id.comment);
            _amount = v.findViewById(R.id.amount);
        }

        @Override
        public void fillView(AccountTransaction item) {
            _date.setText(item.getTime().toString(_format));
            _comment.setText(item.getComment());

            // The "%.0f" pattern rounds the amount to a whole number, so 250.6 becomes "251р.";
            // the default locale of the device is used for formatting.
            _amount.setText(String.format("%.0fр.", item.getAmount()));
        }
    }

}
