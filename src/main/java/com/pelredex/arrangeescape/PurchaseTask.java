/*
 * Posts a purchase to the server in the background. It expects five strings in this order: user,
 * password, SKU, payload and a mismatch flag.
 */
package com.pelredex.arrangeescape;

import android.os.AsyncTask;
import app.sync.Checksum;
import app.sync.HttpFetcher;

final class PurchaseTask extends AsyncTask {
    final MainMenuActivity mainMenu;

    private PurchaseTask(MainMenuActivity activity) {
        this.mainMenu = activity;
    }

    PurchaseTask(MainMenuActivity activity, byte dummy) {
        this(activity);
    }

    @Override
    protected final Object doInBackground(Object... params) {
        String[] args = (String[]) params;
        String user = args[0], pass = args[1], sku = args[2], payload = args[3];
        // The digest covers user, password, SKU and payload joined without separators. The flag in
        // args[4] is put in front of it in sig, for example "NOPAYLOADMATCH" followed by the hash.
        // The reply is ignored.
        String hash = Checksum.hexDigest(user + pass + sku + payload);
        new HttpFetcher(this.mainMenu.context)
                .post("http://games.example/android/apps/ArrangeEscape/iab.php",
                        "user=" + user + "&pass=" + pass + "&sku=" + sku + "&code=" + payload + "&sig=" + args[4] + hash,
                        4500, 3);
        return null;
    }
}
