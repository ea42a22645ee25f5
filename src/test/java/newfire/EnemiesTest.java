/*
 * Drives the game frame by frame through the Play helpers to check enemy behaviour: how queue
 * entries fill tower slots as the camera moves, enemy and hero shots and their damage, kills and
 * their rewards, bosses, trap waves and the six queue slots. Most tests start from onLevel, which
 * removes every enemy and spends the queue, then place a soldier by hand with soldierAt or
 * soldierAhead so that nothing else interferes. The helpers read and change the canvas's static
 * pools directly, so each test sets up the state it asserts on instead of relying on an earlier
 * test.
 */
package newfire;

import org.junit.Test;

import static org.junit.Assert.*;
import static newfire.Play.*;

public class EnemiesTest {
    /**
     * The shared resources object, whose per-level tables (enemyX, enemyY, enemyTypes and the
     * rest) are refilled by each startLevel, so reads through it reflect whichever level was
     * loaded last.
     */
    static final resources R = FireGameCanvas.resources;

    static Hero hero() {
        return FireGameCanvas.player;
    }

    /** Level 0 with one soldier (type 2, 20 health) standing dx to the hero's right. */
    static Tower soldierAt(int dx) {
        onLevel(0);
        return soldierAhead(dx);
    }

    /** One soldier (type 2, 20 health) standing dx to the hero's right on the current level. */
    static Tower soldierAhead(int dx) {
        // Reuses tower slot 0, which quiet has emptied; spawning there replaces whatever that slot
        // held.
        Tower t = FireGameCanvas.towers[0];
        t.spawn((byte) 2, hero().posX + dx, hero().posY, (byte) 9, (byte) 0, (byte) -1);
        // Clears the horizontal step that spawn may have set, so the soldier stays dx from the
        // hero while the tests measure from there.
        t.deltaX = 0;
        return t;
    }

    @Test
    public void enemiesComeFromTheQueueMoveAndLeaveOffScreen() {
        toMenu();
        startLevel(0);
        // A camera at 200 brings the first queue entry into range on the next frame; the soldier
        // then drifts one pixel left per frame, from enemyX[0] to enemyX[0] - 10 over the 10
        // frames below.
        FireGameCanvas.cameraX = 200;
        step(1);
        Tower soldier = FireGameCanvas.towers[0];
        assertEquals(R.enemyX[0], soldier.posX);
        step(10);
        assertEquals(R.enemyX[0] - 10, soldier.posX);
        FireGameCanvas.enemyCount = 6;   // the last entry comes in at the right edge
        FireGameCanvas.cameraX = 1000;
        hero().posX = 1050;
        step(1);
        // the soldier has left, and its slot holds the new one
        assertEquals(1, count(FireGameCanvas.towers));
        assertEquals(R.enemyY[6], soldier.posY);
        // 1000 + 176 is the camera's left edge plus the 176-pixel width of the view.
        assertEquals(1000 + 176, soldier.posX);
    }

    @Test
    public void enemiesAimAtTheHeroAndTheirShotsHurtUnlessShielded() {
        Tower soldier = soldierAt(100);
        stepUntil("a shot", 60, () -> count(FireGameCanvas.particles) > 0);
        Projectile shot = FireGameCanvas.particles[0];
        // The hero-to-shot distance when the shot appears; five frames later it must have shrunk
        // by more than 10, showing that the shot heads for the hero.
        int gap = hero().posX - shot.posX;
        step(5);
        assertTrue(Math.abs(hero().posX - shot.posX) < Math.abs(gap) - 10);
        // Killing the soldier and clearing the pools leaves the hand-fired shots below as the only
        // source of damage.
        soldier.alive = 0;
        quiet();
        FireGameCanvas.particles[0].fire(false, (byte) 5, hero().posX, hero().posY - 10, (byte) 0);
        step(1);
        assertEquals(570, hero().health);
        step(25);
        canvas.focusActive = true;
        FireGameCanvas.particles[0].fire(false, (byte) 5, hero().posX, hero().posY - 10, (byte) 0);
        step(1);
        assertEquals(570, hero().health);
        assertEquals(0, count(FireGameCanvas.particles));
    }

    @Test
    public void touchingAnEnemyHurts() {
        soldierAt(0);
        step(1);
        // A soldier at dx 0 overlaps the hero, and one frame of contact takes 40 of the 600
        // health.
        assertEquals(560, hero().health);
    }

    @Test
    public void heroShotsHitForTheWeaponsPowerWithinTheirRangeOnScreenAndBreakWalls() {
        Tower soldier = soldierAt(60);
        soldier.healthLevel = 4;
        soldier.health = 160;
        hero().setFrame((byte) 4);
        hold(-5, 1);
        step(6);
        // Lane 0 hits for 10: the soldier's 160 health drops to 150 six frames after one frame of
        // fire (-5).
        assertEquals(150, soldier.health);
        soldier.alive = 0;
        press(35);   // lane 1: a fan of three
        step(5);
        hold(-5, 1);
        // The fan's three bullets are still counted after the fire frame plus attackRange - 2
        // frames, and one frame more removes all three, so they live for about attackRange frames.
        step(hero().attackRange - 2);
        assertEquals(3, count(FireGameCanvas.bullets));
        step(1);
        assertEquals(0, count(FireGameCanvas.bullets));
        // A type 3 wall 60 pixels ahead is broken by the same fan, which leaves exactly one effect
        // in the pool.
        canvas.spawnWall((byte) 3, hero().posX + 60, hero().posY + 10);
        hold(-5, 1);
        step(6);
        assertFalse(FireGameCanvas.walls[0].isAlive());
        assertEquals(1, count(FireGameCanvas.effects));
        press(35);
        press(35);   // back to lane 0: one shot, 18 ticks of range
        // With frame 0 set, the test expects the shot to leave by the left edge rather than toward
        // the right.
        hero().setFrame((byte) 0);
        step(5);
        hold(-5, 1);
        assertEquals(1, count(FireGameCanvas.bullets));
        // Seven frames is far short of the 18-tick range, so the bullet is gone because it left
        // the view.
        step(7);
        assertEquals(0, count(FireGameCanvas.bullets));   // off the left edge long before its range
    }

