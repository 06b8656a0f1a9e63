/*
 * Draws a polytope's edge polygons and vertex spheres through one Render3d into a reused image,
 * either once, centered, or twice as left and right eye views for the stereo modes. doRender
 * resizes the image when the requested dimension changes, chooses colors, background, edge color
 * and channel masks from the GraphicsConfig, then calls drawCurrentObject and drawCurrentVerts for
 * each eye. Lighting is cached between calls: setLightSources picks the light set, calcAnarot3
 * builds the two per-eye turns, and rotateLightSources must run after both to fill the per-eye
 * light directions. Each eye's rotation is its anaglyph matrix times the caller's rot3, written
 * into rotTemp.
 */
import com.rennoren.render.Render3d;

import java.awt.Dimension;
import java.awt.Image;

/** Renders a polyhedron into an image.
 */
public class PolyRenderer
{
  /** Small offset, in pixels, added to the image center. */
  private static final double transFudge = 0.0031415926535897933;

  // enlargement factor for vertex spheres
  private static final double vertSphereAmplify = 1.3;

  //----------------------------------------------
  // instance variables
  //----------------------------------------------
  private Render3d rend;

  /** True for Mathematica-style lighting */
  private boolean bRendMmaLighting;

  /** Last anaglyph roundness used */
  private int rendRoundness = Integer.MIN_VALUE;

  /**
   * Unit sphere mesh that is copied around every vertex; its inRadius divides each vertex size,
   * both when sizing the spheres and when fitting the object to the frame.
   */
  private MySphere mySphere;
  private ColorSource colorSource;

  // the images
  private Image myImage;

  private int imagewidth;
  private int imageheight;

  private double diameter1;
  private double diameter2;

  /**
   * Rebuilt by colorSource.makeColors on every doRender and read by both draw methods through
   * ColorSource.indexToColor.
   */
  private float [][] colorArray;

  // lights
  private double [] lightColor1;
  private double [] lightColor2;
  private double [] lightColor3;
  private double [] lightDir1;
  private double [] lightDir2;
  private double [] lightDir3;
  /**
   * Per-eye light directions, filled by rotateLightSources; the third-light slots exist only while
   * setLightSources has chosen Mathematica lighting.
   */
  private double [] lightDir1L = new double [3];
  private double [] lightDir2L = new double [3];
  private double [] lightDir3L;
  private double [] lightDir1R = new double [3];
  private double [] lightDir2R = new double [3];
  private double [] lightDir3R;
  private double [] ambient;

  /**
   * Built by calcAnarot3 and null until the first doRender, so rotateLightSources cannot run
   * before that.
   */
  private double [][] anaglyphRotL;
  private double [][] anaglyphRotR;

  // colors
  private static final double [] red1 = {1.0, 0.0, 0.0};
  private static final double [] blue1 = {0.0, 0.0, 1.0};
  private static final double [] red2 = {0.8, 0.0, 0.0};
  private static final double [] blue2 = {0.0, 0.0, 0.8};
  private static final double [] bgColorAnaglyph = {1.0, 0.0, 1.0};
  private static final double [] black = {0.0, 0.0, 0.0};
  private static final double [] white = {1.0, 1.0, 1.0};
  private static final double [] bgColorMMA = {0.9, 0.9, 0.9};
  private static final double [] bgColorOther = black;
  private static final double [] edgeColor = {0.25, 0.25, 0.25};

  /**
   * rotTemp receives the product of an eye's turn and rot3, and workVerts holds one translated
   * sphere triangle at a time; both are reused instead of being allocated per draw.
   */
  private double [][] rotTemp = new double [3][3];
  private double [][] workVerts = new double [3][3]; // for use with vertex sphere

  /** Construct a new PolyRenderer */
  public PolyRenderer (ColorSource colorSource, MySphere mySphere)
  {
    this.colorSource = colorSource;
    this.mySphere = mySphere;

    // load up our renderer
    rend = new Render3d ();
    rend.setVertexOrder (Render3d.VERTEXORDER_CCW);
    // bRendMmaLighting is still false here, so the two gray lights are installed; the per-eye
    // directions stay zero until the first doRender rotates them.
    setLightSources (bRendMmaLighting);
  }

