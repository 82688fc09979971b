package br.com.ixvarix.printerproxy.user.backend;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.user.GppUserException;
import br.com.ixvarix.printerproxy.user.UserError;

import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acesso aos serviços RMI do gpp-agent, cujo registry está em uma das portas de
 * {@link GppConstants#AGENT_PORT_RANGE} em localhost.
 */
public class GppClientRegistry {

	private static final Logger logger = LoggerFactory.getLogger(GppClientRegistry.class);

	private static final GppClientRegistry I = new GppClientRegistry();

	private volatile Registry registry;

	public static GppClientRegistry instance() {
		return I;
	}

	/**
	 * Procura o registry do gpp-agent, porta a porta; true quando o encontra.
	 */
	public boolean init() {
		for (int port = GppConstants.AGENT_PORT_RANGE[0]; port <= GppConstants.AGENT_PORT_RANGE[1]; port++) {
			try {
				Registry r = LocateRegistry.getRegistry("localhost", port);
				if (Arrays.asList(r.list()).contains("InstallationResourceApi")) {
					logger.info("gpp-agent encontrado na porta {}", port);
					registry = r;
					return true;
				}
			} catch (RemoteException e) {
				// nada nesta porta
			}
		}
		return false;
	}

	/**
	 * O serviço RMI de nome name; procura o gpp-agent antes, se ainda não o encontrou.
	 */
	public Remote lookup(String name) {
		if (registry == null && !init()) {
			throw new GppUserException(UserError.RMI_NOT_READY);
		}
		try {
			return registry.lookup(name);
		} catch (NotBoundException e) {
			throw new GppUserException(UserError.RMI_LOOKUP_NOT_BOUND, e, name);
		} catch (ClassCastException e) {
			throw new GppUserException(UserError.RMI_LOOKUP_CAST, e, name);
		} catch (RemoteException e) {
			throw new GppUserException(UserError.RMI_LOOKUP, e, name);
		}
	}
}
