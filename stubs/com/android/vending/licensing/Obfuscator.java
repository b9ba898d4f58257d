// Stand-in for Google Play's licensing library (LVL), which no registry serves: its server always refuses.
package com.android.vending.licensing;

/** Hides the policy's stored values. */
public interface Obfuscator {
}