  //----------------------------------------------
  // public
  //----------------------------------------------
  /** Renders the polyhedron and returns an Image in accord with the
   *  GraphicsConfig.
   */
  public Image doRender (GraphicsConfig graphicsConfig,
      Rot3Config rotConfig, Dimension dimen,
      MyPolyhedron poly)
  {
    double amount;

    // The image is created only on the first call or on a size change; otherwise the same Image
    // object is redrawn and returned.
    if ( (myImage == null)
        || (dimen.width != imagewidth)
        || (dimen.height != imageheight))
    {
      // image size has changed
      myImage = rend.init (dimen.width, dimen.height);
      imagewidth = dimen.width;
      imageheight = dimen.height;
      // Example: for 800x600, diameter1 = min(800, 600) = 600 and diameter2 = min(400, 600) = 400,
      // so each side-by-side view fits in half the width.
      diameter1 = imagewidth;
      if (diameter1 > imageheight)
      {
        diameter1 = imageheight;
      }
      diameter2 = imagewidth * 0.5;
      if (diameter2 > imageheight)
      {
        diameter2 = imageheight;
      }
    }

    colorArray = colorSource.makeColors (
        graphicsConfig, poly);

    // do we use MathematicaLighting?
    boolean useMmaLighting = ( (graphicsConfig.colorMode == GraphicsConfig.COLORMODE_MMA)
        && (graphicsConfig.stereoMode != GraphicsConfig.STEREOMODE_ANAGLYPH));

    // decide if we should recalculate lighting
    boolean bRecalcLight = false;
    // Mathematica lighting turns lighting on even when bUseLighting is false.
    rend.enableLighting (graphicsConfig.bUseLighting || useMmaLighting);
    // The light set is replaced only when the Mathematica choice flips; the new direction arrays
    // and third-light slots then need rotating again.
    if (useMmaLighting != bRendMmaLighting)
    {
      bRendMmaLighting = useMmaLighting;
      setLightSources (bRendMmaLighting);
      bRecalcLight = true;
    }

    // rendRoundness starts at Integer.MIN_VALUE, so the first call builds the anaglyph matrices
    // before rotateLightSources reads them.
    if (rendRoundness != graphicsConfig.roundness)
    {
      rendRoundness = graphicsConfig.roundness;
      calcAnarot3 (rendRoundness);
      bRecalcLight = true;
    }

    if (bRecalcLight)
    {
      rotateLightSources ();
    }

    // get the vertex color mode (or disable vertex colors)
    int vertColorMode = -1; // -1 means don't do vertex colors
    // Outside anaglyph, vertex colors follow colorMode; in anaglyph they stay at -1 unless one of
    // the two color anaglyph modes is chosen below.
    if (graphicsConfig.stereoMode != GraphicsConfig.STEREOMODE_ANAGLYPH)
    {
      vertColorMode = graphicsConfig.colorMode;
      rend.setEdgeColor (edgeColor);
      double [] bgColor;
      if (graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_COLORCODE)
      {
        bgColor = black;
      }
      else
      {
        if (graphicsConfig.colorMode == GraphicsConfig.COLORMODE_MMA)
        {
          bgColor = bgColorMMA;
        }
        else
        {
          bgColor = bgColorOther;
        }
      }
      rend.setBackgroundColor (bgColor);
    }
    else
    {
      // anaglyph
      if (graphicsConfig.colorMode == GraphicsConfig.COLORMODE_ANAMONOBLACK
          || graphicsConfig.colorMode == GraphicsConfig.COLORMODE_ANACOLORBLACK)
      {
        rend.setBackgroundColor (black);
        rend.setEdgeColor (white);
      }
      else
      {
        rend.setBackgroundColor (bgColorAnaglyph);
        rend.setEdgeColor (black);
      }
      // vertex colors only for these color modes
      if (graphicsConfig.colorMode == GraphicsConfig.COLORMODE_ANACOLORBLACK
          || graphicsConfig.colorMode == GraphicsConfig.COLORMODE_ANACOLORCYAN)
      {
        vertColorMode = graphicsConfig.colorMode;
      }
    }

    double diam;

    // Single, anaglyph and ColorCode use the full-frame diameter; the side-by-side modes use
    // diameter2, the fit for half the width.
    if ( (graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_SINGLE)
        || (graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_ANAGLYPH)
        || (graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_COLORCODE))
    {
      diam = diameter1;
    }
    else
    {
      diam = diameter2;
    }

    // The fitting radius is widened when vertex spheres reach past the edge polygons, using the
    // same size formula as drawCurrentVerts.
    double objectRadius = poly.radius;
    if (poly.verts != null)
    {
      // We can get bigger if our vertices stick out beyond our edges.
      amount = (poly.maxVertSize / mySphere.inRadius);
      // Example: maxVertSize 0.1 with inRadius 0.5 gives 0.2, times 1.3 without struts gives 0.26,
      // plus vertRadius 0.9 gives 1.16, which replaces a radius of 1.0.
      if (!poly.b4dStruts)
      {
        amount *= vertSphereAmplify;
      }
      amount += poly.vertRadius;
      if (amount > objectRadius)
      {
        objectRadius = amount;
      }
    }

    // Example: scaleFac 1 and diam 600 give projectionScale 300; with objectRadius 1.16, scale is
    // 300 / 1.16 * 0.995, about 257.3, and v = 360 sets the Z limits to plus and minus 360.
    double projectionScale = graphicsConfig.scaleFac * 0.5 * diam;
    double scale = projectionScale / objectRadius * 0.995; // fudge
    double v = 1.2 * projectionScale;
    double leftHome;
    double topHome;

    if (graphicsConfig.bUseViewpoint)
    {
      // The viewpoint distance is scaled by objectRadius, so a given viewpoint setting gives the
      // same perspective for large and small objects.
      rend.enableViewpoint (graphicsConfig.viewpoint * objectRadius * 1.2);
    }
    else
    {
      rend.disableViewpoint ();
    }
    rend.setZlimits (v, -v);

    rend.setAmbient (ambient);

    leftHome = transFudge + dimen.width / 2.0;
    topHome = transFudge + dimen.height / 2.0;

    if (graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_SINGLE)
    {
      // Mode drawing a single image, without stereo offset
      rend.beginDrawing ();
      rend.setMask (0);

      // The single view uses the unturned light directions and rot3 directly.
      rend.setLightSource ("LIGHT1", lightDir1, lightColor1);
      rend.setLightSource ("LIGHT2", lightDir2, lightColor2);
      rend.setLightSource ("LIGHT3", lightDir3, lightColor3);

      rend.setTranslation (leftHome, topHome, 0.0);
      drawCurrentObject (poly.edgePolys, rotConfig.rot3, scale, vertColorMode,
          graphicsConfig.bLines);
      drawCurrentVerts (poly.verts, poly.vertSizes, poly.b4dStruts,
          poly.vertColorIndices, rotConfig.rot3, scale, vertColorMode);
      rend.endDrawing ();

      return myImage;
    }
    else
    {
      // left,right drawing mode.
      // begin the drawing
      rend.beginDrawing ();

      // figure the separation offset.
      // Parallel mode swaps left and right.
      amount = graphicsConfig.separation * diameter2 * 0.5;
      // Example: separation 1 and diameter2 400 give amount 200, so the left eye is drawn 200
      // pixels right of center and the right eye 200 pixels left; parallel mode negates this,
      // swapping the sides.
      if (graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_PARALLEL)
      {
        // make it negative
        amount = -amount;
      }

      if (graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_ANAGLYPH)
      {
        // anaglyph
        rend.setMask (0x00ff0000); // red
        if ( (graphicsConfig.colorMode == GraphicsConfig.COLORMODE_ANAMONOCYAN)
            || (graphicsConfig.colorMode == GraphicsConfig.COLORMODE_ANAMONOBLACK))
        {
	  // With lighting on, the full red is used and lighting shades it; with lighting off, the
	  // darker 0.8 red is used. The mono anaglyph modes leave vertColorMode at -1, and only a
	  // non-null color from indexToColor would replace this face color.
	  double [] color = (graphicsConfig.bUseLighting) ? red1 : red2;
	  rend.setBothFaceColors (color);
        }
      }
      else
      {
        if (graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_COLORCODE)
        {
          rend.setMask (0x00ffff00); // show red + green
        }
        else
        {
          rend.setMask (0); // show red + green + blue
        }
      }

      // Set the light sources
      rend.setLightSource ("LIGHT1", lightDir1L, lightColor1);
      rend.setLightSource ("LIGHT2", lightDir2L, lightColor2);
      rend.setLightSource ("LIGHT3", lightDir3L, lightColor3);

      // draw the left eye image
      matrixMult3 (anaglyphRotL, rotConfig.rot3, rotTemp);
      // The left eye is shifted by +amount and turned by anaglyphRotL, with the left-turned lights
      // set just above.
      rend.setTranslation (leftHome + amount, topHome, 0.0);
      drawCurrentObject (poly.edgePolys, rotTemp, scale, vertColorMode,
          graphicsConfig.bLines);
      drawCurrentVerts (poly.verts, poly.vertSizes, poly.b4dStruts,
          poly.vertColorIndices, rotTemp, scale, vertColorMode);

      // draw the right eye image
      if (graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_ANAGLYPH)
      {
        // these special color operations take place with anaglyph
        rend.resetZbuffer ();
        // The Z buffer reset just above lets the second eye's image, which covers the same pixels,
        // draw without being hidden by depths left from the first eye. The mono modes repaint in
        // blue; the color anaglyph modes keep their per-polygon colors under a blue plus green
        // mask.
        if ( (graphicsConfig.colorMode == GraphicsConfig.COLORMODE_ANAMONOCYAN)
            || (graphicsConfig.colorMode == GraphicsConfig.COLORMODE_ANAMONOBLACK))
        {
          rend.setMask (0x000000ff); // blue
	 double [] color = (graphicsConfig.bUseLighting) ? blue1 : blue2;
	 rend.setBothFaceColors (color);
        }
        else
        {
          rend.setMask (0x0000ffff); // show blue+green
        }
      }
      else if (graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_COLORCODE)
      {
        // ColorCode resets the Z buffer for the same reason, because its two eye images also
        // overlap.
        rend.resetZbuffer ();
        rend.setMask (0x000000ff); // show blue
      }
      // The right eye mirrors the left: shifted by -amount, turned by anaglyphRotR, and lit by the
      // right-turned directions.
      rend.setTranslation (leftHome - amount, topHome, 0.0);
      // rotTemp can be overwritten here because the left eye has already been drawn with it.
      matrixMult3 (anaglyphRotR, rotConfig.rot3, rotTemp);

      rend.setLightSource ("LIGHT1", lightDir1R, lightColor1);
      rend.setLightSource ("LIGHT2", lightDir2R, lightColor2);
      rend.setLightSource ("LIGHT3", lightDir3R, lightColor3);

      drawCurrentObject (poly.edgePolys, rotTemp, scale, vertColorMode,
          graphicsConfig.bLines);
      drawCurrentVerts (poly.verts, poly.vertSizes, poly.b4dStruts,
          poly.vertColorIndices, rotTemp, scale, vertColorMode);

      // Last, end drawing operations.
      rend.endDrawing ();
      return myImage;
    }
  }

