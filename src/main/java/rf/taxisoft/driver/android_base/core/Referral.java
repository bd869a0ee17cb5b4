/*
 * Holds the name and detail text of a referral, copied from its protobuf message at construction
 * and exposed through read-only getters.
 */
package rf.taxisoft.driver.android_base.core;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class Referral {
    private String _name;
    private String _detail;

    public Referral(Objects.Referral referral) {
        _name = referral.getName();
        _detail = referral.getDetail();
    }

    public String getName() {
        return _name;
    }

    public String getDetail() {
        return _detail;
    }
}
