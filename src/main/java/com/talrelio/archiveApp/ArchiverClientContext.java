/*
 * Keeps the state of a desktop archiver client that talks to a remote service, copies recorded
 * call audio into local volume folders and reports progress to UI listeners. The app id, country,
 * token, target system and error-reporting DSN persist in java.util.prefs under this package's
 * node. The connect URL, session id, settings and archiver name live only in fields. Each network
 * call resolves its base through getConnectUrl, which asks the hub once, and most calls add appId
 * plus a session from getSessionId, which renews an idle session. replicate drives the work loop:
 * check country and token, start the RabbitMQ listener, load name and settings, then fetch, save,
 * confirm and index one call file per pass until the server returns none. push maps words in a
 * message body onto replicate or refresh events.
 */
package com.talrelio.archiveApp;

import com.talrelio.xrecorder.beans.ArchiverCallInfo;
import com.talrelio.xrecorder.beans.ArchiverDevice;
import com.talrelio.xrecorder.beans.ArchiverDeviceSettings;
import com.talrelio.xrecorder.beans.ArchiverVolumeInfo;
import com.talrelio.xrecorder.beans.ConnectUrl;
import com.talrelio.xrecorder.beans.RabbitConnection;
import com.talrelio.xrecorder.beans.StorageSizeInfo;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.getsentry.raven.Raven;
import com.getsentry.raven.RavenFactory;
import com.getsentry.raven.dsn.Dsn;
import com.getsentry.raven.log4j.SentryAppender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.PostConstruct;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.LevelRangeFilter;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class ArchiverClientContext {

    private static final Logger logger = Logger.getLogger(ArchiverClientContext.class);

    /**
     * Filled lazily by getAppId; netGetCode, netGetToken, netGetAudio and getArchiverDevice read
     * the field itself rather than calling getAppId.
     */
    private String appId;
    /**
     * Cache of the stored login token; getToken fills it from preferences and setToken writes
     * preferences and then the field.
     */
    private String token;
    /**
     * Base of the hub for RELEASE; getHubUrl picks this, the snapshot or the test base from the
     * stored target system.
     */
    private final static String HUBURL = "https://hub.archiver.example/rest";
    private final static String HUBURL_SNAPSHOT = "https://hub.snapshot.archiver.example/rest";
    public final static String HUBURL_TEST = "https://hubtest.snapshot.archiver.example:8443/rest";
    /**
     * Server address given by the hub; getConnectUrl reuses it while non-null, and setTargetSystem
     * nulls it so the next call asks the newly chosen hub.
     */
    private ConnectUrl connectUrl;
    private final static String TAG = "ArchiverContext";
    private String country;
    /**
     * Device description built once by getArchiverDevice and sent as the body of the hub request
     * and of getCode.
     */
    private ArchiverDevice archiverDevice;
    /**
     * Time of the last session use; getSessionId compares it with the session timeout, and
     * checkConnection skips replication while it is less than an hour old.
     */
    private Date lastSessionTime;
    @Autowired
    RestTemplate restTemplate;
    @Autowired
    ApplicationContext applicationContext;
    @Autowired
    RabbitAdmin rabbitAdmin;
    @Autowired
    RabbitTemplate rabbitTemplate;
    /**
     * rabbit() points this shared factory at the host and credentials the server returns, so its
     * settings change at run time.
     */
    @Autowired
    CachingConnectionFactory connectionFactory;
    @Autowired
    SimpleMessageListenerContainer simpleMessageListenerContainer;
    /**
     * Value set through setCode and sent by netGetToken as the code query parameter.
     */
    private String code;
    private Object archiverSettings;
    private String archiverName;
    private String archiverDescription;
    public ArchiverDeviceSettings getArchiverDeviceSettings() {
        return archiverDeviceSettings;
    }

    public String getArchiverName() {
        return archiverName;
    }
    /**
     * Settings loaded from the server; null means not loaded yet. replicate reloads them when
     * null, and logout or a missing token set them back to null. getSessionId, netPutFreeSpace and
     * netPutFileStreamConfirm read them.
     */
    private ArchiverDeviceSettings archiverDeviceSettings;
    /**
     * Set only inside rabbit(): true once the listener container has started, false after any
     * failure, so replicate retries rabbit() on every pass until it succeeds.
     */
    private boolean rabbitReady = false;
    /**
     * Broker details from the server, kept between calls and cleared when rabbit() fails so the
     * next attempt fetches them again.
     */
    private RabbitConnection rabbitConnection;
    /**
     * Current server session. Many error paths set it to null so that the next getSessionId call
     * fetches a new one instead of reusing a rejected one.
     */
    private String sessionId;
    @PostConstruct
    private void postConstruct(){
    }
    /**
     * Loads the id from preferences, or creates and persists a new one when none is stored. It
     * then also demands a country, throwing when neither the field nor preferences hold one. Every
     * caller of getConnectUrl therefore fails until setCountry has run, even though a new id is
     * already saved by then.
     */
    public String getAppId() throws ArchiverClientException {
        if(appId==null){
            Preferences prefs = Preferences.userNodeForPackage(getClass());
            appId = prefs.get("appId", null);
            if (appId == null) {
                // A token stored without an id is dropped so it is not sent together with the
                // freshly created id.
                prefs.remove("token");
                appId = createAppId();
                prefs.put("appId", appId);
                try {
                    // flush writes the new id to the backing store at once, so a crash right after
                    // does not lose it and lead to another id on the next start.
                    prefs.flush();
                } catch (BackingStoreException e) {
                    throw new ArchiverClientException(e);
                }
            }
        }
        // Checked after the id is settled, so a missing country throws but leaves the id both
        // cached and persisted.
        if(country==null){
            Preferences prefs = Preferences.userNodeForPackage(getClass());
            country = prefs.get("country", null);
            if (country == null) {
                throw new ArchiverClientException("Country not set");
            }
        }
        return appId;
    }
    /**
     * POSTs the device description to getCode with appId as a query parameter and returns the
     * response body as plain text.
     */
    public String netGetCode() throws Exception {
        logger.debug("netGetCode start");
        String url = getConnectUrl() + "/archiverService/getCode";

        HttpHeaders headers = new HttpHeaders();
        headers.set("Accept", "application/json");

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        builder.queryParam("appId", appId);
        UriComponents uc = builder.build().encode();

        logger.debug("ArchiveContext:netGetCode url:" + uc.toUriString());

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        // The device description also carries appId, network and locale country and OS name and
        // version for the server.
        HttpEntity<ArchiverDevice> requestEntity = new HttpEntity<>(getArchiverDevice(), requestHeaders);
        ResponseEntity<String> response = restTemplate.exchange(uc.toUri(), HttpMethod.POST, requestEntity, String.class);
        logger.debug("netGetCode code:"+response.getBody());
        return response.getBody();
    }

    /**
     * Trades the code given through setCode for a token, returned as the raw response text; the
     * log records only whether any text arrived.
     */
    public String netGetToken() throws Exception {
        String url = getConnectUrl() + "/archiverService/getToken";
        HttpHeaders headers = new HttpHeaders();
        headers.set("Accept", "application/json");
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        builder.queryParam("appId", appId);
        builder.queryParam("code", code);
        UriComponents uc = builder.build().encode();
        logger.debug("ArchiveContext:getKey url:" + uc.toUriString());
        String response = restTemplate.getForObject(uc.toUri(), String.class);
        logger.info("netGetToken login code received:" + (response != null));
        return response;
    }

    /**
     * GETs getAudio with only appId and returns the body text as is.
     */
    public String netGetAudio() throws Exception {
        String url = getConnectUrl() + "/ArchiveService/getAudio";
        HttpHeaders headers = new HttpHeaders();
        headers.set("Accept", "application/json");
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        builder.queryParam("appId", appId);
        UriComponents uc = builder.build().encode();
        logger.debug("ArchiveContext:getKey url:" + uc.toUriString());
        String response = restTemplate.getForObject(uc.toUri(), String.class);
        logger.info("login code:" + response);
        return response;
    }

    /**
     * The first call costs a hub round trip and runs getAppId on the way, so it throws while no
     * country is set; later calls return the cached address.
     */
    public String getConnectUrl() throws ArchiverClientException {
        if (connectUrl != null)
            return connectUrl.getConnectUrl0();
        connectUrl = netGetConnectUrl(getAppId());
        return connectUrl.getConnectUrl0();
    }


    /**
     * Chooses which hub base getHubUrl returns; stored in preferences by constant name.
     */
    public enum TargetSystem{
        RELEASE,
        SNAPSHOT,
        TEST
    }
    /**
     * Defaults to RELEASE when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored text is not exactly one constant name.
     */
    public TargetSystem getTargetSystem(){
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        String target = prefs.get("targetSystem", TargetSystem.RELEASE.name());
        return TargetSystem.valueOf(target);
    }
    /**
     * Clearing connectUrl first makes the next getConnectUrl ask the hub of the new target.
     */
    public void setTargetSystem(TargetSystem targetSystem) throws ArchiverClientException {
        connectUrl = null;
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        prefs.put("targetSystem", targetSystem.name());
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            throw new ArchiverClientException(e);
        }
    }
    /**
     * Persists a flag under specialSettings and flushes at once; a failed flush is rethrown
     * wrapped.
     */
    public void setSpecialSettings(boolean settings) throws ArchiverClientException {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        prefs.putBoolean("specialSettings", settings);

        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            throw new ArchiverClientException(e);
        }
    }
    /**
     * False when the flag was never stored.
     */
    public boolean isSpecialSettings() {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        return prefs.getBoolean("specialSettings",false);
    }
    public String getHubUrl() {
        switch (getTargetSystem()){
            case RELEASE:return HUBURL;
            case SNAPSHOT:return HUBURL_SNAPSHOT;
            case TEST:return HUBURL_TEST;
            default:return HUBURL;
        }
    }

    /**
     * POSTs the device description to the hub and keeps the returned address in connectUrl. It
     * rejects a null body or an empty first address. Any failure, including its own rejection, is
     * logged and rethrown wrapped in ArchiverClientException. The appId parameter is not read; the
     * device description carries the id.
     */
    public ConnectUrl netGetConnectUrl(String appId) throws ArchiverClientException {
        try {
            String url = getHubUrl() + "/hubService/getArchiverConnectionUrl";
            logger.debug("ArchiverContextnetGetConnectUrl hub:" + url);
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
            UriComponents uc = builder.build().encode();

            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<ArchiverDevice> requestEntity = new HttpEntity<>(getArchiverDevice(), requestHeaders);
            ResponseEntity<ConnectUrl> response = restTemplate.exchange(uc.toUri(), HttpMethod.POST, requestEntity, ConnectUrl.class);

            logger.debug("ArchiverContextnetGetConnectUrl:" + response.getBody());
            connectUrl = response.getBody();
            // Only connectUrl0 is checked, since getConnectUrl returns that address and no other.
            if (connectUrl == null || connectUrl.getConnectUrl0() == null || connectUrl.getConnectUrl0().isEmpty()) {
                logger.error("ArchiverContextConnection address failure! ");
                throw new ArchiverClientException("ArchiverContextConnection address failure! ");
            }
            // When the hub names an error-reporting DSN, it is stored only if changed, but the
            // flush and setSentry run every time, replacing the appender named sentry with one
            // built from the stored values.
            if(connectUrl.getSentry_dsn()!=null) {
                Preferences prefs = Preferences.userNodeForPackage(getClass());
                String sentry_dsn = prefs.get("sentry_dsn", null);
                if (sentry_dsn == null || !sentry_dsn.equals(connectUrl.getSentry_dsn())) {
                    prefs.put("sentry_dsn", connectUrl.getSentry_dsn());
                }
                try {
                    prefs.flush();
                    setSentry();
                } catch (BackingStoreException e) {
                    throw new ArchiverClientException(e);
                }
            }
            return connectUrl;
        }catch (Exception e){
            logger.error("ArchiverContext"+e.getMessage(),e);
            throw new ArchiverClientException(e);
        }
    }

    /**
     * Builds an id from the MAC address of the first IPv4 interface plus the current epoch
     * milliseconds. Bytes 0x0A, 0x1B give "0A-1B_" followed by the millisecond count. With no
     * usable address the id is "_" plus the milliseconds, so two machines differ only by start
     * time.
     */
    String createAppId() throws ArchiverClientException {
        try {
            // The arguments (true, false) skip IPv6 addresses, so only an IPv4 address or null
            // comes back.
            InetAddress ip = getFirstNonLoopbackAddress(true, false);
            logger.debug("Current IP address : " + (ip == null ? null : ip.getHostAddress()));
            NetworkInterface network = ip == null ? null : NetworkInterface.getByInetAddress(ip);
            // no IPv4 card, or one without a hardware address: the id is made of the time alone
            byte[] mac = network == null ? null : network.getHardwareAddress();
            if (mac == null) {
                mac = new byte[0];
            }

            System.out.print("Current MAC address : ");

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                // %02X prints a byte as two upper-case hex digits, treating a negative byte as
                // unsigned: (byte) 0xAB, stored as -85, prints AB. A dash follows every byte but
                // the last.
                sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
            }
            logger.debug(sb.toString());
            return sb.toString() + "_" + new Date().getTime();
        } catch (SocketException e) {
            logger.error(e.getMessage(),e);
            throw new ArchiverClientException(e);
        }
    }

    /**
     * Unlike getAppId, this returns null quietly when no country is stored.
     */
    public String getCountry() {
        if(country==null) {
            Preferences prefs = Preferences.userNodeForPackage(getClass());
            country = prefs.get("country", null);
        }
        return country;
    }
    /**
     * Walks the interfaces and their addresses in the order the platform enumerates them and
     * returns the first non-loopback address of a family not skipped. preferIpv4 skips IPv6 and
     * preferIPv6 skips IPv4. With both false the first non-loopback address of either family wins,
     * and null means none qualified.
     */
    private static InetAddress getFirstNonLoopbackAddress(boolean preferIpv4, boolean preferIPv6) throws SocketException {
        Enumeration en = NetworkInterface.getNetworkInterfaces();
        while (en.hasMoreElements()) {
            NetworkInterface i = (NetworkInterface) en.nextElement();
            for (Enumeration en2 = i.getInetAddresses(); en2.hasMoreElements(); ) {
                InetAddress addr = (InetAddress) en2.nextElement();
                if (!addr.isLoopbackAddress()) {
                    if (addr instanceof Inet4Address) {
                        if (preferIPv6) {
                            continue;
                        }
                        return addr;
                    }
                    if (addr instanceof Inet6Address) {
                        if (preferIpv4) {
                            continue;
                        }
                        return addr;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A null country removes the stored value. The field changes only after the flush succeeds, so
     * a failed flush throws and leaves the old cached country in place.
     */
    public void setCountry(String country) throws ArchiverClientException {

        Preferences prefs = Preferences.userNodeForPackage(getClass());
        if (country == null) {
            prefs.remove("country");
        } else {
            prefs.put("country", country);
        }

        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            throw new ArchiverClientException(e);
        }
        this.country = country;

    }


    /**
     * Lazily read from preferences; stays null, and is read again on the next call, while none is
     * stored.
     */
    public String getToken() {
        if(token==null) {
            Preferences prefs = Preferences.userNodeForPackage(getClass());
            token = prefs.get("token", null);
        }
        return token;
    }

    /**
     * A null token removes the stored value. A failed flush is only logged and the field keeps its
     * previous value, so callers cannot tell the write failed.
     */
    public void setToken(String token) {
        try {

            Preferences prefs = Preferences.userNodeForPackage(getClass());
            if (token == null) {
                prefs.remove("token");
            } else {
                prefs.put("token", token);
            }
            prefs.flush();
            this.token = token;
        } catch (BackingStoreException e) {
            logger.error(e.getMessage());
        }

    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Checked exception used by all network and preference paths; it wraps either a cause or a
     * plain message.
     */
    public static class ArchiverClientException extends Exception {

        public ArchiverClientException(Throwable e) {
            super(e);
        }

        public ArchiverClientException(String s) {
            super(s);
        }
    }

    /**
     * Built once from the appId field and the country, so later changes to either are not
     * reflected. toLowerCase throws NullPointerException if country is still null. Callers reach
     * this after getConnectUrl has run getAppId, which loads both fields.
     */
    ArchiverDevice getArchiverDevice() {
        if (archiverDevice == null) {
            archiverDevice = new ArchiverDevice();
            archiverDevice.setAppId(appId);
            archiverDevice.setNetworkCountry(country.toLowerCase());
            archiverDevice.setLocaleCountry(Locale.getDefault().getCountry());
            archiverDevice.setOsName(System.getProperty("os.name"));
            archiverDevice.setOsVersion(System.getProperty("os.version"));
        }
        return archiverDevice;
    }
    /**
     * GETs the number of volumes. On an HTTP error whose message contains 401 the session is
     * dropped; every HTTP error sends NETWORK_OPERATION_STOP and is rethrown wrapped.
     */
    public Long netGetVolumesCount() throws ArchiverClientException {
        try {
            logger.info("netGetVolumesCount start:");
            String url = getConnectUrl() + "/archiverService/getVolumesCount";
            HttpHeaders headers = new HttpHeaders();
            headers.set("Accept", "application/json");
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
            builder.queryParam("appId", getAppId());
            builder.queryParam("session", getSessionId());
            UriComponents uc = builder.build().encode();
            Long count = restTemplate.getForObject(uc.toUri(), Long.class);

            logger.info("netGetVolumesCount count:" + count);
            return count;
        }catch (HttpClientErrorException|HttpServerErrorException e){
            // Spring's status exceptions put the status code at the start of their message, so a
            // text match on 401 picks out Unauthorized.
            if (e.getMessage().contains("401")) {
                sessionId = null;
            }
            fireUiUpdateListeners(ArchiverClientContext.UiUpdateListener.Reason.NETWORK_OPERATION_STOP,"network.netPutCloseVolume.error");
            throw  new ArchiverClientException(e);
        }
    }
    /**
     * Passes page, size, sort direction and sort column to the server unchanged; completeCallData
     * asks for page 0 of size 10 by creation date with ascending=false. Error handling matches
     * netGetVolumesCount.
     */
    public ArchiverVolumeInfo[]  netGetVolumesPage(long page,long size,boolean ascending,String sortColumn) throws ArchiverClientException {
        try {
            logger.debug("netGetVolumesPage page:" + page+" size:"+size);
            String url = getConnectUrl() + "/archiverService/getVolumesPage";
            HttpHeaders headers = new HttpHeaders();
            headers.set("Accept", "application/json");
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
            builder.queryParam("appId", getAppId());
            builder.queryParam("session", getSessionId());
            builder.queryParam("page",page);
            builder.queryParam("size",size);
            builder.queryParam("ascending",ascending);
            builder.queryParam("sortColumn",sortColumn);

            UriComponents uc = builder.build().encode();
            return restTemplate.getForObject(uc.toUri(), ArchiverVolumeInfo[].class);
        }catch (HttpClientErrorException|HttpServerErrorException e){
            if (e.getMessage().contains("401")) {
                sessionId = null;
            }
            fireUiUpdateListeners(ArchiverClientContext.UiUpdateListener.Reason.NETWORK_OPERATION_STOP,"network.netGetVolumesPage.error");
            throw  new ArchiverClientException(e);
        }
    }
    /**
     * GETs the settings between NETWORK_OPERATION_START and STOP events, adding the free space of
     * the storage folder once earlier settings have named it.
     */
    private ArchiverDeviceSettings netGetArchiverSettings() throws ArchiverClientException {
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_START, "network.netGetArchiverSettings");
        logger.debug("netGetArchiverSettings start");
        String url = getConnectUrl() + "/archiverService/getSettings";
        HttpHeaders headers = new HttpHeaders();
        headers.set("Accept", "application/json");
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        builder.queryParam("appId", getAppId());
        builder.queryParam("session", getSessionId());
        // the free space of the storage folder, once the settings have named it
        if (archiverDeviceSettings != null && archiverDeviceSettings.getStorageDirectory() != null) {
            // File.getFreeSpace returns 0 for a path that does not exist, so a folder not yet
            // created reports zero free bytes.
            builder.queryParam("freeSpace", new File(makePath(archiverDeviceSettings.getStorageDirectory())).getFreeSpace());
        }
        UriComponents uc = builder.build().encode();
        logger.debug("       ArchiveContext:getKey url:" + uc.toUriString());
        ArchiverDeviceSettings response = restTemplate.getForObject(uc.toUri(), ArchiverDeviceSettings.class);
        logger.debug("netGetArchiverSettings: OK");
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP, null);
        return response;
    }

    /**
     * Returns the server's string array in the order name, description.
     */
    private String[] netGetArchiverNameAndDescription() throws ArchiverClientException {
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_START, "network.getArchiverNameAndDescription");

        String url = getConnectUrl() + "/archiverService/getArchiverNameAndDescription";
        HttpHeaders headers = new HttpHeaders();
        headers.set("Accept", "application/json");
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        builder.queryParam("appId", getAppId());
        builder.queryParam("session", getSessionId());
        UriComponents uc = builder.build().encode();
        logger.debug("      ArchiveClientContext:getKey url:" + uc.toUriString());
        String[] response = restTemplate.getForObject(uc.toUri(), String[].class);
        logger.info("netGetArchiverNameAndDescription:" + Arrays.toString(response));
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP, null);
        return response;
    }

    /**
     * A one-element answer such as ["Office"] sets only the name and leaves the old description.
     * An empty array changes neither field, and the cached name is still returned.
     */
    public String getArchiverNameAndDescription() throws ArchiverClientException {
        String[] names = netGetArchiverNameAndDescription();
        if(names.length>=1) {
            this.archiverName = names[0];
        }
        if(names.length>1) {
            this.archiverDescription = names[1];
        }
        return archiverName;
    }
    public void setArchiverName(String archiverName) {
        this.archiverName = archiverName;
    }
    public  String getArchiverDescription() {
        return archiverDescription;
    }
    /**
     * Server logout runs first, while the session and token are still valid; only then are the
     * token and settings cleared and NO_TOKEN sent. If netLogout throws, the stored token stays
     * and listeners get only the error text.
     */
    @Async
    public void logout(){
        try {
            netLogout();
            setToken(null);
            archiverDeviceSettings = null;
            fireUiUpdateListeners(UiUpdateListener.Reason.NO_TOKEN, "status.logout");
        }catch (Exception e){
            logger.error(e.getMessage());
            fireUiUpdateListenersError(e.getMessage());
        }
    }
    /**
     * GETs logoutRequest with the current session and returns the server's Boolean answer.
     */
    private boolean netLogout() throws ArchiverClientException {

        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_START, "network.netLogout");
        String url = getConnectUrl() + "/archiverService/logoutRequest";
        HttpHeaders headers = new HttpHeaders();
        headers.set("Accept", "application/json");
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        builder.queryParam("appId", getAppId());
        builder.queryParam("session", getSessionId());
        UriComponents uc = builder.build().encode();
        Boolean ret = restTemplate.getForObject(uc.toUri(), Boolean.class);
        logger.info("netLogout:" + ret);
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP, null);
        return ret;
    }
    /**
     * Opens a session using the stored token rather than a session, which is how every session
     * starts; getSessionId is its caller within this class.
     */
    public String netGetSession() throws ArchiverClientException {
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_START, "network.netGetSession");
        logger.info("netGetSession");
        String url = getConnectUrl() + "/archiverService/getSession";
        HttpHeaders headers = new HttpHeaders();
        headers.set("Accept", "application/json");
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        builder.queryParam("appId", getAppId());
        builder.queryParam("token", getToken());
        UriComponents uc = builder.build().encode();
        String ret = restTemplate.getForObject(uc.toUri(), String.class);
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP, null);
        logger.info("netGetSession new session...");
        return ret;

    }

    /**
     * PUTs the flag as the request body; the local settings change only when they are next
     * reloaded.
     */
    public void netPutArchivingEnabled(boolean enabled) throws ArchiverClientException {
        try {
            fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_START, "network.putArchiverEnabled");
            logger.info("netPutArchivingEnabled");
            String url = getConnectUrl() + "/archiverService/putArchivingEnabled";
            HttpHeaders headers = new HttpHeaders();
            headers.set("Accept", "application/json");
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
            builder.queryParam("appId", getAppId());
            builder.queryParam("session", getSessionId());
            UriComponents uc = builder.build().encode();
            restTemplate.put(uc.toUri(), enabled);
            fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP, null);
        }catch (HttpClientErrorException |HttpServerErrorException e){
            if (e.getMessage().contains("401")) {
                sessionId = null;
            }
            fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP,"network.netPutStorageSizeChange.error");
            throw  new ArchiverClientException(e);
        }
    }
    /**
     * Called by replicate right after the first settings load, so archiverDeviceSettings is
     * non-null here. It returns early, without sending anything, while no storage folder is set.
     */
    private void netPutFreeSpace() throws ArchiverClientException {
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_START, "network.putFreeSpace");
        logger.info("netPutFreeSpace");
            String storage_path = archiverDeviceSettings.getStorageDirectory();
            if (storage_path == null) {
                logger.warn("netPutFreeSpace No storage path yet");
                return;
            }
        storage_path = makePath(storage_path);
        // The folder is created first because getFreeSpace on a missing path would report 0
        // instead of the free space of its partition.
        new File(storage_path).mkdirs();
        Long free_space = new File(storage_path).getFreeSpace();
        logger.debug("netPutFreeSpace storage path" + storage_path + " free space:" + free_space);

        String url = getConnectUrl() + "/archiverService/putFreeSpace";
        HttpHeaders headers = new HttpHeaders();
        headers.set("Accept", "application/json");
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        builder.queryParam("appId", getAppId());
        builder.queryParam("session", getSessionId());
        UriComponents uc = builder.build().encode();
        restTemplate.put(uc.toUri(), free_space);
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP, null);
    }
    /**
     * Replaces every tilde, not just a leading one. With home /home/op, "~/calls" becomes
     * "/home/op/calls", and "a~b" becomes "a/home/opb".
     */
    public static String makePath(String storage_path) {
        if(storage_path.contains("~")) {
            storage_path = storage_path.replace("~", System.getProperty("user.home"));
        }
        return storage_path;
    }

    /**
     * Returns the cached session unless it has been idle longer than the timeout minus one minute.
     * The timeout comes from the settings, or is 5 minutes before they load, and the limit never
     * drops below one minute. A 10-minute timeout renews after 9 idle minutes; 1 or 0 is clamped
     * to 1. Each successful call resets lastSessionTime, so the limit counts from the last use,
     * not from creation.
     */
    private String getSessionId() throws ArchiverClientException {
        if (sessionId != null && lastSessionTime!=null) {
            int timeout;
            if(archiverDeviceSettings!=null) {
                timeout = archiverDeviceSettings.getSessionTimeoutMin();
            }else{
                timeout=5;
            }
            timeout--;
            if(timeout<1){
               timeout=1;
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(lastSessionTime);
            cal.add(Calendar.MINUTE,timeout);
            Calendar now = Calendar.getInstance();
            if(cal.before(now)){
                logger.info(" Session expired getting new session...");
                // Clearing before the request means that if netGetSession throws, no expired id
                // stays cached and the next call tries again.
                sessionId = null;
                sessionId = netGetSession();
                lastSessionTime = new Date();
                return sessionId;
            }
            lastSessionTime = new Date();
            return sessionId;
        } else {
            sessionId = netGetSession();
            lastSessionTime = new Date();
            return sessionId;
        }
    }

    /**
     * Any number of keywords can match, since each test is a substring search: a body with both
     * settings and refresh reloads and then refreshes. replicate is called on this, not through
     * Spring's proxy, so it runs on push's own thread, and a push arriving while a loop is running
     * is dropped by replicationState.
     */
    @org.springframework.scheduling.annotation.Async
    public void push(String body) {
            if (body.contains("settings")) {
                replicate(true);
            }
            if (body.contains("replicate")) {
                replicate(false);
            }
            if (body.contains("logout")) {
                replicate(true);
            }
            if (body.contains("refresh")) {
                fireUiUpdateListeners(UiUpdateListener.Reason.REFRESH, "status.refresh");
            }
            if (body.contains("closeVolume")) {
                fireUiUpdateListeners(UiUpdateListener.Reason.REFRESH, "status.refresh");
            }
    }

    /**
     * Callback for UI code. The message is a text key such as status.refresh, or null on many
     * NETWORK_OPERATION_STOP events.
     */
    public interface UiUpdateListener {
        enum Reason {
            NO_COUNTRY, NO_TOKEN, ARCHIVER_DEVICE_SETTINGS, NAME, FILE_SAVE_ERROR, REFRESH, NETWORK_OPERATION_START, NETWORK_OPERATION_STOP, REFRESH_TABLE;

        }

        void update(Reason reason, String message);
        void error(String errorMessage);
    }

    /**
     * Creates the list on first use and ignores a listener already present by equals.
     */
    public void addUiUpdateListener(UiUpdateListener uiUpdateListener) {
        if (uiUpdateListenerList == null) {
            uiUpdateListenerList = new LinkedList<>();
        }
        if (uiUpdateListenerList.contains(uiUpdateListener)) {
            return;
        }
        uiUpdateListenerList.add(uiUpdateListener);
    }

    public void removeUiUpdateListener(UiUpdateListener uiUpdateListener) {
        if (uiUpdateListenerList == null) {
            return;
        }
        if (uiUpdateListenerList.contains(uiUpdateListener)) {
            uiUpdateListenerList.remove(uiUpdateListener);
        }
    }

    /**
     * Calls the listeners in the order they were added; an exception thrown by one stops the rest
     * and reaches the caller of the fire method.
     */
    public void fireUiUpdateListeners(UiUpdateListener.Reason reason, String message) {
        if (uiUpdateListenerList == null) return;
        uiUpdateListenerList.forEach(uiUpdateListener -> {
            uiUpdateListener.update(reason, message);
        });
    }
    public void fireUiUpdateListenersError(String error) {
        if (uiUpdateListenerList == null) return;
        uiUpdateListenerList.forEach(uiUpdateListener -> {
            uiUpdateListener.error(error);
        });
    }

    /**
     * 0 while idle, 1 while a replicate loop runs; the compare-and-set at the start of replicate
     * lets only one loop run at a time.
     */
    private AtomicInteger replicationState = new AtomicInteger(0);

    /**
     * Null until the first addUiUpdateListener call; both fire methods and removeUiUpdateListener
     * return early on null.
     */
    List<UiUpdateListener> uiUpdateListenerList;

    static {
        // Runs at class load, so a DSN saved in a previous run is used for error reporting before
        // any hub contact.
        setSentry();
    }

    /**
     * Message of the last failed save, reset to null after each successful one; replicate adds it
     * to the error it reports when netGetFileStream returns null.
     */
    private String saveFileError;
    @org.springframework.scheduling.annotation.Async
    public void replicate(boolean settings){
        // Returning at once, rather than waiting, means overlapping triggers collapse into the
        // loop already running, which keeps fetching until the server has no calls left.
        if (!replicationState.compareAndSet(0, 1)) {
            logger.trace("REPLICATE in progress abandon....");
            return;
        }
        logger.trace("REPLICATE start.............");
        // Read once before the loop; with no country the first pass sends NO_COUNTRY and leaves at
        // once.
        String country = getCountry();
        boolean repeat;
        do {
            ArchiverCallInfo archiverCallInfo = null;
            if (country == null) {
                fireUiUpdateListeners(UiUpdateListener.Reason.NO_COUNTRY, "status.country");
                break;
            }
            try {
                logger.debug("replicate:" + getAppId());
                // Without a token nothing can be fetched, so the settings are dropped, NO_TOKEN is
                // sent and the loop ends.
                if (getToken() == null) {
                    archiverDeviceSettings = null;
                    fireUiUpdateListeners(UiUpdateListener.Reason.NO_TOKEN, "logged.out");
                    break;
                }
                // rabbit() catches its own failures, so a broker problem does not stop archiving;
                // it is tried again on the next pass.
                if (!rabbitReady) {
                    rabbit();
                }
                if (archiverName == null || settings==true) {
                    getArchiverNameAndDescription();
                    fireUiUpdateListeners(UiUpdateListener.Reason.NAME, "status.name");
                }
                if (archiverDeviceSettings == null || settings == true) {

                    // Free space is reported only on the first load, when there were no settings
                    // before.
                    boolean putFreeSpace = false;
                    if (archiverDeviceSettings == null) {
                        putFreeSpace = true;
                    }
                    archiverDeviceSettings = netGetArchiverSettings();
                    if (putFreeSpace) {
                        netPutFreeSpace();
                    }
                    // Cleared so later passes of this loop do not reload the name or settings
                    // again.
                    settings = false;
                    fireUiUpdateListeners(UiUpdateListener.Reason.ARCHIVER_DEVICE_SETTINGS, "status.settings");
                }
                // Archiving switched off, or switched off for lack of space, ends the loop without
                // fetching a call.
                if (!archiverDeviceSettings.isArchivingEnabled() || archiverDeviceSettings.getSpaceWarning() == ArchiverDeviceSettings.SpaceWarning.NO_SPACE_ARCHIVING_DISABLED) {
                    repeat = false;
                    fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP,"network.archivingDisabled");
                    break;
                }
                archiverCallInfo = netGetNextFileInfo();
                if (archiverCallInfo != null) {
                    logger.trace("replicate call to download "+archiverCallInfo.callDirectoryName+"/"+archiverCallInfo.callFileName);
                    // For a call whose audio the server marks as missing, nothing is downloaded:
                    // the call is confirmed with a null md5 and indexed with audio_error.
                    if(archiverCallInfo.audioError){
                        netPutFileStreamConfirm(archiverCallInfo, null);
                        writeVolumeMetaInfo(archiverCallInfo,true);
                    }else {
                        // A null md5 means saveFile failed locally. The error goes to both the UI
                        // and the server, and the loop still goes on to the next call.
                        String md5 = netGetFileStream(archiverCallInfo);
                        if (md5 != null) {
                            netPutFileStreamConfirm(archiverCallInfo, md5);
                            writeVolumeMetaInfo(archiverCallInfo,false);
                        }else{
                            fireUiUpdateListenersError("Cannot save file :"+makePath(archiverCallInfo.callFileName)+" Error:"+saveFileError);
                            netPutFileStreamError(archiverCallInfo,"Cannot save file :"+makePath(archiverCallInfo.callFileName)+" Error:"+saveFileError);
                        }
                    }
                    repeat = true;
                } else {
                    logger.debug("replicate end no more files to archive");
                    repeat = false;
                }
            } catch (ArchiverClientException e) {
                sessionId = null;
                fireUiUpdateListenersError(e.getMessage());
                logger.error(e.getMessage());
                repeat = false;
            }catch(HttpClientErrorException e){
                if(e.getMessage().contains("405")){//ARCHIVING_DISABLED
                    logger.info("405 archiving disabled by settings.");
                    fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP, "network.archivingDisabled");
                    repeat=false;
                }else if(e.getMessage().contains("409")){//AUDIO_FILE_NOT_FOUND
                    logger.error("409 CONFLICT there is call in db but there is no audio file in storage:"+e.getMessage(), e);
                    repeat=true;
                    try {
                        netPutFileStreamConfirm(archiverCallInfo, null);
                        writeVolumeMetaInfo(archiverCallInfo,true);
                    } catch (IOException e1) {
                        fireUiUpdateListenersError(e.getMessage());
                        logger.error(e.getMessage(), e);
                    } catch (ArchiverClientException e1) {
                        sessionId = null;
                        fireUiUpdateListenersError(e.getMessage());
                        logger.error(e.getMessage());
                    } catch (RuntimeException e1) {
                        // an HTTP error of the confirm stops here, as elsewhere, and does not escape
                        // replicate() with replication still marked running
                        fireUiUpdateListenersError(e1.getMessage());
                        logger.error(e1.getMessage(), e1);
                        repeat=false;
                    }
                }else if(e.getMessage().contains("410")){//GONE
                    logger.error("410 GONE not logged:"+e.getMessage(), e);
                    sessionId = null;
                    setToken(null);
                    fireUiUpdateListeners(UiUpdateListener.Reason.NO_TOKEN,"status.logout");
                    repeat=true;
                }else if(sessionId!=null){
                    sessionId = null;
                    if (e.getMessage().contains("401")) {
                        logger.info("401 Authorization no session:"+e.getMessage(), e);
                        repeat=true;
                    } else {
                        fireUiUpdateListenersError("archiver.client.context_network_error");
                        repeat=false;
                    }
                }else {
                    fireUiUpdateListenersError("archiver.client.context_network_error");
                    repeat=false;
                }
            }catch(HttpServerErrorException e){
                sessionId = null;
                fireUiUpdateListenersError("archiver.client.context_network_error");
                logger.error(e.getMessage(), e);
                repeat=false;
            } catch (Exception e) {
                fireUiUpdateListenersError(e.getMessage());
                logger.error(e.getMessage(), e);
                repeat = false;
            }
        } while (repeat);
        // Reached after every way out of the loop, since each catch sets repeat and each break
        // leaves the do-while, so the next trigger can start a new loop.
        replicationState.set(0);
        logger.trace("REPLICATE END.............");
    }

    /**
     * GETs the broker host, credentials, virtual host and queue name for this archiver.
     */
    public RabbitConnection netGetRabbitConnection() throws ArchiverClientException {
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_START, "network.netGetRabbitConnection");
        logger.debug("netGetRabbitConnection");
        String url = getConnectUrl() + "/archiverService/getRabbitConnection";
        HttpHeaders headers = new HttpHeaders();
        headers.set("Accept", "application/json");
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        builder.queryParam("appId", getAppId());
        builder.queryParam("session", getSessionId());
        UriComponents uc = builder.build().encode();
        RabbitConnection rb = restTemplate.getForObject(uc.toUri(), RabbitConnection.class);
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP, "network.netGetRabbitConnection");
        return rb;
    }

    /**
     * Points the shared connection factory at the server-given broker, then restarts the listener
     * container on the given queue with the RabbitMessageListener bean. The container is stopped
     * before its queue and listener change and started after. A null answer sends an error to the
     * UI and leaves rabbitReady false; any exception also clears rabbitConnection so the next try
     * fetches fresh details.
     */
    private void rabbit() throws ArchiverClientException {

        try {
            if (rabbitConnection == null) {
                rabbitConnection = netGetRabbitConnection();
            }

            if (rabbitConnection == null) {
                fireUiUpdateListenersError("No rabbit data");
                return;
            }
            // resetConnection closes the cached connection so the new host and credentials are
            // used when the container reconnects.
            connectionFactory.resetConnection();
            connectionFactory.setHost(rabbitConnection.host);
            connectionFactory.setUsername(rabbitConnection.username);
            connectionFactory.setPassword(rabbitConnection.password);
            connectionFactory.setVirtualHost(rabbitConnection.virtualHost);
            simpleMessageListenerContainer.stop();
            simpleMessageListenerContainer.setQueueNames(rabbitConnection.queueName);
            simpleMessageListenerContainer.setMessageListener(applicationContext.getBean(RabbitMessageListener.class));
            simpleMessageListenerContainer.start();
            rabbitReady = true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            rabbitConnection = null;
            rabbitReady = false;
        }
    }

    /**
     * A null body means no call is waiting, which replicate takes as the end of its loop.
     */
    public ArchiverCallInfo netGetNextFileInfo() throws ArchiverClientException {
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_START, "network.netGetNextFileInfo");
        logger.info("netGetNextFile:");
        String url = getConnectUrl() + "/archiverService/getNextFileInfo";
        HttpHeaders headers = new HttpHeaders();
        headers.set("Accept", "application/json");
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        builder.queryParam("appId", getAppId());
        builder.queryParam("session", getSessionId());
        UriComponents uc = builder.build().encode();
        ArchiverCallInfo archiverCallInfo = restTemplate.getForObject(uc.toUri(), ArchiverCallInfo.class);
        if (archiverCallInfo == null) {
            logger.info("netGetNextFile no more calls to archive");
            fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP,"network.netGetNextFileInfo.no_more_calls");
            return null;
        }
        logger.info("netGetNextFile count:" + archiverCallInfo.callFileName);
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP, null);
        return archiverCallInfo;
    }

    /**
     * Streams the audio straight to disk through a ResponseExtractor rather than loading it into
     * memory. The md5 of the saved file is returned, or null when saveFile failed.
     */
    public String netGetFileStream(ArchiverCallInfo archiverCallInfo) throws ArchiverClientException {
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_START, "network.netGetFileStream");
        logger.info("netGetFileStream name:" + archiverCallInfo.callFileName);
        String url = getConnectUrl() + "/archiverService/getFileStream";
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_OCTET_STREAM));
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        builder.queryParam("appId", getAppId());
        builder.queryParam("session", getSessionId());
        builder.queryParam("callId", archiverCallInfo.callId);
        UriComponents uc = builder.build().encode();
        String md5 = restTemplate.execute(uc.toUri(), HttpMethod.GET, null, new ResponseExtractor<String>() {
            public String extractData(ClientHttpResponse response) throws IOException {
                logger.trace("           saveFile start..." + archiverCallInfo.callFileName);
                String md5 = saveFile(archiverCallInfo, response.getBody());
                logger.trace("           saveFile stop..." + md5);
                return md5;
            }
        });
        logger.info("netGetFileStream end md5:" + md5);
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP, null);
        return md5;
    }
    /**
     * PUTs the error text as the body, with the call, volume, file and directory names as query
     * parameters.
     */
    private void netPutFileStreamError(ArchiverCallInfo archiverCallInfo,String errorMessage) throws ArchiverClientException {
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_START, "network.netPutFileStreamError");
        logger.info("netPutFileStreamError");
        String url = getConnectUrl() + "/archiverService/putFileStreamError";
        HttpHeaders headers = new HttpHeaders();
        headers.set("Accept", "application/json");
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        builder.queryParam("appId", getAppId());
        builder.queryParam("session", getSessionId());
        builder.queryParam("callId", archiverCallInfo.callId);
        builder.queryParam("volumeId", archiverCallInfo.volumeId);
        builder.queryParam("fileName", archiverCallInfo.callFileName);
        builder.queryParam("directoryName", archiverCallInfo.callDirectoryName);
        UriComponents uc = builder.build().encode();
        restTemplate.put(uc.toUri(), errorMessage);
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP, null);
    }
    /**
     * Confirms a call to the server with the md5 (null when the audio is missing), the current
     * byte size of the volume folder and the free space of the storage folder, all measured after
     * the file was written. It returns without confirming while no storage folder is set.
     */
    private void netPutFileStreamConfirm(ArchiverCallInfo archiverCallInfo,String md5) throws ArchiverClientException {
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_START, "network.netPutFileStreamConfirm");
        logger.info("netPutFileStreamConfirm");
        String storage_path = archiverDeviceSettings.getStorageDirectory();
        if (storage_path == null) {
            logger.warn("netPutFreeSpace No storage path yet");
            return;
        }
        storage_path = makePath(storage_path);
        Long free_space = new File(storage_path).getFreeSpace();
        logger.debug("netPutFreeSpace storage path" + storage_path + " free space:" + free_space);
        String volDirName = makePath(archiverCallInfo.archiverVolumeInfo.getVolumeDirectory());
        // a call without audio may be the first of its volume: nothing has made the folder yet
        new File(volDirName).mkdirs();
        // FileUtils.sizeOfDirectory adds up the sizes of all files under the folder, recursively.
        Long volSize = FileUtils.sizeOfDirectory(new File(volDirName));
        String url = getConnectUrl() + "/archiverService/putFileStreamConfirm";
        HttpHeaders headers = new HttpHeaders();
        headers.set("Accept", "application/json");
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        builder.queryParam("appId", getAppId());
        builder.queryParam("session", getSessionId());
        builder.queryParam("callId", archiverCallInfo.callId);
        builder.queryParam("volumeId", archiverCallInfo.volumeId);
        builder.queryParam("fileName", archiverCallInfo.callFileName);
        builder.queryParam("directoryName", archiverCallInfo.callDirectoryName);
        builder.queryParam("md5", md5);
        builder.queryParam("volumeSize", volSize);
        builder.queryParam("freeSpace", free_space);
        UriComponents uc = builder.build().encode();
        restTemplate.put(uc.toUri(), free_space);
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP, "network.netPutFileStreamConfirm");
    }
    @Async
    public void netPutCloseVolume(ArchiverVolumeInfo archiverVolumeInfo) throws ArchiverClientException {
        try {
            fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_START, "network.netPutCloseVolume");
            logger.info("netCloseVolume");
            String url = getConnectUrl() + "/archiverService/putCloseVolume";
            HttpHeaders headers = new HttpHeaders();
            headers.set("Accept", "application/json");
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
            builder.queryParam("appId", getAppId());
            builder.queryParam("session", getSessionId());
            builder.queryParam("volumeId", archiverVolumeInfo.getVolumeId());
            UriComponents uc = builder.build().encode();
            restTemplate.put(uc.toUri(), "closeVolume");
            fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP, null);
        }catch (HttpClientErrorException|HttpServerErrorException e){
            if (e.getMessage().contains("401")) {
                sessionId = null;
            }
            fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP,"network.netPutCloseVolume.error");
            throw  new ArchiverClientException(e);
        }
    }
    /**
     * Sends the chosen folder as the request body; the storage folder used here changes only when
     * the settings are next loaded from the server.
     */
    public void netPutStorageDirectoryChange(String selectedDirectory) throws ArchiverClientException {
        try {
            fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_START, "network.netPutStorageDirectoryChange");
            logger.info("netPutStorageDirectoryChange");
            String url = getConnectUrl() + "/archiverService/putStorageDirectoryChange";
            HttpHeaders headers = new HttpHeaders();
            headers.set("Accept", "application/json");
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
            builder.queryParam("appId", getAppId());
            builder.queryParam("session", getSessionId());
            UriComponents uc = builder.build().encode();
            restTemplate.put(uc.toUri(), selectedDirectory);
            fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP, null);
        }catch (HttpClientErrorException |HttpServerErrorException e){
            if (e.getMessage().contains("401")) {
                sessionId = null;
            }
            fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP,"network.netPutStorageDirectoryChange.error");
            throw  new ArchiverClientException(e);
        }
    }

    /**
     * Sends the predefined size and the custom size together, each as given by the caller.
     */
    public void netPutStorageSizeChange(ArchiverDeviceSettings.VolumePredefinedSize volumePredefinedSize,long custom_size) throws ArchiverClientException {
        try {
            fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_START, "network.netPutStorageSizeChange");
            logger.info("netPutStorageSizeChange");
            String url = getConnectUrl() + "/archiverService/putStorageSizeChange";
            HttpHeaders headers = new HttpHeaders();
            headers.set("Accept", "application/json");
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
            builder.queryParam("appId", getAppId());
            builder.queryParam("session", getSessionId());
            UriComponents uc = builder.build().encode();
            StorageSizeInfo storageSizeInfo = new StorageSizeInfo();
            storageSizeInfo.volumePredefinedSize = volumePredefinedSize;
            storageSizeInfo.customSize = custom_size;
            restTemplate.put(uc.toUri(), storageSizeInfo);
            fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP, null);
        }catch  (HttpClientErrorException |HttpServerErrorException e){
            if (e.getMessage().contains("401")) {
                sessionId = null;
            }
            fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP,"network.netPutStorageSizeChange.error");
            throw  new ArchiverClientException(e);
        }
    }

    /**
     * Saves the stream as data.json in the volume folder, replacing any existing file, then
     * re-reads the file to compute its md5. Any Exception is caught, recorded in saveFileError and
     * turned into a null result.
     */
    private String saveCallIndex(ArchiverVolumeInfo archiverVolumeInfo,InputStream inputStream) throws IOException {
        try {
        String fileName = archiverVolumeInfo.getVolumeDirectory() + "/data.json";
        logger.info("file save:" + fileName);
        String expandedFileName = makePath(fileName);
        Path p = Paths.get(expandedFileName);
        try {
            Files.createDirectories(p.getParent());
        } catch (FileAlreadyExistsException e) {
            logger.trace("Volume already exists: " + p.getParent().toString());
        }
        // The copy runs to the end of the stream before hashing, so the md5 covers exactly the
        // bytes on disk.
        Files.copy(inputStream, p, StandardCopyOption.REPLACE_EXISTING);
        InputStream is = Files.newInputStream(p);
        String md5 = DigestUtils.md5Hex(is);
        saveFileError = null;
        try {
            is.close();
        } catch (IOException e) {
            logger.error("Cannot set creation time:" + e.getMessage(), e);
        }
        return md5;
    } catch (Exception e) {
        saveFileError = e.getMessage();
        logger.error(e.getMessage(), e);
        return null;
    }
    }
    /**
     * Writes the call audio to volume/callDirectoryName/callFileName after expanding tildes, and
     * returns the md5 of the written file or null on any Exception. With home /home/op, volume
     * ~/arch/v1, directory calls and file a.wav, the target is /home/op/arch/v1/calls/a.wav.
     */
    private String saveFile(ArchiverCallInfo archiverCallInfo,InputStream inputStream) throws IOException {
        try {

            String directory = archiverCallInfo.archiverVolumeInfo.getVolumeDirectory() + "/" + archiverCallInfo.callDirectoryName;
            String fullName = directory + "/" + archiverCallInfo.callFileName;
            String fileName = makePath(fullName);
            logger.info("file save:"+fileName);
            Path volumePath = Paths.get(makePath(archiverCallInfo.archiverVolumeInfo.getVolumeDirectory() + "/")).toAbsolutePath().normalize();
            Path p = Paths.get(fileName);
            // Both paths are made absolute and normalized first, so a directory name such as
            // ../../x that climbs out of the volume is refused before anything is written.
            if (!p.toAbsolutePath().normalize().startsWith(volumePath)) {
                throw new IOException("File path outside volume directory: " + fileName);
            }
            try {
                Files.createDirectories(p.getParent());
            } catch (FileAlreadyExistsException e) {
                logger.trace("Volume already exists: "+p.getParent().toString());
            }
            Files.copy(inputStream, p, StandardCopyOption.REPLACE_EXISTING);
            InputStream is = Files.newInputStream(p);
            String md5 = DigestUtils.md5Hex(is);
            saveFileError = null;
            try{
                is.close();
                // The file's creation time is set to the call start; if that fails, only a log
                // entry is written and the md5 is still returned.
                Files.setAttribute(p, "creationTime", FileTime.fromMillis(archiverCallInfo.callStartTime.getTime()));
            }catch (IOException e){
                logger.error("Cannot set creation time:"+e.getMessage(),e);
            }
            return md5;
        } catch (Exception e) {
            saveFileError = e.getMessage();
            logger.error(e.getMessage(),e);
            return null;
        }
    }
    /**
     * Does nothing without a token, or when a session was used in the last hour: last use 30
     * minutes ago returns at once, 61 minutes ago reloads. replicate is called on this, so it runs
     * on the caller's thread.
     */
    public void checkConnection() {
        if(getToken()==null){
            return;
        }

        if(lastSessionTime !=null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastSessionTime);
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            if(calendar.after(Calendar.getInstance())) {
                return;
            }
        }
        replicate(true);
    }
    /**
     * Downloads a volume's data.json unless it exists and replace_existing is false. After a
     * successful download it copies the bundled archiver-volume-list resources into the volume
     * folder and asks listeners to refresh the table. The cast to JarURLConnection needs those
     * resources to be loaded from a jar.
     */
    @Async
    public void completeCallData(ArchiverVolumeInfo avi,boolean replace_existing){
        try {
        String pathName = makePath(avi.getVolumeDirectory() + "/data.json");
        File f = new File(pathName);
        if(f.exists()&&!replace_existing)return;
        String md5 = netGetCallIndexStream(avi);
        if(md5!=null) {
            URL url = getClass().getResource("/archiver-volume-list");
            URLConnection urlConnection = url.openConnection();
            Utils.copyJarResourceToFolder((JarURLConnection) urlConnection, new File(makePath(avi.getVolumeDirectory())), ".*data\\.json.*");
            fireUiUpdateListeners(UiUpdateListener.Reason.REFRESH_TABLE, null);
        }
        }catch (ArchiverClientException e) {
            logger.error(e.getMessage(),e);
        } catch (IOException e) {
            logger.error(e.getMessage(),e);
        }
    }
    /**
     * Fetches the first 10 volumes and completes each one in turn. Each call goes to
     * completeCallData on this rather than through Spring's proxy, so the volumes are handled one
     * after another on this thread.
     */
    public void completeCallData(){
        try {
            ArchiverVolumeInfo[] vols = netGetVolumesPage(0,10,false,"archiverVolumeInfo.creationDate");
            if(vols==null||vols.length<=0)return;
            for (int i = 0; i < vols.length; i++) {
                ArchiverVolumeInfo avi = vols[i];
                completeCallData(avi,false);
            }
        }catch (ArchiverClientException e) {
            logger.error(e.getMessage(),e);
        }
    }




    /**
     * Streams the volume's call index into data.json through saveCallIndex and returns its md5, or
     * null if saving failed.
     */
    public String netGetCallIndexStream(ArchiverVolumeInfo volumeInfo) throws ArchiverClientException {
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_START, "network.netGetCallIndexStream");
        logger.info("netGetCallIndexStream name:" + volumeInfo.getVolumeName());
        String url = getConnectUrl() + "/archiverService/getCallIndexStream";
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_OCTET_STREAM));
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        builder.queryParam("appId", getAppId());
        builder.queryParam("session", getSessionId());
        builder.queryParam("volumeId", volumeInfo.getVolumeId());
        UriComponents uc = builder.build().encode();
        String md5 = restTemplate.execute(uc.toUri(), HttpMethod.GET, null, new ResponseExtractor<String>() {
            public String extractData(ClientHttpResponse response) throws IOException {
                return saveCallIndex(volumeInfo,response.getBody());
            }
        });
        logger.info("netGetCallIndexStream end md5:" + md5);
        fireUiUpdateListeners(UiUpdateListener.Reason.NETWORK_OPERATION_STOP, "network.netGetCallIndexStream_done");
        return md5;
    }

    /**
     * Appends one row for the call to the volume's data.json, a script of the form var dataSet=[
     * rows ]. It first copies the bundled viewer files into the folder if index.html is missing.
     * Each write leaves the file ending in a newline and a closing bracket.
     */
    private void writeVolumeMetaInfo(ArchiverCallInfo archiverCallInfo,boolean error) throws IOException {
        ArchiverVolumeInfo archiverVolumeInfo = archiverCallInfo.archiverVolumeInfo;
        String fileName = archiverVolumeInfo.getVolumeDirectory() + "/data.json";
        String indexName = archiverVolumeInfo.getVolumeDirectory() + "/index.html";
        logger.info("file save:"+fileName);
        String expandedFileName = makePath(fileName);
        Path p = Paths.get(expandedFileName);
        try {
            Files.createDirectories(p.getParent());
        } catch (FileAlreadyExistsException e) {
            logger.trace("Volume already exists: "+p.getParent().toString());
        }
        String expandedIndexName = makePath(indexName);
        if(!new File(expandedIndexName).exists()) {
            URL url = getClass().getResource("/archiver-volume-list");
            URLConnection urlConnection = url.openConnection();
            Utils.copyJarResourceToFolder((JarURLConnection) urlConnection, new File(makePath(archiverVolumeInfo.getVolumeDirectory())), ".*data\\.json.*");
        }
        Charset charset = Charset.forName("UTF-8");
        File dataFile = new File(expandedFileName);
        // A new file starts with the opening line. An existing one loses its last two bytes, the
        // newline and bracket, and gets a comma, so the rows read "[row1],\n[row2]\n]" after two
        // calls.
        if(!dataFile.exists()) {
            try (FileOutputStream output = new FileOutputStream(dataFile)) {
                output.write("var dataSet=[\n".getBytes(charset));
            }
        }else{
            // drop the closing "\n]" so the next row can be appended
            try (FileOutputStream output = new FileOutputStream(dataFile,true)) {
                FileChannel outChan = output.getChannel();
                long size = outChan.size();
                outChan.truncate(size - "\n]".getBytes(charset).length);
                output.write(",\n".getBytes());
            }
        }
        try (FileOutputStream output = new FileOutputStream(dataFile,true)) {
            // The duration in milliseconds is formatted as a time of day in GMT: 3725000 ms prints
            // 01:02:05. Durations of 24 hours or more wrap back to 00.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            output.write("[".getBytes(charset));
            output.write(("\""+escaped(archiverCallInfo.channelName)+"\",").getBytes(charset));
            // The start and end times are written through their toString form, without escaping.
            output.write(("\""+archiverCallInfo.callStartTime+"\",").getBytes(charset));
            output.write(("\""+archiverCallInfo.callEndTime+"\",").getBytes(charset));
            output.write(("\""+escaped(archiverCallInfo.bPartyName)+"\",").getBytes(charset));
            output.write(("\""+escaped(archiverCallInfo.bPartyNumber)+"\",").getBytes(charset));
            output.write(("\""+format.format(new Date(archiverCallInfo.callDuration))+"\",").getBytes(charset));
            output.write(("\""+escaped(archiverCallInfo.direction)+"\",").getBytes(charset));
            // A path relative to the volume folder, matching where saveFile put the audio.
            String fullpath = archiverCallInfo.callDirectoryName + "/" + archiverCallInfo.callFileName;
            output.write(("\""+escaped(fullpath)+"\",").getBytes(charset));
            if (error){
                output.write("\"audio_error\"".getBytes(charset));
            } else{
                output.write("\"audio_ok\"".getBytes(charset));
            }
            output.write("]".getBytes(charset));
            output.write("\n]".getBytes(charset));
        }
    }

    /**
     * The value as the inside of a string literal in data.json: quotes, backslashes and control
     * characters escaped, so a name or number can't end the literal early.
     */
    private static String escaped(Object value) {
        // String.valueOf turns a null field into the text null, so a missing name is written as
        // that word.
        return new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(value)));
    }

    /**
     * Reads the DSN, app id and target system straight from preferences and, when a DSN is stored,
     * installs an appender that sends WARN and higher to the error-reporting service, tagged with
     * version, app id, target and OS. The old appender named sentry is removed first, so repeated
     * calls leave just one. Without a DSN nothing changes, and any appender installed earlier
     * stays.
     */
    public static void setSentry() {
        Preferences prefs = Preferences.userNodeForPackage(ArchiverClientContext.class);
        String sentry_dsn = prefs.get("sentry_dsn", null);
        String appId = prefs.get("appId", null);
        String target = prefs.get("targetSystem", TargetSystem.RELEASE.name());
        String os = System.getProperty("os.name");

        if (sentry_dsn != null) {
            Raven raven = RavenFactory.ravenInstance(new Dsn(sentry_dsn));
            SentryAppender sentryAppender = new SentryAppender(raven);
            sentryAppender.setDsn(sentry_dsn);
            sentryAppender.setName("sentry");
            sentryAppender.setTags("version:" + VersionContext.getVersion()
                    + ",appId:" + appId
                    + ",targetSystem:" + target
                    + ",OS:" + os);
            LevelRangeFilter levelRangeFilter = new LevelRangeFilter();
            // Only a minimum level is set, so WARN, ERROR and FATAL pass and lower levels are
            // dropped.
            levelRangeFilter.setLevelMin(org.apache.log4j.Level.WARN);
            sentryAppender.addFilter(levelRangeFilter);
            Logger.getRootLogger().removeAppender("sentry");
            Logger.getRootLogger().addAppender(sentryAppender);
        }
    }
 }
