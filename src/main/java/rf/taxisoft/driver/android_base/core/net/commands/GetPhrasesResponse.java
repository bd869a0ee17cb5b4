/*
 * Decodes the phrases reply into the list of protobuf Phrase objects and returns the reply's
 * request id.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class GetPhrasesResponse extends ResponseBase {

    private List<Objects.Phrase> _phrases;

    public List<Objects.Phrase> getPhrases() { return _phrases; }

    /**
     * Returns false both before parse, while the list is still null, and when the reply held no
     * phrases.
     */
    public boolean hasPhrases() { return _phrases!=null&&_phrases.size()>0; }

    @Override
    protected int parse(byte[] data) throws InvalidProtocolBufferException {
        final Packages.GetPhrasesResponse r = Packages.GetPhrasesResponse.parseFrom(data);

        logObj(this, r);

        _phrases = r.getPhrasesList();

        return r.getRequestId();
    }

    @Override
    public short getOperationCode(){
        return (short)Packages.GetPhrasesResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

}
