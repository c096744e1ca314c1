/*
 * Runs as a background task that reports pending entries. It reads a text value and a count from
 * GameData.activeSession.state. It copies GameCanvas.pendingList under its lock and then sends one
 * GET request per entry. An entry is removed from the list when the reply's first byte is 0. If
 * any entry was removed, the shortened list is saved and GameCanvas.skipFlag is set.
 */
package com.jalrorel.game.artofwar2ol.battle3;

final class PendingResultSender
    implements Runnable
{
    @Override
    public final void run() {
        String baseText = null;
        boolean success = false;
        try {
            try {
                // Each read has its own try block, so a null session or state leaves the defaults
                // and the whole run does nothing.
                baseText = GameData.activeSession.state.baseText;
            } catch (Exception ignored) {}
            int total = 0;
            try {
                total = GameData.activeSession.state.getNextIndex();
            } catch (Exception ignored) {}
            if (baseText != null && baseText.length() != 0 && total != 0) {
                String[] slots;
                // The loop walks this copy, so removing entries from the live list does not
                // disturb it.
                synchronized (GameCanvas.pendingList) {
                    slots = AppConfig.toArray(GameCanvas.pendingList);
                }
                if (slots != null && slots.length > 0) {
                    String url = AppConfig.decodeUtf(GameCanvas.donateUrlBytes, true);
                    for (int i = 0; i < slots.length; i++) {
                        try {
                            // Fills the placeholders, in order, with the entry, the count and the
                            // text, for example [u] becomes "7" when total is 7.
                            String actualUrl = AppConfig.replaceMany(url, new String[] {
                                "[o]", "[u]", "[s]"
                            }, new String[] { slots[i], total + "", baseText });
                            byte[] response = AppConfig.httpRequest(actualUrl, "GET", null);
                            if (response != null && response.length > 0 && response[0] == 0) {
                                try {
                                    GameCanvas.pendingList.removeElement(slots[i]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AppConfig.sleep(1000L);
                                }
                                success = true;
                            } else {
                                // A rejected or empty reply waits 10 seconds before the next
                                // entry.
                                AppConfig.sleep(10000L);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppConfig.sleep(1000L);
                        }
                        AppConfig.sleep(10L);
                    }
                }
                if (success) {
                    GameCanvas.savePendingList();
                    GameCanvas.skipFlag = true;
                }
                AppConfig.sleep(2000L);
            }
        } finally {
            // Runs on every exit, including early returns and exceptions.
            GameCanvas.audioStarted = false;
        }
    }
}
