/*
 * Lets the user pick a country and stores its ISO code through ArchiverClientContext. initialize
 * sizes the window, translates the pane, fills the combo box with one country-only Locale per ISO
 * code sorted by display name, preselects Poland and ties the OK button to the selection. OnOk
 * saves the country, returns to the main screen and starts an immediate replication. jumpTo picks
 * the next country that starts with a typed letter.
 */
package com.talrelio.archiveApp.screen;

import com.talrelio.archiveApp.ArchiverClientContext;
import com.talrelio.archiveApp.FxMessageSource;

import java.net.URL;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TitledPane;
import javafx.util.StringConverter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Controls country selector.
 */
@Component
public class CountrySelectorController extends BaseScreenController implements Initializable {

    @FXML
    public Button okButton;
    @FXML
    public ComboBox<Locale> countryComboBox;
    @FXML
    public TitledPane rootPane;
    @Autowired
    ArchiverClientContext archiverClientContext;

    @Autowired
    MainSceneController mainSceneController;

    @Autowired
    ScreensController screensController;

    @Autowired
    FxMessageSource messageSource;



    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // The stage takes the pane's designed size before the binding below replaces the pref size
        // with the scene's size; after that the pane follows window resizing.
        screensController.getStage().setHeight(rootPane.getPrefHeight());
        screensController.getStage().setWidth(rootPane.getPrefWidth());

        rootPane.prefHeightProperty().bind(screensController.getStage().getScene().heightProperty());
        rootPane.prefWidthProperty().bind(screensController.getStage().getScene().widthProperty());

        messageSource.i18NRecursiveTitledPane(rootPane);

        Locale defaultLocale = null;

        // Names are shown in the JVM default locale; fromString maps a name back by scanning every
        // available locale and returns the first with that display country, or null if none
        // matches.
        StringConverter sc = new StringConverter<Locale>() {
            @Override
            public String toString(Locale object) {
                if (object == null) {
                    return "";
                }
                return object.getDisplayCountry();
            }

            @Override
            public Locale fromString(String string) {
                for (Locale locale: Locale.getAvailableLocales()) {
                    if (locale.getDisplayCountry() != null && !locale.getDisplayCountry().isEmpty()) {
                        if (string.equals(locale.getDisplayCountry())) {
                            return locale;
                        }
                    }
                }
                return null;
            }
        };
        countryComboBox.setConverter(sc);
        countryComboBox.setItems(FXCollections.observableArrayList());
        // add all countries
        String[] countryCodes = Locale.getISOCountries();
        for (String countryCode : countryCodes) {
            // An empty language makes each entry a country-only Locale.
            countryComboBox.getItems().add(new Locale("", countryCode));
        }
        // select default country
        for (Locale locale: Locale.getAvailableLocales()) {
            // The loop does not stop at the first hit, so the last available locale with country
            // PL becomes the default; if there is none, null is passed to select below.
            if (locale.getDisplayCountry() != null && !locale.getDisplayCountry().isEmpty()) {
                String c = locale.getCountry();
                if (c.equals("PL")) {
                    defaultLocale = locale;
                }
            }
        }

        countryComboBox.getSelectionModel().selectedIndexProperty().addListener( (observable, oldValue, newValue) -> {
            // The OK button follows the selected index, which is -1 when nothing is chosen.
            okButton.setDisable(newValue.intValue() < 0);
        });


        // Sorting after the list is filled makes the order alphabetical by display country in the
        // default locale, not by ISO code.
        countryComboBox.getItems().sort(new Comparator<Locale>() {
            @Override
            public int compare(Locale lhs, Locale rhs) {
                return lhs.getDisplayCountry().compareTo(rhs.getDisplayCountry());
            }
        });

        countryComboBox.getSelectionModel().select(defaultLocale);



        new ComboBoxAutoComplete<Locale>(countryComboBox, sc);
        // Focus is requested later on the FX thread, after initialize has returned.
        Platform.runLater( () -> {
            countryComboBox.requestFocus();
        });
    }

    public void OnOk(ActionEvent actionEvent) {
        try {
            Locale locale = countryComboBox.getSelectionModel().getSelectedItem();
            // With no selection nothing is saved and the screen stays open.
            if (locale != null) {
                archiverClientContext.setCountry(locale.getCountry());
                screensController.returnToMain();
                // replicate information to cloud immediately
                archiverClientContext.replicate(true);
            }
        } catch (ArchiverClientContext.ArchiverClientException e) {
            e.printStackTrace();
            screensController.notifyError(messageSource.getText("notify.error"), mainSceneController.getErrorMessage(e.getMessage()));
        }
    }


    /**
     * super dummy implementation
     * @param keyPressed
     * @param currentlySelected
     * @param items
     * @return
     */
    static Locale jumpTo(String keyPressed, Locale currentlySelected, List<Locale> items) {
        // Upper-casing first makes "p" and "P" behave alike; the pattern then allows only one
        // letter A–Z, so longer input or other characters return null.
        String key = keyPressed.toUpperCase();
        if (key.matches("^[A-Z]$")) {
            // only single uppercase letter triggers jump
            boolean letterFound = false;
            // A null current item means the first match is returned; otherwise matches are skipped
            // until the current item has been passed. E.g. for Peru, Poland, Portugal with current
            // Poland and key "p", Peru is skipped, Poland sets foundCurrent, and Portugal is
            // returned.
            boolean foundCurrent = (currentlySelected == null);
            for (Locale item : items) {
                if (item.getDisplayCountry().toUpperCase().startsWith(key)) {
                    letterFound = true;
                    if (foundCurrent) {
                        return item;
                    }
                    foundCurrent = item.equals(currentlySelected);
                }
            }
            // When matches exist but none comes after the current item, such as current Portugal
            // above, the search restarts with null and returns the first match, Peru; the
            // recursion ends because the null case returns on the first match.
            if (letterFound) {
                // None after currently selected start from top
                return jumpTo(keyPressed, null, items);
            }
        }
        return null;
    }
}
