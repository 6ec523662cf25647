package kz.gov.quaberex.ades.cert;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * NCA certificate holder types, each identified by a set of OIDs: individuals,
 * legal-entity officers and employees, information systems, and NCA staff.
 */
public enum KncaHolderType {
	/**
	 * Insertion order is kept, so oids() lists the first-declared OID first. Several types share a
	 * first OID and differ only by the second, and INDIVIDUAL has a single OID.
	 */
	INDIVIDUAL("1.2.398.3.3.4.1.1"),
	INDIVIDUAL_INFO_SYSTEM("1.2.398.3.3.4.1.1", "1.2.398.3.3.4.1.1.1"),
	LEGAL_HEAD("1.2.398.3.3.4.1.2", "1.2.398.3.3.4.1.2.1"),
	LEGAL_AUTHORIZED_SIGNATORY("1.2.398.3.3.4.1.2", "1.2.398.3.3.4.1.2.2"),
	LEGAL_EMPLOYEE("1.2.398.3.3.4.1.2", "1.2.398.3.3.4.1.2.5"),
	LEGAL_INFO_SYSTEM("1.2.398.3.3.4.1.2", "1.2.398.3.3.4.1.2.6"),
	NCA_ADMIN("1.2.398.3.3.4.1.2", "1.2.398.3.3.4.2.1"),
	NCA_MANAGER("1.2.398.3.3.4.1.2", "1.2.398.3.3.4.2.2"),
	NCA_OPERATOR("1.2.398.3.3.4.1.2", "1.2.398.3.3.4.2.3");

	private final Set<String> oids;

	private KncaHolderType(String... oids) {
		this.oids = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(oids)));
	}

	public Set<String> oids() {
		return oids;
	}
}
