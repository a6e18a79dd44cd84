package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class PoolCanvas extends Canvas implements Runnable {
	public static Pool3 pool = null;

	public static Thread gameThread;

	public static int keyState;
	public static int drawPhase;
	public static Random random;
	private static int[] ballIndices = new int[6];
	private static int ballCount;
	public static int screenState;
	public static int digitIndex = -1;

	private static boolean shotPending = false;
	private static int animStep = 5;

	private static int cueIndex;
	private static int ballCount2;
	private static int nextBallColumn;
	private static int lastIndex;

	public static int gameMode;
	public static int controlMode;

	public static int cueX2;
	public static int cueY2;
	public static int cameraMode;
	private static int stateTimer;
	public static int aimLevel = 2;
	public static int aimMode;
	private static int lastPlayer;
	public static int currentPlayer;
	public static int cueStrength;
	private static int cueStartX;
	private static int cueStartY;
	public static int idleTicks;
	private static int idleCounter;
	private static int dirtyFlag;
	private static int consecutiveHits;
	public static int[] playerStats;
	private static int[] ballGroups = {0, 0};
	private static int angle;

	public static int activeBall2;
	public static int bonusPercent;
	public static byte[][] stageGrades;
	// number of balls that must be potted in each level
	private static byte[] requiredPots = {1, 1, 1, 2, 1, 2, 1, 1, 1, 2, 1, 1, 2, 2, 1};
	public static byte[] ballNumbers;
	public static boolean needsRedraw;
	private static int cameraPitch;
	private static int cameraYaw;
	private static int cameraDistance;
	private static int aimActive;
	private static int lastAnimState;
	private static int aimTicks;
	private static int cueX;
	private static int cueY;
	private static int animStep2;
	private static int activeBall;
	private static int targetGroup;
	private static int ballVelX;
	private static int ballVelY;
	private static int ballSpin;
	private static boolean allowFoul;
	private static boolean ballOut;
	private static int aimAngle;
	private static int expectedResult;
	private static int activeBallCount;
	private static int[] angleTable;
	private static int[][] balls;
	private static int frameIndex;
	private static short[][] ballFrames;
	private static int aimOverride;
	public static int[] aimVector;
	private static int anyMoving;
	private static int[][] layoutTable;

	/**
	 * Moves the cue ball to the first spot where checkPosition(0, ...) reports 0, starting at x 0,
	 * y -100 units (16.16). Even steps add step/2 whole units to x and odd steps subtract them. At
	 * step 188 the row moves 12 units further negative and the step count restarts. The loop has
	 * no other exit.
	 */
	private static void placeCueBall2() {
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
		ballFrames[frameIndex][0x0030] = (short) 0;
	}

	/**
	 * Searches along y only, with x fixed at cueStartX. Offsets alternate below and above
	 * cueStartY and grow by one unit every two steps. y stays within ±194 units (12713984 = 194 <<
	 * 16).
	 */
	private static void placeHeldBall() {
		int x = cueStartX;
		int y = cueStartY;
		int step = 0;
		while (checkPosition(5, x, y) == 2) {
			step++;
			if ((step & 0x01) == 0) {
				y = cueStartY - ((step >> 1) << 16);
			} else {
				y = cueStartY + ((step >> 1) << 16);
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
		ballFrames[frameIndex][0x0030] = (short) 0;
	}

	/**
	 * Returns 0 when no rule applies, otherwise a code from 1 to 6. Later checks override earlier
	 * ones, and a 0xfe pot (4) cannot be lowered back to 3. This method also rewrites angleTable
	 * entries 0x65 to 1 and changes targetGroup, bonusPercent, ballSpin and expectedResult, so
	 * calling it twice per shot gives different results.
	 */
	private static int evaluateShot() {
		int result = 0;
		int blackFlag = 0;

		if (activeBall < 0) {
			result = 1;
		} else if (cueX2 != 0 && cueX2 != 1) {
			if (balls[activeBall][17] != targetGroup) {
				result = 2;
			}
		} else {
			if (ballGroups[0] >= 0 && balls[activeBall][17] != targetGroup) {
				if (balls[activeBall][17] != 0x65) {
					result = 2;
				}
			} else {
				if (ballGroups[0] < 0 && balls[activeBall][17] == 0xff && targetGroup != 0xff) {
					result = 2;
				}
			}
			// Assigned after the group comparison above, so the new targetGroup only affects the
			// pocket checks below.
			if (controlMode == 1 || (controlMode == 2 && ControlPanel.levelIndex != 0x63)) {
				targetGroup = 1;
			}
		}

		if (cueX2 != 0) {
			if (result == 0 && activeBallCount == 0) {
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
			if (ballVelX == 1) {
				result = 0;
			}
		}

		for (int i = 0; i < activeBallCount; i++) {
			if (angleTable[i] == 0x65) {
				angleTable[i] = 1;
			}
			if (result < 4 && cueX2 != 2 && ballGroups[0] >= 0 && angleTable[i] < 2 && angleTable[i] != targetGroup) {
				result = 3;
			}

			if (angleTable[i] == 0xfe) {
				result = 4;
			}
			if (angleTable[i] == 0xff) {
				blackFlag = 1;
			}
		}

		// Only the first shot with ballSpin at 0 has codes 2 and 3 forgiven, because ballSpin is
		// incremented right after.
		if (ballVelY != 0) {
			if (ballSpin == 0 && (result == 2 || result == 3)) {
				result = 0;
			}
			ballSpin++;
		}

		if (blackFlag != 0) {
			if (result == 0 && (targetGroup == 0xff || (cueX2 == 2 && ballVelX == 0))) {
				result = 6;
				bonusPercent += 5;
			} else {
				result = 5;
				bonusPercent -= 5;
				expectedResult = -1;
			}

			if (cueX2 == 2 && balls[activeBall][17] == targetGroup) {
				result = 6;
				if (allowFoul) {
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
			allowFoul = false;
			int hits = 0;
			for (int i = 0; i < activeBallCount; i++) {
				if (ballGroups[0] >= 0 && angleTable[i] == targetGroup || ballGroups[0] < 0 && angleTable[i] < 254) {
					hits++;
				}
			}
			if (hits != 0 && (cueX2 == 0 || (cueX2 != 0 && ballVelX == 0))) {
				consecutiveHits++;
				playerStats[2 + currentPlayer]++;
				playerStats[6 + currentPlayer] += hits;
			}
			// Advances aimAngle past every group that still has a ball with field 21 at 0.
			// Reaching 9 turns it into 0xff, which stops further searches.
			if (cueX2 == 2 && aimAngle < 0xff) {
				int found;
				do {
					found = 1;
					for (int k = 1; k < 16; k++) {
						if (balls[k][17] == aimAngle && balls[k][21] == 0) {
							aimAngle++;
							found = 0;
						}
					}
				} while (aimAngle < 9 && found == 0);
				if (aimAngle >= 9) {
					aimAngle = 0xff;
				}
			}
			int flag = 0;
			for (int i = 0; i < activeBallCount; i++) {
				if (flag < 5 && angleTable[i] == 0xfe) {
					flag = 4;
					allowFoul = true;
				}
			}
			if (cueX2 == 2 || cueX2 == 1) {
				if (ballOut) {
					ballOut = false;
				}
			}
			if (consecutiveHits > playerStats[10 + currentPlayer]) {
				playerStats[10 + currentPlayer] = consecutiveHits;
			}
			if (activeBallCount == 0 || flag != 0) {
				consecutiveHits = 0;
			}
			int remaining = 0;
			for (int k = 1; k < 16; k++) {
				if (balls[k][21] == 1) {
					remaining++;
				}
			}
			// When no ball 1..15 has field 21 set, flag 5 replaces flag 4, so placing the cue ball
			// is skipped.
			if (remaining == 0) {
				flag = 5;
			}
			if (flag != 0) {
				animStep2 = flag;
				ballSpin = 0;
				ballVelY = 0;
				stateTimer = 50;
				if (cueX2 == 2 || cueX2 == 1) {
					ballVelX = 0;
				}
				if (flag == 4) {
					placeCueBall2();
					aimActive = 0;
					setAction(11);
					stateTimer = 25;
					return;
				}
				setAction(15);
				stateTimer = 50;
				return;
			}
			setAction(0);
			return;
		}
		if (controlMode == 1 || (controlMode == 2 && gameMode != 0)) {
			int shotResult;
			// Code 6 counts as a clean shot on this path.
			if ((shotResult = evaluateShot()) == 6) {
				shotResult = 0;
			}
			if (shotResult != 0) {
				activeBall2 = 1;
				stateTimer = 50;
				setAction(22);
				return;
			}
			int ready = 0;
			for (int i = 1; i < 16; i++) {
				if (balls[i][21] == 1 && balls[i][17] != 0xfe && balls[i][17] != 0x64
						&& (ballGroups[currentPlayer] < 0 || balls[i][17] == ballGroups[currentPlayer] || (ControlPanel.playMode == 2 && ControlPanel.levelIndex == 0x63 && balls[i][17] == 0xff)
								|| (ControlPanel.playMode != 2 && balls[i][17] == 0xff))) {
					ready++;
				}
			}
			// In these modes, only the pot count matters. ready is 0 exactly when activeBallCount
			// equals requiredPots[levelIndex]. levelIndex must be below 15, and 0x63 is kept out
			// by the condition.
			if (ControlPanel.playMode == 1 || (ControlPanel.playMode == 2 && ControlPanel.levelIndex != 0x63)) {
				if (activeBallCount != requiredPots[ControlPanel.levelIndex]) {
					ready = 1;
				} else {
					ready = 0;
				}
			}
			if (ready == 0) {
				idleCounter = 30;
				activeBall2 = 2;
				if ((ControlPanel.playMode == 1 || ControlPanel.playMode == 2) && cameraMode == 1) {
					setAction(41);
				} else {
					setAction(23);
				}
				return;
			}
			// Once dirtyFlag has reached 1, any later turn that does not finish the level ends in
			// action 22.
			if (dirtyFlag >= 1) {
				activeBall2 = 1;
				stateTimer = 50;
				setAction(22);
				return;
			}
			if ((ControlPanel.playMode == 1 || ControlPanel.playMode == 2) && cameraMode == 1) {
				setAction(37);
			} else {
				setAction(0);
			}
			dirtyFlag++;
			return;
		}

		int action;
		int blocked = 0;
		if (cueX2 == 2 && allowFoul && activeBall != 1) {
			blocked = 1;
		}
		if (blocked == 0) {
			int hits = 0;
			for (int i = 0; i < activeBallCount; i++) {
				// Entries of 0x65 take the current targetGroup here, before evaluateShot would
				// turn them into 1.
				if (angleTable[i] == 0x65) {
					angleTable[i] = targetGroup;
				}
				if (cueX2 != 0 && cueX2 != 1) {
					if (angleTable[i] < 254) {
						hits++;
					}
				} else {
					if ((ballGroups[0] >= 0 && angleTable[i] == targetGroup) || (ballGroups[0] < 0 && angleTable[i] < 254)) {
						hits++;
					}
				}
			}
			if (hits != 0) {
				if (cueX2 == 0 || ballVelX == 0) {
					consecutiveHits++;
					playerStats[2 + currentPlayer]++;
					playerStats[6 + currentPlayer] += hits;
				}
			} else if (allowFoul) {
				int count = 0;
				for (int k = 1; k < 16; k++) {
					if (balls[k][24] != 0) {
						count++;
					}
				}
				// With allowFoul set and nothing counted, fewer than four balls with field 24 set
				// blocks the turn (action 7).
				if (count < 4) {
					blocked = 1;
				}
			}
		}

		if (blocked != 0) {
			action = 7;
		} else {
			action = evaluateShot();

			if (cueX2 == 0) {
				allowFoul = false;
			}
		}
		if (cueX2 == 2 && aimAngle < 0xff) {
			int found;
			do {
				found = 1;
				for (int k = 1; k < 16; k++) {
					if (balls[k][17] == aimAngle && balls[k][21] == 0) {
						aimAngle++;
						found = 0;
					}
				}
			} while (aimAngle < 9 && found == 0);
			if (aimAngle >= 9) {
				aimAngle = 0xff;
			}
		}
		if (cueX2 != 0 && action != 4) {
			if (ballOut) {
				ballOut = false;
			}
		}
		if (action != 0) {
			playerStats[8 + currentPlayer]++;
			animStep2 = action;
			ballSpin = 0;
			ballVelY = 0;
			stateTimer = 50;
			if (action == 6) {
				for (int i = 0; i < activeBallCount; i++) {
					if (angleTable[i] == 0xfe) {
						// Toggles once per 0xfe entry, so two such entries leave the player
						// unchanged.
						currentPlayer ^= 1;
					}
				}
				if (gameMode != 0 || (gameMode == 0 && currentPlayer == 0)) {
					SoundPlayer.play(3);
				}
				setAction(15);
			} else if (action == 7) {
				setAction(14);
			} else {
				setAction(13);
			}
			if (cueX2 != 0) {
				allowFoul = false;
				ballVelX = 0;
			}
			return;
		}
		// State 0 is set first. The group-choice and cueX2 == 2 branches below may call setAction
		// again, and the last call wins.
		setAction(0);
		if ((cueX2 != 0 && ballVelX == 1) || activeBallCount == 0) {
			if (ballVelY == 0) {
				if (consecutiveHits > playerStats[10 + currentPlayer]) {
					playerStats[10 + currentPlayer] = consecutiveHits;
				}
				consecutiveHits = 0;
				currentPlayer ^= 1;
			}
			ballVelY = 0;
			ballSpin = 0;
		} else {
			if ((cueX2 == 0 && ballGroups[0] < 0) || (cueX2 == 1 && ballGroups[0] < 0 && !allowFoul)) {
				int mask = 0;
				for (int k = 0; k < activeBallCount; k++) {
					if (angleTable[k] == 0) {
						mask |= 1;
					}
					if (angleTable[k] == 1) {
						mask |= 2;
					}
				}

				// Bit 0 means a group-0 ball was potted and bit 1 a group-1 ball. For example,
				// mask 2 gives this player group 1 and the opponent group 0.
				if (mask == 1 || mask == 2) {
					ballGroups[currentPlayer] = mask - 1;
					ballGroups[currentPlayer ^ 1] = (mask - 1) ^ 1;
				} else if (mask == 3) {
					if (gameMode == 0 && currentPlayer == 1) {
						// pick is bit 7 of a random int, so it is 0 or 1. The loop removes every
						// group-0/1 pot from the stat and adds back only the picked group's. For
						// example, two group-0 pots and one group-1 pot with pick 1 give a net
						// change of -2.
						int pick = (random.nextInt() >> 7) & 1;
						for (int k = 0; k < activeBallCount; k++) {
							if (angleTable[k] < 2) {
								playerStats[6 + currentPlayer]--;
							}
							if (angleTable[k] == pick) {
								playerStats[6 + currentPlayer]++;
							}
						}
						ballGroups[currentPlayer] = pick;
						ballGroups[currentPlayer ^ 1] = pick ^ 1;
						setAction(0);
					} else {
						cueStrength = 0;
						setAction(27);
						aimActive = 0;
					}
				}
			}
		}
		if (cueX2 == 2) {
			if (allowFoul) {
				if (gameMode != 0 || currentPlayer != 1) {
					cueStrength = 0;
					setAction(29);
					aimActive = 0;
				}
			} else if (ballVelX == 1) {
				if (gameMode == 0 && currentPlayer == 1) {
					targetGroup = aimAngle;
					chooseShot(aimVector);
					if (aimOverride < 0) {
						stateTimer = 50;
						lastPlayer = currentPlayer;
						currentPlayer ^= 1;
						cueStrength = 0;
						setAction(31);
					}
				} else {
					cueStrength = 0;
					setAction(30);
					aimActive = 0;
				}
			}
		}
		if (cueX2 != 0) {
			allowFoul = false;
			ballVelX = 0;
		}
	}

	private static void updateAnimation() {
		if (cueY2 == 12 || cueY2 == 32 || cueY2 == 33) {
			if (cueY2 == 12) {
				if (shotPending && aimActive < 9) {
					aimActive = 5;

					layoutTable[aimActive][0] = -100;
					layoutTable[aimActive][1]++;
					// Field 1 wraps at 512, so after << 3 it stays inside the 4095 mask applied
					// below.
					if (layoutTable[aimActive][1] > 511) {
						layoutTable[aimActive][1] = 0;
					}

					int prevFrame;
					// Index 0 steps back to 23, so frames are treated as a 24-slot ring.
					if ((prevFrame = frameIndex - 1) < 0) {
						prevFrame = 23;
					}
					// interpolate between the previous and the current recorded frame
					if (frameIndex != cueIndex) {
						// Weight (5 - animStep) / 5 runs from the previous frame (animStep 5) to
						// the current one (0). For example, prev 10, current 20 and animStep 2
						// give 10 + 10 * 3 / 5 = 16.
						layoutTable[aimActive][2] = ballFrames[prevFrame][ballCount2 + 0]
								+ (((ballFrames[frameIndex][ballCount2 + 0] - ballFrames[prevFrame][ballCount2 + 0]) * (5 - animStep)) / 5);
						layoutTable[aimActive][3] = ballFrames[prevFrame][ballCount2 + 1]
								+ (((ballFrames[frameIndex][ballCount2 + 1] - ballFrames[prevFrame][ballCount2 + 1]) * (5 - animStep)) / 5);
					} else {
						layoutTable[aimActive][2] = ballFrames[frameIndex][ballCount2 + 0];
						layoutTable[aimActive][3] = ballFrames[frameIndex][ballCount2 + 1];
					}

					if (frameIndex == lastIndex) {
						ballCount2 = nextBallColumn;
					}

					// 30 units in 16.16.
					layoutTable[aimActive][4] = 1966080;
				} else if (aimTicks > 0) {
					aimTicks--;
				} else if (anyMoving == 1) {
					if (ballFrames[frameIndex][1] < 0) {
						aimActive = 7;
						aimTicks = 10;
					} else {
						aimActive = 0x8;
						aimTicks = 10;
					}
				}
			}
		}

		// Camera values are reloaded only on a state change, or every call while a shot is
		// pending.
		if (aimActive != lastAnimState || shotPending) {
			cameraPitch = layoutTable[aimActive][0] << 3;
			cameraYaw = layoutTable[aimActive][1] << 3;
			cueX = layoutTable[aimActive][2];
			cueY = layoutTable[aimActive][3];
			cameraDistance = layoutTable[aimActive][4];
			cameraYaw &= 4095;
			needsRedraw = true;
			lastAnimState = aimActive;
		}

		// States 1..4 follow the cue ball and override the values above on every call. 491520 is
		// 7.5 units in 16.16.
		if (aimActive >= 1 && aimActive <= 4) {
			cueX = balls[0][0] >> 16;
			cueY = balls[0][1] >> 16;
			cameraYaw = angle;
			cameraDistance = layoutTable[aimActive][4] + 491520;
		}
	}

	/**
	 * cueY2 is stored before any dialog opens, and needsRedraw is always set. Unlisted actions
	 * only record the state.
	 */
	private static void setAction(int action) {
		cueY2 = action;
		switch (action) {
		case 1:
			ControlPanel.dialogArgs[117] = 3 + currentPlayer;
			ControlPanel.showDialog(11);
			break;
		case 6:
			ControlPanel.dialogArgs[117] = 21;
			ControlPanel.showDialog(11);
			break;
		case 12:
			ControlPanel.dialogArgs[117] = 52;
			ControlPanel.showDialog(11);
			break;
		case 13:
			ControlPanel.dialogArgs[117] = 0;
			ControlPanel.showDialog(11);
			break;
		case 14:
			ControlPanel.dialogArgs[117] = 7;
			ControlPanel.showDialog(11);
			break;
		case 15: {
			int slot;
			if (gameMode != 0) {
				slot = 1 + currentPlayer;
			} else if (currentPlayer == 0) {
				slot = 48;
			} else {
				slot = 49;
			}
			ControlPanel.dialogArgs[117] = slot;
			ControlPanel.showDialog(11);
			break;
		}
		case 16:
			for (int i = 0; i < ballCount; i++) {
				ControlPanel.dialogArgs[100 + i] = 26 + ballIndices[i];
			}
			// The dialog id is ballCount - 2, so ballCount must be at least 2.
			ControlPanel.showDialog(0 + (ballCount - 2));
			break;
		case 17:
			ControlPanel.showDialog(5);
			break;
		case 18:
		case 19:
		case 34:
		case 35:
		case 36:
			// If several numbers match idleTicks, the last one wins; if none match, slots
			// 0x73/0x74 keep their old values.
			for (int i = 0; i < 15; i++) {
				if (ballNumbers[i] == idleTicks) {
					ControlPanel.dialogArgs[0x73] = i;
					ControlPanel.dialogArgs[0x74] = i;
				}
			}
			ControlPanel.dialogArgs[0x77] = 11;
			ControlPanel.showDialog(10);
			break;
		case 22:
			ControlPanel.dialogArgs[117] = 41;
			ControlPanel.showDialog(11);
			break;
		case 24:
			ControlPanel.dialogArgs[117] = 42;
			ControlPanel.dialogArgs[118] = 43;
			ControlPanel.showDialog(12);
			break;
		case 25: {
			for (int i = 0; i < 6; i++) {
				// playerStats is interleaved by player, so player 1 reads indices 1, 3, ..., 11.
				ControlPanel.dialogArgs[109 + i] = playerStats[i * 2 + currentPlayer];
			}
			ControlPanel.showDialog(9);
			break;
		}
		case 26:
			ControlPanel.dialogArgs[117] = 3 + currentPlayer;
			ControlPanel.dialogArgs[118] = 5;
			ControlPanel.showDialog(12);
			break;
		case 27:
			if (cueX2 == 0) {
				ControlPanel.dialogArgs[105] = 23;
				ControlPanel.dialogArgs[106] = 24;
			} else {
				ControlPanel.dialogArgs[105] = 9;
				ControlPanel.dialogArgs[106] = 10;
			}
			ControlPanel.showDialog(4);
			break;
		case 28:
			ControlPanel.dialogArgs[107] = 11 + currentPlayer;
			ControlPanel.showDialog(6);
			break;
		case 29:
			ControlPanel.dialogArgs[108] = 16 + currentPlayer;
			ControlPanel.showDialog(7);
			break;
		case 30:
			ControlPanel.showDialog(8);
			break;
		case 31:
			ControlPanel.dialogArgs[117] = 21;
			ControlPanel.showDialog(11);
			break;
		case 32: {
			if (gameMode == 4) {
				resetBalls();
			}
		}
			break;
		case 33:
			ControlPanel.dialogArgs[117] = 22;
			ControlPanel.showDialog(11);
			break;
		case 37:
			ControlPanel.dialogArgs[117] = 55;
			ControlPanel.showDialog(11);
			break;
		case 44:
			ControlPanel.dialogArgs[117] = 0;
			ControlPanel.showDialog(13);
			break;
		case 48:
			ControlPanel.dialogArgs[117] = 1;
			ControlPanel.showDialog(13);
			break;
		case 49:
			ControlPanel.dialogArgs[117] = 2;
			ControlPanel.showDialog(13);
			break;
		case 51:
			int pending = 0;
			int frame;
			switch (stageGrades[ControlPanel.chapterIndex][ControlPanel.stageIndex]) {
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
			if (activeBall2 == 2) {
				if (ControlPanel.levelIndex == 0x63) {
					frame = 10;
					if (ControlPanel.stageIndex == 6) {
						frame = 16;
					}
				} else {
					frame = frame + 3;
				}
			} else if (activeBall2 == 1) {
				if (ControlPanel.levelIndex == 0x63) {
					frame = 11;
					if (ControlPanel.stageIndex == 6) {
						frame = 17;
					}
				} else {
					frame = -1;
				}
			} else if (ControlPanel.levelIndex == 0x63) {
				if (ControlPanel.stageIndex == 6) {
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
				int slotIndex = ControlPanel.chapterIndex * 3;
				if (ControlPanel.stageIndex == 6) {
					slotIndex += 2;
				} else if (ControlPanel.levelIndex != 0x63) {
					slotIndex += 1;
				}
				ControlPanel.dialogArgs[121] = slotIndex;
				if (digitIndex != -1) {
					ControlPanel.dialogArgs[0x78] = digitIndex;
				} else {
					ControlPanel.dialogArgs[0x78] = frame + (ControlPanel.chapterIndex * 18);
				}
				ControlPanel.showDialog(14);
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

}
