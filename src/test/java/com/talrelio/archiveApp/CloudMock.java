/*
 * Answers the cloud's REST calls on the context's RestTemplate through a MockRestServiceServer and
 * records every request it answers. Expectations are unordered, so each request is tried against
 * them in turn and only an answer for its own call fits. loggedIn sets up a full set of answers,
 * the JSON helpers build bodies shaped like the bean classes with directories under the given
 * storage path, and requests, count, body and param let tests inspect what the application sent.
 */
package com.talrelio.archiveApp;

import static org.springframework.test.web.client.ExpectedCount.manyTimes;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.http.MediaType;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.ResponseCreator;
import org.springframework.web.client.RestTemplate;

/**
 * The recorder cloud as the tests answer it, on the context's RestTemplate. Answers are matched by
 * the call's last path segment; an answer given once is used before one given many times.
 */
public class CloudMock {

    /**
     * The volume that loggedIn's volume page lists and that every call built by call belongs to.
     */
    public static final long VOLUME_ID = 7;

    final MockRestServiceServer server;
    /**
     * Synchronized because answers are recorded on whichever thread makes the REST call while
     * tests read the list from their own.
     */
    final List<MockClientHttpRequest> requests = Collections.synchronizedList(new ArrayList<>());
    public final String storage;

    public CloudMock(RestTemplate restTemplate, String storage) {
        // ignoreExpectOrder lets requests come in any order; without it each request would have to
        // match the next expectation in sequence.
        this.server = MockRestServiceServer.bindTo(restTemplate).ignoreExpectOrder(true).build();
        this.storage = storage;
    }

    public CloudMock answer(String call, ExpectedCount count, ResponseCreator creator) {
        server.expect(count, request -> {
            // Throwing here makes the server try the next expectation, so a request takes only an
            // answer for its own call; the leading slash keeps getSettings from matching a path
            // that merely ends in those letters. A request no expectation fits fails the
            // RestTemplate call.
            if (!request.getURI().getPath().endsWith("/" + call)) {
                throw new AssertionError(request.getURI() + " is not " + call);
            }
        }).andRespond(request -> {
            // Recorded only when an answer is produced, so count tells how many times a call was
            // answered.
            requests.add((MockClientHttpRequest) request);
            return creator.createResponse(request);
        });
        return this;
    }

    public CloudMock once(String call, String json) {
        // A null body answers with success and no content, for calls whose reply carries nothing.
        return answer(call, ExpectedCount.once(), json == null ? withSuccess() : withSuccess(json, MediaType.APPLICATION_JSON));
    }

    public CloudMock always(String call, String json) {
        return answer(call, manyTimes(), json == null ? withSuccess() : withSuccess(json, MediaType.APPLICATION_JSON));
    }

    /**
     * A logged-in archiver with nothing new to archive; the command queue is not handed out.
     */
    public CloudMock loggedIn() {
        return always("getArchiverConnectionUrl", "{\"connectUrl0\":\"https://cloud.test/rest\"}")
                .always("getSession", "session-1")
                .always("getRabbitConnection", null)
                .always("getArchiverNameAndDescription", "[\"Office archiver\",\"Front desk\"]")
                .always("getSettings", settings("DVD", "VOLUME_WONT_FIT_ON_DISK"))
                .always("putFreeSpace", null)
                .always("putArchivingEnabled", null)
                .always("getVolumesCount", "1")
                .always("getVolumesPage", "[" + volume(VOLUME_ID, false) + "]")
                .always("getNextFileInfo", null);
    }

    /**
     * Settings JSON with this mock's storage path, a timeout of 5, archiving on, and a custom size
     * of 2147483648, one more than Integer.MAX_VALUE, so only a long field holds it.
     */
    public String settings(String predefinedSize, String spaceWarning) {
        return "{\"storageDirectory\":\"" + storage + "\",\"sessionTimeoutMin\":5,\"archivingEnabled\":true,"
                + "\"spaceWarning\":\"" + spaceWarning + "\",\"volumePredefinedSize\":\"" + predefinedSize + "\","
                + "\"volumeCustomSize\":2147483648}";
    }

    /**
     * Volume JSON named vol- plus the id, placed under the storage path; closeDate is a number
     * only when closed is true and null otherwise.
     */
    public String volume(long id, boolean closed) {
        return "{\"volumeId\":" + id + ",\"volumeName\":\"vol-" + id + "\",\"volumeDirectory\":\"" + storage + "/vol-" + id
                + "\",\"firstCallDate\":1765000000000,\"lastCallDate\":1765003600000,\"creationDate\":1764990000000,"
                + "\"closeDate\":" + (closed ? "1765007200000" : "null") + ",\"closed\":" + closed
                + ",\"volumeNominalSize\":4700000000,\"currentVolumeSize\":1048576,\"lastError\":null}";
    }

    /**
     * Call JSON always in volume VOLUME_ID with the open volume nested; callDuration 65000 equals
     * callEndTime 1765000065000 minus callStartTime 1765000000000.
     */
    public String call(long id, String fileName, boolean audioError) {
        return "{\"callId\":" + id + ",\"volumeId\":" + VOLUME_ID + ",\"callFileName\":\"" + fileName
                + "\",\"callDirectoryName\":\"2025-12-06\",\"archiverVolumeInfo\":" + volume(VOLUME_ID, false)
                + ",\"callStartTime\":1765000000000,\"callEndTime\":1765000065000,\"callDuration\":65000,"
                + "\"channelName\":\"Line 1\",\"bPartyName\":\"Anna\",\"bPartyNumber\":\"+48111222333\","
                + "\"direction\":\"INCOMING\",\"audioError\":" + audioError + "}";
    }

    public List<MockClientHttpRequest> requests(String call) {
        // Streaming a synchronized list needs the lock held by hand, because the list's own
        // methods lock only for single calls.
        synchronized (requests) {
            return requests.stream().filter(r -> r.getURI().getPath().endsWith("/" + call)).collect(Collectors.toList());
        }
    }

    public int count(String call) {
        return requests(call).size();
    }

    public static String body(MockClientHttpRequest request) {
        return request.getBodyAsString(StandardCharsets.UTF_8);
    }

    public static String param(MockClientHttpRequest request, String name) {
        // First value of the named query parameter, or null when the URI has none.
        return org.springframework.web.util.UriComponentsBuilder.fromUri(request.getURI()).build()
                .getQueryParams().getFirst(name);
    }
}
