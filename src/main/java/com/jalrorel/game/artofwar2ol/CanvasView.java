package com.jalrorel.game.artofwar2ol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;

// Canvas-based rendering surface built on GameView
public final class CanvasView extends GameView
{
	// Graphics wrapper for drawing operations (bridges Java to Android Canvas)
	private AndroidGraphics drawState;
	
	// Constructor: initializes surface and graphics wrapper
	public CanvasView(Context context)
	{
		super(context);
		drawState = null;
		System.currentTimeMillis();
		// Request a hardware surface type
		surfaceHolder.setType(1);
		// Create graphics wrapper for canvas drawing
		drawState = new AndroidGraphics();
	}
	
	// Draws the given game canvas onto the surface
	@Override
	public final void setCurrentCanvas(final GameCanvas canvas)
	{
		// Skips painting until the surface is ready, when there is no canvas, or while the app is
		// paused.
		if (surfaceReady && canvas != null && !AppCtrl.bStatePause)
		{
			Canvas lockedCanvas = null;
			try
			{
				// Synchronize on surface holder to ensure exclusive access to canvas
				synchronized (surfaceHolder)
				{
					// Lock the canvas for drawing
					lockedCanvas = surfaceHolder.lockCanvas();
					if (lockedCanvas != null)
					{
						// Save canvas state (transformation matrix, clip region)
						lockedCanvas.save();
						// Set clipping rectangle to the view bounds
						lockedCanvas.clipRect(0 + offsetX, 0 + offsetY, canvasWidth + offsetX, canvasHeight + offsetY, Region.Op.REPLACE);
						// Translate origin by the graphics and view offsets
						lockedCanvas.translate(drawState.clipX + offsetX, drawState.clipY + offsetY);
						// Update graphics wrapper to reference current drawing target
						drawState.canvas = lockedCanvas;
						// Call the game's paint method with the graphics wrapper
						final GameCanvas gameCanvas = canvas;
						gameCanvas.paint(drawState);
						// Restore canvas state
						lockedCanvas.restore();
					}
				}
			}
			finally
			{
				// Posting happens in finally so the surface is released even if paint throws.
				if (lockedCanvas != null)
				{
					// Unlock and post canvas to display
					surfaceHolder.unlockCanvasAndPost(lockedCanvas);
				}
			}
		}
	}
}
