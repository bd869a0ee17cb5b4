/*
 * Captures a fixed OS name plus the Android release, manufacturer and model from Build at
 * construction, and builds a protobuf DeviceMeta message from them on each toMeta call.
 */
package rf.taxisoft.driver.android_base.core.utils;

import android.content.Context;
import android.os.Build;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class DeviceMetadata {
    private final String _os;
    private final String _osVersion;
    private final String _brand;
    private final String _model;

    public DeviceMetadata(Context context) {
        _os = "android";
        _osVersion = Build.VERSION.RELEASE;
        // The manufacturer fills the brand field.
        _brand = Build.MANUFACTURER;
        _model = Build.MODEL;
    }

    public Objects.DeviceMeta toMeta() {
        return Objects.DeviceMeta.newBuilder()
                .setBrand(_brand)
                .setModel(_model)
                .setOs(_os)
                .setOsVersion(_osVersion)
                .build();
    }
}
