package com.rennoren.render;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

/**
 *
 * Our 3d renderer for Java.
 * 
 */
public final class Render3d {

  // If true, we render into two pixel buffers that are swapped by endDrawing().
  private static boolean bDoubleBuffered = false;

  /**
   * The renderer works out the winding of each polygon itself.
   * 
   */
  public static final int VERTEXORDER_UNK = 1;

  /**
   * Vertices are given in counterclockwise order.
   * 
   */
  public static final int VERTEXORDER_CCW = 2;

  /**
   * Vertices are given in clockwise order.
   * 
   */
  public static final int VERTEXORDER_CW = 3;

  /**
   * True once the description has been printed to the console.
   * 
   */
  private boolean infoPrinted = false;

  /**
   * Current image width in pixels.
   * 
   */
  private int dx = -1;

  /**
   * Current image height in scanlines.
   * 
   */
  private int dy = -1;

  /**
   * The memory image source of our image.
   * 
   */
  private MemoryImageSource imageSource;

  /**
   * The enclosed bitmap frame buffer, as a single HUGE array.
   * 
   */
  private int[] pixels;

  /**
   * For double buffering, a second frame buffer.
   * 
   */
  private int[] pixels2;

  /**
   * Enclosed Z buffer, as a single HUGE array.
   * 
   */
  private int[] zbuf;

  /**
   * Size of the block that is filled directly when clearing; the rest is
   * filled by copying in doubling steps.
   * 
   */
  private int clearIncr;

  /**
   * This is the Image object created in the last init() call, or null if no
   * init() call has been done yet.
   * 
   */
  private Image myImage;

  /**
   * The color model, if we need to create it explicitly.
   * 
   */
  private ColorModel myColorModel;

  /**
   * The far Z limit.
   * 
   */
  private double zfar = -1000;

  /**
   * The near Z limit.
   * 
   */
  private double znear = 1000;

  /**
   * Factor applied to the face color when lighting is disabled.
   * 
   */
  private double noLightingColorFac = 0.9;

  /**
   * This is the information we keep for each light source.
   * 
   */
  private class LightInfo {

    /**
     * Name assigned to the light source (only used to keep
     * track of it).
     * 
     */
    String name;

    /**
     * Direction of the light source (it is assumed at vast distance
     * so all light rays from it are parallel). This vector is length 1.
     * 
     */
    double[] dir = new double[ 3 ];

    /**
     * Color of the light -- from 0.0 (none) to 1.0 (max).
     * 
     */
    double[] color = new double[ 3 ];
  }

  /**
   * A list of all the LightInfo objects that make up the current light sources
   * for the scene.
   * 
   */
  private LightInfo[] lights = new LightInfo[ 0 ];

  /**
   * The ambient light contribution to the scene, from 0.0 (none)
   * to 1.0 (full).
   * 
   */
  private double[] ambient = { 0.5, 0.5, 0.5 };

  /**
   * Our light factor, from 0.0 to 1.0.
   * 
   */
  private double lightFactor = 1.0;

  /**
   * If true (the initial state) polygon edges are drawn in the edge color.
   * 
   */
  private boolean bDrawEdges = true;

  /**
   * If true, our lights affect our final results. Default is true.
   * 
   */
  private boolean bUseLighting = true;

  /**
   * If true, back faces are drawn too. Default is false.
   * 
   */
  private boolean bShowBackFaces = false;

  /**
   * If true, vertices are projected in perspective from the viewpoint.
   * 
   */
  private boolean bUseViewpoint = false;

  /**
   * The viewpoint as set by enableViewpoint, used if bUseViewpoint is set.
   * This is the viewer's distance from the origin along the Z axis.
   * 
   */
  private double viewpoint;

  /**
   * A temp 3-vector used for transforming vertices.
   * 
   */
  private double[] vtrans = new double[ 3 ];

  /**
   * The color we use for the background.
   * 
   */
  private int bgColor = 0xff000000;

  /**
   * The color we use for edges.
   * 
   */
  private int edgeColor = bgColor;

  /**
   * The color we use for the front face (interior).
   * 
   */
  private double[] frontFaceColor = { 1.0, 1.0, 1.0 };

  /**
   * The color we use for the back face, if we have that on.
   * 
   */
  private double[] backFaceColor = { 1.0, 1.0, 1.0 };

  /**
   * Current vertex order, one of the VERTEXORDER_ constants.
   * 
   */
  private int vertexOrder = VERTEXORDER_UNK;

  /**
   * Remembers whether masking is enabled. Masking means that the face colors
   * and the edge color are ANDed with the mask before drawing.
   * 
   */
  private boolean bMasked = false;

  /**
   * The mask (the low 24 bits of the value given to setMask).
   * 
   */
  private int mask;

  /**
   * This is the rotation matrix we use for x/y/z rotations, etc.
   * It is initialized as the identity matrix.
   * 
   */
  private double[][] rot3 = new double[ 3 ][ 3 ];

  /**
   * The scaling factor to multiply each vertex by before moving it by the
   * translation vector.
   * 
   */
  private double scaleFac = 1.0;

  /**
   * The translation vector we use.
   * 
   */
  private double[] trans = new double[ 3 ];

  /**
   * Our object that draws a row of pixels in the chosen color and mode when
   * given a row number and endpoints.
   * 
   */
  private Render3dRow rrNoEdgesFront = Render3dRow.makeRowRenderer( Render3dRow.TYPE_NOEDGES_FRONT );

  /**
   * Our object that draws a row of pixels in the chosen color and mode when
   * given a row number and endpoints (has edges).
   * 
   */
  private Render3dRow rrEdgesFront = Render3dRow.makeRowRenderer( Render3dRow.TYPE_EDGES_FRONT );

  /**
   * Our object that draws a row of pixels in the chosen color and mode when
   * given a row number and endpoints.
   * 
   */
  private Render3dRow rrNoEdgesBack = Render3dRow.makeRowRenderer( Render3dRow.TYPE_NOEDGES_BACK );

  /**
   * Our object that draws a row of pixels in the chosen color and mode when
   * given a row number and endpoints (has edges).
   * 
   */
  private Render3dRow rrEdgesBack = Render3dRow.makeRowRenderer( Render3dRow.TYPE_EDGES_BACK );

