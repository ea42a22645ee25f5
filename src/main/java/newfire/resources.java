package newfire;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 图片、文字、关卡数据与绘制辅助方法，画布和所有精灵共用一个实例
public class resources implements Runnable {
    private static final int TILE = 32;

    // ---- 文字 ----
    /** texts[0] is the help page (its first six lines are also the loading tips), texts[1] About. */
    public String[][] texts = {
        { "Arrows or 2 4 6 8: move", "5 or Select: fire", "#: change weapon lane",
          "*: special when bar is full", "Kills fill the lane bar", "Lane points raise weapon",
          "Clear the foes, reach exit", "Left soft key: pause" },
        { "New Fire", "Version 1.0", "A MIDP 2.0 shooter", "for 176x208 phones.",
          "Placeholder art:", "flat colour blocks." }
    };
    public String[] labels = {
        "Enable sound?", "Yes", "No", "Music:", "Change", "Back", "On", "Off",
        "Exit the game?", "Help", "Game Over", "Menu", "Well done!", "Way ahead clear",
        "Paused", "About",
        "You", "Health", "Wave", "Lane", "Score",
        "Arrows move, 5 fires", "# lane, * special", "Go right to the exit"
    };
    /** [0] names the five entries of the title menu sheet; [1] is the pause menu. */
    public String[][] menuItems = {
        { "New Game", "Options", "Help", "About", "Exit" },
        { "Continue", "Options", "Help", "Main menu" }
    };
    public String[] introLines = {
        "The border has fallen.", "Enemy towers cover", "every road and river.",
        "One soldier is left", "with a rifle and", "a radio.", "", "Break through."
    };
    public String[] endingLines = {
        "The last fortress", "burns on the hill.", "The roads are open", "and the soldier",
        "walks home.", "", "Thanks for playing."
    };

    // ---- 第 0 关的提示 ----
    /** (x, y) pairs, one per hint label 16..20, screen coordinates; hintTargets are the line ends. */
    public int[] hintPositions = { 92, 118, 30, 184, 96, 172, 132, 186, 160, 168 };
    public int[] hintTargets = { 48, 124, 30, 196, 100, 196, 124, 201, 160, 196 };
    public int[] flashColors = { 16777215, 16776960, 65535, 16744448 };

    // ---- HUD ----
    public Image[] iconImages = new Image[2];
    /** iconFrames[1] holds {x, y, w, h} rects of the icon sheet; 60..75 animate lane 1's icon. */
    public int[][] iconFrames = { null, {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 20, 16, 10, 0, 30, 16, 10, 0, 40, 16, 10, 0, 30, 16, 10 } };

