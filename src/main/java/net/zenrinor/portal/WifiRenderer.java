/*
 * Reads device JSON for the WiFi screens. It picks the client list and count, resolves an SSID's
 * enabled flag and index, and builds a client's name, detail line and kind. clientKind returns
 * "WiFi" or "LAN", the same label clientDetail checks to choose its format.
 */
package net.zenrinor.portal;

import org.json.JSONArray;
import org.json.JSONObject;

final class WifiRenderer {
    private WifiRenderer() {}

    /**
     * Prefers wifiConnectedDevices when it has entries, then lanHosts, and otherwise returns a new
     * empty array.
     */
    static JSONArray connectedClients(JSONObject device) {
        if (device == null) return new JSONArray();
        JSONArray wifi = device.optJSONArray("wifiConnectedDevices");
        if (wifi != null && wifi.length() > 0) return wifi;
        JSONArray lan = device.optJSONArray("lanHosts");
        return lan == null ? new JSONArray() : lan;
    }

    /**
     * A positive activeDevices field wins. Otherwise the count is the length of the list that
     * connectedClients picks.
     */
    static int connectedCount(JSONObject device) {
        if (device == null) return 0;
        int active = device.optInt("activeDevices", 0);
        if (active > 0) return active;
        return connectedClients(device).length();
    }

    static boolean ssidEnabled(JSONObject ssid) {
        return ssid != null && ssid.optBoolean("enable", false);
    }

    /**
     * Returns the first positive value of index and wlanIndex, and otherwise fallback. Example:
     * {"index":0,"wlanIndex":2} gives 2.
     */
    static int ssidIndex(JSONObject ssid, int fallback) {
        if (ssid != null) {
            int index = ssid.optInt("index", 0);
            if (index <= 0) index = ssid.optInt("wlanIndex", 0);
            if (index > 0) return index;
        }
        return fallback;
    }

    static String clientName(JSONObject client) {
        if (client == null) return "-";
        String host = client.optString("hostname", "");
        if (!host.isEmpty()) return host;
        String ip = client.optString("ipAddress", "");
        return ip.isEmpty() ? "-" : ip;
    }

    static String clientDetail(JSONObject client, String interfaceLabel) {
        if (client == null) return "";
        String mac = client.optString("macAddress", "");
        if (mac.isEmpty()) mac = "-";
        String wlanIndex = client.optString("wlanIndex", "");
        String ip = client.optString("ipAddress", "");
        // WiFi lines show the MAC, the SSID number when one is given, and the IP only when a
        // hostname exists, because without a hostname clientName already shows the IP. Example:
        // MAC m, wlanIndex 1 and no hostname give "m · SSID 1".
        if ("WiFi".equals(interfaceLabel)) {
            String value = mac;
            if (!wlanIndex.isEmpty()) {
                value += " · SSID " + wlanIndex;
            }
            if (!ip.isEmpty() && !client.optString("hostname", "").isEmpty()) value += " · " + ip;
            return value;
        } else {
            String value = mac;
            if (!ip.isEmpty()) value += " · " + ip;
            String interfaceType = client.optString("interfaceType", "");
            if (!interfaceType.isEmpty()) value += " · " + interfaceType;
            return value;
        }
    }

    static String clientKind(JSONObject client) {
        String interfaceType = client == null ? "" : client.optString("interfaceType", "");
        // Matches 802.11, WLAN, WiFi or Wi-Fi anywhere in interfaceType, ignoring case. Anything
        // else, including a null client, counts as LAN.
        return interfaceType.matches("(?i).*(802\\.11|WLAN|Wi-?Fi).*") ? "WiFi" : "LAN";
    }
}
