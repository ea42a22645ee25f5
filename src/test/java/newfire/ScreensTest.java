/*
 * Drives the shared game canvas through its screens by forcing states, pressing key codes and
 * stepping frames with Play's static helpers, then checks the canvas's named fields after each
 * move. The open helper reuses toMenu and a faded transition, so most later tests build on it.
 * Tests leave the canvas at the menu or a known screen, since every test shares one canvas.
 */
package newfire;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;
import static newfire.Play.*;

public class ScreensTest {
    @Test
    public void theMidletStartsAndShowsTheCanvas() {
        assertNotNull(canvas);
        assertNotNull(GroundFire.instance);
    }

    @Test
    public void splashThenSoundPrompt() {
        canvas.changeState(FireGameCanvas.STATE_SPLASH);
        set("flashIndex", 0);
        assertNotNull(FireGameCanvas.gameImages[0]);
        // With flashIndex at 0 the splash must survive 20 frames but be gone by 30.
        step(20);
        assertEquals(FireGameCanvas.STATE_SPLASH, num("gameState"));
        step(10);
        assertEquals(FireGameCanvas.STATE_SOUND_PROMPT, num("gameState"));
    }

    @Test
    public void eitherAnswerReachesTheTitle() {
        // Each pair is a key code and whether music should end up on: -7 declines, while -6 and 53
        // both accept.
        int[][] answers = { { -7, 0 }, { -6, 1 }, { 53, 1 } };
        for (int[] a : answers) {
            set("musicEnabled", false);
            canvas.changeState(FireGameCanvas.STATE_SOUND_PROMPT);
            press(a[0]);
            assertEquals(FireGameCanvas.STATE_TITLE, num("gameState"));
            assertEquals(a[1] == 1, get("musicEnabled"));
            assertNotNull(FireGameCanvas.gameImages[4]);
        }
    }

    @Test
    public void leftSoftKeySkipsTheTitleAnimation() {
        rewind();
        set("slideOffset", 0);
        set("stripeRow", 0);
        set("stripeCount", 0);
        canvas.changeState(FireGameCanvas.STATE_TITLE);
        step(5);
        assertEquals(FireGameCanvas.STATE_TITLE, num("gameState"));
        press(-6);
        step(1);
        assertEquals(FireGameCanvas.STATE_MENU, num("gameState"));
    }

    @Test
    public void menuHighlightMovesAndWraps() {
        toMenu();
        // -1 lands on 4 and 56 then wraps to 0, so the menu holds entries 0 to 4; two -2 presses
        // then reach 2.
        press(-1);
        assertEquals(4, num("menuIndex"));
        press(56);
        assertEquals(0, num("menuIndex"));
        press(-2);
        press(-2);
        assertEquals(2, num("menuIndex"));
    }

    /** Opens the entry at index from the menu and waits out the fade. */
    static void open(int index) {
        toMenu();
        set("menuIndex", index);
        press(-5);
        // Allows up to 40 frames for the fade to leave menu mode.
        stepUntil("entry " + index + " to open", 40, () -> num("paintMode") != FireGameCanvas.MODE_MENU);
    }

    @Test
    public void optionsHelpAndAboutOpenAndRightSoftComesBack() {
        int[][] entries = { { 1, FireGameCanvas.MODE_OPTIONS }, { 2, FireGameCanvas.MODE_HELP }, { 3, FireGameCanvas.MODE_ABOUT } };
        for (int[] e : entries) {
            open(e[0]);
            assertEquals(e[1], num("paintMode"));
            step(3);
            press(-7);
            assertEquals(FireGameCanvas.MODE_MENU, num("paintMode"));
        }
        open(2);
        // Help shows the first text block by reference, not a copy.
        assertSame(FireGameCanvas.resources.texts[0], get("textLines"));
    }

    @Test
    public void optionsToggleMusic() {
        open(1);
        boolean before = (Boolean) get("musicEnabled");
        press(-5);
        assertEquals(!before, get("musicEnabled"));
        press(53);
        assertEquals(before, get("musicEnabled"));
        press(-7);
    }

    @Test
    public void exitAsksAndConfirmEndsTheMidlet() {
        open(4);
        assertEquals(FireGameCanvas.MODE_EXIT, num("paintMode"));
        press(-7);
        assertEquals(FireGameCanvas.MODE_MENU, num("paintMode"));
        open(4);
        press(-6);
        assertEquals(-1, num("gameState"));
        assertSame(GroundFire.instance, MIDletBridge.getCurrentMIDlet());
        // gameState is -1, so run returns at once.
        canvas.run();   // the loop ends at once and destroys the MIDlet
        assertNotSame(GroundFire.instance, MIDletBridge.getCurrentMIDlet());
        // Restores the menu so the shared canvas stays usable.
        toMenu();
    }

    @Test
    public void newGameShowsTheStoryOnceThenLoads() {
        set("textDone", false);
        open(0);
        assertEquals(6, num("paintMode"));   // the story
        step(5);
        press(50);
        stepUntil("loading", 3, () -> num("gameState") == FireGameCanvas.STATE_LOADING);
        assertEquals(0, FireGameCanvas.levelId);
        stepUntil("play", 100, () -> { sleep(5); return num("gameState") == FireGameCanvas.STATE_PLAY; });
        // With the story already seen, New Game goes straight to loading.
        open(0);
        assertEquals(FireGameCanvas.MODE_LOADING, num("paintMode"));
    }
}
