/*
 * Creates and checks enveloped XML signatures with Apache Santuario, and parses XML strings into
 * namespace-aware DOM documents. createXmlSignature parses its input through getDocument, appends
 * a ds:Signature to the root, signs the whole document and serializes it back to a string.
 * verifyXmlSignature and the public getX509Certificates start from an already parsed Document.
 * They find every ds:Signature element in it, rebuild each as an XMLSignature and decode the
 * certificates of its KeyInfo through the given provider. Every failure becomes a
 * ProviderUtilException whose code tells which stage failed.
 */
package kz.gov.quaberex.provider.utils;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.model.SigningEntity;

import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Enveloped XML signatures through Apache Santuario. The library must be initialised first
 * (KncaXS.loadXMLSecurity()).
 */
public class XMLUtil {

	/**
	 * Signs the whole document with an enveloped signature appended to its root element; KeyInfo
	 * carries the entity's certificate chain, signer first. The signature and digest algorithms
	 * follow the key: RSA gives RSA-SHA256 with SHA-256, other keys throw UNKNOWN_ALGORITHM.
	 */
	public static String createXmlSignature(SigningEntity signingEntity, String xml, Provider provider) throws ProviderUtilException {
		// The key type is checked before any parsing, so a non-RSA key fails with
		// UNKNOWN_ALGORITHM even when the XML is also malformed.
		if (!"RSA".equals(signingEntity.getKey().getAlgorithm())) {
			throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_ALGORITHM, signingEntity.getKey().getAlgorithm());
		}
		// Parsing happens outside the try block, so malformed input keeps its UNABLE_TO_PARSE_XML
		// code instead of being rewrapped as XML_SEC_PROCESSING_FAILURE below.
		Document doc = getDocument(xml);
		try {
			// The empty base URI matches the empty reference URI added below; the provider given
			// here is the one the signature engine is taken from.
			XMLSignature signature = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256,
					Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS, provider);
			// The Signature element has to be in the tree before signing, because the
			// enveloped-signature transform removes that very element from the digested content;
			// as the last child of the root it follows all existing content.
			doc.getDocumentElement().appendChild(signature.getElement());

