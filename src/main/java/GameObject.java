/*
 * each object is one thing in a stage, run once per tick: think reads the keys for the hero or
 * makes a walking foe chase it, setting velocity and animation; update steps the animation and
 * applies tile collision, contact damage, pickups and zones by type; draw maps the position
 * through the camera to the screen and paints the current frame. The static player, camera,
 * freeze, unlock and slot fields are shared by every object, and solid and the hero's attack also
 * scan GameView's active list, which is how closed doors block movement and foes are found.
 */
import javax.microedition.lcdui.Graphics;

// what lives in a stage: the hero, foes, doors, hazards, pickups, invisible zones,
// script actors and the camera; positions are world units << 8, 16 units a tile
public final class GameObject
{

    /**
     * the one object that foes, hazards, pickups and zones act on.
     */
    public static GameObject player;
    /**
     * its x and y are added to each object's position in updateScreenPos, so it holds the scroll
     * offset negated.
     */
    public static GameObject camera;
    /**
     * read for 0 to 180 degrees only, sin mirrors the rest, so it needs at least 181 entries.
     */
    public static short sinTable[];
    /**
     * toggled by the hero's key; while set thinkEnemy is skipped and the hero's update drains
     * params[5] by 2 per tick.
     */
    public static boolean frozen = false;
    public static boolean powerOn = false;
    /**
     * bit 32 lets the hero toggle the freeze and feeds powerOn.
     */
    public static int unlockMask = 0;
    /**
     * index of the last filled slotItems entry, -1 when empty, at most 2.
     */
    public static int slotCount = -1;
    public static int slotItems[] = new int[3];
    public static GameObject attachA;
    public static GameObject attachB;

    /**
     * fixed point: world units shifted left by 8, so a 16 unit tile is 4096 and shifting right by
     * 12 gives a tile index.
     */
    public int x;
    public int y;
    public int vx;
    public int vy;
    /**
     * bit 1 faces left and mirrors the sprite, 0x20000 airborne, 0x40000 sword, 0x800000 skips
     * think, update and hurt, 0x20000000 hides it.
     */
    public int flags;
    public int health = 100;
    /**
     * at most 16 values; the hero keeps its sand, 0 to 100, in params[5].
     */
    public int params[] = new int[16];
    /**
     * 1 is the default, 9 is dead and stops think and hurt, doors and zones use 2 for open or
     * fired.
     */
    public int state = 1;
    public int action;
    public int animId;
    /**
     * animation stepAnim switches to once the current one reaches its last step; -1 for none.
     */
    public int nextAnimId = -1;
    public int animCounter;
    public int id = -1;
    public int layer;
    public int type;
    public int eventId = -1;
    private int sprite = -1;
    private int width;
    private int height;
    private int screenX;
    private int screenY;
    /**
     * the hero's attack recovery, a foe's attack countdown, or a moving hazard's ticks since it
     * last turned.
     */
    private int timer;
    /**
     * ticks in which hurt is ignored; draw skips odd values, so a hurt object blinks.
     */
    private int hurtTimer;
    /**
     * set only by the script actor constructor: such objects move by animation offsets and
     * velocity, without gravity, tiles or damage.
     */
    private boolean actor;

    public GameObject()
    {
    }

    // level objects: x, y in world units, the feet of what stands, the top left of a zone
    public GameObject(int t, int s, int px, int py, int p[])
    {
        type = t;
        sprite = s;
        x = px << 8;
        y = py << 8;
        width = 10;
        height = 24;
        // p may hold at most 16 values or arraycopy throws; a null p leaves params zero and keeps
        // the object out of GameView's list.
        if(p != null)
            System.arraycopy(p, 0, params, 0, p.length);
        switch(t)
        {
        case 458754:
        case 196621:
            // params[2] overrides the default health of 40.
            health = params[2] > 0 ? params[2] : 40;
            layer = 1;
            break;

        case 262145:
            layer = 2;
            break;

        case 10:
        case 11:
            layer = 1;
            break;

        case 131079:
        case 131080:
            // a door is a box 8 units wide and 48 tall, centred on x and rising from y, which
            // solid treats as a wall while closed.
            eventId = params[0];
            width = 8;
            height = 48;
            layer = 1;
            break;

        case 9:
        case 15:
            layer = -1;
            break;
        }
        if(t == 5 || t == 11 || t == 524304 || t == 524305)
        {
            // the size comes in pixels and 8/5 turns it into units, the inverse of the screen's
            // 5/8 scale: 40 pixels give 64 units, four tiles.
            width = params[0] * 8 / 5;
            height = params[1] * 8 / 5;
        }
        if(p != null)
            GameView.addObject(this);
    }

