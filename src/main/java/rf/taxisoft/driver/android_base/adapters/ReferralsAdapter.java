/*
 * Lists Referral objects, with each row showing the referral's name and detail text. The filler
 * supplies the row layout, looks up the two text views in bindView and writes them in fillView.
 * bindView must therefore run before fillView, because fillView uses the views that bindView
 * found.
 */
package rf.taxisoft.driver.android_base.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.core.Referral;

public class ReferralsAdapter  extends BaseListAdapter<Referral> {

    public ReferralsAdapter(Context context) {
        super(context);
    }

    @Override
    public IBaseFiller<Referral> createFiller() {
        return new ReferralFiller();
    }


    /**
     * Every row reports id 0, so ids do not tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    class ReferralFiller implements IBaseFiller<Referral>{

        private TextView _title;
        private TextView _detail;

        @Override
        public int getLayoutResource() {
            return R.layout.frg_lk_view_referals_list_item;
        }

        @Override
        public void bindView(View view) {
            _title = (TextView)view.findViewById(R.id.lk_view_referals_item_invite_recever_name);
            _detail = (TextView)view.findViewById(R.id.lk_view_referrals_detail);
        }

        @Override
        public void fillView(Referral referal) {
            _title.setText(referal.getName());
            _detail.setText(referal.getDetail());
        }
    }
}
