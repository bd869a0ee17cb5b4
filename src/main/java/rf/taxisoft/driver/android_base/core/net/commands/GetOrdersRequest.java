/*
 * Builds an order-list request whose types bit mask selects which orders to fetch. The mask goes
 * unchanged into the protobuf types field, and the reply is parsed as GetOrdersResponse.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class GetOrdersRequest extends RequestWithResponseBase<GetOrdersResponse> {

    /**
     * The flags combine with OR: my orders are 1, free orders 2 and preliminary 4. So
     * my-with-preliminary is 1|4 = 5, free-with-preliminary is 2|4 = 6, and all is 1|2|4 = 7.
     */
    public final static int TYPES_ONLY_MY = 1;
    public final static int TYPES_ONLY_FREE = 2;
    public final static int TYPES_WITH_PRELIMINARY =  4;
    public final static int TYPES_ONLY_MY_WITH_PRELIMINARY = TYPES_ONLY_MY | TYPES_WITH_PRELIMINARY;
    public final static int TYPES_ONLY_FREE_WITH_PRELIMINARY = TYPES_ONLY_FREE | TYPES_WITH_PRELIMINARY;
    public final static int TYPES_ALL = TYPES_ONLY_MY | TYPES_ONLY_FREE | TYPES_WITH_PRELIMINARY;

	private int _types;

    /**
     * The mask is not checked, so 0 or bits above 4 are sent as given.
     */
    public GetOrdersRequest(int types){
        _types = types;
    }

    @Override
    public Class<GetOrdersResponse> getResponseClass(){
        return GetOrdersResponse.class;
    }

    @Override
    protected Message createMessage(String logId, int requestId) {
        return Packages.GetOrdersRequest.newBuilder().setRequestId(requestId).setTypes(_types).build();
    }

    @Override
    public short getOperationCode() {
        return (short)Packages.GetOrdersRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

}
