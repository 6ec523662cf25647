/*
 * Writes random bytes to a file and reads them back by path and by URL, then checks that a second,
 * shorter write truncates the file rather than overwriting it in place.
 */
package kz.gov.quaberex.provider.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

    @Test
    void writesAndReadsFileAndUrl(@TempDir Path dir) throws Exception {
        // The fixed seed 1 makes the 1300 bytes the same on every run.
        byte[] content = new byte[1300];
        new Random(1).nextBytes(content);
        String path = dir.resolve("data.bin").toString();
        FileUtil.writeFile(content, path);
        assertArrayEquals(content, FileUtil.readFile(path));
        // getUrl turns the path into a URL, and the URL overload of readFile must return the same
        // bytes.
        assertArrayEquals(content, FileUtil.readFile(FileUtil.getUrl(path)));
        // Writing again replaces the whole file.
        byte[] shorter = Arrays.copyOf(content, 100);
        FileUtil.writeFile(shorter, path);
        assertArrayEquals(shorter, FileUtil.readFile(FileUtil.getUrl(path)));
    }
}
