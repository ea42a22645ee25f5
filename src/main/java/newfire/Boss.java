/*
 * Runs a stage object whose behaviour is chosen by index. Type 0 steps through frames and then
 * moves down, type 1 slides left, and types 2 and 3 loop frames while resizing their hit width.
 * Types 4 and 5 ride a waypoint path that carries the player and the camera. init must run first
 * to set type, position, path and the size from the per-type tables; update is then called each
 * tick, and renderSprite draws the frame id found through the lookup tables. The static saved
 * frames are shared by all instances, so a recreated type 0 can resume its animation.
 */
package newfire;

import javax.microedition.lcdui.Graphics;

// Boss类，继承自Sprite
public class Boss extends Sprite {
    private static final byte TYPE_A = 1;
    private static final byte TYPE_B = 0;
    private static final byte TYPE_C = 2;
    // 每种类型的 {动画组选择, 序列选择, 标志}
    private static final byte[][] typeParams = {
        {0, 0, 0},
        {0, 1, 0},
        {0, 2, 0},
        {0, 3, 0},
        {0, 4, 2}
    };
    // 使用哪个动画组
    private static final byte[] spriteGroups = {9};
    /**
     * A type's frame ids are read as animations[spriteGroups[typeParams col
     * 0]][sequenceFrames[typeParams col 1]][frame]; this mapping is the identity for 0 to 4.
     */
    private static final byte[] sequenceFrames = {0, 1, 2, 3, 4};

    private final byte kind;

    /**
     * Signed amount returned by getDamage for each type; type 4 yields 0.
     */
    private static final byte[] damageTable = {-35, -50, -35, -35, 0};
    // 碰撞宽度
    private static final byte[] hitWidths = {10, 20, 10, 10, 64};
    // 碰撞高度
    private static final byte[] hitHeights = {70, 70, 20, 20, 50};
    // 传给 spawnEffect 的类型，-1 表示不生成
    private static final byte[] fireTypes = {-1, -1, -1, -1, -1};

    private static byte savedFrameA; // 类型 0 在关卡 0 中保存的帧
    private static byte savedFrameB; // 类型 0 在关卡 1 中保存的帧
    public boolean triggered;             // 被激活后沿路径移动
    /**
     * Reset to 3 at every moveCamera tick before it is negated for up or left moves, so the sign
     * never accumulates across ticks.
     */
    public int speed = 3;
    /**
     * Direction code of the current waypoint, copied from paths each tick.
     */
    public int moveType;
    /**
     * Row of paths followed by moveCamera; set by init.
     */
    public int pathIndex;
    // 当前路径点索引
    public byte waypoint = 0;
    // 每三个一组 [type,x,y]：1=上, 2=右, 3=下, 4=左
    public static final int paths[][] = {
        {2, 1746, 190},
        {1, 96, 366},
        {1, 224, 586, 4, 160, 586, 1, 160, 447, 2, 224, 447, 1, 224, 366, 4, 192, 366, 1, 192, 231, 2, 224, 231, 1, 224, 193},
        {1, 32, 586, 2, 96, 586, 1, 96, 447, 4, 32, 447, 1, 32, 366, 2, 64, 366, 1, 64, 231, 4, 32, 231, 1, 32, 193},
        {1, 32, 488, 2, 96, 488, 1, 96, 289, 4, 32, 289, 1, 32, 229},
        {1, 224, 642, 4, 160, 642, 1, 160, 450, 2, 224, 450, 1, 224, 229},
        {4, 42, 356},
        {2, 214, 194},
        {1, 128, 838},
        {1, 96, 573},
        {1, 192, 573}
    };

    /**
     * Takes the shared resources from the canvas static field, so that field must be set before
     * any boss is built.
     */
    public Boss(FireGameCanvas g) {
        this.kind = 5;
        this.game = g;
        this.data = FireGameCanvas.resources;
    }

