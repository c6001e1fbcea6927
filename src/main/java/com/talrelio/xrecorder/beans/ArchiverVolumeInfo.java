/*
 * Getter-only bean of one volume as the cloud reports it, filled from JSON whose keys match the
 * field names, as CloudMock.volume builds it. It holds the volume's dates of creation, first and
 * last call, and closing, plus a nominal and a current size as longs.
 */
package com.talrelio.xrecorder.beans;

import java.util.Date;

/**
 * One archive volume: a folder on the archiver's disk that fills up to a nominal size.
 */
public class ArchiverVolumeInfo {
    private Long volumeId;
    private String volumeName;
    private String volumeDirectory;
    private Date firstCallDate;
    private Date lastCallDate;
    private Date creationDate;
    /**
     * Stays null while the volume is open; CloudMock sends a number here only when closed is true.
     */
    private Date closeDate;
    private boolean closed;
    private long volumeNominalSize;
    private long currentVolumeSize;
    /**
     * Null when there is no error, as CloudMock sends it.
     */
    private String lastError;

    public Long getVolumeId() {
        return volumeId;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public String getVolumeDirectory() {
        return volumeDirectory;
    }

    public Date getFirstCallDate() {
        return firstCallDate;
    }

    public Date getLastCallDate() {
        return lastCallDate;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public boolean isClosed() {
        return closed;
    }

    public long getVolumeNominalSize() {
        return volumeNominalSize;
    }

    public long getCurrentVolumeSize() {
        return currentVolumeSize;
    }

    public String getLastError() {
        return lastError;
    }
}
