package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared. Positions are 16.16 fixed point (>> 16 gives table units) and
 * angles wrap at 4096. balls[k][0] and [1] hold x and y, and slot 21 is 1 for a ball still on the
 * table.
 */
public final class PoolCanvas extends Canvas implements Runnable {
	public static Pool3 pool;
	public static ControlPanel board;
	public static Thread gameThread;
	private static Image ballImage;
	public static int counter;
	public static Random random;
	public static int frameTime;
	private static short[] cushionEdges;
	private static int[] intBuffer;
	private static byte wallCount;
	private static int targetX;
	private static int targetY;
	private static short[] ballPositions;
	private static byte cushionPointCount;
	private static byte levelIndex = 0;
	public static int controlMode;
	public static int cueX2;
	public static int cameraMode;
	private static boolean aiEnabled;
	private static int targetGroup;
	private static boolean ballOut;
	private static int[][] balls;
	private static int[] cornerPoints;
	private static int bestCost;
	private static int bestDist;
	private static int bestAngle;
	private static int bestAim;
	private static int aimOverride;
	private static int bestPocket;
	private static int bestX;
	private static int bestY;
	private static int coinToss;
	public static int[] aimVector;

	// Returns 1 when the straight path from (x0, y0) to (x1, y1) is blocked by a wall or a ball, else 0.
	private static int checkPath(int ball, int x0, int y0, int x1, int y1, boolean excludeBall, boolean checkWalls) {
		int result = 0;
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
		int angle;
		int cos = sampleSine(angle = ResourceLoader.atan2(-dx, dy) & 0xfff) >> 8;
		int sin = sampleCosine(angle) >> 8;
		// The corridor runs 12 units past the end point. Any ball centred within 12 units to
		// either side of the line blocks it.
		int limit = (-dx * cos + dy * sin >> 16) + 12;
		for (int i = 1; i < 16; i++) {
			if (balls[i][21] == 1 && (!excludeBall || i != ball)) {
				int bx = balls[i][0] - x0 >> 8;
				int by = balls[i][1] - y0 >> 8;
				int along = bx * sin + by * cos >> 16;
				int across;
				if ((across = -bx * cos + by * sin >> 16) > 0 && across < limit && along > -12 && along < 12) {
					return 1;
				}
			}
		}
		return result;
	}

	
	private static void evaluateShot(int[] settings, int ball, int x, int y, int pocket) {
		int dot = 0;
		int aimAngle = 0;
		int distSq = 0;
		int targetDistSq = 0;
		int spare = 0;
		int bankShot = 0;
		int found = 0;
		int cueToBallX = balls[ball][0] - balls[0][0];
		int cueToBallY = balls[ball][1] - balls[0][1];
		int ballToX = x - balls[ball][0];
		int ballToY = y - balls[ball][1];
		int hit;
		if ((hit = checkPath(ball, balls[ball][0], balls[ball][1], x, y, true, true)) == 0) {
			targetDistSq = (ballToX >> 16) * (ballToX >> 16) + (ballToY >> 16) * (ballToY >> 16);
			dot = (cueToBallX >> 10) * (ballToX >> 10) + (cueToBallY >> 10) * (ballToY >> 10);
			int spareB = 0;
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
				int bankLen = ResourceLoader.isqrt((cueToBallX >> 10) * (cueToBallX >> 10) + (cueToBallY >> 10) * (cueToBallY >> 10));
				// This is recomputed as the cosine of the cut in 16.16, so a dead-straight shot
				// scores 65536.
				dot = ((cueToBallX << 6) / bankLen >> 8) * (unitX >> 8) + ((cueToBallY << 6) / bankLen >> 8) * (unitY >> 8);
				aimAngle = ResourceLoader.atan2(-(ghostX - balls[0][0] >> 8), ghostY - balls[0][1] >> 8);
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
						aimAngle = ResourceLoader.atan2(-(diffX >> 8), diffY >> 8) & 0xfff;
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
			bestAim = aimAngle;
			aimOverride = ball;
			bestPocket = pocket;
			bestX = x;
			bestY = y;
			bestDist = distSq;
			bestAngle = targetDistSq;
		}
	}
	
