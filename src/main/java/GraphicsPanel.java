/*
 * Shows a rotating polyhedron and hands all geometry work to a PolyThread worker. That worker
 * either returns a rendered Image, which paint draws, or passes a polyhedron on to an OpenGL
 * renderer. Automatic rotation is a loop between two threads. AnimThread fires at a target time,
 * handleAnimEvent steps a RandomRotation and submits it to PolyThread, and the render callback
 * asks AnimThread for the next tick. animState, lastAnimSeq, lastAnimTime, the rotators and both
 * rotation configs are shared under gsync3, while myImage is shared under the polyThread monitor.
 * init must run before start, and start and stop toggle the workers under gsync2.
 */
import com.rennoren.randomrotation.RandomRotation;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.util.Date;

public class GraphicsPanel extends Panel {
  private static final boolean DEBUG_ANIM = false;
  private static final int ANIM_OFF = 0;
  private static final int ANIM_NOSPEED = 1;
  /**
   * While WAITING_ON_POLYTHREAD a rotation step has been submitted and its render result is
   * awaited. While WAITING_ON_ANIMTHREAD a timer request is pending.
   */
  private static final int ANIM_WAITING_ON_POLYTHREAD = 2;
  private static final int ANIM_WAITING_ON_ANIMTHREAD = 3;
  
  /**
   * Makes paint print the panel size only the first time it has a non-zero size.
   */
  private boolean bDisplayedDimensions;
  private int animState = ANIM_OFF;
  /**
   * Raised each time a timer request or rotation step is issued. Callbacks carrying a smaller
   * sequence are stale and are ignored.
   */
  private long lastAnimSeq;
  /**
   * Time of the last rotation step in milliseconds. It stays zero until enableAnimation first arms
   * the timer, and until then the callbacks skip all animation bookkeeping.
   */
  private long lastAnimTime;
  /**
   * Frame interval is 10000 / speed milliseconds, so speed 100 gives one step every 100 ms.
   */
  private long speed;
  private int rotationMode;
  private boolean bRotating;
  private boolean bUsingOpenGL;
  private ICtlPanel ctlPanel;
  private Dimension preferredSize = new Dimension(300, 300);
  private ColorSource colorSource;
  private MySphere mySphere;
  private PolyThread polyThread;
  private AnimThread animThread;
  private RandomRotation rotator4d;
  private RandomRotation rotator3d;
  private Rot3Config rot3Config;
  private Rot4Config rot4Config;
  /**
   * Starting at -1 makes the first paint with a real size send the dimensions to PolyThread.
   */
  private int curdx = -1;
  private int curdy = -1;
  /**
   * Written by the render callback and read by paint, both inside synchronized(polyThread).
   */
  private Image myImage;
  private String myImageDesc;
  private IOpenGLRenderer openGlRenderer;
  /**
   * Scratch 4x4 matrices for add4rotation and transform4Rot, which use them only while holding
   * gsync3.
   */
  private double[][] rot4Wk1 = new double[4][4];
  private double[][] rot4Wk2 = new double[4][4];
  private double[][] rot4Wk3 = new double[4][4];
  private boolean bRunning = false;
  /**
   * Incremented on every successful start and stop and handed to both threads with the call.
   */
  private long runseq = 0;
  private boolean bInitted;
  private boolean bStartCalled;
  private boolean bMouseDragging;
  private boolean bDragging4d;
  /**
   * gsync2 guards bRunning and runseq, and gsync3 guards the animation state and rotation data.
   */
  private Object gsync2 = new Object();
  private Object gsync3 = new Object();
  
  public GraphicsPanel(ICtlPanel ctlPanel) {
    super();
    this.ctlPanel = ctlPanel;
    setLayout(new BorderLayout());
    setBackground(Color.white);
    // The handler registers its listeners on this panel, so no reference to it needs to be kept.
    new MyMouseHandler(this, this);
    rotator4d = new RandomRotation(RandomRotation.MODE_ALL);
    // Only the 4d rotator is given an initial velocity, and the 3d one starts without it.
    rotator4d.setInitialVel();
    rotator3d = new RandomRotation(RandomRotation.MODE_3D);
    rot3Config = new Rot3Config();
    rot4Config = new Rot4Config();
  }

