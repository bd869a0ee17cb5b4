/*
 * Decodes a batch of messages from the server and converts each protobuf message into the app's
 * own Message type. parse builds a new list sized to the message count, keeps the server's order
 * and returns the request id. getMessages returns null before parse runs and an empty list when
 * the batch is empty.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.core.Message;
import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class MessagesResponse extends ResponseBase {
    private List<rf.taxisoft.driver.android_base.core.Message> _messages;

    public List<rf.taxisoft.driver.android_base.core.Message> getMessages() {
        return _messages;
    }

    @Override
    protected int parse(byte[] data) throws InvalidProtocolBufferException {
        Packages.MessagesResponse msg = Packages.MessagesResponse.parseFrom(data);
        logObj(this, msg);
        _messages = new ArrayList<>(msg.getMessagesCount());
        for (Objects.Message m : msg.getMessagesList()) {
            // Each core Message is built from its protobuf counterpart, so an exception in that
            // constructor aborts the whole parse.
            _messages.add(new rf.taxisoft.driver.android_base.core.Message(m));
        }
        return msg.getRequestId();
    }

    @Override
    public short getOperationCode() {
        ObjectIds.ObjectTypeId o = Packages.MessagesResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId);
        return (short)o.getNumber();
    }
}
