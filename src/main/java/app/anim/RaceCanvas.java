/*
 * Runs a small racing game's whole front end on one MIDP canvas as a state machine: the int
 * `state` picks a menu (bit 0x100), a yes/no message screen (bit 0x1000) or a plain screen such as
 * the race, setup, tables or upgrades. `run` owns the game thread and, about every 40 ms, consumes
 * the command and key that the UI thread has buffered, advances animations, repaints and updates
 * the race. `setState` is the single place where a screen changes: it frees what the old state
 * loaded, loads what the new one needs behind a progress bar, and then attaches its soft-key
 * commands. Settings, the saved championship and the record tables go to and from record stores.
 * Text, palettes and packed images come from a resource archive, and the packed images are rebuilt
 * as PNG data in memory before being decoded.
 */
package app.anim;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import ng.games.MainMIDlet;
import app.graphics.BitmapFont;
import app.graphics.Interpolator;
import app.graphics2.TileSheet;
import app.sound.SoundClip;

public class RaceCanvas extends Canvas implements Runnable, CommandListener {

	/**
	 * Raw key codes that `keyPressed` compares against, so that these two keys fire the left or
	 * right soft command at once instead of being buffered as a game key.
	 */
	private static int leftSoftKey = -21;

	private static int rightSoftKey = -22;

	/**
	 * Positions of the entries in the championship menu. `setupChampionshipMenu` reassigns all
	 * five each time it builds the menu and sets absent entries to -1, so `handleChampionshipMenu`
	 * always compares against the current layout.
	 */
	public static int trainingItem = 0;

	public static int upgradesItem = 1;

	public static int raceItem = 2;

	public static int replayItem = 3;

	public static int rankingItem = 4;

	/**
	 * Counted up during class initialisation, so the SETTING_* constants get the consecutive
	 * indices 0 to 4. These must match the row order of the items in `setupSettingsMenu`.
	 */
	private static int settingCounter = 0;

	private static final int SETTING_CONTROLS = settingCounter++;

	private static final int SETTING_DIFFICULTY = settingCounter++;

	private static final int SETTING_MUSIC = settingCounter++;

	private static final int SETTING_SOUND = settingCounter++;

	private static final int SETTING_VIBRATION = settingCounter++;

	/**
	 * Current screen code. It is -1 before `init`, 65536 while `setState` is switching, 10 while a
	 * progress bar is shown, and 268435456 to make `run` leave its loop.
	 */
	private int state;

	private MainMIDlet midlet;

	/**
	 * The race model is taken from the RaceView singleton when the canvas is constructed; every
	 * screen reads and changes it.
	 */
	private RaceView race = RaceView.getInstance();

	/**
	 * Static handle set by the constructor and by `init`. `paint`, `getInstance` and
	 * `toGameAction` go through it.
	 */
	private static RaceCanvas instance = null;

	private String[] lines;

	private String helpTitle;

	private Interpolator interpolator;

	/**
	 * Divisor of both progress bars. `progress` counts the `requestRepaint` calls made since the
	 * last `startProgress`, and each loading state sets this to the number of steps it expects.
	 */
	private int progressMax = 10;

	private TileSheet arrows;

	public static BitmapFont headerFont;

	public static BitmapFont whiteFont;

	public static BitmapFont outlineFont;

	private String subtitle;

	public Image startLabel;

	public Image finishLabel;

	private Image messageImage;

	private long lastTick;

	private int selectedLevel;

	private int selectedOpponent;

	public Image topBarLeft;

	public Image waveImage;

	private Image topBarRight;

	private BitmapFont valueFont;

	private int raceMode;

	private boolean tableFromMenu;

	/**
	 * Persisted settings, stored as choice indices. For music, sound and vibration, 0 means on:
	 * `playTitle`, `playClip` and `vibrateDevice` act only when their value is 0.
	 */
	public static byte controlSetting = 1;

	public static byte difficultySetting = 1;

	public static byte soundSetting = 0;

	public static byte musicSetting = 0;

	public static byte vibrationSetting = 0;

	private int pageIndex;

	private int pageSize;

	private int pageCount;

	private String[] aboutLines;

	private String[] helpLines0;

	private String[] helpLines2;

	private String[] helpLines1;

	private int progress;

	private String[] nameEntryLines;

	private Command cmdOk;

	private Command cmdStart;

	private Command cmdYes;

	private Command cmdDone;

	private Command cmdNo;

	private Command cmdAccept;

	private Command cmdCancel;

	private Command cmdPause;

	private Command cmdSecondary;

	private Command cmdChange;

	private Command cmdSettingsDone;

	private Command cmdNext;

	private Command cmdBuy;

	private int category;

	private int betAmount;

	/**
	 * Set by `commandAction` on the UI thread and consumed by `processInput` on the game thread,
	 * so a command is acted on at most one frame later.
	 */
	private Command pendingCommand = null;

	/**
	 * Last non-soft key pressed. `run` hands it to `processKey`, which resets it to 0, so a later
	 * press within the same frame overwrites an earlier one.
	 */
	private int pendingKey = 0;

	/**
	 * `run` passes the first `keyCount` entries to `handleKey` on each pass and then resets the
	 * count to 0.
	 */
	private int[] keyBuffer = new int[10];

	private int keyCount = 0;

	private Image splashImage;

	private Image carImage;

	private TileSheet engineSheet;

	private TileSheet gearSheet;

	private int pickCount;

	private Image preloadImage;

	public static final String[] FONT_DATA_NAMES = { "sfd", "mfd", "lfd" };

	public static final String[] FONT_NAMES = { "font_small", "font_midle", "font_large" };

	public static final String[] PART_NAMES = { "transmission", "steering", "engine" };

	/**
	 * Offsets of the three upgrade star tiles from the top-left corner of the star group in
	 * `drawUpgrades`, indexed by star number.
	 */
	public static final int[] STAR_OFFSET_X = { 0, 15, 6 };

	public static final int[] STAR_OFFSET_Y = { 20, 16, 2 };

	public static int countA = 5;

	public static int countB = 10;

	public static int itemSpacing = 2;

	public static int countD = 0;

	public static final String[] SKY_NAMES = { "sky1", "sky2", "sky4", "sky1", "sky1", "sky3", "sky4", "sky2", "sky4" };

	public static final String[] COAST_NAMES = { "coast", "coast1", "coast2", "coast3", "coast4", "coast5", "coast6", "coast7",
			"coast8" };

	public static final int[] SKY_TYPES = { 0, 1, 2, 2, 0, 2, 1, 0, 2 };

	public static final String[] WATER_NAMES = { "water", "water", "water", "water", "water", "water", "water", "water",
			"water" };

	public static final String[] PLAYER_NAMES = { "p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8", "p9", "p10" };

	/**
	 * For a helm index 0..9, these tables give which of the four helm sheets holds it and which
	 * frame of that sheet to draw. For example, index 2 uses sheet 3, frame 1.
	 */
	public static final int[] SHEET_INDEX = { 0, 1, 3, 2, 1, 0, 3, 2, 1, 0 };

	public static final int[] SHEET_FRAME = { 0, 2, 1, 2, 0, 1, 2, 0, 1, 2 };

	public static final int[] SEMAPHORE_LIGHT_Y = { 45, 32, 19 };

	public static final int[] COL_X = { 5, 61, 118 };

	public static final int[] FLAG_FRAMES = { 0, 0, 1, 2, 3, 3, 3 };

	public static final int[] HANDS_FRAMES = { 0, 1, 1, 1, 1, 2, 3 };

	public static final int[] HANDS_X = { 38, 38, 37, 38, 42, 42, 42 };

	public static final int[] HANDS_Y = { 22, 24, 25, 26, 26, 26, 26 };

	public static final int[] FLAG_X = { 21, 27, 27, 29, 32, 28, 26 };

	public static final int[] FLAG_Y = { 0, 5, 10, 16, 22, 19, 29 };

	/**
	 * Record tables of 10 categories by 3 places. Category 0 holds championship totals and
	 * category n holds race level n-1. A lower value ranks higher, as `insertScore` and
	 * `hasHigherScore` show.
	 */
	public static String[][] scoreNames;

	public static int[][] scoreValues;

	private int selected;

	private int[] choices;

	private String[] items;

	private String[][] subItems;

	private int maxWidth;

	private String titleText;

	private String hintText;

	public static Hashtable resourceMap;

	public static String currentTrack;

	private int levelIndex;

	private static SoundClip titleClip;

	private static SoundClip boostClip;

	private static SoundClip clashClip;

	private static SoundClip barrelClip;

	private static SoundClip explosionClip;

	private static SoundClip currentClip = null;

	private static boolean titleStarted = false;

	/**
	 * Replacement palette of three RGB entries (9 bytes). It is shared by all calls to
	 * `loadTintedImage`, and each call overwrites bytes 3 to 8 before handing it to
	 * `readImageFrames`.
	 */
	static byte[] imageHeader = new byte[] { -1, -1, -1, -1, -1, -1, 0, 0, 0 };

	private static String[] stringTable;

	private static int unset = -1;

	public static final int[] RACER_NAME_KEYS = { 33, 34, 35, 36, 37, 38, 39, 40, 41 };

	public static final int[] LEVEL_NAME_KEYS = { 47, 48, 49, 50, 51, 52, 53, 54, 55 };

	public static final int[] SPEECH_KEYS = { 67, 68, 69, 70, 71, 72, 73, 74, 75 };

	public static final int[] LEVEL_KEYS_D = { 76, 77, 78, 79, 80, 81, 82, 83, 84 };

	public static final int[] LEVEL_KEYS_E = { 85, 86, 87, 88, 89 };

	public static final int[] CATEGORY_KEYS = { 129, 128, 127 };

	/**
	 * Lookup table for `crc32`, built the first time `readImageFrames` runs and kept for later
	 * images.
	 */
	static int[] crcTable;

	/**
	 * Scratch output buffer and write position shared by `readImageFrames`, `writeChunk` and
	 * `putInt` while one PNG is being assembled.
	 */
	static byte[] pngBuffer;

	static int pngPos;

	private CommandListener listener;

	private Command leftCommand;

	private Command rightCommand;

	private Command blankLeft = new Command(" ", Command.OK, 0);

	private Command blankRight = new Command(" ", Command.CANCEL, 1);

	private boolean menuShown = false;

	private BitmapFont font;

	private static String[] slotNames = new String[10];

	private static int slotIndex = 0;

	private boolean repaintPending = false;

	private BitmapFont plainFont;

	public static final int[] MESSAGE_KEYS = { 117, 66, 65, 0, 3, 1 };

	private boolean showLoading = true;

	private int tick;

	private int lastKeyHolder;

	private int cheatInput;

	public static boolean cheatA = false;

	public static boolean cheatB = false;

	public static String codeText;

	public static int codeCounter = 0;

	private int rowsPerPage;

	/**
	 * One index into `nameChars` for each of the seven name positions; `applyName` turns them into
	 * the player's name.
	 */
	private int[] nameIndices = new int[7];

	private int nameCursor = 0;

	private String nameChars;

	public TileSheet[] helmSheets;

	private short cellWidth;

	private short cellHeight;

	/**
	 * Helm slot 0..9 shown in the centre of the selection carousel. `applyName` stores it as the
	 * player's personage.
	 */
	private int scrollOffset;

	private int scrollTicks = 0;

	private int scrollStep = 0;

	private boolean scrolling = false;

	private int scrollDir;

	/**
	 * Percentage of `scrollStep` travelled at each animation tick of the helm carousel. It
	 * overshoots past 100 and settles back; once `tickScroll` has gone through all 14 entries, the
	 * centre slot moves by one.
	 */
	int[] scrollSteps = { 0, 7, 15, 27, 40, 55, 71, 83, 95, 106, 107, 100, 96, 99 };

	/**
	 * Soft-key commands are delivered on the key thread. The listener installed by `init` is this
	 * canvas, whose `commandAction` only stores the command for the game thread.
	 */
	private final void fireCommand(Command p_command) {
		if (p_command != null && listener != null)
			listener.commandAction(p_command, this);
	}

	public final void setCommandListener(CommandListener p_listener) {
		listener = p_listener;
	}

	/**
	 * Replaces the Canvas command mechanism without calling the superclass. The canvas keeps at
	 * most one left command (type OK) and one right command (any other type); a newer command of
	 * the same side replaces the older one, and only `paint` shows them.
	 */
	public final void addCommand(Command p_command) {

		int ct = p_command.getCommandType();
		if (ct == Command.OK) {
			leftCommand = p_command;
		} else {
			rightCommand = p_command;
		}
	}

	/**
	 * Matches by identity, so removing a command that is not currently attached does nothing.
	 */
	public final void removeCommand(Command p_command) {
		if (leftCommand != null && leftCommand == p_command) {
			leftCommand = null;
		} else {
			if (rightCommand != null && rightCommand == p_command) {
				rightCommand = null;
			}
		}
	}

	public final void clearCommands() {
		leftCommand = null;
		rightCommand = null;
	}

	public final synchronized void setRepaintFlag(boolean p_flag) {
		repaintPending = p_flag;
	}

	/**
	 * The screen is treated as a fixed 128x116 area; each frame starts from the background fill
	 * before the current state is drawn over it.
	 */
	public final void paint(Graphics p_graphics) {
		p_graphics.setColor(0x205080);
		p_graphics.fillRect(0, 0, 128, 116);
		if (instance != null) {
			instance.paintState(p_graphics);
		}

		// Soft-key labels sit at the bottom corners, with the right label right-aligned at x 127.
		// A separator at y 101 divides them from content, except on the progress screen (state
		// 10).
		if (menuShown) {

			if (leftCommand != null)
				font.drawText(leftCommand.getLabel(), 1, 116 - this.font.lineHeight - 1, true, p_graphics);
			if (rightCommand != null)
				font.drawText(rightCommand.getLabel(), 127 - font.getTextWidth(rightCommand.getLabel()), 116
						- this.font.lineHeight - 1, true, p_graphics);

			p_graphics.setColor(0xA3B7D3);
			if (state != 10) {
				p_graphics.drawLine(1, 101, 126, 101);
			}
		}
	}

