/*
 * drives the help menu through the Phone harness: a moves page's script demo must move its actor
 * and restart with a new one, pages wrap, a reward page stays shut until unlockMask is set, and a
 * later page runs its script for many ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// help pages whose demos are played by scripts of /l12
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpTest
{
    /**
     * runs once; the tests then run in name order and share the phone, so each starts where the
     * previous one left it.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.toMainMenu();
    }

    @Test
    public void a_movesShowSevenDemosThatPlayAndLoop() throws Exception
    {
        Phone.choose(5);
        Phone.choose(1);
        assertEquals(8, Phone.state());
        assertTrue((Boolean)Phone.get("inScript"));
        Object actor = ((Object[])Phone.get("scriptObjects"))[0];
        int from = (Integer)Phone.value(actor, "x");
        Thread.sleep(600);
        // the demo actor moves right within 600 ms.
        assertTrue((Integer)Phone.value(actor, "x") > from);
        Thread.sleep(2500);
        assertTrue((Boolean)Phone.get("inScript"));
        // after the demo ends a new actor replaces the old one while the script keeps running.
        assertTrue(((Object[])Phone.get("scriptObjects"))[0] != actor);
        Phone.press(Phone.LEFT);
        // LEFT from the first page wraps to 6, and two RIGHTs go 6, 0, 1, so there are seven
        // pages.
        assertEquals(6, Phone.get("page"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.get("page"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(4, Phone.get("menuSelection"));
    }

    @Test
    public void b_rewardsSayLockedUntilWon() throws Exception
    {
        Phone.choose(2);
        assertEquals(7, Phone.get("page"));
        Thread.sleep(300);
        // with unlockMask still clear, page 7 stays shut.
        assertFalse((Boolean)Phone.get("pageOpen"));
        Phone.set("GameObject", "unlockMask", 2);
        Phone.press(Phone.RIGHT);
        // after unlockMask is set to 2, page 8 opens and plays a script.
        assertEquals(8, Phone.get("page"));
        assertTrue((Boolean)Phone.get("pageOpen"));
        assertTrue((Boolean)Phone.get("inScript"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.get("menuSelection"));
    }

    @Test
    public void c_sandGlassPageShowsTimeStopping() throws Exception
    {
        Phone.cheat();
        assertTrue(Phone.waitFor(6, 5000));
        Phone.choose(5);
        Phone.choose(2);
        for(int i = 0; i < 5; i++)
            Phone.press(Phone.RIGHT);
        // pages 7 plus five RIGHTs.
        assertEquals(12, Phone.get("page"));
        int most = 0;
        for(int i = 0; i < 80; i++, Thread.sleep(100))
            most = Math.max(most, (Integer)Phone.get("scriptTicks"));
        // scriptTicks is sampled for eight seconds and must pass 30.
        assertTrue(most > 30);
    }
}
