/*
 * Database lifecycle: start in a folder for an install id, give out connections, stop.
 */
package br.com.ixvarix.printerproxy.agent.db;

import java.sql.Connection;

public interface DatabaseProvider {

  void start(String workDir, String installId);

  void stop();

  Connection getConnection();
}
