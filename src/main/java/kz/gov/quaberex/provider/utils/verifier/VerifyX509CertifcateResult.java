/*
 * Collects the outcome of checking one X.509 certificate: a list of VerifierResult entries with a
 * running validity flag, plus certificate details filled in through setters. setMapRdnOidValue
 * stores the subject's RDN OID-to-values map and also derives email, bin, iin and commonName from
 * it, since those fields have no setters of their own. toString prints the non-empty fields and
 * the verdict, and toString(int) widens the shared tab field for nested output before restoring
 * it.
 */
package kz.gov.quaberex.provider.utils.verifier;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.reference.KNCACertificateType;

public class VerifyX509CertifcateResult {
    /**
     * Starts true, so an object with no results, or with only NOT_VERIFIED ones, reports valid;
     * addVerifierResult can only turn it false.
     */
    private boolean valid = true;
    /**
     * Null until the first addVerifierResult call, so getListVerifierResult returns null, not an
     * empty list, when nothing was added.
     */
    private List<VerifierResult> listVerifierResult;

    private String currentVerificationType;

    private X509Certificate x509Certificate;
    private String serialNumber;
    private Map<String, String[]> mapRdnOidValue;
    private String subjectDN;
    private String issuerDN;
    private Set<KNCACertificateType> setKNCACertificateType;
    private List<String> listExtKeyUsageOid;
    private String subjectKeyIdentifier;
    private String authorityKeyIdentifier;
    private boolean personCert;
    /**
     * iin, bin, email and commonName are written only by setMapRdnOidValue.
     */
    private String iin;
    private String bin;
    private String email;
    private String commonName;
    /**
     * Unlike commonName, this is set directly by callers and is not taken from the RDN map.
     */
    private String issuerCommonName;

    /**
     * Indent unit read by toString; toString(int) widens it for one call and then resets it to a
     * single tab, so it is mutable state held on the instance.
     */
    private String tab = "\t";

    public VerifyX509CertifcateResult() {
    }

