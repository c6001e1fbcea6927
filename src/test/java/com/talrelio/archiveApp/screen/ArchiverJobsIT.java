package com.talrelio.archiveApp.screen;

import static com.talrelio.archiveApp.CloudMock.body;
import static com.talrelio.archiveApp.CloudMock.param;
import static com.talrelio.archiveApp.FxTestSupport.button;
import static com.talrelio.archiveApp.FxTestSupport.find;
import static com.talrelio.archiveApp.FxTestSupport.menuItem;
import static com.talrelio.archiveApp.FxTestSupport.onFx;
import static com.talrelio.archiveApp.FxTestSupport.waitUntil;
import static com.talrelio.archiveApp.FxTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.ExpectedCount.manyTimes;
import static org.springframework.test.web.client.ExpectedCount.once;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withUnauthorizedRequest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.talrelio.archiveApp.ArchiverClientContext;
import com.talrelio.archiveApp.CloudMock;
import com.talrelio.archiveApp.FxTestSupport;
import com.talrelio.xrecorder.beans.ArchiverDeviceSettings.VolumePredefinedSize;
import com.talrelio.xrecorder.beans.ArchiverVolumeInfo;
import com.talrelio.xrecorder.support.DiskSpaceSizeFormatter;

import java.awt.Desktop;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.web.client.RestTemplate;

/**
 * Jobs that talk to the cloud, through the context as Main builds it and the main screen, with the
 * cloud answered by CloudMock. Runs against the packaged jar (the index page is copied out of it).
 */
class ArchiverJobsIT {

    static final byte[] AUDIO = "RIFF recorded call".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    Path storage;

    Preferences prefs;
    ClassPathXmlApplicationContext context;
    CloudMock cloud;
    Stage stage;

    @BeforeEach
    void setUp() throws Exception {
        prefs = FxTestSupport.freshPreferences();
        prefs.put("country", "PL");
        prefs.put("token", "token-1");
        context = onFx(() -> new ClassPathXmlApplicationContext("applicationContext.xml"));
        cloud = new CloudMock(context.getBean(RestTemplate.class), storage.toString());
    }

    @AfterEach
    void tearDown() {
        FxTestSupport.hideWindows();
        context.close();
    }

    void showMain() {
        stage = onFx(() -> {
            Stage primaryStage = new Stage();
            ScreensController screens = context.getBean(ScreensController.class);
            screens.init(primaryStage);
            screens.loadScreen("/fxml/MainScene.fxml");
            return primaryStage;
        });
    }

    <T extends Node> T node(String id) {
        return find(stage, "#" + id);
    }

    void waitForReplication() throws InterruptedException {
        waitUntil("all recordings are archived",
                () -> "All recordings archived".equals(((Label) node("statusLabel")).getText()));
        // replicate() clears its running flag right after this status
        Thread.sleep(300);
    }

    TableView<?> table() {
        return (TableView<?>) ((Pagination) node("pagination")).lookup(".table-view");
    }

    /** The button shown in the first row of the table's column at that index. */
    Button cellButton(int column) {
        return onFx(() -> table().lookupAll(".table-cell").stream().map(node -> (TableCell<?, ?>) node)
                .filter(cell -> cell.getTableColumn() == table().getColumns().get(column) && cell.getIndex() == 0)
                .map(cell -> (Button) cell.getGraphic()).filter(b -> b != null).findFirst().orElseThrow());
    }

    String row(String file, String audio) {
        return "[\"Line 1\",\"" + new Date(1765000000000L) + "\",\"" + new Date(1765000065000L)
                + "\",\"Anna\",\"+48111222333\",\"00:01:05\",\"INCOMING\",\"2025-12-06/" + file + "\",\"" + audio + "\"]";
    }

    Path volume() {
        return storage.resolve("vol-" + CloudMock.VOLUME_ID);
    }

