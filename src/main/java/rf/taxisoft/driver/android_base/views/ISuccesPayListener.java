/*
 * Callback that receives the PaymentInfo of a successful payment.
 */
package rf.taxisoft.driver.android_base.views;

import rf.taxisoft.driver.android_base.core.PaymentInfo;

public interface ISuccesPayListener {
    void onSuccessPay(PaymentInfo info);
}
