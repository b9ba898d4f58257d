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

    /** As the library does, the server's answer reaches the callback on its own background thread. */
    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        android.os.HandlerThread thread = new android.os.HandlerThread("background thread");
        thread.start();
        new android.os.Handler(thread.getLooper()).post(new Runnable() {
            public void run() {
                answer(callback);
            }
        });
    }

    private void answer(LicenseCheckerCallback callback) {
        if (policy instanceof ServerManagedPolicy) {
            ((ServerManagedPolicy) policy).processServerResponse(Policy.NOT_LICENSED);
        }
        if (policy.allowAccess()) {
            callback.allow(Policy.LICENSED);
        } else {
            callback.dontAllow();
        }
    }

    /**
     * This stub's onDestroy does nothing, while LVL's unbinds from the licensing service and stops
     * its handler thread.
     */
    public synchronized void onDestroy() {
    }
}
