/*
 * Tests that the options record falls back to the app's defaults when no record exists and keeps
 * the last save through a round trip. It also checks that each team's worm sprite is the mole
 * image tinted by that team's palette colour.
 */
package com.galsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.galsavel.utils.ImageLoader;

public class RecordAndArtTest extends HostTestCase {

	@Test
	public void optionsStartFromDefaultsWithoutARecordAndSurviveARoundTrip() throws Exception {
		try {
			// Deleting the store first makes the next loadData find no record; the exception when
			// no store exists yet is ignored on purpose.
			RecordStore.deleteRecordStore(App.optionsRecordName);
		} catch (Exception noStoreYet) {
		}
		App.Options options = new App.Options();
		assertFalse(ImageLoader.loadData(App.optionsRecordName, options, 1));
		App app = start();
		assertEquals(1, app.options.soundMode);
		assertEquals(3, app.options.rounds);
		assertEquals(5, app.options.aiSkill);

		options.soundMode = 2;
		options.teams[0] = 0;
		options.rounds = 7;
		options.aiSkill = 0;
		ImageLoader.saveData(App.optionsRecordName, options, 1);
		// The second save with soundMode 1 must win, so reading back 1 rather than 2 shows the
		// latest save is what loads.
		options.soundMode = 1;
		ImageLoader.saveData(App.optionsRecordName, options, 1);
		App.Options read = new App.Options();
		assertTrue(ImageLoader.loadData(App.optionsRecordName, read, 1));
		assertEquals(1, read.soundMode);
		assertEquals(0, read.teams[0]);
		assertEquals(7, read.rounds);
		assertEquals(0, read.aiSkill);
	}

	@Test
	public void eachTeamGetsTheMoleImageInItsOwnColour() throws Exception {
		App app = start();
		// The placeholder mole is drawn in palette entry 0 of mole.plt.
		byte[] entry = new byte[3];
		getClass().getResourceAsStream("/mole.plt").read(entry);
		int[] pixel = new int[1];
		for (int team = 0; team < Resources.palette.length; team++) {
			app.wormSprites[team].image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
			int expected = 0;
			for (int c = 0; c < 3; c++)
				expected = expected << 8 | (entry[c] & 0xff) * Resources.palette[team][c] / 256;
			assertEquals(expected, pixel[0] & 0xffffff);
		}
	}
}
