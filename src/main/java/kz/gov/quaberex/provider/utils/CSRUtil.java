/*
 * Builds, parses and inspects PKCS#10 certificate signing requests with the kalkan ASN.1 and JCE
 * classes. Requests move between PEM text and PKCS10CertificationRequest objects through
 * getPKCS10CertificationRequest and getPem, and genPKCS10CertificationRequest uses getPem for its
 * result. The extension readers take the first value of the request's extensionRequest attribute,
 * then unwrap two DER layers to reach the extension content. The subject readers walk the subject
 * name's OIDs to build a map or to reject repeated attributes. All methods are static and hold no
 * shared state.
 */
package kz.gov.quaberex.provider.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.HashMap;

import kz.gov.quaberex.kalkan.asn1.ASN1InputStream;
import kz.gov.quaberex.kalkan.asn1.ASN1Object;
import kz.gov.quaberex.kalkan.asn1.ASN1Sequence;
import kz.gov.quaberex.kalkan.asn1.ASN1Set;
import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;
import kz.gov.quaberex.kalkan.asn1.cms.Attribute;
import kz.gov.quaberex.kalkan.asn1.cms.AttributeTable;
import kz.gov.quaberex.kalkan.asn1.pkcs.CertificationRequestInfo;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralName;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralNames;
import kz.gov.quaberex.kalkan.asn1.x509.SubjectPublicKeyInfo;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extension;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extensions;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.jce.PKCS10CertificationRequest;
import kz.gov.quaberex.kalkan.openssl.PEMReader;
import kz.gov.quaberex.kalkan.openssl.PEMWriter;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;

public class CSRUtil {
	/**
	 * Casts whatever object the PEM holds, so PEM text holding anything other than a certification
	 * request ends in a ClassCastException.
	 */
	public static PKCS10CertificationRequest getPKCS10CertificationRequest(String requestPem)	throws IOException {
		try(PEMReader pemReader = new PEMReader(new StringReader(requestPem))) {
			return (PKCS10CertificationRequest) pemReader.readObject();
		}
	}
	
	public static String getPem(PKCS10CertificationRequest request) throws IOException {
		try(StringWriter sw = new StringWriter();
				PEMWriter pemWrt = new PEMWriter(sw);) {
			pemWrt.writeObject(request);
			// Flushing pushes the PEM text still held by the writer into the StringWriter before
			// it is read; the streams close only after the string is taken.
			pemWrt.flush();
			return sw.toString();
		}
	}

	public static String genPKCS10CertificationRequest(String signatureAlgorithm, X509Name subjectDN,
			PublicKey publicKey, ASN1Set extensionSet, PrivateKey privateKey)
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, ProviderUtilException, IOException {

		PKCS10CertificationRequest pkcscr = new PKCS10CertificationRequest(
				signatureAlgorithm, 
				subjectDN, 
				publicKey, 
				extensionSet, 
				privateKey);
		
		// Checks the new signature against the public key embedded in the request, so a private
		// key that does not match publicKey is rejected here instead of producing an unusable
		// request.
		if (!pkcscr.verify()) {
			throw new ProviderUtilException(ProviderUtilExceptionCode.INVALID_PKCS10_SIGNATURE);
		}
		return CSRUtil.getPem(pkcscr);
	}

