package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public final class PoolCanvas extends Canvas implements Runnable
{
    public static int counter; 

    public static int drawPhase; 

    public static Random random; 

    private static byte[] byteBuffer9; 

    private static byte[] byteBuffer6;

    private static byte[] byteBuffer7; 

    private static byte[] dataBytes;

    public static int frameTime;

    private static byte[] ballData; 

    public static int digitMode = 0; 

    private static int[] ballStates; 

    private static short[] ballPositions; 

    private static Image shadowImage;

    private static int hudTimer = 0;

    private static Image ballImage;

    private static boolean shotPending = false;

    private static int animStep = 5;

    private static short[][] ballFrames; 

    private static int cueIndex; 

    private static int ballCount2; 

    public static int gameMode; 

    public static int controlMode; 

    public static int cueX2;

    public static int cueY2; 

    public static int aimLevel = 2; 

    public static int aimMode; 

    public static int currentPlayer; 

    private static int[] ballGroups = {0,0};

    private static int angle; 

    private static Image hudImage; 

    private static Image arrowImage2;

    private static Image ballSheet; 

    public static Pool3 pool; 

    public static byte[][] ballCounters; 

    public static boolean needsRedraw; 

    private static Image[] ballImages; 

    private static int viewPitch; 

    private static int viewYaw; 

    private static int viewRoll; 

    private static int aimActive; 

    private static int cueX; 

    private static int cueY;

    private static Image backBuffer; 

    private static Graphics backGraphics; 

    private static int[] sineTable; 

    private static int ballVelY; 

    private static int ballSpin; 

    private static int aimAngle; 

    private static boolean aimHighlight; 

    private static int aimIndex; 

    private static int animOffset; 

    private static int dirtyFlags; 

    private static int[][] balls; 

    private static int pathPointCount; 

    private static int frameIndex; 

    private static int[] pathPoints; 

    private static int aimOverride; 

    private static int bestPocket; 

    private static int bestX;

    private static int bestY; 

    private static Background background;

    private static Mesh[] meshes; 

    private static Transform[] transforms; 

    private static Camera camera; 

    private static Transform cameraTransform; 

    private static Graphics3D graphics3D; 

    private static int[] ballIndexes; 

    private static byte bottleCount; 

    private static byte[] ballVisible; 

    private static boolean bottlesHidden; 

    private static boolean positionInterpolated;

    private static float floatValue; 

    private static void drawBalls(Graphics graphics)
    {
        int bottleX = 0;
        int bottleY = 0;
        int[] projected = new int[3];
        // Index 48 of a frame is a one-shot sound flag after the 16 x,y,z triples, so it is
        // cleared before playing to sound once per frame.
        if (ballFrames[frameIndex][48] != 0) {
            ballFrames[frameIndex][48] = (short) 0;
            SoundPlayer.playEffect(1);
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

                            // The frame before cueIndex is not blended from.
                            if (prevFrameIndex != cueIndex) { 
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
                                positionInterpolated = true;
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
                        if (i == 0 || (balls[i][17] == 101 && aimActive != 0)) {
                            int height = ballFrames[frameIndex][i * 3 + 2];
                            
                            if (shotPending && frameIndex != cueIndex) {
                                int prevFrameIndex = frameIndex - 1;
                                if (prevFrameIndex < 0) {
                                    prevFrameIndex = 23; 
                                }
                                int currentHeight = height;
                                short prevHeight = ballFrames[prevFrameIndex][i * 3 + 2];
                                height = prevHeight + (currentHeight - prevHeight) * (5 - animStep) / 5;
                                // Ends the pending shot when the ball at offset ballCount2 still
                                // shows height from the blend but rests on the floor in the
                                // current frame.
                                if ((i * 3) == ballCount2 && height > 0 && currentHeight == 0) {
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
                        int size = (int) (12.0F * floatValue / (depth >> 14));
                        if (++size > 32) {
                            size = 32;
                        }
                        if (size < 2) {
                            size = 2;
                        }
                        int lift = ((-sineTable[viewPitch & 511] * size) >> 17) + (size >> 1);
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
                        if (size > 8 && aimActive != 0 && z > -1) {
                            // Subtraction binds before the shift, so this is (32 - size) * 4: a
                            // 4-byte record of clip width, clip height, x offset and y offset.
                            // Size 32 gives record 0, size 2 gives byte 120, so the table needs 31
                            // records.
                            int frame = 32 - size << 2;
                            int shadowClipY = shadowY + (size - (byteBuffer6[frame + 1] & 0xFF) + 2);
                            graphics.setClip(shadowX, shadowClipY, byteBuffer6[frame + 0] & 0xFF, byteBuffer6[frame + 1] & 0xFF);
                            graphics.drawImage(shadowImage, shadowX - (byteBuffer6[frame + 2] & 0xFF), shadowClipY - (byteBuffer6[frame + 3] & 0xFF), 20);
                        }
                        // Depth-sorted buckets, each a linked list through balls[][26]
                        int bucket;
                        // Without the 3D view buckets follow ball index, so ball 0 lands in the
                        // lowest bucket and is drawn last, on top.
                        if (aimActive == 0) {
                            balls[i][20]++;
                            bucket = i;
                        } else {
                            // Equal to projected depth >> 5, so each bucket covers 32 depth units
                            // and is at least 1 here.
                            bucket = depth >> 19;
                        }
                        int previous = -1;
                        int next = ballStates[bucket];
                        // Each bucket list stays ordered by decreasing depth, so within a bucket
                        // farther balls come first and are drawn under nearer ones.
                        while (next >= 0 && balls[next][23] > depth) {
                            previous = next;
                            next = balls[next][26];
                        }
                        if (previous < 0) {
                            balls[i][26] = ballStates[bucket];
                            ballStates[bucket] = i;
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
            if ((dirtyFlags & 2) != 0) {
                graphics.setClip(0, 0, 240, 320);
                if (cueY2 == 33) {
                    graphics.setColor(0xffffff);
                    for (int point = 0; point < pathPointCount - 1; point++) {
                        drawEdge(graphics, pathPoints[point * 2 + 0], pathPoints[point * 2 + 1], pathPoints[point * 2 + 2], pathPoints[point * 2 + 3], 0xffffff, true, false);
                    }
                } else {
                    drawTrajectory(graphics, aimMode * 12);
                }
                // The trajectory request in bit 2 is served once and then cleared.
                dirtyFlags &= 0xFFFFFFFD;
            }
            if (cueY2 == 33 && bestPocket >= 0) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xffffff);
                for (int point = 0; point < pathPointCount - 1; point++) {
                    drawEdge(graphics, pathPoints[point * 2 + 0], pathPoints[point * 2 + 1], pathPoints[point * 2 + 2], pathPoints[point * 2 + 3], 0xffffff, false, true);
                }
                graphics.setColor(16711680);
                drawEdge(graphics, balls[aimOverride][0], balls[aimOverride][1], bestX, bestY, 16711680, true, true);
            }
            // Buckets are drawn from the highest index down, so farther buckets are painted first
            // and nearer balls overlap them.
            for (int bucket = maxBucket; bucket >= minBucket; bucket--) {
                if (ballStates[bucket] >= 0) {
                    int ball = ballStates[bucket];
                    // Emptying each bucket head to -1 as it is drawn leaves ballStates ready for
                    // the next call, whose insertion assumes -1 means empty.
                    ballStates[bucket] = -1;
                    do {
                        int drawX = balls[ball][18];
                        int drawY = balls[ball][19];
                        int size = balls[ball][20];
                        short height = ballFrames[frameIndex][ball * 3 + 2];
                        int imageIndex = balls[ball][25];
                        if (balls[ball][17] == 100) {
                            drawBottle(graphics, drawX, drawY, ball);
                        } else {
                            // A negative height moves the sprite down by that amount and clips off
                            // the same number of bottom rows, e.g. size 10, height -3 leaves 7
                            // visible rows.
                            if (height < 0) {
                                drawY -= height;
                                graphics.setClip(drawX, drawY, size, size + height);
                            } else {
                                graphics.setClip(drawX, drawY, size, size);
                            }
                            int frame = 32 - size << 2;
                            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                            graphics.drawImage(ballImages[imageIndex], drawX - (ballData[frame + 2] & 0xFF), drawY - (ballData[frame + 3] & 0xFF), 20);
                        }
                    } while ((ball = balls[ball][26]) >= 0);
                }
            }
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("Error in polyjsr drawballs() .. ").append(exception).toString());
        }
    }

    private static void drawBottle(Graphics graphics, int x, int y, int ball) {
        if (aimActive == 0 && bottlesHidden) {
            return;
        }
        int bottle = -1;
        // With no match the bottle is not drawn; if several match, the last index wins.
        for (int i = 0; i < bottleCount; i++) {
            if (ballIndexes[i] == ball) {
                bottle = i;
            }
        }
        if (bottle < 0) {
            return;
        }
        if (((Node) meshes[bottle]).isRenderingEnabled() == false) { // First time this bottle is drawn
            transforms[bottle].postTranslate(x, y, -7.0f);
            ((Node) meshes[bottle]).setRenderingEnable(true);
        }

        // balls[ball][5] holds the height copied in drawBalls; a value of 1 resets the transform
        // and tips the bottle 90 degrees about the axis in [3] and [4].
        if (balls[ball][5] != 0 && ballVisible[bottle] <= 0) {
            if (balls[ball][5] == 1) {
                transforms[bottle].setIdentity();
                transforms[bottle].postTranslate(x, y, 0);
                transforms[bottle].postRotate(90, balls[ball][3], balls[ball][4], 0);
                ballVisible[bottle] = (byte)1;
                balls[ball][2] = 0;
            } else if ((balls[ball][2]) < 20) {
                transforms[bottle].postRotate(balls[ball][2] >> 16, balls[ball][3], balls[ball][4], 1.0f);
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
            graphics3D.render(meshes[bottle], transforms[bottle]);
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
        ControlPanel.panelState = 1;
        graphics.setClip(0, 0, 240, 320);
        drawBackdrop(graphics);
        // Eight points where the first and last are both the origin, so the seven edges drawn
        // below close the outline.
        byte[] byteBuffers = { // Outline points for the highlighted pocket
            0, 0, 36, 0, 27, 10, 49, 32, 32, 49, 10, 27, 0, 36, 0, 0
        };

        if (aimHighlight && aimIndex != -1) {
            graphics.setClip(0, 0, 240, 320);
            // Pocket coordinates become 16.16 fixed point; each sign flips so the outline points
            // away from the pocket's side, and 655360 is a 10-unit inset.
            int pocketX = ballPositions[aimIndex * 2] << 16;
            int pocketY = ballPositions[aimIndex * 2 + 1] << 16;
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
                        pocketX + (byteBuffers[i * 2] << 16) * signX + signX * 655360,
                        pocketY + (byteBuffers[i * 2 + 1] << 16) * signY + signY * 655360,
                        pocketX + (byteBuffers[i * 2 + 2] << 16) * signX + signX * 655360,
                        pocketY + (byteBuffers[i * 2 + 3] << 16) * signY + signY * 655360,
                        16777215,
                        true,
                        false);
            }
        }
        drawBalls(graphics);
        if (aimActive != 0) {
            graphics.setClip(0, 0, 240, 320);
            drawCushionTops(graphics);
        }

        if (shotPending && cueY2 == 12) {
            // Counts 5, 4, 3, 2, 1 and back to 5 after drawBalls, so the next frame uses the next
            // blend weight.
            animStep--;
            if (animStep == 0) {
                animStep = 5;
            }
        }
        if ((cueY2 == 3 || cueY2 == 38 || cueY2 == 39 || cueY2 == 7 || cueY2 == 8 || cueY2 == 42 || cueY2 == 43 || cueY2 == 10 || cueY2 == 40 || cueY2 == 4 || cueY2 == 5) && hudTimer == 0) {
            drawCueStick(graphics, angle);
        }

        if (cueY2 != 12) {
            drawHud(graphics, 1);
        }

        paintScreen(graphics);
    }

    private static void drawBackdrop(Graphics graphics) {
        if (aimActive != 0 && cueY2 == 3) {
            draw3DRoom2(graphics, viewPitch, viewYaw, cueX, cueY, viewRoll);
            return;
        }
        // The room is rendered into backBuffer only when needsRedraw is set and otherwise copied;
        // the aim view with cueY2 of 3 redraws it directly every frame.
        if (needsRedraw) {
            needsRedraw = false;
            draw3DRoom2(backGraphics, viewPitch, viewYaw, cueX, cueY, viewRoll);
        }
        graphics.drawImage(backBuffer, 0, 0, 20);
    }

    private static void drawCueStick(Graphics graphics, int cueAngle) {
        graphics.setClip(0, 0, 240, 320);
        int x2;
        int y2;
        int tipX;
        int tipY;
        if (aimActive == 0) {
            int size = balls[0][20];
            int x = balls[0][18] + (size >> 1);
            int y = balls[0][19] + (size >> 1);
            // The line starts one sprite size out from the cue ball centre along the angle and
            // runs 150 pixels; three offset lines give it thickness.
            x2 = x + (sampleSine(cueAngle) * size >> 16); 
            y2 = y + (sampleCosine(cueAngle) * size >> 16);
            tipX = x2 + (sampleSine(cueAngle) * 150 >> 16);
            tipY = y2 + (sampleCosine(cueAngle) * 150 >> 16);
            graphics.setColor(10057506);
            graphics.drawLine(x2, y2, tipX, tipY);
            graphics.drawLine(x2 + 1, y2, tipX + 1, tipY);
            graphics.drawLine(x2, y2 + 1, tipX + 1, tipY + 1);
        } else {
            // This translate must be undone at the end of the branch or every later drawing is
            // shifted by animOffset.
            graphics.translate(0, animOffset);
            int colorA;
            int colorB;
            int colorC;

            switch (aimLevel) { // Cue colours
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
                ControlPanel.backGraphics = graphics;
                ControlPanel.drawText(1, y - 6, 0, ControlPanel.messageBytes, 0, ControlPanel.messageBytes.length, 0, 20);

                // Skip trailing blanks of the first three characters
                int textEnd = 3;
                while (textEnd > 0 && ControlPanel.messageBytes[textEnd-1] <= ' ') textEnd--;

                panelWidth = ControlPanel.measureText(0, ControlPanel.messageBytes, 0, textEnd);
                panelHeight = ControlPanel.textWidth(0) - 10;
            }
            else {
                // byteBuffer9 holds 4-byte records: bytes 0 to 3 for the left panel, 4 to 7 for
                // the right panel, 8 to 11 for the turn marker.
                graphics.setClip(1, y, byteBuffer9[0] & 0xFF, byteBuffer9[1] & 0xFF);
                graphics.drawImage(hudImage, 1 - (byteBuffer9[2] & 0xFF), y - (byteBuffer9[3] & 0xFF), 20);
                panelWidth = byteBuffer9[0] & 0xFF;
                panelHeight = byteBuffer9[1] & 0xFF;
            }

            // Group icon of the first player
            if (shortPanel || cueX2 != 2) {
                int groupIcon = ballGroups[0];
                // While ballVelY is set and ballSpin is zero, the current player's icon is
                // replaced by icon 2.
                if (ballVelY != 0 && ballSpin == 0 && currentPlayer == 0) {
                    groupIcon = 2;
                }
                // Only icon records 0 to 2 exist, so any other group value draws no icon.
                if (groupIcon >= 0 && groupIcon < 3) {
                    int iconX = (1) + panelWidth + 2;
                    int iconFrame = groupIcon << 2;
                    graphics.setClip(iconX, y, byteBuffer7[iconFrame + 0] & 0xFF, byteBuffer7[iconFrame + 1] & 0xFF);
                    graphics.drawImage(arrowImage2, iconX - (byteBuffer7[iconFrame + 2] & 0xFF), y - (byteBuffer7[iconFrame + 3] & 0xFF), 20);
                }
            }

            if (shortPanel) {
                if (controlMode != 1) {
                    ControlPanel.backGraphics = graphics;
                    ControlPanel.digitBuffer[200] = ballCounters[ControlPanel.selectedRow][ControlPanel.selectedCol];
                    int textLength = ControlPanel.measureBuffer(ControlPanel.digitBytes, 0, 1, 54);
                    // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the counter ends at x 238.
                    ControlPanel.drawText(238, y, 1, ControlPanel.digitBytes, 0, textLength, 0, 24);
                }
            } else {
                // Right-hand panel of the second player
                int x = 240 - ((byteBuffer9[4] & 0xFF) + 1);
                graphics.setClip(x, y, byteBuffer9[4] & 0xFF, byteBuffer9[5] & 0xFF);
                graphics.drawImage(hudImage, x - (byteBuffer9[6] & 0xFF), y - (byteBuffer9[7] & 0xFF), 20);

                if (cueX2 != 2) {
                    int groupIcon = ballGroups[1];
                    if (ballVelY != 0 && ballSpin == 0 && currentPlayer == 1) {
                        groupIcon = 2;
                    }
                    if (groupIcon >= 0 && groupIcon < 3) {
                        int iconFrame = groupIcon << 2;
                        int iconX = 240 - (((byteBuffer9[4] & 0xFF) + 1) + (byteBuffer7[iconFrame + 0] & 0xFF) + 2);
                        graphics.setClip(iconX, y, byteBuffer7[iconFrame + 0] & 0xFF, byteBuffer7[iconFrame + 1] & 0xFF);
                        graphics.drawImage(arrowImage2, iconX - (byteBuffer7[iconFrame + 2] & 0xFF), y - (byteBuffer7[iconFrame + 3] & 0xFF), 20);
                    }
                }
            }

            // Marker under the current player's panel
            int markerX;
            if (currentPlayer == 0) {
                markerX = 1;
            } else {
                markerX = 240 - ((byteBuffer9[8] & 0xFF) + 1);
            }

            graphics.setClip(markerX, y + panelHeight - 4, byteBuffer9[8] & 0xFF, byteBuffer9[9] & 0xFF);
            graphics.drawImage(hudImage, markerX - (byteBuffer9[10] & 0xFF), y + panelHeight - (byteBuffer9[11] & 0xFF) - 3, 20);
        }

        if (!shortPanel && cueX2 == 2 && gameMode != 3) {
            int sheetX = 93;
            graphics.setClip(92, 0, 55, 320);
            graphics.setGrayScale(255);
            // Up to 7 the selected cell stays at the left of the 55-pixel window; beyond that the
            // square moves right by 18 pixels per step.
            if (aimAngle > 7) {
                graphics.fillRect(92 + (aimAngle - 7) * 18, y - 1, 18 + 1, 18 + 1);
                sheetX = 93 + ((aimAngle - 7) * 18);
            } else {
                graphics.fillRect(92, y - 1, 18 + 1, 18 + 1);
            }
            // Cells are 18 pixels wide, so the cell for aimAngle always lands at sheetX, inside
            // the white square. For aimAngle 9 the square is at 128 and the sheet is drawn at 129
            // - 144 = -15, putting cell 9 at 129.
            graphics.drawImage(ballSheet, sheetX - (aimAngle - 1) * 18, y, 20);
        }
    }
}
