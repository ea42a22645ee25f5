/*
 * Shows a short floating effect that removes itself. The first argument of init picks a type row.
 * Type 1 is a text label that blinks and rises 10 px per update; it is drawn as the stat name from
 * the shared static statIndex plus the value. The other types play one pass of an animation from
 * the resources table. update and render both branch on modes, so the type fixes both the motion
 * and the drawing.
 */
package newfire;

import javax.microedition.lcdui.Graphics;

// 显示特效动画或属性加成文字（如经验、生命等）的类
public class StatLabel extends Sprite {
    private final byte[] groupIds = {19, 25};
    private final byte[] sequenceIds = {0, 0, 0, 1, 3};
    /**
     * Column 0 picks from groupIds, so type 2 uses group 25 and the rest use group 19; column 1
     * picks from sequenceIds.
     */
    private final byte[][] selectors = { {0, 0}, {0, 0}, {1, 0}, {0, 0}, {0, 0}};
    private final byte modes[] = {0, 1, 0, 0, 0};

    // 颜色数组
    private final int colors[] = {
        255, 255,
        65280, 65280,
        16711680, 16711680, 16711680,
        16711680, 16711680, 16711680};

    private int deltaY;
    private int value;
    private byte blinkTimer;
    private byte blinkCount;
    private byte colorIndex;
    /**
     * Static, so one value sets the label text for every label instance.
     */
    public static int statIndex; // 表示属性类型索引
    public String label = "";

    public StatLabel(FireGameCanvas g) {
        this.game = g;
        this.data = FireGameCanvas.resources;
    }

    public void init(byte lifetime, int x, int y, int val, byte color) {
        // The lifetime argument is stored as index and selects the row in modes and selectors, so
        // only 0 to 4 are valid.
        this.index = lifetime;
        this.posX = x;
        this.posY = y;
        this.value = val;
        this.colorIndex = color;
        this.frame = 0;
        this.alive = 1; // alive
        this.blinkTimer = 0;
        this.blinkCount = 0;
        this.deltaY = -10;
    }

    public boolean isActive() {
        return this.alive != 0;
    }

    public void update() 		{
        switch (this.modes[this.index]) {
            case 0:
                frameLoop();
                break;
            case 1:
                blinkLoop();
                break;
        }
    }

    // 循环显示帧并在结束时停用
    private void frameLoop() {
        this.frame++;
        // frame runs one ahead of the drawn entry. For a sequence of 3 it goes 1, 2, 3, drawing
        // entries 0 to 2, and the fourth update clears it.
        if (this.frame > this.data.animations[this.groupIds[this.selectors[this.index][0]]][this.sequenceIds[this.selectors[this.index][1]]].length) {
            this.frame = 0;
            this.alive = 0;
        }
    }

    // 闪烁并向上移动一段距离后停止
    private void blinkLoop() {
        // blinkTimer cycles from 0 to 10 and back to 0; renderLabel picks the colour from its
        // parity.
        if (this.blinkTimer < 10) {
            this.blinkTimer++;
        } else {
            this.blinkTimer = 0;
        }
        // Post-increment gives 11 moves of 10 px, a rise of 110 px, before the twelfth call ends
        // the label.
        if (this.blinkCount++ <= 10) {
            this.posY += this.deltaY;
        } else {
            this.alive = 0;
        }
    }

    public void render(Graphics g) {
        switch (this.modes[this.index]) {
            case 0:
                renderFrame(g);
                break;
            case 1:
                renderLabel(g);
                break;
        }
    }

    // 绘制当前动画帧
    private void renderFrame(Graphics g) {
        if (this.frame != 0) {
            drawFrame(g, this.data.animations[this.groupIds[this.selectors[this.index][0]]][this.sequenceIds[this.selectors[this.index][1]]][this.frame - 1],
                      this.posX, this.posY, this.groupIds[this.selectors[this.index][0]]);
        }
    }

    // 根据闪烁状态绘制文字颜色
    private void renderLabel(Graphics g) {
        // Even ticks use the chosen entry of colors and odd ticks use white, which makes the text
        // flash.
        if (this.blinkTimer % 2 == 0) {
            g.setColor(this.colors[this.colorIndex]);
        } else {
            g.setColor(16777215);
        }
        // Values of statIndex outside 2 to 5 leave label as it was, which is empty for a fresh
        // label.
        switch (statIndex) {
            case 2:
                this.label = "Exp";
                break;
            case 3:
                this.label = "Power";
                break;
            case 4:
                this.label = "Life";
                break;
            case 5:
                this.label = "Score";
                break;
        }
        // Clipped to the 240 by 304 view. The text is placed at its world position minus the
        // camera and anchored by its top-left corner (TOP | LEFT is 20).
        g.setClip(0, 0, 240, 304);
        g.drawString(this.label + "+" + this.value,
                this.posX - FireGameCanvas.cameraX, this.posY - FireGameCanvas.cameraY, 20);
    }
}
