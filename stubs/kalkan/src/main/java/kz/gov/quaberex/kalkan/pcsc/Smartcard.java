/* Stand-in for the KALKAN provider's Smartcard: a card of a storage type in a named reader. */
package kz.gov.quaberex.kalkan.pcsc;

public class Smartcard {
    private final String storageName;
    private final String terminalName;

    public Smartcard(String storageName, String terminalName) {
        this.storageName = storageName;
        this.terminalName = terminalName;
    }

    public String getStorageName() {
        return storageName;
    }

    public String getTerminalName() {
        return terminalName;
    }
}
