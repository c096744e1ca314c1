/*
 * Dialog that shows a centred image above a text item and always keeps an OK command. A null
 * listener is replaced with a shared empty listener, and the OK command is taken out when another
 * command is added and put back when the last command is removed.
 */
package com.jalrorel.game.artofwar2ol;

public final class MessageBox extends DialogBase
{
    private static final NextScreenListener emptyListener;
    public static final Command okCommand;
    private TextButton messageField;
    private ImageItem buttonView;
    
    static {
        emptyListener = new NextScreenListener();
        okCommand = new Command("OK", 4, 0);
    }
    
    public MessageBox(final String title, final String text, final Sprite image, final Singleton singleton) {
        super(true);
        this.messageField = null;
        this.buttonView = null;
        this.setTitle(title);
        // 17 is Gravity.CENTER, so the image and text are centred.
        this.rootLayout.setGravity(17);
        this.buttonView = new ImageItem(null, image, 51, null);
        this.rootLayout.addView(this.buttonView.container);
        (this.messageField = new TextButton(null, text, 0)).setAlignment(3);
        this.rootLayout.addView(this.messageField.container);
        this.handleCommand(MessageBox.okCommand);
        this.setListener(MessageBox.emptyListener);
    }
    
    // The default OK command is only shown while no other command is present
    @Override
    public final void handleCommand(final Command command) {
        if (this.messageLayout.getChildCount() == 1) {
            super.onEvent(MessageBox.okCommand);
        }
        super.handleCommand(command);
    }
    
    @Override
    public final void setListener(final CommandListener listener) {
        CommandListener listener2;
        if (listener == null) {
            listener2 = MessageBox.emptyListener;
        }
        else {
            listener2 = listener;
        }
        super.setListener(listener2);
    }
    
    @Override
    public final void onEvent(final Command command) {
        super.onEvent(command);
        if (this.messageLayout.getChildCount() == 0) {
            super.handleCommand(MessageBox.okCommand);
        }
    }
}
