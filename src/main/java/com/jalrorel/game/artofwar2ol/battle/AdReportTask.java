package com.jalrorel.game.artofwar2ol.battle;

/**
 * Sends each saved line to a report URL and drops the lines the server accepts. It needs a
 * character name and a nonzero check value. Each line gets its own request. If any line was
 * removed, the list is saved and adShown is set. workerStarted is cleared on every exit.
 */
final class AdReportTask implements Runnable {
	@Override
	public final void run() {
		String[] useLines = null;
		String name = null;
		int id = 0;
		try {
			try {
				name = GameState.config.gameView.characterName;
				id = GameState.config.gameView.getCheckValue();
			}
			catch (Exception e) {
			}
			if (name == null || name.length() == 0 || id == 0) {
				return;
			}
			// The loop works on a copy taken under the list's own lock, because accepted lines are
			// removed from the original during the loop.
			synchronized (ArtOfWarGameThread.savedLines) {
				useLines = Config.toStringArray(ArtOfWarGameThread.savedLines);
			}
			boolean changed = false;
			if (useLines != null && useLines.length > 0) {
				String url = Config.decodeUtf(ArtOfWarGameThread.donateUrl, true);
				final String[] tmp = { "[o]", "[u]", "[s]" };
				for (int i = 0; i < useLines.length; i++) {
					try {
						// [o], [u] and [s] become the line, the check value and the character
						// name.
						final String[] tmp2 = { useLines[i], "" + id, name };
						String useUrl = url;
						useUrl = Config.replaceEach(useUrl, tmp, tmp2);
						final byte[] data = Config.httpRequest(useUrl, "GET", null);
						// a leading zero byte means the server accepted the line
						if (data != null && data.length > 0 && data[0] == 0) {
							try {
								ArtOfWarGameThread.savedLines.removeElement(useLines[i]);
								changed = true;
							}
							catch (Exception e) {
								changed = true;
								e.printStackTrace();
								Config.pause(1000);
							}
						}
						else {
							// A rejected or empty reply keeps the line saved and waits ten seconds
							// before the next line.
							Config.pause(10000);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						Config.pause(1000);
					}
					Config.pause(10);
				}
			}
			if (changed) {
				ArtOfWarGameThread.saveLines();
				ArtOfWarGameThread.adShown = true;
			}
			Config.pause(2000);
		}
		finally {
			ArtOfWarGameThread.workerStarted = false;
		}
	}
}
