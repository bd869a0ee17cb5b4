package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Locale;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.controls.UiLanguage;

/**
 * Lets the user pick the UI language; the first row follows the system language.
 */
public final class LanguageSheet extends SystemSheet.Popup {

    /** Caption for the currently chosen language, or the system language when none is chosen. */
    public static String summary(Context context)
    {
        String chosen = UiLanguage.chosen(context);
        // An empty choice means the app follows the system language.
        if (chosen.isEmpty())
            return context.getString(R.string.language_system_value,
                    UiLanguage.name(UiLanguage.system(context)));
        return UiLanguage.name(Locale.forLanguageTag(chosen));
    }

    @Override
    protected void fill(SystemSheet sheet, TaxiSoftApp app)
    {
        Context context = sheet.context();
        String chosen = UiLanguage.chosen(context);
        Locale locale = UiLanguage.locale(context);

        sheet.title(context.getString(R.string.language_title));

        // Picking the empty tag returns the app to the system language.
        sheet.row(0, 0,
                context.getString(R.string.language_system),
                context.getString(R.string.language_system_detail,
                        UiLanguage.name(UiLanguage.system(context))),
                check(context, chosen.isEmpty()), () -> pick(app, context, ""));

        for (String tag : UiLanguage.languages(context))
        {
            Locale language = Locale.forLanguageTag(tag);
            String english = UiLanguage.name(language);
            // Without a current locale, the own-language name equals the English one, so the
            // subtitle is dropped.
            String own = locale != null ? UiLanguage.nameHere(language, locale) : english;
            // No subtitle when it would only speak the caption a second time.
            sheet.row(0, 0, english, own.equalsIgnoreCase(english) ? null : own,
                    check(context, tag.equals(chosen)), () -> pick(app, context, tag));
        }

        sheet.note(context.getString(R.string.language_note));
    }

    private static void pick(TaxiSoftApp app, Context context, String tag)
    {
        // Picking the language already chosen does nothing.
        if (tag.equals(UiLanguage.chosen(context)))
            return;
        // The locale is captured before choosing. Switching between an explicit tag and the system
        // setting that resolve to the same locale then does not re-apply the language.
        Locale was = UiLanguage.locale(context);
        UiLanguage.choose(context, tag);
        // Apply only when the effective locale actually changed.
        if (was == null || !was.equals(UiLanguage.locale(context)))
            app.applyLanguage();
    }

    /**
     * The check mark image for a row is 22dp square and tinted.
     */
    private static View check(Context context, boolean visible)
    {
        ImageView view = new ImageView(context);
        view.setImageResource(R.drawable.ic_ui_check);
        view.setColorFilter(Ui.PURPLE_SOFT);
        // INVISIBLE keeps the space, so all rows stay aligned.
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                Ui.dp(context, 22),
                Ui.dp(context, 22)));
        return view;
    }
}