    // ---- 关卡 ----
    /** 1 marks an auto-scroll level (no tile map). */
    public byte[] levelTypes = { 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1 };
    /** Per level: scroll direction (0 up, 1 right), map columns, map rows, background, tile set. */
    private static final short[][] levelShapes = {
        { 1, 40, 8, 0, 0 }, { 1, 36, 8, 0, 1 }, { 1, 50, 6, -1, 0 }, { 1, 24, 8, 0, 2 },
        { 0, 8, 40, 0, 3 }, { 0, 8, 30, 0, 1 }, { 1, 40, 8, 0, 0 }, { 1, 24, 8, 0, 2 },
        { 1, 60, 11, 0, 1 }, { 1, 44, 8, 0, 0 }, { 0, 8, 30, 0, 3 }, { 0, 8, 24, 0, 2 },
        { 0, 8, 36, 0, 3 }, { 0, 8, 30, 0, 1 }, { 1, 40, 8, 0, 0 }, { 0, 6, 6, -2, 0 },
        { 0, 8, 30, 0, 3 }, { 1, 40, 8, 0, 1 }, { 0, 6, 6, -3, 0 }
    };
    /**
     * Enemy queues, seven numbers an entry: type, x, y, mode (0 placed, 1 from a screen edge),
     * side (first direction), rank (0..5 boss, 9 regular), movement row (-1 straight on).
     * Horizontal levels are sorted by x, vertical ones by falling y, and no more than six
     * entries may come into range at once.
     */
    private static final short[][] enemies = {
        { 2, 300, 150, 0, 0, 9, -1, 0, 420, 120, 0, 0, 9, -1, 2, 560, 180, 0, 0, 9, 3,
          2, 700, 130, 0, 0, 9, 11, 0, 850, 160, 0, 0, 9, -1, 3, 1000, 140, 0, 0, 9, -1,
          2, 1100, 170, 1, 0, 9, -1 },
        { 2, 260, 120, 0, 0, 9, -1, 3, 500, 180, 0, 0, 9, -1, 0, 640, 150, 0, 0, 9, -1,
          5, 820, 130, 1, 0, 9, -1, 2, 960, 170, 0, 0, 9, 3 },
        { 6, 300, 60, 1, 0, 9, -1, 6, 420, 140, 1, 0, 9, -1, 7, 600, 100, 1, 0, 9, -1,
          0, 800, 150, 0, 0, 9, -1, 6, 1000, 80, 1, 0, 9, -1, 7, 1200, 130, 1, 0, 9, 11 },
        { 2, 300, 140, 0, 0, 9, -1, 3, 400, 180, 0, 0, 9, -1, 10, 740, 110, 0, 0, 0, 62 },
        { 2, 140, 1080, 0, 6, 9, -1, 0, 200, 900, 0, 6, 9, -1, 4, 64, 760, 0, 6, 9, -1,
          5, 180, 600, 1, 6, 9, -1, 2, 100, 420, 0, 6, 9, 4, 14, 160, 300, 0, 6, 9, -1 },
        { 2, 60, 700, 0, 6, 9, -1, 3, 180, 560, 0, 6, 9, -1, 4, 100, 400, 0, 6, 9, -1,
          2, 200, 260, 1, 6, 9, -1 },
        { 3, 280, 160, 0, 0, 9, -1, 4, 480, 130, 0, 0, 9, -1, 0, 700, 180, 0, 0, 9, -1,
          5, 900, 150, 1, 0, 9, -1, 14, 1100, 160, 0, 0, 9, -1 },
        { 4, 320, 160, 0, 0, 9, -1, 0, 420, 120, 0, 0, 9, -1, 11, 690, 170, 0, 0, 1, 54 },
        { 2, 300, 200, 0, 0, 9, -1, 4, 560, 240, 0, 0, 9, -1, 0, 800, 180, 0, 0, 9, -1,
          7, 1100, 150, 1, 0, 9, -1, 3, 1400, 220, 0, 0, 9, 3, 14, 1650, 170, 0, 0, 9, -1 },
        { 3, 300, 140, 0, 0, 9, -1, 5, 560, 170, 1, 0, 9, -1, 0, 760, 120, 0, 0, 9, -1,
          4, 1000, 180, 0, 0, 9, -1, 2, 1200, 150, 0, 0, 9, 11 },
        { 2, 180, 760, 0, 6, 9, -1, 0, 120, 560, 0, 6, 9, -1, 7, 200, 400, 1, 6, 9, -1,
          3, 60, 240, 0, 6, 9, 4 },
        { 2, 60, 560, 0, 6, 9, -1, 3, 200, 460, 0, 6, 9, -1, 12, 128, 120, 0, 6, 2, 54 },
        { 2, 200, 1000, 0, 6, 9, -1, 8, 100, 800, 0, 6, 9, -1, 7, 180, 600, 1, 6, 9, -1,
          8, 60, 400, 0, 6, 9, -1, 0, 200, 220, 0, 6, 9, -1 },
        { 3, 80, 740, 0, 6, 9, -1, 4, 180, 600, 0, 6, 9, -1, 0, 60, 420, 0, 6, 9, -1,
          6, 160, 260, 1, 6, 9, -1 },
        { 4, 300, 180, 0, 0, 9, -1, 2, 500, 140, 0, 0, 9, 3, 14, 760, 170, 0, 0, 9, -1,
          5, 1000, 130, 1, 0, 9, -1 },
        { 6, 40, 20, 0, 6, 9, -1, 6, 140, 0, 0, 6, 9, -1, 13, 150, 60, 0, 0, 3, 62 },
        { 2, 200, 760, 0, 6, 9, -1, 4, 80, 600, 0, 6, 9, -1, 7, 160, 420, 1, 6, 9, -1,
          14, 120, 260, 0, 6, 9, -1 },
        { 3, 260, 130, 0, 0, 9, -1, 4, 480, 180, 0, 0, 9, -1, 7, 700, 120, 1, 0, 9, -1,
          0, 900, 160, 0, 0, 9, -1, 14, 1100, 150, 0, 0, 9, -1 },
        { 7, 30, 30, 0, 6, 9, -1, 7, 150, 10, 0, 6, 9, -1, 15, 100, 80, 0, 0, 5, 54 }
    };
    /** Traps, four numbers an entry: type, x, y, path row of Boss.paths (-1 for none). */
    private static final short[][] traps = {
        null, null, null, null, null,
        { 4, 32, 680, 3, 2, 160, 300, -1 },
        { 2, 400, 150, -1, 1, 600, 180, -1, 3, 800, 120, -1 },
        null,
        { 2, 600, 150, -1, 4, 1200, 190, 0 },
        null,
        { 4, 32, 600, 4 },
        null,
        { 3, 160, 700, -1 },
        { 2, 100, 600, -1, 3, 180, 300, -1 },
        { 1, 600, 180, -1, 2, 900, 140, -1 },
        null,
        { 2, 120, 500, -1 },
        { 3, 500, 160, -1, 1, 800, 200, -1 },
        null
    };
    /** Wall groups (the canvas picks one per level), three numbers an entry: type, x, y. */
    private static final short[][] walls = {
        { 2, 500, 200, 3, 900, 120 }, { 2, 64, 900, 4, 192, 700, 3, 96, 400 },
        { 2, 400, 120, 4, 800, 200 }, { 3, 200, 800, 2, 64, 500 }, { 4, 128, 700, 2, 64, 400 },
        { 1, 500, 200, 3, 900, 140 }, { 2, 192, 700, 4, 64, 450 }
    };
    /** Vehicle groups (levels 4 and 12), three numbers an entry: kind, x, y. */
    private static final short[][] gates = { { 0, 128, 1150 }, { 1, 160, 1050 } };

