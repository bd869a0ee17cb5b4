/*
 * Decodes the settings reply by wrapping its protobuf settings message in the app's Settings
 * object, then returns the reply's request id. getSettings returns null until parse has run.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.InvalidProtocolBufferException;

import rf.taxisoft.driver.android_base.core.Settings;
import rf.taxisoft.driver.android_base.core.net.ResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class GetSettingsResponse extends ResponseBase {
    private Settings _settings;

    public Settings getSettings() { return _settings; }

    @Override
    public short getOperationCode(){
        return (short)Packages.GetSettingsResponse.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    @Override
    protected int parse(byte[] data) throws InvalidProtocolBufferException {
        final Packages.GetSettingsResponse r = Packages.GetSettingsResponse.parseFrom(data);

        logObj(this, r);

        // getSettings is read with no has-check, so an absent settings field reaches the Settings
        // constructor as the protobuf default instance.
        _settings = new Settings(r.getSettings());

        return r.getRequestId();
    }
}
