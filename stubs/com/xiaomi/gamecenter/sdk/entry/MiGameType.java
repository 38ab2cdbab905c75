// Stand-in for the Xiaomi game-center SDK, which no registry serves: only the members the app calls.
package com.xiaomi.gamecenter.sdk.entry;

public enum MiGameType {
	online
}