    public static int scrollDirection;
    public int backgroundType;
    public int mapWidth;
    public int mapHeight;
    /** Bit 1 draws the tiles, bit 2 the map objects; 0 while no level is set up. */
    public int mapMode;
    public int viewX;
    public int viewY;
    public int frameCount;
    public volatile boolean loadComplete;
    public byte[] enemyTypes;
    public int[] enemyX;
    public int[] enemyY;
    public byte[] enemyModes;
    public byte[] enemySides;
    public byte[] enemyRanks;
    public byte[] enemyTags;
    public int[][] trapTypes = new int[traps.length][];
    public int[][] trapX = new int[traps.length][];
    public int[][] trapY = new int[traps.length][];
    public int[][] trapParams = new int[traps.length][];
    public byte[][] wallTypes = new byte[walls.length][];
    public int[][] wallX = new int[walls.length][];
    public int[][] wallY = new int[walls.length][];
    public byte[][] gateTypes = new byte[gates.length][];
    public int[][] gateX = new int[gates.length][];
    public int[][] gateY = new int[gates.length][];
    /** 0 is plain ground, 1 ground with a map object on it. */
    private byte[][] tileMap;
    private Image mapBuffer;
    private int bufferCol = -1;
    private int bufferRow = -1;

    // ---- 精灵 ----
    /** Frame sizes as {w, h} pairs by group and frame id; null for groups with no art. */
    public static final short[][] frames = {
        { 22, 28, 22, 27, 20, 30, 20, 29, 22, 28, 22, 27, 20, 30, 20, 29 },
        { 4, 8, 6, 6, 4, 14, 6, 6, 8, 8 },
        { 14, 14, 16, 16, 14, 14, 12, 12 },
        { 6, 6, 8, 8 },
        { 24, 24, 30, 26, 14, 24, 14, 24, 30, 30, 26, 28, 28, 40 },
        { 28, 24, 30, 28, 32, 36, 40, 32 },
        { 60, 50, 80, 56, 70, 50, 80, 48, 90, 64 },
        { 36, 40, 40, 44 },
        { 24, 18, 26, 36, 20, 20 },
        { 10, 10, 14, 20, 20, 40, 20, 70, 20, 66, 64, 50, 0, 0, 0, 0, 0, 0, 64, 20, 34, 20,
          0, 20, 64, 20, 34, 20, 0, 20, 0, 20, 34, 20, 64, 20, 0, 20, 34, 20, 64, 20 },
        null,
        { 64, 48, 60, 40, 50, 30, 40, 20 },
        null, null, null, null, null, null, null,
        { 16, 16, 24, 24, 30, 30, 24, 24, 16, 16, 10, 10 },
        null,
        { 64, 64 }, { 127, 86 }, { 64, 64 }, { 64, 64 },
        { 30, 30, 44, 44, 56, 56, 44, 44 }
    };
    /** Frame id sequences, animations[group][sequence]. */
    public byte[][][] animations = {
        null, null,
        { null, null, null, null, { 0, 1, 2, 3 } },
        null, null, null, null, null, null,
        { { 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2 }, { 3, 4 }, { 15, 15, 15, 16, 17, 17, 17, 19, 18, 18 },
          { 9, 9, 9, 10, 11, 11, 11, 13, 12, 12 }, { 5 } },
        null,
        { { 0, 1, 2, 3 } },
        null, null, null, null, null, null, null,
        { { 0, 1, 2, 3, 4, 5 }, { 1, 2, 3 }, null, { 0, 2, 4 } },
        null,
        { { 0 } }, { { 0 } }, { { 0 } }, { { 0 } },
        { { 0, 1, 2, 3 } }
    };
    private Image[] spriteImages = new Image[frames.length];
    /** Pixels per tick, by the spriteId that AnimatedSprite passes. */
    private static final byte[] speeds = { 4, 5, 10, 12, 8, 4, 3, 1, 2, 3, 4, 0 };
    /** cos of 0..90 degrees in 9 degree steps, times 100. */
    private static final byte[] cosTable = { 100, 99, 95, 89, 81, 71, 59, 45, 31, 16, 0 };
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public resources() {
        for (int i = 0; i < traps.length; i++) {
            if (traps[i] != null) {
                trapTypes[i] = column(traps[i], 4, 0);
                trapX[i] = column(traps[i], 4, 1);
                trapY[i] = column(traps[i], 4, 2);
                trapParams[i] = column(traps[i], 4, 3);
            }
        }
        for (int i = 0; i < walls.length; i++) {
            wallTypes[i] = bytes(column(walls[i], 3, 0));
            wallX[i] = column(walls[i], 3, 1);
            wallY[i] = column(walls[i], 3, 2);
        }
        for (int i = 0; i < gates.length; i++) {
            gateTypes[i] = bytes(column(gates[i], 3, 0));
            gateX[i] = column(gates[i], 3, 1);
            gateY[i] = column(gates[i], 3, 2);
        }
    }

