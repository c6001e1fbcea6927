/*
 * Getter-only bean of the archiver settings: with no setters, its fields are filled from JSON
 * whose keys match the field names and whose values use the enum constant names, as
 * CloudMock.settings builds it.
 */
package com.talrelio.xrecorder.beans;

/**
 * Archiver settings kept on the cloud.
 */
public class ArchiverDeviceSettings {

    public enum VolumePredefinedSize {
        CD, DVD, BLU_RAY, CUSTOM
    }

    /**
     * Disk-space state sent along with the settings, not derived here from any size.
     */
    public enum SpaceWarning {
        SPACE_OK, VOLUME_WONT_FIT_ON_DISK, NO_SPACE_ARCHIVING_DISABLED
    }

    private String storageDirectory;
    /**
     * A whole number of minutes; CloudMock sends 5.
     */
    private int sessionTimeoutMin;
    private boolean archivingEnabled;
    private SpaceWarning spaceWarning;
    private VolumePredefinedSize volumePredefinedSize;
    /**
     * Volume size in bytes when the predefined size is CUSTOM.
     */
    private long volumeCustomSize;

    public String getStorageDirectory() {
        return storageDirectory;
    }

    public int getSessionTimeoutMin() {
        return sessionTimeoutMin;
    }

    public boolean isArchivingEnabled() {
        return archivingEnabled;
    }

    public SpaceWarning getSpaceWarning() {
        return spaceWarning;
    }

    public VolumePredefinedSize getVolumePredefinedSize() {
        return volumePredefinedSize;
    }

    public long getVolumeCustomSize() {
        return volumeCustomSize;
    }
}
