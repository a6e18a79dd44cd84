package unnamed;

import com.iplay._3dpool3.Pool3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game, input and screen state all live in static fields, so every instance shares one game.
 */
public final class PoolCanvas extends Canvas implements Runnable {
    public static Pool3 pool;
    public static ControlPanel board;
    // Thread
    public static Thread         gameThread;
    public static int           drawPhase;
    // Back buffer
    private static Image  backBuffer;
    private static Graphics backGraphics;
    public static Image         aimMarker;
    // Set to 1 when loading a resource stage fails
    public static int           frameTime;
    // GAME STATE
    private static int           lastScreen = -1;
    public static int           digitMode = 0;
    private static boolean        shotPending = false;
    public static int           gameMode;
    public static int           controlMode;
    public static int           ruleSet;
    /** Current screen state, selects what paintScreen draws */
    public static int           screenState;
    public static int           cameraMode;
    // Countdown in frames, the screen changes when it reaches 0
    private static int           waitFrames;
    private static int           bounceTimer;
    public static int aimLevel = 2;

    public static int aimMode;

    private static int           lastPlayer;

    /** Current player (0 or 1) */
    public static int           currentPlayer;
    public static int           cueStrength;
    private static int           consecutiveHits;
    public static int[]         playerStats;
    private static int           spinY;
    private static int           spinX;
    private static int           swerveAmount;
    private static int           jumpAmount;
    public static int           colorIndex;
    public static int           selectedBall = -1;

    public static int           activeBall2;

    private static short[]       frameData;
    public static int           inputMask = 6;

    private static int           aimActive;
    private static int[]        ballStates;
    private static int           animStep2;
    private static int           ballVelY;
    private static int           ballSpin;

    private static boolean        resultPending;
    private static int           aimIndex;
    private static int           expectedResult;

