/*
 * Builds a phrases request from a phrase string and a list of protobuf PhraseParts, both held from
 * construction. createMessage adds them, with the request id, to the message, and the reply is
 * parsed as GetPhrasesResponse.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import java.util.List;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class GetPhrasesRequest extends RequestWithResponseBase<GetPhrasesResponse> {

    private String _phrase;
    /**
     * Kept by reference, so changes the caller makes to the list before the message is built
     * appear in it.
     */
    private List<Objects.PhrasePart> _parts;

    public GetPhrasesRequest(String phrase, List<Objects.PhrasePart> parts){
        _phrase = phrase;
        _parts = parts;
    }

    @Override
    public Class<GetPhrasesResponse> getResponseClass(){
        return GetPhrasesResponse.class;
    }

    @Override
    protected Message createMessage(String logId, int requestId) {
        final Packages.GetPhrasesRequest.Builder b = Packages.GetPhrasesRequest.newBuilder().setRequestId(requestId);

        // Protobuf builders throw NullPointerException for a null string or list, so both
        // constructor arguments must be non-null.
        b.setPhrase(_phrase);
        b.addAllParts(_parts);

        return b.build();
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.GetPhrasesRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

}
