/*
 * Checks level loading and level-wide behaviour: each of the 19 levels' geometry, camera limits,
 * where the tables place enemies, walls, traps and vehicles, level exits, hints, the ending, the
 * pause help pages and the banner flash. Levels are reached through toMenu, startLevel and
 * onLevel, and results are read from static fields of FireGameCanvas and resources or, through
 * pixel, from the image that each step paints.
 */
package newfire;

import org.junit.Test;

import static org.junit.Assert.*;
import static newfire.Play.*;

public class LevelsTest {
    static final resources R = FireGameCanvas.resources;

    @Test
    public void everyLevelLoadsWithTheGeometryOfItsKind() {
        toMenu();
        // Ids are matched with a space on both sides of the id and of the list, so " 1 " never
        // matches inside "11" or "18".
        String horizontal = "0 1 3 7 8 9", vertical = "4 10 11 12", autoScroll = "2 15 18";
        for (int id = 0; id < 19; id++) {
            startLevel(id);
            String key = " " + id + " ";
            boolean auto = (" " + autoScroll + " ").contains(key);
            // levelTypes is 1 for auto-scroll levels and 0 otherwise; scrollDirection is 1 on
            // horizontal maps and 0 on vertical ones, and the boss levels are exactly 3, 7, 11, 15
            // and 18.
            assertEquals("level " + id, auto ? 1 : 0, R.levelTypes[id]);
            if ((" " + horizontal + " ").contains(key)) assertEquals(1, resources.scrollDirection);
            if ((" " + vertical + " ").contains(key)) assertEquals(0, resources.scrollDirection);
            assertTrue(canvas.isBossLevel() == (id == 3 || id == 7 || id == 11 || id == 15 || id == 18));
            Hero h = FireGameCanvas.player;
            assertTrue(h.isAlive() && h.health == 600);
            // The hero must start inside the 176 by 208 view.
            assertTrue("level " + id, h.posX > FireGameCanvas.cameraX && h.posX < FireGameCanvas.cameraX + 176);
            assertTrue("level " + id, h.posY > FireGameCanvas.cameraY && h.posY <= FireGameCanvas.cameraY + 208);
            step(30);
        }
        // Auto-scroll levels 2, 15 and 18 load backgrounds -1, -2 and -3; level 2 has no trap
        // table, and levels 1 and 9 and the height of level 4 must exceed the given sizes.
        assertEquals(-1, loadedBackground(2));
        assertEquals(-2, loadedBackground(15));
        assertEquals(-3, loadedBackground(18));
        assertNull(R.trapTypes[2]);
        assertTrue(loadedWidth(1) - 90 > 978 && loadedWidth(9) - 90 > 1233);
        startLevel(4);
        assertTrue(R.mapHeight > 530 + 192);
    }

    /**
     * Loads level id and reads the value it set before any other load replaces the shared tables.
     */
    static int loadedBackground(int id) {
        startLevel(id);
        return R.backgroundType;
    }

    static int loadedWidth(int id) {
        startLevel(id);
        return R.mapWidth;
    }

    @Test
    public void theCameraFollowsTheHeroAndStopsAtTheMapEdges() {
        toMenu();
        startLevel(1);
        quiet();
        int startX = FireGameCanvas.cameraX;
        hold(-4, 60);
        assertTrue(FireGameCanvas.cameraX > startX + 150);
        assertTrue(FireGameCanvas.player.posX - FireGameCanvas.cameraX <= 176);
        stepUntil("the map's end", 400, () -> {
            canvas.keyPressed(-4);
            return FireGameCanvas.cameraX == R.mapWidth - 176;
        });
        hold(-4, 5);
        assertEquals(R.mapWidth - 176, FireGameCanvas.cameraX);
        startLevel(5);
        quiet();
        stepUntil("the map's top", 300, () -> {
            canvas.keyPressed(-1);
            return FireGameCanvas.cameraY == 0;
        });
        hold(-1, 5);
        assertEquals(0, FireGameCanvas.cameraY);
        assertTrue(FireGameCanvas.player.posY >= FireGameCanvas.player.height);
    }

