// Stand-in for Google Play's licensing library (LVL), which no registry serves: its server always refuses.
package com.android.vending.licensing;

import android.content.Context;

/** Asks the (stand-in) licensing server; the answer is always NOT_LICENSED, so the callback's dontAllow runs. */
public class LicenseChecker {
    private final Context context;
    private final Policy policy;
    private final String publicKey;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = encodedPublicKey;
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        if (policy instanceof ServerManagedPolicy) {
            ((ServerManagedPolicy) policy).processServerResponse(Policy.NOT_LICENSED);
        }
        if (policy.allowAccess()) {
            callback.allow(Policy.LICENSED);
        } else {
            callback.dontAllow();
        }
    }

    public synchronized void onDestroy() {
    }
}