  /**
   * Creates the workers and must run before start. The anonymous listeners only forward to the
   * private handlers, and the initial rotation is submitted with sequence 0.
   */
  public void init() {
    IRenderListener renderListener = new IRenderListener() {
      public void returnImage(Image internalImage, String internalImageDesc, long runSeq) {
        handleReturnImage(internalImage, internalImageDesc, runSeq);
      }
      public void returnPolyhedronForOpenGL(MyPolyhedron polyhedron, GraphicsConfig graphicsConfig, Rot3Config rot3Config, long runSeq) {
        handleReturnPolyhedronForOpenGL(polyhedron, graphicsConfig, rot3Config, runSeq);
      }
    };
    colorSource = new ColorSource();
    mySphere = new MySphere();
    polyThread = new PolyThread(renderListener, colorSource, mySphere);
    polyThread.submitRotConfig(rot3Config, rot4Config, 0L);
    
    IAnimListener animListener = new IAnimListener() {
      public void returnAnimEvent(long seq) {
        handleAnimEvent(seq);
      }
    };
    animThread = new AnimThread(animListener);
    
    bInitted = true;
  }
  
  /**
   * Runs when AnimThread's timer fires. For example, with lastAnimTime 1000 and speed 100 the
   * target is 1100. A tick at 1050 re-arms the timer for 1100 under a new sequence, while a tick
   * at 1100 or later records the time, steps the rotation and waits on PolyThread.
   */
  private void handleAnimEvent(long seq) {
    if (lastAnimTime > 0) {
      long submitAdvanceTime = 0;
      long submitAdvanceSeq = 0;
      long submitRefreshSeq = 0;
      synchronized (gsync3) {
        // A tick is acted on only while the timer is expected and it is not older than the latest
        // request.
        if (animState == ANIM_WAITING_ON_ANIMTHREAD && seq >= lastAnimSeq) {
          long curTime = new Date().getTime();
          long targetTime = lastAnimTime + (10*1000L) / speed;
          lastAnimSeq ++;
          if (targetTime > curTime) {
            animState = ANIM_WAITING_ON_ANIMTHREAD;
            submitAdvanceSeq = lastAnimSeq;
            submitAdvanceTime = targetTime;
          } else {
            animState = ANIM_WAITING_ON_POLYTHREAD;
            lastAnimTime = curTime;
            submitRefreshSeq = lastAnimSeq;
          }
        }
      }
      // The decision is made under gsync3 and the request is sent after the lock is released.
      // lastAnimSeq is raised before it is used, so zero here means there is nothing to send.
      if (submitAdvanceSeq > 0) {
        animThread.submitAnimRequest(submitAdvanceTime, submitAdvanceSeq);
      }
      if (submitRefreshSeq > 0) {
        Rot3Config newRot3Config = null;
        Rot4Config newRot4Config = null;
        // The step limit grows with speed, e.g. speed 300 gives 1.2 + 4.8 * 1 = 6.0 and speed 50
        // or less gives 1.2.
        double maxRate = 1.2 + 4.8 * Math.sqrt(Math.max(0, speed - 50) / 250.);
        synchronized(gsync3) {
          if (bRotating) {
            // MODE_4D and MODE_ALL step the 4d rotator and MODE_3D the 3d one; the unchanged config
            // is passed as null.
            if (rotationMode == RandomRotation.MODE_ALL || rotationMode == RandomRotation.MODE_4D) {
              rotator4d.singleStep(rot4Config.rot4, maxRate);
              newRot4Config = rot4Config;
            }
            if (rotationMode == RandomRotation.MODE_3D) {
              rotator3d.singleStep(rot3Config.rot3, maxRate);
              newRot3Config = rot3Config;
            }
            polyThread.submitRotConfig(newRot3Config, newRot4Config, submitRefreshSeq);
          }
        }
      }
    }
  }
  
