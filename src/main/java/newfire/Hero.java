/*
 * Runs the player. handleKey reads the held key, or handleMountedKey does while vehicle is set,
 * and autoMove moves the hero on foot. update then runs each tick's rules in order: walk frames,
 * hit blinking, the special, firing, traps, platforms, boarding and finally death. setWeapon
 * copies one row of the weapon tables into the hero and Projectile.bulletKind, and fire turns that
 * row's count and pattern into one volley. Much of the state is static and read by the canvas,
 * Tower and Projectile.
 */
package newfire;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 玩家：移动、射击、武器、特殊技能、平台、载具与生命
public class Hero extends Fighter {
    public static int weaponLevel;
    public static boolean invincible;
    /** True while the wave bar is full, so '*' can use it. */
    public static boolean charged;
    public static boolean cameraLocked;
    public static int pushX;
    public static int pushY;
    public static boolean onPlatform;

    // Weapon rows: 0..8 are lane*3 + tier, 9 is lane 1's burst and row 10 is weapon 22.
    private static final byte[] kinds = { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 4 };
    /**
     * Copied into attackPower, which Projectile.fire gives to each of the hero's shots as its
     * damage.
     */
    private static final byte[] powers = { 10, 12, 14, 8, 10, 12, 20, 28, 36, 30, 20 };
    /** Ticks a shot flies. */
    private static final byte[] ranges = { 18, 18, 20, 14, 14, 16, 16, 18, 20, 14, 20 };
    /**
     * Ticks from one volley to the next.
     */
    private static final byte[] cooldowns = { 4, 4, 4, 5, 5, 5, 6, 6, 6, 3, 2 };
    /**
     * Shots in one volley.
     */
    private static final byte[] counts = { 1, 2, 3, 3, 3, 5, 1, 1, 1, 8, 5 };
    /** 0 parallel shots, 1 a fan 45 degrees apart, 2 a ring. */
    private static final byte[] patterns = { 0, 0, 0, 1, 1, 1, 0, 0, 0, 2, 1 };
    /**
     * Row 0 of resources.speeds, so the hero walks 4 px a tick.
     */
    private static final int HERO_SPEED = 0;
    /**
     * Ticks of weapon 22 that lane 0's special grants, through weaponTimer.
     */
    private static final int SPECIAL_TIME = 100;

    public int attackPower;
    public int attackRange;
    public byte savedBulletKind;
    public int savedAttackPower;
    public int savedAttackRange;
    public boolean scrollMode;
    public boolean shooting;
    public boolean upgraded;
    public int weaponTimer;
    /** Non-zero on the frames the hero is hidden while it blinks after a hit. */
    public byte hitFlash;
    public int killCount;
    public int platformSpeedX;
    public int platformSpeedY;
    /**
     * -1 for no move; otherwise 0 left, 2 up, 4 right or 6 down. Times 5 this gives steps 0, 10,
     * 20 and 30, the left, up, right and down steps of resources.getDeltaX.
     */
    private int moveDir = -1;
    private boolean specialRequested;
    private int cooldown;
    /**
     * Ticks in which hits are ignored and the hero blinks: 20 after a hit, 40 after coming back.
     */
    private int hurtTimer;
    /**
     * Ticks left before an invisible hero comes back; loseLife sets 30.
     */
    private int respawnTimer;
    /**
     * Counts ticks of walking so the walk frame changes every fourth tick.
     */
    private int stepTimer;

    public Hero(FireGameCanvas g) {
        this.game = g;
        this.data = FireGameCanvas.resources;
        this.animId = -1;
        this.spriteId = HERO_SPEED;
        sizeFrom(0, 0);
        setWeapon((byte) weaponType);   // a new game's hero carries the weapon already chosen
    }

    /**
     * Resets everything one life could leave behind, including the shared static vehicle, platform
     * and push state, and refills health from the current healthLevel.
     */
    public void spawn(int x, int y, byte frame, byte frameIndex, byte flags, byte dir) {
        this.posX = x;
        this.posY = y;
        this.frame = frame;
        this.frameIndex = frameIndex;
        this.flags = flags;
        setFrame(dir);
        this.alive = 1;
        this.health = maxHealth[this.healthLevel];
        this.moveDir = -1;
        this.hurtTimer = 0;
        this.hitFlash = 0;
        invisible = false;
        vehicle = null;
        onPlatform = false;
        cameraLocked = false;
        pushX = pushY = 0;
        this.scrollMode = false;
        this.game.popupShown = true;
        this.game.popupX = 0;
        this.game.popupPhase = 0;
    }

