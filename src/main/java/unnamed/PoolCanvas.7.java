package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

public final class PoolCanvas extends Canvas implements Runnable {

	public static Pool3 pool;

	public static ControlPanel board;

	private static Image ballImage;

	private static int fadeStep;

	public static int counter;

	public static Random random;

	private static int[] sineTable;

	private static int ballCount;

	public static int frameTime;

	private static short[] tableData;

	public static boolean toggle1;

	private static short[] cushionEdges;

	private static int[] intBuffer;

	private static byte wallCount;

	private static int targetX;

	private static int targetY;

	private static short[] ballPositions;

	private static byte cushionPointCount;

	private static byte levelIndex = 0;

	private static short boardOriginX = 0;

	private static short boardOriginY = 0;

	private static boolean cueReady;

	public static int gameMode;

	public static int controlMode;

	public static int cueX2;

	public static int idleTicks;

	public static int activeBall2;

	private static int cueTargetIndex;

	public static boolean bonusAwarded;

	public static int[] prizeTable = new int[] {
		2000, 5000, 7500, 9000, 15000, 20000, 40000, 60000, 150000, 275000, 350000
	};

	public static int bonusCount = 0;

	public static int bonusPercent;

	public static boolean gameOver;

	public static int inputMask =  0x02 | 0x04;

	public static byte[][] ballTypes;

	public static byte[][] ballCounters;

	private static int activeBall;

	private static boolean allowFoul;

	private static boolean ballPocketed;

	private static int aimIndex;

	private static int expectedResult;

	private static int[][] balls;

	private static int cellWidth;

	private static int cellHeight;

	public static int[] aimVector;

	private static int[][] layoutTable;

	public static int[][] initialRoomState;

	private static World world;

	private static Background background;

	private static PolygonMode polygonMode;

	private static Mesh[] meshes;

	private static Transform[] transforms;

	private static byte[] ballVisible;

	private static byte bottleCount;

	private static Camera camera;

	private static Transform cameraTransform;

	private static Transform inverseTransform;

	private static byte modeByte3;

	private static Graphics3D graphics3D;

	private static float floatValue;

