package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class PoolCanvas extends Canvas implements Runnable {
	public static Pool3 midlet;
	public static ControlPanel appPanel;
	private static boolean running;
	public static Thread gameThread;
	// Maps key codes (low byte) to key bit flags
	private static byte[] keyMap;
	public static int keyState;
	public static boolean paused;
	private static Image logoImage;
	public static int timer;
	private static int logoStep;
	public static int transitionCounter;
	public static int state;
	public static int nextState;
	public static boolean exitRequested = false;
	public static boolean keyHeld;
	public static Random random;
	private static String[] soundNames = {"hitcue", "pocket", "select", "cheer"};
	private static String[] musicNames = {"music"};
	private static int[] sinTable;
	private static Image bufferImage;
	public static boolean hidden = false;
	private static Graphics bufferGraphics;
	public static Image screenImage;
	private static int[] valueBuffer = new int[6];
	private static int loadIndex;
	public static int loadError;
	private static int transitionType;
	private static int transitionParam = -1;
	public static char[] textChars;
	public static int cheatStage = 0;
	public static int cheatIndex = -1;
	public int cheatCode = 0;
	private static short[] indexTable;
	public static boolean correctDirectionFlag;
	private static short[] offsetTable;
	private static int[] valueTable;
	private static byte currentFrame;
	private static int drawX;
	private static int drawY;
	private static int drawWidth;
	private static int drawHeight;
	private static short[] frameTable;
	private static byte frameIndex;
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
	public static int pendingAction;
	public static int ballStatus;
	private static int messageTimer;
	private static int messageIndex;
	public static int diamondTargetHits = 2;
	public static int playState;
	private static int playTimer;
	private static int playStep;
	private static int playCount;
	public static int resultFlag;
	public static int turnIndex;
	private static int turnTimer;
	private static int turnStep;
	public static int shotCount;
	private static int aimX;
	private static int aimY;
	private static int aimAngle;
	public static int[] ballValues;
	private static int[] pairBuffer = {0, 0};
	private static int cueX;
	private static int cueY;
	private static int cueAngle;
	private static int cuePower;
	private static int cueSpinX;
	private static int cueSpinY;
	private static int cueOffset;
	private static int cueTimer;
	public static int ballsLeft;
	public static int lastPocketed = -1;
	public static int resultType;
	private static int pocketTimer;
	public static int targetBall;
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
	public static int bonusCount = 0;
	public static int gameOver;
	public static boolean gameStarted;
	public static int settings = 6;
	public static byte[][] gameMachineBallTypes;
	public static byte[][] gameMachineBallCounters;
	private static byte[] ballWeights = {1, 1, 1, 2, 1, 2, 1, 1, 1, 2, 1, 1, 2, 2, 1};
	public static byte[][] gameMachinePocketMap;
	public static byte[] ballOrder;
	private static byte[] layoutData;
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
	private static int computerPlayerD;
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
	private static int[] pathY;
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
	public static int[] ballStates;
	private static int ballIndex;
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
	private static Image buttonImage;
	private static Image shadowImage;
	private static Image pocketImage;
	private static short[] textOffsets;
	private static int[] highlightColors;
	private static int[][] ballRules;
	private static int[][] ballSequences;
	private static int[][] cameraPresets;
	public static int[][] initialRoomState;
	private static int[] defaultRoomState;
	private static int roomIndex;
	private static int[] roomValues;
	private static int roomCount;
	private static World world;
	private static Background background;
	private static PolygonMode polygonMode;
	private static Mesh[] meshes;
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
	private static int[][] ballSlots;
	private static Mesh tableMesh;
	private static Image2D textureImage;
	private static byte renderMode;
	private static Graphics3D graphics3D;
	private static float[] matrix;
	private static float[] tempMatrix;
	private static float[] resultMatrix;
	private static float aspectRatio;

	static {
		byte[][] modeTable = {{0, 1, 0, 1, 0, 1, 2, 1, 0, 1}, {1, 1, 0, 1, 0, 1, 1, 1, 0, 1}, {1, 1, 1, 0, 1, 0, 1, 0, 1, 1}};
		gameMachinePocketMap = new byte[][]{{0, 99, 1, 99, 2, 3, 99, 99, 99, 4, 99}, {5, 99, 6, 99, 7, 8, 99, 99, 99, 9, 99},
				{10, 99, 11, 99, 12, 13, 99, 99, 99, 14, 99}};
		// This holds each of 0 to 14 exactly once. A debug code 1 to 15 indexes it at code - 1.
		ballOrder = new byte[]{0, 4, 9, 6, 14, 7, 3, 11, 5, 12, 1, 2, 10, 8, 13};
		layoutData = new byte[]{39, 68, 23, 0, 0, 0, 0, 23, 68, 31, 0, 0, 0, -128, 18, 0, 62, 0, 0, 64, 0, 20, 48, 53, 0, 0, 0,
				0, 25, 68, 29, 0, 0, 0, 0, 20, 48, 31, 0, 0, 64, 0, 7, 76, 31, 0, 0, 0, 0, 22, 80, 31, 0, 0, 64, 0, 4,
				8, 54, 0, 0, 0, 0, 30, 72, 62, -6, 0, 0, 0, 0, 0, 12, 0, 0, 0, -128, 17, 52, 39, 0, 1, 0, 0, 37, 75, 31,
				0, 0, 0, 0, 0, 0, 31, 0, 0, 64, 0, 36, 75, 31, 0, -2, 0, 0};
		computerPlayerD = 0;
		pathY = new int[8];
		highlightColors = new int[]{49049, 12582912, 3174560, 9466016};
		ballRules = new int[][]{{254, 0, 1, 1, 0, 255, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0},
				{254, 0, 1, 1, 0, 255, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1}, {254, 1, 6, 7, 4, 255, 3, 2, 8, 5}};
		ballSequences = new int[][]{{0, 3, 1, 1, 3, 8, 3, 1, 3, 1, 1, 3, 1, 3, 1, 3},
				{0, 15, 3, 2, 10, 8, 12, 6, 1, 11, 13, 9, 5, 14, 7, 4}, {0, 1, 6, 7, 4, 9, 3, 2, 8, 5}};
		int[] ballColors = {16777215, 16768273, 3386077, 16711680, 16738047, 16742144, 65331, 6684706, 0, 16768273, 3386077,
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
		roomValues = new int[32];
		int[] cornerOrder = {1, 2, 3, 0, 1, 2, 2, 3, 0, 3, 2, 0};
		sceneMode = 0;
		sceneLoaded = false;
		sceneDirty = false;
		cameraView = 0;
		ballSlots = new int[][]{{51, 21, 27, 33, 39, 45}, {63, 21, 27, 33, 39, 45, 51, 57},
				{21, 27, 33, 39, 45, 51, 57, 63, 69, 75}, {51, 21, 27, 33, 39, 45}};
		renderMode = 0;
		// The Graphics3D instance is taken once, when the class loads, and shared by every canvas.
		graphics3D = Graphics3D.getInstance();
		matrix = new float[16];
		tempMatrix = new float[16];
		resultMatrix = new float[16];
	}

	public PoolCanvas(Pool3 midlet) {
		setFullScreenMode(true);
		PoolCanvas.midlet = midlet;
		new SoundPlayer(PoolCanvas.midlet);
		SoundPlayer.setMusic(false);
		new ResourceLoader(PoolCanvas.midlet);
		running = true;
		setState(0);
	}

	private static void initResources() {
		// timer starts at 0 and state 0 does not set it, so the first frame takes this branch. The
		// switch to state 3 then ends the run of this method.
		if (--timer < 0) {
			Font.getFont(32, 1, 16);
			ResourceLoader.init();
			sinTable = ResourceLoader.loadSinTable();
			random = new Random();
			keyMap = new byte[256];
			SoundPlayer.loadSounds(soundNames, 4, musicNames, 1);
			appPanel = new ControlPanel(Pool3.instance);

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
			transitionType = 2;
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
		ControlPanel.resume();
	}

	/**
	 * Clearing gameThread ends run() after the frame in progress, including its sleep.
	 */
	public static synchronized void stopThread() {
		gameThread = null;
	}

	public final void hideNotify() {
		paused = true;
		needsRedraw = true;
		transitionCounter = 5;
		hidden = true;

		if (SoundPlayer.isMusicPlaying()) {
			SoundPlayer.stopMusic();
		}
	}

	public final void showNotify() {
		startThread();
		keyState = 0;
		needsRedraw = true;
		ControlPanel.wakeTimer = 10;
		hidden = false;
	}

	/**
	 * keyState holds the flag of the latest key only, since it is assigned rather than OR-ed.
	 * Masking with 255 folds negative codes into the top of keyMap: -1 becomes 255, -7 becomes
	 * 249. Keys pressed before initResources has built keyMap are not covered here.
	 */
	public final void keyPressed(int code) {
		keyState = (keyMap[code & 255] & 255);
		if (appPanel == null) {
			return;
		}

		// '1' and '3' set computerPlayerD in every state once appPanel exists, whether or not a
		// cheat sequence is in progress.
		if (code == 49) {
			computerPlayerD = -1;
		}

		if (code == 51) {
			computerPlayerD = 1;
		}

		// '#' followed by two digits enters a debug code
		if (cheatStage == 2 && code >= 48 && code <= 57) {
			cheatCode += code - 48;
			if (state == 6) {

				if (cheatCode == 99) {
					messageTimer = 25;
					resultFlag = 0;
					resultType = 2;
					if (ControlPanel.selectedPiece != 99 && ControlPanel.pieceState == 2) {
						ballStatus = 2;
						gameMachineBallCounters[ControlPanel.pieceRow][ControlPanel.pieceCol]++;
						setAction(23);
					} else {
						setAction(15);
					}
				} else if (cheatCode == 98) {
					resultType = 1;
					messageTimer = 25;
					if (ControlPanel.selectedPiece != 99 && ControlPanel.pieceState == 2) {
						ballStatus = 2;
						gameMachineBallCounters[ControlPanel.pieceRow][ControlPanel.pieceCol]++;
						setAction(22);
					} else {
						resultFlag = 1;
						setAction(15);
					}
				} else if (cheatCode == 97) {
					diamondTargetHits = 2;
				} else if (cheatCode == 96) {
					diamondTargetHits = 1;
				} else if (cheatCode == 95) {
					diamondTargetHits = 0;
				} else if (cheatCode == 93) {
					cheatIndex++;
					if (cheatIndex == 54) {
						setAction(44);
					} else if (cheatIndex == 55) {
						setAction(48);
					} else if (cheatIndex == 56) {
						setAction(49);
					} else if (cheatIndex > 53) {
						cheatIndex = 0;
						setAction(51);
					} else {
						setAction(51);
					}

				} else if (cheatCode == 92) {
					cheatIndex++;
					// This wraps to 0 after 55. It keeps ControlPanel.panelData[117] within 0..55.
					if (cheatIndex > 55) {
						cheatIndex = 0;
					}

					ControlPanel.panelData[117] = cheatIndex;
					ControlPanel.layoutRequest(11);
					pendingAction = 52;
				}

			} else {
				// Codes 1 to 15 select ballOrder[code - 1]: 1 picks ball 0 and 15 picks ball 13.
				if (cheatCode > 0 && cheatCode < 16) {
					ControlPanel.selectedPiece = ballOrder[cheatCode - 1];
					ControlPanel.pieceState = 2;
					ControlPanel.pieceStep = 4;
					playState = 31;
					targetBall = -1;
					ballStatus = 0;
					correctDirectionFlag = true;
					ControlPanel.buildLayout();
				} else if (cheatCode == 94 && ControlPanel.screenState == 14) {
					for (int i = 0; i < 11; ++i) {
						gameMachineBallTypes[ControlPanel.pieceRow][i] = 2;
					}
					gameMachineBallTypes[ControlPanel.pieceRow][6] = 1;
					ControlPanel.layoutRequest(14);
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

		if (ControlPanel.panelImages != null) {
			// Only codes -1 and -2, or a key that maps to flag 32 (code -7 via keyMap[249]),
			// unlock the panel. Any other key goes to multi-tap input and is then cleared, so the
			// game never sees it.
			if (code != -1 && code != -2 && keyState != 32) {
				if (ControlPanel.panelLocked) {
					MultiTapInput.handleKey(code, keyState);
					keyState = 0;
					return;
				}
			} else {
				ControlPanel.panelLocked = false;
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
				paused = true;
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
				ControlPanel.handleKey(keyState);
				keyState = 0;
				break;
			case 5:
				updateGameTransition();
				break;
			case 6:
				if (Pool3.instance == null) {
					break;
				}
				handleInput();
				break;
			default:
				break;
			}
			if ((ControlPanel.screenState == 1 || ControlPanel.screenState == 2) && ControlPanel.redrawPending) {
				// The flag is cleared before the call, so each request triggers exactly one
				// handleKey(8).
				ControlPanel.redrawPending = false;
				ControlPanel.handleKey(8);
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
			} catch (Exception localException1) {
			}
			// exitRequested is set only by paint in state 9. serviceRepaints has already run that
			// paint, so the screen is black before quit.
			if (state == 9 && exitRequested) {
				midlet.quit();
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
			ControlPanel.drawPanel(g);
			break;
		case 5:
			drawTransition(g);
			break;
		case 6:
			try {
				// While paused, nothing is drawn, and the last frame stays on screen.
				if (!paused) {
					paintFrame(g);
				}
			} catch (Exception localException) {
			}
			break;
		case 9:
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			exitRequested = true;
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
			ControlPanel.reset();
			logoImage = ResourceLoader.loadImage("/logo0.png");
			// This is the current time in milliseconds, truncated to int.
			timer = (int) System.currentTimeMillis();
			logoStep = 0;
			break;
		case 3:
		case 5:
			// The counter counts down to 0, then goes negative. Frames 4 to 1 only draw. At 0 the
			// old resources are dropped. Steps 0 to 12 then load, and step 12 switches to
			// nextState. That is 16 frames, about 800 ms at 50 ms each.
			transitionCounter = 4;
			break;
		case 4:
			if (ControlPanel.panelMode == 1) {
				// Bit 0 of settings turns music on. The default value 6 has bit 0 clear, so music
				// starts off.
				SoundPlayer.setMusic((settings & 1) == 1);
				if ((ControlPanel.panelFlag == 0) && (!hidden) && SoundPlayer.isMusicPlaying()) {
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
			timer = 5;
			break;
		default:
			break;
		}
	}

	private static void drawTransition(Graphics g) {
		g.setColor(0xD80008);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
		// While the counter is still positive the offset is negative. Once loading starts it is
		// the load step, 0 to 12.
		ControlPanel.drawPanelAt(g, -transitionCounter, 8);
	}

	private static void updateGameTransition() {
		transitionCounter--;
		// This runs once, at step 0, before any loader step.
		if (transitionCounter == 0) {
			ControlPanel.reset();
			loadError = 0;
		}
		if (transitionCounter <= 0) {
			loadScreenAssets(-transitionCounter);
			if (loadError != 0) {
				releaseResources();
				// On a load error the counter is set back to 5. The sequence restarts, and
				// resources are reset again when the counter next reaches 0.
				transitionCounter = 5;
				return;
			}
			if (-transitionCounter == 12) {
				// One game update runs while the state is still 5, before the switch to nextState.
				handleInput();
				setState(nextState);
			}
		}
	}

	private static void updateMenuTransition() {
		transitionCounter--;
		if (transitionCounter == 0) {
			try {
				releaseResources();
			} catch (Exception e) {
			}
			loadError = 0;
		}
		if (transitionCounter <= 0) {
			ControlPanel.updatePanel(transitionType, -transitionCounter, transitionParam);
			if (loadError != 0) {
				ControlPanel.reset();
				transitionCounter = 5;
				return;
			}
			if (-transitionCounter == 12) {
				// The parameter is reset to -1 before the switch, so the next transition does not
				// reuse it.
				transitionParam = -1;
				setState(nextState);
			}
		}
	}

}
