/*
 * Drives a sprite through timed direction sequences. advance is called once per tick and counts
 * ticks against frameDurations. On each step it reads the next entry of frameSequences for the
 * current animId, sets the movement deltas from resources for that entry and sets the facing frame
 * through setFrame. Every call then adds the deltas to the position, so movement continues between
 * steps. finished marks a completed pass, while the sequence itself keeps looping from index 0.
 */
package newfire;

// 可动画化的精灵基类，继承自Sprite
public class AnimatedSprite extends Sprite {
    public static final byte DIRECTION_4 = 4;
    public static final byte DIRECTION_3 = 3;
    public static final byte DIRECTION_2 = 2;
    public static final byte DIRECTION_1 = 1;
    public static final byte DIRECTION_0 = 0;
    public static final byte DIRECTION_7 = 7;
    public static final byte DIRECTION_6 = 6;
    public static final byte DIRECTION_5 = 5;

    public int spriteId;               // 传给 resources 计算位移的参数
    public byte frameParam;
    public byte frame2;
    /**
     * Starts at 1, the same value advance resets it to, so every frame lasts exactly its listed
     * duration.
     */
    public short frameTimer = 1;        // 动画帧计时器
    public byte animId;
    public byte frameIndex;
    public int deltaX;
    public int deltaY;
    public byte savedFrame;
    public byte flags;
    public boolean finished;           // 动画播放完成时为true
    public boolean ready;

    /**
     * Rows are chosen by animId and columns by frameIndex. Each entry is a direction step that
     * advance turns into both a delta lookup and the facing frame.
     */
    public static final byte[][] frameSequences = {
        { 4, 6 },
        { 4, 6 },
        { 4, 6 },
        { 0 },
        { 6 },
        { 6 },
        { 6 },
        { 0, 2, 4, 6, 0, 2, 4, 6, 0, 2, 4, 6, 0, 2, 4, 6, 0, 2, 4, 6 },
        { 4, 6, 0, 2, 4, 6, 0, 2, 4, 6, 0, 2, 4, 6, 0, 2, 4, 6, 0, 2 },
        { 6 },
        { 2 },
        { 0, 6 },
        { 2 },
        { 2 },
        { 2 },
        { 6 },
        { 6 },
        { 4 },
        { 4 },
        { 4 },
        { 4 },
        { 0 },
        { 0 },
        { 0 },
        { 6, 4, 2, 0, 6, 4, 2, 0, 6, 4, 2, 0 },
        { 6, 0, 2, 4, 6, 0, 2, 4, 6, 0, 2, 4 },
        { 6, 4, 2, 0, 6, 4, 2, 0, 6, 4, 2, 0 },
        { 6, 0, 2, 4, 6, 0, 2, 4, 6, 0, 2, 4 },
        { 2 },
        { 0, 6 },
        { 2, 4, 6, 0, 2, 4, 6, 0, 2, 4, 6, 0 },
        { 0, 2, 4, 6, 0, 2, 4, 6, 0, 2, 4, 6 },
        { 4, 6, 0, 2, 4, 6, 0, 2, 4, 6, 0, 2 },
        { 6, 0, 2, 4, 6, 0, 2, 4, 6, 0, 2, 4 },
        { 6, 4, 2 },
        { 6, 4, 2 },
        { 6, 0, 2 },
        { 6, 0, 2 },
        { 0, 6 },
        { 0, 6 },
        { 0, 6 },
        { 6, 0 },
        { 6 },
        { 6 },
        { 6 },
        { 0, 2 },
        { 0, 2 },
        { 4 },
        { 4, 6 },
        { 4, 6 },
        { 4, 6 },
        { 4 },
        { 6, 4 },
        { 2, 4, 6, 0, 2, 4, 6, 0, 2, 4, 6, 0 },
        { 0, 2, 4, 6, 0, 2, 4, 6, 0, 2, 4, 6 },
        { 4, 6, 0, 2, 4, 6, 0, 2, 4, 6, 0, 2 },
        { 6, 0, 2, 4, 6, 0, 2, 4, 6, 0, 2, 4 },
        { 0 },
        { 4 },
        { 0, 6 },
        { 4 },
        { 0, 6, 4, 2 },
        { 6, 0, 6, 2, 4, 6, 2, 0, 2 },
        { 6, 0, 6, 2, 4, 6, 2, 0 },
        { 2, 4, 2, 0, 6, 4 },
        { 6, 0, 4, 0, 2 }
    };

