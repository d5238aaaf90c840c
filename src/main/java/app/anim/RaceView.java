/*
 * Keeps one shared instance that holds championship state and runs one boat race between the
 * player and an opponent. The championship state is racer order, per-round rolls, wins, times,
 * ranking, credits, upgrades and the bet flag. start loads assets and calls resetRace. After that,
 * update is called once per frame and advances a 40 ms game clock, and paint draws the frame for
 * the current state. state 0 is the pre-race screen, 1 the semaphore countdown, 2 the running race
 * and 3 race over. handleCommand moves state 0 to 1 and returns a code to the caller. In mode 2 no
 * opponent is simulated or drawn. Round pairings come from the table built in the constructor
 * together with order and positionOf, which initOrder or setOrder must fill first.
 */
package app.anim;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.entity.Player;
import app.entity.Sprite;
import app.graphics.BitmapFont;
import app.graphics2.TileSheet;

/**
 * Singleton holding the race and championship state and drawing the race
 * screen.
 */
public class RaceView
{
	public static final int[] sineTable = {
		-309,
		-292,
		-276,
		-259,
		-242,
		-225,
		-208,
		-191,
		-174,
		-156,
		-139,
		-122,
		-105,
		-87,
		-70,
		-52,
		-35,
		-17,
		0,
		17,
		35,
		52,
		70,
		87,
		105,
		122,
		139,
		156,
		174,
		191,
		208,
		225,
		242,
		259,
		276,
		292,
		309
	};

	public static final int[] speedTable = {
		700,
		700,
		700,
		700,
		700,
		700,
		700,
		800,
		800,
		800,
		800,
		800,
		800,
		900,
		900,
		900,
		900,
		1000,
		1000,
		1000,
		900,
		900,
		900,
		900,
		800,
		800,
		800,
		800,
		800,
		800,
		700,
		700,
		700,
		700,
		700,
		700,
		700
	};

	private static RaceView instance = new RaceView();

	private static Random random = new Random();

	// queued steering command waiting to be applied (pendingType selects
	// which player method receives it)
	private int pendingValue = 0;
	/**
	 * Clock value at the previous update, used to compute the frame delta dt.
	 */
	private int lastTick;

	// race simulation state
	private boolean paused;
	private Player player;
	private Player opponent;
	private TileSheet playerSheet;
	private TileSheet opponentSheet;
	private Image barrelImage;
	private int pendingType;

	private AnimationSet animations;
	private long startTime;
	private Image roadImage;
	private Image backgroundImage;
	private Image groundImage;
	private Image mineImage;
	private Image explosionImage;
	private Image speedImage;
	private TileSheet boostSheet;
	private int speedWidth;
	private int speedHeight;
	private Image waveImage;
	private Image panelImage;
	private Image girlImage;
	private Image spbtnImage;
	private int roadWidth;
	private int groundWidth;
	private TileSheet boobleSheet;
	private TileSheet flagSheet;
	private int waveWidth;
	/**
	 * Live effects always occupy indices 0 to effectCount-1. Each one carries a sprite knocked
	 * away by a collision, and the parallel effectItemIndices holds that sprite's index in the
	 * animation list.
	 */
	private Player[] effects = new Player[10];
	private int[] effectItemIndices = new int[10];
	int effectCount = 0;

	/**
	 * Game clock in milliseconds. It only advances by 40 per update outside states 0 and 3, so it
	 * is not wall time.
	 */
	private int clock;
	private BitmapFont font;
	private boolean betPlaced;

	// championship flow state
	private boolean loaded;
	private boolean done;
	private int level;
	private String name;
	private int personage;
	/**
	 * order maps a championship slot to a personage id and positionOf maps an id back to its slot.
	 * Slot 0 is always the player.
	 */
	private int[] order;
	private int lap;
	private int lapStartClock;
	private int startClock;

	private boolean raceStarted;
	private int playerTime;
	private int opponentTime;
	private boolean running;
	private static StringBuffer buffer = new StringBuffer(40);
	private int opponentIndex;
	private int raceLevel;
	private int mode;
	private String[] speechLines;

	// race screen state
	public int state;

	public int elapsed;
	/**
	 * Round-robin table: row is a racer id, column is a round 0 to 8, value is that round's
	 * opponent id.
	 */
	private byte[][] adjacency = new byte[10][9];
	private int[] positionOf;
	private int[] wins;
	private int[] times;
	private int[] rolls;
	/**
	 * Five pairs covering all ten slots for the current round, rebuilt by buildPairs.
	 */
	private int[][] pairs;
	public int[][] opponentUpgrades;
	private int[] ranking;
	private int targetTime;
	private int payoutFactor;
	private int bet;
	private int[] upgrades;
	private int credits;
	public int[] offsets;
	private Image semaphoreImage;
	private Image semLightImage;
	private Image goImage;
	private Image raceOverImage;
	private TileSheet handsSprite;
	private int lastEvent;

	public static final int[] randomLaneTimes = {
		5000,
		5000,
		0
	};
	public static final int[] decisionTimes = {
		5000,
		7000,
		100000
	};
	public static final int[] randomLaneChances = {
		50,
		30,
		0
	};
	public static final int[] speedLevels = {
		350,
		400,
		450,
		500
	};
	public static final int[] accelerationLevels = {
		30,
		50,
		70,
		90
	};
	public static final int[] turnLevels = {
		150,
		200,
		250,
		300
	};
	public static final int[] decelerationLevels = {
		500,
		550,
		600,
		650
	};
	public static final int[] boostAccelerationLevels = {
		150,
		250,
		320,
		390
	};
	public static final int[] boostSpeedLevels = {
		680,
		750,
		820,
		890
	};
	public static final int[] roadScrollRatio = {
		1,
		4
	};
	public static final int[] itemColors = {
		0x0000EE,
		0x009900,
		0xFF0000
	};
	public static final int[] payoutFactors = {
		2
	};

