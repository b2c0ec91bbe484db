import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

// starts the real MIDlet in MicroEmulator's headless host and plays it with the phone's keys
final class Phone
{
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4;

    static ClassLoader loader;

    static void start() throws Exception
    {
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory", "cMIDlet"}));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while(loader == null && System.currentTimeMillis() < end)
        {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if(midlet != null && midlet.getClass().getName().equals("cMIDlet"))
                loader = midlet.getClass().getClassLoader();
            Thread.sleep(100);
        }
    }

    static Field field(String cls, String name) throws Exception
    {
        Field f = Class.forName(cls, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception
    {
        return get("GameView", name);
    }

    static Object get(String cls, String name) throws Exception
    {
        return field(cls, name).get(null);
    }

    static int state() throws Exception
    {
        return (Integer)get("gameState");
    }

    static void set(String cls, String name, Object value) throws Exception
    {
        field(cls, name).set(null, value);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception
    {
        Method m = Class.forName("GameView", true, loader).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static String text(int bank, int id) throws Exception
    {
        return (String)call("getText", new Class<?>[] {int.class, int.class}, bank, id);
    }

    // waits until the game is in the state, false on a time-out
    static boolean waitFor(int state, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while(state() != state)
        {
            if(System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
        return true;
    }

    static void press(int code) throws Exception
    {
        hold(code, 250);
        Thread.sleep(250);
    }

    static void hold(int code, long millis) throws Exception
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    // start, skip the intro, answer "sound?" with no, and pass the title
    static void toMainMenu() throws Exception
    {
        start();
        if(!waitFor(6, 40000))
            throw new AssertionError("no sound question");
        Thread.sleep(1500);
        press(FIRE);
        waitFor(5, 3000);
        Thread.sleep(1500);
        press(FIRE);
        waitFor(6, 3000);
        Thread.sleep(1200);
    }

    // moves the menu cursor to the item and presses fire
    static void choose(int item) throws Exception
    {
        for(int i = 0; i < 12 && (Integer)get("menuCursor") != item; i++)
            press(DOWN);
        press(FIRE);
        Thread.sleep(300);
    }

    // a field of one of the game's objects
    static Object value(Object object, String name) throws Exception
    {
        return object.getClass().getField(name).get(object);
    }

    static Object hero(String name) throws Exception
    {
        return value(get("GameObject", "player"), name);
    }

    static void setHero(String name, int value) throws Exception
    {
        Object hero = get("GameObject", "player");
        hero.getClass().getField(name).setInt(hero, value);
    }

    // from the main menu: Challenge, New game, the first stage loads; a key starts it
    static void playFirstStage() throws Exception
    {
        choose(1);
        choose(2);
        waitFor(15, 3000);
        enterStage(3000);
    }

    // on a stage's loading screen: a key starts it; false if play did not begin in time
    static boolean enterStage(long millis) throws Exception
    {
        Thread.sleep(1500);
        press(FIRE);
        boolean playing = waitFor(16, millis);
        Thread.sleep(1200);
        return playing;
    }

    // "* # 1 3" on the main or pause menu
    static void cheat() throws Exception
    {
        for(int code : new int[] {42, 35, 49, 51})
            press(code);
    }
}