  /**
   * Our object that draws a row of pixels in the chosen color and mode when
   * given a row number and endpoints.
   * 
   */
  private Render3dRow rrNoEdgesFrontMask = Render3dRow.makeRowRenderer( Render3dRow.TYPE_NOEDGES_FRONT_MASK );

  /**
   * Our object that draws a row of pixels in the chosen color and mode when
   * given a row number and endpoints (has edges).
   * 
   */
  private Render3dRow rrEdgesFrontMask = Render3dRow.makeRowRenderer( Render3dRow.TYPE_EDGES_FRONT_MASK );

  /**
   * Our object that draws a row of pixels in the chosen color and mode when
   * given a row number and endpoints.
   * 
   */
  private Render3dRow rrNoEdgesBackMask = Render3dRow.makeRowRenderer( Render3dRow.TYPE_NOEDGES_BACK_MASK );

  /**
   * Our object that draws a row of pixels in the chosen color and mode when
   * given a row number and endpoints (has edges).
   * 
   */
  private Render3dRow rrEdgesBackMask = Render3dRow.makeRowRenderer( Render3dRow.TYPE_EDGES_BACK_MASK );

  /**
   * Our complete list of row renderers, for updating.
   * 
   */
  private Render3dRow[] rrlist = { rrNoEdgesFront, rrEdgesFront, rrNoEdgesBack, rrEdgesBack, rrNoEdgesFrontMask, rrEdgesFrontMask, rrNoEdgesBackMask, rrEdgesBackMask };

  /**
   * Constructs the renderer. No buffers are allocated until init() is called.
   * 
   */
  public Render3d() {
    int i;
    for ( i = 0; i < 3; i++ ) {
      rot3[ i ][ i ] = 1.0;
    }
    // znear maps to +1e9 and zfar to -1e9. With the defaults zconvm is 1e6 and zconva is 0, so z
    // 1000 gives 1e9.
    zconvm = 2e9 / ( znear - zfar );
    zconva = 1e9 * ( znear + zfar ) / ( znear - zfar );
  }

  /**
   * Return standard description as string.
   * 
   */
  public String getDescription() {
    return "Pure Java Renderer: Rennoren 3d\n"
           + "Copyright (c) 2001-2005 by Sam Sample, all rights reserved\n"
           + "http://renderer.example";
  }

  /**
   * Initialize the renderer to do images of the given size and return the
   * Image that shows the frame buffer. The buffers are only reallocated when
   * the size changes.
   * 
   */
  public Image init( int dx, int dy ) {
    // The description is printed once per renderer, on its first init call.
    if ( !infoPrinted ) {
      infoPrinted = true;
      System.out.println( "\n" + getDescription() );
    }
    // dx and dy start at -1, so the first call with a real size always allocates.
    if ( ( this.dx == dx ) && ( this.dy == dy ) ) {
      return myImage;
    } else {
      // Old buffers are dropped before the new ones are allocated so the collector can reclaim
      // them first.
      myImage = null;
      pixels = null;
      pixels2 = null;
      zbuf = null;
      imageSource = null;
      System.gc();
      this.dx = dx;
      this.dy = dy;
      int size = this.dx * this.dy;

      pixels = new int[ size ];
      if ( bDoubleBuffered ) {
        pixels2 = new int[ size ];
      }
      zbuf = new int[ size ];
      // Every row renderer writes straight into these arrays, so each one in rrlist must be
      // pointed at them after every reallocation.
      for ( int i = 0; i < rrlist.length; i++ ) {
        rrlist[ i ].setPixels( pixels, zbuf, this.dx );
      }

      // Halve the size until the directly filled block is at most 256 entries.
      clearIncr = size;
      // Halving rounds up, so clearIncr times some power of two is at least size and the doubling
      // copies reach every entry. clearIncr is zero only when size is zero.
      while ( clearIncr > 256 ) {
        clearIncr++;
        clearIncr >>= 1;
      }

      if ( bDoubleBuffered ) {
        // newPixels in endDrawing names a color model, so one is kept here.
        if ( myColorModel == null ) {
          myColorModel = ColorModel.getRGBdefault();
        }
        imageSource = new MemoryImageSource( this.dx, this.dy, myColorModel, pixels, 0, this.dx );
      } else {
        imageSource = new MemoryImageSource( this.dx, this.dy, pixels, 0, this.dx );
      }
      imageSource.setFullBufferUpdates( true );
      // newPixels sends nothing unless the source is animated. Full-buffer updates send the whole
      // image each frame.
      imageSource.setAnimated( true );
      myImage = Toolkit.getDefaultToolkit().createImage( imageSource );
      return myImage;
    }
  }

  /**
   * Return the dimensions of our image.
   * 
   */
  public Dimension getSize() {
    return new Dimension( dx, dy );
  }

  /**
   * Set a light source with the given name; create it if necessary; or if dir and color
   * are null, delete it.
   * 
   */
  public void setLightSource( String name, double[] dir, double[] color ) {
    // dir and color must both be given or both be null. name must not be null, since it is
    // compared with equals.
    if ( ( dir == null && color != null ) || ( dir != null && color == null ) ) {
      throw new RuntimeException( "dir and color must be both null or both non-null" );
    }
    if ( color != null ) {
      validateColor( color );
    }
    int lng = lights.length;
    int i, c;
    for ( i = 0; i < lng; i++ ) {
      if ( name.equals( lights[ i ].name ) ) {
        break;
      }
    }
    // i < lng means the name was found. Names stay unique because an existing entry is updated in
    // place.
    if ( i < lng ) {
      // light source already exists
      if ( dir == null ) {
        // delete light source
        LightInfo[] newl = new LightInfo[ lng - 1 ];
        int j = 0;
        for ( int k = 0; k < lng; k++ ) {
          if ( k != i ) {
            newl[ j ] = lights[ k ];
            j++;
          }
        }
        lights = newl;
      } else {
        // change existing light source
        LightInfo inf = lights[ i ];
        for ( c = 0; c < 3; c++ ) {
          inf.color[ c ] = color[ c ];
          inf.dir[ c ] = dir[ c ];
        }
        // Values are copied, so the caller may reuse its arrays. Only the first three entries of
        // dir are read, and a zero direction normalizes to NaN.
        normalize3Vec( inf.dir );
      }
    } else {
      // Deleting a light that does not exist does nothing.
      if ( dir == null ) {
        // nothing to do
        return;
      }
      // we need to add a new light source
      LightInfo inf = new LightInfo();
      inf.name = name;
      for ( c = 0; c < 3; c++ ) {
        inf.color[ c ] = color[ c ];
        inf.dir[ c ] = dir[ c ];
      }
      normalize3Vec( inf.dir );
      LightInfo[] newl = new LightInfo[ lng + 1 ];
      for ( i = 0; i < lng; i++ ) {
        newl[ i ] = lights[ i ];
      }
      newl[ lng ] = inf;
      lights = newl;
    }
  }

