/*
 * Drives the MIDlet through HostTestCase key by key and checks each screen by the index of the top
 * panel. It covers language choice and splash screens, saved settings, AI and two-player matches,
 * held keys, the demo, pause and quit, sound options, help and about pages, exit, and the host's
 * own pause. Timed callbacks run only when a test calls onTick itself, except in the last test,
 * which resumes the Scheduler to watch real timers stop and restart.
 */
package com.galsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.galsavel.utils.ImageLoader;
import com.galsavel.utils.InputTarget;
import com.galsavel.utils.Scheduler;

/**
 * One test for each thing a player does, from the MIDlet's start through its keys.
 */
public class JobsTest extends HostTestCase {

	@Test
	public void languageChoiceLeadsThroughTheSplashScreensToTheMainMenu() {
		App app = start();
		assertEquals(App.S_LANG_SEL, state(app));
		// DOWN and UP move the language index between 1 and 0. Fire confirms, and each splash
		// screen leaves after a single tick.
		key(app, DOWN);
		assertEquals(1, LocalizedStrings.languageIndex);
		key(app, UP);
		assertEquals(0, LocalizedStrings.languageIndex);
		key(app, FIRE);
		assertEquals(App.S_SPLASH1, state(app));
		((MenuScreen) top(app)).onTick(0);
		assertEquals(App.S_SPLASH2, state(app));
		((MenuScreen) top(app)).onTick(0);
		assertEquals(App.S_MAIN_MENU, state(app));
		assertEquals("Local game", ((MenuScreen) top(app)).items[0]);
	}

