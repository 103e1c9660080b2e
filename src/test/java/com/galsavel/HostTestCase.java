package com.galsavel;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import com.galsavel.utils.Scheduler;

/**
 * Gives the MIDP classes MicroEmulator's default device, headless, with the game's own descriptor,
 * and drives the MIDlet as the host does: startApp, then the key codes the device sends. The
 * Scheduler is held paused, so each test runs the timed callbacks itself.
 */
public abstract class HostTestCase {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int KEY_5 = 53;

	static volatile boolean destroyed;
	private static boolean ready;
	private final Vector apps = new Vector();

	@BeforeClass
	public static synchronized void setUpHost() throws Exception {
		if (ready) return;
		EmulatorContext context = new EmulatorContext() {
			final DisplayComponent displayComponent = new NoUiDisplayComponent();
			final InputMethod inputMethod = new J2SEInputMethod();
			final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			final FontManager fontManager = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		Common emulator = new Common(context) {
			{
				jad.read(new FileInputStream("src/main/resources/App.jad"));
			}
			public void notifyDestroyed(MIDletContext midletContext) {
				destroyed = true;
			}
		};
		emulator.setRecordStoreManager(new MemoryRecordStoreManager());
		J2SEDevice device = new J2SEDevice();
		device.init(context);
		emulator.setDevice(device);
		ready = true;
	}

	@Before
	public void holdTimers() {
		Scheduler.pauseAll();
	}

	@After
	public void endMatches() {
		// A match schedules itself; end it so that it never ticks into a later test.
		for (int i = 0; i < apps.size(); i++) ((App) apps.elementAt(i)).match.release();
	}

	final App start() {
		MIDletBridge.setThreadMIDletContext(null);
		App app = new App();
		apps.addElement(app);
		app.startApp();
		return app;
	}

	static void key(App app, int code) {
		app.gameCanvas.keyPressed(code);
		app.gameCanvas.keyReleased(code);
	}

	static Panel top(App app) {
		return app.gameCanvas.pop(true);
	}

	static int state(App app) {
		return top(app).index;
	}

	/** Language list, then both splash screens run out: the main menu. */
	final App mainMenu() {
		App app = start();
		key(app, FIRE);
		((MenuScreen) top(app)).onTick(0);
		((MenuScreen) top(app)).onTick(0);
		return app;
	}

	/** Local game, Play vs. AI or vs. Friend, one round, and Ok on the round intro. */
	final App playing(boolean againstAi) {
		App app = mainMenu();
		app.options.rounds = 1;
		key(app, FIRE);
		if (!againstAi) key(app, DOWN);
		key(app, FIRE);
		key(app, SOFT_LEFT);
		return app;
	}

	static void tick(App app, int count) {
		for (int i = 0; i < count; i++) app.match.onTick(0);
	}

	/** Ticks the match until the round is over, at most limit ticks. */
	static void tickToRoundEnd(App app, int limit) {
		for (int i = 0; i < limit && app.match.state == 4; i++) app.match.onTick(0);
	}

	/** Deals every mole of the team a lethal blow from the other team. */
	static void eliminate(App app, int team) {
		Worm[] moles = app.match.scenery.worms;
		for (int i = 0; i < moles.length; i++) {
			if (moles[i].team == team) moles[i].damage(200, 1 - team);
			// The other team cannot be worn down by mines or water while it waits.
			else moles[i].health = 100000;
		}
	}
}
