/*
 * Tests FxMessageSource taken from the application's own Spring context, built once on the FX
 * thread and closed after all tests. i18NRecursive must replace each text that starts with the
 * i18n: prefix with its English message through a whole node tree, including menus and items
 * reached through a MenuBar and both the title and the content of a TitledPane. Unmarked texts
 * stay unchanged, a missing key comes back as itself and a bare prefix stays as it is.
 */
package com.talrelio.archiveApp;

import static com.talrelio.archiveApp.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class FxMessageSourceTest {

    static ClassPathXmlApplicationContext context;
    static FxMessageSource messageSource;

    @BeforeAll
    static void context() {
        // built on the FX thread, as Main does
        context = onFx(() -> new ClassPathXmlApplicationContext("applicationContext.xml"));
        messageSource = context.getBean(FxMessageSource.class);
    }

    @AfterAll
    static void close() {
        context.close();
    }

    @Test
    void translatesMarkedTextsInNestedPanesMenusAndTitledPanes() {
        onFx(() -> {
            // Nested in an HBox inside a GridPane, so the walk must recurse through layout panes
            // to reach it.
            Label deep = new Label("i18n:mainScene.archiverName");
            Button button = new Button("i18n:mainScene.refresh");
            CheckBox checkBox = new CheckBox("i18n:mainScene.archivingEnabled");
            RadioButton radioButton = new RadioButton("i18n:volumeSize.custom");
            // Unmarked text must come through untouched.
            Label plain = new Label("not marked");
            // Menu and MenuItem are not Nodes, so only a walk that goes into the MenuBar's menus
            // and their items reaches them.
            MenuItem item = new MenuItem("i18n:mainScene.menu.quit");
            Menu menu = new Menu("i18n:mainScene.menu.file", null, item);
            Label inTitled = new Label("i18n:countrySelector.label");
            // The pane's own title and a label inside its content are both marked, and both must
            // be translated.
            TitledPane titledPane = new TitledPane("i18n:countrySelector.title", new VBox(inTitled));
            GridPane grid = new GridPane();
            grid.add(new HBox(deep), 0, 0);
            VBox root = new VBox(new MenuBar(menu), grid, button, checkBox, radioButton, plain, titledPane);

            // Runs on a tree that is in no scene or window.
            messageSource.i18NRecursive(root);

            assertEquals("Archiver:", deep.getText());
            assertEquals("Refresh", button.getText());
            assertEquals("Archiving enabled", checkBox.getText());
            assertEquals("Custom size", radioButton.getText());
            assertEquals("not marked", plain.getText());
            assertEquals("File", menu.getText());
            assertEquals("Quit", item.getText());
            assertEquals("Select your country", titledPane.getText());
            assertEquals("Country:", inTitled.getText());
        });
    }

    @Test
    void aMissingKeyComesBackAsTheKeyAndAnEmptyMarkStaysAsItIs() {
        // A key missing from the messages comes back unchanged as the text instead of throwing.
        assertEquals("no.such.key", messageSource.getText("no.such.key"));
        onFx(() -> {
            // The prefix with no key after it is left as is, not looked up as an empty key.
            Label empty = new Label("i18n:");
            messageSource.i18NRecursive(new VBox(empty));
            assertEquals("i18n:", empty.getText());
        });
    }
}
