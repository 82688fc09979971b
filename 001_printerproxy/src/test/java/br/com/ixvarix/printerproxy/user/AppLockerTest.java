/*
 * Checks that AppLocker grants one lock at a time and that unlock lets it be taken again.
 */
package br.com.ixvarix.printerproxy.user;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixvarix.printerproxy.util.GppUtils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class AppLockerTest {

	@Test
	void refusesASecondLockWhileTheFirstIsHeld() throws Exception {
		Files.createDirectories(Paths.get(GppUtils.APP_WORK_DIR));
		assertTrue(AppLocker.instance().tryLock());
		try {
			// Within one JVM the second FileChannel.tryLock throws OverlappingFileLockException,
			// which tryLock returns as false.
			assertFalse(AppLocker.instance().tryLock());
		} finally {
			AppLocker.instance().unlock();
		}
		assertTrue(AppLocker.instance().tryLock());
		AppLocker.instance().unlock();
	}
}
