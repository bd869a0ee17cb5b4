package rf.taxisoft.driver.android_base.views;

import org.json.JSONObject;

/** Hands the finance screens what they open with: an account id, an
 *  account document for the form, or an operation. */
public final class FinanceLinks {

  private FinanceLinks() {}

  public static void account(long id) {
    // Stored statically for the account screen to read when it opens.
    FinanceAccountView.ACCOUNT_ID = id;
  }

  /** The document the account form opens on; each call bumps
   *  {@link #formOpening}. */
  public static void form(JSONObject object) {
    FinanceAccountForm.ACCOUNT = object;
    // The counter lets the form tell a new handover apart even when the same object is passed
    // again.
    formOpening++;
  }

  /** How many times a form has been handed over. */
  static int formOpening;

  public static void operation(JSONObject item) {
    FinanceOperationView.OPERATION = item;
  }
}
