package ui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class DisplayManager {

	// The running MIDlet, set by its constructor
	public static MIDlet midlet;

	// Puts a screen on the MIDlet's display
	public static final void setCurrent(Displayable screen) {
		Display.getDisplay(midlet).setCurrent(screen);
	}

	public static final void show(Displayable screen) {
		setCurrent(screen);
	}

	// State 4 ends the MIDlet
	public static final void setState(int state) {
		if (state == 4) {
			midlet.notifyDestroyed();
		}
	}

}
