/*
 * Holds the buffers, colors and mask shared by the scan-line renderers, and builds the renderer
 * that matches a type code. Callers set the buffers and colors, plus a mask for the mask variants,
 * then draw spans; this state persists across calls.
 */
package com.rennoren.render;

abstract class Render3dRow
{
    static final int TYPE_NOEDGES_FRONT = 1;
    static final int TYPE_EDGES_FRONT = 2;
    static final int TYPE_NOEDGES_BACK = 3;
    static final int TYPE_EDGES_BACK = 4;
    static final int TYPE_NOEDGES_FRONT_MASK = 5;
    static final int TYPE_EDGES_FRONT_MASK = 6;
    static final int TYPE_NOEDGES_BACK_MASK = 7;
    static final int TYPE_EDGES_BACK_MASK = 8;

    /**
     * Any value outside 1 to 8 throws a RuntimeException.
     */
    static Render3dRow makeRowRenderer( int type )
    {
        switch( type )
        {
            case TYPE_NOEDGES_FRONT:
                return new Render3dRowNoEdgesFront();
            case TYPE_EDGES_FRONT:
                return new Render3dRowEdgesFront();
            case TYPE_NOEDGES_BACK:
                return new Render3dRowNoEdgesBack();
            case TYPE_EDGES_BACK:
                return new Render3dRowEdgesBack();
            case TYPE_NOEDGES_FRONT_MASK:
                return new Render3dRowNoEdgesFrontMask();
            case TYPE_EDGES_FRONT_MASK:
                return new Render3dRowEdgesFrontMask();
            case TYPE_NOEDGES_BACK_MASK:
                return new Render3dRowNoEdgesBackMask();
            case TYPE_EDGES_BACK_MASK:
                return new Render3dRowEdgesBackMask();
            default:
                throw new RuntimeException( "Render3dRow.makeRenderer: bad type " + type );
        }
    }

    int[] pixels;
    int[] zbuf;
    /**
     * Exclusive x limit, read only by drawRowClip, which clamps endx to dx - 1.
     */
    int dx;
    int edgeColor, faceColor, notmask;

    void setPixels( int[] pixels, int[] zbuf, int dx )
    {
        this.pixels = pixels;
        this.zbuf = zbuf;
        this.dx = dx;
    }

    /**
     * Replaces only the color buffer; zbuf and dx keep their earlier values.
     */
    void setPixels( int[] pixels )
    {
        this.pixels = pixels;
    }

    void setColors( int faceColor, int edgeColor )
    {
        this.edgeColor = edgeColor;
        this.faceColor = faceColor;
    }

    /**
     * Only the low 24 bits can be cleared, so the top byte of each pixel survives masked drawing.
     * Before any call notmask is 0, and the masked renderers then replace the whole pixel.
     */
    void setMask( int mask )
    {
        this.notmask = ~( mask & 0xffffff );
    }

    // Draws one scan line from startx to endx, stepping depth from z0 towards zx.
    // Edge-drawing renderers use edge color through edgex and again from facex on.
    abstract void drawRowNoClip( int index, int startx, int endx, int edgex, int facex, int z0, int zx );

    /**
     * Like drawRowNoClip, but with long depths; it skips x below 0, stops at dx - 1 and never
     * writes depths above one billion.
     */
    abstract void drawRowClip( int index, int startx, int endx, int edgex, int facex, long z0, long zx );
}
