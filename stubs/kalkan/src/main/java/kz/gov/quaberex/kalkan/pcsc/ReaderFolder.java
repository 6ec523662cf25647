/*
 * Stand-in for the card readers of the PC/SC layer and the cards in them: software cards kept in
 * folders. The system property kalkan.pcsc.dir names the folder of readers; each subfolder is one
 * reader, named after it. A reader holds a card when its folder has a file named after a token
 * Storage.getName() (KAZTOKEN, KZIDCARD, ETOKEN_72K, ETOKEN_5110, JACARTA or AKEY); then:
 *   <STORAGE NAME>     the marker of the card's type; its text, if any, is the card's serial number
 *   token.p12          the card's keys and certificates: a PKCS12 made with KeyStore type "PKCS12"
 *                      of the KALKAN provider (Bouncy Castle's, which keeps the aliases' case),
 *                      stored under the card's PIN
 *   public.properties  KZIDCARD only: the card's public part, UTF-8, keys IIN, LASTNAME, FIRSTNAME
 *                      and MIDDLENAME
 *   pin-tries          written here: the wrong PINs given since the last right one; MAX_PIN_TRIES
 *                      of them block the card
 * A key made on the card before its certificate exists is kept with a self-signed placeholder
 * certificate whose subject is PLACEHOLDER.
 */
package kz.gov.quaberex.kalkan.pcsc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class ReaderFolder {
    public static final String DIR_PROPERTY = "kalkan.pcsc.dir";
    public static final int MAX_PIN_TRIES = 10;
    public static final X500Principal PLACEHOLDER = new X500Principal("CN=No certificate yet, O=KALKAN software token");

    private static final Provider BC = new BouncyCastleProvider();

    private final File folder;
    private final String storageName;

    private ReaderFolder(File folder, String storageName) {
        this.folder = folder;
        this.storageName = storageName;
    }

    /** The names of all readers, sorted. */
    public static List<String> readerNames() {
        String dir = System.getProperty(DIR_PROPERTY);
        File[] folders = dir == null ? null : new File(dir).listFiles(File::isDirectory);
        List<String> names = new ArrayList<>();
        if (folders != null) {
            for (File f : folders) {
                names.add(f.getName());
            }
        }
        Collections.sort(names);
        return names;
    }

    /** The storage name of the card in the reader, or null when it holds none. */
    public static String storageOf(String readerName) {
        String dir = System.getProperty(DIR_PROPERTY);
        for (Storage storage : Storage.values()) {
            if (dir != null && storage.isToken() && new File(new File(dir, readerName), storage.getName()).isFile()) {
                return storage.getName();
            }
        }
        return null;
    }

    /** The card of this storage type in the reader; TOKEN_NOT_FOUND when the reader holds no such card. */
    public static ReaderFolder card(String storageName, String readerName) throws KalkanException {
        if (!storageName.equals(storageOf(readerName))) {
            throw new KalkanException(PCSCCode.TOKEN_NOT_FOUND, "no " + storageName + " in the reader " + readerName);
        }
        return new ReaderFolder(new File(System.getProperty(DIR_PROPERTY), readerName), storageName);
    }

    public String getStorageName() {
        return storageName;
    }

    public String getSerial() {
        try {
            return Files.readString(new File(folder, storageName).toPath()).trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A value of the card's public part, or null. */
    public String getPublicPart(String name) {
        File file = new File(folder, "public.properties");
        Properties properties = new Properties();
        if (file.isFile()) {
            try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return properties.getProperty(name);
    }

    /**
     * Presents the PIN and reads the card's keys. A wrong PIN fails with WRONG_PIN carrying
     * "RetryCount" (tries left) and "SW" (63Cx); a blocked card with BLOCKED_PIN.
     */
    public KeyStore open(char[] pin) throws KalkanException, IOException {
        File tries = new File(folder, "pin-tries");
        int failed = tries.isFile() ? Integer.parseInt(Files.readString(tries.toPath()).trim()) : 0;
        if (failed >= MAX_PIN_TRIES) {
            throw new KalkanException(PCSCCode.BLOCKED_PIN, "the PIN is blocked").set("SW", "6983");
        }
        if (pin == null) {
            throw new KalkanException(PCSCCode.INVALID_PIN_VALUE, "no PIN given");
        }
        KeyStore p12;
        try (InputStream in = new FileInputStream(new File(folder, "token.p12"))) {
            p12 = KeyStore.getInstance("PKCS12", BC);
            p12.load(in, pin);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        } catch (IOException e) {
            // Bouncy Castle tells a wrong password only by its message.
            if (!String.valueOf(e.getMessage()).contains("wrong password")) {
                throw e;
            }
            int left = MAX_PIN_TRIES - failed - 1;
            Files.writeString(tries.toPath(), String.valueOf(failed + 1));
            throw new KalkanException(PCSCCode.WRONG_PIN, "wrong PIN")
                    .set("RetryCount", left).set("SW", String.format("63C%X", left));
        }
        Files.deleteIfExists(tries.toPath());
        return p12;
    }

    /** Writes the card's keys back under the PIN. */
    public void save(KeyStore p12, char[] pin) throws IOException, GeneralSecurityException {
        try (OutputStream out = new FileOutputStream(new File(folder, "token.p12"))) {
            p12.store(out, pin);
        }
    }
}
