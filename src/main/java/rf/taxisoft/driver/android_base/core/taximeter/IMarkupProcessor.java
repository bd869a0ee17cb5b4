/*
 * Callback that handles one Markup against a caller-supplied state object, plus a prepare hook.
 */
package rf.taxisoft.driver.android_base.core.taximeter;

import rf.taxisoft.driver.android_base.core.Markup;

public interface IMarkupProcessor<T> {
    void prepare();

    void process(Markup markup, T stateObject);
}