	private static void evaluateStraightShot(int ball) {
		int kick = 0;
		int spareA = 0;
		int spareB = 0;
		int blocked = 0;
		int dx = balls[ball][0] - balls[0][0] >> 8;
		int dy = balls[ball][1] - balls[0][1] >> 8;
		int distSq = (dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8);
		int angle = ResourceLoader.atan2(-dx, dy) & 0xfff;
		int aim = angle;
		int angleCopy = angle;
		int cos = sampleSine(angleCopy) >> 8;
		int sin = sampleCosine(angleCopy) >> 8;
		int limit = -dx * cos + dy * sin >> 16;
		for (int other = 1; other < 16; other++) {
			if (balls[other][21] == 1 && other != ball) {
				int ox = balls[other][0] - balls[0][0] >> 8;
				int oy = balls[other][1] - balls[0][1] >> 8;
				int along = ox * sin + oy * cos >> 16;
				int across;
				if ((across = -ox * cos + oy * sin >> 16) > 0 && across < limit && along > -12 && along < 12) {
					if (along > 0) {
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
			int kx = balls[ball][0] + kick * (sin << 8) - balls[0][0] >> 8;
			int ky = balls[ball][1] - kick * (cos << 8) - balls[0][1] >> 8;
			distSq = (kx >> 8) * (kx >> 8) + (ky >> 8) * (ky >> 8);
			int angle4 = ResourceLoader.atan2(-kx, ky) & 0xfff;
			aim = angle4;
			int angleB = angle4;
			int cos2 = sampleSine(angleB) >> 8;
			int sin2 = sampleCosine(angleB) >> 8;
			int limit2 = -kx * cos2 + ky * sin2 >> 16;
			for (int other2 = 1; other2 < 16; other2++) {
				if (balls[other2][21] == 1 && other2 != ball) {
					int ox = balls[other2][0] - balls[0][0] >> 8;
					int oy = balls[other2][1] - balls[0][1] >> 8;
					int along = ox * sin2 + oy * cos2 >> 16;
					int across;
					if ((across = -ox * cos2 + oy * sin2 >> 16) > 0 && across < limit2 && along > -12 && along < 12) {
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
			aimOverride = ball;
			bestPocket = -1;
			bestDist = distSq;
			bestAngle = 0;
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
		l1: while (c < cornerCount) {
			clear = 0;
			int cdx = cornerPoints[c * 2 + 0] - balls[0][0] >> 8;
			int cdy = cornerPoints[c * 2 + 1] - balls[0][1] >> 8;
			int angleC;
			int cosC = sampleSine(angleC = ResourceLoader.atan2(-cdx, cdy) & 0xfff) >> 8;
			int sinC = sampleCosine(angleC) >> 8;
			int limitC = -cdx * cosC + cdy * sinC >> 16;
			int other = 1;
			while (true) {
				if (other < 16) {
					if (balls[other][21] != 1 || other == ball) {
						other++;
						continue;
					}
					int ox = balls[other][0] - balls[0][0] >> 8;
					int oy = balls[other][1] - balls[0][1] >> 8;
					int along = ox * sinC + oy * cosC >> 16;
					int across;
					if ((across = -ox * cosC + oy * sinC >> 16) <= 0 || across >= limitC || along <= -12 || along >= 12) {
						other++;
						continue;
					}
					clear = 1;
				}
				if (clear == 0) {
					int ex = balls[ball][0] - cornerPoints[c * 2 + 0] >> 8;
					int ey = balls[ball][1] - cornerPoints[c * 2 + 1] >> 8;
					int angleE;
					int cosE = sampleSine(angleE = ResourceLoader.atan2(-ex, ey) & 0xfff) >> 8;
					int sinE = sampleCosine(angleE) >> 8;
					int limitE = -ex * cosE + ey * sinE >> 16;
					for (int k = 1; k < 16; k++) {
						if (balls[k][21] == 1 && k != ball) {
							int kx = balls[k][0] - cornerPoints[c * 2 + 0] >> 8;
							int ky = balls[k][1] - cornerPoints[c * 2 + 1] >> 8;
							int along = kx * sinE + ky * cosE >> 16;
							int across;
							if ((across = -kx * cosE + ky * sinE >> 16) > 0 && across < limitE && along > -12 && along < 12) {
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
				continue l1;
			}
			break;
		}
		if (clear == 0) {
			bestCost = 65536;
			bestAim = aim;
			aimOverride = ball;
			bestPocket = -1;
			bestDist = distSq;
			bestAngle = 0;
		}
	}
	
	private static boolean aimAtRackBall() {
		int spareA = 0;
		int spareB = 0;
		int target;
		if (cueX2 != 0 && cueX2 != 1) {
			target = 1;
		} else {
			if (coinToss != 0) {
				target = 4;
			} else {
				target = 6;
			}
			if (levelIndex == 2) {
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
		int offset;
		if (target == 4) {
			if (balls[0][0] <= balls[4][0]) {
				offset = -dx;
			} else {
				offset = 0;
			}
		} else if (balls[0][0] >= balls[target][0]) {
			offset = -(-dx);
		} else {
			offset = 0;
		}
		int aim = ResourceLoader.atan2(-(dx >> 8), dy >> 8) & 0xfff;
		if (cueX2 == 0 || cueX2 == 1) {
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
		// offset is 0 or minus the horizontal gap, never positive, so this replaces whatever cost
		// is already stored.
		if (offset < bestCost) {
			bestCost = offset;
			bestAim = aim;
			aimOverride = target;
			bestPocket = -1;
			bestDist = distSq;
			bestAngle = 0;
		}
		return true;
	}

	
	private static int chooseShot(int[] settings) {
		bestCost = Integer.MAX_VALUE;
		aimOverride = -1;
		// aimAtRackBall always returns true, so in this mode the searches below never run.
		if (controlMode != 1 && aiEnabled && aimAtRackBall()) {
			return aimOverride;
		}
		int group = targetGroup;
		for (int i = 1; i < 16; i++) {
			// A negative targetGroup accepts any ball whose slot 17 is not 255. Otherwise only
			// that group is accepted.
			if (balls[i][21] == 1 && (group < 0 && balls[i][17] != 255 || balls[i][17] == group)) {
				for (int p = 0; p < cushionPointCount; p++) {
					evaluateShot(settings, i, ballPositions[p * 2] << 16, ballPositions[p * 2 + 1] << 16, p);
				}
			}
		}
		if (aimOverride < 0) {
			for (int i = 1; i < 16; i++) {
				if (balls[i][21] == 1 && (group < 0 && balls[i][17] != 255 || balls[i][17] == group)) {
					evaluateStraightShot(i);
					if (aimOverride >= 0) {
						break;
					}
				}
			}
		}
		if (settings[5] != 0 && aimOverride < 0) {
			for (int i = 1; i < 16; i++) {
				if (balls[i][21] == 1 && (group < 0 && balls[i][17] != 255 || balls[i][17] == group)) {
					evaluateCornerShot(i);
					if (aimOverride >= 0) {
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
		// within 0..4095.
		if ((roll = (random.nextInt() & 0xffff) % 100) > threshold) {
			int offsetAim;
			if (roll > threshold - 10) {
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
		if (aimOverride < 0) {
			bestCost = 65536;
			aimOverride = -1;
			bestPocket = -1;
			bestDist = 200;
			bestAngle = 0;
		}
		return aimOverride;
	}
	
	private static void placeCueBall() {
		int outX;
	    int outY;
		if (aiEnabled) {
			 // x is -42 or +42 units, and -6553600 is -100 in 16.16.
			 outX = (random.nextInt() & 1) * 42 * 2 - 42 << 16;
			 outY = -6553600;
		} else {
			int minCost = Integer.MAX_VALUE;
			int cols;
			int rows;
			int baseY;
			if (ballOut) {
				 rows = aimVector[1];
				 cols = aimVector[0] + 1;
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
					if (ballOut) {
						 // aimVector also serves as the settings passed to chooseShot, so it needs
						 // at least eight entries and a nonzero [0]. The columns span -76 to 76
						 // units.
						 x = 0 + (col * 152 / aimVector[0] - 100 + 24 << 16);
						 y = baseY + (row * 12 - 12 * (aimVector[1] >> 1) << 16);
					} else {
						 y = 0 + (row * 376 / rows - 200 + 12 << 16);
						 // Without ballOut the grid is 4 by 12: x at -88, -44, 0 and 44, and y
						 // from -188 to 156 units.
						 x = baseY + (col * 176 / cols - 100 + 12 << 16);
					}
					if (checkPosition(0, x, y) == 0) {
						// The cue ball is moved to each free candidate so chooseShot scores from
						// there. If no spot is free, the initial outX/outY stands, and the best*
						// fields keep the last candidate's values.
						balls[0][0] = x;
						balls[0][1] = y;
						chooseShot(aimVector);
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
		// With ballOut the cue ball may not go above y = -100 units.
		if (ballOut && y > -6553600) {
			y = -6553600;
		}
		if (cueX2 == 0) {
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
		int bestRight = Integer.MAX_VALUE;
		int rightIndex = -1;
		int cy = y >> 16;
		int cx = x >> 16;
		int edgeLimit = wallCount << 2;
		for (int edge = 0; edge < edgeLimit; edge += 4) {
			// The spans are half-open in both directions, so a row level with a vertex shared by
			// two edges counts for only one of them.
			if (cy >= cushionEdges[edge + 1] && cy < cushionEdges[edge + 3] || cy < cushionEdges[edge + 1] && cy >= cushionEdges[edge + 3]) {
				int edgeX = 0;
				if (intBuffer[edge] == 0) {
					edgeX = cushionEdges[edge];
				} else {
					// intBuffer holds slope (16.16) and intercept per edge, and this solves for
					// the edge's x at row cy. A zero slope slot takes x straight from
					// cushionEdges.
					edgeX = (cy - intBuffer[edge + 1] << 16) / intBuffer[edge];
				}
				if (edgeX <= cx && cx - edgeX < bestLeft) {
					bestLeft = cx - edgeX;
					leftIndex = edge;
				}
			}
			int projX;
			// This finds the nearest edge at or below the point in its column, using y = slope * x
			// + intercept.
			if ((cx >= cushionEdges[edge] && cx < cushionEdges[edge + 2] || cx < cushionEdges[edge] && cx >= cushionEdges[edge + 2]) && (projX = (cx * intBuffer[edge] >> 16) + intBuffer[edge + 1]) <= cy && cy - projX < bestRight) {
				bestRight = cy - projX;
				rightIndex = edge;
			}
		}
		int cushionLimit = cushionPointCount * 2;
		for (int k = 0; k < cushionLimit; k += 2) {
			int ddx = x - (ballPositions[k] << 16) >> 10;
			int ddy = y - (ballPositions[k + 1] << 16) >> 10;
			// 1638400 is 1280 squared in 1/64 units, so a point within 20 units of a pocket centre
			// is rejected as potted.
			if (ddx * ddx + ddy * ddy <= 1638400) {
				return 1;
			}
			int rx = (x >> 16) - ballPositions[k];
			int ry = (y >> 16) - ballPositions[k + 1];
			// Near a pocket mouth there can be no edge on that side. The -2 marker keeps such a
			// spot from being read as off the table.
			if (leftIndex == -1 && ry >= -14 && ry <= 14 && x >> 16 > ballPositions[k]) {
				leftIndex = -2;
			}
			if (rightIndex == -1 && rx >= -14 && rx <= 14 && y >> 16 < ballPositions[k + 1]) {
				rightIndex = -2;
			}
		}
		if (leftIndex == -1 || rightIndex == -1) {
			return 1;
		}
		// Slots 2 and 3 of an edge record flag which side is outside. A positive flag on the
		// nearest edge means the point lies beyond it.
		if (leftIndex > -1 && intBuffer[leftIndex + 2] > 0) {
			return 1;
		}
		if (rightIndex > -1 && intBuffer[rightIndex + 3] > 0) {
			return 1;
		}
		for (int k = 0; k < 16; k++) {
			if (k != excludeBall && balls[k][21] == 1) {
				int ex = x - balls[k][0] >> 10;
				int ey = y - balls[k][1] >> 10;
				// 589824 is 768 squared, and after the shift by 10 the units are 1/64, so centres
				// closer than 12 units overlap. 12 is the ball diameter used by every path check
				// here.
				if (ex * ex + ey * ey < 589824) {
					return 2;
				}
			}
		}
		return 0;
	}


}
