/*
 * Builds an outgoing request that uploads one chunk of a photo for line approval and expects a
 * SuccessResponse. A chunk is identified by file id, part number and part count. The constructor
 * fixes all chunk fields, and createMessage copies them into the protobuf message along with the
 * request id it is given. getOperationCode reads the wire type from the message descriptor.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class LineApprovePhotoRequest extends RequestWithResponseBase<SuccessResponse> {
    private final int _totalParts;
    private final int _part;
    private final int  _fileId;
    private final ByteString _data;

    public LineApprovePhotoRequest(int fileId, int part, int totalParts, ByteString data) {
        _fileId = fileId;
        _part = part;
        _totalParts = totalParts;
        _data = data;
    }

    public LineApprovePhotoRequest(int fileId, int part, int totalParts, byte[] data) {
        // ByteString.copyFrom copies the array, so changes to the caller's buffer after
        // construction do not alter the chunk that is sent.
        this(fileId, part, totalParts, ByteString.copyFrom(data));
    }

    @Override
    public Class<SuccessResponse> getResponseClass() {
        return SuccessResponse.class;
    }

    @Override
    protected Message createMessage(String sid, int requestId) {
        Packages.LineApprovePhoto.Builder builder = Packages.LineApprovePhoto.newBuilder().setRequestId(requestId);
        builder.setFileId(_fileId);
        builder.setPartNum(_part);
        builder.setPartCount(_totalParts);
        // The chunk bytes are sent exactly as stored, with no splitting or size handling at this
        // level.
        builder.setPartData(_data);
        return builder.build();
    }

    @Override
    public short getOperationCode() {
        ObjectIds.ObjectTypeId o = Packages.LineApprovePhoto.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId);
        return (short)o.getNumber();
    }


}
