package com.brivefen.wrap;

import java.util.Arrays;

/**
 * Short-lived holder for the key material of a check-in or SSO reply. clear() overwrites the
 * bytes, so the keys do not linger on the heap once handed to the native side.
 */
public class Temp {
    public byte[] kek_online;
    public byte[] kek_offline;
    public byte[] ek_bundle;
    public byte[] kek_group;
    public byte[] ek_group;

    public void clear() {
        kek_online = wipe(kek_online);
        kek_offline = wipe(kek_offline);
        ek_bundle = wipe(ek_bundle);
        kek_group = wipe(kek_group);
        ek_group = wipe(ek_group);
    }

    private static byte[] wipe(byte[] b) {
        if (b != null) {
            Arrays.fill(b, (byte) 0);
        }
        return null;
    }
}
