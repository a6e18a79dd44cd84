package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

public final class PoolCanvas extends Canvas implements Runnable
{
    public static Pool3 midlet;
    private static Image screenImage;
    public static int currentScreen;
    public static Random random;
    public static int frameTime;
    private static int pendingCount;
    private static int lastScreen = -1;
    private static short[] tableData;
    /**
     * Four shorts per wall, the endpoints x1, y1, x2, y2; only the first wallCount walls are read.
     */
    private static short[] cushionEdges;
    private static byte wallCount;
    private static byte levelIndex = 0;
    private static int cameraDistance = 0;
    public static int cueX2;
    public static int cueY2;
    private static int angle;
    public static int colorIndex;
    private static int aimActive;
    private static int[][] balls;
    private static int[] screenCoords;
    private static int[] bitMasks;
    private static World world;
    private static Background background;
    private static Mesh[] meshes;
    private static Transform[] transforms;
    private static int[] ballIndexes;
    private static byte[] ballVisible;
    private static byte bottleCount;
    private static boolean specialBallFound;
    private static Group sceneGroup;
    private static boolean skipCushionTops;
    private static Camera camera;
    private static Transform cameraTransform;
    private static Transform inverseTransform;
    private static int[][] ballRows;
    private static Mesh ballMesh;
    private static Image2D image2D;
    /**
     * Next step of setupTable2; -1 once the table is built, which makes later calls return at
     * once.
     */
    private static byte tableSetupStep;
    private static Graphics3D graphics3D;
    private static float[] matrixA;
    private static float[] matrixB;
    private static float[] matrixC;
    private static float floatValue;
    
