package com.talrelio.archiveApp.screen;

import java.util.List;
import java.util.Locale;

import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

/**
 * Letter keys typed on the country list jump to the next country whose shown name starts with that
 * letter, by the rule of CountrySelectorController.jumpTo.
 */
public class ComboBoxAutoComplete<T> {

    private final ComboBox<T> comboBox;

    public ComboBoxAutoComplete(ComboBox<T> comboBox, StringConverter<T> converter) {
        this.comboBox = comboBox;
        comboBox.addEventHandler(KeyEvent.KEY_PRESSED, this::onKeyPressed);
    }

    /**
     * The casts hold only while the combo box holds Locales; with any other item type the first
     * key press fails with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private void onKeyPressed(KeyEvent event) {
        Locale next = CountrySelectorController.jumpTo(event.getText(),
                (Locale) comboBox.getValue(), (List<Locale>) comboBox.getItems());
        // With no match the event is left alone for the combo box's own handling.
        if (next != null) {
            comboBox.getSelectionModel().select((T) next);
            // Consumed so the combo box doesn't act on the same key as well.
            event.consume();
        }
    }
}
