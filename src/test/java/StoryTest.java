/*
 * Plays the story arena's rounds in one emulator session, with tests run in name order so each
 * starts where the last stopped. startRound goes from the story menu through loading (state 14) to
 * play (state 16) and waits out the intro. quitToStoryMenu pauses the game and goes back to the
 * story menu. beatTheRound clears foes by placing the hero beside each one and striking. Tests
 * also write fields such as timeLeft and currentLevel to reach round ends quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the story arena's rounds, from the main menu
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.toMainMenu();
    }

    // from the story menu: New game (2) or Continue (1), the loading screen, the round's intro
    static void startRound(int item) throws Exception
    {
        Phone.choose(item);
        assertTrue(Phone.waitFor(14, 2000));
        Thread.sleep(1500);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(16, 2000));
        // stageState 0 lasts through the intro. The wait is capped at 5 s, and one more second
        // lets play settle.
        for(int i = 0; i < 50 && (Integer)Phone.get("stageState") == 0; i++)
            Thread.sleep(100);
        Thread.sleep(1000);
    }

    // pause, then the pause menu's "main menu" goes back to the story menu
    static void quitToStoryMenu() throws Exception
    {
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(17, Phone.state());
        Phone.choose(5);
        assertTrue(Phone.waitFor(6, 2000));
        assertEquals(2, Phone.get("menuSelection"));
        Thread.sleep(1200);
    }

    // walks up to each foe and strikes until none is left
    static void beatTheRound() throws Exception
    {
        // Each pass puts the hero 12 * 256 (3072) left of the first foe, clears his flags and
        // presses fire. 40 passes cap the loop if a foe survives.
        for(int i = 0; i < 40 && (Integer)Phone.get("enemyCount") > 0; i++)
        {
            Object foe = ((Object[])Phone.get("enemies"))[0];
            Phone.setHero("x", (Integer)Phone.value(foe, "x") - 12 * 256);
            Phone.setHero("flags", 0);
            Phone.press(Phone.FIRE);
        }
    }

    @Test
    public void a_newGameIntroducesRoundOneThenFightsAgainstTheClock() throws Exception
    {
        // The first choose(2) leaves the main menu for the story menu, where startRound's item 2
        // starts a new game.
        Phone.choose(2);
        startRound(2);
        assertEquals(true, Phone.get("storyMode"));
        assertEquals(1, Phone.get("currentLevel"));
        assertEquals(1, Phone.get("stageState"));
        int time = (Integer)Phone.get("timeLeft");
        Thread.sleep(500);
        assertTrue((Integer)Phone.get("timeLeft") < time);
    }

    @Test
    public void b_winningRoundOneGivesTheBonusThenSaysMoreRoundsAreLocked() throws Exception
    {
        beatTheRound();
        // The 100 ms wait only confirms play is still running. After that, stageState must reach 2
        // within 3 s.
        assertTrue(Phone.waitFor(16, 100));
        for(int i = 0; i < 30 && (Integer)Phone.get("stageState") != 2; i++)
            Thread.sleep(100);
        assertEquals(2, Phone.get("stageState"));
        Thread.sleep(300);
        assertTrue((Integer)Phone.get("highScore") > 0);
        Thread.sleep(1200);
        Phone.press(Phone.FIRE);
        // State 20 returns to state 6 without a key press, within 6 s.
        assertEquals(20, Phone.state());
        assertEquals(0, Phone.get("menuSelection"));
        assertTrue(Phone.waitFor(6, 6000));
    }

    @Test
    public void c_timeRunningOutEndsTheGameAndRestartBeginsAgain() throws Exception
    {
        Thread.sleep(1000);
        Phone.choose(2);
        startRound(2);
        // With timeLeft at 2, the clock runs out within 600 ms and levelOutcome becomes 2. The
        // right soft key then restarts at round 1, in the intro.
        Phone.set("GameView", "timeLeft", 2);
        Thread.sleep(600);
        assertEquals(2, Phone.get("levelOutcome"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.get("stageState"));
        assertEquals(1, Phone.get("currentLevel"));
    }

    @Test
    public void d_continueResumesTheSavedRound() throws Exception
    {
        for(int i = 0; i < 50 && (Integer)Phone.get("stageState") == 0; i++)
            Thread.sleep(100);
        Thread.sleep(1000);
        // currentLevel is set to 3 before quitting, so Continue can be shown to bring back round
        // 3.
        Phone.set("GameView", "currentLevel", 3);
        quitToStoryMenu();
        startRound(1);
        assertEquals(3, Phone.get("currentLevel"));
        assertEquals(1, Phone.get("stageState"));
    }

    @Test
    public void e_roundFifteenEndsWithThePictureAndItsReward() throws Exception
    {
        Phone.press(Phone.SOFT_RIGHT);
        // The cheat keys are entered on the pause menu, and the game must still be paused within 5
        // s. Fire then resumes play with currentLevel forced to 15.
        Phone.cheat();
        assertTrue(Phone.waitFor(17, 5000));
        Phone.set("GameView", "currentLevel", 15);
        Phone.press(Phone.FIRE);
        Thread.sleep(1200);
        quitToStoryMenu();
        startRound(1);
        Phone.press(42);
        for(int i = 0; i < 30 && (Integer)Phone.get("stageState") != 2; i++)
            Thread.sleep(100);
        Thread.sleep(1200);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.get("stageState"));
        // unlockFlags is cleared before the last fire. That fire must lead to state 8 with
        // rangeStart 15 and bit 256 set in unlockMask.
        Phone.set("GameView", "unlockFlags", 0);
        Thread.sleep(1200);
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.state());
        assertEquals(15, Phone.get("rangeStart"));
        assertEquals(256, (Integer)Phone.get("GameObject", "unlockMask") & 256);
        Thread.sleep(1200);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.get("menuSelection"));
    }
}
