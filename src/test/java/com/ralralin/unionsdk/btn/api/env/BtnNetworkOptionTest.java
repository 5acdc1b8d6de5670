/*
 * Checks that BtnNetworkOption keeps every BtnNetSocketAddress it is given and that
 * getSocketAddressList returns the wrapped InetSocketAddress values in the order they were set,
 * not grouped by type.
 */
package com.ralralin.unionsdk.btn.api.env;

import com.ralralin.unionsdk.btn.api.enums.NetSocketAddressTypeEnum;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class BtnNetworkOptionTest {

    @Test
    public void baseListHoldsTheSameAddressesInTheSameOrder() {
        InetSocketAddress slave = new InetSocketAddress("127.0.0.1", 7002);
        InetSocketAddress master = new InetSocketAddress("127.0.0.1", 7001);
        BtnNetworkOption option = new BtnNetworkOption();
        // Slave is set ahead of master, so a list ordered by address type would fail the order
        // check at the end.
        option.setBtnSocketAddressList(Arrays.asList(
            new BtnNetSocketAddress(slave, NetSocketAddressTypeEnum.SLAVE),
            new BtnNetSocketAddress(master, NetSocketAddressTypeEnum.MASTER)));

        assertEquals(2, option.getBtnSocketAddressList().size());
        assertEquals(Arrays.asList(slave, master), option.getSocketAddressList());
    }
}