	/**
	 * Maps a key code to a game code; without manual mapping the Canvas game action is returned.
	 */
	public static final int toGameAction(int key, boolean manuallyMapped) {
		// When manual mapping is on, the digit keys 1, 2, 3, 4, 6, 7, 8 and 9 map to codes 0..7;
		// other keys fall back to the arrow game actions. A key that matches neither, such as one
		// whose game action is FIRE, returns -1.
		int gameCode = -1;

		// Unmapped calls return the Canvas game-action constant itself, which is what every caller
		// in this class compares against UP, DOWN, LEFT, RIGHT and FIRE.
		if (!manuallyMapped) {
			return getInstance().getGameAction(key);
		}

		switch (key) {
		case '1':
			gameCode = 6;
			break;
		case '2':
			gameCode = 3;
			break;
		case '3':
			gameCode = 1;
			break;
		case '4':
			gameCode = 5;
			break;
		case '6':
			gameCode = 0;
			break;
		case '7':
			gameCode = 7;
			break;
		case '8':
			gameCode = 4;
			break;
		case '9':
			gameCode = 2;
			break;
		}
		if (gameCode == -1) {

			switch (getInstance().getGameAction(key)) {
			case UP:
				gameCode = 1;
				break;
			case LEFT:
				gameCode = 5;
				break;
			case RIGHT:
				gameCode = 0;
				break;
			case DOWN:
				gameCode = 2;
				break;
			}
		}
		return gameCode;
	}

	public final void showMenu() {
		menuShown = true;
	}

	public final void hideMenu() {
		menuShown = false;
	}

	/**
	 * Pauses the race whenever the canvas leaves the screen, so a resumed game does not run on
	 * unattended.
	 */
	protected final void hideNotify() {
		stopGame();
		super.hideNotify();
	}

	public final void setSoftKeyFont(BitmapFont p_font) {
		font = p_font;
	}

	/**
	 * Publishing the instance here lets `getInstance` work before the game thread starts `init`.
	 */
	public RaceCanvas(MainMIDlet p_midlet) {
		this.midlet = p_midlet;
		instance = this;
	}

	/**
	 * Labels come from the string table, so this must run after `loadStrings`. OK-type commands
	 * land on the left soft key and BACK-type on the right; that type also decides whether a menu
	 * selects or goes back.
	 */
	private void createCommands() {
		cmdOk = new Command(getText(14), Command.OK, 1);
		cmdStart = new Command(getText(46), Command.OK, 1);
		cmdYes = new Command(getText(31), Command.OK, 1);
		cmdDone = new Command(getText(64), Command.OK, 1);
		cmdNo = new Command(getText(32), Command.BACK, 1);
		cmdAccept = new Command(getText(18), Command.OK, 1);
		cmdCancel = new Command(getText(15), Command.BACK, 2);
		cmdPause = new Command(getText(16), Command.OK, 1);
		cmdSecondary = new Command(getText(17), Command.BACK, 2);
		cmdChange = new Command(getText(102), Command.OK, 1);
		cmdNext = new Command(getText(121), Command.OK, 1);
		cmdBuy = new Command(getText(131), Command.OK, 1);
		cmdSettingsDone = new Command(getText(64), Command.BACK, 1);
	}

	public static final RaceCanvas getInstance() {
		return instance;
	}

