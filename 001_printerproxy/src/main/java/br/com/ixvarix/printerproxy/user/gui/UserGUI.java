/*
 * Opens a fixed-size JavaFX window whose WebView loads a local diagnostic page. It exits at once
 * if AppLocker cannot take its lock, and it releases the lock when the window is closed. When a
 * page load goes from RUNNING to FAILED, the first failure shows a status page built from a
 * bundled HTML template and runs the user bootstrap through GppUtils. Later failures show an error
 * page instead, and every failure schedules a reload of the same URL after a pause. main runs a
 * bootstrap check before handing control to launch.
 */
package br.com.ixvarix.printerproxy.user.gui;

import br.com.ixvarix.printerproxy.user.AppLocker;
import br.com.ixvarix.printerproxy.util.GppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserGUI extends Application {

	private static final Logger LOG = LoggerFactory.getLogger(UserGUI.class);

	/**
	 * Loaded once in start and loaded again after each failed load.
	 */
	private static String url = "http://localhost:7000/#/diagnostic";

	/**
	 * Token in the template that is replaced by the status message; $BACKGROUND_COLOR is replaced
	 * by a CSS class name in the same way.
	 */
	private static final String INIT_STATUS = "$INIT_STATUS";

	private static StringBuilder fHome;

	private static String waitingPage;

	private static String waitingPageSevere;

	/**
	 * Incremented only by correctInitialization, which runs only while count is 0, so it goes from
	 * 0 to 1 and then stays at 1.
	 */
	private int count = 0;

	static {
		// Runs at class load. readLine drops line terminators, so the lines are joined without
		// newlines. Any exception, such as one caused by a missing resource, replaces the template
		// with a plain message that has no placeholders, so both pages then show that same text.
		try {
			InputStream fHomeStream = UserGUI.class.getResourceAsStream("/www/fhome.html");
			BufferedReader in = new BufferedReader(new InputStreamReader(fHomeStream, StandardCharsets.UTF_8));
			fHome = new StringBuilder();
			while (in.ready()) {
				fHome.append(in.readLine());
			}
			in.close();
		} catch (Exception e) {
			fHome = new StringBuilder("Contatar suporte da CABTEC GTI.");
		}
	}

	public static boolean isGUIIndeed = false;

	@Override
	public void start(Stage primaryStage) {
		try {
			// Se o lock falha é porque outra instância da GUI já está em execução!
			if (!AppLocker.instance().tryLock()) {
				LOG.debug("App já em execução.");
				Platform.exit();
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Platform.exit();
			return;
		}

		primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				try {
					AppLocker.instance().unlock();
					System.out.println("Closing GUI");
				} catch (Exception ex) {
					System.out.print("Erro ao fechar GUI: " + ex.getMessage());
				}
			}
		});

		// Resources
		primaryStage.getIcons().add(new Image(UserGUI.class.getResourceAsStream("/cabtec.png")));

		final WebView view = new WebView();

		// Both pages are rebuilt from the template on every state change of the load worker,
		// including state changes that are not failures.
		view.getEngine().getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
			waitingPage = fHome.toString().replace(INIT_STATUS, "Realizando correção no serviço de impressão...")
					.replace("$BACKGROUND_COLOR", "bg-green");
			waitingPageSevere = fHome.toString().replace(INIT_STATUS,
					"Falha na correção no serviço de impressão. Favor reexecutar este aplicativo <u>como administrador</u>.")
					.replace("$BACKGROUND_COLOR", "bg-red");

			if (oldValue == Worker.State.RUNNING && newValue == Worker.State.FAILED) {

				System.out.println("[WARN] Trocou estado de Running para Failed.");

				// First failure: count is 0, so the green page loads, the bootstrap runs and count
				// becomes 1. Every later failure finds count at 1 and loads the red page without
				// running the bootstrap again.
				if (count == 0) {
					view.getEngine().loadContent(waitingPage);
					correctInitialization();
				} else {
					view.getEngine().loadContent(waitingPageSevere);
				}

				// count is always 1 by this line, because the first failure increments it just
				// above, so every reload waits 10 seconds.
				PauseTransition pause = new PauseTransition(Duration.seconds(count == 1 ? 10 : 1));

				pause.setOnFinished(evt -> {
					LOG.warn("[WARN] Tentando reload na seguinte URL [{}].", url);
					view.getEngine().load(url);
				});

				pause.play();
			}
		});

		LOG.debug("Tentando load na seguinte URL [{}].", url);
		view.getEngine().load(url);

		StackPane root = new StackPane();
		root.getChildren().add(view);

		Scene scene = new Scene(root, 800, 620);

		primaryStage.setTitle("GTI Printer Proxy - VB360 - Cabtec GTI");
		primaryStage.setScene(scene);
		primaryStage.setFullScreen(false);
		primaryStage.setResizable(false);

		primaryStage.show();

	}

	/**
	 * The increment follows the bootstrap call, so the bootstrap runs only on the first failure.
	 */
	private void correctInitialization() {
		GppUtils.runGppUserBootstrap();
		count++;
	}

	/**
	 * main method.
	 * 
	 * @param args param
	 * @throws IOException Caso ocorra algum erro de IO
	 */
	public static void main(String[] args) throws IOException {
		// Set before the bootstrap check and before launch, so both run with the flag already
		// true.
		isGUIIndeed = true;

		GppUtils.correctAutomaticInitializationGppUserBootstrapJustInCase();

		// Tells the JDK's HTTP client to allow headers it normally blocks; it must be set before
		// the client's first use.
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");

		launch(args);
	}

}
