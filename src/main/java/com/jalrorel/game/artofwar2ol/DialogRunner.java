/*
 * Runnable that builds and shows an OptionsDialog from the stored items, title and message;
 * running drops to false when run ends, even if building or showing the dialog threw.
 */
package com.jalrorel.game.artofwar2ol;

final class DialogRunner implements Runnable {

	boolean running = true;
	OptionsDialog dialog;

	protected DialogRunner(String[][] items, String title, String message) {
		dialog = null;
		this.items = null;
		this.title = null;
		this.message = null;
		this.items = items;
		this.title = title;
		this.message = message;
	}

	private String title, message;
	private String[][] items;

	@Override
	public void run() {
		try {
			dialog = new OptionsDialog(items, title, message);
			dialog.show();
		} finally {
			running = false;
		}
	}
}
