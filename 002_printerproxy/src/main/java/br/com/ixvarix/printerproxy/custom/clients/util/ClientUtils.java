package br.com.ixvarix.printerproxy.custom.clients.util;

import br.com.ixvarix.printerproxy.custom.clients.GaceClient;
import br.com.ixvarix.printerproxy.custom.clients.IClient;
import br.com.ixvarix.printerproxy.custom.clients.annotations.Priority;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ClientUtils {

    private ClientUtils() {
    }

    /**
     * GaceClient is the one custom client, so every tenant is served by it.
     */
    public static IClient getCustomClientByTenantId(String tenantId) {
        return new GaceClient(tenantId);
    }

    /**
     * One instance of each custom client, ordered by their @Priority.
     */
    public static List<IClient> getAllCustomClients() {
        List<IClient> clients = new ArrayList<>();
        clients.add(new GaceClient());
        clients.sort(Comparator.comparingInt(c -> c.getClass().getAnnotation(Priority.class).value()));
        return clients;
    }
}
