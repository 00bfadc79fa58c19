/*
 * MIDlet entry point that, on first start, builds one FortressCanvas and one GameThread, links
 * them to each other, shows the canvas and starts the repaint loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDletFrame extends MIDlet {

    private GameThread gameLoop=null;
    FortressCanvas canvas = null;
    private static MIDletFrame instance;
    public MIDletFrame() {
        gameLoop=null;
        instance = this;
    }

    public void destroyApp(boolean flag) {
    }

    public void pauseApp() {}

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void startApp() {
        // canvas doubles as the built-once guard, because startApp can run again after a pause.
        if (canvas == null) {
            gameLoop = new GameThread();
            canvas = new FortressCanvas( this );
            canvas.setGameFlow( gameLoop );
            gameLoop.setCanvas( canvas );
            Display.getDisplay(this).setCurrent(canvas);
            gameLoop.start();
        }
    }


}
