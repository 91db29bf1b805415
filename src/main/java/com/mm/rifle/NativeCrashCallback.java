package com.mm.rifle;

/**
 * Called by the native library rifle, on the crashing thread, once it has written a crash's dump.
 */
public interface NativeCrashCallback {
    void onCrash(NativeCrashDescriptor descriptor);
}
