package newfire;

import javax.microedition.lcdui.Graphics;

// 敌人与首领
public class Tower extends Fighter {
    // By type: 0 turret, 1 bunker, 2 soldier, 3 rifleman, 4 tank, 5 jeep, 6 plane, 7 helicopter,
    // 8 gunboat, 9 bomber, 10..13 bosses, 14 gun tower, 15 last boss. 0, 1 and 14 stand still.
    private static final byte[] groups = { 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 4, 6 };
    private static final byte[] frames = { 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 0, 1, 2, 3, 6, 4 };
    private static final byte[] healthLevels = { 2, 3, 1, 1, 3, 2, 1, 2, 3, 3, 5, 6, 6, 6, 4, 7 };
    /** resources.speeds rows: 7 is 1 px a tick, 8 is 2, 9 is 3, 10 is 4, 11 stands still. */
    private static final byte[] speeds = { 11, 11, 7, 8, 7, 9, 10, 8, 7, 8, 7, 7, 8, 7, 11, 7 };
    /** Ticks between shots. */
    private static final byte[] fireRates = { 40, 30, 50, 45, 35, 40, 30, 35, 30, 25, 20, 18, 18, 16, 25, 14 };
    private static final short[] scores = { 30, 50, 10, 15, 40, 25, 20, 30, 40, 50, 300, 400, 400, 500, 80, 800 };
    private static final int CONTACT_DAMAGE = 40;
    private static final byte SHOT = 5;
    private static final byte SHELL = 6;
    /**
     * How far above and right of the view a tower may go before it has left: towers come in from
     * there (level 3 spawns 100 px out). Left and below, the view never comes back.
     */
    private static final int MARGIN_ABOVE = 40;
    private static final int MARGIN_RIGHT = 120;

    /** 0..5 marks a boss, whose health bar the canvas draws. */
    public byte rank;
    private int fireTimer;

    public Tower(FireGameCanvas g) {
        this.game = g;
        this.data = FireGameCanvas.resources;
    }

    public void spawn(byte type, int x, int y, byte rank, byte side, byte tag) {
        this.index = type;
        this.posX = x;
        this.posY = y;
        this.rank = rank;
        this.alive = 1;
        this.healthLevel = healthLevels[type];
        this.health = maxHealth[this.healthLevel];
        this.spriteId = speeds[type];
        sizeFrom(groups[type], frames[type]);
        setDeltas(side * 5);
        setFrame(side);
        this.animId = tag;
        this.frameIndex = 0;
        this.frameTimer = 1;
        this.finished = false;
        this.fireTimer = fireRates[type];
    }

    /** Regular enemies aim here; bosses attack from update, as the canvas skips this on boss levels. */
    public void think() {
        if (isAlive() && this.rank > 5) {
            attack();
        }
    }

    private void attack() {
        Hero hero = FireGameCanvas.player;
        if (--this.fireTimer > 0 || !hero.isAlive() || invisible || !onScreen()) {
            return;
        }
        this.fireTimer = fireRates[this.index];
        int dir = aim(hero.posX - this.posX, (hero.posY - hero.height / 2) - (this.posY - this.height / 2));
        int y = this.posY - this.height / 2;
        if (this.rank <= 5) {
            this.game.spawnEnemyShots(false, SHELL, new int[] { this.posX, this.posX, this.posX }, new int[] { y, y, y },
                    new byte[] { (byte) ((dir + 7) % 8), (byte) dir, (byte) ((dir + 1) % 8) }, 3);
        } else {
            this.game.spawnEnemyShots(false, SHOT, new int[] { this.posX }, new int[] { y }, new byte[] { (byte) dir }, 1);
        }
    }

    /** The direction code (0 left, 2 up, 4 right, 6 down, odd diagonals) nearest to (dx, dy). */
    private static int aim(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax > 2 * ay) {
            return dx < 0 ? 0 : 4;
        }
        if (ay > 2 * ax) {
            return dy < 0 ? 2 : 6;
        }
        if (dy < 0) {
            return dx < 0 ? 1 : 3;
        }
        return dx < 0 ? 7 : 5;
    }

    public void update() {
        advance();
        if (this.health <= 0) {
            die();
            return;
        }
        if (this.rank <= 5) {
            attack();
        }
        if (FireGameCanvas.findPlayerAt(bounds()) != null) {
            FireGameCanvas.player.hurt(CONTACT_DAMAGE, this);
        }
        // A boss stays until it is beaten.
        int x = this.posX - FireGameCanvas.cameraX;
        int y = this.posY - FireGameCanvas.cameraY;
        if (this.rank > 5 && (x + this.width / 2 < 0 || x - this.width / 2 > FireGameCanvas.SCREEN_WIDTH + MARGIN_RIGHT
                || y < -MARGIN_ABOVE || y - this.height > FireGameCanvas.SCREEN_HEIGHT)) {
            this.alive = 0;
        }
    }

    private boolean onScreen() {
        int x = this.posX - FireGameCanvas.cameraX;
        int y = this.posY - FireGameCanvas.cameraY;
        return x + this.width / 2 > 0 && x - this.width / 2 < FireGameCanvas.SCREEN_WIDTH && y > 0
                && y - this.height < FireGameCanvas.SCREEN_HEIGHT;
    }

    private void die() {
        int points = scores[this.index];
        this.alive = 0;
        this.game.spawnEffect((byte) (this.rank <= 5 ? 2 : 0), this.posX, this.posY, 0, (byte) -1);
        score += points;
        FireGameCanvas.waveProgress = Math.min(45, FireGameCanvas.waveProgress + 5);
        switch (this.game.upgradeLane) {
        case 0:
            FireGameCanvas.laneScoreA += points;
            break;
        case 1:
            FireGameCanvas.laneScoreB += points;
            break;
        default:
            FireGameCanvas.laneScoreC += points;
            break;
        }
        FireGameCanvas.player.killCount++;
        StatLabel.statIndex = 5;
        this.game.spawnEffect((byte) 1, this.posX, this.posY - this.height, points, (byte) 2);
    }

    /** A tower is built once it stands still. */
    public boolean isBuilt() {
        return this.deltaX == 0 && this.deltaY == 0;
    }

    public void draw(Graphics g) {
        drawFrame(g, frames[this.index], this.posX, this.posY, groups[this.index]);
    }
}
