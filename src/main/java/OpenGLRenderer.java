/*
 * Draws a polyhedron's faces, vertex spheres and optional edge outlines into a JOGL canvas with
 * fixed-function OpenGL, either once (mono) or twice for stereo. The eyes are split by shifted
 * viewports, by red/cyan or red-green/blue color masks, and by small opposite rotations. init
 * builds the canvas and a listener whose display callback runs handleDisplay, and submitConfig
 * stores the polyhedron, graphics and rotation configs and repaints. destroy recycles the held
 * polyhedron and detaches the listener. Light directions and per-eye rotations are cached in
 * fields and rebuilt only when the lighting mode or roundness changes.
 */
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.Canvas;
import java.util.Arrays;

import static com.jogamp.opengl.GL2.*;

public class OpenGLRenderer implements IOpenGLRenderer
{
  /**
   * Supplies the color table that handleDisplay rebuilds each frame through makeColors.
   */
  private ColorSource colorSource;
  /**
   * Mesh for every vertex sphere; its inRadius turns vertex sizes into mesh scale factors.
   */
  private MySphere mySphere;
  private GLEventListener listener;
  private GLCanvas canvas;
  private GraphicsConfig graphicsConfig;
  private Rot3Config rot3Config;
  private MyPolyhedron myPolyhedron;
  /**
   * Set by destroy; after that, submitConfig stores nothing and requests no repaint.
   */
  private boolean bDestroyed;
  /**
   * Rebuilt at the start of each display that has a polyhedron, and read by the face and sphere
   * drawers through indexToColor.
   */
  private float[][] colorArray;
  /**
   * Sphere enlargement used both when bounding the scene radius and when drawing, so the fit
   * matches the drawn size; skipped for 4D struts.
   */
  private static final double vertSphereAmplify = 1.3;
  
  public OpenGLRenderer()
  {
    // bRendMmaLighting still holds its default false here, so the two gray lights are set up first
    // and the third light's arrays stay null.
    setLightSources(bRendMmaLighting); 
  }// end constructor
  
  //=========================================================
  public Canvas init(ColorSource colorSource, MySphere mySphere)
  {
    this.colorSource = colorSource;
    this.mySphere = mySphere;
    
    // Only display does work; handleDisplay reads the size it needs from GL_VIEWPORT itself.
    listener = new GLEventListener() 
    {
      public void init(GLAutoDrawable drawable)
      {
      }

      public void display(GLAutoDrawable drawable)
      {
        handleDisplay(drawable);
      }

      public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height)
      {
      }

      public void displayChanged(GLAutoDrawable drawable, boolean modeChanged,
          boolean deviceChanged)
      {
      }

      public void dispose(GLAutoDrawable drawable)
      {
      }
    };// end GLEventListener
    
