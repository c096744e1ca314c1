package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.MessageCallback;

public final class ChatListener implements MessageCallback
{
    @Override
    public final boolean onPurchase(int messageType, String text)
    {
        // Only types 0 and 1 with text are forwarded; type 0 becomes the boolean flag. Every
        // message is reported as handled.
        if ((messageType == 0 || messageType == 1) && text != null)
        {
            GameLoop.queueReport(text, messageType == 0);
        }
        return true;
    }
}