			Transforms transforms = new Transforms(doc);
			transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			transforms.addTransform(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
			// The reference URI "" selects the whole document, so after the enveloped transform
			// and canonicalization the digest covers everything except the Signature element
			// itself.
			signature.addDocument("", transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);

			X509Data x509Data = new X509Data(doc);
			// Certificates are added in chain order, so the signer's certificate is the first one
			// in KeyInfo, which is the one verifyXmlSignature verifies against.
			for (X509Certificate cert : signingEntity.getCertificateChain()) {
				x509Data.addCertificate(cert);
			}
			signature.getKeyInfo().add(x509Data);

			// Signing computes the reference digest and the SignatureValue over SignedInfo;
			// KeyInfo sits inside the removed Signature element and so is not covered by the
			// reference digest.
			signature.sign(signingEntity.getKey());

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The output carries no XML declaration; the whole tree, signature included, is
			// written to the string.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			// Any failure from signature construction, signing or serialization ends here under
			// one code, with the cause attached.
			throw new ProviderUtilException(ProviderUtilExceptionCode.XML_SEC_PROCESSING_FAILURE, e);
		}
	}

	/**
	 * Parses namespace-aware; a DOCTYPE is refused. Any parse failure throws UNABLE_TO_PARSE_XML.
	 */
	public static Document getDocument(String xml) throws ProviderUtilException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for the namespace-based lookup of ds:Signature and for
			// Santuario to recognise signature elements.
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// Refusing a DOCTYPE means no entity declarations are processed; a parser that does
			// not know this feature makes setFeature throw, which also ends in
			// UNABLE_TO_PARSE_XML.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// A null string also fails inside this try block and so gets the same code.
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new ProviderUtilException(ProviderUtilExceptionCode.UNABLE_TO_PARSE_XML, e);
		}
	}

	/**
	 * Checks every ds:Signature of the document against the first certificate of its KeyInfo.
	 * Throws XML_TAG_NOT_FOUND without signatures, SIGNER_CERTIFICATE_NOT_FOUND without a
	 * certificate, XML_SIGNATURE_NOT_VALID when a signature value or reference digest does not
	 * match, XML_SEC_PROCESSING_FAILURE when a signature cannot be processed.
	 */
	public static void verifyXmlSignature(Document doc, Provider provider) throws ProviderUtilException {
		// getElementsByTagNameNS searches the whole tree, so nested and sibling signatures are all
		// checked, in document order.
		NodeList signatures = getSignatureElements(doc);
		for (int i = 0; i < signatures.getLength(); i++) {
			// Each element is rebuilt with secure validation on; a malformed one aborts the loop
			// with XML_SEC_PROCESSING_FAILURE.
			XMLSignature signature = parseSignature((Element) signatures.item(i), provider);
			List<X509Certificate> certs = getX509Certificates(signature, provider);
			if (certs.isEmpty()) {
				throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNER_CERTIFICATE_NOT_FOUND);
			}
			boolean valid;
			try {
				// Only the first KeyInfo certificate supplies the verification key, so the
				// signer's certificate has to come first, as createXmlSignature writes it; the
				// first failing signature stops the loop and later ones stay unchecked.
				valid = signature.checkSignatureValue(certs.get(0));
			} catch (XMLSecurityException e) {
				throw new ProviderUtilException(ProviderUtilExceptionCode.XML_SEC_PROCESSING_FAILURE, e);
			}
			if (!valid) {
				throw new ProviderUtilException(ProviderUtilExceptionCode.XML_SIGNATURE_NOT_VALID);
			}
		}
	}

	/**
	 * The certificates carried in KeyInfo, in document order: of every signature when
	 * signatureIndex is null, else of the signature at that index (from 0), throwing
	 * XML_SIGNATURE_OUT_OF_BOUND when there is none. Certificates are read by the provider.
	 */
	public static List<X509Certificate> getX509Certificates(Document doc, Integer signatureIndex, Provider provider) throws ProviderUtilException {
		NodeList signatures = getSignatureElements(doc);
		if (signatureIndex != null) {
			// Example: with two signatures, indexes 0 and 1 are accepted, while 2 or -1 throws.
			if (signatureIndex < 0 || signatureIndex >= signatures.getLength()) {
				throw new ProviderUtilException(ProviderUtilExceptionCode.XML_SIGNATURE_OUT_OF_BOUND);
			}
			return getX509Certificates(parseSignature((Element) signatures.item(signatureIndex), provider), provider);
		}
		List<X509Certificate> result = new ArrayList<>();
		for (int i = 0; i < signatures.getLength(); i++) {
			// Lists are concatenated without removing duplicates: two signatures that each carry
			// the same two-certificate chain give four entries.
			result.addAll(getX509Certificates(parseSignature((Element) signatures.item(i), provider), provider));
		}
		return result;
	}

	private static NodeList getSignatureElements(Document doc) throws ProviderUtilException {
		// The match is by the XML Signature namespace and local name, so the prefix used in the
		// document does not matter.
		NodeList signatures = doc.getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_SIGNATURE);
		if (signatures.getLength() == 0) {
			throw new ProviderUtilException(ProviderUtilExceptionCode.XML_TAG_NOT_FOUND, "ds:Signature");
		}
		return signatures;
	}

	private static XMLSignature parseSignature(Element signatureElement, Provider provider) throws ProviderUtilException {
		try {
			// The true flag turns on Santuario's secure validation; the empty base URI matches the
			// same-document reference that createXmlSignature writes.
			return new XMLSignature(signatureElement, "", true, provider);
		} catch (XMLSecurityException e) {
			throw new ProviderUtilException(ProviderUtilExceptionCode.XML_SEC_PROCESSING_FAILURE, e);
		}
	}

	private static List<X509Certificate> getX509Certificates(XMLSignature signature, Provider provider) throws ProviderUtilException {
		List<X509Certificate> result = new ArrayList<>();
		try {
			KeyInfo keyInfo = signature.getKeyInfo();
			// A signature without KeyInfo gives an empty list, which verifyXmlSignature turns into
			// SIGNER_CERTIFICATE_NOT_FOUND.
			if (keyInfo == null) {
				return result;
			}
			// The encoded bytes are decoded again by the caller's provider, so the returned
			// objects are that provider's certificate implementation.
			CertificateFactory factory = CertificateFactory.getInstance("X.509", provider);
			// Every X509Data block is walked, and within each every certificate, so document order
			// is kept.
			for (int i = 0; i < keyInfo.lengthX509Data(); i++) {
				X509Data x509Data = keyInfo.itemX509Data(i);
				for (int j = 0; j < x509Data.lengthCertificate(); j++) {
					byte[] encoded = x509Data.itemCertificate(j).getCertificateBytes();
					result.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded)));
				}
			}
		} catch (XMLSecurityException | CertificateException e) {
			throw new ProviderUtilException(ProviderUtilExceptionCode.XML_SEC_PROCESSING_FAILURE, e);
		}
		return result;
	}
}
