package unnamed;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// Starts RocketBoy in MicroEmulator without a window and presses its keys
public final class Phone {

	public static RocketBoyCanvas start() {
		// Record stores are kept in memory, so each start begins with no saved table and no
		// "rules" record.
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "unnamed.Startup" });
		return RocketBoyCanvas.midlet.game;
	}

	public static void press(int key) throws InterruptedException {
		RocketBoyCanvas.midlet.game.keyPressed(key);
		// The pauses give the game's own loop time to see the key held and then released.
		Thread.sleep(150);
		RocketBoyCanvas.midlet.game.keyReleased(key);
		Thread.sleep(150);
	}

	// From the menu's New game, past the level-start banner into play
	public static void startLevel() throws InterruptedException {
		press(Canvas.KEY_NUM5);
		waitForState(6);
		press(Canvas.KEY_NUM5);
		waitForState(3);
	}

	// The last life is lost: the crash, then the game-over screen
	public static void loseLastLife() throws InterruptedException {
		// With no lives left and one ammo, the next hit crashes the rocket; the zero flash timer
		// keeps the hit from being ignored.
		RocketBoyCanvas.lives = 0;
		RocketBoyCanvas.ammo = 1;
		RocketBoyCanvas.hitFlashTimer = 0;
		RocketBoyCanvas.damagePlayer(10);
		waitForState(8);
	}

	public static void waitForState(int state) throws InterruptedException {
		// Waits up to 200 × 50 ms, about 10 s.
		for (int i = 0; i < 200 && RocketBoyCanvas.state != state; i++) {
			Thread.sleep(50);
		}
		if (RocketBoyCanvas.state != state) {
			throw new AssertionError("state " + RocketBoyCanvas.state + ", not " + state);
		}
	}

}
