package unnamed;

import com.iplay._3dpool3.Pool3;

import javax.microedition.lcdui.Canvas;

public final class PoolCanvas extends Canvas implements Runnable {
    public static Pool3 pool;
    public static int frameTime;
    private static int[] intBuffer;
    private static int targetX;
    private static int targetY;
    private static short[] ballPositions;
    private static byte cushionPointCount;
    private static boolean shotPending = false;
    private static int cueIndex;
    private static int trackedBallSlot;
    private static int levelO;
    private static int lastIndex;
    private static int levelQ;
    public static int controlMode;
    public static int idleTicks;
    private static int angle;
    public static int selectedBall = -1;
    public static int bonusTimer;
    private static int[] lastPositions = new int[32];
    private static short[] frameData;
    private static int dataLength;
    private static int aimActive;
    private static int aimTicks;
    private static boolean aiEnabled;
    private static int activeBall;
    private static boolean allowFoul;
    private static int expectedResult;
    private static int activeBallCount;
    private static int[] angleTable;
    /**
     * Per-ball ints: 0-2 are position and 3-5 are velocity, both in 16.16. 6-8 hold the
     * displacement for one pass and 11-13 the position before that pass. 17 is a kind code tested
     * against 100, 101 and 255. 21 is the table state (1 on table, 2 sinking, 0 gone) and 22 is
     * the moving flag.
     */
    private static int[][] balls;
    private static int backFrame; // ring buffer index into ballFrames
    /**
     * Each row holds x, y and z, rounded to whole units, for 16 balls at 3*i, plus an event flag
     * at 48. The flag is 1 when a ball dropped into a pocket and 2 when one left over a cushion.
     * An x of -32768 marks a ball that is gone.
     */
    private static short[][] ballFrames;
    private static int anyMoving;

