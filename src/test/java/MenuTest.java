/*
 * walks the main menu through the Phone harness: options persisted, high scores, three wrapping
 * control pages, scrolling credits, the cheat turning unlocks on and off, and the exit question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the front end, from the main menu; each test comes back to it
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    /**
     * runs once; the tests then run in name order and share the phone, each ending back on the
     * main menu.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.toMainMenu();
    }

    @Test
    public void a_optionsToggleAndAreKeptInTheRecordStore() throws Exception
    {
        assertEquals(0, Phone.get("menuSelection"));
        Phone.choose(3);
        assertEquals(3, Phone.get("menuSelection"));
        Phone.choose(3);
        assertFalse((Boolean)Phone.get("hintsEnabled"));
        assertEquals("Hints: off", Phone.call("menuText", new Class<?>[] {int.class}, 16));
        Phone.set("GameView", "hintsEnabled", true);
        Phone.call("persistRecord", new Class<?>[] {boolean.class}, false);
        // persistRecord(false) brings back the stored off value over the true set just before,
        // showing the choice was kept.
        assertFalse((Boolean)Phone.get("hintsEnabled"));
        Phone.choose(3);
        assertTrue((Boolean)Phone.get("hintsEnabled"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.get("menuSelection"));
    }

    @Test
    public void b_highScoresOpenAndGoBack() throws Exception
    {
        Phone.choose(4);
        assertEquals(7, Phone.state());
        assertEquals("High scores", Phone.text(0, 4));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(6, Phone.state());
    }

    @Test
    public void c_controlsHaveThreePagesThatWrap() throws Exception
    {
        Phone.choose(5);
        assertEquals(4, Phone.get("menuSelection"));
        Phone.choose(3);
        assertEquals(9, Phone.state());
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.get("page"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        // LEFT twice from page 1 goes 0 then wraps to 2.
        assertEquals(2, Phone.get("page"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.get("menuSelection"));
    }

    @Test
    public void d_aboutScrollsTheCredits() throws Exception
    {
        Phone.choose(6);
        assertEquals(10, Phone.state());
        int before = (Integer)Phone.get("scrollPos");
        Thread.sleep(1000);
        // scrollPos grows over one second.
        assertTrue((Integer)Phone.get("scrollPos") > before);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(6, Phone.state());
    }

    @Test
    public void e_cheatCodeOpensEverythingAndSaysSo() throws Exception
    {
        Phone.cheat();
        // the cheat shows state 20, unlocks 10 levels, then returns to state 6 within five
        // seconds.
        assertEquals(20, Phone.state());
        assertTrue((Boolean)Phone.get("cheatMode"));
        assertEquals(10, Phone.get("unlockedLevels"));
        assertTrue(Phone.waitFor(6, 5000));
    }

    @Test
    public void f_pickersOfferWhatIsOpenThenCheatGoesOff() throws Exception
    {
        Phone.choose(1);
        Phone.choose(2);
        assertEquals(11, Phone.state());
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get("menuPage"));
        Phone.press(Phone.FIRE);
        assertEquals(12, Phone.state());
        Phone.press(Phone.DOWN);
        // one DOWN in the level picker reaches index 4.
        assertEquals(4, Phone.get("levelIndex"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.get("menuSelection"));
        Phone.cheat();
        // a second cheat turns it off and leaves one level open.
        assertFalse((Boolean)Phone.get("cheatMode"));
        assertEquals(1, Phone.get("unlockedLevels"));
        assertTrue(Phone.waitFor(6, 5000));
    }

    @Test
    public void g_exitAsksAndNoGoesBack() throws Exception
    {
        Phone.choose(7);
        assertEquals(6, Phone.get("menuSelection"));
        // choice 2 in the exit question goes back to the first entry.
        Phone.choose(2);
        assertEquals(0, Phone.get("menuSelection"));
    }

    @Test
    public void h_exitYesEndsTheMidlet() throws Exception
    {
        Phone.choose(7);
        Phone.choose(1);
        assertEquals(0, Phone.state());
        Thread.sleep(500);
        // the static instance stays set after the MIDlet ends.
        assertEquals(1, Phone.get("cMIDlet", "instance") == null ? 0 : 1);
    }
}
