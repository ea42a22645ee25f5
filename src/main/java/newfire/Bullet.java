/*
 * Manages a short-lived effect or projectile. spawn sets type, position and the type's size,
 * updateAnim runs once per tick, and render draws the current frame. The frame id is read from the
 * resources animation table through frameSelectors, frameGroups and frameSubSelectors. Type 0
 * plays its sequence once and then dies, while other types loop until they leave the camera area.
 */
package newfire;

import javax.microedition.lcdui.Graphics;

// 子弹/投射物精灵类
public class Bullet extends Sprite {
    public static final byte[][] frameSelectors = {
        { 0, 0 }, { 1, 1 }, { 2, 2 }, { 3, 3 }, { 4, 4 }
    };

    public int timeLeft = 1000;
    public byte subType;

    public static final byte[] frameSubSelectors = { 0, 0, 0, 0, 0 };
    public static final byte[] frameGroups = { 11, 22, 21, 23, 24 };
    public static final byte[] spriteWidths = { 64, 127, 64, 64, 64 };
    public static final byte[] spriteHeights = { 48, 86, 64, 64, 64 };
    public static final byte[] spawnTypes = { 0, 0, 0, 0, 0 };

    public Bullet(FireGameCanvas g) {
        this.game = g;
        this.data = FireGameCanvas.resources;
    }

    public byte getSpriteWidth() {
        return spriteWidths[index];
    }

    public byte getSpriteHeight() {
        return spriteHeights[index];
    }

    public void spawn(int x, int y, byte type) {
        this.index = type;
        this.posX = x;
        this.posY = y;
        this.frame = 0;
        this.alive = 1;
        this.width = getSpriteWidth();
        this.height = getSpriteHeight();
        this.timeLeft = 1000;
    }

    public void spawnChild() {
        // Type 0 is left alone. Any other type dies and spawns effect type spawnTypes[index],
        // which is 0 in every row shown.
        if (this.index != 0) {
            this.alive = 0;
            this.game.spawnEffect(spawnTypes[this.index], this.posX, this.posY, 0, (byte)-1);
        }
    }

    public void checkBounds() {
        // Horizontal scrolling (1) kills it past the camera's left edge; otherwise it dies once
        // its top is more than 320 px below the camera top.
        if (resources.scrollDirection == 1) {
            if (this.posX < FireGameCanvas.cameraX) {
                this.alive = 0;
            }
        } else if (this.posY - this.height > FireGameCanvas.cameraY + 320) {
            this.alive = 0;
        }
    }

    public boolean isAlive() {
        return this.alive != 0;
    }

    /**
     * Unlike the base check, the vertical test uses y itself for the top limit and y minus height
     * for the bottom limit.
     */
    public boolean isVisible(int x, int y) {
        return x - this.width / 2 >= -30 &&
               x + this.width / 2 <= 270 &&
               y >=  -30 &&
               y - this.height <= 350;
    }

    public void updateAnim() {
        // Type 0 stops on its last frame: with a sequence of 4 frames it shows 0 to 3 and is
        // killed on the call after reaching 3.
        if (this.index == 0) {
            if (this.frame < this.data.animations[frameGroups[frameSelectors[this.index][0]]]
                    [frameSubSelectors[frameSelectors[this.index][1]]].length - 1) {
                this.frame++;
            } else {
                this.alive = 0;
            }
        } else {
            checkBounds();
            nextFrame(this.data.animations[frameGroups[frameSelectors[this.index][0]]]
                                       [frameSubSelectors[frameSelectors[this.index][1]]].length);
        }
    }

    public void render(Graphics g) {
        drawFrame(g, this.data.animations[frameGroups[frameSelectors[this.index][0]]]
                                 [frameSubSelectors[frameSelectors[this.index][1]]][this.frame],
                  this.posX, this.posY,
                  frameGroups[frameSelectors[this.index][0]]);
    }
}
