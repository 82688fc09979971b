/*
 * Reads and writes objects as pretty-printed JSON files on the local disk through one shared Gson
 * instance. load checks the path before parsing: a missing file gives null, and a directory or an
 * unreadable file is reported as a GppFileException with its error type. write turns the object
 * into JSON before it opens the file, then creates or overwrites the file. Every IOException is
 * wrapped with the path.
 */
package br.com.ixvarix.printerproxy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obadaro.jinah.common.util.Preconditions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/*
 * Local File Repository
 */
public class FileRepository {
    /**
     * Gson instances are thread-safe, so this one instance serves every load and write.
     */
    protected static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private FileRepository() {
    }

    public static <T> T load(Path from, Class<T> type) throws GppFileException {
        Preconditions.checkArgumentNotNull(from, "from is required");
        Preconditions.checkArgumentNotNull(null != type, "type is required");

        try {
            File f = from.toFile();
            // Only a regular, readable, existing file reaches the parser, and it is decoded as
            // UTF-8.
            if (f.exists() && f.isFile() && f.canRead()) {
                try (BufferedReader r = Files.newBufferedReader(from, Charset.forName("utf-8"))) {
                    return gson.fromJson(r, type);
                }
            } else if (!f.exists()) {
                // A missing file is not an error: callers get null and must check for it before
                // use.
                return null;
            } else if (!f.isFile()) {
                throw new GppFileException(GppFileException.ErrorType.NOT_A_FILE, from.toString());
            } else if (!f.canRead()) {
                throw new GppFileException(GppFileException.ErrorType.READ_ACCESS, from.toString());
            } else {
                return null;
            }
        } catch (IOException e) {
            throw new GppFileException(GppFileException.ErrorType.READING, from.toString(), e);
        }
    }

    public static void write(Path to, Object data) throws GppFileException {
        Preconditions.checkArgumentNotNull(to, "to is required");
        Preconditions.checkArgumentNotNull(null != data, "data is required");

        try {
            // The JSON is built before the file is touched, so if serialization throws, the
            // existing file has not been truncated yet.
            String content = gson.toJson(data);

            File f = to.toFile();
            if (f.exists() && !f.isFile()) {
                throw new GppFileException(GppFileException.ErrorType.NOT_A_FILE, to.toString());
            }

            // CREATE makes the file if it is absent, and TRUNCATE_EXISTING empties it first, so no
            // old content is left past the new content; this overload writes UTF-8.
            try (BufferedWriter w = Files.newBufferedWriter(to, StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.CREATE)) {
                w.write(content);
            }

        } catch (IOException e) {
            throw new GppFileException(GppFileException.ErrorType.WRITING, to.toString(), e);
        }
    }
}
