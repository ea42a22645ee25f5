package newfire;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the game once in MicroEmulator's headless device, as org.microemu.app.Headless starts a
 * MIDlet, then stops the canvas's own loop so that tests step its frames one by one: a step is
 * what one turn of FireGameCanvas.run does, with paint drawn into an off-screen image.
 */
final class Play {
    static FireGameCanvas canvas;
    static final Image screen;
    static final Graphics g;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "newfire.GroundFire" });
        for (int i = 0; i < 200 && !(GroundFire.instance != null
                && Display.getDisplay(GroundFire.instance).getCurrent() instanceof FireGameCanvas); i++) {
            sleep(20);
        }
        canvas = (FireGameCanvas) Display.getDisplay(GroundFire.instance).getCurrent();
        GroundFire midlet = GroundFire.instance;
        GroundFire.instance = null;      // the loop's end then skips destroyApp
        set("gameState", (byte) -1);
        try {
            canvas.gameThread.join(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        GroundFire.instance = midlet;
        screen = Image.createImage(176, 208);
        g = screen.getGraphics();
        System.setOut(new PrintStream(printed, true));
    }

    private Play() {
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs n frames; fails on anything the canvas caught and printed as an error. */
    static void step(int n) {
        for (int i = 0; i < n; i++) {
            canvas.updateByState();
            canvas.updateStateLogic();
            canvas.paint(g);
        }
        String out = printed.toString();
        printed.reset();
        if (out.contains("err") || out.contains("rror")) {
            fail("the game printed: " + out);
        }
    }

    /** Presses a key for one frame. */
    static void press(int key) {
        canvas.keyPressed(key);
        step(1);
        canvas.keyReleased(key);
    }

    /** Holds a key for n frames. */
    static void hold(int key, int n) {
        canvas.keyPressed(key);
        step(n);
        canvas.keyReleased(key);
    }

    static void stepUntil(String what, int max, Condition c) {
        for (int i = 0; i < max; i++) {
            if (c.met()) {
                return;
            }
            step(1);
        }
        assertTrue(what, c.met());
    }

    interface Condition {
        boolean met();
    }

    static Object get(String name) {
        try {
            Field f = FireGameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void call(String method) {
        try {
            java.lang.reflect.Method m = FireGameCanvas.class.getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            Field f = FireGameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(canvas, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** From the splash to the main menu, as a player answers the prompt with "No". */
    static void toMenu() {
        rewind();
        canvas.changeState(FireGameCanvas.STATE_SPLASH);
        set("flashIndex", 0);
        stepUntil("the sound prompt", 40, () -> num("gameState") == FireGameCanvas.STATE_SOUND_PROMPT);
        press(-7);
        press(-6);
        stepUntil("the menu", 10, () -> num("gameState") == FireGameCanvas.STATE_MENU);
        set("menuIndex", 0);
    }

    /** From the menu to the first frame of level id, with no enemy left to come. */
    static void onLevel(int id) {
        toMenu();
        startLevel(id);
        quiet();
        step(1);
    }

    /** Removes every enemy, shot, trap, wall and effect, and spends the enemy queue. */
    static void quiet() {
        for (int i = 0; i < FireGameCanvas.towers.length; i++) FireGameCanvas.towers[i].alive = 0;
        for (int i = 0; i < FireGameCanvas.particles.length; i++) FireGameCanvas.particles[i].timer = 0;
        for (int i = 0; i < FireGameCanvas.bullets.length; i++) FireGameCanvas.bullets[i].timer = 0;
        for (int i = 0; i < FireGameCanvas.traps.length; i++) FireGameCanvas.traps[i].alive = 0;
        for (int i = 0; i < FireGameCanvas.walls.length; i++) FireGameCanvas.walls[i].alive = 0;
        for (int i = 0; i < FireGameCanvas.effects.length; i++) FireGameCanvas.effects[i].alive = 0;
        FireGameCanvas.enemyCount = (byte) FireGameCanvas.resources.enemyTypes.length;
    }

    static int count(Object[] pool) {
        int n = 0;
        for (int i = 0; i < pool.length; i++) {
            Sprite s = (Sprite) pool[i];
            if (s.alive != 0 && !(s instanceof Projectile && ((Projectile) s).timer <= 0)) n++;
        }
        return n;
    }

    /** Puts back the title screen's state that another test may have left. */
    static void rewind() {
        set("paintMode", (byte) 0);
        set("subState", (byte) 0);
        set("fadeOut", false);
        set("fadeTick", 0);
        FireGameCanvas.screenState = 0;
    }

    static void waitForLoad() {
        for (int i = 0; i < 250 && !FireGameCanvas.canUpdate && !FireGameCanvas.resources.loadComplete; i++) {
            sleep(20);
        }
    }

    /** Plays level id from its loading screen to the first frame of play. */
    static void startLevel(int id) {
        waitForLoad();   // a load that a test left running
        FireGameCanvas.canUpdate = true;
        // what the canvas does between two levels, once every enemy is gone
        if (FireGameCanvas.towers[0] != null) {   // null after a return to the menu, until setupLevel
            for (int i = 0; i < FireGameCanvas.towers.length; i++) FireGameCanvas.towers[i].alive = 0;
            call("resetActors");
        }
        call("resetLevelState");
        FireGameCanvas.resources.clearLevel();
        // and what a new game resets: weapon lanes, bars and the shield
        canvas.upgradeLane = 0;
        canvas.upgradeLevels = new int[3];
        set("targetLane", 0);
        canvas.iconFrame = 0;
        FireGameCanvas.laneScoreA = FireGameCanvas.laneScoreB = FireGameCanvas.laneScoreC = FireGameCanvas.waveProgress = 0;
        canvas.focusActive = canvas.upgradeReady = canvas.upgradeRequested = false;
        FireGameCanvas.levelId = (byte) id;
        FireGameCanvas.screenState = FireGameCanvas.SCREEN_PLAY;
        canvas.changeState(FireGameCanvas.STATE_LOADING);
        step(1);
        waitForLoad();
        stepUntil("level " + id + " to load", 2, () -> num("gameState") == FireGameCanvas.STATE_PLAY);
        assertEquals(FireGameCanvas.SCREEN_PLAY, FireGameCanvas.screenState);
    }
}
