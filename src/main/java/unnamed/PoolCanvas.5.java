package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so the helpers share fields such as balls[0], targetX/targetY and aimLimit,
 * and each call overwrites them.
 */
public final class PoolCanvas extends Canvas
        implements Runnable {

    
    public static Pool3 pool;

    public static int keyState;
    public static boolean busy;

    private static Image  ballImage;
    public static Random random;

    public static int  frameTime;
    private static short [ ] tableData;
    private static short [ ] cushionEdges;
    private static int   [ ]  intBuffer;

    private static byte wallCount;
    private static int  aimLimit;
    private static int  targetX, targetY, frameCountD;

   
    private static byte    levelIndex = 0;
    private static int     counterI   = 0;

    private static boolean shotPending   = false;
    private static boolean cueReady;

    private static int     animStep       =  5;
    private static int     cueIndex;
    private static int     ballCount2;
    private static int     lastIndex;

    public static int aimLevel       = 2;

    public static int  aimMode;

    public static int idleTicks;
    private static int angle;
    private static int spinX, spinY, foulCount, offsetE;

    public static int colorIndex;

    public static int selectedBall = -1;
    public static int activeBall2;
    private static int cueTargetIndex;
    public static int bonusCount = 0;

    private static byte[] levelConfig;
    public static boolean  needsRedraw;

    private static int aimActive;
    private static int actionCount;

    private static int     angleStep;
    private static int     aimDirection;
    private static boolean flagL;

    private static int[][] balls;  
    private static int cellWidth;
    private static int cellHeight2;
    private static int[][] layoutTable;

    private static int dirtyFlags;

    private static int [ ] pathPoints;
    private static int     offsetBE;

    private static void updateAim()
    {
        aimActive = actionCount ;

        if( aimDirection > 0 ) {
            // The angle is a 12-bit turn from 0 to 4095, so 512 is one eighth of a circle and the
            // mask wraps it.
            angle -= 512;
            angle &= 4095;

            aimDirection = 0;

            if( aimActive != 0 )
                needsRedraw = true;
        }
        else if( aimDirection < 0 ) {
            angle += 512;
            angle &= 4095;

            aimDirection = 0;

            if( aimActive != 0 )
                needsRedraw = true;
        }

        if( ( keyState & 1 ) != 0 ) {

            // Holding a key moves 1, skips one tick through flagL, then moves 2, 4, 8 and so on up
            // to 128 per tick. The step stays at 128 while the key is held.
            if(!flagL)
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
                        flagL = true;
                }
            } else
            if(flagL)
                flagL = false;

            if( aimActive != 0 )
                needsRedraw = true;
        }
        else if( ( keyState & 2 ) != 0 ) {

            if(!flagL)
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
                        flagL = true;
                }
            } else
            if(flagL)
                flagL = false;

            if( aimActive != 0 )
                needsRedraw = true;
        }
        else {
            // Releasing both keys resets the acceleration, so the next press starts again at a
            // single step.
            angleStep = 0;
            flagL = false;
        }
    }
    /**
     * Each record is 7 bytes, indexed by idleTicks. The first two bytes give the angle in base
     * 100, so 20 and 48 give 2048.
     */
    private static void loadLevel()
    {   
        int offset = idleTicks * 7; 
        angle = levelConfig[offset] * 100 + levelConfig[offset+1];
        aimMode = levelConfig[offset+2];
        spinX = levelConfig[offset+3];
        spinY = levelConfig[offset+4];
        offsetE = levelConfig[offset+5];
        foulCount = levelConfig[offset+6];
    }
    private static void setupTableView()
    {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        int offset = 1;
        // tableData holds blocks made of a count followed by count*5 shorts, and each step skips
        // one block. A first count of 3 puts the next block's data at 17.
        for( i = 0; i < levelIndex; i++ ) {

            offset = offset + tableData[ offset - 1 ] * 5 + 1;
        }

        short x0 = tableData[ offset + 0 ];
        int x1 = x0 + tableData[ offset + 2 ];

        int y0 = tableData[ offset + 1 ] - 100;
        int y1 = tableData[ offset + 1 ] + tableData[ offset + 3 ] - 100;

        // counterI is the longer side of the rectangle. Rows 0 to 8 of layoutTable are all centred
        // on its midpoint first.
        counterI = y1 - y0;

        if( x1 - x0 > counterI )
            counterI = x1 - x0;

        int newX = x0 + ( ( x1 - x0 ) >> 1 );
        int newY = y0 + ( ( y1 - y0 ) >> 1 );

        for( k = 0; k <= 8; k++ ) {

            layoutTable[k][2] = newX;
            layoutTable[k][3] = newY;
        }

        layoutTable[0][4] = counterI << 14; 

        // The constants are half-unit multiples in 16.16, such as 1966080 = 30 << 16 and 1474560 =
        // 22.5 * 65536. With selectedBall 1, row 0 gets both 30 and 25 units added. A value
        // outside 0 to 3 leaves rows 7 and 8 centred with column 4 unchanged.
        switch( selectedBall ) {
            case 1:  layoutTable[0][4] += 1966080; break;
            case 2:  layoutTable[0][4] += 327680;  break;
            case 3:  layoutTable[0][4] += 1474560; break;
        }
        switch( selectedBall ) {

            case 0:
                layoutTable[7][4] = (counterI << 14) - 2293760;
                layoutTable[7][3] = newY - 100;

                layoutTable[8][4] = (counterI << 14) - 2293760;
                layoutTable[8][3] = newY + 100;
                break;

            case 1:
                layoutTable[7][4] = counterI << 14;
                layoutTable[7][2] = newX + 50;
                layoutTable[7][3] = newY - 100;

                layoutTable[8][4] = (counterI << 14) + 327680;
                layoutTable[8][3] = newY + 100;

                layoutTable[0][4] += 1638400;

                break;

            case 2:
                layoutTable[7][4] = (counterI << 14) - 1638400;
                layoutTable[7][2] = newX - 50;
                layoutTable[7][3] = newY - 100;

                layoutTable[8][4] = (counterI << 14) - 2621440;
                layoutTable[8][2] = newX + 50;
                layoutTable[8][3] = newY + 150;
                break;

            case 3:
                layoutTable[7][4] = (counterI << 14) - 819200;
                layoutTable[7][2] = newX + 20;
                layoutTable[7][3] = newY - 100;

                layoutTable[8][4] = (counterI << 14) - 819200;
                layoutTable[8][2] = newX + 20;
                layoutTable[8][3] = newY + 100;
                break;
        }
    }
    /**
     * Sets the cue ball's velocity from shotAngle and aimMode. Only with takeShot and a nonzero
     * offsetE does it also commit the shot, which lowers aimMode below level 2. With aimMode 60,
     * level 0 gives balls[0][5] = 30 << 16 and aimMode 30, while level 2 gives 20 << 16 and keeps
     * 60.
     */
    private static void launchBall(int shotAngle, int level, boolean takeShot) 
    {
        int k;

        if( takeShot == true ) {
            
            if(offsetE != 0) {

                balls[0][5] = ( aimMode / 3 + ( 2 - level ) * ( aimMode / 12 ) ) << 16;
                aimMode = aimMode - ( ( 2 - level ) * ( aimMode / 4 ) );

                animStep = 5;

                layoutTable[5][1] = angle;
                ballCount2 = 0;
                lastIndex = -1;
                cueIndex = -1;
                cueReady = true;
            }
            else shotPending = false;
        }
        int strength = aimMode;

        k = spinY;
        // Spin uses the strength before the foul scaling below.
        if( k != 0 )
            k = k * 4 * strength / 62;

        // A nonzero foulCount cuts the strength to 30/62, so 62 becomes 30.
        if( foulCount != 0 )
            strength = strength * 30 / 62;

        balls[0][14] = ( strength * spinX * 64 ) / 35;
        balls[0][15] = ( strength * k * 64 ) / 35;

        balls[0][16] = foulCount;
        balls[0][9] = sampleSine(shotAngle);
        balls[0][10] = sampleCosine(shotAngle);

        balls[0][3] = balls[0][9] * strength;
        balls[0][4] = balls[0][10] * strength;

        balls[0][22] = 1;  
    }

    
    /**
     * Draws the aim preview by running the simulation on ball 0 for up to tickNum units of travel
     * and then putting it back. Only fields 0, 1 and 2 of balls[0] are reset afterwards.
     */
    private static void drawTrajectory( Graphics g, int tickNum )
    {
        int colour = 16777215;  // white

        int startX = balls[0][0];
        int startY = balls[0][1];

        cueTargetIndex = -1;

        // Passing false sets only the velocity, so no shot is committed and aimMode is not
        // lowered.
        launchBall( -angle & 4095, aimLevel, false );
        int px = startX;
        int py = startY;

        while( ( balls[0][3] != 0 || balls[0][4] != 0 ) && tickNum > 0 ) {

            int x0 = balls[0][0];
            int y0 = balls[0][1];

            simulateBalls();

            // The budget falls by the whole-unit distance moved in each step.
            tickNum -= ResourceLoader.isqrt( ( balls[0][0] - x0 >> 16 ) * ( balls[0][0] - x0 >> 16 ) + ( balls[0][1] - y0 >> 16 ) * ( balls[0][1] - y0 >> 16 ) );

            // A segment is drawn only on contact, when the budget runs out, or on every step while
            // foulCount is nonzero.
            if( cueTargetIndex != -1 || tickNum <= 0 || foulCount != 0 ) {

                drawEdge( g,  px, py, balls[0][0], balls[0][1], colour, true, false );
                
                px = balls[0][0];
                py = balls[0][1];

                if( cueTargetIndex == -2 )
                    cueTargetIndex = -1;
            };

            if( cueTargetIndex > -1 ) {

                // A target whose field 17 is 100 ends the preview without a guide line.
                if( balls[cueTargetIndex][17] == 100 ) {

                    tickNum = 0;
                    continue;
                }
                colour = 0;
                int tx = balls[cueTargetIndex][0];
                int ty = balls[cueTargetIndex][1];

                drawEdge( g, tx, ty, tx + 24 * cellWidth, ty + 24 * cellHeight2, 0, true, false );

                tickNum = 0;
                continue;
            }
        }
        balls[0][0] = startX;
        balls[0][1] = startY;
        balls[0][2] = 0;
    }
    
    private static void buildPath( int direction, int length )
    {
        int hit;

        offsetBE = 0;
        int x0 = balls[0][0];
        int y0 = balls[0][1];
        int x1 = sampleSine(-direction);
        int y1 = sampleCosine( -direction );
        int j;

        int k = length;
        pathPoints[0] = x0;
        pathPoints[1] = y0;
        j = 2;
        while( k > 0 ) {

            int endX = x0 + x1 * k;
            int endY = y0 + y1 * k;
            hit = findWallHit( x0, y0, endX, endY, x1, y1, -1, false );

            // The hit point becomes the next start. The reflected direction points away from that
            // wall, so the facing test in findWallHit skips it on the next pass.
            if( hit != -1 ) {

                // reflect the direction off the wall's normal
                long lA = ( (long) x1 * (long) intBuffer[hit + 2] + (long) y1 * (long) intBuffer[hit + 3] ) >> 15;
                // lA is twice the dot product with the wall normal, so this computes v - 2(v.n)n.
                // That is a true mirror only if the normal is unit length in 16.16.
                long lB = (int)( x1 - ( ( (long) intBuffer[hit + 2] * lA ) >> 16 ) );
                long lC = (int)( y1 - ( ( (long) intBuffer[hit + 3] * lA ) >> 16 ) );
                x1 = (int)lB;
                y1 = (int)lC;

                x0 = targetX;
                y0 = targetY;

                // a second wall hit at the same distance (corner) reflects again
                if( frameCountD != -1 ) {

                    lA = ( (long) x1 * (long) intBuffer[frameCountD + 2] + (long) y1 * (long) intBuffer[frameCountD + 3] ) >> 15;
                    lB = (int)( x1 - ( ( (long) intBuffer[frameCountD + 2] * lA ) >> 16 ) );
                    lC = (int)( y1 - ( ( (long) intBuffer[frameCountD + 3] * lA ) >> 16 ) );
                    x1 = (int)lB;
                    y1 = (int)lC;
                }
                // The remaining length shrinks by the distance to the hit, which findWallHit left
                // in aimLimit.
                k -= aimLimit;

                pathPoints[j + 0] = x0;
                pathPoints[j + 1] = y0;

                j += 2;

                continue;
            }
            pathPoints[j + 0] = endX;
            pathPoints[j + 1] = endY;
            j += 2;
            break;
        }

        // pathPoints holds x,y pairs starting at the cue ball, so offsetBE is the number of
        // points.
        offsetBE = j >> 1;
        dirtyFlags |= 2;
    }

    
    /**
     * Finds the nearest wall, stored in cushionEdges as 4 shorts per wall, that the segment from
     * (x0,y0) to (x1,y1) crosses while moving along (dx,dy). It returns that wall's offset, a
     * multiple of 4, or -1. It leaves the hit point in targetX/targetY, the whole-unit distance in
     * aimLimit (Integer.MAX_VALUE when nothing is hit) and a second wall at exactly the same
     * distance in frameCountD.
     */
    private static int findWallHit( int x0, int y0, int x1, int y1, int dx, int dy, int onlyWall, boolean boundsSlack )
    {
        long dn = 0L;
        long dm = 0L;

        long dr = 0L;
        long ds = 0L;

        int e1 = 0;
        int e2 = 0;

        int hitWall = -1;
        int j = Integer.MAX_VALUE;

        frameCountD = -1;
        boolean k = false;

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

                // Slopes are 16.16, so a rise of 1.5 units over a run of 1 unit gives dr = 98304.
                dr = (int)( ( ( (long) y1 - (long) y0 ) << 16 ) / (long) ( x1 - x0 ) );
                ds = (long) y0 - ( ( dr * (long) x0 ) >> 16 );

                dn = edgeX0;
                dm = ( dr * dn >> 16 ) + ds;
            }
            else if( x0 == x1 ) {

                dn = x0;
                dm = ( intBuffer[i] * dn >> 16 ) + ( intBuffer[i + 1] << 16 );
            }
            else {

                dr = ( ( (long) y1 - (long) y0 ) << 16 ) / (long) ( x1 - x0 );
                ds = (long) y0 - ( ( dr * (long) x0 ) >> 16 );

                e1 = intBuffer[i];
                e2 = intBuffer[i + 1] << 16;

                // Equal slopes mean parallel lines with no single crossing. Skipping them also
                // keeps the division below from dividing by zero.
                if( dr - e1 != 0 ) {

                    dn = ( ( e2 - ds << 16 ) / ( dr - e1 ) );

                    if( edgeY0 == edgeY1 )
                        dm = edgeY0;
                    else
                        dm = ( ( dr * (long) dn ) >> 16 ) + ds;
                }
                else continue;
            }
            // The crossing must lie ahead of (x0,y0) in the direction of (x1,y1).
            if( ( x1 <= x0 || dn >= (long) x0 ) && ( x1 >= x0 || dn <= (long) x0 ) && ( y1 <= y0 || dm >= (long) y0 )
                    && ( y1 >= y0 || dm <= (long) y0 ) ) {

                // Without boundsSlack the crossing must also fall inside both the wall's span and
                // the segment's span. With it, both are treated as unbounded lines.
                if( !boundsSlack ) {

                    e1 = edgeX0;
                    e2 = edgeX1;

                    if( e1 > e2 ) {
                        e1 = edgeX1;
                        e2 = edgeX0;
                    }
                    if( e1 != e2 ) {

                        if( dn < e1 || dn > e2 )
                            continue;
                    }
                    e1 = edgeY0;
                    e2 = edgeY1;

                    if( e1 > e2 ) {
                        e1 = edgeY1;
                        e2 = edgeY0;
                    }
                    if( e1 != e2 ) {

                        if( dm < e1 || dm > e2 )
                            continue;
                    }

                    e1 = x0;
                    e2 = x1;

                    if( e1 > e2 ) {
                        e1 = x1;
                        e2 = x0;
                    }
                    if( e1 != e2 ) {

                        if( dn < e1 || dn > e2 )
                            continue;
                    }

                    e1 = y0;
                    e2 = y1;

                    if( e1 > e2 ) {
                        e1 = y1;
                        e2 = y0;
                    }
                    if( e1 != e2 ) {

                        if( dm < e1 || dm > e2 )
                            continue;
                    }
                }
                // only walls facing the direction of travel count
                k = ( ( (long) dx * (long) intBuffer[i + 2] + (long) dy * (long) intBuffer[i + 3] ) >> 16 ) > 0L;

                if( k == true ) {

                    int dist = ResourceLoader.isqrt( (int)( ( ( dn - (long) x0 ) >> 16 ) * ( ( dn - (long) x0 ) >> 16 ) + ( ( dm - (long) y0 ) >> 16 ) * ( ( dm - (long) y0 ) >> 16 ) ) );
                    if( dist < j )
                    {
                        j = dist;
                        hitWall = i;

                        targetX = (int)dn;
                        targetY = (int)dm;
                        // A nearer wall clears any earlier tie, so frameCountD only names a wall
                        // tied with the final nearest one.
                        frameCountD = -1;
                        continue;
                    }
                    else if( dist == j )
                        frameCountD = i;
                }
            }
        }
        aimLimit = j;
        return hitWall;
    }
}
