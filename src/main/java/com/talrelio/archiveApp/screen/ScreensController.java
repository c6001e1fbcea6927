/*
 * Loads FXML screens whose controllers come from the Spring context, swaps them into the single
 * scene of the primary stage, and opens window-modal dialogs over that stage. init must run first,
 * because loadScreen, returnToMain and loadDialog all use the stage it stores and the scene it
 * attaches. The first screen ever loaded stays the main one with its controller, and the window
 * size is saved whenever another screen replaces it, so returnToMain can put both back. Every
 * shown controller gets its stage before its showInit runs, and each notification is also written
 * to the log and hides after ten seconds.
 */
package com.talrelio.archiveApp.screen;

import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.log4j.Logger;
import org.controlsfx.control.Notifications;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Switches the screens of the main window and opens dialogs; controllers come from the Spring
 * context.
 */
@Component
public class ScreensController {

    private static final Logger logger = Logger.getLogger(ScreensController.class);

    @Autowired
    ApplicationContext applicationContext;

    /**
     * The primary stage; null until init is called.
     */
    private Stage stage;
    /**
     * Root and controller of the first screen loaded; set once and never replaced by later loads.
     */
    private Parent mainRoot;
    private BaseScreenController mainController;
    /**
     * Window size from the last time the main screen was showing, captured in loadScreen just
     * before another screen replaces it.
     */
    private double mainWidth;
    private double mainHeight;

    public void init(Stage stage) {
        this.stage = stage;
        // Screens size themselves against the scene while they initialize.
        stage.setScene(new Scene(new Group()));
    }

    public Stage getStage() {
        return stage;
    }

    private FXMLLoader load(String fxml) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource(fxml));
        // Controllers are asked from Spring by the class the FXML names, so they can have injected
        // fields; whether each load gets a new instance depends on the bean's scope.
        loader.setControllerFactory(applicationContext::getBean);
        try {
            loader.load();
        } catch (IOException e) {
            // Rethrown unchecked with the FXML path as the message, so the public methods need no
            // throws clause.
            throw new UncheckedIOException(fxml, e);
        }
        return loader;
    }

    /**
     * Shows the screen in the main window; the first screen loaded is the main one.
     */
    public void loadScreen(String fxml) {
        logger.debug("loadScreen " + fxml);
        // The size is saved only when the main screen is the one leaving; moving from one other
        // screen to another keeps the size saved earlier.
        if (mainRoot != null && stage.getScene().getRoot() == mainRoot) {
            mainWidth = stage.getWidth();
            mainHeight = stage.getHeight();
        }
        FXMLLoader loader = load(fxml);
        // Only the very first load sets the main screen; later loads, even of the same FXML, are
        // not remembered.
        if (mainRoot == null) {
            mainRoot = loader.getRoot();
            mainController = loader.getController();
        }
        show(loader.getRoot(), loader.getController());
    }

    /**
     * Puts the main screen back.
     */
    public void returnToMain() {
        // Does nothing while the main screen already shows, so its current size is not overwritten
        // by the saved one.
        if (stage.getScene().getRoot() != mainRoot) {
            stage.setWidth(mainWidth);
            stage.setHeight(mainHeight);
            show(mainRoot, mainController);
        }
    }

    private void show(Parent root, BaseScreenController controller) {
        // The stage is handed over before the root changes and showInit runs last, so showInit can
        // rely on getStage and on a root that is already in the scene.
        controller.setStage(stage);
        stage.getScene().setRoot(root);
        stage.show();
        controller.showInit();
    }

    /**
     * Opens a dialog in a stage of its own, which the dialog's controller gets from getStage().
     */
    public void loadDialog(String fxml, String title) {
        FXMLLoader loader = load(fxml);
        Stage dialog = new Stage();
        // Owned by the main stage and window-modal: the main window takes no input while the
        // dialog is open, yet show returns at once instead of waiting for the dialog to close.
        dialog.initOwner(stage);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle(title);
        dialog.setScene(new Scene(loader.getRoot()));
        BaseScreenController controller = loader.getController();
        controller.setStage(dialog);
        dialog.show();
        controller.showInit();
    }

    public void notifyInfo(String title, String text) {
        notification(title, text).showInformation();
    }

    public void notifyError(String title, String text) {
        notification(title, text).showError();
    }

    private Notifications notification(String title, String text) {
        logger.info(title + ": " + text);
        // Logged at info level too, so the message is still in the log after the popup hides.
        return Notifications.create().owner(stage).title(title).text(text).hideAfter(Duration.seconds(10));
    }
}