    @Test
    void loginShowsTheCodeRefreshGetsANewOneAndTheConfirmedTokenBringsBackTheMainScreen() throws Exception {
        prefs.remove("token");
        cloud.once("getCode", "123456").once("getCode", "654321")
                .once("getToken", null).always("getToken", "token-2").loggedIn();
        showMain();
        waitUntil("the code shows", () -> node("codeLabel") != null && "123456".equals(((Label) node("codeLabel")).getText()));
        assertEquals("test-app", param(cloud.requests("getCode").get(0), "appId"));
        onFx(() -> button(stage, "Refresh").fire());
        waitUntil("the new code shows", () -> "654321".equals(((Label) node("codeLabel")).getText()));

        // the token is asked for again 10 s later
        waitUntil("the main screen is back", () -> node("rootVBox") != null);
        assertEquals("token-2", prefs.get("token", null));
        waitForReplication();
    }

    @Test
    void logoutDropsTheTokenAndShowsTheLoginScreen() throws Exception {
        cloud.always("logoutRequest", "true").always("getCode", "111111").always("getToken", null).loggedIn();
        showMain();
        waitForReplication();
        onFx(() -> menuItem(stage, "Logout").fire());
        waitUntil("the login screen shows", () -> node("codeLabel") != null);
        assertNull(prefs.get("token", null));
        assertEquals("session-1", param(cloud.requests("logoutRequest").get(0), "session"));
    }

    @Test
    void replicationSavesEachCallInItsVolumeConfirmsItsMd5AndAppendsItsRowToTheIndex() throws Exception {
        cloud.once("getNextFileInfo", cloud.call(1, "anna.wav", false))
                .once("getNextFileInfo", cloud.call(2, "bob.wav", false).replace("Anna", "O\\\"Brien"))
                .answer("getFileStream", manyTimes(), withSuccess(AUDIO, MediaType.APPLICATION_OCTET_STREAM))
                .always("putFileStreamConfirm", null).loggedIn();
        showMain();
        waitForReplication();

        assertArrayEquals(AUDIO, Files.readAllBytes(volume().resolve("2025-12-06/anna.wav")));
        assertArrayEquals(AUDIO, Files.readAllBytes(volume().resolve("2025-12-06/bob.wav")));
        List<MockClientHttpRequest> confirms = cloud.requests("putFileStreamConfirm");
        assertEquals("1", param(confirms.get(0), "callId"));
        assertEquals(DigestUtils.md5Hex(AUDIO), param(confirms.get(0), "md5"));
        assertEquals("2", param(confirms.get(1), "callId"));

        String data = Files.readString(volume().resolve("data.json"));
        assertEquals("var dataSet=[\n" + row("anna.wav", "audio_ok") + ",\n"
                + row("bob.wav", "audio_ok").replace("Anna", "O\\\"Brien") + "\n]", data);
        // the rows stay a valid literal for index.html, a quote in a name too
        assertEquals("O\"Brien", new ObjectMapper().readTree(data.substring("var dataSet=".length())).get(1).get(3).asText());
        assertTrue(Files.readString(volume().resolve("index.html")).contains("data.json"));
    }

    @Test
    void mainScreenShowsTheArchiverItsSettingsAndTheDiskWarning() throws Exception {
        cloud.loggedIn();
        showMain();
        waitForReplication();
        onFx(() -> {
            assertEquals("Office archiver", ((Label) node("archiverNameLabel")).getText());
            assertEquals("Front desk", ((Label) node("descriptionLabel")).getText());
            assertTrue(node("descriptionTitleLabel").isVisible());
            assertEquals("DVD", ((Label) node("volumeSizeLabel")).getText());
            assertEquals(storage.toFile().getAbsolutePath(), ((Label) node("storageDirectoryLabel")).getText());
            assertEquals("A volume will not fit on the disk", ((Label) node("diskWarningLabel")).getText());
            CheckBox enabled = node("archiverEnabledCheckBox");
            assertTrue(enabled.isSelected());
            assertFalse(enabled.isDisable());
            assertFalse(node("networkProgressIndicator").isVisible());
        });
    }

    @Test
    void archivingCheckBoxSwitchesArchivingOnTheCloud() throws Exception {
        cloud.loggedIn();
        showMain();
        waitForReplication();
        int before = cloud.count("putArchivingEnabled");
        onFx(() -> ((CheckBox) node("archiverEnabledCheckBox")).fire());
        List<MockClientHttpRequest> puts = cloud.requests("putArchivingEnabled");
        assertEquals(before + 1, puts.size());
        assertEquals("false", body(puts.get(before)));
    }

