/*
 * Checks that noned.unzipFolder writes zip entries into a target folder, keeping entries in
 * subfolders, and that it rejects with an IOException an entry whose name leads out of that
 * folder. The zip helper builds the archives in a JUnit temporary folder, and UpdateRunTest also
 * uses it to build the update archive it serves.
 */
package secret;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnzipTest {

    @TempDir
    Path dir;

    /**
     * Reads the varargs in pairs, name then content, so an odd count throws
     * ArrayIndexOutOfBoundsException at the last name; content is encoded with getBytes in the
     * platform default charset.
     */
    static Path zip(Path file, String... namesAndContents) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(file))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndContents[i]));
                zos.write(namesAndContents[i + 1].getBytes());
                zos.closeEntry();
            }
        }
        return file;
    }

    @Test
    void unpacksTopAndSubFolderFiles() throws IOException {
        Path target = dir.resolve("update");
        noned.unzipFolder(zip(dir.resolve("update.zip"), "a.txt", "top", "sub/b.txt", "inner"), target);
        assertEquals("top", Files.readString(target.resolve("a.txt")));
        assertEquals("inner", Files.readString(target.resolve("sub/b.txt")));
    }

    @Test
    void refusesEntriesThatClimbOut() throws IOException {
        Path target = dir.resolve("update");
        IOException e = assertThrows(IOException.class, () -> noned.unzipFolder(zip(dir.resolve("update.zip"), "../evil.txt", "x"), target));
        assertTrue(e.getMessage().startsWith("Bad zip entry"));
        // This is the parent of the target, where ../evil.txt would land.
        assertFalse(Files.exists(dir.resolve("evil.txt")));
    }
}