  //----------------------------------------------
  // private
  //----------------------------------------------

  /** Calculates the anaglyph rotations, which turn all objects about
   *  the vertical axis by an angle proportional to roundness.
   */
  private void calcAnarot3 (int roundness)
  {
    // how far to turn objects to right
    double a = 0.5 * 0.15 * roundness / 100.0;
    // Example: roundness 100 gives a = 0.5 * 0.15 * 100 / 100 = 0.075 radians, about 4.3 degrees.
    double sina = Math.sin (a);
    double cosa = Math.cos (a);

    // The two matrices are transposes of each other, that is, equal and opposite turns about the
    // vertical (y) axis, one for each eye.
    anaglyphRotL = new double [][]
        {
        {
        cosa, 0.0, sina}
        ,
        {
        0.0, 1.0, 0.0}
        ,
        {
        - sina, 0.0, cosa}
    };

    anaglyphRotR = new double [][]
        {
        {
        cosa, 0.0, - sina}
        ,
        {
        0.0, 1.0, 0.0}
        ,
        {
        sina, 0.0, cosa}
    };

  }

  /**
   * Multiplies all the lightDir vectors by anaglyphRot, giving lightDir1L and
   *  lightDir1R.
   */
  private void rotateLightSources ()
  {
    int i, j;

    // Each pass computes row i of anaglyphRotL times each light direction, giving component i of
    // the left-eye direction.
    for (i = 0; i < 3; i++)
    {
      double [] rotRowL = anaglyphRotL [i];
      double a0 = 0.0;
      double a1 = 0.0;
      double a2 = 0.0;

      for (j = 0; j < 3; j++)
      {
        double rot = rotRowL [j];
        a0 += rot * lightDir1 [j];
        a1 += rot * lightDir2 [j];
        // lightDir3 and lightDir3L are null together outside Mathematica lighting, because
        // setLightSources sets both, so the third light is simply skipped.
        if (lightDir3 != null)
        {
          a2 += rot * lightDir3 [j];
        }
      }

      lightDir1L [i] = a0;
      lightDir2L [i] = a1;
      if (lightDir3L != null)
      {
        lightDir3L [i] = a2;
      }
    }
    // This pass repeats the same products with anaglyphRotR for the right eye.
    for (i = 0; i < 3; i++)
    {
      double [] rotRowR = anaglyphRotR [i];
      double a0 = 0.0;
      double a1 = 0.0;
      double a2 = 0.0;

      for (j = 0; j < 3; j++)
      {
        double rot = rotRowR [j];
        a0 += rot * lightDir1 [j];
        a1 += rot * lightDir2 [j];
        if (lightDir3 != null)
        {
          a2 += rot * lightDir3 [j];
        }
      }

      lightDir1R [i] = a0;
      lightDir2R [i] = a1;
      if (lightDir3R != null)
      {
        lightDir3R [i] = a2;
      }
    }
  }

