/*
 * Fills one span with the face color merged into the existing pixel after clearing the setMask
 * bits. A pixel changes where its depth is greater than or equal to the stored one, so at equal
 * depth the newer draw wins. Depth steps from z0 to zx with an integer step and an error term.
 * drawRowClip adds x and depth bounds checks over long depths.
 */
package com.rennoren.render;

final class Render3dRowNoEdgesFrontMask extends Render3dRow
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
        int zadj = xd > 0 ? zd / xd : 0;
        // Depth descends when zx < z0. For example, z0 10, zx 3 and xd 2 give depths 10, 7, 3.
        int zerr = 2 * ( xd * zadj - zd );
        int zbase = zs * zadj;
        int errwrap = 2 * xd;
        while( startx <= endx )
        {
            if( z0 >= zbuf[index] )
            {
                // For mask 0x0000ff, notmask 0xffffff00 keeps the old high three bytes and ORs in
                // faceColor.
                pixels[index] = ( pixels[index] & notmask ) | faceColor;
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
        // The clamp follows the slope setup, so visible depths match an unclipped draw.
        if( endx >= dx )
            endx = dx - 1;
        while( startx <= endx )
        {
            // Pixels left of 0 are skipped but still advance index and z0. The one-billion limit
            // keeps the int cast exact.
            if( startx >= 0 && z0 >= zbuf[index] && z0 <= 1000000000L )
            {
                pixels[index] = ( pixels[index] & notmask ) | faceColor;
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