    @Test
    void newStorageFolderIsSentToTheCloud() throws Exception {
        cloud.always("putStorageDirectoryChange", null).loggedIn();
        showMain();
        waitForReplication();
        context.getBean(ArchiverClientContext.class).netPutStorageDirectoryChange("/data/archive");
        MockClientHttpRequest put = cloud.requests("putStorageDirectoryChange").get(0);
        assertEquals("/data/archive", body(put));
        assertEquals("session-1", param(put, "session"));
    }

    @Test
    void volumeSizeDialogSwitchesToAndFromCustomRefusesABadNumberAndSendsTheCustomSize() throws Exception {
        cloud.always("putStorageSizeChange", null).loggedIn();
        showMain();
        waitForReplication();
        onFx(() -> context.getBean(ScreensController.class).loadDialog("/fxml/VolumeSize.fxml", "ChangeSize"));
        Stage dialog = onFx(() -> window("ChangeSize"));
        RadioButton preselected = find(dialog, "#preselectedRadioButton");
        RadioButton custom = find(dialog, "#customRadioButton");
        ChoiceBox<Object> sizes = find(dialog, "#preselectedChoiceBox");
        ChoiceBox<Object> units = find(dialog, "#customChoiceBox");
        TextField number = find(dialog, "#customTextField");
        Button ok = onFx(() -> button(dialog, "OK"));

        assertTrue(preselected.isSelected());
        assertEquals(VolumePredefinedSize.DVD, sizes.getValue());
        assertTrue(number.isDisable());
        assertEquals("2", number.getText());
        assertEquals(DiskSpaceSizeFormatter.UNIT.GB, units.getValue());

        onFx(() -> sizes.getSelectionModel().select(VolumePredefinedSize.CUSTOM));
        assertTrue(custom.isSelected());
        assertFalse(number.isDisable());
        assertTrue(sizes.isDisable());

        onFx(() -> number.setText("1.5 GB"));
        onFx(ok::fire);
        assertTrue(dialog.isShowing());
        assertEquals(0, cloud.count("putStorageSizeChange"));

        onFx(() -> preselected.setSelected(true));
        assertEquals("2", number.getText());
        assertEquals(VolumePredefinedSize.DVD, sizes.getValue());
        assertTrue(number.isDisable());

        onFx(() -> custom.setSelected(true));
        onFx(() -> number.setText("1,5"));
        onFx(ok::fire);
        assertFalse(dialog.isShowing());
        assertEquals("{\"volumePredefinedSize\":\"CUSTOM\",\"customSize\":1610612736}",
                body(cloud.requests("putStorageSizeChange").get(0)));

        // a dialog cancelled with a bad number does not hold up the next one
        for (String text : new String[] {"abc", "3"}) {
            onFx(() -> context.getBean(ScreensController.class).loadDialog("/fxml/VolumeSize.fxml", "ChangeSize"));
            Stage next = onFx(() -> window("ChangeSize"));
            onFx(() -> ((RadioButton) find(next, "#customRadioButton")).setSelected(true));
            onFx(() -> ((TextField) find(next, "#customTextField")).setText(text));
            onFx(() -> button(next, text.equals("3") ? "OK" : "Cancel").fire());
            assertFalse(next.isShowing());
        }
        assertEquals(2, cloud.count("putStorageSizeChange"));
    }

    @Test
    void volumesTableShowsFifteenAPageAndLoadsThePageChosen() throws Exception {
        List<String> volumes = new ArrayList<>(Collections.nCopies(15, cloud.volume(CloudMock.VOLUME_ID, true)));
        cloud.always("getVolumesCount", "31").always("getVolumesPage", volumes.toString()).loggedIn();
        showMain();
        waitForReplication();
        Pagination pagination = node("pagination");
        assertEquals(3, pagination.getPageCount());
        assertEquals(15, onFx(() -> table().getItems().size()));
        MockClientHttpRequest first = cloud.requests("getVolumesPage").get(0);
        assertEquals("0", param(first, "page"));
        assertEquals("15", param(first, "size"));

        onFx(() -> pagination.setCurrentPageIndex(2));
        assertTrue(cloud.requests("getVolumesPage").stream().anyMatch(r -> "2".equals(param(r, "page"))));
    }