	/**
	 * Each pass handles the buffered command and timers, paints synchronously, and then applies
	 * the pending key press and buffered releases. It sleeps for the rest of a 40 ms frame. While
	 * the canvas is hidden it only polls every 50 ms.
	 */
	public final void run() {
		try {
			init();
			// The loop ends when `goBack` sets state 268435456 from the main menu; the MIDlet then
			// shows its end screen.
			while (getCommandState() != 268435456) {
				long passStart = System.currentTimeMillis();
				if (isShown()) {

					processInput();
					refresh();
					if (pendingKey != 0) {
						processKey(pendingKey);
					}
					for (int i = keyCount, k = 0; k < i; k++) {
						handleKey(keyBuffer[k]);
					}
					keyCount = 0;
					Thread.yield();
					long pass = System.currentTimeMillis() - passStart;
					if (pass < 40) {
						Thread.sleep(40 - pass);
					}
				} else {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			midlet.showEndAd();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private int getCommandState() {
		return state;
	}

	private void drawProgressBar(Graphics p_graphics) {
		int width = 118;
		p_graphics.setColor(0xffffff);
		p_graphics.drawRect(5, 101, width, 3);
		p_graphics.setColor(0xffffff);
		// Fill width scales with progress. For example, progress 3 of progressMax 9 gives 117*3/9
		// = 39 pixels.
		p_graphics.fillRect(5 + 1, 102, (width - 1) * progress / progressMax, 2);
	}

	/**
	 * Shows the preloader (state 16) for two seconds, then the splash with a progress bar (state
	 * 0), and loads everything while `requestRepaint` advances that bar. The order matters:
	 * strings must be loaded before the commands that use them, and the score arrays must exist
	 * before `loadScores` fills them. The method ends in the main menu.
	 */
	private void init() {

		instance = this;
		state = -1;

		System.out.println("1");
		MainMIDlet.display.setCurrent(this);

		System.out.println("1.1");
		setFullScreenMode(true);

		System.out.println("2");
		refresh();

		System.out.println("3");
		preloadImage = loadImage("preloader");

		System.out.println("4");
		setState(16);
		refresh();

		splashImage = loadImage("splash");
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		System.out.println("5");
		setState(0);
		preloadImage = null;

		progressMax = 9;
		refresh();
		loadSounds();
		loadUiResources();

		System.out.println("Ui resources loaded");
		logMemory();

		createCommands();

		try {
			AnimationSet.load("/levels.pak");
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("levels preloaded");
		requestRepaint();

		loadGameState();
		System.out.println("Game state loaded");
		logMemory();

		loadSettings();
		System.out.println("Settings loaded");
		logMemory();

		// Both tables are allocated here because `readScores` and `resetScores` only write into
		// existing arrays.
		scoreNames = new String[10][3];
		scoreValues = new int[10][3];
		loadScores();
		System.out.println("Scores loaded");

		requestRepaint();

		race.loadImages();
		requestRepaint();

		setCommandListener(this);
		setState(256);

		splashImage = null;
		addCommand(cmdOk);

		addCommand(cmdCancel);
		showMenu();

		// A wrapping interpolator that drives the text scrolling of the about, result and message
		// screens in `processInput`.
		interpolator = new Interpolator(0, 8, 0, 1);
		interpolator.setWrap(true);

		requestRepaint();

		logMemory();

		System.out.println("initializaton over");

	}

	/**
	 * The archive must be read before `loadStrings`, because the string table is one of its
	 * entries. Each help and info text is wrapped once and its string-table slot released, so
	 * `getText` returns null for those ids afterwards.
	 */
	private void loadUiResources() {
		topBarLeft = loadImage(SKY_NAMES[0]);
		topBarRight = loadImage(COAST_NAMES[0]);
		waveImage = loadImage("wave");

		arrows = new TileSheet(loadImage("arrows"), 4);
		requestRepaint();

		loadResourceArchive();

		loadFonts();
		System.out.println("fonts loaded");
		logMemory();

		loadStrings();
		System.gc();
		System.out.println("Runtime.getRuntime().freeMemory() = " + Runtime.getRuntime().freeMemory());

		startLabel = renderWaterLabel(getText(65));
		finishLabel = renderWaterLabel(getText(66));
		requestRepaint();

		System.out.println("1");
		helpLines0 = wrapText(getText(110), whiteFont, 118);
		releaseString(110);
		System.out.println("2");
		logMemory();
		helpLines2 = wrapText(getText(111), whiteFont, 118);
		releaseString(111);
		System.out.println("3");
		logMemory();
		helpLines1 = wrapText(getText(112), whiteFont, 118);
		releaseString(112);
		nameEntryLines = wrapText(getText(22), plainFont, 118);
		releaseString(22);
		aboutLines = wrapText(getText(103), plainFont, 118);
		releaseString(103);
		requestRepaint();
	}

	/**
	 * Renders a text in the outline font over a strip of water tiles.
	 */
	private Image renderWaterLabel(String p_text) {
		// Builds an image as wide as the text in the outline font. Water tiles are laid across it
		// from x 0 until its width is covered, anchored to the bottom edge, and the text is drawn
		// over them.
		Image water = loadImage(WATER_NAMES[0]);
		Image image = Image.createImage(outlineFont.getTextWidth(p_text), outlineFont.lineHeight);
		image.getGraphics().setColor(0x205080);
		for (int x = 0; x < image.getWidth() + water.getWidth(); x += water.getWidth()) {
			image.getGraphics().drawImage(water, x, image.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
		}
		outlineFont.drawText(p_text, 0, 0, true, image.getGraphics());
		return image;
	}

	static final void logMemory() {
		System.gc();
		System.out.println("Runtime.getRuntime().freeMemory() = " + Runtime.getRuntime().freeMemory());
	}

	private void loadFonts() {
		System.out.println("Game.loadFonts");
		whiteFont = BitmapFont.createFont((byte) 0, 0xffffff);
		System.out.println("=======");
		logMemory();

		outlineFont = BitmapFont.createFont((byte) 1, 0x205080, 0xFFFFFF);
		valueFont = outlineFont;
		headerFont = outlineFont;
		plainFont = whiteFont;

		setSoftKeyFont(outlineFont);
	}

	/**
	 * Archive layout is a short entry count, then for each entry a UTF name, a short byte length
	 * and the bytes. Entries are stored by name in `resourceMap` for the string table, palettes
	 * and object tables.
	 */
	private void loadResourceArchive() {
		resourceMap = new Hashtable();

		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/resources.arh"));

		try {
			int fileNum = stream.readShort();

			for (int i = 0; i < fileNum; i++) {
				String label = stream.readUTF();
				System.out.println("fileName = " + label);
				byte[] data = new byte[stream.readShort()];
				stream.readFully(data);
				resourceMap.put(label, data);
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The order of these items must match the cases 0..4 of `handleMainMenu`.
	 */
	private void setupMainMenu() {
		try {
			setItems(new String[] { getText(6), getText(7), getText(8), getText(9), getText(10) }, null);
			setTitleText(getText(4));
			setHintText(getText(5));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupHelpMenu() {
		try {
			setItems(new String[] { getText(104), getText(106), getText(105) }, null);
			setTitleText(getText(9));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each row gets a list of sub-choices that cycles with left/right. The saved setting bytes are
	 * used as the initial choice indices, which works only because `setItems` runs first and
	 * creates the `choices` array.
	 */
	private void setupSettingsMenu() {
		try {
			setItems(new String[] { getText(90), getText(93), getText(97), getText(100), getText(101) }, new String[][] {
					{ getText(92), getText(91) }, { getText(94), getText(95), getText(96) },
					{ getText(98), getText(99) }, { getText(98), getText(99) }, { getText(98), getText(99) } });

			setTitleText(getText(7));
			setChoice(SETTING_CONTROLS, controlSetting);
			setChoice(SETTING_DIFFICULTY, difficultySetting);
			setChoice(SETTING_MUSIC, musicSetting);
			setChoice(SETTING_SOUND, soundSetting);
			setChoice(SETTING_VIBRATION, vibrationSetting);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupPauseMenu() {
		try {
			setItems(new String[] { getText(61), getText(62), getText(63) }, null);
			setTitleText(getText(16));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * `serviceRepaints` blocks until `paint` has finished, so callers that load resources between
	 * calls still get each frame on screen.
	 */
	public final void refresh() {
		setRepaintFlag(false);
		repaint();
		serviceRepaints();

	}

	/**
	 * Synchronized with `setRepaintFlag`. While `setState` is switching (state 65536) nothing
	 * animates. On message, about and result screens the interpolator advances by the milliseconds
	 * elapsed since `lastTick`.
	 */
	private synchronized void processInput() {
		tick++;
		if (pendingCommand != null) {
			handleCommandInput(pendingCommand);
		}

		if (getCommandState() == 65536) {
			return;
		}
		if (((getCommandState() & 0x1000) != 0) || getCommandState() == 7 || getCommandState() == 13
				|| getCommandState() == 6) {
			interpolator.update();
			interpolator.addElapsed((int) (System.currentTimeMillis() - lastTick));
			lastTick = System.currentTimeMillis();
			interpolator.update();
		}
		switch (getCommandState()) {
		case 1:
			race.update();
			break;
		case 2:
			tickScroll();
			break;
		}
	}

	/**
	 * Paints the current state; states with bit 0x100 are menus, with bit 0x1000 message screens.
	 */
	public final void paintState(Graphics p_graphics) {
		// State -1 draws nothing beyond the background fill done in `paint`.
		if (getCommandState() == -1)
			return;

		if ((getCommandState() & 0x100) != 0) {
			drawTitleBar(getTitleText(), getHintText(), p_graphics);
			drawList(p_graphics);

		}
		if ((getCommandState() & 0x1000) != 0)
			drawMessage(p_graphics);

		switch (getCommandState()) {
		case 0:
			p_graphics.drawImage(splashImage, 128 / 2, 116 / 2, Graphics.HCENTER | Graphics.VCENTER);
			drawProgressBar(p_graphics);
			break;
		case 1:
			race.paint(p_graphics);
			break;
		case 2:
			drawHelmSelect(p_graphics);
			break;
		case 3:
			drawNameEntry(p_graphics);
			break;
		case 4:
			drawSetup(p_graphics, false);
			break;
		case 5:
			drawSetup(p_graphics, true);
			break;
		case 6:
			drawRaceResult(p_graphics);
			break;
		case 7:
			drawAbout(p_graphics);
			break;
		case 8:
			drawHelpPage(p_graphics);
			break;
		case 9:
			drawRecords(p_graphics);
			break;
		case 10:
			drawProgress(p_graphics);
			break;
		case 11:
			drawRoundTable(p_graphics);
			break;
		case 12:
			drawRankingTable(p_graphics);
			break;
		case 13:
			drawBetResult(p_graphics);
			break;
		case 14:
			drawChampionshipOver(p_graphics);
			break;
		case 15:
			drawUpgrades(p_graphics);
			break;
		case 16:
			p_graphics.setColor(0xffffff);
			p_graphics.fillRect(0, 0, 128, 116);
			p_graphics.drawImage(preloadImage, 128 / 2, 116 / 2, Graphics.HCENTER | Graphics.VCENTER);
			break;
		// Shown while `setState` is loading with state set to 65536: a title bar and one centred
		// line of text.
		case 65536:
			drawTitleBar(getText(117), null, p_graphics);
			String text = getText(141);
			outlineFont.drawText(text, (128 - outlineFont.getTextWidth(text)) / 2,
					(116 - outlineFont.lineHeight - 20) / 2, true, p_graphics);
			break;
		}

	}

	/**
	 * Draws a framed bar 76 pixels wide centred at y 63, with dark ticks every 3 pixels. The white
	 * fill grows as progress/progressMax, and the title bar is drawn only while `showLoading` is
	 * set.
	 */
	private void drawProgress(Graphics p_graphics) {
		if (showLoading)
			drawTitleBar(getText(117), null, p_graphics);

		p_graphics.setColor(0xffffff);

		int x0 = 26, y0 = 63, width = 128 - 2 * x0;

		p_graphics.setColor(0xffffff);
		p_graphics.drawRect(x0, y0, width, 10);
		p_graphics.setColor(0xA5B6D6);
		p_graphics.fillRect(x0 + 1, y0 + 1, width - 1, 10 - 1);
		p_graphics.setColor(0x000000);

		for (int i = x0 + 3; i < x0 + width - 3; i += 3) {
			p_graphics.drawLine(i, y0 + 1, i, y0 + 10 - 1);
		}
		p_graphics.setColor(0xffffff);
		p_graphics.fillRect(x0 + 1, y0 + 1, (width - 1) * progress / progressMax, 10 - 1);

	}

	/**
	 * Translates a helm index through SHEET_INDEX and SHEET_FRAME; the two clip values bound the
	 * tile horizontally so that the carousel tiles are cut at the panel edges.
	 */
	private void drawHelmClipped(Graphics p_graphics, int p_tilePos, int p_x, int p_y, int p_clipTopY, int p_clipBottomY) {
		helmSheets[SHEET_INDEX[p_tilePos]].drawTileClipped(p_graphics, SHEET_FRAME[p_tilePos], p_x, p_y, p_clipTopY,
				p_clipBottomY);
	}

	private void drawHelm(Graphics p_graphics, int p_frame, int p_x, int p_y) {
		helmSheets[SHEET_INDEX[p_frame]].drawTile(p_graphics, SHEET_FRAME[p_frame], p_x, p_y);
	}

	/**
	 * Draws the carousel as five slots, from the one left of centre to three right of it, spaced
	 * `scrollStep` apart and wrapped modulo 10. During an animation every tile moves by
	 * `scrollStep*scrollSteps[scrollTicks]/100` in `scrollDir`. For example, with a scrollStep of
	 * 36 at tick 5 the shift is 36*55/100 = 19 pixels.
	 */
	private void drawHelmSelect(Graphics g) {

		drawTitleBar(getText(19), null, g);

		int content_y = drawLinesAt(lines, 0, 22, plainFont, g);
		int panel_y = content_y + (101 - content_y - 26) / 2;
		int panel_x = 13;

		drawPanel(g, panel_x, panel_y, 102, 26);

		int tile_x = scrollOffset - 1;
		// The slot left of centre wraps around, so at scrollOffset 0 it is slot 9.
		if (tile_x < 0)
			tile_x = getMaxSlots() + tile_x;
		for (int step = 4; step < 46 - cellWidth; step += 4) {
			g.drawLine(panel_x + 51 - step - cellWidth / 2, panel_y + 10, panel_x + 51 - step - cellWidth / 2,
					panel_y + 16);
			g.drawLine(panel_x + 51 + step + cellWidth / 2, panel_y + 10, panel_x + 51 + step + cellWidth / 2,
					panel_y + 16);
		}
		// The clip keeps tiles inside the 92-pixel inner width of the panel, so the partly visible
		// outer slots are cut off.
		g.setClip(panel_x + 5, panel_y, 92, 26);
		g.setColor(0);
		int shift = scrollStep * scrollSteps[scrollTicks] / 100;
		int tile_x_screen = panel_x + 5 + cellWidth / 2 - scrollStep;

		for (int i = -1; i < 4; i++) {
			int tile_pos = i + tile_x;
			if (tile_pos < 0) {
				tile_pos = getMaxSlots() + tile_pos;
			}

			if (tile_pos >= getMaxSlots()) {
				tile_pos = tile_pos % getMaxSlots();
			}

			int draw_x = tile_x_screen - shift * scrollDir - cellWidth / 2;
			if (draw_x < panel_x + 102 - 5) {
				drawHelmClipped(g, tile_pos, draw_x, panel_y + 13 - cellHeight / 2, panel_x + 5, panel_x + 102 - 5);
			}
			tile_x_screen += scrollStep;
		}
		int arrow_pos = 2;
		g.drawLine(panel_x + 51 - 1, panel_y + (26 - cellHeight) / 2 - arrow_pos - 1, panel_x + 51 + 1, panel_y
				+ (26 - cellHeight) / 2 - arrow_pos - 1);
		g.drawLine(panel_x + 51, panel_y + (26 - cellHeight) / 2 - arrow_pos - 1, panel_x + 51, panel_y + (26 - cellHeight)
				/ 2 - arrow_pos);
		g.drawLine(panel_x + 51 - 1, panel_y + (26 + cellHeight) / 2 + arrow_pos + 1, panel_x + 51 + 1, panel_y
				+ (26 + cellHeight) / 2 + arrow_pos + 1);
		g.drawLine(panel_x + 51, panel_y + (26 + cellHeight) / 2 + arrow_pos + 1, panel_x + 51, panel_y + (26 + cellHeight)
				/ 2 + arrow_pos);

		drawArrow(g, 2, panel_x - 5 - arrow_pos, panel_y + 8);
		drawArrow(g, 3, panel_x + 102 + arrow_pos, panel_y + 8);
	}

	/**
	 * Draws an arrow tile: 0 up, 1 down, 2 left, 3 right.
	 */
	private void drawArrow(Graphics g, int dir, int x, int y) {
		// The direction is also the tile index in the arrow sheet. Up arrows are moved 4 pixels up
		// and left arrows 4 pixels left of the given point; down and right are drawn at it.
		switch (dir) {
		case 0:
			y -= 4;
			break;

		case 2:
			x -= 4;
			break;
		}

		arrows.drawTile(g, dir, x, y);
	}

	private int getMaxSlots() {
		return 10;
	}

	/**
	 * The left panel shows the engine tile and name of the current category. The right panel shows
	 * three stars for the level being picked, with its price below; the up and down arrows appear
	 * only while the pick can still rise to 3 or fall to the owned level.
	 */
	private void drawUpgrades(Graphics g) {

		drawTitleBar(getText(132), null, g);

		int padding = 3;
		int gap = 11;
		int panelH = Math.max(engineSheet.getTileHeight() + whiteFont.lineHeight + padding * 3, STAR_OFFSET_Y[0]
				+ gearSheet.getTileHeight() + whiteFont.lineHeight + padding * 2);
		int panelY = 20 + (81 - plainFont.lineHeight - panelH) / 2;
		int panelW = engineSheet.getTileWidth() + 16;
		int panelX1 = gap;
		int panelX2 = gap + panelW + (128 - gap - 2 * panelW) / 2;

		drawArrow(g, 2, 4, panelY + panelH / 2 - 9 - padding);
		drawArrow(g, 3, 3, panelY + panelH / 2 + padding);

		drawPanel(g, panelX1, panelY, panelW, panelH);

		engineSheet.drawTile(g, category, panelX1 + 8, panelY + padding);

		String engine = getText(CATEGORY_KEYS[category]);

		int title_w = whiteFont.getTextWidth(engine);

		whiteFont.drawText(engine, panelX1 + (panelW - title_w) / 2, panelY + panelH - this.whiteFont.lineHeight
				- padding, true, g);

		if (pickCount < 3)
			drawArrow(g, 0, panelX2 + (panelW - 9) / 2, panelY - 5 - padding);
		if (pickCount > race.getUpgrade(category))
			drawArrow(g, 1, panelX2 + (panelW - 9) / 2, panelY + panelH + padding);

		drawPanel(g, panelX2, panelY, panelW, panelH);

		// The label shows text 133 when the pick equals the owned level, otherwise the price for
		// that level. It is blanked at level 0.
		String pickText = race.getUpgrade(category) == pickCount ? getText(133) : race.getUpgradePrice(category, pickCount)
				+ "$";
		if (pickCount == 0)
			pickText = " ";

		whiteFont.drawText(pickText, panelX2 + (panelW - whiteFont.getTextWidth(pickText)) / 2, panelY + panelH
				- this.whiteFont.lineHeight, true, g);

		for (int i = 0, X = panelX2 + (panelW - 32) / 2, Y = panelY + 2; i < 3; i++) {
			int star_frame;
			if (i + 1 > pickCount) {
				star_frame = 4;
			} else {
				// Lit stars cycle through frames 0..2 every 200 ms, the middle star in reverse
				// order, and unlit stars use frame 4.
				star_frame = (int) ((System.currentTimeMillis() / 200) % 3);
				if (i == 1)
					star_frame = 3 - star_frame;
			}
			gearSheet.drawTile(g, star_frame, X + STAR_OFFSET_X[i], Y + STAR_OFFSET_Y[i]);
		}

		String gold = getFormattedText(134, new String[] { race.getCredits() + "" });

		plainFont.drawText(gold, (128 - plainFont.getTextWidth(gold)) / 2, 101 - this.plainFont.lineHeight, true, g);

	}

	private void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xA5B6D6);
		g.fillRoundRect(x, y, w, h, 10, 10);
		g.setColor(0xFFffff);
		g.drawRoundRect(x, y, w, h, 10, 10);
	}

	private void drawChampionshipOver(Graphics g) {
		drawHeader(g, getText(145), null);
	}

	private void drawBetResult(Graphics g) {
		drawTitleBar(getText(56), null, g);

		int top = 25;

		// When the wrapped text is taller than the 77-pixel list area, it scrolls under the
		// interpolator instead of being drawn in place.
		if (lines.length * this.plainFont.lineHeight > getListHeight())
			drawScrollingLines(lines, top, interpolator.getValue(), plainFont, g);
		else
			drawLinesAt(lines, 0, top, plainFont, g);
	}

	private void drawRecords(Graphics g) {
		drawTitleBar(getText(8), null, g);

		drawPage(g, 0);
	}

	private void drawPage(Graphics g, int align) {

		if (pageSize < lines.length)
			drawScrollBar(g);

		// `drawLines` takes a pixel offset, so the page index is turned into pixels as
		// pageIndex*pageSize lines times the line height.
		drawLines(lines, whiteFont.lineHeight * pageIndex * pageSize, 22, align, whiteFont, g);
	}

	private void drawHelpPage(Graphics g) {
		drawTitleBar(helpTitle, null, g);

		drawPage(g, 1);
	}

	/**
	 * The thumb height is h/pageCount and its top moves in proportion to pageIndex. For example,
	 * with 3 pages the thumb is 24 pixels high and page 1 places it at yp + 48*1/2 - 1. The early
	 * return also keeps pageCount-1 from being zero in the division.
	 */
	private void drawScrollBar(Graphics g) {
		if (pageCount <= 1)
			return;

		g.setColor(0xA3B7D3);

		int h = 72, w = 3;
		int xp = 128 - 5, yp = 22 + 3;

		g.fillRect(xp, yp, w, h);

		g.setColor(0);
		g.drawLine(xp, yp - 1, xp + w - 1, yp - 1);
		g.drawLine(xp, yp + h, xp + w - 1, yp + h);
		g.drawLine(xp + 1, yp - 1, xp + 1, yp - 2);
		g.drawLine(xp + 1, yp + h, xp + 1, yp + h + 1);
		int ansh = h / pageCount;
		g.setColor(0x184184);
		int ansy = yp + (h - ansh) * pageIndex / (pageCount - 1) - 1;
		g.fillRect(xp, ansy + 1, w - 1, ansh - 1);
		g.setColor(0x4279BD);
		g.drawRect(xp, ansy + 1, w - 1, ansh - 1);
		for (int i = ansy + 1 + 2; i < ansy + ansh - 1; i += 3) {
			g.drawLine(xp, i, xp + w - 1, i);
		}
	}

	private void drawAbout(Graphics g) {
		drawHeader(g, getText(10), null);
	}

	private void drawRaceResult(Graphics g) {

		drawTitleBar(getText(56), null, g);

		int top = 25;

		if (lines.length * this.plainFont.lineHeight > getListHeight())
			drawScrollingLines(lines, top, interpolator.getValue(), plainFont, g);
		else
			drawLinesAt(lines, 0, top, plainFont, g);
	}

	public final void keyReleased(int p_Key) {

		handleKey(p_Key);
	}

	/**
	 * Key releases matter only during the race (state 1), where they are queued into the race
	 * model.
	 */
	public final void handleKey(int p_key) {

		if (getCommandState() == 1)
			race.queueRelease(p_key);

	}

	public final void processKey(int p_key) {

		// Digits build a running number kept below 10000. Typing 1, 9, 8, 0 reaches 1980 and
		// toggles `cheatA`; reaching 2005 toggles `cheatB`.
		if (p_key >= '0' && p_key <= '9') {
			cheatInput = 10 * cheatInput + (p_key - '0');
			if (cheatInput > 10000)
				cheatInput %= 10000;
			if (cheatInput == 1980) {
				cheatA = !cheatA;
			}
			if (cheatInput == 2005) {
				cheatB = !cheatB;
			}

		}
		pendingKey = 0;

		// In menus, up/down move the highlight and left/right change the sub-choice. Left, right
		// and fire then call `refreshList`, so the effect of the highlighted item is applied at
		// once.
		if (((getCommandState() & 0x100) != 0)) {

			int code = toGameAction(p_key, false);

			switch (code) {
			case Canvas.UP:
				moveSelection(-1);
				break;
			case Canvas.LEFT:
				adjustChoice(-1);
				refreshList();
				break;
			case Canvas.RIGHT:
				adjustChoice(+1);
				refreshList();
				break;
			case Canvas.DOWN:
				moveSelection(+1);
				break;
			case Canvas.FIRE:
				refreshList();
				break;
			}
		}

		switch (getCommandState()) {
		case 1:
			race.queuePress(p_key);
			break;
		case 2:
			startScroll(p_key);
			break;
		case 3:
			adjustName(p_key);
			break;
		case 5:
			adjustSetup(p_key);
			break;
		case 8:
		case 9:
		case 11:
		case 12:
			adjustPage(p_key);
			break;
		case 15:
			adjustPick(p_key);
			break;
		case 4099:
			adjustBet(p_key);
			break;
		}
	}

	/**
	 * The pick count stays between the owned level and 3, and the category wraps through 0..2,
	 * resetting the pick to its owned level. Each key removes the buy command, which is added back
	 * only when the pick is above the owned level and affordable. For example, owned 1, pick 2 and
	 * a price within credits shows it.
	 */
	private void adjustPick(int p_key) {
		switch (toGameAction(p_key, false)) {
		case UP:
			if (pickCount < 3)
				pickCount++;
			removeCommand(cmdBuy);
			break;
		case LEFT:
			category--;
			if (category < 0)
				category = 2;
			pickCount = race.getUpgrade(category);
			removeCommand(cmdBuy);
			break;
		case RIGHT:
			category++;
			if (category > 2)
				category = 0;
			pickCount = race.getUpgrade(category);
			removeCommand(cmdBuy);
			break;
		case DOWN:
			if (pickCount > race.getUpgrade(category))
				pickCount--;
			removeCommand(cmdBuy);
			break;
		}
		if ((race.getUpgradePrice(category, pickCount) <= race.getCredits()) && race.getUpgrade(category) < pickCount) {
			addCommand(cmdBuy);
		}
	}

	/**
	 * The soft keys fire their command immediately; any other key is kept for the game thread.
	 */
	public final void keyPressed(int p_Key) {
		if (p_Key == leftSoftKey) {
			fireCommand(leftCommand);
		} else if (p_Key == rightSoftKey) {
			fireCommand(rightCommand);
		} else {
			pendingKey = p_Key;

		}
		lastKeyHolder = p_Key;
	}

	/**
	 * The bet moves in steps of 50 and wraps. With 120 credits, right goes 50, 100, then back to
	 * 50; left from 50 drops below 50 and jumps to the full 120.
	 */
	private void adjustBet(int p_key) {
		switch (toGameAction(p_key, false)) {
		case Canvas.LEFT:
			betAmount -= 50;
			if (betAmount < 50) {
				betAmount = this.race.getCredits();
			}
			break;

		case Canvas.RIGHT:
			betAmount += 50;
			if (betAmount > race.getCredits()) {
				betAmount = 50;
			}
			break;
		}
	}

	/**
	 * Clamps rather than wraps, so the page index stays within 0..pageCount-1.
	 */
	private void adjustPage(int p_key) {
		switch (toGameAction(p_key, false)) {
		case Canvas.UP:
			pageIndex--;
			if (pageIndex < 0)
				pageIndex = 0;
			break;
		case Canvas.DOWN:
			pageIndex++;
			if (pageIndex >= pageCount)
				pageIndex = pageCount - 1;
			break;
		}
	}

	/**
	 * Back from the main menu ends the game loop. Back from the pause menu returns to the race,
	 * where `setState` resumes it because the old state is 259.
	 */
	private void goBack() {
		switch (getCommandState()) {
		case 256:
			setState(268435456);
			break;
		case 257:
			setState(256);
			break;
		case 258:
			setState(257);
			break;
		case 259:
			setState(1);
			break;
		case 260:
		case 261:
			setState(256);
			break;
		}
	}

	/**
	 * Menus and messages route on the command type alone (OK selects or accepts, anything else
	 * goes back or declines); the other screens decide per state.
	 */
	public final void handleCommandInput(Command p_command) {
		pendingCommand = null;

		if ((getCommandState() & 0x100) != 0) {
			if (p_command.getCommandType() == Command.OK)
				selectNext();
			else
				goBack();
		} else if ((getCommandState() & 0x1000) != 0) {
			if (p_command.getCommandType() == Command.OK)
				acceptMessage();
			else
				declineMessage();
		} else {

			switch (getCommandState()) {
			case 1:
				setState(race.handleCommand(p_command));
				break;
			case 2:
				handleHelmCommand(p_command);
				break;
			case 3:
				handleNameCommand(p_command);
				break;
			case 4:
				handleOpponentCommand(p_command);
				break;
			case 5:
				handleSetupCommand(p_command);
				break;
			case 6:
				// In championship mode (mode 1), a time good enough for the level's record table
				// first asks about saving it (4098). Otherwise the round table follows, and in
				// other modes the championship menu.
				if (race.getMode() == 1 && hasHigherScore(race.getPlayerTime(), race.getRaceLevel() + 1)) {
					setState(4098);
				} else {
					if (race.getMode() == 1)
						setState(11);
					else
						setState(258);
				}
				break;
			case 7:
			case 9:
				setState(256);
				break;
			case 8:
				setState(261);
				break;
			case 11:
				// Back from the round table ends the championship (state 14) only when the table
				// was reached after a race and the final level is done.
				if (p_command.getCommandType() == Command.OK) {
					setState(12);
				} else {
					if (!tableFromMenu && race.getLevel() >= 9)
						setState(14);
					else
						setState(258);

				}
				break;
			case 12:
				if (p_command.getCommandType() == Command.OK) {
					if (race.getLevel() == 9 && !tableFromMenu)
						setState(14);
					else
						setState(258);
				} else {
					setState(11);
				}
				break;
			case 13:
				setState(258);
				break;
			case 14:
				// A championship total that would enter record category 0 leads to the prompt for
				// saving it (4100).
				if (hasHigherScore(race.getTimes()[0], 0)) {
					setState(4100);
				} else {
					setState(258);
				}

				break;
			case 15:
				System.out.println("command = " + p_command);
				if (p_command != null) {

					if (p_command.getCommandType() == Command.BACK) {
						setState(258);
					} else {
						setState(4101);
					}

				}
				break;
			}
		}

	}

	/**
	 * Only stores the command; `processInput` handles it on the game thread, so state changes
	 * never overlap with the loop.
	 */
	public final void commandAction(Command p_command, Displayable p_displayable) {
		pendingCommand = p_command;
	}

	private void declineMessage() {
		switch (getCommandState()) {

		case 4097:
			setState(257);
			break;
		case 4098:
			setState(11);
			break;
		case 4099:
			setState(4);
			break;
		case 4100:
			setState(258);
			break;
		case 4101:
			setState(15);
			break;
		}
	}

	private void acceptMessage() {
		switch (getCommandState()) {
		case 4097:
			setState(2);
			break;
		case 4098:
			// Accepting saves the race time into the record category for the race level (level +
			// 1).
			insertScore(race.getName(), race.getPlayerTime(), race.getRaceLevel() + 1);
			setState(11);
			break;
		case 4099:
			raceMode = 2;
			race.setBet(betAmount);
			setState(1);
			break;
		case 4100:
			insertScore(race.getName(), race.getTimes()[0], 0);
			setState(258);
			break;
		case 4101:
			// The price is read before the upgrade is applied, and credits are reduced by exactly
			// that amount.
			int rate = race.getUpgradePrice(category, pickCount);

			race.setUpgrade(category, pickCount);
			race.setCredits(race.getCredits() - rate);
			setState(15);
			break;

		}
	}

	/**
	 * Switches to a new state; states with bit 0x100 are menus, with bit 0x1000 message screens.
	 */
	public final void setState(int p_state) {
		// Returns early when the state is unchanged, so re-entering a state does not reload its
		// resources.
		int oldState = state;
		if (p_state == oldState) {
			return;
		}
		// The transitional state stops `processInput` and shows the loading screen while old
		// resources are freed and new ones loaded; the real state is assigned only at the end.
		state = 65536;
		clearCommands();

		switch (oldState) {
		case 2:
		case 4:
		case 5:
			clearHelmSheets();
			break;
		case 9:
			lines = null;
			break;
		case 11:
			releaseTable();
			break;
		case 15:
			// When leaving the upgrades screen for its purchase prompt, the sheets and the dark
			// font are kept for the return; any other exit frees them and restores the white font.
			if (p_state != 4101) {
				carImage = null;
				engineSheet = null;
				gearSheet = null;
				whiteFont = BitmapFont.createFont((byte) 0, 0xFFFFFF);
			}
			break;
		case 260:
			applySettings();
			break;
		case 4099:
			helmSheets = null;
			break;
		}

		if ((oldState & 0x1000) != 0) {
			messageImage = null;
		}

		if (oldState == 1) {
			showMenu();
		}

		// The title music runs in every state but the race and stops on entering it. The
		// preloader, splash and initial states are left alone.
		if (p_state != -1 && p_state != 0 && p_state != 16) {
			if (p_state != 1) {
				playTitle();
			} else {
				stopTitle();
			}
		}

		switch (p_state) {
		case 1:
			// `startProgress` switches the screen to the progress bar while the race loads. Coming
			// from the pause menu resumes the race; any other entry starts a new one with the
			// chosen opponent, level and mode.
			startProgress();
			progressMax = 8;
			if (oldState != 259) {
				race.start(selectedOpponent, selectedLevel, raceMode);
			} else {
				race.resume();
			}
			addCommand(cmdPause);
			addCommand(cmdCancel);
			showLoading = true;
			hideMenu();
			break;
		case 2:
			startProgress();
			progressMax = SHEET_INDEX.length;
			setupHelmSelect();
			break;
		case 3:
			setupNameEntry();
			break;
		case 4:
			setupOpponent();
			break;
		case 5:
			startProgress();
			progressMax = 9;
			initPick();
			break;
		case 6: {
			addCommand(cmdDone);

			StringBuffer str = new StringBuffer();
			// The first result line is the win text with a 300 bonus for a won stage race outside
			// training, a plain win text otherwise, or the loss text.
			if (race.isWon()) {
				if (race.getMode() != 0 && isStageRace()) {
					str.append(formatText(getText(57), new String[] { String.valueOf(300) }));
				} else {
					str.append(getText(148));
				}
			} else {
				str.append(getText(58));
			}
			System.out.println("str = " + str);

			String str2 = RaceView.formatTime(race.getPlayerTime(), getText(59));
			System.out.println("gameManager.getOpponentTime() = " + race.getOpponentTime());
			String str3 = RaceView.formatTime(race.getOpponentTime(), getText(60));

			str.append("\n");
			str.append(str2);
			str.append("\n");
			str.append(str3);

			lines = wrapText(str.toString(), plainFont, 118);

			// In championship mode a stage race closes the round: the round is rolled, the next
			// level initialised, the level marked done and 300 credits added on a win.
			if (race.getMode() == 1) {
				if (isStageRace()) {
					race.rollRound(race.getRaceLevel());
					race.initLevel(race.getLevel() + 1);
					race.setDone(true);
					if (race.isWon()) {
						race.addCredits(300);
					}
				}
				race.stepRace();
			}

			// The scroll range is the text height plus 81, so the text can travel from below the
			// visible area until it has left it.
			interpolator.setMax(lines.length * this.plainFont.lineHeight + 81);
			interpolator.setValue(0);

			break;
		}
		case 7:
			lines = aboutLines;
			addCommand(cmdSecondary);
			lastTick = System.currentTimeMillis();
			interpolator.setValue(0);
			interpolator.setMax(lines.length * this.plainFont.lineHeight + 81);
			break;
		case 8:
			addCommand(cmdSecondary);
			break;
		case 9:
			buildRecordsLines();
			break;
		case 11:
			startProgress();
			progressMax = 4;
			setupRoundTable();
			tableFromMenu = oldState == 258;
			addCommand(cmdNext);
			addCommand(cmdSecondary);
			break;
		case 12:
			setupRankingPages();
			addCommand(cmdNext);
			addCommand(cmdSecondary);
			break;
		case 13: {
			addCommand(cmdDone);
			StringBuffer str = new StringBuffer();

			String offset;
			// The offset is positive when the target time was met and negated otherwise. A met
			// target pays (payoutFactor-1)*bet; for example, factor 3 and bet 100 adds 200. A miss
			// subtracts the bet.
			if (race.getTargetTime() >= race.getPlayerTime()) {
				offset = RaceView.formatTime(race.getTargetTime() - race.getPlayerTime(), null);
			} else {
				int diff = race.getPlayerTime() - race.getTargetTime();
				offset = "-" + RaceView.formatTime(diff, null);
			}

			str.append(getFormattedText(142, new String[] { RaceView.formatTime(race.getTargetTime(), null),
					RaceView.formatTime(race.getPlayerTime(), null), offset }));

			if (race.getTargetTime() >= race.getPlayerTime()) {
				int amount = (race.getPayoutFactor() - 1) * race.getBet();

				str.append(getFormattedText(144, new String[] { String.valueOf(amount) }));
				race.addCredits(amount);
			} else {
				int amount = race.getBet();
				str.append(getFormattedText(143, new String[] { String.valueOf(amount) }));
				race.addCredits(-race.getBet());
			}

			lines = wrapText(str.toString(), plainFont, 118);

			interpolator.setMax(lines.length * this.plainFont.lineHeight + 81);
			interpolator.setValue(0);

			break;
		}
		case 14: {
			addCommand(cmdDone);

			// Finds the first place whose ranking entry is 0 and shows it as a 1-based position;
			// if none is found, place 1 is shown.
			int maxPos = 0;
			int[] ranking = race.getRanking();
			for (int i = 0; i < ranking.length; i++) {
				if (ranking[i] == 0) {
					maxPos = i;
					break;
				}
			}
			lines = wrapText(getFormattedText(146, new String[] { String.valueOf(maxPos + 1) }), plainFont, 118);
			break;
		}
		case 15:
			// Returning from the purchase prompt keeps the loaded sheets and the current category
			// and pick; only a fresh entry loads them and resets the pick to the owned level of
			// category 0.
			if (oldState != 4101) {
				startProgress();
				progressMax = 3;
				refresh();
				engineSheet = new TileSheet(loadImage("engines"), 3);
				requestRepaint();
				// The upgrade panels are drawn in black, so the shared white font is replaced
				// until the state is left.
				whiteFont = BitmapFont.createFont((byte) 0, 0x000000);
				requestRepaint();

				gearSheet = new TileSheet(loadImage("gears"), 5);
				category = 0;
				pickCount = race.getUpgrade(category);
			}
			addCommand(cmdSecondary);
			break;
		case 256:
			addCommand(cmdOk);
			addCommand(cmdCancel);
			break;
		case 257:
			addCommand(cmdOk);
			addCommand(cmdSecondary);
			break;
		case 258:
			helmSheets = null;
			// Leaving name entry for the championship menu commits the typed name and helm and
			// resets the race.
			if (oldState == 3) {
				applyName();
			}
			addCommand(cmdOk);
			addCommand(cmdSecondary);
			break;
		case 259:
			addCommand(cmdOk);
			addCommand(cmdSecondary);
			break;
		case 260:
			addCommand(cmdChange);
			addCommand(cmdSettingsDone);
			break;
		case 261:
			addCommand(cmdOk);
			addCommand(cmdSecondary);
			break;

		}

		// Menus and messages are built after the commands above, so `setupMessage` can add its
		// Yes/No pair to a cleared command set.
		if ((p_state & 0x100) != 0) {
			dispatchMenu(p_state);
		}
		if ((p_state & 0x1000) != 0) {
			setupMessage(p_state);
		}
		state = p_state;
	}

	/**
	 * True for any level before the final one whose race is the current championship level.
	 */
	private boolean isStageRace() {
		return race.getLevel() != 9 && race.getLevel() == race.getRaceLevel();
	}

	/**
	 * With the fixed list height of 77, a page holds (77-15)/30 = 2 pairs, so the five pairs need
	 * 5/2 = 2 pages plus one for the remainder, giving 3.
	 */
	private void setupRoundTable() {

		loadHelmSheets();
		rowsPerPage = (getListHeight() - 15) / 30;
		pageIndex = 0;

		pageCount = 5 / rowsPerPage;

		if (5 % rowsPerPage != 0)
			pageCount++;

	}

	/**
	 * Builds four three-frame sheets from one packed helm image, each recoloured with its own
	 * palette from the archive. Each sheet advances the progress bar, and the cell size of the
	 * first sheet is used for layout.
	 */
	private void loadHelmSheets() {
		helmSheets = new TileSheet[4];

		for (int i = 0; i < 4; i++) {
			helmSheets[i] = new TileSheet(loadImageFrom("helm", "h" + (i + 1)), 3);
			requestRepaint();
		}
		cellWidth = (short) helmSheets[0].getTileWidth();
		cellHeight = (short) helmSheets[0].getTileHeight();
	}

	private void releaseTable() {
		// nothing to release
	}

	/**
	 * Each pair gets a 30-pixel row in two 58-pixel columns around x 59, below a 15-pixel header
	 * row. The racer with the lower roll value goes in the left column.
	 */
	private void drawRoundTable(Graphics g) {

		drawTitleBar(getText(118), getText(LEVEL_NAME_KEYS[race.getRaceLevel()]), g);

		drawScrollBar(g);

		g.setColor(0xffff00);

		int[] rolls = race.getRolls();
		int[][] pairs = race.getPairs();

		int y = 20 + (81 - (30 * rowsPerPage + 15)) / 2;
		int midX = 59;

		g.drawRect(midX - 58, y, 58, 15);
		g.drawRect(midX, y, 58, 15);

		String s = getText(119);
		whiteFont.drawText(s, midX - 58 + (58 - whiteFont.getTextWidth(s)) / 2, y + (15 - this.whiteFont.lineHeight)
				/ 2, true, g);
		s = getText(120);
		whiteFont.drawText(s, midX + (58 - whiteFont.getTextWidth(s)) / 2, y + (15 - this.whiteFont.lineHeight) / 2, true,
				g);
		y += 15;

		int from = pageIndex * rowsPerPage;

		for (int i = from, k = from; i < Math.min(pairs.length, from + rowsPerPage); i++) {
			int first, second;
			if (rolls[pairs[k][0]] < rolls[pairs[k][1]]) {
				first = pairs[k][0];
				second = pairs[k][1];
			} else {
				first = pairs[k][1];
				second = pairs[k][0];
			}
			k++;
			g.drawRect(midX - 58, y, 58, 30);
			g.drawRect(midX, y, 58, 30);

			drawHelm(g, race.mapIndex(first), midX - 58 + 2, y + 2);
			drawHelm(g, race.mapIndex(second), midX + 2, y + 2);

			whiteFont.drawText(race.getLabel(first), midX - 58 + 4 + cellWidth, y + 2
					+ (cellHeight - this.whiteFont.lineHeight) / 2, true, g);
			whiteFont.drawText(race.getLabel(second), midX + 4 + cellWidth, y + 2
					+ (cellHeight - this.whiteFont.lineHeight) / 2, true, g);

			String txt = RaceView.formatTime(rolls[first], "");
			whiteFont.drawText(txt, midX - 58 + (58 - whiteFont.getTextWidth(txt)) / 2, y + 4 + cellHeight, true, g);

			txt = RaceView.formatTime(rolls[second], "");
			whiteFont.drawText(txt, midX + (58 - whiteFont.getTextWidth(txt)) / 2, y + 4 + cellHeight, true, g);

			y += 30;

		}
	}

	/**
	 * With 2 rows per page this gives 9/2 + 1 = 5 pages, enough for the ten ranked racers.
	 */
	private void setupRankingPages() {
		rowsPerPage = (getListHeight() - 15) / 30;
		pageIndex = 0;

		pageCount = 9 / rowsPerPage + 1;
	}

	/**
	 * Uses the helm sheets loaded on entering state 11, which stay in place when moving from the
	 * round table to this table.
	 */
	private void drawRankingTable(Graphics g) {

		drawTitleBar(getText(29), null, g);

		drawScrollBar(g);

		// The column widths 11, 50, 11, 11 and 33 add up to 116, and this centres the table at x
		// 3.
		int left_x = (128 - 116 - 2 - 3) / 2;

		g.setColor(0xffff00);

		int y = 20 + (81 - (30 * rowsPerPage + 15)) / 2;

		int x = left_x;

		whiteFont.drawTextCentered(getText(122), x, y, 11, 15, true, g);
		x += 11;
		whiteFont.drawTextCentered(getText(123), x, y, 50, 15, true, g);
		x += 50;
		whiteFont.drawTextCentered(getText(124), x, y, 11, 15, true, g);
		x += 11;
		whiteFont.drawTextCentered(getText(125), x, y, 11, 15, true, g);
		x += 11;
		whiteFont.drawTextCentered(getText(126), x, y, 33, 15, true, g);

		y += 15;

		int from = pageIndex * rowsPerPage;
		int[] wins = race.getWins();
		int[] scores = race.getTimes();
		int[] ranking = race.getRanking();

		for (int i = from, k = from; i < Math.min(10, from + rowsPerPage); i++) {

			int index = ranking[k];
			x = left_x;
			whiteFont.drawTextCentered(String.valueOf(k + 1), x, y, 11, 30, true, g);

			x += 11;

			drawHelm(g, race.mapIndex(index), x + 2, y + 2);
			String label = race.getLabel(index);
			whiteFont.drawText(label, x + 50 - whiteFont.getTextWidth(label) - 2, y + helmSheets[0].getTileHeight() + 4,
					true, g);

			g.drawRect(x, y, 50, 30);
			x += 50;

			whiteFont.drawTextCentered(String.valueOf(wins[index]), x, y, 11, 30, true, g);
			x += 11;

			// The fourth column shows the championship level minus the racer's wins.
			whiteFont.drawTextCentered(String.valueOf(race.getLevel() - wins[index]), x, y, 11, 30, true, g);
			x += 11;

			whiteFont.drawTextCentered(RaceView.formatTime(scores[index], null), x, y, 33, 30, true, g);

			y += 30;
			k++;
		}

	}

	/**
	 * Writes the state directly, bypassing `setState`, so `paint` shows the progress bar while the
	 * caller loads. The final assignment in `setState` replaces it.
	 */
	private void startProgress() {
		state = 10;
		progress = 0;
	}

	/**
	 * Builds 59 lines: block 0 is a header, a blank and three rows; each of the other nine blocks
	 * adds a blank, the level name, a blank and three rows. Dots pad each name to its time across
	 * 98 pixels, counted as (98 - name width - time width) / dot width.
	 */
	private void buildRecordsLines() {
		addCommand(cmdSecondary);

		lines = new String[getMaxSlots() * 6 - 1];

		int k = 0;

		StringBuffer label = new StringBuffer();
		int width = 77;
		int c_width = 98;
		int symbol_width = whiteFont.getTextWidth(".");
		for (int i = 0; i < 10; i++) {

			if (i != 0) {
				lines[k++] = "";
				lines[k++] = getText(LEVEL_NAME_KEYS[i - 1]) + getText(113);
			} else
				lines[k++] = getText(24);
			lines[k++] = "";
			for (int j = 0; j < 3; j++) {
				label.delete(0, label.length());
				String score = RaceView.formatTime(scoreValues[i][j], "");
				int counter = (c_width - (whiteFont.getTextWidth(scoreNames[i][j]) + whiteFont.getTextWidth(score)))
						/ symbol_width;
				label.append(scoreNames[i][j]);
				for (int c = 0; c < counter; c++)
					label.append(".");

				label.append(score);
				lines[k] = label.toString();
				k++;
			}
		}
		// A page holds as many lines as fit in 77 pixels, and the page count is rounded up.
		pageSize = width / whiteFont.lineHeight;

		pageCount = lines.length / pageSize;
		if (lines.length % pageSize != 0)
			pageCount++;

		pageIndex = 0;

	}

	/**
	 * Copies the menu choices back into the settings when the settings menu is left; choosing
	 * music 1 (off) also stops the title music.
	 */
	private void applySettings() {
		controlSetting = (byte) getChoice(SETTING_CONTROLS);
		difficultySetting = (byte) getChoice(SETTING_DIFFICULTY);
		soundSetting = (byte) getChoice(SETTING_SOUND);
		musicSetting = (byte) getChoice(SETTING_MUSIC);
		if (musicSetting == 1) {
			stopTitle();
		}
		vibrationSetting = (byte) getChoice(SETTING_VIBRATION);
	}

	/**
	 * Every message screen offers Yes and No. The text is wrapped to 118 pixels and set to scroll
	 * from the start. The bet prompt also resets the bet to 50 and loads the helm sheets that
	 * `drawHeader` draws for the opponent.
	 */
	private void setupMessage(int p_state) {
		addCommand(cmdYes);
		addCommand(cmdNo);

		String caption = null;

		messageImage = null;

		switch (p_state) {
		case 4097:
			subtitle = getText(24);
			caption = getText(30);
			break;
		case 4098:
			subtitle = getText(114);
			caption = getText(115) + " " + getText(LEVEL_NAME_KEYS[race.getRaceLevel()]) + ". " + getText(116);
			break;
		case 4099:

			betAmount = 50;
			levelIndex = race.mapIndex(selectedOpponent);
			loadHelmSheets();

			subtitle = getText(136);

			caption = getFormattedText(137, new String[] { race.getLabel(selectedOpponent), String.valueOf(race.getPayoutFactor()),
					getText(LEVEL_NAME_KEYS[race.getLevel()]), RaceView.formatTime(race.getTargetTime(), null),
					String.valueOf(AnimationSet.getLapLength(race.getLevel()) / 3) });
			break;
		case 4100:
			subtitle = getText(114);
			caption = getText(147);
			break;
		case 4101:
			subtitle = getText(132);
			caption = getFormattedText(135, new String[] { getText(CATEGORY_KEYS[category]),
					race.getUpgradePrice(category, pickCount) + "" });
			break;
		}

		lines = wrapText(caption, plainFont, 118);

		lastTick = System.currentTimeMillis();

		interpolator.setValue(0);
		interpolator.setMax(lines.length * this.plainFont.lineHeight + 81);
	}

	/**
	 * The bet screen adds a centred row of label, left arrow, amount and right arrow below the
	 * message. The 10+4 in the width accounts for the arrows and the gaps around them.
	 */
	private void drawMessage(Graphics g) {
		int localY = drawHeader(g, subtitle, messageImage);

		switch (getCommandState()) {
		case 4099: {
			String s = getText(138);
			String valueStr = String.valueOf(betAmount);
			int valueW = plainFont.getTextWidth(valueStr);
			int labelW = plainFont.getTextWidth(s);

			int halfTextX = (128 - (valueW + labelW + 10 + 4)) / 2;
			int Y = localY + (plainFont.lineHeight - 9) / 2;

			plainFont.drawText(s, halfTextX, Y, true, g);

			halfTextX += labelW;
			drawArrow(g, 2, halfTextX, Y + (plainFont.lineHeight - 9) / 2);
			halfTextX += 7;
			plainFont.drawText(valueStr, halfTextX, Y, true, g);
			drawArrow(g, 3, halfTextX + (valueW + 2), Y + (plainFont.lineHeight - 9) / 2);
			break;
		}
		}

	}

	/**
	 * Joins the seven selected characters and trims them, so unused positions at either end do not
	 * end up in the name.
	 */
	private void applyName() {
		StringBuffer str = new StringBuffer(7);
		for (int i = 0; i < nameIndices.length; i++) {
			str.append(nameChars.charAt(nameIndices[i]));
		}
		race.setName(str.toString().trim());
		race.setPersonage(scrollOffset);
		race.reset();
	}

	private void dispatchMenu(int p_state) {
		setHintText(null);

		switch (p_state) {
		case 256:
			setupMainMenu();
			break;
		case 257:
			setupContinueMenu();
			break;
		case 258:
			setupChampionshipMenu();
			break;
		case 259:
			setupPauseMenu();
			break;
		case 260:
			setupSettingsMenu();
			break;
		case 261:
			setupHelpMenu();
			break;
		}
		// The highlight always starts at the first item of a newly built menu.
		selected = 0;
	}

	/**
	 * Training defaults: mode 0, opponent 1 and level 0, which the setup screen then lets the
	 * player change.
	 */
	private void initPick() {
		loadHelmSheets();
		raceMode = 0;
		selectedOpponent = 1;
		selectedLevel = 0;
		addCommand(cmdStart);
		addCommand(cmdSecondary);
	}

	private void handleSetupCommand(Command p_command) {
		// If a carousel step is still animating when the command arrives, it is finished here by
		// moving the offset one slot with wrapping.
		if (scrolling) {
			scrollOffset += scrollDir;
			if (scrollOffset < 0) {
				scrollOffset = 9;
			}
			if (scrollOffset > 9) {
				scrollOffset = 0;
			}
			scrolling = false;
		}
		if (p_command.getCommandType() == Command.OK) {
			setState(1);
		} else {
			setState(258);
		}
	}

	/**
	 * Opponents wrap through 1..9. Levels wrap through 0 up to the reached level, one less once
	 * the level is 9 or more; for example, level 3 allows 0..3.
	 */
	private void adjustSetup(int p_key) {
		int maxLevel = race.getLevel();
		if (maxLevel >= 9) {
			maxLevel--;
		}
		switch (toGameAction(p_key, false)) {
		case Canvas.UP:
			selectedOpponent--;
			if (selectedOpponent < 1) {
				selectedOpponent = 9;
			}
			break;
		case Canvas.LEFT:
			selectedLevel--;
			if (selectedLevel < 0) {
				selectedLevel = maxLevel;
			}
			break;
		case Canvas.RIGHT:
			selectedLevel++;
			if (selectedLevel > maxLevel) {
				selectedLevel = 0;
			}
			break;
		case Canvas.DOWN:
			selectedOpponent++;
			if (selectedOpponent > 9) {
				selectedOpponent = 1;
			}
			break;
		}
	}

	/**
	 * Shows the opponent helm and name, the level name and the lap count. Arrows appear only in
	 * the editable training setup, and the level arrows only when more than one level is
	 * available.
	 */
	private void drawSetup(Graphics g, boolean p_editable) {
		drawTitleBar(getText(42), null, g);
		int y = 22;
		String s = getText(43);
		BitmapFont textFont = plainFont;
		textFont.drawText(s, (128 - textFont.getTextWidth(s)) / 2, y, true, g);
		y += textFont.lineHeight + 2;
		if (p_editable) {
			drawArrow(g, 0, 59, y);
			y += 7;
		}
		drawHelm(g, race.mapIndex(selectedOpponent), 64 - helmSheets[0].getTileWidth() / 2, y);
		y += helmSheets[0].getTileHeight() + 2;
		if (p_editable) {
			drawArrow(g, 1, 59, y);
			y += 7;
		}
		String name = race.getLabel(selectedOpponent);
		textFont.drawText(name, (128 - textFont.getTextWidth(name)) / 2, y, true, g);
		int levelY = 99 - 2 * textFont.lineHeight;
		String level = getText(LEVEL_NAME_KEYS[selectedLevel]);
		int levelW = textFont.getTextWidth(level);
		int levelX = (128 - levelW) / 2;
		textFont.drawText(level, levelX, levelY, true, g);
		if (p_editable && race.getLevel() > 0) {
			int arrowY = levelY + (textFont.lineHeight - 9) / 2;
			drawArrow(g, 2, levelX - 5 - 2, arrowY);
			drawArrow(g, 3, levelX + levelW + 2, arrowY);
		}
		int infoY = levelY + textFont.lineHeight;
		String info = getText(44) + " " + AnimationSet.getLapLength(selectedLevel) / 3 + " " + getText(45);
		textFont.drawText(info, (128 - textFont.getTextWidth(info)) / 2, infoY, true, g);
	}

	/**
	 * Championship races use mode 1, and the opponent comes from the race model for the selected
	 * level.
	 */
	private void setupOpponent() {
		addCommand(cmdStart);
		addCommand(cmdSecondary);
		raceMode = 1;
		selectedOpponent = race.nextOpponent(0, selectedLevel);
		loadHelmSheets();
	}

	private void handleOpponentCommand(Command p_command) {
		if (p_command.getCommandType() == Command.OK) {
			setState(1);
		} else {
			setState(258);
		}
	}

	/**
	 * Draws seven boxes, each as wide as the widest character in `nameChars` plus 4, spaced 5
	 * pixels apart and centred. The box under the cursor is filled and gets up/down arrows.
	 */
	private void drawNameEntry(Graphics g) {

		drawTitleBar(getText(21), null, g);
		int type_y = drawLinesAt(lines, 0, 22, plainFont, g);

		int maxCharWidth = plainFont.getMaxCharWidth(nameChars);
		int padding_y = 2;
		int padding_x = 2;
		int margin = 5;
		int panelHeight = plainFont.lineHeight + padding_y * 2;
		int panelWidth = maxCharWidth + padding_x * 2;
		int panelY = type_y + (116 - type_y - 15 - panelHeight) / 2;
		int totalUsedW = (panelWidth + margin) * nameIndices.length - margin;
		int startX = (128 - totalUsedW) / 2;
		g.setColor(0xA5B6D6);
		g.drawRoundRect(startX, panelY, totalUsedW, panelHeight, 10, 10);

		for (int i = 0, localX = startX; i < nameIndices.length; i++) {
			String localStr = String.valueOf(nameChars.charAt(nameIndices[i]));
			int char_w = plainFont.getTextWidth(localStr);
			if (i == nameCursor) {
				drawArrow(g, 0, localX + (panelWidth - 9) / 2 + 1, panelY - padding_y - 5 + 1);
				drawArrow(g, 1, localX + (panelWidth - 9) / 2 + 1, panelY + panelHeight + padding_y);
				g.setColor(0xA5B6D6);
				g.fillRoundRect(localX, panelY, panelWidth + 1, panelHeight + 1, 10, 10);
				g.setColor(0xffffff);
				g.drawRoundRect(localX, panelY, panelWidth, panelHeight, 10, 10);
			}
			plainFont.drawText(localStr, localX + (panelWidth - char_w) / 2 + 1, panelY + padding_y + 1, true, g);
			localX += panelWidth + margin;
		}

		int arrow_margin = padding_x;
		drawArrow(g, 2, startX - arrow_margin - 5, panelY + (panelHeight - 9) / 2);
		drawArrow(g, 3, startX + totalUsedW + arrow_margin, panelY + (panelHeight - 9) / 2);

	}

	private void setupNameEntry() {
		addCommand(cmdAccept);
		addCommand(cmdSecondary);
		lines = nameEntryLines;
		nameChars = getText(23);
	}

	/**
	 * Up and down cycle the character at the cursor through `nameChars` with wrapping; left and
	 * right move the cursor through the seven positions with wrapping.
	 */
	private void adjustName(int p_key) {
		switch (toGameAction(p_key, false)) {
		case Canvas.UP:
			nameIndices[nameCursor]--;
			if (nameIndices[nameCursor] < 0) {
				nameIndices[nameCursor] = nameChars.length() - 1;
			}
			break;
		case Canvas.LEFT:
			nameCursor--;
			if (nameCursor < 0) {
				nameCursor = 6;
			}
			break;
		case Canvas.RIGHT:
			nameCursor++;
			if (nameCursor >= 7) {
				nameCursor = 0;
			}
			break;
		case Canvas.DOWN:
			nameIndices[nameCursor]++;
			if (nameIndices[nameCursor] >= nameChars.length()) {
				nameIndices[nameCursor] = 0;
			}
			break;
		}
	}

	private void handleNameCommand(Command p_command) {
		if (p_command.getCommandType() == Command.OK) {
			setState(258);
		} else {
			setState(2);
		}
	}

	private void setupHelmSelect() {
		lines = wrapText(getText(20), plainFont, 118);
		loadHelmSheets();
		// Distance between neighbouring carousel slots, chosen so that three slots share the
		// 92-pixel inner width of the panel.
		scrollStep = (92 - cellWidth) / 2;
		scrollOffset = 0;
		addCommand(cmdAccept);
		addCommand(cmdSecondary);

	}

	private void clearHelmSheets() {
		helmSheets = null;
	}

	/**
	 * Keys are ignored while an animation is running, so every step finishes before the next one
	 * begins.
	 */
	private void startScroll(int p_key) {
		if (!scrolling) {
			switch (toGameAction(p_key, false)) {
			case Canvas.LEFT:
				scrolling = true;
				scrollDir = -1;
				break;
			case Canvas.RIGHT:
				scrolling = true;
				scrollDir = +1;
				break;
			}
		}
	}

	/**
	 * Called each frame in state 2. After the last entry of `scrollSteps` the animation stops and
	 * the centre slot moves one place, wrapping 0..9.
	 */
	private void tickScroll() {
		if (scrolling) {
			scrollTicks++;
			if (scrollTicks >= scrollSteps.length) {
				scrolling = false;
				scrollTicks = 0;
				scrollOffset += scrollDir;
				if (scrollOffset < 0) {
					scrollOffset = getMaxSlots() - 1;
				}
				if (scrollOffset > getMaxSlots() - 1) {
					scrollOffset = 0;
				}
			}
		}
	}

	private void handleHelmCommand(Command p_command) {
		if (p_command.getCommandType() == Command.OK) {
			setState(3);
		} else {
			if (race.isLoaded()) {
				setState(257);
			} else
				setState(256);
		}
	}

	/**
	 * Draws the title, an optional image and, on the bet prompt, the opponent helm, then the text.
	 * It returns the y below the text, or a fixed 79 when the text scrolls.
	 */
	private int drawHeader(Graphics g, String title, Image header) {
		drawTitleBar(title, null, g);
		int localY = 22;
		if (header != null) {
			g.drawImage(header, 64, localY, Graphics.HCENTER | Graphics.TOP);
			localY += header.getHeight() + 2;
		}
		if (state == 4099) {
			drawHelm(g, race.mapIndex(selectedOpponent), 64 - helmSheets[0].getTileWidth() / 2, localY);
			localY += helmSheets[0].getTileHeight() + 2;
		}
		if (lines.length * this.plainFont.lineHeight > getListHeight()) {
			drawScrollingLines(lines, localY, interpolator.getValue(), plainFont, g);
			return 79;
		}
		return drawLinesAt(lines, 0, localY, plainFont, g);
	}

	private int getListHeight() {
		return 77;
	}

	/**
	 * Two bar images form the top edge, and the title and optional subtitle are drawn over them. A
	 * separator line at y 20 marks where content begins.
	 */
	private void drawTitleBar(String title, String subtitle, Graphics g) {
		g.drawImage(topBarLeft, 0, -3, Graphics.LEFT | Graphics.TOP);
		g.drawImage(topBarRight, 128, topBarLeft.getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);

		g.setColor(0xA3B7D3);
		g.drawLine(1, 20, 126, 20);

		if (headerFont != null) {
			headerFont.drawText(title, 3, 0, true, g);
			if (subtitle != null)
				valueFont.drawText(subtitle, 3, 0 + headerFont.lineHeight - 2, true, g);
		}
	}

	private static int drawLinesAt(String[] p_lines, int p_top, int p_startY, BitmapFont p_font, Graphics g) {
		return drawLines(p_lines, p_top, p_startY, 0, p_font, g);

	}

	/**
	 * Draws the lines that fit below p_startY, starting at pixel offset p_top.
	 * 
	 * @param p_horizontalAlign
	 *            0 centered, 1 left aligned
	 * @return y below the last drawn line
	 */
	private static int drawLines(String[] p_lines, int p_top, int p_startY, int p_horizontalAlign, BitmapFont p_font,
			Graphics pGraphics) {
		int to = 0;
		int from = 0;
		int xOffset = 0;
		int y = p_startY;
		int lineHeight = p_font.lineHeight;
		int avail = (116 - y - 15) / p_font.lineHeight;
		if (avail < p_lines.length) {
			from = p_top / lineHeight;
			to = Math.min(p_lines.length, from + avail);
		} else {
			from = 0;
			to = p_lines.length;
			p_top = 0;
		}

		for (int i = from; i < to; i++) {
			if (p_horizontalAlign == 0) {
				xOffset = (128 - p_font.getTextWidth(p_lines[i])) / 2;
			} else if (p_horizontalAlign == 1) {
				// Alignment 1 indents by 5; any value other than 0 or 1 leaves the lines at x 0.
				xOffset = 5;
			}

			p_font.drawText(p_lines[i], xOffset, y - p_top % lineHeight, true, pGraphics);

			y += lineHeight;
		}

		return y;
	}

	/**
	 * Draws centered lines scrolled by p_offset, clipped to the area between p_top and y 99.
	 */
	private void drawScrollingLines(String[] p_lines, int p_top, int p_offset, BitmapFont p_font, Graphics g) {
		// A p_top of -1 selects the default top of 22. An offset of 0 puts the first line at the
		// bottom edge (y 99), and larger offsets move the text up. Lines crossing the top get a
		// positive clip and lines crossing the bottom a negative one, and the full clip is
		// restored at the end.
		int lineHeight = p_font.lineHeight;
		int top;
		if (p_top == -1) {
			top = 22;
		} else {
			top = p_top;
		}
		int height = 99 - top;
		int startY = top + height - p_offset;
		int from = -startY / lineHeight - 1;
		if (from < 0) {
			from = 0;
		}
		int to = from + (height + top - startY) / lineHeight - 1;
		if (to >= p_lines.length - 1) {
			to = p_lines.length - 1;
		}
		for (int i = from; i <= to; i++) {
			int lineY = startY + i * lineHeight;
			int clip = 0;
			if (lineY < top) {
				clip = top - lineY;
			} else if (lineY + lineHeight > top + height) {
				clip = top + height - lineY - lineHeight;
			}
			p_font.drawTextClipped(p_lines[i], (128 - p_font.getTextWidth(p_lines[i])) / 2, lineY, clip, true, g);
		}
		g.setClip(0, 0, 128, 116);
	}

	/**
	 * Writes settings, championship and records, then releases every sound clip.
	 */
	public final void saveAll() {
		saveSettings();
		saveGameState();
		saveScores();
		releaseSounds();
	}

	public final void handleMenuSelection(int p_index) {
		switch (getCommandState()) {
		case 256:
			handleMainMenu(p_index);
			break;
		case 257:
			handleContinueMenu(p_index);
			break;
		case 258:
			handleChampionshipMenu(p_index);
			break;
		case 259:
			handlePauseAction(p_index);
			break;
		case 260:
			// In the settings menu any selection change re-reads the music choice and starts or
			// stops the title music at once; the other settings are applied when the menu is left.
			musicSetting = (byte) getChoice(SETTING_MUSIC);
			if (musicSetting == 0) {
				playTitle();
			} else {
				stopTitle();
			}
			break;
		case 261:
			selectHelpPage(p_index);
			break;
		}
	}

	private void selectHelpPage(int p_index) {
		switch (p_index) {
		case 0:
			lines = helpLines0;
			helpTitle = getText(107);
			break;
		case 1:
			lines = helpLines1;
			helpTitle = getText(109);
			break;
		case 2:
			lines = helpLines2;
			helpTitle = getText(108);
			break;
		}

		// Help pages hold as many lines as fit in 77 pixels, and the page count is rounded up.
		pageSize = 77 / whiteFont.lineHeight;
		pageCount = lines.length / pageSize;
		if (lines.length % pageSize != 0)
			pageCount++;
		pageIndex = 0;
		setState(8);
	}

	private void handlePauseAction(int p_index) {
		switch (p_index) {
		case 0:
			setState(1);
			break;
		case 1:
			race.resetRace();
			setState(1);
			break;
		case 2:
			setState(258);
			break;
		}
	}

	private void handleChampionshipMenu(int p_index) {
		if (p_index == raceItem) {
			selectedLevel = race.getLevel();
			// A new race first offers a bet against a random opponent 1..9 when none is placed and
			// at least 50 credits are left; otherwise it goes straight to the opponent screen.
			if (!race.isBetPlaced() && race.getCredits() >= 50) {
				selectedOpponent = RaceView.nextRandom(9) + 1;
				setState(4099);
			} else
				setState(4);

		} else if (p_index == replayItem) {
			selectedLevel = race.getLevel() - 1;
			setState(4);
		} else if (p_index == trainingItem) {
			setState(5);
		} else if (p_index == rankingItem) {
			// The ranking shows the last completed level, one below the current one.
			race.setRaceLevel(race.getLevel() - 1);
			setState(11);
		} else if (p_index == upgradesItem) {
			setState(15);
		}
	}

	private void handleContinueMenu(int p_index) {
		switch (p_index) {
		case 0:
			setState(258);
			break;
		case 1:
			setState(4097);
			break;
		}
	}

	private void handleMainMenu(int p_index) {
		switch (p_index) {
		case 0:
			if (race.isLoaded()) {
				setupContinueMenu();
				setState(257);
			} else
				setState(2);
			break;
		case 1:
			setState(260);
			break;
		case 2:
			setState(9);
			break;
		case 3:
			setState(261);
			break;
		case 4:
			setState(7);
			break;
		}
	}

	private void setupContinueMenu() {
		try {
			setItems(new String[] { getText(13), getText(12) }, null);

			setTitleText(getText(6));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupChampionshipMenu() {
		try {
			Vector vector = new Vector(10);
			int k = 0;
			vector.addElement(getText(25));

			// Every index is cleared before the menu is rebuilt, and entries that are present get
			// consecutive numbers. For example, at level 0 with nothing done the menu has training
			// 0, upgrades 1 and race 2, while replay and ranking stay -1.
			rankingItem = replayItem = raceItem = upgradesItem = trainingItem = -1;

			trainingItem = k++;
			vector.addElement(getText(26));

			upgradesItem = k++;

			if (race.getLevel() != 9) {
				vector.addElement(getFormattedText(27, new String[] { getText(LEVEL_NAME_KEYS[race.getLevel()]) }));
				raceItem = k++;
			}
			if (race.isDone()) {
				vector.addElement(getFormattedText(28, new String[] { getText(LEVEL_NAME_KEYS[race.getLevel() - 1]) }));
				replayItem = k++;
			}

			if (race.getLevel() != 0) {
				vector.addElement(getText(29));
				rankingItem = k++;
			}
			String[] items;
			items = new String[vector.size()];
			for (int i = 0; i < vector.size(); i++) {
				items[i] = (String) vector.elementAt(i);
			}

			setItems(items, null);

			setTitleText(getText(24));

			int index = race.getLevel();

			// The hint shows the next level out of 9; after the final level another text replaces
			// it.
			if (index < 9) {
				setHintText(getFormattedText(140, new String[] { String.valueOf(index + 1), String.valueOf(9) }));
			} else
				setHintText(getText(145));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the five bytes in the order `saveSettings` writes them. With no record, the static
	 * defaults stay.
	 */
	private void loadSettings() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("arsettings", true);
			RecordEnumeration record = recordStore.enumerateRecords(null, null, true);

			if (record.hasNextElement()) {
				byte[] data = record.nextRecord();
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

				controlSetting = dis.readByte();
				difficultySetting = dis.readByte();
				musicSetting = dis.readByte();
				soundSetting = dis.readByte();
				vibrationSetting = dis.readByte();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any failure to read the records, as well as an empty store, leaves freshly reset tables.
	 */
	private void loadScores() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("arscores", true);
			RecordEnumeration record = recordStore.enumerateRecords(null, null, true);
			if (record.hasNextElement()) {
				byte[] data = record.nextRecord();
				readScores(new DataInputStream(new ByteArrayInputStream(data)));
			} else {
				resetScores();
			}
		} catch (Exception e) {
			resetScores();
			e.printStackTrace();
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads fields in exactly the order `saveGameState` writes them. When the stored flag is
	 * false, the rest of the record is ignored.
	 */
	private void loadGameState() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("argamestate", true);
			RecordEnumeration record = recordStore.enumerateRecords(null, null, true);
			if (record.hasNextElement()) {
				byte[] data = record.nextRecord();
				DataInputStream dip = new DataInputStream(new ByteArrayInputStream(data));
				race.setLoaded(dip.readBoolean());
				if (race.isLoaded()) {
					race.setLevel(dip.readInt());
					race.setDone(dip.readBoolean());
					race.setName(dip.readUTF());
					race.setPersonage(dip.readInt());

					int[] order = new int[10];
					readInts(order, dip);
					race.setOrder(order);

					int[] wins = new int[10];
					readInts(wins, dip);
					race.setWins(wins);

					int[] rolls = new int[10];
					readInts(rolls, dip);
					race.setRolls(rolls);

					int[] scores = new int[10];
					readInts(scores, dip);
					race.setTimes(scores);

					int[][] pairs = new int[5][2];
					for (int i = 0; i < pairs.length; i++) {
						for (int k = 0; k < pairs[i].length; k++) {
							pairs[i][k] = dip.readInt();
						}
					}
					race.setPairs(pairs);
					// The ranking is rebuilt from the loaded wins and times rather than stored.
					race.sortRanking();
					race.setBetPlaced(dip.readBoolean());
					race.setPayoutFactor(dip.readInt());
					race.setTargetTime(dip.readInt());
					race.setCredits(dip.readInt());
					int[] upgrades = new int[3];
					readInts(upgrades, dip);
					race.setUpgrades(upgrades);
					race.opponentUpgrades = new int[9][3];
					for (int i = 0; i < 9; i++) {
						readInts(race.opponentUpgrades[i], dip);
					}
				}
			} else {
				race.setLoaded(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

	private void readInts(int[] order, DataInputStream dip) throws IOException {
		for (int i = 0; i < order.length; i++) {
			order[i] = dip.readInt();
		}
	}

	/**
	 * Each store keeps one record: the first existing record is deleted and the new data added.
	 */
	public final void saveScores() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("arscores", true);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			writeScores(new DataOutputStream(byteArrayOutputStream));

			byte[] data = byteArrayOutputStream.toByteArray();
			if (recordStore.getNumRecords() > 0) {
				recordStore.deleteRecord(recordStore.enumerateRecords(null, null, true).nextRecordId());
			}

			recordStore.addRecord(data, 0, data.length);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

	public final void saveSettings() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("arsettings", true);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);

			dos.writeByte(controlSetting);
			dos.writeByte(difficultySetting);
			dos.writeByte(musicSetting);
			dos.writeByte(soundSetting);
			dos.writeByte(vibrationSetting);

			byte[] data = byteArrayOutputStream.toByteArray();
			if (recordStore.getNumRecords() > 0) {
				System.out.println("Clearing");
				recordStore.deleteRecord(recordStore.enumerateRecords(null, null, true).nextRecordId());
			}

			recordStore.addRecord(data, 0, data.length);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The record starts with the loaded flag; the championship fields follow only when a
	 * championship is loaded, and the bet, credits and upgrade fields are always written.
	 */
	private void saveGameState() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("argamestate", true);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);

			dos.writeBoolean(race.isLoaded());
			if (race.isLoaded()) {
				dos.writeInt(race.getLevel());
				dos.writeBoolean(race.isDone());
				dos.writeUTF(race.getName());
				dos.writeInt(race.getPersonage());

				writeInts(race.getOrder(), dos);
				writeInts(race.getWins(), dos);
				writeInts(race.getRolls(), dos);
				writeInts(race.getTimes(), dos);
				int[][] pairs = race.getPairs();
				for (int i = 0; i < pairs.length; i++) {
					for (int k = 0; k < pairs[i].length; k++) {
						dos.writeInt(pairs[i][k]);
					}
				}
			}
			dos.writeBoolean(race.isBetPlaced());
			dos.writeInt(race.getPayoutFactor());
			dos.writeInt(race.getTargetTime());
			dos.writeInt(race.getCredits());

			writeInts(race.getUpgrades(), dos);
			for (int i = 0; i < 9; i++) {
				writeInts(race.opponentUpgrades[i], dos);
			}
			byte[] data = byteArrayOutputStream.toByteArray();
			if (recordStore.getNumRecords() > 0) {
				recordStore.deleteRecord(recordStore.enumerateRecords(null, null, true).nextRecordId());
			}

			recordStore.addRecord(data, 0, data.length);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

	private void writeInts(int[] order, DataOutputStream dos) throws IOException {
		for (int i = 0; i < order.length; i++) {
			dos.writeInt(order[i]);
		}
	}

	public final void stopGame() {
		race.pause();
	}

	/**
	 * Every call advances the loading progress by one and paints at once; the loaders use it as
	 * their progress step.
	 */
	public final void requestRepaint() {
		progress++;
		refresh();
	}

	/**
	 * The new score takes the first place whose stored value is larger, and the places below it
	 * shift down with the last one dropped. For example, [100, 200, 300] with 150 becomes [100,
	 * 150, 200]. Returns false when no place is larger.
	 */
	public static final boolean insertScore(String p_name, int p_score, int p_category) {
		boolean inserted = false;
		int tp = -1;
		String nameTemp = null;
		for (int i = 0; i < 3; i++) {
			if (scoreValues[p_category][i] > p_score && !inserted) {
				inserted = true;
				tp = scoreValues[p_category][i];
				nameTemp = scoreNames[p_category][i];
				scoreValues[p_category][i] = p_score;
				scoreNames[p_category][i] = p_name;
			} else if (inserted) {
				int value = scoreValues[p_category][i];
				String name = scoreNames[p_category][i];
				scoreValues[p_category][i] = tp;
				scoreNames[p_category][i] = nameTemp;
				tp = value;
				nameTemp = name;
			}
		}
		return inserted;
	}

	/**
	 * True when the score would enter the category's table, meaning some stored value is larger.
	 */
	public static final boolean hasHigherScore(int p_score, int p_category) {
		for (int i = 0; i < 3; i++) {
			if (scoreValues[p_category][i] > p_score) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills all 30 places with random racer names and the value 5940000, so any lower time enters
	 * the tables.
	 */
	public final void resetScores() {
		for (int k = 0; k <= 9; k++) {
			for (int i = 0; i < 3; i++) {
				scoreNames[k][i] = getText(RACER_NAME_KEYS[RaceView.nextRandom(9)]);
				scoreValues[k][i] = 5940000;
			}
		}
	}

	/**
	 * Writes 30 entries category by category, each a UTF name and an int value; `readScores` reads
	 * the same layout.
	 */
	public final void writeScores(DataOutputStream p_stream) {
		try {
			for (int k = 0; k <= 9; k++) {
				for (int i = 0; i < 3; i++) {
					p_stream.writeUTF(scoreNames[k][i]);
					p_stream.writeInt(scoreValues[k][i]);
				}
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public final void readScores(DataInputStream p_stream) {
		try {
			for (int k = 0; k <= 9; k++) {
				for (int i = 0; i < 3; i++) {
					scoreNames[k][i] = p_stream.readUTF();
					scoreValues[k][i] = p_stream.readInt();
				}
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public final String getTitleText() {
		return titleText;
	}

	public final void setTitleText(String p_title) {
		this.titleText = p_title;
	}

	public final String getHintText() {
		return hintText;
	}

	public final void setHintText(String p_hint) {
		this.hintText = p_hint;
	}

	public final int getSelected() {
		return selected;
	}

	/**
	 * A fresh `choices` array of zeros is created on every call, so `setChoice` must follow
	 * `setItems`. Sub-items, when given, must have one list per item.
	 */
	public final void setItems(String[] p_items, String[][] p_subItems) {
		try {
			items = p_items;
			subItems = p_subItems;
			if (p_subItems != null && p_subItems.length != p_items.length) {
				throw new Exception("Invalid subitems length");
			}
			choices = new int[p_items.length];
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public final void setChoice(int p_item, int p_choice) {
		choices[p_item] = p_choice;
	}

	public final int getChoice(int p_item) {
		return choices[p_item];
	}

	public final void drawList(Graphics p_graphics) {

		for (int i = 0; i < items.length; i++) {
			int l = outlineFont.getTextWidth(items[i]);
			if (l > maxWidth) {
				maxWidth = l;
			}
		}

		int item_height = outlineFont.lineHeight + itemSpacing;

		// A page holds 81/itemHeight items and starts at the multiple of that count below the
		// selection. For example, 6 per page with item 7 selected shows items 6 to 11.
		int amount = 81 / item_height;
		int from;

		if (amount < items.length) {
			from = getSelected() / amount * amount;
		} else {
			from = 0;
		}

		int to = from + amount - 1;

		if (to >= items.length) {
			to = items.length - 1;
		}

		int y = (116 - (to - from + 1) * item_height - 15 + 20) / 2;

		for (int i = from; i <= to; i++) {
			int xOffset;
			int xEnd;
			if (subItems != null && subItems[i].length > 0) {
				String label = items[i] + " : " + getSubItem(i);
				int w = outlineFont.getTextWidth(label);
				int x = (128 - w) / 2;
				xOffset = x;
				xEnd = x + w;
				outlineFont.drawText(label, x, y, true, p_graphics);

			} else {
				int w = outlineFont.getTextWidth(items[i]);
				xOffset = (128 - w) / 2;
				xEnd = xOffset + w;
				String label = items[i];
				if (w > 128) {
					if (selected == i) {
						// too wide: scroll the selected item as a marquee
						StringBuffer s = new StringBuffer(items[i].length() + 2);
						// An item wider than the screen scrolls one character every 5 frames while
						// selected, and is cut to about 10 characters fewer than fit, followed by
						// "...", when not.
						int idx = tick / 5 % label.length();
						s.append(label.substring(idx, label.length()));
						s.append("    ");
						s.append(label.substring(0, idx));
						label = s.toString();
						xOffset = 10;
					} else {
						StringBuffer s = new StringBuffer(items[i].length() + 2);
						s.append(label.substring(0, 128 / (w / label.length()) - 10));
						s.append("...");
						label = s.toString();
						xOffset = (128 - outlineFont.getTextWidth(label)) / 2;
					}

				}

				outlineFont.drawText(label, xOffset, y, true, p_graphics);
			}

			if (i == selected) {
				p_graphics.setColor(0xffff00);
				p_graphics.drawLine(xOffset, y + outlineFont.lineHeight, xEnd, y + outlineFont.lineHeight);
			}

			y += item_height;

		}

	}

	private String getSubItem(int item) {
		return subItems[item][getChoice(item)];
	}

	public final void refreshList() {
		handleMenuSelection(getSelected());
	}

	public final void selectNext() {
		if (subItems != null && subItems[selected].length > 0) {
			adjustChoice(1);
		}
		refreshList();
	}

	/**
	 * Wraps in both directions; with two choices, 1 + 1 becomes 0 and 0 - 1 becomes 1. Items
	 * without sub-choices are ignored.
	 */
	public final void adjustChoice(int p_selection) {

		if (subItems == null || subItems[selected] == null || subItems[selected].length <= 0) {
			return;
		}

		choices[selected] = choices[selected] + p_selection;
		if (choices[selected] >= subItems[selected].length) {
			choices[selected] = choices[selected] % subItems[selected].length;
		}
		if (choices[selected] < 0) {
			choices[selected] = subItems[selected].length + choices[selected];
		}
	}

	/**
	 * The highlight wraps at both ends of the item list.
	 */
	public final void moveSelection(int p_selection) {

		selected = selected + p_selection;
		if (selected >= items.length)
			selected %= items.length;
		if (selected < 0)
			selected = items.length + selected;
	}

	public static final void loadSounds() {
		try {
			titleClip = SoundClip.load("/title", 1);
			explosionClip = SoundClip.load("/explosion", 0);
			boostClip = SoundClip.load("/boost", 0);
			clashClip = SoundClip.load("/clash", 0);
			barrelClip = SoundClip.load("/barrel", 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The flag prevents a restart while the title music is already going, and it starts only with
	 * music switched on (0).
	 */
	public static final void playTitle() {
		if (!titleStarted && musicSetting == 0) {

			playClip(titleClip, true, 3);
			titleStarted = true;
		}
	}

	public static final void playBoostSound() {

		playClip(boostClip, false, 1);
	}

	public static final void playClashSound() {
		playClip(clashClip, false, 0);
	}

	public static final void playBarrelSound() {
		playClip(barrelClip, false, 0);
	}

	public static final void playExplosionSound() {
		playClip(explosionClip, false, 0);
	}

	/**
	 * Plays a clip unless its type is switched off or another clip is still playing.
	 */
	public static final void playClip(SoundClip p_clip, boolean p_loop, int p_priority) {
		// A type 1 clip plays only with music on, and a type 0 clip only with sound on. A new clip
		// is dropped while the current one is still playing; a finished one is released before the
		// new one takes its place.
		if (p_clip.getType() == 1 && musicSetting == 0 || p_clip.getType() == 0 && soundSetting == 0) {
			try {

				if (currentClip != null) {
					if (currentClip.isPlaying())
						return;

					currentClip.release();
				}
				currentClip = p_clip;

				p_clip.play(p_loop);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static final void stopTitle() {
		if (titleStarted) {
			try {
				titleClip.stop();
				titleStarted = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Vibrates for 500 ms when vibration is switched on (0).
	 */
	public static final void vibrateDevice() {
		if (vibrationSetting == 0) {
			MainMIDlet.display.vibrate(500);
		}
	}

	public static final void releaseSounds() {
		if (titleStarted) {
			try {
				titleClip.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		titleClip.release();
		boostClip.release();
		explosionClip.release();
		barrelClip.release();
		clashClip.release();
	}

	public static final void loadStrings() {
		stringTable = readStringTable("rc");
	}

	public static final void releaseString(int p_stringId) {
		stringTable[p_stringId] = null;
	}

	/**
	 * The table is an int count followed by that many UTF strings. The archive entry is removed
	 * afterwards, so the table can be read only once.
	 */
	private static final String[] readStringTable(String p_resourcesName) {
		DataInputStream stream = null;
		String[] text;

		try {
			stream = new DataInputStream(new ByteArrayInputStream((byte[]) resourceMap.get(p_resourcesName)));

			text = new String[stream.readInt()];
			for (int i = 0; i < text.length; i++) {
				text[i] = stream.readUTF();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
		resourceMap.remove(p_resourcesName);
		return text;
	}

	public static final String getText(int p_textId) {
		return stringTable[p_textId];
	}

	/**
	 * Images come from "/name.png". Failures are logged and rethrown as IllegalArgumentException.
	 */
	public static final Image loadImage(String p_resourceName) {
		System.out.println("name = " + p_resourceName);
		try {
			return Image.createImage("/" + p_resourceName + ".png");
		} catch (Exception e) {
			System.out.println("Error loading image " + p_resourceName);
			e.printStackTrace();
			throw new IllegalArgumentException(e.toString());
		}
	}

	/**
	 * Returns the first frame of "/name.img", recoloured with the palette bytes stored in the
	 * archive under the second name.
	 */
	public static final Image loadImageFrom(String p_resourceName, String p_paletteName) {
		return readImageFrames(new Object().getClass().getResourceAsStream("/" + p_resourceName + ".img"),
				getResourceBytes(p_paletteName))[0];
	}

	public static final Image loadImageBytes(String p_resourceName, byte p_bytes[]) {
		return readImageFrames(new Object().getClass().getResourceAsStream("/" + p_resourceName + ".img"), p_bytes)[0];
	}

	private static byte[] getResourceBytes(String p_resourceName) {
		return (byte[]) resourceMap.get(p_resourceName);
	}

	/**
	 * Wraps text to lines no wider than p_width; '\n' forces a break.
	 * 
	 * @return the lines, or null if there are none
	 */
	public static final String[] wrapText(String p_text, BitmapFont p_font, int p_width) {
		// Characters are added until the width exceeds p_width. The line is then cut at its last
		// space and scanning restarts after it, so the moved word is measured again; without a
		// space, the last character moves to the next line.
		Vector vector = new Vector();
		StringBuffer line = new StringBuffer();
		int width = 0;
		int spaceAt = 0;
		int i;
		for (i = 0; i < p_text.length();) {
			if (width > p_width) {
				if (spaceAt > 0) {
					vector.addElement(line.toString().substring(0, line.length() - i + spaceAt).trim());
					i = spaceAt + 1;
				} else {
					i--;
					vector.addElement(line.toString().substring(0, line.length() - 1).trim());
				}
				line.delete(0, line.length());
				width = 0;
				spaceAt = 0;
			} else {
				char ch = p_text.charAt(i);
				if (ch == '\n') {
					vector.addElement(line.toString().trim());
					line.delete(0, line.length());
					width = 0;
					spaceAt = 0;
				} else {
					line.append(ch);
					width += p_font.getCharWidth(ch);
					if (ch == ' ') {
						spaceAt = i;
					}
				}
				i++;
			}
		}

		if (line.length() > 0) {
			vector.addElement(line.toString().trim());
		}

		String[] items = null;
		if (vector.size() > 0) {
			items = new String[vector.size()];
			vector.copyInto(items);
		}

		return items;

	}

	/**
	 * The stream holds a byte count of entries, each an int length and a type byte: type 0 reads
	 * that many UTF strings, and any other type that many raw bytes.
	 */
	public static final Object[] readObjectTable(String p_resourcesName) {
		DataInputStream stream = null;
		Object[] objects;
		try {
			stream = new DataInputStream(new ByteArrayInputStream((byte[]) resourceMap.get(p_resourcesName)));

			int length = stream.readByte();
			objects = new Object[length];

			for (int i = 0; i < length; i++) {
				int length0 = stream.readInt();
				switch (stream.readByte()) {
				case 0:
					String[] item0 = new String[length0];
					objects[i] = item0;
					for (int j = 0; j < length0; j++) {
						item0[j] = stream.readUTF();
					}
					break;
				default:
					byte[] item1 = new byte[length0];

					objects[i] = item1;
					for (int j = 0; j < length0; j++) {
						item1[j] = stream.readByte();
					}
				}
			}

		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
		return objects;
	}

	/**
	 * Loads a font image, recoloring palette entries 1 and 2 with the given RGB colors.
	 *
	 * @param p_imageIndex
	 *            index into FONT_NAMES
	 */
	public static final Image loadTintedImage(byte p_imageIndex, int p_tint, int p_secondTint) {

		// Writes the RGB bytes of the two tints into palette entries 1 and 2; entry 0 is left as
		// it is. For example, 0x205080 becomes the bytes 0x20, 0x50 and 0x80.
		imageHeader[3] = (byte) ((p_tint & 0xff0000) >> 16);
		imageHeader[4] = (byte) ((p_tint & 0xff00) >> 8);
		imageHeader[5] = (byte) (p_tint & 0xff);

		imageHeader[6] = (byte) ((p_secondTint & 0xff0000) >> 16);
		imageHeader[7] = (byte) ((p_secondTint & 0xff00) >> 8);
		imageHeader[8] = (byte) (p_secondTint & 0xff);

		return readImageFrames(new Object().getClass().getResourceAsStream("/" + FONT_NAMES[p_imageIndex] + ".img"),
				imageHeader)[0];
	}

	/**
	 * Replaces {n} placeholders by the n-th entry of p_insertionData.
	 *
	 * @return result string with replacements
	 */
	public static final String formatText(String p_text, String[] p_insertionData) {
		// A two-state scanner copies text and, from '{' to '}', collects an index that selects the
		// replacement. For example, "{0} of {1}" with ["3", "9"] gives "3 of 9".
		StringBuffer sb = new StringBuffer();
		int state = 0;
		StringBuffer mode = new StringBuffer(3);
		for (int k = 0; k < p_text.length(); k++) {
			char ch = p_text.charAt(k);
			switch (state) {
			case 0:
				if (ch == '{') {
					state = 1;
					mode.delete(0, mode.length());
				} else {
					sb.append(ch);
				}
				break;

			case 1:
				if (ch == '}') {
					sb.append(p_insertionData[Integer.parseInt(mode.toString())]);
					state = 0;
				} else {
					mode.append(ch);
				}

				break;

			}
		}

		return sb.toString();
	}

	public static final String getFormattedText(int p_key, String[] p_insertionData) {
		return formatText(getText(p_key), p_insertionData);
	}

	/**
	 * Table-driven CRC-32, which starts from all ones and inverts the result, as the PNG format
	 * requires.
	 */
	private static int crc32(byte[] data, int offset, int count) {
		int crc = -1;
		while (count-- > 0) {
			final int temp = (crc ^ data[offset++]) & 0xff;
			crc = crcTable[temp] ^ (crc >>> 8);
		}
		return ~crc;
	}

	/**
	 * Writes the length, the type, the data and then a CRC computed over type and data; a null
	 * body gives an empty chunk.
	 */
	private static void writeChunk(int p_chunkType, byte[] p_data) {
		int length = 0;
		if (p_data != null)
			length = p_data.length;
		putInt(pngBuffer, pngPos, length);
		pngPos += 4;
		int crc_start = pngPos;
		putInt(pngBuffer, pngPos, p_chunkType);
		pngPos += 4;
		if (p_data != null) {
			System.arraycopy(p_data, 0, pngBuffer, pngPos, length);
			pngPos += length;
		}

		int crc = crc32(pngBuffer, crc_start, length + 4);
		putInt(pngBuffer, pngPos, crc);

		pngPos += 4;
	}

	/**
	 * Stores the int big-endian, most significant byte first, as PNG requires.
	 */
	private static void putInt(byte[] b, int pos, int value) {
		b[pos + 3] = (byte) (value & 0xff);
		value >>>= 8;

		b[pos + 2] = (byte) (value & 0xff);
		value >>>= 8;
		b[pos + 1] = (byte) (value & 0xff);
		value >>>= 8;
		b[pos + 0] = (byte) (value);
	}

	/**
	 * Builds PNG images from a packed image stream; p_header replaces the stored palette when not null.
	 */
	public static final Image[] readImageFrames(InputStream p_stream, byte[] p_header) {
		// Each frame stores its bit depth, transparency entries, width, height and compressed
		// data. It is wrapped in a PNG signature, header, palette, optional transparency, data and
		// end chunks, and the buffer size is computed beforehand from those parts. Errors are
		// logged, and the array is returned as far as it was filled.
		DataInputStream stream = null;
		Image[] images = null;
		try {

			if (crcTable == null) {
				crcTable = new int[256];
				for (int i = 0; i < 256; i++) {
					int temp = i;
					for (int j = 0; j < 8; j++) {
						if ((temp & 1) == 1) {
							temp = 0xedb88320 ^ (temp >>> 1);
						} else {
							temp >>>= 1;
						}
					}
					crcTable[i] = temp;
				}
			}

			stream = new DataInputStream(p_stream);

			short paletteSize = stream.readShort();
			byte[] palette = new byte[paletteSize];
			for (int j = 0; j < paletteSize; j++)
				palette[j] = stream.readByte();

			if (p_header != null) {
				paletteSize = (short) p_header.length;
				palette = p_header;
			}
			int length = stream.readByte() & 0xff;

			images = new Image[length];

			for (int ch = 0; ch < length; ch++) {
				byte depth = stream.readByte();
				byte[] transparency = new byte[stream.readByte() & 0xff];
				for (int j = 0; j < transparency.length; j++)
					transparency[j] = stream.readByte();
				int w = 0xffff & stream.readShort();
				int h = 0xffff & stream.readShort();
				int dataSize = 0xffff & stream.readShort();

				int size = 8 + (8 + 13 + 4);
				size += (8 + paletteSize + 4);

				if (transparency.length > 0) {
					size += (8 + transparency.length + 4);
				}

				size += (8 + dataSize + 4);
				size += (8 + 0 + 4);

				pngBuffer = new byte[size];
				pngPos = 0;
				putInt(pngBuffer, pngPos, 0x89504e47);
				pngPos += 4;
				putInt(pngBuffer, pngPos, 0x0d0a1a0a);
				pngPos += 4;
				byte[] IHDR = new byte[13];
				putInt(IHDR, 0, w);
				putInt(IHDR, 4, h);
				IHDR[8] = depth;
				// Colour type 3 marks the image as palette-indexed, so the palette chunk decides
				// the colours, which is what makes tinting by palette replacement work.
				IHDR[9] = 3;
				writeChunk(0x49484452, IHDR);
				writeChunk(0x504c5445, palette);
				if (transparency.length > 0) {
					writeChunk(0x74524e53, transparency);
				}

				byte[] data = new byte[dataSize];

				for (int k = 0; k < data.length; k++)
					data[k] = stream.readByte();
				writeChunk(0x49444154, data);
				writeChunk(0x49454e44, null);
				images[ch] = Image.createImage(pngBuffer, 0, pngBuffer.length);
				pngBuffer = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
			pngBuffer = null;
		}
		pngBuffer = null;
		return images;
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable p_thrown) throws T {
		// The unchecked cast lets a checked exception pass without being declared. The
		// RuntimeException return type lets callers write `throw rethrow(e)`.
		throw (T) p_thrown;
	}
}
