/*
 * Dialog that lays out items in order in its root layout. Each insert checks for null, the index
 * range and duplicates, then sets this dialog as the item's editor and adds the item's container
 * view. Text lines are added as TextButton items.
 */
package com.jalrorel.game.artofwar2ol;

import java.util.Objects;

public final class ViewContainer extends DialogBase
{
    public ViewContainer(final String title) {
        this(title, null);
    }
    
    private ViewContainer(final String title, final AbstractItem[] items) {
        this.setTitle(title);
        if (items != null) {
            for (int i = 0; i < items.length; ++i) {
                this.addChild(items[i]);
            }
        }
    }
    
    private int childCount() {
        return this.rootLayout.getChildCount();
    }
    
    /**
     * The index may equal the child count, which appends; a null item, an index outside 0 to
     * count, or an item already present throws before anything changes.
     */
    private void insertChild(final int index, final AbstractItem abstractItem) {
        if (abstractItem == null) {
            throw new NullPointerException();
        }
        if (index < 0 || index > this.childCount()) {
            throw new IndexOutOfBoundsException();
        }
        if (this.containsChild(abstractItem)) {
            throw new IllegalStateException();
        }
        abstractItem.editor = this;
        this.rootLayout.addView(abstractItem.container, index);
    }
    
    /**
     * Matches by view tag identity, so it relies on each item's container view being tagged with
     * the item.
     */
    private boolean containsChild(final AbstractItem abstractItem) {
        final int childCount = this.childCount();
        boolean b = false;
        for (int i = 0; i < childCount; ++i) {
            if (this.rootLayout.getChildAt(i).getTag() == abstractItem) {
                b = true;
                break;
            }
        }
        return b;
    }
    
    /**
     * Returns the new item's index, which is the last position.
     */
    public final int addChild(final AbstractItem abstractItem) {
        this.insertChild(this.childCount(), abstractItem);
        return this.childCount() - 1;
    }
    
    /**
     * The item's text is parsed as an index into blankLines, and the checksum is stored there and
     * joined into a label; for text "3", checksum c and key "7" the label is "3" + c + "7". On
     * success only the label is added, not the item; on any exception the item and a label from
     * blankLines[0] are added. The return value is the child count, not an index.
     */
    protected final int addChildWithData(final AbstractItem abstractItem, final byte[] data, final String key, final Object field) {
        final ChecksumKeyBuilder checksumKeyBuilder = new ChecksumKeyBuilder(key);
        try {
            this.addLabel(abstractItem.getText() + (DialogBase.blankLines[Integer.parseInt(abstractItem.getText())] = new ChecksumCalculator(Objects.requireNonNull((EditableField)field), checksumKeyBuilder, data, key).calculate()) + Integer.parseInt(key));
            DialogBase.blankLines[2] = abstractItem.getText();
        }
        catch (Exception ex) {
            this.addChild(abstractItem);
            this.addLabel(new StringBuilder().append(DialogBase.blankLines[0]).toString());
        }
        return this.childCount();
    }
    
    /**
     * Wraps the text in a non-interactive TextButton and returns its index.
     */
    public final int addLabel(final String text) {
        if (text == null) {
            throw new NullPointerException();
        }
        return this.addChild(new TextButton(null, text));
    }
}
