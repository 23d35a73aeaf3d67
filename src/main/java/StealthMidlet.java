/*
 * Starts the game the first time the app starts: it builds the game screen, shows it and starts
 * its thread. Later starts show the screen saved at pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class StealthMidlet extends MIDlet
{
    public static GameCanvas canvas;
    public static Display display;

    private Displayable pausedDisplayable;

    public StealthMidlet ()
    {
        display = Display.getDisplay(this);
    }

    public final void startApp ()
    {
        // The static canvas tells the first start apart from a resume.
        if (canvas == null)
        {
            canvas = new GameScreen(this);
            display.setCurrent(canvas);
            canvas.startThread();
            return;
        }
        display.setCurrent(pausedDisplayable);
    }

    public final void pauseApp () { pausedDisplayable = display.getCurrent(); }
    public final void destroyApp (boolean unconditional) {}
}