  /**
   * Render callback from PolyThread. It publishes the image for paint, then schedules the next
   * timer tick at the target time. If that time has already passed, it schedules it 1 ms from now
   * (target 1100 at time 1200 gives 1201), so a slow render delays the animation instead of
   * bunching frames.
   */
  private void handleReturnImage(Image internalImage, String internalImageDesc, long runSeq) {
    synchronized(polyThread) {
      myImage = internalImage;
      myImageDesc = internalImageDesc;
    }
    if (lastAnimTime > 0) {
      long submitAdvanceTime = 0;
      long submitAdvanceSeq = 0;
      synchronized(gsync3) {
        if (animState == ANIM_WAITING_ON_POLYTHREAD && runSeq >= lastAnimSeq) {
          long curTime = new Date().getTime();
          long targetTime = lastAnimTime + (10*1000L) / speed;
          lastAnimSeq ++;
          animState = ANIM_WAITING_ON_ANIMTHREAD;
          submitAdvanceSeq = lastAnimSeq;
          if (targetTime > curTime) {
            submitAdvanceTime = targetTime;
          } else {
            submitAdvanceTime = curTime + 1;
          }
        }
      }
      if (submitAdvanceSeq > 0) {
        animThread.submitAnimRequest(submitAdvanceTime, submitAdvanceSeq);
      }
    }
    // Repaint happens whether or not animation is running, so static changes show too.
    repaint();
  }
  