  /**
   * Draw a spherical "vertex" for each of these verts, rotated by rot.
   *  If b4dStruts is false, the spheres are enlarged by vertSphereAmplify.
   */
  private void drawCurrentVerts (double [][] verts, double [] vertSizes,
      boolean b4dStruts, int [] vertColorIndices, double [][] rot,
      double scale, int vertColorMode)
  {
    int vi, wi;

    // The return happens whenever vertColorIndices is null, even if verts is non-null, so no
    // spheres are drawn in that case.
    if (vertColorIndices == null)
    {
      return;
    }

    double [][] sphVerts = mySphere.verts;
    int [][] sphTri = mySphere.tri;
    double [][] sphNormals = mySphere.faceNormals;
    rend.setScale (scale);
    rend.setRotation (rot);
    rend.setEdges (false);

    for (vi = 0; vi < verts.length; vi++)
    {
      double [] vertex = verts [vi];
      // The size is the same ratio doRender used to widen objectRadius, so the spheres stay inside
      // the fitted frame.
      double sphSize = vertSizes [vi] / mySphere.inRadius;

      if (!b4dStruts)
      {
        sphSize *= vertSphereAmplify;
      }

      // Face colors are only replaced when indexToColor returns non-null; otherwise the color set
      // earlier, such as the anaglyph red or blue, remains in effect.
      float [] color = ColorSource.indexToColor (colorArray,
          vertColorIndices [vi], vertColorMode);
      if (color != null)
      {
        rend.setBothFaceColors (color);
      }

      // Each triangle of the sphere mesh is scaled by sphSize and shifted to the vertex position
      // in workVerts, then drawn as a 3-vertex polygon.
      for (wi = 0; wi < sphTri.length; wi++)
      {
        int[] t = sphTri[wi];
        for (int i = 0; i < 3; i++) {
          double[] sphvert = sphVerts[t[i]];
          double[] wvert = workVerts[i];
	  for (int j = 0; j < 3; ++j) {
	    wvert[j] = vertex[j] + sphvert[j] * sphSize;
	  }
	}
        // The mesh's face normals are passed unchanged, since each triangle is only scaled and
        // shifted.
        rend.drawPoly (workVerts, sphNormals[wi], 3);
      }
    }

  }

