/*
 * start posts a DialogRunner to the UI thread and returns at once; the caller polls isRunning and
 * reads getResult once it turns false. Both read the runner's dialog field, which is null until
 * the runner has made the dialog.
 */
package com.jalrorel.game.artofwar2ol;

/**
 * Lets the user pick one of the offered items in an OptionsDialog shown on the UI thread.
 * Each item row is { label, item id, payload }; getResult() gives the chosen row, or null.
 */
final class PurchaseRequest
{
	private final DialogRunner runner;

	private PurchaseRequest(DialogRunner runner) {
		this.runner = runner;
	}

	/**
	 * Returns null when the dialog cannot be posted.
	 */
	public static PurchaseRequest start(String[][] items, String title, String message) {
		try {
			DialogRunner runner = new DialogRunner(items, title, message);
			// A null AppCtrl.context throws here and gives the null result.
			AppCtrl.context.runOnUiThread(runner);
			return new PurchaseRequest(runner);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// True until the dialog is closed, or its showing failed.
	public boolean isRunning() {
		OptionsDialog dialog = runner.dialog;
		return runner.running || (dialog != null && !dialog.done);
	}

	public String[] getResult() {
		OptionsDialog dialog = runner.dialog;
		return (dialog == null) ? null : dialog.result;
	}
}
