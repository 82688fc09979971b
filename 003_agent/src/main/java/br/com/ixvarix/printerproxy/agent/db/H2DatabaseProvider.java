/*
 * Runs an embedded H2 database through a JDBC connection pool. `start` loads the driver and builds
 * a file URL under workDir/data named after the install id. It then creates a pool limited to 10
 * connections and opens one connection to check that the setup works. `getConnection` needs
 * `start` to have run, with no `stop` since. `stop` disposes the pool and clears it, so a later
 * `start` can create a new one.
 */
package br.com.ixvarix.printerproxy.agent.db;

import br.com.ixvarix.printerproxy.agent.AgentError;
import br.com.ixvarix.printerproxy.agent.GppAgentException;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;

import org.h2.api.ErrorCode;
import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2DatabaseProvider implements DatabaseProvider {
  private static final Logger LOG = LoggerFactory.getLogger(H2DatabaseProvider.class);
  
  private static final int POOL_MAX_CONNECTIONS = 10;
  /**
   * Null before `start` and again after `stop`.
   */
  private JdbcConnectionPool pool;
  
  @Override
  public void start(String workDir, String installId) {
    LOG.info("Configurando H2 database provider...");
    
    try {
      Class.forName("org.h2.Driver");
    } catch (ClassNotFoundException e) {
      throw new GppAgentException(AgentError.DB_CONNECTION_ERROR, e, "H2", "JDBC driver ausente.");
    }
    
    // For workDir "/opt/gpp" and installId "42" on a Unix path, this gives
    // "jdbc:h2:/opt/gpp/data/gpp-42;IGNORECASE=TRUE;". IGNORECASE makes H2 compare text without
    // regard to case.
    String url = "jdbc:h2:" + Paths.get(workDir, "data", "gpp-" + installId).toString() + ";IGNORECASE=TRUE;";
    
    try {
      LOG.info("Criando pool de conexões...");
      pool = JdbcConnectionPool.create(url, "sa", "");
      pool.setMaxConnections(POOL_MAX_CONNECTIONS);
      
      // Opening and closing one connection brings a bad URL or a locked database file to light
      // during `start`. Without it the problem would appear at first use. Because `getConnection`
      // wraps the `SQLException`, the catch below looks at the cause.
      try (Connection c = getConnection()) {
        LOG.info("Configuração validada.");        
      }
      
      LOG.info("Pronto.");
    } catch (Exception e) {
      // Tratar o caso de obter erro de conexão por conta de um
      // lockfile preexistente (outra instância em execução
      // ou sessão anterior terminada de forma anormal).
      if (e.getCause() instanceof SQLException) {
        SQLException se = (SQLException) e.getCause();
        // H2 reports this code when another process, or a previous session that ended abnormally,
        // still holds the database file lock.
        if (ErrorCode.DATABASE_ALREADY_OPEN_1 == se.getErrorCode()) {
          LOG.error("Encontrei um arquivo de lock preexistente para o banco de dados. Isso pode indicar que já existe um servi"
              + "ço do agente em execução ou que a sessão anterior foi terminada de forma anormal. Se não houver serviço do"
              + " GPP Agent em execução, apague o arquivo de lock e reinicie o serviço.");
        }
        // SQL failures report their SQL state as the detail, while other failures report the
        // exception message.
        throw new GppAgentException(AgentError.DB_CONNECTION_ERROR, e, "H2", se.getSQLState());
      }
      
      throw new GppAgentException(AgentError.DB_CONNECTION_ERROR, e, "H2", e.getMessage());
    }
  }

  @Override
  public void stop() {
    if (pool != null) {
      LOG.info("Encerrando H2 database.");

      // Setting the field to null afterwards makes a second `stop` do nothing.
      pool.dispose();
      pool = null;
    }
  }

  @Override
  public Connection getConnection() {
    Connection cn = null;
    try {
      cn = pool.getConnection();
      if (LOG.isDebugEnabled()) {
        LOG.debug("H2 pool | # Active Connections: {}", pool.getActiveConnections());
      }
      // Autocommit is off, so callers must commit or roll back, and then close the connection to
      // return it to the pool.
      cn.setAutoCommit(false);
      return cn;
    } catch (SQLException e) {
      try {
        // `cn` is non-null only when the pool gave out a connection and `setAutoCommit` then
        // failed; closing it returns it to the pool.
        if (cn != null)
          cn.close();
      } catch (SQLException e1) {
        LOG.error("Erro ao fechar conexão", e1);
      }
      throw new RuntimeException("Erro ao obter conexão.", e);
    }
  }

}
