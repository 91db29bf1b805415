package com.mm.rifle;

/**
 * Handed in with UserStrategy.Builder.crashCallback; called once a crash's report is written.
 */
public interface CrashCallback {
    void onCrash(String stack);
}
