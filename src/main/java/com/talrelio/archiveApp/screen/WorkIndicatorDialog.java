/*
 * Shows a small window-modal progress dialog while one function runs on a new daemon thread, then
 * closes the dialog and passes the result to each registered consumer in the order they were
 * added. Consumers should be added before the task ends, because end goes through the list once. A
 * function that throws gives null to the consumers, exactly as a function that returns null.
 */
package com.talrelio.archiveApp.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.concurrent.Task;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Modal wait dialog: runs a function off the FX thread while it shows, then closes and hands the
 * result to the end notifications.
 *
 * @param <P> the function's input
 * @param <R> the function's result
 */
public class WorkIndicatorDialog<P, R> {

    private final Stage dialog = new Stage(StageStyle.UTILITY);
    private final List<Consumer<R>> taskEndNotifications = new ArrayList<>();

    public WorkIndicatorDialog(Window owner, String label) {
        dialog.initOwner(owner);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setResizable(false);
        VBox box = new VBox(10, new ProgressIndicator(), new Label(label));
        box.setStyle("-fx-padding: 20; -fx-alignment: center;");
        dialog.setScene(new Scene(box));
    }

    public void addTaskEndNotification(Consumer<R> notification) {
        taskEndNotifications.add(notification);
    }

    public void exec(P parameter, Function<P, R> function) {
        Task<R> task = new Task<R>() {
            @Override
            protected R call() {
                return function.apply(parameter);
            }
        };
        // Task runs both handlers on the FX thread, so consumers may update the UI; on failure
        // they see only null, not the exception.
        task.setOnSucceeded(event -> end(task.getValue()));
        task.setOnFailed(event -> end(null));
        // exec is meant to be called on the FX thread, and show returns there without waiting for
        // the dialog to close.
        dialog.show();
        Thread thread = new Thread(task, "WorkIndicatorDialog");
        // A daemon thread, so a function still running does not keep the JVM alive once the
        // application exits.
        thread.setDaemon(true);
        thread.start();
    }

    private void end(R result) {
        dialog.close();
        taskEndNotifications.forEach(notification -> notification.accept(result));
    }
}
