import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends start {

	AdvertTorpedoLi advert = AdvertTorpedoLi.Instance(this);

	Displayable originCanvas = (Display.getDisplay(this)).getCurrent();

	public void destroyApp(boolean unconditional) {

		super.destroyApp(unconditional);
	}

	public void pauseApp() {

		super.pauseApp();
	}

	public void startApp() {

		Displayable current = (Display.getDisplay(this)).getCurrent();

		// Returning after the advert was itself the recorded screen, so the game starts normally
		// instead of showing the advert again.
		if (originCanvas == advert) {

			super.startApp();

		} else {

			// Remembers the first real screen shown, never the advert, so a later call to
			// startOriginApp can return to it.
			if (current != null && current != advert && originCanvas == null) {
				originCanvas = current;
			}

			if (advert.isStartScreen()) {

				(Display.getDisplay(this)).setCurrent(advert);

			} else {

				super.startApp();
			}

		}

	}

	public void startOriginApp() {

		// With no remembered screen, the game is started here and its screen is read back from the
		// display.
		if (originCanvas == null) {

			super.startApp();
			originCanvas = (Display.getDisplay(this)).getCurrent();
			// wait until the game's own screen has replaced the advert
			while (originCanvas == advert) {
				originCanvas = (Display.getDisplay(this)).getCurrent();
			}
		}

		(Display.getDisplay(this)).setCurrent(originCanvas);

		// If setting the screen did not make it visible, the game is started again.
		if (!originCanvas.isShown()) {
			super.startApp();
		}

	}

	public void destroyOriginApp() {

		destroyApp(true);

	}
}
