/*
 * Decodes the rates reply. parse wraps each protobuf Rate in the app's Rate and stores it in a
 * SparseArray keyed by the wrapper's id, then returns the reply's request id. getRates returns
 * null until parse has run.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import android.util.SparseArray;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.Rate;
import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class GetRatesResponse extends ResponseBase {
    private SparseArray<Rate> _rates;

    public SparseArray<Rate> getRates() { return  _rates; }

    @Override
    protected int parse(byte[] data) throws InvalidProtocolBufferException {
        final Packages.GetRatesResponse r = Packages.GetRatesResponse.parseFrom(data);

        logObj(this, r);

        // The map is sized to the rate count and is assigned before the loop fills it.
        _rates = new SparseArray<>(r.getRatesCount());

        for (Objects.Rate c : r.getRatesList()) {
            final Rate rate = new Rate(c);
            // The key comes from the Rate wrapper, not from the protobuf object; put keeps the
            // last Rate when two share an id.
            _rates.put(rate.getId(), rate);
        }

        return r.getRequestId();
    }

    @Override
    public short getOperationCode(){
        return (short)Packages.GetRatesResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

}
