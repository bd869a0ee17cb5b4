/*
 * Checks a dispatcher question from its arrival to the driver's answer. The test signs in through
 * OrderFlowTest's helper, sends a question with two answers through the dispatcher command, waits
 * for its text in a dialog, and picks the first answer. It then reads the server's question record
 * until the answer is there, and checks that the dialog has closed.
 */
package rf.taxisoft.driver.android_base;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A question of the dispatcher pops up on the main screen and the driver's answer reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start(0, 0);
        OrderFlowTest.signIn(host);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void answerPickedInThePopupIsSentBack() {
        // The form's plus signs decode to spaces, so the text waited for below matches; answer
        // lists the choices split by |.
        int id = OrderFlowTest.dispatcher(host, "question", "driver=" + OrderFlowTest.DRIVER
                + "&title=Airport&text=Can+you+take+the+airport+queue&answer=Yes|No&timeout=60").optInt("question");
        AppHost.waitFor("the question", 15000, () -> AppHost.dialogTexts().contains("Can you take the airport queue"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView answers = dialog.findViewById(R.id.popup_view_list);
        // Row 0 is the first choice, Yes, which the server must then record.
        answers.performItemClick(answers.getChildAt(0), 0, answers.getItemIdAtPosition(0));
        AppHost.waitFor("the answer", 15000, () -> "Yes".equals(
                OrderFlowTest.record(host, "questions", "id", id).optString("answer")));
        AppHost.idle();
        // idle lets the popup close after the answer before it is checked.
        assertTrue(!dialog.isShowing());
    }
}
