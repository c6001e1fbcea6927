/*
 * Starts the JavaFX toolkit once per JVM when the class loads and keeps it running when the last
 * window closes. Around that it offers blocking helpers: run code on the FX thread and wait for
 * its result, poll a condition until it holds, find nodes, buttons, menu items and windows, hide
 * every window, and reset the application's preferences. onFx and waitUntil each give up after
 * twenty seconds and fail the test.
 */
package com.talrelio.archiveApp;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test helpers: the FX toolkit, running code on its thread, waiting for the UI, the preferences.
 */
public final class FxTestSupport {

    static {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test class
        }
        // Without this, hiding every window in a test's teardown would stop the toolkit and later
        // tests could not run.
        Platform.setImplicitExit(false);
    }

    private FxTestSupport() {
    }

    public static <T> T onFx(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        try {
            // Blocks the caller for up to 20 seconds; a timeout, or the callable's exception
            // wrapped in ExecutionException, becomes an AssertionError. Calling this from the FX
            // thread itself would wait out the timeout, since the task is queued behind the
            // caller.
            return task.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void onFx(Runnable runnable) {
        onFx(() -> {
            runnable.run();
            return null;
        });
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        // The condition is checked on the FX thread each round, 50 ms apart, until it holds or the
        // 20 seconds pass.
        while (!onFx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T find(Stage stage, String selector) {
        // CSS lookup returns the first match or null, which the waitUntil conditions rely on to
        // tell whether a screen shows.
        return (T) stage.getScene().getRoot().lookup(selector);
    }

    public static Button button(Stage stage, String text) {
        // Matched by exact text; throws NoSuchElementException when no button carries it.
        return stage.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    public static MenuItem menuItem(Stage stage, String text) {
        MenuBar menuBar = find(stage, ".menu-bar");
        // Searches only the direct items of each top-level menu, not submenus.
        return menuBar.getMenus().stream().flatMap(menu -> menu.getItems().stream())
                .filter(item -> text.equals(item.getText())).findFirst().orElseThrow();
    }

    public static void hideWindows() {
        // Copied first because hiding a window removes it from the live list being walked.
        onFx(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    public static Stage window(String title) {
        return (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
                .findFirst().orElse(null);
    }

    /**
     * Fresh preferences for the app (the build points them at target/prefs), with an appId so no
     * network card is needed.
     */
    public static Preferences freshPreferences() throws Exception {
        // The node of ArchiverClientContext's package, which is the package of these tests too.
        Preferences prefs = Preferences.userNodeForPackage(ArchiverClientContext.class);
        prefs.clear();
        prefs.put("appId", "test-app");
        // Flushed so the cleared node and the new appId reach the backing store before the
        // application starts.
        prefs.flush();
        return prefs;
    }
}
