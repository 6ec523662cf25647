/* Stand-in for the KALKAN provider's PC/SC helper: the readers holding a card of a storage type (see ReaderFolder). */
package kz.gov.quaberex.kalkan.pcsc;

import java.util.ArrayList;
import java.util.List;

public final class PCSCUtils {
    private PCSCUtils() {
    }

    /** The cards of this storage type, in the order of their readers' names. */
    public static List<Smartcard> loadSlotListByStorage(String storeType) {
        List<Smartcard> cards = new ArrayList<>();
        for (String reader : ReaderFolder.readerNames()) {
            if (storeType.equals(ReaderFolder.storageOf(reader))) {
                cards.add(new Smartcard(storeType, reader));
            }
        }
        return cards;
    }
}