    @Test
    public void aKillExplodesAndAddsScoreWaveAndLanePoints() {
        // One soldier kill adds 10 to score, 5 to waveProgress and 10 to laneScoreA (startLevel
        // selects lane 0), and spawns one explosion effect (index 0) and a "Score" label (index
        // 1).
        Tower soldier = soldierAt(60);
        int score = Fighter.score;
        soldier.health = 0;
        step(1);
        assertFalse(soldier.isAlive());
        assertEquals(score + 10, Fighter.score);
        assertEquals(5, FireGameCanvas.waveProgress);
        assertEquals(10, FireGameCanvas.laneScoreA);
        int explosions = 0;
        String text = null;
        for (int i = 0; i < FireGameCanvas.effects.length; i++) {
            StatLabel e = FireGameCanvas.effects[i];
            if (e.isActive() && e.index == 0) explosions++;
            if (e.isActive() && e.index == 1) text = e.label;
        }
        assertEquals(1, explosions);
        assertEquals("Score", text);
    }

    @Test
    public void theBossShowsItsHealthBarAttacksAndItsFallEndsTheLevel() {
        toMenu();
        startLevel(3);
        FireGameCanvas.cameraX = 592;
        hero().posX = 640;
        step(2);
        Tower boss = null;
        for (int i = 0; i < FireGameCanvas.towers.length; i++) {
            if (FireGameCanvas.towers[i].isAlive() && FireGameCanvas.towers[i].rank <= 5) boss = FireGameCanvas.towers[i];
        }
        assertNotNull(boss);
        assertEquals(0xffff33, LevelsTest.pixel(100, 2));
        stepUntil("the boss's shells", 30, () -> count(FireGameCanvas.particles) >= 3);
        // 200 more frames of fighting must not kill the boss; zeroing its health then moves play
        // to level 4 within 30 frames.
        step(200);
        assertTrue(boss.isAlive());
        boss.health = 0;
        stepUntil("the next level", 30, () -> FireGameCanvas.levelId == 4);
    }

    @Test
    public void bossesOfLevels7And11And18KeepCirclingWhereTheyCameIn() {
        for (int level : new int[] { 7, 11, 18 }) {
            onLevel(level);
            int last = R.enemyTypes.length - 1;
            Tower boss = FireGameCanvas.towers[0];
            boss.spawn(R.enemyTypes[last], R.enemyX[last], R.enemyY[last], R.enemyRanks[last], R.enemySides[last], R.enemyTags[last]);
            for (int i = 0; i < 3000; i++) boss.update();   // two and a half minutes of play
            assertTrue(boss.isAlive());
            assertTrue("level " + level, Math.abs(boss.posX - R.enemyX[last]) <= 64);
            assertTrue("level " + level, Math.abs(boss.posY - R.enemyY[last]) <= 40);
        }
    }

    @Test
    public void level9sTrapWaveGoesOnFromAnyIndexTheFirstWaveLeft() {
        onLevel(9);
        FireGameCanvas.cameraX = 776;   // cameraX + 200 reaches the second wave
        hero().posX = 864;
        set("waveIndex", (byte) 3);   // as the first wave leaves them after its third drop
        FireGameCanvas.frameDelay = 15;   // and the count toward its fourth
        step(1);
        assertEquals(1, count(FireGameCanvas.traps));
        assertEquals(2, FireGameCanvas.bossPhase);
    }

    @Test
    public void level1sTrapRowsDropOneTrapEvery16thFrame() {
        onLevel(1);
        FireGameCanvas.cameraX = 600;   // cameraX + 200 past 751: the alternating rows
        hero().posX = 700;
        FireGameCanvas.bossPhase = 0;
        FireGameCanvas.frameDelay = 0;
        set("waveIndex", (byte) 0);
        // From frameDelay 0 and waveIndex 0, 20 frames give one trap and 16 more give a second,
        // one drop per 16 frames.
        step(20);
        assertEquals(1, count(FireGameCanvas.traps));
        step(16);
        assertEquals(2, count(FireGameCanvas.traps));
    }

    @Test(timeout = 5000)
    public void queuedEnemiesWaitWhileAllSixQueueSlotsAreBusy() {
        onLevel(0);
        FireGameCanvas.enemyCount = 0;
        FireGameCanvas.cameraX = R.enemyX[0];   // the first entry is in range
        for (int i = 0; i < 6; i++) canvas.enemySlots[i][4] = 1;
        canvas.spawnEnemiesByPosition();
        assertEquals(0, FireGameCanvas.enemyCount);
        canvas.enemySlots[5][4] = 0;
        canvas.spawnEnemiesByPosition();
        assertEquals(1, FireGameCanvas.enemyCount);
        assertEquals(0, canvas.enemySlots[5][1]);
        for (int i = 0; i < 6; i++) canvas.enemySlots[i][4] = 0;
    }
}
