/*
 * Passes results of type 0 or 1 with text to GameCanvas.enqueueEvent, flagging type 0, and always
 * returns true.
 */
package com.jalrorel.game.artofwar2ol.battle3;

import com.jalrorel.game.artofwar2ol.MessageCallback;

public final class ResultListener implements MessageCallback
{
   @Override
   public final boolean onResult(int type, String text)
   {
      if ((type == 0 || type == 1) && text != null)
      {
         GameCanvas.enqueueEvent(text, type == 0);
      }

      return true;
   }
}
