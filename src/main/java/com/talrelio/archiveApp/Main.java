/*
 * Starts the JavaFX application. start builds the Spring context from applicationContext.xml,
 * registers the running Application as a singleton bean, titles the primary stage from the message
 * source, then hands the stage to ScreensController before the main FXML screen is loaded. The
 * static application field is set first, so getApplication already works for code that runs during
 * startup.
 */
package com.talrelio.archiveApp;

import com.talrelio.archiveApp.screen.ScreensController;

import javafx.application.Application;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Main App
 */
public class Main extends Application {
    private static final Logger logger = Logger.getLogger(Main.class);
    private static javafx.application.Application application;

    public static Application getApplication() {
        return application;
    }

    @Override
    public void start(final Stage primaryStage) throws Exception {
        application = this;
        ApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
        ConfigurableListableBeanFactory beanFactory = ((ConfigurableApplicationContext)context).getBeanFactory();
        // Registered under the canonical class name so that beans can reach the live Application
        // instance.
        beanFactory.registerSingleton(this.getClass().getCanonicalName(), this);

        FxMessageSource messageSource = context.getBean(FxMessageSource.class);

        // set title
        primaryStage.setTitle(messageSource.getText("applicationTitle"));

        // set up screens controller
        ScreensController screensController = context.getBean(ScreensController.class);
        screensController.init(primaryStage);

        // set main screen
        screensController.loadScreen("/fxml/MainScene.fxml");
    }

    public static void main(String[] args) {
        // launch blocks until the application exits and calls start on the FX application thread.
        launch(args);
    }
}