	public static final int[][] upgradeCosts = {
		{
			800,
			1900,
			4000
		},
		{
			800,
			1900,
			4000
		},
		{
			800,
			1900,
			4000
		}
	};

	public static final RaceView getInstance() {
		return instance;
	}

	public final boolean isBetPlaced() {
		return betPlaced;

	}

	public final void setBetPlaced(boolean betPlaced) {
		this.betPlaced = betPlaced;

	}

	/**
	 * Puts the player's personage in slot 0, fills slots 1 to 9 with the
	 * others, shuffles those with 27 random swaps and builds the reverse
	 * lookup.
	 */
	public final void initOrder() {
		order = new int[10];
		positionOf = new int[10];
		order[0] = getPersonage();
		for (int i = 1; i < order.length; i++) {
			if (i < getPersonage()) {
				order[i] = i;
			}
			else {
				order[i] = i + 1;
			}
		}
		if (getPersonage() != 0) {
			order[order.length - 1] = 0;
		}
		else {
			order[order.length - 1] = 1;
		}
		for (int i = 0; i < 27; i++) {
			int a = nextRandom(9) + 1;
			int b = nextRandom(9) + 1;
			int tmp = order[a];
			order[a] = order[b];
			order[b] = tmp;
		}
		// positionOf is the inverse of order, as nextOpponent needs.
		for (int i = 0; i < positionOf.length; i++) {
			positionOf[order[i]] = i;
		}
	}

	public final int[] getTimes() {
		return times;
	}

	public final int[] getWins() {
		return wins;
	}

	/**
	 * Replaces slot 0's simulated result for round raceLevel with the real race times. It first
	 * undoes the old win and time, using the rolls from the previous rollRound for that round,
	 * then adds the new ones and re-sorts.
	 */
	public final void stepRace() {
		int other = nextOpponent(0, raceLevel);
		if (rolls[0] < rolls[other]) {
			wins[0]--;
		}
		else {
			wins[other]--;
		}
		// Subtracting the old roll before storing the new one keeps times equal to the sum of all
		// rounds' rolls.
		times[0] -= rolls[0];
		rolls[0] = getPlayerTime();
		times[0] += rolls[0];
		times[other] -= rolls[other];
		rolls[other] = getOpponentTime();
		times[other] += rolls[other];
		if (rolls[0] < rolls[other]) {
			wins[0]++;
		}
		else {
			wins[other]++;
		}
		sortRanking();
	}

	public final int[] getRolls() {
		return rolls;
	}

	public final int[][] getPairs() {
		return pairs;
	}

	public final void setPairs(int[][] pairs) {
		this.pairs = pairs;
	}

	/**
	 * One championship round: assigns each racer a value, breaks ties by
	 * lowering one of the two by 10 at random, pairs the racers and tallies
	 * wins and times.
	 */
	public final void rollRound(int roundIndex) {
		// Each racer gets its own getDuration value. The lower value wins its pair.
		for (int i = 0; i < rolls.length; i++) {
			rolls[i] = animations.getDuration();
		}
		for (int i = 0; i < rolls.length; i++) {
			int other = nextOpponent(i, roundIndex);
			// The pair loop visits each pair twice, once from each side. The tie is broken on the
			// first visit, so on the second the values already differ.
			if (rolls[other] == rolls[i]) {
				if (nextRandom(2) == 0) {
					rolls[i] -= 10;
				}
				else {
					rolls[other] -= 10;
				}
			}
		}
		buildPairs(roundIndex);
		for (int i = 0; i < pairs.length; i++) {
			// Ties cannot reach this point, so the else branch only handles pair[0] being strictly
			// lower.
			if (rolls[pairs[i][0]] > rolls[pairs[i][1]]) {
				wins[pairs[i][1]]++;
			}
			else {
				wins[pairs[i][0]]++;
			}
			times[pairs[i][0]] += rolls[pairs[i][0]];
			times[pairs[i][1]] += rolls[pairs[i][1]];
		}
		sortRanking();
	}

	/**
	 * Pairs each racer not yet paired with its opponent for the given round.
	 */
	private void buildPairs(int roundIndex) {
		boolean[] taken = new boolean[10];
		for (int i = 0; i < taken.length; i++) {
			taken[i] = false;
		}
		int slot = 0;
		for (int i = 0; i < 10; i++) {
			if (!taken[i]) {
				pairs[slot][0] = i;
				int other = nextOpponent(i, roundIndex);
				pairs[slot][1] = other;
				taken[other] = true;
				taken[i] = true;
				slot++;
			}
		}
	}

	public final int[] getRanking() {
		return ranking;
	}

	/**
	 * Bubble sort into descending wins, with equal wins ordered by ascending total time. Example:
	 * wins 3/time 500 vs wins 3/time 450 swaps, so the faster racer ranks first. The loop repeats
	 * until a full pass makes no swap.
	 */
	public final void sortRanking() {
		ranking = new int[10];
		for (int i = 0; i < ranking.length; i++) {
			ranking[i] = i;
		}
		boolean swapped;
		do {
			swapped = false;
			for (int i = 0; i < ranking.length - 1; i++) {
				boolean less = wins[ranking[i]] < wins[ranking[i + 1]];
				if (!less && (wins[ranking[i]] == wins[ranking[i + 1]])) {
					less = times[ranking[i]] > times[ranking[i + 1]];
				}
				if (less) {
					swapped = true;
					int tmp = ranking[i];
					ranking[i] = ranking[i + 1];
					ranking[i + 1] = tmp;
				}
			}
		}
		while (swapped);
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;

	}

	public final int getPersonage() {
		return personage;
	}

	public final void setPersonage(int personage) {
		this.personage = personage;

	}

	public final boolean isLoaded() {
		return loaded;
	}

