/*
 * Checked exception carrying only a message, declared by way-point processing.
 */
package rf.taxisoft.driver.android_base.core.taximeter;

public class ProcessorParamsLostException extends Exception{
    public ProcessorParamsLostException(String message)
    {
        super(message);
    }
}
