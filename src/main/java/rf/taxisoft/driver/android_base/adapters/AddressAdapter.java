/*
 * Lists addresses with the name as title and the details as subtitle, using BaseListAdapter's view
 * reuse. An AddressFiller is created for each new row view, looks up its two text views once and
 * refills them for each address.
 */
package rf.taxisoft.driver.android_base.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.Address;

public class AddressAdapter extends BaseListAdapter<Address>{
    public AddressAdapter(Context context) {
        super(context);
    }

    @Override
    public IBaseFiller<Address> createFiller() {
        return new AddressFiller();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private class AddressFiller implements IBaseFiller<Address> {
        private TextView _title;
        private TextView _subtitle;

        @Override
        public int getLayoutResource() {
            return R.layout.address_book_item;
        }

        @Override
        public void bindView(View v) {
            // Both ids must exist in address_book_item, otherwise findViewById leaves the fields
            // null and fillView fails.
            _title = v.findViewById(R.id.address_book_item_name);
            _subtitle = v.findViewById(R.id.address_book_item_subTitle);
        }

        @Override
        public void fillView(Address item) {
            _title.setText(item.getName());
            _subtitle.setText(item.getDetails());
        }
    }
}