    // 根据[type]在屏幕上激活Boss的方法
    public void init(byte type, int x, int y, int pathIdx) {
        // index doubles as the type and selects the row in every per-type table, where only 0 to 4
        // have rows.
        this.index = type;
        this.posX = x;
        this.posY = y;
        this.pathIndex = pathIdx;
        this.alive = 1; // alive
        if (this.index == 0) { // 类型 0 按关卡恢复保存的帧
            // Phases 0 and 1 each restore their own saved frame; any other phase restarts at frame
            // 0. Other types keep whatever frame the object already had.
            if (FireGameCanvas.bossPhase == 0) {
                this.frame = savedFrameA;
            } else if (FireGameCanvas.bossPhase == 1) {
                this.frame = savedFrameB;
            } else {
                this.frame = 0;
            }
        }
        // Size comes from the per-type tables; types 2 and 3 later change width frame by frame in
        // updateHitbox.
        this.width = getHitWidth();
        this.height = getHitHeight();
    }

    public byte getDamage() {
        return damageTable[this.index];
    }

    public void fireBullet() {
        // Column 2 of typeParams is 0 or 2 in the rows shown, so this case does not fire for them;
        // only the value 1 removes the boss here.
        switch (typeParams[this.index][2]) {
            case 1:
                this.alive = 0;
                break;
        }
        // Every entry of fireTypes is -1 as shown, so no effect is spawned unless that table
        // changes.
        if (fireTypes[this.index] != -1) {
            this.game.spawnEffect(fireTypes[this.index], this.posX, this.posY, 0, (byte)-1);
        }
    }

    public int getHitWidth() {
        return hitWidths[this.index];
    }

    public int getHitHeight() {
        return hitHeights[this.index];
    }

    // 检查是否应销毁
    public void checkExit() {
        // With vertical scrolling (0), any type is removed once its anchor is more than 320 px
        // below the camera top. Otherwise type 0 gets a bottom test that includes its height: with
        // height 70 and cameraY 100, it is removed once posY passes 474. Other types are removed
        // once they are left of the camera.
        if (resources.scrollDirection == 0) { // 检查底部边缘
            if (this.posY > FireGameCanvas.cameraY + 320) {
                this.alive = 0;
            }
        } else if (this.index == 0) { // 检查底部边缘
            if (this.posY > FireGameCanvas.cameraY + 304 + this.height) {
                this.alive = 0;
            }
        } else { // 检查左边缘
            if (this.posX < FireGameCanvas.cameraX) {
                this.alive = 0;
            }
        }
    }

    public boolean isAlive() {
        return this.alive != 0;
    }

    // 根据当前帧调整碰撞宽度
    public void updateHitbox() {
        // Looks up the frame id currently shown and maps it to a width; ids not listed keep the
        // previous width.
        switch (this.index) {
            // For type 2, ids 15 to 17 and 18 to 20 widen from 0 to 34 to 64; type 3 runs the
            // other way, with 9 to 11 and 12 to 14 shrinking from 64 to 0.
            case 2:
                switch (this.data.animations[spriteGroups[typeParams[this.index][0]]]
                        [sequenceFrames[typeParams[this.index][1]]][this.frame]) {
                    case 15:
                    case 18:
                        this.width = 0;
                        break;
                    case 16:
                    case 19:
                        this.width = 34;
                        break;
                    case 17:
                    case 20:
                        this.width = 64;
                        break;
                }
                break;
            case 3:
                switch (this.data.animations[spriteGroups[typeParams[this.index][0]]]
                        [sequenceFrames[typeParams[this.index][1]]][this.frame]) {
                    case 9:
                    case 12:
                        this.width = 64;
                        break;
                    case 10:
                    case 13:
                        this.width = 34;
                        break;
                    case 11:
                    case 14:
                        this.width = 0;
                        break;
                }
                break;
        }
    }