	private static void simulateBalls() {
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
					// so line 272 can rebuild the displacement after a rewind.
					ball[11] = ball[0];
					ball[12] = ball[1];
					if (ball[22] != 0) {
						ball[0] += ball[6];
						ball[1] += ball[7];
						for (int j = 0; j < cushionPointCount * 2; j += 2) {
							int n1 = ball[0] - (ballPositions[j] << 16) >> 10;
							int n2 = ball[1] - (ballPositions[j + 1] << 16) >> 10;
							// 802816 is 896 squared, or 14 units from a pocket point. Inside it
							// the cue ball is stopped dead.
							if (n1 * n1 + n2 * n2 < 802816) {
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
								long horizontalPower = current[6];
								long verticalPower = current[7];
								int speedMagnitude;
								long dirX;
								long dirY;
								// Dividing by the magnitude gives a direction scaled to 256. For
								// example, velocity (65536, 0) gives 2^32 >> 16 = 65536, whose
								// root is 256, so dirX is 256.
								if ((speedMagnitude = ResourceLoader.isqrt((int) (horizontalPower * horizontalPower + verticalPower * verticalPower >> 16))) != 0) {
									dirX = horizontalPower / speedMagnitude;
									dirY = verticalPower / speedMagnitude;
								} else {
									dirX = 0L;
									dirY = 0L;
								}
								int cushionIndex;
								if ((cushionIndex = findWallHit(current[11], current[12], current[0], current[1], (int) dirX, (int) dirY, -1, false)) != -1) {
									int tMin;
									if (Math.abs(current[7]) > Math.abs(current[6])) {
										tMin = (current[1] - (targetY << 16) << 11) / current[7];
									} else {
										tMin = (current[0] - (targetX << 16) << 11) / current[6];
									}
									if (tMin == 0) {
										tMin = 1;
									}
									if (tMin < 0) {
										tMin = -tMin;
									}
									int weight;
									if ((weight = tMin << 5) > 65536) {
										weight = 65536;
									}
									if (weight > bestTime) {
										bestTime = weight;
										hitBall = i;
										hitType = 0;
										hitWall = cushionIndex;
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
											int n5 = current[0] - (current[6] * mid >> 11)
													- (balls[k][0] - (balls[k][6] * mid >> 11)) >> 10;
											int n6 = current[1] - (current[7] * mid >> 11)
													- (balls[k][1] - (balls[k][7] * mid >> 11)) >> 10;
											if (n5 * n5 + n6 * n6 < 589824) {
												low = mid;
												continue;
											}
											high = mid;
										}
										int weight;
										// Shifting by 5 makes a full rewind (2048) equal 65536,
										// which is 1.0 in 16.16, so ball and wall hits compare on
										// one scale. The largest rewind means the earliest
										// contact, and that one wins.
										if ((weight = high << 5) > bestTime) {
											bestTime = weight;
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
					int n9 = bestBallIndex;
					int target = bestTarget;
					switch (bestType) {
						case 0: {
							if (allowFoul || !allowFoul && activeBall >= 0) {
								balls[n9][24] = 1;
							}
							long n10 = intBuffer[bestWall + 2];
							long n11 = intBuffer[bestWall + 3];
							// This is a reflection, v - 2(v·n)n, where n is the wall's unit normal
							// in 16.16. Multiplying by 54/64 then keeps about 84% of the speed, so
							// 64000 becomes 54000.
							long n12 = (balls[n9][3] * n10 >> 16) + (balls[n9][4] * n11 >> 16) << 1;
							balls[n9][3] = (int) (balls[n9][3] - (n10 * n12 >> 16));
							balls[n9][4] = (int) (balls[n9][4] - (n11 * n12 >> 16));
							balls[n9][3] = balls[n9][3] * 54 >> 6;
							balls[n9][4] = balls[n9][4] * 54 >> 6;
							break;
						}
						case 4: {
							// At contact the centres are 12 units apart, so dividing by 12 gives
							// roughly a 16.16 unit vector pointing from the cue to the target.
							int n17 = (balls[n9][0] - balls[target][0]) / 12;
							int n18 = (balls[n9][1] - balls[target][1]) / 12;
							cellWidth = -n17;
							cellHeight = -n18;
							break;
						}
						default:
							break;
					}
					if (n9 == 0 && (balls[n9][14] != 0 || balls[n9][15] != 0)) {
						// Stored side spin is turned into velocity once, on the first resolved
						// contact, and then cleared.
						balls[n9][3] += balls[n9][9] * balls[n9][14] + balls[n9][10] * balls[n9][15] >> 6;
						balls[n9][4] += balls[n9][10] * balls[n9][14] - balls[n9][9] * balls[n9][15] >> 6;
						balls[n9][14] = 0;
						balls[n9][15] = 0;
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
			int i = cue[3];
			int k = cue[4];
			if (i < 0) {
				i = -i;
			}
			if (k < 0) {
				k = -k;
			}
			// Once both axes are below 1.0, the ball is stopped and flag 22 marks it at rest.
			if (i < 65536 && k < 65536) {
				cue[3] = 0;
				cue[4] = 0;
				cue[22] = 0;
			}
		}
	}

	public static void loadRoomState() {
		controlMode = ControlPanel.controlState;
		gameMode = ControlPanel.slotMode;
		cueX2 = ControlPanel.shotType;
		idleTicks = ControlPanel.idleCounter;
		PoolCanvas.ballPocketed = false;
		PoolCanvas.aimIndex = -1;
		PoolCanvas.expectedResult = -2;
		if (PoolCanvas.gameMode == 0) {
			if (PoolCanvas.controlMode == 0 || PoolCanvas.controlMode == 2) {
				for (int i = 0; i < 9; ++i) {
					PoolCanvas.aimVector[i] = PoolCanvas.initialRoomState[ControlPanel.tableIndex][i];
				}
			}
		}
		if (PoolCanvas.controlMode == 2) {
			if (ControlPanel.idleCounter == 99) {
				// Increments only while idleCounter is 99, and the count stops at 100.
				if (PoolCanvas.ballCounters[ControlPanel.tableIndex][ControlPanel.roomSlot] < 100) {
					PoolCanvas.ballCounters[ControlPanel.tableIndex][ControlPanel.roomSlot]++;
				}
			}
		}
	}

	private static void scoreRoom() {
		int value = 0;
		// A set toggle1 skips exactly one scoring call and is consumed by it.
		if (PoolCanvas.toggle1) {
			PoolCanvas.toggle1 = false;
			return;
		}
		PoolCanvas.bonusAwarded = false;
		if (ControlPanel.controlState == 2) {
			// Only a slot in state 1 pays out. It is then set to 2, so the prize is paid once per
			// slot.
			if (PoolCanvas.ballTypes[ControlPanel.tableIndex][ControlPanel.roomSlot] == 1) {
				switch (ControlPanel.roomSlot) {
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
						if (ControlPanel.tableIndex == 0) {
							value = 8;
						}
						if (ControlPanel.tableIndex == 1) {
							value = 9;
						}
						if (ControlPanel.tableIndex == 2) {
							value = 10;
						}
						break;
					}
					default: {
						if (ControlPanel.tableIndex == 0) {
							value = 5;
						}
						if (ControlPanel.tableIndex == 1) {
							value = 6;
						}
						if (ControlPanel.tableIndex == 2) {
							value = 7;
						}
						break;
					}
				}
				value = PoolCanvas.prizeTable[value];
				if (PoolCanvas.gameMode == 4) {
					// ballCounters lowers the payout in mode 4. A count of 0 pays 10/8, 1 pays
					// 8/8, 2 pays 6/8, 5 pays 1/8, and 6 or more pays nothing.
					int bonusMultiplier = 11 - PoolCanvas.ballCounters[ControlPanel.tableIndex][ControlPanel.roomSlot] * 2;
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
				PoolCanvas.bonusCount += value + value * PoolCanvas.bonusPercent / 100;
			}
			if (ControlPanel.roomSlot == 6 && PoolCanvas.ballTypes[ControlPanel.tableIndex][ControlPanel.roomSlot] == 1) {
				PoolCanvas.bonusAwarded = true;
			}
			PoolCanvas.ballTypes[ControlPanel.tableIndex][ControlPanel.roomSlot] = 2;
			int n = 0;
			for (int i = 0; i < 11; ++i) {
				if (PoolCanvas.ballTypes[ControlPanel.tableIndex][i] == 2) {
					++n;
				}
			}
			// Clearing 3 slots unlocks slots 3, 4, 5 and 7, clearing 7 unlocks 8 to 10, and
			// clearing 10 unlocks slot 6. Each unlock sets gameOver.
			if (n == 3) {
				PoolCanvas.ballTypes[ControlPanel.tableIndex][3] = 1;
				PoolCanvas.ballTypes[ControlPanel.tableIndex][4] = 1;
				PoolCanvas.ballTypes[ControlPanel.tableIndex][5] = 1;
				PoolCanvas.ballTypes[ControlPanel.tableIndex][7] = 1;
				PoolCanvas.gameOver = true;
				return;
			}
			if (n == 7) {
				PoolCanvas.ballTypes[ControlPanel.tableIndex][8] = 1;
				PoolCanvas.ballTypes[ControlPanel.tableIndex][9] = 1;
				PoolCanvas.ballTypes[ControlPanel.tableIndex][10] = 1;
				PoolCanvas.gameOver = true;
				return;
			}
			if (n == 10) {
				PoolCanvas.ballTypes[ControlPanel.tableIndex][6] = 1;
				PoolCanvas.gameOver = true;
			}
		}
	}

	/**
	 * The input is in eighths of a table step, with 512 entries per turn wrapped by the mask.
	 * Values are interpolated linearly, so n = 20 lies halfway between entries 2 and 3.
	 */
	private static int sampleSine(final int n) {
		final int n2 = n % 8;
		final int i = n / 8;
		final int n3 = PoolCanvas.sineTable[i & 0x1FF];
		return n3 + (PoolCanvas.sineTable[i + 1 & 0x1FF] - n3) / 8 * n2;
	}

	private static int sampleCosine(final int n) {
		final int n2 = n % 8;
		final int i = n / 8;
		// An offset of 128 entries is a quarter turn, which turns the sine table into cosine.
		final int n3 = PoolCanvas.sineTable[i + 128 & 0x1FF];
		return n3 + (PoolCanvas.sineTable[i + 1 + 128 & 0x1FF] - n3) / 8 * n2;
	}

	private static void loadTables(final int n, final boolean b) {
		// Without a reload, only mode 4 resets the balls. The table data is kept.
		if (!b) {
			resetBallsIfBonus();
			return;
		}
		wallCount = 0;
		cushionPointCount = 0;
		levelIndex = (byte)n;
		try {
			tableData = ResourceLoader.loadShortArray("/tables_jsr.bin", 838);
			// Skip the records of the preceding tables
			short n2 = 1;
			for (int i = 0; i < n; ++i) {
				n2 += tableData[n2 - 1] * 5 + 1;
			}
			final int n3 = tableData[n2 - 1] * 5;
			for (int j = 0; j < n3; j += 5) {
				int n4;
				// The high byte of the fifth short is the record kind: 32 is a wall, 34 is one or
				// two pocket points (0x10 marks the second), 33 fills layout rows from 9 on, and 5
				// is the board origin.
				if ((n4 = (tableData[n2 + j + 4] >> 8)) == 32) {
					++wallCount;
				}
				else if (n4 == 34) {
					++cushionPointCount;
					if ((tableData[n2 + j + 4] & 0x10) != 0x0) {
						++cushionPointCount;
					}
				}
			}
			// A first pass counts records, so these arrays are sized exactly before the second
			// pass fills them.
			cushionEdges = new short[wallCount << 2];
			intBuffer = new int[wallCount << 2];
			int n5 = 0;
			int n6 = 0;
			ballPositions = new short[cushionPointCount << 1];
			int n7 = 0;
			for (int k = 0; k < n3; k += 5) {
				int n4;
				if ((n4 = (tableData[n2 + k + 4] >> 8)) == 32) {
					PoolCanvas.cushionEdges[n5] = tableData[n2 + k + 0];
					PoolCanvas.cushionEdges[n5 + 1] = tableData[n2 + k + 1];
					PoolCanvas.cushionEdges[n5 + 2] = tableData[n2 + k + 2];
					PoolCanvas.cushionEdges[n5 + 3] = tableData[n2 + k + 3];
					final long n8 = PoolCanvas.cushionEdges[n5 + 3] - PoolCanvas.cushionEdges[n5 + 1];
					final long n9 = PoolCanvas.cushionEdges[n5] - PoolCanvas.cushionEdges[n5 + 2];
					final int isqrt = ResourceLoader.isqrt((int)(n8 * n8 + n9 * n9));
					// The wall normal (dy, -dx) is normalised to 16.16.
					PoolCanvas.intBuffer[n5 + 2] = (int)((n8 << 16) / isqrt);
					PoolCanvas.intBuffer[n5 + 3] = (int)((n9 << 16) / isqrt);
					if (PoolCanvas.cushionEdges[n5 + 2] != PoolCanvas.cushionEdges[n5]) {
						// Vertical walls skip the slope, so it stays 0 from the new array.
						PoolCanvas.intBuffer[n5] = (PoolCanvas.cushionEdges[n5 + 3] - PoolCanvas.cushionEdges[n5 + 1] << 16) / (PoolCanvas.cushionEdges[n5 + 2] - PoolCanvas.cushionEdges[n5]);
					}
					PoolCanvas.intBuffer[n5 + 1] = PoolCanvas.cushionEdges[n5 + 1] - (PoolCanvas.intBuffer[n5] * PoolCanvas.cushionEdges[n5] >> 16);
					n5 += 4;
				}
				else if (n4 == 34) {
					PoolCanvas.ballPositions[n7 * 2] = tableData[n2 + k + 0];
					PoolCanvas.ballPositions[n7 * 2 + 1] = tableData[n2 + k + 1];
					++n7;
					if ((tableData[n2 + k + 4] & 0x10) != 0x0) {
						PoolCanvas.ballPositions[n7 * 2] = tableData[n2 + k + 2];
						PoolCanvas.ballPositions[n7 * 2 + 1] = tableData[n2 + k + 3];
						++n7;
					}
				}
				else if (n4 == 33) {
					PoolCanvas.layoutTable[9 + n6][1] = tableData[n2 + k + 0];
					PoolCanvas.layoutTable[9 + n6][2] = tableData[n2 + k + 1];
					PoolCanvas.layoutTable[9 + n6][3] = tableData[n2 + k + 2];
					PoolCanvas.layoutTable[9 + n6][4] = tableData[n2 + k + 3] << 14;
					++n6;
				}
				else if (n4 == 5) {
					PoolCanvas.boardOriginX = tableData[n2 + k + 0];
					PoolCanvas.boardOriginY = (short)(tableData[n2 + k + 1] - 100);
				}
			}
			prepareTable();
			setupScene();
			System.gc();
		}
		catch (Exception ex) {
			System.out.println(new StringBuffer().append("sph load error: ").append(ex.getMessage()).toString());
			// Any load failure, including a division by a zero-length wall, sets frameTime to 1.
			PoolCanvas.frameTime = 1;
		}
	}

	private static void setupScene() {
		try {
			if (PoolCanvas.modeByte3 < 0) {
				return;
			}
			// Each call advances one stage, starting at modeByte3. Stages 1 and 2 return after
			// their work so that heavy loading is spread over several calls. A negative value
			// means setup is finished.
			while (PoolCanvas.modeByte3 >= 0) {
				switch (PoolCanvas.modeByte3) {
					case 0: {
						switch (PoolCanvas.levelIndex) {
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
						loadRoom2(PoolCanvas.polygonMode);
						++PoolCanvas.modeByte3;
						return;
					}
					case 2: {
						setupTable2(PoolCanvas.polygonMode);
						++PoolCanvas.modeByte3;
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
						((Group)PoolCanvas.world).addChild((Node)PoolCanvas.camera);
						break;
					}
					case 5: {
						PoolCanvas.background = new Background();
						PoolCanvas.background.setColor(11206570);
						final Light light = (Light)((Object3D)PoolCanvas.world).find(2);
						// 128 is Light.AMBIENT.
						light.setMode(128);
						light.setColor(16777215);
						light.setIntensity(1.5f);
						((Transformable)light).setTranslation(0.0f, 0.0f, 400.0f);
						float n = 0.0f;
						// 26.5 degrees is half of the 53-degree field of view and 160 is half the
						// 320-pixel height, so this is the focal length in pixels, about 321.
						PoolCanvas.floatValue = 160.0f / (float)Math.tan(26.5f * 0.017477222f);
						PoolCanvas.modeByte3 = -1;
						PoolCanvas.tableData = null;
						return;
					}
					default: {
						break;
					}
				}
				++PoolCanvas.modeByte3;
			}
		}
		catch (Exception ex) {
			System.out.println(new StringBuffer().append("setupJsr(): ex:").append(ex).toString());
			PoolCanvas.frameTime = 1;
		}
	}

	private static void resetBallsIfBonus() {
		if (PoolCanvas.gameMode == 4) {
			resetBalls();
		}
	}

	private static void resetBalls() {
		for (int i = 0; i < PoolCanvas.bottleCount; ++i) {
			PoolCanvas.ballVisible[i] = 0;
			PoolCanvas.transforms[i].setIdentity();
			((Node)PoolCanvas.meshes[i]).setRenderingEnable(false);
		}
	}

	private static void loadRoom2(final PolygonMode polygonMode) {
		try {
			final World world = (World)Loader.load("/room.m3g")[0];
			final Mesh mesh = (Mesh)world.find(13);
			// In M3G a node can have only one parent, so it must be detached before it is added to
			// the table world.
			world.removeChild((Node)mesh);
			((Group)PoolCanvas.world).addChild((Node)mesh);
			switch (ControlPanel.tableIndex) {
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
			PoolCanvas.frameTime = 1;
		}
	}
}
