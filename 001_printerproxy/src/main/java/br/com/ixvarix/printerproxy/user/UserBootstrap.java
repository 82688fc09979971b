/*
 * Starts the user-side printer proxy agent. main sets up the shutdown hook, networking and a
 * stop-file watcher, then builds one Vert.x instance and deploys its verticles, and finally
 * connects to gpp-agent through GppClientRegistry. A static initializer points Log4j at
 * log4j2-user.xml before main takes its logger, and the other static methods rely on main having
 * assigned that logger. A failed agent connection does not stop start-up: a daemon thread retries
 * it every 15 seconds. The process can be stopped from outside by creating .KYSMF in the work
 * directory, which a watcher thread turns into System.exit(0).
 */
package br.com.ixvarix.printerproxy.user;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.GppException;
import br.com.ixvarix.printerproxy.VertxExceptions;
import br.com.ixvarix.printerproxy.user.backend.DiagnosticsVert;
import br.com.ixvarix.printerproxy.user.backend.GppClientRegistry;
import br.com.ixvarix.printerproxy.user.backend.PrintingServiceVert;
import br.com.ixvarix.printerproxy.user.backend.UIServerBoostrapVertx;
import br.com.ixvarix.printerproxy.user.backend.UInstallationResourceVert;
import br.com.ixvarix.printerproxy.user.backend.UPreferencesResourceVert;
import br.com.ixvarix.printerproxy.user.backend.UPrinterResourceVert;
import br.com.ixvarix.printerproxy.user.backend.UProxyOptionsResourceVert;
import br.com.ixvarix.printerproxy.user.backend.UUpdatePrefsResourceVert;
import br.com.ixvarix.printerproxy.user.backend.WsReceiverVertx;
import br.com.ixvarix.printerproxy.util.GppUtils;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.Security;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe principal do GTI Printer Proxy Agent.
 */
public class UserBootstrap {

	private static Logger log;

	/**
	 * Set to true only by main, so it tells whether the process was started through this class.
	 */
	public static boolean isBootstrapIndeed = false;

	public static String installationId;

	private static final String KYSMF = ".KYSMF";

	private static Thread tWatcher;
	
	static {
		// logger específico para o User Bootstrap
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		// Runs once at class load, before main obtains its logger, so loggers taken afterwards use
		// the user-specific configuration. If the resource cannot be turned into a URI, the class
		// fails to load with an Error.
		try {
			context.setConfigLocation(UserBootstrap.class.getResource("/log4j2-user.xml").toURI());
		} catch (URISyntaxException e) {
			LoggerFactory.getLogger("USER_BOOTSTRAP").error("Erro ao recuperar log4j2-user.xml", e);
			throw new Error("Não foi possível recuperar o arquivo log4j2-user.xml", e);
		}
	}

	public static void main(String[] args) {
		
		isBootstrapIndeed = true;
		
		log = LoggerFactory.getLogger(UserBootstrap.class);
		
		log.info("Iniciando...");

		// The shutdown hook is added first so that even an early exit gets logged. The Vert.x
		// services start before the agent connection, so they are up even while gpp-agent is
		// unreachable.
		try {
			addShutdownHook();
			splash();
			setupNetwork();
			setupKYSMFMonitor();
			setupPrintingService();

			try {
				setupAgentEndpoint();
			} catch (Exception e) {
				log.error("Erro ao conectar com gpp-agent. Continuarei tentando.", e);
				// The retry thread sleeps 15 s before each attempt and stops on the first success.
				// An interrupt during the sleep ends it without connecting. As a daemon thread it
				// does not keep the JVM alive.
				Thread t = new Thread(() -> {
					boolean conectei = false;
					long intervalo = 1000*15;
					do {
						try {
							Thread.sleep(intervalo);
						} catch (Exception e1) {
							log.warn("Saindo devido a {}", e1);
							return;
						}
						log.info("Tentando conexão com gpp-agent...");
						try {
							setupAgentEndpoint();
							conectei = true;
							log.info("GPP-AGENT CONECTADO!");
						} catch (Exception e2) {
							log.error("Ainda não consegui conectar com o gpp-agent. Motivo: {}", e2.getMessage());
						}
					} while (!conectei);				
				});
				t.setDaemon(true);
				t.start();
			}

			log.info("Iniciado.");
		} catch (GppException e) {
			log.error("Erro durante a iniciação do GppUserAgent", e);
			System.exit(-1);
		} catch (Exception e) {
			log.error("Erro não identificado durante a iniciação do GppUserAgent. Detalhes no stacktrace.", e);
			System.exit(-1);
		}

	}

