/*
 * Shared helpers for the finance screens. They unwrap API JSON into objects, lists, strings and
 * numbers, format money in a currency, and keep a static list of accounts that the account lookups
 * and text builders read. They also copy or share text and turn API error bodies into messages.
 * Bank logos are fetched once per URL on a two-thread pool, with every waiting caller answered on
 * the main thread. Each logo is rendered to a bitmap, and its dominant colour recolours the
 * gradient on the bank cards that bankCard builds.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caverock.androidsvg.SVG;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.lk.ProfileRules;
import rf.taxisoft.driver.android_base.shifts.ShiftClock;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

/** Shared formatting and rendering for finance screens.
 *
 *  Bank logos come back from the API as SVG URLs. They are fetched on a
 *  background thread, sniffed for their dominant colour (for the account
 *  card gradient) and rendered with AndroidSVG. */
final class FinanceKit {

  /**
   * Only static members; the class is never instantiated.
   */
  private FinanceKit() {}

  /**
   * Layouts for bankCard. STRIP drops the bank name. GRID drops the default badge and shows a
   * notice instead of a disabled account's number. BIG adds the spaced full number, a currency and
   * holder line, and room for the QR button.
   */
  enum Size { STRIP, GRID, BIG }

  // ---- api payloads ---------------------------------------------------

  /** Responses arrive either wrapped in <code>data</code> or bare; lists as
   *  <code>items[]</code>, <code>data[]</code> or <code>data.items[]</code>. */
  static JSONObject data(JSONObject response) {
    // A null response gives an empty object, so callers can read fields from it without null
    // checks.
    if (response == null) return new JSONObject();

    // Only an object under "data" unwraps the response; if "data" is an array or absent, the
    // response itself is returned.
    JSONObject data = response.optJSONObject("data");
    return data != null ? data : response;
  }

  /**
   * The first found wins: top-level "items", then "data" as an array, then "items" inside a "data"
   * object. With none of these, or a null response, the result is an empty array.
   */
  static JSONArray list(JSONObject response) {
    if (response == null) return new JSONArray();

    JSONArray items = response.optJSONArray("items");

    if (items == null) items = response.optJSONArray("data");

    JSONObject nested = response.optJSONObject("data");

    if (items == null && nested != null) items = nested.optJSONArray("items");

    return items != null ? items : new JSONArray();
  }

  /**
   * Missing keys, JSON null and the literal text "null" all read as empty; other values are
   * trimmed.
   */
  static String str(JSONObject json, String key) {
    if (json == null || json.isNull(key)) return "";

    String value = json.optString(key, "").trim();

    return "null".equals(value) ? "" : value;
  }

  /**
   * Missing, null or non-numeric values give NaN, which money() prints as a dash.
   */
  static double num(JSONObject json, String key) {
    if (json == null || json.isNull(key) || !json.has(key)) return Double.NaN;
    return json.optDouble(key, Double.NaN);
  }

  // ---- currency --------------------------------------------------------

  /** A currency sign and whether it follows the amount. */
  static final class Currency {
    /**
     * Never null: the constructor turns null into an empty sign.
     */
    final String sign;
    /**
     * True puts the sign after the amount with a space between them; false puts it directly before
     * the amount with no space.
     */
    final boolean after;

    Currency(String sign, boolean after) {
      this.sign = sign == null ? "" : sign;
      this.after = after;
    }

    /** The object's currency, else the fallback, else an empty sign. The
     *  code stands in when the currency has no sign of its own. */
    static Currency of(JSONObject account, Currency driver) {
      JSONObject currency = account == null ? null : account.optJSONObject("currency");

      if (currency != null) {
        String sign = str(currency, "sign");

        // With only a code, for example {"code":"RUB"}, the code becomes the sign, placed before
        // the amount unless "after" is set.
        if (sign.isEmpty()) sign = str(currency, "code");

        return new Currency(sign, currency.optBoolean("after", false));
      }

      // The fallback instance is returned as it is, not copied.
      return driver != null ? driver : new Currency("", false);
    }
  }

  /**
   * currency() reads its currency from this object; while it is null, the result is an empty sign.
   */
  static JSONObject summary;

  static Currency currency() {
    return Currency.of(summary, null);
  }

