/*
 * Writes a string to a file path as UTF-8 bytes, replacing any earlier contents.
 */
package app.crypto;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class LocalFileStore {

    public static void save(String path, String text) throws IOException {
        // try-with-resources closes the stream even when the write throws.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
