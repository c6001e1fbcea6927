/*
 * Runs the main archiver window: it sets up the controls, listens to ArchiverClientContext, and
 * shows its state in labels, buttons, menus and a paged table of volumes. The context calls
 * update() and error(). update() moves the work to the FX thread, and update_internal() then
 * switches on the Reason to change screens, fill in the settings, show progress or reload the
 * table. The first settings update after a login calls paginationStart(), which counts the volumes
 * and installs a page factory. That factory builds a fresh TableView per page through
 * createTableView(). The flag tableInitialized and the fields for the last page built (currentOVL,
 * currentTableView) are shared by these paths, so NO_TOKEN and a failed count must reset them for
 * the next login to rebuild the pager.
 */
package com.talrelio.archiveApp.screen;

import com.talrelio.archiveApp.ArchiverClientContext;
import com.talrelio.archiveApp.FxMessageSource;
import com.talrelio.archiveApp.ObservableVolumeList;
import com.talrelio.xrecorder.beans.ArchiverDeviceSettings;
import com.talrelio.xrecorder.beans.ArchiverVolumeInfo;
import com.talrelio.xrecorder.support.DiskSpaceSizeFormatter;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.util.Callback;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.GlyphFontRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

/**
 * Spring-managed controller. Its listener registration depends on the bean lifecycle callbacks
 * below, so it must be obtained from the Spring context rather than constructed directly.
 */
@Component

public class MainSceneController extends BaseScreenController implements Initializable, ArchiverClientContext.UiUpdateListener {

    private static final Logger logger = Logger.getLogger(MainSceneController.class);

    /**
     * Number of volumes per table page; paginationStart() uses it to compute the page count and
     * every loadPage call uses it as the page length.
     */
    private static final int PAGE_SIZE = 15;

    @FXML
    public Label descriptionLabel;

    @FXML
    public VBox rootVBox;

    @FXML
    public Button changeStorageDirectoryButton;

    @FXML
    public Label volumeSizeLabel;

    @FXML
    public Label storageDirectoryLabel;

    @FXML
    public Label archiverNameLabel;

    @FXML
    public Button changeStorageSizeButton;

    @FXML
    public Button refreshButton;

    @FXML
    public Label descriptionTitleLabel;

    @FXML
    public ProgressIndicator networkProgressIndicator;

    @FXML
    public Label statusLabel;

    @FXML
    public CheckBox archiverEnabledCheckBox;

    @FXML
    public Label diskWarningLabel;

    public Pagination pagination;

    @FXML
    public Menu specialMenu;

    @FXML
    public  RadioMenuItem specialMenuItem_release;

    @FXML
    public  RadioMenuItem specialMenuItem_snapshot;

    @FXML
    public  RadioMenuItem specialMenuItem_test;

    @FXML
    public MenuItem loginMenuItem;

    @FXML
    public MenuItem logoutMenuItem;

    @Autowired
    ScreensController screensController;

    @Autowired
    AboutSceneController aboutSceneController;

    @Autowired
    ArchiverClientContext archiverClientContext;

    @Autowired
    CountrySelectorController countrySelectorController;

    @Autowired
    FxMessageSource messageSource;

    @Autowired
    ApplicationContext applicationContext;

    /**
     * The volume list behind the most recently built page; refreshPage() reloads it in place.
     */
    ObservableVolumeList currentOVL;

    /**
     * The table of the most recently built page; NO_TOKEN empties it and REFRESH_TABLE repaints
     * it.
     */
    TableView currentTableView;

    /**
     * True once the pager has been built for the current login; it is cleared by NO_TOKEN and by a
     * failed volume count.
     */
    boolean tableInitialized = false;

    /**
     * Last Reason handled by update_internal(), used to drop a repeated NO_COUNTRY or NO_TOKEN
     * screen switch.
     */
    private ArchiverClientContext.UiUpdateListener.Reason state;

    private boolean specialSettings;

    public MainSceneController() {
        logger.info("MainSceneController constructor");
    }

    /**
     * Runs after Spring has injected archiverClientContext, so the controller receives update()
     * and error() callbacks from then on.
     */
    @PostConstruct
    private void postConstruct(){
        archiverClientContext.addUiUpdateListener(this);
    }

    /**
     * Unregisters when the bean is destroyed, so the context stops calling into a controller whose
     * window is gone.
     */
    @PreDestroy
    private void preDestroy() {
        archiverClientContext.removeUiUpdateListener(this);
    }


