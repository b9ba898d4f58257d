// Stand-in for Google Play's licensing library (LVL), which no registry serves: its server always refuses.
package com.android.vending.licensing;

/** Keeps the salt, package name and device id the policy's stored values are bound to. */
public class AESObfuscator implements Obfuscator {
    private final byte[] salt;
    private final String applicationId;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt;
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
