/*
 * Shows a bottom sheet for sharing a bank account, built at once from the passed JSON and then, if
 * the account has a positive id and ShiftsApi is available, rebuilt from a freshly fetched copy
 * while the dialog is still open. Every build goes through fill, which clears the wrapper and lays
 * out the whole column again, so it can run repeatedly on the same container. The QR payload is
 * the share link or, failing that, the share text; qr renders it at 12 pixels per module. save
 * redraws it into a PNG card with a logo badge, using the on-screen 200dp proportions.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/**
 * The «Поделиться» bottom sheet: a scannable QR plus a row of icon
 * buttons — Send, Copy link, Copy details, Save QR.
 */
final class FinanceShareSheet {

	/**
	 * Static-only holder, so it is never instantiated.
	 */
	private FinanceShareSheet() {}

	/**
	 * The dialog `d` and the wrapper are captured by the network callback, which is how a later
	 * response can refill the same sheet.
	 */
	static void show(TaxiSoftApp app, Context c, JSONObject b) {
		BottomSheetDialog d = new BottomSheetDialog(c, Ui.sheetTheme());
		FrameLayout wrap = new FrameLayout(c);
		wrap.setBackground(Ui.shape(c, Ui.SHEET, 22));
		d.setContentView(wrap);

		// Clear the sheet container's background so only the `SHEET` shape shows.
		View bsOut = (View) wrap.getParent();
		// The parent only exists after setContentView, hence this follows it; null is tolerated.
		if (bsOut != null) bsOut.setBackgroundColor(Color.TRANSPARENT);

		fill(c, wrap, b);
		d.show();

		// Build the sheet instantly, then pull the fresh account and rebuild
		// the sheet if it is still open.
		long bankId = b.optLong("id");
		// optLong yields 0 when "id" is missing or not numeric, so such accounts skip the refresh
		// and keep the initial build.
		if (bankId > 0 && ShiftsApi.isAvailable(app)) {
			ShiftsApi api = new ShiftsApi(app);
			api.request("GET", "/api/finance/bank-accounts/" + bankId, null, new ShiftsApi.Callback() {
				@Override
				public void onSuccess(JSONObject resp) {
					// The API object is closed in both callbacks, so each request releases it
					// whichever way it ends.
					api.close();
					JSONObject data = FinanceKit.data(resp);
					// Rebuilds only if the sheet has not been dismissed and the response actually
					// carries an account; otherwise the first build stays.
					if (d.isShowing() && data.has("id")) fill(c, wrap, data);
				}

				@Override
				public void onError(String message) {
					api.close();
				}
			});
		}
	}

	private static int dp(Context c, float v) {
		return Ui.dp(c, v);
	}