	private static void setupKYSMFMonitor() {
		// A .KYSMF left in place is deleted before the watch is registered, so only a file created
		// or modified afterwards counts as a stop request.
		Path p = Paths.get(GppUtils.APP_WORK_DIR, KYSMF);
		try {
			if (Files.deleteIfExists(p))
				log.warn("Encontrei o arquivo {} durante startup. Removido e ignorado.", KYSMF);
		} catch (IOException e) {
			log.error("Erro ao verificar existência do arquivo {}", KYSMF, e);
		}
		try {
			Path pRoot = Paths.get(GppUtils.APP_WORK_DIR);
			WatchService watcher = pRoot.getFileSystem().newWatchService();
			WatchKey wk = pRoot.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
			tWatcher = new Thread(new Runnable() {				
				public void run() {
					// pollEvents does not block, so the loop looks every 5 seconds. reset runs
					// right after polling so the key keeps queuing events while this batch is
					// handled. Events for other files in the directory are ignored.
					while (wk.isValid()) {
						List<WatchEvent<?>> events = wk.pollEvents();
						wk.reset();
						events.forEach(we -> {
							Path path = (Path)we.context();
							if (path.endsWith(KYSMF)) {
								log.warn("Fui solicitado a encerrar a aplicação (KYSMF). Finalizando.");
								try {
									pRoot.resolve(path).toFile().delete();
								} catch (Exception e1) {
									log.warn("Não consegui remover o arquivo {}", path, e1); 
								}								
								// The request file is deleted before exiting so it is not left
								// behind for the next start. Exit status 0 marks the stop as
								// requested rather than failed.
								System.exit(0);
								return;
							}
						});						
						try {
							Thread.sleep(1000*5);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			});
			tWatcher.start();
		} catch (Exception e) {
			log.error("Erro ao configurar KYSMF monitor.", e);
		}
		
	}

	private static void setupPrintingService() {
		log.info("Setup Services");
		DeploymentOptions opts = new DeploymentOptions();
		// Derived from the gpp.work system property. It is set before Vertx.vertx is called so
		// that the new instance picks it up when it is created.
		String cacheDir = System.getProperty("gpp.work") + File.separator + ".vertx";
		log.debug("Vertx cache dir em '{}'.", cacheDir);
		System.setProperty("vertx.cacheDirBase", cacheDir);
		Vertx vertx = Vertx.vertx(new VertxOptions()
				.setClustered(false)
				.setEventLoopPoolSize(2)
				.setWorkerPoolSize(2)
			);
		
		// VertxExceptions uses this instance for its shared local map and timers, so it is set
		// before any verticle can call handle.
		VertxExceptions.instance().setVertx(vertx);
				
		int workers = 1;
		// Copies opts and makes it a single-instance worker deployment. Only
		// UInstallationResourceVert uses it, so its work runs on the worker pool instead of an
		// event loop.
		DeploymentOptions workerOpts = new DeploymentOptions(opts)
				.setWorker(true)
				.setInstances(workers);

		vertx.deployVerticle(WsReceiverVertx.class.getName());

		vertx.deployVerticle(UInstallationResourceVert.class.getName(), workerOpts);
		vertx.deployVerticle(UPreferencesResourceVert.class.getName(), opts);
		vertx.deployVerticle(UUpdatePrefsResourceVert.class.getName(), opts);
		vertx.deployVerticle(UProxyOptionsResourceVert.class.getName(), opts);
		vertx.deployVerticle(DiagnosticsVert.class.getName(), opts);

		// o PrintingServiceVert só é implantado após o UPrinterResourceVert
		vertx.deployVerticle(UPrinterResourceVert.class.getName(), opts, ar -> {
			// Runs once the UPrinterResourceVert deployment completes, whether or not that
			// deployment succeeded. A PrintingServiceVert failure closes the whole Vert.x
			// instance, stopping every verticle.
			vertx.deployVerticle(new PrintingServiceVert(), opts, completion -> {
				if (completion.failed()) {
					log.error("Erro ao iniciar PrintingService", completion.cause());
					vertx.close();
				}
			});
		});

		// A failed UI server closes Vert.x. A BindException, such as a port already in use, also
		// exits the process with -1, while other failures leave the JVM running with Vert.x
		// closed.
		vertx.deployVerticle(new UIServerBoostrapVertx(), opts, completion -> {
			if (completion.failed()) {
				log.error("Erro ao iniciar backend", completion.cause());
				vertx.close();
				if (completion.cause() instanceof BindException) {
					// não tem porque manter a app rodando
					System.exit(-1);
				}
			}
		});
	}

	private static void setupAgentEndpoint() {
		log.info("Setup Agent endpoint");
		
		// Both a false return from init and any unexpected exception become RMI_SEM_CONEXAO. A
		// GppException thrown by init is rethrown unchanged so it keeps its own error code.
		try {
			if (!GppClientRegistry.instance().init())
				throw new GppException(UserError.RMI_SEM_CONEXAO);
		} catch (GppException e) {
			throw e;
		} catch (Exception e) {
			throw new GppException(UserError.RMI_SEM_CONEXAO, e);
		}		
	}

	private static void setupNetwork() {
		log.info("Setup network");
		// A TTL of 0 turns off both positive and negative DNS caching, so a host name is resolved
		// again on each lookup. The system property and the security property are both set.
		System.setProperty("networkaddress.cache.ttl", "0");
		System.setProperty("networkaddress.cache.negative.ttl", "0");
		Security.setProperty("networkaddress.cache.ttl", "0");
		Security.setProperty("networkaddress.cache.negative.ttl", "0");
		// Sets the User-Agent that Java's HTTP client sends, carrying the application version. It
		// also makes HttpURLConnection instances follow redirects by default.
		System.setProperty("http.agent", "Mozilla/5.0 GTIPrinterProxy/" + GppConstants.APP_VERSION);
				
		HttpURLConnection.setFollowRedirects(true);
	}

	private static void addShutdownHook() {
		// Logs when the JVM shuts down, including through System.exit from main, a failed UI
		// server bind or the .KYSMF watcher.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			
			@Override
			public void run() {
				log.warn("Serviço finalizado graciosamente.");
			}
		}));
		
	}

	/**
	 * Logs a banner with the application name, version, build date and the java.home in use.
	 */
	private static void splash() {
		log.info(new StringBuilder("\n").append("#\n")
				.append("# ").append(GppConstants.APP_NAME)
				.append(" v").append(GppConstants.APP_VERSION)
				.append("\n")
				.append("# [").append(GppConstants.APP_BUILD_DATE)
				.append("]\n")
				.append("# JAVA_HOME=").append(System.getProperty("java.home"))
				.append("\n")
				.append("# ")
				.toString());
	}
}