    @Test
    public void enemiesWallsTrapsAndVehiclesAppearWhereTheTablesPutThem() {
        toMenu();
        startLevel(0);
        Tower first = FireGameCanvas.towers[0];
        FireGameCanvas.player.posY = 100;
        stepUntil("the first enemy", 100, () -> {
            canvas.keyPressed(-4);
            return first.isAlive();
        });
        assertEquals(R.enemyTypes[0], first.index);
        assertEquals(R.enemyY[0], first.posY);
        FireGameCanvas.cameraX = 320;
        FireGameCanvas.player.posX = 380;
        step(2);
        assertEquals(R.wallX[0][0], FireGameCanvas.walls[0].posX);
        assertEquals(R.wallTypes[0][0], FireGameCanvas.walls[0].index);
        startLevel(6);
        FireGameCanvas.cameraX = 120;
        step(2);
        assertEquals(R.trapX[6][0], FireGameCanvas.traps[0].posX);
        startLevel(4);
        step(1);
        assertFalse(FireGameCanvas.gates[0].isIdle());
        assertEquals(R.gateY[0][0], FireGameCanvas.gates[0].posY);
    }

    @Test
    public void reachingTheExitWhenClearedLoadsTheNextLevel() {
        onLevel(3);
        assertTrue(canvas.levelReady);
        stepUntil("level 4", 25, () -> FireGameCanvas.levelId == 4);   // its loading screen, which may end soon
        assertEquals(FireGameCanvas.STATE_LOADING, num("gameState"));
        // level 4 opens a chapter: its labels stay on the loading screen, a plain level's do not
        assertEquals(0x8090a0, pixel(110, 40));
        startLevel(6);
        quiet();
        step(15);
        assertEquals(6, FireGameCanvas.levelId);
        // The camera at the map's right end and the hero 60 from the map edge reach level 6's
        // exit.
        FireGameCanvas.cameraX = R.mapWidth - 176;
        FireGameCanvas.player.posX = R.mapWidth - 60;
        stepUntil("level 7", 15, () -> FireGameCanvas.levelId == 7);
        assertEquals(0x102030, pixel(110, 40));
    }

    /**
     * Reads one pixel of the off-screen image and drops the alpha byte, so it compares with
     * 0xRRGGBB constants.
     */
    static int pixel(int x, int y) {
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xffffff;
    }

    @Test
    public void levelZeroShowsHintsUntilTheCameraPasses50() {
        onLevel(0);
        assertTrue(FireGameCanvas.endActive);
        hold(-4, 40);
        assertFalse(FireGameCanvas.endActive);
    }

    @Test
    public void afterLevel18TheEndingScrollsAndTheMenuReturns() {
        toMenu();
        startLevel(18);
        quiet();
        stepUntil("the ending", 30, () -> FireGameCanvas.screenState == FireGameCanvas.SCREEN_ENDING);
        assertNotNull(FireGameCanvas.endImage);
        stepUntil("the menu", 200, () -> num("gameState") == FireGameCanvas.STATE_MENU);
        assertEquals(FireGameCanvas.MODE_MENU, num("paintMode"));
    }

    @Test
    public void pauseHelpPagesWithDownAndUpAndPlayGoesOn() {
        toMenu();
        startLevel(1);
        press(-6);
        stepUntil("the pause menu", 20, () -> num("pausePhase") == 1);
        press(-2);
        press(-2);
        press(-5);
        step(2);
        press(-2);
        assertEquals(1, num("pageIndex"));
        press(-2);
        assertEquals(1, num("pageIndex"));
        press(-1);
        assertEquals(0, num("pageIndex"));
        press(-7);
        press(-5);   // Continue
        stepUntil("play again", 20, () -> FireGameCanvas.screenState == FireGameCanvas.SCREEN_PLAY);
        int x = FireGameCanvas.player.posX;
        hold(-4, 3);
        assertTrue(FireGameCanvas.player.posX > x);
    }

    @Test
    public void theWayClearBannerFlashesOnMapLevelsOnly() {
        onLevel(0);
        int flash = num("flashIndex");
        step(1);
        assertNotEquals(flash, num("flashIndex"));
        startLevel(2);
        quiet();
        flash = num("flashIndex");
        step(3);
        assertEquals(flash, num("flashIndex"));
    }
}
