/*
 * Non-editable text item backed by a TextView. It starts as a plain label that swallows touches
 * and becomes clickable once a change listener is set.
 */
package com.jalrorel.game.artofwar2ol;

import android.widget.TextView;

public final class TextButton extends AbstractItem
{
    protected TextView textView;
    public static Object defaultValue;
    /**
     * Raw bytes kept in a public static field and not decoded in this class.
     */
    public static final byte[] dataBytes;
    
    static {
        // Read before dataBytes is assigned, so defaultValue stays null
        TextButton.defaultValue = TextButton.dataBytes;
        dataBytes = new byte[] { 35, 17, -14, -31, 35, 17, -12, 68, 35, 25, -15, -1, 1, -19 };
    }
    
    public TextButton(final String text, final String label) {
        this(text, label, 0);
    }
    
    /**
     * Alignment must be 0, 1 or 2, otherwise IllegalArgumentException is thrown; the text goes to
     * the inherited setText while the label is what the TextView shows.
     */
    public TextButton(final String text, final String label, final int alignment) {
        this.textView = new TextView(AppCtrl.context);
        TextRenderer.getInstance();
        if (alignment != 0 && alignment != 1 && alignment != 2) {
            throw new IllegalArgumentException();
        }
        this.setText(text);
        // The command label is decoded from EditableField.keyBytes by TextRenderer.
        this.lookup = new Command(TextRenderer.decodeUtf(EditableField.keyBytes, true), 4, 0);
        this.setInteractive(false);
        this.setLabel(label);
        this.setContent(this.textView);
    }
    
    // A non-interactive label consumes touches instead of reacting to them
    private final void setInteractive(final boolean clickable) {
        this.textView.setClickable(clickable);
        if (clickable) {
            this.textView.setOnTouchListener(null);
        }
        else {
            this.textView.setOnTouchListener(new TouchConsumer(this));
        }
    }
    
    private void setLabel(final String text) {
        this.textView.setText(text);
    }
    
    @Override
    public final void setChangeListener(final AdCallback adCallback) {
        super.setChangeListener(adCallback);
        this.setInteractive(adCallback != null);
    }
}
