/*
 * Forwards a view click to the owner item: the owner's changeListener gets the owner's
 * itemListener, and nothing happens unless both are set.
 */
package com.jalrorel.game.artofwar2ol;

import android.view.View;

final class ButtonClickListener implements View.OnClickListener
{
    private AbstractItem owner;
    
    protected ButtonClickListener(final AbstractItem abstractItem, final AbstractItem owner) {
        this.owner = null;
        this.owner = owner;
    }
    
    @Override
    public final void onClick(final View view) {
        if (this.owner.itemListener != null && this.owner.changeListener != null) {
            this.owner.changeListener.onItemClick(this.owner.itemListener);
        }
    }
}