    // Advances the ball physics and records the ball positions into the replay buffers.
    private static void simulateStep() {
        final int IDX_CUE_BALL = 0;
        // trackedBallSlot is a ballFrames slot (ball*3), so dividing by 3 yields the ball index.
        int trackedBall = trackedBallSlot / 3;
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
            frameData[dataIndex++] = (short) aimActive;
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
                            if (i == trackedBall && shotPending && cueIndex == -1) {
                                // Records the ring slot where the tracked ball first touches down
                                // after the shot.
                                if (ball[2] <= 0 && ball[5] <= 0)
                                    cueIndex = backFrame;
                            }
                            if (ball[2] < 0) {
                                ball[2] = 0;
                                ball[5] = 0;
                                // Keeps the displacement equal to the movement actually made after
                                // clamping to the floor.
                                ball[8] = ball[2] - ball[13];
                            }

                            for (int j = 0; j < cushionPointCount * 2; j += 2) {
                                int x = ball[0] - (ballPositions[j] << 16);
                                // Differences are taken in 1/64 units so the squares fit in an
                                // int. 3211264 is 1792 squared (28 units) and 802816 is 896
                                // squared (14 units).
                                x >>= 10;
                                int y = ball[1] - (ballPositions[j + 1] << 16);
                                y >>= 10;
                                int dist2 = x * x + y * y;
                                if (dist2 < 3211264 && aimActive < 9) {
                                    // The approach hint is raised only when the ball moves towards
                                    // the pocket on both axes and no hint is already showing.
                                    if ((ball[3] >= 0 && x < 0 || ball[3] < 0 && x > 0) &&
                                            (ball[4] >= 0 && y < 0 || ball[4] < 0 && y > 0)) {

                                        aimActive = 9 + (j >> 1);
                                        aimTicks = 34;
                                    }
                                }
                                if (dist2 < 802816) {
                                    if (selectedBall == 3) {
                                        short ballx = ballPositions[j];
                                        int bally = ballPositions[j + 1] - ballPositions[3];
                                        int len = ResourceLoader.isqrt(ballx * ballx + bally * bally);
                                        int dirx = (ballx << 16) / len;
                                        int diry = (bally << 16) / len;
                                        // Places the ball 12 units from the pocket point along the
                                        // normalised vector, rather than on the point itself.
                                        ball[0] = (ballPositions[j] << 16) + dirx * 12;
                                        ball[1] = (ballPositions[j + 1] << 16) + diry * 12;
                                    } else {
                                        ball[0] = ballPositions[j] << 16;
                                        ball[1] = ballPositions[j + 1] << 16;
                                    }
                                    ballFrames[backFrame][48] = 1;
                                    // angleTable collects, in order, the kind of every ball
                                    // removed; activeBallCount is its length.
                                    angleTable[activeBallCount] = ball[17];
                                    activeBallCount++;
                                    if (ball[17] == 255) {
                                        expectedResult = j >> 1;
                                    }
                                    ball[21] = 2;
                                    ball[2] = -6;
                                    ball[22] = 0;

                                    aimActive = 9 + (j >> 1);
                                    aimTicks = 34;
                                    aiEnabled = false;
                                    if (shotPending) {
                                        cueIndex = backFrame;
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
                            long dmx = ballK[6];
                            long dmy = ballK[7];
                            int mag = ResourceLoader.isqrt((int) (dmx * dmx + dmy * dmy >> 16));
                            int unitx = 0;
                            int unity = 0;
                            if (mag != 0) {
                                unitx = (int) (dmx / mag);
                                unity = (int) (dmy / mag);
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
                                    int dist2;
                                    if (k == 0 || balls[k][17] == 101) {
                                        int dx = ballK[0] - balls[l][0] >> 10;
                                        int dz = ballK[2] - balls[l][2] >> 10;
                                        if (flatOnly)
                                            dist2 = dx * dx + dy * dy;
                                        else
                                            dist2 = dx * dx + dy * dy + dz * dz;
                                        // 1536 in 1/64 units is 24, the contact distance. The
                                        // 12-unit offsets and the /12 below use the same scale.
                                        if (dist2 < 384 * 4 * 384 * 4) {
                                            // Remembers the first ball the cue ball reaches,
                                            // before any impulse.
                                            if (k == 0 && activeBall < 0)
                                                activeBall = l;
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
                                                int ex = ballK[0] - (ballK[6] * mid >> 11) - (balls[l][0] - (balls[l][6] * mid >> 11)) >> 10;
                                                int ey = ballK[1] - (ballK[7] * mid >> 11) - (balls[l][1] - (balls[l][7] * mid >> 11)) >> 10;
                                                int ez = ballK[2] - (ballK[8] * mid >> 11) - (balls[l][2] - (balls[l][8] * mid >> 11)) >> 10;
                                                int sep;
                                                if (flatOnly)
                                                    sep = ex * ex + ey * ey;
                                                else
                                                    sep = ex * ex + ey * ey + ez * ez;
                                                if (sep < 384 * 4 * 384 * 4) {
                                                    lo = mid;
                                                    continue;
                                                }
                                                hi = mid;
                                            }
                                            dist2 = hi << 5;
                                            if (dist2 > bestTime) {
                                                bestTime = dist2;
                                                bestBall = k;
                                                bestType = 4;
                                                bestOther = l;
                                            }
                                        }
                                    } else {
                                        int dx = ballK[0] - balls[l][0] >> 10;
                                        dist2 = dx * dx + dy * dy;
                                        if (dist2 < 384 * 4 * 384 * 4) {
                                            int lo = 0;
                                            int prev = 0;
                                            int hi = 2048;
                                            int mid = 2048;
                                            int tolerance = 10;
                                            // The extra slack of 10 is removed only for this exact
                                            // combination of angle, controlMode and idleTicks.
                                            if (angle == 403 && controlMode == 1 && idleTicks == 8)
                                                tolerance = 0;
                                            // binary search for the moment of contact within this step
                                            while (mid != prev) {
                                                prev = mid;
                                                mid = lo + (hi - lo >> 1);
                                                int ex = ballK[0] - (ballK[6] * mid >> 11) - (balls[l][0] - (balls[l][6] * mid >> 11)) >> 10;
                                                int ey = ballK[1] - (ballK[7] * mid >> 11) - (balls[l][1] - (balls[l][7] * mid >> 11)) >> 10;

                                                int posDiff = ex * ex + ey * ey;
                                                if (posDiff < 384 * 4 * 384 * 4 + tolerance) {
                                                    lo = mid;
                                                    continue;
                                                }
                                                hi = mid;
                                            }

                                            dist2 = hi << 5;
                                            if (dist2 > bestTime) {
                                                bestTime = dist2;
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
                    int k = hitBall;
                    int l = otherBall;
                    // 768*1024 is 12<<16. A ball above height 12 at a cushion leaves the table
                    // instead of bouncing, and hitType -1 skips the reflection.
                    if (hitType == 0 && balls[k][2] > 768 * 1024) {
                        ballFrames[backFrame][48] = (short) 2;

                        angleTable[activeBallCount] = balls[k][17];
                        activeBallCount++;
                        balls[k][21] = 0;
                        aiEnabled = false;
                        hitType = -1;

                        if (k == trackedBall && shotPending && cueIndex == -1)
                            cueIndex = backFrame - 1;
                    }

                    switch (hitType) {
                        case 0:
                            // This equals allowFoul || activeBall >= 0. Without allowFoul, a
                            // cushion touch counts only after the cue ball has reached a ball.
                            if (allowFoul || !allowFoul && activeBall >= 0)
                                balls[k][24] = 1;
                            long normalX = intBuffer[hitSlot + 2];
                            long normalY = intBuffer[hitSlot + 3];
                            // Reflects as v - 2(v·n)n, with n in 16.16 from intBuffer. The 54/64
                            // factor then keeps about 84% of the speed.
                            long proj = ((balls[k][3] * normalX) >> 16) + ((balls[k][4] * normalY) >> 16) << 1;
                            balls[k][3] = (int) (balls[k][3] - ((normalX * proj) >> 16));
                            balls[k][4] = (int) (balls[k][4] - ((normalY * proj) >> 16));
                            balls[k][3] = 54 * balls[k][3] >> 6;
                            balls[k][4] = 54 * balls[k][4] >> 6;
                            break;

                        case 4:
                            // The centre gap at contact is 24 units, so dividing by 12 gives a
                            // vector of length 2 in 16.16. The impulse changes only the x and y
                            // velocity.
                            int dx = (balls[k][0] - balls[l][0]) / 12;
                            int dy = (balls[k][1] - balls[l][1]) / 12;
                            int dz = (balls[k][2] - balls[l][2]) / 12;
                            int dvx = balls[k][3] - balls[l][3];
                            int dvy = balls[k][4] - balls[l][4];
                            int dvz = balls[k][5] - balls[l][5];
                            // This is the relative speed squared, reduced by 2^32; the threshold
                            // is reached near 11.3<<16.
                            if (aiEnabled && (dvx >> 8) * (dvx >> 8) + (dvy >> 8) * (dvy >> 8) + (dvz >> 8) * (dvz >> 8) >> 16 >= 128)
                                aiEnabled = false;
                            int impulse = (dx >> 4) * (dvx >> 4) + (dy >> 4) * (dvy >> 4) + (dz >> 4) * (dvz >> 4) >> 8;
                            balls[l][3] += (dx >> 4) * (impulse >> 4) >> 8;
                            balls[l][4] += (dy >> 4) * (impulse >> 4) >> 8;

                            if (balls[l][17] != 100) {
                                balls[l][22] = 1;
                                if (k == IDX_CUE_BALL && activeBall < 0)
                                    activeBall = balls[l][17];
                            } else if (balls[l][17] == 100) {
                                // A struck kind-100 ball leaves the table state and takes a height
                                // from its speed: 2 below 34<<16, otherwise 1.
                                balls[l][21] = 0;
                                balls[l][5] = Math.abs(balls[l][3]) + Math.abs(balls[l][4]);
                                if (balls[l][5] < (34 << 16)) {
                                    aiEnabled = true;
                                    balls[l][2] = (2 << 16);
                                } else {
                                    if (activeBall < 0)
                                        activeBall = 100;
                                    balls[l][2] = (1 << 16);
                                }

                                for (int n = 0; n < 16; n++) {
                                    // Kind-101 balls resting exactly on the struck ball's spot are
                                    // carried off at a quarter of its velocity.
                                    if (l != n && balls[n][17] == 101 && balls[n][22] == 0 && balls[n][0] == balls[l][0] &&
                                            balls[n][1] == balls[l][1]) {
                                        balls[n][3] = balls[l][3] >> 2;
                                        balls[n][4] = balls[l][4] >> 2;
                                        balls[n][22] = 1;
                                    }
                                }
                            }

                            balls[k][3] -= (dx >> 4) * (impulse >> 4) >> 8;
                            balls[k][4] -= (dy >> 4) * (impulse >> 4) >> 8;
                            if (balls[k][17] != 100) {
                                balls[k][22] = 1;
                            } else {
                                balls[k][21] = 0;
                                // (3<<12)*8 is 1.5<<16.
                                balls[k][2] = (3 << 12) * 8;
                            }
                            if (k == IDX_CUE_BALL && balls[l][17] == 101) {
                                levelO = (l * 3);
                                lastIndex = backFrame;
                            }
                            break;
                    }

                    // The cue ball has index 0, so in any pair it is always k. Its stored spin is
                    // added once after its event and then cleared.
                    if (k == IDX_CUE_BALL) {
                        if (balls[k][14] != 0 || balls[k][15] != 0) {
                            balls[k][3] += (balls[k][9] * balls[k][14] + balls[k][10] * balls[k][15]) >> 6;
                            balls[k][4] += (balls[k][10] * balls[k][14] - balls[k][9] * balls[k][15]) >> 6;
                            balls[k][14] = 0;
                            balls[k][15] = 0;
                        }
                    }
                }
            }

            // Recording stops once the stream could not hold another full frame plus the levelQ
            // reserve within 2800 words. lastPositions keeps updating regardless.
            int needed = dataLength + 15 + 2 + levelQ * 2;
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
                frameData[dataLength + 0] = (short) aimActive;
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
}
