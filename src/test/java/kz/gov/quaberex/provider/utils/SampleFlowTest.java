/*
 * Runs the sample's flow on a PKCS12 store built in the test: load the store, pick the alias of
 * the signature-type entry, read its signing entity, sign an XML string and verify it. It then
 * checks that the signature carries the signer certificate and that changing the signed text makes
 * verification fail. The provider and the XML security library are initialized before any signing.
 */
package kz.gov.quaberex.provider.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kz.gov.quaberex.TestPki;
import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.xmldsig.KncaXS;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.model.SigningEntity;
import kz.gov.quaberex.reference.KNCACertificateType;

/** The flow of Sample.main, on a store made here. */
class SampleFlowTest {

    @Test
    void signsAndVerifiesXmlWithTheSignatureEntry(@TempDir Path dir) throws Exception {
        Provider provider = ProviderUtil.loadKalkanProvider();
        // Initializes the XML security library, which must happen before createXmlSignature is
        // called.
        KncaXS.loadXMLSecurity();
        TestPki pki = TestPki.get();
        // The store holds an authentication key too: the signature entry is picked by its type.
        KeyStore store = KeyStore.getInstance("PKCS12", provider);
        store.load(null, null);
        store.setKeyEntry("auth", pki.auth.key(), TestPki.PASSWORD, pki.auth.chain());
        store.setKeyEntry("sign", pki.signer.key(), TestPki.PASSWORD, pki.signer.chain());
        Path file = dir.resolve("GOST512_key.p12");
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, TestPki.PASSWORD);
        }

        KeyStore keyStore = KeyStoreUtil.getKeyStore(Storage.PKCS12, file.toString(), TestPki.PASSWORD, provider);
        // Filtering by SIGNATURE leaves only "sign", so the first alias is the signature entry
        // whatever the store's order.
        String alias = KeyStoreUtil.getKeyStoreEntries(keyStore, TestPki.PASSWORD, KNCACertificateType.SIGNATURE).keySet().iterator().next();
        SigningEntity se = KeyStoreUtil.getSigningEntity(keyStore, alias, TestPki.PASSWORD);
        // Returns the signed document as a string, which is parsed again before each check.
        String xmlSigned = XMLUtil.createXmlSignature(se, "<sample>test</sample>", provider);

        XMLUtil.verifyXmlSignature(XMLUtil.getDocument(xmlSigned), provider);
        // With null as the second argument only the signer's leaf certificate comes back, not its
        // chain.
        assertEquals(List.of(pki.signer.cert()), XMLUtil.getX509Certificates(XMLUtil.getDocument(xmlSigned), null, provider));

        // Changing the signed text content makes the stored digest stale, so verification must
        // fail with XML_SIGNATURE_NOT_VALID.
        String tampered = xmlSigned.replace(">test<", ">TEST<");
        assertEquals(ProviderUtilExceptionCode.XML_SIGNATURE_NOT_VALID, assertThrows(ProviderUtilException.class,
                () -> XMLUtil.verifyXmlSignature(XMLUtil.getDocument(tampered), provider)).getCode());
    }
}
