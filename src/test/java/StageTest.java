/*
 * Plays the challenge stages as one continuous run in a single emulator session. The class setup
 * opens stage 1, and each test then works on whatever state the test before it left.
 * Name-ascending order makes the letter prefixes the running order, so running a test alone, or
 * renaming one, breaks its preconditions. Tests send real key codes, read and write the game's
 * static fields by reflection, and sleep so that the game loop can react.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// the challenge stages, played with the keys from stage 1 on
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest
{
    /**
     * Runs once for the whole class, so every test shares the session opened here and stage 1 is
     * already loading when the first test begins.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.toMainMenu();
        Phone.playFirstStage();
    }

    @Test
    public void a_openingCutscenePlaysAndSkips() throws Exception
    {
        assertEquals(16, Phone.state());
        assertTrue((Boolean)Phone.get("inScript"));
        // While a script is playing, the right soft key only skips it and the state stays 16.
        // Outside a script, the same key pauses the game (test c).
        Phone.press(Phone.SOFT_RIGHT);
        Thread.sleep(300);
        assertFalse((Boolean)Phone.get("inScript"));
        assertEquals(16, Phone.state());
    }

    @Test
    public void b_heroStandsOnTheFloorAndTheMapEdgeStopsHim() throws Exception
    {
        // Holding left for 1.5 s pushes the hero into the map edge. He must stop at x 5 << 8
        // (1280) and stand at y 9 << 12 (36864).
        Phone.hold(Phone.LEFT, 1500);
        Thread.sleep(300);
        assertEquals(9 << 12, Phone.hero("y"));
        assertEquals(5 << 8, Phone.hero("x"));
    }

    @Test
    public void c_pauseMenuResumes() throws Exception
    {
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(17, Phone.state());
        assertEquals(5, Phone.get("menuSelection"));
        Phone.press(Phone.FIRE);
        assertEquals(16, Phone.state());
        Thread.sleep(1000);
    }

    @Test
    public void ca_pauseRestartBeginsTheStageAgain() throws Exception
    {
        // Moving the hero to 12 * 4096 (49152) first makes the restart visible: item 4 of the
        // pause menu must put him back at x 40 << 8 (10240).
        Phone.setHero("x", 12 * 4096);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(4);
        assertEquals(16, Phone.state());
        assertEquals(40 << 8, Phone.hero("x"));
        Thread.sleep(1200);
        // After the restart, the right soft key must leave no script running, so later tests begin
        // in plain play.
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean)Phone.get("inScript"));
    }

    @Test
    public void cb_timeFreezeOnceWonRunsOnSand() throws Exception
    {
        // Key 48 (the 0 key) does nothing until bit 32 of unlockMask is set. The mask is reset to
        // 0 at the end so later tests are not affected.
        Phone.press(48);
        assertFalse((Boolean)Phone.get("GameObject", "frozen"));
        Phone.set("GameObject", "unlockMask", 32);
        Phone.press(48);
        assertTrue((Boolean)Phone.get("GameObject", "frozen"));
        // While frozen, frameCount must not advance over half a second, and the hero's params[5]
        // must stay below 100.
        int frames = (Integer)Phone.get("frameCount");
        Thread.sleep(500);
        assertEquals(frames, Phone.get("frameCount"));
        assertTrue(((int[])Phone.hero("params"))[5] < 100);
        Phone.press(48);
        assertFalse((Boolean)Phone.get("GameObject", "frozen"));
        Phone.set("GameObject", "unlockMask", 0);
    }

    @Test
    public void cc_leavingTheAppPausesAndComingBackRuns() throws Exception
    {
        // Calling the lifecycle directly, as leaving and returning to the app would, must land in
        // state 17 with paused cleared. Only fire then resumes play.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(500);
        assertEquals(17, Phone.state());
        assertFalse((Boolean)Phone.get("paused"));
        Phone.press(Phone.FIRE);
        assertEquals(16, Phone.state());
        Thread.sleep(1000);
    }

    @Test
    public void d_aFoeStrikesAndDeathOpensTheDialog() throws Exception
    {
        Phone.hold(Phone.RIGHT, 1600);
        // At 16 * 4096 (65536), 2.5 s must cost the hero health. Setting health to 0 then forces a
        // death, which gives levelOutcome 1.
        Phone.setHero("x", 16 * 4096);
        Thread.sleep(2500);
        assertTrue((Integer)Phone.hero("health") < 100);
        Phone.setHero("health", 0);
        Thread.sleep(1500);
        assertEquals(1, Phone.get("levelOutcome"));
    }

    @Test
    public void e_retryResumesAtTheCheckpointWithPickupsStillGone() throws Exception
    {
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.get("levelOutcome"));
        assertEquals(1, Phone.get("retryCount"));
        Thread.sleep(1200);
        // A 1.2 s walk right from 20 * 4096 must move checkpointX past that point. The coin count
        // is read before the second death, so the retry can be shown to keep it and to respawn
        // exactly at checkpointX.
        Phone.setHero("x", 20 * 4096);
        Phone.hold(Phone.RIGHT, 1200);
        assertTrue((Integer)Phone.get("checkpointX") > 20 * 4096);
        int coins = (Integer)Phone.get("coinCount");
        Phone.setHero("health", 0);
        Thread.sleep(1500);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.get("retryCount"));
        assertEquals(Phone.get("checkpointX"), Phone.hero("x"));
        assertEquals(coins, Phone.get("coinCount"));
    }

    @Test
    public void f_winningShowsRewardsResultsAndOpensStage2() throws Exception
    {
        // Up to 60 rounds of walking right and pressing fire, stopping as soon as the state leaves
        // 16.
        for(int i = 0; i < 60 && Phone.state() == 16; i++)
        {
            Phone.hold(Phone.RIGHT, 400);
            Phone.press(Phone.FIRE);
        }
        assertEquals(18, Phone.state());
        for(int i = 0; i < 10 && Phone.state() == 18; i++)
            Phone.press(Phone.FIRE);
        assertEquals(19, Phone.state());
        assertTrue(((int[])Phone.get("bestScores"))[0] > 0);
        assertEquals(2, Phone.get("unlockedLevels"));
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.get("levelIndex"));
        assertTrue(Phone.waitFor(15, 2000));
    }

    @Test
    public void g_leverOpensTheDoorAndSkippingTheClosingCutsceneWins() throws Exception
    {
        assertTrue(Phone.enterStage(2000));
        Phone.setHero("x", 20 * 4096 + 2048);
        Thread.sleep(600);
        // The door is the object of type 131079, with slot 0 used if no object matches.
        Object door = ((Object[])Phone.get("activeObjects"))[0];
        for(Object o : (Object[])Phone.get("activeObjects"))
            if(o != null && (Integer)Phone.value(o, "type") == 131079)
                door = o;
        assertEquals(2, Phone.value(door, "state"));
        Phone.setHero("x", 45 * 4096);
        // Waits at most 3 s for a script with scriptMode below 9 to start. Skipping that script
        // must go straight to state 18.
        for(int i = 0; i < 30 && !((Boolean)Phone.get("inScript") && (Integer)Phone.get("scriptMode") < 9); i++)
            Thread.sleep(100);
        Thread.sleep(300);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(18, Phone.state());
    }

    @Test
    public void h_bladesOfStage8Swing() throws Exception
    {
        for(int i = 0; i < 10 && Phone.state() != 8; i++)
            Phone.press(Phone.FIRE);
        // Setting levelIndex to 6 before the right soft key makes that stage load instead of the
        // next one.
        Phone.set("GameView", "levelIndex", 6);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(15, 2000));
        assertTrue(Phone.enterStage(2000));
        Phone.setHero("x", 19 * 4096);
        Object blade = ((Object[])Phone.get("blades"))[0];
        int from = (Integer)Phone.value(blade, "x");
        Thread.sleep(500);
        assertTrue((Integer)Phone.value(blade, "x") != from);
    }
}
