/*
 * Stand-in for the PC/SC layer under javax.smartcardio: the TerminalFactory type "KALKAN" (the
 * default type once the KALKAN provider is made) lists the readers of ReaderFolder; a card is
 * present in a reader whose folder holds one. The software cards take no APDUs.
 */
package kz.gov.quaberex.kalkan.pcsc;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class SoftwareTerminalFactory extends TerminalFactorySpi {
    public static final String TYPE = "KALKAN";

    /** TerminalFactory hands its parameters (none here) to this constructor. */
    public SoftwareTerminalFactory(Object params) {
    }

    protected CardTerminals engineTerminals() {
        return new Terminals();
    }

    private static final class Terminals extends CardTerminals {
        public List<CardTerminal> list(State state) {
            List<CardTerminal> list = new ArrayList<>();
            for (String name : ReaderFolder.readerNames()) {
                Terminal terminal = new Terminal(name);
                boolean present = terminal.isCardPresent();
                if (state == State.ALL || state == State.CARD_PRESENT && present || state == State.CARD_ABSENT && !present) {
                    list.add(terminal);
                }
            }
            return list;
        }

        public boolean waitForChange(long timeout) throws CardException {
            throw new CardException("the software readers report no changes");
        }
    }

    private static final class Terminal extends CardTerminal {
        private final String name;

        Terminal(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Card connect(String protocol) throws CardException {
            throw new CardException("the software card in " + name + " takes no APDUs");
        }

        public boolean isCardPresent() {
            return ReaderFolder.storageOf(name) != null;
        }

        public boolean waitForCardPresent(long timeout) throws CardException {
            throw new CardException("the software readers report no changes");
        }

        public boolean waitForCardAbsent(long timeout) throws CardException {
            throw new CardException("the software readers report no changes");
        }
    }
}
