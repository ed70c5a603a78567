/*
 * Checks single game rules directly on RocketBoyCanvas's static fields and its helper classes:
 * score carrying, damage, slot reuse, record storage, palette insertion and string lookup. The
 * MIDlet is started and brought to the menu, state 1, before any test. Because these fields are
 * shared with the running game, each test first sets every field its rule reads.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on, checked while the game waits on its menu
public class RulesTest {

	static RocketBoyCanvas game;

	@BeforeClass
	public static void startMidlet() throws Exception {
		game = Phone.start();
		Phone.waitForState(1);
	}

	@Test
	public void addScoreCarriesThroughDigits() {
		// The digits are most significant first, 009900 plus 000200. Index 3 reaches 11, keeps 1
		// and carries into index 2, which reaches 10 and carries into index 1, giving 010100.
		RocketBoyCanvas.scoreDigits = new int[] { 0, 0, 9, 9, 0, 0 };
		RocketBoyCanvas.addScore(0, 0, 0, 2, 0, 0);
		assertArrayEquals(new int[] { 0, 1, 0, 1, 0, 0 }, RocketBoyCanvas.scoreDigits);
	}

	@Test
	public void hitsCostAmmoThenLivesThenCrash() {
		// With lives at 0 and ammo at 2, one hit costs one ammo.
		RocketBoyCanvas.crashTimer = 0;
		RocketBoyCanvas.hitFlashTimer = 0;
		RocketBoyCanvas.ammo = 2;
		RocketBoyCanvas.lives = 0;
		RocketBoyCanvas.damagePlayer(10);
		assertEquals(1, RocketBoyCanvas.ammo);
		// A hit just taken flashes, and the next one is ignored
		RocketBoyCanvas.damagePlayer(10);
		assertEquals(1, RocketBoyCanvas.ammo);

		// A hit at ammo 1 with a life left costs that life, refills ammo to 6 and starts no crash.
		RocketBoyCanvas.hitFlashTimer = 0;
		RocketBoyCanvas.lives = 1;
		RocketBoyCanvas.damagePlayer(10);
		assertEquals(6, RocketBoyCanvas.ammo);
		assertEquals(0, RocketBoyCanvas.lives);
		assertEquals(0, RocketBoyCanvas.crashTimer);

		// An enemy that touches the rocket costs ammo on its next update
		RocketBoyCanvas.hitFlashTimer = 0;
		RocketBoyCanvas.playerX = 100;
		RocketBoyCanvas.playerY = 1000;
		Enemy enemy = new Enemy(132, 1000, (byte) 1, 5);
		enemy.update();
		enemy.update();
		// Ammo falls from the 6 left above to 5.
		assertEquals(5, RocketBoyCanvas.ammo);

		// With no life left and one ammo, a hit starts the crash with crashTimer at 60 instead of
		// refilling.
		RocketBoyCanvas.hitFlashTimer = 0;
		RocketBoyCanvas.ammo = 1;
		RocketBoyCanvas.damagePlayer(10);
		assertEquals(0, RocketBoyCanvas.lives);
		assertEquals(60, RocketBoyCanvas.crashTimer);
	}

	@Test
	public void objectListReusesFreeSlot() {
		// Removing index 0 frees it, so the next add fills that slot instead of appending; size
		// stays 2 and b keeps index 1.
		ObjectList list = new ObjectList();
		Object a = new Object(), b = new Object(), c = new Object();
		list.add(a);
		list.add(b);
		list.remove(0);
		list.add(c);
		assertSame(c, list.get(0));
		assertSame(b, list.get(1));
		assertEquals(2, list.size);
	}

	@Test
	public void recordStorageCreatesThenReplacesRecord() throws Exception {
		// Nothing is stored under "rules" at first, so load returns false. The second save
		// replaces the record, so a fresh reader sees 2.
		assertFalse(new RecordStorage("rules").load());
		RecordStorage first = new RecordStorage("rules");
		first.output.writeInt(1);
		first.save();
		RecordStorage second = new RecordStorage("rules");
		second.output.writeInt(2);
		second.save();
		RecordStorage read = new RecordStorage("rules");
		assertTrue(read.load());
		assertEquals(2, read.input.readInt());
	}

	@Test
	public void pngLoaderInsertsPaletteAfterHeader() throws Exception {
		// The image's bytes are left in buffer. From offset 33 they must match the /pal resource
		// byte for byte, compared as unsigned values.
		PngLoader loader = new PngLoader("/pal");
		assertNotNull(loader.loadImage("/rocket"));
		byte[] png = loader.buffer.toByteArray();
		InputStream pal = getClass().getResourceAsStream("/pal");
		// 8 bytes of signature and 25 of IHDR come first
		for (int i = 33; i < 33 + PngLoader.palette.length; i++) {
			assertEquals(pal.read(), png[i] & 0xff);
		}
	}

	@Test
	public void readStringResourceCountsEntriesFromOne() {
		// Entries are numbered from 1, so 1, 2 and 3 give the first three strings of /entries.
		assertEquals("ONE", game.readStringResource("/entries", 1));
		assertEquals("TWO", game.readStringResource("/entries", 2));
		assertEquals("THREE", game.readStringResource("/entries", 3));
	}

}