    // script actors: the sprite's palette is the type, not kept in any list
    public GameObject(int t, int s, int px, int py, int anim)
    {
        type = t;
        sprite = s;
        x = px << 8;
        y = py << 8;
        actor = true;
        setAnim(anim);
    }

    public static final int sin(int deg)
    {
        // Java's % keeps the sign, so -90 becomes 270 after the fix up; sin(270) then returns
        // -sinTable[90].
        deg %= 360;
        if(deg < 0)
            deg += 360;
        return deg <= 180 ? sinTable[deg] : -sinTable[deg - 180];
    }

    public static final int cos(int deg)
    {
        return sin(deg + 90);
    }

    private Sprite sprite()
    {
        // -1 means no sprite, so steps returns null and draw does nothing.
        return sprite < 0 ? null : GameView.levelSprites[sprite];
    }

    private byte[] steps()
    {
        Sprite s = sprite();
        // an id the sprite lacks falls back to its first animation through animIndex.
        return s == null || s.animSteps == null || s.animSteps.length == 0 ? null : s.animSteps[s.animIndex(animId)];
    }

    public final void setAnim(int anim)
    {
        animId = anim;
        nextAnimId = -1;
        animCounter = 0;
    }

    public final void restartAnim()
    {
        animCounter = 0;
    }

    public final boolean isAnimDone()
    {
        byte b[] = steps();
        // each step is three bytes, so the last step index is length / 3 - 1; no steps counts as
        // done.
        return b == null || animCounter >= b.length / 3 - 1;
    }

    private void stepAnim()
    {
        byte b[] = steps();
        if(b == null)
            return;
        // the counter stops at the last step and holds there unless a follow-up animation was
        // queued.
        if(animCounter < b.length / 3 - 1)
        {
            animCounter++;
        } else
        if(nextAnimId >= 0)
        {
            animId = nextAnimId;
            nextAnimId = -1;
            animCounter = 0;
            b = steps();
        } else
        {
            return;
        }
        // each step entered moves an actor by its dx, negated when facing left, and dy in units:
        // dx 2 facing left adds -2 << 8 = -512 to x.
        if(actor && b != null)
        {
            x += ((flags & 1) != 0 ? -b[3 * animCounter + 1] : b[3 * animCounter + 1]) << 8;
            y += b[3 * animCounter + 2] << 8;
        }
    }

    /**
     * a respawn that also resets the shared freeze and slotCount, so slot items are forgotten and
     * sand is refilled to 100.
     */
    public final void place(int px, int py, boolean facesLeft)
    {
        x = px;
        y = py;
        vx = 0;
        vy = 0;
        flags = facesLeft ? 1 : 0;
        state = 1;
        health = 100;
        params[5] = 100;
        hurtTimer = 0;
        timer = 0;
        frozen = false;
        slotCount = -1;
        setAnim(0);
    }

    public final void updateScreenPos()
    {
        // units become pixels at 5/8 after adding the camera: camera.x + x = 160 << 8 gives
        // screenX 100; rows start 10 pixels down.
        screenX = ((camera.x + x) >> 8) * 5 / 8;
        screenY = 10 + ((camera.y + y) >> 8) * 5 / 8;
    }

    public final boolean isNearScreen(int tiles)
    {
        // tiles widens the 130 pixel square: 2 tiles give a 40 pixel margin, so screenX must lie
        // strictly between -40 and 170.
        int m = tiles * 10 + 20;
        return screenX > -m && screenX < 130 + m && screenY > -m && screenY < 130 + m;
    }

    private boolean overlaps(GameObject o)
    {
        // o is placed by its feet, centred on o.x with its height above o.y, while this is a top
        // left box; width << 7 is half the width in fixed point.
        return o.x - (o.width << 7) < x + (width << 8) && o.x + (o.width << 7) > x && o.y - (o.height << 8) < y + (height << 8) && o.y > y;
    }

    private boolean near(GameObject o, int reach)
    {
        // reach is horizontal units; the vertical reach is always 20 units.
        return Math.abs(o.x - x) < reach << 8 && Math.abs(o.y - y) < 20 << 8;
    }

