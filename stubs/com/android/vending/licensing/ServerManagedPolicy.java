// Stand-in for Google Play's licensing library (LVL), which no registry serves: its server always refuses.
package com.android.vending.licensing;

import android.content.Context;

/** A policy that follows the server's answer; the stand-in server never licenses, so access is never allowed. */
public class ServerManagedPolicy implements Policy {
    private final Context context;
    private final Obfuscator obfuscator;
    private int lastResponse = RETRY;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }

    void processServerResponse(int response) {
        lastResponse = response;
    }

    @Override
    public boolean allowAccess() {
        // Here only LICENSED allows access, while LVL's version also allows RETRY within a grace
        // period.
        return lastResponse == LICENSED;
    }
}
