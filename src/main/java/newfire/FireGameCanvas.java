/*
 * Runs a full-screen game on a 176x208 canvas. A thread started in the constructor loops with at
 * least 50 ms per frame: updateByState handles keys, updateStateLogic runs timed logic, then
 * repaint and serviceRepaints draw. The loop ends when gameState becomes -1, and then
 * GroundFire.instance.destroyApp is called. gameState picks the top-level flow; inside it,
 * paintMode picks the menu sub-screen and screenState the play sub-screen, and update and paint
 * methods switch on the same fields. Keys are not queued: keyPressed keeps only the last code in
 * lastKey, and handlers clear it through keyReleased so one press acts once. All actors live in
 * fixed static pools that the spawn methods reuse, and spawning is driven by per-level tables in
 * resources as the camera reaches their coordinates.
 */
package newfire;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * MIDP canvas that is also the Runnable for the game-loop thread, so painting and per-frame logic
 * share these fields.
 */
public class FireGameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Selected entry in the main menu (0 to 4) and in the pause menu. moveOptionUp and
	 * moveOptionDown change it and wrap at the ends.
	 */
	private int menuIndex;
	private static final Font uiFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Top-level state, read by updateByState, updateStateLogic and paint. It is static and starts
	 * at 0 (STATE_SPLASH). Setting it to -1 ends the run loop.
	 */
	private static byte gameState;
	public static final byte STATE_SPLASH = 0;
	public static final byte STATE_TITLE = 1;
	public static final byte STATE_LOADING = 2;
	public static final byte STATE_MENU = 3;
	public static final byte STATE_PLAY = 4;
	public static final byte STATE_SOUND_PROMPT = 6;
	/**
	 * Menu sub-screen while gameState is STATE_MENU. It is set through setPaintMode so that the
	 * text or loading data for the mode is prepared first.
	 */
	private byte paintMode;
	public static final byte MODE_MENU = 0;
	public static final byte MODE_LOADING = 1;
	public static final byte MODE_ABOUT = 2;
	public static final byte MODE_HELP = 3;
	public static final byte MODE_OPTIONS = 4;
	public static final byte MODE_EXIT = 5;
	public static final byte MODE_STORY = 6;
	/**
	 * Sub-screen inside STATE_PLAY. updateScreenInput, updateGameState and drawStateScreen all
	 * switch on it.
	 */
	public static byte screenState;
	public static final byte SCREEN_PLAY = 0;
	public static final byte SCREEN_PAUSE = 1;
	public static final byte SCREEN_CLEARED = 2;
	public static final byte SCREEN_ENDING = 3;
	public static final byte SCREEN_GAME_OVER = 4;
	public static final byte SCREEN_QUIT = 6;
	/**
	 * Pause sub-screen. 0 is the sliding pause menu, 1 resumes play, 2 is the sound toggle, 3 is
	 * help pages and 4 quits to the menu.
	 */
	private byte subState;
	private final byte DIR_UP = 0;
	private final byte DIR_DOWN = 1;
	private final byte DIR_LEFT = 2;
	private final byte DIR_RIGHT = 3;
	private final byte DIR_NONE = 4;
	/**
	 * The play field is 176x192. drawHud fills the remaining 16 rows, y 192 to 208, of the
	 * 208-pixel canvas.
	 */
	public static final int SCREEN_WIDTH = 176;
	public static final int SCREEN_HEIGHT = 192;
	public final int canvasHeight = 208;
	/**
	 * World coordinates of the view's top-left corner. Actors are tested and drawn at their
	 * position minus the camera.
	 */
	public static int cameraX;
	public static int cameraY;
	private Player midiPlayer;
	private boolean musicEnabled;
	public static Image[] menuImages = new Image[2];
	public static Image[] gameImages = new Image[6];
	public static Image[] hudImages = new Image[3];
	public static Image[] textImages = new Image[2];
	public static Image endImage;
	static Random random = new Random();
	public static byte levelId;
	/**
	 * Shared loader and data holder for images, texts, maps and the per-level spawn tables that
	 * this class indexes by levelId.
	 */
	public static resources resources = new resources();
	public static int lastKey;
	public static Hero player;
	/**
	 * Fixed actor pools, created by initActors. towers receive enemies from spawnEnemyAt, bullets
	 * receive shots from spawnBullets, particles receive shots from spawnEnemyShots, and traps,
	 * effects, gates and walls have their own spawn methods.
	 */
	public static Tower[] towers = new Tower[10];
	public static Projectile[] bullets = new Projectile[20];
	public static Projectile[] particles = new Projectile[25];
	public static Boss[] traps = new Boss[16];
	public static StatLabel[] effects = new StatLabel[10];
	public static Gate[] gates = new Gate[10];
	public static Bullet[] walls = new Bullet[7];
	Thread gameThread;
	private int blinkTick;
	private int flashIndex;
	/**
	 * Title animation counters used by drawTitleScroll: slideOffset slides the two halves in,
	 * stripeCount grows the centre line, stripeRow spreads the lines, and frameTick is the 0 to 20
	 * cycle that times them.
	 */
	int slideOffset = 0;
	int stripeCount = 0;
	int stripeRow = 0;
	int frameTick = 0;
	int fadeTick = 0;
	boolean fadeOut = false;
	static int loadingIndex;
	private byte loadTick;
	/**
	 * Screen positions of the five picture clips on the story and loading screens. drawStoryScreen
	 * hides a clip by subtracting 500 from its y, and MODE_STORY input adds the 500 back.
	 */
	int[] labelX = { 109, 93, 72, 55, 53 };
	int[] labelY = { 36, 63, 46, 24, 44 };
	int menuTick = 0;
	/**
	 * Makes sure resources.load(1) is started only once per loading pass. updateLoading clears it
	 * before loading and sets it again when loadComplete is seen.
	 */
	static boolean canUpdate = true;
	public boolean popupShown;
	public byte popupX;
	public byte popupPhase;
	/**
	 * drawFlash uses flashIndex 0 to 2 to pick the first banner's colour, and flashIndex + 3 for
	 * the second, so the two banners cycle through different triples.
	 */
	private int[] barColors = { 16711680, 16776960, 255, 255, 16711680, 16776960 };
	private int hudYOffset = 208;
	private int targetLane = 0;
	int lanePickA;
	int lanePickB;
	int lanePickC;
	private int sliderX = 0;
	private int slideY;
	private int sliderLimit = 50;
	private int sliderOffset = 0;
	private int sliderTarget = 50;
	private byte pausePhase;
	private boolean textDone;
	private boolean pendingFlag;
	/**
	 * y of the first line in drawScrollingText. It starts at 180, drops by 2 each frame, and goes
	 * back to 180 when the scroll ends.
	 */
	private int textScroll = 180;
	int iconFrame = 0;
	int barFrame = 0;
	int[] barPalette = { 8906520, 15602451 };
	/**
	 * Per-lane scores. Weapon tiers switch at 150 and 300 (tier 1 at 150 or more, tier 2 at 300 or
	 * more). drawHud shows a score as a bar of score / 10 pixels out of 45.
	 */
	static int waveProgress = 0;
	static int laneScoreA = 0;
	static int laneScoreB = 0;
	static int laneScoreC = 0;
	static int fxIndex = -1;
	private String[] textLines;
	/**
	 * One row per visible actor: {pool index, kind, depth}. The kinds are 0 player, 1 tower, 2
	 * wall, 4 gate and 5 trap. The pools give at most 1+10+7+10+16 = 44 rows, within the 60
	 * allocated.
	 */
	int[][] drawOrder = new int[60][3];
	int drawCount;
	int drawIndex;
	public int lastEnemyType = 0;
	public int heroFrame;
	/**
	 * Tier 0 to 2 for each of the three lanes. applyUpgrades turns lane and tier into the weapon
	 * number lane*3 + tier, for example lane 1 at tier 2 gives weapon 5.
	 */
	public int[] upgradeLevels = new int[3];
	public int upgradeLane;
	public boolean upgradeReady = false;
	int popupTimer = 0;
	boolean levelUpShown = false;
	public int scrollLimitX = 0;
	int updatePhase = 0;
	private int liveTowers;
	public static int scrollStep;
	private int bgScroll = 4;
	private final byte stateRest = 4;
	int facing;
	int lastDir;
	int lastTargetX;
	int lastTargetY;
	int moveSpeedX = 16;
	int moveSpeedY = 16;
	private byte wallIndex = 0;
	private byte[] wallGroups = { 0, -1, -1, -1, 1, -1, -1, -1, -1, 2, -1, -1, 3, 4, 5, -1, 6, -1, -1 };
	public static byte bossPhase;
	private static byte waveIndex;
	public static byte frameDelay;
	/**
	 * x positions where traps drop. The first index is the group (0 for level 1, 1 for level 9),
	 * the second is the row, and the third is the position. Rows have 4 or 3 entries, matching the
	 * count passed to spawnWave and spawnAnimated.
	 */
	private static final int[][][] waveX = { { { 751, 816, 881, 946 }, { 783, 848, 913, 978 }, { 304, 337, 368, 401 } },
			{ { 624, 688, 752, 816 }, { 656, 720, 784, 848 }, { 977, 1009, 1041 }, { 1169, 1201, 1233 } } };
	private byte trapIndex = 0;
	private byte gateIndex = 0;
	/**
	 * Indexed by levelId, and -1 means the level has no gates. Only levels 4 and 12 map to gate
	 * groups, 0 and 1.
	 */
	private byte[] gateGroups = { -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1 };
	private int[] towerColors = { 16777011, 16763904, 16763904, 16750848 };
	static byte flickerFrame;
	static boolean endActive = true;
	private int offsetX;
	private int offsetY;
	public int playerSpeed = 2;
	static int focusX;
	static int focusY;
	int focusTimer = 0;
	public boolean focusActive = false;
	public int focusFrame = 0;
	public int endCounter = 0;
	public boolean upgradeRequested = false;
	private int failTimer = 0;
	public boolean levelReady = false;
	/**
	 * cameraY limits for the levels with a vehicle: index 0 is level 4 and index 1 is level 12.
	 * checkLevelExit dismounts the player once cameraY drops below the limit.
	 */
	private final int dismountHeights[] = new int[] { 530, 25 };
	private int dismountIndex = -1;
	private boolean loadedOnce;
	public static byte enemyCount = 0;
	/**
	 * Six spawn-queue slots. Column 0 is the mode (0 spawns once, 1 repeats), 1 is the enemy-table
	 * index, 2 is a frame counter, 3 is the count that column 2 must reach, 4 is the busy flag and
	 * 5 is the entry side.
	 */
	byte[][] enemySlots = new byte[6][6];
	final byte stateIdle = 0;
	final byte stateMove = 1;
	final byte stateAttack = 2;
	final byte stateDead = 3;
	final byte stateSpawn = 4;
	final byte stateFade = 5;
	int eventCounter;
	int maxEnemies = 0;
	/**
	 * Shared typewriter and paging state. wrapText fills pageLines (30 rows) and counts them in
	 * wrapCount, pageIndex selects the page, lineIndex and charCount track the typing position,
	 * and wrapEnd turns true when a page is fully shown.
	 */
	static String[] pageLines = new String[30];
	static boolean wrapEnd;
	static int currentLine = -1;
	static final int LINE_LIMIT = 50;
	static int linesPerPage;
	static int pageIndex;
	static int lineIndex = 0;
	static int totalLines = -1;
	static int charCount = 0;
	static final int FRAME_A = 0;
	static final int FRAME_B = 1;
	static final int FRAME_C = 2;
	static String[] wrappedLines;
	static int[] pageBreaks = null;
	static int wrapCount;

	/**
	 * The pools are filled before the loop thread starts, because every update and draw step walks
	 * them. The splash image and the music are loaded after the thread is running.
	 */
	public FireGameCanvas()
	{
		initActors();
		this.gameThread = new Thread(this);
		this.gameThread.start();
		cameraY = 0;
		cameraX = 0;
		lastTargetX = lastTargetY = 0;
		changeState(STATE_SPLASH);
		loadMusic();
	}

	/**
	 * Puts a new object in every pool slot and replaces any earlier ones. clearActors leaves the
	 * pools full of nulls, so setupLevel calls this again whenever loadedOnce has been cleared.
	 */
	private void initActors() {
		player = new Hero(this);
		for (int i = 0; i < bullets.length; i++) {
			bullets[i] = new Projectile(this);
		}
		for (int i = 0; i < particles.length; i++) {
			particles[i] = new Projectile(this);
		}
		for (int i = 0; i < towers.length; i++) {
			towers[i] = new Tower(this);
		}
		for (int i = 0; i < traps.length; i++) {
			traps[i] = new Boss(this);
		}
		for (int i = 0; i < effects.length; i++) {
			effects[i] = new StatLabel(this);
		}
		for (int i = 0; i < gates.length; i++) {
			gates[i] = new Gate(this);
		}
		for (int i = 0; i < walls.length; i++) {
			walls[i] = new Bullet(this);
		}
		for (int i = 0; i < enemySlots.length; i++) {
			enemySlots[i][3] = 0;
		}
	}

	/**
	 * Only the most recent key code is kept, so a second press before the loop reads it replaces
	 * the first.
	 */
	public void keyPressed(final int keyCode)
	{
		FireGameCanvas.lastKey = keyCode;
	}

	/**
	 * The argument is ignored. Handlers call keyReleased with any value simply to clear lastKey,
	 * so the same press is not handled again next frame.
	 */
	public void keyReleased(final int keyCode) {
		FireGameCanvas.lastKey = 0;
	}

	/**
	 * First step of each frame: reads lastKey for the current state. The sound prompt accepts -7
	 * (start without music) or -6, -5 and 5 (start with music), and clears lastKey after any key.
	 */
	public void updateByState() {
		switch (FireGameCanvas.gameState) {
		case STATE_MENU:
			updateMenuInput();
			break;
		case STATE_PLAY:
			updateScreenInput();
			break;
		case STATE_SOUND_PROMPT:
			switch (FireGameCanvas.lastKey) {
			case -7:
				changeState(STATE_TITLE);
				break;
			case -6:
			case -5:
			case KEY_NUM5:
				this.musicEnabled = true;
				this.setMusicPlaying(true);
				changeState(STATE_TITLE);
				break;
			}
			this.keyReleased(0);
			break;
		}
	}

	/**
	 * Loads what the new state needs before gameState is assigned, so the paint thread sees the
	 * new state only once its data is ready. A missing splash image is ignored and leaves
	 * gameImages[0] unchanged.
	 */
	public void changeState(final byte newState) {
		switch (newState) {
		case STATE_SPLASH: {
			try {
				FireGameCanvas.gameImages[0] = FireGameCanvas.resources.loadImage(FireGameCanvas.resources.resourcePath("menu/L0"));
			}
			catch (Exception ex) {}
			break;
		}
		case STATE_TITLE: {
			FireGameCanvas.resources.initMenu();
			break;
		}
		case STATE_LOADING: {
			FireGameCanvas.resources.initLoading();
			break;
		}
		case STATE_MENU: {
			FireGameCanvas.resources.initMenu();
			break;
		}
		case STATE_PLAY: {
			FireGameCanvas.resources.initPlay();
			this.menuIndex = 0;
			break;
		}
		}
		FireGameCanvas.gameState = newState;
	}

	/**
	 * Before the ending screen is shown, the level image in gameImages[1] is released and the
	 * ending image is loaded in its place. System.gc gives the heap a chance to reclaim the old
	 * image first.
	 */
	private void setScreenState(final byte newScreen) {
		switch (newScreen) {
		case SCREEN_ENDING:
			FireGameCanvas.gameImages[1] = null;
			try {
				FireGameCanvas.endImage = Image.createImage(FireGameCanvas.resources.resourcePath("end"));
			}
			catch (Exception ex) {}
			System.gc();
			break;
		}
		FireGameCanvas.screenState = newScreen;
	}

	/**
	 * About and help only pick the text array that drawCredits lists. Loading and story also reset
	 * and start the loader in resources.
	 */
	private void setPaintMode(final byte mode) {
		switch (mode) {
		case MODE_LOADING:
		case MODE_STORY:
			FireGameCanvas.resources.resetLoading();
			FireGameCanvas.resources.initLoading();
			break;
		case MODE_ABOUT:
			this.textLines = FireGameCanvas.resources.texts[1];
			break;
		case MODE_HELP:
			this.textLines = FireGameCanvas.resources.texts[0];
			break;
		}
		this.paintMode = mode;
	}

	/**
	 * While the canvas is hidden, music stops and a running game switches to the pause screen.
	 * showNotify restarts the music, but play stays paused until the player resumes from the menu.
	 */
	public void hideNotify() {
		if (this.musicEnabled) this.setMusicPlaying(false);
		if (FireGameCanvas.screenState == SCREEN_PLAY) this.setScreenState(SCREEN_PAUSE);
	}

	public void showNotify() {
		if (this.musicEnabled) this.setMusicPlaying(true);
	}

	/**
	 * Each frame reads the clock, runs input, logic and a synchronous repaint, then busy-waits
	 * until 50 ms have passed since the frame started. A slow frame is not shortened. Any
	 * exception ends the loop without destroyApp.
	 */
	public void run() {
		long startTick;
		try
		{
			while (FireGameCanvas.gameState != -1)
			{
				startTick = System.currentTimeMillis() + 50;
				updateByState();
				updateStateLogic();
				this.repaint();
				this.serviceRepaints();
				Thread.yield();
				while (startTick > System.currentTimeMillis()) {}
			}
			GroundFire.instance.destroyApp(true);
		}
		catch (Exception e) {
			System.out.println("run error:" + e);
		}
	}

	/**
	 * Errors while drawing are only printed, so a frame that fails to draw does not stop the loop.
	 */
	public void paint(final Graphics g) {
		try
		{
			g.setFont(FireGameCanvas.uiFont);
			switch (FireGameCanvas.gameState) {
			case STATE_SPLASH:
			case STATE_TITLE:
				drawMenuState(g);
				break;
			case STATE_LOADING:
				drawLoadingScreen(g);
				break;
			case STATE_MENU:
				drawPaintMode(g);
				break;
			case STATE_PLAY:
				drawStateScreen(g);
				break;
			case STATE_SOUND_PROMPT:
				drawSoundPrompt(g);
				break;
			}
		}
		catch (Exception ex) {
			System.out.println("err paint : " + ex + ",,,state: " + FireGameCanvas.gameState);
		}
	}

	/**
	 * Title animation, also used to draw the main menu. frameTick cycles 0 to 20. On even ticks
	 * slideOffset grows by 11 until it reaches 176 (16 steps), while the two images slide in from
	 * the left and the right.
	 */
	public void drawTitleScroll(final Graphics g) {
		this.frameTick = (this.frameTick < 20) ? (this.frameTick + 1) : 0;
		if (this.frameTick % 2 == 0 && this.slideOffset < 176) {
			this.slideOffset += 11;
		}
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.drawImage(FireGameCanvas.gameImages[0], 0, 0, 20);
		g.drawImage(FireGameCanvas.gameImages[1], this.slideOffset - 176, 0, 20);
		g.drawImage(FireGameCanvas.gameImages[2], 176 - this.slideOffset, 0, 20);
		g.setColor(3638883);
		if (this.slideOffset == 176 && this.stripeRow == 0) {
			if (this.frameTick % 3 == 0 && this.stripeCount < 5) this.stripeCount++;
			// The centre line grows every third tick. Its width is 16*(2n+1) pixels centred at x
			// 88; at n = 5 it starts at x 0 and is 176 wide, covering the screen.
			g.fillRect(80 - this.stripeCount * 16, 149, 16 * (2 * this.stripeCount + 1), 1);
		}
		// Once the line is full width, a pair of lines moves 7 px up and down per step until
		// stripeRow reaches 7, 49 px from y 149.
		if (this.stripeCount == 5 && this.stripeRow < 7) {
			if (this.frameTick % 2 == 0)
				if (this.stripeRow < 7) this.stripeRow++;
			g.fillRect(0, 149 + this.stripeRow * 7, 176, 1);
			g.fillRect(0, 149 - this.stripeRow * 7, 176, 1);
		}
		if (this.stripeRow == 7) {
			// gameState is switched to STATE_MENU from inside paint. From then on updateMenuInput
			// handles keys and this method keeps drawing the finished menu.
			FireGameCanvas.gameState = STATE_MENU;
			g.drawImage(FireGameCanvas.gameImages[4], 0, 100, 20);
			FireGameCanvas.resources.drawClip(g, 0, 0, 40, 84, 62, 104, gameImages[3]);

			g.setClip(0, 0, 176, 208);
			// frameTick runs 0 to 20, so the highlight shows on 15 of every 21 frames and appears
			// to blink.
			if (frameTick < 15)
			{
				// highlight of the selected menu entry
				if (menuIndex != 4)
					FireGameCanvas.resources.drawClip(g, 0, 85 + (menuIndex) * 16, 40, 16, 62, 104 + 16 * menuIndex, gameImages[3]);
				else
					FireGameCanvas.resources.drawClip(g, 0, 85 + (menuIndex) * 16, 40, 17, 62, 104 + 16 * menuIndex, gameImages[3]);
			}
			g.setClip(0, 0, 176, 208);
			if (this.fadeOut) {
				if (this.fadeTick < 23) {
					this.fadeTick++;
				}
				g.setColor(0);
				if (this.fadeTick < 16) {
					// Twelve 16 px columns each fill fadeTick px from their right side. The
					// screen is covered at 16, and the fade finishes at 23, when the chosen entry
					// opens.
					for (int i = 0; i < 12; ++i) {
						g.fillRect(i * 16 + 16 - this.fadeTick, 0, this.fadeTick, 208);
					}
				}
				else {
					g.fillRect(0, 0, 176, 208);
				}
			}
			// At fadeTick 23 the chosen entry opens, and the fade fields and eventCounter are
			// reset for the next time the menu is used.
			if (this.fadeTick == 23) {
				switch (menuIndex) {
				case 0:
					FireGameCanvas.levelId = 0;
					// textDone becomes true once the story has scrolled to its end or been
					// skipped, so later starts go straight to loading.
					if (!this.textDone) {
						this.setPaintMode(MODE_STORY);
					}
					else {
						this.setPaintMode(MODE_LOADING);
					}
					break;
				case 1:
					this.setPaintMode(MODE_OPTIONS);
					break;
				case 2:
					this.setPaintMode(MODE_HELP);
					break;
				case 3:
					this.setPaintMode(MODE_ABOUT);
					break;
				case 4:
					this.setPaintMode(MODE_EXIT);
					break;
				}
				this.eventCounter = 0;
				this.fadeOut = false;
				this.fadeTick = 0;
			}
		}
	}

	private void drawMenuState(Graphics g) {
		switch (FireGameCanvas.gameState) {
		case STATE_SPLASH:
			g.drawImage(FireGameCanvas.gameImages[0], 0, 0, 20);
			break;
		case STATE_TITLE:
			drawTitleScroll(g);
			break;
		}
	}

	/**
	 * The unsigned shift clears the sign bit, so the result is in 0 to n-1. n must be positive,
	 * because n = 0 throws ArithmeticException.
	 */
	static int randomInt(int n) {
		return (FireGameCanvas.random.nextInt() >>> 1) % n;
	}

	/**
	 * Draws entry index of texts[0] at x 88, the middle of the 176-px screen, with the anchor the
	 * caller gives.
	 */
	static void drawStatusText(final Graphics g, final int index, final int y, int anchor) {
		g.drawString(resources.texts[0][index], 88, y, anchor);
	}

	/**
	 * For levels 0, 4, 8, 12 and 16, drawLoadingScreen has already drawn gameImages[1], so it is
	 * drawn here only for the other levels.
	 */
	private void drawLoading(final Graphics g) {
		g.setClip(0, 0, 176, 208);
		if (levelId != 0 && levelId != 4 && levelId != 8 && levelId != 12 && levelId != 16)
		{
			g.drawImage(gameImages[1], 0, 0, 20);
		}
		// loadTick cycles 0 to 20. The tip colour alternates each frame, and "Loading..." is
		// hidden on ticks 0, 10 and 20, which gives a short blink.
		this.loadTick = (byte) ((this.loadTick < 20) ? (this.loadTick + 1) : 0);
		// A new tip is drawn from randomInt(6) only while menuTick is below 1. After that,
		// loadingIndex keeps its value and the same tip stays on screen.
		if (this.menuTick < 1) {
			loadingIndex = randomInt(6);
		}
		if (this.loadTick % 2 == 0) g.setColor(15789615);
		else { g.setColor(15535185); }
		drawStatusText(g, loadingIndex, 138, 17);
		if (loadTick % 10 != 0) FireGameCanvas.resources.drawText(g, "Loading...", 88, 183, 17);
	}

	/**
	 * Story screen: the five clips are drawn over gameImages[1], and resources.introLines scrolls
	 * over them.
	 */
	private void drawStoryScreen(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.drawImage(FireGameCanvas.gameImages[1], 0, 0, 20);
		FireGameCanvas.resources.drawClip(g, 0, 116, 40, 41, this.labelX[0], this.labelY[0], gameImages[2]);
		FireGameCanvas.resources.drawClip(g, 0, 0, 56, 35, this.labelX[1], this.labelY[1], gameImages[2]);
		FireGameCanvas.resources.drawClip(g, 0, 35, 45, 51, this.labelX[2], this.labelY[2], gameImages[2]);
		FireGameCanvas.resources.drawClip(g, 0, 86, 54, 30, this.labelX[3], this.labelY[3], gameImages[2]);
		FireGameCanvas.resources.drawClip(g, 0, 157, 28, 49, this.labelX[4], this.labelY[4], gameImages[2]);
		drawScrollingText(g, resources.introLines);
		// When the old menuTick is 13k+1, label k moves 500 px up and out of view; for example,
		// the step from 14 to 15 hides label 1. At 65 (5*13) the counter stops, so no index past 4
		// is used.
		if (this.menuTick / 13 != 5) {
			if (this.menuTick++ % 13 == 1) {
				this.labelY[this.menuTick / 13] = this.labelY[this.menuTick / 13] - 500;
			}
		}
		else {
			menuTick = 65;
		}
	}

	/**
	 * For levels 0, 4, 8, 12 and 16 (k = levelId/4), clips 0 to k-1 are drawn still and clip k
	 * blinks on even menuTick, taken from a second column of the strip. For example, level 8 shows
	 * clips 0 and 1 and blinks clip 2.
	 */
	private void drawLoadingScreen(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		switch (FireGameCanvas.levelId) {
		case 0:
			g.drawImage(FireGameCanvas.gameImages[1], 0, 0, 20);
			if (this.menuTick % 2 == 0)
				FireGameCanvas.resources.drawClip(g, 40, 116, 40, 41, this.labelX[0], this.labelY[0], gameImages[2]);
			drawLoading(g);
			break;
		case 4:
			g.drawImage(FireGameCanvas.gameImages[1], 0, 0, 20);
			FireGameCanvas.resources.drawClip(g, 0, 116, 40, 41, this.labelX[0], this.labelY[0], gameImages[2]);
			if (this.menuTick % 2 == 0)
				FireGameCanvas.resources.drawClip(g, 55, 0, 55, 35, this.labelX[1], this.labelY[1], gameImages[2]);
			drawLoading(g);
			break;
		case 8:
			g.drawImage(FireGameCanvas.gameImages[1], 0, 0, 20);
			FireGameCanvas.resources.drawClip(g, 0, 116, 40, 41, this.labelX[0], this.labelY[0], gameImages[2]);
			FireGameCanvas.resources.drawClip(g, 0, 0, 56, 35, this.labelX[1], this.labelY[1], gameImages[2]);
			if (this.menuTick % 2 == 0)
				FireGameCanvas.resources.drawClip(g, 45, 34, 45, 51, this.labelX[2], this.labelY[2] - 1, gameImages[2]);
			drawLoading(g);
			break;
		case 12:
			g.drawImage(FireGameCanvas.gameImages[1], 0, 0, 20);
			FireGameCanvas.resources.drawClip(g, 0, 116, 40, 41, this.labelX[0], this.labelY[0], gameImages[2]);
			FireGameCanvas.resources.drawClip(g, 0, 0, 56, 35, this.labelX[1], this.labelY[1], gameImages[2]);
			FireGameCanvas.resources.drawClip(g, 0, 35, 45, 51, this.labelX[2], this.labelY[2], gameImages[2]);
			if (this.menuTick % 2 == 0)
				FireGameCanvas.resources.drawClip(g, 54, 86, 54, 30, this.labelX[3], this.labelY[3], gameImages[2]);
			drawLoading(g);
			break;
		case 16:
			g.drawImage(FireGameCanvas.gameImages[1], 0, 0, 20);
			FireGameCanvas.resources.drawClip(g, 0, 116, 40, 41, this.labelX[0], this.labelY[0], gameImages[2]);
			FireGameCanvas.resources.drawClip(g, 0, 0, 56, 35, this.labelX[1], this.labelY[1], gameImages[2]);
			FireGameCanvas.resources.drawClip(g, 0, 35, 45, 51, this.labelX[2], this.labelY[2], gameImages[2]);
			FireGameCanvas.resources.drawClip(g, 0, 86, 54, 30, this.labelX[3], this.labelY[3], gameImages[2]);
			if (this.menuTick % 2 == 0)
				FireGameCanvas.resources.drawClip(g, 28, 157, 28, 49, this.labelX[4], this.labelY[4], gameImages[2]);
			drawLoading(g);
			break;
		default:
			drawLoading(g);
		}
	}

	/**
	 * Called every loading frame. The loader is started once and then polled through loadComplete.
	 * setupLevel must run before updateMap, because it sets the camera that updateMap uses to
	 * build the visible map region.
	 */
	private void updateLoading() {
		menuTick++;
		if (FireGameCanvas.canUpdate) {
			FireGameCanvas.canUpdate = false;
			FireGameCanvas.resources.load(1);
		}
		if (resources.loadComplete) {
			setupLevel();
			menuTick = 0;
			updateMap();
			changeState(STATE_PLAY);
			FireGameCanvas.canUpdate = true;
			if (this.musicEnabled) setMusicPlaying(true);
		}
	}

	/**
	 * Slides a 50-px label in from the right edge at 3 px per frame. For example, popupX goes 0,
	 * 3, …, 48, 51, is clamped to 50, and waits while popupPhase counts from 1 to 11. It then
	 * moves back 3 px per frame, and once popupX goes below 0 the popup is switched off.
	 */
	public void drawPopup(final Graphics g) {

		if (this.popupShown) {
			g.setClip(0, 0, 176, 208);
			g.setColor(16777215);
			if (player.scrollMode) FireGameCanvas.resources.drawClip(g, 0, 0, 50, 14, 176 - this.popupX, 174, hudImages[2]);
			else FireGameCanvas.resources.drawClip(g, 50, 0, 50, 14, 176 - this.popupX, 174, hudImages[2]);
			if (this.popupPhase == 0) {
				if (this.popupX >= 50) {
					this.popupX = 50;
				}
				else {
					this.popupX += 3;
				}
			}
			else if (this.popupPhase > 10) {
				this.popupX -= 3;
			}
			if (this.popupX == 50) { ++this.popupPhase; }
			else if (this.popupX < 0) { this.popupShown = !this.popupShown; }
		}
	}

	/**
	 * Levels whose levelTypes entry is 1 never show the banners. Otherwise, while no tower is
	 * alive, two banners flash through barColors, one colour step per frame.
	 */
	public void drawFlash(final Graphics g) {
		if (resources.levelTypes[FireGameCanvas.levelId] == 1) return;
		if (this.liveTowers == 0) {
			g.setClip(0, 0, 176, 192);
			this.flashIndex = (this.flashIndex < 2) ? (this.flashIndex + 1) : 0;
			for (int i = 0; i < 2; ++i) {
				if (i == 0) g.setColor(this.barColors[this.flashIndex]);
				else g.setColor(this.barColors[this.flashIndex + 3]);
				FireGameCanvas.resources.drawBanner(g, 88, i * 7 + 2);
			}
		}
	}

	/**
	 * Levels 3, 7, 11, 15 and 18 count as boss levels. For them checkLevelExit ignores the
	 * player's position, and updateGame skips the towers' think step.
	 */
	public boolean isBossLevel() {
		if (FireGameCanvas.levelId != 3 && FireGameCanvas.levelId != 7 && FireGameCanvas.levelId != 11
				&& FireGameCanvas.levelId != 15 && FireGameCanvas.levelId != 18) {
			return false;
		}
		return true;
	}

	/**
	 * The MIDI player is realized and prefetched once. If createPlayer fails, midiPlayer stays
	 * null and setMusicPlaying does nothing.
	 */
	public void loadMusic() {
		try {
			midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/game.mid"), "audio/midi");
			midiPlayer.realize();
			midiPlayer.prefetch();
		} catch (MediaException e) {
		} catch (IOException e2)
		{
			System.out.println("createMusic:   " + e2);
		}
	}

	/**
	 * A loop count of -1 makes the player repeat without end. Errors are printed and otherwise
	 * ignored.
	 */
	public void setMusicPlaying(boolean on) {
		try {
			if (midiPlayer != null) {
				if (on) {
					midiPlayer.setLoopCount(-1);
					midiPlayer.start();
				} else {
					midiPlayer.stop();
				}
			}
		} catch (Exception e) {

			System.out.println("musicSet err: " + e + ",off:" + on);
		}
	}

	/**
	 * Second step of each frame. The splash screen lasts until the post-incremented flashIndex
	 * exceeds 25 (27 frames). On the title, key -6 skips the animation by jumping its counters to
	 * their final values.
	 */
	public void updateStateLogic() {
		switch (FireGameCanvas.gameState) {
		case STATE_SPLASH: {
			if (this.flashIndex++ > 25) {
				changeState(STATE_SOUND_PROMPT);
			}
			break;
		}
		case STATE_TITLE:
			if (FireGameCanvas.lastKey == -6) {
				FireGameCanvas.lastKey = 0;
				this.eventCounter = 0;
				this.slideOffset = 176;
				this.stripeRow = 7;
			}
			break;
		case STATE_LOADING:
			// Levels 0, 4, 8, 12 and 16 begin a new group of levels, so the weapon level, lane and
			// lane tiers go back to 0 before loading.
			if (FireGameCanvas.levelId == 0 || FireGameCanvas.levelId == 4 || FireGameCanvas.levelId == 8
					|| FireGameCanvas.levelId == 12 || FireGameCanvas.levelId == 16)
			{
				this.targetLane = 0;
				Hero.weaponLevel = 0;
				upgradeLane = 0;
				upgradeLevels[0] = 0;
				upgradeLevels[1] = 0;
				upgradeLevels[2] = 0;
			}
			updateLoading();
			break;
		case STATE_MENU:
			updateEndScreen();
			break;
		case STATE_PLAY:
			updateGameState();
			break;
		}
	}

	/**
	 * Steps menuIndex toward lowerLimit and wraps to topValue. On the main menu, moveOptionUp(0,
	 * 4) turns 0 into 4.
	 */
	public void moveOptionUp(int lowerLimit, int topValue) {
		if (this.menuIndex != lowerLimit) {
			this.menuIndex--;
		} else {
			this.menuIndex = topValue;
		}
	}

	public void moveOptionDown(int topLimit, int bottomValue) {
		if (this.menuIndex != topLimit) {
			this.menuIndex++;
		} else {
			this.menuIndex = bottomValue;
		}
	}

	/**
	 * labels[0] is centred near the top. labels[1] and labels[2] sit in the bottom-left and
	 * bottom-right corners (anchors BOTTOM|LEFT and BOTTOM|RIGHT).
	 */
	private void drawSoundPrompt(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		FireGameCanvas.resources.drawText(g, FireGameCanvas.resources.labels[0], 88, 30, 17);
		FireGameCanvas.resources.drawText(g, FireGameCanvas.resources.labels[1], 3, 205, 36);
		FireGameCanvas.resources.drawText(g, FireGameCanvas.resources.labels[2], 173, 205, 40);
	}

	/**
	 * Menu input for each paintMode. Every path ends by clearing lastKey, so each press acts once.
	 * MODE_LOADING needs no key: it moves straight to STATE_LOADING on its first update.
	 */
	private void updateMenuInput() {
		switch (this.paintMode) {
		case MODE_MENU:
			switch (FireGameCanvas.lastKey) {
			case -6:
			case -5:
			case KEY_NUM5:
				// Selection only starts the fade. drawTitleScroll opens the entry once fadeTick
				// reaches 23.
				fadeOut = true;
				break;
			case -2:
			case KEY_NUM8:
				this.moveOptionDown(4, 0);
				break;
			case -1:
			case KEY_NUM2:
				this.moveOptionUp(0, 4);
				break;
			}
			break;
		case MODE_LOADING:
			if (musicEnabled) setMusicPlaying(true);
			changeState(STATE_LOADING);
			break;
		case MODE_ABOUT:
			if (lastKey == -7) {
				menuIndex = 0;
				this.setPaintMode(MODE_MENU);
				resetTextState();
				this.keyReleased(-7);
			}
			break;
		case MODE_HELP:
			if (FireGameCanvas.lastKey == -7) {
				this.menuIndex = 0;
				this.setPaintMode(MODE_MENU);
				resetTextState();
				this.keyReleased(-7);
			}
			break;
		case MODE_OPTIONS:
			switch (FireGameCanvas.lastKey) {
			case -5:
			case -6:
			case KEY_NUM5:
				musicEnabled = !musicEnabled;
				if (musicEnabled) { setMusicPlaying(true); }
				else { this.setMusicPlaying(false); }
				break;
			case -7:
				this.setPaintMode(MODE_MENU);
				break;
			}
			break;
		case MODE_EXIT:
			switch (FireGameCanvas.lastKey) {
			case -5:
			case -6:
			case KEY_NUM5:
				// A gameState of -1 makes the run loop finish its frame and then call destroyApp.
				gameState = -1;
				if (musicEnabled)
				{
					musicEnabled = false;
					this.setMusicPlaying(false);
				}
				break;
			case -7:
				this.setPaintMode(MODE_MENU);
				break;
			}
			break;
		case MODE_STORY:
			// Any key skips the story, and a story that has already finished also ends here. In
			// both cases loading starts.
			if (FireGameCanvas.lastKey != 0 || this.textDone) {
				this.textDone = true;
				// Puts back every label hidden so far: label k is lifted on the tick that takes
				// menuTick to 13k+2, so (menuTick+11)/13 of them are hidden. Only five labels exist.
				for (int i = 0; i < (this.menuTick + 11) / 13; ++i) {
					if (i != 5) {
						this.labelY[i] += 500;
					}
				}
				this.setPaintMode(MODE_LOADING);
			}
			this.keyReleased(0);
			break;
		}
		this.keyReleased(0);
	}

	/**
	 * Play input. In normal play, keys go to the mounted or the plain handler, -6 pauses, and #
	 * moves to the next lane.
	 */
	private void updateScreenInput() {
		switch (FireGameCanvas.screenState) {
		case SCREEN_PLAY:
			if (FireGameCanvas.player.isAlive()) {
				if (Fighter.vehicle != null) { FireGameCanvas.player.handleMountedKey(FireGameCanvas.lastKey); }
				else { FireGameCanvas.player.handleKey(FireGameCanvas.lastKey); }
			}
			if (FireGameCanvas.lastKey == -6) {
				this.setScreenState(SCREEN_PAUSE);
				this.keyReleased(0);
			}
			// # cycles lanes 0, 1, 2, 0 and picks each lane's tier from its score: below 150 gives
			// tier 0, 150 to 299 tier 1, and 300 or more tier 2. For example, laneScoreB = 200
			// gives weapon 4. upgradeReady is set so that updateGame does not overwrite this
			// choice through applyUpgrades.
			if (FireGameCanvas.lastKey == KEY_POUND) {
				iconFrame = 0;
				if (laneScoreA < 150) { this.lanePickA = 0; }
				else if (laneScoreA >= 150 && laneScoreA < 300) this.lanePickA = 1;
				else this.lanePickA = 2;
				if (laneScoreB < 150) this.lanePickB = 3;
				else if (laneScoreB >= 150 && laneScoreB < 300) this.lanePickB = 4;
				else this.lanePickB = 5;
				if (laneScoreC < 150) this.lanePickC = 6;
				else if (laneScoreC >= 150 && laneScoreC < 300) this.lanePickC = 7;
				else this.lanePickC = 8;
				if (this.targetLane < 2) { this.targetLane++; }
				else { this.targetLane = 0; }
				if (this.targetLane == 0) {
					upgradeLane = 0;
					FireGameCanvas.player.setWeapon((byte) lanePickA);
				} else if (this.targetLane == 1) {
					upgradeLane = 1;
					FireGameCanvas.player.setWeapon((byte) lanePickB);
				} else if (targetLane == 2) {
					upgradeLane = 2;
					FireGameCanvas.player.setWeapon((byte) lanePickC);
				}
				upgradeReady = true;
				FireGameCanvas.lastKey = 0;
			}
			break;
		case SCREEN_PAUSE:
			switch (subState) {
			case 0:
				switch (FireGameCanvas.lastKey) {
				case -5:
				case -6:
				case KEY_NUM5:
					// Pause entries: 0 starts the slide-out (pausePhase 2), 1 opens sound, 2 opens
					// help with texts[0], and 3 quits (subState 4, handled in updateGameState).
					switch (menuIndex) {
					case 0: pausePhase = 2; break;
					case 1: subState = 2; break;
					case 2: textLines = FireGameCanvas.resources.texts[0]; subState = 3; break;
					case 3: subState = 4; break;
					}
					menuIndex = 0;
					break;
				case -2:
					moveOptionDown(FireGameCanvas.resources.menuItems[1].length - 1, 0);
					break;
				case -1:
					moveOptionUp(0, FireGameCanvas.resources.menuItems[1].length - 1);
					break;
				}
				break;
			case 2:
				switch (FireGameCanvas.lastKey) {
				case -5:
				case -6:
				case KEY_NUM5:
					this.musicEnabled = !this.musicEnabled;
					if (this.musicEnabled) { this.setMusicPlaying(true); }
					else { this.setMusicPlaying(false); }
					break;
				case -7:
					this.subState = 0;
					break;
				}
				break;
			case 3:
				if (FireGameCanvas.lastKey == -2) {
					// Help paging. A page holds linesPerPage lines, which drawTypewriterText sets.
					// Moving to another page clears wrapEnd, so the new page is drawn again.
					if (pageIndex < totalLines / linesPerPage) {
						pageIndex++;
						wrapEnd = false;
					}
					this.keyReleased(-2);
				}
				else if (FireGameCanvas.lastKey == -1) {
					if (pageIndex > 0) {
						pageIndex--;
						wrapEnd = false;
					}
					this.keyReleased(-1);
				}
				else if (FireGameCanvas.lastKey == -7) {
					this.subState = 0;
					menuIndex = 0;
					this.keyReleased(-7);
				}
				break;
			}
			this.keyReleased(0);
			break;
		case SCREEN_ENDING:
			// The ending waits for textDone, which drawScrollingText sets when its scroll
			// finishes, and then goes back to the main menu. clearActors empties the pools, and
			// resetWorld clears loadedOnce so that setupLevel refills them.
			laneScoreA = laneScoreB = laneScoreC = waveProgress = 0;
			eventCounter = 0;
			if (textDone) {
				menuIndex = 0;
				resetWorld();
				resetLevelState();
				clearActors();
				textDone = true;
				this.changeState(STATE_MENU);
				this.setPaintMode(MODE_MENU);
			}
			break;
		case SCREEN_GAME_OVER:
			// The scores are cleared on every frame this screen shows. Only key -6 goes back to
			// the menu.
			laneScoreA = laneScoreB = laneScoreC = waveProgress = upgradeLane = 0;
			for (int i = 0; i < upgradeLevels.length; i++) upgradeLevels[i] = 0;
			eventCounter = 0;
			if (FireGameCanvas.lastKey == -6) {
				this.resetLevelState();
				this.clearActors();
				this.resetWorld();
				this.changeState(STATE_MENU);
				this.setPaintMode(MODE_MENU);
			}
			this.keyReleased(0);
			break;
		case SCREEN_QUIT:
			// Quit runs in a single frame: it clears the actors, the level data and the session,
			// then opens the main menu.
			laneScoreA = laneScoreB = laneScoreC = waveProgress = 0;
			Hero.invincible = Hero.charged = false;
			this.clearActors();
			this.resetLevelState();
			this.resetWorld();
			FireGameCanvas.resources.clearLevel();
			this.changeState(STATE_MENU);
			this.setPaintMode(MODE_MENU);
			break;
		}
	}

	/**
	 * Draws the play sub-screens. Pause screens draw the game underneath first, so the pause
	 * panels appear over the frozen scene.
	 */
	private void drawStateScreen(final Graphics g) {
		switch (FireGameCanvas.screenState) {
		case SCREEN_PLAY:
			drawGame(g);
			break;
		case SCREEN_PAUSE:
			drawGame(g);
			switch (this.subState) {
			case 0:
				switch (pausePhase) {
				case 0:
					FireGameCanvas.resources.drawPanel(g, FireGameCanvas.textImages[0], 0, 104, 88, 54, 176, sliderX, 17);
					FireGameCanvas.resources.drawPanel(g, FireGameCanvas.textImages[0], 0, 104 + slideY, 88, 54, 176, sliderX, 17);
					break;
				case 1:
					FireGameCanvas.resources.drawClip(g, 0, 0, 176, 208, 0, 54, FireGameCanvas.textImages[0]);
					blinkTick = ((blinkTick < 3) ? (blinkTick + 1) : 0);
					if (blinkTick == 3)
					{ g.setColor(16777215); }
					else { g.setColor(13680832); }

					FireGameCanvas.resources.drawCursor(g, 50, 70 + menuIndex * 20);
					// Each item is drawn twice, first in black one pixel down and right, so the
					// text gets a shadow.
					for (int i = 0; i < FireGameCanvas.resources.menuItems[1].length; ++i) {
						g.setColor(0);
						g.drawString(FireGameCanvas.resources.menuItems[1][i], 89, 71 + i * 20, 17);
						g.setColor(16776960);
						g.drawString(FireGameCanvas.resources.menuItems[1][i], 88, 70 + i * 20, 17);
					}
					break;
				case 2:
					FireGameCanvas.resources.drawPanel(g, FireGameCanvas.textImages[0], 0, 54 + this.sliderOffset, 88, 54, 176, this.sliderLimit, 17);
					FireGameCanvas.resources.drawPanel(g, FireGameCanvas.textImages[0], 0, 104, 88, 54, 176, this.sliderTarget, 17);
					break;
				}
				break;
			case 2:
				g.setClip(0, 0, 176, 208);
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				FireGameCanvas.resources.drawText(g, FireGameCanvas.resources.labels[3], 54, 30, 20);
				FireGameCanvas.resources.drawText(g, FireGameCanvas.resources.labels[4], 3, 205, 36);
				FireGameCanvas.resources.drawText(g, FireGameCanvas.resources.labels[5], 173, 205, 40);
				if (musicEnabled) FireGameCanvas.resources.drawText(g, FireGameCanvas.resources.labels[6], 95, 30, 20);
				else FireGameCanvas.resources.drawText(g, FireGameCanvas.resources.labels[7], 95, 30, 20);
				break;
			case 3:
				drawCredits(g);
				// The help text is joined again on every frame. drawTypewriterText wraps it only
				// while wrappedLines is null, so wrapping happens once until resetTextState runs.
				String help = "";
				for (int i = 0; i < this.textLines.length; i++) help += this.textLines[i] + "\n";
				g.setColor(536579);
				g.fillRect(0, 40, 176, 168);
				drawTypewriterText(g, help, 7, 44, 5, 162, 4, FRAME_C, 16777215);
				break;
			}
			break;
		case SCREEN_ENDING:
			g.drawImage(FireGameCanvas.endImage, 0, 0, 20);
			g.setClip(0, 0, 176, 208);
			g.setColor(16777215);
			drawScrollingText(g, resources.endingLines);
			g.setClip(0, 0, 176, 208);
			g.setColor(16777215);
			g.drawString(FireGameCanvas.resources.labels[12], 88, 2, 17);
			break;
		case SCREEN_GAME_OVER:
			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			g.setColor(16777215);
			FireGameCanvas.resources.drawText(g, FireGameCanvas.resources.labels[10], 88, 20, 17);
			FireGameCanvas.resources.drawText(g, FireGameCanvas.resources.labels[11], 3, 205, 36);
			break;
		}
	}

	/**
	 * Lines are 18 px apart starting at textScroll. Only lines between y -20 and 228 are drawn,
	 * inside a band clipped to y 138 to 208. The scroll moves up 2 px per frame until the last
	 * introLines row reaches y 95 or less. With 10 lines it stops when textScroll drops below -67,
	 * after 124 steps from 180, and then textDone is set.
	 */
	private final void drawScrollingText(final Graphics g, final String[] txt) {
		int L = 18;
		int i;
		g.setFont(FireGameCanvas.uiFont);
		g.setClip(0, 138, 176, 70);
		for (i = 0; i < txt.length; ++i) {
			if (i * L + textScroll < 228 && i * L + textScroll > -20) {
				g.setColor(0);
				g.drawString(txt[i], 12, i * L + textScroll + 1, 20);
				g.setColor(16777215);
				g.drawString(txt[i], 11, i * L + textScroll, 20);
			}
		}
		if ((resources.introLines.length - 1) * L + this.textScroll > 95) {
			this.textScroll -= 2;
		}
		else {
			this.textScroll = 180;
			this.textDone = true;
		}
	}

	/**
	 * HUD along the bottom 16 rows. barWidth is the part of a 52-px gauge that health has lost.
	 * For example, 300 out of a maximum of 600 gives 26 px, which is painted black to the left of
	 * x 56.
	 */
	public void drawHud(final Graphics g) {
		int barWidth = 52 - player.health * 52 / Fighter.maxHealth[player.healthLevel];
		g.setClip(0, 192, FireGameCanvas.SCREEN_WIDTH, 16);
		g.setColor(0);
		g.fillRect(60, 195, 29, 10);
		// Weapon types are grouped by lane: 0, 1, 2 and 22 are lane A, 3, 4, 5 and 9 lane B, and
		// 6, 7 and 8 lane C. The animated icon and the lane bar both follow this grouping.
		if (Fighter.weaponType == 0 || Fighter.weaponType == 1 || Fighter.weaponType == 2 || Fighter.weaponType == 22)
		{
			g.setClip(59, 195, 27, 10);
			this.iconFrame = (this.iconFrame < 2) ? (this.iconFrame + 1) : 0;
			FireGameCanvas.resources.drawClip(g, 36, this.iconFrame * 6, 38, 6, 50, 196, resources.iconImages[1]);
		}
		else if (Fighter.weaponType == 3 || Fighter.weaponType == 4 || Fighter.weaponType == 5 || Fighter.weaponType == 9) {
			g.setClip(59, 195, 27, 10);
			// iconFrame moves 0, 4, 8, 12, 0 for this group, and each step reads four values
			// (source x, y, width and height) from iconFrames[1], starting at entry 60.
			iconFrame = (iconFrame < 12) ? (iconFrame + 4) : 0;
			FireGameCanvas.resources.drawClip(g,
					FireGameCanvas.resources.iconFrames[1][this.iconFrame + 60], FireGameCanvas.resources.iconFrames[1][this.iconFrame + 61],
					FireGameCanvas.resources.iconFrames[1][this.iconFrame + 62], FireGameCanvas.resources.iconFrames[1][this.iconFrame + 63],
					70, 196, FireGameCanvas.resources.iconImages[1]);
		}
		else if (Fighter.weaponType == 6 || Fighter.weaponType == 7 || Fighter.weaponType == 8)
		{
			g.setClip(59, 195, 27, 10);
			iconFrame = (iconFrame < 2) ? (iconFrame + 1) : 0;
			if (iconFrame == 0) {
				resources.drawClip(g, 55, 66, 34, 14, 52, 192, resources.iconImages[1]);
			}
			else if (iconFrame == 1) {
				resources.drawClip(g, 54, 51, 34, 14, 52, 192, resources.iconImages[1]);
			}
			else if (iconFrame == 2) {
				resources.drawClip(g, 55, 66, 34, 14, 52, 192, resources.iconImages[1]);
			}
		}
		resources.drawClip(g, 0, 0, SCREEN_WIDTH, 16, 0, 192, hudImages[0]);
		g.setColor(0);
		g.fillRect(56 - barWidth, 195, barWidth, 9);
		// The wave bar is 45 px wide at x 90. Black covers the part beyond waveProgress, and at 45
		// or more the full bar flashes between the two barPalette colours.
		if (waveProgress < 45) {
			g.fillRect(90 + waveProgress, 195, 45 - waveProgress, 4);
		}
		else if (waveProgress >= 45) {
			this.barFrame = (this.barFrame < 1) ? (this.barFrame + 1) : 0;
			g.setColor(barPalette[this.barFrame]);
			g.fillRect(90, 195, 45, 4);
		}
		g.setColor(4802896);
		switch (Fighter.weaponType)
		{
		case 0:
		case 1:
		case 2:
		case 22:
			// A lane score of s hides the bar beyond s/10 px. For example, 200 leaves 20 px
			// showing.
			g.fillRect(90 + laneScoreA / 10, 199, 45 - laneScoreA / 10, 4);
			break;
		case 3:
		case 4:
		case 5:
		case 9:
			g.fillRect(90 + laneScoreB / 10, 199, 45 - laneScoreB / 10, 4);
			break;
		case 6:
		case 7:
		case 8:
			g.fillRect(90 + laneScoreC / 10, 199, 45 - laneScoreC / 10, 4);
			break;
		}
		resources.drawNumber(g, "" + Fighter.score, 168, 197, 1);
		drawHealthBars(g);
		if (levelUpShown) drawLevelUp(g);
	}

	/**
	 * Full-screen page for About and Help. It shows a header label and then textLines rows 17 px
	 * apart from y 44, over a background of fixed stripes and bars.
	 */
	private void drawCredits(final Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(536579);
		g.fillRect(0, 0, 176, 208);
		g.setColor(745984);
		for (int i = 0; i < 2; ++i) {
			g.fillRect(0, i * 6 + 26, 176, 5);
		}
		g.setColor(604931);
		g.fillRect(127, 190, 7, 18);
		g.setColor(543488);
		g.fillRect(143, 180, 7, 28);
		g.setColor(745984);
		g.fillRect(159, 170, 7, 38);
		g.setColor(16777215);
		if (paintMode == MODE_ABOUT) {
			g.drawString(FireGameCanvas.resources.labels[15], 88, 6, 17);
			for (int j = 0; j < this.textLines.length; ++j) {
				g.drawString(textLines[j], 7, j * 17 + 44, 20);
			}
		}
		else {
			g.drawString(FireGameCanvas.resources.labels[9], 88, 6, 17);
			g.setColor(16777215);
			for (int k = 0; k < this.textLines.length; ++k) {
				g.drawString(textLines[k], 7, k * 17 + 44, 20);
			}
		}
	}

	private void drawOptionsScreen(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		FireGameCanvas.resources.drawText(g, FireGameCanvas.resources.labels[3], 54, 30, 20);
		FireGameCanvas.resources.drawText(g, FireGameCanvas.resources.labels[4], 3, 205, 36);
		FireGameCanvas.resources.drawText(g, FireGameCanvas.resources.labels[5], 173, 205, 40);

		if (musicEnabled) FireGameCanvas.resources.drawText(g, FireGameCanvas.resources.labels[6], 95, 30, 20);
		else FireGameCanvas.resources.drawText(g, FireGameCanvas.resources.labels[7], 95, 30, 20);
	}

	private void drawExitScreen(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		FireGameCanvas.resources.drawText(g, FireGameCanvas.resources.labels[8], 54, 30, 20);
		FireGameCanvas.resources.drawText(g, FireGameCanvas.resources.labels[1], 3, 205, 36);
		FireGameCanvas.resources.drawText(g, FireGameCanvas.resources.labels[2], 173, 205, 40);
	}

	/**
	 * MODE_LOADING has no case here. For that mode, updateMenuInput switches to STATE_LOADING on
	 * the next update.
	 */
	public void drawPaintMode(final Graphics g) {
		switch (this.paintMode) {
		case MODE_MENU:
			drawTitleScroll(g);
			break;
		case MODE_ABOUT:
		case MODE_HELP:
			drawCredits(g);
			break;
		case MODE_OPTIONS:
			drawOptionsScreen(g);
			break;
		case MODE_EXIT:
			drawExitScreen(g);
			break;
		case MODE_STORY:
			drawStoryScreen(g);
			break;
		}
	}

	/**
	 * Returns at once for every paintMode, so STATE_MENU has no timed logic besides what
	 * drawTitleScroll does.
	 */
	public void updateEndScreen() {
		switch (this.paintMode) {
		default:
			return;
		}
	}

	/**
	 * Appends a row at drawIndex without a bounds check, so the pool sizes are what keep drawIndex
	 * under 60.
	 */
	public void addDrawEntry(int index, int kind, int depth) {
		this.drawOrder[this.drawIndex][0] = index;
		this.drawOrder[this.drawIndex][1] = kind;
		this.drawOrder[this.drawIndex][2] = depth;
		this.drawIndex++;
	}

	/**
	 * The text starts above the player and rises 2 px per frame while popupTimer counts.
	 * applyUpgrades hides it once the timer passes 30.
	 */
	private void drawLevelUp(Graphics g) {
		popupTimer++;
		if (this.popupTimer % 2 == 0) g.setColor(255);
		else g.setColor(16777215);
		g.setClip(0, 0, 176, SCREEN_HEIGHT);
		g.drawString("Level Up", (player.posX - cameraX) - (player.width / 2) - 8, (player.posY - cameraY) - player.height - (popupTimer * 2), 20);
	}

	/**
	 * Called at the start of every drawGame. It lists only the live actors that are on screen,
	 * using their current positions.
	 */
	public void buildDrawList() {
		try {
			this.drawIndex = 0;
			if (player.isAlive() && player.isVisible(player.posX - FireGameCanvas.cameraX, player.posY - FireGameCanvas.cameraY)) {
				this.addDrawEntry(0, 0, player.posY);
			}
			for (int i = 0; i < towers.length; i++) {
				// Towers whose index is below 5 use the wider isNearScreen test, the others use
				// isVisible. drawActors repeats the same choice when drawing.
				if (towers[i].index < 5) {
					if (towers[i].isAlive() && towers[i].isNearScreen(towers[i].posX - FireGameCanvas.cameraX, towers[i].posY - FireGameCanvas.cameraY)) {
						this.addDrawEntry(i, 1, towers[i].posY);
					}
				} else if (towers[i].isAlive() && towers[i].isVisible(towers[i].posX - FireGameCanvas.cameraX, towers[i].posY - FireGameCanvas.cameraY)) {
					this.addDrawEntry(i, 1, towers[i].posY);
				}
			}
			for (int i = 0; i < walls.length; i++) {
				if (walls[i].isAlive() && walls[i].isVisible(walls[i].posX - FireGameCanvas.cameraX, walls[i].posY - FireGameCanvas.cameraY)) {
					this.addDrawEntry(i, 2, walls[i].posY);
				}
			}
			for (int i = 0; i < gates.length; i++) {
				if (!gates[i].isIdle() && gates[i].isVisible(gates[i].posX - FireGameCanvas.cameraX, gates[i].posY - FireGameCanvas.cameraY)) {
					this.addDrawEntry(i, 4, gates[i].posY);
				}
			}
			for (int i = 0; i < traps.length; i++) {
				if (traps[i].index != 0) {
					if (traps[i].isAlive() && traps[i].isVisible(traps[i].posX - FireGameCanvas.cameraX, traps[i].posY - FireGameCanvas.cameraY)) {
						// Traps sort by posY - height - 15, so a trap is drawn before other actors
						// at the same y. Traps with index 0 are tested 50 px lower.
						this.addDrawEntry(i, 5, traps[i].posY - traps[i].height - 15);
					}
				}
				else {
					if (traps[i].isAlive() && traps[i].isVisible(traps[i].posX - FireGameCanvas.cameraX, traps[i].posY - FireGameCanvas.cameraY + 50)) {
						this.addDrawEntry(i, 5, traps[i].posY - traps[i].height - 15);
					}
				}
			}
			this.drawCount = this.drawIndex;
			// sort entries by depth, swapping rows with xor
			for (int i = 0; i < this.drawCount - 1; i++) {
				for (int j = i + 1; j < this.drawCount; j++) {
					if (this.drawOrder[i][2] > this.drawOrder[j][2]) {
						for (int k = 0; k < this.drawOrder[i].length; k++) {
							this.drawOrder[i][k] ^= this.drawOrder[j][k];
							this.drawOrder[j][k] ^= this.drawOrder[i][k];
							this.drawOrder[i][k] ^= this.drawOrder[j][k];
						}
					}
				}
			}
		}
		catch (Exception e) {
			System.out.println("TaxisUpdate err: " + e + ",tolength :" + this.drawCount);
		}
	}

	/**
	 * Draws every active particle and every live tower without sorting. drawBackground calls it on
	 * levels 15 and 18 so these appear under the foreground strip.
	 */
	public void drawEffects(final Graphics g) {
		for (int i = 0; i < particles.length; i++) {
			if (particles[i].isActive()) {
				particles[i].draw(g);
			}
		}
		for (int i = 0; i < towers.length; i++) {
			if (towers[i].isAlive()) {
				towers[i].draw(g);
			}
		}
	}

	/**
	 * Walks drawOrder in sorted order, then draws bullets, particles and effects on top without
	 * sorting. The player is skipped while invisible or flashing from a hit, unless mounted on a
	 * vehicle.
	 */
	public void drawActors(final Graphics g) {
		try
		{
			for (int i = 0; i < this.drawCount; i++) {
				switch (this.drawOrder[i][1]) {
				case 0:
					if (player.isAlive()) {
						if (Fighter.vehicle == null) {
							if (!Fighter.invisible && player.hitFlash == 0) {
								player.draw(g);
							}
						}
						else {
							player.draw(g);
						}
					}
					break;
				case 1:
					// On levels 15 and 18 the towers are left out here, because drawBackground
					// already drew them through drawEffects.
					if (FireGameCanvas.levelId != 15 && FireGameCanvas.levelId != 18) {
						boolean visible = false;
						if (towers[this.drawOrder[i][0]].index < 5) {
							visible = towers[this.drawOrder[i][0]].isNearScreen(towers[this.drawOrder[i][0]].posX - FireGameCanvas.cameraX, towers[this.drawOrder[i][0]].posY - FireGameCanvas.cameraY);
						}
						else if (towers[this.drawOrder[i][0]].index == 14) {
							visible = towers[this.drawOrder[i][0]].isNearScreen(towers[this.drawOrder[i][0]].posX - FireGameCanvas.cameraX, towers[this.drawOrder[i][0]].posY - FireGameCanvas.cameraY);
						}
						else {
							visible = towers[this.drawOrder[i][0]].isVisible(towers[this.drawOrder[i][0]].posX - FireGameCanvas.cameraX, towers[this.drawOrder[i][0]].posY - FireGameCanvas.cameraY);
						}
						if (towers[this.drawOrder[i][0]].isAlive() && visible) {
							towers[this.drawOrder[i][0]].draw(g);
						}
					}
					break;
				case 2:
					if (walls[this.drawOrder[i][0]].isAlive()) {
						if (walls[this.drawOrder[i][0]].isVisible(walls[this.drawOrder[i][0]].posX - FireGameCanvas.cameraX, walls[this.drawOrder[i][0]].posY - FireGameCanvas.cameraY)) {
							walls[this.drawOrder[i][0]].render(g);
						}
					}
					break;
				case 4:
					if (!gates[this.drawOrder[i][0]].isIdle()) {
						gates[this.drawOrder[i][0]].draw(g);
					}
					break;
				case 5:
					if (traps[drawOrder[i][0]].index != 0) {
						if (traps[this.drawOrder[i][0]].isAlive() && traps[this.drawOrder[i][0]].isVisible(traps[this.drawOrder[i][0]].posX - FireGameCanvas.cameraX, traps[this.drawOrder[i][0]].posY - FireGameCanvas.cameraY)) {
							traps[this.drawOrder[i][0]].renderSprite(g);
						}
					}
					else
					{
						if (traps[this.drawOrder[i][0]].isAlive() && traps[this.drawOrder[i][0]].isVisible(traps[this.drawOrder[i][0]].posX - FireGameCanvas.cameraX, traps[this.drawOrder[i][0]].posY - FireGameCanvas.cameraY + 50)) {
							traps[this.drawOrder[i][0]].renderSprite(g);
						}
					}
					break;
				}
			}
			for (int i = 0; i < bullets.length; i++) {
				if (bullets[i].isActive()) { bullets[i].draw(g); }
			}
			for (int i = 0; i < particles.length; i++) {
				if (particles[i].isActive()) { particles[i].draw(g); }
			}
			for (int i = 0; i < effects.length; i++) {
				if (effects[i].isActive()) { effects[i].render(g); }
			}
			if (focusActive) drawFocus(g);
		}
		catch (Exception e) {
			System.out.println("draw actor  " + e);
		}
	}

	/**
	 * Third part of each frame's logic, for the play state. A play frame updates the game, then
	 * resets the pause slider through resetCounters, then checks for loss or a cleared level.
	 */
	private void updateGameState() {
		switch (screenState) {
		case SCREEN_PLAY:
			if (this.focusActive) updateFocus();
			updateGame();
			resetCounters();
			updateGameOver();
			break;
		case SCREEN_PAUSE:
			switch (this.subState) {
			case 0:
				if (this.pausePhase == 0) {
					// The pause panel slides in 5 px a frame until sliderX passes 50, then the
					// menu shows. pausePhase 2 slides it out over 10 frames and play resumes.
					this.sliderX += 5;
					this.slideY -= 5;
					if (this.sliderX > 50) {
						this.pausePhase = 1;
					}
				}
				// When sliding out, sliderLimit falls from 50 by 5 each frame, so after 10 frames
				// it reaches 0 and subState 1 resumes play.
				if (pausePhase == 2) {
					this.sliderOffset += 5;
					this.sliderLimit -= 5;
					this.sliderTarget -= 5;
				}
				if (this.sliderLimit <= 0) {
					this.subState = 1;
				}
				break;
			case 1:
				this.setScreenState(SCREEN_PLAY);
				this.subState = 0;
				break;
			// Quitting from pause clears the lane progress and sets weapon 0, then hands over to
			// SCREEN_QUIT for the rest of the cleanup.
			case 4:
				this.setScreenState(SCREEN_QUIT);
				this.subState = 0;
				this.eventCounter = 0;
				laneScoreA = laneScoreB = laneScoreC = waveProgress = 0;
				Hero.invincible = Hero.charged = false;
				upgradeReady = true;
				upgradeLane = 0;
				for (int i = 0; i < upgradeLevels.length; i++) upgradeLevels[i] = 0;
				player.setWeapon((byte) 0);
				break;
			}
			break;
		case SCREEN_CLEARED:
			Hero.invincible = Hero.charged = false;
			advanceLevel();
			break;
		}
	}

	/**
	 * Runs on every play frame, so each pause starts its slide animation from the beginning.
	 */
	private void resetCounters() {
		FireGameCanvas.resources.frameCount++;
		this.sliderX = 0;
		this.slideY = 0;
		this.pausePhase = 0;
		this.sliderOffset = 0;
		this.sliderLimit = 50;
		this.sliderTarget = 50;
	}

	/**
	 * Promotes only the current lane. A lane reaches tier 1 when its score / 10 is at least 15
	 * (150) and tier 2 at 30 (300); for example, 152 / 10 = 15 gives tier 1. Clearing upgradeReady
	 * makes the next updateGame call applyUpgrades, and levelUpShown shows the popup.
	 */
	public void checkUpgrades() {
		switch (upgradeLane) {
		case 0:
			switch (upgradeLevels[0]) {
			case 0:
				if (laneScoreA / 10 >= 15) {
					upgradeLane = 0;
					upgradeLevels[0] = 1;
					upgradeReady = false;
					levelUpShown = true;
				}
				break;
			case 1:
				if (laneScoreA / 10 >= 30) {
					upgradeLane = 0;
					upgradeLevels[0] = 2;
					upgradeReady = false;
					levelUpShown = true;
				}
				break;
			}
			break;
		case 1:
			switch (upgradeLevels[1]) {
			case 0:
				if (laneScoreB / 10 >= 15) {
					upgradeLane = 1;
					upgradeLevels[1] = 1;
					upgradeReady = false;
					levelUpShown = true;
				}
				break;
			case 1:
				if (laneScoreB / 10 >= 30) {
					upgradeLane = 1;
					upgradeLevels[1] = 2;
					upgradeReady = false;
					levelUpShown = true;
				}
				break;
			}
			break;
		case 2:
			switch (upgradeLevels[2]) {
			case 0:
				if (laneScoreC / 10 >= 15) {
					upgradeLane = 2;
					upgradeLevels[2] = 1;
					upgradeReady = false;
					levelUpShown = true;
				}
				break;
			case 1:
				if (laneScoreC / 10 >= 30) {
					upgradeLane = 2;
					upgradeLevels[2] = 2;
					upgradeReady = false;
					levelUpShown = true;
				}
				break;
			}
			break;
		}
	}

	/**
	 * Sets the weapon to lane*3 + tier for the current lane. It also ends the level-up popup once
	 * drawLevelUp has counted popupTimer past 30.
	 */
	public void applyUpgrades() {
		switch (upgradeLane) {
		case 0:
			switch (upgradeLevels[0]) {
			case 0:
				player.setWeapon((byte) 0);
				break;
			case 1:
				player.setWeapon((byte) 1);
				break;
			case 2:
				player.setWeapon((byte) 2);
				break;
			}
			break;
		case 1:
			switch (upgradeLevels[1]) {
			case 0:
				player.setWeapon((byte) 3);
				break;
			case 1:
				player.setWeapon((byte) 4);
				break;
			case 2:
				player.setWeapon((byte) 5);
				break;
			}
			break;
		case 2:
			switch (upgradeLevels[2]) {
			case 0:
				player.setWeapon((byte) 6);
				break;
			case 1:
				player.setWeapon((byte) 7);
				break;
			case 2:
				player.setWeapon((byte) 8);
				break;
			}
			break;
		}
		if (popupTimer > 30)
		{
			popupTimer = 0;
			levelUpShown = false;
		}
	}

	/**
	 * For lane 1, after a request it waits 10 calls and then restores the player's saved bullet
	 * kind, attack power and range. Weapon 22 goes back to its lane-A tier when its timer reaches
	 * 0.
	 */
	public void updateSpecials() {
		if (upgradeLane == 1 && upgradeRequested) {
			endCounter++;
			if (endCounter == 10) {
				upgradeLane = 1;
				upgradeLevels[1] = Hero.weaponLevel;
				upgradeReady = false;
				endCounter = 0;
				Projectile.bulletKind = FireGameCanvas.player.savedBulletKind;
				FireGameCanvas.player.attackPower = FireGameCanvas.player.savedAttackPower;
				FireGameCanvas.player.attackRange = FireGameCanvas.player.savedAttackRange;
				upgradeRequested = false;
			}
		}
		if (Fighter.weaponType == 22 && FireGameCanvas.player.weaponTimer == 0) {
			upgradeLane = 0;
			upgradeLevels[0] = Hero.weaponLevel;
			applyUpgrades();
		}
	}

	/**
	 * One play frame in a fixed order: upgrades, spawning, trap, player, tower, shot, effect and
	 * gate updates, enemy queue, then camera. updatePhase records the last step reached, so the
	 * error message names where an exception happened.
	 */
	public void updateGame() {
		try {
			if (!upgradeReady) {
				applyUpgrades();
			}
			updatePhase = 1;
			checkUpgrades();
			// Levels whose levelTypes entry is 1 scroll on their own: they spawn no walls, traps
			// or gates from the tables, and scrollCamera moves them instead of the keys.
			if (resources.levelTypes[FireGameCanvas.levelId] != 1) {
				for (int i = 0; i < walls.length; i++) {
					if (walls[i].isAlive()) {
						updatePhase = 2;
						walls[i].updateAnim();
					}
				}
				if (Fighter.vehicle == null && !Fighter.invisible) {
					updatePhase = 3;
					FireGameCanvas.player.autoMove();
				}
				spawnWalls();
				if (FireGameCanvas.levelId == 1 || FireGameCanvas.levelId == 9) {
					updatePhase = 4;
					spawnTrapWaves();
				}
				updatePhase = 5;
				spawnTraps();
				updatePhase = 6;
				spawnGates();
			}
			for (int i = 0; i < traps.length; i++) {
				if (traps[i].isAlive()) {
					updatePhase = 7;
					traps[i].update();
				}
			}
			if (FireGameCanvas.player.isAlive()) {
				updatePhase = 8;
				FireGameCanvas.player.update();
			}
			// On boss levels the towers do not run think, but any live ones are still updated
			// below.
			if (FireGameCanvas.levelId != 3 && FireGameCanvas.levelId != 7 && FireGameCanvas.levelId != 11 && FireGameCanvas.levelId != 15 && FireGameCanvas.levelId != 18)
				for (int i = 0; i < towers.length; i++) {
					updatePhase = 9;
					towers[i].think();
				}
			// liveTowers is recounted every frame here. drawFlash and checkLevelExit read it, so
			// updateGame must run before updateGameOver in the same frame.
			liveTowers = 0;
			for (int i = 0; i < towers.length; i++) {
				if (towers[i].isAlive()) {
					updatePhase = 10;
					towers[i].update();
					liveTowers++;
				}
			}
			for (int i = 0; i < bullets.length; i++) {
				if (bullets[i].isActive()) {
					updatePhase = 11;
					bullets[i].update();
				}
			}
			for (int i = 0; i < particles.length; i++) {
				if (particles[i].isActive()) {
					updatePhase = 12;
					particles[i].update();
				}
			}
			for (int i = 0; i < effects.length; i++) {
				if (effects[i].isActive()) {
					updatePhase = 13;
					effects[i].update();
				}
			}
			for (int i = 0; i < gates.length; i++) {
				if (!gates[i].isIdle()) {
					updatePhase = 14;
					gates[i].update();
				}
			}
			updatePhase = 15;
			spawnEnemiesByPosition();
			for (byte i = 0; i < enemySlots.length; i++) {
				updatePhase = 16;
				updateEnemySlot(i);
			}
			if (resources.levelTypes[FireGameCanvas.levelId] == 1) {
				updatePhase = 17;
				scrollCamera();
				if (Fighter.vehicle == null && !Fighter.invisible && !focusActive) {
					updatePhase = 18;
					player.autoMove();
				}
			}
			else {
				if (!Hero.cameraLocked) {
					Hero.pushX = 0;
					Hero.pushY = 0;
					updatePhase = 19;
					handleKeyMove();
					adjustCamera();
				}
				clampCamera();
			}

			if (FireGameCanvas.levelId == 0) {
				updatePhase = 20;
				updateBlink();
			}
		}
		catch (Exception e) {
			System.out.println("GameUpdate  error " + e + "aaaaaa=============" + updatePhase);
		}
	}

	/**
	 * The find methods return the first live pool member that collides with the given box, or
	 * null. Pool order decides which one wins when several overlap.
	 */
	public Tower findTowerAt(final int[] array) {
		for (int i = 0; i < towers.length; ++i) {
			if (towers[i].isAlive() && towers[i].collidesWith(array, 0, 0)) {
				return towers[i];
			}
		}
		return null;
	}

	public Bullet findWallAt(final int[] array) {
		for (int i = 0; i < walls.length; i++) {
			if (walls[i].isAlive() && walls[i].collidesWith(array, 0, 10)) {
				return walls[i];
			}
		}
		return null;
	}

	public static Hero findPlayerAt(final int[] array) {
		if (FireGameCanvas.player.isAlive() && FireGameCanvas.player.collidesWith(array, 0, Fighter.hitHeights[FireGameCanvas.player.healthLevel])) {
			return FireGameCanvas.player;
		}
		return null;
	}

	/**
	 * Each trap kind is tested with its own offsets. Kinds 2 and 3 shift by half the difference
	 * between 64 and the trap's width, in opposite directions; for example, a width of 40 gives 12
	 * and -12.
	 */
	public Boss findTrapAt(final int[] array) {
		for (int i = 0; i < traps.length; ++i) {
			if (traps[i].isAlive()) {
				switch (traps[i].index) {
				case 0:
					if (traps[i].collidesWith(array, 0, -70)) {
						return traps[i];
					}
					break;
				case 1:
					if (traps[i].collidesWith(array, 0, 0)) {
						return traps[i];
					}
					break;
				case 2:
					if (traps[i].collidesWith(array, (64 - traps[i].width) / 2, -10)) {
						return traps[i];
					}
					break;
				case 3:
					if (traps[i].collidesWith(array, (-64 + traps[i].width) / 2, -10)) {
						return traps[i];
					}
					break;
				}
			}
		}
		return null;
	}

	/**
	 * Only traps whose index is 4 are tested against the point.
	 */
	public Boss findTrapAtPoint(final int px, final int py) {
		for (int i = 0; i < traps.length; ++i) {
			if (traps[i].index == 4 && traps[i].containsPoint(px, py)) {
				return traps[i];
			}
		}
		return null;
	}

	public Gate findGateAt(final int[] array) {
		for (int i = 0; i < gates.length; ++i) {
			if (!gates[i].isIdle() && gates[i].collidesWith(array, 0, 0)) {
				return gates[i];
			}
		}
		return null;
	}

	/**
	 * Only the right edge is clamped. adjustCamera clamps all four edges when it runs.
	 */
	public void clampCamera() {
		if (cameraX + SCREEN_WIDTH > resources.mapWidth) {
			cameraX = resources.mapWidth - SCREEN_WIDTH;
		}
	}

	/**
	 * Background for the self-scrolling levels. Types -2 and -3 tile a 96x64 clip down two
	 * columns, the right one mirrored, shifted by bgScroll, and then six 32-px strips at y 131.
	 * Type -1 tiles gameImages[0] across the screen, shifted left by bgScroll. scrollStep must be
	 * non-zero.
	 */
	private void drawBackground(final Graphics g) {
		switch (resources.backgroundType) {
		case -2:
		case -3:
			for (int j = 0; j < 131 / scrollStep + 2; j++) {
				resources.drawClip(g, 0, 0, 96, 64, -5, (j - 1) * scrollStep + bgScroll, gameImages[0]);
				resources.drawClipFlipped(g, 0, 0, 96, 64, 85, (j - 1) * scrollStep + bgScroll, gameImages[0]);
			}
			if (FireGameCanvas.levelId == 15 || FireGameCanvas.levelId == 18) drawEffects(g);
			for (int i = 0; i < 6; i++) {
				resources.drawClip(g, 0, 0, 32, 77, i * 32, 131, menuImages[1]);
			}
			break;
		case -1:
			for (int i = 0; i < (SCREEN_WIDTH / scrollStep + 3); i++) {
				g.drawImage(gameImages[0], (i - 1) * scrollStep - bgScroll, 0, 20);
			}
			g.drawImage(FireGameCanvas.menuImages[0], 45, 95, 20);
			break;
		}
	}

	/**
	 * Each frame the background offset grows by 4 and wraps at scrollStep. The camera and the
	 * player move together by 4 px, so the player keeps its place on screen while the world
	 * scrolls. Shots and effects are shifted to match.
	 */
	public void scrollCamera() {
		bgScroll += 4;
		if (bgScroll >= scrollStep) {
			bgScroll = 0;
		}
		if (resources.scrollDirection == 0) {
			if (cameraY >= 0) {
				cameraY -= 4;
				player.posY -= 4;
			}
			for (int i = 0; i < particles.length; ++i) {
				particles[i].posY += 1;
			}
			for (int i = 0; i < effects.length; ++i) {
				effects[i].posY -= 4;
			}
		}
		else {
			for (int i = 0; i < bullets.length; ++i) {
				bullets[i].posX += 4;
			}
			for (int i = 0; i < effects.length; ++i) {
				effects[i].posX += 4;
			}
			cameraX += 4;
			player.posX += 4;
		}
	}

	/**
	 * The draw list is built before drawing, so sorting and visibility use this frame's positions.
	 */
	public void drawGame(final Graphics g)
	{
		buildDrawList();
		try {
			if (resources.levelTypes[FireGameCanvas.levelId] == 1) {
				drawBackground(g);
				drawActors(g);
			}
			else {
				FireGameCanvas.resources.drawMap(g);
				FireGameCanvas.resources.drawMapObjects(g);
				drawActors(g);
			}
			drawActors(g);
			drawHud(g);
			drawFlash(g);
			drawPopup(g);
			if (FireGameCanvas.levelId == 0) {
				drawTitleLines(g);
			}
		}
		catch (Exception ex) {
			System.out.println("Gamedraw err; " + ex);
		}
	}

	/**
	 * Maps direction keys to facing values 1 up, 2 down, 3 left and 4 right, and no key to 0.
	 * lastDir keeps the last direction so adjustCamera can keep easing after release. Other keys
	 * change nothing.
	 */
	public void handleKeyMove() {
		switch (lastKey) {
		case -4:
		case KEY_NUM6:
			trackPlayer(4, 0, true);
			facing = 4;
			lastDir = 4;
			break;
		case -3:
		case KEY_NUM4:
			trackPlayer(-4, 0, true);
			facing = 3;
			lastDir = 3;
			break;
		case -2:
		case KEY_NUM8:
			trackPlayer(0, 4, true);
			facing = 2;
			lastDir = 2;
			break;
		case -1:
		case KEY_NUM2:
			trackPlayer(0, -4, true);
			facing = 1;
			lastDir = 1;
			break;
		case 0:
			trackPlayer(0, 0, false);
			facing = 0;
			break;
		}
	}

	/**
	 * Stores the player's position as the camera target for adjustCamera.
	 */
	private void trackPlayer(int dx, int dy, boolean moving) {
		lastTargetX = player.posX;
		lastTargetY = player.posY;
	}

	/**
	 * While a direction is held, the camera jumps so the player keeps a margin from that edge. For
	 * example, on a vertical map (scrollDirection 0), with cameraY 400 and player y 520 moving up,
	 * 520 - 400 = 120 is under 140, so cameraY becomes 380. With no key held, the camera moves 2
	 * px per frame in lastDir until the margin is met, then lastDir becomes 0.
	 */
	private void adjustCamera() {
		int cy = cameraY, cx = cameraX, py = 2;
		switch (facing)
		{
		case 0:
			switch (lastDir)
			{
			case 1:
				if (resources.scrollDirection == 0)
				{
					if ((lastTargetY - cameraY) < 140) cy = cameraY - py;
					else lastDir = 0;
				}
				else {
					if ((lastTargetY - cameraY) < 100) cy = cameraY - py;
					else lastDir = 0;
				}
				break;
			case 2:
				if (resources.scrollDirection == 1)
				{
					if (Math.abs(lastTargetY - (cameraY + SCREEN_HEIGHT)) < 100) cy = cameraY + py;
					else lastDir = 0;
				}
				break;
			case 3:
				if (resources.scrollDirection == 0)
				{
					if ((lastTargetX - cameraX) < 90) cx = cameraX - py;
					else lastDir = 0;
				}
				break;
			case 4:
				if (resources.scrollDirection == 0)
				{
					if (Math.abs(lastTargetX - (cameraX + SCREEN_WIDTH)) < 90)
						cx = cameraX + py;
					else lastDir = 0;
				}
				else
				{
					if (Math.abs(lastTargetX - (cameraX + SCREEN_WIDTH)) < 120)
						cx = cameraX + py;
					else lastDir = 0;
				}
				break;
			}
			break;
		case 1:
			if (resources.scrollDirection == 0)
			{
				if ((lastTargetY - cameraY) < 140) {
					cy = lastTargetY - 140;
					cx = cameraX;
				}
			}
			else {
				if ((lastTargetY - cameraY) < 120)
				{
					cy = lastTargetY - 120;
					cx = cameraX;
				}
			}
			break;
		case 2:
			if (resources.scrollDirection == 1)
			{
				if (Math.abs(lastTargetY - (cameraY + SCREEN_HEIGHT)) < 40)
				{
					cy = lastTargetY - 152;
					cx = cameraX;
				}
			}
			break;
		case 3:
			if (resources.scrollDirection == 0)
			{
				if (lastTargetX - cameraX < 70) {
					cx = lastTargetX - 70;
					cy = cameraY;
				}
			}
			break;
		case 4:
			if (resources.scrollDirection == 0)
			{
				if (Math.abs(lastTargetX - (cameraX + SCREEN_WIDTH)) < 70)
				{
					cx = lastTargetX - 106;
					cy = cameraY;
				}
			}
			else
			{
				if (Math.abs(lastTargetX - (cameraX + SCREEN_WIDTH)) < 120)
				{
					cx = lastTargetX - 56;
					cy = cameraY;
				}
			}
			break;
		}
		// The result is clamped to the map on all four sides before it is stored.
		if (cx < 0) cx = 0;
		else if (cx + SCREEN_WIDTH > resources.mapWidth) cx = resources.mapWidth - SCREEN_WIDTH;
		if (cy < 0) cy = 0;
		else if (cy + SCREEN_HEIGHT > resources.mapHeight) cy = resources.mapHeight - SCREEN_HEIGHT;
		cameraY = cy;
		cameraX = cx;
	}

	public boolean spawnGate(byte kind, final int x, final int y) {
		for (byte b = 0; b < gates.length; b++) {
			if (gates[b].isIdle()) {
				gates[b].spawn(kind, x, y);
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks the pool and uses one xs/ys/dirs entry for each free slot. A shot is fired only if its
	 * position passes player.isVisible, but a skipped shot still counts toward total. The method
	 * returns false if the pool runs out first.
	 */
	public boolean spawnBullets(final boolean mine, final byte kind, final int[] xs, final int[] ys, final byte[] dirs, final int total) {
		int count = 0;
		for (int i = 0; i < bullets.length; i++)
		{
			if (!bullets[i].isActive())
			{
				if (player.isVisible(xs[count] - cameraX, ys[count] - cameraY))
				{
					bullets[i].fire(mine, kind, xs[count], ys[count], dirs[count]);
				}
				count++;
				if (count >= total) return true;
			}
		}
		return false;
	}

	/**
	 * Same walk as spawnBullets but on the particle pool, with no on-screen test. The arrays must
	 * hold at least total entries.
	 */
	public boolean spawnEnemyShots(final boolean mine, final byte kind, final int[] xs, final int[] ys, final byte[] dirs, final int total) {
		int count = 0;
		for (int i = 0; i < particles.length; i++)
		{
			if (!particles[i].isActive())
			{
				particles[i].fire(mine, kind, xs[count], ys[count], dirs[count]);
				count++;
				if (count >= total) return true;
			}
		}
		return false;
	}

	/**
	 * Reuses the first trap slot that is not alive and returns false when all 16 are in use.
	 */
	public boolean spawnTrap(int type, final int x, final int y, final int param) {
		for (int i = 0; i < FireGameCanvas.traps.length; i++) {
			if (!FireGameCanvas.traps[i].isAlive()) {
				FireGameCanvas.traps[i].init((byte) type, x, y, param);
				return true;
			}
		}
		return false;
	}

	public boolean spawnEffect(final byte kind, final int x, final int y, final int z, final byte dir) {
		for (byte b3 = 0; b3 < FireGameCanvas.effects.length; ++b3) {
			if (!FireGameCanvas.effects[b3].isActive()) {
				FireGameCanvas.effects[b3].init(kind, x, y, z, dir);
				return true;
			}
		}
		return false;
	}

	public boolean spawnWall(final byte kind, final int x, final int y) {
		for (int i = 0; i < walls.length; i++) {
			if (!walls[i].isAlive()) {
				walls[i].spawn(x, y, kind);
				return true;
			}
		}
		return false;
	}

	private void spawnWalls() {
		// wallGroups maps each of the 19 levels to a wall group, with -1 meaning none. At most one
		// wall is spawned per frame, in table order.
		if (wallGroups[levelId] == -1) return;
		if (wallIndex >= resources.wallTypes[wallGroups[levelId]].length) {
			return;
		}
		// On horizontal maps a wall appears once its x is within 15 px past the right edge. On
		// vertical maps it appears once its y is no more than 10 px above the top. Entries are
		// taken strictly in table order.
		if (resources.scrollDirection == 1)
		{
			if (resources.wallX[wallGroups[levelId]][wallIndex] <= FireGameCanvas.cameraX + SCREEN_WIDTH + 15) {
				spawnWall(resources.wallTypes[wallGroups[levelId]][wallIndex], resources.wallX[wallGroups[levelId]][wallIndex], resources.wallY[wallGroups[levelId]][wallIndex]);
				wallIndex++;
			}
		} else
		{
			if (resources.wallY[wallGroups[levelId]][wallIndex] >= FireGameCanvas.cameraY - 10) {
				spawnWall(resources.wallTypes[wallGroups[levelId]][wallIndex], resources.wallX[wallGroups[levelId]][wallIndex], resources.wallY[wallGroups[levelId]][wallIndex]);
				wallIndex++;
			}
		}
	}

	/**
	 * cameraX + 200 is used as a point just ahead of the view. On level 1, steady waves from row 2
	 * come first, then alternating rows. Level 9 uses the reverse order, and bossPhase 2 and 3
	 * mark the later sections.
	 */
	public void spawnTrapWaves() {
		if (FireGameCanvas.levelId == 1) {
			if (FireGameCanvas.cameraX + 200 > 300 && FireGameCanvas.cameraX + 200 < 750) {
				spawnWave(0, 2, 4, 51);
			} else if (FireGameCanvas.cameraX + 200 > 751) {
				spawnAnimated(0, 4, 51);
			}
		} else if (FireGameCanvas.levelId == 9) {
			if (FireGameCanvas.cameraX + 200 > 624 && FireGameCanvas.cameraX + 200 < 976) {
				spawnAnimated(1, 4, 61);
			} else if (FireGameCanvas.cameraX + 200 >= 976 && FireGameCanvas.cameraX + 200 < 1168) {
				spawnWave(1, 2, 3, 61);
				FireGameCanvas.bossPhase = 2;
			}
			else if (FireGameCanvas.cameraX + 200 >= 1168) {
				spawnWave(1, 3, 3, 61);
				FireGameCanvas.bossPhase = 3;
			}
		}
	}

	public void spawnWave(final int group, final int row, final int count, final int y) {
		++FireGameCanvas.frameDelay;
		// One trap is dropped every 11th frame, at the next x in the waveX row. An index at
		// or past count (spawnAnimated may leave one) starts the row over before it is read.
		if (FireGameCanvas.waveIndex >= count) {
			FireGameCanvas.waveIndex = 0;
		}
		if (FireGameCanvas.frameDelay > 10) {
			this.spawnTrap(0, FireGameCanvas.waveX[group][row][FireGameCanvas.waveIndex], y, -1);
			++FireGameCanvas.waveIndex;
			FireGameCanvas.frameDelay = 0;
		}
	}

	/**
	 * bossPhase is also the row index here. Every 16th frame one trap drops at the next x in the
	 * row, with row 0 dropping 20 px higher. After count drops it switches to the other row, so
	 * rows 0 and 1 take turns.
	 */
	public void spawnAnimated(final int group, final int count, final int y) {
		switch (FireGameCanvas.bossPhase) {
		case 0:
			++FireGameCanvas.frameDelay;
			if (FireGameCanvas.frameDelay > 15) {
				this.spawnTrap(0, FireGameCanvas.waveX[group][FireGameCanvas.bossPhase][FireGameCanvas.waveIndex], y - 20, -1);
				++FireGameCanvas.waveIndex;
				FireGameCanvas.frameDelay = 0;
				if (FireGameCanvas.waveIndex == count) {
					FireGameCanvas.bossPhase = 1;
					FireGameCanvas.waveIndex = 0;
				}
			}
			break;
		case 1:
			++FireGameCanvas.frameDelay;
			if (FireGameCanvas.frameDelay > 15) {
				this.spawnTrap(0, FireGameCanvas.waveX[group][FireGameCanvas.bossPhase][FireGameCanvas.waveIndex], y, -1);
				++FireGameCanvas.waveIndex;
				FireGameCanvas.frameDelay = 0;
				if (FireGameCanvas.waveIndex == count) {
					FireGameCanvas.bossPhase = 0;
					FireGameCanvas.waveIndex = 0;
				}
			}
			break;
		}
	}

	/**
	 * Level traps are taken in table order. On horizontal maps a trap appears when its x is after
	 * the left edge and at most 120 px past the right edge. On vertical maps it appears when its y
	 * is inside the view.
	 */
	private void spawnTraps() {
		if (resources.trapTypes[FireGameCanvas.levelId] == null) return;
		if (trapIndex >= resources.trapTypes[FireGameCanvas.levelId].length) return;
		if (resources.scrollDirection == 1)
		{
			if (resources.trapX[FireGameCanvas.levelId][trapIndex] > FireGameCanvas.cameraX + SCREEN_WIDTH + 120) return;
			if (resources.trapX[FireGameCanvas.levelId][trapIndex] <= FireGameCanvas.cameraX) return;
			spawnTrap(resources.trapTypes[FireGameCanvas.levelId][trapIndex], resources.trapX[FireGameCanvas.levelId][trapIndex], resources.trapY[FireGameCanvas.levelId][trapIndex], resources.trapParams[FireGameCanvas.levelId][trapIndex]);
			trapIndex++;
		}
		else
		{
			if (resources.trapY[FireGameCanvas.levelId][trapIndex] > FireGameCanvas.cameraY + SCREEN_HEIGHT) return;
			if (resources.trapY[FireGameCanvas.levelId][trapIndex] <= FireGameCanvas.cameraY) return;
			spawnTrap(resources.trapTypes[FireGameCanvas.levelId][trapIndex], resources.trapX[FireGameCanvas.levelId][trapIndex], resources.trapY[FireGameCanvas.levelId][trapIndex], resources.trapParams[FireGameCanvas.levelId][trapIndex]);
			trapIndex++;
		}
	}

	/**
	 * A gate appears when its y is between 20 px above the view and 16 px below it.
	 */
	public void spawnGates() {
		if (gateGroups[FireGameCanvas.levelId] == -1) return;
		if (gateIndex >= FireGameCanvas.resources.gateTypes[gateGroups[FireGameCanvas.levelId]].length) return;
		if (FireGameCanvas.resources.gateY[gateGroups[FireGameCanvas.levelId]][gateIndex] > FireGameCanvas.cameraY + SCREEN_HEIGHT + 16) return;
		if (FireGameCanvas.resources.gateY[gateGroups[FireGameCanvas.levelId]][gateIndex] <= FireGameCanvas.cameraY - 20) return;
		spawnGate(FireGameCanvas.resources.gateTypes[gateGroups[FireGameCanvas.levelId]][gateIndex], FireGameCanvas.resources.gateX[gateGroups[FireGameCanvas.levelId]][gateIndex], FireGameCanvas.resources.gateY[gateGroups[FireGameCanvas.levelId]][gateIndex]);
		gateIndex++;
	}

	/**
	 * Each tower of rank 5 or lower gets a bar across the top 8 rows: four 1-px lines in
	 * towerColors, 172 px at full health. For example, 300 out of a maximum of 600 gives 86 px.
	 */
	public void drawHealthBars(final Graphics g) {
		for (int i = 0; i < towers.length; i++) {
			if (towers[i].isAlive() && towers[i].rank <= 5) {
				for (int j = 0; j < 4; j++) {
					g.setClip(0, 0, 176, 8);
					g.setColor(towerColors[j]);
					g.fillRect(2, 2 + j, towers[i].health * 172 / Fighter.maxHealth[towers[i].healthLevel], 1);
				}
			}
		}
	}

	/**
	 * Level 0 only: while the hints are active, flickerFrame cycles 0 to 12. The hints end for
	 * good once the camera passes x 50.
	 */
	void updateBlink() {
		if (endActive) {
			flickerFrame++;
			if (flickerFrame > 12) {
				flickerFrame = 0;
			}
			if (cameraX > 50) {
				endActive = false;
			}
		}
	}

	/**
	 * Hint labels 16 to 20 are drawn with lines to their targets from hintPositions and
	 * hintTargets. Labels 21 to 23 are drawn centred, with their colour changing through
	 * flashColors by flickerFrame % 4.
	 */
	void drawTitleLines(final Graphics g) {
		if (endActive) {
			g.setClip(0, 0, 176, 208);
			for (int i = 0; i < 5; i++) {
				g.setColor(0);
				g.drawString(FireGameCanvas.resources.labels[16 + i], resources.hintPositions[i * 2],
						resources.hintPositions[i * 2 + 1], 33);
				g.setColor(16777215);
				g.drawString(FireGameCanvas.resources.labels[16 + i], resources.hintPositions[i * 2] + 1,
						resources.hintPositions[i * 2 + 1] + 1, 33);
				g.drawLine(resources.hintPositions[i * 2], resources.hintPositions[i * 2 + 1], resources.hintTargets[i * 2],
						resources.hintTargets[i * 2 + 1]);
			}

			for (int i = 0; i < 3; i++) {
				g.setColor(0);
				g.drawString(FireGameCanvas.resources.labels[21 + i], 88, 33 + (i * 20), 17);
				g.setColor(resources.flashColors[FireGameCanvas.flickerFrame % 4]);
				g.drawString(FireGameCanvas.resources.labels[21 + i], 88 + 1, 33 + (i * 20) + 1, 17);
			}
		}
	}

	/**
	 * The effect follows the player, blocks shooting and cycles fxIndex 0 to 3. It lasts 90 frames
	 * and then switches itself off.
	 */
	public void updateFocus() {
		focusFrame++;
		focusX = FireGameCanvas.player.posX - 18;
		focusY = FireGameCanvas.player.posY - 40;
		fxIndex = (fxIndex < 3) ? (fxIndex + 1) : 0;
		focusTimer = 4;
		player.shooting = false;
		if (focusFrame == 90) {
			focusActive = false;
			focusFrame = 0;
		}
	}

	public void drawFocus(final Graphics g) {
		FireGameCanvas.resources.drawFrame(g, FireGameCanvas.resources.animations[2][focusTimer][fxIndex],
				focusX + offsetY, focusY + offsetX, 2);
	}

	/**
	 * failTimer is shared. It counts the level-exit delay while the player lives, and after death
	 * it counts 21 frames before the game-over screen.
	 */
	public void updateGameOver() {
		if (player.isAlive() || player.health >= 0) {
			checkLevelExit();
		}
		else {
			if (failTimer++ > 20) this.setScreenState(SCREEN_GAME_OVER);
		}
	}

	/**
	 * Gives the player 600 health, clears the lane scores and sets the three lanes back to tier 0
	 * (weapons 0, 3 and 6).
	 */
	public void resetGame() {
		FireGameCanvas.player.health = 600;
		FireGameCanvas.laneScoreC = 0;
		FireGameCanvas.laneScoreB = 0;
		FireGameCanvas.laneScoreA = 0;
		FireGameCanvas.waveProgress = 0;
		lanePickA = 0;
		lanePickB = 3;
		lanePickC = 6;
		upgradeReady = upgradeRequested = false;
	}

	/**
	 * A level is done when the player is at its end (posY 130 or less on vertical maps, within 90
	 * px of the right edge on horizontal ones), every enemy entry has been queued (levelReady) and
	 * no tower is alive. Boss levels need no position.
	 */
	private void checkLevelExit() {
		boolean atExit;
		if (resources.scrollDirection == 0) atExit = FireGameCanvas.player.posY <= 130;
		else atExit = FireGameCanvas.player.posX >= resources.mapWidth - 90;
		if (isBossLevel()) {
			atExit = true;
		}
		if (atExit && levelReady && liveTowers == 0) {
			this.failTimer++;
			if (isBossLevel()) {
				for (int i = 0; i < particles.length; i++) {
					particles[i].timer = 0;
				}
				// On boss levels, frames 10 to 20 raise hudYOffset by 5 per frame down to 47. Only
				// after frame 20 is the level cleared. resetGame runs on every frame of this
				// countdown.
				if (failTimer >= 10 && failTimer <= 20) {
					if (this.hudYOffset > 47) {
						this.hudYOffset -= 5;
					}
				} else if (failTimer > 10) {
					keyReleased(0);
					this.setScreenState(SCREEN_CLEARED);
				}
				resetGame();
			}
			else {
				if (this.failTimer >= 10) {
					this.keyReleased(0);
					this.setScreenState(SCREEN_CLEARED);
				}
			}
		}
		// While mounted on levels 4 and 12, the player dismounts once cameraY falls below that
		// level's dismountHeights entry.
		if (Fighter.vehicle != null) {
			switch (FireGameCanvas.levelId) {
			case 4:
				dismountIndex = 0;
				break;
			case 12:
				dismountIndex = 1;
				break;
			default:
				dismountIndex = -1;
				break;
			}
			if (FireGameCanvas.cameraY < dismountHeights[dismountIndex]) {
				FireGameCanvas.player.dismount();
			}
		}
	}

	/**
	 * After level 18 the ending screen is shown. Otherwise the actors and the level are cleared
	 * and the next levelId is loaded.
	 */
	private void advanceLevel() {
		if (FireGameCanvas.levelId == 18) {
			this.textDone = false;
			this.resetLevelState();
			this.setScreenState(SCREEN_ENDING);
			return;
		}
		this.resetActors();
		this.resetLevelState();
		FireGameCanvas.resources.clearLevel();
		FireGameCanvas.levelId++;
		if (musicEnabled) setMusicPlaying(true);
		// STATE_LOADING paints drawLoadingScreen and runs updateLoading, which loads the next level.
		this.changeState(STATE_LOADING);
	}

	/**
	 * Rewinds every spawn cursor and the camera for a fresh level. screenState goes back to
	 * SCREEN_PLAY, and the level image is released for the loader.
	 */
	private void resetLevelState() {
		FireGameCanvas.enemyCount = 0;
		this.gateIndex = 0;
		this.trapIndex = 0;
		FireGameCanvas.waveIndex = 0;
		this.wallIndex = 0;
		player.killCount = 0;
		player.hitFlash = 0;
		FireGameCanvas.cameraY = 0;
		FireGameCanvas.cameraX = 0;
		FireGameCanvas.screenState = SCREEN_PLAY;
		this.menuIndex = 0;
		this.failTimer = 0;
		this.hudYOffset = 208;
		player.shooting = false;
		resources.mapMode = 0;
		FireGameCanvas.gameImages[1] = null;
		System.gc();
	}

	/**
	 * Traps are replaced with new objects. The other pools are only marked dead through their
	 * alive or timer fields, so those objects stay in place.
	 */
	private void resetActors() {
		FireGameCanvas.bossPhase = 0;
		for (int i = 0; i < traps.length; i++) {
			traps[i] = new Boss(this);
		}
		for (int i = 0; i < gates.length; i++) {
			gates[i].alive = 0;
		}
		for (int i = 0; i < walls.length; i++) {
			walls[i].alive = 0;
		}
		for (int i = 0; i < bullets.length; i++) {
			bullets[i].timer = 0;
		}
		for (int i = 0; i < particles.length; i++) {
			particles[i].alive = 0;
		}
	}

	/**
	 * Session reset used on the way back to the menu. Clearing loadedOnce makes the next
	 * setupLevel rebuild the pools that clearActors emptied.
	 */
	private void resetWorld() {
		this.loadedOnce = false;
		player.upgraded = false;
		Fighter.lives = 3;
		Fighter.score = 0;
		resources.mapMode = 0;
	}

	/**
	 * Leaves every pool slot null. Each path that calls this also calls resetWorld, so setupLevel
	 * runs initActors before the pools are used again.
	 */
	private void clearActors() {
		for (int i = 0; i < towers.length; i++) towers[i] = null;
		for (int i = 0; i < bullets.length; i++) bullets[i] = null;
		for (int i = 0; i < particles.length; i++) particles[i] = null;
		for (int i = 0; i < traps.length; i++) traps[i] = null;
		for (int i = 0; i < effects.length; i++) effects[i] = null;
		for (int i = 0; i < gates.length; i++) gates[i] = null;
		for (int i = 0; i < walls.length; i++) walls[i] = null;
		System.gc();
	}

	/**
	 * Tells resources which 32-px tiles the view covers. For example, cameraX 100 gives tile
	 * columns 3 to 8, since (100 + 176) / 32 = 8.
	 */
	public void updateMap() {
		if (resources.levelTypes[FireGameCanvas.levelId] != 1) {
			resources.viewX = FireGameCanvas.cameraX;
			resources.viewY = FireGameCanvas.cameraY;
			resources.buildMapRegion(FireGameCanvas.cameraX / 32, FireGameCanvas.cameraY / 32, (FireGameCanvas.cameraX + SCREEN_WIDTH) / 32,
					(FireGameCanvas.cameraY + SCREEN_HEIGHT) / 32);
		}
	}

	/**
	 * Places the camera and the player for the new level. Vertical tile maps start at the bottom
	 * (cameraY = mapHeight - 208) with the player near the lower edge. Some levels have their own
	 * start points. mapMode is set to 3 last.
	 */
	public void setupLevel() {
		endActive = true;
		this.levelReady = false;
		if (!this.loadedOnce) {
			this.initActors();
			this.loadedOnce = true;
		}
		if (resources.levelTypes[FireGameCanvas.levelId] != 1) {
			if (resources.scrollDirection == 0) {
				FireGameCanvas.cameraY = resources.mapHeight - 208;
				this.lastTargetY = FireGameCanvas.cameraY;
				FireGameCanvas.cameraX = 0;
				this.lastTargetX = 0;
				if (FireGameCanvas.levelId == 11) {
					FireGameCanvas.cameraX = 39;
					this.lastTargetX = 39;
					FireGameCanvas.player.spawn(128, FireGameCanvas.cameraY + 208 - 60, (byte) 0, (byte) 0, (byte) 0, (byte) 2);
				}
				else if (FireGameCanvas.levelId == 10)
				{
					FireGameCanvas.player.spawn(40, FireGameCanvas.cameraY + 208 - 40, (byte) 0, (byte) 0, (byte) 0, (byte) 2);
				}
				else {
					FireGameCanvas.player.spawn(80, FireGameCanvas.cameraY + 208 - 40, (byte) 0, (byte) 0, (byte) 0, (byte) 2);
				}
			}
			else {
				FireGameCanvas.cameraY = 30;
				this.lastTargetY = 30;
				FireGameCanvas.cameraX = 16;
				this.lastTargetX = 16;
				if (FireGameCanvas.levelId == 3)
					FireGameCanvas.player.spawn(60, 140, (byte) 0, (byte) 0, (byte) 0, (byte) 4);
				else if (FireGameCanvas.levelId == 7)
				{
					FireGameCanvas.cameraY = 30;
					this.lastTargetY = 30;
					FireGameCanvas.player.spawn(60, 180, (byte) 0, (byte) 0, (byte) 0, (byte) 4);
				}
				else if (FireGameCanvas.levelId == 8)
				{
					FireGameCanvas.cameraY = 45;
					this.lastTargetY = 45;
					FireGameCanvas.player.spawn(60, 160, (byte) 0, (byte) 0, (byte) 0, (byte) 4);
				}
				else {
					FireGameCanvas.player.spawn(60, 180, (byte) 0, (byte) 0, (byte) 0, (byte) 4);
				}
			}
		}
		else {
			if (resources.scrollDirection == 0) {
				FireGameCanvas.cameraY = 0;
				this.lastTargetY = 0;
				FireGameCanvas.cameraX = 0;
				this.lastTargetX = 0;
				FireGameCanvas.player.spawn(88, 178, (byte) 0, (byte) 0, (byte) 0, (byte) 2);
				FireGameCanvas.player.scrollMode = true;
			}
			else {
				FireGameCanvas.cameraY = 0;
				this.lastTargetY = 0;
				FireGameCanvas.cameraX = 0;
				this.lastTargetX = 0;
				FireGameCanvas.player.spawn(88, 160, (byte) 0, (byte) 0, (byte) 0, (byte) 4);
				FireGameCanvas.player.scrollMode = true;
			}
		}
		resources.mapMode = 3;
	}

	/**
	 * Hands enemy-table entries to queue slots in order as the camera reaches them. levelReady
	 * becomes true once every entry has been handed out, and checkLevelExit requires it.
	 */
	public void spawnEnemiesByPosition() {
		try {
			if (FireGameCanvas.enemyCount >= resources.enemyTypes.length) {
				this.levelReady = true;
				return;
			}
			if (resources.scrollDirection == 1)
			{
				// Level 3 takes queue entries up to 100 px past the right edge, other horizontal
				// levels 10 px. Every entry already in range is assigned in the same frame while a
				// queue slot is free; with all six busy the rest waits for a later frame.
				if (FireGameCanvas.levelId == 3)
					do {
						if (resources.enemyX[FireGameCanvas.enemyCount] > FireGameCanvas.cameraX + SCREEN_WIDTH + 100) return;
						if (spawnFromQueue(FireGameCanvas.enemyCount)) {
							FireGameCanvas.enemyCount++;
						}
						else return;
					}
					while (FireGameCanvas.enemyCount < resources.enemyTypes.length);
				else
					do {
						if (resources.enemyX[FireGameCanvas.enemyCount] > FireGameCanvas.cameraX + SCREEN_WIDTH + 10) return;
						if (spawnFromQueue(FireGameCanvas.enemyCount)) {
							FireGameCanvas.enemyCount++;
						}
						else return;
					}
					while (FireGameCanvas.enemyCount < resources.enemyTypes.length);
			} else
				if (resources.scrollDirection == 0)
					do {
						// On vertical maps an entry comes in once its y is no more than 10 px
						// above the top of the view.
						if (resources.enemyY[FireGameCanvas.enemyCount] < FireGameCanvas.cameraY - 10) return;
						if (spawnFromQueue(FireGameCanvas.enemyCount)) {
							FireGameCanvas.enemyCount++;
						}
						else return;
					}
					while (FireGameCanvas.enemyCount < resources.enemyTypes.length);
		}
		catch (Exception e) {
			System.out.println("gameControl err: " + e + ",enemy_count : " + FireGameCanvas.enemyCount);
		}
	}

	/**
	 * Puts entry index into the first free queue slot and returns false when all six are busy.
	 */
	public boolean spawnFromQueue(final byte index) {
		for (byte b2 = 0; b2 < enemySlots.length; b2++) {
			if (enemySlots[b2][4] == 0) {
				assignEnemy(b2, index);
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts only the first five tower slots, and all five must be alive and built.
	 */
	public boolean allTowersBuilt() {
		int count = 0;
		for (int i = 0; i < 5; i++) {
			if (towers[i].isAlive() && towers[i].isBuilt()) {
				count++;
			}
		}
		if (count >= 5) return true;
		return false;
	}

	/**
	 * A mode 0 slot spawns once and frees itself. A mode 1 slot spawns each time column 2 passes
	 * column 3, and frees itself when the shared eventCounter passes maxEnemies or the entry's y
	 * reaches the bottom of the view.
	 */
	public void updateEnemySlot(final byte slot) {
		if (enemySlots[slot][4] == 0) return;
		switch (enemySlots[slot][0]) {
		case 0:
			spawnEnemyAt(slot);
			enemySlots[slot][4] = 0;
			break;
		case 1:
			if (enemySlots[slot][2]++ >= enemySlots[slot][3]) {
				spawnEnemyAt(slot);
				enemySlots[slot][2] = 0;
			}
			if (eventCounter++ >= maxEnemies || resources.enemyY[enemySlots[slot][1]] >= FireGameCanvas.cameraY + SCREEN_HEIGHT) {
				enemySlots[slot][4] = 0;
				eventCounter = 0;
			}
			break;
		}
	}

	/**
	 * Copies the entry's mode and side into the slot and marks it busy.
	 */
	public void assignEnemy(final byte slot, final byte index) {
		enemySlots[slot][1] = index;
		enemySlots[slot][0] = resources.enemyModes[index];
		enemySlots[slot][4] = 1;
		enemySlots[slot][5] = resources.enemySides[index];
	}

	/**
	 * Needs a free tower slot, otherwise no enemy is created on this call. Mode 0 uses the table
	 * position. Mode 1 enters from an edge: side 0 right, 2 bottom, 4 left, 6 top, with the other
	 * coordinate taken from the table. Any other side leaves x and y at 0.
	 */
	public void spawnEnemyAt(final byte slot) {
		int x = 0;
		int y = 0;
		final byte freeTowerSlot = this.findFreeTowerSlot();
		if (freeTowerSlot != -1) {
			final byte index = enemySlots[slot][1];
			if (enemySlots[slot][0] == 0) {
				x = resources.enemyX[index];
				y = resources.enemyY[index];
			}
			else {
				switch (enemySlots[slot][5]) {
				case 0:
					x = FireGameCanvas.cameraX + SCREEN_WIDTH;
					y = resources.enemyY[index];
					break;
				case 2:
					x = resources.enemyX[index];
					y = FireGameCanvas.cameraY + SCREEN_HEIGHT;
					break;
				case 4:
					x = FireGameCanvas.cameraX;
					y = resources.enemyY[index];
					break;
				case 6:
					x = resources.enemyX[index];
					y = FireGameCanvas.cameraY;
					break;
				}
			}
			towers[freeTowerSlot].spawn(resources.enemyTypes[index], x, y, resources.enemyRanks[index], resources.enemySides[index], resources.enemyTags[index]);
			this.lastEnemyType = resources.enemyTypes[index];
		}
	}

	public byte findFreeTowerSlot() {
		for (byte b = 0; b < towers.length; b++) {
			if (!towers[b].isAlive()) {
				return b;
			}
		}
		return -1;
	}

	/**
	 * Typewriter drawing. Mode FRAME_A adds one character per call, FRAME_B shows the whole
	 * current line, and FRAME_C shows the whole current page. Rows above the typing row come fully
	 * from wrappedLines, spaced by font height plus spacing, each with a one-pixel black shadow.
	 */
	private static final void drawTypewriterText(final Graphics g, final String s, final int x, final int y, final int lines,
			final int maxWidth, final int spacing, final int mode, final int color)
	{
		FireGameCanvas.linesPerPage = lines;
		if (wrappedLines == null)
		{
			wrappedLines = wrapText(s, FireGameCanvas.uiFont, maxWidth);
			FireGameCanvas.totalLines = FireGameCanvas.wrapCount;
		}
		if (mode == FireGameCanvas.FRAME_B)
		{
			FireGameCanvas.charCount = wrappedLines[FireGameCanvas.lineIndex].length();
		}
		else if (mode == FireGameCanvas.FRAME_C)
		{
			FireGameCanvas.lineIndex = FireGameCanvas.linesPerPage - 1 + FireGameCanvas.pageIndex * FireGameCanvas.linesPerPage;
			if (FireGameCanvas.lineIndex >= FireGameCanvas.totalLines)
			{
				FireGameCanvas.lineIndex = FireGameCanvas.totalLines - 1;
				FireGameCanvas.charCount = wrappedLines[FireGameCanvas.lineIndex].length();
			}
			else
			{
				FireGameCanvas.charCount = wrappedLines[FireGameCanvas.lineIndex].length();
			}
		}
		// When a line is finished, typing moves to the next line unless that would leave the
		// current page. Past the last wrapped line it stays on the last line and sets wrapEnd.
		if (FireGameCanvas.charCount >= wrappedLines[FireGameCanvas.lineIndex].length())
		{
			if (FireGameCanvas.lineIndex < FireGameCanvas.linesPerPage - 1 + FireGameCanvas.pageIndex * FireGameCanvas.linesPerPage)
			{
				++FireGameCanvas.lineIndex;
				FireGameCanvas.charCount = 0;
			}
			else
			{
				FireGameCanvas.wrapEnd = true;
			}
			if (FireGameCanvas.lineIndex >= FireGameCanvas.totalLines)
			{
				FireGameCanvas.lineIndex = FireGameCanvas.totalLines - 1;
				FireGameCanvas.charCount = wrappedLines[FireGameCanvas.lineIndex].length();
				FireGameCanvas.wrapEnd = true;
			}
		}
		else
		{
			++FireGameCanvas.charCount;
		}
		final String s2 = wrappedLines[FireGameCanvas.lineIndex].substring(0, FireGameCanvas.charCount);
		final int row = FireGameCanvas.lineIndex % FireGameCanvas.linesPerPage;
		int i = 0;
		while (i < row)
		{
			g.setColor(0);
			g.drawString(wrappedLines[i + FireGameCanvas.pageIndex * FireGameCanvas.linesPerPage], x + 1, y + i * (FireGameCanvas.uiFont.getHeight() + spacing) + 1, 20);
			g.setColor(color);
			g.drawString(wrappedLines[i + FireGameCanvas.pageIndex * FireGameCanvas.linesPerPage], x, y + i * (FireGameCanvas.uiFont.getHeight() + spacing), 20);
			++i;
		}
		g.setColor(0);
		g.drawString(s2, x + 1, y + row * (FireGameCanvas.uiFont.getHeight() + spacing) + 1, 20);
		g.setColor(color);
		g.drawString(s2, x, y + row * (FireGameCanvas.uiFont.getHeight() + spacing), 20);
	}

	/**
	 * Greedy line wrapper that appends to pageLines after wrapCount. An explicit newline ends a
	 * line only if the text before it fits. Otherwise the search starts from the previous line's
	 * length and steps by one character until substring(0, i) fits and one more character would
	 * not. For example, if 20 characters fit, it grows from 20 toward the break. Errors are
	 * caught, so the lines found so far are returned.
	 */
	public static String[] wrapText(String str, Font font, int maxWidth) {
		int i;
		int shift = 0;
		String str2 = str;
		int x = 1;
		int counter = 0;
		try {
			while (!str2.equals("")) {
				i = str2.indexOf("\n");
				if (i > 0 && font.stringWidth(str2.substring(0, i - 1)) >= maxWidth) {
					i = -1;
				}
				if (i == -1) {
					if (x > str2.length()) {
						i = str2.length();
					} else {
						i = x;
						if (font.stringWidth(str2.substring(0, i)) <= maxWidth) {
							shift = 1;
						} else {
							shift = -1;
						}
						if (i < str2.length()) {
							do {
								if (font.stringWidth(str2.substring(0, i)) <= maxWidth && font.stringWidth(str2.substring(0, i + 1)) > maxWidth) {
									break;
								}
								i += shift;
							} while (i != str2.length());
						}
					}
				}
				x = i;
				wrapCount++;
				pageLines[wrapCount - 1] = str2.substring(0, i);
				if (i == str2.length()) {
					str2 = "";
				} else {
					str2 = str2.substring(i);
					if (str2.substring(0, 1).equals("\n")) {
						str2 = str2.substring(1);
					}
				}
			}
		} catch (Exception e) {
			System.out.println("getSubsection:" + e + "  debug=" + counter);
		}
		System.out.println("sub_string.length=" + pageLines.length);
		return pageLines;
	}

	/**
	 * Must run before different text is shown. drawTypewriterText wraps only while wrappedLines is
	 * null, and wrapText appends after wrapCount, so both are cleared and pageLines gets a fresh
	 * 30-row buffer.
	 */
	static void resetTextState()
	{
		wrappedLines = null;
		linesPerPage = 0;
		pageIndex = 0;
		lineIndex = 0;
		totalLines = -1;
		charCount = 0;
		wrapEnd = false;
		wrapCount = 0;
		pageLines = null;
		pageLines = new String[30];
		System.gc();
	}
}
