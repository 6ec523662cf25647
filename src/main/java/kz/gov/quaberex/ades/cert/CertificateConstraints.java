package kz.gov.quaberex.ades.cert;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.kalkan.asn1.ASN1Object;
import kz.gov.quaberex.kalkan.asn1.ASN1Sequence;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;
import kz.gov.quaberex.kalkan.asn1.x509.PolicyInformation;

/**
 * Declarative constraints on an X.509 signing certificate, evaluated before it signs under AdES.
 *
 * <p>Unlike {@link CertificateVerifier}, which answers <em>is this certificate trusted</em> (chain and
 * revocation), this answers <em>was this certificate issued for this purpose</em> (the key-usage,
 * certificate-policy and extended-key-usage gates). It is a pure local check over the certificate's own
 * extensions.</p>
 *
 * <p>The KNCA defaults ({@link #knca()}) require the {@code digitalSignature} and {@code nonRepudiation}
 * key usages, the KNCA signing certificate policy ({@code 1.2.398.3.3.2}) and the
 * {@code id-kp-emailProtection} extended key usage.</p>
 */
public final class CertificateConstraints {

    /** Key usage bit (RFC 5280 {@code KeyUsage}) for digitalSignature. */
    public static final int KU_DIGITAL_SIGNATURE = 0;

    /** Key usage bit (RFC 5280 {@code KeyUsage}) for nonRepudiation. */
    public static final int KU_NON_REPUDIATION = 1;

    /** certificatePolicies (RFC 5280) extension OID. */
    private static final String CERTIFICATE_POLICIES_OID = "2.5.29.32";

    /** KNCA signing certificate policy. */
    private static final String KNCA_SIGNING_POLICY = "1.2.398.3.3.2";

    /** {@code id-kp-emailProtection} extended key usage. */
    private static final String KNCA_SIGNING_EKU = "1.3.6.1.5.5.7.3.4";

    /**
     * Indexed by KeyUsage bit number 0 to 8. keyUsageName prints "bit n" for anything outside this
     * range.
     */
    private static final String[] KEY_USAGE_NAMES = {
            "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment",
            "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

    private final Set<Integer> requiredKeyUsages;
    private final Set<String> requiredCertificatePolicies;
    private final Set<String> requiredExtendedKeyUsages;
    /** Each set is one allowed holder category; the certificate must carry all extended key usages of at least one. */
    private final List<Set<String>> allowedHolderTypeSets;

    /**
     * Copies every builder collection, so later builder calls never change an already built
     * instance.
     */
    private CertificateConstraints(Builder builder) {
        this.requiredKeyUsages = unmodifiable(builder.requiredKeyUsages);
        this.requiredCertificatePolicies = unmodifiable(builder.requiredCertificatePolicies);
        this.requiredExtendedKeyUsages = unmodifiable(builder.requiredExtendedKeyUsages);
        List<Set<String>> holderTypes = new ArrayList<>();
        for (Set<String> set : builder.allowedHolderTypeSets) {
            holderTypes.add(unmodifiable(set));
        }
        this.allowedHolderTypeSets = Collections.unmodifiableList(holderTypes);
    }

    /** Defaults for a KNCA signing certificate of any category. */
    public static CertificateConstraints knca() {
        return builder()
                .requireKeyUsages(KU_DIGITAL_SIGNATURE, KU_NON_REPUDIATION)
                .requireCertificatePolicies(KNCA_SIGNING_POLICY)
                .requireExtendedKeyUsages(KNCA_SIGNING_EKU)
                .build();
    }

    /**
     * KNCA signing-certificate defaults, additionally requiring the certificate to match at least one of
     * the given holder types. A holder type is met when the certificate carries <em>all</em> of that
     * type's extended key usages. With no holder types given this equals {@link #knca()}.
     */
    public static CertificateConstraints knca(KncaHolderType... allowedHolderTypes) {
        // With no holder types the loop adds nothing, so allowedHolderTypeSets stays empty and
        // check skips the holder-category test.
        Builder builder = builder()
                .requireKeyUsages(KU_DIGITAL_SIGNATURE, KU_NON_REPUDIATION)
                .requireCertificatePolicies(KNCA_SIGNING_POLICY)
                .requireExtendedKeyUsages(KNCA_SIGNING_EKU);
        for (KncaHolderType holderType : allowedHolderTypes) {
            builder.allowHolderType(holderType);
        }
        return builder.build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Human-readable violations of the constraints by {@code certificate}; empty when it satisfies them all. */
    public List<String> check(X509Certificate certificate) {
        List<String> violations = new ArrayList<>();

        // Null means the certificate has no keyUsage extension. That case, and a bit index past
        // the array's end, both count as the bit not being set.
        boolean[] keyUsage = certificate.getKeyUsage();
        for (int required : requiredKeyUsages) {
            if (keyUsage == null || required >= keyUsage.length || !keyUsage[required]) {
                violations.add("missing key usage " + keyUsageName(required));
            }
        }

        // An absent or undecodable policies extension yields an empty set. Each required policy is
        // then reported missing rather than an exception being thrown.
        Set<String> policies = certificatePolicies(certificate);
        for (String required : requiredCertificatePolicies) {
            if (!policies.contains(required)) {
                violations.add("missing certificate policy " + required);
            }
        }

        // An unparsable extended key usage extension likewise becomes an empty set.
        Set<String> extendedKeyUsage = extendedKeyUsage(certificate);
        for (String required : requiredExtendedKeyUsages) {
            if (!extendedKeyUsage.contains(required)) {
                violations.add("missing extended key usage " + required);
            }
        }

        // Reuses the same EKU set. Example: allowed categories [{A,B},{C}] accept a certificate
        // with EKUs {A,C} via {C}, but reject one with only {A}.
        if (!allowedHolderTypeSets.isEmpty() && !matchesAllowedHolderType(extendedKeyUsage)) {
            violations.add("extended key usage matches no allowed holder category " + allowedHolderTypeSets);
        }
        return violations;
    }

    /** Throws if {@code certificate} violates the constraints. */
    public void requireSatisfiedBy(X509Certificate certificate) throws AdesException {
        // check gathers every violation first, so the message lists all failures joined by "; ",
        // not just the first.
        List<String> violations = check(certificate);
        if (!violations.isEmpty()) {
            throw new AdesException(AdesErrorCode.INVALID_PARAMETER,
                    "Signing certificate does not meet constraints: " + String.join("; ", violations));
        }
    }

    /** True when the certificate carries all of some allowed holder category's extended key usages. */
    private boolean matchesAllowedHolderType(Set<String> extendedKeyUsage) {
        for (Set<String> holderType : allowedHolderTypeSets) {
            // An empty category, from allowHolderType() with no OIDs, is contained in any set and
            // so accepts every certificate.
            if (extendedKeyUsage.containsAll(holderType)) {
                return true;
            }
        }
        return false;
    }

    private static String keyUsageName(int bit) {
        return bit >= 0 && bit < KEY_USAGE_NAMES.length ? KEY_USAGE_NAMES[bit] : "bit " + bit;
    }

    private static Set<String> extendedKeyUsage(X509Certificate certificate) {
        try {
            List<String> usages = certificate.getExtendedKeyUsage();
            return usages == null ? Collections.<String>emptySet() : new LinkedHashSet<>(usages);
        } catch (CertificateParsingException e) {
            return Collections.emptySet();
        }
    }

    /** certificatePolicies (RFC 5280 4.2.1.4): {@code SEQUENCE OF PolicyInformation}, each leading with its OID. */
    private static Set<String> certificatePolicies(X509Certificate certificate) {
        // The returned bytes are a DER OCTET STRING wrapping the extension value, hence the two
        // decoding steps.
        byte[] extensionValue = certificate.getExtensionValue(CERTIFICATE_POLICIES_OID);
        if (extensionValue == null) {
            return Collections.emptySet();
        }
        try {
            byte[] content = ((DEROctetString) ASN1Object.fromByteArray(extensionValue)).getOctets();
            ASN1Sequence sequence = (ASN1Sequence) ASN1Object.fromByteArray(content);
            Set<String> oids = new LinkedHashSet<>();
            for (int i = 0; i < sequence.size(); i++) {
                PolicyInformation policy = new PolicyInformation((ASN1Sequence) sequence.getObjectAt(i));
                oids.add(policy.getPolicyIdentifier().getId());
            }
            return oids;
        } catch (Exception e) {
            return Collections.emptySet();
        }
    }

    /**
     * The copy keeps insertion order, so violations come out in the order the requirements were
     * added.
     */
    private static <T> Set<T> unmodifiable(Set<T> set) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(set));
    }

