/*
 * Reads the device's network interfaces through java.net.NetworkInterface and reports on those
 * holding a non-loopback IPv4 address. Counting and array filling use the same test, a display
 * name starting with "wlan" or "eth", so the count from getTargetSmartDeviceNetIfNum can size the
 * array given to createNetworkInterfaceArray. A name from getNetworkInterfaceName can then be
 * passed to getMyAddress to get an address, broadcast address or prefix length. No state is kept:
 * each call enumerates afresh, so the count and the filled array agree only if the interface set
 * does not change between the calls.
 */
package com.epson.easyselect;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

public class NetIFInfo {

    /**
     * Selector values for getMyAddress's iType. They are private, so callers pass the raw ints 0,
     * 1 and 2.
     */
    private static final int NET_IF_ADDR_TYPE_IP_ADDRESS        = 0;
    private static final int NET_IF_ADDR_TYPE_BROADCAST_ADDRESS = 1;
    private static final int NET_IF_ADDR_TYPE_SUBNET_MASK       = 2;

    /**
     * Prefixes matched against an interface's display name by the counting and array-filling
     * methods; getMyAddress instead needs the whole name to be equal.
     */
    private static final String NET_IF_NAME_WLAN = "wlan";
    private static final String NET_IF_NAME_ETH  = "eth";

    public NetIFInfo() {
    }

