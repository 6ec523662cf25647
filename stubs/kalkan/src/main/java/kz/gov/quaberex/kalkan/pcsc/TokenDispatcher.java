/* Stand-in for the KALKAN provider's token dispatcher: the tokens opened in the readers, one a reader. */
package kz.gov.quaberex.kalkan.pcsc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

public enum TokenDispatcher {
    INSTANCE;

    private final Map<String, AKToken> tokens = new ConcurrentHashMap<>();

    /**
     * Opens the token of this storage type in the reader and keeps it for the reader; without a
     * PIN the token already kept there, if of this type, is handed back (with the PIN it has). A
     * token key store registers its token here when it loads, with its PIN.
     * @throws KalkanException TOKEN_NOT_FOUND when the reader holds no such card
     */
    public AKToken instantiateToken(String storageName, String terminalName, char[] pin) throws KalkanException {
        ReaderFolder card = ReaderFolder.card(storageName, terminalName);
        AKToken token = tokens.get(terminalName);
        if (pin != null || token == null || !storageName.equals(token.getStorageName())) {
            token = new AKToken(card, pin);
            tokens.put(terminalName, token);
        }
        return token;
    }

    /** The token kept for the reader, or null. */
    public AKToken getToken(String terminalName) {
        return tokens.get(terminalName);
    }

    public void removeToken(AKToken token) {
        tokens.values().remove(token);
    }
}
