/*
 * Builds a message that carries only the request id. It extends RequestBase rather than
 * RequestWithResponseBase, so it names no response class, and its operation code comes from the
 * objectTypeId option of the protobuf LineApproveCheckState type.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class LineApproveCheckState extends RequestBase {

    @Override
    protected Message createMessage(String logId, int requestId) {
        final Packages.LineApproveCheckState.Builder b = Packages.LineApproveCheckState.newBuilder().setRequestId(requestId);
        return b.build();
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.LineApproveCheckState.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

}