    // Returned as a plain AWT Canvas for the caller to place; the stored reference is used later
    // for repaint and listener removal.
    canvas = new GLCanvas();
    canvas.addGLEventListener(listener);
    return canvas;
  }// end init
  
  //=========================================================
  public void submitConfig(GraphicsConfig graphicsConfig, 
    Rot3Config rot3Config,
    MyPolyhedron myPolyhedron)
  {
    // A different polyhedron replaces the held one, which is recycled first; passing the same
    // object again keeps it unrecycled.
    if(this.myPolyhedron != null)
    {
      if(myPolyhedron != this.myPolyhedron) // recycle only if it's not the same as the last one
      {
        this.myPolyhedron.doRecycle();
        this.myPolyhedron = null;
      }
    }
    // Runs after the recycle step, so a late call still frees the previously held polyhedron but
    // does not keep the new one.
    if(bDestroyed) return; // ignore late requests.
    
    this.myPolyhedron = myPolyhedron;
    this.graphicsConfig = graphicsConfig; 
    this.rot3Config = rot3Config;
    // The repaint leads to the display callback, which draws with the three fields just stored.
    canvas.repaint();
  }// end submitConfig
  
  //=========================================================
  public void destroy()
  {
    if(myPolyhedron != null)
    {
      myPolyhedron.doRecycle();  
      myPolyhedron = null;
    }
    // Without the listener, later repaints no longer reach handleDisplay.
    canvas.removeGLEventListener(listener);
    bDestroyed = true;
  }// end destroy
  
  //-----------------------------------------------------------
  private static void cvtRotForOpenGL(double[][] rot3, double[] result)
  {
    Arrays.fill(result, 0);
    result[15] = 1;
    for(int i=0; i<3; ++i)
    {
      double[] from = rot3[i];
      for(int j=0; j<3; ++j) result[j*4+i] = from[j];
    }// next i
  }// end cvtRotForOpenGL

  //-----------------------------------------------------------
  private double[] flatRot = new double[16];
  /**
   * Filled from GL_VIEWPORT each frame; only width and height are read.
   */
  private int[] viewPort = new int[4]; // x, y, width, height
  
  /**
   * Builds a perspective matrix by hand in column-major order: index 11 adds -z to w and index 15
   * adds eye, so w = eye - z. At z = 0 the x scale equals myOrtho's, 2/xWidth, so nearer points
   * (larger z) grow. Depth maps z = rad to -1 and z = -rad to (eye-rad)/(eye+rad).
   */
  private void myFrustum(GL2 gl, double xWidth, double yHeight, double eye, double rad)
  {
    double[] mx = projMx;
    Arrays.fill(mx, 0.0);
    mx[0] = 2.0 * eye / xWidth;
    mx[5] = 2.0 * eye / yHeight;
    mx[11] = -1.0;
    mx[10] = -(eye-rad)/rad;
    mx[15] = eye;
    gl.glMultMatrixd(mx, 0);
  }// end myFrustum
  
  /**
   * Scratch shared by myFrustum and myOrtho.
   */
  private double[] projMx = new double[16];
  /**
   * glScaled followed by diag(2, 2, -2, 1) gives x' = 2x/xWidth, y' = 2y/yHeight and z' = -z/zMax.
   * For example, with xWidth 800, x = 400 maps to the right edge, and z in [-zMax, zMax] maps to
   * depth [1, -1].
   */
  private void myOrtho(GL2 gl, double xWidth, double yHeight, double zMax)
  {
    gl.glScaled(1.0/xWidth, 1.0/yHeight, 0.5/zMax);
    
    Arrays.fill(projMx, 0.0);
    // Chained assignment: index 10 becomes -2, then indexes 0 and 5 become 2.
    projMx[0] = projMx[5] = -(projMx[10] = -2.0);
    projMx[15] = 1.0; // all others are 0
    gl.glMultMatrixd(projMx, 0);
  }// end myOrtho
    
  //=========================================================
  private void handleDisplay(GLAutoDrawable drawable)
  {
    // Sets up clear color, lighting and GL state, fits the polyhedron to the viewport, then draws
    // one image for STEREOMODE_SINGLE or a left and right pass for every other mode.
    GL2 gl = (GL2)drawable.getGL();
    
    gl.glGetIntegerv(GL_VIEWPORT, viewPort, 0);
    final int xWidth = viewPort[2];
    final int yHeight = viewPort[3];
    double xWidth2 = xWidth;
    final double yHeight2 = yHeight;
    // Smaller of width and height, used by modes that show one full-size image.
    if(xWidth2 > yHeight2) xWidth2 = yHeight2; 
    
    // Half the width, capped by the height, for modes that split the view. With an 800x600
    // viewport, xWidth2 is 600 and xWidth2Shift is 400.
    double xWidth2Shift = xWidth * 0.5;
    if(xWidth2Shift > yHeight2) xWidth2Shift = yHeight2; 

    // A stereo pass leaves a partial color mask behind, so it is reset before anything else,
    // including the early return.
    gl.glColorMask(true, true, true, true);
    if(myPolyhedron == null) return;
    
    // regenerate colors
    colorArray = colorSource.makeColors(graphicsConfig, myPolyhedron);
    
    // MMA lighting follows COLORMODE_MMA except under anaglyph stereo.
    boolean bMmaLighting = (graphicsConfig.colorMode == GraphicsConfig.COLORMODE_MMA)
      && (graphicsConfig.stereoMode != GraphicsConfig.STEREOMODE_ANAGLYPH);
    
    boolean bDoLight = graphicsConfig.bUseLighting || bMmaLighting;
    
    boolean bLightsChanged = false;
    // Switching lighting mode swaps in a new set of light arrays, whose per-eye copies must then
    // be recomputed.
    if(bMmaLighting != bRendMmaLighting)
    {
      bRendMmaLighting = bMmaLighting;
      bLightsChanged = true;
      setLightSources(bRendMmaLighting);  
    }// end if
    
    // reset lights if they were just changed or has the roundness setting changed
    if(rendRoundness != graphicsConfig.roundness)
    {
      rendRoundness = graphicsConfig.roundness;
      bLightsChanged = true;
      calcAnarot3(rendRoundness);  
    }
    
    if(bLightsChanged) 
      rotateLightSources();
    
    // variable (re)used later
    int fixedMonoColorMode = -1;
    
    // clear the screen
    if(graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_ANAGLYPH)
    {
        // Black-background anaglyph modes clear to black; the others clear to the magenta anaglyph
        // color.
        if((graphicsConfig.colorMode == GraphicsConfig.COLORMODE_ANAMONOBLACK)
          || (graphicsConfig.colorMode == GraphicsConfig.COLORMODE_ANACOLORBLACK))
          glClearColor(gl, black);
        else
          glClearColor(gl, bgColorAnaglyph); // magenta anaglyph background

        // fixed mono colors ALSO apply to anaglyph
        if((graphicsConfig.colorMode == GraphicsConfig.COLORMODE_ANACOLORCYAN)
          || (graphicsConfig.colorMode == GraphicsConfig.COLORMODE_ANACOLORBLACK))
          fixedMonoColorMode = graphicsConfig.colorMode;
    }// end if anaglyph
    else
    {
      // non anaglyph stereo
      fixedMonoColorMode = graphicsConfig.colorMode;

      float[] bgColor = null;
      // Color-code stereo always clears to black; otherwise MMA gets light gray and other modes
      // get black.
      if(graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_COLORCODE) 
        bgColor = black;
      else switch(graphicsConfig.colorMode)
      {
      case GraphicsConfig.COLORMODE_MMA:
        bgColor = bgColorMMA;  
        break;
      default:
        bgColor = bgColorOther;
        break;
      }// end switch      
      glClearColor(gl, bgColor);
    }// end else non-anaglyph -- clear the screen
    
    // clear both sides at once
    gl.glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
    
    // The scene radius is the larger of the polyhedron radius and the vertex radius plus the
    // largest sphere's scale, computed as in drawCurrentVerts. For example, maxVertSize 0.1,
    // inRadius 1 and vertRadius 1 give 0.13 + 1 = 1.13.
    double maxRad = myPolyhedron.radius;
    if(myPolyhedron.verts != null)
    {
      double temp = (myPolyhedron.maxVertSize / mySphere.inRadius);
      if(!myPolyhedron.b4dStruts)
        temp *= vertSphereAmplify;
      temp += myPolyhedron.vertRadius;
      if(temp > maxRad)
        maxRad = temp;
    }// end if
    
    // Split-view modes fit into half the width; SINGLE, ANAGLYPH and COLORCODE fit into the
    // smaller full dimension.
    double scalFac = xWidth2Shift;
    if((graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_SINGLE) // mono
      || (graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_ANAGLYPH)  // anaglyph
      || (graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_COLORCODE))
        scalFac = xWidth2;  
    
    scalFac *= graphicsConfig.scaleFac;  // user control current
    // Halved because myOrtho maps plus or minus half the viewport to the edges. At 800x600 mono
    // with scaleFac 1 and maxRad 1.13, scalFac is 300 and unitRad is about 264, so the extreme
    // point reaches 298.5 px, just inside the 300 px half-height.
    scalFac *= 0.5;
    final double unitRad = scalFac / maxRad * 0.995; // don't get cropped
    
    // Since maxRad*unitRad is about scalFac, the eye distance is viewpoint times about 1.2 scene
    // radii in pixels, while orthoDepth gives a depth range 20% beyond the drawn radius.
    double frustumDepth = graphicsConfig.viewpoint * maxRad * unitRad * 1.2;
    double orthoDepth = scalFac * 1.2;
    
    gl.glShadeModel(GL_SMOOTH);
    // Lighting is always on, so with both lights off, faces are shaded only by the 0.9 ambient
    // level.
    gl.glEnable(GL_LIGHTING);
    
    // light 0 is not used
    gl.glDisable(GL_LIGHT0);
    // LIGHT1 and LIGHT2 are used with user lighting or MMA lighting; LIGHT3 is used only with MMA
    // lighting.
    if(bDoLight)
    {
      gl.glEnable(GL_LIGHT1);
      gl.glEnable(GL_LIGHT2);
    }
    else
    {
      gl.glDisable(GL_LIGHT1);
      gl.glDisable(GL_LIGHT2);
    }
    
    if(bMmaLighting)
    {
      gl.glEnable(GL_LIGHT3);
    }
    else
    {
      gl.glDisable(GL_LIGHT3);
    }
    
    if(bMmaLighting)
    {
      gl.glLightModelfv(GL_LIGHT_MODEL_AMBIENT, ambient_mma, 0);
    }
    else if(bDoLight) // lights ON -- non mma
      gl.glLightModelfv(GL_LIGHT_MODEL_AMBIENT, ambient_normal, 0);
    else   // lights OFF
      gl.glLightModelfv(GL_LIGHT_MODEL_AMBIENT, ambient_nolight, 0);
    
    gl.glLightModeli(GL_LIGHT_MODEL_TWO_SIDE, GL_FALSE);
    gl.glLightModeli(GL_LIGHT_MODEL_LOCAL_VIEWER, GL_FALSE);
    gl.glFrontFace(GL_CCW);
    
    // Only front faces, wound counter-clockwise, are drawn; culling also applies to the later
    // line-mode edge pass.
    gl.glEnable(GL_CULL_FACE);
    gl.glCullFace(GL_BACK);  // we are on the outside
    gl.glEnable(GL_DEPTH_TEST);

    // Needed because the modelview scale by unitRad would scale normals, and the sphere normals
    // are raw mesh coordinates.
    gl.glEnable(GL_NORMALIZE);
  
    // Pushes filled faces slightly back so edges drawn later in line mode at their true depth pass
    // the depth test.
    gl.glEnable(GL_POLYGON_OFFSET_FILL);
    gl.glPolygonOffset(1.0f, 1.0f);
    
    // Draw the world once if mono
    if(graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_SINGLE) 
    {
      gl.glMatrixMode(GL_PROJECTION);
      gl.glLoadIdentity();

      if(graphicsConfig.bUseViewpoint)
        myFrustum(gl, xWidth, yHeight, frustumDepth, orthoDepth);
      else
        myOrtho(gl, xWidth, yHeight, orthoDepth);

      // Mono uses the whole viewport with no shift.
      gl.glViewport(0, 0, xWidth, yHeight);
      gl.glMatrixMode(GL_MODELVIEW);
      gl.glLoadIdentity();
      
      // Set while the modelview is identity, so light positions stay fixed to the viewer and do
      // not turn with the object.
      glLight(gl, GL_LIGHT1, lsdir1, lsclr1); 
      glLight(gl, GL_LIGHT2, lsdir2, lsclr2); 
      if(bMmaLighting)
        glLight(gl, GL_LIGHT3, lsdir3, lsclr3); 

      // now scale to polyhedron real size
      gl.glScaled(unitRad, unitRad, unitRad);
      // Rotation Matrix
      cvtRotForOpenGL(rot3Config.rot3, flatRot);
      // The rotation is multiplied after the scale, so vertices are rotated first and then scaled.
      gl.glMultMatrixd(flatRot, 0);

      // Faces, then spheres, then optional edges, all sharing one depth buffer.
      drawCurrentObject(gl, myPolyhedron.edgePolys,
        graphicsConfig.colorMode, null);
      drawCurrentVerts(gl, myPolyhedron.verts,
        myPolyhedron.vertSizes, 
        myPolyhedron.b4dStruts,
        myPolyhedron.vertColorIndices,
        graphicsConfig.colorMode, null);
      if(graphicsConfig.bLines)    
        drawCurrentEdges(gl, myPolyhedron.edgePolys, graphicsConfig.colorMode);
      
      return;
    }// end if
    
    // Pixel shift for each eye. For example, separation 0.5 with xWidth2Shift 400 gives 100,
    // placing the left viewport at x = 100 and the right one at x = -100.
    int separation2 = (int)Math.round(graphicsConfig.separation * xWidth2Shift * 0.5);
    
    if(graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_PARALLEL)
      separation2 = -separation2; // parallel -- reverse
    
    float[] redish = null;
    // The left anaglyph pass writes only red and alpha. The mono anaglyph modes override all
    // colors with red, which is brighter when lighting is on.
    if(graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_ANAGLYPH)
    {
      // Turn off blue (left eye sees "red" only)
      gl.glColorMask(true, false, false, true);
      if((graphicsConfig.colorMode == GraphicsConfig.COLORMODE_ANAMONOCYAN)
        || (graphicsConfig.colorMode == GraphicsConfig.COLORMODE_ANAMONOBLACK))
        redish = graphicsConfig.bUseLighting ? red1 : red2;
    }
    else if (graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_COLORCODE)// left eye
    {
      // The left color-code pass writes red and green.
      gl.glColorMask(true, true, false, true); // not blue; only red,green
    }
      
    // eyeLeft
    gl.glMatrixMode(GL_PROJECTION);
    gl.glLoadIdentity();
    if(graphicsConfig.bUseViewpoint)  
      myFrustum(gl, xWidth, yHeight, frustumDepth, orthoDepth);
    else
      myOrtho(gl, xWidth, yHeight, orthoDepth);
    
    // The projection is centered in this viewport, so moving the viewport origin moves the whole
    // left image sideways.
    gl.glViewport(separation2, 0, xWidth, yHeight);
    
    gl.glMatrixMode(GL_MODELVIEW);
    gl.glLoadIdentity();
    
    // The per-eye light directions were rotated by the same anarot3L applied to the geometry, so
    // shading stays consistent with this eye's view.
    glLight(gl, GL_LIGHT1, lsdir1L, lsclr1);
    glLight(gl, GL_LIGHT2, lsdir2L, lsclr2);
    if(bMmaLighting) // do the 3rd light 
      glLight(gl, GL_LIGHT3, lsdir3L, lsclr3);

    // now scale to polyhedron real size
    gl.glScaled(unitRad, unitRad, unitRad);
    // Rotation Matrix
    matrixMult3(anarot3L, rot3Config.rot3, rot3a);
    // rot3a holds anarot3L times the user rotation and is then flattened, as in the mono path.
    cvtRotForOpenGL(rot3a, flatRot);
    gl.glMultMatrixd(flatRot, 0);   
    
    drawCurrentObject(gl, myPolyhedron.edgePolys, fixedMonoColorMode, redish);
    drawCurrentVerts(gl, myPolyhedron.verts,
      myPolyhedron.vertSizes, 
      myPolyhedron.b4dStruts,
      myPolyhedron.vertColorIndices,
      fixedMonoColorMode, redish);
    
    // Edges take the configured color mode rather than fixedMonoColorMode, so drawCurrentEdges can
    // pick black or white for the anaglyph modes.
    if(graphicsConfig.bLines)    
      drawCurrentEdges(gl, myPolyhedron.edgePolys, graphicsConfig.colorMode);
    
    // eye2 of pair
    float[] blueish = null;
    if(graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_ANAGLYPH)
    {
      // Only depth is cleared, so the right image is not hidden by the left one while the left
      // image's red channel stays in the color buffer.
      gl.glClear(GL_DEPTH_BUFFER_BIT);
      // Turn off red (right eye sees "blue" only)
      gl.glColorMask(false, true, true, true);
      if((graphicsConfig.colorMode == GraphicsConfig.COLORMODE_ANAMONOCYAN)
        || (graphicsConfig.colorMode == GraphicsConfig.COLORMODE_ANAMONOBLACK))
        blueish = graphicsConfig.bUseLighting ? blue1 : blue2;
    }
    else if(graphicsConfig.stereoMode == GraphicsConfig.STEREOMODE_COLORCODE)    // right eye
    {
      gl.glClear(GL_DEPTH_BUFFER_BIT);
      // The right color-code pass writes only blue.
      gl.glColorMask(false, false, true, true); // blue only
    }
      
    // eyeRight
    gl.glMatrixMode(GL_PROJECTION);
    gl.glLoadIdentity();
     if(graphicsConfig.bUseViewpoint)
      myFrustum(gl, xWidth, yHeight, frustumDepth, orthoDepth);
    else
      myOrtho(gl, xWidth, yHeight, orthoDepth);
 
    // Shifted opposite to the left eye by the same amount.
    gl.glViewport(-separation2, 0, xWidth, yHeight);
    gl.glMatrixMode(GL_MODELVIEW);
    gl.glLoadIdentity();
      
    glLight(gl, GL_LIGHT1, lsdir1R, lsclr1);
    glLight(gl, GL_LIGHT2, lsdir2R, lsclr2);
    if(bMmaLighting)
      glLight(gl, GL_LIGHT3, lsdir3R, lsclr3);
    
    gl.glScaled(unitRad, unitRad, unitRad);
    // Rotation Matrix
    matrixMult3(anarot3R, rot3Config.rot3, rot3a);
    cvtRotForOpenGL(rot3a, flatRot);
    gl.glMultMatrixd(flatRot, 0);
     
    // blueish is null except in the mono anaglyph modes, so the other modes color by
    // fixedMonoColorMode.
    drawCurrentObject(gl, myPolyhedron.edgePolys, fixedMonoColorMode, blueish);
    drawCurrentVerts(gl, myPolyhedron.verts,
      myPolyhedron.vertSizes, 
      myPolyhedron.b4dStruts,
      myPolyhedron.vertColorIndices,
      fixedMonoColorMode, blueish);
    
    if(graphicsConfig.bLines)    
      drawCurrentEdges(gl, myPolyhedron.edgePolys, graphicsConfig.colorMode);     
      
    return;
  }// end handleDisplay

  // ================================================================================
  // --------------------------------------------------------------------------------
  // Draw the current faces -- 
  private void drawCurrentObject(GL2 gl, MyPolygon poly1, int colorMode, float[] trueColor)
  {
    gl.glPolygonMode(GL_FRONT_AND_BACK, GL_FILL);
    
    // override color for all faces
    if(trueColor != null)
      gl.glMaterialfv(GL_FRONT, GL_AMBIENT_AND_DIFFUSE, trueColor, 0);
    
    while(poly1 != null)
    {
      double[] normal = poly1.normal;
      boolean bUseVertNormals = poly1.bUseVertNormals;
      if(normal != null)
      {
        if(!bUseVertNormals)
          gl.glNormal3dv(normal, 0);  // faceted
  
        if(trueColor == null) // if it's not override, it's true color
        {
          // A null lookup throws a RuntimeException and ends the frame.
          float[] colorj = ColorSource.indexToColor(colorArray, poly1.colorIndex, colorMode);
          if(colorj == null) 
            throw new RuntimeException("programming error");
          // Only RGB is copied, so clrWrk's alpha stays 1.
          System.arraycopy(colorj, 0, clrWrk, 0, 3);
          gl.glMaterialfv(GL_FRONT, GL_AMBIENT_AND_DIFFUSE, clrWrk, 0);
        }// end if
        
        MyVertex[] myVerts = poly1.verts;
        double[][] verts = poly1.actualVerts;
        final int nverts = poly1.nverts;
        
        gl.glBegin(GL_POLYGON);
  
        // nverts bounds the loop, so the vertex arrays may hold more entries than are drawn.
        for(int i=0; i<nverts; ++i)
        {
          if(bUseVertNormals)
          {
            gl.glNormal3dv(myVerts[i].normal, 0);
          }
          gl.glVertex3dv(verts[i], 0);
        }// next i
  
        gl.glEnd();
      }// end if
      
      poly1 = poly1.next;
    }// end while
  }// end drawCurrentObject
    
  /**
   * Scratch material color shared by the face and sphere drawers.
   */
  private float[] clrWrk = {0, 0, 0, 1};
  
  //=============================================================
  // draw the size-varying spheres at the vertices 
  private void drawCurrentVerts(GL2 gl, double[][] vertCoord, double[] vertSize, boolean b4dStruts, int[] colorIndex, int colorMode, float[] trueColor)
  {
    // Nothing is drawn without color indices, even when an override color is given.
    if(colorIndex == null) return;
    
    double[][] sphereCoord = mySphere.verts;
    int[][] sphereTri = mySphere.tri;
        
    gl.glPolygonMode(GL_FRONT_AND_BACK, GL_FILL);

    // set the color for all when overridden
    if(trueColor != null)
      gl.glMaterialfv(GL_FRONT, GL_AMBIENT_AND_DIFFUSE, trueColor, 0);
    
    // vertSize and colorIndex are read at the same index as vertCoord.
    final int n = vertCoord.length;
    for(int item=0; item<n; ++item)
    {
      if(trueColor == null) // no override
      {
        float[] colorj = ColorSource.indexToColor(colorArray, colorIndex[item], colorMode);
        if(colorj == null) 
          throw new RuntimeException("programming error");
        System.arraycopy(colorj, 0, clrWrk, 0, 3);
        gl.glMaterialfv(GL_FRONT, GL_AMBIENT_AND_DIFFUSE, clrWrk, 0);
      }
    
      double[] vertCoord1 = vertCoord[item];
      // For example, vertSize 0.05 and inRadius 0.5 give 0.1, which becomes 0.13 unless b4dStruts
      // is set.
      double scaleFac= vertSize[item] / mySphere.inRadius;
      if(!b4dStruts)
        scaleFac *= vertSphereAmplify;
      
      for(int[] tri: sphereTri)
      {
        double[] vArray;
        gl.glBegin(GL_POLYGON);
  
        for(int j=0; j<3; ++j)
        {
          vArray = sphereCoord[tri[j]];
          // The untranslated mesh coordinate serves as the normal, pointing out from the sphere
          // center; GL_NORMALIZE makes it unit length.
          gl.glNormal3dv(vArray, 0);
          gl.glVertex3d(vertCoord1[0] + scaleFac * vArray[0],
             vertCoord1[1] + scaleFac * vArray[1],
             vertCoord1[2] + scaleFac * vArray[2]);
        }// next j
  
        gl.glEnd();
      }// next tri[]
    }// next item
  }// end drawCurrentVerts

  // NOTE -- not re-using colors at this step
  private void drawCurrentEdges(GL2 gl, MyPolygon poly1, int colorMode)
  {
    gl.glLineWidth(1.0f);
    gl.glPolygonMode(GL_FRONT_AND_BACK, GL_LINE);

    float[] lineColor = null;
    switch(colorMode)
    {
    case GraphicsConfig.COLORMODE_ANAMONOCYAN:
    case GraphicsConfig.COLORMODE_ANACOLORCYAN:
      lineColor = black;
      break;
    case GraphicsConfig.COLORMODE_ANAMONOBLACK:
    case GraphicsConfig.COLORMODE_ANACOLORBLACK:
      lineColor = white;
      break;
    default:
      lineColor = edgeColor;
      break;
    }// end switch
    gl.glMaterialfv(GL_FRONT, GL_AMBIENT_AND_DIFFUSE, lineColor, 0);
        
    while(poly1 != null)
    {
      double[] normal = poly1.normal;
      if(normal != null)
      {
        double[][] verts = poly1.actualVerts;
        final int nverts = poly1.nverts;
        gl.glBegin(GL_POLYGON);
        for(int i=0; i<nverts; ++i)
        {
          gl.glVertex3dv(verts[i], 0);
        }// next i
        gl.glEnd();
      }// end if
      poly1 = poly1.next;
    }// end while
  }// end drawCurrentEdges

  //==========================================================
  private void setLightSources(boolean bMmaLighting)
  {
    if(bMmaLighting)
    {
      lsdir1 = new float[] {1, 0, 1, 0};
      lsdir2 = new float[] {1, 1, 1, 0};
      lsdir3 = new float[] {0, 1, 1, 0};
      lsclr1 = new float[] {1, 0, 0, 1};
      lsclr2 = new float[] {0, 1, 0, 1};
      lsclr3 = new float[] {0, 0, 1, 1};
      lsdir3L = new float[4];
      lsdir3R = new float[4];
    }
    else
    {
      lsdir1 = new float[] {1, 1, 1, 0};
      lsdir2 = new float[] {-1, -1, 1, 0};
      lsdir3 = null;
      lsclr1 = new float[] {0.6f, 0.6f, 0.6f, 1};
      lsclr2 = new float[] {0.2f, 0.2f, 0.2f, 1};
      lsclr3 = null;
      lsdir3L = null;
      lsdir3R = null;
    }// end else
        
  }// end setLightSources
  
  /**
   * The lighting mode the current light arrays were built for.
   */
  private boolean bRendMmaLighting;
  private float[] lsclr1;   // NOT rotated
  private float[] lsclr2;   // NOT rotated
  private float[] lsclr3;   // in case mma lighting
  private float[] lsdir1;   // NOT anaglyph; no need for roundness
  private float[] lsdir2;
  private float[] lsdir3;
  // anaglyph lights -- shifted by camera mechanics
  private float[] lsdir1L = new float[4];
  private float[] lsdir2L = new float[4];
  private float[] lsdir3L;
  private float[] lsdir1R = new float[4];
  private float[] lsdir2R = new float[4];
  private float[] lsdir3R;
  /**
   * The roundness the per-eye rotations were built for.
   */
  private int rendRoundness = Integer.MIN_VALUE;
  // approximation to two eyes separation
  private double[][] anarot3L;
  private double[][] anarot3R;
  
  /**
   * Builds opposite rotations about the y axis by 0.075*roundness/100 radians; each is the
   * transpose, and so the inverse, of the other. For example, roundness 100 gives 0.075 rad, about
   * 4.3 degrees.
   */
  private void calcAnarot3(int roundness)
  {
    final double qAmount = 0.075;
    double cosq, sinq;
    sinq = Math.sin(qAmount * roundness / 100.0);
    cosq = Math.cos(qAmount * roundness / 100.0);
    anarot3L = new double[][]{
      {cosq, 0, sinq},
      {0, 1, 0},
      {-sinq, 0, cosq}};
    anarot3R = new double[][]{
      {cosq, 0,-sinq},
      {0, 1, 0},
      {sinq, 0, cosq}};
  }// end calcAnarot3
  
  /**
   * Multiplies each light's xyz by anarot3L and by anarot3R into the per-eye arrays. The third
   * light is filled only when both its source and target exist, which only MMA mode sets up. Both
   * rotation matrices must already be built.
   */
  private void rotateLightSources()
  {
    for(int i=0; i<3; ++i)
    {
      double[] rotRow = anarot3L[i];
      
      // left lights
      double sum1 = 0.0, sum2 = 0.0, sum3 = 0.0;
      for(int j=0; j<3; ++j)
      {
        sum1 += rotRow[j] * lsdir1[j];
        sum2 += rotRow[j] * lsdir2[j];
        if(lsdir3 != null)
          sum3 += rotRow[j] * lsdir3[j];
      }// next j
      lsdir1L[i] = (float) sum1;
      lsdir2L[i] = (float) sum2;
      if(lsdir3L != null) lsdir3L[i] = (float) sum3;
    }// next i
    
    for(int i=0; i<3; ++i)
    {
      double[] rotRow = anarot3R[i];
      
      // right lights
      double sum1 = 0.0, sum2 = 0.0, sum3 = 0.0;
      for(int j=0; j<3; ++j)
      {
        sum1 += rotRow[j] * lsdir1[j];
        sum2 += rotRow[j] * lsdir2[j];
        if(lsdir3 != null)
          sum3 += rotRow[j] * lsdir3[j];
      }// next j
      lsdir1R[i] = (float) sum1;
      lsdir2R[i] = (float) sum2;
      if(lsdir3R != null) lsdir3R[i] = (float) sum3;
    }// next i
  }// end rotateLightSources
  
  /**
   * Scratch target for matrixMult3; it must differ from both inputs because result rows are
   * written during the loop.
   */
  private double[][] rot3a = new double[3][3]; // reused for anaglyph

  //=========================================================
  private static final float[] black = {0, 0, 0, 1};
  private static final float[] white = {1, 1, 1, 1};

  private static final float[] bgColorAnaglyph = {1, 0, 1, 1};  // anaglyph background
  private static final float[] bgColorMMA = {0.9f, 0.9f, 0.9f, 1};  // MMA background
  private static final float[] bgColorOther = black;   // normal background

  private static final float[] edgeColor = {0, 0, 0, 1};  // normal wireframe
  
  private static final float[] red1 = {1, 0, 0, 1};     // with lighting
  private static final float[] blue1 = {0, 0, 1, 1};    // with lighting
  
  private static final float[] red2 = {0.8f, 0, 0, 1};  // without lighting
  private static final float[] blue2 = {0, 0, 0.8f, 1}; // without lighting
  
  private static final float[] ambient_mma = {0, 0, 0, 1};
  private static final float[] ambient_normal = {0.4f, 0.4f, 0.4f, 1};
  private static final float[] ambient_nolight = {0.9f, 0.9f, 0.9f, 1};
  
  //===================================================================
  static private void glClearColor(GL2 gl, float[] color4)
  {
    // Alpha is always cleared as 1, whatever the array holds.
    gl.glClearColor(color4[0], color4[1], color4[2], 1.0f);
  }// end glClearColor
  
  /**
   * Sets the position and uses one color for both diffuse and specular. OpenGL transforms the
   * position by the modelview current at this call.
   */
  private static void glLight(GL2 gl, int glLightNumber, float[] direction4, float[] direction4Color)
  {
    gl.glLightfv(glLightNumber, GL_POSITION, direction4, 0);
    gl.glLightfv(glLightNumber, GL_DIFFUSE, direction4Color, 0);
    gl.glLightfv(glLightNumber, GL_SPECULAR, direction4Color, 0);
  }// end glLight

  //-----------------------------------------------------------
  private static void matrixMult3(double[][] mx1, double[][] mx2, double[][] result)
  {
    for(int i=0; i<3; ++i)
    {
      double[] resultRow = result[i];
      double[] mx1Row = mx1[i];
      for(int j=0; j<3; ++j)
      {
        double sum = 0.0;
        for(int k=0; k<3; ++k)
        {
          sum += mx1Row[k] * mx2[k][j];
        }// next k
        resultRow[j] = sum;
      }// next j     
    }// next i  
  }// end matrixMult3

}
//end class OpenGLRenderer
