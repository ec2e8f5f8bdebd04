import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the ad SDK's advert screen (the real SDK is not available): a blank canvas shown before the game; any key hands
 * over to the game.
 */
public final class AdvertTorpedoLi extends Canvas {
    private static AdvertTorpedoLi instance;

    private ExtendTorpedoMidlet midlet;

    public static AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet) {
        if (instance == null || instance.midlet != midlet) {
            instance = new AdvertTorpedoLi();
            instance.midlet = midlet;
        }
        return instance;
    }

    public boolean isStartScreen() {
        return true;
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /** Hands over from a thread of its own: startOriginApp waits until the game's screen is current. */
    protected void keyPressed(int keyCode) {
        new Thread() {
            public void run() {
                midlet.startOriginApp();
            }
        }.start();
    }
}