  /**
   * Sets the ambient light for drawPoly() to use until it is set again.
   * 
   */
  public void setAmbient( double[] color ) {
    validateColor( color );
    for ( int i = 0; i < 3; i++ ) {
      ambient[ i ] = color[ i ];
    }
  }

  /**
   * Sets the RGB mask applied to face and edge colors. setMask(0) disables
   * masking.
   * 
   */
  public void setMask( int i ) {
    // Any nonzero value turns masking on, even one whose low 24 bits are all zero.
    bMasked = ( i != 0 );
    mask = ( i & 0xffffff );
  }

  /**
   * Verify that the color values in the array are all in [0,1].  If they aren't, throw an exception.
   * 
   */
  private void validateColor( float[] color ) {
    if ( color.length != 3 ) {
      throw new RuntimeException( "incorrect vector length" );
    }
    for ( int i = 0; i < 3; i++ ) {
      if ( ( color[ i ] < 0 ) || ( color[ i ] > 1 ) ) {
        throw new RuntimeException( "invalid color componenent " + color[ i ] );
      }
    }
  }

  /**
   * Verify that the color values in the array are all in [0,1].  If they aren't, throw an exception.
   * 
   */
  private void validateColor( double[] color ) {
    if ( color.length != 3 ) {
      throw new RuntimeException( "incorrect vector length" );
    }
    for ( int i = 0; i < 3; i++ ) {
      if ( ( color[ i ] < 0 ) || ( color[ i ] > 1 ) ) {
        throw new RuntimeException( "invalid color componenent " + color[ i ] );
      }
    }
  }

  /**
   * Convert the 3-element color vector to int encoded RGB format.
   * (This function assumes the components have been range checked.)
   * 
   */
  private int colorCvt( float[] color ) {
    int rgb = 0;
    for ( int i = 0; i < 3; i++ ) {
      // Packs the components the same way as the double version.
      rgb = ( rgb << 8 ) | ( (int) Math.round( color[ i ] * 255.0 ) );
    }
    return rgb | 0xff000000; // always 100% opaque!
  }

  /**
   * Convert the 3-element color vector to int encoded RGB format.
   * (This function assumes the components have been range checked.)
   * 
   */
  private int colorCvt( double[] color ) {
    int rgb = 0;
    for ( int i = 0; i < 3; i++ ) {
      // Each component becomes 8 bits, and the range check keeps it within 0..255 so it cannot
      // spill into the next one. {1.0, 0.5, 0.5} gives 0xff8080, since 127.5 rounds to 128.
      rgb = ( rgb << 8 ) | ( (int) Math.round( color[ i ] * 255 ) );
    }
    return rgb | 0xff000000; // always 100% opaque!
  }

  /**
   * Set the front and back face colors of the next polys to be drawn.
   * The color has 3 components, from 0.0 to 1.0 inclusive, representing
   * the RGB color of the surface. Thus, colors[] = { 1.0, 0.5, 0.5 } means
   * intensity of 100% red, 50% green, and 50% blue.
   * 
   */
  public void setBothFaceColors( float[] color ) {
    int i;
    validateColor( color );
    for ( i = 0; i < 3; i++ ) {
      frontFaceColor[ i ] = color[ i ];
      backFaceColor[ i ] = color[ i ];
    }
  }

  /**
   * Set the front and back face colors of the next polys to be drawn.
   * The color has 3 components, from 0.0 to 1.0 inclusive, representing
   * the RGB color of the surface. Thus, colors[] = { 1.0, 0.5, 0.5 } means
   * intensity of 100% red, 50% green, and 50% blue.
   * 
   */
  public void setBothFaceColors( double[] color ) {
    int i;
    validateColor( color );
    for ( i = 0; i < 3; i++ ) {
      frontFaceColor[ i ] = color[ i ];
      backFaceColor[ i ] = color[ i ];
    }
  }

  /**
   * Set the front face color of the next polys to be drawn, as 3 RGB
   * components from 0.0 to 1.0 inclusive.
   * 
   */
  public void setFrontFaceColor( float[] color ) {
    int i;
    validateColor( color );
    for ( i = 0; i < 3; i++ ) {
      frontFaceColor[ i ] = color[ i ];
    }
  }

  /**
   * Set the front face color of the next polys to be drawn, as 3 RGB
   * components from 0.0 to 1.0 inclusive.
   * 
   */
  public void setFrontFaceColor( double[] color ) {
    int i;
    validateColor( color );
    for ( i = 0; i < 3; i++ ) {
      frontFaceColor[ i ] = color[ i ];
    }
  }

  /**
   * Set the back face color of the next polys to be drawn, as 3 RGB
   * components from 0.0 to 1.0 inclusive.
   * 
   */
  public void setBackFaceColor( float[] color ) {
    int i;
    validateColor( color );
    for ( i = 0; i < 3; i++ ) {
      backFaceColor[ i ] = color[ i ];
    }
  }

  /**
   * Set the back face color of the next polys to be drawn, as 3 RGB
   * components from 0.0 to 1.0 inclusive.
   * 
   */
  public void setBackFaceColor( double[] color ) {
    int i;
    validateColor( color );
    for ( i = 0; i < 3; i++ ) {
      backFaceColor[ i ] = color[ i ];
    }
  }

