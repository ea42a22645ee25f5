/*
 * Checks the player's Hero through whole frames: spawn state, movement keys, firing and weapon
 * lanes, the star special, traps, platforms, vehicles and lives. Each test reaches play through
 * onLevel or startLevel, feeds key codes with press and hold, and then reads the hero and the
 * canvas's static fields. Weapon, lives and vehicle live in static fields of Fighter and Hero, so
 * they carry over between tests unless startLevel or the test itself resets them.
 */
package newfire;

import org.junit.Test;

import static org.junit.Assert.*;
import static newfire.Play.*;

public class HeroTest {
    static Hero hero() {
        return FireGameCanvas.player;
    }

    @Test
    public void spawnGivesFullHealthAndTheStartPopup() {
        // A fresh spawn has 600 health and shows the start popup, which is gone after 60 frames;
        // scrollMode is off on level 1 and on after level 2 loads.
        onLevel(1);
        assertEquals(600, hero().health);
        assertTrue(canvas.popupShown);
        assertFalse(hero().scrollMode);
        step(60);
        assertFalse(canvas.popupShown);
        startLevel(2);
        assertTrue(hero().scrollMode);
    }

    @Test
    public void arrowsAndDigitsMoveAtItsSpeedInsideTheViewAndWallsBlock() {
        onLevel(1);
        // Each row is a key code and the x and y change expected after one frame: -4 moves right
        // by 4, 52 left by 4, 56 down by 4 and -1 up by 4, so the hero moves 4 pixels per frame.
        int[][] keys = { { -4, 4, 0 }, { 52, -4, 0 }, { 56, 0, 4 }, { -1, 0, -4 } };
        for (int[] k : keys) {
            int x = hero().posX;
            int y = hero().posY;
            hold(k[0], 1);
            assertEquals(x + k[1], hero().posX);
            assertEquals(y + k[2], hero().posY);
        }
        // A hundred frames of -3 pin the hero to the view's left edge, where its centre sits half
        // its width right of cameraX.
        hold(-3, 100);
        assertEquals(FireGameCanvas.cameraX + hero().width / 2, hero().posX);
        // A type 2 wall 60 pixels ahead stops the hero: after 30 frames of moving right, its right
        // side is no more than 4 past the wall's posX - 32.
        canvas.spawnWall((byte) 2, hero().posX + 60, hero().posY);
        hold(-4, 30);
        assertTrue(hero().posX + hero().width / 2 <= FireGameCanvas.walls[0].posX - 32 + 4);
    }

    @Test
    public void selectFiresWithACooldownInTheWeaponsPattern() {
        onLevel(1);
        hold(-5, 1);
        assertEquals(1, count(FireGameCanvas.bullets));
        hold(53, 3);
        assertEquals(1, count(FireGameCanvas.bullets));
        hold(53, 1);
        assertEquals(2, count(FireGameCanvas.bullets));
        // Lane level 2 together with the switch to lane 1 gives weaponType 5, whose pattern fires
        // five bullets at once.
        canvas.upgradeLevels[1] = 2;
        press(35);
        canvas.upgradeReady = false;
        step(5);
        quiet();
        assertEquals(5, Fighter.weaponType);
        hold(-5, 1);
        assertEquals(5, count(FireGameCanvas.bullets));
        // setWeapon(7) gives attackPower 28, bulletKind 2 and weaponLevel 1; setWeapon(22), the
        // lane 0 special, leaves weaponLevel at 1.
        hero().setWeapon((byte) 7);
        assertEquals(28, hero().attackPower);
        assertEquals(2, Projectile.bulletKind);
        assertEquals(1, Hero.weaponLevel);
        hero().setWeapon((byte) 22);
        assertEquals(1, Hero.weaponLevel);
    }

    @Test
    public void aNewGameFromThePauseMenuStartsWithAWorkingWeapon() {
        toMenu();
        startLevel(1);
        press(-6);
        stepUntil("the pause menu", 20, () -> num("pausePhase") == 1);
        press(-1);   // up wraps to Main menu
        press(-5);
        stepUntil("the menu", 100, () -> num("gameState") == FireGameCanvas.STATE_MENU);
        set("textDone", true);
        ScreensTest.open(0);
        // Sleeps between frames because the level loads alongside the frame steps.
        stepUntil("play", 100, () -> { sleep(5); return num("gameState") == FireGameCanvas.STATE_PLAY; });
        quiet();
        // soldierAhead rather than soldierAt, because soldierAt would go back to the menu through
        // onLevel.
        Tower soldier = EnemiesTest.soldierAhead(60);
        hero().setFrame((byte) 4);
        hold(-5, 10);
        step(6);
        assertFalse(soldier.isAlive());
    }

