package rf.taxisoft.driver.android_base.navigation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NavigationVoiceStore {
    private static final long MAX_BYTES = 60L * 1024 * 1024;
    private static final long ROUND_PAUSE_MS = 1000;
    private static final int MAX_ROUNDS = 24;
    private static final int MIN_CLIP_BYTES = 1000;

    private static final Pattern SPACES = Pattern.compile(
            "[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+");

    enum State { READY, PENDING, FAILED, UNSUPPORTED }

    interface Listener { void onClip(String language, String text); }

    // Picks each language's server voice; none means the server default.
    interface Choice { String of(String language); }

    interface Api {
        JSONObject post(String path, JSONObject body) throws IOException;
    }

    static final String PATH = "/api/navigation/voice";

    private final File root;
    private final Api api;
    private final OkHttpClient http;
    private final Executor callbacks;
    private final Choice choice;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicInteger generation = new AtomicInteger();
    private final Map<String, State> states = new ConcurrentHashMap<>();
    private final Map<String, String> voices = new ConcurrentHashMap<>();
    private volatile Listener listener;
    private volatile String lastLanguage;
    private volatile List<String> lastTexts;
    long roundPauseMs = ROUND_PAUSE_MS;

    NavigationVoiceStore(File root, Api api, OkHttpClient http,
                         Executor callbacks, Choice choice) {
        this.root = root;
        this.api = api;
        this.http = http;
        this.callbacks = callbacks;
        this.choice = choice;
    }

    NavigationVoiceStore(File root, Api api, OkHttpClient http, Executor callbacks) {
        this(root, api, http, callbacks, language -> null);
    }

    // One voice per language, and one folder per voice: a clip saved
    // by another narrator never plays with this one.
    private String chosen(String language) {
        String voice = choice.of(language);
        return voice != null && voice.matches("[A-Za-z0-9_.-]{1,64}") ? voice : null;
    }

    private String slot(String language) {
        String voice = chosen(language);
        return voice == null ? "voice" : "voice-" + voice;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    static String baseLanguage(String voiceOrLanguage) {
        String lower = voiceOrLanguage == null ? "" :
                voiceOrLanguage.trim().toLowerCase(Locale.ROOT);
        String base = lower.split("[-_]")[0];
        return base.matches("[a-z]{2,3}") ? base : "en";
    }

    static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return SPACES.matcher(text).replaceAll(" ").trim();
    }

    static List<String> routePhrases(JSONObject route) {
        LinkedHashSet<String> found = new LinkedHashSet<>();
        JSONObject trip = route == null ? null : route.optJSONObject("trip");
        JSONArray legs = trip == null ? null : trip.optJSONArray("legs");
        boolean first = true;
        for (int i = 0; legs != null && i < legs.length(); i++) {
            JSONObject leg = legs.optJSONObject(i);
            JSONArray maneuvers = leg == null ? null : leg.optJSONArray("maneuvers");
            for (int j = 0; maneuvers != null && j < maneuvers.length(); j++) {
                JSONObject maneuver = maneuvers.optJSONObject(j);
                if (maneuver == null) {
                    continue;
                }
                String full = field(maneuver, "instruction");
                String warning = field(maneuver, "verbal_pre_transition_instruction");
                String alert = field(maneuver, "verbal_transition_alert_instruction");
                String short_ = field(maneuver, "verbal_succinct_transition_instruction");
                String spoken = firstOf(warning, short_, full);
                if (!first) {
                    add(found, firstOf(alert, warning, full));
                }
                add(found, spoken);
                add(found, short_);
                first = false;
            }
        }
        return new ArrayList<>(found);
    }

    static String routeLanguage(JSONObject route) {
        JSONObject trip = route == null ? null : route.optJSONObject("trip");
        return trip == null ? "" : trip.optString("language", "");
    }

    private static String field(JSONObject object, String name) {
        Object value = object.opt(name);
        return value instanceof String ? (String) value : null;
    }

    private static String firstOf(String... values) {
        for (String value : values) {
            if (value != null && !normalize(value).isEmpty()) {
                return value;
            }
        }
        return null;
    }

    private static void add(Set<String> target, String text) {
        String value = normalize(text);
        if (!value.isEmpty()) {
            target.add(value);
        }
    }

    File clip(String voiceOrLanguage, String text) {
        String language = baseLanguage(voiceOrLanguage);
        String voice = voice(language);
        String phrase = normalize(text);
        if (voice == null || phrase.isEmpty()) {
            return null;
        }
        File file = new File(new File(new File(root, language), voice), key(phrase) + ".wav");
        if (!file.isFile()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return file;
    }

    State state(String voiceOrLanguage, String text) {
        String phrase = normalize(text);
        if (clip(voiceOrLanguage, phrase) != null) {
            return State.READY;
        }
        return states.get(baseLanguage(voiceOrLanguage) + "\n" + phrase);
    }

    void prefetch(String voiceOrLanguage, List<String> phrases) {
        lastLanguage = voiceOrLanguage;
        lastTexts = new ArrayList<>(phrases);
        int gen = generation.incrementAndGet();
        String language = baseLanguage(voiceOrLanguage);
        List<String> clean = new ArrayList<>();
        states.clear();
        for (String raw : phrases) {
            String phrase = normalize(raw);
            if (phrase.isEmpty() || clean.contains(phrase)) {
                continue;
            }
            clean.add(phrase);
            if (clip(language, phrase) == null) {
                states.put(language + "\n" + phrase, State.PENDING);
            }
        }
        if (clean.isEmpty()) {
            return;
        }
        worker.execute(() -> fetch(gen, language, clean));
    }

    // Repeats the last prefetch.
    void refetch() {
        String language = lastLanguage;
        List<String> phrases = lastTexts;
        if (language != null && phrases != null) {
            prefetch(language, phrases);
        }
    }

    private void fetch(int gen, String language, List<String> phrases) {
        boolean retry = false;
        for (int round = 0; round < MAX_ROUNDS && gen == generation.get(); round++) {
            List<String> missing = new ArrayList<>();
            for (String phrase : phrases) {
                State state = states.get(language + "\n" + phrase);
                // Failed phrases are asked again only in the round after an error.
                boolean wanted = state == null || state == State.PENDING
                        || (retry && state == State.FAILED);
                if (wanted && clip(language, phrase) == null) {
                    missing.add(phrase);
                }
            }
            if (missing.isEmpty()) {
                break;
            }
            try {
                if (!ask(gen, language, missing)) {
                    break;
                }
            } catch (IOException | RuntimeException e) {
                for (String phrase : missing) {
                    states.put(language + "\n" + phrase, State.FAILED);
                }
                NavigationLog.voice("server: " + e.getMessage());
                if (round >= 2) {
                    break;
                }
                pause();
                retry = true;
                continue;
            }
            pause();
            retry = false;
        }
        if (gen == generation.get()) {
            for (Map.Entry<String, State> entry : states.entrySet()) {
                if (entry.getValue() == State.PENDING) {
                    entry.setValue(State.FAILED);
                }
            }
        }
        prune();
    }

    private boolean ask(int gen, String language, List<String> texts) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("language", language);
            body.put("texts", new JSONArray(texts));
            String voice = chosen(language);
            if (voice != null) {
                body.put("voice", voice);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        NavigationLog.voice("server: asking " + texts.size() + " phrases ("
                + language + ", voice " + (chosen(language) == null ? "default" : chosen(language)) + ")");
        JSONObject response = api.post(PATH, body);
        if (response.optJSONObject("data") != null && !response.has("items")) {
            response = response.optJSONObject("data");
        }
        if (!response.optBoolean("enabled", false)) {
            for (String phrase : texts) {
                states.put(language + "\n" + phrase, State.UNSUPPORTED);
            }
            NavigationLog.voice("server: voice is off for " + language);
            return false;
        }
        useVoice(language, response.optString("voice", ""));
        JSONArray items = response.optJSONArray("items");
        boolean pending = false;
        for (int i = 0; items != null && i < items.length() && gen == generation.get(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String phrase = normalize(item.optString("text", ""));
            String key = language + "\n" + phrase;
            switch (item.optString("status", "")) {
                case "ready":
                    if (download(language, phrase, item.optString("url", ""))) {
                        states.put(key, State.READY);
                        notifyClip(language, phrase);
                    } else {
                        states.put(key, State.FAILED);
                    }
                    break;
                case "pending":
                    states.put(key, State.PENDING);
                    pending = true;
                    break;
                case "unsupported":
                    states.put(key, State.UNSUPPORTED);
                    break;
                default:
                    states.put(key, State.FAILED);
            }
        }
        return pending;
    }

    private boolean download(String language, String text, String url) {
        String voice = voice(language);
        if (voice == null || !url.startsWith("http")) {
            return false;
        }
        File folder = new File(new File(root, language), voice);
        File target = new File(folder, key(text) + ".wav");
        if (target.isFile()) {
            return true;
        }
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = http.newCall(request).execute()) {
            ResponseBody body = response.body();
            byte[] audio = response.isSuccessful() && body != null ? body.bytes() : new byte[0];
            boolean wav = audio.length >= MIN_CLIP_BYTES
                    && "RIFF".equals(new String(audio, 0, 4, StandardCharsets.US_ASCII));
            if (!wav) {
                NavigationLog.voice("server: not a sound at " + url + " (" + response.code() + ")");
                return false;
            }
            if (!folder.isDirectory() && !folder.mkdirs()) {
                return false;
            }
            File temporary = new File(folder, target.getName() + ".part");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(audio);
            }
            return temporary.renameTo(target);
        } catch (IOException | RuntimeException e) {
            NavigationLog.voice("server: download failed: " + e.getMessage());
            return false;
        }
    }

    private void useVoice(String language, String voice) {
        String file = slot(language);
        if (voice.matches("[0-9a-zA-Z]{4,64}") && !voice.equals(voice(language))) {
            File folder = new File(root, language);
            if (folder.isDirectory() || folder.mkdirs()) {
                try (FileOutputStream output = new FileOutputStream(new File(folder, file))) {
                    output.write(voice.getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
                voices.put(language + "/" + file, voice);
                // Voice folders that no slot file names any more are deleted.
                Set<String> used = new LinkedHashSet<>();
                File[] entries = folder.listFiles();
                if (entries == null) {
                    entries = new File[0];
                }
                for (File entry : entries) {
                    if (entry.isFile() && entry.getName().startsWith("voice")) {
                        String name = read(entry);
                        if (name != null) {
                            used.add(name);
                        }
                    }
                }
                for (File entry : entries) {
                    if (entry.isDirectory() && !used.contains(entry.getName())) {
                        deleteTree(entry);
                    }
                }
            }
        }
    }

    private String voice(String language) {
        String file = slot(language);
        String remembered = voices.get(language + "/" + file);
        if (remembered != null) {
            return remembered;
        }
        String read = read(new File(new File(root, language), file));
        if (read != null) {
            voices.put(language + "/" + file, read);
        }
        return read;
    }

    private static String read(File file) {
        if (!file.isFile() || file.length() > 64) {
            return null;
        }
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = input.read(data);
            String value = new String(data, 0, Math.max(read, 0), StandardCharsets.US_ASCII).trim();
            return value.isEmpty() ? null : value;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    void prune() {
        List<File> files = new ArrayList<>();
        collect(root, files);
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        if (total <= MAX_BYTES) {
            return;
        }
        Collections.sort(files, (left, right) -> Long.compare(left.lastModified(), right.lastModified()));
        long target = MAX_BYTES * 4 / 5;
        for (File file : files) {
            if (total <= target) {
                break;
            }
            long size = file.length();
            if (file.delete()) {
                total -= size;
            }
        }
    }

    private static void collect(File folder, List<File> files) {
        File[] entries = folder.listFiles();
        if (entries == null) {
            entries = new File[0];
        }
        for (File file : entries) {
            if (file.isDirectory()) {
                collect(file, files);
            } else if (file.getName().endsWith(".wav")) {
                files.add(file);
            }
        }
    }

    private static void deleteTree(File folder) {
        File[] entries = folder.listFiles();
        if (entries == null) {
            entries = new File[0];
        }
        for (File file : entries) {
            deleteTree(file);
        }
        folder.delete();
    }

    private void notifyClip(String language, String text) {
        Listener current = listener;
        if (current != null) {
            callbacks.execute(() -> current.onClip(language, text));
        }
    }

    private void pause() {
        try {
            Thread.sleep(roundPauseMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static String key(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            byte[] part = Arrays.copyOf(hash, 12);
            StringBuilder builder = new StringBuilder();
            for (byte b : part) {
                builder.append(String.format(Locale.ROOT, "%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
