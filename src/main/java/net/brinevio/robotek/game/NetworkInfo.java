/*
 * Works out the local IPv4 address and the subnet broadcast address used for discovery. detect
 * tries addresses named in settings, then the Wi-Fi DHCP lease, then a scan of the host's own
 * addresses. The last fallback fills only localAddress, so callers that need broadcastAddress
 * treat the network as unavailable. ttl and useBroadcast carry defaults for socket setup.
 */
package net.brinevio.robotek.game;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public final class NetworkInfo {
    public InetAddress localAddress;
    public InetAddress broadcastAddress;
    public int ttl = 64;
    public boolean useBroadcast = true;

    public static NetworkInfo detect() {
        NetworkInfo result;
        // Settings "lan.local" and "lan.broadcast", when set, name the addresses instead of Wi-Fi.
        String lanLocal = mojo.GameActivity.getProperty("lan.local", "");
        if (lanLocal.length() > 0) {
            try {
                String broadcast = mojo.GameActivity.getProperty("lan.broadcast", "");
                result = new NetworkInfo();
                result.localAddress = InetAddress.getByName(lanLocal);
                result.broadcastAddress = broadcast.length() > 0 ? InetAddress.getByName(broadcast) : null;
                return result;
            } catch (Exception ex) {
                // An unresolvable name returns null without falling back to Wi-Fi or the host
                // scan.
                return null;
            }
        }
        WifiManager wm = (WifiManager) mojo.GameActivity.context.getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            result = null;
        } else if (!wm.isWifiEnabled()) {
            result = null;
        } else {
            WifiInfo wi = wm.getConnectionInfo();
            if (wi == null) {
                result = null;
            } else {
                DhcpInfo di = wm.getDhcpInfo();
                if (di == null) {
                    result = null;
                } else {
                    int local = di.ipAddress;
                    int broadcast = (local & di.netmask) | ~di.netmask;

                    InetAddress localAddr = toInetAddress(local);
                    InetAddress bcastAddr = toInetAddress(broadcast);

                    if (localAddr == null || bcastAddr == null) {
                        result = null;
                    } else {
                        result = new NetworkInfo();
                        result.localAddress = localAddr;
                        result.broadcastAddress = bcastAddr;
                    }
                }
            }
        }
        if (result == null) {
            result = detectFromLocalHost();
        }
        return result;
    }

    private static InetAddress toInetAddress(int addr) {
        byte[] result = new byte[4];
        for (int i = 0; i < 4; i++) {
            result[i] = (byte) ((addr >> (i * 8)) & 0xFF);
        }
        try {
            return InetAddress.getByAddress(result);
        } catch (Exception ex) {
            return null;
        }
    }

    private static NetworkInfo detectFromLocalHost() {
        try {
            int score = 0;
            InetAddress result = null;
            InetAddress addr = InetAddress.getLocalHost();
            if (!addr.isLoopbackAddress()) {
                result = addr;
            } else {
                Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
                while (nifs.hasMoreElements()) {
                    NetworkInterface nif = nifs.nextElement();
                    Enumeration<InetAddress> inets = nif.getInetAddresses();
                    while (inets.hasMoreElements()) {
                        addr = inets.nextElement();
                        if (addr == null || addr.isLoopbackAddress()) {
                            continue;
                        }
                        int adrScore = 10;
                        if (addr.isAnyLocalAddress() || addr.isSiteLocalAddress()) {
                            adrScore = 100;
                        }
                        if (adrScore > score) {
                            score = adrScore;
                            result = addr;
                        }
                    }
                }
            }
            NetworkInfo netInfo = new NetworkInfo();
            netInfo.localAddress = result;
            return netInfo;
        } catch (Exception ex) {
            // Any failure yields null, which detect returns as is.
            ex.printStackTrace();
            return null;
        }
    }

}