    private static boolean solid(int px, int py)
    {
        // kind 1 is solid; kind -1 is solid only for rows above mapHeight, so below the map things
        // fall on to the kill check in update.
        int kind = GameView.tileAt(px >> 12, py >> 12);
        if(kind == 1 || kind == -1 && py >> 12 < GameView.mapHeight)
            return true;
        for(int i = 0; i < GameView.activeCount; i++)
        {
            GameObject o = GameView.activeObjects[i];
            // only doors in state 1 block; an open door in state 2 lets things pass.
            if((o.type == 131079 || o.type == 131080) && o.state == 1 && Math.abs(px - o.x) < o.width << 7 && py < o.y && py > o.y - (o.height << 8))
                return true;
        }

        return false;
    }

    private boolean blocked(int px, int py)
    {
        int half = width << 7;
        // rows are sampled a tile apart from the head down, the last one clamped to py - 1, each
        // at both edges and the middle: height 24 samples py - 6144, py - 2048 and py - 1.
        for(int cy = py - (height << 8); ; cy += 4096)
        {
            if(cy > py - 1)
                cy = py - 1;
            if(solid(px - half, cy) || solid(px + half - 1, cy) || solid(px, cy))
                return true;
            if(cy == py - 1)
                return false;
        }
    }

    // gravity and the tiles: walls stop vx, floors and ceilings vy
    private void move()
    {
        int half = width << 7;
        // horizontal first, so a wall stops vx before gravity is applied.
        if(vx != 0 && blocked(x + vx, y))
        {
            if(vx > 0)
                x = ((x + vx + half - 1 >> 12) << 12) - half;
            else
                x = ((x + vx - half >> 12) + 1 << 12) + half;
            vx = 0;
        } else
        {
            x += vx;
        }
        // gravity of 768 a tick, capped at 3584 or 14 units, under one tile, so a fall never skips
        // a row of tiles.
        vy += 768;
        if(vy > 3584)
            vy = 3584;
        // set on every tick and cleared only on landing, so walking off a ledge also counts as
        // airborne.
        flags |= 0x20000;
        if(blocked(x, y + vy))
        {
            if(vy > 0)
            {
                y = (y + vy - 1 >> 12) << 12;
                flags &= 0xfffdffff;
            } else
            {
                // a ceiling puts the head just below the tile it hit.
                y = ((y + vy - (height << 8) >> 12) + 1 << 12) + (height << 8);
            }
            vy = 0;
        } else
        {
            y += vy;
        }
    }

    public final void hurt(int damage)
    {
        // ignored while dead, invulnerable or flagged 0x800000.
        if(state == 9 || hurtTimer > 0 || (flags & 0x800000) != 0)
            return;
        health -= damage;
        // the hero gets 8 invulnerable ticks, others 3.
        hurtTimer = type == 262145 ? 8 : 3;
        if(type == 262145)
        {
            GameView.playSound(-1);
            GameView.setShake(4);
        }
        if(health <= 0)
        {
            health = 0;
            state = 9;
            vx = 0;
            setAnim(5);
        } else
        {
            // animation 4 is not replaced by thinkHero until it has finished.
            setAnim(4);
        }
    }

    public final void think()
    {
        // walking foes stand still while frozen; other types never think.
        if((flags & 0x800000) != 0 || state == 9)
            return;
        if(type == 262145)
            thinkHero();
        else
        if(type == 458754 && !frozen)
            thinkEnemy();
    }

