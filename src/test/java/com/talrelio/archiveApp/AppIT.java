/*
 * End-to-end tests that start the real Main on a new Stage and drive it only through the FX
 * thread. Each test seeds the preferences it needs before start: a country and a token lead to the
 * main screen, no country to the country selector, and a country without a token to the login
 * screen. No cloud answers here, so the tests check only what works offline, and each ends with
 * every window hidden.
 */
package com.talrelio.archiveApp;

import static com.talrelio.archiveApp.FxTestSupport.button;
import static com.talrelio.archiveApp.FxTestSupport.find;
import static com.talrelio.archiveApp.FxTestSupport.menuItem;
import static com.talrelio.archiveApp.FxTestSupport.onFx;
import static com.talrelio.archiveApp.FxTestSupport.waitUntil;
import static com.talrelio.archiveApp.FxTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuBar;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The program started through Main, from the packaged jar; the cloud can't be reached here.
 */
class AppIT {

    /**
     * Cleared and given an appId before each test, so no preference carries over from one test to
     * the next.
     */
    Preferences prefs;
    Stage stage;

    @BeforeEach
    void setUp() throws Exception {
        prefs = FxTestSupport.freshPreferences();
    }

    @AfterEach
    void tearDown() {
        FxTestSupport.hideWindows();
    }

    /**
     * Main.start runs on the FX thread, as creating and showing stages requires; the stage is kept
     * for the finder helpers.
     */
    Stage start() {
        stage = onFx(() -> {
            Stage primaryStage = new Stage();
            new Main().start(primaryStage);
            return primaryStage;
        });
        return stage;
    }

    /**
     * Collects the texts of Labeled nodes, of menus and of their direct items, depth first; a node
     * that is Labeled and also a Parent adds its own text, then its children's.
     */
    static List<String> texts(Node node) {
        List<String> texts = new ArrayList<>();
        if (node instanceof Labeled) {
            texts.add(((Labeled) node).getText());
        }
        if (node instanceof MenuBar) {
            ((MenuBar) node).getMenus().forEach(menu -> {
                texts.add(menu.getText());
                menu.getItems().forEach(item -> texts.add(item.getText()));
            });
        }
        if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(child -> texts.addAll(texts(child)));
        }
        return texts;
    }

    @Test
    void startShowsTheTranslatedMainScreenWhichReportsTheUnreachableCloud() throws Exception {
        prefs.put("country", "PL");
        prefs.put("token", "token-1");
        start();

        assertEquals("Archive App", stage.getTitle());
        assertTrue(onFx(stage::isShowing));
        Label status = find(stage, "#statusLabel");
        // Polled because the failure is reported after start has already returned.
        waitUntil("the status tells the cloud can't be reached",
                () -> "Cannot connect to the cloud".equals(status.getText()));
        List<String> texts = onFx(() -> texts(stage.getScene().getRoot()));
        assertTrue(texts.contains("Archiving enabled"), texts.toString());
        // No text left with the marker prefix means every marked text on the screen was replaced.
        assertTrue(texts.stream().noneMatch(text -> text != null && text.startsWith("i18n:")), texts.toString());
    }

    @Test
    void countrySelectorJumpsByLetterStoresTheCountryAndAsksForLogin() {
        start();
        waitUntil("the country selector shows", () -> find(stage, "#countryComboBox") != null);
        ComboBox<Locale> countries = find(stage, "#countryComboBox");

        // The one event is fired twice, retargeted by copyFor each time; the second press must
        // move on to a different G country instead of staying on the first.
        KeyEvent g = new KeyEvent(KeyEvent.KEY_PRESSED, "g", "g", KeyCode.G, false, false, false, false);
        Locale first = onFx(() -> {
            countries.fireEvent(g.copyFor(countries, countries));
            return countries.getValue();
        });
        Locale second = onFx(() -> {
            countries.fireEvent(g.copyFor(countries, countries));
            return countries.getValue();
        });
        assertTrue(first.getDisplayCountry().startsWith("G"));
        assertTrue(second.getDisplayCountry().startsWith("G"));
        assertNotEquals(first, second);

        // OK stores the chosen country's ISO code under the country key, then leads to login
        // because no token is stored.
        onFx(() -> ((Button) find(stage, "#okButton")).fire());
        assertEquals(second.getCountry(), prefs.get("country", null));
        waitUntil("the login screen shows", () -> find(stage, "#codeLabel") != null);
    }

    @Test
    void aboutShowsTheVersionAndTheTextAndTheEighthClickOpensTheSpecialMenu() {
        prefs.put("country", "PL");
        prefs.put("token", "token-1");
        start();
        onFx(() -> menuItem(stage, "About").fire());
        Stage about = onFx(() -> window("About"));
        assertNotNull(about);

        Label version = find(about, "#versionLabel");
        // Two dot-separated number groups joined by a double dash, so a text such as 1.2.3--4.5
        // matches.
        assertTrue(version.getText().matches("[0-9.]+\\.[0-9]+--[0-9.]+"), version.getText());
        WebView webView = find(about, "#webView");
        // The WebView loads its page asynchronously, so the document is polled until its text
        // shows.
        waitUntil("the About text shows", () -> webView.getEngine().getDocument() != null
                && webView.getEngine().getDocument().getDocumentElement().getTextContent().contains("local disk"));

        // Seven clicks leave the special setting off; the eighth turns it on and makes the Special
        // menu visible at once. The handler is called with a null event, so it must not read the
        // event.
        for (int click = 1; click <= 7; click++) {
            onFx(() -> version.getOnMouseClicked().handle(null));
        }
        assertFalse(prefs.getBoolean("specialSettings", false));
        onFx(() -> version.getOnMouseClicked().handle(null));
        assertTrue(prefs.getBoolean("specialSettings", false));
        MenuBar menuBar = find(stage, ".menu-bar");
        assertTrue(onFx(() -> menuBar.getMenus().stream().anyMatch(menu -> "Special".equals(menu.getText()) && menu.isVisible())));

        onFx(() -> button(about, "OK").fire());
        assertFalse(onFx(about::isShowing));
    }

    @Test
    void specialMenuSwitchesTheTargetSystemOnlyWhileLoggedOut() {
        prefs.put("country", "PL");
        prefs.putBoolean("specialSettings", true);
        start();
        waitUntil("the login screen shows", () -> find(stage, "#codeLabel") != null);
        // Return leaves the login screen for the main screen while still logged out.
        onFx(() -> button(stage, "Return").fire());

        // While logged out the Test item is enabled, and selecting it stores TEST under
        // targetSystem.
        RadioMenuItem test = (RadioMenuItem) onFx(() -> menuItem(stage, "Test"));
        assertFalse(test.isDisable());
        onFx(() -> test.setSelected(true));
        assertEquals("TEST", prefs.get("targetSystem", null));

        // With a token stored, firing Login moves to the logged-in state, where the Test item is
        // disabled.
        prefs.put("token", "token-1");
        onFx(() -> menuItem(stage, "Login").fire());
        assertTrue(test.isDisable());
    }
}
