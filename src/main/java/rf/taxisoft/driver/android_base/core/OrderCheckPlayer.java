/*
 * Prepares the spoken check phrase for an active order. When the company settings carry a check
 * phrase format, each known placeholder that occurs in it is rendered from the order. The rendered
 * parts are passed with the format to the core for playback. Nothing is played for a null order or
 * for missing settings or phrase.
 */
package rf.taxisoft.driver.android_base.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class OrderCheckPlayer {
    private static final Logger logger = Logger.getForCurrentClass();

    private static final String RUBLE_FORMS[] = {"рубль", "рубля", "рублей"};

    /**
     * Maps each placeholder to its renderer. As a HashMap, it produces parts in no fixed order.
     */
    private static final Map<String, IOrderValue> VALUES = new HashMap<>();

    static {
        VALUES.put("{order_price}", new IOrderValue() {
            @Override
            public String render(ActiveOrder order) {
                // Zero decimal places, so 149.6 renders as "150".
                return String.format("%.0f", order.getPrice());
            }
        });

        VALUES.put("{order_currency}", new IOrderValue() {
            @Override
            public String render(ActiveOrder order) {
                // Rounds the price and picks the matching word form from RUBLE_FORMS.
                return plurals(Math.round(order.getPrice()), RUBLE_FORMS);
            }
        });
    }


    public static void prepare(ActiveOrder order, TaxiCore core) {
        if (order == null)
            return;

        if (core.getCompanySettings().getValue() == null ||
                !core.getCompanySettings().getValue().hasCheckPhrase())
            return;

        final String phraseFormat = core.getCompanySettings().getValue()
                .getCheckPhraseFormat();

        List<Objects.PhrasePart> parts = new ArrayList<>();
        for (String key : VALUES.keySet()) {
            if (phraseFormat.contains(key)) {
                Objects.PhrasePart.Builder pb = Objects.PhrasePart.newBuilder();
                pb.setKey(key);
                pb.setValue(VALUES.get(key).render(order));
                parts.add(pb.build());
            }
        }

        core.playPhrase(phraseFormat, parts);
    }

    /**
     * Picks a plural form. Zero and endings 11 to 19 take forms[2], a last digit of 2 to 4 takes
     * forms[1], and a last digit of 1 takes forms[0]; the rest take forms[2]. For 121, n1 is 21
     * and n2 is 1, giving forms[0]; for 112, n1 is 12, giving forms[2].
     */
    private static String plurals(Long n, String[] forms) {
        if (n == 0) { return forms[2]; }
        long n1 = Math.abs(n) % 100;
        long n2 = n1 % 10;

        if (n1 > 10 && n1 < 20) { return forms[2]; }
        if (n2 > 1 && n2 < 5) { return forms[1]; }
        if (n2 == 1) { return forms[0]; }
        return forms[2];
    }

    private interface  IOrderValue {
        String render(ActiveOrder order);
    }

}
