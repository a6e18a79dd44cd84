package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class PoolCanvas extends Canvas implements Runnable {
    public static Pool3 pool;
    private static boolean initialized;
    public static int keyState;
    public static boolean busy;
    private static Image ballImage;
    public static int splashStartTime;
    private static int logoStage;
    public static int counter;
    public static int drawPhase;
    public static boolean exiting;
    public static Random random;
    private static Image backBuffer;
    private static Graphics backGraphics;
    public static Image aimMarker;
    private static int[] ballIndices = new int[6];
    private static int menuCount;
    public static int frameTime;
    private static int pendingState;
    private static int lastScreen = -1;
    public static char[] logoText;
    public static int digitMode = 0;
    private static short[] tableData;
    private static short[] cushionEdges;
    private static int[] intBuffer;
    private static byte wallCount;
    private static int hitRatio;
    private static int hitX;
    private static int hitY;
    private static short[] ballPositions;
    private static byte cushionPointCount;
    private static short boardOriginX = 0;
    private static short boardOriginY = 0;
    private static boolean shotPending = false;
    private static boolean cueReady;
    private static int animStep = 5;
    private static int cueIndex;
    private static int levelQ;
    public static int gameMode;
    public static int controlMode;
    public static int rackType;
    public static int gameState;
    private static int phase;
    private static int angleU;
    private static int lastPlayer;
    public static int currentPlayer;
    public static int menuSelection;
    private static int cueStartX;
    private static int cueStartY;
    public static int challengeLevel;
    private static int dirtyFlag;
    private static int consecutiveHits;
    public static int[] playerStats;
    private static int[] ballGroups = {0, 0};
    private static int angle;
    private static int spinX;
    private static int offsetD;
    private static int offsetE;
    private static int offsetF;
    private static int bounce;
    private static int foulCount;
    public static int tableIndex = -1;
    public static int activeBall2;
    public static int bonusTimer;
    private static short[] frameData;
    private static int dataLength;
    private static int frameDelay;
    public static int bonusPercent;
    public static int inputMask = 6;
    public static byte[][] ballTypes;
    public static byte[][] ballCounters;
    private static int aimActive;
    private static int actionCount;
    private static int lastAnimState;
    private static int[] ballStates;
    private static int animStep2;
    private static boolean aiEnabled;
    private static int ballVelX;
    private static int ballVelY;
    private static int ballSpin;
    private static boolean allowFoul;
    private static boolean ballOut;
    private static int aimAngle;
    private static int[] angleTable;
    private static int[][] balls;
    private static int frameIndex;
    private static int backFrame;
    private static short[][] ballFrames;
    private static int[] cornerPoints;
    private static int coinToss;
    public static int[] aimVector;
    private static int anyMoving;
    private static Image[] ballImages;
    private static byte[] ballData;
    private static Image shadowImage;
    private static byte[] byteBuffer6;
    private static byte[] byteBuffer7;
    private static byte[] byteBuffer8;
    private static byte[] byteBuffer9;
    private static Image buttonImage;
    private static Image cueImage;
    private static Image ballImage2;
    private static Image menuImage;
    private static Image buttonImage2;
    private static Image holeImage;
    private static Image arrowImage;
    private static Image arrowImage2;
    private static Image bannerImage;
    private static Image ballSheet;
    private static Image helpImage;
    private static Image frameImage;
    private static Image hudImage;
    private static Image borderImage;
    private static short[] challengeData;
    private static int[][] ballColors;
    private static int[][] ballNumbers2;
    private static int dirtyFlags;
    private static World world;
    private static Background background;
    private static Mesh[] meshes;
    private static Transform[] transforms;
    private static int[] ballIndexes;
    private static byte[] ballVisible;
    private static byte bottleCount;
    private static Group sceneGroup;
    private static Camera camera;
    private static Transform cameraTransform;
    private static Transform inverseTransform;
    private static byte modeByte3;
    private static byte modeByte4;
    private static void drawSplash(final Graphics g) {
        g.setGrayScale(255);
        g.fillRect(0, 0, 240, 320);
        // Draws only for logo stages 0 to 2 with an image loaded. Stage 0 uses black text and
        // later stages white.
        if (PoolCanvas.logoStage < 3 && PoolCanvas.ballImage != null) {
            // Anchor 3 is HCENTER | VCENTER, so the logo is centred on the 240x320 screen.
            g.drawImage(PoolCanvas.ballImage, 120, 160, 3);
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
        if (PoolCanvas.busy) {
            PoolCanvas.busy = false;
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
                if (PoolCanvas.ballImage != null) {
                    PoolCanvas.ballImage = null;
                    System.gc();
                }
                PoolCanvas.pendingState = 1;
                PoolCanvas.lastScreen = -1;
                setState(3);
                PoolCanvas.counter = 1;
            }
            else {
                // Only one logo image is held at a time. The old one is dropped and collected
                // before the next is loaded.
                PoolCanvas.ballImage = null;
                System.gc();
                PoolCanvas.ballImage = ResourceLoader.loadImage("/logo" + PoolCanvas.logoStage + ".png");
            }
        }
        else if (PoolCanvas.ballImage == null) {
            PoolCanvas.ballImage = ResourceLoader.loadImage("/logo" + PoolCanvas.logoStage + ".png");
        }
    }
    private static void allocateBuffers() {
        PoolCanvas.playerStats = new int[12];
        PoolCanvas.aimVector = new int[9];
        // Existing arrays are kept, so these counters survive repeated calls. Only a fresh
        // ballTypes gets its first three entries of row 0 set.
        if (PoolCanvas.ballCounters == null) {
            PoolCanvas.ballCounters = new byte[3][11];
        }
        if (PoolCanvas.ballTypes == null) {
            PoolCanvas.ballTypes = new byte[3][11];
            PoolCanvas.ballTypes[0][0] = 1;
            PoolCanvas.ballTypes[0][1] = 1;
            PoolCanvas.ballTypes[0][2] = 1;
        }
    }
    private static void handleInput() {
        if (PoolCanvas.busy) {
            PoolCanvas.keyState = 0;
            // State 10 keeps busy set. States 16, 17, 19, 21 and 25 clear it without opening the
            // menu. Other states open it, and angleU remembers the state to return to.
            if (PoolCanvas.gameState != 10) {
                PoolCanvas.busy = false;
                if (PoolCanvas.gameState != 16 && PoolCanvas.gameState != 25 && PoolCanvas.gameState != 19 && PoolCanvas.gameState != 21 && PoolCanvas.gameState != 17) {
                    if (PoolCanvas.gameState == 32) {
                        // frameIndex runs over a 24-slot ring (0..23), so stepping back from 0
                        // wraps to 23.
                        if (--PoolCanvas.frameIndex < 0) {
                            PoolCanvas.frameIndex = 23;
                        }
                    }
                    else {
                        PoolCanvas.angleU = PoolCanvas.gameState;
                    }
                    buildMenu();
                    setAction(16);
                }
            }
        }
        updateState();
        if (PoolCanvas.gameState != 12) {
            if (PoolCanvas.gameState == 33) {
                PoolCanvas.dirtyFlags |= 0x2;
            }
            else if (PoolCanvas.gameState == 32) {
                readFrameData();
            }
            else if (PoolCanvas.gameState == 3 || PoolCanvas.gameState == 4 || PoolCanvas.gameState == 5) {
                if ((PoolCanvas.keyState & 0x80) != 0x0) {
                    PoolCanvas.inputMask ^= 2;
                    PoolCanvas.keyState = 0;
                }
                if ((PoolCanvas.inputMask & 0x2) == 0x2) {
                    PoolCanvas.dirtyFlags |= 0x2;
                }
            }
        }
        // States 42 and 43 enter here only in phase 24 and never advance the frame ring.
        if (PoolCanvas.gameState == 12 || ((PoolCanvas.gameState == 42 || PoolCanvas.gameState == 43) && PoolCanvas.phase == 24)) {
            if (!PoolCanvas.shotPending || (PoolCanvas.shotPending && PoolCanvas.animStep == 5) || (PoolCanvas.gameState == 42 && PoolCanvas.phase == 24)) {
                if (PoolCanvas.anyMoving != 0) {
                    resetBonus();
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
            // A pending shot is released when playback reaches cueIndex. The -1 set by loadLevel
            // never matches.
            if ((PoolCanvas.gameState != 42 && PoolCanvas.gameState != 43 && PoolCanvas.shotPending) && PoolCanvas.frameIndex == PoolCanvas.cueIndex) {
                PoolCanvas.shotPending = false;
                PoolCanvas.aimActive = 7;
            }
        }
        if (PoolCanvas.gameState != 10 && PoolCanvas.gameState != 42 && PoolCanvas.gameState != 43 && PoolCanvas.gameState != 16) {
            updateAnimation();
        }
        if (PoolCanvas.aimActive != 0) {
            updateAim();
        }
    }
    /**
     * Fills ballIndices with at most 5 entries, within its 6 slots, and sets menuCount to match.
     */
    private static void buildMenu() {
        PoolCanvas.menuSelection = 0;
        if (PoolCanvas.activeBall2 != 0) {
            int menuCount = 0;
            if ((PoolCanvas.controlMode == 2 || PoolCanvas.controlMode == 1) && PoolCanvas.activeBall2 == 1) {
                PoolCanvas.ballIndices[0] = 6;
                ++menuCount;
            }
            if (PoolCanvas.gameMode != 0 && PoolCanvas.controlMode != 2 && PoolCanvas.controlMode != 1) {
                PoolCanvas.ballIndices[menuCount] = 7;
            }
            else {
                PoolCanvas.ballIndices[menuCount] = 0;
            }
            ++menuCount;
            if (PoolCanvas.controlMode == 2 || PoolCanvas.controlMode == 1) {
                PoolCanvas.ballIndices[menuCount] = 4;
                ++menuCount;
                if (ControlPanel.stage == 99) {
                    PoolCanvas.ballIndices[menuCount] = 1;
                    ++menuCount;
                }
            }
            else {
                // Writes fixed slots 1 to 3. This path never adds entry 6, so slot 0 is the only
                // one set before it.
                PoolCanvas.ballIndices[1] = 30;
                PoolCanvas.ballIndices[2] = 4;
                PoolCanvas.ballIndices[3] = 1;
                menuCount = 4;
            }
            PoolCanvas.menuCount = menuCount;
            return;
        }
        PoolCanvas.ballIndices[0] = 0;
        if (PoolCanvas.controlMode == 1) {
            PoolCanvas.ballIndices[1] = 2;
            PoolCanvas.ballIndices[2] = 3;
            int menuCount = 3;
            // Entry 4 is added only when frameData holds recorded frames, i.e. its first word is
            // not the 0x8081 end marker.
            if ((PoolCanvas.frameData[0] & 0xFFFF) != 0x8081) {
                PoolCanvas.ballIndices[menuCount] = 4;
                ++menuCount;
            }
            PoolCanvas.ballIndices[menuCount] = 5;
            PoolCanvas.menuCount = menuCount + 1;
            return;
        }
        int menuCount;
        if (ControlPanel.stage == 99) {
            PoolCanvas.ballIndices[1] = 1;
            menuCount = 2;
        }
        else {
            menuCount = 1;
        }
        if (ControlPanel.mode != 2 || ControlPanel.stage == 99) {
            if ((PoolCanvas.frameData[0] & 0xFFFF) != 0x8081) {
                PoolCanvas.ballIndices[menuCount] = 4;
                ++menuCount;
            }
            if (PoolCanvas.gameMode == 1) {
                PoolCanvas.ballIndices[menuCount] = 2;
                ++menuCount;
            }
            PoolCanvas.ballIndices[menuCount] = 5;
            PoolCanvas.menuCount = menuCount + 1;
            return;
        }
        PoolCanvas.ballIndices[menuCount] = 3;
        ++menuCount;
        if ((PoolCanvas.frameData[0] & 0xFFFF) != 0x8081) {
            PoolCanvas.ballIndices[menuCount] = 4;
            ++menuCount;
        }
        if (PoolCanvas.gameMode == 1) {
            PoolCanvas.ballIndices[menuCount] = 2;
            ++menuCount;
        }
        PoolCanvas.ballIndices[menuCount] = 5;
        PoolCanvas.menuCount = menuCount + 1;
    }
    private static void startLevel(boolean resetTable) {
        PoolCanvas.frameIndex = 0;
        PoolCanvas.backFrame = 0;
        clearCounters();
        loadLevel(false, resetTable);
        // All 64 ballStates entries are reset to -1 for the new level.
        for (int i = 0; i < 64; ++i) {
            PoolCanvas.ballStates[i] = -1;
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
        ControlPanel.release();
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
        PoolCanvas.bannerImage = null;
        PoolCanvas.cueImage = null;
        PoolCanvas.buttonImage = null;
        PoolCanvas.ballImage2 = null;
        PoolCanvas.menuImage = null;
        PoolCanvas.buttonImage2 = null;
        PoolCanvas.holeImage = null;
        PoolCanvas.helpImage = null;
        PoolCanvas.byteBuffer8 = null;
        PoolCanvas.frameImage = null;
        PoolCanvas.hudImage = null;
        PoolCanvas.byteBuffer9 = null;
        PoolCanvas.aimMarker = null;
        PoolCanvas.ballSheet = null;
        PoolCanvas.borderImage = null;
        PoolCanvas.arrowImage2 = null;
        PoolCanvas.byteBuffer7 = null;
        PoolCanvas.arrowImage = null;
        PoolCanvas.shadowImage = null;
        PoolCanvas.byteBuffer6 = null;
        PoolCanvas.cornerPoints = null;
        PoolCanvas.ballStates = null;
        PoolCanvas.ballFrames = null;
        PoolCanvas.balls = null;
        PoolCanvas.angleTable = null;
        PoolCanvas.frameData = null;
        PoolCanvas.world = null;
        PoolCanvas.camera = null;
        PoolCanvas.cameraTransform = null;
        PoolCanvas.inverseTransform = null;
        PoolCanvas.background = null;
        PoolCanvas.cushionEdges = null;
        PoolCanvas.intBuffer = null;
        PoolCanvas.ballPositions = null;
        PoolCanvas.sceneGroup = null;
        PoolCanvas.ballIndexes = null;
        PoolCanvas.ballVisible = null;
        // Must run before bottleCount is reset below, or the per-mesh entries would not be
        // cleared.
        for (int i = 0; i < PoolCanvas.bottleCount; ++i) {
            PoolCanvas.meshes[i] = null;
            PoolCanvas.transforms[i] = null;
        }
        PoolCanvas.meshes = null;
        PoolCanvas.transforms = null;
        PoolCanvas.bottleCount = 0;
        PoolCanvas.modeByte3 = 0;
        PoolCanvas.modeByte4 = 0;
        PoolCanvas.tableData = null;
        System.gc();
    }
    private static void readFrameData() {
        int pos;
        int packed;
        // At the start of the data positions are stored whole, afterwards as byte-packed offsets
        if ((pos = PoolCanvas.dataLength) == 0) {
            PoolCanvas.lastAnimState = -1;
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
            // whenever one lands exactly on one of the cushionPointCount points in ballPositions,
            // its balls[i][2] drops by 4 and that becomes the shown height.
            if (i == 0 || PoolCanvas.balls[i][17] == 100 || PoolCanvas.balls[i][17] == 101) {
                PoolCanvas.ballFrames[PoolCanvas.frameIndex][i * 3 + 2] = PoolCanvas.frameData[pos];
                ++pos;
            }
            else {
                PoolCanvas.ballFrames[PoolCanvas.frameIndex][i * 3 + 2] = 0;
                for (int j = 0; j < PoolCanvas.cushionPointCount; ++j) {
                    if (PoolCanvas.ballFrames[PoolCanvas.frameIndex][i * 3 + 0] == PoolCanvas.ballPositions[j << 1] && PoolCanvas.ballFrames[PoolCanvas.frameIndex][i * 3 + 1] == PoolCanvas.ballPositions[(j << 1) + 1]) {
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
            // Heights lowered by the cushion-point rule can go negative during playback. They are
            // clamped to 0 once the data ends.
            for (int i = 0; i < 16; ++i) {
                if (PoolCanvas.balls[i][2] < 0) {
                    PoolCanvas.balls[i][2] = 0;
                }
            }
            if (PoolCanvas.gameMode == 4) {
                onPlaybackEnd();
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
            for (int level = 0; level != PoolCanvas.challengeLevel; ++level) {
                // Each challenge record is a 3-word header (ball count, table, angle) followed by
                // one (x, y, type) triple per ball. A record with 4 balls spans 15 words.
                offset += PoolCanvas.challengeData[offset] * 3 + 3;
            }
            if (resetTable) {
                PoolCanvas.tableIndex = PoolCanvas.challengeData[offset + 1];
            }
            loadTables(PoolCanvas.tableIndex, recreateBuffer);
            // The stored angle is scaled by 8.
            PoolCanvas.angle = PoolCanvas.challengeData[offset + 2] << 3;
            short ballCount;
            int nextFree = ballCount = PoolCanvas.challengeData[offset];
            offset += 3;
            PoolCanvas.levelQ = 0;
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
                    ++PoolCanvas.levelQ;
                }
                // Type 5 also adds a type-101 ball at the same spot, raised to 3194880 (48.75 in
                // 16.16). It takes the next slot after the listed balls and is skipped once that
                // index reaches 15. levelQ counts both kinds.
                if (PoolCanvas.challengeData[offset + 2] == 5 && nextFree < 15) {
                    PoolCanvas.balls[nextFree][17] = 101;
                    PoolCanvas.balls[nextFree][25] = 1;
                    PoolCanvas.balls[nextFree][0] = PoolCanvas.balls[ball][0];
                    PoolCanvas.balls[nextFree][1] = PoolCanvas.balls[ball][1];
                    PoolCanvas.balls[nextFree][2] = 3194880;
                    PoolCanvas.balls[nextFree][21] = 1;
                    ++nextFree;
                    ++PoolCanvas.levelQ;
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
            PoolCanvas.ballOut = true;
            PoolCanvas.rackType = 0;
        }
        else {
            loadTables(PoolCanvas.tableIndex, recreateBuffer);
            for (int i = 0; i < 16; ++i) {
                PoolCanvas.balls[i][21] = 1;
            }
            PoolCanvas.balls[0][0] = 0;
            // -6553600 is -100 in 16.16.
            PoolCanvas.balls[0][1] = -6553600;
            PoolCanvas.balls[0][17] = 254;
            PoolCanvas.balls[0][25] = 0;
            int next = 1;
            if (PoolCanvas.rackType == 2) {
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
                    PoolCanvas.ballColors[PoolCanvas.rackType][2 + i] = order[i];
                    PoolCanvas.ballNumbers2[PoolCanvas.rackType][2 + i] = order[i];
                }
                for (int i = 0; i < 4; ++i) {
                    PoolCanvas.ballColors[PoolCanvas.rackType][6 + i] = order[i + 3];
                    PoolCanvas.ballNumbers2[PoolCanvas.rackType][6 + i] = order[i + 3];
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
                        PoolCanvas.balls[next][17] = PoolCanvas.ballColors[PoolCanvas.rackType][next];
                        PoolCanvas.balls[next][25] = PoolCanvas.ballNumbers2[PoolCanvas.rackType][next];
                        ++next;
                    }
                }
                for (int i = next; i < 16; ++i) {
                    PoolCanvas.balls[i][21] = 0;
                }
                // Ball 5 is the middle of the third row, the diamond's centre.
                PoolCanvas.cueStartX = PoolCanvas.balls[5][0];
                PoolCanvas.cueStartY = PoolCanvas.balls[5][1];
            }
            else {
                for (int row = 0; row < 5; ++row) {
                    for (int col = 0; col < row + 1; ++col) {
                        // 425984 is 6.5 in 16.16, so each row shifts left by half the 13-unit
                        // spacing. Rows start at (row - 2) * 13, putting the third row on
                        // boardOriginY. Five rows fill balls 1 to 15.
                        PoolCanvas.balls[next][0] = (PoolCanvas.boardOriginX + col * 13 << 16) - row * 425984;
                        PoolCanvas.balls[next][1] = (PoolCanvas.boardOriginY + (row - 2) * 13 << 16);
                        PoolCanvas.balls[next][17] = PoolCanvas.ballColors[PoolCanvas.rackType][next];
                        PoolCanvas.balls[next][25] = PoolCanvas.ballNumbers2[PoolCanvas.rackType][next];
                        ++next;
                    }
                }
            }
            PoolCanvas.ballOut = true;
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
        PoolCanvas.animStep2 = 0;
        PoolCanvas.ballVelY = 0;
        PoolCanvas.ballSpin = 0;
        PoolCanvas.aiEnabled = true;
        PoolCanvas.allowFoul = true;
        PoolCanvas.ballVelX = 0;
        PoolCanvas.consecutiveHits = 0;
        PoolCanvas.aimAngle = 1;
        PoolCanvas.spinX = 0;
        PoolCanvas.offsetE = 0;
        PoolCanvas.offsetD = 0;
        PoolCanvas.offsetF = 0;
        PoolCanvas.bounce = 0;
        PoolCanvas.foulCount = 0;
        PoolCanvas.activeBall2 = 0;
        PoolCanvas.shotPending = false;
        PoolCanvas.cueIndex = -1;
        PoolCanvas.bonusPercent = 0;
        PoolCanvas.coinToss = (PoolCanvas.random.nextInt() >> 9 & 0x1);
        PoolCanvas.lastAnimState = -1;
        PoolCanvas.aimActive = 1;
        PoolCanvas.actionCount = 1;
        // -32639 is 0x8081, the end marker, so recorded data starts empty.
        PoolCanvas.frameData[0] = -32639;
        PoolCanvas.dirtyFlag = 1;
        PoolCanvas.busy = false;
        if (recreateBuffer) {
            PoolCanvas.backBuffer = Image.createImage(240, 320);
            PoolCanvas.backGraphics = PoolCanvas.backBuffer.getGraphics();
        }
    }
    // Collects cushion points through which the cue ball can bank onto (targetX, targetY);
    // stores them in cornerPoints and returns their number.
    private static int findPathPoints(final int targetX, final int targetY) {
        int count = 0;
        final int cueX = PoolCanvas.balls[0][0];
        final int cueY = PoolCanvas.balls[0][1];
        // intBuffer holds 4 ints per wall, with words 2 and 3 used as a direction. Both balls are
        // probed 2400 steps along it, and the wall counts only if both probes hit it.
        for (int wall = 0; wall < PoolCanvas.wallCount << 2; wall += 4) {
            final int stepX = PoolCanvas.intBuffer[wall + 2] * 2400;
            final int stepY = PoolCanvas.intBuffer[wall + 3] * 2400;
            if (findWallHit(cueX, cueY, cueX + stepX, cueY + stepY, PoolCanvas.intBuffer[wall + 2], PoolCanvas.intBuffer[wall + 3], wall, true) == wall) {
                final int cueHitX = PoolCanvas.hitX;
                final int cueHitY = PoolCanvas.hitY;
                final int cueHitRatio = PoolCanvas.hitRatio;
                if (findWallHit(targetX, targetY, targetX + stepX, targetY + stepY, PoolCanvas.intBuffer[wall + 2], PoolCanvas.intBuffer[wall + 3], wall, true) == wall) {
                    final int targetHitX = PoolCanvas.hitX;
                    final int targetHitY = PoolCanvas.hitY;
                    final int targetHitRatio = PoolCanvas.hitRatio;
                    final int gap;
                    final int split;
                    // Lengths use whole units (>> 16) so the squares stay in int range. split
                    // places the bank point between the two hits in the ratio cueHitRatio :
                    // targetHitRatio. E.g. gap 60 with ratios 1 and 2 gives split 20. A zero split
                    // skips the wall.
                    if ((split = (gap = ResourceLoader.isqrt((cueHitX - targetHitX >> 16) * (cueHitX - targetHitX >> 16) + (cueHitY - targetHitY >> 16) * (cueHitY - targetHitY >> 16))) * cueHitRatio / (cueHitRatio + targetHitRatio)) != 0) {
                        // A 16.16 delta divided by a whole-unit length gives a 16.16 step per
                        // unit, so alongX * split is back in 16.16.
                        final int alongX = (targetHitX - cueHitX) / gap;
                        final int alongY = (targetHitY - cueHitY) / gap;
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
                            if (findWallHit(cueX, cueY, cueX + dirX * 2400, cueY + dirY * 2400, dirX, dirY, -1, false) == wall && (fromPoint = ResourceLoader.isqrt((pointX - targetX >> 16) * (pointX - targetX >> 16) + (pointY - targetY >> 16) * (pointY - targetY >> 16))) != 0 && findWallHit(pointX, pointY, targetX, targetY, (targetX - pointX) / fromPoint, (targetY - pointY) / fromPoint, -1, false) == -1) {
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
}
