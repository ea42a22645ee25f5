package newfire;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet that the phone starts: it shows the game canvas, which runs everything else.
public class GroundFire extends MIDlet {
    public static GroundFire instance;
    private FireGameCanvas canvas;

    protected void startApp() {
        instance = this;
        if (canvas == null) {
            canvas = new FireGameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
