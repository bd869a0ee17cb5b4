/*
 * Decodes a question notification pushed by the server. Rather than copying fields, parse keeps
 * the whole parsed Packages.ShowQuestionNotification, so getInfo exposes every field of the
 * message. getInfo returns null until parse has run.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.net.NotificationBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class ShowQuestionNotification extends NotificationBase
{
    private Packages.ShowQuestionNotification _info;

    public Packages.ShowQuestionNotification getInfo() { return _info; }
    @Override
    protected int parse(byte[] msg) throws InvalidProtocolBufferException
    {
        Packages.ShowQuestionNotification info = Packages.ShowQuestionNotification.parseFrom(msg);
        logObj(this, info);
        _info = info;
        return info.getRequestId();
    }

    @Override
    public short getOperationCode() { return (short) Packages.ShowQuestionNotification.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber(); }
}
