/*
 * Converts Georgian and Cyrillic place text to Latin script. The static block fills LETTERS with
 * single-letter romanisations and STREET_TYPES with Georgian and Russian street words mapped to
 * English abbreviations, both from key/value pair arrays. of splits text on single spaces,
 * replaces street-type words with their abbreviations, and romanises the other words through word,
 * keeping trailing punctuation. Text without any mappable letter is returned unchanged.
 */
package rf.taxisoft.driver.android_base.navigation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Romanises Georgian and Cyrillic text and replaces common street-type words with English
 * abbreviations.
 */
public final class Latin {
    private static final Map<Character, String> LETTERS = new HashMap<>();
    private static final Map<String, String> STREET_TYPES = new HashMap<>();

    private Latin() {
    }

    static {
        final String[] g = {"ა","a","ბ","b","გ","g","დ","d","ე","e","ვ","v","ზ","z","თ","t","ი","i",
                "კ","k","ლ","l","მ","m","ნ","n","ო","o","პ","p","ჟ","zh","რ","r","ს","s","ტ","t",
                "უ","u","ფ","p","ქ","k","ღ","gh","ყ","q","შ","sh","ჩ","ch","ც","ts","ძ","dz",
                "წ","ts","ჭ","ch","ხ","kh","ჯ","j","ჰ","h"};
        final String[] r = {"а","a","б","b","в","v","г","g","д","d","е","e","ё","yo","ж","zh",
                "з","z","и","i","й","y","к","k","л","l","м","m","н","n","о","o","п","p","р","r",
                "с","s","т","t","у","u","ф","f","х","kh","ц","ts","ч","ch","ш","sh","щ","shch",
                "ъ","","ы","y","ь","","э","e","ю","yu","я","ya"};
        // The arrays alternate key and value; only the first character of each key is used, and
        // some letters map to an empty string, so they vanish from the output.
        for (int i = 0; i < g.length; i += 2) {
            LETTERS.put(g[i].charAt(0), g[i + 1]);
        }
        for (int i = 0; i < r.length; i += 2) {
            LETTERS.put(r[i].charAt(0), r[i + 1]);
        }
        // Georgian street-type words and their English abbreviations.
        final String[] t = {
                "ქუჩა", "St", "ქ.", "St", "გამზირი", "Ave", "გზატკეცილი", "Hwy",
                "შესახვევი", "Ln", "მოედანი", "Sq", "ჩიხი", "Dead End",
                "აღმართი", "Rise", "სანაპირო", "Embankment"};
        for (int i = 0; i < t.length; i += 2) {
            STREET_TYPES.put(t[i], t[i + 1]);
        }
        final String[] ru = {
                "улица", "St", "ул.", "St", "проспект", "Ave", "пр.", "Ave", "шоссе", "Hwy",
                "переулок", "Ln", "площадь", "Sq"
        };
        for (int i = 0; i < ru.length; i += 2) {
            STREET_TYPES.put(ru[i], ru[i + 1]);
        }
    }

    public static String of(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        // Nothing to transliterate.
        if (!Latin.needs(s)) {
            return s;
        }
        // The -1 limit keeps empty parts, so doubled, leading and trailing spaces come back
        // unchanged when the parts are rejoined with single spaces.
        final String[] parts = s.split(" ", -1);
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // Peel trailing punctuation off the word before romanising, unless the whole word is a
            // street-type key such as "ქ.".
            String w = parts[i];
            String punct = "";
            // Peels punctuation one character at a time but stops once the rest is a street-type
            // key. For example, "ул.," loses only the ",", then becomes "St" with "," appended.
            while (w.length() > 1 && ".,;:!".indexOf(w.charAt(w.length() - 1)) >= 0
                    && !Latin.STREET_TYPES.containsKey(lower(w))) {
                punct = w.charAt(w.length() - 1) + punct;
                w = w.substring(0, w.length() - 1);
            }
            final String t = STREET_TYPES.get(lower(w));
            // The next word is checked after trim removes its trailing punctuation, so a type word
            // followed by a comma still counts.
            final boolean nextIsType = i + 1 < parts.length && STREET_TYPES.containsKey(lower(trim(parts[i + 1])));
            if (t != null) {
                // A street-type word becomes its English abbreviation.
                out.append(t).append(punct);
                if (i + 1 < parts.length) {
                    out.append(' ');
                }
                continue;
            }
            // The length check keeps words of three letters or fewer whole; only words that start
            // with a Georgian letter are shortened.
            if (nextIsType && w.length() > 3 && w.endsWith("ს") && isGeorgian(w.charAt(0))) {
                // Drop the trailing "ს" of a Georgian name that precedes a street type.
                w = w.substring(0, w.length() - 1);
            }
            // Punctuation peeled off above is put back after romanising.
            out.append(word(w)).append(punct);
            if (i + 1 < parts.length) {
                out.append(' ');
            }
        }
        return out.toString();
    }

    private static String lower(String s) {
        // Locale-independent, so lookups match the STREET_TYPES keys on any device.
        return s.toLowerCase(Locale.ROOT);
    }

    /** Strips trailing punctuation unless the word is a street-type key. */
    private static String trim(String s) {
        String w = s;
        while (w.length() > 1 && ".,;:!".indexOf(w.charAt(w.length() - 1)) >= 0
                && !Latin.STREET_TYPES.containsKey(lower(w))) {
            w = w.substring(0, w.length() - 1);
        }
        return w;
    }

    /**
     * Capitalises the first mapped letter of a word when the source is Georgian or uppercase.
     * Unmapped non-letters such as '-' or digits start a new word, so "Иван-Петров" becomes
     * "Ivan-Petrov", while a lowercase Cyrillic start such as "дом" stays "dom".
     */
    private static String word(String w) {
        final StringBuilder sb = new StringBuilder();
        boolean wordStart = true;
        for (int i = 0; i < w.length(); i++) {
            final char c = w.charAt(i);
            final char lc = Character.toLowerCase(c);
            final String mapped = LETTERS.get(lc);
            if (mapped == null) {
                sb.append(c);
                wordStart = !Character.isLetter(c);
            } else {
                // The empty check avoids charAt on letters that map to nothing; such a letter
                // still ends the word start.
                if (wordStart && (isGeorgian(c) || Character.isUpperCase(c)) && !mapped.isEmpty()) {
                    sb.append(Character.toUpperCase(mapped.charAt(0))).append(mapped.substring(1));
                } else {
                    sb.append(mapped);
                }
                wordStart = false;
            }
        }
        return sb.toString();
    }

    private static boolean needs(String s) {
        for (int i = 0; i < s.length(); i++) {
            // Lowercasing first lets uppercase Cyrillic match the lowercase keys.
            if (LETTERS.containsKey(Character.toLowerCase(s.charAt(i)))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isGeorgian(char c) {
        // U+10D0 to U+10FF is the Georgian letter range; those letters are capitalised at the
        // start of a word.
        return c >= '\u10d0' && c <= '\u10ff';
    }
}
