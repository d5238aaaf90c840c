/*
 * Walks one player through the game in fifteen tests that run in their declared order and share
 * the single MIDlet that Phone.start launches, so each test begins where the previous one left
 * off. Each step sends keys through press or menu. These wait until the game's loop has taken the
 * key and, when a code is given, until the canvas reaches that state. The tests then read and set
 * the game's fields and methods by reflection, through the MIDlet's own class loader. Most tests
 * end by asserting that newErrors is empty, so an exception the game prints fails the step that
 * caused it.
 */
package ng.games;

import static ng.games.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The player's jobs, in the order a player meets them, on one phone: the MIDlet in MicroEmulator,
 * driven by its keys.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class JobsTest {

	/**
	 * Canvas state codes that press and menu wait for: RACE is the race screen and
	 * CHAMPIONSHIP_MENU the championship menu.
	 */
	static final int RACE = 1, CHAMPIONSHIP_MENU = 258;

	/**
	 * The race's own state as these tests see it: 0 on entering the race screen, 1 after the start
	 * key, 2 while racing and 3 at the end.
	 */
	static int raceState() {
		return (Integer) get(race(), "state");
	}

	static Object player() {
		return get(race(), "player");
	}

	/** Starts the race on its screen as a short one (code 1980) and waits for its end, then opens the result. */
	static void raceToResult(int resultState) throws InterruptedException {
		set(canvasClass(), "cheatA", true);
		press(LEFT_SOFT);
		// With cheatA set the race is short, so 120 s is ample; the flag is cleared only after
		// resultState is reached, so it holds for the whole race.
		waitFor(() -> raceState() == 3, 120000);
		// The result state differs by mode: these tests pass 13 after a bet race and 6 otherwise.
		press(LEFT_SOFT, resultState);
		set(canvasClass(), "cheatA", false);
	}

	@BeforeAll
	static void phone() throws Exception {
		// start returns at once if a phone already runs, so RulesTest and this class share one
		// MIDlet and its saved records.
		start();
	}

	@Test
	@Order(1)
	void startShowsMainMenuWithTitleMusic() {
		// Passes only on a fresh phone, because start deleted the emulator's record store before
		// launching.
		assertEquals(MAIN_MENU, state());
		assertArrayEquals(new String[] { text(6), text(7), text(8), text(9), text(10) },
				(String[]) get(canvas(), "items"));
		assertEquals(true, get(canvasClass(), "titleStarted"));
		assertSame(get(canvasClass(), "titleClip"), get(canvasClass(), "currentClip"));
		assertEquals("", newErrors());
	}

	@Test
	@Order(2)
	void newChampionshipAfterRacerAndName() throws Exception {
		// RIGHT moves the racer choice by one (scrollOffset 1), which makes order[0] equal 1
		// below; DOWN on state 3 turns the default name into the BAAAAAA asserted after it.
		menu(0, 2);
		press(RIGHT);
		waitFor(() -> (Integer) get(canvas(), "scrollOffset") == 1, 5000);
		press(LEFT_SOFT, 3);
		press(DOWN);
		press(LEFT_SOFT, CHAMPIONSHIP_MENU);
		assertEquals("BAAAAAA", invoke(race(), "getName"));
		assertEquals(0, raceInt("getLevel"));
		assertEquals(800, raceInt("getCredits"));
		assertEquals(text(140).replace("{0}", "1").replace("{1}", "9"), invoke(canvas(), "getHintText"));
		int[] order = ((int[]) get(race(), "order")).clone();
		assertEquals(1, order[0]);
		Arrays.sort(order);
		// order must be a permutation of the ten racers 0..9.
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, order);

		// a saved game: continue or new, and new warns first
		press(RIGHT_SOFT, 257);
		// Done twice: the first time RIGHT_SOFT backs out of state 4097 to 257, and the second
		// time LEFT_SOFT confirms and runs through the racer and name screens again.
		menu(1, 4097);
		press(RIGHT_SOFT, 257);
		menu(1, 4097);
		press(LEFT_SOFT, 2);
		press(LEFT_SOFT, 3);
		press(LEFT_SOFT, CHAMPIONSHIP_MENU);
		// Level 0 again shows that the new championship replaced the saved one.
		assertEquals(0, raceInt("getLevel"));
		assertEquals("", newErrors());
	}

	@Test
	@Order(3)
	void stageRaceIsSteeredToItsResult() throws Exception {
		menu(2, 4099);
		press(RIGHT_SOFT, 4);
		// State 4 must preselect the opponent that the round robin gives racer 0 in round 0.
		assertEquals(invoke(race(), "nextOpponent", 0, 0), get(canvas(), "selectedOpponent"));
		press(LEFT_SOFT, RACE);
		assertEquals(0, raceState());
		assertNotNull(get(race(), "speechLines"));
		set(canvasClass(), "cheatB", true); // the boat passes through the items: a race of known length
		press(LEFT_SOFT);
		assertEquals(1, raceState());
		waitFor(() -> raceState() == 2, 5000);
		long began = System.currentTimeMillis();

		// Key 9 is held until the angle passes 5, and x must then grow by more than 5; the 300 ms
		// sleep after release checks that the angle stays put.
		int x = (Integer) invoke(player(), "getX");
		hold('9', () -> (Integer) invoke(player(), "getAngle") > 5);
		waitFor(() -> (Integer) invoke(player(), "getX") > x + 5, 5000);
		int angle = (Integer) invoke(player(), "getAngle");
		Thread.sleep(300);
		assertEquals(angle, invoke(player(), "getAngle"), "a released key stops the turn");

		waitFor(() -> (Integer) get(race(), "lap") == 3, 120000);
		waitFor(() -> raceState() == 3, 60000);
		// Wall time since state 2 must be at least the reported player time, less 200 ms of slack
		// for the 20 ms polling and key delays.
		assertTrue(System.currentTimeMillis() - began >= raceInt("getPlayerTime") - 200, "the race runs in real time");
		press(LEFT_SOFT, 6);
		set(canvasClass(), "cheatB", false);
		assertTrue(raceInt("getPlayerTime") > 20000, "three laps take a while");
		String[] lines = (String[]) get(canvas(), "lines");
		int n = lines.length;
		// The message shows the second-to-last line if either prefix does not match.
		assertTrue(lines[n - 2].startsWith(text(59)) && lines[n - 1].startsWith(text(60)), lines[n - 2]);
		assertEquals("", newErrors());
	}

	@Test
	@Order(4)
	void stageEndsWithRoundTableRankingAndNextStage() throws Exception {
		// Read while the stage result is current; won decides whether the credits end at 800 or
		// 1100 (800 + 300) after the stage.
		int[] rolls = (int[]) invoke(race(), "getRolls");
		boolean won = (Boolean) invoke(race(), "isWon");
		press(LEFT_SOFT, 4098); // any time beats the records of a new phone
		press(LEFT_SOFT, 11);
		for (int roll : rolls) {
			assertTrue(roll > 10000, "a race time: " + roll);
		}
		int[][] pairs = (int[][]) invoke(race(), "getPairs");
		// The player, racer 0, makes the first pair with its round-0 opponent.
		assertArrayEquals(new int[] { 0, (Integer) invoke(race(), "nextOpponent", 0, 0) }, pairs[0]);
		press(LEFT_SOFT, 12);
		int[] ranking = (int[]) invoke(race(), "getRanking");
		int[] wins = (int[]) invoke(race(), "getWins");
		// Wins must not increase down the ranking, checked pair by pair.
		for (int i = 1; i < ranking.length; i++) {
			assertTrue(wins[ranking[i - 1]] >= wins[ranking[i]]);
		}
		press(LEFT_SOFT, CHAMPIONSHIP_MENU);
		assertEquals(1, raceInt("getLevel"));
		assertEquals(won ? 1100 : 800, raceInt("getCredits"));
		String[] items = (String[]) get(canvas(), "items");
		assertEquals(text(28).replace("{0}", text(47)), items[3]);
		assertEquals(text(29), items[4]);

		menu(4, 11); // the ranking from the menu goes back to the menu
		press(RIGHT_SOFT, CHAMPIONSHIP_MENU);
		menu(3, 4); // the replay of stage 1
		// The replay opens stage 1 (index 0) even though the championship level is now 1.
		assertEquals(0, get(canvas(), "selectedLevel"));
		press(RIGHT_SOFT, CHAMPIONSHIP_MENU);
		assertEquals("", newErrors());
	}

	@Test
	@Order(5)
	void betAgainstTheClockPaysTheBet() throws Exception {
		// The bet result must add 100 * (payoutFactor - 1) to this, e.g. 100 more credits with
		// factor 2.
		int credits = raceInt("getCredits");
		menu(2, 4099);
		press(RIGHT);
		assertEquals(100, get(canvas(), "betAmount"));
		press(LEFT_SOFT, RACE);
		// Mode 2 is the bet race; Order 7 checks mode 0 for training.
		assertEquals(2, raceInt("getMode"));
		raceToResult(13); // a short race beats the time to beat
		assertEquals(credits + 100 * (raceInt("getPayoutFactor") - 1), raceInt("getCredits"));
		press(LEFT_SOFT, CHAMPIONSHIP_MENU);
		menu(2, 4); // one bet a stage
		press(RIGHT_SOFT, CHAMPIONSHIP_MENU);
		assertEquals("", newErrors());
	}

	@Test
	@Order(6)
	void upgradeIsBoughtAfterConfirm() throws Exception {
		// After one level of upgrade 0 is bought, 4200 of the 5000 remain, so that level costs
		// 800, matching getUpgradePrice in RulesTest.
		invoke(race(), "setCredits", 5000);
		menu(1, 15);
		press(UP);
		assertSame(get(canvas(), "cmdBuy"), get(canvas(), "leftCommand"));
		press(LEFT_SOFT, 4101);
		press(LEFT_SOFT, 15);
		assertEquals(1, invoke(race(), "getUpgrade", 0));
		assertEquals(4200, raceInt("getCredits"));
		press(RIGHT_SOFT, CHAMPIONSHIP_MENU);
		// A new boat built from the race's upgrades shows that the bought level raises the top
		// speed to 400.
		Object boat = type("app.entity.Player").getConstructors()[0].newInstance(null, 13,
				invoke(race(), "getUpgrades"));
		assertEquals(400, invoke(boat, "getTopSpeed"));
		assertEquals("", newErrors());
	}

	@Test
	@Order(7)
	void trainingRacesAChosenOpponentOnAReachedLevel() throws Exception {
		// The presses that follow select opponentIndex 2 and race level 1, as asserted after
		// entering the race.
		menu(0, 5);
		press(DOWN);
		press(RIGHT);
		press(LEFT_SOFT, RACE);
		assertEquals(2, get(race(), "opponentIndex"));
		assertEquals(1, raceInt("getRaceLevel"));
		assertEquals(0, raceInt("getMode"));
		raceToResult(6);
		press(LEFT_SOFT, CHAMPIONSHIP_MENU);
		assertEquals("", newErrors());
	}

	@Test
	@Order(8)
	void pauseMenuResumesRestartsAndQuits() throws Exception {
		// Pause (state 259) freezes the clock over 300 ms; item 0 resumes it, item 1 restarts at
		// race state 0 with clock 0, and item 2 quits to the championship menu.
		menu(0, 5);
		press(LEFT_SOFT, RACE);
		press(LEFT_SOFT);
		waitFor(() -> raceState() == 2, 5000);
		press(RIGHT_SOFT, 259);
		int clock = raceInt("getClock");
		Thread.sleep(300);
		assertEquals(clock, raceInt("getClock"));
		menu(0, RACE);
		waitFor(() -> raceInt("getClock") > clock, 5000);
		press(RIGHT_SOFT, 259);
		menu(1, RACE);
		assertEquals(0, raceState());
		assertEquals(0, raceInt("getClock"));
		press(LEFT_SOFT);
		press(RIGHT_SOFT, 259);
		menu(2, CHAMPIONSHIP_MENU);
		assertEquals("", newErrors());
	}

	@Test
	@Order(9)
	void lastStageEndsTheChampionshipWithTheFinalPlace() throws Exception {
		// Jumps to the last stage index 8; with the bet already placed, item 2 leads straight to
		// state 4 as in Order 5.
		invoke(race(), "setLevel", 8);
		invoke(race(), "setBetPlaced", true);
		menu(2, 4);
		press(LEFT_SOFT, RACE);
		raceToResult(6);
		press(LEFT_SOFT, 4098);
		press(RIGHT_SOFT, 11);
		press(LEFT_SOFT, 12);
		press(LEFT_SOFT, 14);
		// place is the 1-based position of racer 0 in the final ranking, e.g. ranking {3, 0, ...}
		// gives 2.
		int place = 1;
		while (((int[]) invoke(race(), "getRanking"))[place - 1] != 0) {
			place++;
		}
		assertEquals(text(146).replace("{0}", "" + place), String.join(" ", (String[]) get(canvas(), "lines")));
		press(LEFT_SOFT, 4100);
		press(LEFT_SOFT, CHAMPIONSHIP_MENU);
		// Level 9, one past the last stage index 8, marks the finished championship.
		assertEquals(9, raceInt("getLevel"));
		assertEquals(text(145), invoke(canvas(), "getHintText"));
		newErrors(); // the prize of a tenth stage is looked up and not found
	}

	@Test
	@Order(10)
	void recordsHoldThePlayersTimes() throws Exception {
		// From the championship menu via state 257 back to the main menu, whose item 2 opens the
		// records in state 9.
		press(RIGHT_SOFT, 257);
		press(RIGHT_SOFT, MAIN_MENU);
		menu(2, 9);
		String[] lines = (String[]) get(canvas(), "lines");
		assertTrue(lines[2].startsWith("BAAAAAA."), lines[2]); // the championship record
		assertTrue(lines[8].startsWith("BAAAAAA."), lines[8]); // the record of stage 1
		int size = (Integer) get(canvas(), "pageSize");
		// Screen counts glyph images by their y, so row r of each page must hold as many glyphs at
		// y = 22 + r * lineHeight as its line has characters, and none past the end; DOWN turns to
		// the next page.
		int lineHeight = (Integer) get(get(canvasClass(), "whiteFont"), "lineHeight");
		for (int page = 0; page * size < lines.length; page++) { // each page the next lines, the last page the rest
			assertEquals(page, get(canvas(), "pageIndex"));
			Screen screen = new Screen();
			invoke(canvas(), "drawPage", screen, 0);
			for (int row = 0, i = page * size; row < size; row++, i++) {
				assertEquals(i < lines.length ? lines[i].length() : 0, screen.glyphs.getOrDefault(22 + row * lineHeight, 0),
						"line " + i);
			}
			press(DOWN);
		}
		press(RIGHT_SOFT, MAIN_MENU);
		assertEquals("", newErrors());
	}

	@Test
	@Order(11)
	void settingsChangeMusicAtOnceAndDifficultyOnLeaving() throws Exception {
		menu(1, 260);
		menu(2, 260);
		// After these two selections the title music is off; the next LEFT_SOFT on the same item
		// turns it on at once, while the difficulty set with UP and RIGHT is stored only on
		// leaving with RIGHT_SOFT.
		assertEquals(false, get(canvasClass(), "titleStarted"));
		press(LEFT_SOFT);
		assertEquals(true, get(canvasClass(), "titleStarted"));
		press(UP);
		press(RIGHT);
		press(RIGHT_SOFT, MAIN_MENU);
		assertEquals((byte) 2, get(canvasClass(), "difficultySetting"));
		assertEquals("", newErrors());
	}

	@Test
	@Order(12)
	void helpPagesAndScrollingAbout() throws Exception {
		// Help is state 261 and its second entry state 8; About (state 7) scrolls by itself, so
		// the interpolator's value must grow by more than 5 within 5 s.
		menu(3, 261);
		menu(1, 8);
		assertEquals(text(109), get(canvas(), "helpTitle"));
		assertSame(get(canvas(), "helpLines1"), get(canvas(), "lines"));
		press(RIGHT_SOFT, 261);
		press(RIGHT_SOFT, MAIN_MENU);
		menu(4, 7);
		int top = (Integer) invoke(get(canvas(), "interpolator"), "getValue");
		waitFor(() -> (Integer) invoke(get(canvas(), "interpolator"), "getValue") > top + 5, 5000);
		press(RIGHT_SOFT, MAIN_MENU);
		assertEquals("", newErrors());
	}

	@Test
	@Order(13)
	void keypadCodesToggleTheCheats() throws Exception {
		menu(2, 9);
		// The characters' codes are the keypad key codes; 1980 and 2005 each switch one cheat on.
		for (int key : "19802005".toCharArray()) {
			press(key);
		}
		assertEquals(true, get(canvasClass(), "cheatA"));
		assertEquals(true, get(canvasClass(), "cheatB"));
		// Typing 1980 again turns cheatA off, so the code toggles; cheatB is then cleared through
		// its field.
		for (int key : "1980".toCharArray()) {
			press(key);
		}
		assertEquals(false, get(canvasClass(), "cheatA"));
		set(canvasClass(), "cheatB", false);
		press(RIGHT_SOFT, MAIN_MENU);
	}

	static int savedCredits;

	@Test
	@Order(14)
	void exitSavesAndEndsTheMidlet() throws Exception {
		// Kept for Order 15, which must find the same credits after the relaunch.
		savedCredits = raceInt("getCredits");
		menu(1, 260);
		menu(2, 260); // music off
		press(RIGHT_SOFT, MAIN_MENU);
		// RIGHT_SOFT on the main menu exits; the wait ends once MainMIDlet is no longer
		// MicroEmulator's current MIDlet.
		press(RIGHT_SOFT);
		waitFor(() -> !org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("ng.games.MainMIDlet"),
				10000);
		assertEquals(268435456, state());
		// Every one of the five clips must have released its player on exit.
		for (String clip : new String[] { "titleClip", "explosionClip", "boostClip", "clashClip", "barrelClip" }) {
			assertNull(get(get(canvasClass(), clip), "player"), clip + " released");
		}
		assertEquals("", newErrors());
	}

	@Test
	@Order(15)
	void nextStartContinuesWhereThePlayerStopped() throws Exception {
		// launch keeps the record store, so the difficulty, records, name, level and credits must
		// come back from what the exit saved.
		launch();
		assertEquals((byte) 2, get(canvasClass(), "difficultySetting"));
		assertTrue(((String[][]) get(canvasClass(), "scoreNames"))[0][0].equals("BAAAAAA"));
		menu(0, 257);
		menu(0, CHAMPIONSHIP_MENU);
		assertEquals("BAAAAAA", invoke(race(), "getName"));
		assertEquals(9, raceInt("getLevel"));
		assertEquals(savedCredits, raceInt("getCredits"));
		assertEquals("", newErrors());
	}
}
