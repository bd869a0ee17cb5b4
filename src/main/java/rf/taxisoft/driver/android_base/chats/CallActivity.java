/*
 * Runs a call as a full-screen activity that can appear over the lock screen, loading an https
 * call page into a WebView and drawing its own header, timer and control buttons around it.
 * start() only launches it for https URLs; onCreate builds the views, switches audio to
 * communication mode, then asks for mic and camera permission before loading the page. A script
 * injected at document start wraps getUserMedia so the mic and video buttons can enable or disable
 * the page's captured tracks through evaluateJavascript. The page can end the call through the
 * JavaScript bridge, and onDestroy puts back the audio mode and speaker state saved in onCreate.
 */
package rf.taxisoft.driver.android_base.chats;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.controls.UiScale;
import rf.taxisoft.driver.android_base.navigation.NavigationBanner;
import rf.taxisoft.driver.android_base.navigation.TripNavigation;

/** Full-screen call screen that hosts the call page in a WebView. */
public class CallActivity extends Activity {
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_ROLE = "role";
    private static final String EXTRA_TRIP = "trip";
    private static final String EXTRA_VIDEO = "video";
    private static final int PERMISSIONS = 41;
    private static final String TAG = "OGGOChats";
    /**
     * Installs window.__oggoCall once per document: every stream returned by getUserMedia is
     * recorded, and mic(on) or cam(on) sets the enabled flag on its audio or video tracks. cam
     * starts as null, so video tracks stay as the page set them until cam is first called, and cam
     * returns whether any recorded stream has a video track.
     */
    private static final String MEDIA_SCRIPT =
            "(function(){if(window.__oggoCall)return;var streams=[],state={mic:true,cam:null};var md=navigator.mediaDevices;function apply(){streams.forEach(function(s){s.getAudioTracks().forEach(function(t){t.enabled=state.mic;});if(state.cam!==null)s.getVideoTracks().forEach(function(t){t.enabled=state.cam;});});}if(md&&md.getUserMedia){var orig=md.getUserMedia.bind(md);md.getUserMedia=function(c){return orig(c).then(function(s){streams.push(s);apply();return s;});};}window.__oggoCall={mic:function(on){state.mic=on;apply();},cam:function(on){state.cam=on;apply();return streams.some(function(s){return s.getVideoTracks().length>0;});}};})();";

