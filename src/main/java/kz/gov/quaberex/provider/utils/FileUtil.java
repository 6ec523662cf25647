/*
 * Reads whole files or URL contents into byte arrays, writes byte arrays to files, and turns file
 * paths into file: URLs. Each method opens and closes its own stream, and the class holds no
 * state.
 */
package kz.gov.quaberex.provider.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

@Deprecated
public class FileUtil {
    public static byte[] readFile(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        // content length is -1 when unknown
        try (InputStream in = connection.getInputStream();
                ByteArrayOutputStream tmpOut = new ByteArrayOutputStream(
                        Math.max(connection.getContentLength(), 0));){
            byte[] buf = new byte[512];
            while (true) {
                // Reads in 512-byte chunks until read returns -1, so a stream that gives zero
                // bytes yields an empty array.
                int len = in.read(buf);
                if (len == -1) {
                    break;
                }
                tmpOut.write(buf, 0, len);
            }
            return tmpOut.toByteArray();
        }
    }

    public static byte[] readFile(String absolutePath) throws IOException {
        try (InputStream is = new FileInputStream(absolutePath);){
            return is.readAllBytes();
        }
    }

    public static URL getUrl(String absolutePath) throws MalformedURLException {

        // File.toURI makes the path absolute, so a relative path is resolved against the working
        // directory.
        return new File(absolutePath).toURI().toURL();
    }

    public static void writeFile(byte[] content, String absolutePath) throws IOException {
        // FileOutputStream without the append flag truncates an existing file before content is
        // written.
        try (OutputStream os = new FileOutputStream(absolutePath);){
            os.write(content);
        }
    }
}
