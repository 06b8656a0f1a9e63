/*
 * Fills one span with the face color, writing each pixel only where its depth is strictly greater
 * than the stored one, so ties keep the earlier pixel. Depth steps from z0 to zx with an integer
 * step and an error term. drawRowClip adds x and depth bounds checks over long depths.
 */
package com.rennoren.render;

final class Render3dRowNoEdgesBack extends Render3dRow
{
    void drawRowNoClip( int index, int startx, int endx, int edgex, int facex, int z0, int zx )
    {
        int xd = endx - startx;
        int zd = zx - z0;
        int zs = 1;
        if( zd < 0 )
        {
            zd = -zd;
            zs = -1;
        }
        int xerr = xd;
        // With xd 0 the guard avoids a division by zero, and the single pixel gets z0. If endx <
        // startx the loop never runs.
        int zadj = xd > 0 ? zd / xd : 0;
        int zerr = 2 * ( xd * zadj - zd );
        int zbase = zs * zadj;
        int errwrap = 2 * xd;
        while( startx <= endx )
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
    }

    void drawRowClip( int index, int startx, int endx, int edgex, int facex, long z0, long zx )
    {
        int xd = endx - startx;
        long zd = zx - z0;
        int zs = 1;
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
        // The clamp comes after the slope setup, so clipping only shortens the loop.
        if( endx >= dx )
            endx = dx - 1;
        while( startx <= endx )
        {
            // Negative x still advances index and depth. The one-billion cap keeps the int cast
            // exact.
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
    }
}
