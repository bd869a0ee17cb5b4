package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rf.taxisoft.driver.android_base.R;

/**
 * The app's own UI language. An empty choice follows the phone's language.
 *
 * {@link #install} makes the choice current for the process (the default locale and
 * TaxiSoftApp.getResources); activities take it through {@link UiScale#apply}.
 */
public final class UiLanguage {

    private UiLanguage() {
    }

    private static final String PREFERENCES = "UI";
    private static final String PREF_LANGUAGE = "UI_LANGUAGE";

    /** The chosen locale, null while the app follows the phone. */
    private static volatile Locale current;
    /** The phone's locale at the last install, before the default was replaced. */
    private static volatile Locale system;

    /** Reads the choice and makes it the process default; run at start and after a change. */
    public static void install(Context context) {
        Locale phone = phoneLocale();
        system = phone;
        String tag = chosen(context);
        current = tag.isEmpty() ? null : Locale.forLanguageTag(tag);
        Locale.setDefault(current != null ? current : phone);
    }

    /** The chosen locale, or null when the app follows the phone. */
    public static Locale current() {
        return current;
    }

    /** The chosen language tag; empty when following the phone. */
    public static String chosen(Context context) {
        return prefs(context).getString(PREF_LANGUAGE, "");
    }

    /** Saves the choice ("" = the phone's language) and makes it current. */
    public static void choose(Context context, String tag) {
        prefs(context).edit().putString(PREF_LANGUAGE, tag == null ? "" : tag).apply();
        current = tag == null || tag.isEmpty() ? null : Locale.forLanguageTag(tag);
    }

    /** The locale the UI shows: the chosen one, else the phone's. */
    public static Locale locale(Context context) {
        String tag = chosen(context);
        return tag.isEmpty() ? system(context) : Locale.forLanguageTag(tag);
    }

    /** The phone's own locale. */
    public static Locale system(Context context) {
        Locale phone = system;
        return phone != null ? phone : phoneLocale();
    }

    /** The tags the user can choose from: the languages the app is translated into. */
    public static List<String> languages(Context context) {
        List<String> tags = new ArrayList<>();
        for (String tag : context.getString(R.string.ui_languages).split(",")) {
            if (!tag.trim().isEmpty()) tags.add(tag.trim());
        }
        return tags;
    }

    /** The language's name in English, e.g. "Georgian". */
    public static String name(Locale language) {
        return capitalize(language.getDisplayLanguage(Locale.ENGLISH), Locale.ENGLISH);
    }

    /** The language's name in {@code here}, e.g. Georgian in Russian gives "Грузинский". */
    public static String nameHere(Locale language, Locale here) {
        return capitalize(language.getDisplayLanguage(here), here);
    }

    /** The resources of {@code context} in {@code language}. */
    public static Resources resources(Context context, Locale language) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(language);
        return context.createConfigurationContext(config).getResources();
    }

    private static Locale phoneLocale() {
        Configuration config = Resources.getSystem().getConfiguration();
        if (Build.VERSION.SDK_INT >= 24)
            return config.getLocales().isEmpty() ? Locale.getDefault() : config.getLocales().get(0);
        return config.locale != null ? config.locale : Locale.getDefault();
    }

    private static String capitalize(String name, Locale locale) {
        if (name == null || name.isEmpty()) return "";
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
