/*
 * A vehicle the hero can board. spawn leaves it WAITING, Hero.update boards a WAITING vehicle the
 * hero touches and marks it RIDDEN, and Hero.dismount leaves it PARKED, so a vehicle is boarded at
 * most once.
 */
package newfire;

import javax.microedition.lcdui.Graphics;

// 载具：第 4、12 关，玩家碰到后可以驾驶
public class Gate extends AnimatedSprite {
    public static final byte WAITING = 1;
    public static final byte RIDDEN = 2;
    public static final byte PARKED = 3;
    private static final int VEHICLE_SPEED = 1;

    public Gate(FireGameCanvas g) {
        this.game = g;
        this.data = FireGameCanvas.resources;
        this.animId = -1;
        // Row 1 of resources.speeds, 5 px a tick, is the pace handleMountedKey moves the ridden
        // vehicle at.
        this.spriteId = VEHICLE_SPEED;
    }

    public void spawn(byte kind, int x, int y) {
        this.index = kind;
        this.posX = x;
        this.posY = y;
        this.alive = WAITING;
        sizeFrom(7, kind);
    }

    public boolean isIdle() {
        return this.alive == 0;
    }

    /** A vehicle nobody rides is gone once the view has left it well behind. */
    public void update() {
        // A ridden vehicle is never dropped; any other one goes once its top edge lies more than
        // 120 px below the view's bottom.
        if (this.alive != RIDDEN && this.posY - this.height > FireGameCanvas.cameraY + FireGameCanvas.SCREEN_HEIGHT + 120) {
            this.alive = 0;
        }
    }

    public void draw(Graphics g) {
        drawFrame(g, this.index, this.posX, this.posY, 7);
    }
}