    /**
     * Tick counts per step, read at the same animId and frameIndex as frameSequences, so each row
     * here must be at least as long as its sequence row. For row 0 the first step holds 74 ticks
     * and the second 25.
     */
    public static final short[][] frameDurations = {
        { 74, 25 },
        { 62, 35 },
        { 52, 45 },
        { 12 },
        { 20 },
        { 39 },
        { 58 },
        { 6, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20 },
        { 28, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20 },
        { 16 },
        { 2 },
        { 12, 13 },
        { 5 },
        { 16 },
        { 28 },
        { 8 },
        { 35 },
        { 42 },
        { 56 },
        { 24 },
        { 8 },
        { 52 },
        { 36 },
        { 5 },
        { 30, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40 },
        { 30, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40 },
        { 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40 },
        { 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40 },
        { 66 },
        { 12, 20 },
        { 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40 },
        { 41, 39, 41, 39, 41, 39, 41, 39, 41, 39, 41, 39 },
        { 41, 39, 41, 39, 41, 39, 41, 39, 41, 39, 41, 39 },
        { 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40 },
        { 18, 15, 49 },
        { 30, 15, 61 },
        { 18, 15, 49 },
        { 30, 15, 61 },
        { 15, 13 },
        { 15, 26 },
        { 15, 40 },
        { 8, 6 },
        { 28 },
        { 38 },
        { 50 },
        { 22, 12 },
        { 22, 25 },
        { 33 },
        { 18, 45 },
        { 10, 15 },
        { 10, 32 },
        { 55 },
        { 8, 6 },
        { 21, 32, 21, 32, 21, 32, 21, 32, 21, 32, 21, 32 },
        { 32, 20, 32, 20, 32, 20, 32, 20, 32, 20, 32, 20 },
        { 32, 20, 32, 20, 32, 20, 32, 20, 32, 20, 32, 20 },
        { 21, 32, 21, 32, 21, 32, 21, 32, 21, 32, 21, 32 },
        { 20 },
        { 20 },
        { 10, 15 },
        { 5 },
        { 145, 75, 145, 75 },
        { 40, 16, 15, 15, 32, 15, 15, 16, 40 },
        { 13, 31, 15, 15, 62, 15, 28, 31 },
        { 28, 18, 13, 36, 41, 18 },
        { 22, 17, 34, 17, 22 }
    };

    public AnimatedSprite() {
    }

    // 应用x, y偏移到当前坐标
    public void applyOffset() {
        this.posX += this.deltaX;
        this.posY += this.deltaY;
    }

    // 推进动画一帧；检查是否完成并重置动画
    public void advance() {
        // animId -1 means no animation: no step is taken, but the stored deltas are still applied
        // below. The timer is post-incremented, so with duration 74 the comparisons run 1 through
        // 74 and the step fires on the 74th call.
        if (this.animId != -1 &&
            this.frameTimer++ >= frameDurations[this.animId][this.frameIndex]) {
            this.frameIndex++;
            // Wrapping sets finished but keeps animId, so the same sequence plays again unless a
            // caller changes it.
            if (this.frameIndex >= frameSequences[this.animId].length) {
                this.frameIndex = 0;
                this.finished = true;
            }
            // Reset before the next frame so its count starts from the same base as the first
            // frame did.
            this.frameTimer = 1;
            // Deltas use the entry times 5, so entry 6 asks resources for step 30. setFrame must run
            // before frameParam is derived from frame2.
            setDeltas(frameSequences[this.animId][this.frameIndex] * 5);
            setFrame(frameSequences[this.animId][this.frameIndex]);
            this.frameParam = (byte) (this.frame2 * 5);
        }
        // Runs on every call, stepped or not, so the sprite keeps moving by the last deltas
        // between steps.
        applyOffset();
    }

    public void setDeltas(int step) {
        // Per-tick position deltas toward the direction step, at this sprite's speed.
        this.deltaX = this.data.getDeltaX(this.spriteId, step);
        this.deltaY = this.data.getDeltaY(this.spriteId, step);
    }

    // 设置当前朝向帧，ready 时同时保存
    public void setFrame(byte idx) {
        this.frame2 = idx;
        // savedFrame only follows frame2 while ready is set; otherwise it keeps the last value
        // stored.
        if (this.ready) {
            this.savedFrame = this.frame2;
        }
    }

    // 判断动画是否有剩余帧
    public boolean hasMoreFrames() {
        // advance wraps frameIndex to 0 before it can reach the length, so for sequences driven
        // only by advance this is false only when animId is -1.
        return this.animId != -1 && this.frameIndex < frameSequences[this.animId].length;
    }
}
