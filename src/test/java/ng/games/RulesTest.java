/*
 * Checks the rules that the jobs rely on: pairings, ranking, records, upgrade prices, steering,
 * item effects, opponent decisions, bets, level data, resources and text layout. Most tests call
 * the game's classes directly through this class's loader, using the RaceView singleton and
 * RaceCanvas statics. Tests that read the game's resources go through Phone's reflection helpers
 * on the MIDlet's own loader. Shared statics such as controlSetting, difficultySetting and the
 * race singleton are changed in place, and no test order is declared, so several tests put values
 * back when they finish.
 */
package ng.games;

import static ng.games.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.anim.AnimationSet;
import app.anim.RaceCanvas;
import app.anim.RaceView;
import app.entity.Player;
import app.entity.Sprite;

/**
 * The rules that the jobs rest on: the game's classes called directly where they need no phone,
 * and on the phone where they read the game's resources.
 */
public class RulesTest {

	/**
	 * Taken through this class's own loader, while race() reaches the instance through the
	 * MIDlet's loader.
	 */
	static final RaceView race = RaceView.getInstance();

	@BeforeAll
	static void phone() throws Exception {
		start();
	}

	/**
	 * Built like the player's boat in JobsTest: null, 13 and all three upgrades at 0.
	 */
	static Player boat(int x, int y) {
		Player boat = new Player(null, 13, new int[] { 0, 0, 0 });
		boat.setX(x);
		boat.setY(y);
		return boat;
	}

	/**
	 * Steps in 40 ms frames and rounds up to a whole frame, e.g. 1000 ms is 25 updates and 30 ms
	 * is one.
	 */
	static void run(Player boat, int ms) {
		for (int t = 0; t < ms; t += 40) {
			boat.update(40);
		}
	}

	/**
	 * In the effect test, type 0 is a barrel, 1 a mine and 2 a boost.
	 */
	static Sprite item(int type, int x, int y) {
		Sprite item = new Sprite();
		item.setType((byte) type);
		item.setX(x);
		item.setY(y);
		return item;
	}

