/*
 * Answers questions about the device's network state: whether a connection is active and of which
 * kind, whether a mobile link counts as fast, and which IPv4 addresses, gateway and subnet mask
 * the device has. Connection state comes from ConnectivityManager and WifiManager. Addresses come
 * from walking java.net.NetworkInterface and from reading the kernel routing table in
 * /proc/net/route. VPN detection collects point-to-point and sub-interfaces, then merges them by
 * name with interfaces matching the name patterns, through the getCandidates overloads. The
 * methods are static and share only the pattern arrays and lookup map declared at the top;
 * forceMobileConnectionForAddress blocks its caller while it waits for the mobile network.
 */
package com.peldeto.ixapp.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.peldeto.ixapp.application.IXAppApplication;
import com.peldeto.ixapp.log.applog.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

public class NetworkHelper {
    /**
     * Class.toString() yields the "class " prefix plus the fully qualified name, and that whole
     * string is the log tag.
     */
    private static final String TAG = NetworkHelper.class.toString();

    public static int TYPE_NO_CONNECTION = -1;
    /**
     * Each pattern must match the whole interface name, because String.matches is used, and (?i)
     * makes the match case-insensitive; for example "wlan0" and "WLAN12" match, but "wlan" and
     * "mywlan0" do not.
     */
    private static String[] WIFI_INTERFACE_PATTERNS = new String[]{"(?i)wlan\\d+", };
    private static String[] MOBILE_INTERFACE_PATTERNS = new String[]{"(?i)rmnet\\d+", };
    private static String[] VPN_INTERFACE_PATTERNS = new String[]{"(?i)tun\\d+", };
    private static String TYPE_WIFI_STRING = "WIFI";
    private static String TYPE_WIMAX_STRING = "WIMAX";
    private static String TYPE_MOBILE_STRING = "MOBILE";
    /**
     * Double-brace initialisation: an anonymous HashMap subclass fills itself in its instance
     * initializer, hence the serialVersionUID. getConnectionTypeString reads it to turn a mobile
     * subtype into a label, and a subtype missing here gives no entry.
     */
    private static HashMap<Integer, String> mobileTypeToStringMap = new HashMap<Integer, String>() {
        private static final long serialVersionUID = 1L;

        {
            put(TelephonyManager.NETWORK_TYPE_1xRTT, "1xRTT");
            put(TelephonyManager.NETWORK_TYPE_CDMA, "CDMA");
            put(TelephonyManager.NETWORK_TYPE_EDGE, "EDGE");
            put(TelephonyManager.NETWORK_TYPE_EVDO_0, "EVDO 0");
            put(TelephonyManager.NETWORK_TYPE_EVDO_A, "EVDO A");
            put(TelephonyManager.NETWORK_TYPE_GPRS, "GPRS");
            put(TelephonyManager.NETWORK_TYPE_HSDPA, "HSDPA");
            put(TelephonyManager.NETWORK_TYPE_HSPA, "HSPA");
            put(TelephonyManager.NETWORK_TYPE_HSUPA, "HSUPA");
            put(TelephonyManager.NETWORK_TYPE_UMTS, "UMTS");
            put(TelephonyManager.NETWORK_TYPE_EHRPD, "EHRPD");
            put(TelephonyManager.NETWORK_TYPE_EVDO_B, "EVDO B");
            put(TelephonyManager.NETWORK_TYPE_HSPAP, "HSPAP");
            put(TelephonyManager.NETWORK_TYPE_IDEN, "IDEN");
            put(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        }
    };

    /**
     * Compared against the flags column of /proc/net/route in getProcNetRouteInfo, so only rows
     * whose parsed flags are at least this value are considered.
     */
    private static int RTF_UP = 0x0001;

    /**
     * Returns true for any active network type that reports itself connected, and false when there
     * is no active network; unlike checkInternetConnection, it applies no type filter.
     */
    public static boolean checkNetworkConnection(Context context) {
        boolean state = false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (null != activeNetwork) {
            state = activeNetwork.isConnected();
        }
        return state;
    }

    /**
     * Counts only Wi-Fi, mobile and WiMAX as internet connections, so an active network of any
     * other type, such as Ethernet or Bluetooth, gives false even when it is connected.
     */
    public static boolean checkInternetConnection(Context context) {
        boolean state = false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if (activeNetwork.getType() == android.net.ConnectivityManager.TYPE_WIFI
                    || activeNetwork.getType() == android.net.ConnectivityManager.TYPE_MOBILE
                    || activeNetwork.getType() == android.net.ConnectivityManager.TYPE_WIMAX) {
                state = activeNetwork.isConnected();
            }
        }
        return state;
    }

