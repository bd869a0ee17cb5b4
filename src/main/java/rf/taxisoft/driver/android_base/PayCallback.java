/*
 * Receives a payment result as a URI, builds a PaymentInfo from its query parameters, passes it to
 * the application and then closes. Any failure, including a missing URI or a missing client id, is
 * logged and shown as a card payment error.
 */
package rf.taxisoft.driver.android_base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.PaymentInfo;
import rf.taxisoft.driver.android_base.core.utils.TryParsers;

public class PayCallback extends Activity {

    private static final Logger logger = Logger.getForCurrentClass();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        try
        {
            if (intent == null || intent.getData()==null)
                throw new Exception("Нет данных для обработки");

            Uri data =intent.getData();

            logger.debug("PayCallback uri:%s", data.toString());
            // The client id arrives in additional_data. A parsed value of 0 is treated as absent
            // and stops processing.
            int clientId = TryParsers.parseInt(data.getQueryParameter("additional_data"));
            if (clientId==0)
                throw new Exception("Нет \"additional_data\", возможно старая версия Lifepay.");

            PaymentInfo info = new PaymentInfo(clientId);
            info.setCreated(TryParsers.parseInt(data.getQueryParameter("created")));
            // A missing or unparsable amount becomes 0.0.
            info.setAmount(TryParsers.parseDouble(data.getQueryParameter("amount"), 0.0));
            info.setNumber(data.getQueryParameter("number"));
            info.setApproval(data.getQueryParameter("approval"));
            info.setPan(data.getQueryParameter("pan"));

            TaxiSoftApp.getApp(this).onPaymentCallback(info);
        }
        catch (Exception ex)
        {
            logger.error(ex, "Process PayCallback error");
            TaxiSoftApp app = TaxiSoftApp.getApp(this);
            if (app!=null)
                app.showError(app.getString(R.string.error_title_card_payment), ex);
        }
        // Runs after both success and error, so the activity never stays on screen.
        finish();

    }
}
