/*
 * Keeps a referral's name, date, type and invite state in package-visible fields set by the
 * constructor.
 */
package rf.taxisoft.driver.android_base.adapters;

public class ReferalsItem {
    String name, date, type;
    boolean invite_state;
    public ReferalsItem(String name, String date, String type, boolean invite_state){
        this.name = name;
        this.date = date;
        this.type = type;
        this.invite_state = invite_state;
    }
}