  static String money(double amount, Currency currency) {
    if (Double.isNaN(amount)) return "—";

    // Grouping and the decimal mark follow ShiftClock's locale, with exactly two decimals.
    NumberFormat format = NumberFormat.getNumberInstance(ShiftClock.locale());

    format.setMinimumFractionDigits(2);
    format.setMaximumFractionDigits(2);

    // The absolute value is formatted so the minus can go in front of the currency sign. No-break
    // and narrow no-break spaces become plain spaces.
    String text = format.format(Math.abs(amount))
        .replace('\u00A0', ' ').replace('\u202F', ' ');
    String sign = currency == null ? "" : currency.sign;

    if (!sign.isEmpty()) {
      text = currency.after ? text + ' ' + sign : sign + text;
    }

    // A typographic minus (U+2212) is used. For example, −1234.5 with sign "₽" after, in a locale
    // that groups with spaces, gives "−1 234,50 ₽".
    return amount < 0 ? "\u2212" + text : text;
  }

  // ---- accounts --------------------------------------------------------

  static final List<JSONObject> accounts = new ArrayList<>();
  /**
   * Set by acceptAccounts even when the list comes back empty, so "loaded with no accounts"
   * differs from "not loaded yet".
   */
  static boolean accountsLoaded;

  /**
   * A linear scan that returns the first match, or null when no account has that id.
   */
  static JSONObject account(long id) {
    for (JSONObject item : accounts) {
      if (item.optLong("id") == id) return item;
    }

    return null;
  }

  /** The default account, else the first. */
  static JSONObject mainAccount() {
    for (JSONObject item : accounts) {
      if (item.optBoolean("is_default")) return item;
    }

    // Null only when no accounts are held.
    return accounts.isEmpty() ? null : accounts.get(0);
  }

  static void acceptAccounts(JSONObject response) {
    // Each response replaces the whole list rather than adding to it.
    accounts.clear();

    JSONArray items = list(response);

    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);