    private static int[] column(short[] rows, int width, int col) {
        int[] out = new int[rows.length / width];
        for (int i = 0; i < out.length; i++) {
            out[i] = rows[i * width + col];
        }
        return out;
    }

    private static byte[] bytes(int[] values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    // ---- 图片 ----
    public String resourcePath(String name) {
        return "/img/" + name + ".png";
    }

    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("loadImage " + path + ": " + e);
            return null;
        }
    }

    private Image image(String name) {
        return loadImage(resourcePath(name));
    }

    public void initMenu() {
        FireGameCanvas.gameImages[0] = image("menu/title");
        FireGameCanvas.gameImages[1] = image("menu/left");
        FireGameCanvas.gameImages[2] = image("menu/right");
        FireGameCanvas.gameImages[3] = image("menu/items");
        FireGameCanvas.gameImages[4] = image("menu/panel");
    }

    /** Drops the title and menu images before the story and loading screens. */
    public void resetLoading() {
        for (int i = 0; i < FireGameCanvas.gameImages.length; i++) {
            FireGameCanvas.gameImages[i] = null;
        }
    }

    public void initLoading() {
        FireGameCanvas.gameImages[1] = image("load/bg");
        FireGameCanvas.gameImages[2] = image("load/labels");
    }

    public void initPlay() {
        FireGameCanvas.hudImages[0] = image("play/hud");
        FireGameCanvas.hudImages[2] = image("play/popup");
        FireGameCanvas.textImages[0] = image("play/pause");
        iconImages[1] = image("play/icons");
        FireGameCanvas.menuImages[0] = image("play/sky");
        FireGameCanvas.menuImages[1] = image("play/floor");
    }

    /**
     * Loads level FireGameCanvas.levelId in a thread of its own while the loading screen shows;
     * loadComplete tells the end. The canvas passes 1, which changes nothing.
     */
    public void load(int part) {
        loadComplete = false;
        new Thread(this).start();
    }

    public void run() {
        int level = FireGameCanvas.levelId;
        short[] shape = levelShapes[level];
        short[] queue = enemies[level];
        enemyTypes = bytes(column(queue, 7, 0));
        enemyX = column(queue, 7, 1);
        enemyY = column(queue, 7, 2);
        enemyModes = bytes(column(queue, 7, 3));
        enemySides = bytes(column(queue, 7, 4));
        enemyRanks = bytes(column(queue, 7, 5));
        enemyTags = bytes(column(queue, 7, 6));
        scrollDirection = shape[0];
        backgroundType = shape[3];
        mapWidth = shape[1] * TILE;
        mapHeight = shape[2] * TILE;
        tileMap = new byte[shape[2]][shape[1]];
        if (levelTypes[level] == 1) {
            FireGameCanvas.scrollStep = backgroundType == -1 ? 88 : 64;
            FireGameCanvas.gameImages[0] = image(backgroundType == -1 ? "bg/h" : backgroundType == -2 ? "bg/v1" : "bg/v2");
        } else {
            FireGameCanvas.scrollStep = TILE;
            // A map object stands on about one tile in eleven, away from the map's edge rows.
            for (int r = 1; r < shape[2] - 1; r++) {
                for (int c = 1; c < shape[1] - 1; c++) {
                    tileMap[r][c] = (byte) ((c * 7 + r * 3 + level) % 11 == 0 ? 1 : 0);
                }
            }
            FireGameCanvas.gameImages[1] = image("tiles/t" + shape[4]);
        }
        for (int g = 0; g < frames.length; g++) {
            if (frames[g] != null && spriteImages[g] == null) {
                spriteImages[g] = image("sprite/g" + g);
            }
        }
        bufferCol = bufferRow = -1;
        loadComplete = true;
    }

    public void clearLevel() {
        loadComplete = false;
        tileMap = null;
        mapBuffer = null;
        bufferCol = bufferRow = -1;
    }

    // ---- 地图 ----
    /** Draws the tiles of columns col0..col1 and rows row0..row1 into the map buffer. */
    public void buildMapRegion(int col0, int row0, int col1, int row1) {
        if (mapBuffer == null) {
            mapBuffer = Image.createImage(7 * TILE, 7 * TILE);
        }
        Graphics bg = mapBuffer.getGraphics();
        for (int r = row0; r <= row1 && r < tileMap.length; r++) {
            for (int c = col0; c <= col1 && c < tileMap[r].length; c++) {
                bg.drawImage(FireGameCanvas.gameImages[1], (c - col0) * TILE, (r - row0) * TILE, 20);
            }
        }
        bufferCol = col0;
        bufferRow = row0;
    }

    /** Draws the tile map under the camera, rebuilding the buffer when a new tile comes into view. */
    public void drawMap(Graphics g) {
        if ((mapMode & 1) == 0) {
            return;
        }
        if (FireGameCanvas.cameraX / TILE != bufferCol || FireGameCanvas.cameraY / TILE != bufferRow) {
            viewX = FireGameCanvas.cameraX;
            viewY = FireGameCanvas.cameraY;
            buildMapRegion(viewX / TILE, viewY / TILE, (viewX + FireGameCanvas.SCREEN_WIDTH) / TILE,
                    (viewY + FireGameCanvas.SCREEN_HEIGHT) / TILE);
        }
        g.setClip(0, 0, FireGameCanvas.SCREEN_WIDTH, FireGameCanvas.SCREEN_HEIGHT);
        g.drawImage(mapBuffer, bufferCol * TILE - FireGameCanvas.cameraX, bufferRow * TILE - FireGameCanvas.cameraY, 20);
    }

    public void drawMapObjects(Graphics g) {
        if ((mapMode & 2) == 0) {
            return;
        }
        int col0 = FireGameCanvas.cameraX / TILE;
        int row0 = FireGameCanvas.cameraY / TILE;
        for (int r = row0; r <= row0 + 7 && r < tileMap.length; r++) {
            for (int c = col0; c <= col0 + 6 && c < tileMap[r].length; c++) {
                if (tileMap[r][c] == 1) {
                    drawFrame(g, (c + r) % 3, c * TILE + TILE / 2, (r + 1) * TILE - 4, 8);
                }
            }
        }
    }

    // ---- 绘制 ----
    /** Draws a frame of a sprite group, its bottom centre at the world point (x, y). */
    public void drawFrame(Graphics g, int frameId, int x, int y, int group) {
        int w = frames[group][frameId * 2];
        int h = frames[group][frameId * 2 + 1];
        drawClip(g, 0, 0, w, h, x - FireGameCanvas.cameraX - w / 2, y - FireGameCanvas.cameraY - h, spriteImages[group]);
    }

    /** Draws the w x h region of img at (srcX, srcY) to (x, y); the clip stays on that rectangle. */
    public void drawClip(Graphics g, int srcX, int srcY, int w, int h, int x, int y, Image img) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, 20);
    }

    public void drawClipFlipped(Graphics g, int srcX, int srcY, int w, int h, int x, int y, Image img) {
        g.setClip(x, y, w, h);
        g.drawRegion(img, srcX, srcY, w, h, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, 20);
    }

    /**
     * Draws the band of a panel image that lies on screen rows y..y+h, the image's top row being
     * on screen row top; x is the band's left edge, or its centre with HCENTER.
     */
    public void drawPanel(Graphics g, Image img, int srcX, int y, int x, int top, int w, int h, int anchor) {
        drawClip(g, srcX, y - top, w, h, (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : x, y, img);
    }

    /** White text with a black shadow. */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(0);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(16777215);
        g.drawString(s, x, y, anchor);
    }

    /** Draws the digits of s right-aligned at x, gap pixels apart. */
    public void drawNumber(Graphics g, String s, int x, int y, int gap) {
        g.setFont(font);
        g.setColor(16777215);
        for (int i = s.length() - 1; i >= 0; i--) {
            x -= font.charWidth(s.charAt(i)) + gap;
            g.drawChar(s.charAt(i), x, y, 20);
        }
    }

    /** A pointer to the right, in the current colour. */
    public void drawCursor(Graphics g, int x, int y) {
        g.fillTriangle(x, y, x, y + 10, x + 6, y + 5);
    }

    /**
     * Rows y..y+6 of the banner whose text is centred on x with its top on row 2: the canvas paints
     * its two 7 px bands in two colours. The clip stays on that band.
     */
    public void drawBanner(Graphics g, int x, int y) {
        g.setClip(0, y, 176, 7);
        g.setFont(font);
        g.drawString(labels[13], x, 2, 17);
    }

    // ---- 位移 ----
    private static int cos(int step) {
        step = (step % 40 + 40) % 40;
        if (step <= 10) return cosTable[step];
        if (step <= 20) return -cosTable[20 - step];
        if (step <= 30) return -cosTable[step - 20];
        return cosTable[40 - step];
    }

    /** Per-tick x move at the sprite's speed; step 0 points left, 10 up, 20 right, 30 down. */
    public int getDeltaX(int spriteId, int step) {
        return -cos(step) * speeds[spriteId] / 100;
    }

    public int getDeltaY(int spriteId, int step) {
        return -cos(step - 10) * speeds[spriteId] / 100;
    }
}
