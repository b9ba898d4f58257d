// Stand-in for Google Play's licensing library (LVL), which no registry serves: its server always refuses.
package com.android.vending.licensing;

/** Decides from the server's answers whether the app may run. */
public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    /**
     * This stub's Policy lacks processServerResponse, which LVL's Policy declares.
     */
    boolean allowAccess();
}