    /**
     * Builds the table in steps kept in tableSetupStep. If a step throws, the step is not advanced
     * and frameTime is set to 1, so a later call resumes at the failed step rather than at 0.
     */
    private static void setupTable2(final PolygonMode polygonMode) {
        if (PoolCanvas.tableSetupStep < 0) {
            return;
        }
        try {
            while (PoolCanvas.tableSetupStep >= 0) {
                switch (PoolCanvas.tableSetupStep) {
                    case 0: {
                        switch (PoolCanvas.levelIndex) {
                            case 1: {
                                PoolCanvas.ballMesh = (Mesh)PoolCanvas.world.find(13);
                                break;
                            }
                            case 2: {
                                PoolCanvas.ballMesh = (Mesh)PoolCanvas.world.find(13);
                                break;
                            }
                            case 3: {
                                PoolCanvas.ballMesh = (Mesh)PoolCanvas.world.find(13);
                                break;
                            }
                            default: {
                                PoolCanvas.ballMesh = (Mesh)PoolCanvas.world.find(13);
                                break;
                            }
                        }
                        break;
                    }
                    // Step 1 needs ballMesh from step 0. The sprite index is levelIndex + 4 when
                    // cueX2 is 1 or 2, otherwise levelIndex; e.g. level 2 uses sprite 6 or 2.
                    // Image2D format 99 is RGB.
                    case 1: {
                        final byte[] loadBytes = ResourceLoader.loadBytes("/tables_all.png", 5917);
                        final byte[] loadBytes2 = ResourceLoader.loadBytes("/tables_allpal.bin", 6088);
                        switch (PoolCanvas.cueX2) {
                            case 1:
                            case 2: {
                                PoolCanvas.image2D = new Image2D(99, ResourceLoader.loadSprite(loadBytes, loadBytes2, 5917, PoolCanvas.levelIndex + 4));
                                break;
                            }
                            default: {
                                PoolCanvas.image2D = new Image2D(99, ResourceLoader.loadSprite(loadBytes, loadBytes2, 5917, PoolCanvas.levelIndex));
                                break;
                            }
                        }
                        applyTexture(PoolCanvas.ballMesh, PoolCanvas.image2D, polygonMode);
                        break;
                    }
                    case 2: {
                        // skip the records of the tables before the current one
                        int n = 1;
                        for (int i = 0; i < PoolCanvas.levelIndex; ++i) {
                            // Each record is a count followed by count * 5 shorts. E.g. with
                            // tableData[0] = 2, table 1 starts at n = 1 + 2 * 5 + 1 = 12: its
                            // count sits at tableData[11] and its origin at tableData[12] and
                            // [13].
                            n += PoolCanvas.tableData[n - 1] * 5 + 1;
                        }
                        final short n2 = PoolCanvas.tableData[n + 0];
                        // The stored y carries an offset of 100.
                        final int n3 = PoolCanvas.tableData[n + 1] - 100;
                        ((Transformable)PoolCanvas.ballMesh).setTranslation((float)n2, (float)n3, 0.0f);
                        PoolCanvas.sceneGroup = new Group();
                        // Cushion meshes get the same origin and texture as the table so they line
                        // up with it.
                        for (int n4 = 0; n4 < PoolCanvas.wallCount; ++n4) {
                            final Mesh mesh = (Mesh)PoolCanvas.world.find(PoolCanvas.ballRows[PoolCanvas.levelIndex][n4]);
                            // An M3G node can have only one parent, so the mesh must leave the
                            // world before it joins sceneGroup.
                            PoolCanvas.world.removeChild((Node)mesh);
                            ((Transformable)mesh).setTranslation((float)n2, (float)n3, 0.0f);
                            applyTexture(mesh, PoolCanvas.image2D, polygonMode);
                            // Kept hidden until updateCushionTops2 decides that this edge's top
                            // should show.
                            mesh.setRenderingEnable(false);
                            PoolCanvas.sceneGroup.addChild((Node)mesh);
                        }
                        // Only the static references are dropped; ballMesh itself is still in
                        // world.
                        PoolCanvas.image2D = null;
                        PoolCanvas.ballMesh = null;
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
            PoolCanvas.frameTime = 1;
        }
    }
    
    /**
     * Shows or hides the top of each cushion edge from its projected position, and keeps it hidden
     * when the aim line hits that edge. The flag skips only one call, since it is cleared here.
     */
    private static void updateCushionTops2() {
        if (PoolCanvas.skipCushionTops) {
            PoolCanvas.skipCushionTops = false;
            return;
        }
        try {
            final int[] array = new int[3];
            // Four shorts per edge, so i steps by 4 and i >> 2 is the wall index.
            final int edgeEnd = PoolCanvas.wallCount << 2;
            final int[] coords = PoolCanvas.screenCoords;
            int hitIndex = -1;
            boolean aiming = false;
            // The aim line is traced only in these cueY2 states, and only while aimActive is
            // nonzero.
            if (PoolCanvas.aimActive != 0 && (PoolCanvas.cueY2 == 3 || PoolCanvas.cueY2 == 4 || PoolCanvas.cueY2 == 5 || PoolCanvas.cueY2 == 10 || PoolCanvas.cueY2 == 42 || PoolCanvas.cueY2 == 8 || PoolCanvas.cueY2 == 39 || PoolCanvas.cueY2 == 40 || PoolCanvas.cueY2 == 43)) {
                aiming = true;
                // End point 600 units from the cue ball, balls[0], along -angle.
                final int n7 = PoolCanvas.balls[0][0] + 600 * sampleSine(-PoolCanvas.angle);
                final int n8 = PoolCanvas.balls[0][1] + 600 * sampleCosine(-PoolCanvas.angle);
                // hitIndex is compared with the edge offset i, not with the wall index.
                hitIndex = findWallHit(PoolCanvas.balls[0][0], PoolCanvas.balls[0][1], n7, n8, sampleSine(-PoolCanvas.angle), sampleCosine(-PoolCanvas.angle), -1, false);
            }
            for (int i = 0; i < edgeEnd; i += 4) {
                projectPoint(PoolCanvas.cushionEdges[i], PoolCanvas.cushionEdges[i + 1], 0, array);
                coords[0] = array[0];
                coords[1] = array[1];
                projectPoint(PoolCanvas.cushionEdges[i + 2], PoolCanvas.cushionEdges[i + 3], 0, array);
                coords[2] = array[0];
                coords[3] = array[1];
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
                        if (slope * 120 + (minY - (minX * slope >> 16)) > 148 && (!aiming || hitIndex != i)) {
                            visible = true;
                        }
                    }
                    // ballRows[levelIndex] holds the user IDs of the cushion meshes, indexed by
                    // wall.
                    final Node node = (Mesh)PoolCanvas.sceneGroup.find(PoolCanvas.ballRows[PoolCanvas.levelIndex][i >> 2]);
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
            PoolCanvas.frameTime = 1;
        }
    }
    
    /**
     * Collects the balls whose slot 17 is 100; ballIndexes has room for four. A value of 101 only
     * sets specialBallFound.
     */
    private static void setupBottles() {
        PoolCanvas.bottleCount = 0;
        PoolCanvas.ballIndexes = new int[4];
        PoolCanvas.specialBallFound = false;
        for (int i = 0; i < 16; ++i) {
            if (PoolCanvas.balls[i][17] == 100) {
                PoolCanvas.ballIndexes[PoolCanvas.bottleCount] = i;
                ++PoolCanvas.bottleCount;
            }
            else if (PoolCanvas.balls[i][17] == 101) {
                PoolCanvas.specialBallFound = true;
            }
        }
        // With no bottles, meshes, transforms and ballVisible from an earlier call are left as
        // they were.
        if (PoolCanvas.bottleCount == 0) {
            PoolCanvas.ballIndexes = null;
            return;
        }
        PoolCanvas.meshes = null;
        PoolCanvas.transforms = null;
        PoolCanvas.meshes = new Mesh[PoolCanvas.bottleCount];
        PoolCanvas.transforms = new Transform[PoolCanvas.bottleCount];
        PoolCanvas.ballVisible = new byte[PoolCanvas.bottleCount];
        for (int j = 0; j < PoolCanvas.bottleCount; ++j) {
            PoolCanvas.transforms[j] = new Transform();
        }
        try {
            // One bottle mesh is loaded; the others are copies of it.
            final World world = (World)Loader.load("/bottle.m3g")[0];
            PoolCanvas.meshes[0] = (Mesh)world.find(13);
            PoolCanvas.meshes[0].setRenderingEnable(false);
            // Removing the mesh from the loaded world leaves it without a parent, so it can be
            // added to another group.
            world.removeChild((Node)PoolCanvas.meshes[0]);
            final PolygonMode polygonMode = new PolygonMode();
            polygonMode.setPerspectiveCorrectionEnable(true);
            // These are the PolygonMode constants for back-face culling, flat shading and
            // counter-clockwise winding.
            polygonMode.setCulling(160);
            polygonMode.setShading(164);
            polygonMode.setWinding(168);
            final Texture2D texture2D = new Texture2D((Image2D)Loader.load("/bottle_label.png")[0]);
            final Appearance appearance = PoolCanvas.meshes[0].getAppearance(0);
            appearance.setTexture(0, texture2D);
            appearance.setPolygonMode(polygonMode);
            PoolCanvas.meshes[0].setAppearance(0, appearance);
            // The copies share the one Appearance, so the label texture and polygon mode are set
            // once for all of them.
            for (int k = 1; k < PoolCanvas.bottleCount; ++k) {
                PoolCanvas.meshes[k] = (Mesh)PoolCanvas.meshes[0].duplicate();
                PoolCanvas.meshes[k].setAppearance(0, appearance);
                PoolCanvas.meshes[k].setRenderingEnable(false);
            }
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("setupBottles..in j3d_jsr....").append(ex).toString());
            PoolCanvas.frameTime = 1;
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
     * n and n2 are angles in 4096ths of a turn, converted to degrees for setupCamera; e.g. n2 =
     * 1024 gives 90 degrees.
     */
    private static void draw3DRoom2(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        try {
            // +1024 is a quarter turn. The >> 2 before the multiply and the >> 14 after it scale
            // by 2^16 in total while keeping the product in int range.
            final int n6 = n3 + (PoolCanvas.cameraDistance * (sampleCosine(n2 + 1024) >> 2) >> 14);
            final int n7 = n4 + (PoolCanvas.cameraDistance * (sampleSine(n2 + 1024) >> 2) >> 14);
            setupCamera(-n * 360 / 4096, n2 * 360 / 4096, n6, n7, n5 >> 14);
            PoolCanvas.graphics3D.bindTarget(graphics, true, 0);
            PoolCanvas.graphics3D.clear(PoolCanvas.background);
            ((Transformable)PoolCanvas.camera).setTransform(PoolCanvas.cameraTransform);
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
     * Draws sceneGroup over the frame already drawn. It uses the camera and cameraTransform from
     * the last setupCamera call, so it must run after draw3DRoom2.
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
            PoolCanvas.graphics3D.render((Node)PoolCanvas.sceneGroup, (Transform)null);
            // Restores the colour clear that draw3DRoom2 relies on.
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
     * matrixA = T(n3, n4, 0) * Rz(n2) * Rx(n) * T(0, 0, n5) places the M3G camera. matrixB adds a
     * 180-degree turn about X, and its inverse goes to matrixC for projectPoint.
     */
    private static void setupCamera(final int n, final int n2, final int n3, final int n4, final int n5) {
        final float n6 = 0.0f;
        final float n7 = 0.0f;
        final float n8 = (float)n3;
        final float n9 = (float)n4;
        setIdentity2(PoolCanvas.matrixA);
        translationMatrix(n8, n9, n6, PoolCanvas.matrixA, PoolCanvas.matrixA);
        rotationMatrix((float)n2, 0.0f, 0.0f, 1.0f, PoolCanvas.matrixA, PoolCanvas.matrixA);
        rotationMatrix((float)n, 1.0f, 0.0f, 0.0f, PoolCanvas.matrixA, PoolCanvas.matrixA);
        translationMatrix(n7, n7, (float)n5, PoolCanvas.matrixA, PoolCanvas.matrixA);
        PoolCanvas.cameraTransform.set(PoolCanvas.matrixA);
        setIdentity2(PoolCanvas.matrixB);
        translationMatrix(n8, n9, n6, PoolCanvas.matrixB, PoolCanvas.matrixB);
        rotationMatrix((float)n2, 0.0f, 0.0f, 1.0f, PoolCanvas.matrixB, PoolCanvas.matrixB);
        rotationMatrix((float)n, 1.0f, 0.0f, 0.0f, PoolCanvas.matrixB, PoolCanvas.matrixB);
        translationMatrix(n7, n7, (float)n5, PoolCanvas.matrixB, PoolCanvas.matrixB);
        // Flips y and z, so points in front of the camera get positive depth and screen y grows
        // downward.
        rotationMatrix(180.0f, 1.0f, 0.0f, 0.0f, PoolCanvas.matrixB, PoolCanvas.matrixB);
        PoolCanvas.inverseTransform.set(PoolCanvas.matrixB);
        PoolCanvas.inverseTransform.invert();
        PoolCanvas.inverseTransform.get(PoolCanvas.matrixC);
    }
    
    /**
     * Post-multiplies array by a rotation of n degrees about the axis (n2, n3, n4), which must be
     * of unit length. The result goes to array2, which may be the same array.
     */
    private static void rotationMatrix(final float n, final float n2, final float n3, final float n4, final float[] array, final float[] array2) {
        final float[] array3 = new float[16];
        final float n5 = 1.0f - (float)Math.cos(n * 0.017477222f);
        final float sin = (float)Math.sin(n * 0.017477222f);
        final float cos = (float)Math.cos(n * 0.017477222f);
        array3[0] = n2 * n2 * n5 + cos;
        array3[1] = n2 * n3 * n5 - n4 * sin;
        array3[2] = n2 * n4 * n5 + n3 * sin;
        array3[3] = 0.0f;
        array3[4] = n3 * n2 * n5 + n4 * sin;
        array3[5] = n3 * n3 * n5 + cos;
        array3[6] = n3 * n4 * n5 - n2 * sin;
        array3[7] = 0.0f;
        array3[8] = n2 * n4 * n5 - n3 * sin;
        array3[9] = n3 * n4 * n5 + n2 * sin;
        array3[10] = n4 * n4 * n5 + cos;
        array3[11] = 0.0f;
        array3[12] = 0.0f;
        array3[13] = 0.0f;
        array3[14] = 0.0f;
        array3[15] = 1.0f;
        multiplyMatrices(array, array3, array2);
    }
    
    /**
     * Post-multiplies by a translation. The matrix is row-major, with offsets in 3, 7 and 11, as
     * Transform.set expects.
     */
    private static void translationMatrix(final float n, final float n2, final float n3, final float[] array, final float[] array2) {
        final float[] array3 = new float[16];
        array3[0] = 1.0f;
        array3[1] = 0.0f;
        array3[2] = 0.0f;
        array3[3] = n;
        array3[4] = 0.0f;
        array3[5] = 1.0f;
        array3[6] = 0.0f;
        array3[7] = n2;
        array3[8] = 0.0f;
        array3[9] = 0.0f;
        array3[10] = 1.0f;
        array3[11] = n3;
        array3[12] = 0.0f;
        array3[13] = 0.0f;
        array3[14] = 0.0f;
        array3[15] = 1.0f;
        multiplyMatrices(array, array3, array2);
    }
    
    /**
     * Row-major array * array2. The product is built in a temporary, so array3 may be the same as
     * either input.
     */
    private static void multiplyMatrices(final float[] array, final float[] array2, final float[] array3) {
        final float[] array4 = new float[16];
        array4[0] = array[0] * array2[0] + array[1] * array2[4] + array[2] * array2[8] + array[3] * array2[12];
        array4[1] = array[0] * array2[1] + array[1] * array2[5] + array[2] * array2[9] + array[3] * array2[13];
        array4[2] = array[0] * array2[2] + array[1] * array2[6] + array[2] * array2[10] + array[3] * array2[14];
        array4[3] = array[0] * array2[3] + array[1] * array2[7] + array[2] * array2[11] + array[3] * array2[15];
        array4[4] = array[4] * array2[0] + array[5] * array2[4] + array[6] * array2[8] + array[7] * array2[12];
        array4[5] = array[4] * array2[1] + array[5] * array2[5] + array[6] * array2[9] + array[7] * array2[13];
        array4[6] = array[4] * array2[2] + array[5] * array2[6] + array[6] * array2[10] + array[7] * array2[14];
        array4[7] = array[4] * array2[3] + array[5] * array2[7] + array[6] * array2[11] + array[7] * array2[15];
        array4[8] = array[8] * array2[0] + array[9] * array2[4] + array[10] * array2[8] + array[11] * array2[12];
        array4[9] = array[8] * array2[1] + array[9] * array2[5] + array[10] * array2[9] + array[11] * array2[13];
        array4[10] = array[8] * array2[2] + array[9] * array2[6] + array[10] * array2[10] + array[11] * array2[14];
        array4[11] = array[8] * array2[3] + array[9] * array2[7] + array[10] * array2[11] + array[11] * array2[15];
        array4[12] = array[12] * array2[0] + array[13] * array2[4] + array[14] * array2[8] + array[15] * array2[12];
        array4[13] = array[12] * array2[1] + array[13] * array2[5] + array[14] * array2[9] + array[15] * array2[13];
        array4[14] = array[12] * array2[2] + array[13] * array2[6] + array[14] * array2[10] + array[15] * array2[14];
        array4[15] = array[12] * array2[3] + array[13] * array2[7] + array[14] * array2[11] + array[15] * array2[15];
        for (int i = 0; i < 16; ++i) {
            array3[i] = array4[i];
        }
    }
    
    /**
     * When b is true this is row vector times matrix; when false, matrix times column vector. The
     * result goes through a temporary, so array3 may alias array.
     */
    private static void multiplyVector(final float[] array, final float[] array2, final float[] array3, final boolean b) {
        final float[] array4 = new float[4];
        if (b) {
            array4[0] = array[0] * array2[0] + array[1] * array2[4] + array[2] * array2[8] + array[3] * array2[12];
            array4[1] = array[0] * array2[1] + array[1] * array2[5] + array[2] * array2[9] + array[3] * array2[13];
            array4[2] = array[0] * array2[2] + array[1] * array2[6] + array[2] * array2[10] + array[3] * array2[14];
            array4[3] = array[0] * array2[3] + array[1] * array2[7] + array[2] * array2[11] + array[3] * array2[15];
        }
        else {
            array4[0] = array[0] * array2[0] + array[1] * array2[1] + array[2] * array2[2] + array[3] * array2[3];
            array4[1] = array[0] * array2[4] + array[1] * array2[5] + array[2] * array2[6] + array[3] * array2[7];
            array4[2] = array[0] * array2[8] + array[1] * array2[9] + array[2] * array2[10] + array[3] * array2[11];
            array4[3] = array[0] * array2[12] + array[1] * array2[13] + array[2] * array2[14] + array[3] * array2[15];
        }
        array3[0] = array4[0];
        array3[1] = array4[1];
        array3[2] = array4[2];
        array3[3] = array4[3];
    }
    
    private static void setIdentity2(final float[] array) {
        array[0] = 1.0f;
        array[4] = 0.0f;
        array[8] = 0.0f;
        array[12] = 0.0f;
        array[1] = 0.0f;
        array[5] = 1.0f;
        array[9] = 0.0f;
        array[13] = 0.0f;
        array[2] = 0.0f;
        array[6] = 0.0f;
        array[10] = 1.0f;
        array[14] = 0.0f;
        array[3] = 0.0f;
        array[7] = 0.0f;
        array[11] = 0.0f;
        array[15] = 1.0f;
    }
    
    /**
     * The endpoints are 16.16 fixed point. b draws the line, and b2 draws a round marker at the
     * second end.
     */
    private static void drawEdge(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int color, final boolean b, final boolean b2) {
        final int[] array = new int[3];
        final int[] array2 = new int[3];
        projectPoint(n >> 16, n2 >> 16, 0, array);
        projectPoint(n3 >> 16, n4 >> 16, 0, array2);
        graphics.setColor(color);
        if (b) {
            graphics.drawLine(array[0], array[1], array2[0], array2[1]);
        }
        if (b2) {
            // The diameter shrinks with depth and is kept within 2..32. Depth is at least 32 from
            // projectPoint, so there is no division by zero; e.g. depth 90 gives 16, and depth 32
            // gives 45, clamped to 32.
            int n5 = 2880 / (array[2] << 1);
            if (n5 > 32) {
                n5 = 32;
            }
            if (n5 < 2) {
                n5 = 2;
            }
            // The marker is filled with bitMasks[colorIndex] and outlined in the line colour.
            graphics.setColor(PoolCanvas.bitMasks[PoolCanvas.colorIndex]);
            graphics.fillArc(array2[0] - (n5 >> 1), array2[1] - (n5 >> 1), n5, n5, 0, 360);
            graphics.setColor(color);
            graphics.drawArc(array2[0] - (n5 >> 1), array2[1] - (n5 >> 1), n5, n5, 0, 360);
        }
    }
    
    /**
     * Projects a point through matrixC onto the 240x320 screen, centred at (120, 160). array
     * receives x, y and the truncated depth.
     */
    private static void projectPoint(final int n, final int n2, final int n3, final int[] array) {
        final float[] array2 = new float[4];
        final float[] array3 = new float[4];
        multiplyVector(new float[] { n, n2, n3, 1.0f }, PoolCanvas.matrixC, array3, false);
        array2[0] = array3[0];
        array2[1] = array3[1];
        array2[2] = array3[2];
        array2[3] = array3[3];
        // Clamping depth to 32 stops points at or behind the camera from dividing by zero or
        // flipping across the screen.
        if (array2[2] < 32.0f) {
            array2[2] = 32.0f;
        }
        // E.g. with floatValue 256, view x 64 and depth 128: 64 * 256 / 128 + 120 = 248.
        array[0] = (int)(array2[0] * PoolCanvas.floatValue / array2[2] + 120.0f);
        array[1] = (int)(array2[1] * PoolCanvas.floatValue / array2[2] + 160.0f);
        array[2] = (int)array2[2];
    }
}
