/*
 * Dispatches preference clicks by key to PreferencesActivity actions: the account page, a new
 * login, the preview screen, touch button placement and key binding prompts. Unknown keys fall
 * through, and every click is reported as handled.
 */
package com.pelredex.arrangeescape;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import app.sync.SaveManager;

final class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    final PreferencesActivity preferences;

    PreferenceClickListener(PreferencesActivity argPreferences) {
        this.preferences = argPreferences;
    }

    @Override
    public final boolean onPreferenceClick(Preference pref) {
        if (pref.getKey().equals("accountSettings")) {
            // The user is the part before the first apostrophe of the stored credentials.
            String user = SaveManager.loadCredentials(this.preferences.context).split("'")[0];
            Intent intent = new Intent("android.intent.action.VIEW",
                    Uri.parse("http://www.games.example/profile/userSettings.php?user=" + Uri.encode(user)));
            this.preferences.startActivity(intent);
        } else if (pref.getKey().equals("changeUser")) {
            // A new LoginThread is made only when none exists or the last one has finished, so
            // repeated taps during a login are ignored. The thread starts itself.
            if (this.preferences.loginThread == null || this.preferences.loginThread.finished) {
                this.preferences.loginThread = new LoginThread(this.preferences.context);
            }
        } else if (pref.getKey().equals("tboPreview") || pref.getKey().equals("igoShowPreview")) {
            // Settings are saved before the preview activity is started with request code 0.
            this.preferences.saveSettings();
            Intent previewIntent = new Intent(this.preferences.context, PreViewActivity.class);
            this.preferences.startActivityForResult(previewIntent, 0);
        } else if (pref.getKey().equals("tboDefaults")) {
            this.preferences.settings.resetTouchDefaults();
            this.preferences.loadSettings();
        } else if (pref.getKey().equals("placeTouchLeft")) {
            // Codes 0 to 5 pick the touch button to place, and removal uses 255.
            this.preferences.openPreview(0);
        } else if (pref.getKey().equals("placeTouchRight")) {
            this.preferences.openPreview(1);
        } else if (pref.getKey().equals("placeTouchUp")) {
            this.preferences.openPreview(2);
        } else if (pref.getKey().equals("placeTouchDown")) {
            this.preferences.openPreview(3);
        } else if (pref.getKey().equals("placeTouchTeleport")) {
            this.preferences.openPreview(4);
        } else if (pref.getKey().equals("placeTouchPortable")) {
            this.preferences.openPreview(5);
        } else if (pref.getKey().equals("removeTouchButton")) {
            this.preferences.openPreview(255);
        } else if (pref.getKey().equals("clearTouchButtons")) {
            this.preferences.settings.clearTouchButtons();
        } else if (pref.getKey().equals("kblDefaults")) {
            this.preferences.settings.resetKeyDefaults();
            this.preferences.updateKeySummaries();
        } else if (pref.getKey().equals("setLeftKey")) {
            // Key indices match Theme.keyLabels positions, for example 4 for Teleport, 5 for
            // Portable, 7 for Pause and 8 for Undo.
            this.preferences.promptForKey(pref, 0);
        } else if (pref.getKey().equals("setRightKey")) {
            this.preferences.promptForKey(pref, 1);
        } else if (pref.getKey().equals("setUpKey")) {
            this.preferences.promptForKey(pref, 2);
        } else if (pref.getKey().equals("setDownKey")) {
            this.preferences.promptForKey(pref, 3);
        } else if (pref.getKey().equals("setPortableKey")) {
            this.preferences.promptForKey(pref, 5);
        } else if (pref.getKey().equals("setTeleportKey")) {
            this.preferences.promptForKey(pref, 4);
        } else if (pref.getKey().equals("setPauseKey")) {
            this.preferences.promptForKey(pref, 7);
        } else if (pref.getKey().equals("setUndoKey")) {
            this.preferences.promptForKey(pref, 8);
        }

        return true;
    }
}