	public final boolean isDone() {
		return done;
	}

	public final boolean isWon() {
		return opponentTime > playerTime || mode == 2;
	}

	public final void setDone(boolean done) {
		this.done = done;

	}

	public final void setLoaded(boolean loaded) {
		this.loaded = loaded;

	}

	public final int getLevel() {
		return level;
	}

	public final void setLevel(int level) {
		this.level = level;

	}

	/**
	 * For each of the nine opponents that has not maxed all three categories at 3, a coin flip
	 * decides whether one random category below 3 gains a level. opponentUpgrades must already be
	 * allocated, as reset does before calling this.
	 */
	public final void initLevel(int level) {
		setLevel(level);
		setPayoutFactor(payoutFactors[nextRandom(payoutFactors.length)]);
		for (int i = 0; i < 9; i++) {
			boolean finished = true;
			for (int j = 0; j < 3; j++) {
				if (opponentUpgrades[i][j] != 3) {
					finished = false;
					break;
				}
			}
			if (!finished && nextRandom(2) == 0) {
				int attempts;
				// Retries random categories until one below 3 is found. The loop ends because the
				// check above guarantees at least one exists.
				for (attempts = nextRandom(3); opponentUpgrades[i][attempts] >= 3; attempts = nextRandom(3)) {
				}
				opponentUpgrades[i][attempts]++;
			}
		}
		calculateTargetTime();
	}

	public final int getPlayerTime() {
		return playerTime;
	}

	public final int getOpponentTime() {
		return opponentTime;
	}

	private RaceView()
	{
		// For racer j and round r the opponent is the k with (j+k) mod 9 == r. When k equals j,
		// racer j meets racer 9 instead, and row 9 records j at column (2j) mod 9. Example round
		// 0: 1 meets 8, 2 meets 7, and 0 meets 9. The relation is symmetric, so each round forms
		// five disjoint pairs.
		byte i = 0;
		for (byte j = 0; j < 9; j++) {
			i = j;
			for (byte k = 0; k < 9; k++) {
				if (i >= 9) {
					i = 0;
				}
				if (j != k) {
					adjacency[j][i] = k;
				}
				else {
					adjacency[j][i] = 9;
					adjacency[9][i] = j;
				}
				i++;
			}
		}

	}

	/**
	 * Converts slot to id, looks up the round's opponent id, and converts back to a slot. round
	 * must be 0 to 8.
	 */
	public final int nextOpponent(int idx, int round) {
		return positionOf[adjacency[order[idx]][round]];
	}

	public final void loadImages() {
		barrelImage = RaceCanvas.loadImage("barrel");
		mineImage = RaceCanvas.loadImage("mine");
		speedImage = RaceCanvas.loadImage("speed");
		boostSheet = new TileSheet(RaceCanvas.loadImage("boost"), 4);
		speedWidth = speedImage.getWidth();
		speedHeight = speedImage.getHeight();
		// Requests a collection between the small item images and the larger sheets, then logs
		// free heap.
		System.gc();
		System.out.println("Runtime.getRuntime().freeMemory() = " + Runtime.getRuntime().freeMemory());
		explosionImage = RaceCanvas.loadImage("explosion");
		boobleSheet = new TileSheet(RaceCanvas.loadImage("boobles"), 2);
		goImage = RaceCanvas.loadImage("go");
		waveImage = RaceCanvas.loadImage("wave");
		semLightImage = RaceCanvas.loadImage("sem_light");
		semaphoreImage = RaceCanvas.loadImage("semaphore");
		girlImage = RaceCanvas.loadImage("girl");
		flagSheet = new TileSheet(RaceCanvas.loadImage("flags"), 4);
		handsSprite = new TileSheet(RaceCanvas.loadImage("hands"), 4);
		waveWidth = waveImage.getWidth();

	}

	public final void setTimes(int[] times) {
		this.times = times;
	}

	public final void setWins(int[] wins) {
		this.wins = wins;

	}

	public final void setRolls(int[] rolls) {
		this.rolls = rolls;

	}

	/**
	 * Returns the id-to-slot array. setOrder takes the same form and rebuilds order as its
	 * inverse, so the two can save and restore the shuffle.
	 */
	public final int[] getOrder() {
		return positionOf;
	}

	public final void setOrder(int[] order) {
		this.positionOf = order;
		this.order = new int[order.length];
		for (int i = 0; i < order.length; i++) {
			this.order[order[i]] = i;
		}
	}

	public final int getMode() {
		return mode;
	}

	public final int getRaceLevel() {
		return raceLevel;
	}

	public final void start(int opponentIndex, int raceLevel, int mode)
	{
		lastEvent = -1;
		startTime = System.currentTimeMillis();
		state = 0;
		this.opponentIndex = opponentIndex;
		this.raceLevel = raceLevel;
		this.mode = mode;
		// A load failure is swallowed and leaves running false, but resetRace still runs
		// afterwards.
		try {
			loadAssets();
			running = true;
		}
		catch (Exception e) {
		}
		resetRace();
	}