    /** Reads the held key: a direction to walk, fire, or '*' for the special. */
    public void handleKey(int key) {
        // Cleared on each call, so a tick with no key held stops the hero and its fire.
        // specialRequested is cleared only by update.
        this.moveDir = -1;
        this.shooting = false;
        switch (key) {
        // Each negative code is paired with the number key of the same direction or action.
        case -3:
        case Canvas.KEY_NUM4:
            this.moveDir = 0;
            break;
        case -1:
        case Canvas.KEY_NUM2:
            this.moveDir = 2;
            break;
        case -4:
        case Canvas.KEY_NUM6:
            this.moveDir = 4;
            break;
        case -2:
        case Canvas.KEY_NUM8:
            this.moveDir = 6;
            break;
        case -5:
        case Canvas.KEY_NUM5:
            this.shooting = true;
            break;
        case Canvas.KEY_STAR:
            this.specialRequested = true;
            break;
        }
        if (this.moveDir >= 0) {
            setFrame((byte) this.moveDir);
        }
    }

    /**
     * Needs vehicle to be set. The ride moves at its own speed and the hero copies its move,
     * standing 1 px below the ride's posY.
     */
    public void handleMountedKey(int key) {
        handleKey(key);
        Gate ride = vehicle;
        ride.deltaX = ride.deltaY = 0;
        if (this.moveDir >= 0) {
            ride.setDeltas(this.moveDir * 5);
        }
        moveWithin(ride, ride.deltaX, ride.deltaY);
        this.deltaX = ride.deltaX;
        this.deltaY = ride.deltaY;
        this.posX = ride.posX;
        this.posY = ride.posY + 1;
    }

    public void autoMove() {
        this.deltaX = this.deltaY = 0;
        if (this.moveDir >= 0) {
            setDeltas(this.moveDir * 5);
        }
        // A knockback push from hurt is added for this one move, then cleared.
        moveWithin(this, this.deltaX + pushX, this.deltaY + pushY);
        pushX = pushY = 0;
    }

    /**
     * Moves s by (dx, dy), kept inside the view (which lies inside the map); a move into a wall
     * is dropped, unless s already stands in one. deltaX/deltaY end as the move made.
     */
    private void moveWithin(AnimatedSprite s, int dx, int dy) {
        // Clamps so the sprite's half-width stays inside the view; for a 22 px wide sprite, x
        // stays in cameraX + 11 .. cameraX + SCREEN_WIDTH - 11. y is the feet, so it stays between
        // cameraY + height and the view's bottom.
        int x = Math.max(FireGameCanvas.cameraX + s.width / 2,
                Math.min(s.posX + dx, FireGameCanvas.cameraX + FireGameCanvas.SCREEN_WIDTH - s.width / 2));
        int y = Math.max(FireGameCanvas.cameraY + s.height, Math.min(s.posY + dy, FireGameCanvas.cameraY + FireGameCanvas.SCREEN_HEIGHT));
        int[] box = { x - s.width / 2, y - s.height, s.width, s.height };
        // A wall blocks only a sprite that is not yet in one, so a sprite stuck in a wall can
        // still walk out.
        if (this.game.findWallAt(box) != null && this.game.findWallAt(s.bounds()) == null) {
            x = s.posX;
            y = s.posY;
        }
        s.deltaX = x - s.posX;
        s.deltaY = y - s.posY;
        s.applyOffset();
    }

    public void update() {
        // While invisible, nothing else in update runs. After 30 ticks the hero returns with full
        // health and 40 ticks of immunity.
        if (invisible) {
            if (--this.respawnTimer <= 0) {
                invisible = false;
                this.health = maxHealth[this.healthLevel];
                this.hurtTimer = 40;
            }
            return;
        }
        if (this.moveDir >= 0 && ++this.stepTimer > 3) {
            this.stepTimer = 0;
            nextFrame(2);
        }
        if (this.hurtTimer > 0) {
            this.hurtTimer--;
        }
        // Bit 1 of hurtTimer: counting down from 20, the hero is hidden for two ticks and shown
        // for two.
        this.hitFlash = (byte) ((this.hurtTimer >> 1) & 1);
        if (this.weaponTimer > 0) {
            this.weaponTimer--;
        }
        // Tower.die adds 5 to waveProgress per kill and caps it at 45, so nine kills fill the bar.
        charged = FireGameCanvas.waveProgress >= 45;
        // invincible follows focusActive every tick, so lane 2's special sets both.
        invincible = this.game.focusActive;
        if (this.specialRequested && charged) {
            useSpecial();
        }
        // A '*' pressed before the bar is full is dropped, not saved for later.
        this.specialRequested = false;
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        // Weapon 9, lane 1's burst, fires on its own whenever the cooldown allows.
        if ((this.shooting || weaponType == 9) && this.cooldown == 0) {
            fire();
        }
        Boss trap = this.game.findTrapAt(bounds());
        // The trap fires back only when hurt took effect, that is, when the hero was neither
        // shielded, invisible nor still blinking.
        if (trap != null && hurt(-trap.getDamage(), trap)) {
            trap.fireBullet();
        }
        Boss platform = this.game.findTrapAtPoint(this.posX, this.posY);
        if (platform != null) {
            platform.activate();
        }
        cameraLocked = onPlatform;
        // Only a WAITING vehicle is boarded, never a PARKED one.
        if (vehicle == null) {
            Gate ride = this.game.findGateAt(bounds());
            if (ride != null && ride.alive == Gate.WAITING) {
                vehicle = ride;
                ride.alive = Gate.RIDDEN;
            }
        }
        this.game.updateSpecials();
        if (this.health <= 0) {
            loseLife();
        }
    }

