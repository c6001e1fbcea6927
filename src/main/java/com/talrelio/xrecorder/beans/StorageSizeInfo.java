package com.talrelio.xrecorder.beans;

/**
 * A volume size change sent to the cloud.
 */
public class StorageSizeInfo {
    /**
     * The same enum as the settings, so both sides share one set of size names.
     */
    public ArchiverDeviceSettings.VolumePredefinedSize volumePredefinedSize;
    /**
     * Bytes, used when the predefined size is CUSTOM.
     */
    public long customSize;
}
