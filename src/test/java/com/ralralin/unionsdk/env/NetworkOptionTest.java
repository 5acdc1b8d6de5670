/*
 * Checks how NetworkOption.setSocketAddressList parses host:port strings: entries from later calls
 * are appended to earlier ones, and each kind of bad input ends in a distinct exception type.
 */
package com.ralralin.unionsdk.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralralin.unionsdk.exception.ChainException;
import com.ralralin.unionsdk.exception.errorCode.ChainErrorCode;

import java.net.InetSocketAddress;

import org.junit.Test;

public class NetworkOptionTest {

    @Test
    public void appendsHostAndPortEntries() {
        NetworkOption option = new NetworkOption();
        option.setSocketAddressList("127.0.0.1:8080", "localhost:9090");
        // This call adds to the two earlier entries rather than replacing them, giving 3.
        option.setSocketAddressList("127.0.0.1:7070");
        assertEquals(3, option.getSocketAddressList().size());
        InetSocketAddress first = option.getSocketAddressList().get(0);
        assertEquals("127.0.0.1", first.getAddress().getHostAddress());
        assertEquals(8080, first.getPort());
        assertEquals(7070, option.getSocketAddressList().get(2).getPort());
    }

    @Test
    public void rejectsBadEntries() {
        assertChainError((String[]) null);
        assertChainError("127.0.0.1");
        // An entry with extra colons, such as this IPv6 loopback, is refused with the same
        // ChainException as a missing port.
        assertChainError("::1:8080");
        assertFails(NumberFormatException.class, "127.0.0.1:abc");
        // 70000 is above the largest port, 65535.
        assertFails(IllegalArgumentException.class, "127.0.0.1:70000");
        assertFails(NullPointerException.class, "127.0.0.1:1", null);
    }

    private static void assertChainError(String... entries) {
        ChainException e = assertFails(ChainException.class, entries);
        assertEquals(ChainErrorCode.SYSTEM_ERROR.getErrorCode(), e.getErrorCode());
    }

    /**
     * Exact classes are compared, so a NumberFormatException would not pass where
     * IllegalArgumentException is expected, even though it is a subclass.
     */
    private static <E extends Exception> E assertFails(Class<E> type, String... entries) {
        try {
            new NetworkOption().setSocketAddressList(entries);
        } catch (Exception e) {
            assertEquals(type, e.getClass());
            return type.cast(e);
        }
        fail("accepted " + java.util.Arrays.toString(entries));
        return null;
    }
}