    /**
     * Check whether connection is present and return connection type
     *
     * @param context used to get ConnectivityManager
     *
     * @return ConnectivityManager.TYPE_* or TYPE_NO_CONNECTION return type
     */
    public static int getConnectionType(Context context) {
        // Starts at TYPE_NO_CONNECTION (-1) and keeps it both when there is no active network and
        // when the active one exists but is not yet connected, for example while it is still
        // connecting.
        int type = TYPE_NO_CONNECTION;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (null != activeNetwork && activeNetwork.isConnected()) {
            type = activeNetwork.getType();
        }
        return type;
    }

    /**
     * Gets internet connection info, only for WIFI, MOBILE and WIMAX connections
     *
     * @param context used to get ConnectivityManager
     *
     * @return InternetConnectionInfo or null if there is no connection
     */
    public static InternetConnectionInfo getInternetConnectionInfo(Context context) {
        // Stays null both when there is no active network and when its type is not Wi-Fi, mobile
        // or WiMAX; an object is still returned for a matching network that is not connected, with
        // isConnected set to false.
        InternetConnectionInfo conInfo = null;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if (activeNetwork.getType() == android.net.ConnectivityManager.TYPE_WIFI
                    || activeNetwork.getType() == android.net.ConnectivityManager.TYPE_MOBILE
                    || activeNetwork.getType() == android.net.ConnectivityManager.TYPE_WIMAX) {
                // InternetConnectionInfo is a non-static inner class, so it needs an enclosing
                // NetworkHelper instance; a throwaway one is created just for that.
                conInfo = new NetworkHelper().new InternetConnectionInfo();
                conInfo.type = activeNetwork.getType();
                conInfo.subType = activeNetwork.getSubtype();
                conInfo.isConnected = activeNetwork.isConnected();
                // Both helpers get the same type and subtype: for example TYPE_MOBILE with
                // NETWORK_TYPE_LTE gives isFastConnection true and typeName "LTE".
                conInfo.isFastConnection = isConnectionFast(activeNetwork.getType(), activeNetwork.getSubtype());
                conInfo.typeName = getConnectionTypeString(activeNetwork.getType(), activeNetwork.getSubtype());
            }
        }
        return conInfo;
    }

    /**
     * Wi-Fi and WiMAX are always fast. Mobile depends on the subtype, and any other connection
     * type is never fast.
     */
    public static boolean isConnectionFast(int type, int subType) {
        boolean isFast = false;
        if (type == ConnectivityManager.TYPE_WIFI) {
            isFast = true;
        } else if (type == ConnectivityManager.TYPE_WIMAX) {
            isFast = true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            // The subtypes judged fast are EVDO 0/A/B, HSDPA, HSPA, HSUPA, HSPAP, UMTS, EHRPD and
            // LTE. 1xRTT, CDMA, EDGE, GPRS, IDEN, unknown and any subtype not listed here, reached
            // through default, are slow. For example EDGE gives false and HSPAP gives true.
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    isFast = false;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    isFast = false;
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    isFast = false;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    isFast = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    isFast = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    isFast = false;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    isFast = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    isFast = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    isFast = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    isFast = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    isFast = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    isFast = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    isFast = true;
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    isFast = false;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    isFast = true;
                    break;
                    // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    isFast = false;
                    break;
                default:
                    isFast = false;
                    break;
            }
        }
        return isFast;
    }

    /**
     * getAllNetworks exists only from Lollipop on, so the lint warning is suppressed and the SDK
     * check guards the call. Older devices always get an empty list, never null.
     */
    @SuppressLint("NewApi")
    public static List<NetworkInfo> getVpnNetworks(Context context) {
        ArrayList<NetworkInfo> result = new ArrayList<NetworkInfo>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Every network the system knows about is checked, not only the active one, so a
                // VPN running next to Wi-Fi or mobile is still found.
                for (Network n : cm.getAllNetworks()) {
                    NetworkInfo info = cm.getNetworkInfo(n);
                    if (info != null && info.getType() == ConnectivityManager.TYPE_VPN) {
                        result.add(info);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Get string value of connection type
     *
     * @param type ConnectivityManager.TYPE_*
     * @param subType TelephonyManager.NETWORK_TYPE_* for mobile connections
     *                (ignored for other types)
     * @return string description if type is supported, empty string otherwise
     */
    public static String getConnectionTypeString(int type, int subType) {
        // The empty string is the "unsupported" result: it stays for types outside mobile, Wi-Fi
        // and WiMAX, and it also replaces null when a mobile subtype has no entry in
        // mobileTypeToStringMap. For example (TYPE_WIFI, any subtype) gives "WIFI".
        String typeStr = "";

        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
                typeStr = mobileTypeToStringMap.get(subType);
                if (null == typeStr) {
                    typeStr = "";
                }
                break;
            case ConnectivityManager.TYPE_WIFI:
                typeStr = TYPE_WIFI_STRING;
                break;
            case ConnectivityManager.TYPE_WIMAX:
                typeStr = TYPE_WIMAX_STRING;
                break;
            default:
                break;
        }

        return typeStr;
    }

    /**
     * The DefaultLocale suppression covers String.format in formatIpv4Address, which uses only %d.
     * This method reads the address through the application context, so it needs no Context
     * argument.
     */
    @SuppressLint("DefaultLocale")
    public static String getWiFiIpAddress() {
        String ipAddress = null;
        final WifiManager wifiManager = (WifiManager) IXAppApplication.getAppContext()
                .getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            final int ipAddr = wifiInfo.getIpAddress();
            if (ipAddr != 0) {
                ipAddress = formatIpv4Address(ipAddr);
            }
        }
        return ipAddress;
    }

    private static String formatIpv4Address(int ipv4Address) {
        return String.format(
                "%d.%d.%d.%d",
                (ipv4Address & 0xff),
                (ipv4Address >> 8 & 0xff),
                (ipv4Address >> 16 & 0xff),
                (ipv4Address >> 24 & 0xff)
        );
    }

    /**
     * Uses the Wi-Fi address as an exclusion: the first non-loopback IPv4 address in enumeration
     * order is returned only if it differs from the Wi-Fi address. When it equals the Wi-Fi
     * address, the method returns null at once without looking at later interfaces. Any exception
     * is logged and also ends in null.
     */
    public static String getMobileIpAddress() {
        String mobileIp = null;
        try {
            String wifiIp = getWiFiIpAddress();
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        String ipAddress = inetAddress.getHostAddress();
                        if (!TextUtils.isEmpty(ipAddress)) {
                            // With Wi-Fi off, wifiIp is null, so any non-empty address qualifies.
                            if (wifiIp == null || ipAddress.equals(wifiIp) == false) {
                                mobileIp = ipAddress;
                            }
                        }
                        // only the first valid ip address is considered
                        return mobileIp;
                    }
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.toString());
        }
        return mobileIp;
    }

    /**
     * Returns the first non-loopback IPv4 address in NetworkInterface enumeration order, whichever
     * interface carries it. The result is null when there is none or when enumeration throws, in
     * which case the exception is only logged.
     */
    public static String getIpAddress() {
        String localAddress = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        localAddress = inetAddress.getHostAddress();
                        // take the first one;
                        return localAddress;
                    }
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.toString());
        }
        return localAddress;
    }

    /**
     * Mirror image of getIpAddress: the first IPv4 address that is a loopback address, normally on
     * the loopback interface, or null if none is found or enumeration fails.
     */
    public static String getLoopbackIpAddress() {
        String localAddress = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        localAddress = inetAddress.getHostAddress();
                        // take the first one;
                        return localAddress;
                    }
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.toString());
        }
        return localAddress;
    }

    /**
     * The addresses come from the first interface in getVpnInterfaces' priority order that has any
     * address. The inner loop stops once vpnAddress is set, and later interfaces then skip their
     * loops too. Whatever address that interface lists first is taken, with no IPv4 or loopback
     * filter here.
     */
    public static String getVpnIpAddress() {
        String vpnAddress = null;
        List<NetworkInterface> candidates = getVpnInterfaces();
        for (NetworkInterface ni : candidates) {
            for (Enumeration<InetAddress> addrs = ni.getInetAddresses(); addrs.hasMoreElements() && vpnAddress == null;) {
                vpnAddress = addrs.nextElement().getHostAddress();
            }
        }
        return vpnAddress;
    }

    /**
     * Finds the default route in /proc/net/route, whose rows are whitespace-trimmed, tab-separated
     * columns: interface name, destination, gateway, flags and so on. Depending on the flag, it
     * returns either that route's gateway as a dotted address or its interface name, or null if no
     * row qualifies or reading fails.
     */
    @SuppressWarnings("unused")
    private static String getProcNetRouteInfo(boolean isSearchGateway) {
        String _iface_name = null;
        String _gateway = null;
        try (BufferedReader bufReader = new BufferedReader(new FileReader("/proc/net/route"))) {
            String rtLine = null;
            while ((rtLine = bufReader.readLine()) != null) {
                String[] rtFields = rtLine.trim().split("\t");
                // A destination of all zeros marks the default route. The length check guarantees
                // indexes 1 to 3 exist, and the header row is skipped because its destination
                // column is text. The flags column is parsed as a decimal int, so a value that is
                // not a plain number throws and ends the search through the catch below.
                if (rtFields.length > 4 && rtFields[1].equals("00000000")
                        && Integer.parseInt(rtFields[3]) >= RTF_UP) {
                    String _rawGateway = rtFields[2];
                    if (_rawGateway.length() != 8) {
                        continue;
                    }
                    // reverse gateway bytes order
                    String _addressBytes[] = new String[4];
                    _addressBytes[3] = String.valueOf(Integer.parseInt(_rawGateway.substring(0, 2), 16));
                    _addressBytes[2] = String.valueOf(Integer.parseInt(_rawGateway.substring(2, 4), 16));
                    _addressBytes[1] = String.valueOf(Integer.parseInt(_rawGateway.substring(4, 6), 16));
                    _addressBytes[0] = String.valueOf(Integer.parseInt(_rawGateway.substring(6, 8), 16));
                    _gateway = _addressBytes[0] + "." + _addressBytes[1] + "." + _addressBytes[2] + "."
                            + _addressBytes[3];
                    _iface_name = rtFields[0];
                    Log.d(TAG, "Gateway is: " + _gateway + " on interface: " + _iface_name);
                    // Only the first qualifying default route is used, even if several interfaces
                    // have one.
                    break;
                }
            }
        } catch (Exception exc) {
            Log.w(TAG, exc.getMessage());
        }
        return (isSearchGateway) ? _gateway : _iface_name;
    }

    public static String getGatewayIpAddress() {
        // Returns null when no default route is found, for example with no network.
        return getProcNetRouteInfo(true);
    }

    public static String getSubnetMask() {
        // The subnet mask belongs to the interface that carries the default route, so this first
        // asks getProcNetRouteInfo for that interface's name, not for its gateway.
        String gatewayInterface = getProcNetRouteInfo(false);
        String subnet_mask = null;
        if (gatewayInterface != null) {
            subnet_mask = getMaskForInterface(gatewayInterface);
        }
        return subnet_mask;
    }

    /**
     * Finds the non-loopback interface with exactly this name and converts the prefix length of
     * its IPv4 address into a dotted mask. Because the loop does not stop, the last IPv4 entry on
     * the interface wins when it has several. The result is null if there is no such interface or
     * no IPv4 entry.
     */
    private static String getMaskForInterface(String interfaceName) {
        String subnet_mask = null;
        try {
            Enumeration<NetworkInterface> interfaces_enum = NetworkInterface.getNetworkInterfaces();
            while (interfaces_enum.hasMoreElements()) {
                NetworkInterface nif = interfaces_enum.nextElement();
                if (nif.isLoopback() == false) {
                    if (nif.getName().equals(interfaceName)) {
                        for (InterfaceAddress if_addr : nif.getInterfaceAddresses()) {
                            if (if_addr.getAddress() instanceof Inet4Address) {
                                // A prefix of 24, for example, becomes the int 0x00FFFFFF and
                                // prints as 255.255.255.0.
                                subnet_mask = formatIpv4Address(prefixLengthToNetmaskInt(if_addr.getNetworkPrefixLength()));
                                Log.d(TAG, "Subnet Mask is: " + subnet_mask + " for Interface: " + nif.getName()
                                        + " " + if_addr.toString());
                            }
                        }
                    }
                }
            }
        } catch (Exception exc) {
            Log.w(TAG, exc.getMessage());
        }
        return subnet_mask;
    }

    /**
     * Builds the mask with its first octet in the lowest byte, matching formatIpv4Address. For
     * prefix 24, the shift is 8, 0xFFFFFFFF << 8 gives 0xFFFFFF00, and reverseBytes turns that
     * into 0x00FFFFFF. Values outside 0 to 32 throw before any arithmetic.
     */
    public static int prefixLengthToNetmaskInt(int prefixLength) throws IllegalArgumentException {
        if (prefixLength < 0 || prefixLength > 32) {
            throw new IllegalArgumentException("Invalid prefix length (0 <= prefix <= 32)");
        }

        int value = 0xFFFFFFFF;
        int shift = 32 - prefixLength;
        // A shift by 32 would leave the value unchanged, so prefix 0 gives the empty mask directly.
        value = (shift == 32) ? 0 : value << shift;

        return Integer.reverseBytes(value);
    }

    /**
     * Ranks interfaces that may carry a VPN. The first list holds sub-interfaces and
     * point-to-point interfaces that have a non-loopback IPv4 address. It is merged by name with
     * the interfaces whose names match the tun pattern, and interfaces found both ways come first.
     * If interface enumeration fails, the result is an empty list.
     */
    public static List<NetworkInterface> getVpnInterfaces() {
        List<NetworkInterface> result = new ArrayList<NetworkInterface>();
        Enumeration<NetworkInterface> interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            Log.d(TAG, "Could not determine Vpn interfaces. Exception: " + e.getMessage());
            return result;
        }

        List<NetworkInterface> fcandidates = new ArrayList<NetworkInterface>();
        List<NetworkInterface> scandidates = new ArrayList<NetworkInterface>();
        while (interfaces.hasMoreElements()) {
            NetworkInterface nif = interfaces.nextElement();
            // Only the sub-interfaces are checked here, not the parent itself. A sub-interface is
            // added once, at its first qualifying address, thanks to the break.
            Enumeration<NetworkInterface> subInterfaces = nif.getSubInterfaces();
            while (subInterfaces.hasMoreElements()) {
                NetworkInterface sif = subInterfaces.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = sif.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        fcandidates.add(sif);
                        break;
                    }
                }
            }

            //Add default candidate (PTP) most probably transfer interface
            boolean isPTP = false;
            try {
                isPTP = nif.isPointToPoint();
            } catch (SocketException e) {
                Log.d(TAG, String.format(
                        "Could not determine whether interface %s is a point-to-point interface due to SocketException.",
                        nif.getName()));
            }
            // A point-to-point interface counts only if it carries a non-loopback IPv4 address. If
            // isPointToPoint throws, the interface is treated as not point-to-point.
            if (isPTP) {
                for (Enumeration<InetAddress> enumIpAddr = nif.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        fcandidates.add(nif);
                        break;
                    }
                }
            }
        }

        /*
         * Merge the candidates found above with the interfaces matching the VPN name patterns,
         * interfaces found in both lists first
         */
        List<NetworkInterface> tcandidates = getCandidates(NetworkPreferences.VPN);

        // For example, fcandidates [ppp0, tun0] and tcandidates [tun0] give fsorted [tun0, ppp0].
        // scandidates is never filled, so ssorted is just the tcandidates, and the final merge
        // collapses the shared tun0 to give [tun0, ppp0].
        List<NetworkInterface> fsorted = getCandidates(fcandidates, tcandidates);
        List<NetworkInterface> ssorted = getCandidates(scandidates, tcandidates);

        return getCandidates(fsorted, ssorted);
    }

    /**
     * Get a list with all non-loopback addresses of an interface i
     *
     * @param i to get the addresses from
     *
     * @return list with addresses
     */
    public static List<InetAddress> getNotLoopbackAddresses(NetworkInterface i) {
        // Despite the general name, only IPv4 addresses are kept, in the order the interface
        // reports them. An interface with none yields an empty list.
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        // valid address for network interface
        for (Enumeration<InetAddress> enumIpAddr = i.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
            InetAddress inetAddress = enumIpAddr.nextElement();
            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                addresses.add(inetAddress);
            }
        }
        return addresses;
    }

    /**
     * Merge two lists: interfaces present in both (by name) come first,
     * followed by the remaining elements of first and then of second
     *
     * @param first
     * @param second
     *
     * @return merged list
     */
    public static List<NetworkInterface> getCandidates(List<NetworkInterface> first, List<NetworkInterface> second) {
        // Names decide membership, not object identity, and the matched element taken from second
        // is the one placed in the result. For example, first [tun0, ppp0] and second [wlan0,
        // tun0] give [tun0, ppp0, wlan0]. The inputs are left untouched because only the copies
        // are modified.
        List<NetworkInterface> result = new ArrayList<NetworkInterface>();
        List<NetworkInterface> firstCopy = new ArrayList<NetworkInterface>();
        firstCopy.addAll(first);
        List<NetworkInterface> secondCopy = new ArrayList<NetworkInterface>();
        secondCopy.addAll(second);

        // Iterating the original first list while removing from firstCopy avoids changing the list
        // being iterated. The inner loop runs over secondCopy, which is safe only because of the
        // break right after the removal.
        for (NetworkInterface fic : first) {
            for (NetworkInterface sic : secondCopy) {
                if (fic.getName().equals(sic.getName())) {
                    result.add(sic);
                    firstCopy.remove(fic);
                    secondCopy.remove(sic);
                    // secondCopy was modified, its iterator must not be used any more
                    break;
                }
            }
        }

        result.addAll(firstCopy);
        result.addAll(secondCopy);
        return result;
    }

    /**
     * Get network interface candidates
     *
     * @param pref type of interface
     *
     * @return list of candidates
     */
    public static List<NetworkInterface> getCandidates(NetworkPreferences pref) {
        // A preference not handled by the switch leaves matchPatterns null, so the caller gets an
        // empty list. A SocketException while listing interfaces is logged and also gives an empty
        // list, never null.
        List<NetworkInterface> candidates = new ArrayList<NetworkInterface>();

        String[] matchPatterns = null;
        switch (pref) {
            case MOBILE:
                matchPatterns = MOBILE_INTERFACE_PATTERNS;
                break;
            case VPN:
                matchPatterns = VPN_INTERFACE_PATTERNS;
                break;
            case WIFI:
                matchPatterns = WIFI_INTERFACE_PATTERNS;
                break;
        }
        if (matchPatterns != null) {
            try {
                candidates.addAll(getCandidates(matchPatterns, NetworkInterface.getNetworkInterfaces()));
            } catch (SocketException e) {
                Log.d(TAG, String.format("Could not determine %s candidates due to SocketException.", pref.toString()));
            }
        }

        return candidates;
    }

    /**
     * Recursive depth-first walk: an interface is kept when its full name matches one of the
     * patterns and it has at least one non-loopback IPv4 address. Its sub-interfaces are then
     * searched with the same rules, whether or not the parent itself matched. The order of the
     * result is the enumeration order, with each parent before its sub-interfaces.
     */
    public static List<NetworkInterface> getCandidates(String[] namePatterns,
                                                       Enumeration<NetworkInterface> interfaces) {
        List<NetworkInterface> candidates = new ArrayList<NetworkInterface>();
        while (interfaces.hasMoreElements()) {
            NetworkInterface nif = interfaces.nextElement();

            boolean isValid = false;
            for (String pattern : namePatterns) {
                if (nif.getName().matches(pattern)) {
                    isValid = true;
                    break;
                }
            }
            if (isValid) {
                // A name match alone is not enough; the flag is reset so that only an IPv4 address
                // that is not loopback makes the interface valid.
                isValid = false;
                // valid address for network interface
                for (Enumeration<InetAddress> enumIpAddr = nif.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        isValid = true;
                        break;
                    }
                }
            }
            if (isValid) {
                candidates.add(nif);
            }
            // get sub interfaces
            candidates.addAll(getCandidates(namePatterns, nif.getSubInterfaces()));
        }

        return candidates;
    }

    /**
     * Writes a debug dump of the whole interface tree between two marker lines. If listing the
     * interfaces fails, the dump is replaced by one log line, whatever the exception type.
     */
    public static void printNetworkInterfaces() {
        Log.d(TAG, "---------- Network Interfaces: --------------");
        try {
            printNetworkInterfaces(NetworkInterface.getNetworkInterfaces());
        } catch (Exception e) {
            Log.d(TAG, "Could not list network interfaces due to SocketException: " + e.getMessage());
        }
        Log.d(TAG, "---------------------------------------------");
    }

    /**
     * Interfaces without a non-loopback IPv4 address are skipped entirely, together with their
     * sub-interfaces. For each one that qualifies, its flags, addresses and then, recursively, its
     * sub-interfaces are logged.
     */
    public static void printNetworkInterfaces(Enumeration<NetworkInterface> interfaces) {
        while (interfaces.hasMoreElements()) {
            NetworkInterface nif = interfaces.nextElement();

            List<InetAddress> addrs = new ArrayList<InetAddress>();

            // valid address for network interface
            for (Enumeration<InetAddress> enumIpAddr = nif.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                    addrs.add(inetAddress);
                }
            }

            if (addrs.isEmpty() == false) {
                String parent = "null";
                if (nif.getParent() != null) {
                    parent = nif.getParent().getName();
                }

                // Each flag query can throw SocketException on its own. A failure leaves "UNKNOWN"
                // in that field instead of stopping the dump.
                String isUp = "UNKNOWN";
                try {
                    isUp = String.valueOf(nif.isUp());
                } catch (SocketException e) {}

                String isLoopback = "UNKNOWN";
                try {
                    isLoopback = String.valueOf(nif.isLoopback());
                } catch (SocketException e) {}
                String isPTP = "UNKNOWN";
                try {
                    isPTP = String.valueOf(nif.isPointToPoint());
                } catch (SocketException e) {}
                Log.d(TAG, String.format(
                        "Interface %s(%s)[parent - %s]: virtual - %s, is up - %s, is loopback - %s, is PTP - %s",
                        nif.getDisplayName(), nif.getName(), parent, nif.isVirtual(),
                        isUp, isLoopback, isPTP));

                Log.d(TAG, "Inet Addresses:");
                for (InetAddress addr : addrs) {
                    Log.d(TAG,
                            String.format(
                                    "Address %s: is loopback - %s, is link local - %s, is any local - %s,  ",
                                    addr.getHostAddress(), addr.isLoopbackAddress(),
                                    addr.isLinkLocalAddress(), addr.isAnyLocalAddress()));
                }

                Log.d(TAG, "************* Sub Interfaces: ***************");
                Enumeration<NetworkInterface> subInterfaces = nif.getSubInterfaces();
                if (subInterfaces.hasMoreElements()) {
                    printNetworkInterfaces(subInterfaces);
                }
                Log.d(TAG, "*********************************************");
            }
        }
    }

    /**
     * Tries to make traffic to the host in address go over the high-priority mobile network. It
     * returns true at once if that network is already connected or connecting, or if
     * startUsingNetworkFeature returns 0. Otherwise it resolves the host, waits for the network
     * and then asks for a host route. It returns false when the manager or network info is
     * missing, when the feature call returns -1, or when the lookup fails.
     */
    public static boolean forceMobileConnectionForAddress(Context context, String address) {
        boolean mobileUpResult = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) {
            Log.w(TAG, "ConnectivityManager is null, cannot try to force a mobile connection");
        } else {
            final int networkType = ConnectivityManager.TYPE_MOBILE_HIPRI;
            final NetworkInfo mobileHipriInfo = connectivityManager.getNetworkInfo(networkType);
            // A device without this network, such as a Wi-Fi-only tablet, gets no info for it.
            if (null == mobileHipriInfo) {
                // Returning here, before any feature or route request, keeps the state checks
                // below from running on missing network info.
                return false;
            }

            // check if mobile is connected or connecting
            NetworkInfo.State mobileState = mobileHipriInfo.getState();
            String logStr = "TYPE_MOBILE_HIPRI network state: ";
            Log.w(TAG, logStr + mobileState);

            if (mobileState.compareTo(NetworkInfo.State.CONNECTED) == 0
                    || mobileState.compareTo(NetworkInfo.State.CONNECTING) == 0) {
                return true;
            } else {
                // enable mobile for app
                int resultInt = -1;
                final String ENABLE_HIPRI = "enableHIPRI";
                resultInt = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, ENABLE_HIPRI);
                logStr = ENABLE_HIPRI + " result: ";
                Log.d(TAG, "startUsingNetworkFeature for " + logStr + resultInt);

                // startUsingNetworkFeature reports -1 as failure and 0 as already available. Any
                // other value means the network is being brought up, so the code goes on to route
                // the host.
                if (-1 == resultInt) {
                    Log.e(TAG, "Wrong result of startUsingNetworkFeature, maybe problems");
                } else {
                    if (resultInt == 0) {
                        Log.d(TAG, "No need to perform additional network settings");
                        return true;
                    }

                    // Only the host part of a URL can be resolved; if extraction leaves nothing,
                    // the raw address is tried instead.
                    String hostName = extractAddressFromUrl(address);
                    Log.d(TAG, "Source address: " + address);
                    Log.d(TAG, "Destination host address to route: " + hostName);
                    if (TextUtils.isEmpty(hostName)) {
                        hostName = address;
                    }
                    int hostAddress = lookupHost(hostName);
                    if (-1 != hostAddress) {
                        int counter = 0;
                        int maxIterations = 30;
                        int timeInterval = 1000;
                        // Polls the mobile state once per second for at most 30 rounds, so the
                        // calling thread can be blocked for about 30 seconds. The loop leaves as
                        // soon as the state is CONNECTED or the rounds run out. An interruption
                        // during the sleep also falls through to the break, ending the wait early.
                        while (true) {
                            try {
                                if (counter < maxIterations) {
                                    mobileState = connectivityManager.getNetworkInfo(
                                            networkType).getState();
                                    if (mobileState.compareTo(NetworkInfo.State.CONNECTED) != 0) {
                                        Thread.sleep(timeInterval);
                                        counter++;
                                        continue;
                                    }
                                }
                            } catch (InterruptedException e) {
                                // do nothing
                            }
                            break;
                        }

                        // The route is requested even when the wait ended without a CONNECTED
                        // state; the result of this call becomes the method's result.
                        mobileUpResult = connectivityManager.requestRouteToHost(networkType,
                                hostAddress);

                        logStr = "requestRouteToHost result: ";
                        Log.d(TAG, logStr + mobileUpResult);
                        if (!mobileUpResult) {
                            Log.e(TAG, "Wrong requestRouteToHost result: expected true, but was false");
                        }
                        return mobileUpResult;
                    } else {
                        Log.e(TAG, "Wrong host address transformation, result was -1");
                    }
                }
            }
        }
        return mobileUpResult;
    }

    public static String extractAddressFromUrl(String url) {
        String urlToProcess = null;

        //find protocol
        int protocolEndIndex = url.indexOf("://");

        if (protocolEndIndex > 0) {
            urlToProcess = url.substring(protocolEndIndex + 3);
        } else {
            urlToProcess = url;
        }

        // If we have port number in the address we strip everything
        // after the port number
        int pos = urlToProcess.indexOf(':');
        if (pos >= 0) {
            urlToProcess = urlToProcess.substring(0, pos);
        }

        // If we have extra parameters in the address we strip everything
        // after the '/'
        pos = urlToProcess.indexOf('/');
        if (pos >= 0) {
            urlToProcess = urlToProcess.substring(0, pos);
        }

        // If we have extra parameters in the address we strip everything
        // after the '?'
        pos = urlToProcess.indexOf('?');
        if (pos >= 0) {
            urlToProcess = urlToProcess.substring(0, pos);
        }

        return urlToProcess;
    }

    private static int lookupHost(String hostname) {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            return -1;
        }

        byte[] addrBytes;
        addrBytes = inetAddress.getAddress();
        return ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16) | ((addrBytes[1] & 0xff) << 8)
                        | (addrBytes[0] & 0xff);
    }

    /*
     * tmp class to hold all info
     */
    public class InternetConnectionInfo {
        /**
         * The defaults describe "no information": type -1, not connected, not fast, empty name.
         * getInternetConnectionInfo overwrites every field whenever it creates an instance.
         */
        public int type = -1;
        // subtype for mobile network connection, by default not needed
        public int subType = -1;
        public boolean isFastConnection = false;
        public boolean isConnected = false;
        public String typeName = "";
    }
}
