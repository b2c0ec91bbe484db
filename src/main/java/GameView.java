/*
 * Runs a whole MIDP game on one GameCanvas. The constructor starts a worker thread that plays the
 * intro, loads resource packs and then repaints one frame per frameRate tenths of a second. paint
 * dispatches on the static gameState to one handler per screen: splash, credits, loading, menus,
 * help, stage or story play, results and messages. Nearly all state is static and shared by those
 * handlers, the key callbacks and the object lists that addObject and removeObject keep. A play
 * frame runs scripts or object logic, eases the camera, scrolls a wrap-around tile buffer into
 * view and draws the HUD, and a small byte-code interpreter drives cutscenes. Options, unlocks,
 * story progress and best scores persist in one RecordStore record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameView extends GameCanvas implements Runnable
{

    public static String menuItems[][] = new String[5][];
    public static Random rng = new Random();
    /**
     * Replaced by the MIDlet-Version application property in loadGameAssets; drawAboutFrame
     * appends it to about line index 2.
     */
    public static String appVersion = "x.x.x";

    private static String KEY_MIDLET_VERSION = "MIDlet-Version";
    /**
     * Name of the RecordStore that persistRecord opens, creating it on first use.
     */
    private static String RECORD_STORE_NAME = "POPWW";
    /**
     * Credit pages indexed by page in drawCreditsFrame. runIntro shows pages 0, 1 and 2 for five
     * seconds each, and page 2 is laid out under the title image.
     */
    private static String creditTexts[] = {
        "\u00a9 2004 Northwind Games.\nAll Rights Reserved.\nNorthwind Games\nand the Northwind Games logo\nare trademarks of Northwind Games\nin the US\nand/or other countries.\nPOPWW is a registered\ntrademark of Bluepeak Media\nin the US\nand/or other countries.",
        "Prince Of Persia\nWarrior Within\n\nAlso available on\nPC,\nPS2,\nXbox\nand\nGame Cube.",
        "www.title.example"
    };

    /**
     * Current screen. paint switches on it, and run keeps looping until it becomes 0, which only
     * handleMenuAction case 26 sets here.
     */
    public static int gameState;
    /**
     * State that drawMessage and drawMessageView switch back to when their message closes.
     */
    public static int returnState;
    /**
     * Frames spent in the current state. pushState, popState and most transitions zero it, and
     * handlers that increment it build their static picture in the offscreen image when it reaches
     * 1.
     */
    public static int stateCounter = 0;
    /**
     * Set by releaseDisplay so that the next refreshDisplay makes this canvas current again.
     */
    public static boolean displayReleased = false;
    /**
     * True between hideNotify and showNotify. run and paint skip all game work while it is set.
     */
    public static boolean paused = false;
    /**
     * Re-entry guard: paint sets it while running and clears it at the end, and renderFrame spins
     * while it is set.
     */
    public static boolean painting = false;
    public static Sprite introSprite;
    public static Sprite titleSprite;
    public static Sprite loadingSprite;
    public static Sprite fontSprite;
    public static Sprite sprites[];
    public static Sprite tileSprites[];
    public static Sprite levelSprites[];
    /**
     * Eased camera offset used for drawing, in world units shifted left by 8. It is also installed
     * as GameObject.camera. Values are zero or negative because it is the negated scroll position.
     */
    public static GameObject cameraPos;
    public static GameObject playerObj;
    // key sequence that toggles the cheat mode on the main and pause menus
    private static int tapPattern[] = {
        262144, 524288, 2, 8
    };
    private static int tapCount = 0;
    private static long lastTapTime = 0L;
    private static boolean cheatMode = false;
    /**
     * 0 while playing; 1 once the player object is in state 9 with its animation done; 2 when the
     * story timer reaches 0. A non-zero value blocks the pause key and shows the end-of-attempt
     * panel.
     */
    public static int levelOutcome = 0;
    /**
     * Frame length in tenths of a second for the run loop, so 1 gives 100 ms per frame.
     * resetRuntime puts it back to 1.
     */
    public static int frameRate = 1;
    /**
     * When set, updateCamera follows this object instead of the player and skips the facing and
     * raise offsets.
     */
    public static GameObject overrideCam = null;
    public static boolean hintsEnabled = true;
    /**
     * Bit mask of screen parts to redraw, with -1 requesting everything. Bit meanings depend on
     * the state, such as bit 0 for the full loading screen and bit 1 for its bar.
     */
    public static int redrawFlags = -1;
    /**
     * Each menu row: entry 0 is the title text id, entries 1 to length-3 are items, and the last
     * two are the actions of the left and right soft keys. Text id 38 means no title or label,
     * action 32 activates the item under the cursor and 31 goes back. Flags in the high bits are
     * ORed onto entries at runtime, as handleMenuAction does for menus 1 and 2.
     */
    public static int menus[][] = {
        {
            38, 1, 2, 3, 4, 5, 6, 7, 38, 32
        }, {
            1, 9, 8, 31, 32
        }, {
            2, 11, 10, 31, 32
        }, {
            3, 12, 14, 16, 31, 32
        }, {
            5, 18, 19, 20, 31, 32
        }, {
            38, 22, 3, 20, 23, 24, 7, 31, 32
        }, {
            25, 26, 27, 31, 32
        }, {
            28, 29, 30, 38, 32
        }
    };
    /**
     * Path of the open resource pack, kept so readChunk can reopen the file when chunks were not
     * preloaded.
     */
    public static String resourcePath;
    public static int chunkCount;
    /**
     * Byte offset of each chunk within the data area. The last entry only marks where the final
     * chunk ends, so just chunkCount-1 chunks can be read.
     */
    public static int chunkOffsets[];
    /**
     * Chunk bytes, filled only when loadResourceFile is asked to preload. releaseChunk nulls
     * single entries to free memory early.
     */
    public static byte chunkData[][];
    public static boolean soundEnabled = false;
    public static boolean vibrateEnabled = true;
    /**
     * One rewindable stream per tune, read from intro-pack chunks 5 to 9 and reused on every
     * playSound call.
     */
    public static ByteArrayInputStream soundStreams[];
    public static Player soundPlayer;
    public static long lastVibrateTime = 0L;
    /**
     * Content types for Manager.createPlayer; playSound passes only the MIDI entry.
     */
    public static String soundTypes[] = {
        "audio/x-tone-seq", "audio/x-wav", "audio/midi"
    };
    public static int frameCount;
    public static long frameStart;
    public static boolean pendingRefresh;
    public static Graphics screenGraphics;
    /**
     * Splash animation step, counted from -1 up to 118 by runIntro.
     */
    public static int introStep = -1;
    public static int rayColors[] = {
        0x333300, 0x663300, 0xcc6600, 0xff6633, 0xffffff, 0xffffff, 0xffffff, 0xffffff
    };
    /**
     * Two horizontal insets per row for 20 rows in each of 8 colour bands, filled by initRays and
     * read back by drawRays in the same order.
     */
    public static int rayPoints[] = new int[320];
    /**
     * Progress step of the loading screen. -1 means no loading screen is up, so advanceLoad does
     * nothing.
     */
    public static int loadStep = -1;
    /**
     * Number of progress squares already lit, 0 to 20.
     */
    public static int barLevel = 0;
    /**
     * Eight-deep stack of screen, menu id and cursor, saved by pushState and restored by popState.
     * stackIndex is -1 when the stack is empty.
     */
    public static int stateStack[] = new int[8];
    public static int menuIdStack[] = new int[8];
    public static int menuCursorStack[] = new int[8];
    public static int stackIndex = -1;
    /**
     * Index into menus of the menu shown, set by setMenu. Several loops pop states until it is 0
     * to return to the main menu.
     */
    public static int menuSelection;
    /**
     * Index into menu of the highlighted entry, kept between 1 and menu.length-3.
     */
    public static int menuCursor;
    public static int menu[];
    /**
     * Count of entries that are not hidden. drawMenuBox and drawCursor use it to centre the list.
     */
    public static int menuItemCount;
    /**
     * Count of entries neither hidden nor disabled. At 0 the cursor is neither drawn nor moved.
     */
    public static int menuSelectableCount;
    /**
     * Advances each frame the cursor is drawn; values 0-3 and 4-7 of every 8 pick the two blink
     * palettes.
     */
    public static int blinkCounter = 0;
    /**
     * First and last page of the help or controls set being paged through. Equal values mean a
     * single page opened after a stage, which uses other keys.
     */
    public static int rangeStart = 0;
    public static int rangeEnd = 1;
    /**
     * Current page in the credits, help and controls screens. Help also passes it to startScript
     * as the script index.
     */
    public static int page;
    /**
     * False when the help page is locked, which also hides its script animation.
     */
    private static boolean pageOpen;
    /**
     * Y position of each of the 48 about lines within the scroll, or -1 for spacer lines that draw
     * nothing.
     */
    public static int aboutRowOffsets[];
    public static int aboutLength;
    /**
     * Scroll offset in pixels. scrollRow is the last 10-pixel row drawn, and scrollCount the ring
     * slot of the offscreen image that row went to.
     */
    public static int scrollPos;
    public static int scrollRow;
    public static int scrollCount;
    /**
     * Scroll speed in pixels shifted left by 8.
     */
    public static int scrollSpeed;
    /**
     * Stages playable in stage mode, kept between 1 and 10 by persistRecord.
     */
    public static int unlockedLevels = 1;
    /**
     * Stage being picked or played, 0 to 9. loadLevel receives it directly.
     */
    public static int levelIndex = 0;
    /**
     * Highest chapter row selectable on the chapter screen, with three stages per chapter.
     */
    public static int maxMenuPage;
    public static int menuPage;
    /**
     * Raised once per stage-mode play frame outside scripts while no outcome is shown.
     * drawStageResults subtracts a tenth of it from the score.
     */
    public static int deathCount;
    public static int coinCount;
    public static int bonusCount;
    public static int retryCount;
    public static int scoreTotal;
    /**
     * Best stage-mode score for each of the 10 stages.
     */
    public static int bestScores[] = new int[10];
    /**
     * Per-stage score thresholds: below scoreLow shows rating text 107, below scoreHigh text 108,
     * otherwise text 109.
     */
    public static short scoreLow[] = {
        110, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 8750
    };
    public static short scoreHigh[] = {
        610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 9250
    };
    /**
     * True for the 15-round story run, false for single stages. It changes what stagePlay,
     * placeLevelObjects and drawHud do.
     */
    public static boolean storyMode = false;
    /**
     * Highest story round reachable, kept between 1 and 15. Clearing a round at or above it ends
     * the run and returns to the menu.
     */
    public static int maxLevel = 1;
    /**
     * Story round, 1 to 15. roundIntro sets it to 0 for a moment to place the shared object group.
     */
    public static int currentLevel = 0;
    /**
     * Story round phase: 0 intro, 1 play, 2 round clear, 3 ending.
     */
    public static int stageState = 0;
    public static int stageTimer = 0;
    /**
     * Story health, params[5] value, time and score carried from one round to the next and saved
     * with the record.
     */
    public static int storyHealth = 0;
    public static int storySand = 0;
    public static int storyTime = 0;
    public static int storyScore = 0;
    /**
     * Story time in frames. The HUD shows timeLeft/10 seconds as minutes and seconds.
     */
    public static int timeLeft = 0;
    public static int roundScore = 0;
    public static int highScore = 0;
    public static int hitCount = 0;
    public static int timeBonus = 0;
    public static int roundBonus = 0;
    public static boolean needClear = false;
    public static int selectedItem = 0;
    public static int selectedIndex = 0;
    /**
     * Reward tables indexed by selectedItem: first text id, number of text pages and picture
     * frame.
     */
    public static final int rewardTextBase[] = {
        22, 26, 28, 30, 32, 36, 40
    };
    public static final int rewardPageCount[] = {
        4, 2, 2, 2, 4, 4, 3
    };
    public static final int rewardPicture[] = {
        0, 1, 2, 0, 3, 4, 0
    };
    /**
     * Set when drawStageResults stored a new best score, so the new-record line is shown.
     */
    public static boolean newHighScore;
    private static String messageText;
    private static long messageDuration;
    private static long messageStart;
    /**
     * HUD parts to redraw: bit 0 the top frame, bit 1 the top text, bit 16 the bottom panel, 17
     * the health bar, 18 the bar for player params[5], 19 the power icon. The mask 0xffff0000
     * covers the whole bottom panel.
     */
    public static int dirtyFlags = -1;
    /**
     * Item last drawn in each of the three HUD slots. -1 forces that slot to redraw.
     */
    public static int slotIcons[] = {
        0, 0, 0
    };
    /**
     * Bits of help pages already shown after a stage or after the story ending, so each is shown
     * only once. It is saved with the other options.
     */
    public static int unlockFlags = 0;
    /**
     * Text id shown in the HUD top bar for hudTextTimer more frames, or -1 for none.
     */
    public static int hudTextId = -1;
    public static int lastHudTextId = -1;
    public static int hudTextTimer = 0;
    /**
     * Last drawn bar length, -1 after a reset so that the first draw does not flash.
     */
    public static int lastHealth = -1;
    public static int healthFlashTimer = 0;
    public static int healthFlashFrom;
    public static int healthFlashTo;
    public static int lastMana = -1;
    public static int manaFlashTimer = 0;
    public static int manaFlashFrom;
    public static int manaFlashTo;
    public static boolean lastPowerOn = false;
    /**
     * fadeState: 0 off, 1 closing, 2 held closed, 3 opening. fadeLevel runs 0 to 4 and sets the
     * black band height in steps of 8 pixels.
     */
    public static int fadeLevel = 0;
    public static int fadeState = 0;
    /**
     * Text id from bank 3 shown in a bottom panel instead of the bars, or -1. While set, the play
     * area ends at y 89.
     */
    public static int overlayId = -1;
    /**
     * Object lists by layer: -1 goes to drawnObjects, 0 to updatedObjects, 3 to frontObjects and
     * any other layer to activeObjects. enemies and blades are subsets of activeObjects chosen by
     * type. Capacities are 48, 48, 128, 128, 128 and 128.
     */
    public static GameObject drawnObjects[];
    public static int drawnCount;
    public static GameObject updatedObjects[];
    public static int updatedCount;
    public static GameObject activeObjects[];
    public static int activeCount;
    public static GameObject frontObjects[];
    public static int frontCount;
    public static GameObject enemies[];
    public static int enemyCount;
    public static int totemCount;
    public static GameObject blades[];
    public static int bladeCount;
    /**
     * Kind byte of each block tile, from data pack chunk 5. buildBlockTileImages copies it into
     * tileImageKinds, where tileAt reads it.
     */
    public static byte tileMap[] = null;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static int mapSize = 0;
    /**
     * Per-level tile tables and cell maps from loadLevel; each map byte indexes its table. The
     * block and light tables and maps are freed once buildBlockTileImages has used them.
     */
    public static short backTiles[] = null;
    public static byte backMap[] = null;
    public static short blockTiles[] = null;
    public static byte blockMap[] = null;
    public static short lightTiles[] = null;
    public static byte lightMap[] = null;
    /**
     * For each map cell, the index of its image in tileImages, or -1 for none. tileImageKinds
     * gives the kind for each image index.
     */
    public static short tileImageIndex[] = null;
    public static byte tileImageKinds[] = null;
    public static int tileImageCount;
    /**
     * Distinct block and light tile pairs packed as block | light << 16, kept only while the
     * images are built.
     */
    public static int tilePairs[];
    public static Image tileImages[];
    public static Image backTileImages[];
    /**
     * Level currently loaded, or -1. Level 11 is the menu backdrop.
     */
    public static int loadedLevel = -1;
    /**
     * Checkpoint snapshot: the saveState arrays of active objects, with the stage and frame
     * counter at that time.
     */
    public static int savedObjects[][];
    public static int savedObjCount;
    public static int savedLevel = -1;
    public static int savedFrameCount;
    /**
     * Player respawn point in world units shifted left by 8. -1 means the start record of the
     * level data is used.
     */
    public static int checkpointX = -1;
    public static int checkpointY = -1;
    public static boolean checkpointFacesLeft = false;
    /**
     * runCommand code replayed with argument 1 after the objects are placed again; 0 means none.
     */
    public static int checkpointCommand = 0;
    /**
     * True only while placeLevelObjects runs, so that addObject numbers the objects being spawned.
     */
    public static boolean saving;
    public static int nextObjectId;
    public static int savedIdCount;
    /**
     * Ids of placed objects removed since the level started. savedIdsCopy is this list as it was
     * at the last checkpoint, and addObject refuses to add those ids back.
     */
    public static int savedIds[] = new int[128];
    public static int savedIdsLength;
    public static int savedIdsCopy[] = new int[128];
    public static int playerSpawned = 0;
    public static byte levelData[] = null;
    /**
     * Script blocks of the loaded level, read from its chunk 7.
     */
    public static byte scriptBytes[];
    public static boolean inScript = false;
    /**
     * Letterbox phase: startScript sets 19 and drawScriptBackdrop lowers it by 2 per frame down to
     * 0. stepScript runs no opcodes until it drops below 9.
     */
    public static int scriptMode;
    public static int scriptStep;
    public static int scriptStart;
    public static int scriptEnd;
    public static int scriptPos;
    public static int scriptTicks;
    public static int scriptWait;
    public static int scriptCamX;
    public static int scriptCamY;
    public static int scriptDx;
    public static int scriptDy;
    public static int scriptFrames;
    /**
     * Up to 16 actors created by script opcode 21. When the script ends, slot 0 gives the player's
     * position and facing bit.
     */
    public static GameObject scriptObjects[];
    /**
     * Small registers set by opcode 46 and added to animation ids by opcode 27.
     */
    public static int scriptVars[];
    public static int hintIndex;
    public static int hintTimer;
    public static int hintId;
    /**
     * When true, updateCamera moves toward -cameraMinX, -cameraMinY instead of following a target.
     * runCommand 254 sets it.
     */
    public static boolean cameraFree = false;
    public static int cameraMinX;
    public static int cameraMinY;
    public static int leftHoldTicks = 0;
    public static int rightHoldTicks = 0;
    public static int upHoldTicks = 0;
    public static int downHoldTicks = 0;
    /**
     * Camera target before easing, in the same units and sign as cameraPos.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Scroll position, in world units, that the tile buffer was last drawn for.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Map tile at the buffer's logical top-left corner, and the ring cell of the 14 by 13 grid of
     * 10-pixel cells that holds it.
     */
    public static int tileViewX = 0;
    public static int tileViewY = 0;
    public static int tileWrapX = 0;
    public static int tileWrapY = 0;
    public static boolean fullRedraw = false;
    /**
     * Shared offscreen picture, 14 tiles wide and 13 tall, one column wider than the 130-pixel
     * view so partial tiles can scroll in. Menus and static screens also build their pictures in
     * it.
     */
    public static Image offscreenImage = Image.createImage(140, 130);
    public static Graphics offscreenGraphics = offscreenImage.getGraphics();
    /**
     * Lit colour for each light palette index and block palette index, built by buildLightTables.
     */
    public static int colorTables[][];
    /**
     * Scratch buffers for one 10 by 10 tile: palette indices, then final ARGB pixels.
     */
    public static byte rowBuffer[] = new byte[100];
    public static int pixelBuffer[] = new int[100];
    /**
     * Frames of vertical shake left; updateView reads and counts it down.
     */
    public static int shakeTicks = 0;
    /**
     * Camera in whole world units at the last object position update; -1 forces an update.
     */
    public static int lastCamTileX = -1;
    public static int lastCamTileY = -1;
    public static boolean cameraMoved = true;
    /**
     * Rain drop heads: drops 0-15 are drawn short and drops 16-31 long.
     */
    public static int starX[] = new int[32];
    public static int starY[] = new int[32];
    public static int rainInit = 0;
    public static int snowLife[] = new int[40];
    public static int snowX[] = new int[40];
    public static int snowY[] = new int[40];
    public static int snowInit = 0;
    public static int sparkLife[] = new int[40];
    public static int sparkX[] = new int[40];
    public static int sparkY[] = new int[40];
    public static int sparkInit = 0;
    /**
     * Key bits from mapKey. heldKeys is the set seen this frame, pressedKeys the ones newly down,
     * nextKeys what the key callbacks gather for the next frame, and releasedKeys releases that
     * arrived before paint saw the press.
     */
    public static int heldKeys = 0;
    public static int pressedKeys = 0;
    public static int nextKeys = 0;
    public static int releasedKeys = 0;
    /**
     * Frames during which key presses are ignored, counted down by run.
     */
    public static int inputLock = 0;
    /**
     * Double-tap tracker: 1, 3 or 5 after one tap of the up, left or right key group, and 2, 4 or
     * 6 after a second tap within 500 ms.
     */
    public static int keyTapState = 0;
    public static long lastKeyTime = 0L;

    public GameView()
    {
        // false leaves key events unsuppressed, which keyPressed, keyRepeated and keyReleased
        // depend on. The thread starts last, after the canvas is made current.
        super(false);
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    public final void refreshDisplay()
    {
        // Makes the canvas current again only if releaseDisplay was called in between, then
        // requests a repaint.
        if(displayReleased)
        {
            displayReleased = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    public final void releaseDisplay()
    {
        displayReleased = true;
    }

    public final void shutdownDisplay()
    {
        // Closes the sound player before clearing the current displayable.
        stopSound();
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    public final void hideNotify()
    {
        paused = true;
        stopSound();
        redrawFlags = -1;
        dirtyFlags = -1;
        // Only live play moves to the pause menu: not while an end-of-attempt panel is up, and in
        // story mode only during the round's play phase. Other states simply stay paused until
        // showNotify.
        switch(gameState)
        {
        case 16:
            if(levelOutcome != 0)
                return;
            if(storyMode && stageState != 1)
                return;
            pushState();
            gameState = 17;
            setMenu(5, 1);
            break;
        }
    }

    public final void showNotify()
    {
        paused = false;
        // Clears the pause flag; play resumes from whatever state hideNotify left, often the pause
        // menu.
        stopSound();
    }

    // resource pack: 2-byte chunk count, 4-byte offsets, then the chunk bytes
    private static boolean loadResourceFile(String s, boolean flag)
    {
        // Drops the previous pack first, so only one pack is open at a time.
        clearResources();
        resourcePath = s;
        try
        {
            System.gc();
            DataInputStream inputstream = new DataInputStream("a".getClass().getResourceAsStream(s));
            System.gc();
            // Count and offsets are little-endian: bytes 03 00 give 3 chunks, followed by 12
            // offset bytes.
            chunkCount = inputstream.read() & 0xff;
            chunkCount += (inputstream.read() & 0xff) << 8;
            chunkOffsets = new int[chunkCount];
            for(int i = 0; i < chunkCount; i++)
            {
                chunkOffsets[i] = inputstream.read() & 0xff;
                chunkOffsets[i] += (inputstream.read() & 0xff) << 8;
                chunkOffsets[i] += (inputstream.read() & 0xff) << 16;
                chunkOffsets[i] += (inputstream.read() & 0xff) << 24;
            }

            if(flag)
            {
                chunkData = new byte[chunkCount][];
                // Chunks lie back to back after the offset table, so chunk j's length is the next
                // offset minus its own. A zero length leaves that entry null.
                for(int j = 0; j < chunkCount - 1; j++)
                {
                    int k = chunkOffsets[j + 1] - chunkOffsets[j];
                    if(k > 0)
                    {
                        chunkData[j] = new byte[k];
                        inputstream.readFully(chunkData[j]);
                    }
                }

            }
            inputstream.close();
            System.gc();
            return true;
        }
        catch(Exception exception)
        {
            // A read failure returns false with the pack state partly set; the callers shown here
            // do not check the result.
            return false;
        }
    }

    private static void clearResources()
    {
        resourcePath = null;
        chunkOffsets = null;
        chunkData = null;
        chunkCount = 0;
        System.gc();
    }

    private static void releaseChunk(int i)
    {
        // Uses the same bounds as readChunk; indices outside them are ignored.
        if(i < 0 || i >= chunkCount - 1)
        {
            return;
        }
        if(chunkData != null)
            chunkData[i] = null;
    }

    private static byte[] readChunk(int i, boolean flag)
    {
        // Returns null for out-of-range or empty chunks. With preloaded data and flag false, the
        // array held in chunkData itself is returned.
        if(i < 0 || i >= chunkCount - 1)
        {
            return null;
        }
        int j = chunkOffsets[i + 1] - chunkOffsets[i];
        if(j == 0)
        {
            return null;
        }
        if(chunkData != null)
        {
            if(flag)
            {
                byte abyte0[] = new byte[j];
                System.arraycopy(chunkData, i, abyte0, 0, j);
                return abyte0;
            } else
            {
                return chunkData[i];
            }
        }
        // Without preloading, the pack is reopened and skipped to the chunk: 2 bytes of count, 4
        // per offset, then the chunk's offset. With chunkCount 3 and offset 100 that skips 114
        // bytes. A failed read returns null, or the array allocated before the failure.
        byte abyte1[] = null;
        try
        {
            DataInputStream inputstream = new DataInputStream("a".getClass().getResourceAsStream(resourcePath));
            inputstream.skipBytes(2 + 4 * chunkCount + chunkOffsets[i]);
            abyte1 = new byte[j];
            inputstream.readFully(abyte1);
            inputstream.close();
        }
        catch(Exception exception) { }
        System.gc();
        return abyte1;
    }

    public static final void loadSoundStreams()
    {
        // Must run while the intro pack is open, since the tunes are its chunks 5 to 9. A missing
        // chunk leaves that slot null, and playSound then fails quietly for it.
        soundStreams = new ByteArrayInputStream[5];
        for(int i = 0; i < 5; i++)
        {
            try
            {
                byte abyte0[] = readChunk(5 + i, false);
                soundStreams[i] = new ByteArrayInputStream(abyte0);
            }
            catch(Exception exception) { }
            System.gc();
        }

    }

    public static final void playSound(int i)
    {
        // Code -1 vibrates for 500 ms, at most once per 500 ms and only with vibration on. Other
        // negative codes do nothing.
        if(i == -1)
        {
            if(vibrateEnabled && System.currentTimeMillis() - lastVibrateTime > 500L)
            {
                Display.getDisplay(cMIDlet.instance).vibrate(500);
                lastVibrateTime = System.currentTimeMillis();
            }
            return;
        }
        // One tune plays at a time: the old player is closed, the stream rewound, and a new MIDI
        // player realized, prefetched and started at volume 60. Any failure is swallowed and no
        // sound plays.
        if(soundEnabled && i >= 0)
        {
            stopSound();
            try
            {
                soundStreams[i].reset();
                soundPlayer = Manager.createPlayer(soundStreams[i], soundTypes[2]);
                soundPlayer.realize();
                soundPlayer.prefetch();
                VolumeControl volumecontrol = (VolumeControl)soundPlayer.getControl("VolumeControl");
                volumecontrol.setLevel(60);
                soundPlayer.start();
            }
            catch(Exception exception) { }
        }
    }

    public static final void stopSound()
    {
        // close releases the device player; the reference is cleared so the next playSound creates
        // a new one.
        if(soundPlayer != null)
        {
            try
            {
                soundPlayer.close();
                soundPlayer = null;
            }
            catch(Exception exception) { }
        }
    }

    private static void loadIntroAssets()
    {
        try
        {
            // Intro pack /d1: chunk 0 is shared sprite data, 1 the splash logo, 2 the title, 3 the
            // loading art, 4 the font and 5 to 9 the tunes. Every step is in one try, so a failure
            // silently skips the rest.
            Sprite.cacheFlags[0] = 0;
            GameObject.player = null;
            System.gc();
            Display.getDisplay(cMIDlet.instance).numAlphaLevels();
            loadResourceFile("/d1", true);
            Sprite.sharedData = readChunk(0, false);
            introSprite = new Sprite();
            introSprite.load(readChunk(1, false), 0);
            titleSprite = new Sprite();
            titleSprite.load(readChunk(2, false), 0);
            loadingSprite = new Sprite();
            loadingSprite.load(readChunk(3, false), 0);
            Sprite.loadMode = 1;
            fontSprite = new Sprite();
            fontSprite.load(readChunk(4, false), 0);
            Sprite.loadMode = 1;
            fontSprite.buildCache(0, 0, 71, -1);
            fontSprite.buildCache(1, 0, 71, -1);
            fontSprite.buildCache(2, 0, 71, -1);
            fontSprite.buildCache(9, 0, 50, -1);
            fontSprite.buildCache(9, 0, 50, -1);
            loadSoundStreams();
            // The pack is released once the tunes sit in their own streams.
            clearResources();
        }
        catch(Exception exception) { }
    }

    public final void runIntro()
    {
        setFullScreenMode(true);
        loadIntroAssets();
        long l = System.currentTimeMillis();
        gameState = 1;
        // Splash: 119 steps of at least 20 ms each, painted at once through renderFrame and
        // serviceRepaints.
        while(introStep < 118)
        {
            renderFrame();
            serviceRepaints();
            introStep++;
            do
                Thread.yield();
            while(System.currentTimeMillis() - l < 20L);
            l = System.currentTimeMillis();
        }

        // The logo sprite is only used by the splash and is released here.
        introSprite = null;
        gameState = 2;
        long l1 = System.currentTimeMillis();
        // Three credit pages of five seconds each, with no key skip.
        page = 0;
        renderFrame();
        while(System.currentTimeMillis() - l1 < 5000L)
            Thread.yield();
        l1 = System.currentTimeMillis();
        page = 1;
        renderFrame();
        while(System.currentTimeMillis() - l1 < 5000L)
            Thread.yield();
        l1 = System.currentTimeMillis();
        page = 2;
        renderFrame();
        while(System.currentTimeMillis() - l1 < 5000L)
            Thread.yield();
        // Shows the loading screen while the main packs load.
        gameState = 4;
        loadGameAssets();
        gameState = 6;
        // persistRecord inside loadGameAssets restored soundEnabled, which preselects Yes (cursor
        // 1) or No (cursor 2) in the sound question menu 7. Sound stays off until the player
        // answers.
        int i = soundEnabled ? 1 : 2;
        soundEnabled = false;
        setMenu(7, i);
        // Ten frames without keys so a key still held from before does not answer the question at
        // once.
        setInputLock(10);
    }

    private void loadGameAssets()
    {
        // Reads the saved options and progress before anything depends on them.
        persistRecord(false);
        appVersion = cMIDlet.instance.getAppProperty(KEY_MIDLET_VERSION);
        System.gc();
        loadStep = 0;
        try
        {
            // Sprite pack /s0: chunks 0 to 2 become sprites 0 to 2. Chunk 3, a large picture, is
            // skipped here and loaded on demand by storyEnding and drawRewardPagesFrame.
            loadResourceFile("/s0", true);
            sprites = new Sprite[4];
            for(int i = 0; i < 4; i++)
            {
                if(i == 3)
                    continue;
                sprites[i] = new Sprite();
                sprites[i].load(readChunk(i, false), 0);
                releaseChunk(i);
                if(i == 0)
                {
                    // Sprite 0 gets a second palette derived from the first; drawLoadingFrame
                    // draws the palette-1 version as its backdrop.
                    sprites[0].palettes[1] = Sprite.derivePalette(4, sprites[0].palettes[0]);
                    sprites[0].paletteCount = 2;
                    redrawFlags = -1;
                }
                if(i == 2)
                    redrawFlags = -1;
                advanceLoad();
            }

            clearResources();
        }
        catch(Exception exception) { }
        advanceLoad();
        sprites[1].buildCache(0, 0, 12, -1);
        try
        {
            // Pack /s2: 18 level sprites, then chunks 18 to 25 holding ready cache data for
            // palettes 1 to 8 of level sprite 0.
            loadResourceFile("/s2", true);
            levelSprites = new Sprite[18];
            for(int j = 0; j < 18; j++)
            {
                levelSprites[j] = new Sprite();
                levelSprites[j].load(readChunk(j, false), 0);
                releaseChunk(j);
                advanceLoad();
            }

            byte abyte1[][] = new byte[8][];
            for(int i1 = 0; i1 < 8; i1++)
                abyte1[i1] = readChunk(18 + i1, false);

            clearResources();
            Sprite sprite = levelSprites[0];
            // Level sprite 0 gets eight derived palettes whose caches are filled from the stored
            // data instead of being rendered.
            sprite.paletteCount = 9;
            for(int k1 = 1; k1 <= 8; k1++)
                sprite.palettes[k1] = Sprite.derivePalette(4, sprite.palettes[0]);

            sprite.buildCache(0, 0, -1, -1);
            for(int i2 = 0; i2 < 8; i2++)
            {
                sprite.buildCache(i2 + 1, 0, -1, 0);
                sprite.setCacheData(i2 + 1, 0, abyte1[i2]);
            }

            // The raw image data, frame offsets and palettes are released once the caches exist.
            sprite.imageData = null;
            sprite.frameOffsets = null;
            sprite.palettes = null;
            System.gc();
            advanceLoad();
            for(int l1 = 1; l1 < 18; l1++)
            {
                levelSprites[l1].buildCache(0, 0, -1, -1);
                levelSprites[l1].imageData = null;
                levelSprites[l1].frameOffsets = null;
                levelSprites[l1].palettes = null;
                System.gc();
                advanceLoad();
            }

        }
        catch(Exception exception1) { }
        loadResourceFile("/d2", true);
        advanceLoad();
        // Sine table for 0 to 180 degrees: 181 little-endian 16-bit entries from data pack chunk
        // 0.
        GameObject.sinTable = new short[181];
        byte abyte0[] = readChunk(0, false);
        for(int j1 = 0; j1 <= 180; j1++)
            GameObject.sinTable[j1] = (short)((abyte0[2 * j1 + 1] & 0xff) << 8 | abyte0[2 * j1] & 0xff);

        advanceLoad();
        // Text banks 0 and 1 come from chunk pairs 1-2 and 3-4. Bank 3 holds per-level text and is
        // loaded by loadLevel.
        TextBank.load(0, readChunk(1, false), readChunk(2, false));
        releaseChunk(1);
        releaseChunk(2);
        advanceLoad();
        TextBank.load(1, readChunk(3, false), readChunk(4, false));
        releaseChunk(3);
        releaseChunk(4);
        advanceLoad();
        // Tile kind table, kept for every level.
        tileMap = readChunk(5, false);
        clearResources();
        // Object lists are allocated once at fixed capacities; later resets only null their
        // entries.
        drawnObjects = new GameObject[48];
        updatedObjects = new GameObject[48];
        activeObjects = new GameObject[128];
        frontObjects = new GameObject[128];
        enemies = new GameObject[128];
        blades = new GameObject[128];
        cameraPos = new GameObject();
        GameObject.camera = cameraPos;
        // The player object is created once and reused across stages. saveLevelState skips its
        // type, 262145.
        playerObj = new GameObject(262145, 0, 0, 0, null);
        GameObject.player = playerObj;
        // resetLevel needs cameraPos and the lists allocated just above.
        resetLevel();
        advanceLoad();
        // Loads the backdrop level and draws it into the offscreen image now, so the first menu
        // appears without a load pause.
        drawMenuBackdrop(offscreenGraphics);
        advanceLoad();
        loadStep = -1;
        frameStart = System.currentTimeMillis();
        System.gc();
        // Keeps the full loading bar on screen for at least 400 ms after frameStart.
        waitUntil(400L);
    }

    private static void waitUntil(long l)
    {
        // Busy-waits, yielding, until l ms have passed since frameStart.
        while(System.currentTimeMillis() - frameStart < l)
            Thread.yield();
    }

    public final void run()
    {
        Thread.yield();
        runIntro();
        frameCount = 0;
        // Main loop: each pass renders one frame, then waits until frameRate tenths of a second
        // have passed since the pass began.
        while(gameState != 0)
        {
            Thread.yield();
            if(paused)
                continue;
            // inputLock counts frames, not milliseconds.
            if(inputLock > 0)
                inputLock--;
            long l = System.currentTimeMillis();
            if(pendingRefresh)
                pendingRefresh = false;
            frameStart = l;
            try
            {
                renderFrame();
            }
            catch(Exception exception)
            {
                System.out.println("MyRepaint:" + exception.toString());
            }
            while(System.currentTimeMillis() - l < frameRate * 1000 / 10)
                Thread.yield();
            // frameCount stands still while GameObject.frozen is set; checkpoints store and
            // restore it.
            if(!GameObject.frozen)
                frameCount++;
        }
        // Saves the record before the MIDlet is destroyed, once gameState is 0.
        persistRecord(true);
        cMIDlet.instance.destroyApp(true);
    }

    private void renderFrame()
    {
        try
        {
            // repaint only queues a paint; the spin that follows waits while a paint is still in
            // progress.
            repaint();
        }
        catch(Exception exception)
        {
            System.out.println("RP:" + exception.toString());
        }
        for(; painting; Thread.yield());
    }

    public final void paint(Graphics g)
    {
        // Drops a paint that arrives while one is still running.
        if(painting)
            return;
        painting = true;
        // Edge detection: a key counts as pressed on the first frame it appears in nextKeys. With
        // heldKeys 0 and nextKeys 4, pressedKeys is 4; on the next frame heldKeys is 4 and
        // pressedKeys 0.
        pressedKeys = ~heldKeys & nextKeys;
        heldKeys = nextKeys;
        // Key state still advances while paused, so a key pressed during the pause counts as held
        // afterwards.
        if(paused)
        {
            painting = false;
            return;
        }
        screenGraphics = g;
        // Every handler starts with the whole 130 by 130 screen as clip.
        clipScreen(0, 0, 130, 130);
        switch(gameState)
        {
        case 1:
            drawSplashFrame();
            break;

        case 2:
            drawCreditsFrame();
            break;

        case 4:
            drawLoadingFrame();
            break;

        case 5:
            drawTitleFrame();
            break;

        case 6:
            drawMenuFrame();
            break;

        case 7:
            drawHighScoresFrame();
            break;

        case 8:
            drawHelpFrame();
            break;

        case 9:
            drawControlsFrame();
            break;

        case 10:
            drawAboutFrame();
            break;

        case 11:
            drawChapterFrame();
            break;

        case 12:
            drawStagePickFrame();
            break;

        case 14:
            drawStoryLoadFrame();
            break;

        case 15:
            drawStageLoadFrame();
            break;

        case 16:
            stagePlay();
            break;

        case 17:
            drawPauseFrame();
            break;

        case 18:
            drawRewardPagesFrame();
            break;

        case 19:
            drawStageResults();
            break;

        case 20:
            drawMessage();
            break;

        case 21:
            drawMessageView();
            break;

        // Reached after the last stage. The first time, it raises maxLevel to 15 and shows a
        // message that returns here; the next time, or if maxLevel was already 15, it opens the
        // about scroller with the main menu pushed below it.
        case 22:
            if(maxLevel < 15)
            {
                stateCounter = 0;
                maxLevel = 15;
                showMessage(getText(1, 70), -1L, 22);
            } else
            {
                stateCounter = 0;
                gameState = 6;
                pushState();
                openAbout();
            }
            break;
        }
        // A release that arrived before paint saw its press clears nextKeys only after this frame
        // used it, so a very short tap still lasts one frame.
        if(releasedKeys != 0)
            nextKeys = 0;
        releasedKeys = 0;
        screenGraphics = null;
        painting = false;
    }

    private static void initRays()
    {
        // Each row's inset is a random 0 to 49, plus 20 per band, plus the square of the row's
        // distance from row 10. For band 2, row 0 that is r + 40 + 100. Middle rows get the
        // smallest insets, so each band is a lens shape and later bands are narrower.
        int k = 0;
        for(int i = 0; i < 8; i++)
        {
            for(int j = 0; j < 20; j++)
            {
                int l = j - 10;
                if(l < 0)
                    l = -l;
                l *= l;
                rayPoints[k++] = Math.abs(rng.nextInt() % 50) + i * 20 + l;
                rayPoints[k++] = Math.abs(rng.nextInt() % 50) + i * 20 + l;
            }

        }

    }

    private static void drawRays(int i, int j)
    {
        // Draws the first i bands on rows 55 to 74, widening each line by 10 pixels per unit of j
        // on both sides. A row whose insets cross is skipped.
        int k = 0;
        for(int l = 0; l < i; l++)
        {
            screenGraphics.setColor(rayColors[l]);
            for(int i1 = 0; i1 < 20; i1++)
            {
                int j1 = rayPoints[k++] - j * 10;
                int k1 = 130 - rayPoints[k++] + j * 10;
                if(j1 < k1)
                    screenGraphics.drawLine(j1, 55 + i1, k1, 55 + i1);
            }

        }

    }

    private static void drawSplashFrame()
    {
        // Step 10 clears the screen and seeds the rays. Steps 11-14 draw 2 to 8 bands while the
        // spread falls (j 14, 10, 6, 2), steps 15-18 draw 2 to 8 bands with spread 2 to 8, and
        // step 19 draws the logo. Other steps leave the picture untouched.
        if(introStep == 10)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 130, 130);
        }
        if(introStep == 10)
            initRays();
        if(introStep >= 11 && introStep <= 19)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 45, 130, 40);
        }
        if(introStep >= 11 && introStep <= 14)
        {
            int i = 2 * (introStep - 10);
            drawRays(i, 2 * (9 - i));
        }
        if(introStep >= 15 && introStep <= 18)
        {
            int j = 2 * (introStep - 14);
            drawRays(j, j);
        }
        if(introStep == 19)
            introSprite.drawFrame(screenGraphics, 0, 65, 65, 0, 0, 0);
    }

    private static void drawCreditsFrame()
    {
        screenGraphics.setColor(0xff000000);
        screenGraphics.fillRect(0, 0, 130, 130);
        fontSprite.palette = 3;
        // Page 2 puts the title image at the top and its text lower down; pages 0 and 1 centre
        // their text on the screen.
        if(page == 2)
        {
            titleSprite.drawFrame(screenGraphics, 0, 65, 25, 0, 0, 0);
            fontSprite.drawWrapped(screenGraphics, creditTexts[page], 65, 97, 17);
        } else
        {
            fontSprite.drawWrapped(screenGraphics, creditTexts[page], 65, 65, 3);
            return;
        }
    }

    public final void advanceLoad()
    {
        // Paints the loading screen right away, because the load runs on the game thread and the
        // run loop has not started.
        if(loadStep >= 0)
        {
            loadStep++;
            renderFrame();
            serviceRepaints();
        }
    }

    private static void drawLoadingFrame()
    {
        // The bar has 20 squares, filled in proportion to 44 steps: loadStep 22 lights 10. Later
        // steps are clamped at 20.
        int i = 20 * loadStep / 44;
        if(i < 0)
            i = 0;
        if(i > 20)
            i = 20;
        // A changed square count requests the bar update in bit 1.
        if(barLevel != i)
            redrawFlags |= 2;
        // Bit 0, set by the -1 redraw request, draws the palette-1 backdrop, frame art, bar
        // outline and 20 unlit squares, and zeroes barLevel so all lit squares are painted again.
        if((redrawFlags & 1) != 0)
        {
            clipScreen(0, 0, 130, 130);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 130, 130);
            if(sprites != null)
            {
                if(sprites[0] != null)
                {
                    sprites[0].palette = 1;
                    sprites[0].drawFrame(screenGraphics, 0, 65, 45, 0, 0, 0);
                    sprites[0].palette = 0;
                }
                if(sprites[2] != null)
                {
                    sprites[2].drawFrame(screenGraphics, 0, 65, 0, 0, 0, 0);
                    sprites[2].drawFrame(screenGraphics, 1, 65, 130, 0, 0, 0);
                }
            }
            screenGraphics.setColor(0x770000);
            screenGraphics.drawRect(13, 89, 102, 7);
            screenGraphics.setColor(0x330000);
            for(int j = 0; j < 20; j++)
                screenGraphics.fillRect(15 + j * 5, 91, 4, 4);

            barLevel = 0;
        }
        if((redrawFlags & 2) != 0)
        {
            // Reveals the full-colour sprite 0 from y 45 downward by 20*loadStep/44 lines over the
            // palette-1 copy.
            if(sprites != null && sprites[0] != null)
            {
                int k = 20 * loadStep / 44;
                clipScreen(0, 45, 130, k);
                sprites[0].drawFrame(screenGraphics, 0, 65, 45, 0, 0, 0);
                clipScreen(0, 0, 130, 130);
            }
            screenGraphics.setColor(0xcc0000);
            // Only the squares from barLevel up to the new count are painted.
            for(int l = barLevel; l < i; l++)
                screenGraphics.fillRect(15 + l * 5, 91, 4, 4);

            barLevel = i;
        }
        redrawFlags = 0;
    }

    private static void drawTitleFrame()
    {
        // The background is drawn only on a redraw request. The prompt is repainted every frame,
        // swapping palettes 4 and 5 every 3 frames.
        if(redrawFlags != 0)
        {
            redrawFlags = 0;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 130, 130);
            sprites[0].drawFrame(screenGraphics, 0, 65, 45, 0, 0, 0);
            sprites[2].drawFrame(screenGraphics, 0, 65, 0, 0, 0, 0);
            sprites[2].drawFrame(screenGraphics, 1, 65, 130, 0, 0, 0);
        }
        fontSprite.palette = frameCount / 3 % 2 == 0 ? 4 : 5;
        fontSprite.drawString(screenGraphics, getText(1, 158), 65, 98, 33);
        // Any held key opens the main menu.
        if(heldKeys != 0)
        {
            gameState = 6;
            setMenu(0, 1);
            stateCounter = 0;
            redrawFlags = -1;
            setInputLock(10);
        }
    }

    // soft key labels; 38 means no label
    private static void drawSoftKeys(Graphics g, int i, int j)
    {
        // The left label is anchored bottom-left at x 2 and the right one bottom-right at x 128;
        // both come from text bank 0.
        if(i != 38)
        {
            fontSprite.palette = 3;
            fontSprite.drawString(g, getText(0, i), 2, 129, 36);
        }
        if(j != 38)
        {
            fontSprite.palette = 3;
            fontSprite.drawString(g, getText(0, j), 128, 129, 40);
        }
    }

    public static final void pushState()
    {
        // Saves screen, menu and cursor in the next of the 8 slots, then resets the cursor to 1
        // for whatever menu comes next.
        stackIndex++;
        stateStack[stackIndex] = gameState;
        menuIdStack[stackIndex] = menuSelection;
        menuCursorStack[stackIndex] = menuCursor;
        menuCursor = 1;
        stateCounter = 0;
    }

    public static final void popState()
    {
        // Restores the screen and re-runs setMenu, which recounts the menu and moves the cursor
        // off hidden or disabled entries.
        gameState = stateStack[stackIndex];
        setMenu(menuIdStack[stackIndex], menuCursorStack[stackIndex]);
        stackIndex--;
        stateCounter = 0;
    }

    private static void pushMenu(int i)
    {
        pushState();
        setMenu(i, 1);
    }

    // menu entries: 0x10000 = disabled, 0x20000 = hidden
    private static void setMenu(int i, int j)
    {
        // Counts visible and selectable entries, then moves the cursor forward, wrapping to 1,
        // until it rests on a selectable entry. menus[1] with entry 1 disabled and cursor 1 ends
        // on entry 2. With nothing selectable the cursor is left as given.
        menuSelection = i;
        menuCursor = j;
        menu = menus[i];
        menuItemCount = 0;
        menuSelectableCount = 0;
        for(int k = 1; k <= menu.length - 3; k++)
            if((menu[k] & 0x20000) == 0)
            {
                menuItemCount++;
                if((menu[k] & 0x10000) == 0)
                    menuSelectableCount++;
            }

        if(menuSelectableCount > 0)
            while((menu[menuCursor] & 0x30000) != 0)
            {
                menuCursor++;
                if(menuCursor > menu.length - 3)
                    menuCursor = 1;
            }

    }

    public static final String menuText(int i)
    {
        // Toggle items show text i while their option is on and i+1 while it is off: 12 is sound,
        // 14 vibration and 16 hints.
        if(i == 12)
            return getText(0, soundEnabled ? i : i + 1);
        if(i == 14)
            return getText(0, vibrateEnabled ? i : i + 1);
        if(i == 16)
            return getText(0, hintsEnabled ? i : i + 1);
        else
            return getText(0, i);
    }

    private static void drawGradient(Graphics g, int i)
    {
        // Draws 16 lines on the same row i, each brighter and shorter than the last: j 0 is grey
        // 15 across all 130 pixels and j 15 is grey 255 only 10 pixels wide at the centre. The
        // result is a divider that fades toward both edges.
        for(int j = 0; j < 16; j++)
        {
            int k = 15 + (j << 4);
            g.setColor(k, k, k);
            int l = 65 - (j * 65 >> 4);
            g.drawLine(65 - l, i, 65 + l - 1, i);
        }

    }

    private static void drawMenuBox(Graphics g, int i)
    {
        clipGraphics(g, 0, 0, 130, 130);
        // Centres the visible items around y i; a title shifts the list down 10 and back up 5. For
        // menu 0 (7 items, no title) at i 107, j ends at 35 and items sit at 45 to 105. drawCursor
        // repeats this arithmetic, so both must change together.
        int j = i - (menuItemCount * 10) / 2 - 30;
        if((menu[0] & 0xffff) != 38)
        {
            j += 10;
            fontSprite.palette = 6;
            fontSprite.drawString(g, menuText(menu[0] & 0xffff), 65, j - 20 - 10, 17);
            drawGradient(g, (j - 4) - 13);
            j -= 5;
        }
        j -= 7;
        fontSprite.palette = 8;
        int k = 1;
        // Hidden entries take no row; disabled ones use palette 7, and the palette returns to 8
        // after them.
        for(int l = 1; l <= menu.length - 3; l++)
        {
            int i1;
            if(((i1 = menu[l]) & 0x20000) != 0)
                continue;
            if((i1 & 0x10000) != 0)
                fontSprite.palette = 7;
            fontSprite.drawString(g, menuText(i1 & 0xffff), 65, j + k * 10, 17);
            if((i1 & 0x10000) != 0)
                fontSprite.palette = 8;
            k++;
        }

    }

    private static void drawCursor(Graphics g, int i)
    {
        // Redraws the highlighted item in a blinking palette on the row drawMenuBox gave it,
        // counting only visible entries before the cursor.
        if(menuSelectableCount <= 0)
            return;
        int j = i - (menuItemCount * 10) / 2 - 7 - 30;
        if((menu[0] & 0xffff) != 38)
        {
            j += 10;
            j -= 5;
        }
        int k = menuCursor;
        for(int l = 1; l < menuCursor; l++)
            if((menu[l] & 0x20000) != 0)
                k--;

        fontSprite.palette = blinkCounter % 8 < 4 ? 9 : 10;
        fontSprite.drawString(g, menuText(menu[menuCursor] & 0xffff), 65, j + k * 10, 17);
        blinkCounter++;
        clipGraphics(g, 0, 0, 130, 130);
    }

    private static void handleMenuInput()
    {
        // Up and down wrap around and skip hidden entries only, so the cursor can rest on a
        // disabled item, whose action handleMenuAction then ignores.
        if(menuSelectableCount > 0)
        {
            if((pressedKeys & 0x404) != 0)
            {
                playSound(-2);
                do
                {
                    menuCursor--;
                    if(menuCursor <= 0)
                        menuCursor = menu.length - 3;
                } while((menu[menuCursor] & 0x20000) != 0);
                blinkCounter = 0;
            } else
            if((pressedKeys & 0x900) != 0)
            {
                playSound(-2);
                do
                {
                    menuCursor++;
                    if(menuCursor > menu.length - 3)
                        menuCursor = 1;
                } while((menu[menuCursor] & 0x20000) != 0);
                blinkCounter = 0;
            }
        }
        // The left soft key runs the second-to-last entry's action, the right soft key the last
        // entry's, and the select group 0x4020 the entry under the cursor.
        if((pressedKeys & 0x8000) != 0)
        {
            playSound(1);
            handleMenuAction(menu[menu.length - 2]);
        } else
        if((pressedKeys & 0x10000) != 0)
        {
            playSound(1);
            handleMenuAction(menu[menu.length - 1]);
        } else
        if((pressedKeys & 0x4020) != 0 && menuSelectableCount > 0)
        {
            playSound(1);
            handleMenuAction(menu[menuCursor]);
        }
        // The cheat sequence is watched only on the main and pause menus. A wrong key restarts it,
        // and so does a gap of more than 2 seconds.
        if(menuSelection == 0 || menuSelection == 5)
        {
            long l;
            if((l = System.currentTimeMillis()) - lastTapTime > 2000L)
            {
                lastTapTime = l;
                tapCount = 0;
            }
            if(pressedKeys != 0)
            {
                // Each press must include the next pattern bit, which through mapKey are '*', '#',
                // '1' and '3'. Completing all 4 toggles cheat mode, reports it in a 3-second
                // message and puts the cursor back on entry 1.
                if((pressedKeys & tapPattern[tapCount]) != 0)
                {
                    lastTapTime = l;
                    tapCount++;
                    if(tapCount == tapPattern.length)
                    {
                        tapCount = 0;
                        toggleCheat();
                        if(cheatMode)
                            showMessage(getText(1, 73), 3000L, gameState);
                        else
                            showMessage(getText(1, 74), 3000L, gameState);
                        setMenu(menuSelection, 1);
                        stateCounter = 0;
                        return;
                    }
                }
                else
                {
                    lastTapTime = l;
                    tapCount = 0;
                }
            }
        }
    }

    private static void handleMenuAction(int i)
    {
        // Disabled entries do nothing.
        if((i & 0x10000) != 0)
            return;
        switch(i & 0xffff)
        {
        case 0:
        case 36:
            pushMenu(0);
            return;

        case 1:
            // Entry 1 of menu 1, action 9 that loads the current stage straight away, is disabled
            // while only one stage is unlocked.
            if(unlockedLevels <= 1)
                menus[1][1] |= 0x10000;
            else
                menus[1][1] &= 0xfffeffff;
            pushMenu(1);
            return;

        case 2:
            // Likewise in menu 2, action 11 that continues the saved story round is disabled while
            // currentLevel is 1 or less.
            if(currentLevel <= 1)
                menus[2][1] |= 0x10000;
            else
                menus[2][1] &= 0xfffeffff;
            pushMenu(2);
            return;

        case 3:
            pushMenu(3);
            return;

        case 4:
            pushState();
            gameState = 7;
            return;

        case 5:
            pushMenu(4);
            return;

        case 6:
            pushState();
            openAbout();
            return;

        case 7:
            // The quit question opens with the cursor on action 27, which only goes back, rather
            // than 26, which quits.
            pushMenu(6);
            menuCursor = 2;
            return;

        case 8:
            pushState();
            storyMode = false;
            gameState = 11;
            return;

        case 9:
            pushState();
            storyMode = false;
            gameState = 15;
            return;

        case 10:
            // New story: startStory(1) resets round and stats before the story loading screen.
            pushState();
            storyMode = true;
            startStory(1);
            gameState = 14;
            return;

        case 11:
            // Continues the saved story round with its saved stats.
            pushState();
            storyMode = true;
            gameState = 14;
            return;

        // Option toggles save at once and zero stateCounter so the menu picture is rebuilt with
        // the new label.
        case 12:
            soundEnabled = !soundEnabled;
            if(soundEnabled)
                playSound(1);
            persistRecord(true);
            stateCounter = 0;
            return;

        case 14:
            vibrateEnabled = !vibrateEnabled;
            if(vibrateEnabled)
                playSound(-1);
            persistRecord(true);
            stateCounter = 0;
            return;

        case 16:
            hintsEnabled = !hintsEnabled;
            persistRecord(true);
            stateCounter = 0;
            // Turning hints off also removes any overlay panel on screen.
            if(!hintsEnabled)
            {
                clearOverlay();
                return;
            }
            break;

        case 18:
            pushState();
            openHelp(0, -1);
            return;

        case 19:
            pushState();
            openHelp(1, -1);
            return;

        case 20:
            // Controls screen, pages 0 to 2.
            pushState();
            gameState = 9;
            rangeStart = 0;
            rangeEnd = 2;
            page = 0;
            return;

        // Resume from the pause menu; the full redraw masks make play repaint the screen and HUD
        // the menu covered.
        case 22:
            setInputLock(10);
            redrawFlags = -1;
            dirtyFlags = -1;
            popState();
            return;

        // Restart: returns to play and runs every startStory or startStage step, so the round or
        // stage begins again from its start.
        case 23:
            setInputLock(10);
            popState();
            if(storyMode)
            {
                startStory(255);
                return;
            } else
            {
                startStage(255);
                return;
            }

        // Quit from pause: pops the pause and play states, refreshes the enabled state of the
        // continue items, and for stage 9 entered through stage pick also pops that screen.
        case 24:
            setInputLock(10);
            resetLevel();
            popState();
            popState();
            if(storyMode)
            {
                if(currentLevel <= 1)
                    menus[2][1] |= 0x10000;
                else
                    menus[2][1] &= 0xfffeffff;
            } else
            {
                if(unlockedLevels <= 1)
                    menus[1][1] |= 0x10000;
                else
                    menus[1][1] &= 0xfffeffff;
                if(levelIndex == 9 && gameState == 12)
                    popState();
            }
            showMessage(getText(1, 75), 0L, gameState);
            return;

        // Ends the run loop, which then saves and destroys the MIDlet.
        case 26:
            gameState = 0;
            return;

        case 27:
        case 31:
            popState();
            return;

        // Both answers to the sound question go to the title screen; Yes also plays tune 0.
        case 29:
            soundEnabled = true;
            playSound(0);
            persistRecord(true);
            gameState = 5;
            redrawFlags = -1;
            setInputLock(10);
            return;

        case 30:
            soundEnabled = false;
            persistRecord(true);
            gameState = 5;
            redrawFlags = -1;
            setInputLock(10);
            break;

        // Action of the right soft key: activates the highlighted entry when one is selectable.
        case 32:
            if(menuSelectableCount > 0)
            {
                handleMenuAction(menu[menuCursor]);
                return;
            }
            break;

        default:
            break;
        }
    }

    private static void drawMenuBackdrop(Graphics g)
    {
        clipGraphics(g, 0, 0, 130, 130);
        // Loads the backdrop level if another level is loaded, then draws its whole map unscrolled
        // at 10 pixels per tile.
        if(loadedLevel != 11)
        {
            resetLevel();
            loadLevel(11);
        }
        if(loadedLevel == 11)
        {
            for(int i = 0; i < mapHeight; i++)
            {
                int j = i * mapWidth;
                int k = i * 10;
                for(int l = 0; l < mapWidth; l++)
                {
                    drawTile(g, j, l * 10, k);
                    j++;
                }

            }

        }
        // Black bands behind the logo at the top and the soft keys at the bottom.
        g.setColor(0);
        g.fillRect(0, 0, 130, 34);
        g.fillRect(0, 120, 130, 10);
        if(sprites != null && sprites[0] != null)
            sprites[0].drawFrame(g, 0, 65, 4, 0, 0, 0);
    }

    private static void drawMenuFrame()
    {
        stateCounter++;
        // The static menu picture is built in the offscreen image on the first frame only; later
        // frames blit it, draw the blinking cursor and read keys.
        if(stateCounter == 1)
        {
            System.gc();
            drawMenuBackdrop(offscreenGraphics);
            drawMenuBox(offscreenGraphics, 107);
            clipBuffer(0, 0, 130, 130);
            drawSoftKeys(offscreenGraphics, menu[menu.length - 2], menu[menu.length - 1]);
        }
        clipScreen(0, 0, 130, 130);
        screenGraphics.drawImage(offscreenImage, 0, 0, 20);
        drawCursor(screenGraphics, 107);
        handleMenuInput();
    }

    private static void toggleCheat()
    {
        // Switching cheats off resets all unlocks and story progress to the start; switching them
        // on sets every mask bit, all 10 stages and all 15 story rounds. Both paths save.
        if(cheatMode)
        {
            cheatMode = false;
            GameObject.unlockMask = 0;
            unlockFlags = 0;
            unlockedLevels = 1;
            maxLevel = 1;
            startStory(1);
        } else
        {
            cheatMode = true;
            GameObject.unlockMask = 65535;
            unlockFlags = 65535;
            unlockedLevels = 10;
            if(unlockedLevels >= 12)
                unlockedLevels = 11;
            maxLevel = 15;
        }
        persistRecord(true);
    }

    private static void drawHighScoresFrame()
    {
        stateCounter++;
        if((pressedKeys & 0x8000) != 0)
        {
            playSound(1);
            popState();
            redrawFlags = -1;
            return;
        }
        if(stateCounter == 1)
        {
            clipBuffer(0, 0, 130, 130);
            offscreenGraphics.setColor(0xff000000);
            offscreenGraphics.fillRect(0, 0, 130, 130);
            sprites[2].drawFrame(offscreenGraphics, 0, 65, 0, 0, 0, 0);
            drawGradient(offscreenGraphics, 32);
            fontSprite.palette = 1;
            fontSprite.drawString(offscreenGraphics, getText(0, 4), 65, 12, 17);
            fontSprite.palette = 0;
            // Each of the 10 stages is labelled chapter.stage with three stages per chapter: i 4
            // shows 2.2 and i 9 shows 4.1. The best score is right-aligned at x 56, followed by
            // its rating text.
            for(int i = 0; i < 10; i++)
            {
                fontSprite.drawString(offscreenGraphics, "" + (i / 3 + 1), 8, 35 + i * 8, 17);
                fontSprite.drawString(offscreenGraphics, ".", 12, 35 + i * 8, 17);
                fontSprite.drawString(offscreenGraphics, "" + (i % 3 + 1), 16, 35 + i * 8, 17);
                fontSprite.drawString(offscreenGraphics, "" + bestScores[i], 56, 35 + i * 8, 24);
                int j;
                if(bestScores[i] < scoreLow[i])
                    j = 107;
                else
                if(bestScores[i] < scoreHigh[i])
                    j = 108;
                else
                    j = 109;
                fontSprite.drawString(offscreenGraphics, getText(1, j), 96, 35 + i * 8, 17);
            }

            drawGradient(offscreenGraphics, 130);
            // The bottom line shows the story high score.
            fontSprite.drawString(offscreenGraphics, getText(1, 55) + highScore, 65, 116, 17);
            drawSoftKeys(offscreenGraphics, 31, 38);
        }
        screenGraphics.drawImage(offscreenImage, 0, 0, 20);
    }

    private static void openHelp(int i, int j)
    {
        // When the backdrop level is not loaded, only the script chunk of its pack /l12 is read,
        // since help pages are animated by those scripts.
        if(loadedLevel != 11)
        {
            resetLevel();
            loadResourceFile("/l12", false);
            scriptBytes = readChunk(7, false);
            clearResources();
        }
        // Camera offset -4096 is a scroll of 16 world units down the map.
        cameraX = 0;
        cameraY = -4096;
        cameraPos.x = cameraX;
        cameraPos.y = cameraY;
        // Help set 0 spans pages 0-6 and set 1 pages 7-15; j other than -1 opens that single page.
        if(i == 0)
        {
            rangeStart = 0;
            rangeEnd = 6;
        } else
        {
            rangeStart = 7;
            rangeEnd = 15;
        }
        if(j != -1)
        {
            rangeStart = j;
            rangeEnd = j;
        }
        page = rangeStart;
        gameState = 8;
        stateCounter = 0;
        // Each help page has a script with the same index.
        startScript(page);
    }

    private static void drawHelpFrame()
    {
        stateCounter++;
        // A finished script is started again, so the animation loops.
        if(!inScript)
            startScript(page);
        // Single page after a stage: the right soft key goes on to the next stage, or for page 15,
        // shown after the story ending, back to the main menu.
        if(rangeStart == rangeEnd)
        {
            if((pressedKeys & 0x10000) != 0)
            {
                playSound(1);
                endScript();
                if(rangeStart == 15)
                {
                    resetLevel();
                    while(menuSelection != 0)
                        popState();
                    return;
                }
                levelIndex++;
                gameState = 15;
                stateCounter = 0;
                return;
            }
        } else
        {
            if((pressedKeys & 0x8000) != 0)
            {
                playSound(1);
                endScript();
                popState();
                return;
            }
            // Left and right page through the set with wrap-around and restart the new page's
            // script.
            if((pressedKeys & 0x1010) != 0)
            {
                playSound(-2);
                endScript();
                page--;
                if(page < rangeStart)
                    page = rangeEnd;
                startScript(page);
                stateCounter = 1;
            } else
            if((pressedKeys & 0x2040) != 0)
            {
                playSound(-2);
                endScript();
                page++;
                if(page > rangeEnd)
                    page = rangeStart;
                startScript(page);
                stateCounter = 1;
            }
        }
        if(inScript)
        {
            // scriptMode 0 skips the letterbox opening, so the script's opcodes run on the first
            // frame.
            scriptMode = 0;
            stepScript();
        }
        if(stateCounter == 1)
        {
            pageOpen = true;
            clipBuffer(0, 0, 130, 130);
            offscreenGraphics.setColor(0xff000000);
            offscreenGraphics.fillRect(0, 0, 130, 130);
            // Rows 4 to mapHeight-2 of the backdrop map are drawn behind the page.
            if(loadedLevel == 11)
            {
                for(int i = 4; i < mapHeight - 1; i++)
                {
                    int j = i * mapWidth;
                    int k = i * 10;
                    for(int l = 0; l < mapWidth; l++)
                    {
                        drawTile(offscreenGraphics, j, l * 10, k);
                        j++;
                    }

                }

            }
            sprites[2].drawFrame(offscreenGraphics, 0, 65, 0, 0, 0, 0);
            drawGradient(offscreenGraphics, 120);
            if(page >= 0 && page < 7)
                fontSprite.drawWrapped(offscreenGraphics, getText(1, 80 + page), 65, 24, 3);
            else
            if(page >= 7 && page <= 15)
            {
                // Pages 7 to 15 need mask bit 1 << (page - 7). Page 8 is unlocked by finishing
                // stage 0, since unlockRewards sets bit 2 << levelIndex, and page 15 by the story
                // ending.
                int k1 = 0;
                switch(page)
                {
                case 7:
                    k1 = 1;
                    break;

                case 8:
                    k1 = 2;
                    break;

                case 9:
                    k1 = 4;
                    break;

                case 10:
                    k1 = 8;
                    break;

                case 11:
                    k1 = 16;
                    break;

                case 12:
                    k1 = 32;
                    break;

                case 13:
                    k1 = 64;
                    break;

                case 14:
                    k1 = 128;
                    break;

                case 15:
                    k1 = 256;
                    break;
                }
                if((GameObject.unlockMask & k1) == 0)
                    pageOpen = false;
                else
                {
                    fontSprite.palette = 0;
                    fontSprite.drawWrapped(offscreenGraphics, getText(1, 96 + page - 7), 65, 24, 3);
                }
            }
            // Locked pages show text 105 instead, and their animation is not drawn.
            if(!pageOpen)
            {
                fontSprite.palette = 2;
                fontSprite.drawWrapped(offscreenGraphics, getText(1, 105), 65, 24, 3);
            }
            if(rangeStart == rangeEnd)
            {
                fontSprite.palette = 2;
                fontSprite.drawString(offscreenGraphics, getText(1, 106), 65, 40, 17);
                drawSoftKeys(offscreenGraphics, 38, 34);
            } else
            {
                // Arrow icons and a page counter, such as 3 / 7 on the third page of set 0.
                levelSprites[9].drawFrame(offscreenGraphics, 4, 45, 124, 0, 0, 0);
                levelSprites[9].drawFrame(offscreenGraphics, 0, 85, 124, 0, 0, 0);
                fontSprite.palette = 0;
                fontSprite.drawString(offscreenGraphics, "" + (page - rangeStart + 1) + " / " + (rangeEnd - rangeStart + 1), 65, 128, 33);
                drawSoftKeys(offscreenGraphics, 31, 38);
            }
            drawGradient(offscreenGraphics, 38);
        }
        screenGraphics.drawImage(offscreenImage, 0, 0, 20);
        // The animation is drawn in the strip from y 46 to 117 over the page.
        if(inScript && pageOpen)
        {
            clipScreen(0, 46, 130, 72);
            drawScriptObjects();
            // Page 12 adds the particle effect around a fixed player position once its script has
            // run 30 ticks.
            if(page == 12 && scriptTicks > 30)
            {
                playerObj.x = 25088;
                playerObj.y = 41728;
                drawSnow();
            }
            clipScreen(0, 0, 130, 130);
        }
    }

    private static void drawControlsFrame()
    {
        stateCounter++;
        if((pressedKeys & 0x8000) != 0)
        {
            playSound(1);
            popState();
            redrawFlags = -1;
            return;
        }
        // Controls pages 0-2 wrap around; the picture is rebuilt only when the page changes.
        if((pressedKeys & 0x1010) != 0)
        {
            playSound(-2);
            page--;
            if(page < rangeStart)
                page = rangeEnd;
            stateCounter = 1;
        } else
        if((pressedKeys & 0x2040) != 0)
        {
            playSound(-2);
            page++;
            if(page > rangeEnd)
                page = rangeStart;
            stateCounter = 1;
        }
        if(stateCounter == 1)
        {
            clipBuffer(0, 0, 130, 130);
            offscreenGraphics.setColor(0xff000000);
            offscreenGraphics.fillRect(0, 0, 130, 130);
            sprites[2].drawFrame(offscreenGraphics, 0, 65, 0, 0, 0, 0);
            fontSprite.drawWrapped(offscreenGraphics, getText(1, 77 + page), 65, 15, 17);
            levelSprites[9].drawFrame(offscreenGraphics, 4, 45, 124, 0, 0, 0);
            levelSprites[9].drawFrame(offscreenGraphics, 0, 85, 124, 0, 0, 0);
            fontSprite.palette = 0;
            fontSprite.drawString(offscreenGraphics, "" + (page - rangeStart + 1) + " / " + (rangeEnd - rangeStart + 1), 65, 128, 33);
            drawSoftKeys(offscreenGraphics, 31, 38);
        }
        screenGraphics.drawImage(offscreenImage, 0, 0, 20);
    }

    private static void drawMessageView()
    {
        // The message picture is built in the offscreen image on a redraw request and blitted
        // once.
        if(redrawFlags != 0)
        {
            offscreenGraphics.setClip(0, 0, 130, 130);
            offscreenGraphics.setColor(0xff000000);
            offscreenGraphics.fillRect(0, 0, 130, 130);
            sprites[2].drawFrame(offscreenGraphics, 0, 65, 0, 0, 0, 0);
            sprites[2].drawFrame(offscreenGraphics, 1, 65, 130, 0, 0, 0);
            fontSprite.palette = 12;
            fontSprite.drawWrapped(offscreenGraphics, messageText, 65, 65, 3);
            drawSoftKeys(offscreenGraphics, 38, 34);
            redrawFlags = -1;
        }
        if(redrawFlags != 0)
        {
            redrawFlags = 0;
            screenGraphics.drawImage(offscreenImage, 0, 0, 20);
        }
        // Select or the right soft key returns to returnState.
        if((pressedKeys & 0x14020) != 0)
        {
            playSound(1);
            gameState = returnState;
            redrawFlags = -1;
        }
    }

    public static final void openAbout()
    {
        aboutRowOffsets = new int[48];
        int i = 0;
        // Lays out the 48 about lines: an empty text adds a 10-pixel gap, one starting with '*' a
        // 25-pixel gap and one starting with '-' a 4-pixel gap. Only other lines get a position.
        for(int j = 0; j < 48; j++)
        {
            aboutRowOffsets[j] = -1;
            String s;
            if((s = getText(1, 110 + j)).length() == 0)
            {
                i += 10;
                continue;
            }
            if(s.charAt(0) == '*')
            {
                i += 25;
                continue;
            }
            if(s.charAt(0) == '-')
            {
                i += 4;
                continue;
            }
            aboutRowOffsets[j] = i;
            i += 10;
        }

        // Scroll length is the layout height plus 100, rounded down to a multiple of 16: 470 gives
        // 560.
        aboutLength = i + 100 & 0xfffffff0;
        scrollPos = 0;
        scrollRow = -1;
        scrollCount = 0;
        scrollSpeed = 768;
        stateCounter = 0;
        redrawFlags = -1;
        gameState = 10;
        // Clears the whole offscreen ring the scroller writes rows into.
        clipBuffer(0, 0, 140, 130);
        offscreenGraphics.setColor(0xff000000);
        offscreenGraphics.fillRect(0, 0, 140, 130);
    }

    private static void drawAboutFrame()
    {
        stateCounter++;
        if((pressedKeys & 0x8000) != 0)
        {
            aboutRowOffsets = null;
            playSound(1);
            popState();
            return;
        }
        if(redrawFlags != 0)
        {
            redrawFlags = 0;
            clipScreen(0, 0, 130, 130);
            screenGraphics.setColor(0xff000000);
            screenGraphics.fillRect(0, 0, 130, 130);
            drawGradient(screenGraphics, 0);
            drawGradient(screenGraphics, 120);
            drawSoftKeys(screenGraphics, 31, 38);
        }
        // scrolls faster while a key is held
        int i = heldKeys == 0 ? 768 : 3072;
        // Eases a quarter of the way toward the target each frame. Speeds are pixels times 256, so
        // 768 is 3 pixels a frame and 3072 is 12.
        scrollSpeed = (3 * scrollSpeed + i) / 4;
        int j = 0;
        scrollPos += scrollSpeed >> 8;
        // Wraps back to the start after aboutLength pixels.
        if(scrollPos >= aboutLength)
        {
            scrollRow = -1;
            scrollPos = 0;
        }
        int k = scrollPos / 10;
        int l = scrollPos % 10;
        // On entering a new 10-pixel row, the next of 13 ring slots in the offscreen image is
        // cleared and every line overlapping that row is drawn into it, at its offset within the
        // slot.
        if(k != scrollRow)
        {
            scrollRow = k;
            scrollCount++;
            if(scrollCount == 13)
                scrollCount = 0;
            int i1;
            if((i1 = (scrollCount - 1) * 10) < 0)
                i1 += 130;
            clipBuffer(0, i1, 130, 10);
            offscreenGraphics.setColor(0xff000000);
            offscreenGraphics.fillRect(0, i1, 130, 10);
            int j1 = k * 10;
            for(int k1 = 0; k1 < 48; k1++)
            {
                int j2;
                if((j2 = aboutRowOffsets[k1]) < 0 || j2 + 10 < j1)
                    continue;
                if(j2 > j1 + 10)
                    break;
                String s = getText(1, 110 + k1);
                if(k1 == 2)
                    s = s + appVersion;
                fontSprite.palette = 0;
                fontSprite.drawString(offscreenGraphics, s, 65, (i1 + j2) - j1, 17);
                j++;
            }

        }
        if(j == 0)
        {
            fontSprite.palette = 0;
            fontSprite.drawString(screenGraphics, "Prince of Persia", 65, 65, 17);
        }
        // Two blits unroll the ring into the 119-pixel window: the part from the oldest slot,
        // shifted up by the sub-row offset l, fills the top, and the part from slot 0 follows
        // below it.
        int j3 = scrollCount * 10;
        int k3;
        int l3;
        if((l3 = (k3 = 130 - j3) - l) > 0)
        {
            if(l3 > 119)
                l3 = 119;
            clipScreen(0, 1, 130, l3);
            screenGraphics.drawImage(offscreenImage, 0, (1 - l) - j3, 20);
        }
        if(l3 < 119)
        {
            clipScreen(0, 1 + l3, 130, 119 - l3);
            screenGraphics.drawImage(offscreenImage, 0, 1 + l3, 20);
        }
        clipScreen(0, 0, 130, 130);
    }

    private static void drawChapterFrame()
    {
        // On entry: highest chapter row from the unlocked stages, three per chapter (5 unlocked
        // gives 1), and the chapter holding the current stage.
        if(stateCounter == 0)
        {
            maxMenuPage = (unlockedLevels - 1) / 3;
            menuPage = levelIndex / 3;
        }
        // With only one stage unlocked the chapter screen is skipped.
        if(unlockedLevels < 2)
        {
            gameState = 12;
            drawStagePickFrame();
            return;
        }
        if((pressedKeys & 0x14020) != 0)
        {
            playSound(1);
            pushState();
            gameState = 12;
            return;
        }
        if((pressedKeys & 0x8000) != 0)
        {
            playSound(1);
            popState();
            return;
        }
        if((pressedKeys & 0x404) != 0)
        {
            playSound(-2);
            menuPage--;
            if(menuPage < 0)
                menuPage = maxMenuPage;
        }
        if((pressedKeys & 0x900) != 0)
        {
            playSound(-2);
            menuPage++;
            if(menuPage > maxMenuPage)
                menuPage = 0;
        }
        stateCounter++;
        if(stateCounter == 1)
        {
            drawMenuBackdrop(offscreenGraphics);
            fontSprite.palette = 6;
            fontSprite.drawString(offscreenGraphics, getText(1, 0), 65, 34, 17);
            drawGradient(offscreenGraphics, 43);
            // Four chapter rows 19 pixels apart; chapters past maxMenuPage are greyed.
            for(int i = 0; i < 4; i++)
                drawChapterName(offscreenGraphics, 45 + 19 * i, i, i > maxMenuPage ? 7 : 8);

        }
        screenGraphics.drawImage(offscreenImage, 0, 0, 20);
        drawChapterName(screenGraphics, 45 + 19 * menuPage, menuPage, blinkCounter % 8 < 4 ? 9 : 10);
        blinkCounter++;
        drawSoftKeys(screenGraphics, 31, 32);
    }

    private static void drawChapterName(Graphics g, int i, int j, int k)
    {
        fontSprite.palette = k;
        fontSprite.drawString(g, getText(1, 1 + j), 65, i, 17);
        fontSprite.drawString(g, getText(1, 5 + j), 65, i + 9, 17);
    }

    private static void drawStagePickFrame()
    {
        storyMode = false;
        // Stages i to j of the chosen chapter, cut at the last unlocked one: chapter 1 with 5
        // stages unlocked gives stages 3 and 4.
        int i = menuPage * 3;
        int j;
        if((j = (menuPage + 1) * 3 - 1) > unlockedLevels - 1)
            j = unlockedLevels - 1;
        if(stateCounter == 0)
        {
            if(levelIndex < i)
                levelIndex = i;
            if(levelIndex > j)
                levelIndex = j;
        }
        // Chapter 3, or a single unlocked stage, skips the list and loads levelIndex at once.
        if(menuPage != 3 && unlockedLevels >= 2)
        {
            if((pressedKeys & 0x14020) != 0)
            {
                playSound(1);
                pushState();
                // savedLevel -1 makes resetLevel drop any checkpoint left from an earlier run of
                // this stage.
                savedLevel = -1;
                gameState = 15;
                return;
            }
            if((pressedKeys & 0x8000) != 0)
            {
                playSound(1);
                popState();
                return;
            }
            if((pressedKeys & 0x404) != 0)
            {
                playSound(-2);
                levelIndex--;
                if(levelIndex < i)
                    levelIndex = j;
            }
            if((pressedKeys & 0x900) != 0)
            {
                playSound(-2);
                levelIndex++;
                if(levelIndex > j)
                    levelIndex = i;
            }
            stateCounter++;
            if(stateCounter == 1)
            {
                drawMenuBackdrop(offscreenGraphics);
                drawChapterName(offscreenGraphics, 38, menuPage, 6);
                fontSprite.palette = 6;
                fontSprite.drawString(offscreenGraphics, getText(1, 9), 65, 60, 17);
                drawGradient(offscreenGraphics, 70);
                for(int k = 0; k < 3; k++)
                {
                    // Stages past j are greyed.
                    fontSprite.palette = k + i > j ? 7 : 8;
                    fontSprite.drawString(offscreenGraphics, getText(1, 10 + k + i), 65, 76 + 10 * k, 17);
                }

            }
            screenGraphics.drawImage(offscreenImage, 0, 0, 20);
            int l = levelIndex - i;
            fontSprite.palette = blinkCounter % 8 < 4 ? 9 : 10;
            fontSprite.drawString(screenGraphics, getText(1, 10 + levelIndex), 65, 76 + 10 * l, 17);
            blinkCounter++;
            drawSoftKeys(screenGraphics, 31, 32);
            return;
        }
        savedLevel = -1;
        gameState = 15;
        drawStageLoadFrame();
    }

    private static void drawStoryLoadFrame()
    {
        stateCounter++;
        // Frame 1 frees the old level and frame 2 loads, so the loading text is on screen before
        // the long load.
        if(stateCounter == 1)
        {
            resetLevel();
            System.gc();
        }
        if(stateCounter == 1 || redrawFlags != 0)
        {
            clipScreen(0, 0, 130, 130);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 130, 130);
            fontSprite.palette = 0;
            fontSprite.drawString(screenGraphics, getText(1, 68), 125, 125, 40);
            fontSprite.palette = 8;
            fontSprite.drawString(screenGraphics, getText(1, 44), 65, 65, 17);
        }
        if(stateCounter == 2)
        {
            frameStart = System.currentTimeMillis();
            // Every story round uses level 10, pack /l11.
            loadLevel(10);
            persistRecord(true);
            setInputLock(10);
        }
        if(stateCounter > 2)
        {
            screenGraphics.setColor(0xff000000);
            screenGraphics.fillRect(0, 116, 130, 14);
            if(stateCounter % 8 > 4)
            {
                fontSprite.palette = 0;
                fontSprite.drawString(screenGraphics, getText(1, 158), 65, 125, 33);
            }
            // Any held key starts the round.
            if(heldKeys != 0)
                startStory(2);
        }
    }

    private static void startStory(int i)
    {
        // Bit 0 starts a new story: round 1, full health and params[5], 600 frames of time (1:00
        // on the HUD) and no score. Bit 1 enters play at the round intro with the story tune.
        if((i & 1) != 0)
        {
            currentLevel = 1;
            storyHealth = 100;
            storySand = 100;
            storyTime = 600;
            storyScore = 0;
        }
        if((i & 2) != 0)
        {
            setInputLock(10);
            fullRedraw = true;
            needClear = true;
            gameState = 16;
            stageState = 0;
            stageTimer = 0;
            playSound(4);
        }
    }

    private static void drawStageLoadFrame()
    {
        stateCounter++;
        if(stateCounter == 1)
        {
            resetLevel();
            System.gc();
        }
        if(stateCounter == 1 || redrawFlags != 0)
        {
            clipScreen(0, 0, 130, 130);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 130, 130);
            fontSprite.palette = 0;
            fontSprite.drawString(screenGraphics, getText(1, 68), 125, 125, 40);
            menuPage = levelIndex / 3;
            drawChapterName(screenGraphics, 40, menuPage, 8);
            fontSprite.palette = 8;
            fontSprite.drawString(screenGraphics, getText(1, 10 + levelIndex), 65, 77, 17);
        }
        // Frame 2 loads the stage and places its objects; any held key afterwards starts play.
        if(stateCounter == 2)
        {
            frameStart = System.currentTimeMillis();
            loadLevel(levelIndex);
            startStage(2);
            persistRecord(true);
            setInputLock(2);
        }
        if(stateCounter > 2)
        {
            screenGraphics.setColor(0xff000000);
            screenGraphics.fillRect(0, 116, 130, 14);
            if(stateCounter % 8 > 4)
            {
                fontSprite.palette = 0;
                fontSprite.drawString(screenGraphics, getText(1, 158), 65, 125, 33);
            }
            if(heldKeys != 0)
                startStage(4);
        }
    }

    private static void startStage(int i)
    {
        // Bits pick steps: 1 clears checkpoint and objects, 2 places objects and zeroes the stage
        // counters, 4 enters play with the stage's tune. 255 runs all three, as restart does.
        if((i & 1) != 0)
        {
            clearCheckpoint();
            clearObjectLists();
        }
        if((i & 2) != 0)
        {
            placeLevelObjects();
            retryCount = 0;
            coinCount = 0;
            bonusCount = 0;
            deathCount = 0;
        }
        if((i & 4) != 0)
        {
            setInputLock(10);
            fullRedraw = true;
            needClear = true;
            gameState = 16;
            // Stages 0 and 1 play tune 2, stages 4 and 7 tune 3, the others tune 4.
            switch(levelIndex)
            {
            case 0:
            case 1:
                playSound(2);
                return;

            case 4:
            case 7:
                playSound(3);
                return;

            default:
                playSound(4);
                break;
            }
        }
    }

    private static void storyPlay()
    {
        // Story play goes through intro, play, round clear and, after round 15, the ending.
        switch(stageState)
        {
        case 0:
            roundIntro();
            return;

        case 1:
            roundPlay();
            return;

        case 2:
            roundClear();
            return;

        case 3:
            storyEnding();
            break;
        }
    }

    private static void roundIntro()
    {
        stageTimer++;
        // First frame: places the shared group 0 objects, then the round's own group, and loads
        // the carried stats into the player. Health of zero or less is raised to 1.
        if(stageTimer == 1)
        {
            clearCheckpoint();
            clearObjectLists();
            int i = currentLevel;
            currentLevel = 0;
            placeLevelObjects();
            currentLevel = i;
            placeLevelObjects();
            if(storyHealth <= 0)
                storyHealth = 1;
            playerObj.health = storyHealth;
            playerObj.params[5] = storySand;
            timeLeft = storyTime;
            roundScore = storyScore;
            persistRecord(true);
        }
        updateCamera();
        updateView();
        drawHud();
        // Frames 1-19 show round and time, frames 20-29 a ready text; select skips each part.
        if(stageTimer < 20)
        {
            if((pressedKeys & 0x4020) != 0)
                stageTimer = 20;
            fontSprite.palette = 0;
            fontSprite.drawString(screenGraphics, getText(1, 44), 65, 40, 17);
            fontSprite.drawString(screenGraphics, getText(1, 45) + " " + currentLevel + "/" + 15, 65, 55, 17);
            // timeLeft 600 shows as 1:00: 600/10 = 60 seconds, 1 minute and 0 seconds.
            int j = timeLeft / 10 / 60;
            int k = timeLeft / 10 % 60;
            fontSprite.drawString(screenGraphics, getText(1, 60) + j + ":" + k / 10 + k % 10, 65, 70, 17);
            return;
        }
        if(stageTimer < 30)
        {
            if((pressedKeys & 0x4020) != 0)
                stageTimer = 30;
            fontSprite.palette = 0;
            fontSprite.drawString(screenGraphics, getText(1, 62), 65, 55, 17);
            return;
        }
        stageState = 1;
        hitCount = 0;
        timeBonus = 0;
        roundBonus = 0;
        levelOutcome = 0;
        stageTimer = 0;
        System.gc();
    }

    private static void roundPlay()
    {
        // The right soft key pauses, unless a script runs or the round has ended.
        if(!inScript && levelOutcome == 0 && (pressedKeys & 0x10000) != 0)
        {
            playSound(1);
            pushState();
            gameState = 17;
            setMenu(5, 1);
            redrawFlags = -1;
            return;
        }
        // timeBonus counts play frames here; roundClear replaces it with the seconds left.
        timeBonus++;
        if(timeLeft > 0)
            timeLeft--;
        updateScripts();
        updateCamera();
        updateView();
        drawHud();
        updateObjects();
        if(levelOutcome == 0)
        {
            if(playerObj.state == 9 && playerObj.isAnimDone())
            {
                levelOutcome = 1;
                playSound(-2);
            }
            if(timeLeft == 0)
            {
                levelOutcome = 2;
                playSound(-2);
            }
        }
        // Ended round: the left soft key resets the story to round 1 and returns to the menu; the
        // right one restarts at round 1 through startStory(255).
        if(levelOutcome != 0)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 72, 130, 58);
            screenGraphics.setColor(0x777777);
            screenGraphics.drawLine(0, 71, 130, 71);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawLine(0, 70, 130, 70);
            fontSprite.palette = 0;
            fontSprite.drawWrapped(screenGraphics, getText(1, 63 + levelOutcome - 1), 65, 97, 3);
            drawSoftKeys(screenGraphics, 24, 23);
            if((pressedKeys & 0x8000) != 0)
            {
                startStory(1);
                playSound(1);
                setInputLock(10);
                resetLevel();
                popState();
                showMessage(getText(1, 75), 0L, gameState);
                return;
            }
            if((pressedKeys & 0x10000) != 0)
                startStory(255);
            return;
        }
        // The round is cleared when no enemies or totems remain, or in cheat mode on '*'. A
        // 10-frame banner runs before the clear screen.
        if(stageTimer == 0 && (enemyCount == 0 && totemCount == 0 || cheatMode && (pressedKeys & 0x40000) != 0))
            stageTimer = 10;
        if(stageTimer > 0)
        {
            fontSprite.palette = 0;
            fontSprite.drawString(screenGraphics, getText(1, 57) + currentLevel + getText(1, 58), 65, 55, 17);
            stageTimer--;
            if(stageTimer == 0)
            {
                stageState = 2;
                setInputLock(10);
            }
        }
    }

    private static void roundClear()
    {
        // Bonus is 1000 per round number, 100 per second left and 100 per hit: round 3 with 250
        // frames left and 4 hits gives 3000 + 2500 + 400 = 5900. The clock then gains 400 frames,
        // 40 seconds.
        if(stageTimer == 0)
        {
            stageTimer = 1;
            timeBonus = timeLeft / 10;
            roundBonus = 1000 * currentLevel + 100 * timeBonus + 100 * hitCount;
            timeLeft += 400;
            roundScore += roundBonus;
            if(highScore < roundScore)
            {
                highScore = roundScore;
                persistRecord(true);
            }
            // The carried stats are updated here; the record is written on a new high score or by
            // the next roundIntro.
            storyHealth = playerObj.health;
            storySand = playerObj.params[5];
            storyTime = timeLeft;
            storyScore = roundScore;
            clipBuffer(0, 0, 130, 130);
            offscreenGraphics.setColor(0);
            offscreenGraphics.fillRect(0, 0, 130, 130);
            sprites[2].drawFrame(offscreenGraphics, 0, 65, 0, 0, 0, 0);
            sprites[2].drawFrame(offscreenGraphics, 1, 65, 130, 0, 0, 0);
            fontSprite.palette = 12;
            fontSprite.drawString(offscreenGraphics, getText(1, 57) + currentLevel + getText(1, 58), 65, 15, 17);
            fontSprite.palette = 0;
            drawLabelValue(offscreenGraphics, 40, getText(1, 59) + currentLevel, 1000 * currentLevel);
            drawLabelValue(offscreenGraphics, 50, getText(1, 49) + hitCount, 100 * hitCount);
            drawLabelValue(offscreenGraphics, 60, getText(1, 60) + timeBonus + getText(1, 51), 100 * timeBonus);
            drawGradient(offscreenGraphics, 69);
            drawLabelValue(offscreenGraphics, 75, getText(1, 53), roundBonus);
            fontSprite.drawString(offscreenGraphics, getText(1, 61) + 40 + getText(1, 51), 65, 85, 17);
            fontSprite.drawString(offscreenGraphics, getText(1, 56) + ": " + roundScore, 65, 95, 17);
            if(highScore == roundScore)
            {
                fontSprite.palette = 12;
                fontSprite.drawString(offscreenGraphics, getText(1, 54), 65, 105, 17);
            }
            drawSoftKeys(offscreenGraphics, 38, 34);
            redrawFlags = -1;
        }
        if(redrawFlags != 0)
        {
            redrawFlags = 0;
            screenGraphics.drawImage(offscreenImage, 0, 0, 20);
        }
        if((pressedKeys & 0x14020) != 0)
        {
            setInputLock(10);
            // Round 15 leads to the ending; a round at or above maxLevel ends the run with a
            // message; otherwise the next round starts at its intro.
            if(currentLevel == 15)
            {
                stageTimer = 0;
                stageState = 3;
                return;
            }
            if(currentLevel >= maxLevel)
            {
                savedLevel = -1;
                resetLevel();
                while(menuSelection != 0)
                    popState();
                showMessage(getText(1, 69), 5000L, gameState);
                return;
            }
            currentLevel++;
            stageState = 0;
            stageTimer = 0;
            dirtyFlags = -1;
        }
    }

    private static void storyEnding()
    {
        if(stageTimer == 0)
        {
            // The large picture chunk is loaded for one draw into the offscreen image and released
            // again.
            stageTimer = 1;
            clipBuffer(0, 0, 130, 130);
            offscreenGraphics.setColor(0);
            offscreenGraphics.fillRect(0, 0, 130, 130);
            loadResourceFile("/s0", false);
            byte abyte0[] = readChunk(3, false);
            clearResources();
            sprites[3] = new Sprite();
            sprites[3].load(abyte0, 0);
            sprites[3].drawFrame(offscreenGraphics, 0, 65, 51, 0, 0, 0);
            sprites[3] = null;
            System.gc();
            sprites[2].drawFrame(offscreenGraphics, 0, 65, 0, 0, 0, 0);
            sprites[2].drawFrame(offscreenGraphics, 1, 65, 130, 0, 0, 0);
            fontSprite.palette = 0;
            fontSprite.drawWrapped(offscreenGraphics, getText(1, 72), 65, 118, 33);
            drawSoftKeys(offscreenGraphics, 38, 34);
            redrawFlags = -1;
        }
        if(redrawFlags != 0)
        {
            redrawFlags = 0;
            screenGraphics.drawImage(offscreenImage, 0, 0, 20);
        }
        if((pressedKeys & 0x14020) != 0)
        {
            playSound(1);
            // Unlocks help page 15. The first time it is also shown; later endings return to the
            // main menu.
            GameObject.unlockMask |= 0x100;
            if((unlockFlags & 0x100) != 0)
            {
                persistRecord(true);
                resetLevel();
                while(menuSelection != 0)
                    popState();
                showMessage(getText(1, 75), 0L, gameState);
            } else
            {
                unlockFlags |= 0x100;
                persistRecord(true);
                openHelp(1, 15);
            }
            setInputLock(10);
            redrawFlags = -1;
        }
    }

    private static void stagePlay()
    {
        // Cheat key '7' refills health and params[5] and turns the power flag on.
        if(cheatMode && levelOutcome == 0 && (pressedKeys & 0x80) != 0)
        {
            playerObj.health = 100;
            playerObj.params[5] = 100;
            GameObject.powerOn = true;
        }
        if(storyMode)
        {
            storyPlay();
            return;
        }
        if(!inScript && levelOutcome == 0 && (pressedKeys & 0x10000) != 0)
        {
            playSound(1);
            pushState();
            gameState = 17;
            setMenu(5, 1);
            redrawFlags = -1;
            return;
        }
        // Cheat key '9' skips straight to the stage's rewards.
        if(cheatMode && (pressedKeys & 0x200) != 0)
        {
            unlockRewards(0);
            return;
        }
        updateScripts();
        // A script command can leave play, as command 255 does through unlockRewards; the rest of
        // the frame is skipped then.
        if(gameState != 16)
            return;
        updateCamera();
        updateView();
        // During a script the letterbox replaces the HUD and deathCount does not grow.
        if(inScript)
            drawScriptBackdrop();
        else
        {
            drawHud();
            if(levelOutcome == 0)
                deathCount++;
        }
        updateObjects();
        // needClear blacks out the first frame after entering play and marks the HUD for a full
        // redraw on the next one.
        if(needClear)
        {
            needClear = false;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 130, 130);
            dirtyFlags = -1;
        }
        if(levelOutcome == 0 && playerObj.state == 9 && playerObj.isAnimDone())
        {
            levelOutcome = 1;
            playSound(-2);
        }
        // Failed stage panel: the left soft key quits to the menu, the right one places the
        // objects again and restarts play. Stage 9's second retry also runs its script 1.
        if(levelOutcome == 1)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 72, 130, 58);
            screenGraphics.setColor(0x777777);
            screenGraphics.drawLine(0, 71, 130, 71);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawLine(0, 70, 130, 70);
            fontSprite.palette = 0;
            fontSprite.drawWrapped(screenGraphics, getText(1, 76), 65, 97, 3);
            drawSoftKeys(screenGraphics, 24, 37);
            if((pressedKeys & 0x8000) != 0)
            {
                playSound(1);
                setInputLock(10);
                resetLevel();
                popState();
                if(levelIndex == 9 && gameState == 12)
                    popState();
                showMessage(getText(1, 75), 0L, gameState);
                return;
            }
            if((pressedKeys & 0x10000) != 0)
            {
                retryCount++;
                clearObjectLists();
                placeLevelObjects();
                startStage(4);
                if(levelIndex == 9 && retryCount == 2)
                    startScript(1);
            }
        }
    }

    private static void updateObjects()
    {
        // While frozen only the player updates. Otherwise objects update only near the screen,
        // except active ones with flag 0x40000000, which always update.
        if(GameObject.frozen)
        {
            playerObj.update();
            return;
        }
        for(int i = 0; i < updatedCount; i++)
            if(updatedObjects[i].isNearScreen(1))
                updatedObjects[i].update();

        for(int j = 0; j < activeCount; j++)
            if((activeObjects[j].flags & 0x40000000) != 0 || activeObjects[j].isNearScreen(1))
                activeObjects[j].update();

        for(int k = 0; k < frontCount; k++)
            if(frontObjects[k].isNearScreen(1))
                frontObjects[k].update();

    }

    private static void drawPauseFrame()
    {
        stateCounter++;
        // On entry or a redraw request, the play view is redrawn once under diagonal lines; the
        // menu box is built in the offscreen image at 20,20 and blitted each frame with the
        // cursor. fullRedraw and dirtyFlags make play repaint everything on resume.
        if(stateCounter == 1 || redrawFlags != 0)
        {
            System.gc();
            if(redrawFlags != 0)
            {
                updateView();
                if(inScript)
                    drawScriptBackdrop();
                else
                    drawHud();
                clipScreen(0, 0, 130, 130);
                for(int i = -130; i < 130; i += 2)
                    screenGraphics.drawLine(i, 0, i + 130, 130);

                drawSoftKeys(screenGraphics, menu[menu.length - 2], menu[menu.length - 1]);
                redrawFlags = 0;
            }
            offscreenGraphics.setColor(2826511);
            offscreenGraphics.fillRect(20, 20, 90, 90);
            drawMenuBox(offscreenGraphics, 95);
            offscreenGraphics.setColor(4207126);
            offscreenGraphics.drawRect(20, 20, 89, 89);
            fullRedraw = true;
            dirtyFlags = -1;
        }
        clipScreen(20, 20, 90, 90);
        screenGraphics.drawImage(offscreenImage, 0, 0, 20);
        drawCursor(screenGraphics, 95);
        handleMenuInput();
    }

    private static void unlockRewards(int i)
    {
        // Stages 0 to 6 set mask bit 2 << levelIndex, which unlocks help page 8 + levelIndex;
        // other stages set no bit.
        if(inScript)
            endScript();
        int j = 0;
        switch(levelIndex)
        {
        case 0:
            j = 2;
            break;

        case 1:
            j = 4;
            break;

        case 2:
            j = 8;
            break;

        case 3:
            j = 16;
            break;

        case 4:
            j = 32;
            break;

        case 5:
            j = 64;
            break;

        case 6:
            j = 128;
            break;
        }
        GameObject.unlockMask |= j;
        persistRecord(true);
        // stateCounter -1 makes the reward screen's first frame count as 0.
        gameState = 18;
        stateCounter = -1;
    }

    private static void drawRewardPagesFrame()
    {
        stateCounter++;
        // Only stages 0, 1, 2, 4, 5, 8 and 9 have rewards, as items 0 to 6; the others go straight
        // to the results.
        if(stateCounter == 0)
        {
            selectedItem = -1;
            selectedIndex = 0;
            if(levelIndex == 0)
                selectedItem = 0;
            if(levelIndex == 1)
                selectedItem = 1;
            if(levelIndex == 2)
                selectedItem = 2;
            if(levelIndex == 4)
                selectedItem = 3;
            if(levelIndex == 5)
                selectedItem = 4;
            if(levelIndex == 8)
                selectedItem = 5;
            if(levelIndex == 9)
                selectedItem = 6;
            if(selectedItem < 0)
            {
                gameState = 19;
                stateCounter = -1;
                return;
            }
            clipBuffer(0, 0, 130, 130);
            offscreenGraphics.setColor(0xff000000);
            offscreenGraphics.fillRect(0, 0, 130, 130);
            resetLevel();
            loadResourceFile("/s0", false);
            byte abyte0[] = readChunk(3, false);
            clearResources();
            sprites[3] = new Sprite();
            sprites[3].load(abyte0, 0);
            sprites[3].drawFrame(offscreenGraphics, rewardPicture[selectedItem], 65, 51, 0, 0, 0);
            sprites[3] = null;
            System.gc();
            drawGradient(offscreenGraphics, 91);
            sprites[2].drawFrame(offscreenGraphics, 0, 65, 0, 0, 0, 0);
            sprites[2].drawFrame(offscreenGraphics, 1, 65, 130, 0, 0, 0);
        }
        if(stateCounter == 1)
            playSound(0);
        // Any key turns a page, and after rewardPageCount pages the results follow. Stage 0 shows
        // texts 22 to 25 under picture 0.
        if(pressedKeys != 0)
        {
            selectedIndex++;
            if(selectedIndex >= rewardPageCount[selectedItem])
            {
                gameState = 19;
                stateCounter = -1;
                return;
            }
            stateCounter = 1;
        }
        if(stateCounter == 1 || redrawFlags != 0)
        {
            screenGraphics.drawImage(offscreenImage, 0, 0, 20);
            fontSprite.palette = 8;
            fontSprite.drawWrapped(screenGraphics, getText(1, rewardTextBase[selectedItem] + selectedIndex), 65, 119, 33);
            drawSoftKeys(screenGraphics, 38, 34);
        }
    }

    private static void drawLabelValue(Graphics g, int i, String s, int j)
    {
        // Label left-aligned at x 7, value right-aligned at x 123.
        fontSprite.drawString(g, s, 7, i, 20);
        fontSprite.drawString(g, "" + j, 123, i, 24);
    }

    private static void drawStageResults()
    {
        stateCounter++;
        if(stateCounter == 0)
        {
            // Score is 1000 per stage number + 50 per coin + 100 per bonus - deathCount/10 - 500
            // per retry, floored at 0. Stage index 2 with 5 coins, 2 bonuses, deathCount 450 and 1
            // retry gives 3000 + 250 + 200 - 45 - 500 = 2905.
            scoreTotal = 1000 * (1 + levelIndex) + 50 * coinCount + 100 * bonusCount - deathCount / 10 - 500 * retryCount;
            if(scoreTotal < 0)
                scoreTotal = 0;
            newHighScore = false;
            if(scoreTotal > bestScores[levelIndex])
            {
                bestScores[levelIndex] = scoreTotal;
                newHighScore = true;
                persistRecord(true);
            }
            // Finishing stage n unlocks stage n+1, up to 10.
            if(unlockedLevels <= levelIndex + 1)
                unlockedLevels = levelIndex + 2;
            if(unlockedLevels > 10)
                unlockedLevels = 10;
            clipBuffer(0, 0, 130, 130);
            offscreenGraphics.setColor(0);
            offscreenGraphics.fillRect(0, 0, 130, 130);
            sprites[2].drawFrame(offscreenGraphics, 0, 65, 0, 0, 0, 0);
            sprites[2].drawFrame(offscreenGraphics, 1, 65, 130, 0, 0, 0);
            fontSprite.palette = 12;
            fontSprite.drawString(offscreenGraphics, getText(1, 46), 65, 17, 17);
            fontSprite.palette = 0;
            drawLabelValue(offscreenGraphics, 30, getText(1, 47), 1000 * (1 + levelIndex));
            drawLabelValue(offscreenGraphics, 40, getText(1, 48) + coinCount, 50 * coinCount);
            drawLabelValue(offscreenGraphics, 50, getText(1, 49) + bonusCount, 100 * bonusCount);
            int i = deathCount / 10;
            drawLabelValue(offscreenGraphics, 60, getText(1, 50) + i + getText(1, 51), -i);
            drawLabelValue(offscreenGraphics, 70, getText(1, 52) + retryCount, -500 * retryCount);
            drawGradient(offscreenGraphics, 80);
            drawLabelValue(offscreenGraphics, 83, getText(1, 53), scoreTotal);
            if(newHighScore)
            {
                fontSprite.palette = 12;
                fontSprite.drawString(offscreenGraphics, getText(1, 54), 65, 92, 17);
            }
            int j;
            if(scoreTotal < scoreLow[levelIndex])
                j = 107;
            else
            if(scoreTotal < scoreHigh[levelIndex])
                j = 108;
            else
                j = 109;
            fontSprite.drawString(offscreenGraphics, getText(1, j), 65, 105, 17);
            drawSoftKeys(offscreenGraphics, 38, 34);
            redrawFlags = -1;
        }
        if(redrawFlags != 0)
        {
            redrawFlags = 0;
            screenGraphics.drawImage(offscreenImage, 0, 0, 20);
        }
        if((pressedKeys & 0x14020) != 0)
        {
            int k = 0;
            int l = 0;
            switch(levelIndex)
            {
            case 0:
                k = 2;
                l = 8;
                break;

            case 1:
                k = 4;
                l = 9;
                break;

            case 2:
                k = 8;
                l = 10;
                break;

            case 3:
                k = 16;
                l = 11;
                break;

            case 4:
                k = 32;
                l = 12;
                break;

            case 5:
                k = 64;
                l = 13;
                break;

            case 6:
                k = 128;
                l = 14;
                break;
            }
            // The first finish of stages 0-6 shows help page 8 + levelIndex once; its single-page
            // screen then goes on to the next stage.
            if((unlockFlags & k) != 0)
                k = 0;
            unlockFlags |= k;
            persistRecord(true);
            if(k != 0)
            {
                setInputLock(2);
                openHelp(1, l);
                return;
            }
            // After stage 9 the menus unwind to the main menu and the message leads to state 22.
            if(levelIndex == 9)
            {
                while(menuSelection != 0)
                    popState();
                stateCounter = -1;
                showMessage(getText(1, 71), -1L, 22);
                return;
            }
            levelIndex++;
            gameState = 15;
            stateCounter = 0;
        }
    }

    private static void showMessage(String s, long l, int i)
    {
        messageText = s;
        messageDuration = l;
        messageStart = -1L;
        returnState = i;
        // A negative duration opens the modal message view; other values show a timed banner.
        // messageStart -1 means the banner takes its start time on its first frame.
        if(l < 0L)
        {
            gameState = 21;
            redrawFlags = -1;
            return;
        }
        gameState = 20;
        redrawFlags = 1;
    }

    private static void drawMessage()
    {
        if((redrawFlags & 2) != 0)
        {
            redrawFlags &= -3;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 130, 130);
        }
        // On the first frame, diagonal stripes cover whatever is on screen.
        if(messageStart < 0L)
        {
            screenGraphics.setColor(11154227);
            for(int i = -130; i < 130; i += 2)
                screenGraphics.drawLine(i, 0, i + 130, 130);

        }
        if((redrawFlags & 1) != 0)
        {
            redrawFlags &= -2;
            fontSprite.measureWrapped(messageText);
            // The bar's height follows the wrapped text height plus 20 pixels above and below the
            // centre line.
            drawBar(65 - Sprite.textHeight / 2 - 20, 65 + Sprite.textHeight / 2 + 20);
            fontSprite.palette = 0;
            fontSprite.drawWrapped(screenGraphics, messageText, 65, 65, 3);
        }
        long l1 = System.currentTimeMillis();
        if(messageStart < 0L)
            messageStart = l1;
        // Leaves on a key once at least 1 second has passed, or when the duration is over; a
        // duration of 0 leaves on the first frame drawn.
        if(pressedKeys != 0 && l1 - messageStart >= 1000L || l1 - messageStart >= messageDuration)
        {
            gameState = returnState;
            redrawFlags = -1;
        }
    }

    private static void drawBar(int l, int i1)
    {
        // Filled bar from y l to y i1 with a dark line on each edge.
        screenGraphics.setColor(-61167);
        screenGraphics.fillRect(0, l, 130, i1 - l);
        screenGraphics.setColor(0xff000000);
        screenGraphics.drawLine(0, l, 130, l);
        screenGraphics.drawLine(0, i1, 130, i1);
    }

    public static final void registerHit(int i)
    {
        // Counts toward the story hit bonus or the stage bonus, and shows text i in the HUD top
        // bar for 30 frames.
        if(storyMode)
            hitCount++;
        else
            bonusCount++;
        playSound(-2);
        setPending(i, 30);
    }

    public static final void setPending(int i, int j)
    {
        hudTextId = i;
        hudTextTimer = j;
    }

    public static final void setOverlay(int i)
    {
        overlayId = i;
        // Marks the whole bottom panel dirty so drawHud repaints it.
        dirtyFlags |= 0xffff0000;
    }

    public static final void clearOverlay()
    {
        overlayId = -1;
        dirtyFlags |= 0xffff0000;
    }

    private static void drawHud()
    {
        // The top text expires when its timer runs out; a change of id dirties the top frame and
        // text.
        if(hudTextTimer > 0)
            hudTextTimer--;
        else
            hudTextId = -1;
        if(lastHudTextId != hudTextId)
            dirtyFlags |= 3;
        // Bars are 82 pixels for 100 points: health 50 gives 41.
        int i = playerObj.health * 82 / 100;
        if(i < 0)
            i = 0;
        if(i > 82)
            i = 82;
        if(lastHealth != i)
        {
            dirtyFlags |= 0x20000;
            // The first draw after a reset has lastHealth -1 and does not flash. Later changes
            // start a 5 or 6 frame flash over the whole new length, shown on odd timer values.
            if(lastHealth >= 0)
            {
                if((healthFlashTimer & 1) != 0)
                    healthFlashTimer = 5;
                else
                    healthFlashTimer = 6;
                healthFlashFrom = 0;
                healthFlashTo = i;
            }
        }
        if(healthFlashTimer > 0)
        {
            healthFlashTimer--;
            dirtyFlags |= 0x20000;
        }
        int j = playerObj.params[5] * 82 / 100;
        if(j < 0)
            j = 0;
        if(j > 82)
            j = 82;
        if(lastMana != j)
        {
            dirtyFlags |= 0x40000;
            // The params[5] bar flashes only on jumps of more than 4 pixels, so a slow drain stays
            // steady.
            if(lastMana >= 0 && Math.abs(lastMana - j) > 4)
            {
                if((manaFlashTimer & 1) != 0)
                    manaFlashTimer = 5;
                else
                    manaFlashTimer = 6;
                manaFlashFrom = 0;
                manaFlashTo = j;
            }
        }
        if(manaFlashTimer > 0)
        {
            manaFlashTimer--;
            dirtyFlags |= 0x40000;
        }
        if(lastPowerOn != GameObject.powerOn)
            dirtyFlags |= 0x80000;
        clipScreen(0, 0, 130, 130);
        // Fade: closing grows black bands down from y 10 and up from y 120 by 8 pixels per level;
        // opening shrinks them, then repaints the bottom panel. With an overlay the lower band
        // stops at y 89.
        if(fadeState != 0)
        {
            if(fadeState == 1)
            {
                fadeLevel++;
                if(fadeLevel >= 4)
                    fadeState = 2;
            }
            if(fadeState == 3)
            {
                fadeLevel--;
                if(fadeLevel <= 0)
                {
                    fadeState = 0;
                    dirtyFlags |= 0xffff0000;
                }
            }
            if(fadeLevel > 0)
            {
                int k = fadeLevel * 8;
                int i1 = 120 - k;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 10, 130, k);
                if(overlayId >= 0)
                    k = 89 - i1;
                if(k > 0)
                    screenGraphics.fillRect(0, i1, 130, k);
            }
        }
        Sprite hudSprite = sprites[1];
        if((dirtyFlags & (1 << 0)) != 0)
            hudSprite.drawFrame(screenGraphics, 1, 60, 0, 0, 0, 0);
        // The three item slots redraw only when their item changes. Item 1 cycles frames 0, 1, 2,
        // 1 with frameCount and stores -1, so it is redrawn every frame.
        for(int j1 = 0; j1 < 3; j1++)
        {
            int l1 = 0;
            if(GameObject.slotCount >= j1)
                l1 = GameObject.slotItems[j1];
            if((dirtyFlags & (1 << 0)) != 0)
                slotIcons[j1] = -1;
            if(l1 != slotIcons[j1])
            {
                hudSprite.drawModule(screenGraphics, 1, 4 + j1 * 10, 0, 0);
                Sprite iconSprite = levelSprites[9];
                switch(l1)
                {
                case 1:
                {
                    l1 = -1;
                    int i2;
                    if((i2 = frameCount % 4) > 2)
                        i2 = 4 - i2;
                    levelSprites[15].drawFrame(screenGraphics, i2, 10 + j1 * 10, 4, 0, 0, 0);
                    break;
                }

                case 2:
                    iconSprite.drawFrame(screenGraphics, 2, 10 + j1 * 10, 4, 0, 0, 0);
                    break;

                case 4:
                    iconSprite.drawFrame(screenGraphics, 4, 10 + j1 * 10, 4, 0, 0, 0);
                    break;

                case 5:
                    iconSprite.drawFrame(screenGraphics, 8, 10 + j1 * 10, 4, 0, 0, 0);
                    break;

                case 6:
                    iconSprite.drawFrame(screenGraphics, 0, 10 + j1 * 10, 4, 0, 0, 0);
                    break;

                case 8:
                    iconSprite.drawFrame(screenGraphics, 6, 10 + j1 * 10, 4, 0, 0, 0);
                    break;

                case 9:
                    iconSprite.drawFrame(screenGraphics, 3, 10 + j1 * 10, 4, 0, 0, 0);
                    break;

                case 10:
                    iconSprite.drawFrame(screenGraphics, 1, 10 + j1 * 10, 4, 0, 0, 0);
                    break;
                }
                slotIcons[j1] = l1;
            }
        }

        // The text area is cleared to the panel colour unless the full top frame was just drawn.
        if((dirtyFlags & (1 << 1)) != 0)
        {
            if((dirtyFlags & (1 << 0)) == 0)
            {
                screenGraphics.setColor(2826511);
                screenGraphics.fillRect(35, 0, 95, 11);
            }
            if(hudTextId >= 0)
            {
                fontSprite.palette = 13;
                fontSprite.drawString(screenGraphics, getText(1, hudTextId), 85, 0, 17);
            }
            lastHudTextId = hudTextId;
        }
        // Frame 0 of the HUD sprite is drawn on top every frame.
        hudSprite.drawFrame(screenGraphics, 0, 60, 0, 0, 0, 0);
        if(storyMode)
        {
            int j2 = timeLeft / 10 / 60;
            int k1 = timeLeft / 10 % 60;
            fontSprite.palette = 0;
            fontSprite.drawString(screenGraphics, "" + j2 + ":" + k1 / 10 + k1 % 10, 126, 20, 24);
        }
        // While overlayId is set, the overlay panel replaces the bars, power icon and bottom
        // frame.
        if(overlayId >= 0)
        {
            if((dirtyFlags & (1 << 16)) != 0)
            {
                screenGraphics.setColor(2826511);
                screenGraphics.fillRect(0, 89, 130, 41);
                screenGraphics.setColor(6112796);
                screenGraphics.drawLine(0, 90, 130, 90);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(0, 89, 130, 89);
                fontSprite.palette = 0;
                fontSprite.drawWrapped(screenGraphics, getText(3, overlayId), 65, 110, 3);
            }
        } else
        {
            if((dirtyFlags & (1 << 16)) != 0)
                hudSprite.drawFrame(screenGraphics, 3, 64, 130, 0, 0, 0);
            // Each bar: lit part from x 27, dark rest up to x 109, and a white flash over the new
            // length on odd flash ticks.
            if((dirtyFlags & (1 << 17)) != 0)
            {
                if(i > 0)
                {
                    screenGraphics.setColor(12255232);
                    screenGraphics.drawLine(27, 122, 27 + i, 122);
                    screenGraphics.setColor(16056320);
                    screenGraphics.drawLine(27, 123, 27 + i, 123);
                }
                screenGraphics.setColor(5177344);
                screenGraphics.drawLine(27 + i, 122, 109, 122);
                screenGraphics.setColor(8781824);
                screenGraphics.drawLine(27 + i, 123, 109, 123);
                if(healthFlashTimer % 2 == 1)
                {
                    screenGraphics.setColor(13421772);
                    screenGraphics.drawLine(27 + healthFlashFrom, 122, 27 + healthFlashTo, 122);
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawLine(27 + healthFlashFrom, 123, 27 + healthFlashTo, 123);
                }
                lastHealth = i;
            }
            if((dirtyFlags & (1 << 18)) != 0)
            {
                if(j > 0)
                {
                    screenGraphics.setColor(47093);
                    screenGraphics.drawLine(27, 125, 27 + j, 125);
                    screenGraphics.setColor(36027);
                    screenGraphics.drawLine(27, 126, 27 + j, 126);
                }
                screenGraphics.setColor(18822);
                screenGraphics.drawLine(27 + j, 125, 109, 125);
                screenGraphics.setColor(11087);
                screenGraphics.drawLine(27 + j, 126, 109, 126);
                if(manaFlashTimer % 2 == 1)
                {
                    screenGraphics.setColor(13421772);
                    screenGraphics.drawLine(27 + manaFlashFrom, 125, 27 + manaFlashTo, 125);
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawLine(27 + manaFlashFrom, 126, 27 + manaFlashTo, 126);
                }
                lastMana = j;
            }
            if((dirtyFlags & (1 << 19)) != 0)
            {
                hudSprite.drawFrame(screenGraphics, GameObject.powerOn ? 4 : 5, 64, 130, 0, 0, 0);
                lastPowerOn = GameObject.powerOn;
            }
            hudSprite.drawFrame(screenGraphics, 2, 64, 130, 0, 0, 0);
        }
        // All HUD parts count as clean after this frame.
        dirtyFlags = 0;
    }

    private static int writeShort(byte abyte0[], int i, short word0)
    {
        // Little-endian, low byte first.
        abyte0[i++] = (byte)(word0 & 0xff);
        abyte0[i++] = (byte)(word0 >>> 8 & 0xff);
        return i;
    }

    private static int writeInt(byte abyte0[], int i, int j)
    {
        abyte0[i++] = (byte)(j & 0xff);
        abyte0[i++] = (byte)(j >>> 8 & 0xff);
        abyte0[i++] = (byte)(j >>> 16 & 0xff);
        abyte0[i++] = (byte)(j >>> 24 & 0xff);
        return i;
    }

    private static short readShort(byte bs[], int i)
    {
        // Little-endian and sign-extending: a stored 65535 reads back as -1, whose low 16 bits are
        // still all set.
        return (short)((bs[i++] & 0xff) | (bs[i] & 0xff) << 8);
    }

    private static int readInt(byte bs[], int i)
    {
        return (bs[i++] & 0xff) | (bs[i++] & 0xff) << 8 | (bs[i++] & 0xff) << 16 | (bs[i] & 0xff) << 24;
    }

    // single 65-byte record: options, unlock masks, story progress, best scores
    private static void persistRecord(boolean flag)
    {
        RecordStore recordstore = null;
        try
        {
            // Opens or creates the store; flag true writes the record, false reads it if one
            // exists.
            recordstore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
            if(flag)
            {
                // Layout: 3 option bytes, two 16-bit masks, round, max round, health, params[5]
                // value, 16-bit time, 32-bit story score and high score, chapter row, unlocked
                // stages, stage index, then 10 best scores. That fills 64 of the 65 bytes.
                byte abyte0[] = new byte[65];
                int i = 0;
                abyte0[i++] = (byte)(soundEnabled ? 1 : 0);
                abyte0[i++] = (byte)(hintsEnabled ? 1 : 0);
                abyte0[i++] = (byte)(vibrateEnabled ? 1 : 0);
                i = writeShort(abyte0, i, (short)GameObject.unlockMask);
                i = writeShort(abyte0, i, (short)unlockFlags);
                abyte0[i++] = (byte)currentLevel;
                abyte0[i++] = (byte)maxLevel;
                abyte0[i++] = (byte)storyHealth;
                abyte0[i++] = (byte)storySand;
                i = writeShort(abyte0, i, (short)storyTime);
                i = writeInt(abyte0, i, storyScore);
                i = writeInt(abyte0, i, highScore);
                abyte0[i++] = (byte)menuPage;
                abyte0[i++] = (byte)unlockedLevels;
                abyte0[i++] = (byte)levelIndex;
                for(int j = 0; j < 10; j++)
                    i = writeInt(abyte0, i, bestScores[j]);

                // Only the first record is used, overwritten in place when present.
                if(recordenumeration.hasNextElement())
                    recordstore.setRecord(recordenumeration.nextRecordId(), abyte0, 0, abyte0.length);
                else
                    recordstore.addRecord(abyte0, 0, abyte0.length);
            } else
            if(recordenumeration.hasNextElement())
            {
                byte abyte1[] = recordstore.getRecord(recordenumeration.nextRecordId());
                int k = 0;
                soundEnabled = abyte1[k++] != 0;
                hintsEnabled = abyte1[k++] != 0;
                vibrateEnabled = abyte1[k++] != 0;
                GameObject.unlockMask = readShort(abyte1, k);
                k += 2;
                unlockFlags = readShort(abyte1, k);
                k += 2;
                currentLevel = abyte1[k++] & 0xff;
                maxLevel = abyte1[k++] & 0xff;
                storyHealth = abyte1[k++] & 0xff;
                storySand = abyte1[k++] & 0xff;
                storyTime = readShort(abyte1, k);
                k += 2;
                storyScore = readInt(abyte1, k);
                k += 4;
                highScore = readInt(abyte1, k);
                k += 4;
                menuPage = abyte1[k++] & 0xff;
                unlockedLevels = abyte1[k++] & 0xff;
                levelIndex = abyte1[k++] & 0xff;
                for(int l = 0; l < 10; l++)
                {
                    bestScores[l] = readInt(abyte1, k);
                    k += 4;
                }

            }
            recordenumeration.destroy();
        }
        catch(Exception _ex) { }
        // The ranges are enforced after reads and writes alike, and also when the store fails.
        if(maxLevel < 1)
            maxLevel = 1;
        if(maxLevel > 15)
            maxLevel = 15;
        if(unlockedLevels < 1)
            unlockedLevels = 1;
        if(unlockedLevels > 10)
            unlockedLevels = 10;
        try
        {
            if(recordstore != null)
                recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
        System.gc();
    }

    public static final void addObject(GameObject obj)
    {
        // During placement each object gets the next id in spawn order, so the same level data
        // gives the same ids every time. Objects whose id was removed before the last checkpoint
        // are not added back.
        if(saving)
        {
            obj.id = nextObjectId++;
            for(int i = 0; i < savedIdsLength; i++)
                if(obj.id == savedIdsCopy[i])
                    return;

        } else
        {
            obj.id = -1;
        }
        // Each object goes to one list by layer; when that list is full the object is dropped
        // without notice.
        if(obj.layer == -1)
        {
            if(drawnCount < 48)
            {
                drawnObjects[drawnCount] = obj;
                drawnCount++;
                return;
            }
        } else
        if(obj.layer == 0)
        {
            if(updatedCount < 48)
            {
                updatedObjects[updatedCount] = obj;
                updatedCount++;
                return;
            }
        } else
        if(obj.layer == 3)
        {
            if(frontCount < 128)
            {
                frontObjects[frontCount] = obj;
                frontCount++;
                return;
            }
        } else
        if(activeCount < 128)
        {
            activeObjects[activeCount] = obj;
            activeCount++;
            // Active objects of type 458754 also join enemies, type 196621 counts as a totem, and
            // type 10 joins blades.
            if(obj.type == 458754)
            {
                enemies[enemyCount] = obj;
                enemyCount++;
            }
            if(obj.type == 196621)
                totemCount++;
            if(obj.type == 10)
            {
                blades[bladeCount] = obj;
                bladeCount++;
            }
        }
    }

    public static final void removeObject(GameObject obj)
    {
        if(obj == null)
            return;
        // Ids of removed placed objects are recorded, up to 128, for the next checkpoint.
        if(obj.id != -1 && savedIdCount < savedIds.length)
            savedIds[savedIdCount++] = obj.id;
        if(obj.layer == -1)
        {
            drawnCount = removeFromList(obj, drawnObjects, drawnCount);
            return;
        }
        if(obj.layer == 0)
        {
            updatedCount = removeFromList(obj, updatedObjects, updatedCount);
            return;
        }
        if(obj.layer == 3)
        {
            frontCount = removeFromList(obj, frontObjects, frontCount);
            return;
        }
        // enemies and blades remove by moving the last entry into the gap, so their order changes;
        // the main lists keep theirs.
        if(obj.type == 458754)
        {
            for(int i = 0; i < enemyCount; i++)
            {
                if(enemies[i] != obj)
                    continue;
                enemies[i] = enemies[enemyCount - 1];
                enemies[enemyCount - 1] = null;
                enemyCount--;
                break;
            }

        }
        if(obj.type == 196621)
            totemCount--;
        if(obj.type == 10)
        {
            for(int j = 0; j < bladeCount; j++)
            {
                if(blades[j] != obj)
                    continue;
                blades[j] = blades[bladeCount - 1];
                blades[bladeCount - 1] = null;
                bladeCount--;
                break;
            }

        }
        activeCount = removeFromList(obj, activeObjects, activeCount);
    }

    public static final int removeFromList(GameObject obj, GameObject list[], int i)
    {
        // Removes every occurrence and closes the gap: [A, B, A] with count 3 becomes [B] and
        // returns 1. j-- rechecks the slot that just received the next entry.
        for(int j = 0; j < i; j++)
            if(list[j] == obj)
            {
                list[j] = null;
                for(int k = j + 1; k < i; k++)
                    list[k - 1] = list[k];

                i--;
                list[i] = null;
                j--;
            }

        return i;
    }

    private static void resetLevel()
    {
        // Drops all level data and text bank 3. The checkpoint survives only when stage mode
        // reloads the same stage.
        cameraPos.x = 0;
        cameraPos.y = 0;
        cameraX = 0;
        cameraY = 0;
        backTiles = null;
        backMap = null;
        blockTiles = null;
        blockMap = null;
        lightTiles = null;
        lightMap = null;
        tileImageIndex = null;
        tileImageKinds = null;
        tilePairs = null;
        tileImages = null;
        backTileImages = null;
        scriptBytes = null;
        levelData = null;
        TextBank.unload(3);
        loadedLevel = -1;
        if(storyMode || savedLevel != levelIndex)
            clearCheckpoint();
        System.gc();
        // clearObjectLists also resets the per-attempt runtime state.
        clearObjectLists();
    }

    private static void clearObjectLists()
    {
        for(int i = 0; i < 48; i++)
            drawnObjects[i] = null;

        drawnCount = 0;
        for(int j = 0; j < 48; j++)
            updatedObjects[j] = null;

        updatedCount = 0;
        for(int k = 0; k < 128; k++)
            activeObjects[k] = null;

        activeCount = 0;
        for(int l = 0; l < 128; l++)
            frontObjects[l] = null;

        frontCount = 0;
        for(int i1 = 0; i1 < 128; i1++)
            enemies[i1] = null;

        enemyCount = 0;
        totemCount = 0;
        for(int j1 = 0; j1 < 128; j1++)
            blades[j1] = null;

        bladeCount = 0;
        resetRuntime();
    }

    private static void resetRuntime()
    {
        // Per-attempt state; fullRedraw and dirtyFlags -1 make the next frame draw tiles and HUD
        // from scratch.
        levelOutcome = 0;
        frameRate = 1;
        overrideCam = null;
        fadeLevel = 0;
        fadeState = 0;
        dirtyFlags = -1;
        fullRedraw = true;
        pendingRefresh = false;
        inScript = false;
        hudTextTimer = 0;
        hudTextId = -1;
        hintId = -1;
        overlayId = -1;
        cameraFree = false;
        System.gc();
    }

    private static void loadLevel(int i)
    {
        // Level i lives in pack /l(i+1): chunk 0 back tile table, 1 back map, 2 block tile table,
        // 3 block map, 4 light table, 5 light map, 6 object placement data, 7 scripts, 8 and 9
        // text bank 3.
        loadedLevel = i;
        System.gc();
        loadResourceFile("/l" + (i + 1), true);
        backMap = readChunk(1, false);
        blockMap = readChunk(3, false);
        lightMap = readChunk(5, false);
        byte abyte0[] = readChunk(0, false);
        byte abyte1[] = readChunk(2, false);
        byte abyte2[] = readChunk(4, false);
        scriptBytes = readChunk(7, false);
        levelData = readChunk(6, false);
        TextBank.load(3, readChunk(8, false), readChunk(9, false));
        clearResources();
        try
        {
            // The block table header holds map width and height in bytes 0 and 1. Every table
            // keeps its entry count in byte 2 and 16-bit little-endian entries from byte 3.
            mapWidth = abyte1[0] & 0xff;
            mapHeight = abyte1[1] & 0xff;
            mapSize = mapWidth * mapHeight;
            backTiles = new short[abyte0[2] & 0xff];
            int j = 3;
            for(int k = 0; k < backTiles.length; k++)
                backTiles[k] = (short)((abyte0[j++] & 0xff) + ((abyte0[j++] & 0xff) << 8));

            System.gc();
            blockTiles = new short[abyte1[2] & 0xff];
            j = 3;
            for(int l = 0; l < blockTiles.length; l++)
                blockTiles[l] = (short)((abyte1[j++] & 0xff) + ((abyte1[j++] & 0xff) << 8));

            System.gc();
            lightTiles = new short[abyte2[2] & 0xff];
            j = 3;
            for(int i1 = 0; i1 < lightTiles.length; i1++)
                lightTiles[i1] = (short)((abyte2[j++] & 0xff) + ((abyte2[j++] & 0xff) << 8));

            System.gc();
        }
        catch(Exception exception) { }
        cameraPos.x = 0;
        cameraPos.y = 0;
        // Order matters: the block and light sprites and the colour tables must exist before the
        // block images are built, and each builder frees the sprite it used.
        tileSprites = new Sprite[3];
        loadBlockTileSprite();
        loadLightSprite();
        buildLightTables();
        buildBlockTileImages();
        loadBackTileSprite();
        buildBackTileImages();
    }

    private static void loadBackTileSprite()
    {
        try
        {
            loadResourceFile("/s1sk", true);
            tileSprites[0] = new Sprite();
            tileSprites[0].load(readChunk(0, false), 0);
            clearResources();
        }
        catch(Exception exception) { }
    }

    private static void loadBlockTileSprite()
    {
        try
        {
            loadResourceFile("/s1bk", true);
            tileSprites[1] = new Sprite();
            tileSprites[1].load(readChunk(0, false), 0);
            clearResources();
        }
        catch(Exception exception) { }
    }

    private static void loadLightSprite()
    {
        try
        {
            loadResourceFile("/s1lm", true);
            tileSprites[2] = new Sprite();
            tileSprites[2].load(readChunk(0, false), 0);
            clearResources();
        }
        catch(Exception exception) { }
    }

    private static void buildBackTileImages()
    {
        try
        {
            // One 10 by 10 image per back table entry; negative entries get none and draw nothing.
            backTileImages = new Image[backTiles.length];
            if(loadedLevel == 11)
            {
                // grey palette for the menu backdrop level
                Sprite sprite = tileSprites[0];
                sprite.paletteCount = 2;
                sprite.palettes[1] = new int[sprite.palettes[0].length];
                for(int i = 0; i < sprite.palettes[1].length; i++)
                {
                    // The average of red, green and blue goes into the red channel with alpha
                    // kept: 0xFF306090 averages 96 and becomes 0xFF600000.
                    int j = (((sprite.palettes[0][i] & 0xff0000) >> 16) + ((sprite.palettes[0][i] & 0xff00) >> 8) + (sprite.palettes[0][i] & 0xff)) / 3;
                    sprite.palettes[1][i] = (sprite.palettes[0][i] & 0xff000000) | j << 16;
                }

                sprite.palette = 1;
            }
            for(int k = 0; k < backTiles.length; k++)
            {
                if(backTiles[k] >= 0)
                {
                    backTileImages[k] = Image.createImage(10, 10);
                    tileSprites[0].drawModule(backTileImages[k].getGraphics(), backTiles[k], 0, 0, 0);
                }
            }

        }
        catch(Exception exception) { }
        tileSprites[0] = null;
        System.gc();
    }

    // collects distinct (tile, light) pairs, most frequent first, and renders up to 256 of them
    private static void buildBlockTileImages()
    {
        // Pass 1 counts each distinct pair of block tile and light tile over the map, with aword2
        // holding the counts.
        short aword0[] = new short[mapSize];
        short aword1[] = new short[mapSize];
        short aword2[] = new short[mapSize];
        int i = 0;
        for(int j = 0; j < mapHeight; j++)
        {
            for(int k = 0; k < mapWidth; k++)
            {
                int l = k + j * mapWidth;
                short word0 = blockTiles[blockMap[l] & 0xff];
                short word1 = lightTiles[lightMap[l] & 0xff];
                int j1 = -1;
                for(int i2 = 0; i2 < i; i2++)
                {
                    if(aword0[i2] != word0 || aword1[i2] != word1)
                        continue;
                    j1 = i2;
                    break;
                }

                if(j1 < 0)
                {
                    j1 = i;
                    i++;
                    aword0[j1] = word0;
                    aword1[j1] = word1;
                }
                aword2[j1]++;
            }

        }

        // Selection sort by count, largest first, moving each pair with its count.
        for(int l1 = 0; l1 < i; l1++)
        {
            int k1 = l1;
            for(int j2 = l1; j2 < i; j2++)
                if(aword2[j2] > aword2[k1])
                    k1 = j2;

            if(k1 != l1)
            {
                short word2 = aword2[l1];
                aword2[l1] = aword2[k1];
                aword2[k1] = word2;
                word2 = aword0[l1];
                aword0[l1] = aword0[k1];
                aword0[k1] = word2;
                word2 = aword1[l1];
                aword1[l1] = aword1[k1];
                aword1[k1] = word2;
            }
        }

        // Only the first 256 pairs get images.
        tileImageCount = i;
        for(int i1 = 0; i1 < i; i1++)
            if(i1 >= 256)
            {
                tileImageCount = i1;
                break;
            }

        try
        {
            System.gc();
            tilePairs = new int[i];
            for(int i3 = 0; i3 < i; i3++)
                tilePairs[i3] = aword0[i3] | aword1[i3] << 16;

            System.gc();
            // Those pairs are then sorted by packed value, smallest first.
            for(int j3 = 0; j3 < tileImageCount; j3++)
            {
                int i4 = j3;
                for(int l4 = j3; l4 < tileImageCount; l4++)
                    if(tilePairs[l4] < tilePairs[i4])
                        i4 = l4;

                if(i4 != j3)
                {
                    int i5 = tilePairs[j3];
                    tilePairs[j3] = tilePairs[i4];
                    tilePairs[i4] = i5;
                }
            }

            tileImages = new Image[i];
        }
        catch(Exception exception1) { }
        try
        {
            tileImageIndex = new short[mapSize];
            tileImageKinds = new byte[i];
            // Each cell finds its pair by linear search and records the image index. Pairs ranked
            // past 256 keep an index whose image stays null, so drawTile skips them. A
            // non-negative block tile's kind comes from tileMap.
            for(int j4 = 0; j4 < mapSize; j4++)
            {
                short word3 = blockTiles[blockMap[j4] & 0xff];
                int i6 = word3 | lightTiles[lightMap[j4] & 0xff] << 16;
                int j6 = -1;
                for(int k6 = 0; k6 < i; k6++)
                {
                    if(tilePairs[k6] != i6)
                        continue;
                    j6 = k6;
                    if(word3 >= 0)
                        tileImageKinds[k6] = tileMap[word3];
                    break;
                }

                tileImageIndex[j4] = (short)j6;
            }

            blockMap = null;
            lightMap = null;
            blockTiles = null;
            lightTiles = null;
            System.gc();
        }
        catch(Exception exception2) { }
        try
        {
            // Negative block tiles get no image; negative light tiles fall back to light frame 0.
            for(int k4 = 0; k4 < tileImageCount; k4++)
            {
                short word4 = (short)(tilePairs[k4] & 0xffff);
                short word5 = (short)(tilePairs[k4] >> 16);
                if(word4 < 0)
                    tileImages[k4] = null;
                else
                {
                    if(word5 < 0)
                        word5 = 0;
                    tileImages[k4] = buildBlockTileImage(word4, word5);
                }
            }

            tilePairs = null;
        }
        catch(Exception exception3) { }
        tileSprites[1] = null;
        tileSprites[2] = null;
        System.gc();
    }

    public static final int tileAt(int i, int j)
    {
        // Returns -1 outside the map, 0 for a cell without an image, otherwise the tile's kind
        // byte.
        if(i < 0 || i >= mapWidth || j < 0 || j >= mapHeight)
            return -1;
        short word0;
        if((word0 = tileImageIndex[i + j * mapWidth]) < 0)
            return 0;
        else
            return tileImageKinds[word0];
    }

    public static final void clearCheckpoint()
    {
        checkpointX = -1;
        checkpointY = -1;
        checkpointFacesLeft = false;
        checkpointCommand = 0;
        savedObjects = null;
        savedIdCount = 0;
        savedObjCount = 0;
        savedIdsLength = 0;
    }

    public static final void saveLevelState()
    {
        // Snapshots active objects except types 458754, 10, 262145 and 196622, together with the
        // removed-id list and the frame counter.
        savedLevel = levelIndex;
        savedObjCount = 0;
        savedObjects = new int[128][];
        System.gc();
        for(int i = 0; i < activeCount; i++)
        {
            if(activeObjects[i].type != 458754 && activeObjects[i].type != 10 && activeObjects[i].type != 262145 && activeObjects[i].type != 196622)
            {
                savedObjects[savedObjCount] = activeObjects[i].saveState();
                savedObjCount++;
            }
        }

        for(int k = 0; k < savedIdCount; k++)
            savedIdsCopy[k] = savedIds[k];

        savedIdsLength = savedIdCount;
        savedFrameCount = frameCount;
    }

    public static final void restoreLevelState()
    {
        // Restores only on the same stage. The first element of each saved array is the id to
        // match, so every placed object is compared with every saved one.
        if(savedLevel != levelIndex)
            return;
        for(int i = 0; i < savedIdsLength; i++)
            savedIds[i] = savedIdsCopy[i];

        savedIdCount = savedIdsLength;
        for(int j = 0; j < activeCount; j++)
        {
            for(int k = 0; k < savedObjCount; k++)
                if(savedObjects[k][0] == activeObjects[j].id)
                    activeObjects[j].restoreState(savedObjects[k]);

        }

        frameCount = savedFrameCount;
    }

    public static final void setCheckpoint(int i, int j, boolean flag, int k)
    {
        // Position is given in whole world units and stored shifted left by 8.
        checkpointX = i << 8;
        checkpointY = j << 8;
        checkpointFacesLeft = flag;
        checkpointCommand = k;
        saveLevelState();
    }

    // spawns the level's objects from the placement data
    public static final void placeLevelObjects()
    {
        // Record format: a count byte n, then n little-endian signed 16-bit values: kind, x, y and
        // up to 14 parameters. Positions are scaled by 8/5, so 100 becomes 160 world units.
        nextObjectId = 0;
        saving = true;
        int i = 0;
        int ai[] = new int[17];
        int ai1[] = new int[14];
        byte abyte0[] = levelData;
        playerSpawned = 0;
        int l = 0;
        while(i < abyte0.length)
        {
            for(int j2 = 0; j2 < 17; j2++)
                ai[j2] = 0;

            int j = abyte0[i++] & 0xff;
            for(int k2 = 0; k2 < j; k2++)
                ai[k2] = (short)((abyte0[i++] & 0xff) + ((abyte0[i++] & 0xff) << 8));

            int k = ai[0];
            int i1 = (ai[1] * 8) / 5;
            int j1 = (ai[2] * 8) / 5;
            for(int l2 = 0; l2 < 14; l2++)
                ai1[l2] = ai[l2 + 3];

            int k1 = -1;
            int l1 = -1;
            // Story mode: kind 17 records start group ai1[0]. Groups before currentLevel are
            // skipped and the first record of a later group stops reading, so currentLevel 0
            // places only group 0.
            if(storyMode)
            {
                if(l < currentLevel && k != 17)
                    continue;
                if(l > currentLevel)
                    break;
            }
            switch(k)
            {
            // The start position is used only when no checkpoint is set, and the camera jumps to
            // the player without easing.
            case 0:
                playerSpawned = 1;
                if(checkpointX == -1 && checkpointY == -1)
                {
                    checkpointX = i1 << 8;
                    checkpointY = j1 << 8;
                    checkpointFacesLeft = ai1[0] != 0;
                }
                addObject(playerObj);
                playerObj.place(checkpointX, checkpointY, checkpointFacesLeft);
                updateCamera();
                cameraPos.x = cameraX;
                cameraPos.y = cameraY;
                fullRedraw = true;
                break;

            case 1:
                k1 = 458754;
                l1 = 0;
                break;

            case 4:
                k1 = 5;
                l1 = -1;
                break;

            case 5:
                k1 = 131079;
                l1 = 3;
                break;

            case 6:
                k1 = 6;
                l1 = 4;
                break;

            case 7:
                k1 = 131080;
                l1 = 5;
                break;

            case 8:
                k1 = 9;
                l1 = 11;
                break;

            case 9:
                k1 = 10;
                l1 = 10;
                break;

            case 10:
                k1 = 11;
                l1 = -1;
                break;

            case 11:
                k1 = 524304;
                l1 = -1;
                break;

            case 12:
                k1 = 524305;
                l1 = -1;
                break;

            case 13:
                k1 = 524306;
                l1 = 9;
                break;

            case 14:
                k1 = 19;
                l1 = 9;
                break;

            case 15:
                k1 = 196621;
                l1 = 17;
                break;

            case 16:
                k1 = 15;
                l1 = 16;
                break;

            case 17:
                l = ai1[0];
                break;
            }
            // Each kind maps to an object type and a second constructor argument; kinds without a
            // case, including 17, spawn nothing.
            if(k1 >= 0)
                new GameObject(k1, l1, i1, j1, ai1);
        }
        // After placement, saved object states and the checkpoint command are applied.
        saving = false;
        restoreLevelState();
        if(checkpointCommand != 0)
            runCommand(checkpointCommand, 1);
        System.gc();
    }

    public static final void startScript(int i)
    {
        // Scripts are length-prefixed blocks after one header byte: a 16-bit little-endian length,
        // then the bytes. Block i is found by skipping; with lengths 10 and 5, block 1 runs from
        // 15 to 20.
        inScript = true;
        scriptMode = 19;
        scriptStep = 0;
        scriptStart = 1;
        scriptEnd = (scriptBytes[scriptStart] & 0xff) + ((scriptBytes[scriptStart + 1] & 0xff) << 8);
        while(scriptStep < i)
        {
            scriptStep++;
            scriptStart += 2 + scriptEnd;
            scriptEnd = (scriptBytes[scriptStart] & 0xff) + ((scriptBytes[scriptStart + 1] & 0xff) << 8);
        }
        scriptStart += 2;
        scriptEnd += scriptStart;
        scriptPos = scriptStart;
        scriptTicks = 0;
        scriptWait = 0;
        // Sets player flag 0x20000000, which endScript clears. The script camera starts from
        // cameraPos rounded down to whole world units.
        playerObj.flags |= 0x20000000;
        scriptCamX = cameraPos.x & 0xffffff00;
        scriptCamY = cameraPos.y & 0xffffff00;
        scriptDx = 0;
        scriptDy = 0;
        scriptFrames = 0;
        scriptObjects = new GameObject[16];
        scriptVars = new int[32];
        dirtyFlags = -1;
        // Opening scripts of levels 0, 2 and 8 skip the letterbox opening: actors are held at once
        // and the first opcodes run now.
        if(i == 0 && (loadedLevel == 0 || loadedLevel == 2 || loadedLevel == 8))
        {
            scriptMode = 9;
            stepScript();
            scriptMode = 8;
            stepScript();
        }
    }

    public static final void endScript()
    {
        if(!inScript)
            return;
        inScript = false;
        hintId = -1;
        // Restores the player's flags, state 1 and idle animation, and releases the enemies held
        // by mode 9.
        GameObject.slotCount = -1;
        playerObj.flags |= 0x80000000;
        playerObj.flags &= 0xdfffffff;
        playerObj.flags &= 0xff7fffff;
        playerObj.flags &= 0xfff7ffff;
        playerObj.state = 1;
        if((playerObj.flags & 0x40000) != 0)
            playerObj.setAnim(47);
        else
            playerObj.setAnim(0);
        for(int i = 0; i < enemyCount; i++)
            enemies[i].flags &= 0xff7fffff;

        // The player takes slot 0's bit 0 and position, 8 world units higher. If slot 0 ended in
        // animation 63, 107 or 65, the player enters state 27 with action 63.
        if(scriptObjects != null && scriptObjects[0] != null)
        {
            if((scriptObjects[0].flags & 0x1) != 0)
                playerObj.flags |= 0x1;
            else
                playerObj.flags &= 0xfffffffe;
            playerObj.x = scriptObjects[0].x;
            playerObj.y = scriptObjects[0].y - 2048;
            int j;
            if((j = scriptObjects[0].animId) == 63 || j == 107 || j == 65)
            {
                playerObj.flags |= 0x80000;
                playerObj.state = 27;
                playerObj.action = 63;
                playerObj.params[7] = -1;
                playerObj.params[6] = -1;
                playerObj.params[11] = -1;
                playerObj.params[12] = -1;
                playerObj.setAnim(playerObj.action);
            }
        }
        scriptObjects = null;
        scriptVars = null;
    }

    // runs the cutscene byte code of the current script
    public static final void stepScript()
    {
        // Mode 9, passed once as the letterbox opens, holds actors: the player's flag bit 31 is
        // cleared, 0x800000 is set on the player and enemies, and params 2 and 3 of type 10
        // objects are zeroed.
        if(scriptMode == 9)
        {
            playerObj.flags &= 0x7fffffff;
            playerObj.flags |= 0x800000;
            for(int i = 0; i < enemyCount; i++)
                enemies[i].flags |= 0x800000;

            for(int j = 0; j < activeCount; j++)
                if(activeObjects[j].type == 10)
                {
                    activeObjects[j].params[2] = 0;
                    activeObjects[j].params[3] = 0;
                }

        }
        if(scriptMode >= 9)
            return;
        // The hint timer runs only while the letterbox is fully open.
        if(scriptMode == 0 && hintTimer > 0)
        {
            hintTimer--;
            if(hintTimer == 0)
            {
                hintId = -1;
                redrawFlags |= 2;
            }
        }
        // The script ends when all its bytes ran and no wait is pending.
        if(scriptPos == scriptEnd && scriptWait == 0)
        {
            endScript();
            return;
        }
        // Select or the right soft key skips the cutscene when slot 0 exists; certain level and
        // script pairs then run command 255, which opens the rewards.
        if((heldKeys & 0x10020) != 0 && scriptObjects[0] != null)
        {
            endScript();
            if(levelIndex == 1 && scriptStep == 0 || levelIndex == 3 && scriptStep == 0 || levelIndex == 4 && scriptStep == 2 || levelIndex == 9 && scriptStep == 0)
                runCommand(255, 0);
            return;
        }
        // Camera easing moves 1/scriptFrames of the remaining way each frame and lands exactly on
        // the last frame. From 0 toward -1000 over 4 frames: -250, -500, -750, -1000.
        if(scriptFrames > 0)
        {
            scriptCamX = ((scriptFrames - 1) * scriptCamX + scriptDx) / scriptFrames;
            scriptCamY = ((scriptFrames - 1) * scriptCamY + scriptDy) / scriptFrames;
            scriptFrames--;
        }
        // Actors without flag 0x20000000 update; those with 0x8000000 restart their animation and
        // stop moving when it ends.
        for(int k = 0; k < 16; k++)
        {
            GameObject obj;
            if((obj = scriptObjects[k]) != null && (obj.flags & 0x20000000) == 0)
            {
                if((obj.flags & 0x8000000) != 0 && obj.isAnimDone())
                {
                    obj.restartAnim();
                    obj.vx = 0;
                    obj.vy = 0;
                }
                obj.update();
            }
        }

        // Executes opcodes until one waits or the block ends. Operands are single bytes or
        // little-endian 16- and 32-bit values.
        do
        {
            if(scriptWait > 0)
            {
                scriptWait--;
                return;
            }
            if(scriptPos >= scriptEnd)
                return;
            int i1 = scriptPos;
            byte byte0 = scriptBytes[scriptPos++];
            scriptTicks++;
            int l;
            switch(byte0)
            {
            // 11: camera move to minus (x, y) world units over n frames; n 0 jumps at once.
            case 11:
            {
                int j1 = (scriptBytes[scriptPos++] & 0xff) + ((scriptBytes[scriptPos++] & 0xff) << 8);
                int i2 = (scriptBytes[scriptPos++] & 0xff) + ((scriptBytes[scriptPos++] & 0xff) << 8);
                int l1 = scriptBytes[scriptPos++] & 0xff;
                scriptDx = -(j1 << 8);
                scriptDy = -(i2 << 8);
                if(l1 == 0)
                {
                    scriptCamX = scriptDx;
                    scriptCamY = scriptDy;
                }
                scriptFrames = l1;
                break;
            }

            // 21: creates the actor in slot l from two type bytes, a 16-bit position and one more
            // byte. On the backdrop level positions shift 8 world units right. A second type byte
            // of 0 sets flag 0x4000000.
            case 21:
            {
                l = scriptBytes[scriptPos++] & 0xff;
                int i3 = scriptBytes[scriptPos++] & 0xff;
                int j3 = scriptBytes[scriptPos++] & 0xff;
                int j2 = (scriptBytes[scriptPos++] & 0xff) + ((scriptBytes[scriptPos++] & 0xff) << 8);
                int k2 = (scriptBytes[scriptPos++] & 0xff) + ((scriptBytes[scriptPos++] & 0xff) << 8);
                if(loadedLevel == 11)
                {
                    j2 += scaleX(5);
                    k2 += scaleY(0);
                }
                int k3 = scriptBytes[scriptPos++] & 0xff;
                scriptObjects[l] = new GameObject(i3, j3, j2, k2, k3);
                if(j3 == 0)
                    scriptObjects[l].flags |= 0x4000000;
                break;
            }

            // 22: empties a slot.
            case 22:
                l = scriptBytes[scriptPos++] & 0xff;
                scriptObjects[l] = null;
                break;

            // 23 and 24 set or clear a 32-bit flag mask on an actor.
            case 23:
            {
                l = scriptBytes[scriptPos++] & 0xff;
                int i5 = (scriptBytes[scriptPos++] & 0xff) + ((scriptBytes[scriptPos++] & 0xff) << 8) + ((scriptBytes[scriptPos++] & 0xff) << 16) + ((scriptBytes[scriptPos++] & 0xff) << 24);
                scriptObjects[l].flags |= i5;
                break;
            }

            case 24:
            {
                l = scriptBytes[scriptPos++] & 0xff;
                int k5 = (scriptBytes[scriptPos++] & 0xff) + ((scriptBytes[scriptPos++] & 0xff) << 8) + ((scriptBytes[scriptPos++] & 0xff) << 16) + ((scriptBytes[scriptPos++] & 0xff) << 24);
                scriptObjects[l].flags &= ~k5;
                break;
            }

            // 25: sets animation id and next id, 255 meaning -1; both -1 only resets the animation
            // counter.
            case 25:
            {
                l = scriptBytes[scriptPos++] & 0xff;
                int l4;
                if((l4 = scriptBytes[scriptPos++] & 0xff) == 255)
                    l4 = -1;
                int l5;
                if((l5 = scriptBytes[scriptPos++] & 0xff) == 255)
                    l5 = -1;
                if(l4 < 0 && l5 < 0)
                {
                    scriptObjects[l].animCounter = 0;
                    break;
                }
                scriptObjects[l].animId = l4;
                scriptObjects[l].nextAnimId = l5;
                scriptObjects[l].animCounter = -1;
                break;
            }

            case 26:
            {
                l = scriptBytes[scriptPos++] & 0xff;
                int i6 = scriptBytes[scriptPos++] & 0xff;
                scriptObjects[l].setAnim(i6);
                break;
            }

            // 27: animation base plus a register value.
            case 27:
            {
                l = scriptBytes[scriptPos++] & 0xff;
                int j6 = scriptBytes[scriptPos++] & 0xff;
                int l6 = scriptBytes[scriptPos++] & 0xff;
                scriptObjects[l].setAnim(j6 + scriptVars[l6]);
                break;
            }

            case 29:
                l = scriptBytes[scriptPos++] & 0xff;
                scriptObjects[l].restartAnim();
                break;

            // 30: moves an actor to a position in whole world units.
            case 30:
            {
                l = scriptBytes[scriptPos++] & 0xff;
                int j7 = (scriptBytes[scriptPos++] & 0xff) + ((scriptBytes[scriptPos++] & 0xff) << 8);
                int k7 = (scriptBytes[scriptPos++] & 0xff) + ((scriptBytes[scriptPos++] & 0xff) << 8);
                if(loadedLevel == 11)
                {
                    j7 += scaleX(5);
                    k7 += scaleY(0);
                }
                scriptObjects[l].x = j7 << 8;
                scriptObjects[l].y = k7 << 8;
                break;
            }

            case 33:
            {
                l = scriptBytes[scriptPos++] & 0xff;
                int l7 = scriptBytes[scriptPos++] & 0xff;
                scriptObjects[l].action = l7;
                break;
            }

            // 41: blocks until the actor's animation ends by rewinding to this opcode and undoing
            // its tick.
            case 41:
                l = scriptBytes[scriptPos++] & 0xff;
                if(!scriptObjects[l].isAnimDone())
                {
                    scriptPos = i1;
                    scriptTicks--;
                    return;
                }
                break;

            // 42: pauses for n frames.
            case 42:
                scriptWait = scriptBytes[scriptPos++] & 0xff;
                break;

            case 43:
                runCommand(scriptBytes[scriptPos++] & 0xff, scriptBytes[scriptPos++] & 0xff);
                break;

            case 46:
            {
                l = scriptBytes[scriptPos++] & 0xff;
                int i8 = scriptBytes[scriptPos++] & 0xff;
                scriptVars[l] = i8;
                break;
            }

            // Unknown opcodes consume only their own byte.
            default:
                break;
            }
        } while(scriptPos != scriptEnd);
    }

    public static final void drawScriptObjects()
    {
        if(scriptMode >= 9)
            return;
        try
        {
            // Slot 15 is drawn first, so slot 0 ends on top.
            for(int i = 15; i >= 0; i--)
                if(scriptObjects[i] != null)
                    scriptObjects[i].draw(screenGraphics);

        }
        catch(Exception exception) { }
    }

    public static final void drawScriptBackdrop()
    {
        clipScreen(0, 0, 130, 130);
        int i = 16;
        int j = 33;
        // Letterbox heights: while scriptMode is 9 or more, both bars grow 10 pixels a frame up to
        // 55; below 9 they shrink to 16 at the top and 33 at the bottom. The fully open script
        // view is y 26 to 87.
        if(scriptMode > 0)
        {
            scriptMode -= 2;
            if(scriptMode < 0)
                scriptMode = 0;
            int k = scriptMode >= 9 ? 20 - scriptMode : scriptMode + 2;
            k *= 5;
            if(scriptMode >= 9)
            {
                i = k;
                j = k;
            } else
            {
                if(k > 16)
                    i = k;
                if(k > 33)
                    j = k;
            }
            redrawFlags |= 1;
            redrawFlags |= 2;
        }
        if((redrawFlags & 1) != 0)
        {
            redrawFlags &= -2;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 130, 10 + i);
            screenGraphics.setColor(-3407872);
            screenGraphics.drawLine(0, 9 + i, 130, 9 + i);
            screenGraphics.setColor(-8978432);
            screenGraphics.fillRect(0, 7 + i, 130, 2);
        }
        if((redrawFlags & 2) != 0)
        {
            redrawFlags &= -3;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 120 - j, 130, j + 10);
            screenGraphics.setColor(-3407872);
            screenGraphics.drawLine(0, 120 - j, 130, 120 - j);
            screenGraphics.setColor(-8978432);
            screenGraphics.fillRect(0, 121 - j, 130, 2);
            // A caret marks x hintIndex above the hint text from bank 3.
            if(hintId != -1)
            {
                fontSprite.palette = 0;
                if(hintIndex >= 0)
                    fontSprite.drawString(screenGraphics, "^", hintIndex, 90, 17);
                fontSprite.palette = 2;
                fontSprite.drawWrapped(screenGraphics, getText(3, hintId), 65, 108, 3);
            }
        }
        if(scriptObjects != null && scriptObjects[0] != null)
            drawSoftKeys(screenGraphics, 38, 35);
    }

    public static final void runCommand(int i, int j)
    {
        // Codes: 1-3 hint position, timer and text; 100-199 trigger objects with that event id;
        // 241-244 change health or params[5] within 0 to 100; 250 sound; 251 and 400-450 start a
        // script; 255 and 500 open rewards; 254 sets cameraFree when j is 1.
        if(i == 1)
        {
            hintIndex = j;
            redrawFlags |= 2;
        } else
        if(i == 2)
            hintTimer = j;
        else
        if(i == 3)
        {
            hintId = j;
            redrawFlags |= 2;
        } else
        if(i >= 100 && i <= 199)
        {
            for(int k = 0; k < activeCount; k++)
                if(activeObjects[k].eventId == i)
                    activeObjects[k].trigger(j);

            for(int l = 0; l < frontCount; l++)
                if(frontObjects[l].eventId == i)
                    frontObjects[l].trigger(j);

        } else
        if(i == 241)
        {
            playerObj.health -= j;
            if(playerObj.health < 0)
                playerObj.health = 0;
        } else
        if(i == 242)
        {
            playerObj.health += j;
            if(playerObj.health > 100)
                playerObj.health = 100;
        } else
        if(i == 243)
        {
            playerObj.params[5] -= j;
            if(playerObj.params[5] < 0)
                playerObj.params[5] = 0;
        } else
        if(i == 244)
        {
            playerObj.params[5] += j;
            if(playerObj.params[5] > 100)
                playerObj.params[5] = 100;
        } else
        if(i == 250)
            playSound(j);
        else
        if(i == 251)
            startScript(j);
        else
        if(i == 255)
            unlockRewards(j);
        else
        if(i == 254)
            cameraFree = j == 1;
        if(i >= 400 && i <= 450)
            startScript(i - 400);
        if(i == 500)
            unlockRewards(0);
    }

    private static void updateScripts()
    {
        try
        {
            // During a script, stepping it replaces object thinking for the frame.
            if(inScript)
            {
                stepScript();
                return;
            }
            // The player's flag 0x100000 and params[0] of the player and enemies are cleared
            // before think runs.
            playerObj.flags &= 0xffefffff;
            playerObj.params[0] = 0;
            for(int i = 0; i < enemyCount; i++)
                enemies[i].params[0] = 0;

            for(int j = 0; j < activeCount; j++)
                if((activeObjects[j].flags & 0x40000000) != 0 || activeObjects[j].isNearScreen(1))
                    activeObjects[j].think();

        }
        catch(Exception exception) { }
    }

    public static final void updateCamera()
    {
        // The free camera moves 4 world units a frame toward its target and snaps once within that
        // distance.
        if(cameraFree)
        {
            if(Math.abs(cameraX + cameraMinX) > 1024)
            {
                if(cameraX < -cameraMinX)
                    cameraX += 1024;
                else
                    cameraX -= 1024;
            } else
            {
                cameraX = -cameraMinX;
            }
            if(Math.abs(cameraY + cameraMinY) > 1024)
            {
                if(cameraY < -cameraMinY)
                {
                    cameraY += 1024;
                    return;
                }
                cameraY -= 1024;
                return;
            }
            cameraY = -cameraMinY;
            return;
        }
        GameObject target = playerObj;
        if(overrideCam != null)
            target = overrideCam;
        // 26624 puts the target at screen x 65, the centre: 26624 >> 8 = 104 world units, times
        // 5/8 is 65. The other offsets give x 43 or 86, chosen by flag bit 0.
        if(overrideCam == null && ((target.flags & 0x80000) == 0 || GameObject.attachA == null || GameObject.attachB == null))
            cameraX = -target.x + ((target.flags & 1) == 0 ? 17664 : 35328);
        else
            cameraX = -target.x + 26624;
        cameraY = -target.y + 29952;
        // Flag 0x20000 shows the target 32 world units higher on screen; a player at zero health
        // gets a centred view 48 units higher.
        if(overrideCam == null && (target.flags & 0x20000) != 0)
            cameraY -= 8192;
        if(!cameraFree && playerObj.health <= 0)
        {
            cameraX = -target.x + 26624;
            cameraY -= 12288;
        }
        // holding a direction key pans the view
        if((heldKeys & 0x1010) != 0)
            leftHoldTicks++;
        else
            leftHoldTicks = 0;
        if((heldKeys & 0x2040) != 0)
            rightHoldTicks++;
        else
            rightHoldTicks = 0;
        if((heldKeys & 0x404) != 0)
            upHoldTicks++;
        else
            upHoldTicks = 0;
        if((heldKeys & 0x900) != 0)
            downHoldTicks++;
        else
            downHoldTicks = 0;
        // Panning ramps over 6 frames: left, right and down reach 48 world units, up 16. Three
        // frames of left give 6144, half the maximum.
        cameraX += leftHoldTicks >= 6 ? 12288 : 12288 * leftHoldTicks / 6;
        cameraX -= rightHoldTicks >= 6 ? 12288 : 12288 * rightHoldTicks / 6;
        cameraY += upHoldTicks >= 6 ? 4096 : 4096 * upHoldTicks / 6;
        cameraY -= downHoldTicks >= 6 ? 12288 : 12288 * downHoldTicks / 6;
    }

    // scrolls the wrap-around tile buffer, redrawing only the exposed rows and columns
    public static final void scrollTileBuffer(int i, int j)
    {
        // i and j are scroll positions in world units, and a tile is 16 units. The buffer is 14
        // tiles (224 units) wide against a 208-unit view and 13 tiles (208) tall against 176, so
        // it may lag 16 units across and 32 down before new cells are needed.
        boolean flag = fullRedraw;
        if(!flag)
        {
            int k;
            // Scrolled left: draws ceil(-k/16) new columns at the left, so k -20 adds 2.
            if((k = i - tileViewX * 16) < 0)
            {
                int l;
                if((l = (-k + 15) / 16) >= 14)
                    flag = true;
                else
                {
                    tileViewX -= l;
                    tileWrapX -= l;
                    if(tileWrapX < 0)
                        tileWrapX += 14;
                    drawTileRegion(tileViewX, tileViewY, l, 13);
                }
            } else
            if(k > 16)
            {
                // Scrolled right past the slack: (k-1)/16 columns, so k 40 adds 2 at the right.
                int l;
                if((l = (k - 1) / 16) >= 14)
                    flag = true;
                else
                {
                    tileViewX += l;
                    tileWrapX += l;
                    if(tileWrapX >= 14)
                        tileWrapX -= 14;
                    drawTileRegion(tileViewX + 14 - l, tileViewY, l, 13);
                }
            }
        }
        if(!flag)
        {
            int i1;
            // Up: ceil(-i1/16) rows at the top; down past 32: (i1-17)/16 rows at the bottom, so i1
            // 40 adds 1.
            if((i1 = j - tileViewY * 16) < 0)
            {
                int j1;
                if((j1 = (-i1 + 15) / 16) >= 13)
                    flag = true;
                else
                {
                    tileViewY -= j1;
                    tileWrapY -= j1;
                    if(tileWrapY < 0)
                        tileWrapY += 13;
                    drawTileRegion(tileViewX, tileViewY, 14, j1);
                }
            } else
            if(i1 > 32)
            {
                int j1;
                if((j1 = (i1 - 17) / 16) >= 13)
                    flag = true;
                else
                {
                    tileViewY += j1;
                    tileWrapY += j1;
                    if(tileWrapY >= 13)
                        tileWrapY -= 13;
                    drawTileRegion(tileViewX, tileViewY + 13 - j1, 14, j1);
                }
            }
        }
        // A jump of a whole buffer, or a forced redraw, refills all 14 by 13 cells. Near the map's
        // right or bottom edge the view is clamped and the excess kept as wrap offset.
        if(flag)
        {
            tileViewX = i / 16;
            tileViewY = j / 16;
            tileWrapX = 0;
            tileWrapY = 0;
            if(tileViewX > mapWidth - 14)
            {
                tileWrapX = tileViewX - (mapWidth - 14);
                tileViewX = mapWidth - 14;
            }
            if(tileViewY > mapHeight - 13)
            {
                tileWrapY = tileViewY - (mapHeight - 13);
                tileViewY = mapHeight - 13;
            }
            drawTileRegion(tileViewX, tileViewY, 14, 13);
        }
        fullRedraw = false;
        scrollX = i;
        scrollY = j;
    }

    public static final void drawTileRegion(int x, int y, int w, int h)
    {
        // Clips the tile rectangle to the buffer's view, then maps each tile to its ring cell:
        // column (x - tileViewX + tileWrapX) mod 14, times 10 pixels, and likewise mod 13 for
        // rows.
        int i = x + w;
        int j = y + h;
        if(x < tileViewX)
            x = tileViewX;
        if(i > tileViewX + 14)
            i = tileViewX + 14;
        if(y < tileViewY)
            y = tileViewY;
        if(j > tileViewY + 13)
            j = tileViewY + 13;
        if(x >= i || y >= j)
            return;
        clipBuffer(0, 0, 140, 130);
        int k = y * mapWidth;
        int l = (x + (tileWrapX - tileViewX)) % 14 * 10;
        int i1 = (y + (tileWrapY - tileViewY)) % 13 * 10;
        // The single-column and single-row cases cover the usual scroll updates.
        if(w == 1)
        {
            int k1 = i1;
            for(int l1 = y; l1 < j; l1++)
            {
                if(k1 >= 130)
                    k1 -= 130;
                drawTile(offscreenGraphics, x + k, l, k1);
                k += mapWidth;
                k1 += 10;
            }

            return;
        }
        if(h == 1)
        {
            int l1 = l;
            for(int i2 = x; i2 < i; i2++)
            {
                if(l1 >= 140)
                    l1 -= 140;
                drawTile(offscreenGraphics, i2 + k, l1, i1);
                l1 += 10;
            }

            return;
        }
        int i2 = l;
        for(int j2 = x; j2 < i; j2++)
        {
            if(i2 >= 140)
                i2 -= 140;
            int k2 = k;
            int j3 = i1;
            for(int k3 = y; k3 < j; k3++)
            {
                if(j3 >= 130)
                    j3 -= 130;
                drawTile(offscreenGraphics, j2 + k2, i2, j3);
                k2 += mapWidth;
                j3 += 10;
            }

            i2 += 10;
        }

    }

    public static final void updateTileView()
    {
        // k and l are where the view's top-left falls in the ring, in pixels: wrap slot times 10
        // plus the 5/8-scaled offset within the first tile.
        int i = tileWrapX * 10;
        int j = tileWrapY * 10;
        int k = tileWrapX * 10 + ((scrollX - tileViewX * 16) * 5) / 8;
        int l = tileWrapY * 10 + ((scrollY - tileViewY * 16) * 5) / 8;
        if(k > 140)
            k -= 140;
        if(l > 130)
            l -= 130;
        // The 130-pixel view fits the 140-pixel buffer in one piece only up to k 10, and the
        // 110-pixel play area the 130-pixel buffer up to l 20; beyond that it is drawn as two or
        // four pieces. For k 30, screen 0-109 comes from buffer 30-139 and 110-129 from buffer
        // 0-19.
        int noSplitX = k >= i && k > 10 ? 0 : 1;
        int noSplitY = l >= j && l > 20 ? 0 : 1;
        if(noSplitX != 0)
        {
            if(noSplitY != 0)
            {
                drawTileRect(0, 10, 130, 110, 0 - k, 10 - l);
                return;
            }
            int i1 = 130 - l;
            drawTileRect(0, 10, 130, i1, 0 - k, 10 - l);
            drawTileRect(0, 10 + i1, 130, 110 - i1, 0 - k, 10 + i1);
            return;
        }
        if(noSplitY != 0)
        {
            int j1 = 140 - k;
            drawTileRect(0, 10, j1, 110, 0 - k, 10 - l);
            drawTileRect(0 + j1, 10, 130 - j1, 110, 0 + j1, 10 - l);
            return;
        }
        int k1 = 140 - k;
        int l1 = 130 - l;
        drawTileRect(0, 10, k1, l1, 0 - k, 10 - l);
        drawTileRect(0 + k1, 10, 130 - k1, l1, 0 + k1, 10 - l);
        drawTileRect(0, 10 + l1, k1, 110 - l1, 0 - k, 10 + l1);
        drawTileRect(0 + k1, 10 + l1, 130 - k1, 110 - l1, 0 + k1, 10 + l1);
    }

    public static final void drawTileRect(int i, int j, int k, int l, int i1, int j1)
    {
        // During a fully open script only y 26 to 87 is drawn; an overlay cuts the view at y 89.
        if(inScript && scriptMode == 0)
        {
            if(j + l < 26)
                return;
            if(j < 26)
            {
                l -= 26 - j;
                j = 26;
            }
            if(j > 87)
                return;
            if(j + l > 87)
                l = 87 - j;
        }
        if(overlayId >= 0)
        {
            if(j > 89)
                return;
            if(j + l > 89)
                l = 89 - j;
        }
        clipScreen(i, j, k, l);
        screenGraphics.drawImage(offscreenImage, i1, j1, 0);
    }

    private static int blendChannel(int i, int j)
    {
        // Brightens c by 256/(255 - light), capped at 255: light 0 keeps about c, c 100 with light
        // 128 gives 201, and light 255 gives 255.
        if(j == 255)
            return 255;
        int k;
        if((k = (i << 8) / (255 - j)) > 255)
            return 255;
        else
            return k;
    }

    private static void buildLightTables()
    {
        // Built on the first call only, from the palettes of the sprites loaded then, and reused
        // afterwards.
        if(colorTables != null)
            return;
        int ai[] = tileSprites[1].palettes[0];
        int ai1[] = tileSprites[2].palettes[0];
        int i = ai.length;
        int j = ai1.length;
        colorTables = new int[j][];
        for(int k = 0; k < j; k++)
            colorTables[k] = new int[i];

        for(int l = 0; l < j; l++)
        {
            for(int i1 = 0; i1 < i; i1++)
            {
                int j1 = (ai[i1] & 0xff000000) | (blendChannel((ai[i1] & 0xff0000) >> 16, (ai1[l] & 0xff0000) >> 16) << 16) | (blendChannel((ai[i1] & 0xff00) >> 8, (ai1[l] & 0xff00) >> 8) << 8) | blendChannel(ai[i1] & 0xff, ai1[l] & 0xff);
                colorTables[l][i1] = j1;
            }

        }

    }

    // decodes an RLE 10x10 tile and lights it with a 4-bit light map
    private static Image buildBlockTileImage(int i, int j)
    {
        byte abyte0[] = tileSprites[1].imageData;
        int k = tileSprites[1].frameOffsets[i] & 0xffff;
        // Run-length form: a byte above 127 repeats the next byte (byte - 128) times, smaller
        // bytes are literal. 0x85 0x03 gives five 3s.
        for(int l = 0; l < 100;)
        {
            int i1;
            if((i1 = abyte0[k++] & 0xff) > 127)
            {
                byte byte0 = abyte0[k++];
                for(i1 -= 128; i1-- > 0;)
                    rowBuffer[l++] = byte0;

            } else
            {
                rowBuffer[l++] = (byte)i1;
            }
        }

        byte abyte1[] = tileSprites[2].imageData;
        int j1 = tileSprites[2].frameOffsets[j] & 0xffff;
        // Each light byte covers two pixels, high nibble first, so 50 bytes light all 100 pixels.
        for(int k1 = 0; k1 < 100;)
        {
            pixelBuffer[k1] = colorTables[abyte1[j1] >> 4 & 0xf][rowBuffer[k1] & 0xff];
            k1++;
            pixelBuffer[k1] = colorTables[abyte1[j1] & 0xf][rowBuffer[k1] & 0xff];
            k1++;
            j1++;
        }

        if(loadedLevel == 11)
        {
            for(int l1 = 0; l1 < 100; l1++)
            {
                int i2 = (((pixelBuffer[l1] & 0xff0000) >> 16) + ((pixelBuffer[l1] & 0xff00) >> 8) + (pixelBuffer[l1] & 0xff)) / 3;
                pixelBuffer[l1] = (pixelBuffer[l1] & 0xff000000) | i2 << 16;
            }

        }
        // The image keeps alpha only if some pixel is not fully opaque.
        boolean flag = false;
        for(int j2 = 0; j2 < 100; j2++)
            if((pixelBuffer[j2] & 0xff000000) != 0xff000000)
            {
                flag = true;
                break;
            }

        return Image.createRGBImage(pixelBuffer, 10, 10, flag);
    }

    private static void drawTile(Graphics g, int i, int j, int k)
    {
        // Draws the back layer, then the lit block layer over it, at pixel (j, k).
        if(i < 0 || i > mapSize)
            return;
        Image image;
        if(backMap != null && (image = backTileImages[backMap[i] & 0xff]) != null)
            g.drawImage(image, j, k, 0);
        short word0;
        if((word0 = tileImageIndex[i]) >= 0 && tileImages[word0] != null)
            g.drawImage(tileImages[word0], j, k, 0);
    }

    public static final void setShake(int i)
    {
        shakeTicks = i;
    }

    private static void updateView()
    {
        // Lowest camera values, where the map's right and bottom edges reach the view: mapWidth 30
        // gives -((170 << 8) * 8) / 5 = -69632.
        int i = -(((mapWidth * 10 - 130) << 8) * 8) / 5;
        int j = -(((mapHeight * 10 - 110) << 8) * 8) / 5;
        if(inScript)
        {
            cameraPos.x = scriptCamX;
            cameraPos.y = scriptCamY;
        } else
        {
            if(cameraX > 0)
                cameraX = 0;
            if(cameraX < i)
                cameraX = i;
            if(cameraY > 0)
                cameraY = 0;
            if(cameraY < j)
                cameraY = j;
            // Eases a quarter of the way toward the target each frame.
            cameraPos.x = (3 * cameraPos.x + cameraX) >> 2;
            cameraPos.y = (3 * cameraPos.y + cameraY) >> 2;
            if(shakeTicks > 0)
            {
                // Shake alternates direction with an amplitude of shakeTicks/2 world units:
                // shakeTicks 4 gives 512, 2 units.
                cameraPos.y += shakeTicks % 2 == 0 ? shakeTicks << 7 : -(shakeTicks << 7);
                shakeTicks--;
            }
        }
        // Rounds down to a whole screen pixel by scaling to pixels, clearing the fraction and
        // scaling back, so tiles and sprites shift by the same pixels.
        cameraPos.x = (cameraPos.x * 5) / 8;
        cameraPos.x &= 0xffffff00;
        cameraPos.x = (cameraPos.x * 8) / 5;
        cameraPos.y = (cameraPos.y * 5) / 8;
        cameraPos.y &= 0xffffff00;
        cameraPos.y = (cameraPos.y * 8) / 5;
        if(cameraPos.x > 0)
            cameraPos.x = 0;
        if(cameraPos.x < i)
            cameraPos.x = i;
        if(cameraPos.y > 0)
            cameraPos.y = 0;
        if(cameraPos.y < j)
            cameraPos.y = j;
        // Only moves of at least one whole world unit count as camera movement.
        cameraMoved = cameraPos.x >> 8 != lastCamTileX || cameraPos.y >> 8 != lastCamTileY;
        if(cameraMoved)
        {
            lastCamTileX = cameraPos.x >> 8;
            lastCamTileY = cameraPos.y >> 8;
        }
        try
        {
            // Drawn, updated and front objects get new screen positions only when the camera
            // moved; active objects get them every frame.
            if(cameraMoved)
            {
                for(int k = 0; k < drawnCount; k++)
                    drawnObjects[k].updateScreenPos();

            }
            if(cameraMoved)
            {
                for(int l = 0; l < updatedCount; l++)
                    updatedObjects[l].updateScreenPos();

            }
            for(int i1 = 0; i1 < activeCount; i1++)
                activeObjects[i1].updateScreenPos();

            if(cameraMoved)
            {
                for(int j1 = 0; j1 < frontCount; j1++)
                    frontObjects[j1].updateScreenPos();

            }
        }
        catch(Exception exception) { }
        try
        {
            scrollTileBuffer(-(cameraPos.x >> 8), -(cameraPos.y >> 8));
            updateTileView();
        }
        catch(Exception exception1) { }
        try
        {
            int i1 = 0;
            int k1 = 10;
            int l1 = 110;
            // Objects are clipped to the play area: y 10-119 normally, 26-86 in an open script,
            // and ending at y 89 under an overlay.
            if(inScript && scriptMode == 0)
            {
                k1 = 26;
                l1 = 61;
            }
            if(overlayId >= 0 && k1 + l1 > 89)
                l1 = 89 - k1;
            clipScreen(0, k1, 130, l1);
            for(int j2 = 0; j2 < drawnCount; j2++)
                if(drawnObjects[j2].isNearScreen(4))
                    drawnObjects[j2].draw(screenGraphics);

            for(int k2 = 0; k2 < updatedCount; k2++)
                if((updatedObjects[k2].flags & 0x80000000) != 0 || updatedObjects[k2].isNearScreen(4))
                    updatedObjects[k2].draw(screenGraphics);

            // Draw order: drawn list, updated list, active layer 1, active layer 2, script actors,
            // front list, then weather.
            for(int l2 = 1; l2 <= 2; l2++)
            {
                for(int i3 = 0; i3 < activeCount; i3++)
                    if(activeObjects[i3].layer == l2 && ((activeObjects[i3].flags & 0x80000000) != 0 || activeObjects[i3].isNearScreen(4)))
                        activeObjects[i3].draw(screenGraphics);

            }

            if(inScript)
                drawScriptObjects();
            for(int j3 = 0; j3 < frontCount; j3++)
                if((frontObjects[j3].flags & 0x80000000) != 0 || frontObjects[j3].isNearScreen(4))
                    frontObjects[j3].draw(screenGraphics);

            // Rain on stage 1 and sparkles on stages 4 and 7, outside story mode; the particle
            // effect whenever GameObject.frozen is set.
            if(!storyMode && levelIndex == 1)
                drawRain();
            if(GameObject.frozen)
                drawSnow();
            if(!storyMode && (levelIndex == 4 || levelIndex == 7))
                drawSparkles();
        }
        catch(Exception exception2) { }
    }

    private static void drawRain()
    {
        // Drops move 10 left and 20 down per unfrozen frame and respawn at a random x from 0 to
        // 259 near the top.
        if(rainInit == 0)
        {
            rainInit = 1;
            for(int k = 0; k < 32; k++)
            {
                starX[k] = 0 + Math.abs(rng.nextInt()) % 260;
                starY[k] = 10 + Math.abs(rng.nextInt()) % 110;
            }

        }
        screenGraphics.setColor(3355511);
        for(int i = 0; i < 16; i++)
            screenGraphics.drawLine(starX[i], starY[i], starX[i] - 2, starY[i] + 4);

        screenGraphics.setColor(5592473);
        for(int j = 0; j < 16; j++)
            screenGraphics.drawLine(starX[j] - 2, starY[j] + 4, starX[j] - 4, starY[j] + 8);

        screenGraphics.setColor(2237030);
        for(int l = 16; l < 32; l++)
            screenGraphics.drawLine(starX[l], starY[l], starX[l] - 6, starY[l] + 12);

        screenGraphics.setColor(4473992);
        for(int i1 = 16; i1 < 32; i1++)
            screenGraphics.drawLine(starX[i1] - 6, starY[i1] + 12, starX[i1] - 8, starY[i1] + 16);

        screenGraphics.setColor(6710954);
        for(int j1 = 16; j1 < 32; j1++)
            screenGraphics.drawLine(starX[j1] - 8, starY[j1] + 16, starX[j1] - 10, starY[j1] + 20);

        if(!GameObject.frozen)
        {
            for(int k1 = 0; k1 < 32; k1++)
            {
                starX[k1] -= 10;
                starY[k1] += 20;
                if(starX[k1] < 0 || starY[k1] > 120)
                {
                    starX[k1] = 0 + Math.abs(rng.nextInt()) % 260;
                    starY[k1] = (10 + Math.abs(rng.nextInt()) % 16) - 16;
                }
            }

        }
    }

    private static void drawSnow()
    {
        // Centre is the player's screen position, 16 world units up.
        int i = 0 + (((cameraPos.x + playerObj.x) >> 8) * 5) / 8;
        int j = 10 + ((((cameraPos.y + playerObj.y) >> 8) - 8 - 8) * 5) / 8;
        if(snowInit == 0)
        {
            snowInit = 1;
            for(int k1 = 0; k1 < 40; k1++)
            {
                int l1 = Math.abs(rng.nextInt()) % 360;
                snowX[k1] = 10 * GameObject.cos(l1);
                snowY[k1] = 10 * GameObject.sin(l1);
                snowLife[k1] = Math.abs(rng.nextInt()) % 200;
            }

        }
        for(int k = 0; k < 40; k++)
        {
            snowLife[k]--;
            if(snowLife[k] <= 0)
            {
                int i2 = Math.abs(rng.nextInt()) % 360;
                snowX[k] = 10 * GameObject.cos(i2);
                snowY[k] = 10 * GameObject.sin(i2);
                snowLife[k] = 200;
            }
        }

        screenGraphics.setColor(0);
        for(int l = 0; l < 40; l++)
        {
            // Each particle draws a segment between its spiral offsets for life and life + 1
            // around its random base point, tracing a curve as life counts down from 200.
            int life = snowLife[l];
            int x1 = (snowX[l] + life * GameObject.cos(life * 10)) >> 9;
            int y1 = (snowY[l] + life * GameObject.sin(life * 10)) >> 9;
            int next = snowLife[l] + 1;
            int x2 = (snowX[l] + next * GameObject.cos(next * 10)) >> 9;
            int y2 = (snowY[l] + next * GameObject.sin(next * 10)) >> 9;
            screenGraphics.drawLine(i + x1, j + y1, i + x2, j + y2);
        }

    }

    private static void drawSparkles()
    {
        int i = 0;
        int j = 0;
        if(levelIndex == 4)
        {
            i = 800;
            j = 110;
        }
        if(levelIndex == 7)
        {
            i = 36;
            j = 1154;
        }
        // Each stage has a fixed emitter in world units; nothing is drawn when it is more than a
        // screen away.
        int k = ((i + (cameraPos.x >> 8)) * 5) / 8 + 0;
        int l = ((j + (cameraPos.y >> 8)) * 5) / 8 + 10;
        if(k < -130 || k > 260 || l < -100 || l > 230)
            return;
        if(sparkInit == 0)
        {
            sparkInit = 1;
            for(int j1 = 0; j1 < 40; j1++)
            {
                int k1 = Math.abs(rng.nextInt()) % 360;
                sparkX[j1] = 2 * GameObject.cos(k1);
                sparkY[j1] = 2 * GameObject.sin(k1);
                sparkLife[j1] = Math.abs(rng.nextInt()) % 20;
            }

        }
        if(!GameObject.frozen)
        {
            for(int m = 0; m < 40; m++)
            {
                sparkLife[m]--;
                if(sparkLife[m] <= 0)
                {
                    int l1 = Math.abs(rng.nextInt()) % 360;
                    sparkX[m] = 2 * GameObject.cos(l1);
                    sparkY[m] = 2 * GameObject.sin(l1);
                    sparkLife[m] = 20;
                }
            }

        }
        // Four groups of 10 sparks: the first two move inward as life falls, the last two outward.
        screenGraphics.setColor(0);
        for(int n = 0; n < 10; n++)
        {
            int life = sparkLife[n];
            int dx = life * sparkX[n] >> 8;
            int dy = life * sparkY[n] >> 8;
            screenGraphics.drawLine(k + dx, l + dy, k + dx + (dx >> 1), l + dy + (dy >> 1));
        }

        screenGraphics.setColor(51);
        for(int n = 10; n < 20; n++)
        {
            int life = sparkLife[n];
            int dx = life * sparkX[n] >> 8;
            int dy = life * sparkY[n] >> 8;
            screenGraphics.drawLine(k + dx, l + dy, k + dx + (dx >> 1), l + dy + (dy >> 1));
        }

        screenGraphics.setColor(0xccccff);
        for(int n = 20; n < 30; n++)
        {
            int life = 20 - sparkLife[n];
            int dx = life * sparkX[n] >> 8;
            int dy = life * sparkY[n] >> 8;
            screenGraphics.drawLine(k + dx, l + dy, k + dx + (dx >> 1), l + dy + (dy >> 1));
        }

        screenGraphics.setColor(0xffffff);
        for(int n = 30; n < 40; n++)
        {
            int life = 20 - sparkLife[n];
            int dx = life * sparkX[n] >> 8;
            int dy = life * sparkY[n] >> 8;
            screenGraphics.drawLine(k + dx, l + dy, k + dx + (dx >> 1), l + dy + (dy >> 1));
        }

    }

    private static void setInputLock(int i)
    {
        // Also drops all key state, so nothing pressed before the lock acts after it.
        inputLock = i;
        heldKeys = 0;
        pressedKeys = 0;
        nextKeys = 0;
    }

    public final void keyPressed(int i)
    {
        if(inputLock > 0)
            return;
        // A press replaces nextKeys, so only the last key pressed during a frame is seen.
        nextKeys = mapKey(i);
        // A second tap of the same direction group within 500 ms moves the tap state to its even
        // value.
        if((nextKeys & 0x404) != 0)
        {
            long l = System.currentTimeMillis();
            if(keyTapState == 1 && l - lastKeyTime < 500L)
            {
                keyTapState = 2;
                lastKeyTime = 0L;
            } else
            {
                keyTapState = 1;
                lastKeyTime = l;
            }
        }
        if((nextKeys & 0x1010) != 0)
        {
            long l1 = System.currentTimeMillis();
            if(keyTapState == 3 && l1 - lastKeyTime < 500L)
            {
                keyTapState = 4;
                lastKeyTime = 0L;
            } else
            {
                keyTapState = 3;
                lastKeyTime = l1;
            }
        }
        if((nextKeys & 0x2040) != 0)
        {
            long l2 = System.currentTimeMillis();
            if(keyTapState == 5 && l2 - lastKeyTime < 500L)
            {
                keyTapState = 6;
                lastKeyTime = 0L;
            } else
            {
                keyTapState = 5;
                lastKeyTime = l2;
            }
        }
    }

    public final void keyRepeated(int i)
    {
        if(inputLock > 0)
        {
            return;
        } else
        {
            nextKeys = mapKey(i);
            return;
        }
    }

    public final void keyReleased(int i)
    {
        int j = mapKey(i);
        // A key already taken into heldKeys is cleared now; one not yet seen is kept until paint
        // has used it once.
        if((heldKeys & j) != 0)
            nextKeys &= ~j;
        else
            releasedKeys |= j;
    }

    // maps device key codes to the game's key bits
    private static int mapKey(int i)
    {
        // MIDP codes 48 to 57 are the digit keys '0' to '9' (bits 1 to 512), 42 is '*' and 35 is
        // '#'. Codes without a case give 0.
        switch(i)
        {
        case -62:
            return 8192;

        case -61:
            return 4096;

        case -60:
            return 2048;

        case -59:
            return 1024;

        case -26:
            return 16384;

        case -4:
            return 65536;

        case -1:
            return 32768;

        case 10:
            return 1048576;

        case 11:
            return 2097152;

        case 23:
            return 131072;

        case 35:
            return 524288;

        case 42:
            return 262144;

        case 48:
            return 1;

        case 49:
            return 2;

        case 50:
            return 4;

        case 51:
            return 8;

        case 52:
            return 16;

        case 53:
            return 32;

        case 54:
            return 64;

        case 55:
            return 128;

        case 56:
            return 256;

        case 57:
            return 512;
        }
        return 0;
    }

    public static final String getText(int i, int j)
    {
        return TextBank.get(i, j);
    }

    private static void clipGraphics(Graphics g, int i, int j, int k, int l)
    {
        // The offscreen image is 140 pixels wide and the screen 130; the clip is reset to the
        // whole surface, then narrowed.
        if(g == offscreenGraphics)
            g.setClip(0, 0, 140, 130);
        else
            g.setClip(0, 0, 130, 130);
        g.clipRect(i, j, k, l);
    }

    private static void clipScreen(int i, int j, int k, int l)
    {
        screenGraphics.setClip(0, 0, 130, 130);
        screenGraphics.clipRect(i, j, k, l);
    }

    private static void clipBuffer(int i, int j, int k, int l)
    {
        offscreenGraphics.setClip(0, 0, 140, 130);
        offscreenGraphics.clipRect(i, j, k, l);
    }

    public static final int scaleX(int i)
    {
        // Screen pixels to world units: 5 pixels give 8.
        return i * 8 / 5;
    }

    public static final int scaleY(int i)
    {
        return i * 8 / 5;
    }
}
