/*
 * Sends an answer to a question as a pair of ids and expects a SuccessResponse. Both ids are fixed
 * at construction and written into the protobuf message with the request id in createMessage. The
 * operation code comes from the objectTypeId option of the descriptor.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class QuestionResultRequest extends RequestWithResponseBase<SuccessResponse> {
    private int _questionId;
    private int _answerId;

    public QuestionResultRequest(int questionId, int answerId) {
        _questionId = questionId;
        _answerId = answerId;
    }

    @Override
    public Class<SuccessResponse> getResponseClass() {
        return SuccessResponse.class;
    }

    @Override
    protected Message createMessage(String sid, int requestId) {
        Packages.QuestionResultRequest.Builder builder = Packages.QuestionResultRequest.newBuilder().setRequestId(requestId);
        // Both ids are always set, so a zero id is sent rather than left out of the message.
        builder.setQuestionId(_questionId).setAnswerId(_answerId);
        return builder.build();
    }

    @Override
    public short getOperationCode() {
        ObjectIds.ObjectTypeId o = Packages.QuestionResultRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId);
        return (short)o.getNumber();
    }
}