  /**
   * Set the background color of our image. The background is filled in
   * by the next beginDrawing() call.
   * 
   */
  public void setBackgroundColor( float[] color ) {
    validateColor( color );
    bgColor = colorCvt( color );
  }

  /**
   * Set the background color of our image. The background is filled in
   * by the next beginDrawing() call.
   * 
   */
  public void setBackgroundColor( double[] color ) {
    validateColor( color );
    bgColor = colorCvt( color );
  }

  /**
   * Set the color of edges.
   * 
   */
  public void setEdgeColor( float[] color ) {
    validateColor( color );
    edgeColor = colorCvt( color );
  }

  /**
   * Set the color of edges.
   * 
   */
  public void setEdgeColor( double[] color ) {
    validateColor( color );
    edgeColor = colorCvt( color );
  }

  /**
   * Call this to turn on or off the display of edges.
   * 
   */
  public void setEdges( boolean bOn ) {
    bDrawEdges = bOn;
  }

  /**
   * Sets the scale factor applied to each vertex after rotation and
   * before translation.
   * 
   */
  public void setScale( double factor ) {
    // z is scaled too, so the Z limits apply after scaling.
    scaleFac = factor;
  }

  /**
   * Sets the rotation matrix we use to transform the vertices of whatever
   * we are drawing.
   * 
   */
  public void setRotation( double[][] rot ) {
    int i, j;
    for ( i = 0; i < 3; i++ ) {
      // Only the first three rows and columns are read, and the values are copied. The same matrix
      // turns the normal in drawPoly.
      double[] dpt = rot3[ i ], dpf = rot[ i ];
      for ( j = 0; j < 3; j++ ) {
        dpt[ j ] = dpf[ j ];
      }
    }
  }

  /**
   * Set the translation added to each vertex after rotation, perspective
   * and scaling.
   * 
   */
  public void setTranslation( double[] trans ) {
    int i;
    for ( i = 0; i < 3; i++ ) {
      this.trans[ i ] = trans[ i ];
    }
  }

  /**
   * Set the translation added to each vertex after rotation, perspective
   * and scaling.
   * 
   */
  public void setTranslation( double x, double y, double z ) {
    trans[ 0 ] = x;
    trans[ 1 ] = y;
    trans[ 2 ] = z;
  }

  /**
   * Set the Znear and Zfar limits that are mapped onto the Z-buffer range.
   * Default is znear 1000 and zfar -1000.
   * 
   */
  public void setZlimits( double znear, double zfar ) {
    this.znear = znear;
    this.zfar = zfar;
    // znear must differ from zfar. Limits 500 and -500 give zconvm 2e6 and zconva 0, so z 250 maps
    // to 5e8.
    zconvm = 2e9 / ( znear - zfar );
    zconva = 1e9 * ( znear + zfar ) / ( znear - zfar );
  }

  /**
   * Sets whether lighting affects our result. If set (the default) the
   * ambient light and the light sources set by setLightSource are used.
   * Otherwise the face color is just multiplied by a fixed factor.
   * <P>
   * Note this does not affect our edges (use setEdgeColor to choose what these
   * look like).
   * 
   */
  public void enableLighting( boolean b ) {
    bUseLighting = b;
  }

  /**
   * Sets the overall light factor, from 0.0 to 1.0, that the lit
   * color intensities are multiplied by, so it can be used to darken the scene.
   * 
   */
  public void setLightFactor( double c ) {
    // Both 0.0 and 1.0 are accepted.
    if ( c < 0.0 || c > 1.0 ) {
      throw new IllegalArgumentException( "setLightFactor" );
    } else {
      lightFactor = c;
    }
  }

  /**
   * Determine whether to show the back faces or not (default is not).
   * 
   */
  public void enableBackFaces( boolean bOn ) {
    bShowBackFaces = bOn;
  }

  /**
   * Specify the order you will use to specify vertices. It defaults to
   * VERTEXORDER_UNK, where the order is worked out for each polygon.
   * 
   */
  public void setVertexOrder( int code ) {
    switch ( code ) {
    case VERTEXORDER_UNK:
    case VERTEXORDER_CW:
    case VERTEXORDER_CCW:
      vertexOrder = code;
      break;
    default:
      throw new IllegalArgumentException( "setVertexOrder" );
    }
  }

  /**
   * Start drawing to the next image in the series. This function fills the
   * image with the background color and clears the Z-buffer.
   * 
   */
  public void beginDrawing() {
    // Requires init(); pixels is null until then.
    if ( pixels == null ) {
      throw new RuntimeException( "Render3d: not initialized" );
    }

    // Fill the first block directly, then copy the filled part onto the rest
    // in doubling steps.
    int i, j, pixelCount;
    // -1e9 is where zfar maps, so a cleared Z buffer stands for the far limit.
    for ( i = 0; i < clearIncr; i++ ) {
      pixels[ i ] = bgColor;
      zbuf[ i ] = (int) -1e9;
    }
    j = clearIncr;
    pixelCount = pixels.length;
    // Each copy doubles the filled prefix. Source and target never overlap because k - j <= j.
    // With 640x480, clearIncr is 150 and eleven copies fill the 307200 entries.
    while ( j < pixelCount ) {
      int k = j + j;
      if ( k > pixelCount ) {
        k = pixelCount;
      }
      System.arraycopy( pixels, 0, pixels, j, k - j );
      System.arraycopy( zbuf, 0, zbuf, j, k - j );
      j = k;
    }
  }

  /**
   * Reset the Z buffer without clearing the pixels.
   * 
   */
  public void resetZbuffer() {
    if ( pixels == null ) {
      throw new RuntimeException( "Render3d: not initialized" );
    }

    // Fill the first block directly, then copy the filled part onto the rest
    // in doubling steps.
    int j, pixelCount;
    for ( int i = 0; i < clearIncr; i++ ) {
      zbuf[ i ] = (int) -1e9;
    }
    j = clearIncr;
    pixelCount = pixels.length;
    while ( j < pixelCount ) {
      int k = j + j;
      if ( k > pixelCount ) {
        k = pixelCount;
      }
      System.arraycopy( zbuf, 0, zbuf, j, k - j );
      j = k;
    }
  }