    /**
     * Returns false and starts nothing when the URL is null or its scheme is not https. NEW_TASK
     * lets a non-activity context start the screen, and SINGLE_TOP sends a repeat start to
     * onNewIntent while this screen is on top.
     */
    public static boolean start(Context context, String url, Chats.Contact contact, boolean video) {
        Uri parsed = url == null ? null : Uri.parse(url);
        if (parsed == null || !"https".equals(parsed.getScheme())) return false;
        context.startActivity(new Intent(context, CallActivity.class)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_NAME, contact.shownName(context))
                .putExtra(EXTRA_ROLE, contact.role)
                .putExtra(EXTRA_TRIP, contact.trip)
                .putExtra(EXTRA_VIDEO, video)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        return true;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Set in onCreate and cleared in onDestroy, so isActive() tells whether a call screen
     * currently exists.
     */
    private static boolean active;
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebView web;
    private NavigationBanner banner;
    private TextView status;
    private ImageView mic;
    private ImageView speaker;
    private ImageView video;
    private AudioManager audio;
    private boolean micOn = true;
    private boolean speakerOn;
    private boolean videoOn;
    private boolean previousSpeaker;
    private int previousMode;
    private String url;
    private long startedAt;
    private boolean ended;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        UiScale.apply(this, base);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Ui.apply(this);
        super.onCreate(savedInstanceState);
        showOverLock();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        Ui.barIcons(getWindow());
        url = getIntent().getStringExtra(EXTRA_URL);
        videoOn = getIntent().getBooleanExtra(EXTRA_VIDEO, false);
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(Ui.BG);
        LinearLayout page = new LinearLayout(this);
        page.setId(View.generateViewId());
        page.setOrientation(LinearLayout.VERTICAL);
        root.addView(page, new RelativeLayout.LayoutParams(-1, -1));
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        int pad = ChatUi.dp(this, 16f);
        top.setPadding(pad, pad, pad, ChatUi.dp(this, 10f));
        String name = getIntent().getStringExtra(EXTRA_NAME);
        top.addView(ChatUi.avatar(this, name, 56), new LinearLayout.LayoutParams(
                ChatUi.dp(this, 56f), ChatUi.dp(this, 56f)));
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(ChatUi.dp(this, 12f), 0, 0, 0);
        TextView title = ChatUi.text(this, 20f, Ui.TEXT, true);
        title.setText(name);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(title);
        status = ChatUi.text(this, 14f, Ui.GRAY, false);
        status.setText(join(subtitle(), getString(R.string.chats_call_connecting)));
        info.addView(status);
        top.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(top);
        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        web.addJavascriptInterface(new Bridge(), "SozvAndroidBridge");
        Uri parsed = Uri.parse(url);
        // Scheme plus authority, so a port is kept and the path is dropped; the injected script,
        // in-WebView navigation and permission grants are all limited to this origin.
        String origin = parsed.getScheme() + "://" + parsed.getAuthority();
        // Without document-start script support __oggoCall is never defined: the mic call becomes
        // a no-op and turning video on always shows the camera hint.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(web, MEDIA_SCRIPT, Collections.singleton(origin));
        }
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri next = request.getUrl();
                // Links on the call origin stay in the WebView; others go to an outside app, and
                // true is returned even when no app can open them, so the WebView never leaves the
                // origin.
                if (origin.equals(next.getScheme() + "://" + next.getAuthority())) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, next)); } catch (Exception ignored) {}
                return true;
            }
            @Override public void onPageFinished(WebView view, String loaded) {
                // startedAt is zero only until the first page finishes, so the timer starts once
                // and a reload does not reset it.
                if (startedAt == 0L) { startedAt = SystemClock.elapsedRealtime(); main.post(tick); }
                // A fresh document starts with the mic on and video tracks untouched, so a mute
                // or camera-off chosen earlier is applied again.
                if (!micOn) setMic(false);
                if (!videoOn) setVideo(false);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                Uri caller = request.getOrigin();
                // Requests from any other origin, or with no origin, are denied outright.
                if (caller == null || !origin.equals(caller.getScheme() + "://" + caller.getAuthority())) {
                    request.deny();
                    return;
                }
                // Only audio and video capture are passed on; other requested resources are
                // dropped, and a request with none of these is denied.
                ArrayList<String> resources = new ArrayList<>();
                for (String resource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                            || PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) resources.add(resource);
                }
                runOnUiThread(() -> { if (resources.isEmpty()) request.deny(); else request.grant(resources.toArray(new String[0])); });
            }
        });
        page.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(pad, ChatUi.dp(this, 14f), pad, ChatUi.dp(this, 22f));
        mic = control(controls, R.drawable.ic_chat_mic, getString(R.string.chats_call_mic),
                view -> setMic(!micOn));
        speaker = control(controls, R.drawable.ic_chat_speaker, getString(R.string.chats_call_speaker),
                view -> setSpeaker(!speakerOn));
        video = control(controls, videoOn ? R.drawable.ic_chat_video : R.drawable.ic_chat_video_off,
                getString(R.string.chats_call_video), view -> setVideo(!videoOn));
        ImageView hangUp = control(controls, R.drawable.ic_chat_call_end,
                getString(R.string.chats_call_hang_up), view -> hangUp());
        ChatUi.fill(hangUp, Ui.RED);
        hangUp.setColorFilter(Color.WHITE);
        page.addView(controls);
        setContentView(root);
        banner = NavigationBanner.attach(this, root, page);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Saved here and written back in onDestroy.
        previousMode = audio.getMode();
        previousSpeaker = audio.isSpeakerphoneOn();
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The speaker starts on for video calls or while trip navigation is running, and off
        // otherwise.
        setSpeaker(videoOn || TripNavigation.get(this).isRunning());
        renderVideo();
        active = true;
        TripNavigation.setInCall(true);
        // Runs last, because the permission callback loads the page, which uses the views, audio
        // state and bridge set up above.
        askPermissionsThenLoad();
    }

    private ImageView control(LinearLayout parent, int icon, String label,
                              View.OnClickListener listener) {
        ImageView button = ChatUi.roundButton(this, icon, Ui.CARD, label);
        button.setOnClickListener(listener);
        int size = ChatUi.dp(this, 60f);
        int gap = ChatUi.dp(this, 10f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(gap, 0, gap, 0);
        parent.addView(button, params);
        return button;
    }

    private void askPermissionsThenLoad() {
        ArrayList<String> missing = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.RECORD_AUDIO);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.CAMERA);
        // With both permissions already held the page loads at once; otherwise
        // onRequestPermissionsResult loads it.
        if (missing.isEmpty()) web.loadUrl(url);
        else requestPermissions(missing.toArray(new String[0]), PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // The page loads whether or not permission was granted; only a missing mic permission
        // shows a warning, and a refused camera is silent.
        if (code != PERMISSIONS) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            Toast.makeText(this, R.string.chats_call_allow_mic, Toast.LENGTH_LONG).show();
        web.loadUrl(url);
    }

    /**
     * The button turns dark when muted. For on=false the page runs
     * window.__oggoCall&&window.__oggoCall.mic(false), which does nothing if the script is not
     * installed.
     */
    private void setMic(boolean on) {
        micOn = on;
        mic.setImageResource(on ? R.drawable.ic_chat_mic : R.drawable.ic_chat_mic_off);
        ChatUi.fill(mic, on ? Ui.CARD : Ui.TEXT);
        mic.setColorFilter(on ? Ui.TEXT : Ui.BG);
        web.evaluateJavascript("window.__oggoCall&&window.__oggoCall.mic(" + on + ")", null);
    }

    private void setSpeaker(boolean on) {
        speakerOn = on;
        audio.setSpeakerphoneOn(on);
        ChatUi.fill(speaker, on ? Ui.TEXT : Ui.CARD);
        speaker.setColorFilter(on ? Ui.BG : Ui.TEXT);
    }

    private void setVideo(boolean on) {
        videoOn = on;
        renderVideo();
        // The callback gets the JSON result as text; turning video on shows the hint unless it is
        // "true", which means the page has captured at least one stream with a video track.
        web.evaluateJavascript("window.__oggoCall?window.__oggoCall.cam(" + on + "):false", result -> {
            if (on && !"true".equals(result)) {
                Toast.makeText(this, R.string.chats_call_camera_hint, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void renderVideo() {
        video.setImageResource(videoOn ? R.drawable.ic_chat_video : R.drawable.ic_chat_video_off);
        ChatUi.fill(video, videoOn ? Ui.TEXT : Ui.CARD);
        video.setColorFilter(videoOn ? Ui.BG : Ui.TEXT);
    }

    /**
     * The ended flag keeps the back dialog and the room-ended event from finishing the activity
     * twice.
     */
    private void hangUp() {
        if (ended) return;
        ended = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        new android.app.AlertDialog.Builder(this, Ui.alertTheme())
                .setMessage(R.string.chats_call_end_title)
                .setPositiveButton(R.string.chats_call_end, (dialog, which) -> hangUp())
                .setNegativeButton(R.string.chats_call_stay, null)
                .show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String next = intent.getStringExtra(EXTRA_URL);
        // A different call is not switched to; the current page keeps running and only a toast is
        // shown. A repeat with the same or no URL is ignored.
        if (next != null && !next.equals(url)) {
            Toast.makeText(this, R.string.chats_call_finish_first, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the timer tick, which would otherwise keep posting itself every second.
        main.removeCallbacksAndMessages(null);
        if (banner != null) banner.detach();
        // Loading a blank page unloads the call document before the WebView is destroyed.
        if (web != null) { web.loadUrl("about:blank"); web.destroy(); }
        if (audio != null) { audio.setSpeakerphoneOn(previousSpeaker); audio.setMode(previousMode); }
        active = false;
        TripNavigation.setInCall(false);
        super.onDestroy();
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // The elapsed time becomes mm:ss, for example 125 s gives "02:05"; minutes are not
            // wrapped, so 3700 s gives "61:40".
            long seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000L;
            status.setText(join(subtitle(), String.format(java.util.Locale.US,
                    "%02d:%02d", seconds / 60L, seconds % 60L)));
            main.postDelayed(this, 1000L);
        }
    };

    private String subtitle() {
        return Chats.subtitle(this, getIntent().getStringExtra(EXTRA_ROLE),
                getIntent().getStringExtra(EXTRA_TRIP));
    }

    /**
     * Either side may be null or empty: ("Driver", "") gives "Driver", (null, null) gives "", and
     * two non-empty parts are joined with a middle dot.
     */
    private static String join(String left, String right) {
        if (left == null || left.isEmpty()) return right == null ? "" : right;
        if (right == null || right.isEmpty()) return left;
        return left + " · " + right;
    }

    private void showOverLock() {
        // API 27 and later use the activity methods; older versions use the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    private final class Bridge {
        /** Called by the call page; closes the screen once the room has ended. */
        @JavascriptInterface public void onRoomEvent(String json) {
            try {
                JSONObject event = new JSONObject(json);
                // Every event type other than the room-ended one is ignored; bad JSON is caught
                // and logged below.
                if (!"sozv.room.ended".equals(event.optString("type"))) return;
                Log.i(TAG, "room ended: " + event.optString("reason"));
                main.post(() -> {
                    // Skips the toast if the screen is already closing, for example after the user
                    // hung up.
                    if (isFinishing()) return;
                    Toast.makeText(CallActivity.this, R.string.chats_call_ended,
                            Toast.LENGTH_SHORT).show();
                    hangUp();
                });
            } catch (Exception e) {
                Log.w(TAG, "room event", e);
            }
        }
    }
}
