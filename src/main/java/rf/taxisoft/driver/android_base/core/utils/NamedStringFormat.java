/*
 * Builds a string from a template by replacing each {key} placeholder with the text rendered by
 * that key's IValue in the map, and copies every other character unchanged.
 */
package rf.taxisoft.driver.android_base.core.utils;

import java.util.HashMap;

public class NamedStringFormat {
    private static final char START_KEY  = '{';
    private static final char END_KEY = '}';

    public interface IValue{
        String render();
    }

    /**
     * Makes one pass over the template, keeping the index of the open brace. With k rendering "X",
     * "a{k}b" gives "aXb". A key missing from the map is dropped together with its braces, and
     * text after an unclosed "{" is never appended.
     */
    public static String format(String value, HashMap<String,IValue> map){
        if(value == null || value.length() == 0)
            return value;
        StringBuilder sb = new StringBuilder(value.length());
        int start_index = -1;
        for(int i = 0; i < value.length(); i++){
            char c = value.charAt(i);
            // A second "{" directly after the first cancels the key, and the append below then
            // emits one literal brace, so "{{" gives "{". A "{" further inside a key is ignored.
            if(START_KEY == c){
                if(start_index == -1)
                    start_index = i;
                else{
                    // "{{" - экранированная скобка
                    if(start_index == i - 1)
                        start_index = -1;
                }
            } else if (start_index != -1 && END_KEY == c) {
                String key = value.substring(start_index + 1,i);
                IValue v = map.get(key);
                if(v != null)
                    sb.append(v.render());
                start_index = -1;
                // Skips the append below so the closing brace is not copied to the output.
                continue;
            }
            if(start_index == -1)
                sb.append(c);
        }
        return sb.toString();
    }
}
