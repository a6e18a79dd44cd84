package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class PoolCanvas extends Canvas implements Runnable {
	public static Pool3 app;
	public static ControlPanel board;
	private static boolean running;
	// Thread
	public static Thread gameThread;
	// Maps key codes (low byte) to key bit flags
	private static byte[] keyMap;
	public static int keyState;
	public static boolean pauseRequested;
	private static Image logoImage;
	public static int splashStartTime;
	private static int logoStage;
	public static int transitionStep;
	public static int state;
	public static int nextState;
	public static boolean exiting = false;
	public static boolean keyHeld;
	public static Random random;
	private static String[] soundNames = {"hitcue", "pocket", "select", "cheer"};
	private static String[] musicNames = {"music"};
	private static int[] sineTable;
	private static Image bufferImage;
	public static boolean hidden = false;
	private static Graphics bufferGraphics;
	public static Image screenImage;
	private static int[] valueBuffer = new int[6];
	private static int loadIndex;
	// Set to 1 when loading a resource stage fails
	public static int loadError;
	private static int menuToLoad;
	private static int menuStartState = -1;
	public static char[] textChars;
	public static int cheatStage = 0;
	public static int debugPreviewIndex = -1;
	public int cheatCode = 0;
	private static short[] indexTable;
	public static boolean skipNextScore;
	private static short[] offsetTable;
	private static int[] valueTable;
	private static byte currentFrame;
	private static int drawX;
	private static int drawY;
	private static int drawWidth;
	private static int drawHeight;
	private static short[] frameTable;
	private static byte pocketCount;
	private static byte frameCount = 0;
	private static int animTick = 0;
	private static short animStart = 0;
	private static short animEnd = 0;
	private static int animCounter = 0;
	private static int animDelay;
	private static boolean animating = false;
	private static boolean animLooping;
	private static int stepDelay = 5;
	private static int stepCounter;
	private static int menuIndex;
	private static int menuOffset;
	private static int menuCount;
	private static int menuTop;
	public static int score;
	public static int highScore;
	public static int level;
	/** Current screen state, selects what paintScreen draws */
	public static int gameState;
	public static int attemptMode;
	// Countdown in frames, the screen changes when it reaches 0
	private static int waitFrames;
	private static int messageIndex;
	public static int cueType = 2;
	public static int shotPower;
	private static int playTimer;
	private static int playStep;
	private static int playCount;
	/** Current player (0 or 1) */
	public static int currentPlayer;
	public static int turnIndex;
	private static int turnTimer;
	private static int turnStep;
	public static int shotCount;
	private static int aimX;
	private static int aimY;
	private static int lowestBall;
	public static int[] ballValues;
	private static int[] pairBuffer = {0, 0};
	private static int cameraFocusX;
	private static int cameraFocusY;
	private static int cueAngle;
	private static int cuePower;
	private static int cueSpinX;
	private static int cueSpinY;
	private static int cueOffset;
	private static int cueTimer;
	public static int ballsLeft;
	public static int lastPocketed = -1;
	public static int gameResult;
	private static int pocketTimer;
	public static int bonusTimer;
	private static int cameraX;
	private static int cameraY;
	private static int cameraZ;
	private static int cameraYaw;
	private static int cameraPitch;
	public static boolean cameraMoving;
	private static int[] cameraPath = new int[32];
	private static short[] cameraData;
	private static int zoomLevel;
	private static int zoomTarget;
	private static int zoomSpeed;
	public static int[] prizeTable = {2000, 5000, 7500, 9000, 15000, 20000, 40000, 60000, 150000, 275000, 350000};
	public static int prizeTotal = 0;
	public static int bonusPercent;
	public static boolean gameStarted;
	public static int optionFlags = 6;
	public static byte[][] slotStates;
	public static byte[][] slotAttempts;
	// number of balls that must be potted in each level
	private static byte[] requiredPots = {1, 1, 1, 2, 1, 2, 1, 1, 1, 2, 1, 1, 2, 2, 1};
	public static byte[][] pocketMap;
	public static byte[] ballNumbers;
	private static byte[] levelConfig;
	public static boolean needsRedraw;
	private static int spinX;
	private static int spinY;
	private static int spinTimer;
	private static int bounceX;
	private static int bounceY;
	private static int bounceTimer;
	private static int fadeLevel;
	private static int fadeTarget;
	private static int fadeSpeed;
	private static int flashTimer;
	private static int aimDirection;
	private static boolean flashing;
	private static int[] flashColors;
	private static int hintIndex;
	private static boolean hintVisible;
	private static int hintTimer;
	private static int hintX;
	private static int hintY;
	private static int hintWidth;
	private static int hintHeight;
	private static boolean popupVisible;
	private static boolean popupClosing;
	private static int popupTimer;
	private static boolean popupModal;
	private static int popupX;
	private static int popupY;
	private static int popupHeight;
	private static int[] popupLines;
	private static int popupLineCount;
	private static int[][] trailPoints;
	private static int trailLength;
	private static int trailHead;
	private static short[][] pathData;
	private static int[] pathX;
	private static int[] screenCoords;
	private static int tableX;
	private static int tableY;
	private static int tableWidth;
	private static int tableHeight;
	private static int pocketRadius;
	private static int ballRadius;
	private static int cushionWidth;
	private static int railWidth;
	private static int spotX;
	private static int spotY;
	private static int headX;
	private static int footX;
	public static int[] depthBuckets;
	private static int ballIndex;
	// BALL SPRITES
	/** Ball sprites, indices 0-15 */
	private static Image[] ballImages;
	private static byte[] fontWidths;
	private static Image fontImage;
	private static byte[] fontOffsets;
	private static byte[] iconWidths;
	private static byte[] iconHeights;
	private static byte[] iconOffsets;
	private static Image backgroundImage;
	private static Image tableImage;
	private static Image cueImage;
	private static Image arrowImage;
	private static Image panelImage;
	private static Image frameImage;
	private static Image iconImage;
	private static Image digitImage;
	private static Image starImage;
	private static Image cursorImage;
	private static Image titleImage;
	// UI IMAGES (buttons, menus, HUD elements)
	private static Image buttonImage;
	private static Image shadowImage;
	private static Image pocketImage;
	private static short[] textOffsets;
	private static int[] markerColors;
	private static int[][] ballKinds;
	private static int[][] ballSprites;
	private static int[][] cameraPresets;
	public static int[][] initialRoomState;
	private static int[] defaultRoomState;
	private static int roomIndex;
	private static int[] pathPoints;
	private static int roomCount;
	private static World world;
	private static Background background;
	private static PolygonMode polygonMode;
	private static Mesh[] bottleMeshes;
	private static Transform[] meshTransforms;
	private static int[] meshFlags;
	private static byte[] meshVisibility;
	private static byte sceneMode;
	private static boolean sceneLoaded;
	private static Group ballGroup;
	private static boolean sceneDirty;
	private static Camera camera;
	private static Transform cameraTransform;
	private static Transform tempTransform;
	private static byte cameraView;
	private static int[][] cushionMeshIds;
	private static Mesh tableMesh;
	private static Image2D textureImage;
	private static byte renderMode;
	private static Graphics3D graphics3D;
	private static float[] matrixA;
	private static float[] matrixB;
	private static float[] matrixC;
	private static float aspectRatio;

	// Back buffer
	private static Image backBuffer;
	private static Graphics backGraphics;
	public static Image aimMarker;
	private static int[] menuEntries = new int[6];
	public static char[] logoText;
	public static int digitMode = 0;
	private static short[] tableData;
	/**
	 * Four shorts per wall, the endpoints x1, y1, x2, y2; only the first wallCount walls are read.
	 */
	private static short[] cushionEdges;
	private static int[] wallLines;
	private static byte wallCount;
	private static int aimLimit;
	private static short[] pocketPositions;
	private static short boardOriginX = 0;
	private static short boardOriginY = 0;
	private static boolean shotPending = false;
	private static boolean cueReady;
	private static int animStep = 5;
	private static int touchdownFrame;
	private static int specialBallCount;
	public static int gameMode;
	public static int controlMode;
	public static int ruleSet;
	private static int phase;
	private static int resumeState;
	private static int lastPlayer;
	public static int cueStrength;
	private static int rackCentreX;
	private static int rackCentreY;
	public static int challengeIndex;
	private static int challengeTurnCount;
	private static int consecutiveHits;
	public static int[] playerStats;
	private static int[] ballGroups = {0, 0};
	private static int angle;
	private static int offsetD;
	private static int jump;
	private static int offsetF;
	private static int bounce;
	private static int swerve;
	public static int tableNumber = -1;
	private static short[] frameData;
	private static int dataLength;
	private static int frameDelay;
	private static int cameraPreset;
	private static int followView;
	private static int lastCameraPreset;
	private static int turnOutcome;
	private static boolean rackIntact;
	private static int pushOut;
	private static int extraVisit;
	private static int extraVisitShots;
	private static boolean breakShot;
	private static boolean behindHeadString;
	private static int[] pottedKinds;
	/**
	 * Per-ball ints: 0-2 are position and 3-5 are velocity, both in 16.16. 6-8 hold the
	 * displacement for one pass and 11-13 the position before that pass. 17 is a kind code tested
	 * against 100, 101 and 255. 21 is the table state (1 on table, 2 sinking, 0 gone) and 22 is
	 * the moving flag.
	 */
	private static int[][] balls;
	private static int frameIndex;
	/**
	 * Each row holds x, y and z, rounded to whole units, for 16 balls at 3*i, plus an event flag
	 * at 48. The flag is 1 when a ball dropped into a pocket and 2 when one left over a cushion.
	 * An x of -32768 marks a ball that is gone.
	 */
	private static short[][] ballFrames;
	private static int[] cornerPoints;
	private static int coinToss;
	public static int[] cpuSettings;
	private static int anyMoving;
	private static byte[] ballData;
	private static byte[] shadowFrames;
	private static byte[] iconFrames;
	private static byte[] spinJumpFrames;
	private static byte[] hudFrames;
	private static Image menuButtonImage;
	private static Image spinLabelImage;
	private static Image powerLabelImage;
	private static Image swerveLabelImage;
	private static Image jumpLabelImage;
	private static Image groupIconsImage;
	private static Image ballSheet;
	private static Image spinJumpImage;
	private static Image hudImage;
	private static Image cameraKeyImage;
	private static short[] challengeData;
	private static int trajectoryFlags;
	private static Transform[] bottleTransforms;
	private static int[] bottleBalls;
	private static byte[] bottleTipped;
	private static byte bottleCount;
	private static Group cushionGroup;
	private static Transform inverseTransform;
	private static byte sceneSetupStep;
	/**
	 * Next step of setupTable; -1 once the table is built, which makes later calls return at
	 * once.
	 */
	private static byte tableSetupStep;

	private static byte tableShapeIndex = 0;
	private static int targetGroup;
	private static int bestCost;
	private static int bestDist;
	private static int bestPocketDistSq;
	private static int bestAim;
	private static int bestTargetBall;
	private static int bestPocket;
	private static int bestX;
	private static int bestY;

	private static int trackedBallColumn;
	private static int nextBallColumn;
	private static int trackSwitchFrame;
	private static int idleCounter;
	private static int cameraDistance;
	private static int cameraHoldFrames;
	private static int firstHitBall;
	private static int blackPocket;
	private static int pottedCount;

	private static int  targetX, targetY, tiedWall;
	private static int     tableSpan   = 0;

	public static int colorIndex;
	private static int cueTargetIndex;

	private static int     angleStep;
	private static boolean skipNextTick;
	private static int contactDirX;
	private static int contactDirY;
	private static int     pathPointCount;

	private static int[] lastPositions = new int[32];
	private static int backFrame; // ring buffer index into ballFrames

	private static int fadeStep;

	public static boolean bonusAwarded;

	public static boolean slotsUnlocked;

	private static boolean mustCallPocket;

	private static int calledPocket;

	private static float focalLength;

	public static int currentScreen;
	private static int pendingCount;
	private static int cameraOffset = 0;
	private static boolean ballOnBottle;
	private static boolean skipCushionTops;
	private static Mesh tableSurfaceMesh;
	private static Image2D tableTexture;

	private static byte[] dataBytes;

	private static int hudTimer = 0;

	private static int animOffset; 

	private static int           cpuTurns;

	static {
		byte[][] modeTable = {{0, 1, 0, 1, 0, 1, 2, 1, 0, 1}, {1, 1, 0, 1, 0, 1, 1, 1, 0, 1}, {1, 1, 1, 0, 1, 0, 1, 0, 1, 1}};
		pocketMap = new byte[][]{{0, 99, 1, 99, 2, 3, 99, 99, 99, 4, 99}, {5, 99, 6, 99, 7, 8, 99, 99, 99, 9, 99},
				{10, 99, 11, 99, 12, 13, 99, 99, 99, 14, 99}};
		// This holds each of 0 to 14 exactly once. A debug code 1 to 15 indexes it at code - 1.
		ballNumbers = new byte[]{0, 4, 9, 6, 14, 7, 3, 11, 5, 12, 1, 2, 10, 8, 13};
		levelConfig = new byte[]{39, 68, 23, 0, 0, 0, 0, 23, 68, 31, 0, 0, 0, -128, 18, 0, 62, 0, 0, 64, 0, 20, 48, 53, 0, 0, 0,
				0, 25, 68, 29, 0, 0, 0, 0, 20, 48, 31, 0, 0, 64, 0, 7, 76, 31, 0, 0, 0, 0, 22, 80, 31, 0, 0, 64, 0, 4,
				8, 54, 0, 0, 0, 0, 30, 72, 62, -6, 0, 0, 0, 0, 0, 12, 0, 0, 0, -128, 17, 52, 39, 0, 1, 0, 0, 37, 75, 31,
				0, 0, 0, 0, 0, 0, 31, 0, 0, 64, 0, 36, 75, 31, 0, -2, 0, 0};
		aimDirection = 0;
		screenCoords = new int[8];
		markerColors = new int[]{49049, 12582912, 3174560, 9466016};
		ballKinds = new int[][]{{254, 0, 1, 1, 0, 255, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0},
				{254, 0, 1, 1, 0, 255, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1}, {254, 1, 6, 7, 4, 255, 3, 2, 8, 5}};
		ballSprites = new int[][]{{0, 3, 1, 1, 3, 8, 3, 1, 3, 1, 1, 3, 1, 3, 1, 3},
				{0, 15, 3, 2, 10, 8, 12, 6, 1, 11, 13, 9, 5, 14, 7, 4}, {0, 1, 6, 7, 4, 9, 3, 2, 8, 5}};
		int[] ballRgb = {16777215, 16768273, 3386077, 16711680, 16738047, 16742144, 65331, 6684706, 0, 16768273, 3386077,
				16711680, 16738047, 16742144, 43554, 5570577};
		int[] ballStripes = {0, 0, 1, 1, 0, 3, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0};
		cameraPresets = new int[][]{{0, 0, 0, 0, 7208960}, {-92, 0, 0, 0, 1966080}, {-100, 0, 0, 0, 1966080},
				{-92, 0, 0, 0, 1966080}, {-100, 0, 0, 0, 1966080}, {-72, 10, 0, -100, 4915200},
				{-72, 246, 0, 100, 4915200}, {-60, 10, 0, -100, 4915200}, {-60, 246, 0, 100, 4915200},
				{-92, 328, -80, 180, 1966080}, {-92, 392, -80, 0, 1966080}, {-92, 456, -80, -180, 1966080},
				{-92, 184, 80, 180, 1966080}, {-92, 120, 80, 0, 1966080}, {-92, 56, 80, -180, 1966080},
				{-92, 56, 80, -180, 1966080}, {-92, 56, 80, -180, 1966080}};
		initialRoomState = new int[][]{{8, 4, 50, 50, -5, 0, 0, 10000, 25}, {10, 4, 96, 92, 0, 1, 1, 200, 25},
				{10, 4, 100, 100, 0, 1, 1, 100, 12}};
		defaultRoomState = new int[]{10, 3, 100, 100, 0, 1, 1, 100, 12};
		byte[][] rackTable = {{2, 8, 28, 16, 1, 12, 30, 12, 0, 13, 32, 6, -1}, {2, 8, 27, 15, 1, 9, 29, 13, 0, 13, 31, 5, -1},
				{2, 7, 26, 16, 1, 9, 28, 12, 0, 12, 30, 6, -1}, {2, 7, 25, 15, 1, 8, 27, 13, 0, 12, 29, 5, -1},
				{2, 7, 24, 14, 1, 8, 26, 12, 0, 12, 28, 4, -1}, {2, 7, 23, 13, 1, 8, 25, 11, 0, 11, 27, 5, -1},
				{2, 7, 22, 12, 1, 8, 24, 10, 0, 10, 26, 6, -1}, {1, 7, 23, 11, 0, 10, 25, 5, -1},
				{1, 7, 22, 10, 0, 9, 24, 6, -1}, {1, 6, 21, 11, 0, 9, 23, 5, -1}, {1, 6, 20, 10, 0, 9, 22, 5, -1},
				{1, 6, 19, 9, 0, 8, 21, 5, -1}, {1, 6, 18, 8, 0, 8, 20, 4, -1}, {1, 5, 17, 9, 0, 7, 19, 5, -1},
				{1, 5, 16, 8, 0, 7, 18, 4, -1}, {1, 5, 15, 7, 0, 6, 17, 5, -1}, {1, 4, 14, 8, 0, 5, 16, 6, -1},
				{1, 4, 13, 7, 0, 5, 15, 5, -1}, {1, 4, 12, 6, 0, 5, 14, 4, -1}, {1, 4, 11, 5, 0, 5, 13, 3, -1},
				{1, 3, 10, 1, 0, 4, 12, 4, -1}, {1, 3, 9, 5, 0, 4, 11, 3, -1}, {1, 3, 8, 4, 0, 4, 10, 2, -1},
				{0, 3, 9, 3, -1}, {1, 2, 6, 1, 0, 3, 8, 2, -1}, {0, 2, 7, 3, -1}, {0, 2, 6, 2, -1}, {0, 1, 5, 3, -1},
				{0, 1, 4, 2, -1}, {0, 1, 3, 1, -1}, {0, 0, 1, 2, -1}, {-1}};
		pathPoints = new int[32];
		int[] cornerOrder = {1, 2, 3, 0, 1, 2, 2, 3, 0, 3, 2, 0};
		sceneMode = 0;
		sceneLoaded = false;
		sceneDirty = false;
		cameraView = 0;
		cushionMeshIds = new int[][]{{51, 21, 27, 33, 39, 45}, {63, 21, 27, 33, 39, 45, 51, 57},
				{21, 27, 33, 39, 45, 51, 57, 63, 69, 75}, {51, 21, 27, 33, 39, 45}};
		renderMode = 0;
		// The Graphics3D instance is taken once, when the class loads, and shared by every canvas.
		graphics3D = Graphics3D.getInstance();
		matrixA = new float[16];
		matrixB = new float[16];
		matrixC = new float[16];
	}

	public PoolCanvas(Pool3 app) {
		setFullScreenMode(true);
		PoolCanvas.app = app;
		new SoundPlayer(PoolCanvas.app);
		SoundPlayer.setEnabled(false);
		new ResourceLoader(PoolCanvas.app);
		running = true;
		setState(0);
	}

	private static void initResources() {
		// splashStartTime starts at 0 and state 0 does not set it, so the first frame takes this branch. The
		// switch to state 3 then ends the run of this method.
		if (--splashStartTime < 0) {
			Font.getFont(32, 1, 16);
			ResourceLoader.init();
			sineTable = ResourceLoader.loadSinTable();
			random = new Random();
			keyMap = new byte[256];
			SoundPlayer.loadSounds(soundNames, 4, musicNames, 1);
			board = new ControlPanel(Pool3.instance);

			for (int i = 0; i < 255; i++) {
				keyMap[i] = 0;
			}
			// Digit keys and their negative-code twins map to the same flags: '4' and -3 both give
			// 1, '6' and -4 give 2, '2' and -1 give 4, '8' and -2 give 8, '5' and -5 give 16.
			keyMap[50] = 4; // 2
			keyMap[56] = 8; // 8
			keyMap[52] = 1; // 4
			keyMap[54] = 2; // 6
			keyMap[53] = 16; // 5
			// As a byte this is -128. keyPressed masks it back to 128.
			keyMap[42] = (byte)128; // *

			keyMap[253] = 1;
			keyMap[252] = 2;
			keyMap[255] = 4;
			keyMap[254] = 8;
			keyMap[251] = 16;
			keyMap[250] = 64;
			keyMap[249] = 32;
			System.gc();
			// After the menu transition finishes, nextState switches to state 4.
			menuToLoad = 2;
			setState(3);
			nextState = 4;
		}
		allocateBuffers();
	}

	/**
	 * Synchronized with stopThread so the loop thread is created only once. The panel is resumed
	 * on every call, including calls from showNotify.
	 */
	public final synchronized void startThread() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		ControlPanel.updateScene();
	}

	/**
	 * Clearing gameThread ends run() after the frame in progress, including its sleep.
	 */
	public static synchronized void stopThread() {
		gameThread = null;
	}

	public final void hideNotify() {
		pauseRequested = true;
		needsRedraw = true;
		transitionStep = 5;
		hidden = true;

		if (SoundPlayer.isPlaying()) {
			SoundPlayer.stopAll();
		}
	}

	public final void showNotify() {
		startThread();
		keyState = 0;
		needsRedraw = true;
		ControlPanel.dirtyFrames = 10;
		hidden = false;
	}

	/**
	 * keyState holds the flag of the latest key only, since it is assigned rather than OR-ed.
	 * Masking with 255 folds negative codes into the top of keyMap: -1 becomes 255, -7 becomes
	 * 249. A key pressed before initResources has built keyMap gives no flag.
	 */
	public final void keyPressed(int code) {
		keyState = keyMap == null ? 0 : (keyMap[code & 255] & 255);
		if (board == null) {
			return;
		}

		// '1' and '3' set aimDirection in every state once board exists, whether or not a
		// cheat sequence is in progress.
		if (code == 49) {
			aimDirection = -1;
		}

		if (code == 51) {
			aimDirection = 1;
		}

		// '#' followed by two digits enters a debug code
		if (cheatStage == 2 && code >= 48 && code <= 57) {
			cheatCode += code - 48;
			if (state == 6) {

				if (cheatCode == 99) {
					waitFrames = 25;
					currentPlayer = 0;
					gameResult = 2;
					if (ControlPanel.currentItem != 99 && ControlPanel.stageType == 2) {
						attemptMode = 2;
						slotAttempts[ControlPanel.playerChar][ControlPanel.selectedSlot]++;
						setAction(23);
					} else {
						setAction(15);
					}
				} else if (cheatCode == 98) {
					gameResult = 1;
					waitFrames = 25;
					if (ControlPanel.currentItem != 99 && ControlPanel.stageType == 2) {
						attemptMode = 2;
						slotAttempts[ControlPanel.playerChar][ControlPanel.selectedSlot]++;
						setAction(22);
					} else {
						currentPlayer = 1;
						setAction(15);
					}
				} else if (cheatCode == 97) {
					cueType = 2;
				} else if (cheatCode == 96) {
					cueType = 1;
				} else if (cheatCode == 95) {
					cueType = 0;
				} else if (cheatCode == 93) {
					debugPreviewIndex++;
					if (debugPreviewIndex == 54) {
						setAction(44);
					} else if (debugPreviewIndex == 55) {
						setAction(48);
					} else if (debugPreviewIndex == 56) {
						setAction(49);
					} else if (debugPreviewIndex > 53) {
						debugPreviewIndex = 0;
						setAction(51);
					} else {
						setAction(51);
					}

				} else if (cheatCode == 92) {
					debugPreviewIndex++;
					// This wraps to 0 after 55. It keeps ControlPanel.gameVars[117] within 0..55.
					if (debugPreviewIndex > 55) {
						debugPreviewIndex = 0;
					}

					ControlPanel.gameVars[117] = debugPreviewIndex;
					ControlPanel.setState(11);
					gameState = 52;
				}

			} else {
				// Codes 1 to 15 select ballNumbers[code - 1]: 1 picks ball 0 and 15 picks ball 13.
				if (cheatCode > 0 && cheatCode < 16) {
					ControlPanel.currentItem = ballNumbers[cheatCode - 1];
					ControlPanel.stageType = 2;
					ControlPanel.subMode = 4;
					shotPower = 31;
					bonusTimer = -1;
					attemptMode = 0;
					skipNextScore = true;
					ControlPanel.startMatch();
				} else if (cheatCode == 94 && ControlPanel.menuState == 14) {
					for (int i = 0; i < 11; ++i) {
						slotStates[ControlPanel.playerChar][i] = 2;
					}
					slotStates[ControlPanel.playerChar][6] = 1;
					ControlPanel.setState(14);
				}
			}
			cheatStage = 0;
		}

		if (cheatStage == 1 && code >= 48 && code <= 57) {
			cheatCode = (code - 48) * 10;
			cheatStage = 2;
		}

		if (code == 35) {
			cheatStage = 1;
			cheatCode = 0;
		}

		if (ControlPanel.textInput != null) {
			// Only codes -1 and -2, or a key that maps to flag 32 (code -7 via keyMap[249]),
			// unlock the panel. Any other key goes to multi-tap input and is then cleared, so the
			// game never sees it.
			if (code != -1 && code != -2 && keyState != 32) {
				if (ControlPanel.textEntryActive) {
					MultiTapInput.handleKey(code, keyState);
					keyState = 0;
					return;
				}
			} else {
				ControlPanel.textEntryActive = false;
			}
		}
	}

	public final void keyReleased(int code) {
		keyState = 0;
		keyHeld = false;
	}

	public final void keyRepeated(int code) {}

	/**
	 * Each pass runs one update and one synchronous paint for the current state.
	 */
	public final void run() {
		while (gameThread != null) {
			if (!isShown()) {
				pauseRequested = true;
			}
			long frameStart = System.currentTimeMillis();
			switch (state) {
			case 0:
				initResources();
				break;
			case 2:
				updateSplash();
				break;
			case 3:
				updateMenuTransition();
				break;
			case 4:
			case 7:
				// keyState is cleared after the panel handles it, so one press is delivered once,
				// not on every 50 ms frame.
				ControlPanel.tick(keyState);
				keyState = 0;
				break;
			case 5:
				updateGameTransition();
				break;
			case 6:
				if (Pool3.instance == null) {
					break;
				}
				updateGame();
				break;
			default:
				break;
			}
			if ((ControlPanel.menuState == 1 || ControlPanel.menuState == 2) && ControlPanel.flagOn) {
				// The flag is cleared before the call, so each request triggers exactly one
				// tick(8).
				ControlPanel.flagOn = false;
				ControlPanel.tick(8);
			}
			repaint();
			serviceRepaints();
			long frameEnd = System.currentTimeMillis();
			long elapsed = frameEnd - frameStart;
			// Frames are paced to 50 ms
			long delay = 50L - elapsed;
			if (delay < 0L) {
				delay = 0L;
			}
			try {
				Thread.sleep(delay);
			} catch (Exception e) {
			}
			// In state 9 exiting is set by paint (Pool3 sets it too, for an exit request).
			// serviceRepaints has already run that paint, so the screen is black before quit.
			if (state == 9 && exiting) {
				app.quit();
			}
		}
	}

	public final void paint(Graphics g) {
		if (!running) {
			return;
		}
		switch (state) {
		case 0:
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			break;
		case 2:
			drawSplash(g);
			break;
		case 3:
			drawTransition(g);
			break;
		case 4:
		case 7:
			ControlPanel.paint(g);
			break;
		case 5:
			drawTransition(g);
			break;
		case 6:
			try {
				// While paused, nothing is drawn, and the last frame stays on screen.
				if (!pauseRequested) {
					paintFrame(g);
				}
			} catch (Exception e) {
			}
			break;
		case 9:
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			exiting = true;
			break;
		default:
			break;
		}
	}

	public static void setState(int newState) {
		// Clearing keyState keeps a press from the previous state from acting in the new one.
		keyState = 0;
		state = newState;
		switch (newState) {
		case 0:
			break;
		case 2:
			ControlPanel.unloadAll();
			logoImage = ResourceLoader.loadImage("/logo0.png");
			// This is the current time in milliseconds, truncated to int.
			splashStartTime = (int) System.currentTimeMillis();
			logoStage = 0;
			break;
		case 3:
		case 5:
			// transitionStep counts down to 0, then goes negative. Frames 4 to 1 only draw. At 0 the
			// old resources are dropped. Steps 0 to 12 then load, and step 12 switches to
			// nextState. That is 16 frames, about 800 ms at 50 ms each.
			transitionStep = 4;
			break;
		case 4:
			if (ControlPanel.menuId == 1) {
				// Bit 0 of optionFlags turns music on. The default value 6 has bit 0 clear, so music
				// starts off.
				SoundPlayer.setEnabled((optionFlags & 1) == 1);
				if ((ControlPanel.firstRun == 0) && (!hidden) && SoundPlayer.isPlaying()) {
					SoundPlayer.playMusic(0);
				}
			}
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			break;
		case 11:
			break;
		case 12:
			splashStartTime = 5;
			break;
		default:
			break;
		}
	}

	private static void drawTransition(Graphics g) {
		g.setColor(0xD80008);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
		// While transitionStep is still positive the offset is negative. Once loading starts it is
		// the load step, 0 to 12.
		ControlPanel.drawProgress(g, -transitionStep, 8);
	}

	private static void updateGameTransition() {
		transitionStep--;
		// This runs once, at step 0, before any loader step.
		if (transitionStep == 0) {
			ControlPanel.unloadAll();
			loadError = 0;
		}
		if (transitionStep <= 0) {
			loadScreenAssets(-transitionStep);
			if (loadError != 0) {
				releaseResources();
				// On a load error transitionStep is set back to 5. The sequence restarts, and
				// resources are reset again when transitionStep next reaches 0.
				transitionStep = 5;
				return;
			}
			if (-transitionStep == 12) {
				// One game update runs while the state is still 5, before the switch to nextState.
				updateGame();
				setState(nextState);
			}
		}
	}

	private static void updateMenuTransition() {
		transitionStep--;
		if (transitionStep == 0) {
			try {
				releaseResources();
			} catch (Exception e) {
			}
			loadError = 0;
		}
		if (transitionStep <= 0) {
			ControlPanel.loadMenu(menuToLoad, -transitionStep, menuStartState);
			if (loadError != 0) {
				ControlPanel.unloadAll();
				transitionStep = 5;
				return;
			}
			if (-transitionStep == 12) {
				// The parameter is reset to -1 before the switch, so the next transition does not
				// reuse it.
				menuStartState = -1;
				setState(nextState);
			}
		}
	}

	private static void drawSplash(final Graphics g) {
		g.setGrayScale(255);
		g.fillRect(0, 0, 240, 320);
		// Draws only for logo stages 0 to 2 with an image loaded. Stage 0 uses black text and
		// later stages white.
		if (PoolCanvas.logoStage < 3 && PoolCanvas.logoImage != null) {
			// Anchor 3 is HCENTER | VCENTER, so the logo is centred on the 240x320 screen.
			g.drawImage(PoolCanvas.logoImage, 120, 160, 3);
			if (PoolCanvas.logoStage == 0) {
				g.setColor(0);
			}
			else {
				g.setColor(16777215);
			}
			g.setFont(Font.getFont(64, 0, 8));
			// The last character of logoText is never drawn. Anchor 36 is BOTTOM | LEFT, so the
			// text sits on the bottom edge at x = 2.
			g.drawChars(PoolCanvas.logoText, 0, PoolCanvas.logoText.length - 1, 2, 318, 36);
		}
	}

	private static void updateSplash() {
		if (PoolCanvas.exiting) {
			setState(9);
			return;
		}
		if (PoolCanvas.pauseRequested) {
			PoolCanvas.pauseRequested = false;
			PoolCanvas.splashStartTime = (int)System.currentTimeMillis();
		}
		// Subtracting truncated int millis still gives the right elapsed time across wraparound,
		// as long as the gap stays under about 24 days.
		int elapsed = (int)System.currentTimeMillis() - PoolCanvas.splashStartTime;
		int duration = 2000;
		if (PoolCanvas.logoStage == 2) {
			duration = 10000;
		}
		// Key bits 0x10 or 0x40 skip all logos. logoStage is forced to 3 and then incremented to
		// 4, which ends the splash.
		if ((PoolCanvas.keyState & 0x10) != 0x0 || (PoolCanvas.keyState & 0x40) != 0x0) {
			elapsed = duration + 1;
			PoolCanvas.logoStage = 3;
		}
		if (elapsed > duration) {
			PoolCanvas.splashStartTime = (int)System.currentTimeMillis();
			if (++PoolCanvas.logoStage >= 3) {
				if (PoolCanvas.logoImage != null) {
					PoolCanvas.logoImage = null;
					System.gc();
				}
				PoolCanvas.menuToLoad = 1;
				PoolCanvas.menuStartState = -1;
				setState(3);
				PoolCanvas.transitionStep = 1;
			}
			else {
				// Only one logo image is held at a time. The old one is dropped and collected
				// before the next is loaded.
				PoolCanvas.logoImage = null;
				System.gc();
				PoolCanvas.logoImage = ResourceLoader.loadImage("/logo" + PoolCanvas.logoStage + ".png");
			}
		}
		else if (PoolCanvas.logoImage == null) {
			PoolCanvas.logoImage = ResourceLoader.loadImage("/logo" + PoolCanvas.logoStage + ".png");
		}
	}

	private static void allocateBuffers() {
		PoolCanvas.playerStats = new int[12];
		PoolCanvas.cpuSettings = new int[9];
		// Existing arrays are kept, so these counters survive repeated calls. Only a fresh
		// slotStates gets its first three entries of row 0 set.
		if (PoolCanvas.slotAttempts == null) {
			PoolCanvas.slotAttempts = new byte[3][11];
		}
		if (PoolCanvas.slotStates == null) {
			PoolCanvas.slotStates = new byte[3][11];
			PoolCanvas.slotStates[0][0] = 1;
			PoolCanvas.slotStates[0][1] = 1;
			PoolCanvas.slotStates[0][2] = 1;
		}
	}

	private static void updateGame() {
		if (PoolCanvas.pauseRequested) {
			PoolCanvas.keyState = 0;
			// State 10 keeps pauseRequested set. States 16, 17, 19, 21 and 25 clear it without opening the
			// menu. Other states open it, and resumeState remembers the state to return to.
			if (PoolCanvas.gameState != 10) {
				PoolCanvas.pauseRequested = false;
				if (PoolCanvas.gameState != 16 && PoolCanvas.gameState != 25 && PoolCanvas.gameState != 19 && PoolCanvas.gameState != 21 && PoolCanvas.gameState != 17) {
					if (PoolCanvas.gameState == 32) {
						// frameIndex runs over a 24-slot ring (0..23), so stepping back from 0
						// wraps to 23.
						if (--PoolCanvas.frameIndex < 0) {
							PoolCanvas.frameIndex = 23;
						}
					}
					else {
						PoolCanvas.resumeState = PoolCanvas.gameState;
					}
					buildMenu();
					setAction(16);
				}
			}
		}
		updateState();
		if (PoolCanvas.gameState != 12) {
			if (PoolCanvas.gameState == 33) {
				PoolCanvas.trajectoryFlags |= 0x2;
			}
			else if (PoolCanvas.gameState == 32) {
				readFrameData();
			}
			else if (PoolCanvas.gameState == 3 || PoolCanvas.gameState == 4 || PoolCanvas.gameState == 5) {
				if ((PoolCanvas.keyState & 0x80) != 0x0) {
					PoolCanvas.optionFlags ^= 2;
					PoolCanvas.keyState = 0;
				}
				if ((PoolCanvas.optionFlags & 0x2) == 0x2) {
					PoolCanvas.trajectoryFlags |= 0x2;
				}
			}
		}
		// States 42 and 43 enter here only in phase 24 and never advance the frame ring.
		if (PoolCanvas.gameState == 12 || ((PoolCanvas.gameState == 42 || PoolCanvas.gameState == 43) && PoolCanvas.phase == 24)) {
			if (!PoolCanvas.shotPending || (PoolCanvas.shotPending && PoolCanvas.animStep == 5) || (PoolCanvas.gameState == 42 && PoolCanvas.phase == 24)) {
				if (PoolCanvas.anyMoving != 0) {
					simulateStep();
				}
				if (PoolCanvas.gameState != 42 && PoolCanvas.gameState != 43) {
					++PoolCanvas.frameIndex;
					if (PoolCanvas.frameIndex == 24) {
						PoolCanvas.frameIndex = 0;
					}
					// updateTurn runs exactly when the ring reaches backFrame.
					if (PoolCanvas.frameIndex == PoolCanvas.backFrame) {
						updateTurn();
					}
				}
			}
			// A pending shot is released when playback reaches touchdownFrame. The -1 set by loadLevel
			// never matches.
			if ((PoolCanvas.gameState != 42 && PoolCanvas.gameState != 43 && PoolCanvas.shotPending) && PoolCanvas.frameIndex == PoolCanvas.touchdownFrame) {
				PoolCanvas.shotPending = false;
				PoolCanvas.cameraPreset = 7;
			}
		}
		if (PoolCanvas.gameState != 10 && PoolCanvas.gameState != 42 && PoolCanvas.gameState != 43 && PoolCanvas.gameState != 16) {
			updateAnimation();
		}
		if (PoolCanvas.cameraPreset != 0) {
			updateAim();
		}
	}

	/**
	 * The game's per-frame logic for the in-game state gameState, run by updateGame before the frame
	 * ring and the camera advance. It reads keyState (1 left, 2 right, 4 up, 8 down, 16 fire, 32
	 * right soft, 64 left soft) and clears it once a press has acted, so a held key acts once; only
	 * the turning keys of state 3 and the power keys of state 5 act for as long as they are held,
	 * and '*' is left to updateGame in states 3 to 5. States 6, 13, 14, 15 and 31 count down in
	 * paintScreen, 12 is run by updateGame and updateTurn, and 18, 19 and 34 move on in
	 * paintScreen.
	 */
	private static void updateState() {
		int keys = keyState;
		// In the dialogs fire or the left soft key accepts. In play the left soft key opens the
		// menu, as does the right one where gm.png shows (3, 11, 12); on the spin and power
		// panels the right soft key steps back.
		boolean ok = (keys & (16 | 64)) != 0;
		boolean back = (keys & 32) != 0;
		boolean menu = (keys & 64) != 0;
		boolean fire = (keys & 16) != 0;
		boolean cpu = gameMode == 0 && currentPlayer == 1;
		switch (gameState) {
		case 0:
			// In a two-player game the hand-over panel (1) comes first when the shooter changed.
			if (gameMode == 1 && currentPlayer != lastPlayer) {
				setAction(1);
			} else {
				startTurn(false);
			}
			break;
		case 1:
			ControlPanel.tick(keys & 15);
			keyState = 0;
			if (ok || gameMode != 1 || currentPlayer == lastPlayer) {
				lastPlayer = currentPlayer;
				startTurn(false);
			}
			break;
		case 3:
			if (cpu) {
				// The CPU's shot was chosen in startTurn; it is shown for waitFrames frames.
				keyState = 0;
				aimDirection = 0;
				if (--waitFrames <= 0) {
					strikeCueBall();
				}
			} else if (back || menu) {
				// updateGame opens the pause menu (16) on the next frame and keeps 3 in resumeState.
				keyState = 0;
				pauseRequested = true;
			} else if (fire) {
				keyState = 0;
				setAction(4);
			} else if ((keys & (4 | 8)) != 0) {
				// up and down step through the cue-following views 1 to 4
				keyState = 0;
				if ((keys & 4) != 0) {
					followView = (followView + 2) % 4 + 1;
				} else {
					followView = followView % 4 + 1;
				}
				cameraPreset = followView;
			}
			break;
		case 4:
			// Spin panel. The arrows move the spin point in steps of 5, up to 10 from the centre;
			// pushing on at the left or right edge selects swerve (128 or -128, the size the
			// stored solutions use), pushing on at the top a jump (64, as stored), and
			// the opposite arrow goes back to plain spin.
			if ((keys & 15) != 0 || ok || back) {
				keyState &= 128;
			}
			if (menu) {
				pauseRequested = true;
			} else if (back) {
				setAction(3);
			} else if (fire) {
				setAction(5);
			} else if (swerve > 0) {
				if ((keys & 2) != 0) {
					swerve = 0;
				}
			} else if (swerve < 0) {
				if ((keys & 1) != 0) {
					swerve = 0;
				}
			} else if (jump != 0) {
				if ((keys & 8) != 0) {
					jump = 0;
				}
			} else if ((keys & 1) != 0) {
				if (spinX > -10) {
					spinX -= 5;
				} else {
					spinX = 0;
					spinY = 0;
					swerve = 128;
				}
			} else if ((keys & 2) != 0) {
				if (spinX < 10) {
					spinX += 5;
				} else {
					spinX = 0;
					spinY = 0;
					swerve = -128;
				}
			} else if ((keys & 4) != 0) {
				if (spinY < 10) {
					spinY += 5;
				} else {
					spinX = 0;
					spinY = 0;
					jump = 64;
				}
			} else if ((keys & 8) != 0 && spinY > -10) {
				spinY -= 5;
			}
			break;
		case 5:
			// Power panel: down pulls the cue back (more power), up eases it, within the 2 to 62
			// the bar shows; fire plays the shot.
			if (menu) {
				keyState = 0;
				pauseRequested = true;
				break;
			}
			if (back) {
				keyState = 0;
				setAction(4);
				break;
			}
			// the aim stays as it is while the power is set
			keyState &= 4 | 8 | 128;
			if ((keys & 8) != 0) {
				shotPower++;
			}
			if ((keys & 4) != 0) {
				shotPower--;
			}
			if (shotPower < 2) {
				shotPower = 2;
			}
			if (shotPower > 62) {
				shotPower = 62;
			}
			if (fire) {
				strikeCueBall();
			}
			break;
		case 7:
			// Calling a pocket for the black: left and right step the outline over the pockets,
			// fire or the left soft key (OK) confirms and the aim follows, the right soft key
			// opens the menu.
			keyState = 0;
			if (back) {
				pauseRequested = true;
			} else if (ok) {
				cameraPreset = followView;
				setAction(3);
			} else if ((keys & 1) != 0) {
				calledPocket = (calledPocket + pocketCount - 1) % pocketCount;
			} else if ((keys & 2) != 0) {
				calledPocket = (calledPocket + 1) % pocketCount;
			}
			break;
		case 11:
			// Cue ball in hand. The CPU places it with placeCueBall; a player moves it with the
			// arrows, 2 units a frame, where tryPlaceCueBall allows (the D in UK rules, behind the
			// head string before the break), and accepts with fire.
			if (cpu) {
				placeCueBall();
				writeBallFrame();
				startTurn(false);
			} else if (back || menu) {
				keyState = 0;
				pauseRequested = true;
			} else if (fire) {
				keyState = 0;
				startTurn(false);
			} else if ((keys & 15) != 0) {
				int x = balls[0][0];
				int y = balls[0][1];
				if ((keys & 1) != 0) {
					x -= 131072;
				}
				if ((keys & 2) != 0) {
					x += 131072;
				}
				if ((keys & 4) != 0) {
					y += 131072;
				}
				if ((keys & 8) != 0) {
					y -= 131072;
				}
				if (tryPlaceCueBall(x, y)) {
					writeBallFrame();
				}
			}
			break;
		case 12:
			// The balls roll (updateGame); only the menu is offered.
			if (back || menu) {
				pauseRequested = true;
			}
			keyState = 0;
			break;
		case 16:
			// Pause or end-of-frame menu built by buildMenu; the highlighted item is
			// ControlPanel's cursorIndex, and menuEntries holds its entry id.
			ControlPanel.tick(keys & 15);
			keyState = 0;
			if (back && gameResult == 0) {
				resumeGame();
			} else if (ok) {
				switch (menuEntries[ControlPanel.getCursorIndex()]) {
				case 0:
					// resume during a frame; once it is over, the way out
					if (gameResult == 0) {
						resumeGame();
					} else {
						leaveGame();
					}
					break;
				case 1:
					setAction(25);
					break;
				case 2:
					// Hint: the shot chooseShot finds for the shooter with defaultRoomState,
					// the settings no opponent uses (full accuracy), drawn by state 33.
					chooseShot(defaultRoomState);
					buildPath(bestAim, ResourceLoader.isqrt(bestDist));
					setAction(33);
					break;
				case 3:
					// Solution of a trick shot: its stored shot (levelConfig) is played with
					// attemptMode 1, which updateTurn answers with 41 or 37.
					attemptMode = 1;
					loadSolutionShot();
					strikeCueBall();
					break;
				case 4:
					// replay of the last shot from frameData
					dataLength = 0;
					setAction(32);
					break;
				case 6:
				case 30:
					// Try again and play again load the same game afresh, as the menu starts it.
					ControlPanel.startMatch();
					break;
				default:
					// 5 quit, 7 main menu
					leaveGame();
					break;
				}
			}
			break;
		case 22:
		case 23:
		case 41:
			// Challenge failed (22, a dialog for waitFrames frames), passed (23) or passed by the
			// solution (41), both silent for idleCounter frames. In a career a played attempt
			// counts in slotAttempts (the grade of 51 and the prize); the #98/#99 codes count
			// theirs themselves and set attemptMode 2.
			keyState = 0;
			if (gameState == 22 ? --waitFrames > 0 : --idleCounter > 0) {
				break;
			}
			if (attemptMode == 1) {
				// the solution has been shown: the challenge starts again for the player
				attemptMode = 0;
				loadLevel(false, false);
				setAction(0);
			} else if (controlMode == 2) {
				if (attemptMode == 0) {
					slotAttempts[ControlPanel.playerChar][ControlPanel.selectedSlot]++;
				}
				setAction(51);
			} else if (gameState == 23) {
				setAction(44);
			} else {
				buildMenu();
				setAction(16);
			}
			break;
		case 32:
			// Replay: readFrameData plays it in a loop; the left soft key steps the camera, the
			// right soft key opens the menu (updateGame steps frameIndex back).
			if ((keys & 64) != 0) {
				followView = followView % 4 + 1;
				cameraPreset = followView;
			}
			if (back) {
				pauseRequested = true;
			}
			keyState = 0;
			break;
		default:
			// The dialogs wait for fire or the left soft key; up and down move the cursor of
			// those with items, whose choice is ControlPanel's cursorIndex. Other states ignore the
			// keys.
			ControlPanel.tick(keys & 15);
			keyState = 0;
			if (gameState == 27 && ok) {
				// Group choice after pots of both groups: item 0 or 1 is the group. Like the
				// CPU's choice in updateTurn, only the pots of the chosen group count.
				int pick = ControlPanel.getCursorIndex();
				for (int k = 0; k < pottedCount; k++) {
					if (pottedKinds[k] < 2) {
						playerStats[6 + currentPlayer]--;
					}
					if (pottedKinds[k] == pick) {
						playerStats[6 + currentPlayer]++;
					}
				}
				ballGroups[currentPlayer] = pick;
				ballGroups[currentPlayer ^ 1] = pick ^ 1;
				setAction(0);
			} else if (!ok && ((keys & (2 | 32)) == 0 || gameState < 28 || gameState > 30)) {
				// the illegal-break and push-out dialogs (28 to 30) also take the right key
				break;
			} else if (gameState == 29) {
				// 9-ball push-out offer: fire (yes) makes the next shot a push-out (pushOut), the
				// right key says no
				if (ok) {
					pushOut = 1;
				}
				setAction(0);
			} else if (gameState == 30) {
				// after the opponent's push-out: fire plays on, the right key passes the turn back
				if (!ok) {
					lastPlayer = currentPlayer;
					currentPlayer ^= 1;
				}
				setAction(0);
			} else if (gameState == 28 && !ok) {
				// illegal break, the right key: the balls are racked again for the player asked,
				// as after the CPU's re-rack in paintScreen 14
				loadLevel(false, false);
				turnOutcome = 4;
				setAction(0);
			} else if (gameState == 26) {
				// who breaks: the breaker places the cue ball
				lastPlayer = currentPlayer;
				startTurn(true);
			} else if (gameState == 20 || gameState == 21 || gameState == 28 || gameState == 35 || gameState == 36 || gameState == 37 || gameState == 52) {
				// challenge introduction, the opponent's turn after an illegal break (the table is
				// played as it lies), the solution's message, the #92 preview
				setAction(0);
			} else if (gameState == 25) {
				buildMenu();
				setAction(16);
			} else if (gameState == 33) {
				resumeGame();
			} else if (gameState == 48 || gameState == 49) {
				// called pocket result, then as state 15 goes on
				if (controlMode == 2) {
					setAction(51);
				} else {
					buildMenu();
					setAction(16);
				}
			} else if (gameState == 44) {
				buildMenu();
				setAction(16);
			} else if (gameState == 51) {
				if (gameResult != 0) {
					buildMenu();
					setAction(16);
				} else if (gameMode == 4) {
					// career challenge: its introduction (18 becomes 20 in paintScreen)
					setAction(18);
				} else {
					// career match: who breaks, picked as startLevel picks it
					currentPlayer = (random.nextInt() >> 5 & 0x1);
					setAction(26);
				}
			}
			break;
		}
		// The cushion tops follow the camera and the aim line (and skipCushionTops skips one call).
		updateCushionTops();
	}

	/**
	 * Starts the shooter's turn: sets targetGroup for judgeShot and chooseShot (9-ball: the
	 * lowest ball, lowestBall; otherwise the shooter's group, or the black, 255, once that group is
	 * off the table), then gives the cue ball in hand (11) or the aim (3). The cue ball is in hand
	 * when inHand is set (the break), after a potted cue ball (turnOutcome 4), and in US 8-ball and
	 * 9-ball after any foul (turnOutcome 1 to 3, the cases in which paintScreen 13 puts the cue ball
	 * back). The CPU picks its shot here with its own settings (cpuSettings). On the black in the
	 * 8-ball rules the shooter calls a pocket (mustCallPocket, calledPocket), which paintFrame outlines
	 * and paintScreen 15 judges: the CPU calls the one it aims at, a player picks it in state 7.
	 */
	private static void startTurn(boolean inHand) {
		if (ruleSet == 2) {
			targetGroup = lowestBall;
		} else {
			targetGroup = ballGroups[currentPlayer];
			if (targetGroup >= 0) {
				int remaining = 0;
				for (int k = 1; k < 16; k++) {
					if (balls[k][21] == 1 && balls[k][17] == targetGroup) {
						remaining++;
					}
				}
				if (remaining == 0) {
					targetGroup = 255;
				}
			}
		}
		if (turnOutcome == 4 || (ruleSet != 0 && turnOutcome >= 1 && turnOutcome <= 3)) {
			inHand = true;
		}
		turnOutcome = 0;
		mustCallPocket = ruleSet != 2 && targetGroup == 255;
		if (inHand) {
			cameraPreset = 0;
			setAction(11);
			return;
		}
		if (mustCallPocket && !(gameMode == 0 && currentPlayer == 1)) {
			if (calledPocket < 0) {
				calledPocket = 0;
			}
			cameraPreset = 0;
			setAction(7);
			return;
		}
		cameraPreset = followView;
		if (gameMode == 0 && currentPlayer == 1) {
			// The CPU plays plain shots: the break (chooseShot aims at the rack while rackIntact)
			// at full power, others at 31, the power the menu gives trick shots.
			shotPower = rackIntact ? 62 : 31;
			chooseShot(cpuSettings);
			angle = bestAim;
			spinX = 0;
			spinY = 0;
			swerve = 0;
			jump = 0;
			waitFrames = 25;
			if (mustCallPocket) {
				calledPocket = bestPocket;
			}
		}
		setAction(3);
	}

	/**
	 * Plays the shot set up in angle, shotPower, spinX/spinY, swerve and jump.
	 * The per-shot records start empty (first ball hit, balls potted, cushions reached, the replay
	 * stream), and backFrame -1 makes simulateStep run 21 steps ahead of the shown frame, which
	 * starts again at slot 0.
	 */
	private static void strikeCueBall() {
		for (int k = 0; k < 16; k++) {
			balls[k][24] = 0;
		}
		firstHitBall = -1;
		pottedCount = 0;
		dataLength = 0;
		frameIndex = 0;
		backFrame = -1;
		anyMoving = 1;
		// the shooter's shot count; a shown solution (attemptMode 1) is not the player's shot
		if (attemptMode != 1) {
			playerStats[currentPlayer]++;
		}
		// launchBall keeps shotPending (slow motion) only for a jump shot
		shotPending = true;
		launchBall(-angle & 4095, cueType, true);
		SoundPlayer.play(0);
		keyState = 0;
		setAction(12);
	}

	/**
	 * Writes the balls' places into the shown ring slot, as loadLevel does: after the cue ball has
	 * been placed, and when a replay has drawn over the slot.
	 */
	private static void writeBallFrame() {
		for (int i = 0; i < 16; i++) {
			if (balls[i][21] == 0 && balls[i][17] != 100) {
				ballFrames[frameIndex][i * 3 + 0] = -32768;
			} else {
				ballFrames[frameIndex][i * 3 + 0] = (short) (balls[i][0] + 32768 >> 16);
				ballFrames[frameIndex][i * 3 + 1] = (short) (balls[i][1] + 32768 >> 16);
				ballFrames[frameIndex][i * 3 + 2] = (short) (balls[i][2] + 32768 >> 16);
			}
		}
	}

	/**
	 * Back to the state the menu was opened in (resumeState). Unless the balls were rolling, the shown
	 * slot is rewritten, since a replay may have drawn over it.
	 */
	private static void resumeGame() {
		if (resumeState != 12) {
			writeBallFrame();
		}
		setAction(resumeState);
	}

	/**
	 * Back to menu 1 through the canvas's menu transition. A won career game pays its prize first
	 * (awardSlotPrize) and returns to menu 1's result state 13, as every career game does, except a
	 * final won for the first time: the final of character 2 reports the finished career (4) there,
	 * that of character 0 or 1 moves the career on to the next character with its first three
	 * slots, whose story menu 1 state 12 tells (command 50 steps from the grid point to its pages).
	 */
	private static void leaveGame() {
		if (controlMode == 2) {
			menuStartState = 13;
			if (gameResult == 2) {
				awardSlotPrize();
				if (bonusAwarded && ControlPanel.playerChar == 2) {
					gameResult = 4;
				} else if (bonusAwarded) {
					ControlPanel.playerChar++;
					slotStates[ControlPanel.playerChar][0] = 1;
					slotStates[ControlPanel.playerChar][1] = 1;
					slotStates[ControlPanel.playerChar][2] = 1;
					menuStartState = 12;
				}
			}
		}
		menuToLoad = 1;
		nextState = 4;
		setState(3);
	}

	/**
	 * Fills menuEntries with at most 5 entries, within its 6 slots, and sets menuCount to match.
	 */
	private static void buildMenu() {
		PoolCanvas.cueStrength = 0;
		if (PoolCanvas.gameResult != 0) {
			int menuCount = 0;
			if ((PoolCanvas.controlMode == 2 || PoolCanvas.controlMode == 1) && PoolCanvas.gameResult == 1) {
				PoolCanvas.menuEntries[0] = 6;
				++menuCount;
			}
			if (PoolCanvas.gameMode != 0 && PoolCanvas.controlMode != 2 && PoolCanvas.controlMode != 1) {
				PoolCanvas.menuEntries[menuCount] = 7;
			}
			else {
				PoolCanvas.menuEntries[menuCount] = 0;
			}
			++menuCount;
			if (PoolCanvas.controlMode == 2 || PoolCanvas.controlMode == 1) {
				PoolCanvas.menuEntries[menuCount] = 4;
				++menuCount;
				if (ControlPanel.currentItem == 99) {
					PoolCanvas.menuEntries[menuCount] = 1;
					++menuCount;
				}
			}
			else {
				// Writes fixed slots 1 to 3. This path never adds entry 6, so slot 0 is the only
				// one set before it.
				PoolCanvas.menuEntries[1] = 30;
				PoolCanvas.menuEntries[2] = 4;
				PoolCanvas.menuEntries[3] = 1;
				menuCount = 4;
			}
			PoolCanvas.menuCount = menuCount;
			return;
		}
		PoolCanvas.menuEntries[0] = 0;
		if (PoolCanvas.controlMode == 1) {
			PoolCanvas.menuEntries[1] = 2;
			PoolCanvas.menuEntries[2] = 3;
			int menuCount = 3;
			// Entry 4 is added only when frameData holds recorded frames, i.e. its first word is
			// not the 0x8081 end marker.
			if ((PoolCanvas.frameData[0] & 0xFFFF) != 0x8081) {
				PoolCanvas.menuEntries[menuCount] = 4;
				++menuCount;
			}
			PoolCanvas.menuEntries[menuCount] = 5;
			PoolCanvas.menuCount = menuCount + 1;
			return;
		}
		int menuCount;
		if (ControlPanel.currentItem == 99) {
			PoolCanvas.menuEntries[1] = 1;
			menuCount = 2;
		}
		else {
			menuCount = 1;
		}
		if (ControlPanel.stageType != 2 || ControlPanel.currentItem == 99) {
			if ((PoolCanvas.frameData[0] & 0xFFFF) != 0x8081) {
				PoolCanvas.menuEntries[menuCount] = 4;
				++menuCount;
			}
			if (PoolCanvas.gameMode == 1) {
				PoolCanvas.menuEntries[menuCount] = 2;
				++menuCount;
			}
			PoolCanvas.menuEntries[menuCount] = 5;
			PoolCanvas.menuCount = menuCount + 1;
			return;
		}
		PoolCanvas.menuEntries[menuCount] = 3;
		++menuCount;
		if ((PoolCanvas.frameData[0] & 0xFFFF) != 0x8081) {
			PoolCanvas.menuEntries[menuCount] = 4;
			++menuCount;
		}
		if (PoolCanvas.gameMode == 1) {
			PoolCanvas.menuEntries[menuCount] = 2;
			++menuCount;
		}
		PoolCanvas.menuEntries[menuCount] = 5;
		PoolCanvas.menuCount = menuCount + 1;
	}

	private static void startLevel(boolean resetTable) {
		PoolCanvas.frameIndex = 0;
		PoolCanvas.backFrame = 0;
		clearCounters();
		loadLevel(false, resetTable);
		// All 64 depthBuckets entries are reset to -1 for the new level.
		for (int i = 0; i < 64; ++i) {
			PoolCanvas.depthBuckets[i] = -1;
		}
		if ((PoolCanvas.controlMode == 1 || PoolCanvas.controlMode == 2) && PoolCanvas.gameMode == 4) {
			PoolCanvas.currentPlayer = 0;
			if (PoolCanvas.controlMode == 2) {
				setAction(51);
			}
			else {
				setAction(34);
			}
		}
		else if (PoolCanvas.controlMode == 2) {
			setAction(51);
		}
		else if (PoolCanvas.gameMode == 3) {
			setAction(11);
		}
		else {
			// Bit 5 of a random int picks player 0 or 1.
			PoolCanvas.currentPlayer = (PoolCanvas.random.nextInt() >> 5 & 0x1);
			setAction(26);
		}
		PoolCanvas.lastPlayer = PoolCanvas.currentPlayer;
		PoolCanvas.phase = 25;
		System.gc();
	}

	private static void clearCounters() {
		for (int i = 0; i < 12; ++i) {
			PoolCanvas.playerStats[i] = 0;
		}
	}

	private static void releaseResources() {
		ControlPanel.unloadAll();
		PoolCanvas.backGraphics = null;
		PoolCanvas.backBuffer = null;
		if (PoolCanvas.ballImages != null) {
			for (int i = 0; i < 16; ++i) {
				PoolCanvas.ballImages[i] = null;
			}
		}
		PoolCanvas.ballImages = null;
		PoolCanvas.ballData = null;
		PoolCanvas.challengeData = null;
		PoolCanvas.cueImage = null;
		PoolCanvas.menuButtonImage = null;
		PoolCanvas.buttonImage = null;
		PoolCanvas.spinLabelImage = null;
		PoolCanvas.powerLabelImage = null;
		PoolCanvas.swerveLabelImage = null;
		PoolCanvas.jumpLabelImage = null;
		PoolCanvas.spinJumpImage = null;
		PoolCanvas.spinJumpFrames = null;
		PoolCanvas.frameImage = null;
		PoolCanvas.hudImage = null;
		PoolCanvas.hudFrames = null;
		PoolCanvas.aimMarker = null;
		PoolCanvas.ballSheet = null;
		PoolCanvas.cameraKeyImage = null;
		PoolCanvas.groupIconsImage = null;
		PoolCanvas.iconFrames = null;
		PoolCanvas.arrowImage = null;
		PoolCanvas.shadowImage = null;
		PoolCanvas.shadowFrames = null;
		PoolCanvas.cornerPoints = null;
		PoolCanvas.depthBuckets = null;
		PoolCanvas.ballFrames = null;
		PoolCanvas.balls = null;
		PoolCanvas.pottedKinds = null;
		PoolCanvas.frameData = null;
		PoolCanvas.world = null;
		PoolCanvas.camera = null;
		PoolCanvas.cameraTransform = null;
		PoolCanvas.inverseTransform = null;
		PoolCanvas.background = null;
		PoolCanvas.cushionEdges = null;
		PoolCanvas.wallLines = null;
		PoolCanvas.pocketPositions = null;
		PoolCanvas.cushionGroup = null;
		PoolCanvas.bottleBalls = null;
		PoolCanvas.bottleTipped = null;
		// Must run before bottleCount is reset below, or the per-mesh entries would not be
		// cleared.
		for (int i = 0; i < PoolCanvas.bottleCount; ++i) {
			PoolCanvas.bottleMeshes[i] = null;
			PoolCanvas.bottleTransforms[i] = null;
		}
		PoolCanvas.bottleMeshes = null;
		PoolCanvas.bottleTransforms = null;
		PoolCanvas.bottleCount = 0;
		PoolCanvas.sceneSetupStep = 0;
		PoolCanvas.tableSetupStep = 0;
		PoolCanvas.tableData = null;
		System.gc();
	}

	private static void readFrameData() {
		int pos;
		int packed;
		// At the start of the data positions are stored whole, afterwards as byte-packed offsets
		if ((pos = PoolCanvas.dataLength) == 0) {
			PoolCanvas.lastCameraPreset = -1;
			packed = 0;
		}
		else {
			packed = 1;
		}
		for (int i = 0; i < 16; ++i) {
			// 0x8080 in a ball's first word marks a ball off the table. It becomes -32768, and the
			// reader still advances past its words.
			if ((PoolCanvas.frameData[pos + 0] & 0xFFFF) == 0x8080) {
				PoolCanvas.ballFrames[PoolCanvas.frameIndex][i * 3 + 0] = -32768;
			}
			else if (packed == 0) {
				PoolCanvas.ballFrames[PoolCanvas.frameIndex][i * 3 + 0] = PoolCanvas.frameData[pos + 0];
				PoolCanvas.ballFrames[PoolCanvas.frameIndex][i * 3 + 1] = PoolCanvas.frameData[pos + 1];
			}
			else {
				// In packed mode one short holds both steps: the low byte is the x step, the high
				// byte the y step, each sign-extended by the shift pair. E.g. 0x01FF adds -1 to x
				// and +1 to y. The steps add to what this slot already holds, so it must still
				// contain the previous frame.
				PoolCanvas.ballFrames[PoolCanvas.frameIndex][i * 3 + 0] += (PoolCanvas.frameData[pos] & 0xFF) << 24 >> 24;
				PoolCanvas.ballFrames[PoolCanvas.frameIndex][i * 3 + 1] += (PoolCanvas.frameData[pos] & 0xFF00) << 16 >> 24;
			}
			if (packed == 0) {
				pos += 2;
			}
			else {
				++pos;
			}
			// Only the cue ball and types 100/101 carry a recorded height word. For other balls,
			// whenever one lands exactly on one of the pocketCount points in pocketPositions,
			// its balls[i][2] drops by 4 and that becomes the shown height.
			if (i == 0 || PoolCanvas.balls[i][17] == 100 || PoolCanvas.balls[i][17] == 101) {
				PoolCanvas.ballFrames[PoolCanvas.frameIndex][i * 3 + 2] = PoolCanvas.frameData[pos];
				++pos;
			}
			else {
				PoolCanvas.ballFrames[PoolCanvas.frameIndex][i * 3 + 2] = 0;
				for (int j = 0; j < PoolCanvas.pocketCount; ++j) {
					if (PoolCanvas.ballFrames[PoolCanvas.frameIndex][i * 3 + 0] == PoolCanvas.pocketPositions[j << 1] && PoolCanvas.ballFrames[PoolCanvas.frameIndex][i * 3 + 1] == PoolCanvas.pocketPositions[(j << 1) + 1]) {
						PoolCanvas.balls[i][2] -= 4;
						PoolCanvas.ballFrames[PoolCanvas.frameIndex][i * 3 + 2] = (short)PoolCanvas.balls[i][2];
					}
				}
			}
		}
		// Slot 48 follows the 16 triples (16 * 3 = 48) and is cleared. The extra ++pos skips one
		// trailing word per record.
		PoolCanvas.ballFrames[PoolCanvas.frameIndex][48] = 0;
		++pos;
		// While frameDelay is positive, dataLength is not advanced and the same record is read
		// again. After the end marker this holds the first frame for 10 calls.
		if (PoolCanvas.frameDelay > 0) {
			--PoolCanvas.frameDelay;
		}
		else {
			PoolCanvas.dataLength = pos;
		}
		// 0x8081 marks the end of the frame data
		if ((PoolCanvas.frameData[pos + 0] & 0xFFFF) == 0x8081) {
			PoolCanvas.dataLength = 0;
			PoolCanvas.frameDelay = 10;
			// Heights lowered by the pocket-point rule can go negative during playback. They are
			// clamped to 0 once the data ends.
			for (int i = 0; i < 16; ++i) {
				if (PoolCanvas.balls[i][2] < 0) {
					PoolCanvas.balls[i][2] = 0;
				}
			}
			if (PoolCanvas.gameMode == 4) {
				resetBottles();
			}
		}
	}

	private static void loadLevel(final boolean recreateBuffer, final boolean resetTable) {
		final int[] order = { 0, 0, 0, 0, 0, 0, 0 };
		// The back buffer is released before the tables load and recreated at the end, so its
		// memory is free while they load.
		if (recreateBuffer) {
			PoolCanvas.backBuffer = null;
			PoolCanvas.backGraphics = null;
			System.gc();
		}
		for (int i = 0; i < 16; ++i) {
			for (int j = 0; j < 27; ++j) {
				PoolCanvas.balls[i][j] = 0;
			}
		}
		if (PoolCanvas.controlMode == 1 || (PoolCanvas.controlMode == 2 && PoolCanvas.gameMode == 4)) {
			int offset = 0;
			// skip the records of the preceding challenges
			for (int level = 0; level != PoolCanvas.challengeIndex; ++level) {
				// Each challenge record is a 3-word header (ball count, table, angle) followed by
				// one (x, y, type) triple per ball. A record with 4 balls spans 15 words.
				offset += PoolCanvas.challengeData[offset] * 3 + 3;
			}
			if (resetTable) {
				PoolCanvas.tableNumber = PoolCanvas.challengeData[offset + 1];
			}
			loadTables(PoolCanvas.tableNumber, recreateBuffer);
			// The stored angle is scaled by 8.
			PoolCanvas.angle = PoolCanvas.challengeData[offset + 2] << 3;
			short ballCount;
			int nextFree = ballCount = PoolCanvas.challengeData[offset];
			offset += 3;
			PoolCanvas.specialBallCount = 0;
			for (int ball = 0; ball < ballCount; ++ball) {
				// Positions are 16.16 fixed point; a stored 10 becomes 655360.
				PoolCanvas.balls[ball][0] = PoolCanvas.challengeData[offset + 0] << 16;
				PoolCanvas.balls[ball][1] = PoolCanvas.challengeData[offset + 1] << 16;
				PoolCanvas.balls[ball][17] = PoolCanvas.challengeData[offset + 2];
				if (PoolCanvas.challengeData[offset + 2] == 2) {
					PoolCanvas.balls[ball][17] = 254;
				}
				if (PoolCanvas.challengeData[offset + 2] == 3) {
					PoolCanvas.balls[ball][17] = 255;
				}
				if (PoolCanvas.challengeData[offset + 2] == 4 || PoolCanvas.challengeData[offset + 2] == 5) {
					PoolCanvas.balls[ball][17] = 100;
					++PoolCanvas.specialBallCount;
				}
				// Type 5 also adds a type-101 ball at the same spot, raised to 3194880 (48.75 in
				// 16.16). It takes the next slot after the listed balls and is skipped once that
				// index reaches 15. specialBallCount counts both kinds.
				if (PoolCanvas.challengeData[offset + 2] == 5 && nextFree < 15) {
					PoolCanvas.balls[nextFree][17] = 101;
					PoolCanvas.balls[nextFree][25] = 1;
					PoolCanvas.balls[nextFree][0] = PoolCanvas.balls[ball][0];
					PoolCanvas.balls[nextFree][1] = PoolCanvas.balls[ball][1];
					PoolCanvas.balls[nextFree][2] = 3194880;
					PoolCanvas.balls[nextFree][21] = 1;
					++nextFree;
					++PoolCanvas.specialBallCount;
				}
				// Types 0 to 3 set slot 25 to 3, 1, 0 and 8. Types 4 and 5 leave it at the 0 from
				// the clear above.
				if (PoolCanvas.challengeData[offset + 2] == 0) {
					PoolCanvas.balls[ball][25] = 3;
				}
				if (PoolCanvas.challengeData[offset + 2] == 1) {
					PoolCanvas.balls[ball][25] = 1;
				}
				if (PoolCanvas.challengeData[offset + 2] == 2) {
					PoolCanvas.balls[ball][25] = 0;
				}
				if (PoolCanvas.challengeData[offset + 2] == 3) {
					PoolCanvas.balls[ball][25] = 8;
				}
				PoolCanvas.balls[ball][21] = 1;
				offset += 3;
			}
			PoolCanvas.ballGroups[0] = 1;
			PoolCanvas.ballGroups[1] = -1;
			PoolCanvas.behindHeadString = true;
			PoolCanvas.ruleSet = 0;
		}
		else {
			loadTables(PoolCanvas.tableNumber, recreateBuffer);
			for (int i = 0; i < 16; ++i) {
				PoolCanvas.balls[i][21] = 1;
			}
			PoolCanvas.balls[0][0] = 0;
			// -6553600 is -100 in 16.16.
			PoolCanvas.balls[0][1] = -6553600;
			PoolCanvas.balls[0][17] = 254;
			PoolCanvas.balls[0][25] = 0;
			int next = 1;
			if (PoolCanvas.ruleSet == 2) {
				// draw seven distinct values from 2..8 in random order
				for (int i = 0; i < 7; ++i) {
					boolean duplicate = true;
					int candidate = 0;
					while (duplicate) {
						// Candidates fall in 2..8. The rejection loop always finishes because
						// seven values fill seven slots.
						candidate = ((PoolCanvas.random.nextInt() & 0xFF) % 7 + 2);
						duplicate = false;
						for (int j = 0; j < i; ++j) {
							if (candidate == order[j]) {
								duplicate = true;
							}
						}
					}
					order[i] = candidate;
				}
				// Balls 2 to 4 and 6 to 9 get the shuffled values. Balls 1 and 5 keep their table
				// entries.
				for (int i = 0; i < 3; ++i) {
					PoolCanvas.ballKinds[PoolCanvas.ruleSet][2 + i] = order[i];
					PoolCanvas.ballSprites[PoolCanvas.ruleSet][2 + i] = order[i];
				}
				for (int i = 0; i < 4; ++i) {
					PoolCanvas.ballKinds[PoolCanvas.ruleSet][6 + i] = order[i + 3];
					PoolCanvas.ballSprites[PoolCanvas.ruleSet][6 + i] = order[i + 3];
				}
				// Rows of 1, 2, 3, 2, 1 make a 9-ball diamond in balls 1 to 9. Balls 10 to 15 are
				// marked absent below.
				for (int row = 0; row < 5; ++row) {
					int rowLength;
					if (row < 3) {
						rowLength = row + 1;
					}
					else {
						rowLength = 5 - row;
					}
					for (int col = 0; col < rowLength; ++col) {
						PoolCanvas.balls[next][0] = (PoolCanvas.boardOriginX + col * 13 - rowLength * 6 << 16);
						PoolCanvas.balls[next][1] = (PoolCanvas.boardOriginY + row * 13 << 16);
						PoolCanvas.balls[next][17] = PoolCanvas.ballKinds[PoolCanvas.ruleSet][next];
						PoolCanvas.balls[next][25] = PoolCanvas.ballSprites[PoolCanvas.ruleSet][next];
						++next;
					}
				}
				for (int i = next; i < 16; ++i) {
					PoolCanvas.balls[i][21] = 0;
				}
				// Ball 5 is the middle of the third row, the diamond's centre.
				PoolCanvas.rackCentreX = PoolCanvas.balls[5][0];
				PoolCanvas.rackCentreY = PoolCanvas.balls[5][1];
			}
			else {
				for (int row = 0; row < 5; ++row) {
					for (int col = 0; col < row + 1; ++col) {
						// 425984 is 6.5 in 16.16, so each row shifts left by half the 13-unit
						// spacing. Rows start at (row - 2) * 13, putting the third row on
						// boardOriginY. Five rows fill balls 1 to 15.
						PoolCanvas.balls[next][0] = (PoolCanvas.boardOriginX + col * 13 << 16) - row * 425984;
						PoolCanvas.balls[next][1] = (PoolCanvas.boardOriginY + (row - 2) * 13 << 16);
						PoolCanvas.balls[next][17] = PoolCanvas.ballKinds[PoolCanvas.ruleSet][next];
						PoolCanvas.balls[next][25] = PoolCanvas.ballSprites[PoolCanvas.ruleSet][next];
						++next;
					}
				}
			}
			PoolCanvas.behindHeadString = true;
			PoolCanvas.ballGroups[0] = -1;
			PoolCanvas.ballGroups[1] = -1;
			PoolCanvas.angle = 0;
		}
		for (int i = 0; i < 16; ++i) {
			if (PoolCanvas.balls[i][21] == 1) {
				// Adding 32768 before the shift rounds to the nearest unit; 0x18000 (1.5) becomes
				// 2.
				PoolCanvas.ballFrames[PoolCanvas.backFrame][i * 3 + 0] = (short)(PoolCanvas.balls[i][0] + 32768 >> 16);
				PoolCanvas.ballFrames[PoolCanvas.backFrame][i * 3 + 1] = (short)(PoolCanvas.balls[i][1] + 32768 >> 16);
				PoolCanvas.ballFrames[PoolCanvas.backFrame][i * 3 + 2] = (short)(PoolCanvas.balls[i][2] + 32768 >> 16);
			}
			else {
				PoolCanvas.ballFrames[PoolCanvas.backFrame][i * 3 + 0] = -32768;
			}
		}
		PoolCanvas.frameIndex = PoolCanvas.backFrame;
		PoolCanvas.turnOutcome = 0;
		PoolCanvas.extraVisit = 0;
		PoolCanvas.extraVisitShots = 0;
		PoolCanvas.rackIntact = true;
		PoolCanvas.breakShot = true;
		PoolCanvas.pushOut = 0;
		PoolCanvas.consecutiveHits = 0;
		PoolCanvas.lowestBall = 1;
		PoolCanvas.spinX = 0;
		PoolCanvas.jump = 0;
		PoolCanvas.offsetD = 0;
		PoolCanvas.offsetF = 0;
		PoolCanvas.bounce = 0;
		PoolCanvas.swerve = 0;
		PoolCanvas.gameResult = 0;
		PoolCanvas.shotPending = false;
		PoolCanvas.touchdownFrame = -1;
		PoolCanvas.bonusPercent = 0;
		PoolCanvas.coinToss = (PoolCanvas.random.nextInt() >> 9 & 0x1);
		PoolCanvas.lastCameraPreset = -1;
		PoolCanvas.cameraPreset = 1;
		PoolCanvas.followView = 1;
		// -32639 is 0x8081, the end marker, so recorded data starts empty.
		PoolCanvas.frameData[0] = -32639;
		PoolCanvas.challengeTurnCount = 1;
		PoolCanvas.pauseRequested = false;
		if (recreateBuffer) {
			PoolCanvas.backBuffer = Image.createImage(240, 320);
			PoolCanvas.backGraphics = PoolCanvas.backBuffer.getGraphics();
		}
	}

	// Collects cushion points through which the cue ball can bank onto (goalX, goalY);
	// stores them in cornerPoints and returns their number.
	private static int findPathPoints(final int goalX, final int goalY) {
		int count = 0;
		final int cueX = PoolCanvas.balls[0][0];
		final int cueY = PoolCanvas.balls[0][1];
		// wallLines holds 4 ints per wall, with words 2 and 3 used as a direction. Both balls are
		// probed 2400 steps along it, and the wall counts only if both probes hit it.
		for (int wall = 0; wall < PoolCanvas.wallCount << 2; wall += 4) {
			final int stepX = PoolCanvas.wallLines[wall + 2] * 2400;
			final int stepY = PoolCanvas.wallLines[wall + 3] * 2400;
			if (findWallHit(cueX, cueY, cueX + stepX, cueY + stepY, PoolCanvas.wallLines[wall + 2], PoolCanvas.wallLines[wall + 3], wall, true) == wall) {
				final int cueHitX = PoolCanvas.targetX;
				final int cueHitY = PoolCanvas.targetY;
				final int cueHitRatio = PoolCanvas.aimLimit;
				if (findWallHit(goalX, goalY, goalX + stepX, goalY + stepY, PoolCanvas.wallLines[wall + 2], PoolCanvas.wallLines[wall + 3], wall, true) == wall) {
					final int goalHitX = PoolCanvas.targetX;
					final int goalHitY = PoolCanvas.targetY;
					final int goalHitRatio = PoolCanvas.aimLimit;
					final int gap;
					final int split;
					// Lengths use whole units (>> 16) so the squares stay in int range. split
					// places the bank point between the two hits in the ratio cueHitRatio :
					// goalHitRatio. E.g. gap 60 with ratios 1 and 2 gives split 20. A zero split
					// skips the wall.
					if ((split = (gap = ResourceLoader.isqrt((cueHitX - goalHitX >> 16) * (cueHitX - goalHitX >> 16) + (cueHitY - goalHitY >> 16) * (cueHitY - goalHitY >> 16))) * cueHitRatio / (cueHitRatio + goalHitRatio)) != 0) {
						// A 16.16 delta divided by a whole-unit length gives a 16.16 step per
						// unit, so alongX * split is back in 16.16.
						final int alongX = (goalHitX - cueHitX) / gap;
						final int alongY = (goalHitY - cueHitY) / gap;
						final int pointX = cueHitX + alongX * split;
						final int pointY = cueHitY + alongY * split;
						final int toPoint;
						if ((toPoint = ResourceLoader.isqrt((pointX - cueX >> 16) * (pointX - cueX >> 16) + (pointY - cueY >> 16) * (pointY - cueY >> 16))) != 0) {
							final int dirX = (pointX - cueX) / toPoint;
							final int dirY = (pointY - cueY) / toPoint;
							final int fromPoint;
							// A point is kept only if the line from the cue ball through it hits
							// this same wall first and nothing lies between the point and the
							// target. The non-zero length check guards the division.
							if (findWallHit(cueX, cueY, cueX + dirX * 2400, cueY + dirY * 2400, dirX, dirY, -1, false) == wall && (fromPoint = ResourceLoader.isqrt((pointX - goalX >> 16) * (pointX - goalX >> 16) + (pointY - goalY >> 16) * (pointY - goalY >> 16))) != 0 && findWallHit(pointX, pointY, goalX, goalY, (goalX - pointX) / fromPoint, (goalY - pointY) / fromPoint, -1, false) == -1) {
								// cornerPoints holds x, y pairs, two ints per point.
								PoolCanvas.cornerPoints[(count << 1) + 0] = pointX;
								PoolCanvas.cornerPoints[(count << 1) + 1] = pointY;
								++count;
							}
						}
					}
				}
			}
		}
		return count;
	}

	/*
	 * All state is static and shared. Positions are 16.16 fixed point (>> 16 gives table units) and
	 * angles wrap at 4096. balls[k][0] and [1] hold x and y, and slot 21 is 1 for a ball still on the
	 * table.
	 */

	// Returns 1 when the straight path from (x0, y0) to (x1, y1) is blocked by a wall or a ball, else 0.
	private static int checkPath(int ball, int x0, int y0, int x1, int y1, boolean excludeBall, boolean checkWalls) {
		if (checkWalls) {
			int wallDx = x1 - x0 >> 16;
			int wallDy = y1 - y0 >> 16;
			int wallLen = ResourceLoader.isqrt(wallDx * wallDx + wallDy * wallDy);
			// A wall hit does not block when the end point is within 28 units of (targetX,
			// targetY) on both axes.
			if (findWallHit(x0, y0, x1, y1, (wallDx << 16) / wallLen, (wallDy << 16) / wallLen, -1, false) != -1 && (Math.abs(x1 - targetX >> 16) > 28 || Math.abs(y1 - targetY >> 16) > 28)) {
				return 1;
			}
		}
		int dx = x1 - x0 >> 8;
		int dy = y1 - y0 >> 8;
		int lineAngle;
		int sine = sampleSine(lineAngle = ResourceLoader.atan2(-dx, dy) & 0xfff) >> 8;
		int cosine = sampleCosine(lineAngle) >> 8;
		// The corridor runs 12 units past the end point. Any ball centred within 12 units to
		// either side of the line blocks it.
		int limit = (-dx * sine + dy * cosine >> 16) + 12;
		for (int i = 1; i < 16; i++) {
			if (balls[i][21] == 1 && (!excludeBall || i != ball)) {
				int bx = balls[i][0] - x0 >> 8;
				int by = balls[i][1] - y0 >> 8;
				int lateral = bx * cosine + by * sine >> 16;
				int ahead;
				if ((ahead = -bx * sine + by * cosine >> 16) > 0 && ahead < limit && lateral > -12 && lateral < 12) {
					return 1;
				}
			}
		}
		return 0;
	}

	private static void evaluateShot(int[] settings, int ball, int pocketX, int pocketY, int pocket) {
		int dot = 0;
		int aim = 0;
		int distSq = 0;
		int targetDistSq = 0;
		int bankShot = 0;
		int found = 0;
		int cueToBallX = balls[ball][0] - balls[0][0];
		int cueToBallY = balls[ball][1] - balls[0][1];
		int ballToX = pocketX - balls[ball][0];
		int ballToY = pocketY - balls[ball][1];
		int hit;
		if ((hit = checkPath(ball, balls[ball][0], balls[ball][1], pocketX, pocketY, true, true)) == 0) {
			targetDistSq = (ballToX >> 16) * (ballToX >> 16) + (ballToY >> 16) * (ballToY >> 16);
			dot = (cueToBallX >> 10) * (ballToX >> 10) + (cueToBallY >> 10) * (ballToY >> 10);
			int ballToLen = ResourceLoader.isqrt((ballToX >> 10) * (ballToX >> 10) + (ballToY >> 10) * (ballToY >> 10));
			// ballToLen comes from values shifted by 10, so this gives a 16.16 unit vector. A
			// pocket straight along +x gives unitX 65536 and unitY 0. The shift by 6 stays inside
			// int only while |ballToX| is under 512 units.
			int unitX = (ballToX << 6) / ballToLen;
			int unitY = (ballToY << 6) / ballToLen;
			// 48 >> 2 scales the unit vector to 12 units, one diameter behind the object ball on
			// the pocket line. That is where the cue ball must arrive.
			int ghostX = balls[ball][0] - (unitX * 48 >> 2);
			int ghostY = balls[ball][1] - (unitY * 48 >> 2);
			// A positive dot means the object ball is driven forward, a cut of under 90 degrees.
			// Otherwise no direct shot is recorded.
			if (dot > 0 && (hit = checkPath(ball, balls[0][0], balls[0][1], ghostX, ghostY, true, true)) == 0) {
				distSq = (cueToBallX >> 16) * (cueToBallX >> 16) + (cueToBallY >> 16) * (cueToBallY >> 16);
				int cueToBallLen = ResourceLoader.isqrt((cueToBallX >> 10) * (cueToBallX >> 10) + (cueToBallY >> 10) * (cueToBallY >> 10));
				// This is recomputed as the cosine of the cut in 16.16, so a dead-straight shot
				// scores 65536.
				dot = ((cueToBallX << 6) / cueToBallLen >> 8) * (unitX >> 8) + ((cueToBallY << 6) / cueToBallLen >> 8) * (unitY >> 8);
				aim = ResourceLoader.atan2(-(ghostX - balls[0][0] >> 8), ghostY - balls[0][1] >> 8);
				found = 1;
			}
			// settings[6] allows a route via path points when the direct line is backward or
			// blocked.
			if ((dot <= 0 || hit == 1) && settings[6] != 0) {
				int cornerCount = findPathPoints(ghostX, ghostY);
				dot = 0;
				for (int c = 0; c < cornerCount; c++) {
					dot = 0;
					int cornerHit;
					if ((cornerHit = checkPath(ball, balls[0][0], balls[0][1], cornerPoints[c * 2 + 0], cornerPoints[c * 2 + 1], false, false)) == 0) {
						int diffX = ghostX - cornerPoints[c * 2 + 0];
						int diffY = ghostY - cornerPoints[c * 2 + 1];
						int cornerLen = ResourceLoader.isqrt((diffX >> 10) * (diffX >> 10) + (diffY >> 10) * (diffY >> 10));
						if ((dot = ((diffX << 6) / cornerLen >> 8) * (unitX >> 8) + ((diffY << 6) / cornerLen >> 8) * (unitY >> 8)) > 0) {
							cornerHit = checkPath(ball, cornerPoints[c * 2 + 0], cornerPoints[c * 2 + 1], ghostX, ghostY, true, false);
						}
					}
					if (dot > 0 && cornerHit == 0) {
						int diffX = cornerPoints[c * 2 + 0] - balls[0][0];
						int diffY = cornerPoints[c * 2 + 1] - balls[0][1];
						aim = ResourceLoader.atan2(-(diffX >> 8), diffY >> 8) & 0xfff;
						int cornerLen = ResourceLoader.isqrt((diffX >> 16) * (diffX >> 16) + (diffY >> 16) * (diffY >> 16));
						int bx = balls[ball][0] - cornerPoints[c * 2 + 0];
						int by = balls[ball][1] - cornerPoints[c * 2 + 1];
						int totalDist = cornerLen + ResourceLoader.isqrt((bx >> 16) * (bx >> 16) + (by >> 16) * (by >> 16));
						distSq = totalDist * totalDist;
						bankShot = 1;
						found = 1;
						break;
					}
				}
			}
		}
		int cost;
		if (found == 0) {
			cost = Integer.MAX_VALUE;
		} else {
			// Lower is better. The cost is the cut plus 48000 for a cushion route, plus jitter in
			// [-settings[7]/2, settings[7]/2). settings[7] must be nonzero or the modulo throws
			// ArithmeticException.
			cost = 65536 - dot + bankShot * 48000 + ((random.nextInt() & 0xffff) % settings[7] - settings[7] / 2);
		}
		if (cost < bestCost) {
			bestCost = cost;
			bestAim = aim;
			bestTargetBall = ball;
			bestPocket = pocket;
			bestX = pocketX;
			bestY = pocketY;
			bestDist = distSq;
			bestPocketDistSq = targetDistSq;
		}
	}

	private static void evaluateStraightShot(int ball) {
		int kick = 0;
		int blocked = 0;
		int dx = balls[ball][0] - balls[0][0] >> 8;
		int dy = balls[ball][1] - balls[0][1] >> 8;
		int distSq = (dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8);
		int directAngle = ResourceLoader.atan2(-dx, dy) & 0xfff;
		int aim = directAngle;
		int sine = sampleSine(directAngle) >> 8;
		int cosine = sampleCosine(directAngle) >> 8;
		int limit = -dx * sine + dy * cosine >> 16;
		for (int other = 1; other < 16; other++) {
			if (balls[other][21] == 1 && other != ball) {
				int ox = balls[other][0] - balls[0][0] >> 8;
				int oy = balls[other][1] - balls[0][1] >> 8;
				int lateral = ox * cosine + oy * sine >> 16;
				int ahead;
				if ((ahead = -ox * sine + oy * cosine >> 16) > 0 && ahead < limit && lateral > -12 && lateral < 12) {
					if (lateral > 0) {
						kick = -10;
					} else {
						kick = 10;
					}
					blocked = 1;
					break;
				}
			}
		}
		if (blocked == 1) {
			blocked = 0;
			// Shift the aim point 10 units sideways, away from the blocker's side, then test the
			// new line once more.
			int kx = balls[ball][0] + kick * (cosine << 8) - balls[0][0] >> 8;
			int ky = balls[ball][1] - kick * (sine << 8) - balls[0][1] >> 8;
			distSq = (kx >> 8) * (kx >> 8) + (ky >> 8) * (ky >> 8);
			int kickAngle = ResourceLoader.atan2(-kx, ky) & 0xfff;
			aim = kickAngle;
			int kickSine = sampleSine(kickAngle) >> 8;
			int kickCosine = sampleCosine(kickAngle) >> 8;
			int kickLimit = -kx * kickSine + ky * kickCosine >> 16;
			for (int other = 1; other < 16; other++) {
				if (balls[other][21] == 1 && other != ball) {
					int ox = balls[other][0] - balls[0][0] >> 8;
					int oy = balls[other][1] - balls[0][1] >> 8;
					int lateral = ox * kickCosine + oy * kickSine >> 16;
					int ahead;
					if ((ahead = -ox * kickSine + oy * kickCosine >> 16) > 0 && ahead < kickLimit && lateral > -12 && lateral < 12) {
						blocked = 1;
						break;
					}
				}
			}
		}
		if (findWallHit(balls[0][0], balls[0][1], balls[ball][0], balls[ball][1], sampleCosine(-aim), sampleSine(-aim), -1, true) != -1) {
			blocked = 1;
		}
		if (blocked == 0) {
			// A clear direct hit is recorded without comparing against bestCost. bestPocket -1
			// means no pocket was chosen.
			bestCost = 65536;
			bestAim = aim;
			bestTargetBall = ball;
			bestPocket = -1;
			bestDist = distSq;
			bestPocketDistSq = 0;
		}
	}

	private static void evaluateCornerShot(int ball) {
		int aim = 0;
		int distSq = 0;
		int clear = 1;
		// The first path point with both legs clear is taken. With no path points, clear stays 1
		// and nothing is recorded.
		int cornerCount = findPathPoints(balls[ball][0], balls[ball][1]);
		int c = 0;
		cornerLoop: while (c < cornerCount) {
			clear = 0;
			int toCornerX = cornerPoints[c * 2 + 0] - balls[0][0] >> 8;
			int toCornerY = cornerPoints[c * 2 + 1] - balls[0][1] >> 8;
			int toCornerAngle;
			int toCornerSine = sampleSine(toCornerAngle = ResourceLoader.atan2(-toCornerX, toCornerY) & 0xfff) >> 8;
			int toCornerCosine = sampleCosine(toCornerAngle) >> 8;
			int toCornerLimit = -toCornerX * toCornerSine + toCornerY * toCornerCosine >> 16;
			int other = 1;
			while (true) {
				if (other < 16) {
					if (balls[other][21] != 1 || other == ball) {
						other++;
						continue;
					}
					int ox = balls[other][0] - balls[0][0] >> 8;
					int oy = balls[other][1] - balls[0][1] >> 8;
					int lateral = ox * toCornerCosine + oy * toCornerSine >> 16;
					int ahead;
					if ((ahead = -ox * toCornerSine + oy * toCornerCosine >> 16) <= 0 || ahead >= toCornerLimit || lateral <= -12 || lateral >= 12) {
						other++;
						continue;
					}
					clear = 1;
				}
				if (clear == 0) {
					int toBallX = balls[ball][0] - cornerPoints[c * 2 + 0] >> 8;
					int toBallY = balls[ball][1] - cornerPoints[c * 2 + 1] >> 8;
					int toBallAngle;
					int toBallSine = sampleSine(toBallAngle = ResourceLoader.atan2(-toBallX, toBallY) & 0xfff) >> 8;
					int toBallCosine = sampleCosine(toBallAngle) >> 8;
					int toBallLimit = -toBallX * toBallSine + toBallY * toBallCosine >> 16;
					for (int k = 1; k < 16; k++) {
						if (balls[k][21] == 1 && k != ball) {
							int kx = balls[k][0] - cornerPoints[c * 2 + 0] >> 8;
							int ky = balls[k][1] - cornerPoints[c * 2 + 1] >> 8;
							int lateral = kx * toBallCosine + ky * toBallSine >> 16;
							int ahead;
							if ((ahead = -kx * toBallSine + ky * toBallCosine >> 16) > 0 && ahead < toBallLimit && lateral > -12 && lateral < 12) {
								clear = 1;
								break;
							}
						}
					}
				}
				if (clear == 0) {
					int px = cornerPoints[c * 2 + 0] - balls[0][0];
					int py = cornerPoints[c * 2 + 1] - balls[0][1];
					aim = ResourceLoader.atan2(-(px >> 8), py >> 8) & 0xfff;
					int cornerLen = ResourceLoader.isqrt((px >> 16) * (px >> 16) + (py >> 16) * (py >> 16));
					int bx = balls[ball][0] - cornerPoints[c * 2 + 0];
					int by = balls[ball][1] - cornerPoints[c * 2 + 1];
					int totalDist = cornerLen + ResourceLoader.isqrt((bx >> 16) * (bx >> 16) + (by >> 16) * (by >> 16));
					distSq = totalDist * totalDist;
					break;
				}
				c++;
				continue cornerLoop;
			}
			break;
		}
		if (clear == 0) {
			bestCost = 65536;
			bestAim = aim;
			bestTargetBall = ball;
			bestPocket = -1;
			bestDist = distSq;
			bestPocketDistSq = 0;
		}
	}

	private static boolean aimAtRackBall() {
		int target;
		if (ruleSet != 0 && ruleSet != 1) {
			target = 1;
		} else {
			if (coinToss != 0) {
				target = 4;
			} else {
				target = 6;
			}
			if (tableShapeIndex == 2) {
				if (balls[0][0] < 0) {
					target = 8;
				} else {
					target = 9;
				}
			}
		}
		int dx = balls[target][0] - balls[0][0];
		int dy = balls[target][1] - balls[0][1];
		int distSq = (dx >> 16) * (dx >> 16) + (dy >> 16) * (dy >> 16);
		int cost;
		if (target == 4) {
			if (balls[0][0] <= balls[4][0]) {
				cost = -dx;
			} else {
				cost = 0;
			}
		} else if (balls[0][0] >= balls[target][0]) {
			cost = -(-dx);
		} else {
			cost = 0;
		}
		int aim = ResourceLoader.atan2(-(dx >> 8), dy >> 8) & 0xfff;
		if (ruleSet == 0 || ruleSet == 1) {
			if (coinToss != 0) {
				// This nudges the aim by 1 to 4 steps of the 4096-step circle.
				aim += (random.nextInt() & 3) + 1;
			} else {
				aim -= (random.nextInt() & 3) + 1;
			}
		}
		if (findWallHit(balls[0][0], balls[0][1], balls[target][0], balls[target][1], sampleCosine(-aim), sampleSine(-aim), -1, true) != -1) {
			evaluateCornerShot(target);
		}
		// cost is 0 or minus the horizontal gap, never positive, so this replaces whatever cost
		// is already stored.
		if (cost < bestCost) {
			bestCost = cost;
			bestAim = aim;
			bestTargetBall = target;
			bestPocket = -1;
			bestDist = distSq;
			bestPocketDistSq = 0;
		}
		return true;
	}

	private static int chooseShot(int[] settings) {
		bestCost = Integer.MAX_VALUE;
		bestTargetBall = -1;
		// aimAtRackBall always returns true, so in this mode the searches below never run.
		if (controlMode != 1 && rackIntact && aimAtRackBall()) {
			return bestTargetBall;
		}
		int group = targetGroup;
		for (int i = 1; i < 16; i++) {
			// A negative targetGroup accepts any ball whose slot 17 is not 255. Otherwise only
			// that group is accepted.
			if (balls[i][21] == 1 && (group < 0 && balls[i][17] != 255 || balls[i][17] == group)) {
				for (int p = 0; p < pocketCount; p++) {
					evaluateShot(settings, i, pocketPositions[p * 2] << 16, pocketPositions[p * 2 + 1] << 16, p);
				}
			}
		}
		if (bestTargetBall < 0) {
			for (int i = 1; i < 16; i++) {
				if (balls[i][21] == 1 && (group < 0 && balls[i][17] != 255 || balls[i][17] == group)) {
					evaluateStraightShot(i);
					if (bestTargetBall >= 0) {
						break;
					}
				}
			}
		}
		if (settings[5] != 0 && bestTargetBall < 0) {
			for (int i = 1; i < 16; i++) {
				if (balls[i][21] == 1 && (group < 0 && balls[i][17] != 255 || balls[i][17] == group)) {
					evaluateCornerShot(i);
					if (bestTargetBall >= 0) {
						break;
					}
				}
			}
		}
		int threshold;
		// bestDist is squared, so 40000 means longer than 200 units.
		if (bestDist > 40000) {
			threshold = settings[3];
		} else {
			threshold = settings[2];
		}
		int roll;
		// A roll of 0 to 99 above the threshold turns the aim a few steps either way, wrapping
		// within 0..4095: 4 steps within 10 of the threshold, 8 beyond.
		if ((roll = (random.nextInt() & 0xffff) % 100) > threshold) {
			int offsetAim;
			if (roll < threshold + 10) {
				offsetAim = 4;
			} else {
				offsetAim = 8;
			}
			if ((random.nextInt() & 1) != 0) {
				bestAim = bestAim - offsetAim & 0xfff;
			} else {
				bestAim = bestAim + offsetAim & 0xfff;
			}
		}
		// With no shot found, the result is no target ball and a nominal distance of 200.
		if (bestTargetBall < 0) {
			bestCost = 65536;
			bestTargetBall = -1;
			bestPocket = -1;
			bestDist = 200;
			bestPocketDistSq = 0;
		}
		return bestTargetBall;
	}

	private static void placeCueBall() {
		int outX;
	    int outY;
		if (rackIntact) {
			 // x is -42 or +42 units, and -6553600 is -100 in 16.16.
			 outX = (random.nextInt() & 1) * 42 * 2 - 42 << 16;
			 outY = -6553600;
		} else {
			int minCost = Integer.MAX_VALUE;
			int cols;
			int rows;
			int baseY;
			if (behindHeadString) {
				 rows = cpuSettings[1];
				 cols = cpuSettings[0] + 1;
				 baseY = balls[0][1] + (12 + 12 * (random.nextInt() & 0xf) >> 3);
				 outX = 0;
				 outY = baseY;
			} else {
				 baseY = 0;
				 cols = 4;
				 rows = 12;
				 outX = 0;
				 outY = 0;
			}
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					int x;
					int y;
					if (behindHeadString) {
						 // cpuSettings also serves as the settings passed to chooseShot, so it needs
						 // at least eight entries and a nonzero [0]. The columns span -76 to 76
						 // units.
						 x = 0 + (col * 152 / cpuSettings[0] - 100 + 24 << 16);
						 y = baseY + (row * 12 - 12 * (cpuSettings[1] >> 1) << 16);
					} else {
						 y = 0 + (row * 376 / rows - 200 + 12 << 16);
						 // Without behindHeadString the grid is 4 by 12: x at -88, -44, 0 and 44, and y
						 // from -188 to 156 units.
						 x = baseY + (col * 176 / cols - 100 + 12 << 16);
					}
					if (checkPosition(0, x, y) == 0) {
						// The cue ball is moved to each free candidate so chooseShot scores from
						// there. If no spot is free, the initial outX/outY stands, and the best*
						// fields keep the last candidate's values.
						balls[0][0] = x;
						balls[0][1] = y;
						chooseShot(cpuSettings);
						if (bestCost < minCost) {
							minCost = bestCost;
							outX = x;
							outY = y;
						}
					}
				}
			}
		}
		balls[0][0] = outX;
		balls[0][1] = outY;
	}

	private static boolean tryPlaceCueBall(int x, int y) {
		// With behindHeadString the cue ball may not go above y = -100 units.
		if (behindHeadString && y > -6553600) {
			y = -6553600;
		}
		if (ruleSet == 0) {
			int dx = x >> 16;
			int dy = (y >> 16) - -100;
			int distSq;
			// 1764 is 42 squared. A point outside that circle around (0, -100) is pulled onto it:
			// dx 84, dy 0 becomes x 42.
			if ((distSq = dx * dx + dy * dy) > 1764) {
				int len = ResourceLoader.isqrt(distSq);
				x = dx * 42 / len << 16;
				y = (dy * 42 / len << 16) - 6553600;
			}
		}
		if (checkPosition(0, x, y) == 0) {
			balls[0][0] = x;
			balls[0][1] = y;
			return true;
		}
		return false;
	}

	// Returns 0 when the spot is free, 1 when it is off the table or in a pocket, 2 when it overlaps another ball.
	private static int checkPosition(int excludeBall, int x, int y) {
		int bestLeft = Integer.MAX_VALUE;
		int leftIndex = -1;
		int bestBelow = Integer.MAX_VALUE;
		int belowIndex = -1;
		int cy = y >> 16;
		int cx = x >> 16;
		int edgeLimit = wallCount << 2;
		for (int edge = 0; edge < edgeLimit; edge += 4) {
			// The spans are half-open in both directions, so a row level with a vertex shared by
			// two edges counts for only one of them.
			if (cy >= cushionEdges[edge + 1] && cy < cushionEdges[edge + 3] || cy < cushionEdges[edge + 1] && cy >= cushionEdges[edge + 3]) {
				int edgeX = 0;
				if (wallLines[edge] == 0) {
					edgeX = cushionEdges[edge];
				} else {
					// wallLines holds slope (16.16) and intercept per edge, and this solves for
					// the edge's x at row cy. A zero slope slot takes x straight from
					// cushionEdges.
					edgeX = (cy - wallLines[edge + 1] << 16) / wallLines[edge];
				}
				if (edgeX <= cx && cx - edgeX < bestLeft) {
					bestLeft = cx - edgeX;
					leftIndex = edge;
				}
			}
			int edgeY;
			// This finds the nearest edge at or below the point in its column, using y = slope * x
			// + intercept.
			if ((cx >= cushionEdges[edge] && cx < cushionEdges[edge + 2] || cx < cushionEdges[edge] && cx >= cushionEdges[edge + 2]) && (edgeY = (cx * wallLines[edge] >> 16) + wallLines[edge + 1]) <= cy && cy - edgeY < bestBelow) {
				bestBelow = cy - edgeY;
				belowIndex = edge;
			}
		}
		int pocketLimit = pocketCount * 2;
		for (int k = 0; k < pocketLimit; k += 2) {
			int ddx = x - (pocketPositions[k] << 16) >> 10;
			int ddy = y - (pocketPositions[k + 1] << 16) >> 10;
			// 1638400 is 1280 squared in 1/64 units, so a point within 20 units of a pocket centre
			// is rejected as potted.
			if (ddx * ddx + ddy * ddy <= 1638400) {
				return 1;
			}
			int rx = (x >> 16) - pocketPositions[k];
			int ry = (y >> 16) - pocketPositions[k + 1];
			// Near a pocket mouth there can be no edge on that side. The -2 marker keeps such a
			// spot from being read as off the table.
			if (leftIndex == -1 && ry >= -14 && ry <= 14 && x >> 16 > pocketPositions[k]) {
				leftIndex = -2;
			}
			if (belowIndex == -1 && rx >= -14 && rx <= 14 && y >> 16 < pocketPositions[k + 1]) {
				belowIndex = -2;
			}
		}
		if (leftIndex == -1 || belowIndex == -1) {
			return 1;
		}
		// Slots 2 and 3 of an edge record flag which side is outside. A positive flag on the
		// nearest edge means the point lies beyond it.
		if (leftIndex > -1 && wallLines[leftIndex + 2] > 0) {
			return 1;
		}
		if (belowIndex > -1 && wallLines[belowIndex + 3] > 0) {
			return 1;
		}
		for (int k = 0; k < 16; k++) {
			if (k != excludeBall && balls[k][21] == 1) {
				int ballDx = x - balls[k][0] >> 10;
				int ballDy = y - balls[k][1] >> 10;
				// 589824 is 768 squared, and after the shift by 10 the units are 1/64, so centres
				// closer than 12 units overlap. 12 is the ball diameter used by every path check
				// here.
				if (ballDx * ballDx + ballDy * ballDy < 589824) {
					return 2;
				}
			}
		}
		return 0;
	}

	/**
	 * Moves the cue ball to the first spot where checkPosition(0, ...) reports 0, starting at x 0,
	 * y -100 units (16.16). Even steps add step/2 whole units to x and odd steps subtract them. At
	 * step 188 the row moves 12 units further negative and the step count restarts. The loop has
	 * no other exit.
	 */
	private static void spotCueBall() {
		int x = 0;
		int y = -6553600;
		int step = 2;

		while (checkPosition(0, x, y) != 0) {
			if ((step & 0x01) != 0) {
				x -= (step >> 1) << 16;
			} else {
				x += (step >> 1) << 16;
			}

			step++;
			if (step == 188) {
				y -= 786432; // 12 units in 16.16 fixed point
				step = 0;
			}
			tryPlaceCueBall(x, y);
		}

		balls[0][0] = x;
		balls[0][1] = y;
		balls[0][2] = 0;
		balls[0][21] = 1;

		// Adding 0x8000 (half a unit) before the shift rounds to the nearest whole unit; for
		// example, 0x18000 (1.5) stores 2.
		ballFrames[frameIndex][0] = (short) ((balls[0][0] + 0x8000) >> 16);
		ballFrames[frameIndex][1] = (short) ((balls[0][1] + 0x8000) >> 16);
		ballFrames[frameIndex][2] = (short) ((balls[0][2] + 0x8000) >> 16);
		ballFrames[frameIndex][0x0030] = 0;
	}

	/**
	 * Searches along y only, with x fixed at rackCentreX. Offsets alternate below and above
	 * rackCentreY and grow by one unit every two steps. y stays within ±194 units (12713984 = 194 <<
	 * 16).
	 */
	private static void respotCentreBall() {
		int x = rackCentreX;
		int y = rackCentreY;
		int step = 0;
		while (checkPosition(5, x, y) == 2) {
			step++;
			if ((step & 0x01) == 0) {
				y = rackCentreY - ((step >> 1) << 16);
			} else {
				y = rackCentreY + ((step >> 1) << 16);
			}

			if (y < -12713984) {
				y = -12713984;
			}
			if (y > 12713984) {
				y = 12713984;
			}
		}

		// Only fields 0..16 are cleared; field 21 is then set explicitly.
		for (int i = 0; i < 17; i++) {
			balls[5][i] = 0;
		}
		balls[5][0] = x;
		balls[5][1] = y;
		balls[5][21] = 1;

		// Three frame slots per ball, so ball 5 uses slots 15..17 and ball 0 uses 0..2.
		ballFrames[frameIndex][0x000f] = (short) ((balls[5][0] + 0x8000) >> 16);
		ballFrames[frameIndex][0x0010] = (short) ((balls[5][1] + 0x8000) >> 16);
		ballFrames[frameIndex][0x0011] = (short) ((balls[5][2] + 0x8000) >> 16);
		ballFrames[frameIndex][0x0030] = 0;
	}

	/**
	 * Returns 0 when no rule applies, otherwise a code from 1 to 6. Later checks override earlier
	 * ones, and a 0xfe pot (4) cannot be lowered back to 3. This method also rewrites pottedKinds
	 * entries 0x65 to 1 and changes targetGroup, bonusPercent, extraVisitShots and blackPocket, so
	 * calling it twice per shot gives different results.
	 */
	private static int judgeShot() {
		int result = 0;
		int blackFlag = 0;

		if (firstHitBall < 0) {
			result = 1;
		} else if (ruleSet != 0 && ruleSet != 1) {
			if (balls[firstHitBall][17] != targetGroup) {
				result = 2;
			}
		} else {
			if (ballGroups[0] >= 0 && balls[firstHitBall][17] != targetGroup) {
				if (balls[firstHitBall][17] != 0x65) {
					result = 2;
				}
			} else {
				if (ballGroups[0] < 0 && balls[firstHitBall][17] == 0xff && targetGroup != 0xff) {
					result = 2;
				}
			}
			// Assigned after the group comparison above, so the new targetGroup only affects the
			// pocket checks below.
			if (controlMode == 1 || (controlMode == 2 && ControlPanel.currentItem != 0x63)) {
				targetGroup = 1;
			}
		}

		if (ruleSet != 0) {
			if (result == 0 && pottedCount == 0) {
				int count = 0;
				for (int i = 0; i < 16; i++) {
					if (balls[i][0x18] != 0) {
						count++;
					}
				}
				if (count == 0) {
					result = 2;
				}
			}
			// This clears earlier codes only; the pocketed-ball loop below can still raise the
			// result again.
			if (pushOut == 1) {
				result = 0;
			}
		}

		for (int i = 0; i < pottedCount; i++) {
			if (pottedKinds[i] == 0x65) {
				pottedKinds[i] = 1;
			}
			if (result < 4 && ruleSet != 2 && ballGroups[0] >= 0 && pottedKinds[i] < 2 && pottedKinds[i] != targetGroup) {
				result = 3;
			}

			if (pottedKinds[i] == 0xfe) {
				result = 4;
			}
			if (pottedKinds[i] == 0xff) {
				blackFlag = 1;
			}
		}

		// Only the first shot with extraVisitShots at 0 has codes 2 and 3 forgiven, because extraVisitShots is
		// incremented right after.
		if (extraVisit != 0) {
			if (extraVisitShots == 0 && (result == 2 || result == 3)) {
				result = 0;
			}
			extraVisitShots++;
		}

		if (blackFlag != 0) {
			if (result == 0 && (targetGroup == 0xff || (ruleSet == 2 && pushOut == 0))) {
				result = 6;
				bonusPercent += 5;
			} else {
				result = 5;
				bonusPercent -= 5;
				blackPocket = -1;
			}

			if (ruleSet == 2 && balls[firstHitBall][17] == targetGroup) {
				result = 6;
				if (breakShot) {
					bonusPercent += 15;
				}
			}
		}

		return result;
	}

	/**
	 * Three exclusive paths: gameMode 3, the challenge path (controlMode 1, or 2 outside gameMode
	 * 0), and normal play. Each path picks the next state through setAction.
	 */
	private static void updateTurn() {
		if (gameMode == 3) {
			breakShot = false;
			int hits = 0;
			for (int i = 0; i < pottedCount; i++) {
				if (ballGroups[0] >= 0 && pottedKinds[i] == targetGroup || ballGroups[0] < 0 && pottedKinds[i] < 254) {
					hits++;
				}
			}
			if (hits != 0 && (ruleSet == 0 || (ruleSet != 0 && pushOut == 0))) {
				consecutiveHits++;
				playerStats[2 + currentPlayer]++;
				playerStats[6 + currentPlayer] += hits;
			} else {
				// a shot that scores nothing is a miss
				playerStats[4 + currentPlayer]++;
			}
			// Advances lowestBall past every group that still has a ball with field 21 at 0.
			// Reaching 9 turns it into 0xff, which stops further searches.
			if (ruleSet == 2 && lowestBall < 0xff) {
				int found;
				do {
					found = 1;
					for (int k = 1; k < 16; k++) {
						if (balls[k][17] == lowestBall && balls[k][21] == 0) {
							lowestBall++;
							found = 0;
						}
					}
				} while (lowestBall < 9 && found == 0);
				if (lowestBall >= 9) {
					lowestBall = 0xff;
				}
			}
			int shotResult = 0;
			for (int i = 0; i < pottedCount; i++) {
				if (shotResult < 5 && pottedKinds[i] == 0xfe) {
					shotResult = 4;
					breakShot = true;
				}
			}
			if (ruleSet == 2 || ruleSet == 1) {
				if (behindHeadString) {
					behindHeadString = false;
				}
			}
			if (consecutiveHits > playerStats[10 + currentPlayer]) {
				playerStats[10 + currentPlayer] = consecutiveHits;
			}
			if (pottedCount == 0 || shotResult != 0) {
				consecutiveHits = 0;
			}
			int remaining = 0;
			for (int k = 1; k < 16; k++) {
				if (balls[k][21] == 1) {
					remaining++;
				}
			}
			// When no ball 1..15 has field 21 set, result 5 replaces result 4, so placing the cue ball
			// is skipped.
			if (remaining == 0) {
				shotResult = 5;
			}
			if (shotResult != 0) {
				turnOutcome = shotResult;
				extraVisitShots = 0;
				extraVisit = 0;
				waitFrames = 50;
				if (ruleSet == 2 || ruleSet == 1) {
					pushOut = 0;
				}
				if (shotResult == 4) {
					spotCueBall();
					cameraPreset = 0;
					setAction(11);
					waitFrames = 25;
					return;
				}
				setAction(15);
				waitFrames = 50;
				return;
			}
			setAction(0);
			return;
		}
		if (controlMode == 1 || (controlMode == 2 && gameMode != 0)) {
			int shotResult;
			// Code 6 counts as a clean shot on this path.
			if ((shotResult = judgeShot()) == 6) {
				shotResult = 0;
			}
			if (shotResult != 0) {
				gameResult = 1;
				waitFrames = 50;
				setAction(22);
				return;
			}
			int remaining = 0;
			for (int i = 1; i < 16; i++) {
				if (balls[i][21] == 1 && balls[i][17] != 0xfe && balls[i][17] != 0x64
						&& (ballGroups[currentPlayer] < 0 || balls[i][17] == ballGroups[currentPlayer] || (ControlPanel.stageType == 2 && ControlPanel.currentItem == 0x63 && balls[i][17] == 0xff)
								|| (ControlPanel.stageType != 2 && balls[i][17] == 0xff))) {
					remaining++;
				}
			}
			// In these modes, only the pot count matters. remaining is 0 exactly when pottedCount
			// equals requiredPots[currentItem]. currentItem must be below 15, and 0x63 is kept out
			// by the condition.
			if (ControlPanel.stageType == 1 || (ControlPanel.stageType == 2 && ControlPanel.currentItem != 0x63)) {
				if (pottedCount != requiredPots[ControlPanel.currentItem]) {
					remaining = 1;
				} else {
					remaining = 0;
				}
			}
			if (remaining == 0) {
				idleCounter = 30;
				gameResult = 2;
				if ((ControlPanel.stageType == 1 || ControlPanel.stageType == 2) && attemptMode == 1) {
					setAction(41);
				} else {
					setAction(23);
				}
				return;
			}
			// challengeTurnCount starts at 1 (loadLevel), so any turn that does not finish the level
			// ends in action 22.
			if (challengeTurnCount >= 1) {
				gameResult = 1;
				waitFrames = 50;
				setAction(22);
				return;
			}
			if ((ControlPanel.stageType == 1 || ControlPanel.stageType == 2) && attemptMode == 1) {
				setAction(37);
			} else {
				setAction(0);
			}
			challengeTurnCount++;
			return;
		}

		int shotResult;
		int illegalBreak = 0;
		// a miss, unless the shot is counted as a scoring shot below
		playerStats[4 + currentPlayer]++;
		if (ruleSet == 2 && breakShot && firstHitBall != 1) {
			illegalBreak = 1;
		}
		if (illegalBreak == 0) {
			int hits = 0;
			for (int i = 0; i < pottedCount; i++) {
				// Entries of 0x65 take the current targetGroup here, before judgeShot would
				// turn them into 1.
				if (pottedKinds[i] == 0x65) {
					pottedKinds[i] = targetGroup;
				}
				if (ruleSet != 0 && ruleSet != 1) {
					if (pottedKinds[i] < 254) {
						hits++;
					}
				} else {
					if ((ballGroups[0] >= 0 && pottedKinds[i] == targetGroup) || (ballGroups[0] < 0 && pottedKinds[i] < 254)) {
						hits++;
					}
				}
			}
			if (hits != 0) {
				if (ruleSet == 0 || pushOut == 0) {
					consecutiveHits++;
					playerStats[2 + currentPlayer]++;
					playerStats[4 + currentPlayer]--;
					playerStats[6 + currentPlayer] += hits;
				}
			} else if (breakShot) {
				int cushionBalls = 0;
				for (int k = 1; k < 16; k++) {
					if (balls[k][24] != 0) {
						cushionBalls++;
					}
				}
				// With breakShot set and nothing counted, fewer than four balls with field 24 set
				// make an illegal break (result 7).
				if (cushionBalls < 4) {
					illegalBreak = 1;
				}
			}
		}

		if (illegalBreak != 0) {
			shotResult = 7;
		} else {
			shotResult = judgeShot();

			if (ruleSet == 0) {
				breakShot = false;
			}
		}
		if (ruleSet == 2 && lowestBall < 0xff) {
			int found;
			do {
				found = 1;
				for (int k = 1; k < 16; k++) {
					if (balls[k][17] == lowestBall && balls[k][21] == 0) {
						lowestBall++;
						found = 0;
					}
				}
			} while (lowestBall < 9 && found == 0);
			if (lowestBall >= 9) {
				lowestBall = 0xff;
			}
		}
		if (ruleSet != 0 && shotResult != 4) {
			if (behindHeadString) {
				behindHeadString = false;
			}
		}
		if (shotResult != 0) {
			playerStats[8 + currentPlayer]++;
			turnOutcome = shotResult;
			extraVisitShots = 0;
			extraVisit = 0;
			waitFrames = 50;
			if (shotResult == 6) {
				for (int i = 0; i < pottedCount; i++) {
					if (pottedKinds[i] == 0xfe) {
						// Toggles once per 0xfe entry, so two such entries leave the player
						// unchanged.
						currentPlayer ^= 1;
					}
				}
				if (gameMode != 0 || (gameMode == 0 && currentPlayer == 0)) {
					SoundPlayer.play(3);
				}
				setAction(15);
			} else if (shotResult == 7) {
				setAction(14);
			} else {
				setAction(13);
			}
			if (ruleSet != 0) {
				breakShot = false;
				pushOut = 0;
			}
			return;
		}
		// State 0 is set first. The group-choice and ruleSet == 2 branches below may call setAction
		// again, and the last call wins.
		setAction(0);
		if ((ruleSet != 0 && pushOut == 1) || pottedCount == 0) {
			if (extraVisit == 0) {
				if (consecutiveHits > playerStats[10 + currentPlayer]) {
					playerStats[10 + currentPlayer] = consecutiveHits;
				}
				consecutiveHits = 0;
				currentPlayer ^= 1;
			}
			extraVisit = 0;
			extraVisitShots = 0;
		} else {
			if ((ruleSet == 0 && ballGroups[0] < 0) || (ruleSet == 1 && ballGroups[0] < 0 && !breakShot)) {
				int pottedGroups = 0;
				for (int k = 0; k < pottedCount; k++) {
					if (pottedKinds[k] == 0) {
						pottedGroups |= 1;
					}
					if (pottedKinds[k] == 1) {
						pottedGroups |= 2;
					}
				}

				// Bit 0 means a group-0 ball was potted and bit 1 a group-1 ball. For example,
				// pottedGroups 2 gives this player group 1 and the opponent group 0.
				if (pottedGroups == 1 || pottedGroups == 2) {
					ballGroups[currentPlayer] = pottedGroups - 1;
					ballGroups[currentPlayer ^ 1] = (pottedGroups - 1) ^ 1;
				} else if (pottedGroups == 3) {
					if (gameMode == 0 && currentPlayer == 1) {
						// pick is bit 7 of a random int, so it is 0 or 1. The loop removes every
						// group-0/1 pot from the stat and adds back only the picked group's. For
						// example, two group-0 pots and one group-1 pot with pick 1 give a net
						// change of -2.
						int pick = (random.nextInt() >> 7) & 1;
						for (int k = 0; k < pottedCount; k++) {
							if (pottedKinds[k] < 2) {
								playerStats[6 + currentPlayer]--;
							}
							if (pottedKinds[k] == pick) {
								playerStats[6 + currentPlayer]++;
							}
						}
						ballGroups[currentPlayer] = pick;
						ballGroups[currentPlayer ^ 1] = pick ^ 1;
						setAction(0);
					} else {
						cueStrength = 0;
						setAction(27);
						cameraPreset = 0;
					}
				}
			}
		}
		if (ruleSet == 2) {
			if (breakShot) {
				if (gameMode != 0 || currentPlayer != 1) {
					cueStrength = 0;
					setAction(29);
					cameraPreset = 0;
				}
			} else if (pushOut == 1) {
				if (gameMode == 0 && currentPlayer == 1) {
					targetGroup = lowestBall;
					chooseShot(cpuSettings);
					if (bestTargetBall < 0) {
						waitFrames = 50;
						lastPlayer = currentPlayer;
						currentPlayer ^= 1;
						cueStrength = 0;
						setAction(31);
					}
				} else {
					cueStrength = 0;
					setAction(30);
					cameraPreset = 0;
				}
			}
		}
		if (ruleSet != 0) {
			breakShot = false;
			pushOut = 0;
		}
	}

	private static void updateAnimation() {
		if (gameState == 12 || gameState == 32 || gameState == 33) {
			if (gameState == 12) {
				if (shotPending && cameraPreset < 9) {
					cameraPreset = 5;

					cameraPresets[cameraPreset][0] = -100;
					cameraPresets[cameraPreset][1]++;
					// Field 1 wraps at 512, so after << 3 it stays inside the 4095 mask applied
					// below.
					if (cameraPresets[cameraPreset][1] > 511) {
						cameraPresets[cameraPreset][1] = 0;
					}

					int prevFrame;
					// Index 0 steps back to 23, so frames are treated as a 24-slot ring.
					if ((prevFrame = frameIndex - 1) < 0) {
						prevFrame = 23;
					}
					// interpolate between the previous and the current recorded frame
					if (frameIndex != touchdownFrame) {
						// Weight (5 - animStep) / 5 runs from the previous frame (animStep 5) to
						// the current one (0). For example, prev 10, current 20 and animStep 2
						// give 10 + 10 * 3 / 5 = 16.
						cameraPresets[cameraPreset][2] = ballFrames[prevFrame][trackedBallColumn + 0]
								+ (((ballFrames[frameIndex][trackedBallColumn + 0] - ballFrames[prevFrame][trackedBallColumn + 0]) * (5 - animStep)) / 5);
						cameraPresets[cameraPreset][3] = ballFrames[prevFrame][trackedBallColumn + 1]
								+ (((ballFrames[frameIndex][trackedBallColumn + 1] - ballFrames[prevFrame][trackedBallColumn + 1]) * (5 - animStep)) / 5);
					} else {
						cameraPresets[cameraPreset][2] = ballFrames[frameIndex][trackedBallColumn + 0];
						cameraPresets[cameraPreset][3] = ballFrames[frameIndex][trackedBallColumn + 1];
					}

					if (frameIndex == trackSwitchFrame) {
						trackedBallColumn = nextBallColumn;
					}

					// 30 units in 16.16.
					cameraPresets[cameraPreset][4] = 1966080;
				} else if (cameraHoldFrames > 0) {
					cameraHoldFrames--;
				} else if (anyMoving == 1) {
					if (ballFrames[frameIndex][1] < 0) {
						cameraPreset = 7;
						cameraHoldFrames = 10;
					} else {
						cameraPreset = 0x8;
						cameraHoldFrames = 10;
					}
				}
			}
		}

		// Camera values are reloaded only on a preset change, or every call while a shot is
		// pending.
		if (cameraPreset != lastCameraPreset || shotPending) {
			cameraPitch = cameraPresets[cameraPreset][0] << 3;
			cameraYaw = cameraPresets[cameraPreset][1] << 3;
			cameraFocusX = cameraPresets[cameraPreset][2];
			cameraFocusY = cameraPresets[cameraPreset][3];
			cameraDistance = cameraPresets[cameraPreset][4];
			cameraYaw &= 4095;
			needsRedraw = true;
			lastCameraPreset = cameraPreset;
		}

		// Presets 1..4 follow the cue ball and override the values above on every call. 491520 is
		// 7.5 units in 16.16.
		if (cameraPreset >= 1 && cameraPreset <= 4) {
			cameraFocusX = balls[0][0] >> 16;
			cameraFocusY = balls[0][1] >> 16;
			cameraYaw = angle;
			cameraDistance = cameraPresets[cameraPreset][4] + 491520;
		}
	}

	/**
	 * gameState is stored before any dialog opens, and needsRedraw is always set. Unlisted actions
	 * only record the state.
	 */
	private static void setAction(int action) {
		gameState = action;
		switch (action) {
		case 1:
			ControlPanel.gameVars[117] = 3 + currentPlayer;
			ControlPanel.setState(11);
			break;
		case 6:
			ControlPanel.gameVars[117] = 21;
			ControlPanel.setState(11);
			break;
		case 12:
			ControlPanel.gameVars[117] = 52;
			ControlPanel.setState(11);
			break;
		case 13:
			ControlPanel.gameVars[117] = 0;
			ControlPanel.setState(11);
			break;
		case 14:
			ControlPanel.gameVars[117] = 7;
			ControlPanel.setState(11);
			break;
		case 15: {
			int messageId;
			if (gameMode != 0) {
				messageId = 1 + currentPlayer;
			} else if (currentPlayer == 0) {
				messageId = 48;
			} else {
				messageId = 49;
			}
			ControlPanel.gameVars[117] = messageId;
			ControlPanel.setState(11);
			break;
		}
		case 16:
			for (int i = 0; i < menuCount; i++) {
				ControlPanel.gameVars[100 + i] = 26 + menuEntries[i];
			}
			// The dialog id is menuCount - 2, so menuCount must be at least 2.
			ControlPanel.setState(0 + (menuCount - 2));
			break;
		case 17:
			ControlPanel.setState(5);
			break;
		case 18:
		case 19:
		case 34:
		case 35:
		case 36:
			// If several numbers match challengeIndex, the last one wins; if none match, slots
			// 0x73/0x74 keep their old values.
			for (int i = 0; i < 15; i++) {
				if (ballNumbers[i] == challengeIndex) {
					ControlPanel.gameVars[0x73] = i;
					ControlPanel.gameVars[0x74] = i;
				}
			}
			ControlPanel.gameVars[0x77] = 11;
			ControlPanel.setState(10);
			break;
		case 22:
			ControlPanel.gameVars[117] = 41;
			ControlPanel.setState(11);
			break;
		case 24:
			ControlPanel.gameVars[117] = 42;
			ControlPanel.gameVars[118] = 43;
			ControlPanel.setState(12);
			break;
		case 25: {
			for (int i = 0; i < 6; i++) {
				// playerStats is interleaved by player, so player 1 reads indices 1, 3, ..., 11.
				ControlPanel.gameVars[109 + i] = playerStats[i * 2 + currentPlayer];
			}
			ControlPanel.setState(9);
			break;
		}
		case 26:
			ControlPanel.gameVars[117] = 3 + currentPlayer;
			ControlPanel.gameVars[118] = 5;
			ControlPanel.setState(12);
			break;
		case 27:
			if (ruleSet == 0) {
				ControlPanel.gameVars[105] = 23;
				ControlPanel.gameVars[106] = 24;
			} else {
				ControlPanel.gameVars[105] = 9;
				ControlPanel.gameVars[106] = 10;
			}
			ControlPanel.setState(4);
			break;
		case 28:
			ControlPanel.gameVars[107] = 11 + currentPlayer;
			ControlPanel.setState(6);
			break;
		case 29:
			ControlPanel.gameVars[108] = 16 + currentPlayer;
			ControlPanel.setState(7);
			break;
		case 30:
			ControlPanel.setState(8);
			break;
		case 31:
			ControlPanel.gameVars[117] = 21;
			ControlPanel.setState(11);
			break;
		case 32: {
			if (gameMode == 4) {
				resetBottles();
			}
		}
			break;
		case 33:
			ControlPanel.gameVars[117] = 22;
			ControlPanel.setState(11);
			break;
		case 37:
			ControlPanel.gameVars[117] = 55;
			ControlPanel.setState(11);
			break;
		case 44:
			ControlPanel.gameVars[117] = 0;
			ControlPanel.setState(13);
			break;
		case 48:
			ControlPanel.gameVars[117] = 1;
			ControlPanel.setState(13);
			break;
		case 49:
			ControlPanel.gameVars[117] = 2;
			ControlPanel.setState(13);
			break;
		case 51:
			int frame;
			switch (slotAttempts[ControlPanel.playerChar][ControlPanel.selectedSlot]) {
			case 0:
			case 1:
			case 2:
				frame = 0;
				break;
			case 3:
			case 4:
			case 5:
				frame = 1;
				break;
			default:
				frame = 2;
				break;
			}
			if (gameResult == 2) {
				if (ControlPanel.currentItem == 0x63) {
					frame = 10;
					if (ControlPanel.selectedSlot == 6) {
						frame = 16;
					}
				} else {
					frame = frame + 3;
				}
			} else if (gameResult == 1) {
				if (ControlPanel.currentItem == 0x63) {
					frame = 11;
					if (ControlPanel.selectedSlot == 6) {
						frame = 17;
					}
				} else {
					frame = -1;
				}
			} else if (ControlPanel.currentItem == 0x63) {
				if (ControlPanel.selectedSlot == 6) {
					frame = frame + 12;
					if (frame != 12) {
						// >>> 1 makes the value non-negative, so % 3 yields 0..2.
						frame = 13 + ((random.nextInt() >>> 1) % 3);
					}
				} else {
					frame = frame + 6;
					if (frame != 6) {
						frame = 7 + ((random.nextInt() >>> 1) % 3);
					}
				}
			}
			if (frame != -1) {
				int slotIndex = ControlPanel.playerChar * 3;
				if (ControlPanel.selectedSlot == 6) {
					slotIndex += 2;
				} else if (ControlPanel.currentItem != 0x63) {
					slotIndex += 1;
				}
				ControlPanel.gameVars[121] = slotIndex;
				if (debugPreviewIndex != -1) {
					ControlPanel.gameVars[0x78] = debugPreviewIndex;
				} else {
					ControlPanel.gameVars[0x78] = frame + (ControlPanel.playerChar * 18);
				}
				ControlPanel.setState(14);
			} else {
				// With no result frame, the state is replaced by 16 through a nested setAction
				// call.
				buildMenu();
				setAction(16);
			}
			break;
		default:
			break;
		}
		needsRedraw = true;
	}

	/*
	 * All state is static, so the helpers share fields such as balls[0], targetX/targetY and aimLimit,
	 * and each call overwrites them.
	 */

	private static void updateAim()
	{
		cameraPreset = followView ;

		if( aimDirection > 0 ) {
			// The angle is a 12-bit turn from 0 to 4095, so 512 is one eighth of a circle and the
			// mask wraps it.
			angle -= 512;
			angle &= 4095;

			aimDirection = 0;

			if( cameraPreset != 0 )
				needsRedraw = true;
		}
		else if( aimDirection < 0 ) {
			angle += 512;
			angle &= 4095;

			aimDirection = 0;

			if( cameraPreset != 0 )
				needsRedraw = true;
		}

		if( ( keyState & 1 ) != 0 ) {

			// Holding a key moves 1, skips one tick through skipNextTick, then moves 2, 4, 8 and so on
			// up to 128 per tick. The step stays at 128 while the key is held.
			if(!skipNextTick)
			{
				if(angleStep < 128)
				{
					if(angleStep == 0)
						angleStep = 1;
					else
						angleStep *= 2;
				}
				if(angleStep != 0 )
				{
					angle += angleStep;
					angle &= 4095;
					if(angleStep == 1)
						skipNextTick = true;
				}
			} else
			if(skipNextTick)
				skipNextTick = false;

			if( cameraPreset != 0 )
				needsRedraw = true;
		}
		else if( ( keyState & 2 ) != 0 ) {

			if(!skipNextTick)
			{
				if(angleStep < 128)
				{
					if(angleStep == 0)
						angleStep = 1;
					else
						angleStep *= 2;
				}
				if(angleStep != 0 )
				{
					angle -= angleStep;
					angle &= 4095;
					if(angleStep == 1)
						skipNextTick = true;
				}
			} else
			if(skipNextTick)
				skipNextTick = false;

			if( cameraPreset != 0 )
				needsRedraw = true;
		}
		else {
			// Releasing both keys resets the acceleration, so the next press starts again at a
			// single step.
			angleStep = 0;
			skipNextTick = false;
		}
	}

	/**
	 * Each record is 7 bytes, indexed by challengeIndex. The first two bytes give the angle in base
	 * 100, so 20 and 48 give 2048.
	 */
	private static void loadSolutionShot()
	{   
		int offset = challengeIndex * 7; 
		angle = levelConfig[offset] * 100 + levelConfig[offset+1];
		shotPower = levelConfig[offset+2];
		spinX = levelConfig[offset+3];
		spinY = levelConfig[offset+4];
		jump = levelConfig[offset+5];
		swerve = levelConfig[offset+6];
	}

	private static void setupTableView()
	{
		int i = 0;
		int k = 0;
		int offset = 1;
		// tableData holds blocks made of a count followed by count*5 shorts, and each step skips
		// one block. A first count of 3 puts the next block's data at 17.
		for( i = 0; i < tableShapeIndex; i++ ) {

			offset = offset + tableData[ offset - 1 ] * 5 + 1;
		}

		short x0 = tableData[ offset + 0 ];
		int x1 = x0 + tableData[ offset + 2 ];

		int y0 = tableData[ offset + 1 ] - 100;
		int y1 = tableData[ offset + 1 ] + tableData[ offset + 3 ] - 100;

		// tableSpan is the longer side of the rectangle. Rows 0 to 8 of cameraPresets are all centred
		// on its midpoint first.
		tableSpan = y1 - y0;

		if( x1 - x0 > tableSpan )
			tableSpan = x1 - x0;

		int centreX = x0 + ( ( x1 - x0 ) >> 1 );
		int centreY = y0 + ( ( y1 - y0 ) >> 1 );

		for( k = 0; k <= 8; k++ ) {

			cameraPresets[k][2] = centreX;
			cameraPresets[k][3] = centreY;
		}

		cameraPresets[0][4] = tableSpan << 14; 

		// The constants are half-unit multiples in 16.16, such as 1966080 = 30 << 16 and 1474560 =
		// 22.5 * 65536. With tableNumber 1, row 0 gets both 30 and 25 units added. A value
		// outside 0 to 3 leaves rows 7 and 8 centred with column 4 unchanged.
		switch( tableNumber ) {
			case 1:  cameraPresets[0][4] += 1966080; break;
			case 2:  cameraPresets[0][4] += 327680;  break;
			case 3:  cameraPresets[0][4] += 1474560; break;
		}
		switch( tableNumber ) {

			case 0:
				cameraPresets[7][4] = (tableSpan << 14) - 2293760;
				cameraPresets[7][3] = centreY - 100;

				cameraPresets[8][4] = (tableSpan << 14) - 2293760;
				cameraPresets[8][3] = centreY + 100;
				break;

			case 1:
				cameraPresets[7][4] = tableSpan << 14;
				cameraPresets[7][2] = centreX + 50;
				cameraPresets[7][3] = centreY - 100;

				cameraPresets[8][4] = (tableSpan << 14) + 327680;
				cameraPresets[8][3] = centreY + 100;

				cameraPresets[0][4] += 1638400;

				break;

			case 2:
				cameraPresets[7][4] = (tableSpan << 14) - 1638400;
				cameraPresets[7][2] = centreX - 50;
				cameraPresets[7][3] = centreY - 100;

				cameraPresets[8][4] = (tableSpan << 14) - 2621440;
				cameraPresets[8][2] = centreX + 50;
				cameraPresets[8][3] = centreY + 150;
				break;

			case 3:
				cameraPresets[7][4] = (tableSpan << 14) - 819200;
				cameraPresets[7][2] = centreX + 20;
				cameraPresets[7][3] = centreY - 100;

				cameraPresets[8][4] = (tableSpan << 14) - 819200;
				cameraPresets[8][2] = centreX + 20;
				cameraPresets[8][3] = centreY + 100;
				break;
		}
	}

	/**
	 * Sets the cue ball's velocity from shotAngle and shotPower. Only with takeShot and a nonzero
	 * jump does it also commit the shot, which lowers shotPower below cueLevel 2. With shotPower 60,
	 * cueLevel 0 gives balls[0][5] = 30 << 16 and shotPower 30, while cueLevel 2 gives 20 << 16 and keeps
	 * 60.
	 */
	private static void launchBall(int shotAngle, int cueLevel, boolean takeShot) 
	{
		int scaledSpinY;

		if( takeShot == true ) {

			if(jump != 0) {

				balls[0][5] = ( shotPower / 3 + ( 2 - cueLevel ) * ( shotPower / 12 ) ) << 16;
				shotPower = shotPower - ( ( 2 - cueLevel ) * ( shotPower / 4 ) );

				animStep = 5;

				cameraPresets[5][1] = angle;
				trackedBallColumn = 0;
				trackSwitchFrame = -1;
				touchdownFrame = -1;
				cueReady = true;
			}
			else shotPending = false;
		}
		int strength = shotPower;

		scaledSpinY = spinY;
		// Spin uses the strength before the foul scaling below.
		if( scaledSpinY != 0 )
			scaledSpinY = scaledSpinY * 4 * strength / 62;

		// A nonzero swerve cuts the strength to 30/62, so 62 becomes 30.
		if( swerve != 0 )
			strength = strength * 30 / 62;

		balls[0][14] = ( strength * spinX * 64 ) / 35;
		balls[0][15] = ( strength * scaledSpinY * 64 ) / 35;

		balls[0][16] = swerve;
		balls[0][9] = sampleSine(shotAngle);
		balls[0][10] = sampleCosine(shotAngle);

		balls[0][3] = balls[0][9] * strength;
		balls[0][4] = balls[0][10] * strength;

		balls[0][22] = 1;  
	}

	/**
	 * Draws the aim preview by running the simulation on ball 0 for up to distanceLeft units of travel
	 * and then putting it back. Only fields 0, 1 and 2 of balls[0] are reset afterwards.
	 */
	private static void drawTrajectory( Graphics g, int distanceLeft )
	{
		int colour = 16777215;  // white

		int startX = balls[0][0];
		int startY = balls[0][1];

		cueTargetIndex = -1;

		// Passing false sets only the velocity, so no shot is committed and shotPower is not
		// lowered.
		launchBall( -angle & 4095, cueType, false );
		int px = startX;
		int py = startY;

		while( ( balls[0][3] != 0 || balls[0][4] != 0 ) && distanceLeft > 0 ) {

			int x0 = balls[0][0];
			int y0 = balls[0][1];

			simulateCueBall();

			// The budget falls by the whole-unit distance moved in each step.
			distanceLeft -= ResourceLoader.isqrt( ( balls[0][0] - x0 >> 16 ) * ( balls[0][0] - x0 >> 16 ) + ( balls[0][1] - y0 >> 16 ) * ( balls[0][1] - y0 >> 16 ) );

			// A segment is drawn only on contact, when the budget runs out, or on every step while
			// swerve is nonzero.
			if( cueTargetIndex != -1 || distanceLeft <= 0 || swerve != 0 ) {

				drawEdge( g,  px, py, balls[0][0], balls[0][1], colour, true, false );

				px = balls[0][0];
				py = balls[0][1];

				if( cueTargetIndex == -2 )
					cueTargetIndex = -1;
			};

			if( cueTargetIndex > -1 ) {

				// A target whose field 17 is 100 ends the preview without a guide line.
				if( balls[cueTargetIndex][17] == 100 ) {

					distanceLeft = 0;
					continue;
				}
				colour = 0;
				int tx = balls[cueTargetIndex][0];
				int ty = balls[cueTargetIndex][1];

				drawEdge( g, tx, ty, tx + 24 * contactDirX, ty + 24 * contactDirY, 0, true, false );

				distanceLeft = 0;
				continue;
			}
		}
		balls[0][0] = startX;
		balls[0][1] = startY;
		balls[0][2] = 0;
	}

	private static void buildPath( int direction, int length )
	{
		int hitWall;

		pathPointCount = 0;
		int x0 = balls[0][0];
		int y0 = balls[0][1];
		int dx = sampleSine(-direction);
		int dy = sampleCosine( -direction );
		int writePos;

		int remaining = length;
		pathPoints[0] = x0;
		pathPoints[1] = y0;
		writePos = 2;
		while( remaining > 0 ) {

			int endX = x0 + dx * remaining;
			int endY = y0 + dy * remaining;
			hitWall = findWallHit( x0, y0, endX, endY, dx, dy, -1, false );

			// The hit point becomes the next start. The reflected direction points away from that
			// wall, so the facing test in findWallHit skips it on the next pass.
			if( hitWall != -1 ) {

				// reflect the direction off the wall's normal
				long twiceDot = ( (long) dx * wallLines[hitWall + 2] + (long) dy * wallLines[hitWall + 3] ) >> 15;
				// twiceDot is twice the dot product with the wall normal, so this computes v - 2(v.n)n.
				// That is a true mirror only if the normal is unit length in 16.16.
				long reflectedX = (int)( dx - ( ( wallLines[hitWall + 2] * twiceDot ) >> 16 ) );
				long reflectedY = (int)( dy - ( ( wallLines[hitWall + 3] * twiceDot ) >> 16 ) );
				dx = (int)reflectedX;
				dy = (int)reflectedY;

				x0 = targetX;
				y0 = targetY;

				// a second wall hit at the same distance (corner) reflects again
				if( tiedWall != -1 ) {

					twiceDot = ( (long) dx * wallLines[tiedWall + 2] + (long) dy * wallLines[tiedWall + 3] ) >> 15;
					reflectedX = (int)( dx - ( ( wallLines[tiedWall + 2] * twiceDot ) >> 16 ) );
					reflectedY = (int)( dy - ( ( wallLines[tiedWall + 3] * twiceDot ) >> 16 ) );
					dx = (int)reflectedX;
					dy = (int)reflectedY;
				}
				// The remaining length shrinks by the distance to the hit, which findWallHit left
				// in aimLimit.
				remaining -= aimLimit;

				pathPoints[writePos + 0] = x0;
				pathPoints[writePos + 1] = y0;

				writePos += 2;

				continue;
			}
			pathPoints[writePos + 0] = endX;
			pathPoints[writePos + 1] = endY;
			writePos += 2;
			break;
		}

		// pathPoints holds x,y pairs starting at the cue ball, so pathPointCount is the number of
		// points.
		pathPointCount = writePos >> 1;
		trajectoryFlags |= 2;
	}

	/**
	 * Finds the nearest wall, stored in cushionEdges as 4 shorts per wall, that the segment from
	 * (x0,y0) to (x1,y1) crosses while moving along (dx,dy). It returns that wall's offset, a
	 * multiple of 4, or -1. It leaves the hit point in targetX/targetY, the whole-unit distance in
	 * aimLimit (Integer.MAX_VALUE when nothing is hit) and a second wall at exactly the same
	 * distance in tiedWall.
	 */
	private static int findWallHit( int x0, int y0, int x1, int y1, int dx, int dy, int onlyWall, boolean boundsSlack )
	{
		long crossX = 0L;
		long crossY = 0L;

		long slope = 0L;
		long intercept = 0L;

		int low = 0;
		int high = 0;

		int hitWall = -1;
		int nearestDist = Integer.MAX_VALUE;

		tiedWall = -1;
		boolean facing = false;

		for( int i = 0; i < ( wallCount << 2 ); i += 4 ) {

			// The test reduces to onlyWall != -1 && i != onlyWall, so a non-negative onlyWall,
			// given as an offset, limits the search to that one wall.
			if( onlyWall != -1 && ( onlyWall == -1 || i != onlyWall ) )
				continue;

			int edgeX0 = cushionEdges[i + 0] << 16;
			int edgeY0 = cushionEdges[i + 1] << 16;
			int edgeX1 = cushionEdges[i + 2] << 16;
			int edgeY1 = cushionEdges[i + 3] << 16;

			// A horizontal wall is skipped when the segment is level or moving away from it.
			// Vertical walls get the same test below.
			if( edgeY0 == edgeY1 && ( y0 == y1 || y0 > edgeY0 && y1 > y0 || y0 < edgeY0 && y1 < y0 ) )
				continue;

			if( edgeX0 == edgeX1 ) {

				if( x0 == x1 || x0 > edgeX0 && x1 > x0 || x0 < edgeX0 && x1 < x0 )
					continue;

				// Slopes are 16.16, so a rise of 1.5 units over a run of 1 unit gives slope = 98304.
				slope = (int)( ( ( (long) y1 - y0 ) << 16 ) / ( x1 - x0 ) );
				intercept = y0 - ( ( slope * x0 ) >> 16 );

				crossX = edgeX0;
				crossY = ( slope * crossX >> 16 ) + intercept;
			}
			else if( x0 == x1 ) {

				crossX = x0;
				crossY = ( wallLines[i] * crossX >> 16 ) + ( wallLines[i + 1] << 16 );
			}
			else {

				slope = ( ( (long) y1 - y0 ) << 16 ) / ( x1 - x0 );
				intercept = y0 - ( ( slope * x0 ) >> 16 );

				// Here low and high hold the wall's slope and intercept; the bounds test reuses them.
				low = wallLines[i];
				high = wallLines[i + 1] << 16;

				// Equal slopes mean parallel lines with no single crossing. Skipping them also
				// keeps the division below from dividing by zero.
				if( slope - low != 0 ) {

					crossX = ( ( high - intercept << 16 ) / ( slope - low ) );

					if( edgeY0 == edgeY1 )
						crossY = edgeY0;
					else
						crossY = ( ( slope * crossX ) >> 16 ) + intercept;
				}
				else continue;
			}
			// The crossing must lie ahead of (x0,y0) in the direction of (x1,y1).
			if( ( x1 <= x0 || crossX >= x0 ) && ( x1 >= x0 || crossX <= x0 ) && ( y1 <= y0 || crossY >= y0 )
					&& ( y1 >= y0 || crossY <= y0 ) ) {

				// Without boundsSlack the crossing must also fall inside both the wall's span and
				// the segment's span. With it, both are treated as unbounded lines.
				if( !boundsSlack ) {

					low = edgeX0;
					high = edgeX1;

					if( low > high ) {
						low = edgeX1;
						high = edgeX0;
					}
					if( low != high ) {

						if( crossX < low || crossX > high )
							continue;
					}
					low = edgeY0;
					high = edgeY1;

					if( low > high ) {
						low = edgeY1;
						high = edgeY0;
					}
					if( low != high ) {

						if( crossY < low || crossY > high )
							continue;
					}

					low = x0;
					high = x1;

					if( low > high ) {
						low = x1;
						high = x0;
					}
					if( low != high ) {

						if( crossX < low || crossX > high )
							continue;
					}

					low = y0;
					high = y1;

					if( low > high ) {
						low = y1;
						high = y0;
					}
					if( low != high ) {

						if( crossY < low || crossY > high )
							continue;
					}
				}
				// only walls facing the direction of travel count
				facing = ( ( (long) dx * wallLines[i + 2] + (long) dy * wallLines[i + 3] ) >> 16 ) > 0L;

				if( facing == true ) {

					int dist = ResourceLoader.isqrt( (int)( ( ( crossX - x0 ) >> 16 ) * ( ( crossX - x0 ) >> 16 ) + ( ( crossY - y0 ) >> 16 ) * ( ( crossY - y0 ) >> 16 ) ) );
					if( dist < nearestDist )
					{
						nearestDist = dist;
						hitWall = i;

						targetX = (int)crossX;
						targetY = (int)crossY;
						// A nearer wall clears any earlier tie, so tiedWall only names a wall
						// tied with the final nearest one.
						tiedWall = -1;
						continue;
					}
					else if( dist == nearestDist )
						tiedWall = i;
				}
			}
		}
		aimLimit = nearestDist;
		return hitWall;
	}

	// Advances the ball physics and records the ball positions into the replay buffers.
	private static void simulateStep() {
		final int IDX_CUE_BALL = 0;
		// trackedBallColumn is a ballFrames slot (ball*3), so dividing by 3 yields the ball index.
		int trackedBall = trackedBallColumn / 3;
		// An empty stream starts with a keyframe of absolute positions; later steps append only
		// byte deltas against lastPositions.
		if (dataLength == 0) {
			int dataIndex = 0;
			for (int i = 0; i < 16; ++i) {
				int[] ball = balls[i];
				lastPositions[(i << 1) + 0] = ball[0] >> 16;
				lastPositions[(i << 1) + 1] = ball[1] >> 16;
				if (ball[21] != 0)
					frameData[dataIndex + 0] = (short) (ball[0] >> 16);
				else
					frameData[dataIndex + 0] = -32640;
				frameData[dataIndex + 1] = (short) (ball[1] >> 16);
				dataIndex += 2;
				// Height is stored only for the cue ball and kinds 100 and 101. Anything reading
				// the stream must apply the same rule to stay aligned.
				if (i == 0 || balls[i][17] == 100 || balls[i][17] == 101) {
					frameData[dataIndex] = (short) (ball[2] >> 16);
					dataIndex++;
				}
			}
			frameData[dataIndex++] = (short) cameraPreset;
			dataLength = dataIndex;
			// The terminator sits just past dataLength and is overwritten by the next appended
			// frame.
			frameData[dataLength + 0] = -32639;
		}
		int remaining;
		// On the first call 21 steps run at once; later calls run one step each. A pending shot
		// also gets a snapshot of the starting positions in the first ring slot.
		if (backFrame < 0) {
			remaining = 20;
			if (shotPending) {
				++backFrame;
				if (backFrame == 24)
					backFrame = 0;
				ballFrames[backFrame][48] = 0;
				for (int i = 0; i < 16; ++i) {
					if (balls[i][21] != 0 || balls[i][17] == 100) {
						// Adding 32768 before the shift rounds to the nearest unit instead of
						// truncating.
						ballFrames[backFrame][i * 3 + 0] = (short) (balls[i][0] + 32768 >> 16);
						ballFrames[backFrame][i * 3 + 1] = (short) (balls[i][1] + 32768 >> 16);
						ballFrames[backFrame][i * 3 + 2] = (short) (balls[i][2] + 32768 >> 16);
					}
				}
			}
		} else {
			remaining = 0;
		}
		for (; remaining >= 0; remaining--) {
			++backFrame;
			if (backFrame == 24)
				backFrame = 0;

			ballFrames[backFrame][48] = 0;
			// Each step is split into four passes. The displacement below is a quarter of the
			// velocity with the low 8 bits dropped, so fast balls do not pass through each other
			// or a cushion in one move.
			for (int pass = 3; pass >= 0; --pass) {
				for (int i = 0; i < 16; ++i) {
					int[] ball = balls[i];
					if (ball[21] == 2) {
						// Sinking balls store z unscaled, as a countdown from -6 to -12, and then
						// leave the table.
						ball[2]--;
						if (ball[2] < -12) {
							ball[2] = 0;
							ball[21] = 0;
						}
					}

					if (ball[21] == 1) {
						ball[6] = 256 * (ball[3] >> 8) >> 2;
						ball[7] = 256 * (ball[4] >> 8) >> 2;
						ball[8] = 256 * (ball[5] >> 8) >> 2;

						// This position is saved so a rewind can recompute the remaining
						// displacement and findWallHit can sweep from the old position.
						ball[11] = ball[0];
						ball[12] = ball[1];
						ball[13] = ball[2];

						if (ball[22] != 0) {
							ball[0] += ball[6];
							ball[1] += ball[7];
							ball[2] += ball[8];
							if (i == trackedBall && shotPending && touchdownFrame == -1) {
								// Records the ring slot where the tracked ball first touches down
								// after the shot.
								if (ball[2] <= 0 && ball[5] <= 0)
									touchdownFrame = backFrame;
							}
							if (ball[2] < 0) {
								ball[2] = 0;
								ball[5] = 0;
								// Keeps the displacement equal to the movement actually made after
								// clamping to the floor.
								ball[8] = ball[2] - ball[13];
							}

							for (int j = 0; j < pocketCount * 2; j += 2) {
								int x = ball[0] - (pocketPositions[j] << 16);
								// Differences are taken in 1/64 units so the squares fit in an
								// int. 3211264 is 1792 squared (28 units) and 802816 is 896
								// squared (14 units).
								x >>= 10;
								int y = ball[1] - (pocketPositions[j + 1] << 16);
								y >>= 10;
								int distSquared = x * x + y * y;
								if (distSquared < 3211264 && cameraPreset < 9) {
									// The approach hint is raised only when the ball moves towards
									// the pocket on both axes and no hint is already showing.
									if ((ball[3] >= 0 && x < 0 || ball[3] < 0 && x > 0) &&
											(ball[4] >= 0 && y < 0 || ball[4] < 0 && y > 0)) {

										cameraPreset = 9 + (j >> 1);
										cameraHoldFrames = 34;
									}
								}
								if (distSquared < 802816) {
									if (tableNumber == 3) {
										short offsetX = pocketPositions[j];
										int offsetY = pocketPositions[j + 1] - pocketPositions[3];
										int len = ResourceLoader.isqrt(offsetX * offsetX + offsetY * offsetY);
										int dirx = (offsetX << 16) / len;
										int diry = (offsetY << 16) / len;
										// Places the ball 12 units from the pocket point along the
										// normalised vector, rather than on the point itself.
										ball[0] = (pocketPositions[j] << 16) + dirx * 12;
										ball[1] = (pocketPositions[j + 1] << 16) + diry * 12;
									} else {
										ball[0] = pocketPositions[j] << 16;
										ball[1] = pocketPositions[j + 1] << 16;
									}
									ballFrames[backFrame][48] = 1;
									// pottedKinds collects, in order, the kind of every ball
									// removed; pottedCount is its length.
									pottedKinds[pottedCount] = ball[17];
									pottedCount++;
									if (ball[17] == 255) {
										blackPocket = j >> 1;
									}
									ball[21] = 2;
									ball[2] = -6;
									ball[22] = 0;

									cameraPreset = 9 + (j >> 1);
									cameraHoldFrames = 34;
									rackIntact = false;
									if (shotPending) {
										touchdownFrame = backFrame;
									}
								}
							}
						}
					}
				}
				int hitType = -1;
				int hitBall = 0;
				int otherBall = 0;
				int hitSlot = -1;
				boolean found;
				// Finds the deepest overlap in this pass, rewinds every moving ball by that
				// fraction, and searches again until nothing overlaps. Only the event found last,
				// the earliest contact, is resolved below.
				do {
					found = false;
					int bestTime = -1;
					int bestType = -1;
					int bestBall = 0;
					int bestOther = 0;
					int bestSlot = -1;
					for (int k = 0; k < 16; ++k) {
						int[] ballK = balls[k];
						if (ballK[21] != 1)
							continue;
						if (ballK[22] != 0) {
							// long is needed because squaring a 16.16 displacement overflows an
							// int.
							long moveX = ballK[6];
							long moveY = ballK[7];
							int mag = ResourceLoader.isqrt((int) (moveX * moveX + moveY * moveY >> 16));
							int unitx = 0;
							int unity = 0;
							if (mag != 0) {
								unitx = (int) (moveX / mag);
								unity = (int) (moveY / mag);
							}
							int wallSlot = findWallHit(ballK[11], ballK[12], ballK[0], ballK[1], unitx, unity, -1, false);

							if (wallSlot != -1) {
								int time;
								// The penetration past targetX/targetY is divided by the larger
								// displacement component, which avoids dividing by a small or zero
								// one. <<11 expresses the result in 1/2048 of the pass. <<5 and
								// the cap at 65536 (2048<<5) limit the rewind to one full pass.
								if (Math.abs(ballK[7]) > Math.abs(ballK[6])) {
									time = ((ballK[1] - (targetY << 16)) << 11) / ballK[7];
								} else {
									time = ((ballK[0] - (targetX << 16)) << 11) / ballK[6];
								}

								if (time == 0)
									time = 1;
								if (time < 0)
									time = -time;

								time <<= 5;

								if (time > 65536)
									time = 65536;
								// A larger rewind means an earlier contact, so the largest wins.
								if (time > bestTime) {
									bestTime = time;
									bestBall = k;
									bestType = 0;
									bestSlot = wallSlot;
								}
							}
						}
						for (int l = k + 1; l < 16; ++l) {
							if (ballK[22] + balls[l][22] != 0 && balls[l][21] == 1) {
								if (ballK[17] == 100)
									continue;
								boolean flatOnly = false;
								// The cue ball against a kind-100 ball below height 36 (2359296 is
								// 36<<16) is tested on x and y only.
								if (k == 0 && balls[l][17] == 100 && ballK[2] < 2359296)
									flatOnly = true;
								int dy = ballK[1] - balls[l][1];
								dy >>= 10;
								// A cheap y filter before the squared distance: 768/64 is 12
								// units.
								if (dy < 192 * 4 && dy > -192 * 4) {
									int distSquared;
									if (k == 0 || balls[k][17] == 101) {
										int dx = ballK[0] - balls[l][0] >> 10;
										int dz = ballK[2] - balls[l][2] >> 10;
										if (flatOnly)
											distSquared = dx * dx + dy * dy;
										else
											distSquared = dx * dx + dy * dy + dz * dz;
										// 768 in 1/64 units is 12, the contact distance (one
										// ball diameter), the scale of the 12-unit prefilter,
										// the offsets and the /12 below.
										if (distSquared < 192 * 4 * 192 * 4) {
											// Remembers the first ball the cue ball reaches,
											// before any impulse.
											if (k == 0 && firstHitBall < 0)
												firstHitBall = l;
											// binary search for the moment of contact within this step
											int lo = 0;
											int prev = 0;
											int hi = 2048;
											int mid = 2048;
											// mid is the rewind in 1/2048 of the pass. An overlap
											// moves lo up and a separation moves hi down. hi ends
											// as the smallest tested rewind that separates the
											// pair; <<5 puts it on the same scale as the cushion
											// time.
											while (mid != prev) {
												prev = mid;
												mid = lo + (hi - lo >> 1);
												int gapX = ballK[0] - (ballK[6] * mid >> 11) - (balls[l][0] - (balls[l][6] * mid >> 11)) >> 10;
												int gapY = ballK[1] - (ballK[7] * mid >> 11) - (balls[l][1] - (balls[l][7] * mid >> 11)) >> 10;
												int gapZ = ballK[2] - (ballK[8] * mid >> 11) - (balls[l][2] - (balls[l][8] * mid >> 11)) >> 10;
												int gapSquared;
												if (flatOnly)
													gapSquared = gapX * gapX + gapY * gapY;
												else
													gapSquared = gapX * gapX + gapY * gapY + gapZ * gapZ;
												if (gapSquared < 192 * 4 * 192 * 4) {
													lo = mid;
													continue;
												}
												hi = mid;
											}
											distSquared = hi << 5;
											if (distSquared > bestTime) {
												bestTime = distSquared;
												bestBall = k;
												bestType = 4;
												bestOther = l;
											}
										}
									} else {
										int dx = ballK[0] - balls[l][0] >> 10;
										distSquared = dx * dx + dy * dy;
										if (distSquared < 192 * 4 * 192 * 4) {
											int lo = 0;
											int prev = 0;
											int hi = 2048;
											int mid = 2048;
											int tolerance = 10;
											// The extra slack of 10 is removed only for this exact
											// combination of angle, controlMode and challengeIndex.
											if (angle == 403 && controlMode == 1 && challengeIndex == 8)
												tolerance = 0;
											// binary search for the moment of contact within this step
											while (mid != prev) {
												prev = mid;
												mid = lo + (hi - lo >> 1);
												int gapX = ballK[0] - (ballK[6] * mid >> 11) - (balls[l][0] - (balls[l][6] * mid >> 11)) >> 10;
												int gapY = ballK[1] - (ballK[7] * mid >> 11) - (balls[l][1] - (balls[l][7] * mid >> 11)) >> 10;

												int gapSquared = gapX * gapX + gapY * gapY;
												if (gapSquared < 192 * 4 * 192 * 4 + tolerance) {
													lo = mid;
													continue;
												}
												hi = mid;
											}

											distSquared = hi << 5;
											if (distSquared > bestTime) {
												bestTime = distSquared;
												bestBall = k;
												bestType = 4;
												bestOther = l;
											}
										}
									}
								}
							}
						}
					}

					if (bestType != -1) {
						for (int m = 0; m < 16; m++) {
							int[] moving = balls[m];
							if (moving[21] != 1)
								continue;
							if (moving[22] != 0) {
								// bestTime>>5 is the rewind fraction in 1/2048. The displacement
								// is then reset to what remains from the saved position, so the
								// next round searches only within it.
								moving[0] -= moving[6] * (bestTime >> 5) >> 11;
								moving[1] -= moving[7] * (bestTime >> 5) >> 11;
								moving[2] -= moving[8] * (bestTime >> 5) >> 11;
								moving[6] = moving[0] - moving[11];
								moving[7] = moving[1] - moving[12];
								moving[8] = moving[2] - moving[13];
							}
						}

						hitBall = bestBall;
						hitType = bestType;
						otherBall = bestOther;
						hitSlot = bestSlot;
						found = true;
					}
				} while (found);

				if (hitType != -1) {
					// 768*1024 is 12<<16. A ball above height 12 at a cushion leaves the table
					// instead of bouncing, and hitType -1 skips the reflection.
					if (hitType == 0 && balls[hitBall][2] > 768 * 1024) {
						ballFrames[backFrame][48] = 2;

						pottedKinds[pottedCount] = balls[hitBall][17];
						pottedCount++;
						balls[hitBall][21] = 0;
						rackIntact = false;
						hitType = -1;

						if (hitBall == trackedBall && shotPending && touchdownFrame == -1)
							touchdownFrame = (backFrame + 23) % 24;
					}

					switch (hitType) {
						case 0:
							// This equals breakShot || firstHitBall >= 0. Without breakShot, a
							// cushion touch counts only after the cue ball has reached a ball.
							if (breakShot || !breakShot && firstHitBall >= 0)
								balls[hitBall][24] = 1;
							long normalX = wallLines[hitSlot + 2];
							long normalY = wallLines[hitSlot + 3];
							// Reflects as v - 2(v·n)n, with n in 16.16 from wallLines. The 54/64
							// factor then keeps about 84% of the speed.
							long proj = ((balls[hitBall][3] * normalX) >> 16) + ((balls[hitBall][4] * normalY) >> 16) << 1;
							balls[hitBall][3] = (int) (balls[hitBall][3] - ((normalX * proj) >> 16));
							balls[hitBall][4] = (int) (balls[hitBall][4] - ((normalY * proj) >> 16));
							balls[hitBall][3] = 54 * balls[hitBall][3] >> 6;
							balls[hitBall][4] = 54 * balls[hitBall][4] >> 6;
							break;

						case 4:
							// The centre gap at contact is 24 units, so dividing by 12 gives a
							// vector of length 2 in 16.16. The impulse changes only the x and y
							// velocity.
							int dx = (balls[hitBall][0] - balls[otherBall][0]) / 12;
							int dy = (balls[hitBall][1] - balls[otherBall][1]) / 12;
							int dz = (balls[hitBall][2] - balls[otherBall][2]) / 12;
							int dvx = balls[hitBall][3] - balls[otherBall][3];
							int dvy = balls[hitBall][4] - balls[otherBall][4];
							int dvz = balls[hitBall][5] - balls[otherBall][5];
							// This is the relative speed squared, reduced by 2^32; the threshold
							// is reached near 11.3<<16.
							if (rackIntact && (dvx >> 8) * (dvx >> 8) + (dvy >> 8) * (dvy >> 8) + (dvz >> 8) * (dvz >> 8) >> 16 >= 128)
								rackIntact = false;
							int impulse = (dx >> 4) * (dvx >> 4) + (dy >> 4) * (dvy >> 4) + (dz >> 4) * (dvz >> 4) >> 8;
							balls[otherBall][3] += (dx >> 4) * (impulse >> 4) >> 8;
							balls[otherBall][4] += (dy >> 4) * (impulse >> 4) >> 8;

							if (balls[otherBall][17] != 100) {
								balls[otherBall][22] = 1;
								if (hitBall == IDX_CUE_BALL && firstHitBall < 0)
									firstHitBall = balls[otherBall][17];
							} else if (balls[otherBall][17] == 100) {
								// A struck kind-100 ball leaves the table state and takes a height
								// from its speed: 2 below 34<<16, otherwise 1.
								balls[otherBall][21] = 0;
								balls[otherBall][5] = Math.abs(balls[otherBall][3]) + Math.abs(balls[otherBall][4]);
								if (balls[otherBall][5] < (34 << 16)) {
									rackIntact = true;
									balls[otherBall][2] = (2 << 16);
								} else {
									if (firstHitBall < 0)
										firstHitBall = 100;
									balls[otherBall][2] = (1 << 16);
								}

								for (int i = 0; i < 16; i++) {
									// Kind-101 balls resting exactly on the struck ball's spot are
									// carried off at a quarter of its velocity.
									if (otherBall != i && balls[i][17] == 101 && balls[i][22] == 0 && balls[i][0] == balls[otherBall][0] &&
											balls[i][1] == balls[otherBall][1]) {
										balls[i][3] = balls[otherBall][3] >> 2;
										balls[i][4] = balls[otherBall][4] >> 2;
										balls[i][22] = 1;
									}
								}
							}

							balls[hitBall][3] -= (dx >> 4) * (impulse >> 4) >> 8;
							balls[hitBall][4] -= (dy >> 4) * (impulse >> 4) >> 8;
							if (balls[hitBall][17] != 100) {
								balls[hitBall][22] = 1;
							} else {
								balls[hitBall][21] = 0;
								// (3<<12)*8 is 1.5<<16.
								balls[hitBall][2] = (3 << 12) * 8;
							}
							if (hitBall == IDX_CUE_BALL && balls[otherBall][17] == 101) {
								nextBallColumn = (otherBall * 3);
								trackSwitchFrame = backFrame;
							}
							break;
					}

					// The cue ball has index 0, so in any pair it is hitBall. Its stored spin is
					// added once after its event and then cleared.
					if (hitBall == IDX_CUE_BALL) {
						if (balls[hitBall][14] != 0 || balls[hitBall][15] != 0) {
							balls[hitBall][3] += (balls[hitBall][9] * balls[hitBall][14] + balls[hitBall][10] * balls[hitBall][15]) >> 6;
							balls[hitBall][4] += (balls[hitBall][10] * balls[hitBall][14] - balls[hitBall][9] * balls[hitBall][15]) >> 6;
							balls[hitBall][14] = 0;
							balls[hitBall][15] = 0;
						}
					}
				}
			}

			// Recording stops once the stream could not hold another full frame plus the specialBallCount
			// reserve within 2800 words. lastPositions keeps updating regardless.
			int needed = dataLength + 15 + 2 + specialBallCount * 2;
			boolean record = true;
			if (needed >= 2800) {
				record = false;
			}
			anyMoving = 0;
			for (int i = 0; i < 16; i++) {
				int[] ball = balls[i];

				if (record) {
					if (ball[21] == 0 && ball[17] != 100) {
						frameData[dataLength + 0] = -32640;
					} else {
						int deltaX = (ball[0] >> 16) - lastPositions[(i << 1) + 0];
						int deltaY = (ball[1] >> 16) - lastPositions[(i << 1) + 1];
						// Packs the y delta into the high byte and the x delta into the low byte,
						// each kept to its low 8 bits.
						frameData[dataLength + 0] = (short) ((deltaY & 255) << 8 | (deltaX & 255) << 0);
					}

					dataLength++;

					if (i == 0 || ball[17] == 100 || ball[17] == 101) {
						frameData[dataLength + 0] = (short) (ball[2] >> 16);
						dataLength++;
					}
				}
				lastPositions[(i << 1) + 0] = ball[0] >> 16;
				lastPositions[(i << 1) + 1] = ball[1] >> 16;
				if (ball[21] == 0 && ball[17] != 100) {
					ballFrames[backFrame][i * 3 + 0] = -32768;
					continue;
				}

				ballFrames[backFrame][i * 3 + 0] = (short) (ball[0] + 32768 >> 16);
				ballFrames[backFrame][i * 3 + 1] = (short) (ball[1] + 32768 >> 16);

				// A negative z is the sinking countdown and is stored unscaled.
				if (ball[2] < 0)
					ballFrames[backFrame][i * 3 + 2] = (short) (ball[2]);
				else
					ballFrames[backFrame][i * 3 + 2] = (short) (ball[2] + 32768 >> 16);
				if (ball[22] == 0 && ball[21] != 2)
					continue;
				if (i == 0) {
					// Side spin in ball[16] turns the cue ball's velocity and decays by 125/128
					// each step.
					int spinX = ball[3] * ball[16] >> 12;
					int spinY = ball[4] * ball[16] >> 12;
					ball[3] = ball[3] - spinX + spinY;
					ball[4] = (ball[4] - spinY - spinX);
					ball[16] = 125 * ball[16] >> 7;
				}

				// Friction scales velocity by 125/128 once per step, a loss of about 2.3%.
				// Airborne balls also lose 4.5<<16 (294912) of vertical speed per step.
				ball[3] = 125 * ball[3] >> 7;
				ball[4] = 125 * ball[4] >> 7;
				if (ball[2] != 0)
					ball[5] -= (4 << 12) * 18;
				int absSpeedX = ball[3];
				int absSpeedY = ball[4];
				if (absSpeedX < 0) absSpeedX = -absSpeedX;
				if (absSpeedY < 0) absSpeedY = -absSpeedY;
				// Below 1.0 on both axes, on the floor and not sinking, a ball stops and clears
				// its moving flag.
				if (absSpeedX < 65536 && absSpeedY < 65536 && ball[2] == 0 && (ball[21] != 2)) {
					ball[3] = 0;
					ball[4] = 0;
					ball[22] = 0;
				} else {
					anyMoving = 1;
				}
			}

			if (record) {
				frameData[dataLength + 0] = (short) cameraPreset;
				dataLength++;
				frameData[dataLength + 0] = -32639;
			}

			// Stored spin decays by 2 per step towards zero and is clamped so it never changes
			// sign.
			if (balls[0][14] > 0) {
				balls[0][14] -= 2;
				if (balls[0][14] < 0)
					balls[0][14] = 0;
			} else if (balls[0][14] < 0) {
				balls[0][14] += 2;
				if (balls[0][14] > 0)
					balls[0][14] = 0;
			}

			if (balls[0][15] > 0) {
				balls[0][15] -= 2;
				if (balls[0][15] < 0)
					balls[0][15] = 0;
			} else if (balls[0][15] < 0) {
				balls[0][15] += 2;
				if (balls[0][15] > 0)
					balls[0][15] = 0;
			}
			// Once nothing moves, the remaining catch-up steps are skipped, leaving backFrame on
			// the last written slot.
			if (anyMoving == 0) {
				return;
			}
		}
	}

	private static void simulateCueBall() {
		for (int pass = 0; pass >= 0; pass--) {
			// The cue ball is advanced in four quarter steps
			for (int step = 3; step >= 0; step--) {
				int[] ball;
				if ((ball = balls[0])[21] == 1) {
					// Clearing the low 8 bits and shifting right by 2 gives a quarter of the
					// velocity as this step's displacement. For example, 0x12345 becomes 0x12300,
					// then 0x48C0.
					ball[6] = (ball[3] >> 8) * 256 >> 2;
					ball[7] = (ball[4] >> 8) * 256 >> 2;
					// The pre-move position is kept so the wall trace can run from old to new, and
					// so the displacement can be rebuilt after a rewind.
					ball[11] = ball[0];
					ball[12] = ball[1];
					if (ball[22] != 0) {
						ball[0] += ball[6];
						ball[1] += ball[7];
						for (int j = 0; j < pocketCount * 2; j += 2) {
							int x = ball[0] - (pocketPositions[j] << 16) >> 10;
							int y = ball[1] - (pocketPositions[j + 1] << 16) >> 10;
							// 802816 is 896 squared, or 14 units from a pocket point. Inside it
							// the cue ball is stopped dead.
							if (x * x + y * y < 802816) {
								balls[0][3] = 0;
								balls[0][4] = 0;
								cueTargetIndex = -2;
							}
						}
					}
				}
				int bestType = -1;
				int bestBallIndex = 0;
				int bestTarget = 0;
				int bestWall = -1;
				int repeat;
				do {
					repeat = 0;
					int bestTime = -1;
					int hitType = -1;
					int hitBall = 0;
					int hitTarget = 0;
					int hitWall = -1;
					for (int i = 0; i < 1; i++) {
						int[] current;
						if ((current = balls[i])[21] == 1) {
							if (current[22] != 0) {
								long moveX = current[6];
								long moveY = current[7];
								int speedMagnitude;
								long dirX;
								long dirY;
								// Dividing by the magnitude gives a direction scaled to 256. For
								// example, velocity (65536, 0) gives 2^32 >> 16 = 65536, whose
								// root is 256, so dirX is 256.
								if ((speedMagnitude = ResourceLoader.isqrt((int) (moveX * moveX + moveY * moveY >> 16))) != 0) {
									dirX = moveX / speedMagnitude;
									dirY = moveY / speedMagnitude;
								} else {
									dirX = 0L;
									dirY = 0L;
								}
								int wallSlot;
								if ((wallSlot = findWallHit(current[11], current[12], current[0], current[1], (int) dirX, (int) dirY, -1, false)) != -1) {
									int time;
									if (Math.abs(current[7]) > Math.abs(current[6])) {
										time = (current[1] - (targetY << 16) << 11) / current[7];
									} else {
										time = (current[0] - (targetX << 16) << 11) / current[6];
									}
									if (time == 0) {
										time = 1;
									}
									if (time < 0) {
										time = -time;
									}
									int scaledTime;
									if ((scaledTime = time << 5) > 65536) {
										scaledTime = 65536;
									}
									if (scaledTime > bestTime) {
										bestTime = scaledTime;
										hitBall = i;
										hitType = 0;
										hitWall = wallSlot;
										cueTargetIndex = -2;
									}
								}
							}
							for (int k = i + 1; k < 16; k++) {
								int dy;
								if (current[22] + balls[k][22] != 0 && balls[k][21] == 1 && current[17] != 100
										&& (dy = current[1] - balls[k][1] >> 10) < 768 && dy > -768) {
									int dx = current[0] - balls[k][0] >> 10;
									// Distances are in 1/64 units after the shift by 10. 589824 is
									// 768 squared, or 12 units, the centre distance at which two
									// balls touch.
									if (dx * dx + dy * dy < 589824) {
										if (i == 0 && cueTargetIndex < 0) {
											cueTargetIndex = k;
										}
										// Binary search for the moment of contact
										int low = 0;
										int previous = 0;
										int high = 2048;
										int mid = 2048;
										while (mid != previous) {
											previous = mid;
											mid = low + (high - low >> 1);
											// Both balls are rewound by mid/2048 of their step. If
											// they still overlap, contact happened earlier, so low
											// rises. When mid stops changing, high is the smallest
											// rewind that separates them.
											int gapX = current[0] - (current[6] * mid >> 11)
													- (balls[k][0] - (balls[k][6] * mid >> 11)) >> 10;
											int gapY = current[1] - (current[7] * mid >> 11)
													- (balls[k][1] - (balls[k][7] * mid >> 11)) >> 10;
											if (gapX * gapX + gapY * gapY < 589824) {
												low = mid;
												continue;
											}
											high = mid;
										}
										int scaledTime;
										// Shifting by 5 makes a full rewind (2048) equal 65536,
										// which is 1.0 in 16.16, so ball and wall hits compare on
										// one scale. The largest rewind means the earliest
										// contact, and that one wins.
										if ((scaledTime = high << 5) > bestTime) {
											bestTime = scaledTime;
											hitBall = i;
											hitType = 4;
											hitTarget = k;
										}
									}
								}
							}
						}
					}
					if (hitType != -1) {
						int[] cue;
						if ((cue = balls[0])[21] == 1 && cue[22] != 0) {
							// The cue is moved back by the winning fraction of its step, which
							// leaves it at the first contact point before the hit is resolved.
							cue[0] -= cue[6] * (bestTime >> 5) >> 11;
							cue[1] -= cue[7] * (bestTime >> 5) >> 11;
							cue[6] = cue[0] - cue[11];
							cue[7] = cue[1] - cue[12];
						}
						bestBallIndex = hitBall;
						bestType = hitType;
						bestTarget = hitTarget;
						bestWall = hitWall;
						repeat = 1;
					}
				} while (repeat == 1);
				if (bestType != -1) {
					switch (bestType) {
						case 0: {
							if (breakShot || !breakShot && firstHitBall >= 0) {
								balls[bestBallIndex][24] = 1;
							}
							long normalX = wallLines[bestWall + 2];
							long normalY = wallLines[bestWall + 3];
							// This is a reflection, v - 2(v·n)n, where n is the wall's unit normal
							// in 16.16. Multiplying by 54/64 then keeps about 84% of the speed, so
							// 64000 becomes 54000.
							long proj = (balls[bestBallIndex][3] * normalX >> 16) + (balls[bestBallIndex][4] * normalY >> 16) << 1;
							balls[bestBallIndex][3] = (int) (balls[bestBallIndex][3] - (normalX * proj >> 16));
							balls[bestBallIndex][4] = (int) (balls[bestBallIndex][4] - (normalY * proj >> 16));
							balls[bestBallIndex][3] = balls[bestBallIndex][3] * 54 >> 6;
							balls[bestBallIndex][4] = balls[bestBallIndex][4] * 54 >> 6;
							break;
						}
						case 4: {
							// At contact the centres are 12 units apart, so dividing by 12 gives
							// roughly a 16.16 unit vector pointing from the cue to the target.
							int dx = (balls[bestBallIndex][0] - balls[bestTarget][0]) / 12;
							int dy = (balls[bestBallIndex][1] - balls[bestTarget][1]) / 12;
							contactDirX = -dx;
							contactDirY = -dy;
							break;
						}
						default:
							break;
					}
					if (bestBallIndex == 0 && (balls[bestBallIndex][14] != 0 || balls[bestBallIndex][15] != 0)) {
						// Stored side spin is turned into velocity once, on the first resolved
						// contact, and then cleared.
						balls[bestBallIndex][3] += balls[bestBallIndex][9] * balls[bestBallIndex][14] + balls[bestBallIndex][10] * balls[bestBallIndex][15] >> 6;
						balls[bestBallIndex][4] += balls[bestBallIndex][10] * balls[bestBallIndex][14] - balls[bestBallIndex][9] * balls[bestBallIndex][15] >> 6;
						balls[bestBallIndex][14] = 0;
						balls[bestBallIndex][15] = 0;
					}
					// Only one contact is resolved per call. The remaining quarter steps and the
					// friction below are skipped until the next call.
					return;
				}
			}
			// Spin and rolling friction
			int[] cue;
			if ((cue = balls[0])[22] != 0) {
				// Spin takes a share of velocity along the path and turns part of it sideways, and
				// the spin itself decays by 125/128 each call.
				int spinX = cue[3] * cue[16] >> 12;
				int spinY = cue[4] * cue[16] >> 12;
				cue[3] = cue[3] - spinX + spinY;
				cue[4] = cue[4] - spinY - spinX;
				cue[16] = cue[16] * 125 >> 7;
			}
			// Rolling friction is 125/128, about 0.977 per call.
			cue[3] = cue[3] * 125 >> 7;
			cue[4] = cue[4] * 125 >> 7;
			int absSpeedX = cue[3];
			int absSpeedY = cue[4];
			if (absSpeedX < 0) {
				absSpeedX = -absSpeedX;
			}
			if (absSpeedY < 0) {
				absSpeedY = -absSpeedY;
			}
			// Once both axes are below 1.0, the ball is stopped and flag 22 marks it at rest.
			if (absSpeedX < 65536 && absSpeedY < 65536) {
				cue[3] = 0;
				cue[4] = 0;
				cue[22] = 0;
			}
		}
	}

	public static void loadMatchSettings() {
		controlMode = ControlPanel.stageType;
		gameMode = ControlPanel.subMode;
		ruleSet = ControlPanel.stageLevel;
		challengeIndex = ControlPanel.currentItem;
		PoolCanvas.mustCallPocket = false;
		PoolCanvas.calledPocket = -1;
		PoolCanvas.blackPocket = -2;
		if (PoolCanvas.gameMode == 0) {
			if (PoolCanvas.controlMode == 0 || PoolCanvas.controlMode == 2) {
				for (int i = 0; i < 9; ++i) {
					PoolCanvas.cpuSettings[i] = PoolCanvas.initialRoomState[ControlPanel.playerChar][i];
				}
			}
		}
		if (PoolCanvas.controlMode == 2) {
			if (ControlPanel.currentItem == 99) {
				// Increments only while currentItem is 99, and the count stops at 100.
				if (PoolCanvas.slotAttempts[ControlPanel.playerChar][ControlPanel.selectedSlot] < 100) {
					PoolCanvas.slotAttempts[ControlPanel.playerChar][ControlPanel.selectedSlot]++;
				}
			}
		}
	}

	private static void awardSlotPrize() {
		int value = 0;
		// A set skipNextScore skips exactly one scoring call and is consumed by it.
		if (PoolCanvas.skipNextScore) {
			PoolCanvas.skipNextScore = false;
			return;
		}
		PoolCanvas.bonusAwarded = false;
		if (ControlPanel.stageType == 2) {
			// Only a slot in state 1 pays out. It is then set to 2, so the prize is paid once per
			// slot.
			if (PoolCanvas.slotStates[ControlPanel.playerChar][ControlPanel.selectedSlot] == 1) {
				switch (ControlPanel.selectedSlot) {
					case 0: {
						value = 0;
						break;
					}
					case 2: {
						value = 1;
						break;
					}
					case 4: {
						value = 2;
						break;
					}
					case 5: {
						value = 3;
						break;
					}
					case 9: {
						value = 4;
						break;
					}
					case 6: {
						if (ControlPanel.playerChar == 0) {
							value = 8;
						}
						if (ControlPanel.playerChar == 1) {
							value = 9;
						}
						if (ControlPanel.playerChar == 2) {
							value = 10;
						}
						break;
					}
					default: {
						if (ControlPanel.playerChar == 0) {
							value = 5;
						}
						if (ControlPanel.playerChar == 1) {
							value = 6;
						}
						if (ControlPanel.playerChar == 2) {
							value = 7;
						}
						break;
					}
				}
				value = PoolCanvas.prizeTable[value];
				if (PoolCanvas.gameMode == 4) {
					// slotAttempts lowers the payout in mode 4. A count of 0 pays 10/8, 1 pays
					// 8/8, 2 pays 6/8, 5 pays 1/8, and 6 or more pays nothing.
					int bonusMultiplier = 11 - PoolCanvas.slotAttempts[ControlPanel.playerChar][ControlPanel.selectedSlot] * 2;
					if (bonusMultiplier == 10) {
						--bonusMultiplier;
					}
					if (bonusMultiplier > 1) {
						--bonusMultiplier;
					}
					if (bonusMultiplier > 0) {
						value = bonusMultiplier * value / 8;
					}
					else {
						value = 0;
					}
				}
				// bonusPercent adds a percentage on top of the prize: 2000 at 10% adds 2200.
				PoolCanvas.prizeTotal += value + value * PoolCanvas.bonusPercent / 100;
			}
			if (ControlPanel.selectedSlot == 6 && PoolCanvas.slotStates[ControlPanel.playerChar][ControlPanel.selectedSlot] == 1) {
				PoolCanvas.bonusAwarded = true;
			}
			PoolCanvas.slotStates[ControlPanel.playerChar][ControlPanel.selectedSlot] = 2;
			int clearedCount = 0;
			for (int i = 0; i < 11; ++i) {
				if (PoolCanvas.slotStates[ControlPanel.playerChar][i] == 2) {
					++clearedCount;
				}
			}
			// Clearing 3 slots unlocks slots 3, 4, 5 and 7, clearing 7 unlocks 8 to 10, and
			// clearing 10 unlocks slot 6. Each unlock sets slotsUnlocked.
			if (clearedCount == 3) {
				PoolCanvas.slotStates[ControlPanel.playerChar][3] = 1;
				PoolCanvas.slotStates[ControlPanel.playerChar][4] = 1;
				PoolCanvas.slotStates[ControlPanel.playerChar][5] = 1;
				PoolCanvas.slotStates[ControlPanel.playerChar][7] = 1;
				PoolCanvas.slotsUnlocked = true;
				return;
			}
			if (clearedCount == 7) {
				PoolCanvas.slotStates[ControlPanel.playerChar][8] = 1;
				PoolCanvas.slotStates[ControlPanel.playerChar][9] = 1;
				PoolCanvas.slotStates[ControlPanel.playerChar][10] = 1;
				PoolCanvas.slotsUnlocked = true;
				return;
			}
			if (clearedCount == 10) {
				PoolCanvas.slotStates[ControlPanel.playerChar][6] = 1;
				PoolCanvas.slotsUnlocked = true;
			}
		}
	}

	/**
	 * The input is in eighths of a table step, with 512 entries per turn wrapped by the mask.
	 * Values are interpolated linearly, so theta = 20 lies halfway between entries 2 and 3.
	 */
	private static int sampleSine(final int theta) {
		final int fraction = theta % 8;
		final int index = theta / 8;
		final int base = PoolCanvas.sineTable[index & 0x1FF];
		return base + (PoolCanvas.sineTable[index + 1 & 0x1FF] - base) / 8 * fraction;
	}

	private static int sampleCosine(final int theta) {
		final int fraction = theta % 8;
		final int index = theta / 8;
		// An offset of 128 entries is a quarter turn, which turns the sine table into cosine.
		final int base = PoolCanvas.sineTable[index + 128 & 0x1FF];
		return base + (PoolCanvas.sineTable[index + 1 + 128 & 0x1FF] - base) / 8 * fraction;
	}

	private static void loadTables(final int tableIndex, final boolean reload) {
		// Without a reload, only mode 4 (a challenge) resets the bottles. The table data is kept.
		if (!reload) {
			resetBottlesIfChallenge();
			return;
		}
		wallCount = 0;
		pocketCount = 0;
		tableShapeIndex = (byte)tableIndex;
		try {
			tableData = ResourceLoader.loadShortArray("/tables_jsr.bin", 838);
			// Skip the records of the preceding tables
			short offset = 1;
			for (int i = 0; i < tableIndex; ++i) {
				offset += tableData[offset - 1] * 5 + 1;
			}
			final int recordLength = tableData[offset - 1] * 5;
			for (int j = 0; j < recordLength; j += 5) {
				int kind;
				// The high byte of the fifth short is the record kind: 32 is a wall, 34 is one or
				// two pocket points (0x10 marks the second), 33 fills camera presets from 9 on, and 5
				// is the board origin.
				if ((kind = (tableData[offset + j + 4] >> 8)) == 32) {
					++wallCount;
				}
				else if (kind == 34) {
					++pocketCount;
					if ((tableData[offset + j + 4] & 0x10) != 0x0) {
						++pocketCount;
					}
				}
			}
			// A first pass counts records, so these arrays are sized exactly before the second
			// pass fills them.
			cushionEdges = new short[wallCount << 2];
			wallLines = new int[wallCount << 2];
			int wallOffset = 0;
			int presetRow = 0;
			pocketPositions = new short[pocketCount << 1];
			int pointIndex = 0;
			for (int k = 0; k < recordLength; k += 5) {
				int kind;
				if ((kind = (tableData[offset + k + 4] >> 8)) == 32) {
					PoolCanvas.cushionEdges[wallOffset] = tableData[offset + k + 0];
					PoolCanvas.cushionEdges[wallOffset + 1] = tableData[offset + k + 1];
					PoolCanvas.cushionEdges[wallOffset + 2] = tableData[offset + k + 2];
					PoolCanvas.cushionEdges[wallOffset + 3] = tableData[offset + k + 3];
					final long normalX = PoolCanvas.cushionEdges[wallOffset + 3] - PoolCanvas.cushionEdges[wallOffset + 1];
					final long normalY = PoolCanvas.cushionEdges[wallOffset] - PoolCanvas.cushionEdges[wallOffset + 2];
					final int length = ResourceLoader.isqrt((int)(normalX * normalX + normalY * normalY));
					// The wall normal (dy, -dx) is normalised to 16.16.
					PoolCanvas.wallLines[wallOffset + 2] = (int)((normalX << 16) / length);
					PoolCanvas.wallLines[wallOffset + 3] = (int)((normalY << 16) / length);
					if (PoolCanvas.cushionEdges[wallOffset + 2] != PoolCanvas.cushionEdges[wallOffset]) {
						// Vertical walls skip the slope, so it stays 0 from the new array.
						PoolCanvas.wallLines[wallOffset] = (PoolCanvas.cushionEdges[wallOffset + 3] - PoolCanvas.cushionEdges[wallOffset + 1] << 16) / (PoolCanvas.cushionEdges[wallOffset + 2] - PoolCanvas.cushionEdges[wallOffset]);
					}
					PoolCanvas.wallLines[wallOffset + 1] = PoolCanvas.cushionEdges[wallOffset + 1] - (PoolCanvas.wallLines[wallOffset] * PoolCanvas.cushionEdges[wallOffset] >> 16);
					wallOffset += 4;
				}
				else if (kind == 34) {
					PoolCanvas.pocketPositions[pointIndex * 2] = tableData[offset + k + 0];
					PoolCanvas.pocketPositions[pointIndex * 2 + 1] = tableData[offset + k + 1];
					++pointIndex;
					if ((tableData[offset + k + 4] & 0x10) != 0x0) {
						PoolCanvas.pocketPositions[pointIndex * 2] = tableData[offset + k + 2];
						PoolCanvas.pocketPositions[pointIndex * 2 + 1] = tableData[offset + k + 3];
						++pointIndex;
					}
				}
				else if (kind == 33) {
					PoolCanvas.cameraPresets[9 + presetRow][1] = tableData[offset + k + 0];
					PoolCanvas.cameraPresets[9 + presetRow][2] = tableData[offset + k + 1];
					PoolCanvas.cameraPresets[9 + presetRow][3] = tableData[offset + k + 2];
					PoolCanvas.cameraPresets[9 + presetRow][4] = tableData[offset + k + 3] << 14;
					++presetRow;
				}
				else if (kind == 5) {
					PoolCanvas.boardOriginX = tableData[offset + k + 0];
					PoolCanvas.boardOriginY = (short)(tableData[offset + k + 1] - 100);
				}
			}
			setupTableView();
			setupScene();
			System.gc();
		}
		catch (Exception ex) {
			System.out.println(new StringBuffer().append("sph load error: ").append(ex.getMessage()).toString());
			// Any load failure, including a division by a zero-length wall, sets loadError to 1.
			PoolCanvas.loadError = 1;
		}
	}

	private static void setupScene() {
		try {
			if (PoolCanvas.sceneSetupStep < 0) {
				return;
			}
			// Each call advances one stage, starting at sceneSetupStep. Stages 1 and 2 return after
			// their work so that heavy loading is spread over several calls. A negative value
			// means setup is finished.
			while (PoolCanvas.sceneSetupStep >= 0) {
				switch (PoolCanvas.sceneSetupStep) {
					case 0: {
						switch (PoolCanvas.tableShapeIndex) {
							case 1: {
								PoolCanvas.world = (World)Loader.load("/table_lshaped.m3g")[0];
								break;
							}
							case 2: {
								PoolCanvas.world = (World)Loader.load("/table_zigzag.m3g")[0];
								break;
							}
							case 3: {
								PoolCanvas.world = (World)Loader.load("/table_hexagonal.m3g")[0];
								break;
							}
							default: {
								PoolCanvas.world = (World)Loader.load("/table_standard.m3g")[0];
								break;
							}
						}
						break;
					}
					case 1: {
						PoolCanvas.polygonMode = new PolygonMode();
						PoolCanvas.polygonMode.setPerspectiveCorrectionEnable(true);
						// The M3G constants used here are CULL_BACK, SHADE_FLAT and WINDING_CCW.
						PoolCanvas.polygonMode.setCulling(160);
						PoolCanvas.polygonMode.setShading(164);
						PoolCanvas.polygonMode.setWinding(168);
						loadRoom(PoolCanvas.polygonMode);
						++PoolCanvas.sceneSetupStep;
						return;
					}
					case 2: {
						setupTable(PoolCanvas.polygonMode);
						++PoolCanvas.sceneSetupStep;
						return;
					}
					case 3: {
						break;
					}
					case 4: {
						PoolCanvas.polygonMode = null;
						PoolCanvas.graphics3D.setViewport(0, 0, 240, 320);
						PoolCanvas.camera = new Camera();
						// The aspect ratio 0.75 matches the 240x320 viewport.
						PoolCanvas.camera.setPerspective(53.0f, 0.75f, 1.0f, 1650.0f);
						PoolCanvas.cameraTransform = new Transform();
						PoolCanvas.inverseTransform = new Transform();
						PoolCanvas.world.addChild(PoolCanvas.camera);
						break;
					}
					case 5: {
						PoolCanvas.background = new Background();
						PoolCanvas.background.setColor(11206570);
						final Light light = (Light)PoolCanvas.world.find(2);
						// 128 is Light.AMBIENT.
						light.setMode(128);
						light.setColor(16777215);
						light.setIntensity(1.5f);
						light.setTranslation(0.0f, 0.0f, 400.0f);
						// 26.5 degrees is half of the 53-degree field of view and 160 is half the
						// 320-pixel height, so this is the focal length in pixels, about 321.
						PoolCanvas.focalLength = 160.0f / (float)Math.tan(26.5f * 0.017453292f);
						PoolCanvas.sceneSetupStep = -1;
						PoolCanvas.tableData = null;
						return;
					}
					default: {
						break;
					}
				}
				++PoolCanvas.sceneSetupStep;
			}
		}
		catch (Exception ex) {
			System.out.println(new StringBuffer().append("setupJsr(): ex:").append(ex).toString());
			PoolCanvas.loadError = 1;
		}
	}

	private static void resetBottlesIfChallenge() {
		if (PoolCanvas.gameMode == 4) {
			resetBottles();
		}
	}

	private static void resetBottles() {
		for (int i = 0; i < PoolCanvas.bottleCount; ++i) {
			PoolCanvas.bottleTipped[i] = 0;
			PoolCanvas.bottleTransforms[i].setIdentity();
			((Node)PoolCanvas.bottleMeshes[i]).setRenderingEnable(false);
		}
	}

	private static void loadRoom(final PolygonMode polygonMode) {
		try {
			final World world = (World)Loader.load("/room.m3g")[0];
			final Mesh mesh = (Mesh)world.find(13);
			// In M3G a node can have only one parent, so it must be detached before it is added to
			// the table world.
			world.removeChild(mesh);
			PoolCanvas.world.addChild(mesh);
			switch (ControlPanel.playerChar) {
				case 1: {
					applyTexture(mesh, (Image2D)Loader.load("/room_02.png")[0], polygonMode);
					break;
				}
				case 2: {
					applyTexture(mesh, (Image2D)Loader.load("/room_03.png")[0], polygonMode);
					break;
				}
				default: {
					applyTexture(mesh, (Image2D)Loader.load("/room_01.png")[0], polygonMode);
					break;
				}
			}
			System.gc();
		}
		catch (Exception ex) {
			System.out.println(new StringBuffer().append("Error in loadRoom() : ").append(ex).toString());
			PoolCanvas.loadError = 1;
		}
	}

	/**
	 * Builds the table in steps kept in tableSetupStep. If a step throws, the step is not advanced
	 * and loadError is set to 1, so a later call resumes at the failed step rather than at 0.
	 */
	private static void setupTable(final PolygonMode polygonMode) {
		if (PoolCanvas.tableSetupStep < 0) {
			return;
		}
		try {
			while (PoolCanvas.tableSetupStep >= 0) {
				switch (PoolCanvas.tableSetupStep) {
					case 0: {
						switch (PoolCanvas.tableShapeIndex) {
							case 1: {
								PoolCanvas.tableSurfaceMesh = (Mesh)PoolCanvas.world.find(13);
								break;
							}
							case 2: {
								PoolCanvas.tableSurfaceMesh = (Mesh)PoolCanvas.world.find(13);
								break;
							}
							case 3: {
								PoolCanvas.tableSurfaceMesh = (Mesh)PoolCanvas.world.find(13);
								break;
							}
							default: {
								PoolCanvas.tableSurfaceMesh = (Mesh)PoolCanvas.world.find(13);
								break;
							}
						}
						break;
					}
					// Step 1 needs tableSurfaceMesh from step 0. The sprite index is tableShapeIndex + 4 when
					// ruleSet is 1 or 2, otherwise tableShapeIndex; e.g. level 2 uses sprite 6 or 2.
					// Image2D format 99 is RGB.
					case 1: {
						final byte[] imageData = ResourceLoader.loadBytes("/tables_all.png", 5917);
						final byte[] paletteData = ResourceLoader.loadBytes("/tables_allpal.bin", 6088);
						switch (PoolCanvas.ruleSet) {
							case 1:
							case 2: {
								PoolCanvas.tableTexture = new Image2D(99, ResourceLoader.loadSprite(imageData, paletteData, 5917, PoolCanvas.tableShapeIndex + 4));
								break;
							}
							default: {
								PoolCanvas.tableTexture = new Image2D(99, ResourceLoader.loadSprite(imageData, paletteData, 5917, PoolCanvas.tableShapeIndex));
								break;
							}
						}
						applyTexture(PoolCanvas.tableSurfaceMesh, PoolCanvas.tableTexture, polygonMode);
						break;
					}
					case 2: {
						// skip the records of the tables before the current one
						int offset = 1;
						for (int i = 0; i < PoolCanvas.tableShapeIndex; ++i) {
							// Each record is a count followed by count * 5 shorts. E.g. with
							// tableData[0] = 2, table 1 starts at offset = 1 + 2 * 5 + 1 = 12: its
							// count sits at tableData[11] and its origin at tableData[12] and
							// [13].
							offset += PoolCanvas.tableData[offset - 1] * 5 + 1;
						}
						final short originX = PoolCanvas.tableData[offset + 0];
						// The stored y carries an offset of 100.
						final int originY = PoolCanvas.tableData[offset + 1] - 100;
						PoolCanvas.tableSurfaceMesh.setTranslation(originX, originY, 0.0f);
						PoolCanvas.cushionGroup = new Group();
						// Cushion meshes get the same origin and texture as the table so they line
						// up with it.
						for (int wall = 0; wall < PoolCanvas.wallCount; ++wall) {
							final Mesh mesh = (Mesh)PoolCanvas.world.find(PoolCanvas.cushionMeshIds[PoolCanvas.tableShapeIndex][wall]);
							// An M3G node can have only one parent, so the mesh must leave the
							// world before it joins cushionGroup.
							PoolCanvas.world.removeChild(mesh);
							mesh.setTranslation(originX, originY, 0.0f);
							applyTexture(mesh, PoolCanvas.tableTexture, polygonMode);
							// Kept hidden until updateCushionTops decides that this edge's top
							// should show.
							mesh.setRenderingEnable(false);
							PoolCanvas.cushionGroup.addChild(mesh);
						}
						// Only the static references are dropped; tableSurfaceMesh itself is still in
						// world.
						PoolCanvas.tableTexture = null;
						PoolCanvas.tableSurfaceMesh = null;
						System.gc();
						// The return skips the increment below, so the step stays at -1.
						PoolCanvas.tableSetupStep = -1;
						return;
					}
					default: {
						break;
					}
				}
				++PoolCanvas.tableSetupStep;
			}
		}
		catch (Exception ex) {
			System.out.println(new StringBuffer().append("Error in setupTable() : ").append(ex).toString());
			PoolCanvas.loadError = 1;
		}
	}

	/**
	 * Shows or hides the top of each cushion edge from its projected position, and keeps it hidden
	 * when the aim line hits that edge. The flag skips only one call, since it is cleared here.
	 */
	private static void updateCushionTops() {
		if (PoolCanvas.skipCushionTops) {
			PoolCanvas.skipCushionTops = false;
			return;
		}
		try {
			final int[] point = new int[3];
			// Four shorts per edge, so i steps by 4 and i >> 2 is the wall index.
			final int edgeEnd = PoolCanvas.wallCount << 2;
			final int[] coords = PoolCanvas.screenCoords;
			int hitIndex = -1;
			boolean aiming = false;
			// The aim line is traced only in these game states, and only while cameraPreset is
			// nonzero.
			if (PoolCanvas.cameraPreset != 0 && (PoolCanvas.gameState == 3 || PoolCanvas.gameState == 4 || PoolCanvas.gameState == 5 || PoolCanvas.gameState == 10 || PoolCanvas.gameState == 42 || PoolCanvas.gameState == 8 || PoolCanvas.gameState == 39 || PoolCanvas.gameState == 40 || PoolCanvas.gameState == 43)) {
				aiming = true;
				// End point 600 units from the cue ball, balls[0], along -angle.
				final int endX = PoolCanvas.balls[0][0] + 600 * sampleSine(-PoolCanvas.angle);
				final int endY = PoolCanvas.balls[0][1] + 600 * sampleCosine(-PoolCanvas.angle);
				// hitIndex is compared with the edge offset i, not with the wall index.
				hitIndex = findWallHit(PoolCanvas.balls[0][0], PoolCanvas.balls[0][1], endX, endY, sampleSine(-PoolCanvas.angle), sampleCosine(-PoolCanvas.angle), -1, false);
			}
			for (int i = 0; i < edgeEnd; i += 4) {
				projectPoint(PoolCanvas.cushionEdges[i], PoolCanvas.cushionEdges[i + 1], 0, point);
				coords[0] = point[0];
				coords[1] = point[1];
				projectPoint(PoolCanvas.cushionEdges[i + 2], PoolCanvas.cushionEdges[i + 3], 0, point);
				coords[2] = point[0];
				coords[3] = point[1];
				// Skips edges whose two ends both lie off the same side of the 240x320 screen;
				// their meshes keep their previous rendering state.
				if ((coords[0] >= 0 || coords[2] >= 0) && (coords[1] >= 0 || coords[3] >= 0) && (coords[0] < 240 || coords[2] < 240) && (coords[1] < 320 || coords[3] < 320)) {
					int minY = Integer.MAX_VALUE;
					int maxY = Integer.MIN_VALUE;
					for (int j = 1; j < 4; j += 2) {
						if (coords[j] < minY) {
							minY = coords[j];
						}
						if (coords[j] > maxY) {
							maxY = coords[j];
						}
					}
					// the top is shown only for edges reaching into the lower part of the screen
					boolean visible = false;
					if (maxY > 160) {
						int minX = Integer.MAX_VALUE;
						int maxX = Integer.MIN_VALUE;
						for (int j = 0; j < 4; j += 2) {
							if (coords[j] < minX) {
								minX = coords[j];
							}
							if (coords[j] > maxX) {
								maxX = coords[j];
							}
						}
						final int width = maxX - minX;
						int slope;
						if (width > 0) {
							// The subtraction is done in long before the shift, giving a 16.16
							// fixed-point slope. A vertical edge (width 0) gets slope 0 instead of
							// a division by zero.
							slope = (int)(((long)maxY - minY << 16) / width);
						}
						else {
							slope = 0;
						}
						if ((slope * 120 >> 16) + (minY - (minX * slope >> 16)) > 148 && (!aiming || hitIndex != i)) {
							visible = true;
						}
					}
					// cushionMeshIds[tableShapeIndex] holds the user IDs of the cushion meshes, indexed by
					// wall.
					final Node node = (Mesh)PoolCanvas.cushionGroup.find(PoolCanvas.cushionMeshIds[PoolCanvas.tableShapeIndex][i >> 2]);
					// The rendering state is set only when it changes.
					if (visible) {
						if (!node.isRenderingEnabled()) {
							node.setRenderingEnable(true);
						}
					}
					else if (node.isRenderingEnabled()) {
						node.setRenderingEnable(false);
					}
				}
			}
		}
		catch (final Exception ex) {
			System.out.println(new StringBuffer().append("Error in updateCushionTops().. ").append(ex).toString());
			PoolCanvas.loadError = 1;
		}
	}

	/**
	 * Collects the balls whose slot 17 is 100; bottleBalls has room for four. A value of 101 only
	 * sets ballOnBottle.
	 */
	private static void setupBottles() {
		PoolCanvas.bottleCount = 0;
		PoolCanvas.bottleBalls = new int[4];
		PoolCanvas.ballOnBottle = false;
		for (int i = 0; i < 16; ++i) {
			if (PoolCanvas.balls[i][17] == 100) {
				PoolCanvas.bottleBalls[PoolCanvas.bottleCount] = i;
				++PoolCanvas.bottleCount;
			}
			else if (PoolCanvas.balls[i][17] == 101) {
				PoolCanvas.ballOnBottle = true;
			}
		}
		// With no bottles, bottleMeshes, bottleTransforms and bottleTipped from an earlier call are left as
		// they were.
		if (PoolCanvas.bottleCount == 0) {
			PoolCanvas.bottleBalls = null;
			return;
		}
		PoolCanvas.bottleMeshes = null;
		PoolCanvas.bottleTransforms = null;
		PoolCanvas.bottleMeshes = new Mesh[PoolCanvas.bottleCount];
		PoolCanvas.bottleTransforms = new Transform[PoolCanvas.bottleCount];
		PoolCanvas.bottleTipped = new byte[PoolCanvas.bottleCount];
		for (int j = 0; j < PoolCanvas.bottleCount; ++j) {
			PoolCanvas.bottleTransforms[j] = new Transform();
		}
		try {
			// One bottle mesh is loaded; the others are copies of it.
			final World world = (World)Loader.load("/bottle.m3g")[0];
			PoolCanvas.bottleMeshes[0] = (Mesh)world.find(13);
			PoolCanvas.bottleMeshes[0].setRenderingEnable(false);
			// Removing the mesh from the loaded world leaves it without a parent, so it can be
			// added to another group.
			world.removeChild(PoolCanvas.bottleMeshes[0]);
			final PolygonMode polygonMode = new PolygonMode();
			polygonMode.setPerspectiveCorrectionEnable(true);
			// These are the PolygonMode constants for back-face culling, flat shading and
			// counter-clockwise winding.
			polygonMode.setCulling(160);
			polygonMode.setShading(164);
			polygonMode.setWinding(168);
			final Texture2D texture2D = new Texture2D((Image2D)Loader.load("/bottle_label.png")[0]);
			final Appearance appearance = PoolCanvas.bottleMeshes[0].getAppearance(0);
			appearance.setTexture(0, texture2D);
			appearance.setPolygonMode(polygonMode);
			PoolCanvas.bottleMeshes[0].setAppearance(0, appearance);
			// The copies share the one Appearance, so the label texture and polygon mode are set
			// once for all of them.
			for (int k = 1; k < PoolCanvas.bottleCount; ++k) {
				PoolCanvas.bottleMeshes[k] = (Mesh)PoolCanvas.bottleMeshes[0].duplicate();
				PoolCanvas.bottleMeshes[k].setAppearance(0, appearance);
				PoolCanvas.bottleMeshes[k].setRenderingEnable(false);
			}
		}
		catch (Exception ex) {
			System.out.println(new StringBuffer().append("setupBottles..in j3d_jsr....").append(ex).toString());
			PoolCanvas.loadError = 1;
		}
	}

	/**
	 * Swaps the image of the mesh's existing texture. The mesh needs appearance 0 with a texture
	 * in unit 0; any other mesh sharing that Texture2D changes with it.
	 */
	private static void applyTexture(final Mesh mesh, final Image2D image, final PolygonMode polygonMode) {
		final Appearance appearance = mesh.getAppearance(0);
		final Texture2D texture = appearance.getTexture(0);
		texture.setImage(image);
		appearance.setTexture(0, texture);
		appearance.setPolygonMode(polygonMode);
		mesh.setAppearance(0, appearance);
	}

	/**
	 * pitch and yaw are angles in 4096ths of a turn, converted to degrees for setupCamera; e.g. yaw =
	 * 1024 gives 90 degrees.
	 */
	private static void drawRoom(final Graphics graphics, final int pitch, final int yaw, final int focusX, final int focusY, final int distance) {
		try {
			// +1024 is a quarter turn. The >> 2 before the multiply and the >> 14 after it scale
			// by 2^16 in total while keeping the product in int range.
			final int pivotX = focusX + (PoolCanvas.cameraOffset * (sampleCosine(yaw + 1024) >> 2) >> 14);
			final int pivotY = focusY + (PoolCanvas.cameraOffset * (sampleSine(yaw + 1024) >> 2) >> 14);
			setupCamera(-pitch * 360 / 4096, yaw * 360 / 4096, pivotX, pivotY, distance >> 14);
			PoolCanvas.graphics3D.bindTarget(graphics, true, 0);
			PoolCanvas.graphics3D.clear(PoolCanvas.background);
			PoolCanvas.camera.setTransform(PoolCanvas.cameraTransform);
			PoolCanvas.world.setActiveCamera(PoolCanvas.camera);
			PoolCanvas.graphics3D.render(PoolCanvas.world);
		}
		catch (Exception ex) {
			System.out.println(new StringBuffer().append("Error in draw3DRoom() .. ").append(ex).toString());
		}
		finally {
			// bindTarget must be paired with releaseTarget, even when rendering throws.
			PoolCanvas.graphics3D.releaseTarget();
		}
	}

	/**
	 * Draws cushionGroup over the frame already drawn. It uses the camera and cameraTransform from
	 * the last setupCamera call, so it must run after drawRoom.
	 */
	private static void drawCushionTops(final Graphics graphics) {
		if (PoolCanvas.skipCushionTops) {
			return;
		}
		try {
			PoolCanvas.graphics3D.bindTarget(graphics, true, 0);
			// Only depth is cleared, so the cushion tops draw over the room without erasing it.
			PoolCanvas.background.setColorClearEnable(false);
			PoolCanvas.background.setDepthClearEnable(true);
			PoolCanvas.graphics3D.clear(PoolCanvas.background);
			PoolCanvas.graphics3D.setCamera(PoolCanvas.camera, PoolCanvas.cameraTransform);
			PoolCanvas.graphics3D.render(PoolCanvas.cushionGroup, null);
			// Restores the colour clear that drawRoom relies on.
			PoolCanvas.background.setColorClearEnable(true);
		}
		catch (Exception ex) {
			System.out.println(new StringBuffer().append("Error drawCushionTop : ").append(ex).toString());
		}
		finally {
			PoolCanvas.graphics3D.releaseTarget();
		}
	}

	/**
	 * matrixA = T(pivotX, pivotY, 0) * Rz(yaw) * Rx(pitch) * T(0, 0, distance) places the M3G camera. matrixB adds a
	 * 180-degree turn about X, and its inverse goes to matrixC for projectPoint.
	 */
	private static void setupCamera(final int pitch, final int yaw, final int pivotX, final int pivotY, final int distance) {
		setIdentity(PoolCanvas.matrixA);
		postTranslateMatrix(pivotX, pivotY, 0.0f, PoolCanvas.matrixA, PoolCanvas.matrixA);
		postRotateMatrix(yaw, 0.0f, 0.0f, 1.0f, PoolCanvas.matrixA, PoolCanvas.matrixA);
		postRotateMatrix(pitch, 1.0f, 0.0f, 0.0f, PoolCanvas.matrixA, PoolCanvas.matrixA);
		postTranslateMatrix(0.0f, 0.0f, distance, PoolCanvas.matrixA, PoolCanvas.matrixA);
		PoolCanvas.cameraTransform.set(PoolCanvas.matrixA);
		setIdentity(PoolCanvas.matrixB);
		postTranslateMatrix(pivotX, pivotY, 0.0f, PoolCanvas.matrixB, PoolCanvas.matrixB);
		postRotateMatrix(yaw, 0.0f, 0.0f, 1.0f, PoolCanvas.matrixB, PoolCanvas.matrixB);
		postRotateMatrix(pitch, 1.0f, 0.0f, 0.0f, PoolCanvas.matrixB, PoolCanvas.matrixB);
		postTranslateMatrix(0.0f, 0.0f, distance, PoolCanvas.matrixB, PoolCanvas.matrixB);
		// Flips y and z, so points in front of the camera get positive depth and screen y grows
		// downward.
		postRotateMatrix(180.0f, 1.0f, 0.0f, 0.0f, PoolCanvas.matrixB, PoolCanvas.matrixB);
		PoolCanvas.inverseTransform.set(PoolCanvas.matrixB);
		PoolCanvas.inverseTransform.invert();
		PoolCanvas.inverseTransform.get(PoolCanvas.matrixC);
	}

	/**
	 * Post-multiplies matrix by a rotation of the given degrees about the axis (axisX, axisY, axisZ), which must be
	 * of unit length. The result goes to result, which may be the same matrix.
	 */
	private static void postRotateMatrix(final float degrees, final float axisX, final float axisY, final float axisZ, final float[] matrix, final float[] result) {
		final float[] rotation = new float[16];
		final float oneMinusCos = 1.0f - (float)Math.cos(degrees * 0.017453292f);
		final float sin = (float)Math.sin(degrees * 0.017453292f);
		final float cos = (float)Math.cos(degrees * 0.017453292f);
		rotation[0] = axisX * axisX * oneMinusCos + cos;
		rotation[1] = axisX * axisY * oneMinusCos - axisZ * sin;
		rotation[2] = axisX * axisZ * oneMinusCos + axisY * sin;
		rotation[3] = 0.0f;
		rotation[4] = axisY * axisX * oneMinusCos + axisZ * sin;
		rotation[5] = axisY * axisY * oneMinusCos + cos;
		rotation[6] = axisY * axisZ * oneMinusCos - axisX * sin;
		rotation[7] = 0.0f;
		rotation[8] = axisX * axisZ * oneMinusCos - axisY * sin;
		rotation[9] = axisY * axisZ * oneMinusCos + axisX * sin;
		rotation[10] = axisZ * axisZ * oneMinusCos + cos;
		rotation[11] = 0.0f;
		rotation[12] = 0.0f;
		rotation[13] = 0.0f;
		rotation[14] = 0.0f;
		rotation[15] = 1.0f;
		multiplyMatrices(matrix, rotation, result);
	}

	/**
	 * Post-multiplies by a translation. The matrix is row-major, with offsets in 3, 7 and 11, as
	 * Transform.set expects.
	 */
	private static void postTranslateMatrix(final float x, final float y, final float z, final float[] matrix, final float[] result) {
		final float[] translation = new float[16];
		translation[0] = 1.0f;
		translation[1] = 0.0f;
		translation[2] = 0.0f;
		translation[3] = x;
		translation[4] = 0.0f;
		translation[5] = 1.0f;
		translation[6] = 0.0f;
		translation[7] = y;
		translation[8] = 0.0f;
		translation[9] = 0.0f;
		translation[10] = 1.0f;
		translation[11] = z;
		translation[12] = 0.0f;
		translation[13] = 0.0f;
		translation[14] = 0.0f;
		translation[15] = 1.0f;
		multiplyMatrices(matrix, translation, result);
	}

	/**
	 * Row-major left * right. The product is built in a temporary, so result may be the same as
	 * either input.
	 */
	private static void multiplyMatrices(final float[] left, final float[] right, final float[] result) {
		final float[] product = new float[16];
		product[0] = left[0] * right[0] + left[1] * right[4] + left[2] * right[8] + left[3] * right[12];
		product[1] = left[0] * right[1] + left[1] * right[5] + left[2] * right[9] + left[3] * right[13];
		product[2] = left[0] * right[2] + left[1] * right[6] + left[2] * right[10] + left[3] * right[14];
		product[3] = left[0] * right[3] + left[1] * right[7] + left[2] * right[11] + left[3] * right[15];
		product[4] = left[4] * right[0] + left[5] * right[4] + left[6] * right[8] + left[7] * right[12];
		product[5] = left[4] * right[1] + left[5] * right[5] + left[6] * right[9] + left[7] * right[13];
		product[6] = left[4] * right[2] + left[5] * right[6] + left[6] * right[10] + left[7] * right[14];
		product[7] = left[4] * right[3] + left[5] * right[7] + left[6] * right[11] + left[7] * right[15];
		product[8] = left[8] * right[0] + left[9] * right[4] + left[10] * right[8] + left[11] * right[12];
		product[9] = left[8] * right[1] + left[9] * right[5] + left[10] * right[9] + left[11] * right[13];
		product[10] = left[8] * right[2] + left[9] * right[6] + left[10] * right[10] + left[11] * right[14];
		product[11] = left[8] * right[3] + left[9] * right[7] + left[10] * right[11] + left[11] * right[15];
		product[12] = left[12] * right[0] + left[13] * right[4] + left[14] * right[8] + left[15] * right[12];
		product[13] = left[12] * right[1] + left[13] * right[5] + left[14] * right[9] + left[15] * right[13];
		product[14] = left[12] * right[2] + left[13] * right[6] + left[14] * right[10] + left[15] * right[14];
		product[15] = left[12] * right[3] + left[13] * right[7] + left[14] * right[11] + left[15] * right[15];
		for (int i = 0; i < 16; ++i) {
			result[i] = product[i];
		}
	}

	/**
	 * When rowVector is true this is row vector times matrix; when false, matrix times column vector. The
	 * result goes through a temporary, so result may alias vector.
	 */
	private static void multiplyVector(final float[] vector, final float[] matrix, final float[] result, final boolean rowVector) {
		final float[] product = new float[4];
		if (rowVector) {
			product[0] = vector[0] * matrix[0] + vector[1] * matrix[4] + vector[2] * matrix[8] + vector[3] * matrix[12];
			product[1] = vector[0] * matrix[1] + vector[1] * matrix[5] + vector[2] * matrix[9] + vector[3] * matrix[13];
			product[2] = vector[0] * matrix[2] + vector[1] * matrix[6] + vector[2] * matrix[10] + vector[3] * matrix[14];
			product[3] = vector[0] * matrix[3] + vector[1] * matrix[7] + vector[2] * matrix[11] + vector[3] * matrix[15];
		}
		else {
			product[0] = vector[0] * matrix[0] + vector[1] * matrix[1] + vector[2] * matrix[2] + vector[3] * matrix[3];
			product[1] = vector[0] * matrix[4] + vector[1] * matrix[5] + vector[2] * matrix[6] + vector[3] * matrix[7];
			product[2] = vector[0] * matrix[8] + vector[1] * matrix[9] + vector[2] * matrix[10] + vector[3] * matrix[11];
			product[3] = vector[0] * matrix[12] + vector[1] * matrix[13] + vector[2] * matrix[14] + vector[3] * matrix[15];
		}
		result[0] = product[0];
		result[1] = product[1];
		result[2] = product[2];
		result[3] = product[3];
	}

	private static void setIdentity(final float[] matrix) {
		matrix[0] = 1.0f;
		matrix[4] = 0.0f;
		matrix[8] = 0.0f;
		matrix[12] = 0.0f;
		matrix[1] = 0.0f;
		matrix[5] = 1.0f;
		matrix[9] = 0.0f;
		matrix[13] = 0.0f;
		matrix[2] = 0.0f;
		matrix[6] = 0.0f;
		matrix[10] = 1.0f;
		matrix[14] = 0.0f;
		matrix[3] = 0.0f;
		matrix[7] = 0.0f;
		matrix[11] = 0.0f;
		matrix[15] = 1.0f;
	}

	/**
	 * The endpoints are 16.16 fixed point. withLine draws the line, and withMarker draws a round marker at the
	 * second end.
	 */
	private static void drawEdge(final Graphics graphics, final int startX, final int startY, final int endX, final int endY, final int color, final boolean withLine, final boolean withMarker) {
		final int[] projectedStart = new int[3];
		final int[] projectedEnd = new int[3];
		projectPoint(startX >> 16, startY >> 16, 0, projectedStart);
		projectPoint(endX >> 16, endY >> 16, 0, projectedEnd);
		graphics.setColor(color);
		if (withLine) {
			graphics.drawLine(projectedStart[0], projectedStart[1], projectedEnd[0], projectedEnd[1]);
		}
		if (withMarker) {
			// The diameter shrinks with depth and is kept within 2..32. Depth is at least 32 from
			// projectPoint, so there is no division by zero; e.g. depth 90 gives 16, and depth 32
			// gives 45, clamped to 32.
			int diameter = 2880 / (projectedStart[2] << 1);
			if (diameter > 32) {
				diameter = 32;
			}
			if (diameter < 2) {
				diameter = 2;
			}
			// The marker is filled with markerColors[colorIndex] and outlined in the line colour.
			graphics.setColor(PoolCanvas.markerColors[PoolCanvas.colorIndex]);
			graphics.fillArc(projectedEnd[0] - (diameter >> 1), projectedEnd[1] - (diameter >> 1), diameter, diameter, 0, 360);
			graphics.setColor(color);
			graphics.drawArc(projectedEnd[0] - (diameter >> 1), projectedEnd[1] - (diameter >> 1), diameter, diameter, 0, 360);
		}
	}

	/**
	 * Projects a point through matrixC onto the 240x320 screen, centred at (120, 160). result
	 * receives x, y and the truncated depth.
	 */
	private static void projectPoint(final int x, final int y, final int z, final int[] result) {
		final float[] view = new float[4];
		final float[] transformed = new float[4];
		multiplyVector(new float[] { x, y, z, 1.0f }, PoolCanvas.matrixC, transformed, false);
		view[0] = transformed[0];
		view[1] = transformed[1];
		view[2] = transformed[2];
		view[3] = transformed[3];
		// Clamping depth to 32 stops points at or behind the camera from dividing by zero or
		// flipping across the screen.
		if (view[2] < 32.0f) {
			view[2] = 32.0f;
		}
		// E.g. with focalLength 256, view x 64 and depth 128: 64 * 256 / 128 + 120 = 248.
		result[0] = (int)(view[0] * PoolCanvas.focalLength / view[2] + 120.0f);
		result[1] = (int)(view[1] * PoolCanvas.focalLength / view[2] + 160.0f);
		result[2] = (int)view[2];
	}

	private static void drawBalls(Graphics graphics)
	{
		int bottleX = 0;
		int bottleY = 0;
		int[] projected = new int[3];
		// Index 48 of a frame is a one-shot sound flag after the 16 x,y,z triples, so it is
		// cleared before playing to sound once per frame.
		if (ballFrames[frameIndex][48] != 0) {
			ballFrames[frameIndex][48] = 0;
			SoundPlayer.play(1);
		}
		int maxBucket = 0;
		int minBucket = 64;
		try {
			for (int i = 0; i < 16; i++) {
				// An x of 0x8000 marks a ball slot that has no position in this frame.
				if ((ballFrames[frameIndex][i * 3 + 0] & 0xFFFF) != 32768) {
					int x = ballFrames[frameIndex][i * 3 + 0];
					int y = ballFrames[frameIndex][i * 3 + 1];
					short z = ballFrames[frameIndex][i * 3 + 2];

					// Frame interpolation between the previous and the current frame
					if (i == 0 || balls[i][17] == 101) {
						if (shotPending) {
							int prevFrameIndex = frameIndex - 1;
							if (prevFrameIndex < 0) {
								// Frames form a ring of 24, so frame 0 follows on from frame 23.
								prevFrameIndex = 23;
							}

							// The frame at touchdownFrame is not blended, as for the height below.
							if (frameIndex != touchdownFrame) { 
								int currentX = x;
								int currentY = y;

								short prevX = ballFrames[prevFrameIndex][i * 3 + 0];
								short prevY = ballFrames[prevFrameIndex][i * 3 + 1];

								// Blends the previous frame toward the current one by (5 -
								// animStep) / 5, e.g. prevX 100, currentX 200, animStep 3 gives
								// 100 + 100 * 2 / 5 = 140; at animStep 5 the previous position is
								// drawn unchanged.
								x = prevX + (currentX - prevX) * (5 - animStep) / 5;
								y = prevY + (currentY - prevY) * (5 - animStep) / 5;
								skipCushionTops = true;
							}
						}
					}
					if (balls[i][17] == 100) {
						balls[i][5] = ballFrames[frameIndex][i * 3 + 2];
						bottleX = x;
						bottleY = y;
					}
					projectPoint(x, y, 0, projected);
					int floorX = projected[0];
					int floorY = projected[1];
					projectPoint(x, y, z, projected);
					int rawX = x;
					int rawY = y;
					int screenX = projected[0];
					int screenY = projected[1];
					int depth = projected[2] << 14;
					// 524288 is 32 << 14, so only points whose projected depth is above 32 are
					// drawn; this also keeps the size division below from dividing by zero.
					if (depth > 524288) {
						if (i == 0 || (balls[i][17] == 101 && cameraPreset != 0)) {
							int height = ballFrames[frameIndex][i * 3 + 2];

							if (shotPending && frameIndex != touchdownFrame) {
								int prevFrameIndex = frameIndex - 1;
								if (prevFrameIndex < 0) {
									prevFrameIndex = 23; 
								}
								int currentHeight = height;
								short prevHeight = ballFrames[prevFrameIndex][i * 3 + 2];
								height = prevHeight + (currentHeight - prevHeight) * (5 - animStep) / 5;
								// Ends the pending shot when the ball at offset trackedBallColumn still
								// shows height from the blend but rests on the floor in the
								// current frame.
								if ((i * 3) == trackedBallColumn && height > 0 && currentHeight == 0) {
									shotPending = false;
								}
							}
							projectPoint(rawX, rawY, height, projected);
							screenX = projected[0];
							screenY = projected[1];
							depth = projected[2] << 14;
						}
						// Sprite size shrinks with depth and is kept between 2 and 32 pixels, the
						// range the sprite records cover.
						int size = (int) (12.0F * focalLength / (depth >> 14));
						if (++size > 32) {
							size = 32;
						}
						if (size < 2) {
							size = 2;
						}
						int lift = ((-sineTable[cameraPitch & 511] * size) >> 17) + (size >> 1);
						int spriteX = screenX - (size >> 1);
						int spriteY = screenY - lift;
						int shadowX = floorX - (size >> 1);
						int shadowY = floorY - lift;
						// Bottles keep the unprojected table position because drawBottle places
						// them in 3D world coordinates, not on screen.
						if (balls[i][17] == 100) {
							balls[i][18] = bottleX;
							balls[i][19] = bottleY;
						} else {
							balls[i][18] = spriteX;
							balls[i][19] = spriteY;
						}
						balls[i][20] = size;
						balls[i][23] = depth;
						// Shadows are drawn only for larger sprites in the 3D view and only when
						// the ball is not below the floor.
						if (size > 8 && cameraPreset != 0 && z > -1) {
							// Subtraction binds before the shift, so this is (32 - size) * 4: a
							// 4-byte record of clip width, clip height, x offset and y offset.
							// Size 32 gives record 0, size 2 gives byte 120, so the table needs 31
							// records.
							int record = 32 - size << 2;
							int shadowClipY = shadowY + (size - (shadowFrames[record + 1] & 0xFF) + 2);
							graphics.setClip(shadowX, shadowClipY, shadowFrames[record + 0] & 0xFF, shadowFrames[record + 1] & 0xFF);
							graphics.drawImage(shadowImage, shadowX - (shadowFrames[record + 2] & 0xFF), shadowClipY - (shadowFrames[record + 3] & 0xFF), 20);
						}
						// Depth-sorted buckets, each a linked list through balls[][26]
						int bucket;
						// Without the 3D view buckets follow ball index, so ball 0 lands in the
						// lowest bucket and is drawn last, on top.
						if (cameraPreset == 0) {
							balls[i][20]++;
							bucket = i;
						} else {
							// Equal to projected depth >> 5, so each bucket covers 32 depth units
							// and is at least 1 here.
							bucket = depth >> 19;
						}
						int previous = -1;
						int next = depthBuckets[bucket];
						// Each bucket list stays ordered by decreasing depth, so within a bucket
						// farther balls come first and are drawn under nearer ones.
						while (next >= 0 && balls[next][23] > depth) {
							previous = next;
							next = balls[next][26];
						}
						if (previous < 0) {
							balls[i][26] = depthBuckets[bucket];
							depthBuckets[bucket] = i;
						} else {
							balls[i][26] = balls[previous][26];
							balls[previous][26] = i;
						}
						if (bucket > maxBucket) {
							maxBucket = bucket;
						}
						if (bucket < minBucket) {
							minBucket = bucket;
						}
					}
				}
			}
			if ((trajectoryFlags & 2) != 0) {
				graphics.setClip(0, 0, 240, 320);
				if (gameState == 33) {
					graphics.setColor(0xffffff);
					for (int point = 0; point < pathPointCount - 1; point++) {
						drawEdge(graphics, pathPoints[point * 2 + 0], pathPoints[point * 2 + 1], pathPoints[point * 2 + 2], pathPoints[point * 2 + 3], 0xffffff, true, false);
					}
				} else {
					drawTrajectory(graphics, shotPower * 12);
				}
				// The trajectory request in bit 2 is served once and then cleared.
				trajectoryFlags &= 0xFFFFFFFD;
			}
			if (gameState == 33 && bestPocket >= 0) {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0xffffff);
				for (int point = 0; point < pathPointCount - 1; point++) {
					drawEdge(graphics, pathPoints[point * 2 + 0], pathPoints[point * 2 + 1], pathPoints[point * 2 + 2], pathPoints[point * 2 + 3], 0xffffff, false, true);
				}
				graphics.setColor(16711680);
				drawEdge(graphics, balls[bestTargetBall][0], balls[bestTargetBall][1], bestX, bestY, 16711680, true, true);
			}
			// Buckets are drawn from the highest index down, so farther buckets are painted first
			// and nearer balls overlap them.
			for (int bucket = maxBucket; bucket >= minBucket; bucket--) {
				if (depthBuckets[bucket] >= 0) {
					int ball = depthBuckets[bucket];
					// Emptying each bucket head to -1 as it is drawn leaves depthBuckets ready for
					// the next call, whose insertion assumes -1 means empty.
					depthBuckets[bucket] = -1;
					do {
						int positionX = balls[ball][18];
						int positionY = balls[ball][19];
						int size = balls[ball][20];
						short height = ballFrames[frameIndex][ball * 3 + 2];
						int imageIndex = balls[ball][25];
						if (balls[ball][17] == 100) {
							drawBottle(graphics, positionX, positionY, ball);
						} else {
							// A negative height moves the sprite down by that amount and clips off
							// the same number of bottom rows, e.g. size 10, height -3 leaves 7
							// visible rows.
							if (height < 0) {
								positionY -= height;
								graphics.setClip(positionX, positionY, size, size + height);
							} else {
								graphics.setClip(positionX, positionY, size, size);
							}
							int record = 32 - size << 2;
							// Anchor 20 is Graphics.TOP | Graphics.LEFT.
							graphics.drawImage(ballImages[imageIndex], positionX - (ballData[record + 2] & 0xFF), positionY - (ballData[record + 3] & 0xFF), 20);
						}
					} while ((ball = balls[ball][26]) >= 0);
				}
			}
		} catch (Exception exception) {
			System.out.println(new StringBuffer().append("Error in polyjsr drawballs() .. ").append(exception).toString());
		}
	}

	private static void drawBottle(Graphics graphics, int x, int y, int ball) {
		if (cameraPreset == 0 && ballOnBottle) {
			return;
		}
		int bottle = -1;
		// With no match the bottle is not drawn; if several match, the last index wins.
		for (int i = 0; i < bottleCount; i++) {
			if (bottleBalls[i] == ball) {
				bottle = i;
			}
		}
		if (bottle < 0) {
			return;
		}
		if (bottleMeshes[bottle].isRenderingEnabled() == false) { // First time this bottle is drawn
			bottleTransforms[bottle].postTranslate(x, y, -7.0f);
			bottleMeshes[bottle].setRenderingEnable(true);
		}

		// balls[ball][5] holds the height copied in drawBalls; a value of 1 resets the transform
		// and tips the bottle 90 degrees about the axis in [3] and [4].
		if (balls[ball][5] != 0 && bottleTipped[bottle] <= 0) {
			if (balls[ball][5] == 1) {
				bottleTransforms[bottle].setIdentity();
				bottleTransforms[bottle].postTranslate(x, y, 0);
				bottleTransforms[bottle].postRotate(90, balls[ball][3], balls[ball][4], 0);
				bottleTipped[bottle] = 1;
				balls[ball][2] = 0;
			} else if ((balls[ball][2]) < 20) {
				bottleTransforms[bottle].postRotate(balls[ball][2] >> 16, balls[ball][3], balls[ball][4], 1.0f);
				balls[ball][2]++;
			} else {
				balls[ball][21] = 1;
				balls[ball][2] = 0;
				balls[ball][3] = 0;
				balls[ball][4] = 0;
				balls[ball][5] = 0;
			}
		}

		try {
			graphics.setClip(0, 0, 240, 320);
			graphics3D.bindTarget(graphics, true, 0);
			// Only depth is cleared so the 2D frame already drawn underneath stays visible; colour
			// clearing is turned back on afterwards.
			background.setColorClearEnable(false);
			background.setDepthClearEnable(true);
			graphics3D.clear(background);
			graphics3D.setCamera(camera, cameraTransform);
			graphics3D.render(bottleMeshes[bottle], bottleTransforms[bottle]);
			background.setColorClearEnable(true);
		} catch (Exception exception) {
			System.out.println(new StringBuffer().append("sph : Error in drawbottle.. ").append(exception).toString());
			return;
		} finally {
			// releaseTarget runs in finally so the target bound above is released even when
			// rendering throws.
			graphics3D.releaseTarget();
		}
	}

	private static void paintFrame(Graphics graphics) {
		ControlPanel.dirtyFrames = 1;
		graphics.setClip(0, 0, 240, 320);
		drawBackdrop(graphics);
		// Eight points where the first and last are both the origin, so the seven edges drawn
		// below close the outline.
		byte[] outline = { // Outline points for the highlighted pocket
			0, 0, 36, 0, 27, 10, 49, 32, 32, 49, 10, 27, 0, 36, 0, 0
		};

		if (mustCallPocket && calledPocket != -1) {
			graphics.setClip(0, 0, 240, 320);
			// Pocket coordinates become 16.16 fixed point; each sign flips so the outline points
			// away from the pocket's side, and 655360 is a 10-unit inset.
			int pocketX = pocketPositions[calledPocket * 2] << 16;
			int pocketY = pocketPositions[calledPocket * 2 + 1] << 16;
			int signY = 1;
			int signX = 1;
			if (pocketX > 0) {
				signX = -1;
			}
			if (pocketY > 0) {
				signY = -1;
			}
			for (int i = 0; i < 7; i++) {
				drawEdge(graphics,
						pocketX + (outline[i * 2] << 16) * signX + signX * 655360,
						pocketY + (outline[i * 2 + 1] << 16) * signY + signY * 655360,
						pocketX + (outline[i * 2 + 2] << 16) * signX + signX * 655360,
						pocketY + (outline[i * 2 + 3] << 16) * signY + signY * 655360,
						16777215,
						true,
						false);
			}
		}
		drawBalls(graphics);
		if (cameraPreset != 0) {
			graphics.setClip(0, 0, 240, 320);
			drawCushionTops(graphics);
		}

		if (shotPending && gameState == 12) {
			// Counts 5, 4, 3, 2, 1 and back to 5 after drawBalls, so the next frame uses the next
			// blend weight.
			animStep--;
			if (animStep == 0) {
				animStep = 5;
			}
		}
		if ((gameState == 3 || gameState == 38 || gameState == 39 || gameState == 7 || gameState == 8 || gameState == 42 || gameState == 43 || gameState == 10 || gameState == 40 || gameState == 4 || gameState == 5) && hudTimer == 0) {
			drawCueStick(graphics, angle);
		}

		if (gameState != 12) {
			drawHud(graphics, 1);
		}

		paintScreen(graphics);
	}

	private static void drawBackdrop(Graphics graphics) {
		if (cameraPreset != 0 && gameState == 3) {
			drawRoom(graphics, cameraPitch, cameraYaw, cameraFocusX, cameraFocusY, cameraDistance);
			return;
		}
		// The room is rendered into backBuffer only when needsRedraw is set and otherwise copied;
		// the aim view with gameState of 3 redraws it directly every frame.
		if (needsRedraw) {
			needsRedraw = false;
			drawRoom(backGraphics, cameraPitch, cameraYaw, cameraFocusX, cameraFocusY, cameraDistance);
		}
		graphics.drawImage(backBuffer, 0, 0, 20);
	}

	private static void drawCueStick(Graphics graphics, int stickAngle) {
		graphics.setClip(0, 0, 240, 320);
		int startX;
		int startY;
		int endX;
		int endY;
		if (cameraPreset == 0) {
			int size = balls[0][20];
			int x = balls[0][18] + (size >> 1);
			int y = balls[0][19] + (size >> 1);
			// The line starts one sprite size out from the cue ball centre along the angle and
			// runs 150 pixels; three offset lines give it thickness.
			startX = x + (sampleSine(stickAngle) * size >> 16); 
			startY = y + (sampleCosine(stickAngle) * size >> 16);
			endX = startX + (sampleSine(stickAngle) * 150 >> 16);
			endY = startY + (sampleCosine(stickAngle) * 150 >> 16);
			graphics.setColor(10057506);
			graphics.drawLine(startX, startY, endX, endY);
			graphics.drawLine(startX + 1, startY, endX + 1, endY);
			graphics.drawLine(startX, startY + 1, endX, endY + 1);
		} else {
			// This translate must be undone at the end of the branch or every later drawing is
			// shifted by animOffset.
			graphics.translate(0, animOffset);
			int colorA;
			int colorB;
			int colorC;

			switch (cueType) { // Cue colours
				default:
					colorA = 6702375;
					colorB = 5921309;
					colorC = 10000485;
					break;

				case 1:
					colorA = 23708;  
					colorB = 7359275;
					colorC = 11957575;
					break;

				case 0:
					colorA = 8388608;
					colorB = 2302755;
					colorC = 9474192;
					break;
			}
			graphics.setColor(colorA);
			graphics.fillRect(119, 280, 3, 40);
			graphics.setColor(0);
			graphics.drawRect(118, 280, 4, 40);
			graphics.setColor(colorB);
			graphics.fillRect(118, 278 - 64, 5, 64 + 2);
			graphics.fillRect(119, 115 + 52, 3, 51 + 2);
			graphics.setColor(colorC);
			graphics.drawLine(119, 278, 121, 278);
			graphics.drawLine(120, 277, 120, 115 + 52);
			graphics.setColor(13158576);
			graphics.drawLine(119, 162, 119, 162 + 4);
			graphics.drawLine(121, 162, 121, 162 + 4);
			graphics.setColor(14079676);
			graphics.drawLine(120, 162, 120, 162 + 4);
			graphics.setColor(4233983);
			graphics.drawLine(119, 161, 121, 161);
			graphics.translate(0, -animOffset);
		}
	}

	private static void drawHud(Graphics graphics, int y) {
		boolean shortPanel = false;

		// The short panel replaces the second player's panel with a counter on the right.
		if (controlMode == 1 || (controlMode == 2 && gameMode == 4)) {
			shortPanel = true;
		}

		// Game mode 3 draws no player panels, icons or marker.
		if (gameMode != 3) {
			int panelWidth = 0;
			int panelHeight = 0;

			if (controlMode == 2) {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0xFFFFFF);
				ControlPanel.gfx = graphics;
				ControlPanel.drawText(1, y - 6, 0, ControlPanel.initials, 0, ControlPanel.initials.length, 0, 20);

				// Skip trailing blanks of the first three characters
				int textEnd = 3;
				while (textEnd > 0 && ControlPanel.initials[textEnd-1] <= ' ') textEnd--;

				panelWidth = ControlPanel.measureText(0, ControlPanel.initials, 0, textEnd);
				panelHeight = ControlPanel.getFontHeight(0) - 10;
			}
			else {
				// hudFrames holds 4-byte records: bytes 0 to 3 for the left panel, 4 to 7 for
				// the right panel, 8 to 11 for the turn marker.
				graphics.setClip(1, y, hudFrames[0] & 0xFF, hudFrames[1] & 0xFF);
				graphics.drawImage(hudImage, 1 - (hudFrames[2] & 0xFF), y - (hudFrames[3] & 0xFF), 20);
				panelWidth = hudFrames[0] & 0xFF;
				panelHeight = hudFrames[1] & 0xFF;
			}

			// Group icon of the first player
			if (shortPanel || ruleSet != 2) {
				int groupIcon = ballGroups[0];
				// While extraVisit is set and extraVisitShots is zero, the current player's icon is
				// replaced by icon 2.
				if (extraVisit != 0 && extraVisitShots == 0 && currentPlayer == 0) {
					groupIcon = 2;
				}
				// Only icon records 0 to 2 exist, so any other group value draws no icon.
				if (groupIcon >= 0 && groupIcon < 3) {
					int iconX = (1) + panelWidth + 2;
					int iconRecord = groupIcon << 2;
					graphics.setClip(iconX, y, iconFrames[iconRecord + 0] & 0xFF, iconFrames[iconRecord + 1] & 0xFF);
					graphics.drawImage(groupIconsImage, iconX - (iconFrames[iconRecord + 2] & 0xFF), y - (iconFrames[iconRecord + 3] & 0xFF), 20);
				}
			}

			if (shortPanel) {
				if (controlMode != 1) {
					ControlPanel.gfx = graphics;
					ControlPanel.scriptVars[200] = slotAttempts[ControlPanel.playerChar][ControlPanel.selectedSlot];
					int textLength = ControlPanel.expandText(ControlPanel.textBuf, 0, 1, 54);
					// Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the counter ends at x 238.
					ControlPanel.drawText(238, y, 1, ControlPanel.textBuf, 0, textLength, 0, 24);
				}
			} else {
				// Right-hand panel of the second player
				int x = 240 - ((hudFrames[4] & 0xFF) + 1);
				graphics.setClip(x, y, hudFrames[4] & 0xFF, hudFrames[5] & 0xFF);
				graphics.drawImage(hudImage, x - (hudFrames[6] & 0xFF), y - (hudFrames[7] & 0xFF), 20);

				if (ruleSet != 2) {
					int groupIcon = ballGroups[1];
					if (extraVisit != 0 && extraVisitShots == 0 && currentPlayer == 1) {
						groupIcon = 2;
					}
					if (groupIcon >= 0 && groupIcon < 3) {
						int iconRecord = groupIcon << 2;
						int iconX = 240 - (((hudFrames[4] & 0xFF) + 1) + (iconFrames[iconRecord + 0] & 0xFF) + 2);
						graphics.setClip(iconX, y, iconFrames[iconRecord + 0] & 0xFF, iconFrames[iconRecord + 1] & 0xFF);
						graphics.drawImage(groupIconsImage, iconX - (iconFrames[iconRecord + 2] & 0xFF), y - (iconFrames[iconRecord + 3] & 0xFF), 20);
					}
				}
			}

			// Marker under the current player's panel
			int markerX;
			if (currentPlayer == 0) {
				markerX = 1;
			} else {
				markerX = 240 - ((hudFrames[8] & 0xFF) + 1);
			}

			graphics.setClip(markerX, y + panelHeight - 4, hudFrames[8] & 0xFF, hudFrames[9] & 0xFF);
			graphics.drawImage(hudImage, markerX - (hudFrames[10] & 0xFF), y + panelHeight - (hudFrames[11] & 0xFF) - 3, 20);
		}

		if (!shortPanel && ruleSet == 2 && gameMode != 3) {
			int sheetX = 93;
			graphics.setClip(92, 0, 55, 320);
			graphics.setGrayScale(255);
			// Up to 7 the selected cell stays at the left of the 55-pixel window; beyond that the
			// square moves right by 18 pixels per step.
			if (lowestBall > 7) {
				graphics.fillRect(92 + (lowestBall - 7) * 18, y - 1, 18 + 1, 18 + 1);
				sheetX = 93 + ((lowestBall - 7) * 18);
			} else {
				graphics.fillRect(92, y - 1, 18 + 1, 18 + 1);
			}
			// Cells are 18 pixels wide, so the cell for lowestBall always lands at sheetX, inside
			// the white square. For lowestBall 9 the square is at 128 and the sheet is drawn at 129
			// - 144 = -15, putting cell 9 at 129.
			graphics.drawImage(ballSheet, sheetX - (lowestBall - 1) * 18, y, 20);
		}
	}

	/*
	 * Game, input and screen state all live in static fields, so every instance shares one game.
	 */

	/**
	 * Paint screen background/UI based on current screen state
	 */
	private static void paintScreen(Graphics g) {
		// Some states advance the game while painting. Countdown states decrement waitFrames once
		// per paint and call setAction when it reaches 0, so their timing is counted in painted
		// frames. waitFrames must be positive on entry: the test is == 0, so a count that starts
		// at 0 goes negative and never fires.
		switch (gameState) {
			case 1:
				if (gameMode == 1 && currentPlayer != lastPlayer) {
					ControlPanel.paint(g);
					return;
				}
				break;
			case 3:
				g.setClip(0, 0, 240, 320);
				g.drawImage(buttonImage, 2, 319, Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(menuButtonImage, 238, 319, Graphics.BOTTOM | Graphics.RIGHT);
				return;
			case 4:
				{
					g.setColor(0xD80008);
					// The clip reaches x=260, past the 240-pixel screen, so only x 181-239 is
					// filled and drawn.
					g.setClip(181, 0, 79, 320);
					g.fillRect(181, 0, 59, 320);
					g.drawImage(frameImage, 181, 0, Graphics.TOP | Graphics.LEFT);
					// repeat the strip down the side panel
					for (int tileY = 40; tileY < 320; tileY += 20) {
						g.setClip(181, tileY, 20, 20);
						g.drawImage(frameImage, 181, tileY - 20, Graphics.TOP | Graphics.LEFT);
					}
					g.setClip(0, 0, 240, 320);
					int iconX = 203;
					// Swerve wins over jump when both are non-zero. The plain spin label shows
					// only when both are 0.
					if (swerve != 0) {
						g.drawImage(swerveLabelImage, 204, 170, Graphics.VCENTER | Graphics.RIGHT);
					} else if (jump != 0) {
						g.drawImage(jumpLabelImage, 204, 170, Graphics.VCENTER | Graphics.RIGHT);
					} else {
						g.drawImage(spinLabelImage, 204, 170, Graphics.VCENTER | Graphics.RIGHT);
					}
					g.drawImage(arrowImage, 203, 108, Graphics.TOP | Graphics.LEFT);
					// The clip leaves out the bottom text row (font height plus 1 pixel), so the
					// cue bar never draws over it.
					g.setClip(0, 0, 240, 320 - (ControlPanel.getFontHeight(1) + 1));
					g.setColor(162, 0, 6);
					g.fillRect(218, 146, 6, 128);
					g.drawImage(cueImage, 216, 142, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 240, 320);
					if (swerve == 0 && jump == 0) {
						// spin point on the cue ball
						int dotX = 203 + (15 + spinX);
						int dotY = 108 + (16 - spinY);
						g.setColor(0);
						g.fillRect(dotX - 1, dotY - 1, 3, 3);
					} else {
						// spinJumpFrames holds three 4-byte records (clip width, clip height, source
						// x, source y). Offset 0 is for swerve above 0, 4 for swerve below 0 and 8
						// for jump. Masking with 0xFF reads each byte as 0-255. iconY and both
						// iconX shifts use byte 1, the height from the first record.
						int iconY = 108 - (spinJumpFrames[1] & 0xFF);
						int recordOffset = 0;
						if (jump != 0) {
							recordOffset = 8;
							iconX = 219 - ((spinJumpFrames[1] & 0xFF) >> 1);
						} else if (swerve < 0) {
							recordOffset = 4;
							iconX = 235 - (spinJumpFrames[1] & 0xFF);
						}
						// Clipping to the record's size and shifting the sheet back by its source
						// offset shows just one frame of spinJumpImage.
						g.setClip(iconX, iconY, spinJumpFrames[recordOffset + 0] & 0xFF, spinJumpFrames[recordOffset + 1] & 0xFF);
						g.drawImage(spinJumpImage, iconX - (spinJumpFrames[recordOffset + 2] & 0xFF), iconY - (spinJumpFrames[recordOffset + 3] & 0xFF), Graphics.TOP | Graphics.LEFT);
					}
					g.setClip(0, 0, 240, 320);
					ControlPanel.drawLeftSoftKey(g, false);
					ControlPanel.drawRightSoftKey(g);
					return;
				}
			case 5:
				{
					g.setColor(0xD80008);
					g.setClip(181, 0, 79, 320);
					g.fillRect(181, 0, 59, 320);
					g.drawImage(frameImage, 181, 0, Graphics.TOP | Graphics.LEFT);
					// repeat the strip down the side panel
					for (int tileY = 40; tileY < 320; tileY += 20) {
						g.setClip(181, tileY, 20, 20);
						g.drawImage(frameImage, 181, tileY - 20, Graphics.TOP | Graphics.LEFT);
					}
					g.setClip(0, 0, 240, 320);
					g.drawImage(powerLabelImage, 204, 170, Graphics.VCENTER | Graphics.RIGHT);
					g.drawImage(arrowImage, 203, 108, Graphics.TOP | Graphics.LEFT);
					// The marker image holds two frames stacked. The first clip shows rows 0-5 at
					// y 157; the second draws the image 5 pixels higher, so rows 5-10 show at y
					// 188.
					g.setClip(229, 157, 9, 6);
					g.drawImage(aimMarker, 229, 157, Graphics.TOP | Graphics.LEFT);
					g.setClip(229, 188, 9, 6);
					g.drawImage(aimMarker, 229, 183, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 240, 320 - (ControlPanel.getFontHeight(1) + 1));
					g.setColor(0);
					// Tick marks sit 31 pixels apart at y 142, 173 and 204.
					g.fillRect(211, 204, 16, 1);
					g.fillRect(211, 173, 16, 1);
					g.fillRect(211, 142, 16, 1);
					g.setColor(162, 0, 6);
					// With shotPower 2 the cue's top is at y 142, and each step of shotPower moves cue
					// and bar 1 pixel down. The bar starts 4 pixels below the cue's top.
					g.fillRect(218, 142 + (shotPower - 2) + 4, 6, 128);
					g.drawImage(cueImage, 216, 142 + (shotPower - 2), Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 240, 320);
					ControlPanel.drawLeftSoftKey(g, false);
					ControlPanel.drawRightSoftKey(g);
					return;
				}
			case 6:
				ControlPanel.paint(g);
				waitFrames--;
				if (waitFrames == 0) {
					setAction(0);
					return;
				}
				break;
			case 7:
			case 8:
			case 38:
			case 39:
				g.setClip(0, 0, 240, 320);
				if ((ControlPanel.stageType == 2 || ControlPanel.stageType == 1) && attemptMode == 0) {
					ControlPanel.drawLeftSoftKey(g, true);
				}
				g.setClip(0, 0, 240, 320);
				g.drawImage(menuButtonImage, 238, 319, Graphics.BOTTOM | Graphics.RIGHT);
				return;
			case 10:
			case 40:
				// Nothing extra is drawn unless stageType is 1 or 2 and attemptMode is 0 or 1.
				if (ControlPanel.stageType != 2 && ControlPanel.stageType != 1 || attemptMode != 0 && attemptMode != 1) {
					break;
				}
				ControlPanel.drawLeftSoftKey(g, true);
				return;
			case 11:
				g.setClip(0, 0, 240, 320);
				// In gameMode 0, player 1's turn draws no button and no aim marker.
				if (gameMode == 0 && currentPlayer == 1) {
					break;
				}
				g.drawImage(buttonImage, 2, 319, Graphics.BOTTOM | Graphics.LEFT);
				if (cameraPreset == 0) {
					// balls[0] entries 18, 19 and 20 give the x, y and size of the square being
					// framed. Each wedge sits 3 pixels outside one edge and points away from it.
					int markX = balls[0][18];
					int markY = balls[0][19];
					int markSize = balls[0][20];
					g.setGrayScale(255);
					drawDiagonalBar(g, markX - 3, markY, markSize, -1);
					drawDiagonalBar(g, markX + markSize + 2, markY, markSize, 1);
					drawDiagonalBarH(g, markX, markY - 3, markSize, -1);
					drawDiagonalBarH(g, markX, markY + markSize + 2, markSize, 1);
					return;
				}
				break;
			case 12:
				// bounceTimer drops by one per paint while only the panel shows. The rest of this
				// state is drawn once it reaches 0.
				if (bounceTimer > 0) {
					bounceTimer--;
					ControlPanel.paint(g);
					return;
				}
				if (shotPending) {
					g.setClip(0, 0, 240, 320);
					g.drawImage(menuButtonImage, 238, 319, Graphics.BOTTOM | Graphics.RIGHT);
					ControlPanel.drawLeftSoftKey(g, true);
					return;
				}
				g.setClip(0, 0, 240, 320);
				if ((ControlPanel.stageType == 2 || ControlPanel.stageType == 1) && attemptMode == 1) {
					ControlPanel.drawLeftSoftKey(g, true);
				}
				g.setClip(0, 0, 240, 320);
				g.drawImage(menuButtonImage, 238, 319, Graphics.BOTTOM | Graphics.RIGHT);
				return;
			case 13:
				ControlPanel.paint(g);
				waitFrames--;
				if (waitFrames == 0) {
					// playerStats[10] and [11] keep each player's longest run of consecutiveHits,
					// so playerStats needs at least 12 entries. The record is taken before the run
					// is cleared below.
					if (consecutiveHits > playerStats[10 + currentPlayer]) {
						playerStats[10 + currentPlayer] = consecutiveHits;
					}
					// The turn passes only outside gameMode 3 and controlMode 1. In those modes
					// the same player keeps shooting and the run continues.
					if (gameMode != 3 && controlMode != 1) {
						consecutiveHits = 0;
						currentPlayer ^= 1;
					}
					// Below 5 with ruleSet 0, values 1 to 3 set extraVisit to 1 and extraVisitShots to 0; 4
					// does the same unless gameMode is 3 or controlMode 1, and also puts the cue ball back. Any other value stays on this screen. Other
					// rule sets put the cue ball back for every value below 5.
					if (turnOutcome < 5) {
						if (ruleSet == 0) {
							if (turnOutcome != 1 && turnOutcome != 2 && turnOutcome != 3) {
								if (turnOutcome == 4) {
									if (gameMode != 3 && controlMode != 1) {
										extraVisit = 1;
										extraVisitShots = 0;
									}
									spotCueBall();
									setAction(0);
									return;
								}
								break;
							}
							extraVisit = 1;
							extraVisitShots = 0;
							setAction(0);
							return;
						}
						spotCueBall();
						setAction(0);
						return;
					}
					// A value of 5 ends the rack. ruleSet 2 re-racks and continues; the other rule
					// sets wait 50 frames on screen 15.
					if (turnOutcome == 5) {
						if (ruleSet == 2) {
							respotCentreBall();
							// When balls[0][21] is 0, the cue ball is placed again and turnOutcome
							// is set to 4.
							if (balls[0][21] == 0) {
								spotCueBall();
								turnOutcome = 4;
							}
							setAction(0);
							return;
						}
						// currentPlayer was switched above unless gameMode is 3 or controlMode is
						// 1, so this tests the player who shoots next.
						if (gameMode == 1 || gameMode == 0 && currentPlayer == 0) {
							SoundPlayer.play(3);
						}
						waitFrames = 50;
						setAction(15);
						return;
					}
				}
				break;
			case 14:
				ControlPanel.paint(g);
				waitFrames--;
				if (waitFrames == 0) {
					consecutiveHits = 0;
					currentPlayer ^= 1;
					if (ruleSet == 0) {
						loadLevel(false, false);
						extraVisit = 1;
						extraVisitShots = 0;
						turnOutcome = 4;
						setAction(0);
						return;
					}
					if (ruleSet == 2) {
						// The rack is rebuilt only when balls[5][21] is 0.
						if (balls[5][21] == 0) {
							respotCentreBall();
						}
						spotCueBall();
						turnOutcome = 4;
						setAction(0);
						return;
					}
					// cpuTurns counts player 1's turns in gameMode 0, and its low two bits pick
					// the outcome. A value of 1 reloads the level and play goes on. Values 2 and 3
					// reload the level, hand the turn back to player 0 and show screen 6 for 25
					// frames. A value of 0 (every fourth turn) plays on without reloading. For
					// example, turns 5 to 8 repeat the pattern of turns 1 to 4.
					if (gameMode == 0 && currentPlayer == 1) {
						cpuTurns++;
						if ((cpuTurns & 3) != 0) {
							loadLevel(false, false);
							if ((cpuTurns & 3) != 1) {
								lastPlayer = currentPlayer;
								currentPlayer ^= 1;
								waitFrames = 25;
								setAction(6);
							} else {
								setAction(0);
							}
							turnOutcome = 4;
							return;
						}
						setAction(0);
						return;
					}
					cueStrength = 0;
					setAction(28);
					cameraPreset = 0;
					return;
				}
				break;
			case 15:
				if (gameMode != 3) {
					ControlPanel.paint(g);
				}
				waitFrames--;
				if (waitFrames == 0) {
					// gameResult is always 1 or 2 here, so the test below depends only on
					// mustCallPocket and calledPocket.
					if (gameMode == 0 && currentPlayer == 0) {
						gameResult = 2;
					} else {
						gameResult = 1;
					}
					if (gameResult != 0 && mustCallPocket && calledPocket != -1) {
						if (calledPocket == blackPocket) {
							setAction(48);
						} else {
							setAction(49);
						}
						// calledPocket goes back to -1 so this result screen is chosen only once.
						calledPocket = -1;
						return;
					}
					if (controlMode == 2) {
						setAction(51);
						return;
					}
					buildMenu();
					setAction(16);
					return;
				}
				break;
			case 16:
				ControlPanel.paint(g);
				return;
			case 17:
				ControlPanel.paint(g);
				return;
			case 18:
				ControlPanel.paint(g);
				// This is a one-frame state: it draws the panel once, clears cueStrength and moves
				// on (18 to 20, 19 to 21, 34 to 35).
				cueStrength = 0;
				setAction(20);
				return;
			case 19:
				ControlPanel.paint(g);
				cueStrength = 0;
				setAction(21);
				return;
			case 20:
			case 21:
				ControlPanel.paint(g);
				return;
			case 22:
				ControlPanel.paint(g);
				return;
			case 23:
				return;
			case 24:
				ControlPanel.paint(g);
				return;
			case 25:
				ControlPanel.paint(g);
				return;
			case 26:
				ControlPanel.paint(g);
				ControlPanel.drawLeftSoftKey(g, false);
				return;
			case 27:
				ControlPanel.paint(g);
				return;
			case 28:
				ControlPanel.paint(g);
				return;
			case 29:
				ControlPanel.paint(g);
				return;
			case 30:
				ControlPanel.paint(g);
				return;
			case 31:
				ControlPanel.paint(g);
				waitFrames--;
				if (waitFrames == 0) {
					setAction(0);
					return;
				}
				break;
			case 32:
				g.setClip(0, 0, 240, 320);
				g.drawImage(cameraKeyImage, 2, 319, Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(menuButtonImage, 238, 319, Graphics.BOTTOM | Graphics.RIGHT);
				return;
			case 33:
				ControlPanel.paint(g);
				ControlPanel.drawLeftSoftKey(g, false);
				break;
			case 34:
				ControlPanel.paint(g);
				cueStrength = 0;
				setAction(35);
				return;
			case 35:
			case 36:
				ControlPanel.paint(g);
				return;
			case 37:
			case 52:
				ControlPanel.paint(g);
				return;
			case 44:
			case 48:
			case 49:
				ControlPanel.paint(g);
				return;
			case 45:
				g.setClip(0, 0, 240, 320);
				ControlPanel.drawLeftSoftKey(g, false);
				return;
			case 51:
				ControlPanel.paint(g);
				return;
			default:
				break;
		}
	}

	/**
	 * Draws a wedge of vertical lines that shrink by 2 pixels per column
	 */
	private static void drawDiagonalBar(Graphics g, int x, int y, int length, int direction) {
		// Each line starts 1 pixel further along and is 2 pixels shorter, so both ends move in by
		// 1 and the wedge stays centred. For example, length=7 draws lengths 7, 5, 3, 1, and a length
		// of 0 or less draws nothing.
		while (length > 0) {
			g.fillRect(x, y, 1, length);
			x += direction;
			y += 1;
			length -= 2;
		}
	}

	/**
	 * Draws a wedge of horizontal lines that shrink by 2 pixels per row
	 */
	private static void drawDiagonalBarH(Graphics g, int x, int y, int length, int direction) {
		// This is drawDiagonalBar with the axes swapped; direction steps the rows up (-1) or down (1).
		while (length > 0) {
			g.fillRect(x, y, length, 1);
			y += direction;
			x += 1;
			length -= 2;
		}
	}

	/**
	 * Loads the resources of one loading stage; on failure loadError is set to 1
	 */
	private static void loadScreenAssets(int stage) {
		// A collection is requested before each stage and between the sprite batches, so earlier
		// buffers can be reclaimed before new allocations.
		System.gc();

		// Any exception stops the stage at that point and sets loadError to 1. Fields assigned
		// earlier in the stage keep their new values, and the later ones keep their old ones.
		try {
			switch (stage) {
				case 0:
					for (int i = 0; i < 8; i++) {
						ControlPanel.loadMenu(3, i, -1);
					}
					break;
				case 1: // Ball sprites: 9 solid and 7 striped
					// Indices 0-8 come from the solid sheet and 9-15 from the stripe sheet.
					ballImages = new Image[16];
					byte[] solidData = ResourceLoader.loadBytes("/solid.png",1929);

					byte[] solidPalette = ResourceLoader.loadBytes("/solidpal.bin",233);

					for (int i = 0; i < 9; i++) {
						ballImages[i] = ResourceLoader.loadSprite(solidData, solidPalette, 1929, i);
					}
					System.gc();
					byte[] stripeData = ResourceLoader.loadBytes("/stripe.png", 2057);
					byte[] stripePalette = ResourceLoader.loadBytes("/stripepal.bin", 225);
					for (int i = 0; i < 7; i++) {
						ballImages[9 + i] = ResourceLoader.loadSprite(stripeData, stripePalette, 2057, i);
					}
					System.gc();
					ballData = ResourceLoader.loadBytes("/balls.bin",128);
					// This allocates 100*28 = 2800 shorts.
					frameData = new short[100*28];
					// The back buffer matches the 240x320 area that all painting uses.
					backBuffer = Image.createImage(240,320);
					backGraphics = backBuffer.getGraphics();

					break;
				case 2:
					challengeData = ResourceLoader.loadShortArray("/chals.bin", 960);
					cueImage = Image.createImage("/cue.png");
					menuButtonImage = Image.createImage("/gm.png");
					buttonImage = Image.createImage("/gs.png");
					loadLanguageImages(ControlPanel.language, false);
					depthBuckets = new int[8*8];
					ballFrames = new short[24][51];
					// This gives 16 rows of 27 ints; paintScreen reads entries 18-21.
					balls = new int[8*2][27];
					pottedKinds = new int[16];
					break;

				case 3:
					loadLevel(true,true);
					cornerPoints = new int[300];
					break;

				case 4:
					spinJumpImage = Image.createImage("/spinjump.png");
					// These are the three 4-byte records that screen 4 reads for the swerve and
					// jump icons.
					spinJumpFrames = ResourceLoader.loadBytes("/spinjump.bin" ,12);
					frameImage = Image.createImage("/rip.png");
					loadLanguageImages(ControlPanel.language, true);
					aimMarker = Image.createImage("/mys.png");
					ballSheet = Image.createImage("/9balls.png");
					cameraKeyImage = Image.createImage("/cam.png");
					break;
				case 5:
					setupScene();

					// icons2 is used only when ruleSet is not 0 and controlMode is not 1.
					if(ruleSet!=0 && controlMode!=1)groupIconsImage = Image.createImage("/icons2.png");
					else groupIconsImage = Image.createImage("/icons.png");
					iconFrames = ResourceLoader.loadBytes("/icons.bin" ,12);
					arrowImage = Image.createImage("/cueball.png");

					if (gameMode==4) {
						setupBottles();
					}

					break;

				case 6:

					byte[] shadowPalette = ResourceLoader.loadBytes("/shadpals.bin" ,48);

					byte[] shadowData = ResourceLoader.loadBytes("/shadow.png", 288);

					// tableNumber values 0-3 give the same colorIndex. Any other value, including
					// the initial -1, keeps the previous colorIndex.
					switch(tableNumber) {
						case 0:
							colorIndex = 0;
							break;
						case 1:
							colorIndex = 1;
							break;
						case 2:
							colorIndex = 2;
							break;
						case 3:
							colorIndex = 3;
							break;
					}
					shadowImage = ResourceLoader.loadSprite(shadowData, shadowPalette, 288, colorIndex);

					shadowFrames = ResourceLoader.loadBytes("/shadow.bin" , 100);

					break;
				case 7:
					setupScene();
					break;
				case 8:
					startLevel(true);
					System.gc();
					break;
			}
		} catch(Exception loadException) {
			loadError = 1;
		}
	}

	/**
	 * Language codes 0-4 map to a file suffix, and any other code loads nothing. With loadHud
	 * false it loads the four control labels drawn in screens 4 and 5; with true it loads the HUD
	 * image and its data.
	 */
	private static void loadLanguageImages(int languageCode, boolean loadHud) {
		int hudDataSize = 0;
		String suffix = "_en";
		switch(languageCode) {
			// No language chosen yet (-1) is English, as in ControlPanel.loadText
			case -1:
			case 0:
				suffix = "_en";
				// hudDataSize serves both as the known-language flag and as the byte count for
				// the hud data.
				hudDataSize = 12;
				break;
			case 1:
				suffix = "_fr";
				hudDataSize = 12;
				break;
			case 2:
				suffix = "_de";
				hudDataSize = 12;
				break;
			case 3:
				suffix = "_it";
				hudDataSize = 12;
				break;
			case 4:
				suffix = "_es";
				hudDataSize = 12;
				break;
		}
		// Exceptions are dropped here without touching loadError, so files before a missing one
		// stay loaded and the rest keep their old images.
		if (hudDataSize!=0) try {
			if (!loadHud) {
				spinLabelImage = Image.createImage("/spin"+suffix+".png");
				powerLabelImage = Image.createImage("/power"+suffix+".png");
				swerveLabelImage = Image.createImage("/swerve"+suffix+".png");
				jumpLabelImage = Image.createImage("/jump"+suffix+".png");
			} else {
				hudImage = Image.createImage("/hud"+suffix+".png");
				hudFrames = ResourceLoader.loadBytes("/hud"+suffix+".bin",hudDataSize);
			}

			return;
		} catch(Exception loadException) {
		}
	}
}