    // 类型 0 的更新：保存当前帧，帧值为 2 时下移，否则推进帧
    private void updateHome() {
        // Stage 1 saves only after frameDelay exceeds 15. Other stages save nothing.
        switch (FireGameCanvas.bossPhase) {
            case 0:
                // Saved on every tick in phase 0, so init restores the last frame reached.
                savedFrameA = this.frame;
                break;
            case 1:
                if (FireGameCanvas.frameDelay > 15) {
                    savedFrameB = this.frame;
                }
                break;
        }
        // The frame index is not wrapped here. Once the looked-up id is 2, the frame stops
        // advancing and the boss moves down 10 px per call until checkExit removes it.
        if (this.data.animations[spriteGroups[typeParams[this.index][0]]]
                [sequenceFrames[typeParams[this.index][1]]][this.frame] == 2) {
            this.posY += 10;
        } else {
            this.frame++;
        }
    }

    private void moveLeft() {
        // Five pixels per call, with the frame sequence looping through nextFrame.
        this.posX -= 5;
        nextFrame(this.data.animations[spriteGroups[typeParams[this.index][0]]]
                  [sequenceFrames[typeParams[this.index][1]]].length);
    }

    public void activate() {
        this.triggered = true;
    }

    public boolean containsPoint(int touchX, int touchY) {
        // The box is centred on posX and spans from height plus 5 above posY to 5 below it, with
        // all bounds exclusive. With width 20 and posX 100, only x from 91 to 109 hit, and a width
        // of 0 makes the box empty.
        return touchX > this.posX - (this.width >> 1) && touchX < this.posX + (this.width >> 1) && touchY > (this.posY - this.height) - 5 && touchY < this.posY + 5;
    }

