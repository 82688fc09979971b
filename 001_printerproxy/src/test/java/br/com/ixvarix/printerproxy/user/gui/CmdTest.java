package br.com.ixvarix.printerproxy.user.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CmdTest {

	@Test
	void aCommandNotWaitedForRunsToTheEndWhateverItWrites(@TempDir Path dir) throws Exception {
		Path fim = dir.resolve("fim");
		// mais saída do que cabe no pipe, e só então o arquivo
		assertTrue(Cmd.exec("teste", false, "sh", "-c", "head -c 1000000 /dev/zero && touch " + fim));

		for (int i = 0; i < 100 && !Files.exists(fim); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.exists(fim));
	}
}
