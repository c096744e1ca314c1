/*
 * Runs as a background task that sends queued report strings over HTTP GET. It first needs a
 * player text and a non-zero checksum from the game state, and a failure while reading them counts
 * as checksum 0. Each report fills the [o], [u] and [s] slots of a decoded URL pattern. Accepted
 * reports leave the queue, and if any were accepted the list is saved and GameLoop.exitFlag is
 * set.
 */
package com.jalrorel.game.artofwar2ol.battle2;

final class StatsUploader implements Runnable {
    @Override
    public final void run() {
        String player = null;
        try {
            int checksum;
            try {
                player = GameData.gameLoop.gameState.currentText;
                checksum = GameData.gameLoop.gameState.computeChecksum();
            } catch (Exception e) {
                checksum = 0;
            }
            if (player == null || player.length() == 0 || checksum == 0) {
                return;
            }
            String[] reports;
            // The list is copied under its lock, so the requests run without holding it. Reports
            // added during this run wait for the next one.
            synchronized (GameLoop.pendingReports) {
                reports = GameConfig.toStringArray(GameLoop.pendingReports);
            }
            boolean anyDone = false;
            if (reports != null && reports.length > 0) {
                String urlPattern = GameConfig.readUtfBytes(GameLoop.encodedBytes, true);
                for (int ii = 0; ii < reports.length; ii++) {
                    try {
                        byte[] response = GameConfig.httpRequest(
                                GameConfig.replaceEach(urlPattern, new String[]{"[o]", "[u]", "[s]"},
                                        new String[]{reports[ii], "" + checksum, player}),
                                "GET", (byte[]) null);
                        // Only a non-empty reply whose first byte is 0 counts as accepted. Any
                        // other reply leaves the report queued and waits 10 seconds before the
                        // next request.
                        if (response != null && response.length > 0 && response[0] == 0) {
                            try {
                                GameLoop.pendingReports.removeElement(reports[ii]);
                            } catch (Exception e) {
                                e.printStackTrace();
                                GameConfig.pause(1000L);
                            }
                            anyDone = true;
                        } else {
                            GameConfig.pause(10000L);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        GameConfig.pause(1000L);
                    }
                    GameConfig.pause(10L);
                }
            }
            if (anyDone) {
                GameLoop.saveReportList();
                GameLoop.exitFlag = true;
            }
            GameConfig.pause(2000L);
        } finally {
            // Cleared on every exit, early return and exception included, so another uploader can
            // be started.
            GameLoop.reporterStarted = false;
        }
    }
}
