/*
 * Decodes a referrals reply from the server into plain fields. parse reads a
 * Packages.ReferralsResponse from the raw bytes and logs it. It then copies the code, share
 * message and earned amount, and wraps each protobuf referral in a core Referral. The getters only
 * return what parse stored, so they give null, or 0 for the amount, until parse has run.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.core.Referral;
import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class ReferralsResponse extends ResponseBase {

    private String _code;
    private List<Referral> _referrals;
    private float _earned;
    private String _sharedMessage;

    public String getCode() { return _code; }
    public String getMessage() { return _sharedMessage; }
    /**
     * String.valueOf formats the float, so 150.5f gives "150.5" and a whole 100f gives "100.0"
     * rather than "100".
     */
    public String getEarned() { return String.valueOf(_earned); }

    public List<Referral> getReferrals() { return _referrals; }


    @Override
    protected int parse(byte[] msg) throws InvalidProtocolBufferException
    {
        Packages.ReferralsResponse info = Packages.ReferralsResponse.parseFrom(msg);
        logObj(this, info);
        _code = info.getCode();
        _sharedMessage = info.getShareMessage();
        _earned = info.getEarned();
        // The list is sized to the referral count up front; a reply with no referrals leaves it
        // empty rather than null.
        _referrals = new ArrayList<>(info.getReferralsCount());
        for (int i = 0; i < info.getReferralsCount(); i++)
        {
            Objects.Referral r = info.getReferrals(i);
            _referrals.add(new Referral(r));
        }
        // The value parse returns is the reply's request id, the same field that requests in this
        // package fill from their tag.
        return info.getRequestId();
    }

    @Override
    public short getOperationCode() { return (short) Packages.ReferralsResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber(); }
}
