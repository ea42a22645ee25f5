/*
 * A shot from either side, reused from a pool. fire sets it up, update moves it one tick and
 * checks range, view bounds and hits, and isActive reports whether its slot is still in use. A
 * shot ends by setting timer to 0.
 */
package newfire;

import javax.microedition.lcdui.Graphics;

// 子弹：玩家的在 bullets 池，敌人的在 particles 池
public class Projectile extends AnimatedSprite {
    /** The kind the hero's weapon fires. */
    public static byte bulletKind;
    // By kind: 0..4 the hero's (plain, fan, laser, burst, special), 5 and 6 the enemies' (shot, shell).
    private static final byte[] groups = { 1, 1, 1, 1, 1, 3, 3 };
    private static final byte[] frames = { 0, 1, 2, 3, 4, 0, 1 };
    /**
     * resources.speeds rows: kind 0 uses row 2, 10 px a tick.
     */
    private static final byte[] speeds = { 2, 4, 3, 4, 2, 5, 6 };
    /**
     * The hero's kinds read 0 because their damage comes from attackPower.
     */
    private static final byte[] damages = { 0, 0, 0, 0, 0, 30, 45 };
    private static final int ENEMY_RANGE = 60;
    private static final int MARGIN = 20;

    /** Ticks left to fly; the shot ends at 0. */
    public int timer;
    private boolean mine;
    private int power;

    public Projectile(FireGameCanvas g) {
        this.game = g;
        this.data = FireGameCanvas.resources;
    }

    public void fire(boolean mine, byte kind, int x, int y, byte dir) {
        this.mine = mine;
        this.index = kind;
        this.posX = x;
        this.posY = y;
        this.alive = 1;
        this.animId = -1;
        this.spriteId = speeds[kind];
        // The direction code times 5 is the step of resources.getDeltaX; direction 4 becomes step
        // 20, to the right.
        setDeltas(dir * 5);
        setFrame(dir);
        sizeFrom(groups[kind], frames[kind]);
        // The player's power and range are read when the shot is fired, so a later weapon change
        // leaves shots already flying unchanged.
        this.power = mine ? FireGameCanvas.player.attackPower : damages[kind];
        this.timer = mine ? FireGameCanvas.player.attackRange : ENEMY_RANGE;
    }

    public boolean isActive() {
        return this.alive != 0 && this.timer > 0;
    }

    public void update() {
        advance();
        int x = this.posX - FireGameCanvas.cameraX;
        int y = this.posY - FireGameCanvas.cameraY;
        // A shot also ends once it is more than 20 px outside the view on any side.
        if (--this.timer <= 0 || x < -MARGIN || x > FireGameCanvas.SCREEN_WIDTH + MARGIN || y < -MARGIN
                || y - this.height > FireGameCanvas.SCREEN_HEIGHT + MARGIN) {
            this.timer = 0;
            return;
        }
        int[] box = bounds();
        if (this.mine) {
            // A tower is checked before walls, so a shot that touches both damages only the tower.
            Tower target = this.game.findTowerAt(box);
            if (target != null) {
                target.health -= this.power;
                this.timer = 0;
                return;
            }
            Bullet wall = this.game.findWallAt(box);
            if (wall != null) {
                wall.spawnChild();
                this.timer = 0;
            }
        } else if (FireGameCanvas.findPlayerAt(box) != null) {
            // No source is passed, so the hit has no knockback. The shot ends even if hurt ignored
            // the hit.
            FireGameCanvas.player.hurt(this.power, null);
            this.timer = 0;
        }
    }

    public void draw(Graphics g) {
        drawFrame(g, frames[this.index], this.posX, this.posY, groups[this.index]);
    }
}
