/*
 * Tests FileRepository's write and load round trip, its answers for a missing path and for a
 * directory, and how GppException builds its message and message key from an error code. The file
 * tests work inside a JUnit temporary folder.
 */
package br.com.ixvarix.printerproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixvarix.printerproxy.config.InstallationInfo;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedJobsTest {

    @TempDir
    Path dir;

    @Test
    void fileRepositoryWritesThenLoads() {
        InstallationInfo info = new InstallationInfo();
        info.setInstallId("inst-1");
        info.setTenantId("tenant-demo");
        Path file = dir.resolve("whoami.dat");

        FileRepository.write(file, info);

        InstallationInfo loaded = FileRepository.load(file, InstallationInfo.class);
        assertEquals("inst-1", loaded.getInstallId());
        assertEquals("tenant-demo", loaded.getTenantId());

        // Counts open file descriptors before and after 50 loads; a growth of 10 or more means
        // load leaves files open.
        long before = openFiles();
        for (int i = 0; i < 50; i++) {
            FileRepository.load(file, InstallationInfo.class);
        }
        assertTrue(openFiles() - before < 10, "load deixou arquivos abertos");
    }

    static long openFiles() {
        // The cast succeeds only where the platform bean is the Unix one, so this check needs a
        // Unix-like JVM.
        return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }

    @Test
    void fileRepositoryAnswersMissingFileAndDirectory() {
        // A path that does not exist loads as null instead of throwing.
        assertNull(FileRepository.load(dir.resolve("none.dat"), InstallationInfo.class));

        // Passing a directory to load or to write fails with a GppFileException whose code equals
        // NOT_A_FILE's.
        GppFileException e = assertThrows(GppFileException.class, () -> FileRepository.load(dir, InstallationInfo.class));
        assertEquals(GppFileException.ErrorType.NOT_A_FILE.code(), e.getGppErrorCode().code());
        e = assertThrows(GppFileException.class, () -> FileRepository.write(dir, new InstallationInfo()));
        assertEquals(GppFileException.ErrorType.NOT_A_FILE.code(), e.getGppErrorCode().code());
    }

    @Test
    void gppExceptionCarriesCodeMessageAndKey() {
        // With code GPP-F0003 and argument "/tmp/x": getMessage puts the code and a colon before
        // the filled template, the first message key holds the bare code with the argument, and
        // message() returns the filled template alone.
        GppException e = new GppException(GppFileException.ErrorType.READING, "/tmp/x");

        assertEquals("GPP-F0003: Erro ao ler o arquivo '/tmp/x'.", e.getMessage());
        assertEquals("GPP-F0003", e.getMessageKeyList().get(0).getKey());
        assertEquals("/tmp/x", e.getMessageKeyList().get(0).getArgs()[0]);
        assertEquals("Erro ao ler o arquivo '/tmp/x'.", e.getGppErrorCode().message("/tmp/x"));
    }
}