    @Test
    void unlockButtonClosesAnOpenVolume() throws Exception {
        cloud.always("putCloseVolume", null).loggedIn();
        showMain();
        waitForReplication();
        Button close = cellButton(6);
        onFx(close::fire);
        waitUntil("the volume is closed on the cloud", () -> cloud.count("putCloseVolume") == 1);
        assertEquals(String.valueOf(CloudMock.VOLUME_ID), param(cloud.requests("putCloseVolume").get(0), "volumeId"));
        assertTrue(close.isDisable());
    }

    @Test
    void folderAndPlayButtonsCarryTheVolumeOnceItsFolderAndIndexExist() throws Exception {
        Files.createDirectories(volume());
        Files.writeString(volume().resolve("index.html"), "<html></html>");
        cloud.always("getVolumesPage", "[" + cloud.volume(CloudMock.VOLUME_ID, false) + "," + cloud.volume(8, false) + "]")
                .loggedIn();
        showMain();
        waitForReplication();
        Button play = cellButton(0);
        Button folder = cellButton(1);
        assertEquals(storage + "/vol-7", ((ArchiverVolumeInfo) play.getUserData()).getVolumeDirectory());
        assertEquals(storage + "/vol-7", ((ArchiverVolumeInfo) folder.getUserData()).getVolumeDirectory());
        assertFalse(play.isDisable());
        // the cell reused for the next row, as scrolling does, plays that row's volume, with no index yet
        TableCell<?, ?> playCell = (TableCell<?, ?>) play.getParent();
        onFx(() -> playCell.updateIndex(1));
        assertEquals(storage + "/vol-8", ((ArchiverVolumeInfo) ((Button) playCell.getGraphic()).getUserData()).getVolumeDirectory());
        assertTrue(playCell.getGraphic().isDisable());
        assertEquals(!Desktop.isDesktopSupported(), folder.isDisable());
        // the folder goes to the desktop off the FX thread, which goes on answering
        Platform.runLater(folder::fire);
        CountDownLatch answered = new CountDownLatch(1);
        Platform.runLater(answered::countDown);
        assertTrue(answered.await(5, TimeUnit.SECONDS), "the window answers after the folder button");
    }

    @Test
    void refreshCallIndexWritesTheVolumesIndexAnewFromTheCloud() throws Exception {
        String index = "var dataSet=[\n" + row("anna.wav", "audio_ok") + "\n]";
        Files.createDirectories(volume());
        Files.writeString(volume().resolve("data.json"), "var dataSet=[\n]");
        cloud.answer("getCallIndexStream", once(), withSuccess(index.getBytes(StandardCharsets.UTF_8), MediaType.APPLICATION_OCTET_STREAM))
                .loggedIn();
        showMain();
        waitForReplication();
        TableRow<?> row = onFx(() -> table().lookupAll(".table-row-cell").stream().map(node -> (TableRow<?>) node)
                .filter(r -> !r.isEmpty()).findFirst().orElseThrow());
        onFx(() -> row.getContextMenu().getItems().get(0).fire());
        waitUntil("the index is written", () -> new File(volume().toFile(), "index.html").exists());
        assertEquals(index, Files.readString(volume().resolve("data.json")));
    }

    @Test
    void refreshButtonReloadsThePageAndReplicatesWithSettings() throws Exception {
        cloud.loggedIn();
        showMain();
        waitForReplication();
        int pages = cloud.count("getVolumesPage");
        int names = cloud.count("getArchiverNameAndDescription");
        onFx(() -> ((Button) node("refreshButton")).fire());
        assertEquals(pages + 1, cloud.count("getVolumesPage"));
        waitUntil("the name is asked for again", () -> cloud.count("getArchiverNameAndDescription") > names);
    }

