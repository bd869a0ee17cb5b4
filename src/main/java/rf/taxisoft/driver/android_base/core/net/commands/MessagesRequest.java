/*
 * Builds a request for a batch of messages, optionally from a given start id and limited to a
 * count, and expects a MessagesResponse. NO_VALUE marks a parameter as unset, and createMessage
 * leaves unset parameters out of the protobuf message.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class MessagesRequest  extends RequestWithResponseBase<MessagesResponse> {
    public final static int NO_VALUE = -1;
    private int _startId;
    private int _count;

    public MessagesRequest(int count) {
        // The start id is left unset, e.g. MessagesRequest(20) sends only a count of 20.
        this(NO_VALUE, count);
    }

    public MessagesRequest(int startId, int count) {
        _startId = startId;
        _count = count;
    }

    @Override
    protected Message createMessage(String sid, int requestId) {
        Packages.MessagesRequest.Builder builder = Packages.MessagesRequest.newBuilder().setRequestId(requestId);
        // -1 never reaches the server as a real value; passing it for either argument omits that
        // field.
        if (_startId != NO_VALUE)
            builder.setStartId(_startId);
        if (_count != NO_VALUE)
            builder.setCount(_count);
        return builder.build();
    }

    @Override
    public short getOperationCode() {
        ObjectIds.ObjectTypeId o = Packages.MessagesRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId);
        return (short)o.getNumber();
    }
    @Override
    public Class<MessagesResponse> getResponseClass() {
        return MessagesResponse.class;
    }
}
