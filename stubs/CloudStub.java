/*
 * STAND-IN for the call recorder's cloud (hub, archiver service, login by code, command queue,
 * Sentry sink), which can't be had here. Not part of the product: a small HTTPS server that keeps
 * its state in memory and answers every URL Archive App calls.
 *
 * Built from a folder of recordings: each subfolder is a volume, each file in it a recorded call
 * (an empty file is a call without audio). Files added while it runs are picked up as new calls.
 *
 * Run with stubs/start (which makes the certificate); see README.md.
 */

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.talrelio.xrecorder.beans.ArchiverCallInfo;
import com.talrelio.xrecorder.beans.ArchiverDevice;
import com.talrelio.xrecorder.beans.ArchiverVolumeInfo;
import com.talrelio.xrecorder.beans.RabbitConnection;
import com.talrelio.xrecorder.beans.StorageSizeInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class CloudStub {

    static final long MB = 1L << 20;
    static final Map<String, Long> PREDEFINED_SIZES = Map.of(
            "CD", 700 * MB, "DVD", 4_700_000_000L, "BLU_RAY", 25_000_000_000L);
    /** Below this much free space archiving stops. */
    static final long MIN_FREE_SPACE = 50 * MB;

    static class Volume {
        long id;
        String name;
        Date creationDate;
        Date closeDate;
        /** Where the archiver keeps it: the storage folder when the volume was made. */
        String directory;
        String lastError;
        long currentSize;
    }

    static class Call {
        long id;
        Volume volume;
        File file;
        boolean archived;
    }

    final ObjectMapper json = new ObjectMapper();
    final File recordings;
    final String rabbitHost;
    final ConnectionFactory broker = new ConnectionFactory();
    final Map<String, Volume> volumes = new LinkedHashMap<>();
    final Map<String, Call> calls = new LinkedHashMap<>();
    final Map<String, String> codes = new HashMap<>();          // code -> appId
    final Map<String, String> confirmed = new HashMap<>();      // code -> token
    final Map<String, String> tokens = new HashMap<>();         // token -> appId
    final Map<String, Long> sessions = new HashMap<>();         // session -> last use (ms)
    long nextId = 1;

    // the archiver's settings
    String storageDirectory = "~/archive-app";
    int sessionTimeoutMin = 5;
    boolean archivingEnabled = true;
    String volumePredefinedSize = "DVD";
    long volumeCustomSize = 2L << 30;
    long freeSpace = Long.MAX_VALUE;

    CloudStub(File recordings, String rabbitHost) {
        this.recordings = recordings;
        this.rabbitHost = rabbitHost;
        broker.setHost(rabbitHost);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: CloudStub <recordings folder> <keystore.jks> [port ...]");
            System.exit(2);
        }
        CloudStub stub = new CloudStub(new File(args[0]), System.getProperty("rabbit.host", "localhost"));
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        List<String> ports = args.length > 2 ? Arrays.asList(args).subList(2, args.length) : List.of("443", "8443");
        for (String port : ports) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", stub::handle);
            server.start();
            System.out.println("cloud stand-in listening on https://127.0.0.1:" + port);
        }
        synchronized (stub) {
            stub.scan();
        }
        System.out.println("volumes: " + stub.volumes.size() + ", calls: " + stub.calls.size());
    }

    static class Reply extends Exception {
        final int status;

        Reply(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        Object answer;
        try {
            synchronized (this) {
                answer = route(exchange, path, query, body);
            }
        } catch (Reply reply) {
            status = reply.status;
            answer = reply.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = String.valueOf(e);
        }
        System.out.println(new SimpleDateFormat("HH:mm:ss ").format(new Date()) + exchange.getRequestMethod() + " "
                + exchange.getRequestURI() + " -> " + status);
        byte[] out;
        String type;
        if (answer instanceof byte[]) {
            out = (byte[]) answer;
            type = "application/octet-stream";
        } else if (answer instanceof String) {
            out = ((String) answer).getBytes(StandardCharsets.UTF_8);
            type = ((String) answer).startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
        } else if (answer == null) {
            out = new byte[0];
            type = "application/json";
        } else {
            out = json.writeValueAsBytes(answer);
            type = "application/json";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            exchange.getResponseBody().write(out);
        }
        exchange.close();
    }

    Object route(HttpExchange exchange, String path, Map<String, String> q, byte[] body) throws Exception {
        if (path.endsWith("/store/")) {
            printSentryEvent(exchange, body);
            return null;
        }
        if (path.equals("/rest/login")) {
            return loginPage(q.get("code"));
        }
        if (path.equals("/rest/hubService/getArchiverConnectionUrl")) {
            int port = exchange.getLocalAddress().getPort();
            Map<String, String> connectUrl = new LinkedHashMap<>();
            connectUrl.put("connectUrl0", "https://localhost:" + port + "/rest");
            connectUrl.put("sentry_dsn", "https://public:secret@localhost:" + port + "/1");
            return connectUrl;
        }
        String call = path.replaceFirst("^/rest/archiverService/", "");
        switch (call) {
            case "getCode": {
                ArchiverDevice device = json.readValue(body, ArchiverDevice.class);
                String code = String.format("%06d", (int) (Math.random() * 1_000_000));
                codes.put(code, device.getAppId());
                System.out.println("code " + code + " for " + device.getAppId()
                        + ": confirm it on https://localhost/rest/login?code=" + code);
                return code;
            }
            case "getToken": {
                String token = confirmed.remove(q.get("code"));
                if (token != null) {
                    tokens.put(token, q.get("appId"));
                }
                return token;
            }
            case "getSession": {
                if (!tokens.containsKey(q.get("token"))) {
                    throw new Reply(410, "token unknown");
                }
                String session = UUID.randomUUID().toString();
                sessions.put(session, System.currentTimeMillis());
                return session;
            }
            default:
                break;
        }
        checkSession(q.get("session"));
        switch (call) {
            case "logoutRequest":
                tokens.values().remove(q.get("appId"));
                sessions.remove(q.get("session"));
                return Boolean.TRUE;
            case "getArchiverNameAndDescription":
                return new String[]{"Archiver " + q.get("appId"), "Recordings of " + recordings.getName()};
            case "getSettings":
                return settings();
            case "putFreeSpace":
                freeSpace = Long.parseLong(text(body));
                return null;
            case "putArchivingEnabled":
                archivingEnabled = Boolean.parseBoolean(text(body));
                return command(q.get("appId"), "settings");
            case "putStorageDirectoryChange":
                storageDirectory = text(body);
                return command(q.get("appId"), "settings");
            case "putStorageSizeChange": {
                StorageSizeInfo size = json.readValue(body, StorageSizeInfo.class);
                volumePredefinedSize = size.volumePredefinedSize.name();
                volumeCustomSize = size.customSize;
                return command(q.get("appId"), "settings");
            }
            case "getRabbitConnection":
                return rabbitConnection(q.get("appId"));
            case "getVolumesCount":
                scan();
                return (long) volumes.size();
            case "getVolumesPage":
                return volumesPage(Integer.parseInt(q.get("page")), Integer.parseInt(q.get("size")),
                        Boolean.parseBoolean(q.get("ascending")));
            case "putCloseVolume": {
                Volume volume = volume(Long.parseLong(q.get("volumeId")));
                if (volume.closeDate == null) {
                    volume.closeDate = new Date();
                }
                return command(q.get("appId"), "closeVolume");
            }
            case "getNextFileInfo":
                return nextFileInfo();
            case "getFileStream": {
                Call c = callById(q.get("callId"));
                if (!c.file.isFile()) {
                    throw new Reply(409, "AUDIO_FILE_NOT_FOUND");
                }
                return Files.readAllBytes(c.file.toPath());
            }
            case "putFileStreamConfirm":
                return confirm(q);
            case "putFileStreamError": {
                Call c = callById(q.get("callId"));
                c.archived = true;
                c.volume.lastError = text(body);
                System.out.println("archiver could not save " + c.file + ": " + text(body));
                return null;
            }
            case "getCallIndexStream":
                return callIndex(volume(Long.parseLong(q.get("volumeId"))));
            default:
                throw new Reply(404, "unknown call " + path);
        }
    }

    void checkSession(String session) throws Reply {
        Long lastUse = sessions.get(session);
        long now = System.currentTimeMillis();
        if (lastUse == null || now - lastUse > sessionTimeoutMin * 60_000L) {
            sessions.remove(session);
            throw new Reply(401, "no session");
        }
        sessions.put(session, now);
    }

    String loginPage(String code) {
        if (code == null) {
            return "<html><body><h3>Log in the archiver</h3><form>Code: <input name=\"code\">"
                    + "<input type=\"submit\" value=\"Confirm\"></form></body></html>";
        }
        if (!codes.containsKey(code)) {
            return "<html><body><h3>Unknown code " + code + "</h3></body></html>";
        }
        codes.remove(code);
        confirmed.put(code, UUID.randomUUID().toString());
        return "<html><body><h3>Code " + code + " confirmed</h3></body></html>";
    }

    long nominalSize() {
        Long predefined = PREDEFINED_SIZES.get(volumePredefinedSize);
        return predefined != null ? predefined : volumeCustomSize;
    }

    Map<String, Object> settings() {
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("storageDirectory", storageDirectory);
        settings.put("sessionTimeoutMin", sessionTimeoutMin);
        settings.put("archivingEnabled", archivingEnabled);
        settings.put("spaceWarning", freeSpace < MIN_FREE_SPACE ? "NO_SPACE_ARCHIVING_DISABLED"
                : freeSpace < nominalSize() ? "VOLUME_WONT_FIT_ON_DISK" : "SPACE_OK");
        settings.put("volumePredefinedSize", volumePredefinedSize);
        settings.put("volumeCustomSize", volumeCustomSize);
        return settings;
    }

    RabbitConnection rabbitConnection(String appId) {
        RabbitConnection rabbit = new RabbitConnection();
        rabbit.host = rabbitHost;
        rabbit.username = "guest";
        rabbit.password = "guest";
        rabbit.virtualHost = "/";
        rabbit.queueName = "archiver." + appId;
        try (Connection connection = broker.newConnection(); Channel channel = connection.createChannel()) {
            channel.queueDeclare(rabbit.queueName, false, false, false, null);
            System.out.println("queue " + rabbit.queueName + " declared on " + rabbitHost);
        } catch (Exception e) {
            System.out.println("cannot declare queue " + rabbit.queueName + ": " + e);
        }
        return rabbit;
    }

    /** Pushes a command to the archiver's queue, as the cloud does after a change; answers nothing. */
    Object command(String appId, String command) {
        try (Connection connection = broker.newConnection(); Channel channel = connection.createChannel()) {
            channel.basicPublish("", "archiver." + appId, null, command.getBytes(StandardCharsets.UTF_8));
            System.out.println("pushed " + command + " to archiver." + appId);
        } catch (Exception e) {
            System.out.println("cannot push " + command + ": " + e);
        }
        return null;
    }

    /** Reads the recordings folder again: new subfolders become volumes, new files calls. */
    void scan() {
        File[] folders = recordings.listFiles(File::isDirectory);
        if (folders == null) {
            return;
        }
        Arrays.sort(folders);
        for (File folder : folders) {
            Volume volume = volumes.get(folder.getName());
            if (volume == null) {
                volume = new Volume();
                volume.id = nextId++;
                volume.name = folder.getName();
                volume.creationDate = new Date(folder.lastModified());
                volume.directory = storageDirectory + "/" + volume.name;
                volumes.put(volume.name, volume);
            }
            File[] files = folder.listFiles(File::isFile);
            Arrays.sort(files);
            for (File file : files) {
                if (!calls.containsKey(file.getPath())) {
                    Call c = new Call();
                    c.id = nextId++;
                    c.volume = volume;
                    c.file = file;
                    calls.put(file.getPath(), c);
                }
            }
        }
    }

    Volume volume(long id) throws Reply {
        return volumes.values().stream().filter(v -> v.id == id).findFirst()
                .orElseThrow(() -> new Reply(404, "no such volume"));
    }

    Call callById(String id) throws Reply {
        return calls.values().stream().filter(c -> c.id == Long.parseLong(id)).findFirst()
                .orElseThrow(() -> new Reply(404, "no such call"));
    }

    Map<String, Object> volumeInfo(Volume volume) {
        List<Date> dates = new ArrayList<>();
        calls.values().stream().filter(c -> c.volume == volume && c.archived)
                .forEach(c -> dates.add(new Date(c.file.lastModified())));
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("volumeId", volume.id);
        info.put("volumeName", volume.name);
        info.put("volumeDirectory", volume.directory);
        info.put("firstCallDate", dates.stream().min(Comparator.naturalOrder()).orElse(null));
        info.put("lastCallDate", dates.stream().max(Comparator.naturalOrder()).orElse(null));
        info.put("creationDate", volume.creationDate);
        info.put("closeDate", volume.closeDate);
        info.put("closed", volume.closeDate != null);
        info.put("volumeNominalSize", nominalSize());
        info.put("currentVolumeSize", volume.currentSize);
        info.put("lastError", volume.lastError);
        return info;
    }

    List<Map<String, Object>> volumesPage(int page, int size, boolean ascending) {
        scan();
        List<Volume> sorted = new ArrayList<>(volumes.values());
        Comparator<Volume> byCreation = Comparator.comparing((Volume v) -> v.creationDate).thenComparing(v -> v.id);
        sorted.sort(ascending ? byCreation : byCreation.reversed());
        List<Map<String, Object>> result = new ArrayList<>();
        for (int i = page * size; i < Math.min(sorted.size(), (page + 1) * size); i++) {
            result.add(volumeInfo(sorted.get(i)));
        }
        return result;
    }

    Object nextFileInfo() throws Reply {
        if (!archivingEnabled) {
            throw new Reply(405, "ARCHIVING_DISABLED");
        }
        scan();
        for (Call c : calls.values()) {
            if (!c.archived && c.volume.closeDate == null) {
                return callInfo(c);
            }
        }
        return null;
    }

    ArchiverCallInfo callInfo(Call c) {
        ArchiverCallInfo info = new ArchiverCallInfo();
        info.callId = c.id;
        info.volumeId = c.volume.id;
        info.callFileName = c.file.getName();
        info.callDirectoryName = new SimpleDateFormat("yyyy-MM-dd").format(new Date(c.file.lastModified()));
        info.callDuration = duration(c.file);
        info.callEndTime = new Date(c.file.lastModified());
        info.callStartTime = new Date(c.file.lastModified() - info.callDuration);
        info.channelName = c.volume.name;
        String name = c.file.getName().replaceFirst("\\.[^.]*$", "");
        info.bPartyName = name;
        info.bPartyNumber = name.replaceAll("[^0-9+]", "");
        info.direction = "INCOMING";
        info.audioError = c.file.length() == 0;
        info.archiverVolumeInfo = json.convertValue(volumeInfo(c.volume), ArchiverVolumeInfo.class);
        return info;
    }

    static long duration(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            return (long) (format.getFrameLength() / format.getFormat().getFrameRate() * 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    Object confirm(Map<String, String> q) throws Exception {
        Call c = callById(q.get("callId"));
        String md5 = q.get("md5");
        if (md5 != null && c.file.isFile()) {
            String expected = hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(c.file.toPath())));
            if (!expected.equalsIgnoreCase(md5)) {
                throw new Reply(417, "md5 " + md5 + " does not match " + expected);
            }
        }
        c.archived = true;
        if (md5 == null) {
            c.volume.lastError = "no audio for " + c.file.getName();
        }
        if (q.get("volumeSize") != null) {
            c.volume.currentSize = Long.parseLong(q.get("volumeSize"));
        }
        if (q.get("freeSpace") != null) {
            freeSpace = Long.parseLong(q.get("freeSpace"));
        }
        if (c.volume.currentSize >= nominalSize() && c.volume.closeDate == null) {
            c.volume.closeDate = new Date();
        }
        return null;
    }

    /** The volume's call index, in the rows the archiver writes to data.json. */
    String callIndex(Volume volume) {
        SimpleDateFormat duration = new SimpleDateFormat("HH:mm:ss");
        duration.setTimeZone(TimeZone.getTimeZone("GMT"));
        List<String> rows = new ArrayList<>();
        for (Call c : calls.values()) {
            if (c.volume != volume || !c.archived) {
                continue;
            }
            ArchiverCallInfo info = callInfo(c);
            rows.add("[" + String.join(",", Arrays.asList(
                    quote(info.channelName), quote(info.callStartTime), quote(info.callEndTime),
                    quote(info.bPartyName), quote(info.bPartyNumber),
                    quote(duration.format(new Date(info.callDuration))), quote(info.direction),
                    quote(info.callDirectoryName + "/" + info.callFileName),
                    quote(info.audioError || !c.file.isFile() ? "audio_error" : "audio_ok"))) + "]");
        }
        return "var dataSet=[\n" + String.join(",\n", rows) + "\n]";
    }

    static String quote(Object value) {
        return "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(value))) + "\"";
    }

    void printSentryEvent(HttpExchange exchange, byte[] body) throws IOException {
        InputStream in = new java.io.ByteArrayInputStream(body);
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        } else if (body.length > 0 && body[0] != '{') {
            in = new InflaterInputStream(new java.io.ByteArrayInputStream(java.util.Base64.getMimeDecoder().decode(body)));
        }
        Map<?, ?> event = json.readValue(in, Map.class);
        System.out.println("SENTRY EVENT [" + event.get("level") + "] " + event.get("message")
                + " logger=" + event.get("logger") + " tags=" + event.get("tags"));
    }

    static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8).replaceAll("^\"|\"$", "");
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : null);
            }
        }
        return query;
    }
}