    public static final class Builder {
        private final Set<Integer> requiredKeyUsages = new LinkedHashSet<>();
        private final Set<String> requiredCertificatePolicies = new LinkedHashSet<>();
        private final Set<String> requiredExtendedKeyUsages = new LinkedHashSet<>();
        private final List<Set<String>> allowedHolderTypeSets = new ArrayList<>();

        private Builder() {
        }

        /**
         * Duplicate bits collapse in the set. Bits are otherwise stored exactly as given.
         */
        public Builder requireKeyUsages(int... keyUsageBits) {
            for (int bit : keyUsageBits) {
                requiredKeyUsages.add(bit);
            }
            return this;
        }

        public Builder requireCertificatePolicies(String... policyOids) {
            requiredCertificatePolicies.addAll(Arrays.asList(policyOids));
            return this;
        }

        public Builder requireExtendedKeyUsages(String... ekuOids) {
            requiredExtendedKeyUsages.addAll(Arrays.asList(ekuOids));
            return this;
        }

        /** Allow a KNCA certificate category: the holder must carry all of its extended key usages. */
        public Builder allowHolderType(KncaHolderType holderType) {
            // Each call adds one alternative category. Categories combine with OR, and the OIDs
            // within one category combine with AND.
            allowedHolderTypeSets.add(new LinkedHashSet<>(holderType.oids()));
            return this;
        }

        /**
         * Allow a certificate category given directly by its extended-key-usage OIDs: the holder must
         * carry all of them.
         */
        public Builder allowHolderType(String... extendedKeyUsageOids) {
            // Same OR-of-AND rule as the KncaHolderType overload; calling it with no OIDs admits
            // every certificate.
            allowedHolderTypeSets.add(new LinkedHashSet<>(Arrays.asList(extendedKeyUsageOids)));
            return this;
        }

        public CertificateConstraints build() {
            return new CertificateConstraints(this);
        }
    }
}