    private void thinkHero()
    {
        int held = GameView.heldKeys;
        int pressed = GameView.pressedKeys;
        // the freeze can always be turned off, but on only with sand left.
        if((unlockMask & 32) != 0 && (pressed & 1) != 0 && (frozen || params[5] > 0))
            frozen = !frozen;
        // in state 27 update skips move; the jump keys lift the hero by height + 4 units and push
        // it 10 units forward, and the keys in 0xd04, which include jump, return it to state 1.
        if(state == 27)
        {
            vx = 0;
            vy = 0;
            if((pressed & 0x404) != 0)
            {
                y -= height + 4 << 8;
                x += (flags & 1) != 0 ? -2560 : 2560;
                setAnim(107);
            }
            if((pressed & 0xd04) != 0)
            {
                state = 1;
                flags &= 0xfff7ffff;
            }
            return;
        }
        // attack recovery; in the air vx is kept, so a jumping attack carries on.
        if(timer > 0)
        {
            timer--;
            if((flags & 0x20000) == 0)
                vx = 0;
            return;
        }
        if((pressed & 0x4020) != 0)
        {
            timer = 3;
            vx = 0;
            setAnim(3);
            int damage = (flags & 0x40000) != 0 ? 40 : 20;
            for(int i = 0; i < GameView.activeCount; i++)
            {
                GameObject o = GameView.activeObjects[i];
                // hits each listed foe within 26 units across and 20 up or down, only on the side
                // it faces; damage is 20, or 40 with the sword.
                if((o.type == 458754 || o.type == 196621) && near(o, 26) && (o.x < x) == ((flags & 1) != 0))
                    o.hurt(damage);
            }

            return;
        }
        // on the ground vx is cleared each tick unless jumping, so releasing the keys stops at
        // once; in the air momentum stays.
        if((flags & 0x20000) == 0 && (pressed & 0x404) == 0)
            vx = 0;
        if((held & 0x1010) != 0)
        {
            // 1536 is 6 units a tick.
            vx = -1536;
            flags |= 1;
        } else
        if((held & 0x2040) != 0)
        {
            vx = 1536;
            flags &= -2;
        }
        if((flags & 0x20000) == 0)
        {
            // the jump speed matches the fall cap, 3584.
            if((pressed & 0x404) != 0)
                vy = -3584;
            else
            if((held & 0x900) != 0)
                vx = 0;
        }
        // in the air 2, moving 1, keys 0x900 6, with the sword 47, otherwise 0.
        int anim = (flags & 0x20000) != 0 ? 2 : vx != 0 ? 1 : (held & 0x900) != 0 ? 6 : (flags & 0x40000) != 0 ? 47 : 0;
        if(anim != animId && (animId != 4 || isAnimDone()))
            setAnim(anim);
    }

    // params: 1 palette, 2 health, 3 strength, 4 text shown when beaten
    private void thinkEnemy()
    {
        GameObject p = player;
        vx = 0;
        // a foe acts only while the hero lives and is within 90 units across and 20 up or down.
        if(p.state == 9 || !near(p, 90))
            return;
        if(p.x < x)
            flags |= 1;
        else
            flags &= -2;
        if(timer > 0)
        {
            timer--;
            // the attack lasts 10 ticks and lands once, at tick 7, if the hero is still within 22
            // units.
            if(timer == 7 && near(p, 22))
                p.hurt(params[3] > 0 ? params[3] : 10);
            return;
        }
        if(!near(p, 18))
        {
            // 512 is 2 units a tick, walked until within 18 units.
            vx = (flags & 1) != 0 ? -512 : 512;
            if(animId != 1)
                setAnim(1);
        } else
        {
            timer = 10;
            setAnim(3);
        }
    }

    public final void update()
    {
        // done first, so actors take their step offset before their velocity.
        stepAnim();
        if(actor)
        {
            x += vx;
            y += vy;
            return;
        }
        if(hurtTimer > 0)
            hurtTimer--;
        GameObject p = player;
        switch(type)
        {
        case 262145:
            if((flags & 0x800000) != 0)
                return;
            if(state != 27)
                move();
            // idle and walk animations loop in state 1; others hold their last step.
            if(isAnimDone() && state == 1 && animId <= 1)
                restartAnim();
            if(frozen)
            {
                // 2 a tick, so full sand of 100 lasts 50 ticks.
                params[5] -= 2;
                if(params[5] <= 0)
                {
                    params[5] = 0;
                    frozen = false;
                }
            }
            powerOn = (unlockMask & 32) != 0 && params[5] >= 20;
            // falling below the last row kills through hurt(health).
            if(y >> 12 > GameView.mapHeight && state != 9)
                hurt(health);
            // catches health that reached zero without hurt changing the state.
            if(health <= 0 && state != 9)
            {
                state = 9;
                setAnim(5);
            }
            return;

        case 458754:
        case 196621:
            if((flags & 0x800000) != 0)
                return;
            if(type == 458754)
                move();
            else
            if(state != 9 && near(p, 24) && GameView.frameCount % 8 == 0)
                p.hurt(params[3] > 0 ? params[3] : 10);
            if(state == 9 && isAnimDone())
            {
                // once the death animation ends, params[4] or 87 goes to registerHit and the
                // object leaves the list.
                GameView.registerHit(params[4] > 0 ? params[4] : 87);
                GameView.removeObject(this);
            }
            return;

        case 10:
            x += params[2] << 8;
            y += params[3] << 8;
            // params[4] ticks per leg; 0 never turns.
            if(++timer >= params[4] && params[4] > 0)
            {
                timer = 0;
                params[2] = -params[2];
                params[3] = -params[3];
            }
            // fall through
        case 6:
            // contact needs 10 units across and 12 up or down, as 3072 is 12 << 8.
            if(near(p, 10) && Math.abs(p.y - y) < 3072)
                p.hurt(params[5] > 0 ? params[5] : 20);
            return;

        case 524306:
        case 19:
            // reach of 12 units across, with the hero's feet below y - 16 units and its head above
            // y.
            if(Math.abs(p.x - x) < 3072 && p.y > y - 4096 && p.y - (p.height << 8) < y)
                pickUp();
            return;

        case 5:
        case 11:
        case 524304:
        case 524305:
            updateZone(p);
            return;
        }
    }

