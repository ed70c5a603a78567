/*
 * Drives one emulated RocketBoy run through its screens in name order, a_ to h_, and each test
 * starts where the previous one left the shared static game state. The MIDlet is started once for
 * the class. The tests press keys through Phone, write RocketBoyCanvas's static fields directly to
 * force events such as a catch or a level's end, and poll its state field until the expected
 * screen appears. Running one test alone or reordering them breaks the chain, because later tests
 * expect the menu selection and the level that earlier ones left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.loseLastLife;
import static unnamed.Phone.press;
import static unnamed.Phone.startLevel;
import static unnamed.Phone.waitForState;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The jobs in the order a player meets them, each ending on the menu
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RocketBoyJobsTest {

	/**
	 * The canvas from Phone.start, used to send raw key events and to compare with the display's
	 * current screen.
	 */
	static RocketBoyCanvas game;

	@BeforeClass
	public static void startMidlet() {
		game = Phone.start();
	}

	/**
	 * Each stored entry is an int score followed by a UTF name, so the pairs before the slot are
	 * skipped; slot 4 skips four pairs and reads the fifth name. The test fails if no record is
	 * stored.
	 */
	static String storedName(int slot) throws Exception {
		RecordStorage store = new RecordStorage("RocketBoy");
		assertTrue(store.load());
		for (int i = 0; i < slot; i++) {
			store.input.readInt();
			store.input.readUTF();
		}
		store.input.readInt();
		return store.input.readUTF();
	}

	@Test
	public void a_startShowsLogoThenMenuWithFirstRunTable() throws Exception {
		// A key during the logo, before the images load
		press(Canvas.KEY_NUM4);
		// After 1.2 s the game must still be in state 0, so the early key did not move it off the
		// logo.
		Thread.sleep(1200);
		assertEquals(0, RocketBoyCanvas.state);
		waitForState(1);
		// On a first run the default table holds five entries of 1000 and "pix", both in memory
		// and in the record store, in the same order.
		RecordStorage store = new RecordStorage("RocketBoy");
		assertTrue(store.load());
		for (int i = 0; i < 5; i++) {
			assertEquals(1000, RocketBoyCanvas.highScoreValues[i]);
			assertEquals("pix", RocketBoyCanvas.highScoreNames[i]);
			assertEquals(1000, store.input.readInt());
			assertEquals("pix", store.input.readUTF());
		}
	}

	@Test
	public void b_menuKeysMoveBetweenOptionsWithinBounds() throws Exception {
		// No game yet: Continue is not offered
		assertEquals(1, RocketBoyCanvas.selectedOption);
		// Left from option 1 stays at 1, so the selection is clamped rather than wrapped.
		press(Canvas.KEY_NUM4);
		assertEquals(1, RocketBoyCanvas.selectedOption);
		// Three steps down from 1 end at 3, so 3 is the lowest option and the selection stops
		// there; two steps up bring it back to 1.
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM6);
		assertEquals(3, RocketBoyCanvas.selectedOption);
		press(Canvas.KEY_NUM2);
		press(Canvas.KEY_NUM1);
		assertEquals(1, RocketBoyCanvas.selectedOption);
	}

	@Test
	public void c_newGameFliesAndCatchesAliens() throws Exception {
		// New game goes to state 6 with level 1, three lives and twelve entities spawned.
		press(Canvas.KEY_NUM5);
		waitForState(6);
		assertEquals(1, RocketBoyCanvas.level);
		assertEquals(3, RocketBoyCanvas.lives);
		assertEquals(12, RocketBoyCanvas.entities.size);
		press(Canvas.KEY_NUM5);
		waitForState(3);

		// Nothing may hurt the rocket meanwhile
		RocketBoyCanvas.hitFlashTimer = 1000;
		// With the entities cleared and a long hit-flash timer, and with the rocket placed at y
		// 2000, the velocity checks start from a known point.
		RocketBoyCanvas.entities.clear();
		RocketBoyCanvas.playerY = 2000;
		game.keyPressed(Canvas.KEY_NUM5);
		Thread.sleep(1000);
		// Holding 5 for a second makes the vertical velocity negative, and 1.5 s after release it
		// is positive.
		assertTrue(RocketBoyCanvas.playerVelY < 0);
		game.keyReleased(Canvas.KEY_NUM5);
		Thread.sleep(1500);
		assertTrue(RocketBoyCanvas.playerVelY > 0);

		// One alien on the rocket, the others out of reach
		for (int i = 0; i < 5; i++) {
			RocketBoyCanvas.enemyX[i] = -32;
		}
		// The digits are zeroed so the score afterwards is only the catch: the alien placed on the
		// rocket adds 200 points and one ammo, 3 to 4.
		RocketBoyCanvas.scoreDigits = new int[6];
		RocketBoyCanvas.ammo = 3;
		RocketBoyCanvas.enemyX[0] = RocketBoyCanvas.playerX;
		RocketBoyCanvas.enemyY[0] = RocketBoyCanvas.playerY;
		Thread.sleep(300);
		// The score field is read only after updateScoreDigits refreshes it from the digits.
		RocketBoyCanvas.updateScoreDigits();
		assertEquals(200, RocketBoyCanvas.score);
		assertEquals(4, RocketBoyCanvas.ammo);
	}

	@Test
	public void d_bottomOfTunnelCompletesLevel() throws Exception {
		// At y 4940 level 1 ends. By state 7 the level is already 2, and the score taken then must
		// be unchanged once level 2 is in play.
		RocketBoyCanvas.playerY = 4940;
		waitForState(7);
		assertEquals(2, RocketBoyCanvas.level);
		RocketBoyCanvas.updateScoreDigits();
		int score = RocketBoyCanvas.score;
		waitForState(6);
		press(Canvas.KEY_NUM5);
		waitForState(3);
		// Level 2 has its own colours and a second kind of enemy
		assertEquals(190, RocketBoyCanvas.colorR);
		assertEquals(20, RocketBoyCanvas.entities.size);
		RocketBoyCanvas.updateScoreDigits();
		assertEquals(score, RocketBoyCanvas.score);
	}

	@Test
	public void e_softKeyStarAndPauseGoBackToMenuThatContinues() throws Exception {
		// Key code -6, star and pauseApp each leave play for the menu with option 0 selected, and
		// 5 there resumes the same level 2.
		press(-6);
		waitForState(1);
		assertEquals(0, RocketBoyCanvas.selectedOption);
		press(Canvas.KEY_NUM5);
		waitForState(3);
		assertEquals(2, RocketBoyCanvas.level);
		press(Canvas.KEY_STAR);
		waitForState(1);
		press(Canvas.KEY_NUM5);
		waitForState(3);
		RocketBoyCanvas.midlet.pauseApp();
		waitForState(1);
		assertEquals(0, RocketBoyCanvas.selectedOption);
	}

	@Test
	public void f_gameOverKeysSaveTableOrCheckScore() throws Exception {
		// One step down from option 0 selects New game for a fresh level.
		press(Canvas.KEY_NUM6);
		startLevel();
		loseLastLife();
		// Only the in-memory name is changed, so reading "zed" back from the store proves that key
		// 8 on the game-over screen saved the table.
		RocketBoyCanvas.highScoreNames[4] = "zed";
		press(Canvas.KEY_NUM8);
		waitForState(1);
		assertEquals("zed", storedName(4));

		// Score 0 is below the whole table: straight back to the menu
		press(Canvas.KEY_NUM4);
		startLevel();
		// With crashTimer at 1, the game reaches state 8 without waiting out a full crash.
		RocketBoyCanvas.crashTimer = 1;
		waitForState(8);
		// Key 2 with score 0 leaves the table as it was and returns to the menu on the game
		// canvas, not on a name form.
		press(Canvas.KEY_NUM2);
		waitForState(1);
		assertSame(game, Display.getDisplay(RocketBoyCanvas.midlet).getCurrent());
		assertEquals(1000, RocketBoyCanvas.highScoreValues[4]);
	}

	@Test
	public void g_infoShowsFourPagesThenMenu() throws Exception {
		// One step down reaches Info. Each 5 turns a page while selectedOption holds the page
		// index 0 to 3, and the fourth press returns to the menu.
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM5);
		for (int page = 0; page < 4; page++) {
			assertEquals(5, RocketBoyCanvas.state);
			assertEquals(page, RocketBoyCanvas.selectedOption);
			press(Canvas.KEY_NUM5);
		}
		waitForState(1);
	}

	@Test
	public void h_exitSavesTableAndEndsMidlet() throws Exception {
		// Two steps down reach Exit. Choosing it stops the game loop, the emulator drops the
		// MIDlet, and the table is saved, so slot 3 reads "bye" from the store.
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM6);
		RocketBoyCanvas.highScoreNames[3] = "bye";
		press(Canvas.KEY_NUM5);
		assertFalse(RocketBoyCanvas.running);
		assertTrue(MIDletBridge.getCurrentMIDlet() != RocketBoyCanvas.midlet);
		assertEquals("bye", storedName(3));
	}

}
