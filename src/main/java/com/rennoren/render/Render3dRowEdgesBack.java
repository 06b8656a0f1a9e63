/*
 * Fills one span with edge color at both ends and face color between. A pixel is written only
 * where its depth is strictly greater than the stored one, so ties keep the earlier pixel. Depth
 * steps from z0 to zx by a whole per-pixel step plus a Bresenham-style error term that spreads the
 * remainder over the span. drawRowClip repeats this with long depths and bounds checks.
 */
package com.rennoren.render;

final class Render3dRowEdgesBack extends Render3dRow
{
    void drawRowNoClip( int index, int startx, int endx, int edgex, int facex, int z0, int zx )
    {
        // Clamping facex to endx + 1 and edgex to endx confines the three loops to startx..endx.
        // For startx 10, endx 20, edgex 11 and facex 19, pixels 10-11 get edge color, 12-18 face
        // color and 19-20 edge color. If endx < startx nothing is drawn.
        if( facex > endx )
            facex = endx + 1;
        if( edgex > endx )
            edgex = endx;
        int xd = endx - startx;
        int zd = zx - z0;
        int zs = 1;
        if( zd < 0 )
        {
            zd = -zd;
            zs = -1;
        }
        int xerr = xd;
        int zadj = xd > 0 ? zd / xd : 0;
        // zerr is minus twice zd mod xd. For z0 0, zx 7 and xd 3 this gives zbase 2, zerr -2,
        // errwrap 6 and depths 0, 2, 5, 7, ending exactly at zx.
        int zerr = 2 * ( xd * zadj - zd );
        int zbase = zs * zadj;
        int errwrap = 2 * xd;
        while( startx <= edgex )
        {
            if( z0 > zbuf[index] )
            {
                pixels[index] = edgeColor;
                zbuf[index] = z0;
            }
            index++;
            z0 += zbase;
            xerr += zerr;
            if( xerr < 0 )
            {
                z0 += zs;
                xerr += errwrap;
            }
            startx++;
        }
        while( startx < facex )
        {
            if( z0 > zbuf[index] )
            {
                pixels[index] = faceColor;
                zbuf[index] = z0;
            }
            index++;
            z0 += zbase;
            xerr += zerr;
            if( xerr < 0 )
            {
                z0 += zs;
                xerr += errwrap;
            }
            startx++;
        }
        while( startx <= endx )
        {
            if( z0 > zbuf[index] )
            {
                pixels[index] = edgeColor;
                zbuf[index] = z0;
            }
            index++;
            z0 += zbase;
            xerr += zerr;
            if( xerr < 0 )
            {
                z0 += zs;
                xerr += errwrap;
            }
            startx++;
        }
    }

    void drawRowClip( int index, int startx, int endx, int edgex, int facex, long z0, long zx )
    {
        // xd is taken before endx is clamped, so the slope follows the full span and clipping only
        // shortens the loops.
        int xd = endx - startx;
        if( endx >= dx )
            endx = dx - 1;
        if( facex > endx )
            facex = endx + 1;
        if( edgex > endx )
            edgex = endx;
        long zd = zx - z0;
        int zs;
        zs = 1;
        if( zd < 0 )
        {
            zd = -zd;
            zs = -1;
        }
        int xerr = xd;
        long zadj = xd > 0 ? zd / xd : 0;
        int zerr = 2 * (int) ( zadj * xd - zd );
        long zbase = zs * zadj;
        int errwrap = 2 * xd;
        while( startx <= edgex )
        {
            // index and depth still advance for negative x so they stay in step with startx. The
            // int cast is exact because z0 is above an int zbuf value and at most one billion.
            if( startx >= 0 && z0 > zbuf[index] && z0 <= 1000000000L )
            {
                pixels[index] = edgeColor;
                zbuf[index] = (int) z0;
            }
            index++;
            z0 += zbase;
            xerr += zerr;
            if( xerr < 0 )
            {
                z0 += zs;
                xerr += errwrap;
            }
            startx++;
        }
        while( startx < facex )
        {
            if( startx >= 0 && z0 > zbuf[index] && z0 <= 1000000000L )
            {
                pixels[index] = faceColor;
                zbuf[index] = (int) z0;
            }
            index++;
            z0 += zbase;
            xerr += zerr;
            if( xerr < 0 )
            {
                z0 += zs;
                xerr += errwrap;
            }
            startx++;
        }
        while( startx <= endx )
        {
            if( startx >= 0 && z0 > zbuf[index] && z0 <= 1000000000L )
            {
                pixels[index] = edgeColor;
                zbuf[index] = (int) z0;
            }
            index++;
            z0 += zbase;
            xerr += zerr;
            if( xerr < 0 )
            {
                z0 += zs;
                xerr += errwrap;
            }
            startx++;
        }
    }
}
