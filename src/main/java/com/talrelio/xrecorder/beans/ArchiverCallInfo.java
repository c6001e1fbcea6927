package com.talrelio.xrecorder.beans;

import java.util.Date;

/**
 * One recorded call that the archiver is to download, as the cloud hands it out.
 */
public class ArchiverCallInfo {
    /**
     * Field names match the keys of the cloud's JSON.
     */
    public Long callId;
    public Long volumeId;
    public String callFileName;
    public String callDirectoryName;
    public ArchiverVolumeInfo archiverVolumeInfo;
    public Date callStartTime;
    public Date callEndTime;
    /**
     * Duration in milliseconds.
     */
    public long callDuration;
    public String channelName;
    public String bPartyName;
    public String bPartyNumber;
    public String direction;
    /**
     * The recorder has the call but no audio for it.
     */
    public boolean audioError;
}