  /**
   * Draw the list of polygons through rend.
   */
  private void drawCurrentObject (MyPolygon p, double [][] rot, double scale,
      int vertColorMode, boolean bLines)
  {
    rend.setScale (scale);
    rend.setRotation (rot);
    rend.setEdges (bLines);
    // Walks the linked list through next until null; polygons whose normal is null are skipped,
    // but the walk continues.
    while (p != null)
    {
      if (p.normal != null)
      {
        float [] color = ColorSource.indexToColor (colorArray,
            p.colorIndex, vertColorMode);
        if (color != null)
        {
          rend.setBothFaceColors (color);
        }
        rend.drawPoly (p.actualVerts, p.normal, p.nverts);
      }
      p = p.next;
    }
  }

  /** Set up the light sources lightDir1, etc. to use for
   *  coloring
   */
  private void setLightSources (boolean bUseMma)
  {
    // Mathematica lighting uses three red, green and blue lights with zero ambient light.
    if (bUseMma)
    {
      // Mathematica lighting
      lightDir1 = new double[]{1,0,1};
      lightDir2 = new double[]{1,1,1};
      lightDir3 = new double[]{0,1,1};
      lightColor1 = new double[]{1,0,0};
      lightColor2 = new double[]{0,1,0};
      lightColor3 = new double[]{0,0,1};
      ambient = new double[]{0,0,0};
      // The third per-eye slots are allocated together with lightDir3, so the null checks in
      // rotateLightSources stay in step.
      lightDir3L = new double[3];
      lightDir3R = new double[3];
    }
    else
    {
      // Other lighting
      lightDir1 = new double[]{1,1,1};
      lightDir2 = new double[]{-1,-1,1};
      lightDir3 = null;
      lightColor1 = new double[]{0.6,0.6,0.6};
      lightColor2 = new double[]{0.2,0.2,0.2};
      lightColor3 = null;
      ambient = new double[]{0.4,0.4,0.4};
      lightDir3L = null;
      lightDir3R = null;
    }
  }

  // 3x3 matrix product: C = A * B
  private static void matrixMult3 (double [][] A, double [][] B, double [][] C)
  {
    // C must be a different array from both A and B, because its entries are written while A's
    // rows and B's columns are still being read; doRender meets this by writing into rotTemp.
    for (int i = 0; i < 3; i++)
    {
      double[] cRow = C[i];
      double[] aRow = A[i];
      for (int j = 0; j < 3; j++)
      {
        double sum = 0;
        for (int k = 0; k < 3; k++)
        {
          sum = sum + aRow [k] * B [k][j];
        }
        cRow [j] = sum;
      }
    }
  }

  private static void vecNormalize (double [] v)
  {
    double d;
    int i;

    d = 0.0;

    for (i = 0; i < 3; i++)
    {
      double a = v [i];
      d += a * a;
    }

    d = 1.0 / Math.sqrt (d);

    for (i = 0; i < 3; i++)
    {
      v [i] *= d;
    }

    return;
  }

}
