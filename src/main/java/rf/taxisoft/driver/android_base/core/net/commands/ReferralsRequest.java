/*
 * Builds a request for the referral list that carries only the request id and names
 * ReferralsResponse as the reply type. createMessage builds the protobuf message. getOperationCode
 * reads the wire type from the objectTypeId option of the descriptor and narrows it to a short.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class ReferralsRequest extends RequestWithResponseBase<ReferralsResponse> {
    @Override
    public Class<ReferralsResponse> getResponseClass() {
        return ReferralsResponse.class;
    }

    @Override
    protected Message createMessage(String sid, int requestId) {
        return Packages.ReferralsRequest.newBuilder().setRequestId(requestId).build();
    }

    @Override
    public short getOperationCode() {
        ObjectIds.ObjectTypeId o = Packages.ReferralsRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId);
        return (short)o.getNumber();
    }
}
