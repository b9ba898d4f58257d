/*
 * A settings screen that records on creation whether the record-audio permission check returns 0
 * and installs a SettingsFragment into the content view. When back is pressed, it reads the
 * current orientation from AppSettings and compares it with the static lastOrientation. If they
 * differ, it starts OrientationActivity before the normal back handling. The fragment reacts to
 * taps on two preference entries: one opens a sync offset dialog, and the other counts rapid taps
 * to reveal a fixed orientation preference.
 */
package com.renvonix.multitracker.main;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import b.b.k.j;
import b.i.a.r;
import b.m.f;

import core.base.app.prefs.AppSettings;
import core.base.app.sync.SyncOffsetDialog;

public class SettingsActivityV2 extends j {
    public static boolean hasAudioPermission;

    public static int lastOrientation;

    @Override
    public void onBackPressed() {

        f.a();
        AppSettings orientationHelper = AppSettings.getInstance(this);
        // A failure while reading or comparing the orientation is printed, and the back press
        // still completes.
        try {
            int currentOrientation2 = orientationHelper.currentOrientation();
            if (lastOrientation != currentOrientation2) {
                Intent intent = new Intent(this, OrientationActivity.class);
                // 0x10008000 is FLAG_ACTIVITY_NEW_TASK combined with FLAG_ACTIVITY_CLEAR_TASK, so
                // the orientation activity starts in a fresh task.
                intent.setFlags(0x10008000);
                startActivity(intent);
            }

        } catch (Exception e2) {
            e2.printStackTrace();

        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        hasAudioPermission = b.e.e.a_2.a(this, "android.permission.RECORD_AUDIO") == 0;

        b.i.a.k fragmentManager = (b.i.a.k) f();
        if (fragmentManager == null) throw null;
        r recFM = new b.i.a.a_2(fragmentManager);
        recFM.a(android.R.id.content, new SettingsFragment(), null, 2);
        recFM.a();
    }

    public static class SettingsFragment extends f {

        /**
         * Counts consecutive frame rate taps that each came less than 600 ms after the previous
         * one; a slower tap resets it to 0.
         */
        public int clickCount;
        public ListPreference orientationPreference;
        public String prefKey;
        public boolean pendingFlag;

        public long lastClickTime;

        @Override
        public boolean a(Preference preference) {
            if (preference != null) {
                if (preference.m_2.equals("syncoffsetPreference")) {
                    new SyncOffsetDialog(k());
                } else if (preference.m_2.equals("screenFrameRate")) {
                    // Several quick taps on the frame rate entry add the fixed orientation preference to the screen category.
                    try {
                        // clickCount and lastClickTime both start at 0, so the first tap counts as
                        // slow. The next three quick taps raise the count to 1, 2 and 3, and the
                        // third of them adds the preference, as does every further quick tap.
                        if (System.currentTimeMillis() < lastClickTime + 600) {
                            clickCount++;
                            if (clickCount > 2) {
                                // The preference is looked up once and reused on later adds.
                                if (orientationPreference == null) {
                                    orientationPreference = (ListPreference) a("fixedOrientation");
                                }
                                orientationPreference.a(orientationPreference.o());
                                ((PreferenceCategory) a("screen")).a(orientationPreference);
                            }
                        } else {
                            clickCount = 0;
                        }
                        // The time is updated on every tap, so the 600 ms window runs between
                        // consecutive taps, not from the first one.
                        lastClickTime = System.currentTimeMillis();
                    } catch (Exception e3) {
                        // Any exception, such as a failed cast, is printed, and the tap still
                        // reaches super.
                        e3.printStackTrace();
                    }
                }
            }
            return super.a(preference);
        }
    }
}