	@Test
	void roundRobinPairsEveryRacerWithEveryOtherOnce() {
		// For each of the 9 rounds every racer gets another racer, who names it back; across the
		// rounds each pair must meet exactly once (1 off the diagonal of met, 0 on it).
		race.setPersonage(4);
		race.initOrder();
		int[][] met = new int[10][10];
		for (int round = 0; round < 9; round++) {
			for (int i = 0; i < 10; i++) {
				int other = race.nextOpponent(i, round);
				assertNotEquals(i, other);
				assertEquals(i, race.nextOpponent(other, round));
				met[i][other]++;
			}
		}
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 10; j++) {
				assertEquals(i == j ? 0 : 1, met[i][j]);
			}
		}
		// buildPairs for round 3 fills the five pairs, each matching nextOpponent and together
		// covering all ten racers.
		race.setPairs(new int[5][2]);
		invoke(race, "buildPairs", 3);
		boolean[] paired = new boolean[10];
		for (int[] pair : race.getPairs()) {
			assertEquals(pair[1], race.nextOpponent(pair[0], 3));
			paired[pair[0]] = paired[pair[1]] = true;
		}
		assertArrayEquals(new boolean[] { true, true, true, true, true, true, true, true, true, true }, paired);
	}

	@Test
	void rankingOrdersByWinsThenByLowerTotalTime() {
		// Racers 1 and 3 tie on 3 wins and 3 comes first with time 400 against 500, then 4 (2
		// wins) and 0 (1 win); among the six without wins, 6 leads with time 8 against 9.
		race.setWins(new int[] { 1, 3, 0, 3, 2, 0, 0, 0, 0, 0 });
		race.setTimes(new int[] { 9, 500, 9, 400, 9, 9, 8, 9, 9, 9 });
		race.sortRanking();
		assertArrayEquals(new int[] { 3, 1, 4, 0 }, java.util.Arrays.copyOf(race.getRanking(), 4));
		assertEquals(6, race.getRanking()[4]);
	}

	@Test
	void newRecordShiftsTheLowerRecordsDown() {
		// Table 1 is kept ascending: 50 enters on top and pushes C out, 150 takes third place, and
		// 250 is worse than all three, so it is refused and nothing changes.
		RaceCanvas.scoreNames = new String[10][3];
		RaceCanvas.scoreValues = new int[10][3];
		RaceCanvas.scoreNames[1] = new String[] { "A", "B", "C" };
		RaceCanvas.scoreValues[1] = new int[] { 100, 200, 300 };
		assertTrue(RaceCanvas.insertScore("N", 50, 1));
		assertArrayEquals(new String[] { "N", "A", "B" }, RaceCanvas.scoreNames[1]);
		assertArrayEquals(new int[] { 50, 100, 200 }, RaceCanvas.scoreValues[1]);
		assertTrue(RaceCanvas.insertScore("M", 150, 1));
		assertArrayEquals(new String[] { "N", "A", "M" }, RaceCanvas.scoreNames[1]);
		assertFalse(RaceCanvas.hasHigherScore(250, 1));
		assertFalse(RaceCanvas.insertScore("X", 250, 1));
		assertArrayEquals(new int[] { 50, 100, 150 }, RaceCanvas.scoreValues[1]);
	}

	@Test
	void upgradeCostsSumTheLevelsAboveTheOwnedOne() {
		// The price sums the costs of the levels above the owned one up to the target: 1 to 3
		// costs 1900 + 4000, 0 to 2 costs 800 + 1900, and owning 3 already costs 0.
		race.setUpgrades(new int[] { 1, 0, 3 });
		assertEquals(1900 + 4000, race.getUpgradePrice(0, 3));
		assertEquals(800 + 1900, race.getUpgradePrice(1, 2));
		assertEquals(0, race.getUpgradePrice(2, 3));
	}

	@Test
	void boatSteersByTheKeypad() {
		RaceCanvas.controlSetting = 1; // keeps speed
		Player boat = boat(50, 0);
		boat.applyCommand('3'); // ahead, turning up
		run(boat, 1000);
		// Key 3 gives a negative angle and, once moving, an x below the start at 50.
		assertTrue(boat.getAngle() < 0 && boat.getSpeed() > 0 && boat.getX() < 50);
		boat.applyRelease('3');
		int angle = boat.getAngle();
		int speed = boat.getSpeed();
		run(boat, 400);
		// After release the angle holds, but the speed keeps rising under controlSetting 1.
		assertEquals(angle, boat.getAngle());
		assertTrue(boat.getSpeed() > speed);
		boat.applyCommand('6'); // ahead: faces forward again
		run(boat, 1000);
		// Within 1000 ms key 6 brings the angle back to exactly 0.
		assertEquals(0, boat.getAngle());
		boat.applyCommand('4'); // back
		speed = boat.getSpeed();
		run(boat, 400);
		assertTrue(boat.getSpeed() < speed);

		RaceCanvas.controlSetting = 0; // speed only while the key is held
		boat.applyCommand('6');
		run(boat, 400);
		boat.applyRelease('6');
		speed = boat.getSpeed();
		run(boat, 400);
		assertEquals(speed, boat.getSpeed());
	}

	@Test
	void barrelsDeflectMinesStopAndBoostsGiveTurbo() {
		Player boat = boat(35, 90);
		boat.setSpeed(300);
		// The boat saves y 90 and then moves to 95, into the barrel at (40, 100): the hit cuts
		// speed from 300 to 200, sets angle -15 and restores the saved y.
		boat.savePosition();
		boat.setY(95);
		invoke(race, "applyEffect", item(0, 40, 100), boat, 0, false);
		assertEquals(200, boat.getSpeed());
		assertEquals(-15, boat.getAngle()); // pushed away from the barrel, which lies below the boat
		assertEquals(90, boat.getY());

		Sprite mine = item(1, 40, 100);
		invoke(race, "applyEffect", mine, boat, 0, false);
		// The mine is moved to x 1000 and the boat stops; the stall must outlast 24 frames (960
		// ms) and end by 26 (1040 ms).
		assertEquals(1000, mine.getX());
		assertEquals(0, boat.getSpeed());
		run(boat, 960);
		assertTrue(boat.isStalled());
		run(boat, 80);
		assertFalse(boat.isStalled());

		invoke(race, "applyEffect", item(2, 40, 100), boat, 0, false);
		assertTrue(boat.isBoosting());
		run(boat, 5000);
		assertFalse(boat.isBoosting());

		// two barrels pushed one after the other: the items stay in order along the lap
		Sprite[] items = { item(0, 40, 100), item(0, 40, 300), item(0, 40, 310) };
		// The first barrel is hit at 0 ms and the second at 200 ms, each by a boat 5 above it at
		// speed 300; with effectCount reset, updateEffects moves the pushed barrels every 40 ms,
		// and their y must not decrease along the array up to 1500 ms.
		AnimationSet track = new AnimationSet();
		set(track, "items", items);
		set(race, "animations", track);
		set(race, "effectCount", 0);
		for (int t = 0; t < 1500; t += 40) {
			if (t == 0 || t == 200) {
				Player pusher = boat(35, items[t / 200].getY() - 5);
				pusher.setSpeed(300);
				invoke(race, "applyEffect", items[t / 200], pusher, t / 200, false);
			}
			invoke(race, "updateEffects", 40);
			for (int i = 1; i < items.length; i++) {
				assertTrue(items[i - 1].getY() <= items[i].getY(), "at " + t + " ms");
			}
		}
	}

	@Test
	void opponentSteersIntoTheOpenGapAroundABarrel() throws Exception {
		RaceCanvas.difficultySetting = 2; // hard: never a random move
		// Each case is {boat x, barrel x, expected angle sign}: a boat at 40 with the barrel at 40
		// turns negative, and a boat at 20 with the barrel at 10 turns positive.
		for (int[] c : new int[][] { { 40, 40, -1 }, { 20, 10, 1 } }) {
			AnimationSet track = new AnimationSet();
			track.laps = 1;
			set(track, "items", new Sprite[] { item(0, c[1], 200) });
			track.allocateSlot();
			track.allocateSlot();
			Player opponent = boat(c[0], 100);
			opponent.applySpeed();
			opponent.decide(track);
			run(opponent, 200);
			assertEquals(c[2], Integer.signum(opponent.getAngle()), "barrel at " + c[1]);

			// a random lane next: a lane 36 wide that starts above 35, so a boat at the bottom edge turns up
			opponent.setX(110 - opponent.getHeight());
			opponent.setAngle(0);
			RaceCanvas.difficultySetting = 0;
			// Chance 100 at difficulty 0, with the clock moved 100001 ms ahead, makes this decide
			// call take the random lane; finally puts back chance 50, difficulty 2 and the clock
			// even if decide throws.
			RaceView.randomLaneChances[0] = 100;
			int clock = race.getClock();
			set(race, "clock", clock + 100001);
			try {
				opponent.decide(track);
			} finally {
				RaceView.randomLaneChances[0] = 50;
				RaceCanvas.difficultySetting = 2;
				set(race, "clock", clock);
			}
			run(opponent, 200);
			assertEquals(-1, Integer.signum(opponent.getAngle()), "random lane after a barrel at " + c[1]);
		}
	}

	@Test
	void betResultPaysTheFactorOrTakesTheBet() throws Exception {
		// Uses the phone's race: target 30000, bet 100, factor 2; time 25000 raises 1000 credits
		// to 1100 (100 * (2 - 1)), and after state 7 time 35000 takes the 100 back to 1000, with
		// text 143 naming 100 at the end.
		Object race = race();
		invoke(race, "setTargetTime", 30000);
		invoke(race, "setBet", 100);
		invoke(race, "setPayoutFactor", 2);
		invoke(race, "setCredits", 1000);
		set(race, "playerTime", 25000);
		invoke(canvas(), "setState", 13);
		assertEquals(1100, invoke(race, "getCredits"));
		invoke(canvas(), "setState", 7);
		set(race, "playerTime", 35000);
		invoke(canvas(), "setState", 13);
		assertEquals(1000, invoke(race, "getCredits"));
		String result = String.join(" ", (String[]) get(canvas(), "lines"));
		assertTrue(result.endsWith(text(143).replace("{0}", "100").trim()), result);
		// Leaves the phone on the main menu.
		invoke(canvas(), "setState", MAIN_MENU);
	}

	@Test
	void levelsLoadAsThreeSortedLapsOfGrowingLength() {
		Object levels = type("app.anim.AnimationSet");
		Object canvas = canvasClass();
		// For each of the nine levels the lap length must grow; a three-lap track is three laps
		// long, holds a multiple of three items sorted by y with every y below the race length and
		// every bottom within 110, and lasts 15 to 90 s.
		for (int level = 0; level < 9; level++) {
			int lap = (Integer) invoke(levels, "getLapLength", level);
			assertTrue(level == 0 || lap > (Integer) invoke(levels, "getLapLength", level - 1));
			Object track = invoke(levels, "loadLevel", level, 3);
			assertEquals(3 * lap, invoke(track, "getRaceLength"));
			int size = (Integer) invoke(track, "getSize");
			assertEquals(0, size % 3);
			for (int i = 1; i < size; i++) {
				Object item = invoke(track, "getItem", i);
				int y = (Integer) invoke(item, "getY");
				assertTrue((Integer) invoke(invoke(track, "getItem", i - 1), "getY") <= y && y < 3 * lap);
				assertTrue((Integer) invoke(item, "getBottom") <= 110);
			}
			int duration = (Integer) invoke(track, "getDuration");
			assertTrue(duration >= 15000 && duration <= 90000, "race time " + duration);
			set(canvas, "cheatA", true); // code 1980: an empty range of times divides by zero in nextRandom
			try {
				assertDoesNotThrow(() -> invoke(track, "getDuration"), "lap " + lap + " with code 1980");
			} finally {
				set(canvas, "cheatA", false);
			}
		}
	}

	@Test
	void resourcesHoldEveryTextItsFontsAndPalettes() {
		Object canvas = canvasClass();
		// Both fonts share one character list; each text 0..148, except those excluded below, must
		// be empty exactly when it is listed as unused and may use only those characters (newlines
		// aside).
		String chars = (String) invoke(get(canvas, "whiteFont"), "getChars");
		assertEquals(chars, invoke(get(canvas, "outlineFont"), "getChars"));
		for (int id = 0; id <= 148; id++) {
			String text = text(id);
			boolean unused = id == 2 || id == 11 || (id >= 76 && id <= 89) || id == 130 || id == 139;
			if (id != 22 && id != 103 && (id < 110 || id > 112)) { // wrapped at the start, then released
				assertEquals(unused, text.isEmpty(), "text " + id);
				for (char c : text.replace("\n", "").toCharArray()) {
					assertTrue(chars.indexOf(c) >= 0, "'" + c + "' of text " + id);
				}
			}
		}
		// Each of the ten p entries, loaded with the player sheet, gives a width that is a
		// multiple of 13, and each of the four h entries holds 9 bytes.
		java.util.Hashtable<?, ?> archive = (java.util.Hashtable<?, ?>) get(canvas, "resourceMap");
		for (int i = 1; i <= 10; i++) {
			Object boat = invoke(canvas, "loadImageBytes", "player", archive.get("p" + i));
			assertEquals(0, (Integer) invoke(boat, "getWidth") % 13);
		}
		for (int i = 1; i <= 4; i++) {
			assertEquals(9, ((byte[]) archive.get("h" + i)).length);
		}
	}

	@Test
	void textsWrapToTheWidthAndFillTheirValues() {
		Object canvas = canvasClass();
		Object font = get(canvas, "whiteFont");
		String text = text(30) + "\n" + text(20);
		// Wrapping at 60 keeps every line within 60 and loses no words: joined with spaces, the
		// lines give back the text with its newline as a space; a blank line stays empty and an
		// empty text gives null.
		String[] lines = (String[]) invoke(canvas, "wrapText", text, font, 60);
		assertTrue(lines.length > 3);
		for (String line : lines) {
			assertTrue((Integer) invoke(font, "getTextWidth", line) <= 60, line);
		}
		assertEquals(text.replace("\n", " "), String.join(" ", lines));
		assertArrayEquals(new String[] { "a", "", "b" }, (String[]) invoke(canvas, "wrapText", "a\n\nb", font, 60));
		assertNull(invoke(canvas, "wrapText", "", font, 60));
		// drawText must put both glyphs on row 30 and leave the caller's clip as it found it, with
		// or without clipping.
		for (boolean clipping : new boolean[] { true, false }) {
			Screen screen = new Screen();
			screen.setClip(10, 20, 50, 40);
			invoke(font, "drawText", "ab", 12, 30, clipping, screen);
			assertEquals(2, screen.glyphs.get(30));
			assertArrayEquals(new int[] { 10, 20, 50, 40 }, screen.clip, "the caller's clip, clipping " + clipping);
		}
		// formatText fills {n} by index; formatTime gives m:ss.cc, e.g. 62050 ms as 1:02.05, after
		// the label when one is given.
		assertEquals("Race b for a", RaceCanvas.formatText("Race {1} for {0}", new String[] { "a", "b" }));
		assertEquals("Time 1:02.05", RaceView.formatTime(62050, "Time"));
		assertEquals("0:00.00", RaceView.formatTime(0, null));
	}

	@Test
	void nextStageUpgradesOnlyRacersBelowTheTop() throws Exception {
		// A second RaceView from the private constructor leaves the shared instance alone; after
		// initLevel 1, which must finish within 5 s, rows at 3+3+3 stay full, row 4 gains at most
		// one level, and the time to beat is at least 15 s.
		Constructor<?> create = type("app.anim.RaceView").getDeclaredConstructor();
		create.setAccessible(true);
		Object rival = create.newInstance();
		int[][] opponentUpgrades = new int[9][3];
		for (int[] row : opponentUpgrades) {
			java.util.Arrays.fill(row, 3);
		}
		opponentUpgrades[4] = new int[] { 0, 0, 0 };
		set(rival, "opponentUpgrades", opponentUpgrades);
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			invoke(rival, "initLevel", 1);
		});
		assertEquals(3 + 3 + 3, opponentUpgrades[0][0] + opponentUpgrades[0][1] + opponentUpgrades[0][2]);
		assertTrue(opponentUpgrades[4][0] + opponentUpgrades[4][1] + opponentUpgrades[4][2] <= 1);
		int targetTime = (Integer) invoke(rival, "getTargetTime");
		assertTrue(targetTime >= 15000, "time to beat " + targetTime);
	}
}