    /**
     * Returns the internal list itself, or null before any result is added; entries added through
     * this list do not update valid.
     */
    public List<VerifierResult> getListVerifierResult() {
        return listVerifierResult;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * The list is created on first use. Once a result whose code is not NOT_VERIFIED fails, valid
     * stays false. NOT_VERIFIED results are kept but leave valid as it was.
     */
    public void addVerifierResult(VerifierResult verifyerResult) {
        if (listVerifierResult == null) {
            listVerifierResult = new ArrayList<>();
        }
        listVerifierResult.add(verifyerResult);
        if (!verifyerResult.getCode().equals(VerifierResultCode.NOT_VERIFIED)) {
            // Example: SUCCESS, then a code other than SUCCESS or NOT_VERIFIED, then SUCCESS
            // leaves valid false, because the && never lets a later success restore it.
            valid = valid && verifyerResult.getCode().equals(VerifierResultCode.SUCCESS);
        }

    }

    public String getAuthorityKeyIdentifier() {
        return authorityKeyIdentifier;
    }

    public void setAuthorityKeyIdentifier(final String authorityKeyIdentifier) {
        this.authorityKeyIdentifier = authorityKeyIdentifier;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSubjectDN() {
        return subjectDN;
    }

    public void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }


    public String getIssuerDN() {
        return issuerDN;
    }

    public void setIssuerDN(String issuerDN) {
        this.issuerDN = issuerDN;
    }

    public List<String> getListExtKeyUsageOid() {
        return listExtKeyUsageOid;
    }

    public void setListExtKeyUsageOid(List<String> listExtKeyUsageOid) {
        this.listExtKeyUsageOid = listExtKeyUsageOid;
    }


    public Map<String, String[]> getMapRdnOidValue() {
        return mapRdnOidValue;
    }

    /**
     * Stores the map and, when it is not null, derives fields from its E, OU, SERIALNUMBER and CN
     * entries; a null map or an absent key leaves the matching field with whatever value it had
     * before.
     */
    public void setMapRdnOidValue(final Map<String, String[]> mapRdnOidValue) {
        this.mapRdnOidValue = mapRdnOidValue;
        if (getMapRdnOidValue() != null) {
            String[] valuesArray;
            // Only the first E value becomes email; an empty array leaves email unchanged.
            valuesArray = getMapRdnOidValue().get(X509Name.E.getId());
            if (valuesArray != null && valuesArray.length > 0) {
                email = valuesArray[0];
            }
            valuesArray = getMapRdnOidValue().get(X509Name.OU.getId());
            if (valuesArray != null) {
                for (String value : valuesArray) {
                    // Matches an OU value that contains BIN or bin and is exactly 15 characters
                    // long, then drops the first three characters wherever the marker sits; e.g.
                    // BIN123456789012 gives bin 123456789012. If several values match, the last
                    // one wins, and mixed case such as Bin is not matched.
                    if ((value.contains("BIN") || value.contains("bin")) && value.length() == 15) {
                        bin = value.substring(3);
                    }
                }
            }
            valuesArray = getMapRdnOidValue().get(X509Name.SERIALNUMBER.getId());
            if (valuesArray != null && valuesArray.length > 0) {

                // Drops the first three characters of the first SERIALNUMBER value, e.g. XYZ123
                // gives 123; a value shorter than three characters throws
                // StringIndexOutOfBoundsException.
                iin = valuesArray[0].substring(3);
            }

            valuesArray = getMapRdnOidValue().get(X509Name.CN.getId());
            if (valuesArray != null && valuesArray.length > 0) {
                commonName = valuesArray[0];
            }

        }
    }

    public String getCurrentVerificationType() {
        return currentVerificationType;
    }

    public void setCurrentVerificationType(final String currentVerificationType) {
        this.currentVerificationType = currentVerificationType;
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }


    public void setX509Certificate(final X509Certificate x509Certificate) {
        this.x509Certificate = x509Certificate;
    }


    public Set<KNCACertificateType> getSetKNCACertificateType() {
        return setKNCACertificateType;
    }

    public void setSetKNCACertificateType(Set<KNCACertificateType> setKNCACertificateType) {
        this.setKNCACertificateType = setKNCACertificateType;
    }

    public boolean isPersonCert() {

        return personCert;
    }


    public void setPersonCert(boolean personCert) {
        this.personCert = personCert;
    }

    public String getSubjectKeyIdentifier() {

        return subjectKeyIdentifier;
    }

    public void setSubjectKeyIdentifier(String subjectKeyIdentifier) {
        this.subjectKeyIdentifier = subjectKeyIdentifier;
    }

    public String getBin() {
        return bin;
    }

    public String getIin() {
        return iin;
    }

    public String getEmail() {
        return email;
    }

    public String getCommonName() {
        return commonName;
    }

    public String getIssuerCommonName() {
        return issuerCommonName;
    }

    public void setIssuerCommonName(String issuerCommonName) {
        this.issuerCommonName = issuerCommonName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String NEW_LINE = System.getProperty("line.separator");
        // Removing one tab puts the header and closing brace one level left of the field lines:
        // with the default tab, the header has no indent and each field gets one tab.
        sb.append(tab.replaceFirst("\t", "")).append(this.getClass().getName()).append(" Object {").append(NEW_LINE);
        // Only non-null, non-empty fields are printed, except personCert and the verdict, which
        // always appear; issuerDN, bin, iin, email and both common names are never printed.
        if (serialNumber != null && !serialNumber.isEmpty()) {
            sb.append(tab).append("serialNumber: ").append(serialNumber).append(NEW_LINE);
        }
        if (subjectKeyIdentifier != null && !subjectKeyIdentifier.isEmpty()) {
            sb.append(tab).append("subjectKeyIdentifier: ").append(subjectKeyIdentifier).append(NEW_LINE);
        }
        if (authorityKeyIdentifier != null && !authorityKeyIdentifier.isEmpty()) {
            sb.append(tab).append("authorityKeyIdentifier: ").append(authorityKeyIdentifier).append(NEW_LINE);
        }
        if (subjectDN != null && !subjectDN.isEmpty()) {
            sb.append(tab).append("subjectDN: ").append(subjectDN).append(NEW_LINE);
        }
        if (setKNCACertificateType != null && !setKNCACertificateType.isEmpty()) {
            sb.append(tab).append("setKNCACertificateType: ").append(setKNCACertificateType.toString()).append(NEW_LINE);
        }
        if (listExtKeyUsageOid != null && !listExtKeyUsageOid.isEmpty()) {
            sb.append(tab).append("listExtKeyUsageOid: ").append(listExtKeyUsageOid.toString()).append(NEW_LINE);
        }
        sb.append(tab).append("personCert: ").append(personCert).append(NEW_LINE);

        if (currentVerificationType != null && !currentVerificationType.isEmpty()) {
            sb.append(tab).append("currentVerificationType: ").append(currentVerificationType).append(NEW_LINE);
        }
        if (listVerifierResult != null && !listVerifierResult.isEmpty()) {
            sb.append(tab).append("listVerifierResult: ").append(listVerifierResult.toString()).append(NEW_LINE);
        }

        sb.append(tab).append("valid x509certificate: ").append(valid).append(NEW_LINE);


        sb.append(tab.replaceFirst("\t", "")).append("}");
        return sb.toString();
    }

    /**
     * Each loop pass doubles tab, so the indent becomes 2^tabs tab characters: tabs 1 gives two,
     * tabs 2 gives four and tabs 3 gives eight, while zero or a negative value leaves one. Because
     * the field is changed and then reset, concurrent toString calls on the same instance can see
     * each other's indent.
     */
    public String toString(int tabs) {
        if (tabs > 0) {
            for (int i = 0; i < tabs; i++) {
                tab = tab + tab;
            }
        }
        String res = toString();
        tab = "\t";
        return res;
    }

}
