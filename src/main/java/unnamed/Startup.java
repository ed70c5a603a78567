/*
 * Acts as the MIDlet entry point. The first startApp creates the RocketBoyCanvas and links it back
 * to this MIDlet. Every startApp then makes the canvas current through DisplayManager and calls
 * initGame. Pause and destroy forward to the game; exit destroys it and sets DisplayManager state
 * 4.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import ui.DisplayManager;

public class Startup extends MIDlet {

	public RocketBoyCanvas game;

	private boolean initialized;

	public Display display;

	public Startup() {
		DisplayManager.midlet = this;
	}

	public void createGame() {
		try {
			game = new RocketBoyCanvas();
			RocketBoyCanvas.midlet = this;
		} catch (IOException e) {
		}
	}

	public void showScreen() {

		if (!this.initialized) {
			this.initialized = true;
			createGame();
		}

		this.display = Display.getDisplay(this);

		DisplayManager.setCurrent(this.game);
		this.game.initGame();
	}

	public final void destroyApp(boolean unconditional) {
		this.game.stopGame();
		DisplayManager.setState(4);
	}

	public final void pauseApp() {
		this.game.pauseGame();
	}

	public final void exit() {
		destroyApp(true);
		DisplayManager.setState(4);
	}

	public void startApp() {

		showScreen();
		
	}
}