    // params: 0 what (coin, health, sand, sword), 1 amount, 2 slot icon, 3 name text, 4 frame
    private void pickUp()
    {
        GameObject p = player;
        switch(params[0])
        {
        case 0:
            GameView.coinCount++;
            break;

        case 1:
            // health and sand are capped at 100.
            p.health = Math.min(100, p.health + params[1]);
            break;

        case 2:
            p.params[5] = Math.min(100, p.params[5] + params[1]);
            break;

        case 3:
            p.flags |= 0x40000;
            break;
        }
        // at most three slot items are kept; a fourth is not stored.
        if(params[2] > 0 && slotCount < 2)
            slotItems[++slotCount] = params[2];
        GameView.setPending(params[3], 20);
        GameView.removeObject(this);
    }

    // zones: 0 width, 1 height (pixels); hint 2 text; command 2 command, 3 value;
    // checkpoint 2 command run again on a retry
    private void updateZone(GameObject p)
    {
        boolean inside = overlaps(p);
        if(type == 5)
        {
            // the hint is shown once per entry and only with hints on; state 2 marks it shown
            // until the hero leaves.
            if(inside && state == 1 && GameView.hintsEnabled)
            {
                GameView.setOverlay(params[2]);
                state = 2;
            } else
            if(!inside && state == 2)
            {
                GameView.clearOverlay();
                state = 1;
            }
            return;
        }
        if(!inside || p.state == 9)
            return;
        if(type == 524305)
        {
            // kills on every tick inside, not just once.
            p.hurt(p.health);
            return;
        }
        // commands and checkpoints fire once, since state stays 2.
        if(state != 1)
            return;
        state = 2;
        if(type == 11)
            GameView.runCommand(params[2], params[3]);
        else
        {
            // the respawn point is the zone's bottom middle in units: x 100 and width 32 give 116.
            GameView.setCheckpoint(x + (width << 7) >> 8, y + (height << 8) >> 8, (p.flags & 1) != 0, params[2]);
            GameView.setPending(93, 20);
        }
    }

    // doors: open with a value, closed without; the camera may be sent to show it
    public final void trigger(int value)
    {
        if(type != 131079 && type != 131080)
            return;
        // 2 is open and passable, anything else closed and solid.
        state = value != 0 ? 2 : 1;
        // the camera limits sit 104 units left of the door and 117 units above it.
        GameView.cameraMinX = x - 26624;
        GameView.cameraMinY = y - 29952;
    }

    public final int[] saveState()
    {
        // restoreState reads the same indices and skips the id, so the order must match.
        return new int[] {
            id, state, x, y, health, flags
        };
    }

    public final void restoreState(int s[])
    {
        state = s[1];
        x = s[2];
        y = s[3];
        health = s[4];
        flags = s[5];
    }

    public final void draw(Graphics g)
    {
        Sprite s = sprite();
        // a hurt living object is skipped on odd hurtTimer values to blink.
        if(s == null || (flags & 0x20000000) != 0 || hurtTimer % 2 == 1 && state != 9)
            return;
        updateScreenPos();
        int frame = 0;
        byte b[] = steps();
        if(b != null)
            frame = b[3 * Math.max(0, Math.min(animCounter, b.length / 3 - 1))] & 0xff;
        if(type == 131079 || type == 131080)
            frame = state == 1 ? 0 : 1;
        if(type == 524306 || type == 19)
            frame = params[4];
        // only sprite 0 takes a palette: actors use their type, walking foes params[1]; it is
        // reset after because the Sprite is shared.
        s.palette = sprite != 0 ? 0 : actor ? type : type == 458754 ? params[1] : 0;
        s.drawFrame(g, frame, screenX, screenY, flags & 1, 0, 0);
        s.palette = 0;
    }
}
