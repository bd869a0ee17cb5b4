/*
 * Checks that each translation the language sheet offers defines every translatable string of the
 * default strings.xml, reading the resource files straight from src/main/res.
 */
package rf.taxisoft.driver.android_base.controls;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/** Each language the language sheet offers (R.string.ui_languages) carries every string of values/strings.xml. */
public class UiLanguagesTest {

    /**
     * Maps names to texts from one folder's strings.xml, in file order. Strings marked
     * translatable="false" are left out, and strings without that attribute are kept.
     */
    private static Map<String, String> strings(String folder) throws Exception {
        Map<String, String> strings = new LinkedHashMap<>();
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/" + folder + "/strings.xml")).getElementsByTagName("string");
        for (int i = 0; i < list.getLength(); i++) {
            Element string = (Element) list.item(i);
            if (!"false".equals(string.getAttribute("translatable")))
                strings.put(string.getAttribute("name"), string.getTextContent());
        }
        return strings;
    }

    @Test
    public void everyOfferedLanguageCarriesEveryString() throws Exception {
        Map<String, String> english = strings("values");
        List<String> missing = new ArrayList<>();
        // ui_languages is a comma list of tags, each trimmed. "en" is skipped because values
        // itself is the English set, so "en, ru" checks only values-ru.
        for (String tag : english.get("ui_languages").split(",")) {
            if (tag.trim().equals("en")) continue;
            Map<String, String> translated = strings("values-" + tag.trim());
            for (String name : english.keySet())
                if (!translated.containsKey(name)) missing.add(tag.trim() + ":" + name);
        }
        // The failure message gives the count, then at most 20 tag:name entries.
        assertTrue(missing.size() + " missing: " + missing.subList(0, Math.min(20, missing.size())), missing.isEmpty());
    }
}
