package kz.gov.quaberex.provider.utils;

import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.List;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.xmldsig.KncaXS;
import kz.gov.quaberex.provider.utils.model.SigningEntity;
import kz.gov.quaberex.reference.KNCACertificateType;

import org.w3c.dom.Document;

public class Sample {
	public static void main(String[] args) {
		// инициализируем провайдер Kalkan
		Provider provider = ProviderUtil.loadKalkanProvider();
		// инициализируем либу для работы с XML подписями
		KncaXS.loadXMLSecurity();
		
		// пароль от ключа
		char [] password = "PASSWORD".toCharArray();

		try {
			KeyStore keyStore = null;
			
			
			keyStore = KeyStoreUtil.getKeyStore(Storage.PKCS12, "/path/to/GOST512_key.p12", password, provider);
			
			// Ищем ключ подписи и x509 сертификат среди объектов хранилища
			String alias = KeyStoreUtil.getKeyStoreEntries(keyStore, password, KNCACertificateType.SIGNATURE).keySet().iterator().next();
			// Собираем все данные для подписи в одну структуру: сертификат + приватный ключ + пароль
			SigningEntity se = KeyStoreUtil.getSigningEntity(keyStore, alias, password);
			System.out.println(se.getKey());
			
			// Signing and verification below use the same provider instance.
			String xmlSigned = XMLUtil.createXmlSignature(se, "<sample>test</sample>", provider);
			System.out.println(xmlSigned);
			
			// распаковываем подпись в XML в DOM Document
			Document doc = XMLUtil.getDocument(xmlSigned);
			// проверяем подпись
			XMLUtil.verifyXmlSignature(doc, provider);
			
			// Certificates come from the signed document itself, so this lists what the signature
			// carries, not the keystore.
			List<X509Certificate> certs = XMLUtil.getX509Certificates(doc, null, provider);
			for(X509Certificate x509Certificate : certs) {
				System.out.println(X509Util.getSubjectDN(x509Certificate));
			}
		} catch (Exception e) {
			// Any failure ends here, including NoSuchElementException from next() when the store
			// has no signature entry; the trace is only printed.
			e.printStackTrace();
		}
	}
}
