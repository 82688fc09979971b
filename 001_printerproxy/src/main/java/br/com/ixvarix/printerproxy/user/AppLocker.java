package br.com.ixvarix.printerproxy.user;

import br.com.ixvarix.printerproxy.util.GppUtils;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Garante uma única janela em execução: lock de arquivo em {@link GppUtils#APP_WORK_DIR}.
 */
public class AppLocker {

	private static final AppLocker I = new AppLocker();

	private FileChannel channel;
	private FileLock lock;

	public static AppLocker instance() {
		return I;
	}

	/**
	 * true quando este processo obteve o lock; false quando outro o detém.
	 */
	public synchronized boolean tryLock() throws IOException {
		FileChannel ch = FileChannel.open(Paths.get(GppUtils.APP_WORK_DIR, ".gui.lock"), StandardOpenOption.CREATE,
				StandardOpenOption.WRITE);
		FileLock l;
		try {
			l = ch.tryLock();
		} catch (OverlappingFileLockException e) {
			l = null;
		}
		if (l == null) {
			ch.close();
			return false;
		}
		channel = ch;
		lock = l;
		return true;
	}

	public synchronized void unlock() throws IOException {
		if (lock != null) {
			lock.release();
			channel.close();
			lock = null;
		}
	}
}