	private void loadAssets() {
		RaceCanvas canvas = RaceCanvas.getInstance();
		System.out.println("Loading font");
		font = BitmapFont.createFont((byte) 0, 0);
		// opponentIndex is used minus one here and in resetRace, so it must be 1 or more.
		speechLines = RaceCanvas.wrapText(RaceCanvas.getText(RaceCanvas.SPEECH_KEYS[opponentIndex - 1]), font, 55);
		canvas.requestRepaint();

		// Character art is chosen by personage id through mapIndex, so slot 0 shows the player's
		// chosen personage.
		byte[] playerBytes = (byte[]) RaceCanvas.resourceMap.get(RaceCanvas.PLAYER_NAMES[mapIndex(0)]);
		byte[] opponentBytes = (byte[]) RaceCanvas.resourceMap.get(RaceCanvas.PLAYER_NAMES[
				mapIndex(opponentIndex)]);
		// The player sheet is kept between races and is only reloaded after reset clears it.
		if (playerSheet == null) {
			playerSheet = new TileSheet(RaceCanvas.loadImageBytes("player", playerBytes), 13);
		}
		// Without an opponent in mode 2, its sheet is neither loaded nor replaced.
		if (mode != 2) {
			canvas.refresh();
			opponentSheet = new TileSheet(RaceCanvas.loadImageBytes("player", opponentBytes), 13);
			System.gc();
		}
		if (player != null) {
			player.setWakeSheet(playerSheet);
			player.setWakeSheet(boobleSheet);
		}
		if (opponent != null) {
			opponent.setWakeSheet(opponentSheet);
			opponent.setWakeSheet(boobleSheet);
		}
		raceOverImage = RaceCanvas.loadImage("raceover");
		RaceCanvas.getInstance().requestRepaint();

		RaceCanvas.currentTrack = RaceCanvas.COAST_NAMES[raceLevel];
		roadImage = RaceCanvas.loadImage(RaceCanvas.COAST_NAMES[raceLevel]);
		canvas.requestRepaint();
		roadWidth = roadImage.getWidth();
		backgroundImage = RaceCanvas.loadImage(RaceCanvas.SKY_NAMES[raceLevel]);
		spbtnImage = RaceCanvas.loadImage("spbtn");
		canvas.requestRepaint();
		canvas.requestRepaint();

		panelImage = RaceCanvas.loadImage("panel");
		groundImage = RaceCanvas.loadImage(RaceCanvas.WATER_NAMES[raceLevel]);
		RaceCanvas.getInstance().requestRepaint();
		RaceCanvas.getInstance().requestRepaint();
		groundWidth = groundImage.getWidth();

	}

