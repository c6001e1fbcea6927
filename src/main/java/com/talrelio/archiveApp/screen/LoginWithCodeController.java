package com.talrelio.archiveApp.screen;

import com.talrelio.archiveApp.ArchiverClientContext;
import com.talrelio.archiveApp.FxMessageSource;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Application is not authorized, this screen allows obtain authorization using code.
 *
 * Web page with login must be used for this.
 */
@Component
public class LoginWithCodeController extends BaseScreenController {

    private static final Logger logger = Logger.getLogger(LoginWithCodeController.class);

    @FXML
    public Label codeLabel;
    public TitledPane rootPane;

    @Autowired
    ArchiverClientContext archiverClientContext;

    @Autowired
    ScreensController screensController;

    @Autowired
    MainSceneController mainSceneController;

    @Autowired
    FxMessageSource messageSource;

    /**
     * Set to null once the task ends.
     */
    private WorkIndicatorDialog wd;

    // control token get procedure: a new flag for each show, which its polling thread keeps
    private AtomicBoolean stopGetTokenThread = new AtomicBoolean(false);

    public void initialize(URL location, ResourceBundle resources) {
        messageSource.i18NRecursiveTitledPane(rootPane);
        screensController.getStage().setHeight(rootPane.getPrefHeight());
        screensController.getStage().setWidth(rootPane.getPrefWidth());

        rootPane.prefHeightProperty().bind(screensController.getStage().getScene().heightProperty());
        rootPane.prefWidthProperty().bind(screensController.getStage().getScene().widthProperty());
    }

    @Override
    protected void showInit() {
        super.showInit();
        // A new flag on every show, so the polling started below runs while the thread of an
        // earlier show still sees its own stop.
        stopGetTokenThread = new AtomicBoolean(false);
        Platform.runLater( () -> { getCode();});
        Platform.runLater( () -> { getToken(); });

    }

    public void onRefresh(ActionEvent actionEvent) {
        getCode();
    }

    /**
     * Obtains code from cloud.
     */
    void getCode() {
        wd = new WorkIndicatorDialog<String, Integer>(getStage().getScene().getWindow(), messageSource.getText("LoginWithCode.wait_for_code"));
        wd.addTaskEndNotification(result -> {
            wd = null;
        });
        // The "123" is the task input, which the worker below does not use.
        wd.exec("123", inputParam -> {
            try {
                final String code = archiverClientContext.netGetCode();
                archiverClientContext.setCode(code);
                Platform.runLater(() -> { codeLabel.setText(code); });
            } catch (Exception e) {
                Platform.runLater(() -> { codeLabel.setText("------");});
                logger.error(e.getMessage(), e);
                //display warning
                Platform.runLater(() -> {
                        screensController.notifyError(messageSource.getText("LoginWithCode.connect_error_title"),
                            messageSource.getText("LoginWithCode.check_internet_connection"));
                });
            }
            // The Integer result is not read by the end notification.
            return 1;
        });

    }

    /**
     * This method works in separate thread. It is trying to get authorization token from cloud,
     * to make this work user must authorize using code obtained by calling getCode().
     */
    void getToken() {
        // Polls for a token every 10 s until one arrives or polling is stopped; failures are
        // logged and retried.
        final AtomicBoolean stop = stopGetTokenThread;
        final Thread t = new Thread(() -> {
            do {
                try {
                    String token = archiverClientContext.netGetToken();
                    if (token != null) {
                        // there is token
                         archiverClientContext.setToken(token);
                        // return to main screen
                        Platform.runLater( () -> {
                            screensController.returnToMain();
                            // replicate information to cloud immediately
                            archiverClientContext.replicate(true);
                        });
                        return;
                    }
                } catch (ArchiverClientContext.ArchiverClientException e) {
                    logger.error(e.getMessage(), e);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                // there is no token or exception -> wait 10 secs and retry
                if (stop.get()) {
                    return;
                }
                // wait 10s
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    // nothing
                }
                // retry
            } while (archiverClientContext.getToken() == null && stop.get() == false);
        });
        t.start();
    }

    public void OnExit(ActionEvent actionEvent) {
        Platform.exit();
        // Also ends the JVM, stopping the token polling thread, which would otherwise keep it
        // alive.
        System.exit(0);
    }

    public void OnReturnButton(ActionEvent actionEvent) {
        // The polling thread sees this only after its current request or sleep finishes.
        stopGetTokenThread.set(true);
        screensController.returnToMain();
    }
}