  /**
   * Done drawing for this image. Sends the new pixels to the image. If
   * double-buffered, swaps the two pixel buffers.
   * 
   */
  public void endDrawing() {
    if ( bDoubleBuffered ) {
      // The filled buffer goes to the image, and drawing continues in the other one, which the
      // next beginDrawing clears.
      imageSource.newPixels( pixels, myColorModel, 0, dx );
      int[] x = pixels;
      pixels = pixels2;
      pixels2 = x;
      // Only the pixel array changes; every row renderer keeps the same Z buffer.
      for ( int i = 0; i < rrlist.length; i++ ) {
        rrlist[ i ].setPixels( pixels );
      }
    } else {
      // With full-buffer updates, the whole array is sent again.
      imageSource.newPixels();
    }
  }

  private double[] light = new double[ 3 ];

  // Scales the color by the ambient light plus the light sources falling on the face.
  private void applyLighting( double[] dpColor, boolean bBackFace ) {
    int i, j;
    for ( i = 0; i < 3; i++ ) {
      light[ i ] = ambient[ i ];
    }
    // The given normal need not be unit length, so each product is divided by its length.
    double normLen = Math.sqrt( vecDot( rotNormal, rotNormal ) );
    for ( i = 0, j = lights.length; i < j; i++ ) {
      LightInfo li = lights[ i ];
      // Light directions are dotted with the rotated normal, so lights stay fixed to the view
      // while the object turns.
      double dpf = vecDot( li.dir, rotNormal ) / normLen;
      // For a back face the side seen faces away from the normal, so the product is negated.
      if ( bBackFace ) {
        dpf = -dpf;
      }
      if ( dpf > 0.0 ) {
        for ( int k = 0; k < 3; k++ ) {
          light[ k ] += dpf * li.color[ k ];
        }
      }
    }
    // The sum may exceed 1 and is clamped. Ambient 0.5 plus one white light at dpf 0.8 on a white
    // face gives 1.3, stored as 1.0.
    for ( i = 0; i < 3; i++ ) {
      double d = lightFactor * light[ i ] * dpColor[ i ];
      if ( d < 0.0 ) {
        d = 0.0;
      } else {
        if ( d > 1.0 ) {
          d = 1.0;
        }
      }
      dpColor[ i ] = d;
    }
  }

  // Rotates, projects, scales and translates a vertex into fixed point screen coordinates.
  private void cvtToLongVert( double[] vert, long[] vert2d ) {
    double[] vt = vtrans;
    for ( int i = 0; i < 3; i++ ) {
      double[] dpr = rot3[ i ];
      double z = dpr[ 0 ] * vert[ 0 ];
      z = z + ( dpr[ 1 ] * vert[ 1 ] );
      z = z + ( dpr[ 2 ] * vert[ 2 ] );
      vt[ i ] = z;
    }
    if ( bUseViewpoint ) {
      // With viewpoint 1000, z 500 doubles x and y and z -1000 halves them. Only x and y change,
      // and z equal to viewpoint divides by zero. Scaling comes after this, so viewpoint is in
      // rotated model units.
      double vp = viewpoint / ( viewpoint - vt[ 2 ] );
      vt[ 0 ] *= vp;
      vt[ 1 ] *= vp;
    }
    double sf = scaleFac;
    vt[ 0 ] *= sf;
    vt[ 1 ] *= sf;
    vt[ 2 ] *= sf;

    // x and y in 1/256 pixel, z mapped onto the Z-buffer range.
    vert2d[ 0 ] = Math.round( ( vt[ 0 ] + trans[ 0 ] ) * 256.0 );
    vert2d[ 1 ] = Math.round( ( vt[ 1 ] + trans[ 1 ] ) * 256.0 );
    // The Z limits therefore apply to scaled, translated z.
    vert2d[ 2 ] = Math.round( ( vt[ 2 ] + trans[ 2 ] ) * zconvm - zconva );
  }

  /**
   * Not implemented; does nothing.
   * 
   */
  public void drawLine() {
  }

  // Scratch data for drawPoly.
  private double[] rotNormal = new double[ 3 ];

  private long[][] verts2d = new long[ 16 ][ 3 ];

  private double[] dpcolor = new double[ 3 ];

  private double zconvm;

  private double zconva;

  /**
   * Draw a polygon using the given array of vertexes and normal. See the n-elements
   * version for details.
   * 
   */
  public void drawPoly( double[][] verts, double[] normal ) {
    drawPoly( verts, normal, verts.length );
  }

