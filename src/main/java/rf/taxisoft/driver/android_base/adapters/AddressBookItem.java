/*
 * Plain holder that pairs a display name with an address string.
 */
package rf.taxisoft.driver.android_base.adapters;

public class AddressBookItem {
    String name;
    String address;

    public AddressBookItem(String name, String address){
        this.name = name;
        this.address = address;
    }
}
