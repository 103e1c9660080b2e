/*
 * Drives the application as a stack of screens kept by gameCanvas. startApp loads the saved
 * options, palette-tinted worm sprites, the Game and the DisplayCanvas, then pushes the language
 * menu. Each screen is a Panel that createState builds for a state code; setState stores the code
 * in Panel.index and pushes the panel, and restore pops back to the panel beneath. Events all
 * reach handleEvent, which first handles lifecycle and remote pause or resume codes and then
 * dispatches on the state of the top panel, usually pushing a state, popping, or calling into the
 * Game. Sound, rounds and AI skill changes are saved through ImageLoader under the record name
 * "Options", and game images are loaded before a match or demo and released when it ends.
 */
package com.galsavel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.galsavel.net.NetHandler;
import com.galsavel.net.NetMessage;
import com.galsavel.utils.DrawCommand;
import com.galsavel.utils.ImageLoader;
import com.galsavel.utils.Scheduler;
import com.galsavel.utils.SpriteSheet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet implements NetHandler {
    /**
     * Event codes for the event argument of handleEvent. Network events arrive as the literal
     * codes 1004 to 1007, which handleEvent checks alongside these.
     */
    static final int E_DUMMY = 0;
    static final int E_APP_PAUSED = 1;
    static final int E_APP_RESUMED = 2;
    static final int E_CMD = 3;
    static final int E_SELECT = 4;
    static final int E_UPDATE_PLUS = 5;
    static final int E_UPDATE_MINUS = 6;
    static final int E_ITEM = 7;

    /**
     * State codes. setState stores the code in Panel.index and getCurrentState reads it back from
     * the top panel, so the code is how handleEvent picks a handler. The help pages derive their
     * string ids from the values 16 to 19, so S_HELP_GAME through S_HELP_SCORING must keep their
     * numbers and order.
     */
    static final int S_SPLASH2 = 0;
    static final int S_MAIN_MENU = 1;
    static final int S_ABOUT = 2;
    static final int S_HELP = 3;
    static final int S_EXIT_APP_Q = 4;
    static final int S_C_LOOKINGFGS = 5;
    static final int S_C_GAMESLIST = 6;
    static final int S_NEXT_ROUND = 7;
    static final int S_PLAYING = 8;
    static final int S_ROUND_STATS = 9;
    static final int S_GAME_STATS = 10;
    static final int S_PAUSE_MENU = 11;
    static final int S_QUIT_GAME_Q = 12;
    static final int S_OPTIONS = 13;
    static final int S_LOCAL_GAME = 14;
    static final int S_MULTIPLR_GAME = 15;
    static final int S_HELP_GAME = 16;
    static final int S_HELP_ROUND = 17;
    static final int S_HELP_CONTROLS = 18;
    static final int S_HELP_SCORING = 19;
    static final int S_HELP_MULTIPLR = 20;
    static final int S_C_CONNECTED = 21;
    static final int S_SBDISCONNECTED = 22;
    static final int S_S_WAITINGFCC = 23;
    static final int S_S_CLIENTOK_Q = 24;
    static final int S_NO_BT = 25;
    static final int S_WAITFOROTHERS = 26;
    static final int S_C_KICKED = 27;
    static final int S_C_CONNERR = 28;
    static final int S_REMOTEPAUSE = 29;
    static final int S_SPLASH1 = 30;
    static final int S_LOADING = 31;
    static final int S_LANG_SEL = 32;

    public static final int[] keyCodes = {1, 2, 3, 4, 5, 6, 7, -1, -1};
    
    /**
     * Record name under which ImageLoader loads and saves Options; every load and save of this
     * record passes the same third argument, 1.
     */
    final static String optionsRecordName = "Options";

    /**
     * Holds the panel stack; pop(true) is used throughout to read the top panel, as
     * getCurrentState does.
     */
    public DisplayCanvas gameCanvas;
    public Display display;
    /**
     * Mode of the top panel, copied from Panel.getMode by setState and restore; restore leaves it
     * unchanged when the stack becomes empty.
     */
    public int savedState;
    /**
     * Image for splashType, or null when the type is 0; showSplash keeps the two in step.
     */
    public Image splashImage;
    public int splashType;
    /**
     * Created once in startApp and reused for every demo and match; handleEvent starts, pauses,
     * resumes, stops and releases it.
     */
    public Game match;
    SpriteSheet[] wormSprites; // various versions of worm image depending on player
    public Image[] icons; public SpriteSheet[] spriteSheets;// loadable images

    static {
        // names of the event and state codes, indexed by their values
        String[] eventNames = {"E_DUMMY", "E_APP_PAUSED", "E_APP_RESUMED", "E_CMD", "E_SELECT", "E_UPDATE_PLUS",
                "E_UPDATE_MINUS", "E_ITEM"};
        String[] stateNames = {"S_SPLASH2", "S_MAIN_MENU", "S_ABOUT", "S_HELP", "S_EXIT_APP_Q", "S_C_LOOKINGFGS",
                "S_C_GAMESLIST", "S_NEXT_ROUND", "S_PLAYING", "S_ROUND_STATS", "S_GAME_STATS", "S_PAUSE_MENU",
                "S_QUIT_GAME_Q", "S_OPTIONS", "S_LOCAL_GAME", "S_MULTIPLR_GAME", "S_HELP_GAME", "S_HELP_ROUND",
                "S_HELP_CONTROLS", "S_HELP_SCORING", "S_HELP_MULTIPLR", "S_C_CONNECTED", "S_SBDISCONNECTED",
                "S_S_WAITINGFCC", "S_S_CLIENTOK_Q", "S_NO_BT", "S_WAITFOROTHERS", "S_C_KICKED", "S_C_CONNERR",
                "S_REMOTEPAUSE", "S_SPLASH1", "S_LOADING", "S_LANG_SEL", "S_JAVA_POWERED", "S_DOWNLOADMORE"};
    }

    /**
     * Persisted settings. soundMode cycles through 0, 1 and 2: mode 1 enables SoundPlayer, mode 2
     * lets vibrate use the display, and mode 0 enables neither. The local game menu keeps rounds
     * within 1 to 10 and aiSkill within 0 to 9 by wrapping.
     */
    public static class Options extends DrawCommand {
        int soundMode, started;
        public int[] teams;
        public int rounds, aiSkill;

        {
            // teams must exist before reset runs, because reset loops over it; one entry means one
            // team value is written per record.
            teams = new int[1];
            reset();
        }

        /**
         * Defaults used on a fresh start or when the saved record can't be loaded: sound mode 1,
         * every team set to 1, 3 rounds, AI skill 5.
         */
        public final void reset() {
            soundMode = 1;
            started = 1;
            for (int i = 0; i < teams.length; i++) teams[i] = 1;
            rounds = 3; aiSkill = 5;
        }

        /**
         * The record is soundMode, started, each team, rounds and aiSkill as 4-byte ints, which
         * is 5 ints or 20 bytes with one team. readState must read the same order, and
         * teams.length must match the saved record.
         */
        public final void writeState(DataOutputStream os) throws IOException {
            os.writeInt(soundMode);
            os.writeInt(started);
            for (int i = 0; i < teams.length; i++) os.writeInt(teams[i]);
            os.writeInt(rounds);
            os.writeInt(aiSkill);
        }
        /**
         * Reads in the order writeState wrote and assigns each field as it goes, so a record that
         * ends early throws after the earlier fields have already been overwritten.
         */
        public final void readState(DataInputStream is) throws IOException {
            soundMode = is.readInt();
            started = is.readInt();
            for (int i = 0; i < teams.length; i++) teams[i] = is.readInt();
            rounds = is.readInt();
            aiSkill = is.readInt();
        }
    }
    
    /**
     * Loaded in startApp before anything reads soundMode; later changes are written back with
     * ImageLoader.saveData.
     */
    public Options options;
    
    
    /**
     * The platform calls this on the first start and after every pause. A null display marks the
     * first call, which builds everything once; later calls are forwarded to handleEvent as
     * E_APP_RESUMED.
     */
    protected final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
            
            options = new Options();
            if (!ImageLoader.loadData(optionsRecordName, options, 1)) {
                options.reset();
            }
            // Sound plays only in mode 1; mode 2 is the vibration mode used by vibrate.
            SoundPlayer.setEnabled(options.soundMode == 1);
            
            // The key map follows Resources.fullCanvas, the same flag that picks the byte-wise
            // resource read in loadWormImages and the suffix in the about text.
            ImageLoader.setKeyMap(Resources.fullCanvas ? Resources.keyMapAlt : Resources.keyMap);
            loadWormImages();
            match = new Game(this);
            // The canvas must exist before setState, because createState lays out every panel
            // against gameCanvas width and height.
            gameCanvas = new DisplayCanvas(this);
            gameCanvas.show();
            // The language menu is the first screen; selecting in it leads to S_SPLASH1, then
            // S_SPLASH2, then the main menu.
            setState(S_LANG_SEL, true);
            SoundPlayer.preloadAll();
        } else {
            handleEvent(E_APP_RESUMED, this, null);
        }
    }

    /**
     * Forwarded as E_APP_PAUSED, which pauses the timers and the match.
     */
    protected final void pauseApp() {
        handleEvent(E_APP_PAUSED, this, null);
    }

    protected final void destroyApp(boolean unconditional) {
    }

    /**
     * Ends the MIDlet directly through notifyDestroyed, which does not call destroyApp.
     */
    public final void quit() {
        notifyDestroyed();
    }
    
    /**
     * Discards the top panel with pop(false), then reads the new top with pop(true) and reapplies
     * its splash kind and mode, so closing a dialog brings back the backdrop of the screen
     * beneath. If the stack is now empty, the splash and savedState stay as they were.
     */
    public final void restore() {
        gameCanvas.pop(false);
        Panel p;
        if ((p = gameCanvas.pop(true)) != null) {
            showSplash(p.getKind());
            savedState = p.getMode();
        }
    }
    /**
     * Returns the index of the top panel, or S_SPLASH2 when there is none, so events on an empty
     * stack go to the S_SPLASH2 handler, where E_DUMMY pushes the main menu.
     */
    public final int getCurrentState() {
        Panel p;
        return (p = gameCanvas.pop(true)) == null ? S_SPLASH2 : p.index;
    }
    /**
     * Builds the panel first and returns false without touching the stack if createState yields
     * null, as it does for a state code that has no case there. On success the splash follows the
     * panel's getKind, savedState its getMode, and the code is stored in index before the push so
     * getCurrentState reports it at once. The main menu, language menu, splashes and map view are
     * pushed with cache true; every other state is pushed with false.
     */
    protected final boolean setState(int state, boolean cache) {
        Panel p;
        if ((p = createState(state)) == null) return false;
        showSplash(p.getKind());
        savedState = p.getMode();
        p.index = state;
        gameCanvas.push(p, cache);
        
        return true;
    }
    /**
     * Builds and lays out the panel for one state code without pushing it; any exception,
     * including the one thrown for an unknown code, makes it return null. Several layouts anchor
     * the panel's bottom edge at the font 2 height plus 4 above the bottom of the screen.
     */
    public final synchronized Panel createState(int state) {
        Panel r = null;
        gameCanvas.pop(true);

        try {
        switch (state) {
            case S_SPLASH2: {
                    MenuScreen m;
                    m = new MenuScreen(this, gameCanvas, state, 2);
                    m.startTimed(0, true, 2000, 4000, -1, -1);
                    r = m;
                }
                break;
            case S_MAIN_MENU: {
                    MenuScreen m;
                    m = new MenuScreen(this, gameCanvas, state, 2);
                    int rowCount;
                    rowCount = 7;
                    // Bottom-aligned: the top is the screen height minus the font 2 height, 4 and
                    // the height of 7 rows, so the bottom edge lies the font 2 height plus 4 above
                    // the screen bottom.
                    m.setPosition(8, gameCanvas.height - Resources.fonts[2].getHeight() - 4 -
                            MenuScreen.rowY(rowCount, false));
                    m.setSize(gameCanvas.width - 16, MenuScreen.rowY(rowCount, false));
                    m.setSoftKeys(3, -1);

                    m.setItemIds(null, new int[] {8, 10, 11, 12, 13, 14}, null);
                    r = m;
                }
                break;
            case S_ABOUT: {
                    MenuScreen m;
                    int rowCount;
                    {
                        m = new MenuScreen(this, gameCanvas, state, 3);
                        // Takes as many rows as fit in the height left after the font 2 height, 4
                        // and 8, then places the panel bottom-aligned like the main menu.
                        rowCount = MenuScreen.rowsFitting(
                                gameCanvas.height - Resources.fonts[2].getHeight() - 4 - 8, true);
                        m.setPosition(8, gameCanvas.height - Resources.fonts[2].getHeight() - 4 -
                                MenuScreen.rowY(rowCount, true));
                        m.setSize(gameCanvas.width - 16, MenuScreen.rowY(rowCount, true));
                        m.setSoftKeys(-1, 2);
                        // The body joins two localized strings around the MIDlet-Version value
                        // from the application descriptor, with a suffix only when
                        // Resources.fullCanvas is set.
                        m.setText(LocalizedStrings.getString(13),
                                LocalizedStrings.getString(25) + getAppProperty("MIDlet-Version") +
                                LocalizedStrings.getString(26) + (Resources.fullCanvas ? "|-nokia-" : ""));
                    }

                    r = m;
                }
                break;
            case S_HELP: {
                    MenuScreen m;
                    m = new MenuScreen(this, gameCanvas, state, 3);
                    m.setPosition(8, 24);
                    m.setSize(gameCanvas.width - 16, MenuScreen.rowY(5, true));
                    m.setSoftKeys(3, 2);
                    // Four item ids whose selection indices 0 to 3 lead to the pages S_HELP_GAME
                    // to S_HELP_SCORING in handleEvent.
                    m.setItemIds(LocalizedStrings.getString(12), new int[] {15, 16, 17, 18}, null);
                    r = m;
                }
                break;
            case S_EXIT_APP_Q: {
                    MenuScreen m;
                    {
                        m = new MenuScreen(this, gameCanvas, state, 6);
                        // Centred vertically: a box of height h, here two rows, starts at half the
                        // screen height minus h/2.
                        m.setPosition(16, gameCanvas.height / 2 - MenuScreen.rowY(2, true) / 2);
                        m.setSize(gameCanvas.width - 32, MenuScreen.rowY(2, true));
                        m.setSoftKeys(3, 2);
                        // Selection index 0 closes the question and index 1 quits the MIDlet.
                        m.setItemIds(LocalizedStrings.getString(27), new int[] {28, 29}, null);
                    }
                    r = m;
                }
                break;
            case S_NEXT_ROUND: {
                ResultScreen g;
                (g = new ResultScreen(this, gameCanvas, state, 3)).showIntro();
                r = g;
            }
            break;
            case S_PLAYING: {
                MapView mw;
                (mw = new MapView(this, gameCanvas, state, 0)).setPosition(0, 0);
                mw.setSize(gameCanvas.width, gameCanvas.height);
                mw.setSoftKeys(6, -1);
                mw.centerView();
                r = mw;
            }
            break;
            case S_ROUND_STATS: {
                ResultScreen g;
                (g = new ResultScreen(this, gameCanvas, state, 3)).showRound();
                r = g;
            }
            break;
            case S_GAME_STATS: {
                // Switches the backdrop to splash type 3 before the stats panel is built; setState
                // then applies the panel's own kind.
                showSplash(3);
                ResultScreen g;
                (g = new ResultScreen(this, gameCanvas, state, 3)).showResult();
                r = g;
            }
            break;
            case S_PAUSE_MENU: {
                MenuScreen m;
                m = new MenuScreen(this, gameCanvas, state, 3);
                m.setPosition(24, 32);
                m.setSize(gameCanvas.width - 48, MenuScreen.rowY(4, true));
                m.setSoftKeys(3, 2);
                // Selection indices 0 to 3 resume, open options, open help and ask to quit, in
                // that order.
                m.setItemIds(LocalizedStrings.getString(94), new int[] {95, 11, 12, 96}, null);
                r = m;
            }
            break;
            case S_QUIT_GAME_Q: {
                MenuScreen m;
                {
                    m = new MenuScreen(this, gameCanvas, state, 3);
                    m.setPosition(16, 32);
                    m.setSize(gameCanvas.width - 32, MenuScreen.rowY(2, true));
                    m.setSoftKeys(3, 2);
                    m.setItemIds(LocalizedStrings.getString(97), new int[] {28, 29}, null);
                }
                r = m;
            }
            break;
            case S_OPTIONS: {
                    MenuScreen m;
                    m = new MenuScreen(this, gameCanvas, state, 3);
                    m.setPosition(16, gameCanvas.height / 2 - MenuScreen.rowY(1, true) / 2);
                    m.setSize(gameCanvas.width - 32, MenuScreen.rowY(1, true));
                    m.setSoftKeys(5, 2);
                    String srv;
                    // The label depends on soundMode: modes 1 and 2 each have a string and any
                    // other value, normally 0, uses the third. handleEvent repeats this choice
                    // when the mode changes.
                    switch (options.soundMode) {
                    case 1:
                        srv = LocalizedStrings.getString(98);
                        break;
                    case 2:
                        srv = LocalizedStrings.getString(99);
                        break;
                    default:
                        srv = LocalizedStrings.getString(100);
                        break;
                    }
                    m.setItems(LocalizedStrings.getString(101), new String[] {
                            srv
                        }, null);
                    r = m;
                }
                break;
            case S_LOCAL_GAME: {
                MenuScreen m;
                m = new MenuScreen(this, gameCanvas, state, 3);
                m.setPosition(16, 16);
                m.setSize(gameCanvas.width - 32, MenuScreen.rowY(4, true));
                m.setSoftKeys(3, 2);
                // The last two rows show their current value after a colon, so with 3 rounds the
                // third row reads string 33 followed by ": 3"; handleEvent rewrites them with
                // setItem when they change.
                m.setItems(LocalizedStrings.getString(30), new String[] {
                        LocalizedStrings.getString(31), LocalizedStrings.getString(32),
                        LocalizedStrings.getString(33) + ": " + options.rounds,
                        LocalizedStrings.getString(34) + ": " + options.aiSkill
                    }, new int[] { 3, 3, 5, 5 });
                r = m;
            }
            break;

            // With state 16 a page gets title string 15 and text 20, and with state 19 title 18
            // and text 23, so the titles match the ids listed in the help menu.
            case S_HELP_GAME:
            case S_HELP_ROUND:
            case S_HELP_CONTROLS:
            case S_HELP_SCORING: {
                MenuScreen m;
                m = new MenuScreen(this, gameCanvas, state, 3);
                int rowCount;
                {
                    rowCount = MenuScreen.rowsFitting(
                            gameCanvas.height - Resources.fonts[2].getHeight() - 4 - 8, true);
                    m.setPosition(8, gameCanvas.height - Resources.fonts[2].getHeight() - 4 -
                            MenuScreen.rowY(rowCount, true));
                    m.setSize(gameCanvas.width - 16, MenuScreen.rowY(rowCount, true));
                    m.setSoftKeys(-1, 2);
                    // title and text of the help pages follow the state order
                    m.setText(LocalizedStrings.getString(state - 1),
                            LocalizedStrings.getString(state + 4));
                }

                r = m;
            }
            break;
            case S_SPLASH1:
                    {
                    MenuScreen m;
                    m = new MenuScreen(this, gameCanvas, state, 1);
                    m.startTimed(0xffffff, true, 2000, 3000, -1, -1);
                    r = m;
                    }
                    break;
            case S_LOADING: {
                MenuScreen m;
                m = new MenuScreen(this, gameCanvas, state, 3);
                {
                    m.setPosition(16, 32);
                    m.setSize(gameCanvas.width - 32, MenuScreen.rowY(1, true));
                    // No soft keys, so the loading panel goes away only when handleEvent pops it
                    // or pushes over it.
                    m.setSoftKeys(-1, -1);
                    m.setText(LocalizedStrings.getString(102), LocalizedStrings.getString(103));
                }
                r = m;
            }
            break;
            case S_LANG_SEL: {
                    MenuScreen m;
                    m = new MenuScreen(this, gameCanvas, state, 0);
                    m.setPosition(8, 8);
                    // The height fits one row per language table, while exactly five names are
                    // listed, entry 0 of each table; with fewer than five tables the indexing
                    // throws and createState returns null.
                    m.setSize(gameCanvas.width - 16, MenuScreen.rowY(LocalizedStrings.strings.length, false));
                    m.setSoftKeys(3, -1);
                    m.setItems(null, new String[] {
                            LocalizedStrings.strings[0][0],
                            LocalizedStrings.strings[1][0],
                            LocalizedStrings.strings[2][0],
                            LocalizedStrings.strings[3][0],
                            LocalizedStrings.strings[4][0]
                        }, null);
                    r = m;
                }
            break;
            default:
                // Caught below and turned into null, which setState reports as false.
                throw new Exception("Unknown state");
        }
        } catch (Exception e) {
            return null;
        }

        return r;
    }
    /**
     * Single entry point for events from panels, timers and sendEvent. Lifecycle and remote pause
     * or resume codes are handled first, whatever the screen; every other event goes to the
     * handler of the current top state, and events a state doesn't list are ignored. The recursive
     * calls below re-enter the same lock, which Java allows. Any exception, such as data that
     * isn't an Integer, ends the event with the steps already taken kept.
     */
    public final synchronized void handleEvent(int event, Object sender, Object data) {
        try {
        switch (event) {
            case E_APP_PAUSED:
                Scheduler.pauseAll();
                // Stops the timers and pauses the match while the app is paused.
                match.pause();
                return;
            case E_APP_RESUMED:
                gameCanvas.repaint2(true);
                // On resume during play, the map view gets E_CMD 6 before the timers restart,
                // which pauses a match into the pause menu or ends a demo back to the main menu.
                if (gameCanvas.pop(true).index == S_PLAYING) {
                    handleEvent(E_CMD, this, new Integer(6));
                }
                Scheduler.resumeAll();
                return;
            case 1006: // the other side paused the game
                // A remote pause only interrupts the round screens, the map view and the waiting
                // screen, asking for S_REMOTEPAUSE on top; other screens, such as the local pause
                // menu, are left as they are.
                switch (getCurrentState()) {
                case S_NEXT_ROUND:
                case S_PLAYING:
                case S_ROUND_STATS:
                case S_WAITFOROTHERS: {
                        setState(S_REMOTEPAUSE, false);
                    }
                    break;
                }
                return;
            case 1007: // the other side resumed the game
                switch (getCurrentState()) {
                    case S_REMOTEPAUSE: {
                            restore();
                        }
                        break;
                    case S_QUIT_GAME_Q: {
                            Panel p;
                            // If the quit question was opened over the remote pause screen, both
                            // are popped so the screen beneath them returns.
                            if ((p = gameCanvas.pop(true)).prev != null && p.prev.index == S_REMOTEPAUSE) {
                                restore();
                                restore();
                            }
                        }
                    break;
                }
                return;
        }

        switch (getCurrentState()) {
            case S_SPLASH2: {
                switch (event) {
                    case E_DUMMY:
                        setState(S_MAIN_MENU, true);
                        break;
                }
            }
            break;
            case S_MAIN_MENU: {
                switch (event) {
                    case E_SELECT: {
                            int action = ((Integer)data).intValue();
                            // Shifts selection indices above 0 up by one: index 0 stays 0 for a
                            // local game, index 1 becomes 2 for the demo, and index 5 becomes 6
                            // for exit.
                            if (action > 0) action++;
                            switch (action) {
                                case 0:
                                    setState(S_LOCAL_GAME, false);
                                break;
                                case 1:
                                    setState(S_MULTIPLR_GAME, false);
                                break;
                                case 2:
                                    SoundPlayer.stop();
                                    setState(S_LOADING, false);
                                    // serviceRepaints paints the loading panel at once, because
                                    // loadImages runs on this thread until all images are read.
                                    gameCanvas.serviceRepaints(); loadImages();
                                    match.startDemo();
                                    setState(S_PLAYING, true);
                                break;
                                case 3: // options
                                    setState(S_OPTIONS, false);
                                break;
                                case 4: // help
                                    setState(S_HELP, false);
                                break;
                                case 5: // about
                                    setState(S_ABOUT, false);
                                break;
                                case 6: // exit
                                    setState(S_EXIT_APP_Q, false);
                                break;
                            }
                        }
                        break;
                }
            }
            break;
            case S_ABOUT:
            case S_HELP_GAME:
            case S_HELP_ROUND:
            case S_HELP_CONTROLS:
            case S_HELP_SCORING:
            case S_HELP_MULTIPLR: {
                    // Text pages close on any event they receive, not only on E_CMD.
                    restore();
                }
                break;
            case S_HELP: {
                    switch (event) {
                        case E_CMD: {
                                restore();
                                break;
                            }
                        case E_SELECT: {
                                switch (((Integer)data).intValue()) {
                                    case 0:
                                        setState(S_HELP_GAME, false);
                                        break;
                                    case 1:
                                        setState(S_HELP_ROUND, false);
                                        break;
                                    case 2:
                                        setState(S_HELP_CONTROLS, false);
                                        break;
                                    case 3:
                                        setState(S_HELP_SCORING, false);
                                        break;
                                    case 4:
                                        setState(S_HELP_MULTIPLR, false);
                                        break;
                                }
                            }
                            break;
                    }
                }
            break;
            case S_EXIT_APP_Q: {
                    switch (event) {
                        case E_CMD: {
                                restore();
                            }
                            break;
                        case E_SELECT: {
                                switch (((Integer)data).intValue()) {
                                    case 0:
                                        restore();
                                        break;
                                    case 1:
                                        quit();
                                        break;
                                }
                            }
                            break;
                    }
                }
                break;
            case S_NEXT_ROUND: {
                    switch (event) {
                        case E_CMD:
                            switch (((Integer)data).intValue()) {
                                case 0: {
                                        SoundPlayer.stop();
                                        // A network round shows the loading panel while it starts:
                                        // the intro is popped, loading is pushed and painted, then
                                        // popped again before startRound, so the map view is on
                                        // top when the round begins.
                                        if (match.networkGame) {
                                            restore();
                                            setState(S_LOADING, false);
                                            gameCanvas.serviceRepaints();
                                            restore();
                                            match.startRound();
                                            // The state value checked after startRound is 3 for a
                                            // network round and 8 for a local one; either asks for
                                            // S_WAITFOROTHERS on top.
                                            if (match.state == 3)
                                                setState(S_WAITFOROTHERS, false);
                                            break;
                                        }
                                        restore();
                                        match.startRound();
                                        if (match.state == 8)
                                            setState(S_WAITFOROTHERS, false);
                                    }
                                    break;
                                case 4:
                                    setState(S_QUIT_GAME_Q, false);
                                    break;
                            }
                            break;
                        // Event 1004 simply closes the intro screen, exposing the map view.
                        case 1004:
                            restore();
                            break;
                    }
                }
            break;
            case S_PLAYING: {
                switch (event) {
                    case E_CMD:
                        {
                            // Leaving the demo frees the game images and returns to the main menu.
                            // Otherwise the match pauses and the pause menu opens.
                            if (match.demo) {
                                match.release();
                                releaseImages();
                                setState(S_MAIN_MENU, true);
                            } else {
                                match.pause();
                                setState(S_PAUSE_MENU, false);
                            }
                            // The same sound plays on both paths, after the new screen has been
                            // pushed.
                            SoundPlayer.play(0, -1, false);
                        }
                        break;
                    // Event 1005 only acts while the map view is on top: a demo ends to the main
                    // menu, and a match round ends with the round statistics over the map view.
                    case 1005: {
                            Panel p;
                            if ((p = gameCanvas.pop(true)) != null && p.index == S_PLAYING) {
                                if (match.demo) {
                                    match.release();
                                    releaseImages();
                                    setState(S_MAIN_MENU, true);
                                    SoundPlayer.play(0, -1, false);
                                } else {
                                    setState(S_ROUND_STATS, false);
                                    SoundPlayer.play(1, 1, false);
                                }
                            }
                        }
                        break;
                }
            }
            break;
            case S_ROUND_STATS:
                {
                    switch (event) {
                        case E_CMD:
                            {
                                restore(); 
                                // The round count decides what follows the stats: with maxTurns 3,
                                // turnCount 2 leads to the next round intro and 3 to the final
                                // statistics.
                                if (match.turnCount >= match.maxTurns)
                                    setState(S_GAME_STATS, false);
                                else
                                    setState(S_NEXT_ROUND, false);
                            }
                        break;
                    }
                }
                break;
            case S_GAME_STATS:
            {
                switch (event) {
                    case E_CMD:
                        {
                            // The match and the images loaded for it are released before the main
                            // menu is pushed; the next match or demo loads the images again.
                            match.release();
                            releaseImages();
                            setState(S_MAIN_MENU, true);
                            SoundPlayer.play(0, -1, false);
                        }
                    break;
                }
            }
            break;
            case S_PAUSE_MENU: {
                    switch (event) {
                        case E_CMD:
                            SoundPlayer.stop();
                            match.resume();
                            restore();
                            // The match is resumed and the menu popped before this check. It reads
                            // as (networkGame and not connected) or (not networkGame and state 5),
                            // because && binds tighter than ||; either case asks for
                            // S_SBDISCONNECTED instead of the remote pause screen.
                            if (match.networkGame && !match.connected || !match.networkGame && match.state == 5) {
                                setState(S_SBDISCONNECTED, false);
                                break;
                            }
                            if (match.isRemotePaused())
                                setState(S_REMOTEPAUSE, false);
                            break;
                        case E_SELECT:
                            {
                                switch (((Integer)data).intValue()) {
                                    // Index 0 repeats the steps of the E_CMD branch above.
                                    case 0: 
                                        SoundPlayer.stop();
                                        match.resume();
                                        restore();
                                        if (match.networkGame && !match.connected || !match.networkGame && match.state == 5) {
                                            setState(S_SBDISCONNECTED, false);
                                            break;
                                        }
                                        if (match.isRemotePaused())
                                            setState(S_REMOTEPAUSE, false);
                                        break;
                                    case 1: 
                                        setState(S_OPTIONS, false);
                                        break;
                                    case 2: 
                                        setState(S_HELP, false);
                                        break;
                                    case 3: 
                                        setState(S_QUIT_GAME_Q, false);
                                        break;
                                }
                            }
                            break;
                    }
                    // This break ends the outer switch, so the pause menu does not run into the
                    // quit question handler.
                    break;
                }
            case S_QUIT_GAME_Q: {
                    switch (event) {
                        case E_CMD:
                            restore();
                            break;
                        case E_SELECT:
                            {
                                switch (((Integer)data).intValue()) {
                                    case 0:
                                        restore();
                                        break;
                                    case 1:
                                        // Stops the game and pops twice, the question and the
                                        // pause menu or round intro beneath it, so the final
                                        // statistics open over the map view.
                                        match.stopGame();
                                        restore();
                                        restore();
                                        setState(S_GAME_STATS, false);
                                    break;
                                }
                            }
                        break;
                    }
                }
                break;
            case S_OPTIONS: {
                    switch (event) {
                        case E_CMD: {
                                restore();
                            }
                            break;

                        case E_SELECT:
                        case E_UPDATE_PLUS:
                        case E_UPDATE_MINUS: {
                                // Only row 0 exists, and E_SELECT, E_UPDATE_PLUS and
                                // E_UPDATE_MINUS all advance the mode the same way, 0 to 1 to 2
                                // and back to 0.
                                switch (((Integer)data).intValue()) {
                                    case 0:
                                    {
                                        options.soundMode++;
                                        if (options.soundMode >= 3) options.soundMode = 0;
                                        SoundPlayer.setEnabled(options.soundMode == 1);
                                        SoundPlayer.play(0, -1, false);
                                        String srv;
                                        switch (options.soundMode) {
                                        case 1:
                                            srv = LocalizedStrings.getString(98);
                                            break;
                                        case 2:
                                            srv = LocalizedStrings.getString(99);
                                            break;
                                        default:
                                            srv = LocalizedStrings.getString(100);
                                            break;
                                        }
                                        ((MenuScreen)sender).setItem(0, srv);
                                    }
                                }
                                // The record is saved after any of these three events, whichever
                                // row index arrives.
                                ImageLoader.saveData(optionsRecordName, options, 1);
                            }
                            break;
                    }
                }
                break;
            case S_LOCAL_GAME:
                    switch (event) {
                        case E_CMD: {
                                restore();
                                break;
                            }

                        case E_SELECT:
                            {
                            switch (((Integer)data).intValue()) {
                                // Rows 0 and 1 differ only in the value written to teams[0], 1 or
                                // 0, before the match starts with the current rounds and aiSkill.
                                case 0: 
                                    {
                                        options.started = 1;
                                        options.teams[0] = 1;
                                        setState(S_LOADING, false);
                                        gameCanvas.serviceRepaints(); loadImages();
                                        // When startMatch returns true, the map view is pushed and
                                        // the round intro goes on top of it; when it returns
                                        // false, the loading panel stays on top.
                                        if (match.startMatch(options.teams, options.rounds, options.aiSkill)) {
                                            setState(S_PLAYING, true);
                                            setState(S_NEXT_ROUND, false);
                                        }
                                    }
                                    break;
                                case 1: 
                                    {
                                        options.started = 1;
                                        options.teams[0] = 0;
                                        setState(S_LOADING, false);
                                        gameCanvas.serviceRepaints(); loadImages();
                                        if (match.startMatch(options.teams, options.rounds, options.aiSkill)) {
                                            setState(S_PLAYING, true);
                                            setState(S_NEXT_ROUND, false);
                                        }
                                    }
                                    break;
                                // Selecting the rounds row or the AI skill row counts as an increment.
                                case 2: handleEvent(E_UPDATE_PLUS, sender, data); break;
                                case 3: handleEvent(E_UPDATE_PLUS, sender, data); break;
                                
                            }
                            }
                            break;

                        case E_UPDATE_PLUS:
                            {
                            int action = ((Integer)data).intValue();
                            // Rounds wrap within 1 to 10, so 10 plus one gives 1. Each change
                            // rewrites the row label and saves the record at once.
                            if (action == 2) {
                                if (++options.rounds > 10)
                                    options.rounds = 1;
                                ((MenuScreen)sender).setItem(2, LocalizedStrings.getString(33) + ": " + options.rounds);
                                ImageLoader.saveData(optionsRecordName, options, 1);
                            } else if (action == 3) {
                                // The AI skill wraps within 0 to 9, so one step past 9 gives 0.
                                if (++options.aiSkill > 9)
                                    options.aiSkill = 0;
                                ((MenuScreen)sender).setItem(3, LocalizedStrings.getString(34) + ": " + options.aiSkill);
                                ImageLoader.saveData(optionsRecordName, options, 1);
                            }
                            }
                            break;

                        case E_UPDATE_MINUS:
                            {
                            int action = ((Integer)data).intValue();
                            if (action == 2) {
                                // Decrements wrap the other way: rounds 1 minus one gives 10, and
                                // aiSkill 0 minus one gives 9.
                                if (--options.rounds < 1)
                                    options.rounds = 10;
                                ((MenuScreen)sender).setItem(2, LocalizedStrings.getString(33) + ": " + options.rounds);
                                ImageLoader.saveData(optionsRecordName, options, 1);
                            } else if (action == 3) {
                                if (--options.aiSkill < 0)
                                    options.aiSkill = 9;
                                ((MenuScreen)sender).setItem(3, LocalizedStrings.getString(34) + ": " + options.aiSkill);
                                ImageLoader.saveData(optionsRecordName, options, 1);
                            }
                            }
                            break;
                    }
                break;
            case S_SPLASH1: {
                    switch (event) {
                        case E_DUMMY:
                            // The first splash is popped before the second is pushed, so S_SPLASH2
                            // sits directly over the language menu.
                            restore();
                            setState(S_SPLASH2, true);
                            SoundPlayer.play(0, -1, false);
                        break;
                    }
                }
                break;
            case S_LANG_SEL: {
                    switch (event) {
                        case E_SELECT:
                            // Selecting does not itself set the language; the index comes from the
                            // latest E_ITEM event.
                            setState(S_SPLASH1, true);
                        break;
                        case E_ITEM:
                            {
                                LocalizedStrings.languageIndex = ((Integer)data).intValue();
                            }
                            break;
                    }
                }
                break;
        }
        } catch (Exception e) {}
    }
    /**
     * Vibrates only in sound mode 2, so mode 1 plays sound without vibration and mode 0 does
     * neither.
     */
    public final void vibrate(int ms) {
        if (options.soundMode == 2)
            display.vibrate(ms);
    }
    /**
     * Advances the sound mode with the same 0, 1, 2 cycle as the options menu and saves it, but
     * updates no menu label.
     */
    public final void toggleSound() {
        if (++options.soundMode >= 3)
            options.soundMode = 0;
        SoundPlayer.setEnabled(options.soundMode == 1);
        ImageLoader.saveData(optionsRecordName, options, 1);
    }
    
    /**
     * Creates palette swapped worm images, one for each player palette.
     */
    public final boolean loadWormImages() {
        // The palette resource is read into a fixed 24-byte buffer, 8 RGB entries of 3 bytes each.
        byte[] headerbuf = new byte[24];
        try {
            InputStream is = getClass().getResourceAsStream("/mole.plt");
            int length = 0;
            // With fullCanvas the resource is read one byte at a time until the end of the stream,
            // so it must be at most 24 bytes or the write past the buffer throws and the method
            // returns false. The other path stops once 24 bytes are read or the stream ends.
            if (Resources.fullCanvas) {
                int bb;
                while ((bb = is.read()) != -1) {
                    headerbuf[length++] = (byte)bb;
                }
            } else {
                int actualLength;
                while (length < headerbuf.length && (actualLength = is.read(headerbuf, length, headerbuf.length - length)) != -1) {
                    length += actualLength;
                }
            }
            is.close();
            // length is set to 24 whatever arrived, so a short resource leaves its missing entries
            // as zero; & 0xff turns each signed byte into 0 to 255.
            int[] palbuf = new int[length = headerbuf.length];
            for (int i = 0; i < palbuf.length; i++) palbuf[i] = headerbuf[i] & 0xff;
            byte[] resultImageData = new byte[palbuf.length];
            // One sheet per entry of Resources.palette; the same output buffer is refilled for
            // each palette before loadPalettized is called.
            wormSprites = new SpriteSheet[Resources.palette.length];
            for (int i = 0; i < wormSprites.length; i++) {
                for (int j = 0; j < 8; j++) {
                    // palette entries containing 254 are copied unchanged
                    if (palbuf[j * 3] == 254 || palbuf[j * 3 + 1] == 254 || palbuf[j * 3 + 2] == 254) {
                        resultImageData[j * 3] = (byte)(palbuf[j * 3] & 0xff);
                        resultImageData[j * 3 + 1] = (byte)(palbuf[j * 3 + 1] & 0xff);
                        resultImageData[j * 3 + 2] = (byte)(palbuf[j * 3 + 2] & 0xff);
                        continue;
                    }
                    // Each channel is scaled by the palette channel over 256: source 200 with
                    // palette value 128 gives 200*128/256 = 100.
                    int rVal = (palbuf[j * 3] * (Resources.palette[i][0]))/256;
                    int gVal = (palbuf[j * 3 + 1] * (Resources.palette[i][1]))/256;
                    int bVal = (palbuf[j * 3 + 2] * (Resources.palette[i][2]))/256;
                    resultImageData[j * 3] = (byte)(rVal & 0xff);
                    resultImageData[j * 3 + 1] = (byte)(gVal & 0xff);
                    resultImageData[j * 3 + 2] = (byte)(bVal & 0xff);
                }

                // A null sheet throws and the method returns false, leaving the later entries of
                // wormSprites null.
                if ((wormSprites[i] = SpriteSheet.loadPalettized("mole", 2, 2, 0, resultImageData)) == null)
                    throw new Exception("Can't load paletized worm image matrix");

            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    /**
     * Allocates fresh arrays of five sprite sheets and five icons for a match or demo; the first
     * failed load stops loading and returns false, leaving the remaining entries null.
     */
    public final boolean loadImages() {
        try {
            spriteSheets = new SpriteSheet[5];
            icons = new Image[spriteSheets.length];
            if ((spriteSheets[0] = SpriteSheet.load("mine", 2, 1)) == null)
                throw new Exception("Can't load mines image matrix");
            if ((spriteSheets[1] = SpriteSheet.load("weapons", 6, 2)) == null)
                throw new Exception("Can't load weapons image matrix");
            if ((spriteSheets[2] = SpriteSheet.load("disconn", 2, 1)) == null)
                throw new Exception("Can't load disconnection image matrix");
            if ((spriteSheets[3] = SpriteSheet.load("objs", 5, 1)) == null)
                throw new Exception("Can't load objs image matrix");
            if ((spriteSheets[4] = SpriteSheet.load("wind", 3, 1)) == null)
                throw new Exception("Can't load wind image matrix");
            // Icon slots don't follow load order: eye goes to index 2 and the timeout image to
            // index 1, so code reading icons must use these indices.
            if ((icons[0] = ImageLoader.loadImage("zzz")) == null)
                throw new Exception("Can't load zzz image");
            if ((icons[2] = ImageLoader.loadImage("eye")) == null)
                throw new Exception("Can't load eye image");
            if ((icons[1] = ImageLoader.loadImage("to")) == null)
                throw new Exception("Can't load timeout image");
            if ((icons[3] = ImageLoader.loadImage("cur")) == null)
                throw new Exception("Can't load current worm mark image");
            if ((icons[4] = ImageLoader.loadImage("dead")) == null)
                throw new Exception("Can't load dead image");

        } catch (Exception e) {
            return false;
        }
        return true;
    }
    /**
     * Kinds 4, 5 and 6 share splash type 3. The image is reloaded only when the type changes, so
     * showSplash(5) after type 3 keeps the current image. Type 0, an unknown type or a failed load
     * leaves no image and stores type 0, so a later call for that type tries the load again.
     */
    public final void showSplash(int type) {
        switch (type) {
            case 4:
            case 5:
            case 6:
                type = 3;
                break;
        }
        if (type != splashType) {
            splashImage = null;
            switch (type) {
                case 0:
                    break;
                case 1:
                    splashImage = ImageLoader.loadImage("Logo_KC");
                    break;
                case 2:
                    splashImage = ImageLoader.loadImage("splash");
                    break;
                case 3:
                    splashImage = ImageLoader.loadImage("splash2");
                    break;
            };
            splashType = type;
            if (splashImage == null) splashType = 0;
        }
    }
    /**
     * Drops the references only; loadImages must run again before the images are needed.
     */
    public final void releaseImages() {
        spriteSheets = null; icons = null;
    }

    public final void onMessage(NetMessage msg) {
    }

    /**
     * Forwards the array as E_DUMMY data; on the splash screens E_DUMMY advances to the next
     * screen, and the data itself is not read there.
     */
    public final void sendEvent(Object[] data) {
        handleEvent(E_DUMMY, this, data);
    }
}
