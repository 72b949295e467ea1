/*
 * Stand-in for the Wi-Fi service's per-network cache of scan results (host program, not rebuilt
 * here); nothing of it is called.
 */
package com.android.server.wifi;

public class ScanDetailCache {
}
