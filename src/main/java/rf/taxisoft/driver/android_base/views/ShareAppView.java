/*
 * Builds a scrollable column that offers the app's download link as a QR code and as selectable
 * text, with copy and send buttons. onCreateView creates the empty column. onStart subscribes to
 * the shared AppUpdate, draws once, then asks it for release info. Each changed() callback
 * rebuilds the whole column from shareUrl(), checking() and latest(), and onStop unsubscribes. The
 * QR bitmap is cached with the URL it encodes, so rebuilds with an unchanged URL skip encoding.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.update.AppUpdate;

// The "share the app" screen: a QR code and a link to the download page, with
// buttons to copy or send the link.
//
// The URL and the release details come from AppUpdate.
public class ShareAppView extends INavigationItem implements AppUpdate.Listener {

    /**
     * Set in onStart; render() reads it without a null check, so render must not run before
     * onStart.
     */
    private AppUpdate _update;
    /**
     * Created in onCreateView and emptied and refilled by every render().
     */
    private LinearLayout _content;

    // The assembled QR and the URL it encodes, reused while the URL has not changed so
    // changed() can fire freely without redrawing the matrix.
    private Bitmap _qr;
    private String _drawnUrl;

    @Override
    public String getTitle() {
        // getString needs an attached fragment, so a detached screen reports a null title instead.
        return isAdded() ? getString(R.string.share_title) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView root = new ScrollView(requireContext());
        root.setBackgroundColor(Ui.BG);
        // Stretches the column to the viewport height when its content is shorter than the screen.
        root.setFillViewport(true);

        _content = Ui.column(requireContext());
        _content.setPadding(dp(16), dp(12), dp(16), dp(24));
        root.addView(_content, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        _update = AppUpdate.get(requireContext());
        // Registered before render() and check(), so a changed() caused by that check reaches this
        // screen; onStop removes it, keeping registrations paired per visit.
        _update.addListener(this);
        render();
        // Ask for the release info every visit: the QR encodes its URL.
        _update.check(false, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Guards an onStop that runs before onStart has set _update.
        if (_update != null) _update.removeListener(this);
    }

    @Override
    public boolean handleBack() {
        // Always false: this screen never consumes a back press itself.
        return false;
    }

    // ===== AppUpdate.Listener =====

    @Override
    public void changed() {
        // The callback can arrive after detachment or before the view exists; render() calls
        // requireContext and uses _content, so both conditions are needed.
        if (isAdded() && _content != null) render();
    }

    // ===== Rendering =====

    private void render() {
        final Context ctx = requireContext();
        final String url = _update.shareUrl();

        // Every pass rebuilds from scratch, so repeated changed() calls never stack duplicate
        // cards.
        _content.removeAllViews();

        TextView lead = Ui.text(ctx, getString(R.string.share_text), 15, Ui.GRAY, false);
        lead.setLineSpacing(dp(3), 1.0f);
        lead.setPadding(dp(4), 0, dp(4), 0);
        _content.addView(lead);

        // An empty URL means AppUpdate has no link yet; checking() picks "loading" while a request
        // runs and "unavailable" otherwise.
        if (url.isEmpty()) {
            // No URL yet: show a loading or unavailable message instead of a QR.
            TextView missing = Ui.text(ctx,
                    getString(_update.checking() ? R.string.share_loading : R.string.share_unavailable),
                    15, Ui.TEXT, false);
            missing.setLineSpacing(dp(3), 1.0f);
            missing.setPadding(dp(16), dp(16), dp(16), dp(16));
            missing.setBackground(Ui.outlined(ctx, Ui.CARD, 18));
            _content.addView(missing, Ui.margins(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, dp(20), 0, 0));
            return;
        }

        // QR card: a white background around the code and a caption under it.
        LinearLayout qrCard = Ui.column(ctx);
        qrCard.setGravity(Gravity.CENTER_HORIZONTAL);
        qrCard.setPadding(dp(16), dp(16), dp(16), dp(16));
        qrCard.setBackground(Ui.shape(ctx, Color.WHITE, 26));

        ImageView qrView = new ImageView(ctx);
        // No filtering when scaling, so the module edges stay sharp.
        BitmapDrawable qr = new BitmapDrawable(getResources(), qr(url));
        qr.setFilterBitmap(false);
        qrView.setImageDrawable(qr);
        qrView.setAdjustViewBounds(true);
        qrView.setContentDescription(getString(R.string.share_qr_caption));
        // Screen width minus 96 dp of padding and margins, capped at 300 dp. At density 2 with a
        // 720 px screen: 720 − 192 = 528, under the 600 px cap, so the QR is 528 px square.
        int side = Math.min(ctx.getResources().getDisplayMetrics().widthPixels - dp(96), dp(300));
        qrCard.addView(qrView, new LinearLayout.LayoutParams(side, side));

        TextView caption = Ui.oneLine(ctx, getString(R.string.share_qr_caption), 16, Color.WHITE, true);
        caption.setGravity(Gravity.CENTER);
        caption.setPadding(dp(16), dp(10), dp(16), dp(10));
        caption.setBackground(Ui.shape(ctx, Color.BLACK, 14));
        // The caption takes the same width as the QR so both line up inside the card.
        qrCard.addView(caption, Ui.margins(side, LinearLayout.LayoutParams.WRAP_CONTENT, 0, dp(12), 0, 0));

        LinearLayout.LayoutParams qrCardLp = Ui.margins(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, dp(20), 0, 0);
        // The card wraps its content, so this gravity centres it in the full-width column.
        qrCardLp.gravity = Gravity.CENTER_HORIZONTAL;
        _content.addView(qrCard, qrCardLp);

        // Link card: the URL as selectable text.
        LinearLayout linkCard = Ui.column(ctx);
        linkCard.setPadding(dp(16), dp(14), dp(16), dp(14));
        linkCard.setBackground(Ui.outlined(ctx, Ui.CARD, 18));

        linkCard.addView(Ui.text(ctx, getString(R.string.share_link_title), 17, Ui.TEXT, true));

        TextView link = Ui.text(ctx, url, 16, Ui.PURPLE_SOFT, false);
        link.setTextIsSelectable(true);
        linkCard.addView(link, Ui.margins(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, dp(8), 0, 0));

        TextView hint = Ui.text(ctx, getString(R.string.share_link_hint), 13, Ui.GRAY, false);
        hint.setLineSpacing(dp(2), 1.0f);
        linkCard.addView(hint, Ui.margins(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, dp(8), 0, 0));

        AppUpdate.Release release = _update.latest();
        // size is in bytes and shown in megabytes: 5 242 880 becomes 5.0. A missing release or a
        // size of 0 hides the line.
        if (release != null && release.size > 0) {
            linkCard.addView(Ui.oneLine(ctx,
                    getString(R.string.share_version, release.name,
                            getString(R.string.update_mb, release.size / (1024.0 * 1024.0))),
                    13, Ui.GRAY, false),
                    Ui.margins(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, dp(6), 0, 0));
        }
        _content.addView(linkCard, Ui.margins(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, dp(20), 0, 0));

        TextView copy = button(getString(R.string.share_copy), true);
        // Both lambdas capture the URL of this render pass, so the buttons act on the link
        // currently shown.
        copy.setOnClickListener(v -> copy(url));
        _content.addView(copy, Ui.margins(LinearLayout.LayoutParams.MATCH_PARENT, dp(56), 0, dp(20), 0, 0));

        TextView send = button(getString(R.string.share_send), false);
        send.setOnClickListener(v -> send(url));
        _content.addView(send, Ui.margins(LinearLayout.LayoutParams.MATCH_PARENT, dp(56), 0, dp(10), 0, 0));
    }

    private TextView button(String text, boolean primary) {
        Context ctx = requireContext();
        // Primary: filled purple with accent text. Secondary: transparent with a 1.5 dp border.
        TextView button = Ui.oneLine(ctx, text, 16, primary ? Ui.ON_ACCENT : Ui.PURPLE_SOFT, true);
        button.setGravity(Gravity.CENTER);
        GradientDrawable bg = Ui.shape(ctx, primary ? Ui.PURPLE : Color.TRANSPARENT, 16);
        if (!primary) bg.setStroke(dp(1.5f), Ui.BORDER);
        button.setBackground(Ui.touch(ctx, bg, 16));
        button.setFocusable(true);
        return button;
    }

    // ===== Sharing =====

    private void copy(String url) {
        ClipboardManager cb = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service, nothing is copied and no toast appears.
        if (cb == null) return;
        cb.setPrimaryClip(ClipData.newPlainText(getString(R.string.share_link_title), url));
        Toast.makeText(requireContext(), R.string.share_copied, Toast.LENGTH_SHORT).show();
    }

    private void send(String url) {
        // A plain-text message built from the app label and the URL, offered through the system
        // chooser.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message, AppUpdate.label(requireContext()), url));
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.share_send)));
        } catch (RuntimeException ignored) {
            // No share target available: nothing to do.
        }
    }

    // ===== QR =====

    // Encodes the URL with zero margin (the white card around the code serves as the
    // quiet zone) and draws the matrix into a bitmap.
    private Bitmap qr(String url) {
        // Cache hit: an existing bitmap for the same URL is returned as is. After a failure _qr is
        // null, so the next call tries again.
        if (_qr != null && url.equals(_drawnUrl)) return _qr;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 0);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            // Width and height 0 with margin 0 make the matrix exactly one cell per module, which
            // the loop below then scales up.
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // Draw each module as a 12x12 block of pixels.
            int scale = 12;
            // A 29-module code gives 29 × 12 = 348 pixels a side, or 121 104 ints.
            int[] pixels = new int[width * scale * height * scale];
            for (int y = 0; y < height * scale; y++) {
                for (int x = 0; x < width * scale; x++) {
                    // Integer division maps each pixel to its module: pixels 24 to 35 all read
                    // module 2.
                    pixels[y * width * scale + x] = matrix.get(x / scale, y / scale) ? Color.BLACK : Color.WHITE;
                }
            }
            // RGB_565 has no alpha and uses half the memory of ARGB_8888, which is enough for
            // black and white.
            _qr = Bitmap.createBitmap(pixels, width * scale, height * scale, Bitmap.Config.RGB_565);
            // Recorded only after a successful draw, so the cache key always matches the bitmap in
            // _qr.
            _drawnUrl = url;
        } catch (Exception ex) {
            // The page still offers the link and the buttons without a QR.
            _qr = null;
        }
        return _qr;
    }

    private int dp(float value) {
        // Uses requireContext, so it is only valid while the fragment is attached.
        return Ui.dp(requireContext(), value);
    }
}