    /**
     * Counts qualifying IPv4 addresses, not distinct interfaces: each non-loopback IPv4 address on
     * an interface whose display name starts with "wlan" or "eth" adds one. For example, wlan0
     * with one such address and eth0 with two give 3. Non-IPv4 addresses, link-local or not, add
     * nothing. A null array returns false, and so does any exception during enumeration, which
     * leaves the array untouched.
     */
    static public boolean getTargetSmartDeviceNetIfNum(int[] outNetIfNum) {

        if(outNetIfNum == null) {
            return false;
        }

        int netIfNum = 0;
        Enumeration<NetworkInterface> ifs;
        Enumeration<InetAddress> addrs;
        try {
            ifs = NetworkInterface.getNetworkInterfaces();
            // A null enumeration counts nothing, so 0 is written and true returned.
            if(ifs != null) {
                while(ifs.hasMoreElements()) {
                    NetworkInterface netIf = ifs.nextElement();

                    addrs = netIf.getInetAddresses();
                    while(addrs.hasMoreElements()) {
                        InetAddress addr = addrs.nextElement();

                        // ループバックアドレス除外
                        if(addr.isLoopbackAddress()) {
                            continue;
                        }

                        if(addr instanceof Inet4Address) {
                            String display = netIf.getDisplayName();
                            if(display != null) {
                                if(display.startsWith(NET_IF_NAME_WLAN) || display.startsWith(NET_IF_NAME_ETH)) {
                                    netIfNum++;
                                }
                            }
                        }
                        else if(!addr.isLinkLocalAddress()) {
                            if(addr instanceof Inet6Address) {
                                // 対応なし
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        // The slot is written only on success, so callers must check the return value before
        // reading it.
        outNetIfNum[0] = netIfNum;

        return true;
    }

    /**
     * Stores, from index 0, the interface of each address that passes the same test as
     * getTargetSmartDeviceNetIfNum, so an interface with two qualifying addresses is stored twice.
     * With the example above the array becomes wlan0, eth0, eth0 in enumeration order. Filling
     * stops after iNetIfNum entries; with fewer matches, the remaining slots are untouched and
     * true is still returned. Returns false for a null array, an iNetIfNum of 0 or any exception.
     * That includes the index error when netIf has fewer than iNetIfNum slots, and entries stored
     * before it stay in the array.
     */
    static public boolean createNetworkInterfaceArray(NetworkInterface[] netIf, int iNetIfNum) {

        if(netIf == null || iNetIfNum == 0) {
            return false;
        }

        Enumeration<NetworkInterface> ifs;
        Enumeration<InetAddress> addrs;
        try {
            ifs = NetworkInterface.getNetworkInterfaces();
            if(ifs != null) {
                int i = 0;
                // Set once iNetIfNum entries are stored. The inner break leaves only the address
                // loop, so this flag carries the stop out to the interface loop.
                boolean bEndCheck = false;
                while(ifs.hasMoreElements()) {
                    NetworkInterface ni = ifs.nextElement();

                    addrs = ni.getInetAddresses();
                    while(addrs.hasMoreElements()) {
                        InetAddress addr = addrs.nextElement();

                        // ループバックアドレス除外
                        if(addr.isLoopbackAddress()) {
                            continue;
                        }

                        if (addr instanceof Inet4Address) {

                            String display = ni.getDisplayName();
                            if(display != null) {
                                if(display.startsWith(NET_IF_NAME_WLAN) || display.startsWith(NET_IF_NAME_ETH)) {
                                    netIf[i] = ni;
                                    i++;
                                    if(i == iNetIfNum) {
                                        bEndCheck = true;
                                        break;
                                    }
                                }
                            }
                        } else if (!addr.isLinkLocalAddress()) {
                            if (addr instanceof Inet6Address) {
                                // 対応なし
                            }
                        }
                    }
                    if(bEndCheck) {
                        break;
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns the display name, the same text the other methods test and the value getMyAddress
     * expects as name. Returns null for a null interface or when the lookup throws.
     */
    static public String getNetworkInterfaceName(NetworkInterface ni) {

        if(ni == null) {
            return null;
        }
        String name = null;
        try {
            name = ni.getDisplayName();
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }

        return name;
    }

    static public String getMyAddress(String name, int iType) {
        if(name == null) {
            return null;
        }

        String result_str = null;
        // Checked after the switch and again after the address loop, so both loops stop at the
        // first result.
        boolean bFindIp = false;
        Enumeration<NetworkInterface> ifs;
        Enumeration<InetAddress> addrs;
        try {
            ifs = NetworkInterface.getNetworkInterfaces();

            if(ifs != null) {
                while(ifs.hasMoreElements()) {
                    NetworkInterface ni = ifs.nextElement();

                    addrs = ni.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        InetAddress addr = addrs.nextElement();

                        // ループバックアドレス除外
                        if(addr.isLoopbackAddress()) {
                            continue;
                        }

                        if (addr instanceof Inet4Address) {
                            String display = ni.getDisplayName();
                            if (display != null) {
                                if (display.equals(name)) {
                                    String address = addr.getHostAddress();
                                    if (address != null) {
                                        // An unknown iType matches no case, so bFindIp stays false
                                        // and the scan runs on to return null.
                                        switch (iType) {
                                            case NET_IF_ADDR_TYPE_IP_ADDRESS:
                                                bFindIp = true;
                                                result_str = address;
                                                break;

                                            case NET_IF_ADDR_TYPE_BROADCAST_ADDRESS: {
                                                // The broadcast address comes from InterfaceAddress
                                                // entries, not from InetAddress, so the entry whose
                                                // address equals the current one has to be found.
                                                List<InterfaceAddress> interfaceAddressList = ni.getInterfaceAddresses();
                                                for (InterfaceAddress interfaceAddress : interfaceAddressList) {
                                                    InetAddress inetIp = interfaceAddress.getAddress();
                                                    if (inetIp != null) {
                                                        // InetAddress.toString puts the host name and a
                                                        // slash before the literal. Dropping the first
                                                        // character equals address only when nothing
                                                        // precedes the slash.
                                                        String inetIp_str = inetIp.toString().substring(1);
                                                        if (inetIp_str != null) {
                                                            if (address.equals(inetIp_str)) {
                                                                // An entry without a broadcast address is passed
                                                                // over. If no entry has one, bFindIp stays false and
                                                                // the scan moves on to the next address.
                                                                if (interfaceAddress.getBroadcast() != null) {
                                                                    bFindIp = true;
                                                                    result_str = interfaceAddress.getBroadcast().toString().substring(1);
                                                                    // Leaves only the for loop; the break after the
                                                                    // block then ends this switch case.
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            break;

                                            case NET_IF_ADDR_TYPE_SUBNET_MASK: {
                                                List<InterfaceAddress> interfaceAddressList = ni.getInterfaceAddresses();
                                                for (InterfaceAddress interfaceAddress : interfaceAddressList) {
                                                    InetAddress inetIp = interfaceAddress.getAddress();
                                                    if (inetIp != null) {
                                                        String inetIp_str = inetIp.toString().substring(1);
                                                        if (inetIp_str != null) {
                                                            if (address.equals(inetIp_str)) {
                                                                bFindIp = true;
                                                                result_str = String.valueOf(interfaceAddress.getNetworkPrefixLength());
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (!addr.isLinkLocalAddress()) {
                            if (addr instanceof Inet6Address) {
                                // 対応なし
                            }
                        }
                        if (bFindIp) {
                            break;
                        }
                    }
                    if(bFindIp) {
                        break;
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }

        return result_str;
    }
}
