/*
 * Base surface view that passes input and size changes to whichever GameCanvas AppCtrl reports as
 * current. Keys go through the built-in table and then an optional custom map and become press or
 * release calls, while touches have the view offset subtracted and become down, up and move calls.
 * The surfaceReady flag follows the surface callbacks and pause. The key and touch fields are
 * scratch state reused across events, so each event overwrites them.
 */
package com.jalrorel.game.artofwar2ol;

import android.content.Context;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public abstract class GameView extends SurfaceView implements SurfaceHolder.Callback
{
    public int canvasWidth;
    public int canvasHeight;
    /**
     * Each row is a pair {Android key code, game key code}; lookup takes the first matching row.
     */
    private final int[][] keyCodeMap;
    private int mappedKey;
    private int mappedKeyCode;
    private int keyCode;
    private int keyAction;
    private GameCanvas keyCanvas;
    private int keyCommand;
    private int touchAction;
    private boolean touchHandled;
    private GameCanvas touchCanvas;
    private int moveX;
    private int moveY;
    private int dragStartX;
    private int dragStartY;
    /**
     * Subtracted from every touch coordinate before it reaches the canvas.
     */
    public int offsetX;
    public int offsetY;
    public SurfaceHolder surfaceHolder;
    public boolean surfaceReady;
    /**
     * Added to the view size by resizeCanvas.
     */
    public int extraWidth;
    public int extraHeight;
    /**
     * Pairs of {code, replacement} applied after the built-in table; null turns the step off.
     */
    protected static volatile int[][] customKeyMap;
    
    static {
        GameView.customKeyMap = null;
    }
    
    public GameView(final Context context) {
        super(context);
        this.canvasWidth = 0;
        this.canvasHeight = 0;
        new Paint();
        this.offsetX = 0;
        this.offsetY = 0;
        this.extraWidth = 0;
        this.extraHeight = 0;
        // Android key code -> game key code
        this.keyCodeMap = new int[][] { { 7, 48 }, { 8, 49 }, { 9, 50 }, { 10, 51 }, { 11, 52 }, { 12, 53 }, { 13, 54 }, { 14, 55 }, { 15, 56 }, { 16, 57 }, { 17, 42 }, { 18, 35 }, { 19, 19 }, { 20, 20 }, { 21, 21 }, { 22, 22 }, { 23, 23 }, { 4, 1048560 }, { 82, 1048561 }, { 29, 1048562 }, { 30, 1048563 }, { 52, 1048564 }, { 53, 1048565 } };
        this.mappedKey = 0;
        this.mappedKeyCode = 0;
        this.keyCode = 0;
        this.keyAction = 0;
        this.keyCanvas = null;
        this.keyCommand = 0;
        this.touchAction = 0;
        this.touchHandled = false;
        this.touchCanvas = null;
        this.moveX = 0;
        this.moveY = 0;
        this.surfaceReady = false;
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        (this.surfaceHolder = this.getHolder()).addCallback(this);
    }
    
    // Translates through the built-in table, then through customKeyMap if one is set
    private final int mapKeyCode(final int androidKeyCode) {
        // Example: Android key 7 becomes 48, and if customKeyMap holds {48, 5} the result is 5; a
        // key missing from the built-in table is looked up in the custom map by its raw Android
        // code. A result of 0 means the key is unmapped.
        this.mappedKey = 0;
        for (int i = 0; i < this.keyCodeMap.length; ++i) {
            if (this.keyCodeMap[i][0] == androidKeyCode) {
                this.mappedKey = this.keyCodeMap[i][1];
                break;
            }
        }
        if (GameView.customKeyMap != null) {
            this.mappedKeyCode = ((this.mappedKey == 0) ? androidKeyCode : this.mappedKey);
            for (int j = 0; j < GameView.customKeyMap.length; ++j) {
                if (GameView.customKeyMap[j][0] == this.mappedKeyCode) {
                    this.mappedKey = GameView.customKeyMap[j][1];
                    break;
                }
            }
        }
        return this.mappedKey;
    }
    
    /**
     * Any exception from show is swallowed, so a refresh failure never reaches the caller.
     */
    protected static void refreshCurrentCanvas() {
        try {
            final GameCanvas currentCanvas = AppCtrl.getCurrentCanvas();
            if (currentCanvas != null) {
                currentCanvas.show();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * A negative size means use the view's current size; with width -1, a view width of 480 and
     * extraWidth 20, canvasWidth becomes 500. The result is stored on the canvas and passed to
     * setOffset before it is shown again.
     */
    public final void resizeCanvas(final int width, final int height) {
        this.canvasWidth = ((width > -1) ? width : this.getWidth()) + this.extraWidth;
        this.canvasHeight = ((height > -1) ? height : this.getHeight()) + this.extraHeight;
        final GameCanvas currentCanvas = AppCtrl.getCurrentCanvas();
        if (currentCanvas != null) {
            currentCanvas.offsetX = this.canvasWidth;
            currentCanvas.offsetY = this.canvasHeight;
            currentCanvas.setOffset(this.canvasWidth, this.canvasHeight);
        }
        refreshCurrentCanvas();
    }
    
    public abstract void setCurrentCanvas(final GameCanvas canvas);
    
    /**
     * Only clears the ready flag; the surface callbacks set it again.
     */
    public final void pause() {
        this.surfaceReady = false;
    }
    
    @Override
    public final boolean dispatchKeyEvent(final KeyEvent keyEvent) {
        this.keyCode = keyEvent.getKeyCode();
        boolean handled = false;
        // Volume keys are left to the system
        if (this.keyCode != 24 && this.keyCode != 25) {
            // Auto-repeat events are consumed without being forwarded, so a held key yields a
            // single press.
            if (keyEvent.getRepeatCount() > 0) {
                handled = true;
            }
            else {
                this.keyAction = keyEvent.getAction();
                // Action 0 is key down and 1 is key up; other actions, a missing canvas or an
                // unmapped key fall through to the default handling after a 20 ms pause.
                if ((this.keyAction == 0 || this.keyAction == 1) && (this.keyCanvas = AppCtrl.getCurrentCanvas()) != null && (this.keyCommand = this.mapKeyCode(this.keyCode)) != 0) {
                    if (this.keyAction == 0) {
                        this.keyCanvas.onKeyPressed(this.keyCommand);
                    }
                    else {
                        this.keyCanvas.onKeyReleased(this.keyCommand);
                    }
                    SystemClock.sleep(10L);
                    handled = true;
                }
                else {
                    SystemClock.sleep(20L);
                    handled = super.dispatchKeyEvent(keyEvent);
                }
            }
        }
        return handled;
    }
    
    @Override
    public final boolean dispatchTouchEvent(final MotionEvent motionEvent) {
        // Actions 0, 1 and 2 are down, up and move; any other action returns false without being
        // forwarded.
        this.touchAction = motionEvent.getAction();
        if ((this.touchCanvas = AppCtrl.getCurrentCanvas()) != null) {
            this.touchHandled = false;
            switch (this.touchAction) {
                case 0: {
                    // The down position is stored as the start point that later moves are measured
                    // from.
                    this.dragStartX = (int)motionEvent.getX() - this.offsetX;
                    this.dragStartY = (int)motionEvent.getY() - this.offsetY;
                    this.touchCanvas.onSizeChanged(this.dragStartX, this.dragStartY);
                    this.touchHandled = true;
                    break;
                }
                case 1: {
                    // The start point is reset to (0, 0) on release.
                    this.dragStartY = (this.dragStartX = 0);
                    this.touchCanvas.onPointerPressed((int)motionEvent.getX() - this.offsetX, (int)motionEvent.getY() - this.offsetY);
                    this.touchHandled = true;
                    break;
                }
                case 2: {
                    this.moveX = (int)motionEvent.getX() - this.offsetX;
                    this.moveY = (int)motionEvent.getY() - this.offsetY;
                    // Moves of up to 5 pixels are ignored
                    if (Math.abs(this.moveX - this.dragStartX) > 5 || Math.abs(this.moveY - this.dragStartY) > 5) {
                        this.dragStartX = this.moveX;
                        this.dragStartY = this.moveY;
                        this.touchCanvas.onPointerReleased(this.dragStartX, this.dragStartY);
                    }
                    this.touchHandled = true;
                    SystemClock.sleep(10L);
                    break;
                }
            }
            // Every handled touch pauses 10 ms, and a move pauses 20 ms in all.
            SystemClock.sleep(10L);
            return this.touchHandled;
        }
        SystemClock.sleep(10L);
        return super.dispatchTouchEvent(motionEvent);
    }
    
    @Override
    protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.resizeCanvas(width, height);
    }
    
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        // Passes focus to the current canvas and then redraws it.
        super.onWindowFocusChanged(hasFocus);
        final GameCanvas currentCanvas = AppCtrl.getCurrentCanvas();
        if (currentCanvas != null) {
            currentCanvas.setFocused(hasFocus);
        }
        refreshCurrentCanvas();
    }
    
    @Override
    public void surfaceChanged(final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
    }
    
    @Override
    public void surfaceCreated(final SurfaceHolder surfaceHolder) {
        this.surfaceReady = false;
        this.surfaceReady = true;
    }
    
    @Override
    public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
        this.surfaceReady = false;
    }
}