	/**
	 * Times of -1 mark a racer as not yet finished, which update checks before recording a finish.
	 */
	public final void resetRace() {
		opponentTime = -1;
		playerTime = -1;
		clock = 0;
		lastTick = getClock();
		player = new Player(playerSheet, 13, upgrades);
		player.applySpeed();
		player.setWakeSheet(boobleSheet);
		System.out.println("opponentIndex = " + opponentIndex);
		System.out.println("playerPersonage = " + personage);
		System.out.println("2");

		opponent = new Player(opponentSheet, 13, opponentUpgrades[opponentIndex - 1]);
		opponent.applySpeed();
		opponent.setX(110 - opponent.getHeight());
		opponent.setSpeed(0);
		opponent.setWakeSheet(boobleSheet);
		try {
			animations = null;
			RaceCanvas.logMemory();
			// Animation slot 0 tracks the player's cursor into the item list and slot 1 the
			// opponent's. scanSprites and skipItems use the same numbering.
			animations = AnimationSet.loadLevel(raceLevel, 3);
			RaceCanvas.logMemory();
			RaceCanvas.getInstance().requestRepaint();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		animations.allocateSlot();
		animations.allocateSlot();
		paused = false;
		startTime = System.currentTimeMillis();
		raceStarted = false;
		state = 0;
		// -1 forces the first race tick to record lapStartClock for lap 1.
		lap = -1;
		this.elapsed = 0;
	}

	public final int mapIndex(int opponentIndex) {
		return order[opponentIndex];
	}

	public final String getLabel(int i) {
		if (i == 0) {
			return getName();
		}
		return RaceCanvas.getText(RaceCanvas.RACER_NAME_KEYS[i - 1]);
	}

	/**
	 * Track distance is getY and lateral position is getX in a 0 to 110 range. The player is
	 * always drawn at screen x 0, and everything else is offset by its distance from the player.
	 */
	public final void paint(Graphics g) {
		drawBackground(g, player);

		int i = animations.getCursor(0);
		Sprite s = animations.getItem(i);
		// Draws items ahead of the player's cursor until they are 128 track units ahead, which is
		// beyond the 128-pixel screen width.
		while ((s != null) && (s.getY() - player.getY() < 128)) {
			drawItem(g, s, player);
			i++;
			s = animations.getItem(i);
		}
		i = animations.getCursor(0) - 1;
		s = animations.getItem(i);
		while ((s != null) && (s.getBottom() > s.getY())) {
			drawItem(g, s, player);
			i--;
			s = animations.getItem(i);
		}
		player.draw(g, 0, toScreenY(player.getX()));

		int yOffset = 0;
		drawExplosion(g, player, yOffset);
		if (mode != 2) {
			yOffset = opponent.getY() - player.getY();
			if ((yOffset > -40) && (yOffset < 128)) {
				opponent.draw(g, toScreenX(yOffset), toScreenY(opponent.getX()));
			}
			drawExplosion(g, opponent, yOffset);
		}
		if (state == 3) {
			g.setColor(0xA3B7D3);
			g.drawLine(0, 101, 128, 101);
			g.drawImage(RaceCanvas.getInstance().finishLabel, 1, 116 - RaceCanvas.getInstance().finishLabel.getHeight() - 1, Graphics.TOP | Graphics.LEFT);

			g.drawImage(raceOverImage, 64, 52, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (state == 0) {
			if (mode != 2) {
				int panelX = 20;
				int panelY = 75 - opponent.getHeight();
				drawSpeechBubble(g, speechLines, panelX, panelY);
			}
			g.setColor(0xA3B7D3);
			g.drawLine(0, 101, 128, 101);
			g.drawImage(RaceCanvas.getInstance().startLabel, 1, 116 - RaceCanvas.getInstance().startLabel.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
		}
		if ((state == 1) || (state == 2)) {
			drawHud(g, player, opponent);

			int timer;
			if (state == 1) {
				timer = 0;
			}
			else {
				timer = clock - lapStartClock;
			}
			// The flag girl animation plays during the first 2000 ms of every lap after the first.
			// Example: 1000 ms into the lap gives frame 1000*7/2000 = 3 of 0 to 6.
			if ((timer < 2000) && (lap != 1) && (state != 1)) {
				drawHands(g, timer * 7 / 2000);
			}
		}
		if (state == 1) {
			int interval = 500;
			// tick 0 is 0 to 499 ms, and the clock reaches 3000 ms before update switches to state
			// 2.
			int tick = clock / interval;
			drawSemaphore(g, tick, clock % interval, interval);
		}
	}

	private void drawSemaphore(Graphics g, int tick, int phase, int interval) {
		int h = semaphoreImage.getHeight();
		int w = semaphoreImage.getWidth();
		int y = (116 - h) / 2;
		int x = 128 - semaphoreImage.getWidth();
		// On tick 0 the semaphore slides in from the right edge. Example: phase 250 of 500 draws
		// it half a width right of its resting x.
		if (tick == 0) {
			g.drawImage(semaphoreImage, x + w - w * phase / interval, y, Graphics.TOP | Graphics.LEFT);

		}
		else {
			// After the decrement, ticks 1 to 3 light that many lamps and tick 4, at 2500 to 2999
			// ms, also shows the go image.
			tick--;
			g.drawImage(semaphoreImage, x, y, Graphics.TOP | Graphics.LEFT);
			if (tick == 4) {
				g.drawImage(goImage, x + 5, y + 6, Graphics.TOP | Graphics.LEFT);
			}
			for (int j = 1; j <= Math.min(tick, 3); j++) {
				g.drawImage(semLightImage, x + 5, y + RaceCanvas.SEMAPHORE_LIGHT_Y[j - 1], Graphics.TOP | Graphics.LEFT);
			}

		}
	}

	private void drawSpeechBubble(Graphics g, String[] lines, int x, int y)
	{
		// If the text is taller than the 25-pixel box, the shown window advances one line every
		// 2000 ms of elapsed time, which grows by 40 per update on the start screen.
		int pageSize = 25 / font.lineHeight;
		int startLine;
		int visibleLines;
		if (pageSize >= lines.length) {
			startLine = 0;
			visibleLines = lines.length;
		}
		else {
			startLine = elapsed / 2000 % lines.length;
			visibleLines = pageSize;
		}
		g.setColor(0xFFFFFF);
		int textY = y - 10 - 25 + (25 - visibleLines * font.lineHeight) / 2;
		g.fillRoundRect(x, y - 10 - 25, 60, 25, 15, 15);
		// The three growing circles form the bubble's tail toward the opponent.
		g.fillArc(x, y, 3, 3, 3, 360);
		g.fillArc(x + 3, y - 4, 6, 6, 0, 360);
		g.fillArc(x + 8, y - 11, 9, 9, 0, 360);
		for (int j = startLine; j < Math.min(lines.length, startLine + visibleLines); j++) {
			String text = lines[j];
			font.drawText(text, x + (60 - font.getTextWidth(lines[j])) / 2, textY, true, g);
			textY += font.lineHeight;
		}

	}

	private void drawHud(Graphics g, Player p1, Player p2) {
		int baseY = 116 - panelImage.getHeight();
		g.setClip(0, 0, 128, 116);
		g.drawImage(panelImage, 0, 116, Graphics.BOTTOM | Graphics.LEFT);
		// The clip width scales the speed bar by speed over boost top speed. Example: a 50-pixel
		// bar at speed 400 of 800 shows 25 pixels.
		g.setClip(1, baseY + 2, speedWidth * player.getSpeed() / player.getBoostTopSpeed(), speedHeight);
		g.drawImage(speedImage, 1, baseY + 2, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 128, 116);
		if (p1.isBoosting()) {
			// Blinks the boost button image on and off every 400 ms of game clock.
			if (getClock() / 400 % 2 == 0) {
				g.drawImage(spbtnImage, 58, baseY + 2, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(0);
			font.drawText("T", 100, baseY + 16, true, g);
		}
		drawRacerDots(g, baseY, p1, p2);
		if (raceStarted) {
			String s = lap + " " + RaceCanvas.getText(0);
			font.drawText(s, 70, baseY + 3 + 1, true, g);
			int ms;
			if (state == 1) {
				ms = 0;
			}
			else {
				ms = clock - startClock;
			}
			s = formatTime(ms, RaceCanvas.getText(3));
			int x = 70;
			font.drawText(s, x, baseY + 3 + font.lineHeight, true, g);
			if (mode != 2) {
				// Reports 1st when the player is further along the track than the opponent,
				// otherwise 2nd.
				int pos = player.getY() > p2.getY() ? 1 : 2;
				String posText = pos + " " + RaceCanvas.getText(1);
				font.drawText(posText, x + 58 -
					font.getTextWidth(posText) - 2, baseY + 3 + 1, true, g);
			}
		}
		g.setClip(0, 0, 128, 116);
	}

	private void drawRacerDots(Graphics g, int y, Player p, Player opp) {
		g.setClip(0, 0, 128, 116);
		int i = animations.getCursor(0);
		Sprite s = animations.getItem(i);
		// Minimap: track distance 0 to 1000 ahead maps to x 2 to 54 and lateral 0 to 110 maps to
		// 12 pixels. Example: an item 500 ahead is drawn at x 2 + 26 = 28.
		int lookahead = 1000;
		while (s != null && (s.getY() - p.getY() < lookahead)) {
			int dist = s.getY() - p.getY();
			if (dist > 0 && s.getX() > 0) {
				g.setColor(itemColors[s.getType()]);
				g.fillRect(2 + 52 * dist / lookahead, y + 11 + 12 * s.getX() / 110, 2, 2);
			}
			i++;
			s = animations.getItem(i);
		}
		s = animations.getItem(i - 1);
		while (s != null && (s.getY() > p.getY())) {
			int dist = s.getY() - p.getY();
			if (dist > 0 && s.getX() > 0) {
				g.setColor(itemColors[s.getType()]);
				g.fillRect(2 + 52 * dist / lookahead, y + 11 + 12 * s.getX() / 110, 2, 2);
			}
			i--;
			s = animations.getItem(i);
		}

		if (mode != 2) {
			int dist = opp.getY() - p.getY();
			if (dist < lookahead) {
				g.setColor(0x804040);
				g.fillArc(2 + 52 * dist / lookahead, y + 11 + 12 * opp.getX() / 110, 3, 3, 0, 360);
			}
		}
	}

	private void drawHands(Graphics g, int frame) {
		int x = 48;
		int y = 18;
		flagSheet.drawTile(g, RaceCanvas.FLAG_FRAMES[frame], x + RaceCanvas.FLAG_X[frame], y + RaceCanvas.FLAG_Y[frame]);
		handsSprite.drawTile(g, RaceCanvas.HANDS_FRAMES[frame], x + RaceCanvas.HANDS_X[frame], y + RaceCanvas.HANDS_Y[frame]);
		g.drawImage(girlImage, x + 57, y + 12, Graphics.TOP | Graphics.LEFT);
	}

	private void drawExplosion(Graphics g, Player p, int yOffset) {
		if (p.isStalled()) {
			g.drawImage(explosionImage, toScreenX(yOffset) +
				p.getWidth() / 2, toScreenY(p.getX()) + 30 +
				p.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	private void drawBackground(Graphics g, Player p1) {
		// Sky parallax moves its full extra width over the whole race. At half of the race length
		// it is shifted left by half of (width - 128).
		int x = -(backgroundImage.getWidth() - 128) * player.getY() / animations.getRaceLength();

		g.drawImage(backgroundImage, x, 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 128 - p1.getY() % groundWidth; i > -groundWidth; i -= groundWidth) {
			g.drawImage(groundImage, i, 20, Graphics.TOP | Graphics.LEFT);
		}
		// The road layer scrolls at 1/4 of track speed. Example: at distance 400 it has moved 100
		// pixels.
		for (int i = 128 - p1.getY() * roadScrollRatio[0] / roadScrollRatio[1] % roadWidth; i > -roadWidth; i -= roadWidth) {
			g.drawImage(roadImage, i, 20, Graphics.BOTTOM | Graphics.LEFT);
		}
		// The yellow finish bar appears once the finish is within one screen width of the player.
		if (p1.getY() + 128 >= animations.getRaceLength()) {
			g.setColor(0xFFFF00);
			g.fillRect(animations.getRaceLength() - p1.getY() + 12, 30, 3, 71);
		}
		for (int i = 128 - p1.getY() % waveWidth; i > -waveWidth; i -= waveWidth) {
			g.drawImage(waveImage, i, 44, Graphics.BOTTOM | Graphics.LEFT);
		}

	}

	private void drawItem(Graphics g, Sprite s, Player p1) {
		Image item = null;
		int pointerY = 30 + toScreenY(s.getX());
		if (pointerY < 30) {
			pointerY = 30;
		}
		offsets = new int[] {
			-2,
			-1,
			0,
			1,
			2,
			2,
			1,
			0,
			-1
		};

		// Items bob through the nine offsets, one step every 200 ms. Boost pickups instead cycle
		// four tiles every 100 ms.
		int delta = getClock() / 200 % offsets.length;

		int pointerX = toScreenX(s.getY() - p1.getY()) - playerSheet.getTileWidth() / 3;
		switch (s.getType()) {
			case 0:
				item = barrelImage;
				g.drawImage(item, pointerX, pointerY + offsets[delta], Graphics.TOP | Graphics.LEFT);
				break;
			case 1:
				item = mineImage;
				g.drawImage(item, pointerX, pointerY + offsets[delta], Graphics.TOP | Graphics.LEFT);
				break;
			case 2:
				boostSheet.drawTile(g, getClock() / 100 % 4, pointerX, pointerY);

				break;
			default:
				break;
		}
	}

	/**
	 * Advances the race simulation by one frame tick: applies a pending
	 * steering command, runs player/opponent AI, effects and finish detection.
	 */
	public final void update()
	{
		if (paused) {
			return;
		}
		// Start and end screens only advance elapsed, which drives the speech bubble paging.
		if ((state == 0) || (state == 3)) {
			elapsed += 40;
			return;
		}
		advanceClock();

		if (pendingValue != 0) {
			switch (pendingType) {
				case 0:
					player.applyRelease(pendingValue);
					break;
				case 1:
					player.applyCommand(pendingValue);
					break;
				default:
					break;
			}
			pendingValue = 0;
		}

		// dt is updated during the countdown too, so the first racing tick sees 40 and not the
		// whole countdown.
		int dt = getClock() - lastTick;
		lastTick = getClock();

		if (getClock() < 3000) {
			return;
		}

		if (!raceStarted) {
			state = 2;
			startClock = getClock();
			raceStarted = true;
		}

		int currentLap = player.getY() / animations.lapLength + 1;
		if (lap != currentLap) {
			lapStartClock = getClock();
			lap = currentLap;
		}
		// Positions are saved before any movement so collisions below can call restorePosition and
		// undo this frame's step.
		player.savePosition();
		if (mode != 2) {
			opponent.savePosition();
		}
		updateEffects(dt);
		if (mode != 2) {
			opponent.decide(animations);
		}
		player.update(dt);
		int total = animations.getRaceLength();
		// The opponent stops moving and colliding once past the finish.
		if ((opponent.getY() < total) && (mode != 2)) {
			opponent.update(dt);
			scanSprites(1, opponent, false);
		}

		if (mode != 2) {
			resolveClash();
		}
		// Only the player's item hits give vibration and sound.
		scanSprites(0, player, true);
		// Advances each cursor past items the racer has passed, keeping paint and scanSprites
		// starting near the racer.
		animations.skipItems(0, player.getY());
		if (mode != 2) {
			animations.skipItems(1, opponent.getY());
			if ((opponent.getY() > total) && (opponentTime == -1)) {
				running = false;
				opponentTime = (getClock() - startClock);
			}
		}
		if ((player.getY() > total) && (playerTime == -1)) {
			player.setAngle(0);
			opponent.setAngle(0);
			playerTime = (getClock() - startClock);
			if ((opponentTime == -1) && (mode != 2)) {
				// If the opponent has not finished, its time is extrapolated from its current
				// pace. Example: race length 10000, elapsed 60000 and distance 8000 give 75000.
				// The long product avoids int overflow.
				opponentTime = ((int) ((long) animations.getRaceLength() * (
					getClock() - startClock) / opponent.getY()));
			}
			elapsed = 0;
			state = 3;
		}
	}

	private void advanceClock() {
		clock += 40;
	}

	private void updateEffects(int dt)
	{
		// Compacts in place: live effects shift left by the number removed so far, keeping them
		// contiguous.
		int removed = 0;
		for (int i = 0; i < effectCount; i++) {
			int dstIdx = i;
			if (removed > 0) {
				dstIdx -= removed;
				effects[dstIdx] = effects[i];
				effectItemIndices[dstIdx] = effectItemIndices[i];
			}
			if (effects[i].getCarriedItem() != null) {
				effects[dstIdx].savePosition();
				effects[dstIdx].update(dt);
				// The carried sprite moved, so it is re-sorted in the item list and its new index
				// kept.
				effectItemIndices[dstIdx] = animations.sortItem(effectItemIndices[dstIdx]);
			}
			else {
				removed++;
			}
		}
		effectCount -= removed;
	}

	public final int getClock() {
		return clock;
	}

	private void scanSprites(int slot, Player p, boolean feedback)
	{
		// Scans backward from the cursor while items still overlap the racer's length, then
		// forward likewise, applying effects to any item that intersects.
		int i = animations.getCursor(slot) - 1;
		Sprite s = animations.getItem(i);
		while (((s != null) &&
			(s.getY() > (p.getY() - s.getWidth())))) {
			applyEffect(s, p, i, feedback);

			i--;
			s = animations.getItem(i);

		}
		i = animations.getCursor(slot);
		s = animations.getItem(i);
		while ((s != null) &&
			(s.getY() < (p.getY() + p.getWidth()))) {
			applyEffect(s, p, i, feedback);

			i++;
			s = animations.getItem(i);
		}
	}

	private void applyEffect(Sprite s, Player p, int index, boolean feedback) {
		// With the cheat flag set, the player ignores all items while the opponent still reacts.
		if ((p == player) && (RaceCanvas.cheatB)) {
			return;
		}

		if (s.intersects(p)) {

			if (s.getType() == 0) {
				if (feedback) {
					RaceCanvas.vibrateDevice();
					RaceCanvas.playBarrelSound();
				}
				// Deflection scales with speed. Example: speed 300 of top 450 gives 12, added away
				// from the barrel and clamped to plus or minus 18.
				int turn = 18 * p.getSpeed() / p.getTopSpeed();
				spawnEffect(s, index, p);
				int angle;
				if (p.getX() > s.getX()) {
					angle = (p.getAngle() + turn);
					if (angle > 18) {
						angle = 18;
					}
				}
				else {
					angle = (p.getAngle() - turn);
					if (angle < -18) {
						angle = -18;
					}

				}
				p.setAngle(angle);
				p.setSpeed(p.getSpeed() * 2 / 3);

				p.restorePosition();
				p.setRandomLane(false);
			}

			else if (s.getType() == 1) {
				if (feedback) {
					RaceCanvas.vibrateDevice();
					RaceCanvas.playExplosionSound();
				}
				// Moving a mine or boost to lateral 1000 takes it out of reach so it triggers only
				// once.
				s.setX(1000);
				p.stall();
			}

			else if (s.getType() == 2) {
				if (feedback) {
					RaceCanvas.playBoostSound();
				}
				s.setX(1000);
				p.startBoost();
			}
		}
	}

	private void spawnEffect(Sprite s, int index, Player p)
	{
		// With ten effects active, further barrel hits push nothing.
		if (effectCount >= 10) {
			return;
		}
		Player effect = null;
		boolean exists = false;
		// A barrel hit again while already moving reuses its effect and is pushed afresh.
		for (int i = 0; i < effectCount; i++) {
			if (effects[i].getCarriedItem() == s) {
				effect = effects[i];
				exists = true;
				break;
			}
		}
		if (!exists) {
			effect = new Player(null, 0, new int[] {
				0,
				0,
				0 });

			effectItemIndices[effectCount] = index;
			effects[(effectCount++)] = effect;
		}
		effect.carry(s, 300);
		// The barrel moves at a third of the hitter's speed plus 10, angled to the opposite side
		// from the hitter.
		effect.setSpeed(10 + p.getSpeed() / 3);
		if (p.getX() > s.getX()) {
			effect.setAngle(-18);
		}
		else {
			effect.setAngle(18);

		}
	}

	private void resolveClash()
	{
		if (opponent.intersects(player)) {
			RaceCanvas.playClashSound();

			Player front;
			Player back;

			// front is the racer with the larger lateral position. It is turned further up while
			// back is turned down, pushing them apart sideways.
			if (opponent.getX() > player.getX()) {
				front = opponent;
				back = player;
			}
			else {
				front = player;
				back = opponent;
			}

			// Each turn grows with the other boat's speed squared. Example: back 400, front 300
			// gives frontTurn 18*160000/(700*350) = 11 and backTurn 6.
			int frontTurn = 18 * back.getSpeed() * back.getSpeed() / ((back.getSpeed() + front.getSpeed()) * speedLevels[0]);

			int backTurn = 18 * front.getSpeed() * front.getSpeed() / ((back.getSpeed() + front.getSpeed()) * speedLevels[0]);

			int turn = front.getAngle() + frontTurn;
			if (turn > 18) {
				turn = 18;
			}
			int ang = back.getAngle() - backTurn;
			if (ang < -18) {
				ang = -18;
			}
			front.setAngle(turn);
			back.setAngle(ang);

			back.restorePosition();
			front.restorePosition();
			int averageSpeed = (back.getSpeed() + front.getSpeed()) / 2;
			back.setSpeed(averageSpeed);
			front.setSpeed(averageSpeed);

			// After restoring positions, the racer further along is nudged 2 units forward and the
			// other 2 back to separate them along the track.
			if (opponent.getY() > player.getY()) {
				opponent.setY(opponent.getY() + 2);
				player.setY(player.getY() - 2);
			}
			else {
				opponent.setY(opponent.getY() - 2);
				player.setY(player.getY() + 2);
			}
		}
	}

	public static final int nextRandom(int x) {
		// Folds the random int to non-negative by negation, then takes the remainder by x.
		int i = random.nextInt();
		if (i < 0) {
			i = -i;
		}
		return i % x;
	}

	public final void pause() {
		paused = true;
	}

	public final void resume() {
		// Clock only advances in update, so resetting lastTick keeps the next dt at one tick.
		lastTick = getClock();
		paused = false;
	}

	/**
	 * Only the latest press or release before the next update is applied, and an earlier one is
	 * overwritten.
	 */
	public final void queuePress(int direction) {
		pendingValue = direction;
		pendingType = 1;
	}

	public final void queueRelease(int direction) {
		pendingValue = direction;
		pendingType = 0;
	}

	/**
	 * Formats as m:ss.hh using one shared static buffer. Example: 75230 with header "T" gives "T
	 * 1:15.23".
	 */
	public static final String formatTime(int millis, String header) {
		int m = millis / 60000;
		int s = (millis - m * 60000) / 1000;
		int hs = (millis - m * 60000 - s * 1000) / 10;
		buffer.delete(0, buffer.length());
		if (header != null) {
			buffer.append(header);
			buffer.append(" ");
		}
		buffer.append(m);
		buffer.append(":");
		if (s < 10) {
			buffer.append("0");
		}
		buffer.append(s);
		buffer.append(".");
		if (hs < 10) {
			buffer.append(0);
		}
		buffer.append(hs);
		return buffer.toString();
	}

	public final int handleCommand(Command cmd) {
		switch (state)
		{
			case 0:
				startTime = System.currentTimeMillis();
				state = 1;
				return 1;
			case 1:
			case 2:
				return 259;
			case 3:
				// After a race with an opponent, the bet flag is cleared only when the level just
				// raced is the current championship level.
				if (mode != 2) {
					if (getLevel() == getRaceLevel()) {
						setBetPlaced(false);
					}
					return 6;
				}
				setBetPlaced(true);
				return 13;
		}

		return 1;
	}

	public final void reset() {
		// Allocated before initLevel, which reads and raises these opponent upgrades.
		opponentUpgrades = new int[9][3];

		initLevel(0);
		setDone(false);
		setLoaded(true);
		setBetPlaced(false);
		initOrder();
		// Clearing the sheet forces loadAssets to reload the player art for the new personage.
		playerSheet = null;
		setCredits(800);
		upgrades = new int[3];
		wins = new int[10];
		times = new int[10];
		rolls = new int[10];
		// Ten racers form five pairs per round.
		pairs = new int[5][2];
		setPayoutFactor(payoutFactors[nextRandom(payoutFactors.length)]);
	}

	public final void setUpgrade(int i, int level) {
		this.upgrades[i] = level;
	}

	public final int getUpgrade(int category) {
		return upgrades[category];
	}

	public final int getTargetTime() {
		return targetTime;
	}

	public final void setTargetTime(int targetTime) {
		this.targetTime = targetTime;

	}

	public final int getPayoutFactor() {
		return payoutFactor;
	}

	public final void setPayoutFactor(int index) {
		this.payoutFactor = index;

	}

	public final int getCredits() {
		return credits;
	}

	public final void setCredits(int credits) {
		this.credits = credits;

	}

	public final void addCredits(int credits) {
		this.credits += credits;
		if (this.credits < 0) {
			this.credits = 0;
		}
	}

	public final int getBet() {
		return bet;
	}

	public final void setBet(int bet) {
		this.bet = bet;

	}

	public final int[] getUpgrades() {
		return upgrades;
	}

	public final void setUpgrades(int[] upgrades) {
		this.upgrades = upgrades;

	}

	public final void setRaceLevel(int d) {
		raceLevel = d;

	}

	public final void calculateTargetTime() {
		try {
			targetTime = AnimationSet.loadLevel(getLevel(), 3).getDuration();
			// Truncates to whole seconds. Example: 64370 becomes 64000. If loading fails, the
			// previous target is kept.
			targetTime = targetTime / 1000 * 1000;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int getUpgradePrice(int category, int level) {
		int sum = 0;
		// Sums the cost of each level above the current one up to the target. Example: from 1 to 3
		// costs 1900 + 4000 = 5900. A target at or below the current level costs 0.
		for (int i = getUpgrade(category) + 1; i <= level; i++) {
			sum += upgradeCosts[category][(i - 1)];
		}
		return sum;
	}

	public final int toScreenY(int height) {
		// Maps the 0 to 110 lateral range onto 45 screen pixels. Example: 110 gives 45.
		return 45 * height / 110;

	}

	public final int toScreenX(int length) {
		// Maps track distance so that 110 units span 128 pixels. Example: 55 gives 64.
		return 128 * length / 110;
	}
}