	/**
	 * (Re)builds the whole sheet into {@code wrap} for account {@code b}.
	 */
	private static void fill(Context c, FrameLayout wrap, JSONObject b) {
		// Clearing first keeps a second fill from stacking a duplicate column under the first.
		wrap.removeAllViews();
		LinearLayout col = Ui.column(c);
		col.setPadding(dp(c, 18), dp(c, 8), dp(c, 18), dp(c, 22));

		View grip = new View(c);
		grip.setBackground(Ui.shape(c, Ui.BORDER, 3));
		LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(dp(c, 40), dp(c, 5));
		gp.gravity = Gravity.CENTER_HORIZONTAL;
		gp.bottomMargin = dp(c, 14);
		col.addView(grip, gp);

		col.addView(Ui.oneLine(c, c.getString(R.string.fin_share_title), 18, Ui.TEXT, true));
		col.addView(
				Ui.text(c, c.getString(R.string.fin_share_hint), 13, Ui.GRAY, false),
				Ui.margins(-1, -2, 0, dp(c, 4), 0, dp(c, 14)));

		// The text the QR encodes: the `share_link` if there is one, else the share text.
		String link = FinanceKit.str(b, "share_link");
		String payload = link.isEmpty() ? FinanceKit.shareText(b) : link;
		// Null here (empty payload or encoding failure) drops the QR tile and also disables Save
		// QR below.
		Bitmap qr = qr(payload);
		String logoUrl = FinanceKit.logoUrl(c, b);

		if (qr != null) {
			// 200dp QR in a white tile with a 14dp inset as its quiet zone.
			FrameLayout frame = new FrameLayout(c);
			GradientDrawable fr = Ui.shape(c, 0xFFFFFFFF, 22);
			// Math.max keeps the hairline at least one pixel on low-density screens where 0.5dp
			// rounds to 0.
			if (!Ui.DARK) fr.setStroke(Math.max(1, dp(c, 0.5f)), Ui.BORDER); // hairline, light only
			frame.setBackground(fr);
			final int pad = dp(c, 14);
			frame.setPadding(pad, pad, pad, pad);
			// No bitmap filtering so module edges stay crisp.
			ImageView qrImg = new ImageView(c);
			BitmapDrawable qd = new BitmapDrawable(c.getResources(), qr);
			qd.setFilterBitmap(false);
			qrImg.setImageDrawable(qd);
			frame.addView(qrImg, new FrameLayout.LayoutParams(dp(c, 200), dp(c, 200)));
			// Logo badge (white tile, 60dp = 30%).
			FrameLayout badge = new FrameLayout(c);
			badge.setBackground(Ui.shape(c, 0xFFFFFFFF, 16));
			badge.setPadding(dp(c, 5), dp(c, 5), dp(c, 5), dp(c, 5));
			badge.addView(FinanceKit.logoView(c, logoUrl, 50, false),
					new FrameLayout.LayoutParams(dp(c, 50), dp(c, 50)));
			// A 60dp badge over a 200dp code hides about 30% of its width, which relies on the
			// high error-correction level chosen in qr.
			frame.addView(badge, new FrameLayout.LayoutParams(dp(c, 60), dp(c, 60), Gravity.CENTER));
			LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(-2, -2);
			fl.gravity = Gravity.CENTER_HORIZONTAL;
			col.addView(frame, fl);
		}

		// Account number, shown and copyable on tap.
		String number = FinanceKit.str(b, "number");
		if (!number.isEmpty()) {
			LinearLayout numRow = Ui.row(c);
			numRow.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
			numRow.setBackground(Ui.touch(c, Ui.shape(c, Ui.CARD, 14), 14));
			TextView numTv = Ui.oneLine(c, FinanceKit.spaced(number), 15, Ui.TEXT, true);
			numTv.setTypeface(android.graphics.Typeface.MONOSPACE, Typeface.BOLD);
			numRow.addView(numTv, new LinearLayout.LayoutParams(0, -2, 1));
			ImageView copyIcon = new ImageView(c);
			copyIcon.setImageResource(R.drawable.oggo_linear_copy);
			copyIcon.setColorFilter(Ui.PURPLE_SOFT);
			numRow.addView(copyIcon, new LinearLayout.LayoutParams(dp(c, 20), dp(c, 20)));
			// Copies the raw number, not the spaced form shown in the text view.
			numRow.setOnClickListener(v -> FinanceKit.copy(c, number, R.string.fin_copied));
			col.addView(numRow, Ui.margins(-1, -2, 0, dp(c, 16), 0, 0));
		}

		// Action buttons in one horizontal row: Send, Copy link, Copy details, Save QR.
		LinearLayout actions = Ui.row(c);
		// All four buttons get weight 1 of a 0 width, so they share the row equally; only the
		// first has no left gap, the rest 8dp.
		actions.addView(action(c, R.drawable.oggo_linear_send, R.string.fin_send, true,
				() -> FinanceKit.send(c, FinanceKit.shareText(b))), weight(c, 0));
		// Disabled when the account has no share_link, since there is nothing to copy.
		actions.addView(action(c, R.drawable.oggo_linear_link, R.string.fin_link, !link.isEmpty(),
				() -> FinanceKit.copy(c, link, R.string.fin_link_copied)), weight(c, 8));
		actions.addView(action(c, R.drawable.oggo_linear_paper, R.string.fin_details, true,
				() -> FinanceKit.copy(c, FinanceKit.details(b), R.string.fin_details_copied)), weight(c, 8));
		// Needs both a QR and a link, so a QR built from the share text is shown but cannot be
		// saved.
		actions.addView(action(c, R.drawable.oggo_linear_download, R.string.fin_save_qr,
				qr != null && !link.isEmpty(),
				() -> save(c, b, payload, logoUrl)), weight(c, 8));
		col.addView(actions, Ui.margins(-1, -2, 0, dp(c, 12), 0, 0));

		wrap.addView(col, new FrameLayout.LayoutParams(-1, -2));
	}

