/*
 * Finishes an order by sending its final state, the client rating, flags for added cash and bank
 * transfer, and the payment details when they are usable. The reply is a SuccessResponse.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.PaymentInfo;
import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class FinishOrderRequest extends RequestWithResponseBase<SuccessResponse> {
    /**
     * Must not be null: protobuf builders throw on a null enum value, so createMessage would fail.
     */
    private final Objects.OrderState _state;
    private final float _clientRating;
    private final PaymentInfo _paymentInfo;
    private final boolean _cashAdded;
    private final boolean _bankTransferAdded;

    public FinishOrderRequest(Objects.OrderState state, float clientRating,
                              PaymentInfo paymentInfo, boolean cashAdded) {
        // Delegates to the full constructor with bankTransferAdded set to false.
        this(state, clientRating, paymentInfo, cashAdded, false);
    }

    public FinishOrderRequest(Objects.OrderState state, float clientRating,
                              PaymentInfo paymentInfo, boolean cashAdded,
                              boolean bankTransferAdded) {
        super();

        _state = state;
        _clientRating = clientRating;
        _paymentInfo = paymentInfo;
        _cashAdded = cashAdded;
        _bankTransferAdded = bankTransferAdded;
    }

    @Override
    public Class<SuccessResponse> getResponseClass() {
        return SuccessResponse.class;
    }

    @Override
    protected Message createMessage(String commonTag, int requestId) {

        Packages.FinishOrderRequest.Builder builder
                = Packages.FinishOrderRequest.newBuilder()
                        .setRequestId(requestId);

        // The rating is sent as given; no range check is done here.
        builder.setOrderState(_state)
               .setClientRating(_clientRating)
               .setCashAdded(_cashAdded)
               .setBankTransferAdded(_bankTransferAdded);
        // Payment info is added only when it is present and passes valid(); otherwise the field is
        // left out, and makeObjects is never called on a null or invalid object.
        if (_paymentInfo != null && _paymentInfo.valid())
            builder.setPaymentInfo(_paymentInfo.makeObjects());

        return builder.build();
    }

    @Override
    public short getOperationCode() {
        // The short cast keeps the low 16 bits of the objectTypeId number on FinishOrderRequest.
        return (short)Packages.FinishOrderRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }
}