      // Entries that are not objects, or that have no "id", are dropped, so account(id) never
      // matches a missing id read as 0.
      if (item != null && item.has("id")) accounts.add(item);
    }

    accountsLoaded = true;
  }

  static String bankName(JSONObject account) {
    return str(account == null ? null : account.optJSONObject("bank"), "name");
  }

  static String currencyCode(JSONObject account) {
    return str(account == null ? null : account.optJSONObject("currency"), "code");
  }

  /** "••4444" — the last four of the account number. */
  static String tail(JSONObject account) {
    // Everything but letters and digits is stripped, so "4276 **** 1234" becomes "42761234" and
    // gives "••1234". The masked number is preferred; the full number is used only when the masked
    // one is empty.
    String digits = str(account, "number_masked").replaceAll("[^0-9A-Za-z]", "");

    if (digits.isEmpty()) digits = str(account, "number").replaceAll("[^0-9A-Za-z]", "");

    // Numbers of four characters or fewer are kept whole.
    String last = digits.length() > 4 ? digits.substring(digits.length() - 4) : digits;

    return "••" + (" " + last).substring(last.isEmpty() ? " ".length() : " ".length());
  }

  /** A long card number broken into fours, the way printed. */
  static String spaced(String number) {
    // Spaces are stripped first, so the text is regrouped from the start. For example,
    // "1234567890" becomes "1234 5678 90".
    String digits = number == null ? "" : number.replace(" ", "");
    StringBuilder out = new StringBuilder();

    for (int i = 0; i < digits.length(); i++) {
      if (i > 0 && i % 4 == 0) out.append(' ');
      out.append(digits.charAt(i));
    }

    return out.toString();
  }

  /** The account's details as text, one per line. */
  static String details(JSONObject account) {
    List<String> lines = new ArrayList<>();
    String bank = bankName(account), code = currencyCode(account);

    // Bank name and currency code share a line, for example "N · RUB". If either is empty, only
    // the other is shown.
    if (!code.isEmpty()) bank = bank.isEmpty() ? code : bank + " · " + code;

    if (!bank.isEmpty()) lines.add(bank);

    String recipient = str(account, "recipient_name");

    if (!recipient.isEmpty()) lines.add(recipient);

    // The bank lists which of the account's fields to print, with labels.
    JSONObject bankJson = account == null ? null : account.optJSONObject("bank");
    JSONArray schema = bankJson == null ? null : bankJson.optJSONArray("fields");
    JSONObject fields = account == null ? null : account.optJSONObject("fields");

    boolean shown = false;

    // The loop runs only when both the bank's schema and the account's fields exist, in the
    // schema's order. Fields the schema does not list are never printed.
    for (int i = 0; schema != null && fields != null && i < schema.length(); i++) {
      JSONObject field = schema.optJSONObject(i);

      if (field == null) continue;

      // Schema keys with no value in the account's fields are skipped.
      String value = str(fields, field.optString("key"));

      if (!value.isEmpty()) {
        lines.add(str(field, "label") + ": " + value);
        shown = true;
      }
    }

    // The full number is added only when no schema field printed a value.
    if (!shown) {
      // No labelled fields: fall back to the whole account number.
      if (!str(account, "number").isEmpty()) lines.add(str(account, "number"));
    }

    // The result is empty when the account has none of these values, and shareText() relies on
    // that.
    return TextUtils.join("\n", lines);
  }

  /** What the Share button passes on: the details and the share link. */
  static String shareText(JSONObject account) {
    String text = details(account);
    String link = str(account, "share_link");

    // When one of the two is empty, the other is returned alone, without a stray newline.
    if (link.isEmpty()) return text;
    if (text.isEmpty()) return link;

    return text + "\n" + link;
  }

  // ---- clipboard and sharing ------------------------------------------

  static void copy(Context c, String text, int label) {
    // Empty text is neither copied nor confirmed.
    if (text == null || text.isEmpty()) return;

    ClipboardManager clipboard = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);

    if (clipboard == null) return;

    // The label resource gives both the clip's description and, below Android 13, the toast text.
    clipboard.setPrimaryClip(ClipData.newPlainText(c.getString(label), text));

    // Android 13 shows its own confirmation; ours would just stack.
    if (Build.VERSION.SDK_INT < 33) Toast.makeText(c, label, Toast.LENGTH_SHORT).show();
  }

  /**
   * Shares through the system chooser, titled with the fin_send string.
   */
  static void send(Context c, String text) {
    if (text == null || text.isEmpty()) return;

    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, text);

    try {
      c.startActivity(Intent.createChooser(share, c.getString(R.string.fin_send)));
    }
    catch (RuntimeException ignored) {} // no app to receive it
  }

  // ---- api errors -------------------------------------------------------

  /** Readable text for an API error body. */
  static String error(Context c, String body) {
    // ProfileRules does the parsing; the finance error title is passed in for it to use.
    return ProfileRules.errorText(body, c.getString(R.string.fin_error_title));
  }

  /** The leading code of a "CODE: message" body, or empty. */
  static String code(String body) {
    if (body == null) return "";

    // Only the first ": " is considered, and colon > 0 rules out an empty code.
    int colon = body.indexOf(": ");

    // Only uppercase letters, digits and underscores count. For example, "LIMIT_EXCEEDED: too
    // much" gives "LIMIT_EXCEEDED", while "Error: x" gives empty.
    if (colon > 0 && body.substring(0, colon).matches("[A-Z0-9_]+")) {
      return body.substring(0, colon);
    }

    return "";
  }

  /** Why withdrawal is closed: known codes become our own text, any other
   *  message from the server is shown as it is. */
  static String blockedText(Context c, String message) {
    if ("WITHDRAWAL_NO_DESTINATIONS".equals(message)) return c.getString(R.string.fin_no_destinations);

    // PROVIDER_PAYOUTS_DISABLED, like a null or empty message, falls through to the generic
    // "withdrawal off" text.
    if (message != null && !message.isEmpty() && !"PROVIDER_PAYOUTS_DISABLED".equals(message)) return message;

    return c.getString(R.string.fin_withdraw_off);
  }

  // ---- logos -----------------------------------------------------------

  private static final OkHttpClient http = new OkHttpClient.Builder()
      .connectTimeout(10, TimeUnit.SECONDS)
      .readTimeout(15, TimeUnit.SECONDS)
      .build();
  /**
   * Two threads, so at most two logo downloads run at once.
   */
  private static final ExecutorService io = Executors.newFixedThreadPool(2);
  /**
   * Fetched logos are handed back through this handler so that callers can update views.
   */
  private static final Handler main = new Handler(Looper.getMainLooper());

  /**
   * svgs, colours and waiting are all guarded by the svgs lock. A URL gets its svgs entry only
   * once its fetch has finished. Failed fetches are stored as null too, so a URL is not fetched
   * again while the process lives.
   */
  private static final Map<String, String> svgs = new HashMap<>();
  private static final Map<String, Integer> colours = new HashMap<>();
  /**
   * Callbacks waiting for a URL whose fetch is still running; the list exists only during the
   * fetch.
   */
  private static final Map<String, List<Runnable>> waiting = new HashMap<>();

  /** Relative paths are resolved against the server. */
  static String logoUrl(Context c, JSONObject account) {
    // When the account has a bank object, the bank's image is used even if it is empty. The
    // account's own "image" is used only when there is no bank and the key is present.
    JSONObject bank = account == null ? null : account.optJSONObject("bank");
    String path = str(bank != null || account == null || !account.has("image")
        ? bank : account, "image");

    if (path.isEmpty()) return "";
    // Both http and https addresses count as absolute.
    if (path.startsWith("http")) return path;

    // A trailing slash is added to the configured server so that a relative path is appended after
    // its path. A path starting with "/" replaces the server's path instead.
    HttpUrl base = HttpUrl.parse(ShiftsApi.configuredUrl(c) + "/");
    HttpUrl url = base == null ? null : base.resolve(path);

    return url == null ? "" : url.toString();
  }

  interface Logo { void ready(String svg, Integer colour); }

  /** Fetch once per URL; waiting callers are answered on the main thread. */
  static void logo(String url, Logo done) {
    // With no URL, the callback runs at once on the caller's thread with nulls, so views keep
    // their placeholder.
    if (url == null || url.isEmpty()) { done.ready(null, null); return; }

    synchronized (svgs) {
      // A finished URL is answered at once, on the caller's thread, with its stored logo and
      // colour.
      if (svgs.containsKey(url)) {
        done.ready(svgs.get(url), colours.get(url));
        return;
      }

      List<Runnable> queue = waiting.get(url);
      // The callback reads the maps when it runs, after the fetch has stored its results.
      Runnable deliver = () -> done.ready(svgs.get(url), colours.get(url));

      // A fetch is already running for this URL, so this caller only joins its queue; only the
      // first caller starts a download.
      if (queue != null) { queue.add(deliver); return; }

      queue = new ArrayList<>();
      queue.add(deliver);
      waiting.put(url, queue);
    }

    io.execute(() -> {
      String body = null;

      try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
        // A non-2xx status, a missing body or any exception leaves the body null.
        if (response.isSuccessful() && response.body() != null) body = response.body().string();
      }
      catch (Exception ignored) {}

      // Colour sniffing runs here, off the main thread.
      Integer colour = body == null ? null : dominant(body);
      // The lambda needs effectively final copies, and body is reassigned inside the try.
      String fetched = body;
      Integer found = colour;

      main.post(() -> {
        List<Runnable> queue;

        synchronized (svgs) {
          // Results are stored before the queue is drained, so callers arriving now hit the cache
          // instead of the removed queue.
          svgs.put(url, fetched);
          colours.put(url, found);
          queue = waiting.remove(url);
        }

        // Callbacks run outside the lock, on the main thread, in the order they arrived.
        if (queue != null) for (Runnable play : queue) play.run();
      });
    });
  }

  /**
   * The lookahead rejects longer hex runs. "#FF112233" matches neither as six nor as three digits,
   * so 4- and 8-digit colours are never counted.
   */
  private static final Pattern HEX = Pattern.compile("#([0-9a-fA-F]{6}|[0-9a-fA-F]{3})(?![0-9a-fA-F])");

  /** The most frequent hex colour in the SVG that is neither grey nor
   *  near-black, or null. */
  static Integer dominant(String svg) {
    Map<String, Integer> votes = new LinkedHashMap<>();
    Matcher hex = HEX.matcher(svg);

    while (hex.find()) {
      String group = hex.group(1).toUpperCase(Locale.ROOT);

      // Short forms are doubled digit by digit, so "F0A" votes together with "FF00AA".
      if (group.length() == 3) {
        group = "" + group.charAt(0) + group.charAt(0) + group.charAt(1)
            + group.charAt(1) + group.charAt(2) + group.charAt(2);
      }

      Integer seen = votes.get(group);
      // The LinkedHashMap keeps first-appearance order, which decides ties later.
      votes.put(group, seen == null ? 1 : seen + 1);
    }

    String best = null;
    int bestVotes = 0;
    float[] hsv = new float[3];

    for (Map.Entry<String, Integer> entry : votes.entrySet()) {
      int colour = Color.parseColor("#" + entry.getKey());

      Color.colorToHSV(colour, hsv);

      if (hsv[1] <= 0.30f || hsv[2] <= 0.25f) continue; // grey or near-black
      // Only a strictly higher count replaces the leader, so on a tie the colour that appears
      // first in the SVG wins.
      if (entry.getValue() > bestVotes) { best = entry.getKey(); bestVotes = entry.getValue(); }
    }

    // Null when every colour is grey or dark, or the SVG has none; bankCard then keeps its neutral
    // gradient.
    return best == null ? null : Color.parseColor("#" + best);
  }

  /** SVG to a bitmap of roughly 'size' px on its longest side. */
  static Bitmap render(String svg, int size) {
    // No SVG or a non-positive size gives null, which callers treat as "keep the placeholder".
    if (svg == null || size <= 0) return null;

    try {
      SVG document = SVG.getFromString(svg);

      float width = document.getDocumentWidth();
      float height = document.getDocumentHeight();

      // The viewBox is preferred over the declared width and height. For example, a viewBox of
      // 200×100 at size 48 gives scale 0.24 and a 48×24 bitmap.
      if (document.getDocumentViewBox() != null) {
        width = document.getDocumentViewBox().width();
        height = document.getDocumentViewBox().height();
      }

      // No usable size: draw it as a square of the requested size.
      if (width <= 0 || height <= 0) width = height = size;

      float scale = size / Math.max(width, height);
      int w = Math.max(1, Math.round(width * scale));
      // Each side is at least one pixel, so a very thin artwork still yields a valid bitmap.
      int h = Math.max(1, Math.round(height * scale));

      // Without a viewBox the artwork would not scale to the new size, so give it one.
      if (document.getDocumentViewBox() == null) document.setDocumentViewBox(0, 0, width, height);

      // The document is resized to the bitmap, so its viewBox maps onto the whole canvas.
      document.setDocumentWidth(w);
      document.setDocumentHeight(h);

      Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

      document.renderToCanvas(new Canvas(bitmap));

      return bitmap;
    }
    catch (Exception | OutOfMemoryError ignored) {
      return null;
    }
  }

  /** A logo in a rounded white tile, inset from its edges. A tinted bank
   *  icon stands in until the SVG arrives. */
  static FrameLayout logoView(Context c, String url, float sizeDp, boolean outlined) {
    FrameLayout tile = new FrameLayout(c);

    // The corner radius is 26% of the tile size, so tiles of any size keep the same shape.
    GradientDrawable rounded = Ui.shape(c, 0xFFFFFFFF, sizeDp * 0.26f);

    if (outlined) rounded.setStroke(Math.max(1, Ui.dp(c, 0.5f)), Ui.BORDER);

    tile.setBackground(rounded);

    ImageView image = new ImageView(c);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);

    // The inset is 13% of the tile on each side, so artwork fills about three quarters of the
    // tile.
    int inset = Ui.dp(c, sizeDp * 0.13f);

    tile.addView(image, new FrameLayout.LayoutParams(-1, -1));
    image.setPadding(inset, inset, inset, inset);
    // The grey-tinted bank icon shows until the logo arrives, and stays if it never does.
    image.setImageResource(R.drawable.oggo_linear_bank);
    image.setColorFilter(0xFF737373);

    // The callback may run before this method returns when the URL is already cached.
    logo(url, (svg, colour) -> {
      // The bitmap is rendered at the tile's full size in pixels and then shrunk into the padded
      // area by FIT_CENTER.
      Bitmap vector = render(svg, Ui.dp(c, sizeDp));

      // If rendering fails, the placeholder icon and its tint stay.
      if (vector == null) return;

      // Real artwork in its own colours: the fallback tint would flatten it.
      image.clearColorFilter();
      image.setImageBitmap(vector);
    });

    return tile;
  }

  // ---- card gradient ---------------------------------------------------

  static View bankCard(Context c, JSONObject account, Size size, boolean marked, Runnable qr) {
    // Corner radius in dp: 20 for BIG, 14 for the smaller layouts.
    float radius = size == Size.BIG ? 20 : 14;
    FrameLayout ring = new FrameLayout(c);

    // When marked, the 3.5 dp padding leaves room for the 2.5 dp purple ring to show around the
    // card.
    int ringPad = Ui.dp(c, marked ? 3.5f : 0);

    ring.setPadding(ringPad, ringPad, ringPad, ringPad);

    if (marked) {
      // The ring's radius is 4 dp larger than the card's, so its corners follow the card's corners
      // at the padded distance.
      GradientDrawable shape = Ui.shape(c, 0x00000000, radius + 4);

      shape.setStroke(Ui.dp(c, 2.5f), Ui.PURPLE);
      ring.setBackground(shape);
    }

    FrameLayout card = new FrameLayout(c);
    int pad = Ui.dp(c, size == Size.BIG ? 16 : 11);

    card.setPadding(pad, pad, pad, pad);

    // palette(null) gives the neutral grey gradient, shown until the logo's colour is known.
    GradientDrawable fallback = new GradientDrawable(GradientDrawable.Orientation.TL_BR, palette(null));

    fallback.setCornerRadius(Ui.dp(c, radius));
    card.setBackground(fallback);

    ring.addView(card, new FrameLayout.LayoutParams(-1, -1));

    // Disabled accounts are dimmed.
    if (account != null && !account.optBoolean("is_enabled", true)) {
      card.setAlpha(0.5f);
    }

    // Every text on the card goes here, so the recolour below can switch them all between light
    // and dark ink.
    List<TextView> labels = new java.util.ArrayList<>();

    LinearLayout top = Ui.row(c);

    top.setGravity(Gravity.CENTER_VERTICAL);

    float logoDp = size == Size.BIG ? 34 : 24;
    String url = logoUrl(c, account);

    // The tile is not outlined, since it sits on a coloured card.
    FrameLayout logo = logoView(c, url, logoDp, false);

    top.addView(logo, new LinearLayout.LayoutParams(Ui.dp(c, logoDp), Ui.dp(c, logoDp)));

    // STRIP shows only the logo in its top row.
    if (size != Size.STRIP) {
      TextView name = Ui.oneLine(c, bankName(account), size == Size.BIG ? 15 : 12, 0xFFFFFFFF, size == Size.BIG);

      labels.add(name);
      top.addView(name, Ui.margins(0, -2, Ui.dp(c, 8), 0, 0, 0));

      ((LinearLayout.LayoutParams) name.getLayoutParams()).weight = 1;
    }

    card.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

    // The default badge is shown in STRIP and BIG, not in GRID.
    if (account != null && account.optBoolean("is_default") && size != Size.GRID) {
      TextView badge = Ui.text(c, c.getString(R.string.fin_default), 10, 0xFFFFFFFF, true);

      badge.setPadding(Ui.dp(c, 7), Ui.dp(c, 3), Ui.dp(c, 7), Ui.dp(c, 3));
      badge.setBackground(Ui.shape(c, 0x40000000, 8));
      labels.add(badge);
      card.addView(badge, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
    }

    LinearLayout bottom = Ui.column(c);

    if (size == Size.BIG) {
      TextView number = Ui.oneLine(c, spaced(str(account, "number")), 18, 0xFFFFFFFF, true);

      number.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
      labels.add(number);
      bottom.addView(number);

      String code = currencyCode(account), recipient = str(account, "recipient_name");

      // The line shows the currency code and recipient joined by " · ", or whichever of the two is
      // present.
      if (code.isEmpty()) code = recipient;
      else if (!recipient.isEmpty()) code += " · " + recipient;

      TextView holder = Ui.oneLine(c, code, 13, 0xFFFFFFFF, false);

      holder.setAlpha(0.85f);
      labels.add(holder);
      bottom.addView(holder, Ui.margins(-1, -2, 0, Ui.dp(c, 4), 0, 0));

      // Keep the text clear of the QR button's corner.
      bottom.setPadding(0, 0, qr == null ? 0 : Ui.dp(c, 46), 0);
    }
    else {
      // A dash stands in when the account has no currency code.
      String code = currencyCode(account);

      if (code.isEmpty()) code = "—";

      TextView currency = Ui.oneLine(c, code, 18, 0xFFFFFFFF, true);

      labels.add(currency);
      bottom.addView(currency);

      // A missing "is_enabled" counts as enabled, as in the dimming above.
      boolean whileOff = account != null && !account.optBoolean("is_enabled", true);
      // Only GRID replaces a disabled account's masked number with the "not accepting" notice.
      String tail = (size == Size.GRID && whileOff)
          ? c.getString(R.string.fin_not_accepting) : str(account, "number_masked");
      TextView number = Ui.oneLine(c, tail, 11, 0xFFFFFFFF, false);

      // Only an actual number reads as one; a sentence must stay a sentence.
      if (size != Size.GRID || !whileOff) number.setTypeface(Typeface.MONOSPACE);
      number.setAlpha(0.85f);
      labels.add(number);
      bottom.addView(number, Ui.margins(-1, -2, 0, Ui.dp(c, 2), 0, 0));
    }

    card.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

    // The QR button appears only when a handler is given, and it calls that handler on click.
    if (qr != null) {
      FrameLayout badge = new FrameLayout(c);

      // The button has a translucent dark backing with a 10 dp radius, wrapped by Ui.touch.
      badge.setBackground(Ui.touch(c, Ui.shape(c, 0x40000000, 10), 10));

      ImageView glyph = new ImageView(c);

      glyph.setImageResource(R.drawable.oggo_bold_qr);
      glyph.setColorFilter(0xFFFFFFFF);
      badge.addView(glyph, new FrameLayout.LayoutParams(Ui.dp(c, 19), Ui.dp(c, 19), Gravity.CENTER));
      badge.setContentDescription(c.getString(R.string.fin_qr_code));
      badge.setOnClickListener(v -> qr.run());
      card.addView(badge, new FrameLayout.LayoutParams(Ui.dp(c, 36), Ui.dp(c, 36),
          Gravity.END | Gravity.BOTTOM));
    }

    // Recolour the card once the logo's dominant colour is known.
    logo(url, (svg, colour) -> {
      // This asks again for the URL logoView already requested, so it joins the same queue or
      // cache and no second download happens. A null colour gives the same grey as the fallback.
      int[] stops = palette(colour);
      GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, stops);

      background.setCornerRadius(Ui.dp(c, radius));
      card.setBackground(background);

      // A light background needs dark text.
      double luminance = androidx.core.graphics.ColorUtils.calculateLuminance(stops[1]);
      // The lighter stop decides the ink. For example, a bright yellow brand colour whose lighter
      // stop has luminance above 0.55 gets near-black text.
      int ink = luminance > 0.55 ? 0xFF141414 : 0xFFFFFFFF;

      for (TextView label : labels) {
        if (label != null) label.setTextColor(ink);
      }
    });

    return ring;
  }

  /** Two gradient stops drawn from the brand colour: a darker shade and a
   *  lighter one. Without a colour a neutral grey stands in. */
  private static int[] palette(Integer colour) {
    // The colour is converted to hue, saturation and lightness so that only the lightness needs to
    // change between stops.
    float[] hsl = new float[3];

    androidx.core.graphics.ColorUtils.colorToHSL(
        colour == null ? 0xFF6B6E78 : colour, hsl);

    // Same hue and saturation; only the lightness differs between stops.
    float shadowL = Math.max(0.12f, hsl[2] * 0.62f),
        lightL = Math.min(0.62f, Math.max(hsl[2], 0.38f));

    // The stops are dark first, then light, drawn from top left to bottom right. For the grey
    // fallback (lightness about 0.45), the dark stop's lightness is about 0.28 and the light stop
    // keeps 0.45. A lightness of 0.9 gives about 0.56 and a capped 0.62; a lightness of 0.1 gives
    // 0.12 and 0.38.
    return new int[] {
        androidx.core.graphics.ColorUtils.HSLToColor(new float[] { hsl[0], hsl[1], shadowL }),
        androidx.core.graphics.ColorUtils.HSLToColor(new float[] { hsl[0], hsl[1], lightL }) };
  }
}
