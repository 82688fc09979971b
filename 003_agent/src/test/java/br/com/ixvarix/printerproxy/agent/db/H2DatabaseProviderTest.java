/*
 * Starts the H2 provider in a temporary folder and runs a trivial query over its connection. It
 * then stops the provider and holds an OS file lock on the database file, as a running agent
 * would. A second start must then fail with DB_CONNECTION_ERROR.
 */
package br.com.ixvarix.printerproxy.agent.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixvarix.printerproxy.agent.AgentError;
import br.com.ixvarix.printerproxy.agent.GppAgentException;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class H2DatabaseProviderTest {

	@Test
	void startsConnectsStopsAndRefusesALockedDatabase(@TempDir Path dir) throws Exception {
		H2DatabaseProvider db = new H2DatabaseProvider();
		// Later the test expects the database file at data/gpp-inst-1.mv.db under this folder,
		// named from the id given here.
		db.start(dir.toString(), "inst-1");
		// The query result of 42 shows the connection really works; try-with-resources closes the
		// result set and the connection before stop.
		try (Connection c = db.getConnection(); ResultSet rs = c.createStatement().executeQuery("SELECT 42")) {
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
		}
		// The provider has to release the file first so the test can take its own lock on it.
		db.stop();

		// O arquivo do banco preso por outro dono, como um agente já em execução.
		try (FileChannel ch = FileChannel.open(dir.resolve("data/gpp-inst-1.mv.db"), StandardOpenOption.WRITE);
				FileLock lock = ch.lock()) {
			// A new provider instance, so the failure comes from the lock alone and not from state
			// left in the first one.
			GppAgentException e = assertThrows(GppAgentException.class, () -> new H2DatabaseProvider().start(dir.toString(), "inst-1"));
			assertEquals(AgentError.DB_CONNECTION_ERROR.code(), e.getGppErrorCode().code());
		}
	}
}
