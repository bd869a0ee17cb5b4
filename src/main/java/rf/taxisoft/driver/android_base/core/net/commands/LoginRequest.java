/*
 * Builds the login request and expects a LoginResponse. The request sends credentials, application
 * id and version, device metadata, the current time and locale, and optionally a previous session
 * id. Values passed in are fixed at construction and only turned into a protobuf message in
 * createMessage, so the time and locale are taken when the message is built, not when the object
 * is created.
 */
package rf.taxisoft.driver.android_base.core.net.commands;

import com.google.protobuf.Message;

import java.util.Locale;

import org.joda.time.DateTime;

import rf.taxisoft.driver.android_base.core.TaxiCore;
import rf.taxisoft.driver.android_base.core.net.RequestWithResponseBase;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;
import rf.taxisoft.driver.android_base.core.utils.DeviceMetadata;

public class LoginRequest extends RequestWithResponseBase<LoginResponse> {
    private final String _appId;
    private final String _login;
    private final String _password;
    private final DeviceMetadata _metadata;
    private final String _lastSessionId;

    public LoginRequest(String login, String password, String appId, DeviceMetadata meta, String lastSessionId){
        _appId = appId;
        _login = login;
        _password = password;
        _metadata = meta;
        _lastSessionId = lastSessionId;
    }

    public LoginRequest(String login, String password, String appId, DeviceMetadata meta){
        // Form for a first login: it passes null as the previous session id, which createMessage
        // then leaves out of the message.
        this(login, password, appId, meta, null);
    }

    @Override
    public Class<LoginResponse> getResponseClass() {
        return LoginResponse.class;
    }

    @Override
    protected Message createMessage(String sid, int requestId) {
        // Protobuf builder setters reject null, so login, password and appId must be non-null;
        // meta must be non-null too, since toMeta is called on it.
        Packages.LoginRequest.Builder builder = Packages.LoginRequest.newBuilder()
                .setRequestId(requestId)
                .setAppVersion(TaxiCore.getVersion())
                .setAppId(_appId)
                .setLogin(_login)
                .setPassword(_password)
                .setMeta(_metadata.toMeta());
        // The time is sent as whole seconds since the epoch, and integer division drops the
        // remainder, e.g. 5,999 ms becomes 5.
        builder.setTime((int) (new DateTime().getMillis() / 1000));
        // Locale.toString gives forms such as en_US, with language and country joined by an
        // underscore.
        builder.setLang(Locale.getDefault().toString());
        if (_lastSessionId != null)
            builder.setLastSessionId(_lastSessionId);
        return builder.build();
    }

    @Override
    public short getOperationCode() {
        ObjectIds.ObjectTypeId o = Packages.LoginRequest.getDescriptor().getOptions().getExtension(ObjectIds.objectTypeId);
        return (short)o.getNumber();
    }
}
