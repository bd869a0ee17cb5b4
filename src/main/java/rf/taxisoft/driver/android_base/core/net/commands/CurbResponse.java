/*
 * Decodes a CurbResponse and keeps the order it holds as the raw protobuf Order, without turning
 * it into an app model.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class CurbResponse extends ResponseBase {

    /**
     * Null until parse has run.
     */
    private Objects.Order _order;

    public Objects.Order getOrder() {
        return _order;
    }

    @Override
    protected int parse(byte[] buffer) throws InvalidProtocolBufferException {
        Packages.CurbResponse cr = Packages.CurbResponse.parseFrom(buffer);
        logObj(this, cr);

        // Protobuf getters for message fields never return null; if the reply has no order, the
        // default empty Order instance is stored.
        _order = cr.getOrder();
        return cr.getRequestId();
    }

    @Override
    public short getOperationCode() {
        return (short) Packages.CurbResponse.getDescriptor()
                .getOptions()
                .getExtension(ObjectIds.objectTypeId)
                .getNumber();
    }
}
