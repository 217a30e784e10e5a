/*
 * Checks NetIFInfo against the interfaces the running machine really has, so its results depend on
 * the host. One test reads the count of matching interfaces, fills an array of that size, and
 * checks that each name starts with eth or wlan. It then compares getMyAddress for the first
 * interface with that interface's own IPv4 address, broadcast address and prefix length, read
 * straight from NetworkInterface. The other test checks the answers for null, unknown names,
 * loopback and a selector out of range.
 */
package com.epson.easyselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** Network interfaces: job 17, on this machine's own interfaces. */
public class NetIFInfoTest {

    @Test
    public void countsFillsAndNamesIpv4WlanAndEthInterfaces() throws Exception {
        // A one-element array serves as an out parameter: the count comes back in count[0], while
        // the boolean return reports success.
        int[] count = new int[1];
        assertTrue(NetIFInfo.getTargetSmartDeviceNetIfNum(count));
        assertTrue("this machine has an IPv4 eth or wlan interface", count[0] > 0);
        NetworkInterface[] found = new NetworkInterface[count[0]];
        assertTrue(NetIFInfo.createNetworkInterfaceArray(found, count[0]));
        for (NetworkInterface ni : found) {
            String name = NetIFInfo.getNetworkInterfaceName(ni);
            assertTrue(name, name.startsWith("eth") || name.startsWith("wlan"));
        }

        // The first found interface is expected to carry an IPv4 address, as the count message
        // above says; if it has none, ipv4 stays null.
        NetworkInterface ni = found[0];
        InterfaceAddress ipv4 = null;
        for (InterfaceAddress a : ni.getInterfaceAddresses()) {
            if (a.getAddress() instanceof Inet4Address) {
                ipv4 = a;
                break;
            }
        }
        String name = ni.getDisplayName();
        // Selector 0 gives the host address, 1 the broadcast address and 2 the prefix length as
        // decimal text, for example 24 for a /24 network.
        assertEquals(ipv4.getAddress().getHostAddress(), NetIFInfo.getMyAddress(name, 0));
        assertEquals(ipv4.getBroadcast().getHostAddress(), NetIFInfo.getMyAddress(name, 1));
        assertEquals(String.valueOf(ipv4.getNetworkPrefixLength()), NetIFInfo.getMyAddress(name, 2));
    }

    @Test
    public void nullUnknownAndLoopbackAnswers() throws Exception {
        assertFalse(NetIFInfo.getTargetSmartDeviceNetIfNum(null));
        assertFalse(NetIFInfo.createNetworkInterfaceArray(null, 1));
        assertFalse(NetIFInfo.createNetworkInterfaceArray(new NetworkInterface[1], 0));
        assertNull(NetIFInfo.getNetworkInterfaceName(null));
        assertNull(NetIFInfo.getMyAddress(null, 0));
        assertNull(NetIFInfo.getMyAddress("no-such-interface", 0));
        assertNull(NetIFInfo.getMyAddress("lo", 0));
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Selector 3 is past the three kinds above, so it must yield null for every interface
            // on the machine.
            assertNull(NetIFInfo.getMyAddress(ni.getDisplayName(), 3));
        }
    }
}