  /**
   * OpenGL counterpart of handleReturnImage. The status text and renderer update are queued on the
   * AWT event thread, and the next timer tick is scheduled by the same rule.
   */
  private void handleReturnPolyhedronForOpenGL(final MyPolyhedron myPolyhedron, final GraphicsConfig graphicsConfig, final Rot3Config rot3Config, long runSeq) {
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        ctlPanel.setStatusMessage(myPolyhedron.desc);
        if (openGlRenderer != null) {
          openGlRenderer.submitConfig(graphicsConfig, rot3Config, myPolyhedron);
        }
      }
    });
    if (lastAnimTime > 0) {
      long submitAdvanceTime = 0;
      long submitAdvanceSeq = 0;
      synchronized(gsync3) {
        if (animState == ANIM_WAITING_ON_POLYTHREAD && runSeq >= lastAnimSeq) {
          long curTime = new Date().getTime();
          long targetTime = lastAnimTime + (10*1000L) / speed;
          lastAnimSeq ++;
          animState = ANIM_WAITING_ON_ANIMTHREAD;
          submitAdvanceSeq = lastAnimSeq;
          if (targetTime > curTime) {
            submitAdvanceTime = targetTime;
          } else {
            submitAdvanceTime = curTime + 1;
          }
        }
      }
      if (submitAdvanceSeq > 0) {
        animThread.submitAnimRequest(submitAdvanceTime, submitAdvanceSeq);
      }
    }
  }
  
  /**
   * Returns false if the workers were already running or if either start fails. Both starts are
   * attempted even when the first one fails, and both get the same new runseq.
   */
  private boolean startThreads() {
    long curseq;
    synchronized(gsync2) {
      if (bRunning) {
        return false;
      }
      bRunning = true;
      runseq ++;
      curseq = runseq;
    }
    boolean result = true;
    if (!polyThread.start(curseq)) { result = false; }
    if (!animThread.start(curseq)) { result = false; }
    return result;
  }
  
  /**
   * Does nothing if not running. Otherwise it bumps runseq so both threads are stopped with a
   * sequence newer than the one they were started with.
   */
  private void stopThreads() {
    synchronized(gsync2) {
      if (!bRunning) {
        return;
      }
      bRunning = false;
      runseq ++;
    }
    polyThread.stop(runseq);
    animThread.stop(runseq);
  }
  
  /**
   * Throws if init has not run. A failed start disables animation in the control panel and
   * AnimThread, but only on the first start call.
   */
  public void start() {
    if (!bInitted) { throw new RuntimeException("not yet initted"); }
    boolean bSuccess = startThreads();
    if (!bStartCalled) {
      bStartCalled = true;
      if (!bSuccess) {
        ctlPanel.disableAnimation();
        animThread.disableAnimation();
      }
    }
  }
  
  public void stop() {
    if (!bInitted) { return; }
    stopThreads();
  }
  
  public void destroy() {
    if (!bInitted) { return; }
    stopThreads();
  }

  /**
   * Replaces the orientation outright: the 3d rotation goes to identity and the given matrix is
   * loaded into the 4d config. Both rotators are cleared, and the result is submitted under
   * gsync3.
   */
  public void handleOrient(double[][] rot3) {
    synchronized(gsync3) {
      rot3Config.setToIdentity();
      rot4Config.copyFrom(rot3);
      rotator3d.clear();
      rotator4d.clear();
      polyThread.submitRotConfig(rot3Config, rot4Config, 0);
    }
  }
  
  /**
   * Drops every child component, including the OpenGL canvas, destroys the renderer and tells
   * PolyThread to go back to producing images.
   */
  public void disableOpenGL() {
    bUsingOpenGL = false;
    removeAll();
    if (openGlRenderer != null) {
      openGlRenderer.destroy();
      openGlRenderer = null;
    }
    polyThread.submitOpenGL(false, 0);
    System.out.println("OpenGL is disabled");
  }
  
  /**
   * Clears myImage so paint does not show a stale software frame. The renderer is loaded by class
   * name, and any load or construction failure is undone through disableOpenGL, which returns
   * false. The renderer canvas fills the centre and gets its own mouse handler, since it receives
   * the mouse events instead of this panel.
   */
  public boolean enableOpenGL() {
    bUsingOpenGL = true;
    repaint();
    polyThread.submitOpenGL(true, 0);
    synchronized(polyThread) {
      myImage = null;
    }
    Class rendClass;
    try {
      rendClass = Class.forName("OpenGLRenderer");
    } catch (ClassNotFoundException e) {
      disableOpenGL();
      System.out.println("unable to load class OpenGLRenderer");
      return false;
    }
    try {
      openGlRenderer = (IOpenGLRenderer) rendClass.newInstance();
    } catch (Throwable e) {
      disableOpenGL();
      e.printStackTrace();
      return false;
    }
    Canvas myComponent = openGlRenderer.init(colorSource, mySphere);
    add(myComponent, BorderLayout.CENTER);
    doLayout();
    new MyMouseHandler(this, myComponent);
    System.out.println("OpenGL is enabled");
    return true;
  }
  
  public void setGraphicsConfig(GraphicsConfig graphicsConfig) {
    polyThread.submitGraphicsConfig(graphicsConfig, 0L);
  }
  
  public void setPolyConfig(PolyConfig polyConfig) {
    polyThread.submitPolyConfig(polyConfig, 0L);
  }
  
  /**
   * Only MODE_ALL and MODE_4D are passed to the 4d rotator. Any change to mode or on/off
   * re-evaluates the animation.
   */
  public void setRotationMode(int rotationMode, boolean bRotating) {
    boolean bChanged = false;
    synchronized(gsync3) {
      if (this.rotationMode != rotationMode) {
        bChanged = true;
        this.rotationMode = rotationMode;
        if (this.rotationMode == RandomRotation.MODE_ALL || this.rotationMode == RandomRotation.MODE_4D) {
          rotator4d.setMode(this.rotationMode);
        }
      }
      if (this.bRotating != bRotating) {
        bChanged = true;
        this.bRotating = bRotating;
      }
    }
    if (bChanged) {
      enableAnimation();
    }
  }
  
  public void setMouseDragging(boolean b, boolean b2) {
    synchronized(gsync3) {
      bMouseDragging = b;
      bDragging4d = b2;
    }
    enableAnimation();
  }
  
  /**
   * Accepts 0 to 10000. Speed 0 makes enableAnimation turn automatic rotation off.
   */
  public void setSpeed(int val) {
    if (val < 0 || val > 10000) { throw new IllegalArgumentException("speed"); }
    synchronized(gsync3) {
      this.speed = val;
    }
    enableAnimation();
  }
  
  /**
   * Arms the timer only when coming from ANIM_OFF, with the first tick at now + 10000 / speed.
   * When rotation is no longer wanted, the state goes to OFF and AnimThread is paused. A speed
   * change while running takes effect at the next interval computation.
   */
  public void enableAnimation() {
    long submitTime = 0;
    long submitSeq = 0;
    boolean bDisable = false;
    synchronized(gsync3) {
      // Dragging suppresses auto-rotation, except a 3d drag in rotation mode MODE_4D.
      boolean bRotateWanted = this.speed > 0 && this.bRotating;
      if (bMouseDragging && (bDragging4d || rotationMode != RandomRotation.MODE_4D)) {
        bRotateWanted = false;
      }
      if (bRotateWanted) {
        if (animState == ANIM_OFF) {
          animState = ANIM_WAITING_ON_ANIMTHREAD;
          lastAnimSeq ++;
          lastAnimTime = new Date().getTime();
          submitTime = lastAnimTime + (10*1000L) / speed;
          submitSeq = lastAnimSeq;
        }
      } else {
        if (animState != ANIM_OFF) {
          bDisable = true;
          animState = ANIM_OFF;
        }
      }
    }
    if (submitTime > 0) {
      animThread.submitAnimRequest(submitTime, submitSeq);
    }
    if (bDisable) {
      animThread.pauseAnimation();
    }
  }
  
  private static String animStateToString(int animState) {
    return "";
  }
  
  public Dimension getPreferredSize() {
    return preferredSize;
  }
  
  public void setPreferredSize(Dimension preferredSize) {
    this.preferredSize = new Dimension(preferredSize);
  }
  
  /**
   * Accumulates a drag rotation into the 3d config. The null 4d argument leaves that config
   * unchanged in PolyThread.
   */
  public void add3rotation(double[][] rot3) {
    synchronized(gsync3) {
      rot3Config.incrementRotation(rot3);
      polyThread.submitRotConfig(rot3Config, null, 0L);
    }
  }
  
  /**
   * Re-expresses the drag's 4d rotation in the current 3d viewing frame before accumulating it.
   * The results and the scratch matrices stay under gsync3.
   */
  public void add4rotation(double[][] rot4) {
    synchronized(gsync3) {
      transform4Rot(rot4, rot4Wk1);
      rot4Config.incrementRotation(rot4Wk1);
      polyThread.submitRotConfig(null, rot4Config, 0L);
    }
  }
  
  /**
   * Embeds the current 3d rotation as a 4x4 matrix, multiplies rot4in with it, transposes it in
   * place (its inverse, as a rotation) and multiplies again. The result is rot4in conjugated by
   * the view rotation.
   */
  private void transform4Rot(double[][] rot4in, double[][] rot4out) {
    cvtRot3ToRot4(rot3Config.rot3, rot4Wk2);
    Rot4Config.mxMultiply(rot4in, rot4Wk2, rot4Wk3);
    transpose4Rot(rot4Wk2);
    Rot4Config.mxMultiply(rot4Wk2, rot4Wk3, rot4out);
  }
  
  /**
   * Swaps each pair above and below the diagonal, in place.
   */
  private void transpose4Rot(double[][] rot4) {
    for (int i = 0; i < 4; ++ i) {
      for (int j = i+1; j < 4; ++ j) {
        double tmp = rot4[i][j];
        rot4[i][j] = rot4[j][i];
        rot4[j][i] = tmp;
      }
    }
  }

  /**
   * Copies the 3x3 matrix into the upper-left corner and fills row and column 3 with zeros, except
   * for a 1 at [3][3].
   */
  private void cvtRot3ToRot4(double[][] rot3, double[][] rot4) {
    for (int i = 0; i < 3; ++ i) {
      System.arraycopy(rot3[i], 0, rot4[i], 0, 3);
    }
    for (int i = 0; i < 3; ++ i) {
      rot4[i][3] = 0.0;
      rot4[3][i] = 0.0;
    }
    rot4[3][3] = 1.0;
  }
  
  public void notifySpecialKeySeq() {
    ctlPanel.notifySpecialKeySeq();
  }
  
  /**
   * Paints directly without the default background clear, because paint covers the whole area
   * itself.
   */
  public void update(Graphics g) {
    paint(g);
  }
  
  /**
   * Skips zero-sized layouts. A size change is sent to PolyThread and this paint draws nothing,
   * because the matching image arrives later through handleReturnImage, which repaints. In OpenGL
   * mode the image is discarded and a black fill is drawn.
   */
  public void paint(Graphics g) {
    Dimension size = getSize();
    int dx = size.width;
    int dy = size.height;
    if (dx < 1 || dy < 1) { return; }
    if (!bDisplayedDimensions) {
      bDisplayedDimensions = true;
      System.out.println("GraphicsPanel dimensions: " + dx + "x" + dy);
    }
    if (polyThread == null) { return; }
    if (dx != curdx || dy != curdy) {
      polyThread.submitDimensions(dx, dy, 0L);
      curdx = dx;
      curdy = dy;
      return;
    }
    synchronized (polyThread) {
      if (bUsingOpenGL) {
        myImage = null;
      }
      if (myImage == null) {
        g.setColor(Color.black);
        g.fillRect(0, 0, dx, dy);
        ctlPanel.setStatusMessage(null);
      } else {
        g.drawImage(myImage, 0, 0, this);
        ctlPanel.setStatusMessage(myImageDesc);
      }
    }
  }
}
