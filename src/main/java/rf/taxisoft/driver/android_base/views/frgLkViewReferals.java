/*
 * Shows the driver's referral code, amount earned, number of accepted referrals and their list,
 * and lets the driver share an invitation. The list adapter is attached empty when the view is
 * created, then fillData requests the referrals and fills every view on the UI thread. The share
 * button gets its click handler only after data arrives, so before that tapping it does nothing.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.adapters.ReferralsAdapter;
import rf.taxisoft.driver.android_base.core.net.commands.ReferralsResponse;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

public class frgLkViewReferals extends Fragment {

    TextView _personalCode;
    Button _sendInvition;
    TextView   _earned;
    TextView   _accepted;
    ReferralsAdapter _adapter;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable  ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_lk_view2_referals, null);
        Log.d("LOG_TAG", "Start Referals");

        ListView lvReferals = view.findViewById(R.id.lk_referals_list_view);
        _personalCode = view.findViewById(R.id.lk_referals_personal_code);
        _sendInvition = view.findViewById(R.id.lk_referals_btn_send_invition);
        _earned = view.findViewById(R.id.lk_referals_value_earned);
        _accepted = view.findViewById(R.id.lk_referals_count_accepted);
        // Attached before data exists; refresh fills it later.
        lvReferals.setAdapter(_adapter = new ReferralsAdapter(getActivity()));
        fillData(view);
        return view;
    }

     void fillData(View root) {
         TaxiSoftApp.getApp(getActivity()).getReferrals().NextOnUI(new TaskRunnable<TaskResult<ReferralsResponse>, Void>() {
             @Override
             protected Void run(TaskResult<ReferralsResponse> referralsResponse) throws Exception {
                 // A missing result leaves every view as inflated and shows no error.
                 if (referralsResponse == null || referralsResponse.getResult() == null)
                     return null;

                 _earned.setText(referralsResponse.getResult().getEarned());

                 _personalCode.setText(referralsResponse.getResult().getCode());
                 _adapter.refresh(referralsResponse.getResult().getReferrals());
                 // The accepted count is simply the size of the referral list.
                 _accepted.setText(String.valueOf(referralsResponse.getResult().getReferrals().size()));

                 // The listener keeps the response, so the shared message is read at click time
                 // from that same result.
                 _sendInvition.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v){
                         Intent sendIntent = new Intent();
                         sendIntent.setAction(Intent.ACTION_SEND);
                         sendIntent.setType("text/plain");
                         String sAux = referralsResponse.getResult().getMessage();
                         // Subject and chooser title are fixed strings, not resources.
                         sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                         sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
                         // The chooser lets the driver pick which app sends the text.
                         startActivity(Intent.createChooser(sendIntent, "Share via"));
                     }
                 });
                 return null;
             }
         });
    }
}