	/**
	 * Width 0 with weight 1 lets the row divide space by weight alone; leftDp sets the gap before
	 * the button.
	 */
	private static LinearLayout.LayoutParams weight(Context c, int leftDp) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
		lp.leftMargin = dp(c, leftDp);
		return lp;
	}

	/**
	 * One vertical action button: icon over label. {@code iconRes} from
	 * drawable/oggo_linear_*.
	 */
	private static View action(Context c, int iconRes, int labelId, boolean enabled, Runnable onTap) {
		LinearLayout a = Ui.column(c);
		a.setGravity(Gravity.CENTER);
		a.setPadding(dp(c, 4), dp(c, 12), dp(c, 4), dp(c, 10));
		a.setBackground(Ui.touch(c, Ui.shape(c, Ui.CARD, 14), 14));
		ImageView ic = new ImageView(c);
		ic.setImageResource(iconRes);
		ic.setColorFilter(enabled ? Ui.PURPLE_SOFT : Ui.GRAY);
		a.addView(ic, new LinearLayout.LayoutParams(dp(c, 22), dp(c, 22)));
		TextView tv = Ui.oneLine(c, c.getString(labelId), 12, enabled ? Ui.TEXT : Ui.GRAY, false);
		tv.setGravity(Gravity.CENTER);
		a.addView(tv, Ui.margins(-1, -2, 0, dp(c, 6), 0, 0));
		// A disabled button is dimmed and gets no click listener at all, so its Runnable never
		// runs.
		if (!enabled) a.setAlpha(0.6f);
		else a.setOnClickListener(v -> onTap.run());
		return a;
	}

	// ── QR ─────────────────────────────────────────────────────────────────────

	/**
	 * A pixel-exact QR for {@code text}, scaled up (nearest-neighbour) so the module
	 * edges stay sharp on screen.
	 *
	 * {@link ErrorCorrectionLevel#H} keeps the code scannable under the center-logo
	 * badge.
	 */
	static Bitmap qr(String text) {
		// Null or empty text yields null rather than an empty code; callers treat null as "no QR".
		if (text == null || text.isEmpty()) return null;
		try {
			Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
			// Margin 0 because the quiet zone is added outside: the 14dp padding on screen, MARGIN
			// in the saved card.
			hints.put(EncodeHintType.MARGIN, 0);
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
			// Example: a 21×21 matrix at scale 12 gives a 252×252 bitmap.
			final int N = matrix.getWidth(), H = matrix.getHeight(), scale = 12, w = N * scale, h = H * scale;
			int[] px = new int[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					px[y * w + x] = matrix.get(x / scale, y / scale) ? 0xFF000000 : 0xFFFFFFFF;
			// RGB_565 is enough because the image holds only pure black and white, and halves
			// memory against ARGB_8888.
			return Bitmap.createBitmap(px, w, h, Bitmap.Config.RGB_565);
		} catch (Exception | OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Saves the QR card (white margin + QR + centered logo) as a PNG — to MediaStore
	 * Pictures on Android 10+, or the cache + a share sheet on older versions.
	 */
	private static void save(Context c, JSONObject b, String payload, String logoUrl) {
		// The card is drawn inside the callback once FinanceKit.logo hands over the logo.
		FinanceKit.logo(logoUrl, (logo, slug) -> {
			Bitmap qr = qr(payload);
			// If encoding fails here, nothing is saved and no message is shown.
			if (qr == null) return;
			final float S = 200f;
			// Scales the 14dp-in-200dp screen inset to bitmap pixels: for a 252px QR, 14×252/200 =
			// 17.64, rounded to 18, so side = 288.
			final int MARGIN = Math.round(14f * qr.getWidth() / S);
			final int side = qr.getWidth() + MARGIN * 2;
			final Bitmap card = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(card);
			cv.drawColor(0xFFFFFFFF);
			cv.drawBitmap(qr, MARGIN, MARGIN, null);
			// Same ratios as the screen badge: with 252px, the tile is 75.6px and the logo box
			// 63px; the corner radius keeps 16 of 60.
			final float bg = qr.getWidth() * 60f / S, logoPx = qr.getWidth() * 50f / S;
			final float cx = side / 2f;
			Paint bgP = new Paint(Paint.ANTI_ALIAS_FLAG);
			bgP.setColor(0xFFFFFFFF);
			// The card is square, so cx serves as the vertical centre as well.
			cv.drawRoundRect(new RectF(cx - bg / 2, cx - bg / 2, cx + bg / 2, cx + bg / 2),
					bg * 16f / 60f, bg * 16f / 60f, bgP);
			// The logo is rendered at 74% of its box, e.g. 63 × 0.74 = 46.62, rounded to 47px.
			Bitmap lp = FinanceKit.render(logo, Math.round(logoPx * 0.74f));
			if (lp != null) cv.drawBitmap(lp, cx - lp.getWidth() / 2f, cx - lp.getHeight() / 2f, null);

			// Slugifies the bank name: "Sber Bank" becomes "sber-bank"; a name with no Latin
			// letters or digits collapses to "-" and is then stripped to empty.
			String bank = FinanceKit.bankName(b).toLowerCase(Locale.ROOT)
					.replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
			// An empty slug falls back to "account"; a missing id shows as 0, e.g.
			// qr-account-0.png.
			String name = "qr-" + (bank.isEmpty() ? "account" : bank) + "-" + b.optLong("id") + ".png";
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					ContentValues v = new ContentValues();
					v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
					v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
					v.put(MediaStore.Images.Media.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES);
					// IS_PENDING 1 keeps the new image hidden from other apps until the PNG has
					// been written.
					v.put(MediaStore.Images.Media.IS_PENDING, 1);
					Uri uri = c.getContentResolver()
							.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
					// A null insert result is turned into an exception so the shared catch shows
					// the error toast.
					if (uri == null) throw new IllegalStateException("no uri");
					try (OutputStream os = c.getContentResolver().openOutputStream(uri)) {
						card.compress(Bitmap.CompressFormat.PNG, 100, os);
					}
					// The values are cleared so the update only flips IS_PENDING to 0, publishing
					// the finished file.
					v.clear();
					v.put(MediaStore.Images.Media.IS_PENDING, 0);
					c.getContentResolver().update(uri, v, null, null);
					Toast.makeText(c, R.string.fin_qr_saved, Toast.LENGTH_SHORT).show();
				} else {
					File dir = new File(c.getCacheDir(), "qr");
					// mkdirs runs only when the directory is absent; failing to create it aborts
					// via the catch.
					if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("no cache dir");
					File file = new File(dir, name);
					try (OutputStream os = new FileOutputStream(file)) {
						card.compress(Bitmap.CompressFormat.PNG, 100, os);
					}
					// getUriForFile needs a FileProvider registered under this exact authority; if
					// none matches it throws, landing in the catch.
					Uri uri = FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", file);
					c.startActivity(Intent.createChooser(
							new Intent(Intent.ACTION_SEND).setType("image/png")
									.putExtra(Intent.EXTRA_STREAM, uri)
									.putExtra(Intent.EXTRA_TEXT, FinanceKit.shareText(b))
									.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
							c.getString(R.string.fin_send)));
				}
			} catch (Exception e) {
				// Any failure on either path ends in this one short error toast; nothing is
				// retried.
				Toast.makeText(c, R.string.fin_error_title, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
