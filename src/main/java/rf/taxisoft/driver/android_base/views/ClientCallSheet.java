/*
 * A sheet for choosing how the driver calls a client, built inside the shared SystemSheet. It
 * lists the fixed call methods, keeps only those the context offers plus "auto", and draws a
 * radio-style dot per row. The current choice lives in a field; row taps update it and repaint
 * every dot. The choice is saved through ClientCall only when the done button is pressed.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.chats.ClientCall;
import rf.taxisoft.driver.android_base.controls.Ui;

/** Client call method choice via the shared {@link SystemSheet}. */
public final class ClientCallSheet extends SystemSheet.Popup {

    /**
     * The pending choice. It is loaded from ClientCall on the first fill, then kept across refills
     * until done saves it.
     */
    private String method;

    @Override
    protected void fill(SystemSheet sheet, TaxiSoftApp app) {
        Context c = sheet.context();
        if (method == null) method = ClientCall.chosen(c);
        sheet.title(c.getString(R.string.client_call_title));
        sheet.note(c.getString(R.string.client_call_hint));

        LinearLayout card = Ui.column(c);
        card.setBackground(Ui.shape(c, Ui.CARD, 16));
        // The id, title and detail arrays are index-aligned, so any method added must be added at
        // the same position in all three.
        String[] ids = {"auto", "sozv", "phone", "callback"};
        int[] titles = {R.string.client_call_auto, R.string.client_call_sozv,
                R.string.client_call_phone, R.string.client_call_callback};
        int[] details = {R.string.client_call_auto_detail, R.string.client_call_sozv_detail,
                R.string.client_call_phone_detail, R.string.client_call_callback_detail};

        // Only the offered methods are shown; "auto" is always there.
        List<String> offered = ClientCall.offered(c);
        final List<String> oIds = new ArrayList<>();
        final List<Integer> oTitl = new ArrayList<>();
        final List<Integer> oDet = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            // Index 0 is "auto" and is kept whether or not it is offered. For example, if only
            // "phone" is offered, the rows are auto and phone.
            if (i == 0 || offered.contains(ids[i])) {
                oIds.add(ids[i]);
                oTitl.add(titles[i]);
                oDet.add(details[i]);
            }
        }
        // Unboxes the filtered lists into arrays so the lambdas below can index them by row.
        String[] sIds = oIds.toArray(new String[0]);
        int[] sTitles = new int[oTitl.size()];
        int[] sDet = new int[oDet.size()];
        for (int i = 0; i < oTitl.size(); i++) {
            sTitles[i] = oTitl.get(i);
            sDet[i] = oDet.get(i);
        }

        // A stored choice that is no longer offered falls back to "auto", so one dot is still
        // marked.
        if (!offered.contains(method) && !"auto".equals(method)) method = "auto";
        Dot[] dots = new Dot[sIds.length];
        // Marks the dot whose id equals the choice and clears the others; it runs once after all
        // dots exist and again on each row tap.
        Runnable paint = () -> {
            for (int i = 0; i < sIds.length; i++) dots[i].set(sIds[i].equals(method));
        };
        for (int i = 0; i < sIds.length; i++) {
            final String id = sIds[i];
            if (i > 0) {
                View sep = new View(c);
                sep.setBackgroundColor(Ui.LINE);
                // The divider is half of 1dp, but never less than 1 pixel.
                card.addView(sep, Ui.margins(-1, Math.max(1, Ui.dp(c, 1) / 2), Ui.dp(c, 14), 0, 0, 0));
            }
            dots[i] = new Dot(c);
            LinearLayout row = option(c, c.getString(sTitles[i]), c.getString(sDet[i]), dots[i]);
            row.setOnClickListener(v -> {
                method = id;
                paint.run();
            });
            card.addView(row);
        }
        paint.run();
        sheet.view(card);

        // Only the done button persists the choice; leaving the sheet another way saves nothing.
        sheet.button(c.getString(R.string.theme_done), 1, () -> ClientCall.choose(c, method));
    }

    /** Option row: method name and description, with the radio dot on the right. */
    private static LinearLayout option(Context c, String title, String detail, Dot dot) {
        LinearLayout row = Ui.row(c);
        row.setPadding(Ui.dp(c, 14), Ui.dp(c, 12), Ui.dp(c, 14), Ui.dp(c, 12));
        row.setBackground(Ui.touch(c, new ColorDrawable(Color.TRANSPARENT), 0));
        LinearLayout col = Ui.column(c);
        col.addView(Ui.text(c, title, 15, Ui.TEXT, true));
        col.addView(Ui.text(c, detail, 12, Ui.GRAY, false),
                Ui.margins(-2, -2, 0, Ui.dp(c, 3), 0, 0));
        // A width of 0 with weight 1 lets the text column take all the space the 22dp dot does not
        // use; -2 is WRAP_CONTENT.
        row.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        // Right-side radio: an outlined ring when off, purple and filled when chosen.
        row.addView(dot, new LinearLayout.LayoutParams(Ui.dp(c, 22), Ui.dp(c, 22)));
        return row;
    }

    /**
     * The right-hand radio indicator: draws the ring (purple when chosen),
     * and for the chosen state also the solid center.
     */
    private static final class Dot extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean on;

        Dot(Context c) {
            super(c);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void set(boolean on) {
            this.on = on;
            invalidate();
            // Also marks the row as selected, so the row's touch background reflects the choice.
            if (getParent() instanceof View) ((View) getParent()).setSelected(on);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // The radius is inset by 1dp so the 2dp stroke, which is centered on the circle, ends
            // exactly at the view's edge.
            float r = Math.min(cx, cy) - Ui.dp(getContext(), 1);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Ui.dp(getContext(), 2));
            p.setColor(on ? Ui.PURPLE_SOFT : Ui.GRAY);
            canvas.drawCircle(cx, cy, r, p);
            if (on) {
                p.setStyle(Paint.Style.FILL);
                // The filled center is 4dp smaller than the ring, which leaves a gap between them.
                canvas.drawCircle(cx, cy, r - Ui.dp(getContext(), 4), p);
            }
        }
    }
}