    /** Takes damage unless shielded or still blinking from the last hit; source, if any, knocks back. */
    public boolean hurt(int amount, Sprite source) {
        // While any of these holds, the hit is ignored and the caller learns so from false.
        if (invincible || invisible || this.hurtTimer > 0) {
            return false;
        }
        this.health -= amount;
        this.hurtTimer = 20;
        if (source != null) {
            // Pushes 6 px away from the source on each axis; when the positions are equal, the
            // push is positive.
            pushX = this.posX < source.posX ? -6 : 6;
            pushY = this.posY < source.posY ? -6 : 6;
        }
        return true;
    }

    private void loseLife() {
        this.game.spawnEffect((byte) 2, this.posX, this.posY, 0, (byte) -1);
        if (vehicle != null) {
            dismount();
        }
        // Starting from 3 lives, the hero comes back three times and stays down on the fourth
        // loss, with health -1.
        if (lives > 0) {
            lives--;
            invisible = true;
            this.respawnTimer = 30;
            this.health = 0;
        } else {
            this.alive = 0;
            this.health = -1;
        }
    }

    public void dismount() {
        // Needs vehicle to be set. PARKED keeps the vehicle on the map but out of reach of
        // boarding.
        vehicle.alive = Gate.PARKED;
        vehicle = null;
    }

    /** Empties the wave bar for the current lane's special. */
    private void useSpecial() {
        FireGameCanvas.waveProgress = 0;
        charged = false;
        // Lane 0 gives weapon 22 for SPECIAL_TIME ticks. Lane 1 saves the current shot stats
        // before switching to weapon 9. Any other lane turns on focus, which makes the hero
        // invincible.
        switch (this.game.upgradeLane) {
        case 0:
            this.game.upgradeReady = true;
            setWeapon((byte) 22);
            this.weaponTimer = SPECIAL_TIME;
            break;
        case 1:
            this.game.upgradeReady = true;
            this.savedBulletKind = Projectile.bulletKind;
            this.savedAttackPower = this.attackPower;
            this.savedAttackRange = this.attackRange;
            setWeapon((byte) 9);
            this.game.upgradeRequested = true;
            break;
        default:
            this.game.focusActive = true;
            invincible = true;
            break;
        }
    }

    private void fire() {
        // Weapon 22 uses row 10, since the tables have rows 0..10 only.
        int row = weaponType == 22 ? 10 : weaponType;
        int count = counts[row];
        int[] xs = new int[count];
        int[] ys = new int[count];
        byte[] dirs = new byte[count];
        for (int i = 0; i < count; i++) {
            // spread runs -(count-1), ..., count-1 in steps of 2, so the shots sit symmetrically.
            int spread = i * 2 - (count - 1);
            xs[i] = this.posX;
            ys[i] = this.posY - this.height / 2;
            dirs[i] = this.frame2;
            switch (patterns[row]) {
            case 0:
                // Facing left or right (frame2 0 or 4), parallel shots stack vertically 8 px apart
                // for spread steps of 2; otherwise they spread horizontally.
                if (this.frame2 == 0 || this.frame2 == 4) {
                    ys[i] += spread * 4;
                } else {
                    xs[i] += spread * 4;
                }
                break;
            case 1:
                // With count 3, spread/2 is -1, 0 and 1, giving the facing and its two neighbours
                // 45 degrees off. Adding 8 keeps the result non-negative before % 8.
                dirs[i] = (byte) ((this.frame2 + spread / 2 + 8) % 8);
                break;
            default:
                // A ring gives shot i direction i, so weapon 9's eight shots cover all eight
                // directions.
                dirs[i] = (byte) i;
                break;
            }
        }
        this.game.spawnBullets(true, Projectile.bulletKind, xs, ys, dirs, count);
        this.cooldown = cooldowns[row];
    }

    /** Weapons 0..8 are lane*3 + tier; 9 and 22 are the specials and keep the tier. */
    public void setWeapon(byte w) {
        weaponType = w;
        int row = w == 22 ? 10 : w;
        // Only lane weapons change the tier: weapon 5 is lane 1, tier 2. upgraded, once set, is
        // not cleared here.
        if (w < 9) {
            weaponLevel = w % 3;
            if (weaponLevel > 0) {
                this.upgraded = true;
            }
        }
        Projectile.bulletKind = kinds[row];
        this.attackPower = powers[row];
        this.attackRange = ranges[row];
    }

    public void draw(Graphics g) {
        // Adds the facing in frame2 to frame to pick the frame id of group 0.
        drawFrame(g, this.frame2 + this.frame, this.posX, this.posY, 0);
    }
}
