/*
 * Fills the About screen: it translates the titled pane, shows the build version, and loads the
 * translated About.text HTML into the web view. The version label also works as a hidden switch: a
 * click counter counts down, and once it runs out the user is notified, special settings are
 * turned on in ArchiverClientContext and the main screen's special menu is shown.
 */
package com.talrelio.archiveApp.screen;

import com.talrelio.archiveApp.ArchiverClientContext;
import com.talrelio.archiveApp.FxMessageSource;
import com.talrelio.archiveApp.VersionContext;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This controller control "About" screen.
 *
 * Version info, statements are displayed here
 */
@Component
public class AboutSceneController extends BaseScreenController implements Initializable {

    private static final Logger logger = Logger.getLogger(AboutSceneController.class);

    @FXML
    public Label versionLabel;
    @FXML
    public TitledPane rootElement;
    /**
     * Has no annotation but is public, so FXMLLoader still injects it by fx:id.
     */
    public WebView webView;

    /**
     * Clicks remaining before special settings open, counted down by a post-decrement in the click
     * handler.
     */
    private int cnt = 7;

    @Autowired
    FxMessageSource messageSource;

    @Autowired
    ScreensController screensController;

    @Autowired
    MainSceneController mainSceneController;

    @Autowired
    ArchiverClientContext archiverClientContext;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        messageSource.i18NRecursiveTitledPane(rootElement);

        versionLabel.setText(VersionContext.getVersion());
        versionLabel.setOnMouseClicked( (MouseEvent event) -> {
            // The post-decrement compares the old value: clicks one to seven see 7 down to 1, the
            // eighth sees 0 and triggers, and later clicks see negative values, so it fires once
            // per controller instance.
            if (cnt-- == 0) {
                screensController.notifyInfo(
                        messageSource.getText("notify.access_to_special_settings_title"),
                        messageSource.getText("notify.access_to_special_settings_text"));
                // open special settings
                try {
                    archiverClientContext.setSpecialSettings(true);
                    mainSceneController.showSpecialMenu();
                } catch (ArchiverClientContext.ArchiverClientException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        });

        final WebEngine webEngine = webView.getEngine();
        webEngine.loadContent(messageSource.getText("About.text"));

    }

    /**
     * Closes the about window
     *
     * @param actionEvent
     */
    public void onOk(ActionEvent actionEvent) {
        getStage().close();
    }
}