    private static int[]        angleTable;
    private static int[][]       balls;
    private static short[][]      ballFrames;
    private static int[]        cornerPoints;
    private static int           cpuTurns;
    // BALL SPRITES
    /** Ball sprites, indices 0-15 */
    private static Image[] ballImages;
    private static byte[]        ballData;
    private static Image         shadowImage;
    private static byte[]        byteBuffer6;
    private static byte[]        byteBuffer7;
    private static byte[]        byteBuffer8;
    private static byte[]        byteBuffer9;
    // UI IMAGES (buttons, menus, HUD elements)
    private static Image  buttonImage;
    private static Image  menuButtonImage;
    private static Image  ballImage2;
    private static Image  menuImage;
    private static Image  buttonImage2;
    private static Image  holeImage;
    private static Image  arrowImage;
    private static Image  arrowImage2;
    private static Image  cueImage;
    private static Image  ballSheet;
    private static Image  helpImage;
    private static Image  frameImage;
    private static Image  hudImage;
    private static Image  borderImage;
    private static short[] challengeData;
    /**
     * Paint screen background/UI based on current screen state
     */
    private static void paintScreen(Graphics g) {
        // Some states advance the game while painting. Countdown states decrement waitFrames once
        // per paint and call setScreen when it reaches 0, so their timing is counted in painted
        // frames. waitFrames must be positive on entry: the test is == 0, so a count that starts
        // at 0 goes negative and never fires.
        switch (screenState) {
            case 1:
                if (gameMode == 1 && currentPlayer != lastPlayer) {
                    ControlPanel.drawPanel(g);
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
                    if (swerveAmount != 0) {
                        g.drawImage(buttonImage2, 204, 170, Graphics.VCENTER | Graphics.RIGHT);
                    } else if (jumpAmount != 0) {
                        g.drawImage(holeImage, 204, 170, Graphics.VCENTER | Graphics.RIGHT);
                    } else {
                        g.drawImage(ballImage2, 204, 170, Graphics.VCENTER | Graphics.RIGHT);
                    }
                    g.drawImage(arrowImage, 203, 108, Graphics.TOP | Graphics.LEFT);
                    // The clip leaves out the bottom text row (font height plus 1 pixel), so the
                    // cue bar never draws over it.
                    g.setClip(0, 0, 240, 320 - (ControlPanel.fontHeight(1) + 1));
                    g.setColor(162, 0, 6);
                    g.fillRect(218, 146, 6, 128);
                    g.drawImage(cueImage, 216, 142, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, 240, 320);
                    if (swerveAmount == 0 && jumpAmount == 0) {
                        // spin point on the cue ball
                        int dotX = 203 + (15 + spinX);
                        int dotY = 108 + (16 - spinY);
                        g.setColor(0);
                        g.fillRect(dotX - 1, dotY - 1, 3, 3);
                    } else {
                        // byteBuffer8 holds three 4-byte records (clip width, clip height, source
                        // x, source y). Offset 0 is for swerve above 0, 4 for swerve below 0 and 8
                        // for jump. Masking with 0xFF reads each byte as 0-255. iconY and both
                        // iconX shifts use byte 1, the height from the first record.
                        int iconY = 108 - (byteBuffer8[1] & 0xFF);
                        int frame = 0;
                        if (jumpAmount != 0) {
                            frame = 8;
                            iconX = 219 - ((byteBuffer8[1] & 0xFF) >> 1);
                        } else if (swerveAmount < 0) {
                            frame = 4;
                            iconX = 235 - (byteBuffer8[1] & 0xFF);
                        }
                        // Clipping to the record's size and shifting the sheet back by its source
                        // offset shows just one frame of helpImage.
                        g.setClip(iconX, iconY, byteBuffer8[frame + 0] & 0xFF, byteBuffer8[frame + 1] & 0xFF);
                        g.drawImage(helpImage, iconX - (byteBuffer8[frame + 2] & 0xFF), iconY - (byteBuffer8[frame + 3] & 0xFF), Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(0, 0, 240, 320);
                    ControlPanel.drawOverlay(g, false);
                    ControlPanel.drawHints(g);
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
                    g.drawImage(menuImage, 204, 170, Graphics.VCENTER | Graphics.RIGHT);
                    g.drawImage(arrowImage, 203, 108, Graphics.TOP | Graphics.LEFT);
                    // The marker image holds two frames stacked. The first clip shows rows 0-5 at
                    // y 157; the second draws the image 5 pixels higher, so rows 5-10 show at y
                    // 188.
                    g.setClip(229, 157, 9, 6);
                    g.drawImage(aimMarker, 229, 157, Graphics.TOP | Graphics.LEFT);
                    g.setClip(229, 188, 9, 6);
                    g.drawImage(aimMarker, 229, 183, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, 240, 320 - (ControlPanel.fontHeight(1) + 1));
                    g.setColor(0);
                    // Tick marks sit 31 pixels apart at y 142, 173 and 204.
                    g.fillRect(211, 204, 16, 1);
                    g.fillRect(211, 173, 16, 1);
                    g.fillRect(211, 142, 16, 1);
                    g.setColor(162, 0, 6);
                    // With aimMode 2 the cue's top is at y 142, and each step of aimMode moves cue
                    // and bar 1 pixel down. The bar starts 4 pixels below the cue's top.
                    g.fillRect(218, 142 + (aimMode - 2) + 4, 6, 128);
                    g.drawImage(cueImage, 216, 142 + (aimMode - 2), Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, 240, 320);
                    ControlPanel.drawOverlay(g, false);
                    ControlPanel.drawHints(g);
                    return;
                }
            case 6:
                ControlPanel.drawPanel(g);
                waitFrames--;
                if (waitFrames == 0) {
                    setScreen(0);
                    return;
                }
                break;
            case 7:
            case 8:
            case 38:
            case 39:
                g.setClip(0, 0, 240, 320);
                if ((ControlPanel.overlayMode == 2 || ControlPanel.overlayMode == 1) && cameraMode == 0) {
                    ControlPanel.drawOverlay(g, true);
                }
                g.setClip(0, 0, 240, 320);
                g.drawImage(menuButtonImage, 238, 319, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            case 10:
            case 40:
                // Nothing extra is drawn unless overlayMode is 1 or 2 and cameraMode is 0 or 1.
                if (ControlPanel.overlayMode != 2 && ControlPanel.overlayMode != 1 || cameraMode != 0 && cameraMode != 1) {
                    break;
                }
                ControlPanel.drawOverlay(g, true);
                return;
            case 11:
                g.setClip(0, 0, 240, 320);
                // In gameMode 0, player 1's turn draws no button and no aim marker.
                if (gameMode == 0 && currentPlayer == 1) {
                    break;
                }
                g.drawImage(buttonImage, 2, 319, Graphics.BOTTOM | Graphics.LEFT);
                if (aimActive == 0) {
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
                    ControlPanel.drawPanel(g);
                    return;
                }
                if (shotPending) {
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(menuButtonImage, 238, 319, Graphics.BOTTOM | Graphics.RIGHT);
                    ControlPanel.drawOverlay(g, true);
                    return;
                }
                g.setClip(0, 0, 240, 320);
                if ((ControlPanel.overlayMode == 2 || ControlPanel.overlayMode == 1) && cameraMode == 1) {
                    ControlPanel.drawOverlay(g, true);
                }
                g.setClip(0, 0, 240, 320);
                g.drawImage(menuButtonImage, 238, 319, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            case 13:
                ControlPanel.drawPanel(g);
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
                    // Below 5 with ruleSet 0, values 1 to 3 clear ballVelY and ballSpin, and 4
                    // also puts the cue ball back. Any other value stays on this screen. Other
                    // rule sets put the cue ball back for every value below 5.
                    if (animStep2 < 5) {
                        if (ruleSet == 0) {
                            if (animStep2 != 1 && animStep2 != 2 && animStep2 != 3) {
                                if (animStep2 == 4) {
                                    if (gameMode != 3 && controlMode != 1) {
                                        ballVelY = 1;
                                        ballSpin = 0;
                                    }
                                    resetCueBall();
                                    setScreen(0);
                                    return;
                                }
                                break;
                            }
                            ballVelY = 1;
                            ballSpin = 0;
                            setScreen(0);
                            return;
                        }
                        resetCueBall();
                        setScreen(0);
                        return;
                    }
                    // A value of 5 ends the rack. ruleSet 2 re-racks and continues; the other rule
                    // sets wait 50 frames on screen 15.
                    if (animStep2 == 5) {
                        if (ruleSet == 2) {
                            resetRack();
                            // When balls[0][21] is 0, the cue ball is placed again and animStep2
                            // is set to 4.
                            if (balls[0][21] == 0) {
                                resetCueBall();
                                animStep2 = 4;
                            }
                            setScreen(0);
                            return;
                        }
                        // currentPlayer was switched above unless gameMode is 3 or controlMode is
                        // 1, so this tests the player who shoots next.
                        if (gameMode == 1 || gameMode == 0 && currentPlayer == 0) {
                            Sound.play(3);
                        }
                        waitFrames = 50;
                        setScreen(15);
                        return;
                    }
                }
                break;
            case 14:
                ControlPanel.drawPanel(g);
                waitFrames--;
                if (waitFrames == 0) {
                    consecutiveHits = 0;
                    currentPlayer ^= 1;
                    if (ruleSet == 0) {
                        loadLevel(false, false);
                        ballVelY = 1;
                        ballSpin = 0;
                        animStep2 = 4;
                        setScreen(0);
                        return;
                    }
                    if (ruleSet == 2) {
                        // The rack is rebuilt only when balls[5][21] is 0.
                        if (balls[5][21] == 0) {
                            resetRack();
                        }
                        resetCueBall();
                        animStep2 = 4;
                        setScreen(0);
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
                                setScreen(6);
                            } else {
                                setScreen(0);
                            }
                            animStep2 = 4;
                            return;
                        }
                        setScreen(0);
                        return;
                    }
                    cueStrength = 0;
                    setScreen(28);
                    aimActive = 0;
                    return;
                }
                break;
            case 15:
                if (gameMode != 3) {
                    ControlPanel.drawPanel(g);
                }
                waitFrames--;
                if (waitFrames == 0) {
                    // activeBall2 is always 1 or 2 here, so the test below depends only on
                    // resultPending and aimIndex.
                    if (gameMode == 0 && currentPlayer == 0) {
                        activeBall2 = 2;
                    } else {
                        activeBall2 = 1;
                    }
                    if (activeBall2 != 0 && resultPending && aimIndex != -1) {
                        if (aimIndex == expectedResult) {
                            setScreen(48);
                        } else {
                            setScreen(49);
                        }
                        // aimIndex goes back to -1 so this result screen is chosen only once.
                        aimIndex = -1;
                        return;
                    }
                    if (controlMode == 2) {
                        setScreen(51);
                        return;
                    }
                    endMatch();
                    setScreen(16);
                    return;
                }
                break;
            case 16:
                ControlPanel.drawPanel(g);
                return;
            case 17:
                ControlPanel.drawPanel(g);
                return;
            case 18:
                ControlPanel.drawPanel(g);
                // This is a one-frame state: it draws the panel once, clears cueStrength and moves
                // on (18 to 20, 19 to 21, 34 to 35).
                cueStrength = 0;
                setScreen(20);
                return;
            case 19:
                ControlPanel.drawPanel(g);
                cueStrength = 0;
                setScreen(21);
                return;
            case 20:
            case 21:
                ControlPanel.drawPanel(g);
                return;
            case 22:
                ControlPanel.drawPanel(g);
                return;
            case 23:
                return;
            case 24:
                ControlPanel.drawPanel(g);
                return;
            case 25:
                ControlPanel.drawPanel(g);
                return;
            case 26:
                ControlPanel.drawPanel(g);
                ControlPanel.drawOverlay(g, false);
                return;
            case 27:
                ControlPanel.drawPanel(g);
                return;
            case 28:
                ControlPanel.drawPanel(g);
                return;
            case 29:
                ControlPanel.drawPanel(g);
                return;
            case 30:
                ControlPanel.drawPanel(g);
                return;
            case 31:
                ControlPanel.drawPanel(g);
                waitFrames--;
                if (waitFrames == 0) {
                    setScreen(0);
                    return;
                }
                break;
            case 32:
                g.setClip(0, 0, 240, 320);
                g.drawImage(borderImage, 2, 319, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(menuButtonImage, 238, 319, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            case 33:
                ControlPanel.drawPanel(g);
                ControlPanel.drawOverlay(g, false);
                break;
            case 34:
                ControlPanel.drawPanel(g);
                cueStrength = 0;
                setScreen(35);
                return;
            case 35:
            case 36:
                ControlPanel.drawPanel(g);
                return;
            case 37:
            case 52:
                ControlPanel.drawPanel(g);
                return;
            case 44:
            case 48:
            case 49:
                ControlPanel.drawPanel(g);
                return;
            case 45:
                g.setClip(0, 0, 240, 320);
                ControlPanel.drawOverlay(g, false);
                return;
            case 51:
                ControlPanel.drawPanel(g);
                return;
            default:
                break;
        }
    }

    /**
     * Draws a wedge of vertical lines that shrink by 2 pixels per column
     */
    private static void drawDiagonalBar(Graphics g, int bx, int by, int blen, int ds) {
        // Each line starts 1 pixel further along and is 2 pixels shorter, so both ends move in by
        // 1 and the wedge stays centred. For example, blen=7 draws lengths 7, 5, 3, 1, and a blen
        // of 0 or less draws nothing.
        while (blen > 0) {
            g.fillRect(bx, by, 1, blen);
            bx += ds;
            by += 1;
            blen -= 2;
        }
    }

    /**
     * Draws a wedge of horizontal lines that shrink by 2 pixels per row
     */
    private static void drawDiagonalBarH(Graphics g, int bx, int by, int blen, int ds) {
        // This is drawDiagonalBar with the axes swapped; ds steps the rows up (-1) or down (1).
        while (blen > 0) {
            g.fillRect(bx, by, blen, 1);
            by += ds;
            bx += 1;
            blen -= 2;
        }
    }

    /**
     * Loads the resources of one loading stage; on failure frameTime is set to 1
     */
    private static void loadScreenAssets(int screenType) {
        // A collection is requested before each stage and between the sprite batches, so earlier
        // buffers can be reclaimed before new allocations.
        System.gc();

        // Any exception stops the stage at that point and sets frameTime to 1. Fields assigned
        // earlier in the stage keep their new values, and the later ones keep their old ones.
        try {
            switch (screenType) {
                case 0:
                    for (int i = 0; i < 8; i++) {
                        ControlPanel.loadSlot(3, i, -1);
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
                    ballStates = new int[8*8];
                    ballFrames = new short[24][51];
                    // This gives 16 rows of 27 ints; paintScreen reads entries 18-21.
                    balls = new int[8*2][27];
                    angleTable = new int[16];
                    break;

                case 3:
                    loadLevel(true,true);
                    cornerPoints = new int[300];
                    break;

                case 4:
                    helpImage = Image.createImage("/spinjump.png");
                    // These are the three 4-byte records that screen 4 reads for the swerve and
                    // jump icons.
                    byteBuffer8 = ResourceLoader.loadBytes("/spinjump.bin" ,12);
                    frameImage = Image.createImage("/rip.png");
                    loadLanguageImages(ControlPanel.language, true);
                    aimMarker = Image.createImage("/mys.png");
                    ballSheet = Image.createImage("/9balls.png");
                    borderImage = Image.createImage("/cam.png");
                    break;
                case 5:
                    setupScene();

                    // icons2 is used only when ruleSet is not 0 and controlMode is not 1.
                    if(ruleSet!=0 && controlMode!=1)arrowImage2 = Image.createImage("/icons2.png");
                    else arrowImage2 = Image.createImage("/icons.png");
                    byteBuffer7 = ResourceLoader.loadBytes("/icons.bin" ,12);
                    arrowImage = Image.createImage("/cueball.png");

                    if (gameMode==4) {
                        setupChallenge();
                    }

                    break;

                case 6:

                    byte[] shadowPalette = ResourceLoader.loadBytes("/shadpals.bin" ,48);

                    byte[] shadowData = ResourceLoader.loadBytes("/shadow.png", 288);

                    // selectedBall values 0-3 give the same colorIndex. Any other value, including
                    // the initial -1, keeps the previous colorIndex.
                    switch(selectedBall) {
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

                    byteBuffer6 = ResourceLoader.loadBytes("/shadow.bin" , 100);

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
            frameTime = 1;
        }
    }

    /**
     * Language codes 0-4 map to a file suffix, and any other code loads nothing. With isGamePlay0
     * false it loads the four control labels drawn in screens 4 and 5; with true it loads the HUD
     * image and its data.
     */
    private static void loadLanguageImages(int _lang, boolean isGamePlay0) {
        int _staticTransfer = 0;
        String lang = "_en";
        switch(_lang) {
            case 0:
                lang = "_en";
                // _staticTransfer serves both as the known-language flag and as the byte count for
                // the hud data.
                _staticTransfer = 12;
                break;
            case 1:
                lang = "_fr";
                _staticTransfer = 12;
                break;
            case 2:
                lang = "_de";
                _staticTransfer = 12;
                break;
            case 3:
                lang = "_it";
                _staticTransfer = 12;
                break;
            case 4:
                lang = "_es";
                _staticTransfer = 12;
                break;
        }
        // Exceptions are dropped here without touching frameTime, so files before a missing one
        // stay loaded and the rest keep their old images.
        if (_staticTransfer!=0) try {
            if (!isGamePlay0) {
                ballImage2 = Image.createImage("/spin"+lang+".png");
                menuImage = Image.createImage("/power"+lang+".png");
                buttonImage2 = Image.createImage("/swerve"+lang+".png");
                holeImage = Image.createImage("/jump"+lang+".png");
            } else {
                hudImage = Image.createImage("/hud"+lang+".png");
                byteBuffer9 = ResourceLoader.loadBytes("/hud"+lang+".bin",_staticTransfer);
            }

            return;
        } catch(Exception loadException) {
        }
    }
}