    @Test
    public void hashChangesLaneAndLanePointsRaiseTheTier() {
        onLevel(1);
        int[] weapons = { 3, 6, 0 };
        for (int w : weapons) {
            press(35);
            assertEquals(w, Fighter.weaponType);
            assertEquals(w / 3, canvas.upgradeLane);
        }
        FireGameCanvas.laneScoreA = 150;
        step(2);
        assertEquals(1, canvas.upgradeLevels[0]);
        assertEquals(1, Fighter.weaponType);
        assertTrue((Boolean) get("levelUpShown"));
    }

    @Test
    public void starUsesAFullWaveBarForTheLanesSpecial() {
        onLevel(1);
        FireGameCanvas.waveProgress = 30;
        press(42);
        assertEquals(0, Fighter.weaponType);
        FireGameCanvas.waveProgress = 45;
        press(42);
        assertEquals(22, Fighter.weaponType);
        assertEquals(0, FireGameCanvas.waveProgress);
        step(100);
        assertEquals(0, Fighter.weaponType);

        // Lane 1's special is weaponType 9, which fires 8 bullets and raises upgradeRequested, and
        // falls back to 3 within 10 frames.
        press(35);   // lane 1
        FireGameCanvas.waveProgress = 45;
        press(42);
        assertEquals(9, Fighter.weaponType);
        assertTrue(canvas.upgradeRequested);
        assertEquals(8, count(FireGameCanvas.bullets));
        step(10);
        assertFalse(canvas.upgradeRequested);
        assertEquals(3, Fighter.weaponType);

        // Lane 2's special sets focusActive and invincible, so a 30-damage shot leaves 600 health;
        // both flags end within 90 frames.
        press(35);   // lane 2
        FireGameCanvas.waveProgress = 45;
        press(42);
        assertTrue(canvas.focusActive && Hero.invincible);
        FireGameCanvas.particles[0].fire(false, (byte) 5, hero().posX, hero().posY - 10, (byte) 0);
        step(1);
        assertEquals(600, hero().health);
        step(90);
        assertFalse(canvas.focusActive || Hero.invincible);
    }

    @Test
    public void trapsHurtByTheirDamageThenTheHeroBlinks() {
        onLevel(1);
        canvas.spawnTrap(1, hero().posX + 4, hero().posY, -1);
        step(1);
        assertEquals(550, hero().health);
        boolean shown = false;
        boolean hidden = false;
        for (int i = 0; i < 19; i++) {
            canvas.spawnTrap(1, hero().posX + 4, hero().posY, -1);
            step(1);
            shown |= hero().hitFlash == 0;
            hidden |= hero().hitFlash != 0;
        }
        assertEquals(550, hero().health);
        assertTrue(shown && hidden);
        step(2);
        assertTrue(hero().health < 550);
    }

    @Test
    public void ridesAPlatformAlongItsPath() {
        toMenu();
        startLevel(10);
        FireGameCanvas.cameraY = 500;
        step(1);
        Boss platform = FireGameCanvas.traps[0];
        assertEquals(4, platform.index);
        hero().posX = 32;
        hero().posY = 590;
        step(1);
        assertTrue(platform.triggered);
        step(30);
        assertTrue(platform.posY < 600 - 60);
        assertTrue(platform.containsPoint(hero().posX, hero().posY));
        assertTrue(Hero.onPlatform && Hero.cameraLocked);
    }

    @Test
    public void mountsAVehicleDrivesItAndLeavesItAtTheLine() {
        toMenu();
        startLevel(9);
        assertTrue(FireGameCanvas.gates[0].isIdle());
        startLevel(4);
        quiet();
        step(1);
        Gate jeep = FireGameCanvas.gates[0];
        hero().posX = jeep.posX;
        hero().posY = jeep.posY;
        step(1);
        assertSame(jeep, Fighter.vehicle);
        int y = jeep.posY;
        hold(-1, 1);
        assertEquals(y - 5, jeep.posY);
        assertEquals(jeep.posY + 1, hero().posY);
        stepUntil("the dismount line", 200, () -> {
            canvas.keyPressed(-1);
            return Fighter.vehicle == null;
        });
        assertTrue(FireGameCanvas.cameraY < 530);
        assertEquals(Gate.PARKED, jeep.alive);
        startLevel(12);
        step(1);
        assertFalse(FireGameCanvas.gates[0].isIdle());
    }

    @Test
    public void losingAllHealthSpendsALifeAndTheLastEndsTheGame() {
        onLevel(1);
        Fighter.lives = 1;
        hero().health = 0;
        step(1);
        assertEquals(0, Fighter.lives);
        assertTrue(Fighter.invisible && hero().isAlive());
        step(30);
        assertFalse(Fighter.invisible);
        assertEquals(600, hero().health);
        hero().health = -5;
        hero().hurt(0, null);
        step(1);
        assertFalse(hero().isAlive());
        stepUntil("game over", 30, () -> FireGameCanvas.screenState == FireGameCanvas.SCREEN_GAME_OVER);
        press(-6);
        assertEquals(FireGameCanvas.STATE_MENU, num("gameState"));
        assertEquals(3, Fighter.lives);
    }
}