    @Test
    void anExpiredSessionIsRenewedAndReplicationGoesOn() throws Exception {
        cloud.answer("getNextFileInfo", once(), withUnauthorizedRequest()).loggedIn();
        showMain();
        waitForReplication();
        assertEquals(2, cloud.count("getNextFileInfo"));
        assertTrue(cloud.count("getSession") >= 2);
    }

    @Test
    void archivingDisabledByTheCloudStopsReplication() throws Exception {
        cloud.answer("getNextFileInfo", manyTimes(), withStatus(HttpStatus.METHOD_NOT_ALLOWED)).loggedIn();
        showMain();
        waitUntil("the status tells archiving is off",
                () -> "Archiving is disabled".equals(((Label) node("statusLabel")).getText()));
        Thread.sleep(300);
        assertEquals(1, cloud.count("getNextFileInfo"));
    }

    @Test
    void aCallWhoseAudioIsMissingOnTheCloudIsConfirmedWithoutMd5AndIndexedAsAnAudioError() throws Exception {
        cloud.once("getNextFileInfo", cloud.call(1, "anna.wav", false))
                .answer("getFileStream", once(), withStatus(HttpStatus.CONFLICT))
                .always("putFileStreamConfirm", null).loggedIn();
        showMain();
        waitForReplication();
        assertNull(param(cloud.requests("putFileStreamConfirm").get(0), "md5"));
        assertEquals("var dataSet=[\n" + row("anna.wav", "audio_error") + "\n]", Files.readString(volume().resolve("data.json")));
        assertFalse(Files.exists(volume().resolve("2025-12-06/anna.wav")));
    }

    @Test
    void aFailedConfirmOfACallWithoutAudioStopsReplicationWhichRunsAgainWhenAsked() throws Exception {
        cloud.once("getNextFileInfo", cloud.call(1, "anna.wav", false))
                .answer("getFileStream", once(), withStatus(HttpStatus.CONFLICT))
                .answer("putFileStreamConfirm", once(), withStatus(HttpStatus.INTERNAL_SERVER_ERROR)).loggedIn();
        showMain();
        waitUntil("the confirm failed", () -> cloud.count("putFileStreamConfirm") == 1);
        Thread.sleep(300);
        int asked = cloud.count("getNextFileInfo");
        context.getBean(ArchiverClientContext.class).replicate(false);
        waitUntil("replication runs again", () -> cloud.count("getNextFileInfo") > asked);
    }

    @Test
    void aCallMarkedAudioErrorIsNotDownloadedButConfirmedAndIndexed() throws Exception {
        cloud.once("getNextFileInfo", cloud.call(1, "anna.wav", true))
                .always("putFileStreamConfirm", null).loggedIn();
        showMain();
        waitForReplication();
        assertEquals(0, cloud.count("getFileStream"));
        assertNull(param(cloud.requests("putFileStreamConfirm").get(0), "md5"));
        assertEquals("var dataSet=[\n" + row("anna.wav", "audio_error") + "\n]", Files.readString(volume().resolve("data.json")));
    }

    @Test
    void aTokenGoneOnTheCloudLogsOut() throws Exception {
        cloud.answer("getNextFileInfo", once(), withStatus(HttpStatus.GONE))
                .always("getCode", "111111").always("getToken", null).loggedIn();
        showMain();
        waitUntil("the login screen shows", () -> node("codeLabel") != null);
        assertNull(prefs.get("token", null));
    }

    @Test
    void aCallThatCannotBeSavedIsReportedToTheCloud() throws Exception {
        Files.writeString(volume(), "a file where the volume folder belongs");
        cloud.once("getNextFileInfo", cloud.call(1, "anna.wav", false))
                .answer("getFileStream", once(), withSuccess(AUDIO, MediaType.APPLICATION_OCTET_STREAM))
                .always("putFileStreamError", null).loggedIn();
        showMain();
        waitForReplication();
        MockClientHttpRequest error = cloud.requests("putFileStreamError").get(0);
        assertEquals("1", param(error, "callId"));
        assertTrue(body(error).startsWith("Cannot save file :anna.wav Error:"), body(error));
    }

