package newfire;

import javax.microedition.lcdui.Graphics;

// 所有游戏对象的基类，封装通用属性和方法
public class Sprite {
    public final byte activeFlag = 1;
    public final byte inactiveFlag = 0;
    public byte frame = 0;

    public int posX;
    public int posY;
    public int width;
    public int height;
    public resources data;
    public FireGameCanvas game;
    public byte index;
    // 非 0 表示存活
    public byte alive;

    public final byte defaultFlag = 0;

    public Sprite() {
    }

    /**
     * Treats tmpRect as {x, y, w, h}, and this sprite's box as centred on posX and ending at posY,
     * both shifted by the offset. The boxes overlap when the span from the leftmost start to the
     * other box's end is shorter than both sizes added together. Touching edges do not count.
     * Example: rect x 0, w 10 against a box from 5 to 15 gives a span of 15, which is less than
     * 20.
     */
    public boolean collidesWith(int[] tmpRect, int offX, int offY) {
        int boxLeft;
        int boxRight;
        int boxTop;
        int boxBottom;

        // X 方向
        if (tmpRect[0] < (this.posX - offX) - (this.width >> 1)) {
            boxLeft = tmpRect[0];
            boxRight = (this.posX - offX) - (this.width >> 1) + this.width;
        } else {
            boxLeft = (this.posX - offX) - (this.width >> 1);
            boxRight = tmpRect[0] + tmpRect[2];
        }

        // Y 方向
        if (tmpRect[1] < (this.posY - offY) - this.height) {
            boxTop = tmpRect[1];
            boxBottom = this.posY - offY;
        } else {
            boxTop = (this.posY - offY) - this.height;
            boxBottom = tmpRect[1] + tmpRect[3];
        }

        return (boxRight - boxLeft < tmpRect[2] + this.width) && (boxBottom - boxTop < tmpRect[3] + this.height);
    }

    // This sprite's box as {x, y, w, h}, centred on posX and ending at posY, as collidesWith reads it.
    public int[] bounds() {
        return new int[] { this.posX - this.width / 2, this.posY - this.height, this.width, this.height };
    }

    // Takes width and height from a frame's size in resources.frames.
    public void sizeFrom(int group, int frameId) {
        this.width = resources.frames[group][frameId * 2];
        this.height = resources.frames[group][frameId * 2 + 1];
    }

    // 判断精灵是否在画布范围内
    public boolean isNearScreen(int x, int y) {
        // Only when the last enemy spawned is of kind 14, 0 or 1 are there bounds. After any other
        // kind the sprite always counts as near.
        if ((this.game.lastEnemyType == 14) || (this.game.lastEnemyType == 0)) {
            if (x - this.width / 2 < -190 || x + this.width / 2 > 430 ||
                    y - this.height < -20 || y > 340) {
                return false;
            }
        } else if (this.game.lastEnemyType == 1) {
            if (x - this.width / 2 < -40 || x + this.width / 2 > 280 ||
                    y - this.height < -80 || y > 400) {
                return false;
            }
        }
        return true;
    }

    // 判断精灵是否可见
    public boolean isVisible(int x, int y) {
        // True while the sprite is within 30 px of the 240-wide view. x is the centre and y is the
        // bottom edge.
        return x - this.width / 2 >= -30 && x + this.width / 2 <= 270 &&
                y - this.height >= -30 && y <= 350;
    }

    public void drawFrame(Graphics g, int seqIdx, int x, int y, int actionIdx) {
        data.drawFrame(g, seqIdx, x, y, actionIdx);
    }

    /**
     * Wraps to 0 once frame reaches seqLen, so frame stays between 0 and seqLen-1.
     */
    public void nextFrame(int seqLen) {
        this.frame++;
        if (this.frame >= seqLen) {
            this.frame = 0;
        }
    }
}
