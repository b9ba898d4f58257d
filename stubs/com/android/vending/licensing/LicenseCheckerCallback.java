// Stand-in for Google Play's licensing library (LVL), which no registry serves: its server always refuses.
package com.android.vending.licensing;

/** Receives the outcome of LicenseChecker.checkAccess. */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow();
}