    @Test
    void errorMessagesMapHttpCodesAndKeysToTexts() {
        MainSceneController main = context.getBean(MainSceneController.class);
        assertEquals("Not authorized", main.getErrorMessage("401 Unauthorized, 500"));
        assertEquals("Forbidden", main.getErrorMessage("403 Forbidden"));
        assertEquals("The recording has no audio file", main.getErrorMessage("409 Conflict"));
        assertEquals("Not logged in", main.getErrorMessage("410 Gone"));
        assertEquals("Expectation failed", main.getErrorMessage("417 Expectation Failed"));
        assertEquals("Archiving is disabled", main.getErrorMessage("405 Method Not Allowed"));
        assertEquals("Cloud server error", main.getErrorMessage("500 Internal Server Error"));
        assertEquals("Cannot connect to the cloud", main.getErrorMessage("org.springframework.web.client.ResourceAccessException: I/O error"));
        assertEquals("Network error", main.getErrorMessage("archiver.client.context_network_error"));
        assertEquals("No rabbit data", main.getErrorMessage("No rabbit data"));
    }

    @Test
    void commandsPushedOnTheQueueReachTheArchiver() throws Exception {
        String queue = "archiver.test-" + UUID.randomUUID();
        ConnectionFactory broker = new ConnectionFactory();
        broker.setHost("localhost");
        try (Connection connection = broker.newConnection(); Channel channel = connection.createChannel()) {
            channel.queueDeclare(queue, false, false, true, null);
            cloud.always("getRabbitConnection", "{\"host\":\"localhost\",\"username\":\"guest\",\"password\":\"guest\","
                    + "\"virtualHost\":\"/\",\"queueName\":\"" + queue + "\"}").loggedIn();
            showMain();
            waitForReplication();
            waitUntil("the archiver listens on its queue", () -> {
                try {
                    return channel.consumerCount(queue) == 1;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            push(channel, queue, "refresh", () -> cloud.count("getVolumesPage"));
            push(channel, queue, "settings", () -> cloud.count("getSettings"));
            push(channel, queue, "replicate", () -> cloud.count("getNextFileInfo"));
            push(channel, queue, "logout", () -> cloud.count("getArchiverNameAndDescription"));
            push(channel, queue, "closeVolume", () -> cloud.count("getVolumesPage"));
            // a refresh right after another one reloads the table again
            push(channel, queue, "refresh", () -> cloud.count("getVolumesPage"));
        }
    }

    void push(Channel channel, String queue, String command, IntSupplier effect) throws Exception {
        int before = effect.getAsInt();
        channel.basicPublish("", queue, null, command.getBytes(StandardCharsets.UTF_8));
        waitUntil(command + " takes effect", () -> effect.getAsInt() > before);
        Thread.sleep(300);
    }

    @Test
    void checkConnectionReplicatesNeitherWithoutATokenNorWithinAnHourOfTheLastSession() {
        cloud.loggedIn();
        ArchiverClientContext archiver = context.getBean(ArchiverClientContext.class);
        archiver.removeUiUpdateListener(context.getBean(MainSceneController.class));
        prefs.remove("token");
        archiver.checkConnection();
        assertEquals(0, cloud.count("getArchiverConnectionUrl") + cloud.count("getSession"));

        prefs.put("token", "token-1");
        archiver.checkConnection();
        assertEquals(1, cloud.count("getNextFileInfo"));
        archiver.checkConnection();
        assertEquals(1, cloud.count("getNextFileInfo"));
    }

    @Test
    void errorReportsGoToSentryOnceTheHubHandsOutADsn() throws Exception {
        Logger root = Logger.getRootLogger();
        ArchiverClientContext.setSentry();
        assertNull(root.getAppender("sentry"));

        cloud.always("getArchiverConnectionUrl",
                "{\"connectUrl0\":\"https://cloud.test/rest\",\"sentry_dsn\":\"https://public:secret@localhost:9/1\"}");
        context.getBean(ArchiverClientContext.class).getConnectUrl();
        try {
            assertEquals("https://public:secret@localhost:9/1", prefs.get("sentry_dsn", null));
            assertNotNull(root.getAppender("sentry"));
        } finally {
            root.removeAppender("sentry");
        }
    }
}
