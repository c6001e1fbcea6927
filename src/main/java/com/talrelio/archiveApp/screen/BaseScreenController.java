package com.talrelio.archiveApp.screen;

import javafx.fxml.Initializable;
import javafx.stage.Stage;

/**
 * Base of the controllers that ScreensController loads: a screen in the main window, or a dialog
 * in a stage of its own.
 */
public abstract class BaseScreenController implements Initializable {

    /**
     * Null until ScreensController shows the screen or dialog.
     */
    private Stage stage;

    /**
     * The stage the screen or dialog is shown in.
     */
    public Stage getStage() {
        return stage;
    }

    /**
     * Package-private, so only classes of this package, such as ScreensController, can set the
     * stage.
     */
    void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Called each time the screen is shown.
     */
    protected void showInit() {
    }
}