  /**
  * Draw a filled, convex polygon in the current face colors, with edges and
  * lighting if enabled.
  * <P>
  * Only one normal vector is given; it is used for the whole polygon to
  * decide the facing and compute the shading, and need not be unit length.
  * The polygon is defined by the first nVerts entries in the array given.
  * 
  */
  public void drawPoly( double[][] verts, double[] normal, int nVerts ) {
    int i, j, k;
    // Rotate the normal into screen coordinates.
    for ( i = 0; i < 3; i++ ) {
      double ans = 0.0;
      double[] dpr = rot3[ i ];
      for ( j = 0; j < 3; j++ ) {
        ans += ( dpr[ j ] * normal[ j ] );
      }
      rotNormal[ i ] = ans;
    }

    // Figure out whether we see the front or the back face, and return
    // if we aren't showing back faces.
    boolean bBackFace;
    if ( bUseViewpoint ) {
      double vectDot = vecDot( verts[ 0 ], normal );
      // Front facing means (eye - v) . n > 0 with the eye at (0, 0, viewpoint), i.e. viewpoint *
      // n.z > v . n. The unrotated vertex and normal are dotted here, which equals the rotated
      // product only while rot3 is orthonormal.
      bBackFace = viewpoint * rotNormal[ 2 ] < vectDot;
      if ( viewpoint < 0.0 ) {
        bBackFace = !bBackFace;
      }
    } else {
      // Without perspective the viewer looks down -Z, so an edge-on face (zero z) counts as front.
      bBackFace = ( rotNormal[ 2 ] < 0.0 );
    }
    if ( bBackFace && !bShowBackFaces ) {
      return;
    }

    // Pick the face color and apply lighting if enabled.
    System.arraycopy( bBackFace ? backFaceColor : frontFaceColor, 0, dpcolor, 0, 3 );
    if ( bUseLighting ) {
      applyLighting( dpcolor, bBackFace );
    } else {
      for ( k = 0; k < 3; k++ ) {
        // The factor is below 1, so the color stays in range for colorCvt.
        dpcolor[ k ] *= noLightingColorFac;
      }
    }
    int faceColor = colorCvt( dpcolor );
    // These are locals, so the masking below leaves the fields unchanged.
    int edgeColor = this.edgeColor;

    // The scratch array grows with 8 spare entries and never shrinks. nVerts must be at least 1,
    // since vertex 0 is always read.
    if ( nVerts > verts2d.length ) {
      verts2d = new long[ nVerts + 8 ][ 3 ];
    }

    // Apply our rotations and other whatnot...
    for ( k = 0; k < nVerts; k++ ) {
      cvtToLongVert( verts[ k ], verts2d[ k ] );
    }

    // Find the topmost and bottommost vertex and the smallest x.
    int minIdx = 0, maxIdx = 0;
    long minY = verts2d[ 0 ][ 1 ], maxY = minY, minX = verts2d[ 0 ][ 0 ];
    for ( i = 1; i < nVerts; i++ ) {
      long y = verts2d[ i ][ 1 ];
      if ( y < minY ) {
        minY = y;
        minIdx = i;
      }
      if ( y > maxY ) {
        maxY = y;
        maxIdx = i;
      }
      long x = verts2d[ i ][ 0 ];
      if ( x < minX ) {
        minX = x;
      }
    }
    // Shift the vertices by whole pixels so that x and y are not negative;
    // the shift is subtracted again when computing rows and columns.
    long xShift = 0, yShift = 0, padXLimit = 0, padYLimit = 0;
    if ( minX < 0 ) {
      // padXLimit is ceil(-minX / 256) pixels, so the shift is whole pixels. minX -300 gives (255
      // + 300) >> 8 = 2 and a shift of 512.
      padXLimit = ( 0x00ffL - minX ) >> 8;
      xShift = padXLimit << 8;
      minX += xShift;
      for ( i = 0; i < nVerts; i++ ) {
        verts2d[ i ][ 0 ] += xShift;
      }
    }
    if ( minY < 0 ) {
      padYLimit = ( 0x00ffL - minY ) >> 8;
      yShift = padYLimit << 8;
      minY += yShift;
      maxY += yShift;
      for ( i = 0; i < nVerts; i++ ) {
        verts2d[ i ][ 1 ] += yShift;
      }
    }

    // Reject polys entirely above or below the image.
    int startRow = (int) ( ( ( minY + 0xffL ) >> 8 ) - padYLimit );
    if ( startRow >= dy ) {
      return;
    }
    int endRow = (int) ( ( ( maxY + 0xffL ) >> 8 ) - padYLimit - 1 );
    if ( endRow < 0 ) {
      return;
    }
    // This happens when no whole row lies in [minY, maxY), which is always the case when every
    // vertex has the same y.
    if ( startRow > endRow ) {
      return; // no row to draw
    }
    // With edges drawn, one extra row beyond the image is scanned at each end (-1 or dy), so the
    // first and last visible rows have a neighbour to take edge limits from. The extra rows are
    // never drawn.
    if ( startRow < 0 ) {
      startRow = ( bDrawEdges ? -1 : 0 );
    }
    if ( endRow >= dy ) {
      endRow = ( bDrawEdges ? dy : dy - 1 );
    }

    // Find the ends of runs of vertexes sharing the min and max y, in both
    // directions around the polygon.
    int fwdIdx = maxIdx;
    int fwdMaxIdx = maxIdx;
    // Each run search stops after nVerts steps, so a polygon with every vertex at one y cannot
    // loop forever.
    for ( k = 0; k < nVerts; k++ ) {
      fwdIdx = fwdIdx + 1;
      if ( fwdIdx >= nVerts ) {
        fwdIdx -= nVerts;
      }
      if ( verts2d[ fwdIdx ][ 1 ] < maxY ) {
        break;
      }
      fwdMaxIdx = fwdIdx;
    }
    int bwdIdx = maxIdx;
    int bwdMaxIdx = maxIdx;
    for ( k = 0; k < nVerts; k++ ) {
      bwdIdx = bwdIdx - 1;
      if ( bwdIdx < 0 ) {
        bwdIdx += nVerts;
      }
      if ( verts2d[ bwdIdx ][ 1 ] < maxY ) {
        break;
      }
      bwdMaxIdx = bwdIdx;
    }
    int bwdMinIdx = minIdx;
    int bwdMinEnd = minIdx;
    for ( k = 0; k < nVerts; k++ ) {
      bwdMinIdx = bwdMinIdx - 1;
      if ( bwdMinIdx < 0 ) {
        bwdMinIdx += nVerts;
      }
      if ( verts2d[ bwdMinIdx ][ 1 ] > minY ) {
        break;
      }
      bwdMinEnd = bwdMinIdx;
    }
    int fwdMinIdx = minIdx;
    int fwdMinEnd = minIdx;
    for ( k = 0; k < nVerts; k++ ) {
      fwdMinIdx = fwdMinIdx + 1;
      if ( fwdMinIdx >= nVerts ) {
        fwdMinIdx -= nVerts;
      }
      if ( verts2d[ fwdMinIdx ][ 1 ] > minY ) {
        break;
      }
      fwdMinEnd = fwdMinIdx;
    }
    boolean forward;
    if ( vertexOrder == VERTEXORDER_CCW ) {
      forward = bBackFace;
    } else if ( vertexOrder == VERTEXORDER_CW ) {
      forward = !bBackFace;
    } else {
      // The sign of the sum over the edges of (y(n) + y(n-1)) * (x(n) - x(n-1))
      // gives the winding of the projected polygon.
      long ans = 0;
      long lx1 = verts2d[ nVerts - 1 ][ 0 ], ly1 = verts2d[ nVerts - 1 ][ 1 ];
      for ( i = 0; i < nVerts; i++ ) {
        long lx2 = verts2d[ i ][ 0 ], ly2 = verts2d[ i ][ 1 ];
        // The sum is minus twice the signed area with y up, so it is negative for counterclockwise
        // vertices. In pixel units, (0,0),(1,0),(0,1) gives -1. Collinear points or fewer than
        // three vertices give zero.
        ans += ( ly2 + ly1 ) * ( lx2 - lx1 );
        lx1 = lx2;
        ly1 = ly2;
      }
      if ( ans == 0 ) {
        return; // degenerate polygon
      }
      // Positive means clockwise with y up, matching VERTEXORDER_CW on a front face, which also
      // sets forward.
      forward = ( ans > 0 );
    }
    // When forward, the left side walks by increasing index. The min-run ends are swapped so each
    // side starts at the far end of the flat run at minY in its own walking direction, which makes
    // its first edge rise.
    if ( forward ) {
      int temp = fwdMaxIdx;
      fwdMaxIdx = bwdMaxIdx;
      bwdMaxIdx = temp;
      temp = bwdMinEnd;
      bwdMinEnd = fwdMinEnd;
      fwdMinEnd = temp;
    }

    // First edge on the left side.
    int bi0 = bwdMinEnd, bi1;
    if ( forward ) {
      bi1 = bi0 + 1;
      if ( bi1 >= nVerts ) {
        bi1 -= nVerts;
      }
    } else {
      bi1 = bi0 - 1;
      if ( bi1 < 0 ) {
        bi1 += nVerts;
      }
    }
    long ax = verts2d[ bi0 ][ 0 ], ay = verts2d[ bi0 ][ 1 ], az = verts2d[ bi0 ][ 2 ], bx = verts2d[ bi1 ][ 0 ], by = verts2d[ bi1 ][ 1 ], bz = verts2d[ bi1 ][ 2 ];

    // First edge on the right side.
    int ci0 = fwdMinEnd, ci1;
    if ( forward ) {
      ci1 = ci0 - 1;
      if ( ci1 < 0 ) {
        ci1 += nVerts;
      }
    } else {
      ci1 = ci0 + 1;
      if ( ci1 >= nVerts ) {
        ci1 -= nVerts;
      }
    }
    long cx = verts2d[ ci0 ][ 0 ], cy = verts2d[ ci0 ][ 1 ], cz = verts2d[ ci0 ][ 2 ], ex = verts2d[ ci1 ][ 0 ], ey = verts2d[ ci1 ][ 1 ], ez = verts2d[ ci1 ][ 2 ];

    boolean recalcLeft = true;
    boolean recalcRight = true;
    long dxLack = 0, denomLack = 0, dzLack = 0, dyLack = 0, dxRack = 0, denomRack = 0, dzRack = 0, dyRack = 0, prevzl = 0, prevzr = 0;
    int faceStart = 0, faceEnd = 0, prevLeftX = 0, prevRightX = 0, prevRightEdge = 0, prevLeftEdge = 0;
    boolean bFirstTime = true;
    long yl;
    long dyl;
    long xl;
    long zl;
    long dyr;
    long xr;
    long zr;
    int leftX, rightX;
    Render3dRow rrNoEdges, rrEdges;
    if ( bMasked ) {
      // mask holds only 24 bits, so this also clears the alpha byte of both colors.
      faceColor &= mask;
      edgeColor &= mask;
      if ( bBackFace ) {
        rrNoEdges = rrNoEdgesBackMask;
        // With edges off, rrEdges is the same object as rrNoEdges, so every row is drawn without
        // edges.
        rrEdges = ( bDrawEdges ? rrEdgesBackMask : rrNoEdgesBackMask );
      } else {
        rrNoEdges = rrNoEdgesFrontMask;
        rrEdges = ( bDrawEdges ? rrEdgesFrontMask : rrNoEdgesFrontMask );
      }
      rrEdges.setMask( mask );
      rrNoEdges.setMask( mask );
    } else {
      if ( bBackFace ) {
        rrNoEdges = rrNoEdgesBack;
        rrEdges = ( bDrawEdges ? rrEdgesBack : rrNoEdgesBack );
      } else {
        rrNoEdges = rrNoEdgesFront;
        rrEdges = ( bDrawEdges ? rrEdgesFront : rrNoEdgesFront );
      }
    }
    // rrNoEdges gets its colors only when the last row is drawn.
    rrEdges.setColors( faceColor, edgeColor );

    // Scan the rows, advancing each side to the edge that spans the row.
    for ( yl = ( startRow * 0x100L ) + yShift; startRow <= endRow; yl += 0x100L, startRow++ ) {
      // Move the left side on until its lower end reaches this row. After this loop ay <= yl <= by
      // and by > ay, because the side starts at the far end of the run at minY and each step
      // leaves ay below yl. So denomLack is never zero.
      while ( by < yl ) {
        recalcLeft = true;
        ax = bx;
        ay = by;
        az = bz;
        bi0 = bi1;
        if ( forward ) {
          bi1++;
          if ( bi1 >= nVerts ) {
            bi1 -= nVerts;
          }
        } else {
          bi1--;
          if ( bi1 < 0 ) {
            bi1 += nVerts;
          }
        }
        bx = verts2d[ bi1 ][ 0 ];
        by = verts2d[ bi1 ][ 1 ];
        bz = verts2d[ bi1 ][ 2 ];
        // A side whose y drops while walking means the polygon is not monotone in y along that
        // side, and the scan cannot fill it.
        if ( by < ay ) {
          throw new RuntimeException( "bad polygon(1)" );
        }
      }
      // The same for the right side, so denomRack is never zero either.
      while ( ey < yl ) {
        recalcRight = true;
        cx = ex;
        cy = ey;
        cz = ez;
        ci0 = ci1;
        if ( forward ) {
          ci1--;
          if ( ci1 < 0 ) {
            ci1 += nVerts;
          }
        } else {
          ci1++;
          if ( ci1 >= nVerts ) {
            ci1 -= nVerts;
          }
        }
        ex = verts2d[ ci1 ][ 0 ];
        ey = verts2d[ ci1 ][ 1 ];
        ez = verts2d[ ci1 ][ 2 ];
        if ( ey < cy ) {
          throw new RuntimeException( "bad polygon(2)" );
        }
      }
      if ( recalcLeft ) {
        recalcLeft = false;
        dxLack = ( bx - ax ) * 2;
        dzLack = ( bz - az ) * 2;
        denomLack = dyLack = by - ay;
        denomLack *= 2L;
      }
      if ( recalcRight ) {
        recalcRight = false;
        dxRack = ( ex - cx ) * 2;
        dzRack = ( ez - cz ) * 2;
        denomRack = dyRack = ey - cy;
        denomRack *= 2L;
      }

      // Interpolate x and z of both edges at this row, rounded.
      dyl = yl - ay;
      // Adding half the denominator rounds the quotient. With dx 3, dy 4 and dyl 2 this gives (12
      // + 4) / 8 = 2 for the exact 1.5.
      xl = ax + ( ( dxLack * dyl + dyLack ) / denomLack );
      zl = az + ( ( dzLack * dyl + dyLack ) / denomLack );
      dyr = yl - cy;
      xr = cx + ( ( dxRack * dyr + dyRack ) / denomRack );
      zr = cz + ( ( dzRack * dyr + dyRack ) / denomRack );

      // ceil(xl) and ceil(xr) - 1 pick the columns with xl <= x < xr, so polygons sharing an edge
      // do not both fill its pixels.
      leftX = (int) ( ( ( xl + 0xffL ) >> 8 ) - padXLimit );
      rightX = (int) ( ( ( xr + 0xffL ) >> 8 ) - padXLimit - 1 );

      if ( bFirstTime ) {
        bFirstTime = false;
        prevzl = zl;
        prevzr = zr;
        prevLeftEdge = prevLeftX = leftX;
        prevRightEdge = prevRightX = rightX;
      } else {
        if ( bDrawEdges ) {
          faceStart = leftX;
          faceEnd = rightX;
          // faceStart is kept at most one pixel left of the previous row's leftX. If the boundary
          // instead moved right by more than a pixel, the previous row's limit is moved out to
          // leftX - 1. Either way the limits of adjacent rows meet. Example: prevLeftX 10 and
          // leftX 4 give faceStart 9.
          if ( faceStart < prevLeftX - 1 ) {
            faceStart = prevLeftX - 1;
          } else if ( leftX - 1 > prevRightEdge ) {
            prevRightEdge = leftX - 1;
          }
          // Mirrored for the right side: faceEnd stays at most one pixel right of prevRightX.
          if ( faceEnd > prevRightX + 1 ) {
            faceEnd = prevRightX + 1;
          } else if ( rightX + 1 < prevLeftEdge ) {
            prevLeftEdge = rightX + 1;
          }
        }

        // The previous row is drawn now that this row's limits are known.
        if ( startRow > 0 ) {
          boolean bNeedClip;
          // Z outside ±1e9, or columns outside the image, go through drawRowClip with long z.
          // Otherwise z fits an int and the columns lie within the scanline.
          bNeedClip = ( prevLeftX < 0 || prevRightX >= dx || prevzl < -1e9 || prevzl > 1e9 || prevzr < -1e9 || prevzr > 1e9 );
          // Rows count up from the bottom. Drawing row startRow - 1 writes scanline dy - startRow,
          // so row 0 lands on the last scanline. startRow > 0 skips the extra row -1.
          int row = ( dy - startRow ) * dx + prevLeftX;
          if ( bNeedClip ) {
            rrEdges.drawRowClip( row, prevLeftX, prevRightX, prevRightEdge, prevLeftEdge, prevzl, prevzr );
          } else {
            rrEdges.drawRowNoClip( row, prevLeftX, prevRightX, prevRightEdge, prevLeftEdge, (int) prevzl, (int) prevzr );
          }
        }
        prevzl = zl;
        prevzr = zr;
        // These carry over to the next pass, which draws this row and may still widen
        // prevRightEdge and prevLeftEdge first.
        prevRightEdge = faceStart;
        prevLeftX = leftX;
        prevLeftEdge = faceEnd;
        prevRightX = rightX;
      }
    }

    // Draw the last row.
    if ( !bFirstTime && startRow <= dy ) {
      boolean bNeedClip = ( prevLeftX < 0 || prevRightX >= dx || prevzl < -1e9 || prevzl > 1e9 || prevzr < -1e9 || prevzr > 1e9 );
      int row = ( dy - startRow ) * dx + prevLeftX;
      if ( bDrawEdges ) {
        rrNoEdges.setColors( edgeColor, edgeColor );
      } else {
        rrNoEdges.setColors( faceColor, edgeColor );
      }
      if ( bNeedClip ) {
        rrNoEdges.drawRowClip( row, prevLeftX, prevRightX, 0, 0, prevzl, prevzr );
      } else {
        rrNoEdges.drawRowNoClip( row, prevLeftX, prevRightX, 0, 0, (int) prevzl, (int) prevzr );
      }
    }
  }

  /**
   * Sets the viewpoint to this many Z units along the Z axis away
   * from the origin and enables perspective. Default is no viewpoint.
   * 
   */
  public void enableViewpoint( double loc ) {
    bUseViewpoint = true;
    viewpoint = loc;
  }

  /**
   * Removes any viewpoint in effect.
   * 
   */
  public void disableViewpoint() {
    bUseViewpoint = false;
  }

  /**
   * Scales a 3-vector to length 1.
   * 
   */
  private static void normalize3Vec( double[] dp ) {
    // A zero vector gives NaN components.
    double normf = Math.sqrt( vecDot( dp, dp ) );
    normf = 1.0 / normf;
    dp[ 0 ] *= normf;
    dp[ 1 ] *= normf;
    dp[ 2 ] *= normf;
  }

  /**
   * Return the dot product of two vectors over the length of the first.
   * 
   */
  private static double vecDot( double[] nx, double[] ny ) {
    double ans = 0.0;
    // The loop runs over the first vector's length, so the second must be at least as long.
    for ( int i = 0, j = nx.length; i < j; i++ ) {
      ans += nx[ i ] * ny[ i ];
    }
    return ans;
  }
}
