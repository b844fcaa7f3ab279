/*
 * Background thread that fetches leaderboard data for one level and writes it into a RenderThread.
 * The constructor does not start it. The request methods record a mode and indexes, set
 * pendingRequest and interrupt the thread only when it is idle. run handles one request per pass,
 * then sleeps until interrupted unless a request arrived during the pass.
 */
package com.pelredex.arrangeescape;

import android.net.Uri;
import app.game.RenderThread;
import app.sync.HttpFetcher;
import app.sync.SaveManager;

public final class RecordsThread extends Thread {
    public static int MODE_RANGE = 0;
    public static int MODE_COUNT = 1;
    public static int MODE_INDEX = 2;
    public boolean stopped = false;
    /**
     * While this is true, requests do not interrupt the thread; the pendingRequest check after the
     * pass picks them up instead.
     */
    public volatile boolean busy = false;
    /**
     * A snapshot of fromIndex and toIndex taken at the start of each pass.
     */
    public int startIndex = -1;
    public int endIndex = -1;
    public String response = "";
    public int amount;
    public int fromIndex;
    public int toIndex;
    public int levelId;
    public int mode;
    public HttpFetcher http;
    String query;
    /**
     * Each pass holds at most 50 name and score pairs. Extra pairs throw, the exception is caught,
     * and the pairs parsed so far are kept.
     */
    public String[] names = new String[50];
    public int[] scores = new int[50];
    RenderThread leaderboard;
    public volatile boolean pendingRequest = false;

    public String user;
    public String password;

    public RecordsThread(RenderThread leaderboard, int levelId) {
        this.leaderboard = leaderboard;
        this.http = new HttpFetcher(leaderboard.context);
        this.levelId = levelId;
        // an offline player has no stored credentials: both are then empty
        String[] credentials = (SaveManager.loadCredentials(leaderboard.context) + "'").split("'", -1);
        this.user = credentials[0];
        this.password = credentials[1];
    }

    public final void requestCount() {
        pendingRequest = true;
        this.mode = MODE_COUNT;
        if (!busy) {
            interrupt();
        }
    }

    public final void requestRange(int from, int to) {
        pendingRequest = true;
        this.mode = MODE_RANGE;
        this.fromIndex = from;
        this.toIndex = to;
        if (!busy) {
            interrupt();
        }
    }

    public final void requestIndex() {
        pendingRequest = true;
        this.mode = MODE_INDEX;
        if (!busy) {
            interrupt();
        }
    }

    @Override
    public final void run() {
        while (!stopped) {
            try {
                busy = true;
                // This is cleared before the mode is read, so a request arriving later sets it
                // again and forces another pass.
                pendingRequest = false;
                this.startIndex = fromIndex;
                this.endIndex = toIndex;
                if (mode == MODE_COUNT) {
                    query = "action=count&levelId=" + levelId;
                    response = http.post("https://games.example/android/apps/ArrangeEscape/records.php", query, 4500,
                            20);
                    int count = -1;
                    try {
                        count = Integer.parseInt(response);
                    } catch (Exception e) {
                    }
                    // A count that is not a number, or not positive, leaves entryCount unchanged.
                    if (count > 0) {
                        leaderboard.setEntryCount(count);
                    }
                } else if (mode == MODE_RANGE) {
                    // The range is clipped to the known entry count. From 40 to 60 with 45 entries
                    // gives endIndex 45 and an amount of 5.
                    if (endIndex > leaderboard.entryCount) {
                        endIndex = leaderboard.entryCount;
                    }
                    amount = endIndex - startIndex;
                    // An empty or negative range sends no request.
                    if (startIndex >= 0 && endIndex > startIndex) {
                        query = "action=get&version=" + leaderboard.selectedRow + "&levelId=" + levelId + "&from="
                                + startIndex + "&amount=" + amount;
                        response = http
                                .post("https://games.example/android/apps/ArrangeEscape/records.php", query, 4500, 3);
                        int firstColon = response.indexOf(":");

                        if (firstColon > 0) {
                            String status = response.substring(0, firstColon);
                            if (response.contains("|")) {
                                if (status.equals("1")) {
                                    response = response.substring(firstColon + 1);
                                    // entries come as name|score pairs
                                    String[] data = response.split("\\|");
                                    try {
                                        // Pairs are read two at a time. An odd trailing name makes
                                        // data[i + 1] throw, and the catch keeps the earlier
                                        // pairs.
                                        for (int i = 0; i < data.length; i = i + 2) {
                                            names[i / 2] = data[i];
                                            scores[i / 2] = Integer.parseInt(data[i + 1]);
                                        }
                                    } catch (Exception e) {
                                    }

                                    // Rows are copied from startIndex onward, stopping at the
                                    // leaderboard's array length. startIndex 40 with 5 pairs fills
                                    // rows 40 to 44 from buffer slots 0 to 4.
                                    for (int index = startIndex; index < (startIndex + (data.length / 2))
                                            && index < leaderboard.playerNames.length; index++) {
                                        leaderboard.playerNames[index] = names[index - startIndex];
                                        leaderboard.playerScores[index] = scores[index - startIndex];
                                        try {
                                            // An interrupt during this pause is swallowed, but
                                            // pendingRequest stays set, so the loop runs again.
                                            Thread.sleep(15);
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (mode == MODE_INDEX) {
                    query = "action=getIndex&version=" + leaderboard.selectedRow + "&user=" + Uri.encode(user) + "&pass="
                            + Uri.encode(password) + "&levelId=" + levelId;
                    response = http.post("https://games.example/android/apps/ArrangeEscape/records.php", query, 4500, 3);
                    String[] data = response.split(":");
                    // Only an exact "1:row" reply scrolls; a row that is not a number is ignored.
                    if (data.length == 2 && data[0].equals("1")) {
                        try {
                            leaderboard.scrollToRow(Integer.parseInt(data[1]));
                        } catch (Exception e) {
                        }
                    }
                }
                // idle until a new request interrupts the sleep; busy is cleared before
                // pendingRequest is read, so a request from now on either interrupts the sleep or
                // is seen here
                busy = false;
                if (!pendingRequest) {
                    if (!stopped) {
                        Thread.sleep(999999999);
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
