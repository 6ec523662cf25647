/*
 * Checks that repeated AdesContext.initialize() calls share one provider named KALKAN, the same
 * one registered in the JVM's Security list.
 */
package kz.gov.quaberex.ades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AdesContextTest {

    @Test
    void initializeRegistersKalkanOnceAndSharesIt() {
        AdesContext first = AdesContext.initialize();
        AdesContext second = AdesContext.initialize();

        assertEquals("KALKAN", first.getProviderName());
        assertSame(first.getProvider(), second.getProvider());
        assertSame(Security.getProvider("KALKAN"), first.getProvider());
        // Counting by name shows that the second call added no extra provider entry.
        assertEquals(1, Arrays.stream(Security.getProviders()).map(Provider::getName).filter("KALKAN"::equals).count());
    }
}