	public static String getKeyId(PKCS10CertificationRequest pkcscr) throws ProviderUtilException, IOException {
		AttributeTable attributes = new AttributeTable(pkcscr.getCertificationRequestInfo().getAttributes());
		Attribute attribute = attributes.get(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
		if (attribute == null) {
			String msg = "Расширения ненайдены.";
			System.err.println(msg);
			throw new ProviderUtilException(ProviderUtilExceptionCode.EXTENSION_NOT_FOUND, msg);
		}
		ASN1Set values = attribute.getAttrValues();

		// Only the first value of the extensionRequest attribute is read; any further values are
		// ignored.
		X509Extensions exts = X509Extensions.getInstance(values.getObjectAt(0));
		X509Extension ext = exts
				.getExtension(new DERObjectIdentifier(X509Extensions.SubjectKeyIdentifier.getId()));
		if (ext == null) {
			String msg = "Идентификатор ключа ненайден.";
			System.err.println(msg);
			throw new ProviderUtilException(ProviderUtilExceptionCode.EXTENSION_NOT_FOUND, msg);
		}
		// The extension value is re-encoded as an OCTET STRING, and reading it back gives that
		// OCTET STRING, whose octets are the DER of the key identifier.
		try (ByteArrayInputStream inStream = new ByteArrayInputStream(ext.getValue().getEncoded());
				ASN1InputStream asnInputStream = new ASN1InputStream(inStream);) {
			DEROctetString os = (DEROctetString) asnInputStream.readObject();

			try (ByteArrayInputStream inStr = new ByteArrayInputStream(os.getOctets());
					ASN1InputStream is = new ASN1InputStream(inStr);) {
				// The key identifier is itself an OCTET STRING, so a second parse is needed to
				// reach the raw identifier bytes, which are returned as a hex string.
				os = (DEROctetString) is.readObject();
				return Hex.encodeStr(os.getOctets());
			}
		}		
	}

	public static String getSubjectAlternativeName(PKCS10CertificationRequest pkcscr)
			throws ProviderUtilException, IOException {
		AttributeTable attributes = new AttributeTable(
				pkcscr.getCertificationRequestInfo().getAttributes());
		Attribute attribute = attributes.get(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
		if (attribute == null) {
			String msg = "Расширения ненайдены.";
			System.err.println(msg);
			throw new ProviderUtilException(ProviderUtilExceptionCode.EXTENSION_NOT_FOUND, msg);
		}
		ASN1Set values = attribute.getAttrValues();

		X509Extensions exts = X509Extensions.getInstance(values.getObjectAt(0));
		X509Extension ext = exts.getExtension(
				new DERObjectIdentifier(X509Extensions.SubjectAlternativeName.getId()));
		if (ext == null) {
			String msg = "Альтернативные доменные имена ненайдены.";
			System.err.println(msg);
			throw new ProviderUtilException(ProviderUtilExceptionCode.EXTENSION_NOT_FOUND, msg);
		}
		// Same two-layer unwrap as in getKeyId, except that the inner content here is a SEQUENCE
		// of GeneralName entries.
		try (ByteArrayInputStream inStream = new ByteArrayInputStream(ext.getValue().getEncoded());
				ASN1InputStream asnInputStream = new ASN1InputStream(inStream);) {
			DEROctetString os = (DEROctetString) asnInputStream.readObject();

			try (ByteArrayInputStream inStr = new ByteArrayInputStream(os.getOctets());
					ASN1InputStream is = new ASN1InputStream(inStr);) {
				ASN1Sequence sequence = (ASN1Sequence) is.readObject();
				GeneralNames gns = new GeneralNames(sequence);

				GeneralName[] names = gns.getNames();

				StringBuilder sb = new StringBuilder();
				for (GeneralName name : names) {
					String title = "";
					String nameStr = "";
					// Only otherName, dNSName and iPAddress are handled; any other tag keeps both
					// strings empty and appends ": ; " to the result.
					switch (name.getTagNo()) {
					case GeneralName.otherName:
						title = "otherName";
						nameStr = name.getName().toString();
						break;
					case GeneralName.dNSName:
						title = "dNSName";
						nameStr = name.getName().toString();
						break;
					case GeneralName.iPAddress:
						title = "iPAddress";
						DEROctetString ipNameOS = (DEROctetString) name.getName().getDERObject();
						for (byte b : ipNameOS.getOctets()) {
							// address octets are unsigned
							nameStr = nameStr.isEmpty() ? nameStr + (b & 0xFF) : nameStr + "." + (b & 0xFF);
						}
					}
					// Each entry ends with "; ", so two DNS names give "dNSName: a; dNSName: b; "
					// including the trailing separator.
					sb.append(title).append(": ").append(nameStr).append("; ");
				}
				return sb.toString();
			}
		}
	}

	public static byte[] getPublicKeyBytes(PKCS10CertificationRequest csr, Provider provider)
			throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException {

		PublicKey pk = csr.getPublicKey(provider.getName());

		// Re-parses the encoded key as SubjectPublicKeyInfo so that the algorithm identifier can
		// be dropped and only the key bit string's bytes are returned.
		ASN1Object pubKey = ASN1Object.fromByteArray(pk.getEncoded());
		SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(pubKey);
		return subjectPublicKeyInfo.getPublicKeyData().getBytes();
	}

	public static HashMap<String, String> getRDNMapFromPKCS10(String pem) throws IOException {
		PKCS10CertificationRequest csr = getPKCS10CertificationRequest(pem);
		return getRDNMapFromPKCS10CR(csr);
	}

	public static HashMap<String, String> getRDNMapFromPKCS10CR(PKCS10CertificationRequest csr) {
		HashMap<String, String> mapOidValue = new HashMap<String, String>();
		CertificationRequestInfo info = csr.getCertificationRequestInfo();
		for (Object s : info.getSubject().getOIDs()) {
			DERObjectIdentifier objectIdentifier = (DERObjectIdentifier) s;
			String oid = objectIdentifier.getId();
			// Only the first value for each OID is kept; the other values of a repeated attribute
			// are lost, which checkForRepeatingRDN can detect beforehand.
			String value = (String) info.getSubject().getValues(objectIdentifier).firstElement();
			mapOidValue.put(oid, value);
		}
		return mapOidValue;
	}
	
	public static void checkForRepeatingRDN(PKCS10CertificationRequest csr) throws ProviderUtilException {
		CertificationRequestInfo info = csr.getCertificationRequestInfo();
		for (Object s : info.getSubject().getOIDs()) {
			DERObjectIdentifier objectIdentifier = (DERObjectIdentifier) s;
			String oid = objectIdentifier.getId();
			// Throws on the first OID that has more than one value, passing that OID as the
			// exception detail; a subject with no repeats passes silently.
			if (info.getSubject().getValues(objectIdentifier).size() > 1) {
				throw new ProviderUtilException(ProviderUtilExceptionCode.CSR_REPEATING_RDN,
						oid);
			}
		}		
	}

	public static String getAlgorithmId(String pem) throws IOException {
		// Returns the signature algorithm as a dotted OID string, parsing the PEM anew on every
		// call.
		return CSRUtil.getPKCS10CertificationRequest(pem).getSignatureAlgorithm().getObjectId().getId();
	}
}
