package com.talrelio.xrecorder.beans;

/**
 * The hub's answer: where the archiver service is, and where error reports go.
 */
public class ConnectUrl {
    /**
     * Field names mirror the JSON keys, the underscore included; renaming one stops it being read.
     */
    private String connectUrl0;
    private String sentry_dsn;

    public String getConnectUrl0() {
        return connectUrl0;
    }

    public String getSentry_dsn() {
        return sentry_dsn;
    }
}