    // 沿路径移动，带动玩家与镜头
    private void moveCamera() {
        // Does nothing until activate sets triggered. Each path row is read as triples of
        // direction, x and y: up and down moves compare posY with the y, and left and right moves
        // compare posX with the x. Path row 2 holds 27 numbers, so 9 waypoints.
        if (this.triggered) {
            // waypoint is not reset when the path ends, so a later activate clears triggered again
            // on the next tick.
            if (this.waypoint < paths[this.pathIndex].length / 3) {
                this.speed = 3;
                this.moveType = paths[this.pathIndex][this.waypoint * 3];
                // Set while the boss is moving and cleared on the tick a waypoint is reached, so
                // it is false for that one tick.
                Hero.onPlatform = true;
                switch (moveType) {
                    case 1:
                        // Up uses speed -3: the boss rises 3 px per tick until posY is at or above
                        // the target y. The camera scrolls with it while the boss is less than 160
                        // px below the camera top.
                        this.speed = -this.speed;
                        if (this.posY > paths[this.pathIndex][this.waypoint * 3 + 2]) {
                            this.posY += this.speed;
                        } else {
                            this.waypoint++;
                            // lastKey is cleared at each waypoint arrival, in all four directions.
                            FireGameCanvas.lastKey = 0;
                            Hero.onPlatform = false;
                        }
                        if (this.posY - FireGameCanvas.cameraY < 160) {
                            FireGameCanvas.cameraY += this.speed;
                        }
                        break;
                    case 2:
                        if (this.posX < paths[this.pathIndex][this.waypoint * 3 + 1]) {
                            this.posX += this.speed;
                        } else {
                            FireGameCanvas.lastKey = 0;
                            this.waypoint++;
                            Hero.onPlatform = false;
                        }
                        // Right moves scroll the camera once the boss is within 100 px of the
                        // right edge of the 240 px view.
                        if ((FireGameCanvas.cameraX + 240) - this.posX < 100) {
                            FireGameCanvas.cameraX += this.speed;
                        }
                        break;
                    case 3:
                        if (this.posY < paths[this.pathIndex][this.waypoint * 3 + 2]) {
                            this.posY += this.speed;
                        } else {
                            FireGameCanvas.lastKey = 0;
                            this.waypoint++;
                            Hero.onPlatform = false;
                        }
                        // Down moves scroll once the boss is within 120 px of the bottom of the
                        // 304 px view.
                        if ((FireGameCanvas.cameraY + 304) - this.posY < 120) {
                            FireGameCanvas.cameraY += this.speed;
                        }
                        break;
                    case 4:
                        // Left, like up, negates speed, so the x position and the camera both
                        // decrease.
                        this.speed = -this.speed;
                        if (this.posX > paths[this.pathIndex][this.waypoint * 3 + 1]) {
                            this.posX += this.speed;
                        } else {
                            FireGameCanvas.lastKey = 0;
                            this.waypoint++;
                            Hero.onPlatform = false;
                        }
                        if (this.posX - FireGameCanvas.cameraX < 100) {
                            FireGameCanvas.cameraX += this.speed;
                        }
                        break;
                    default:
                        break;
                }
                // The player is given the signed speed on both axes, whichever axis this waypoint
                // moves on.
                FireGameCanvas.player.platformSpeedX = this.speed;
                FireGameCanvas.player.platformSpeedY = this.speed;
                // Each check pins the player's posX+deltaX or posY+deltaY to a boss edge,
                // shifted by this tick's speed.
                if (FireGameCanvas.player.posY + FireGameCanvas.player.deltaY - this.speed >= this.posY) {
                    // With speed 3, boss posY 500 and player deltaY 0, a player posY of 503 or
                    // more is set to 503.
                    FireGameCanvas.player.posY = (this.posY - FireGameCanvas.player.deltaY) + this.speed;
                }
                if (FireGameCanvas.player.posX + FireGameCanvas.player.deltaX - this.speed <= this.posX - this.width / 2) {
                    FireGameCanvas.player.posX = ((this.posX - this.width / 2) - FireGameCanvas.player.deltaX) + this.speed;
                }
                if (FireGameCanvas.player.posY + FireGameCanvas.player.deltaY - this.speed <= this.posY - this.height) {
                    FireGameCanvas.player.posY = ((this.posY - this.height) - FireGameCanvas.player.deltaY) + this.speed;
                }
                if (FireGameCanvas.player.posX + FireGameCanvas.player.deltaX - this.speed >= this.posX + this.width / 2) {
                    FireGameCanvas.player.posX = ((this.posX + this.width / 2) - FireGameCanvas.player.deltaX) + this.speed;
                }
                // The camera is clamped to the map: with mapWidth 800, cameraX stays within 0 to
                // 560.
                if (FireGameCanvas.cameraX <= 0) {
                    FireGameCanvas.cameraX = 0;
                } else if (FireGameCanvas.cameraX + 240 >= this.data.mapWidth) {
                    FireGameCanvas.cameraX = this.data.mapWidth - 240;
                }
                if (FireGameCanvas.cameraY <= 0) {
                    FireGameCanvas.cameraY = 0;
                } else if (FireGameCanvas.cameraY + 304 >= this.data.mapHeight) {
                    FireGameCanvas.cameraY = this.data.mapHeight - 304;
                }
            } else {
                // Path finished: the boss stops moving and releases the player.
                this.triggered = false;
                Hero.onPlatform = false;
            }
        }
    }

    public void update() {
        // Runs before the type update, so a boss marked dead still moves this tick.
        checkExit();
        switch (this.index) {
            case 0:
                updateHome();
                break;
            case 1:
                moveLeft();
                break;
            case 2:
            case 3:
                updateHitbox();
                nextFrame(this.data.animations[spriteGroups[typeParams[this.index][0]]]
                          [sequenceFrames[typeParams[this.index][1]]].length);
                break;
            case 4:
            case 5:
                // These types always show frame 0 of their sequence.
                this.frame = 0;
                moveCamera();
                break;
            default:
                nextFrame(this.data.animations[spriteGroups[typeParams[this.index][0]]]
                          [sequenceFrames[typeParams[this.index][1]]].length);
                break;
        }
    }

    public void renderSprite(Graphics g) {
        // With spriteGroups holding only 9 and column 0 of typeParams 0 in every row shown, every
        // type draws from group 9.
        drawFrame(g, this.data.animations[spriteGroups[typeParams[this.index][0]]]
                  [sequenceFrames[typeParams[this.index][1]]][this.frame],
                  this.posX, this.posY, spriteGroups[typeParams[this.index][0]]);
    }
}
