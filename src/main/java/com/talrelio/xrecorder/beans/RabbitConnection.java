package com.talrelio.xrecorder.beans;

/**
 * The broker and queue on which the cloud pushes commands to this archiver.
 */
public class RabbitConnection {
    /**
     * Public fields with no checks; any not sent stays null.
     */
    public String host;
    public String username;
    public String password;
    public String virtualHost;
    public String queueName;
}