	@Test(timeout = 10000)
	public void startsOnAPhoneWithoutTheNokiaCanvasAndLaysOutOnItsMeasuredScreen() throws Exception {
		// The game's own classes again, in a loader that finds no Nokia canvas.
		ClassLoader plainPhone = new URLClassLoader(new URL[] { new File("target/classes").toURI().toURL() },
				getClass().getClassLoader()) {
			// Classes from the vendor package named here are refused, and names outside the game
			// come from the parent. Game classes are defined here once each: findLoadedClass is
			// checked first, because defining the same name twice in one loader fails.
			protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (name.startsWith("com.nokia.")) throw new ClassNotFoundException(name);
				if (!name.startsWith("com.galsavel.")) return super.loadClass(name, resolve);
				Class loaded = findLoadedClass(name);
				return loaded != null ? loaded : findClass(name);
			}
		};
		// Clears the thread's MIDlet context, as start does before each new App.
		MIDletBridge.setThreadMIDletContext(null);
		Object app = plainPhone.loadClass("com.galsavel.App").newInstance();
		// Reflection is needed because this App belongs to the other loader and cannot be cast to
		// the test's App. setAccessible is needed because the package access the test normally
		// relies on does not hold across loaders.
		Method startApp = app.getClass().getDeclaredMethod("startApp");
		startApp.setAccessible(true);
		startApp.invoke(app);
		Field moles = app.getClass().getDeclaredField("wormSprites");
		moles.setAccessible(true);
		// The sprite at the last palette index must have loaded even without the vendor canvas.
		assertNotNull(((Object[]) moles.get(app))[Resources.palette.length - 1]);
		Canvas canvas = (Canvas) app.getClass().getField("gameCanvas").get(app);
		// The canvas's own height field must equal what getHeight reports on this device.
		Field height = canvas.getClass().getDeclaredField("height");
		height.setAccessible(true);
		assertEquals(canvas.getHeight(), height.getInt(canvas));
	}

	/**
	 * Starting rounds at 10 and skill at 0 puts each at an end of its range: RIGHT wraps rounds
	 * from 10 to 1 and LEFT wraps skill from 0 to 9. The third item's text follows the change at
	 * once.
	 */
	@Test
	public void localGameSettingsWrapAndAreSaved() {
		App app = mainMenu();
		app.options.rounds = 10;
		app.options.aiSkill = 0;
		key(app, FIRE);
		assertEquals(App.S_LOCAL_GAME, state(app));
		MenuScreen menu = (MenuScreen) top(app);
		key(app, DOWN);
		key(app, DOWN);
		key(app, RIGHT);
		assertEquals(1, app.options.rounds);
		assertEquals("Rounds: 1", menu.items[2]);
		key(app, DOWN);
		key(app, LEFT);
		assertEquals(9, app.options.aiSkill);
		// A fresh Options read from record 1 shows both values already saved by the time the keys
		// return.
		App.Options saved = new App.Options();
		assertTrue(ImageLoader.loadData(App.optionsRecordName, saved, 1));
		assertEquals(1, saved.rounds);
		assertEquals(9, saved.aiSkill);
	}

	@Test
	public void matchAgainstTheAiEndsInRoundStatsThenGameStats() {
		App app = playing(true);
		assertEquals(App.S_PLAYING, state(app));
		assertEquals(4, app.match.state);
		assertEquals(1, app.match.players[1].type);
		eliminate(app, 1);
		// Team 0 killed both of team 1's moles, giving one win and a score of 2. SOFT_LEFT then
		// leads from round statistics to game statistics and back to the main menu.
		tickToRoundEnd(app, 500);
		assertEquals(App.S_ROUND_STATS, state(app));
		assertEquals(1, app.match.players[0].wins);
		assertEquals(2, app.match.players[0].score);
		key(app, SOFT_LEFT);
		assertEquals(App.S_GAME_STATS, state(app));
		assertEquals("You WON", ((ResultScreen) top(app)).summary);
		key(app, SOFT_LEFT);
		assertEquals(App.S_MAIN_MENU, state(app));
	}

	@Test
	public void twoHumanTeamsTakeTurnsOnOnePhone() {
		App app = playing(false);
		assertEquals(0, app.match.players[1].type);
		// Key 5 fires. Once the first shot is over, the turn passes to team 1, whose key 5 fires
		// too.
		key(app, KEY_5);
		assertNotNull(app.match.scenery.projectile);
		for (int i = 0; i < 1000 && app.match.currentPlayer == 0; i++) tick(app, 1);
		assertEquals(1, app.match.currentPlayer);
		key(app, KEY_5);
		assertNotNull(app.match.scenery.projectile);
		for (int i = 0; i < 1000 && app.match.scenery.projectile != null; i++) tick(app, 1);
		eliminate(app, 1);
		tickToRoundEnd(app, 500);
		// Keys that the view passed on as the round ended: the round's moles are gone.
		app.match.nextWorm();
		app.match.nextWeapon();
		app.match.fire();
		// With two human teams the game statistics carry no summary line, unlike the You WON or
		// You LOST of a match against the AI.
		key(app, SOFT_LEFT);
		assertEquals(App.S_GAME_STATS, state(app));
		assertNull(((ResultScreen) top(app)).summary);
	}

	@Test
	public void heldKeysWalkAndAimTheMoleAndStarSwitchesTheWeapon() {
		App app = playing(false);
		MapView view = (MapView) top(app);
		Worm mole = app.match.current;
		int x = mole.x;
		int soundMode = app.options.soundMode;
		// The mole starts in the middle of the crater carved for it, so it can walk either way.
		app.gameCanvas.keyPressed(RIGHT);
		app.gameCanvas.keyPressed(UP);
		app.gameCanvas.keyPressed(51);
		for (int i = 0; i < 3; i++) {
			view.onTick(0);
			tick(app, 1);
		}
		app.gameCanvas.keyReleased(UP);
		app.gameCanvas.keyReleased(51);
		assertTrue(mole.x > x);
		// Key 42 switches the weapon and key 57 turns free look on. RIGHT is still held, yet the
		// mole does not move while free look lasts.
		key(app, 42);
		key(app, 57);
		// The step that the last tick before free look set is taken on the next one.
		view.onTick(0);
		tick(app, 1);
		x = mole.x;
		for (int i = 0; i < 3; i++) {
			view.onTick(0);
			tick(app, 1);
		}
		assertEquals(x, mole.x);
		key(app, 57);
		assertFalse(view.freeLook);
		// Key 35 steps the sound mode through three values, wrapping after the last.
		key(app, 35);
		assertEquals((soundMode + 1) % 3, app.options.soundMode);
		app.gameCanvas.keyReleased(RIGHT);
		// The shot carries the aim changed while the keys were held, power above 17 and angle
		// above 270, and type 1 after the weapon switch.
		key(app, KEY_5);
		Projectile shot = app.match.scenery.projectile;
		assertTrue(shot.power > 17);
		assertTrue(shot.angle > 270);
		assertEquals(1, shot.type);
	}

	@Test
	public void demoEndsInTheMainMenu() {
		App app = mainMenu();
		key(app, DOWN);
		key(app, FIRE);
		assertEquals(App.S_PLAYING, state(app));
		assertTrue(app.match.demo);
		eliminate(app, 1);
		tickToRoundEnd(app, 500);
		assertEquals(App.S_MAIN_MENU, state(app));

		// Started again, the demo is left at once by SOFT_LEFT, which returns to the main menu and
		// drops the match state to 0.
		key(app, DOWN);
		key(app, FIRE);
		assertEquals(4, app.match.state);
		key(app, SOFT_LEFT);
		assertEquals(App.S_MAIN_MENU, state(app));
		assertEquals(0, app.match.state);
	}

	@Test
	public void pauseMenuResumesOpensOptionsAndQuitsToGameStats() {
		App app = playing(true);
		key(app, SOFT_LEFT);
		assertEquals(App.S_PAUSE_MENU, state(app));
		// While the pause menu is shown, match ticks leave tickCount unchanged; after Resume,
		// three ticks add exactly three.
		int ticks = app.match.tickCount;
		tick(app, 3);
		assertEquals(ticks, app.match.tickCount);
		key(app, DOWN);
		key(app, FIRE);
		assertEquals(App.S_OPTIONS, state(app));
		key(app, SOFT_RIGHT);
		assertEquals(App.S_PAUSE_MENU, state(app));
		key(app, UP);
		key(app, FIRE);
		assertEquals(App.S_PLAYING, state(app));
		tick(app, 3);
		assertEquals(ticks + 3, app.match.tickCount);

		// One UP from the first entry of the reopened pause menu reaches quit. In the question the
		// second entry confirms, which ends the match with state 0 and reports a loss against the
		// AI.
		key(app, SOFT_LEFT);
		key(app, UP);
		key(app, FIRE);
		assertEquals(App.S_QUIT_GAME_Q, state(app));
		key(app, DOWN);
		key(app, FIRE);
		assertEquals(App.S_GAME_STATS, state(app));
		assertEquals(0, app.match.state);
		assertEquals("You LOST", ((ResultScreen) top(app)).summary);
		key(app, SOFT_LEFT);
		assertEquals(App.S_MAIN_MENU, state(app));
	}

	/**
	 * Four presses from mode 1 give (1 + 4) mod 3 = 2, and an App started afterwards reads 2 back
	 * from the store.
	 */
	@Test
	public void soundModeCyclesAndIsReadOnTheNextStart() throws Exception {
		App app = mainMenu();
		app.options.soundMode = 1;
		key(app, DOWN);
		key(app, DOWN);
		key(app, FIRE);
		assertEquals(App.S_OPTIONS, state(app));
		key(app, FIRE);
		assertEquals("Vibrations on", ((MenuScreen) top(app)).items[0]);
		key(app, FIRE);
		assertEquals("Both off", ((MenuScreen) top(app)).items[0]);
		key(app, FIRE);
		key(app, FIRE);
		assertEquals(2, app.options.soundMode);
		key(app, SOFT_RIGHT);
		assertEquals(App.S_MAIN_MENU, state(app));
		assertEquals(2, start().options.soundMode);
	}

	/**
	 * The fourth main menu item lists four help pages. Page p has index S_HELP_GAME + p and the
	 * title from string 15 + p. Its text is longer than the screen, so DOWN scrolls one row.
	 * SOFT_RIGHT returns with the selection kept, so the next DOWN and Fire open the following
	 * page.
	 */
	@Test
	public void helpPagesShowTheirTextAndGoBack() {
		App app = mainMenu();
		for (int i = 0; i < 3; i++) key(app, DOWN);
		key(app, FIRE);
		assertEquals(App.S_HELP, state(app));
		for (int page = 0; page < 4; page++) {
			key(app, FIRE);
			MenuScreen text = (MenuScreen) top(app);
			assertEquals(App.S_HELP_GAME + page, text.index);
			assertEquals(LocalizedStrings.getString(15 + page), text.title);
			assertTrue(text.items.length > text.visibleRows);
			key(app, DOWN);
			assertEquals(1, text.scrollOffset);
			key(app, SOFT_RIGHT);
			assertEquals(App.S_HELP, state(app));
			key(app, DOWN);
		}
		key(app, SOFT_RIGHT);
		assertEquals(App.S_MAIN_MENU, state(app));
	}

	/**
	 * The fifth item's second row shows the version read from the descriptor the host loaded.
	 */
	@Test
	public void aboutShowsTheDescriptorVersion() {
		App app = mainMenu();
		for (int i = 0; i < 4; i++) key(app, DOWN);
		key(app, FIRE);
		MenuScreen about = (MenuScreen) top(app);
		assertEquals("About", about.title);
		assertEquals("v1.0.0", about.items[1]);
		key(app, SOFT_RIGHT);
		assertEquals(App.S_MAIN_MENU, state(app));
	}

	/**
	 * UP from the first item reaches exit. In the question the first entry returns to the menu,
	 * and the second ends the MIDlet, which the host records in destroyed.
	 */
	@Test
	public void exitAsksAndYesEndsTheMidlet() {
		App app = mainMenu();
		key(app, UP);
		key(app, FIRE);
		assertEquals(App.S_EXIT_APP_Q, state(app));
		key(app, FIRE);
		assertEquals(App.S_MAIN_MENU, state(app));
		assertFalse(destroyed);
		key(app, FIRE);
		key(app, DOWN);
		key(app, FIRE);
		assertTrue(destroyed);
	}

	@Test
	public void hostPauseStopsTheTimersAndResumeOpensThePauseMenu() throws Exception {
		App app = playing(true);
		final boolean[] fired = new boolean[1];
		InputTarget probe = new InputTarget() {
			public void onTick(int id) {
				fired[0] = true;
			}
		};
		// With the real worker running, pauseApp must hold every task. A probe scheduled with
		// delay 100 stays silent through a 300 ms sleep, and the match reports suspended.
		Scheduler.resumeAll();
		app.pauseApp();
		// Due no sooner than the match's and the view's next ticks: the worker may be about to fire
		// a due task as the pause comes, and it fires whatever task is first in the queue.
		Scheduler.schedule(probe, 0, 100, false);
		Thread.sleep(300);
		assertFalse(fired[0]);
		assertTrue(app.match.suspended);
		app.startApp();
		assertEquals(App.S_PAUSE_MENU, state(app));
		// Polls up to 100 times at 20 ms, about two seconds, for the resumed timers to fire the
		// probe.
		for (int i = 0; i < 100 && !fired[0]; i++) Thread.sleep(20);
		assertTrue(fired[0]);
	}
}
