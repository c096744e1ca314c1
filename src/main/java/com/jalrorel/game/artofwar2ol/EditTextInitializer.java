/*
 * When run, creates a new EditText with the application context and stores it in the target
 * field's editField, replacing whatever was there.
 */
package com.jalrorel.game.artofwar2ol;

import android.widget.EditText;

final class EditTextInitializer implements Runnable
{
    final EditableField target;
    
    EditTextInitializer(final EditableField target) {
        this.target = target;
    }
    
    @Override
    public final void run() {
        this.target.editField = new EditText(AppCtrl.context);
    }
}