    public void initialize(URL location, ResourceBundle resources) {

        GlyphFont fontAwesome = GlyphFontRegistry.font("FontAwesome");

        // The window first takes the root's preferred size from the layout; the bindings below
        // then make the root follow the scene as the user resizes.
        screensController.getStage().setHeight(rootVBox.getPrefHeight());
        screensController.getStage().setWidth(rootVBox.getPrefWidth());

        rootVBox.prefHeightProperty().bind(screensController.getStage().getScene().heightProperty());
        rootVBox.prefWidthProperty().bind(screensController.getStage().getScene().widthProperty());

        volumeSizeLabel.setText("");
        storageDirectoryLabel.setText("");
        archiverNameLabel.setText("");
        descriptionLabel.setText("");
        descriptionTitleLabel.setVisible(false);

        // Applies translated texts to the controls under the root, before the dynamic texts
        // further down are set.
        messageSource.i18NRecursive(rootVBox);

        networkProgressIndicator.setVisible(false);
        statusLabel.setText("");

        diskWarningLabel.setText("");

        changeStorageDirectoryButton.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT));
        changeStorageSizeButton.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT));
        // The editing controls stay disabled until an ARCHIVER_DEVICE_SETTINGS update has filled
        // in real values and enabled them.
        changeStorageDirectoryButton.setDisable(true);
        changeStorageSizeButton.setDisable(true);
        archiverEnabledCheckBox.setDisable(true);

        refreshButton.setGraphic(fontAwesome.create(FontAwesome.Glyph.REFRESH).size(28.00).color(Color.DARKGREEN));

        // Every change of the check box is sent to the server, including changes made in code.
        // JavaFX fires this listener only when the value actually differs, so setting the value
        // from settings sends a request only when it changes the box.
        archiverEnabledCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            try {
                archiverClientContext.netPutArchivingEnabled(newValue);
            } catch (ArchiverClientContext.ArchiverClientException e) {
                Platform.runLater(() -> {
                    screensController.notifyError(messageSource.getText("notify.error"), getErrorMessage(e.getMessage()));
                });
            }
        });

        // Starts a full sync once the window is first shown; the resulting updates then fill the
        // labels and the table.
        screensController.getStage().getScene().getWindow().setOnShown(event ->
            archiverClientContext.replicate(true)
        );

        // Placeholder of one page until paginationStart() sets the real count.
        pagination.setPageCount(1);

        // dev menu
        ToggleGroup toggleGroup = new ToggleGroup();
        // Putting the three target-system items in one group makes them mutually exclusive.
        specialMenuItem_release.setToggleGroup(toggleGroup);
        specialMenuItem_snapshot.setToggleGroup(toggleGroup);
        specialMenuItem_test.setToggleGroup(toggleGroup);
        // The selection is made before the listener below is attached, so showing the current
        // target does not call setTargetSystem.
        switch (archiverClientContext.getTargetSystem()) {
            case RELEASE:
                specialMenuItem_release.setSelected(true);
                break;
            case SNAPSHOT:
                specialMenuItem_snapshot.setSelected(true);
                break;
            case TEST:
                 specialMenuItem_test.setSelected(true);
                break;
        }
        // Only selections made after initialization reach the context; a failed switch is logged,
        // and the radio item stays on the new choice.
        toggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            try {
                if(newValue ==specialMenuItem_release) {
                    archiverClientContext.setTargetSystem( ArchiverClientContext.TargetSystem.RELEASE);
                } else if (newValue ==specialMenuItem_snapshot)
                    archiverClientContext.setTargetSystem( ArchiverClientContext.TargetSystem.SNAPSHOT);
                else if (newValue ==specialMenuItem_test)
                    archiverClientContext.setTargetSystem( ArchiverClientContext.TargetSystem.TEST);
            } catch (ArchiverClientContext.ArchiverClientException e) {
                logger.error(e.getMessage(), e);
            }
        });
        // Sets the login, logout and special-menu visibility for the token state at start-up.
        showSpecialMenu();
    }

    /**
     * Platform.exit closes the FX toolkit. System.exit(0) then ends the JVM even if other
     * non-daemon threads are still running.
     */
    public void onQuit(ActionEvent actionEvent) {
        Platform.exit();
        System.exit(0);
    }

    /**
     * Opens the About layout as a dialog through the screens controller.
     */
    public void onAbout(ActionEvent actionEvent) {
        screensController.loadDialog("/fxml/About.fxml", "About");
    }

    public void OnOpenVolumeInExplorer(ActionEvent actionEvent) {
    }

    /**
     * After logout the token is gone, so the menu refresh shows Login and re-enables the
     * target-system items.
     */
    public void OnLogout(ActionEvent actionEvent) {
         archiverClientContext.logout();
         showSpecialMenu();
    }

    /**
     * Entry point for the context's notifications, which may arrive on any thread.
     */
    @Override
    public void update(ArchiverClientContext.UiUpdateListener.Reason reason, String message) {
        // On the FX thread the update is applied at once; otherwise it is queued with runLater,
        // and queued updates run in the order they were posted.
        if(Platform.isFxApplicationThread())
            update_internal(reason, message);
        else
            Platform.runLater(() -> {
                update_internal(reason, message);
            });
    }

    /**
     * Applies one notification to the UI; it must run on the FX thread because it touches controls
     * directly.
     */
    public void update_internal(ArchiverClientContext.UiUpdateListener.Reason reason, String message) {
        logger.trace("update_internal reason:"+ reason +"  message"+message);
        // A screen switch that repeats the one before is dropped, so the same screen is not loaded
        // twice in a row; every other update is applied each time it comes.
        if(state == reason && (reason == Reason.NO_COUNTRY || reason == Reason.NO_TOKEN))
            return;
        // The reason is recorded for every update, so a NO_TOKEN after any other reason, even a
        // progress one, loads the login screen again.
        state = reason;
        switch (reason) {
            case NO_COUNTRY:
                screensController.loadScreen("/fxml/CountrySelector.fxml");
                break;
            case NO_TOKEN:
                // Clearing the flag makes the next settings update after a new login rebuild the
                // pager and its page count.
                tableInitialized = false;
                // The old page is emptied so no volumes stay in the table while the login screen
                // is loaded.
                if(currentTableView != null )
                    currentTableView.setItems(new ObservableVolumeList());
                screensController.loadScreen("/fxml/LoginWithCode.fxml");
                break;
            case NAME:
                    // The description title is shown only when the description is non-null and
                    // non-empty; otherwise both are hidden or blanked.
                    archiverNameLabel.setText(archiverClientContext.getArchiverName());
                    if (archiverClientContext.getArchiverDescription() != null && !archiverClientContext.getArchiverDescription().isEmpty()) {
                        descriptionTitleLabel.setVisible(true);
                        descriptionLabel.setText(archiverClientContext.getArchiverDescription());
                    } else {
                        descriptionTitleLabel.setVisible(false);
                        descriptionLabel.setText("");
                    }
                break;
            case ARCHIVER_DEVICE_SETTINGS:
                    ArchiverDeviceSettings archiverDeviceSettings = archiverClientContext.getArchiverDeviceSettings();
                    // A null predefined size is treated like CUSTOM, so the custom byte size is
                    // formatted instead; a predefined size is shown by its enum constant name.
                    if(archiverDeviceSettings.getVolumePredefinedSize() != null && archiverDeviceSettings.getVolumePredefinedSize() != ArchiverDeviceSettings.VolumePredefinedSize.CUSTOM) {
                        volumeSizeLabel.setText(archiverDeviceSettings.getVolumePredefinedSize().name());
                    }
                    else
                        volumeSizeLabel.setText( DiskSpaceSizeFormatter.formatSize( archiverDeviceSettings.getVolumeCustomSize()));
                    // makePath turns the stored directory into a path, and File resolves it to an
                    // absolute path for display.
                    storageDirectoryLabel.setText(new File(ArchiverClientContext.makePath(archiverDeviceSettings.getStorageDirectory())).getAbsolutePath());

                    // Settings are now known, so the controls disabled in initialize() become
                    // usable.
                    changeStorageDirectoryButton.setDisable(false);
                    changeStorageSizeButton.setDisable(false);
                    archiverEnabledCheckBox.setDisable(false);

                    // This may fire the check-box listener, which sends the value back to the
                    // server when it differs from the box's current state.
                    archiverEnabledCheckBox.selectedProperty().set(archiverDeviceSettings.isArchivingEnabled());

                    // The pager is built once per login. NO_TOKEN and a failed count clear the flag,
                    // so the next settings update rebuilds the page count.
                    if(!tableInitialized) {
                        tableInitialized = true;
                        paginationStart();
                    }

                    // Each warning level sets visibility, text and colour: hidden and black for
                    // SPACE_OK, dark orange when the volume will not fit, red when archiving is
                    // off for lack of space.
                    switch (archiverDeviceSettings.getSpaceWarning()) {
                        case SPACE_OK :
                            diskWarningLabel.setVisible(false);
                            diskWarningLabel.setText("");
                            diskWarningLabel.setStyle("-fx-text-fill: black;");
                            break;
                        case VOLUME_WONT_FIT_ON_DISK :
                            diskWarningLabel.setVisible(true);
                            diskWarningLabel.setText(messageSource.getText("mainScene.volumeWontFitOnDisk"));
                            diskWarningLabel.setStyle("-fx-text-fill: darkorange;");
                            break;
                        case NO_SPACE_ARCHIVING_DISABLED:
                            diskWarningLabel.setVisible(true);
                            diskWarningLabel.setText(messageSource.getText("mainScene.noSpaceArchivingDisabled"));
                            diskWarningLabel.setStyle("-fx-text-fill: red;");
                            break;
                    }
                break;
            // Repaints the visible rows without reloading data from the list.
            case REFRESH_TABLE:
                if(currentTableView != null)
                    currentTableView.refresh();
                break;
            // Reloads the current page's data, then repaints.
            case REFRESH:
                logger.trace("refresh start");
                refreshPage();
                logger.trace("refresh stop");
                break;
            // The progress indicator tracks start and stop notifications; error() also hides it.
            case NETWORK_OPERATION_START:
                networkProgressIndicator.setVisible(true);
                break;
            case NETWORK_OPERATION_STOP:
                networkProgressIndicator.setVisible(false);
                break;
        }
        // The message is used as a key into the message source, not shown as it is.
        if(message != null)
            statusLabel.setText(messageSource.getText(message));
        // Called after every update so the menus follow token changes made by any notification.
        showSpecialMenu();
    }

    /**
     * Always deferred with runLater, even when already on the FX thread, so the notification and
     * status change happen on a later pulse.
     */
    @Override
    public void error(String msg) {
        Platform.runLater(() -> {
            // A null message produces an empty notification body and clears the status; otherwise
            // the message goes through getErrorMessage().
            screensController.notifyInfo(messageSource.getText("notify.error"), msg != null ? getErrorMessage(msg) : "");
            if(msg != null)
                statusLabel.setText(messageSource.getText(getErrorMessage(msg)));
            else
                statusLabel.setText("");
            networkProgressIndicator.setVisible(false);
        });
    }

    /**
     * Reloads the page only when a token exists. Any exception from the reload is logged and does
     * not block the full sync that is always started afterwards.
     */
    public void onRefresh(ActionEvent actionEvent) {
        logger.info("Refresh button");
        try {
            if(archiverClientContext.getToken() != null)
                refreshPage();
        }
        catch(Exception e) {
            logger.error(e.getMessage(), e);
        }
        archiverClientContext.replicate(true);
    }

    /**
     * Asks for confirmation first; the directory chooser opens only after OK, and its choice is
     * sent to the server as an absolute path.
     */
    public void OnChangeStorageDirectory(ActionEvent actionEvent) {
        Alert alert = new Alert(Alert.AlertType.WARNING, null, ButtonType.OK, ButtonType.CANCEL);
        alert.setTitle(messageSource.getText("mainScene.storageDirectoryChange.alert_title"));
        alert.setHeaderText(messageSource.getText("mainScene.storageDirectoryChange.header_text"));
        alert.setContentText(messageSource.getText("mainScene.storageDirectoryChange.content_text"));
        // The Optional is empty if the alert closes without a button result, and then nothing
        // happens.
        alert.showAndWait().ifPresent(rs -> {
            if (rs == ButtonType.OK) {
                DirectoryChooser directoryChooser=new DirectoryChooser();
                File selectedDirectory =
                        directoryChooser.showDialog(screensController.getStage().getScene().getWindow());
                // The chooser returns null when cancelled, so no request is sent.
                if(selectedDirectory != null) {
                    try {
                        archiverClientContext.netPutStorageDirectoryChange(selectedDirectory.getAbsolutePath());
                    } catch (ArchiverClientContext.ArchiverClientException e) {
                        // Already on the FX thread here; runLater just puts the error notification
                        // after the current event.
                        Platform.runLater(() -> {
                            screensController.notifyInfo(messageSource.getText("notify.error"), getErrorMessage(e.getMessage()));
                        });
                    }
                }
            }
        });
    }

    /**
     * After confirmation the size change is made in the VolumeSize dialog, not in this controller.
     */
    public void onStorageChange(ActionEvent actionEvent) {

        Alert alert = new Alert(Alert.AlertType.WARNING, null, ButtonType.OK, ButtonType.CANCEL);
        alert.setTitle(messageSource.getText("mainScene.storageSizeChange.alert_title"));
        alert.setHeaderText(messageSource.getText("mainScene.storageSizeChange.header_text"));
        alert.setContentText(messageSource.getText("mainScene.storageSizeChange.content_text"));
        alert.showAndWait().ifPresent(rs -> {
            if (rs == ButtonType.OK) {
                screensController.loadDialog("/fxml/VolumeSize.fxml", "ChangeSize");
            }
        });
    }

    /**
     * Page factory target for the Pagination: each page index gets its own newly built table.
     */
    private Node createPage(int pageIndex) {
        return createTableView(pageIndex);
    }

    /**
     * Builds the columns, cell factories and row factory, then loads page `page` of PAGE_SIZE
     * volumes and records the list and table as the current ones. The index is zero-based, as
     * Pagination supplies it.
     */
    TableView createTableView(int page) {
        TableView tableView = new TableView();
        TableColumn volumeName = new TableColumn(messageSource.getText("mainScene.volumeName"));
        // PropertyValueFactory finds the value by name on each VolumeInfoProperty row, through a
        // matching property method or getter.
        volumeName.setCellValueFactory(
                new PropertyValueFactory<VolumeInfoProperty,String>("volumeName"));

        TableColumn firstCallDate = new TableColumn(messageSource.getText("mainScene.firstCallDate"));
        firstCallDate.setCellValueFactory(
                new PropertyValueFactory<VolumeInfoProperty,String>("firstCallDate"));

        TableColumn lastCallDate = new TableColumn(messageSource.getText("mainScene.lastCallDate"));
        lastCallDate.setCellValueFactory(
                new PropertyValueFactory<VolumeInfoProperty,String>("lastCallDate"));

        TableColumn volumeDirectory = new TableColumn(messageSource.getText("mainScene.volumeDirectory"));
        volumeDirectory.setCellValueFactory(
                new PropertyValueFactory<VolumeInfoProperty,String>("volumeDirectory"));

        TableColumn volumeNominalSize = new TableColumn(messageSource.getText("mainScene.volumeNominalSize"));
        volumeNominalSize.setCellValueFactory(
                new PropertyValueFactory<VolumeInfoProperty,String>("volumeNominalSize"));

        TableColumn creationDate = new TableColumn(messageSource.getText("mainScene.creationDate"));
        creationDate.setCellValueFactory(
                new PropertyValueFactory<VolumeInfoProperty,String>("creationDate"));

        TableColumn closeDate = new TableColumn(messageSource.getText("mainScene.closeDate"));
        closeDate.setCellValueFactory(
                new PropertyValueFactory<VolumeInfoProperty,String>("closeDate"));

        TableColumn closed = new TableColumn(messageSource.getText("mainScene.closed"));
        closed.setCellValueFactory(
                new PropertyValueFactory<VolumeInfoProperty,String>("closed"));

        TableColumn currentVolumeSize = new TableColumn(messageSource.getText("mainScene.currentVolumeSize"));
        currentVolumeSize.setCellValueFactory(
                new PropertyValueFactory<VolumeInfoProperty,String>("currentVolumeSize"));

        TableColumn lastError = new TableColumn(messageSource.getText("mainScene.lastError"));
        lastError.setCellValueFactory(
                new PropertyValueFactory<VolumeInfoProperty,String>("lastError"));

        TableColumn explorer = new TableColumn(messageSource.getText("mainScene.explorer"));

        TableColumn browser = new TableColumn(messageSource.getText("mainScene.browse"));

        // The order of addAll sets the on-screen column order, with the two button columns first.
        tableView.getColumns().clear();
        tableView.getColumns().addAll(browser,explorer, volumeName, firstCallDate, lastCallDate, creationDate,
                closeDate, currentVolumeSize, volumeNominalSize,  lastError, volumeDirectory);

        firstCallDate.setPrefWidth(130);
        lastCallDate.setPrefWidth(130);
        creationDate.setPrefWidth(130);
        closeDate.setPrefWidth(130);
        explorer.setPrefWidth(38);
        browser.setPrefWidth(38);
        volumeDirectory.setPrefWidth(200);

        // With the unconstrained policy, the preferred widths above are kept and the table scrolls
        // sideways instead of squeezing the columns.
        tableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        // close date column: open volumes show a button that closes them
        Callback<TableColumn<VolumeInfoProperty, String>, TableCell<VolumeInfoProperty,
                String>> cellFactory = new Callback<TableColumn<VolumeInfoProperty, String>, TableCell<VolumeInfoProperty, String>>() {

            // The glyph font is looked up once per factory and shared by every cell that factory
            // creates.
            final GlyphFont fontAwesome = GlyphFontRegistry.font("FontAwesome");

            @Override
            public TableCell call(TableColumn<VolumeInfoProperty, String> param) {
                TableCell<VolumeInfoProperty, String> cell = new TableCell<VolumeInfoProperty, String>()
                {
                    @Override
                    public void updateItem(String item, boolean empty)
                    {
                        super.updateItem(item, empty);
                        if(empty)
                        {
                            setGraphic(null);
                            setText(null);
                        }
                        else {
                            // The cell's index selects its row in the table's items, so the cell
                            // renders the volume currently placed in it.
                            VolumeInfoProperty vp = getTableView().getItems().get(getIndex());
                            // A closed volume shows its close date as text; an open one shows an
                            // unlock button whose user data is the volume to close.
                            if(vp.isClosed()) {
                                setGraphic(null);
                                setText(item);
                            }
                            else {
                                // A new button is made on every fill, so a button disabled by
                                // closeButtonEH returns enabled the next time the cell is filled.
                                Button btn = new Button("", fontAwesome.create(FontAwesome.Glyph.UNLOCK));
                                btn.setUserData(vp.getArchiverVolumeInfo());
                                btn.setOnAction(closeButtonEH);
                                setGraphic(btn);
                                setText(null);

                            }
                        }
                    }
                };

                return cell;
            }
        };
        closeDate.setCellFactory(cellFactory);

        // explorer button
        Callback<TableColumn<VolumeInfoProperty, String>, TableCell<VolumeInfoProperty,
                String>> explorerCellFactory = new Callback<TableColumn<VolumeInfoProperty, String>, TableCell<VolumeInfoProperty, String>>() {

            final GlyphFont fontAwesome = GlyphFontRegistry.font("FontAwesome");

            @Override
            public TableCell call(TableColumn<VolumeInfoProperty, String> param) {
                TableCell<VolumeInfoProperty, String> cell = new TableCell<VolumeInfoProperty, String>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            // The volume is attached as user data so the shared folderOpenEH
                            // handler knows which directory to open.
                            Button btn = new Button("", fontAwesome.create(FontAwesome.Glyph.FOLDER_OPEN));
                            VolumeInfoProperty vp = getTableView().getItems().get(getIndex());
                            btn.setUserData(vp.getArchiverVolumeInfo());
                            btn.setOnAction(folderOpenEH);
                            setGraphic(btn);
                            // Disabled by default: enabled only if the desktop API is available
                            // and the volume directory exists when the cell is filled.
                            btn.setDisable(true);
                            if (Desktop.isDesktopSupported()) {
                                String pathName = ArchiverClientContext.makePath(vp.getArchiverVolumeInfo().getVolumeDirectory());
                                File file = new File(pathName);
                                if (file.exists())
                                    btn.setDisable(false);
                            }
                        }
                    }
                };
                return cell;
            }
        };
        explorer.setCellFactory(explorerCellFactory);

        // index button
        Callback<TableColumn<VolumeInfoProperty, String>, TableCell<VolumeInfoProperty,
                String>> browserCellFactory = new Callback<TableColumn<VolumeInfoProperty, String>, TableCell<VolumeInfoProperty, String>>() {

            final GlyphFont fontAwesome = GlyphFontRegistry.font("FontAwesome");

            @Override
            public TableCell call(TableColumn<VolumeInfoProperty, String> param) {
                TableCell<VolumeInfoProperty, String> cell = new TableCell<VolumeInfoProperty, String>() {
                    // One button per cell, reused for each row the cell shows; its user data and
                    // state are reset in updateItem.
                    final Button btn = new Button("", fontAwesome.create(FontAwesome.Glyph.PLAY));

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            // The button is set up each time the cell is filled, because a cell is
                            // reused for other rows as the table scrolls.
                            VolumeInfoProperty vp = getTableView().getItems().get(getIndex());
                            btn.setUserData(vp.getArchiverVolumeInfo());
                            btn.setOnAction(browserOpenEH);
                            setGraphic(btn);
                            btn.setDisable(true);
                            // makePath is applied twice to the directory plus "/index.html".
                            // The button is enabled only if that file exists when the cell is
                            // filled.
                            String pathName = ArchiverClientContext.makePath(ArchiverClientContext.makePath(vp.getArchiverVolumeInfo().getVolumeDirectory() + "/index.html"));
                            File file = new File(pathName);
                            if (file.exists())
                                btn.setDisable(false);
                        }
                    }
                };
                return cell;
            }
        };

        // Each row gets a context menu with one item that asks the context to rebuild the call
        // data of that row's volume.
        tableView.setRowFactory(new Callback<TableView, TableRow>() {
            @Override
            public TableRow call(TableView param) {
                TableRow row = new TableRow();

                final ContextMenu contextMenu = new ContextMenu();
                MenuItem reindexMenuItem = new MenuItem(messageSource.getText("mainScene.refreshCallIndex"));
                reindexMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // Read at click time, so the action applies to whatever volume the row
                        // holds when the menu is used.
                        VolumeInfoProperty vip = (VolumeInfoProperty) row.getItem();
                        archiverClientContext.completeCallData(vip.getArchiverVolumeInfo(), true);
                    }
                });
                contextMenu.getItems().add(reindexMenuItem);
                // The binding gives empty rows no context menu, so the handler above only runs for
                // rows that have an item.
                row.contextMenuProperty().bind(
                        Bindings.when(row.emptyProperty())
                                .then((ContextMenu) null)
                                .otherwise(contextMenu));
                return row;
            }
        });
        tableView.setPlaceholder(new Label(messageSource.getText("mainScene.no_volumes_in_table")));

        // Set after the other columns; any time before the table is shown and its cells are
        // created works the same.
        browser.setCellFactory(browserCellFactory);
        // The volume list is taken from the Spring context; whether each page gets its own list
        // depends on how ObservableVolumeList is scoped.
        ObservableVolumeList ovl = applicationContext.getBean(ObservableVolumeList.class);
        // Pages are zero-based: page 2 with PAGE_SIZE 15 asks for the volumes from index 30 on.
        ovl.loadPage(page, PAGE_SIZE);

        tableView.setItems(ovl);
        // Recording the last built page lets refreshPage() and the REFRESH_TABLE and NO_TOKEN
        // cases act on the page currently shown.
        currentOVL = ovl;
        currentTableView = tableView;
        return tableView;
    }

    // refresh call table page
    void refreshPage() {
        // Nothing happens before the first page has been built.
        if(currentOVL != null ) {
            // Reloads using the Pagination's current index, so it refreshes the page on screen,
            // e.g. index 1 reloads volumes 15 to 29.
            currentOVL.loadPage(pagination.getCurrentPageIndex(), PAGE_SIZE);
            if(currentTableView!= null) {
                currentTableView.refresh();
            }
        }
    }

    /**
     * Computes the page count by ceiling division, e.g. 31 volumes gives 31/15 = 2 with remainder
     * 1, so 3 pages; exactly 30 gives 2.
     */
    void paginationStart() {
        int volumeCount = volumesSize();
        int pageCount = volumeCount/PAGE_SIZE;
        if(volumeCount %PAGE_SIZE > 0)
            pageCount++;
        pagination.setPageCount(pageCount);
        // Installing the factory makes the Pagination build the table for the current page through
        // createPage().
        pagination.setPageFactory((pageIndex)-> createPage(pageIndex));
    }

    /**
     * Asks the server for the volume count; on any handled failure it returns 0 and clears
     * tableInitialized.
     */
    int volumesSize() {
        int size = 0;
        try {
            // toIntExact throws instead of truncating when the count does not fit in an int.
            size = Math.toIntExact(archiverClientContext.netGetVolumesCount());
            return size;
        } catch (ArchiverClientContext.ArchiverClientException e) {
            logger.error(e);
        }
        catch (HttpClientErrorException | HttpServerErrorException e) {
            // An HTTP error whose message contains 401 triggers a session request before the error
            // is logged.
            if(e.getMessage().contains("401"))
                try {
                    archiverClientContext.netGetSession();
                } catch (ArchiverClientContext.ArchiverClientException e1) {
                    logger.error(e.getMessage());
                }
            logger.error(e.getMessage());
        }
        // the count failed: the pager is built again with the next settings update
        tableInitialized = false;
        // Reached only after a failure, so the result is 0 and paginationStart() sets a page count
        // of 0.
        return size;
    }

    /**
     * Maps a raw error text to a localized message. The checks run in a fixed order and the first
     * substring match wins, e.g. a text containing both 401 and 500 yields the not-authorized
     * message.
     */
    String getErrorMessage(String systemMessage) {
        if(systemMessage.contains("401"))
            return messageSource.getText("mainScene.notify.error.not_authorized");
        if(systemMessage.contains("403"))
            return messageSource.getText("mainScene.notify.error.forbidden");
        if(systemMessage.contains("409"))
            return messageSource.getText("mainScene.notify.error.conflict_error_with_file_audio");
        if(systemMessage.contains("410"))
            return messageSource.getText("mainScene.notify.error.not_logged");
        if(systemMessage.contains("417"))
            return messageSource.getText("mainScene.notify.error.expectation_failed");
        if(systemMessage.contains("405"))
            return messageSource.getText("mainScene.notify.error.method_not_allowed");
        if(systemMessage.contains("500"))
            return messageSource.getText("mainScene.notify.internal_server_error");
        if(systemMessage.contains("ResourceAccessException"))
            return messageSource.getText("mainScene.notify.connection_error");
        // With no match, the text itself is used as a message key.
        return messageSource.getText(systemMessage);
    }

    /**
     * Shared handler for every unlock button; the volume to close comes from the clicked button's
     * user data.
     */
    private EventHandler<ActionEvent> closeButtonEH = new EventHandler() {
        @Override
        public void handle(Event event) {
            try {
                Button btn = (Button) event.getSource();
                // The button is disabled only after the close request returns without an
                // exception; on failure it stays enabled and the error is logged.
                archiverClientContext.netPutCloseVolume((ArchiverVolumeInfo) btn.getUserData());
                btn.setDisable(true);
            } catch (ArchiverClientContext.ArchiverClientException e) {
                logger.error(e.getMessage());
            }
        }
    };

    /**
     * Shared handler for the folder buttons; it checks desktop support and that the directory
     * exists again at click time.
     */
    private EventHandler<ActionEvent> folderOpenEH = new EventHandler() {
        @Override
        public void handle(Event event) {
            if (Desktop.isDesktopSupported()) {
                Button btn = (Button) event.getSource();
                ArchiverVolumeInfo archiverVolumeInfo = (ArchiverVolumeInfo) btn.getUserData();
                String pathName = ArchiverClientContext.makePath(archiverVolumeInfo.getVolumeDirectory());
                File file = new File(pathName);
                // Nothing happens if the directory has disappeared since the cell was filled.
                if(file.exists()) {
                    // off the FX thread: on Linux the desktop call waits on GTK, which the FX thread runs
                    new Thread(() -> {
                    try {
                        Desktop.getDesktop().open(file);
                    } catch (IOException e) {
                        logger.error(e.getMessage());
                    }
                    }).start();
                }
            }
        }
    };

    /**
     * Shared handler for the index buttons; it opens the volume's index.html in the system browser
     * through the JavaFX host services.
     */
    private EventHandler<ActionEvent> browserOpenEH = new EventHandler() {
        @Override
        public void handle(Event event) {
            Button btn = (Button) event.getSource();
            ArchiverVolumeInfo archiverVolumeInfo = (ArchiverVolumeInfo) btn.getUserData();
            // Here makePath is applied once to the directory plus "/index.html", and the result is
            // checked before opening.
            String pathName = ArchiverClientContext.makePath(archiverVolumeInfo.getVolumeDirectory() +"/index.html");
            File file = new File(pathName);
            if(file.exists()) {
                // The button's enabled state is reset to match whether the file exists at click
                // time.
                btn.setDisable(false);
                // HostServices comes from the Application, which is fetched from the Spring
                // context.
                Application application = applicationContext.getBean(Application.class);
                application.getHostServices().showDocument( file.toURI().toString());
            }
            else
                btn.setDisable(true);
        }
    };

    /**
     * The Login item is visible only without a token and Logout only with one. When the context's
     * special settings are on, the target-system menu is shown, with its items disabled while
     * logged in.
     */
    void showSpecialMenu() {
        loginMenuItem.setVisible(archiverClientContext.getToken() == null);
        logoutMenuItem.setVisible(archiverClientContext.getToken() != null);
        if(archiverClientContext.isSpecialSettings()) {
            specialMenu.setVisible(true);
            // The target system can be changed only while logged out, since all three items are
            // disabled whenever a token exists.
            specialMenuItem_release.setDisable(archiverClientContext.getToken() != null);
            specialMenuItem_snapshot.setDisable(archiverClientContext.getToken() != null);
            specialMenuItem_test.setDisable(archiverClientContext.getToken() != null);
        }
        else
            specialMenu.setVisible(false);
    }

    /**
     * Loads the login screen only when there is no token; the menus are refreshed either way.
     */
    public void OnLogin(ActionEvent actionEvent) {
        if(archiverClientContext.getToken() == null)
            screensController.loadScreen("/fxml/LoginWithCode.fxml");
        showSpecialMenu();
    }
}
