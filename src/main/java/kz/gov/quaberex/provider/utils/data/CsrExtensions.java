/*
 * Reads the extension request attribute of a PKCS#10 certification request and extracts its DNS
 * names, an email address and keystore information, all exposed through Lombok getters. All
 * parsing happens in the constructor. If the attribute is missing or holds anything other than
 * exactly one value, IllegalArgumentException is thrown. A malformed subject alternative name or
 * keystore extension is skipped silently, leaving the list empty or the field null.
 */
package kz.gov.quaberex.provider.utils.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kz.gov.quaberex.kalkan.asn1.ASN1Object;
import kz.gov.quaberex.kalkan.asn1.ASN1Set;
import kz.gov.quaberex.kalkan.asn1.cms.Attribute;
import kz.gov.quaberex.kalkan.asn1.cms.AttributeTable;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralName;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralNames;
import kz.gov.quaberex.kalkan.asn1.x509.KeyStoreInfo;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extension;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extensions;
import kz.gov.quaberex.kalkan.jce.PKCS10CertificationRequest;

import lombok.Getter;

@Getter
public class CsrExtensions {
	/**
	 * Gets every dNSName entry in order of appearance; stays empty without a subject alternative
	 * name.
	 */
	private final List<String> dnsNames = new ArrayList<>();
	/**
	 * With several rfc822Name entries the last one wins; null when there are none.
	 */
	private String email;
	/**
	 * Null when the keystore extension is absent or fails to parse.
	 */
	private KeyStoreInfo keyStoreInfo;

	public CsrExtensions(PKCS10CertificationRequest csr) {
		AttributeTable attributes = new AttributeTable(csr.getCertificationRequestInfo().getAttributes());
		Attribute attribute = attributes.get(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
		if (attribute == null) {
			throw new IllegalArgumentException("extensionRequest not found.");
		}

		ASN1Set values = attribute.getAttrValues();
		// Zero values and two or more values both throw.
		if (values.size() != 1) {
			throw new IllegalArgumentException("extensionRequest should contain only X509Extensions value.");
		}

		X509Extensions extensions = X509Extensions.getInstance(values.getObjectAt(0));
		X509Extension subjectAltNameExt = extensions.getExtension(X509Extensions.SubjectAlternativeName);
		if (subjectAltNameExt != null) {
			try {
				// The extension value is an OCTET STRING holding DER-encoded GeneralNames, so its
				// octets are parsed a second time.
				GeneralNames generalNames = GeneralNames.getInstance(
						ASN1Object.fromByteArray(subjectAltNameExt.getValue().getOctets()));
				GeneralName[] names = generalNames.getNames();
				for (int i = 0; i < names.length; i++) {
					GeneralName generalName = names[i];
					int tag = generalName.getTagNo();
					// Entries with any other tag are ignored.
					if (tag == GeneralName.dNSName) {
						dnsNames.add(generalName.getName().toString());
					} else if (tag == GeneralName.rfc822Name) {
						email = generalName.getName().toString();
					}
				}
			} catch (IOException e) {
				// a malformed subjectAltName is ignored
			}
		}

		// Parsed separately from the alternative names, so a bad subjectAltName does not stop this
		// step.
		X509Extension extension = extensions.getExtension(KNCAObjectIdentifiers.keystore_branch);
		if (extension != null) {
			try {
				keyStoreInfo = KeyStoreInfo.getInstance(
						ASN1Object.fromByteArray(extension.getValue().getOctets()));
			} catch (IOException e) {
				// a malformed keystore extension is ignored
			}
		}
	}
}
