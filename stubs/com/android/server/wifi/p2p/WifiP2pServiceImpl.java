/*
 * Stand-in for the Wi-Fi service's P2P service (host program, not rebuilt here): its status codes,
 * numbered as the Wi-Fi P2P specification numbers them.
 */
package com.android.server.wifi.p2p;

public class WifiP2pServiceImpl {

    public enum P2pStatus {
        NO_COMMON_CHANNEL(7),
        UNKNOWN(-1);

        private final int mCode;

        P2pStatus(int code) {
            mCode = code;
        }

        /**
         * Only code 7 is known here; Android's enum also has SUCCESS, code 0.
         */
        public static P2pStatus valueOf(int code) {
            for (P2pStatus status : values()) {
                if (status.mCode == code) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }
}
