package kz.gov.quaberex.provider.utils;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.KeyPurposeId;
import kz.gov.quaberex.kalkan.asn1.x509.KeyStoreInfo;
import kz.gov.quaberex.kalkan.asn1.x509.SubjectKeyIdentifier;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extensions;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.jce.PrincipalUtil;
import kz.gov.quaberex.kalkan.util.KALKANUtils;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.kalkan.x509.extension.X509ExtensionUtil;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.reference.KNCACertificateType;

public class X509Util {

	private static final int KU_NON_REPUDIATION = 1;
	private static final int KU_KEY_ENCIPHERMENT = 2;

	/**
	 * The subject DN in the provider's notation, e.g. "CN=IVANOV IVAN,SERIALNUMBER=IIN123456789012".
	 */
	public static String getSubjectDN(X509Certificate cert) throws CertificateEncodingException {
		return PrincipalUtil.getSubjectX509Principal(cert).toString();
	}

	/**
	 * The value of the index-th RDN with this OID (0 for the first), or null when there are fewer.
	 */
	public static String getRdn(X509Name name, DERObjectIdentifier oid, int index) {
		Vector<?> values = name.getValues(oid);
		return index < values.size() ? (String) values.get(index) : null;
	}

	/**
	 * The subject key identifier as hex, the form KeyStoreUtil gives the aliases of generated keys.
	 * Without the extension it is derived from the public key the same way.
	 */
	public static String getKeyId(X509Certificate cert) throws IOException {
		byte[] extension = cert.getExtensionValue(X509Extensions.SubjectKeyIdentifier.getId());
		if (extension == null) {
			return Hex.encodeStr(KALKANUtils.createKeyId(cert.getPublicKey()));
		}
		return Hex.encodeStr(SubjectKeyIdentifier.getInstance(X509ExtensionUtil.fromExtensionValue(extension)).getKeyIdentifier());
	}

	/**
	 * The storage OID of the keystore_branch extension, or null when the certificate has none.
	 */
	public static DERObjectIdentifier getKeystoreOid(X509Certificate cert) throws IOException {
		byte[] extension = cert.getExtensionValue(KNCAObjectIdentifiers.keystore_branch.getId());
		if (extension == null) {
			return null;
		}
		return KeyStoreInfo.getInstance(X509ExtensionUtil.fromExtensionValue(extension)).getStorage();
	}

	/**
	 * SIGNATURE when the key usage holds nonRepudiation; AUTHENTICATION when it holds
	 * keyEncipherment or the extended key usage holds clientAuth. A certificate may be both; one
	 * that is neither throws UNKNOWN_KNCA_CERTIFICATE_TYPE.
	 */
	public static Set<KNCACertificateType> getKNCACertificateType(X509Certificate cert) throws ProviderUtilException, CertificateParsingException {
		Set<KNCACertificateType> types = EnumSet.noneOf(KNCACertificateType.class);
		boolean[] keyUsage = cert.getKeyUsage();
		List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
		if (keyUsage != null && keyUsage[KU_NON_REPUDIATION]) {
			types.add(KNCACertificateType.SIGNATURE);
		}
		if ((keyUsage != null && keyUsage[KU_KEY_ENCIPHERMENT])
				|| (extendedKeyUsage != null && extendedKeyUsage.contains(KeyPurposeId.id_kp_clientAuth.getId()))) {
			types.add(KNCACertificateType.AUTHENTICATION);
		}
		if (types.isEmpty()) {
			throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_KNCA_CERTIFICATE_TYPE);
		}
		return types;
	}
}
