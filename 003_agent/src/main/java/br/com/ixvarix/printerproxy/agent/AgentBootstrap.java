/*
 * Starts the agent process. It applies the proxy settings first, then starts the embedded database
 * only when an installation file exists, and then opens an RMI registry on loopback at the first
 * free port of AGENT_PORT_RANGE and binds eight remote services. Finally it schedules the periodic
 * update check. The chosen port is kept in the package-visible static field port, which code in
 * the same package reads to find the registry.
 */
package br.com.ixvarix.printerproxy.agent;

import br.com.ixvarix.printerproxy.FileRepository;
import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.agent.api.ClientResourceService;
import br.com.ixvarix.printerproxy.agent.api.InstallationResourceService;
import br.com.ixvarix.printerproxy.agent.api.PingResourceService;
import br.com.ixvarix.printerproxy.agent.api.PreferencesResourceService;
import br.com.ixvarix.printerproxy.agent.api.PrinterResourceService;
import br.com.ixvarix.printerproxy.agent.api.ProxyOptionsResourceService;
import br.com.ixvarix.printerproxy.agent.api.RegistryResourceService;
import br.com.ixvarix.printerproxy.agent.api.UpdatePrefsResourceService;
import br.com.ixvarix.printerproxy.agent.db.DatabaseProvider;
import br.com.ixvarix.printerproxy.agent.db.H2DatabaseProvider;
import br.com.ixvarix.printerproxy.agent.net.ProxyConfigurator;
import br.com.ixvarix.printerproxy.agent.updaterclient.GtiPrinterProxyAutoUpdateTask;
import br.com.ixvarix.printerproxy.config.InstallationInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.RMISocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe principal do gpp-agent. main retorna após a iniciação; as threads do RMI mantêm o
 * processo no ar.
 */
public class AgentBootstrap {

	private static final Logger log = LoggerFactory.getLogger(AgentBootstrap.class);

	// Mantém o registro RMI alcançável; port é a porta escolhida em AGENT_PORT_RANGE.
	private static Registry registry;
	static int port;

	public static void main(String[] args) throws Exception {
		log.info("Iniciando gpp-agent {}...", GppConstants.APP_VERSION);

		// Runs first, so the proxy settings are in place before the registry and the timer start.
		new ProxyConfigurator().configure();
		setupDatabase();
		setupRegistry();

		// Primeira busca de atualização um minuto após a iniciação; depois, a cada hora.
		TimerService.instance().agendarExecucaoPeriodica(new GtiPrinterProxyAutoUpdateTask(), 60 * 1000, 60 * 60 * 1000);

		log.info("gpp-agent iniciado.");
	}

	private static void setupDatabase() {
		InstallationInfo info = FileRepository.load(InstallationResourceService.INFO_PATH, InstallationInfo.class);
		// Without whoami.dat the agent still starts and serves RMI, only without a database.
		if (info == null) {
			log.info("Nenhuma instalação salva em {}. Banco de dados não iniciado.", InstallationResourceService.INFO_PATH);
			return;
		}
		DatabaseProvider db = new H2DatabaseProvider();
		// Database files go in whoami.dat's folder and are named from the install id; for install
		// id teste-boot the test finds data/gpp-teste-boot.mv.db there.
		db.start(InstallationResourceService.INFO_PATH.getParent().toString(), info.getInstallId());
		// Stops the database when the JVM shuts down normally.
		Runtime.getRuntime().addShutdownHook(new Thread(db::stop));
	}

	private static void setupRegistry() throws IOException {
		// Registro e serviços só em loopback; os stubs apontam para 127.0.0.1.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// RMISocketFactory.setSocketFactory may be called only once per JVM and throws if a
		// factory is already set, so an existing factory is kept.
		if (RMISocketFactory.getSocketFactory() == null) {
			RMISocketFactory.setSocketFactory(new RMISocketFactory() {
				public Socket createSocket(String host, int port) throws IOException {
					return new Socket(host, port);
				}

				public ServerSocket createServerSocket(int port) throws IOException {
					// A backlog of 0 means the default one; binding to the loopback address keeps
					// the registry and the services off the other network interfaces.
					return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
				}
			});
		}

		// Primeira porta livre da faixa do agente.
		Registry reg = null;
		int p = GppConstants.AGENT_PORT_RANGE[0];
		while (reg == null) {
			try {
				// An ExportException here means the port is taken; any other RemoteException
				// propagates at once.
				reg = LocateRegistry.createRegistry(p);
			} catch (ExportException e) {
				// Past the last port of the range, the last failure is rethrown; for example, with
				// range 64300 to 64399 and 64300 busy, the loop settles on 64301.
				if (p >= GppConstants.AGENT_PORT_RANGE[1]) {
					throw e;
				}
				// p++ is evaluated as an argument, so the port advances even when debug logging is
				// off; the old port is the one logged.
				log.debug("Porta {} ocupada.", p++);
			}
		}
		registry = reg;
		port = p;

		// Built after the socket factory is installed; each UnicastRemoteObject is exported when
		// constructed, so its endpoint also listens through the loopback factory.
		Remote[] services = { new ClientResourceService(), new PingResourceService(), new RegistryResourceService(),
				new InstallationResourceService(), new PreferencesResourceService(), new PrinterResourceService(),
				new ProxyOptionsResourceService(), new UpdatePrefsResourceService() };
		for (Remote service : services) {
			// Cada serviço é publicado com o nome simples da sua interface, ex.: "InstallationResourceApi".
			registry.rebind(service.getClass().getInterfaces()[0].getSimpleName(), service);
		}
		log.info("Registro RMI em 127.0.0.1:{} com {} serviços.", port, services.length);
	}
}
