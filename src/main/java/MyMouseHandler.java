/*
 * Turns mouse drags on a component into incremental rotations on GraphicsPanel. Each drag step
 * maps the old and new pointer positions to 3d direction vectors from a viewer in front of the
 * centre. It then builds the rotation that carries one vector onto the other. That rotation is
 * sent as a 3d rotation, or, with the right button or shift held at press time, as a 4d rotation
 * whose depth axis is swapped for the fourth axis. Press and release tell the panel that dragging
 * started or stopped. Key presses are matched against SPECIAL_STRING, and a full match notifies
 * the panel.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

final class MyMouseHandler {
  
  private GraphicsPanel graphicsPanel;
  private Component drawingPanel;
  /**
   * True only between a press and its release, and drags outside that span are ignored.
   */
  private boolean bTracking = false;
  private boolean bRotate4d = false;
  private int mouseX;
  private int mouseY;
  /**
   * Scratch vectors and matrix reused by every drag step.
   */
  private double[] vec1 = new double[3];
  private double[] vec2 = new double[3];
  private double[] vec3 = new double[3];
  private double[][] mouseRot4 = new double[4][4];
  /**
   * Number of SPECIAL_STRING characters matched so far, reset by any mouse press or release.
   */
  private int specialKeyCount = 0;
  private static final String SPECIAL_STRING = "show";
  
  public MyMouseHandler(GraphicsPanel graphicsPanel, Component drawingPanel) {
    super();
    this.graphicsPanel = graphicsPanel;
    this.drawingPanel = drawingPanel;
    MouseListener ml1 = new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        handleMousePressed(e);
      }
      public void mouseReleased(MouseEvent e) {
        handleMouseReleased(e);
      }
    };
    drawingPanel.addMouseListener(ml1);
    MouseMotionListener ml2 = new MouseMotionAdapter() {
      public void mouseDragged(MouseEvent e) {
        handleMouseDragged(e);
      }
    };
    drawingPanel.addMouseMotionListener(ml2);
    KeyListener kl1 = new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        handleKeyPressed(e);
      }
    };
    drawingPanel.addKeyListener(kl1);
  }
  
  private void handleMousePressed(MouseEvent e) {
    // Taking focus lets the key listener on this component receive typed keys.
    drawingPanel.requestFocus();
    bTracking = true;
    specialKeyCount = 0;
    mouseX = e.getX();
    mouseY = e.getY();
    int modifs = e.getModifiersEx();
    // The 3d or 4d choice is fixed at press time and holds for the whole drag.
    bRotate4d = (modifs & (InputEvent.BUTTON3_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)) != 0;
    graphicsPanel.setMouseDragging(true, bRotate4d);
  }
    
  private void handleMouseReleased(MouseEvent e) {
    bTracking = false;
    specialKeyCount = 0;
    graphicsPanel.setMouseDragging(false, false);
  }

  private void handleMouseDragged(MouseEvent e) {
    if (!bTracking) { return; }
    int newMouseX = e.getX();
    int newMouseY = e.getY();
    // Identical positions would give a zero cross product, whose normalization would divide by
    // zero.
    if (newMouseX == mouseX && newMouseY == mouseY) { return; }
    Dimension sz = drawingPanel.getSize();
    int centerX = sz.width / 2;
    int centerY = sz.height / 2;
    double viewingDist = sz.height / 2.0; // makes the top edge look like a 45-deg angle
    // Screen points become vectors to an image plane at viewingDist. In a 300x200 panel, the point
    // (150,100) maps to (0,0,100).
    vec1[0] = mouseX - centerX;
    vec1[1] = -(mouseY - centerY);  // +y is downwards on the screen, but up in 3d space
    vec1[2] = viewingDist;
    vec2[0] = newMouseX - centerX;
    vec2[1] = -(newMouseY - centerY);  // +y is downwards on the screen, but up in 3d space
    vec2[2] = viewingDist;
    mouseX = newMouseX;
    mouseY = newMouseY;
    normalize3Vec(vec1);
    normalize3Vec(vec2);
    // The dot product of the two unit vectors is the cosine of the drag angle.
    double cosx = 0;
    for (int i = 0; i < 3; ++ i) {
      cosx += vec1[i] * vec2[i];
    }
    vec3[0] = vec1[1]*vec2[2] - vec1[2]*vec2[1];
    vec3[1] = vec1[2]*vec2[0] - vec1[0]*vec2[2];
    vec3[2] = vec1[0]*vec2[1] - vec1[1]*vec2[0];
    // The cross product's length is the sine of the angle, and after normalization vec3 is the
    // unit rotation axis.
    double sinx = normalize3Vec(vec3);
    // Removing vec2's component along vec1 makes vec1, vec2 and vec3 an orthonormal frame.
    for (int i = 0; i < 3; ++ i) {
      vec2[i] -= cosx * vec1[i];
    }
    normalize3Vec(vec2);
    // Builds the rotation by the drag angle about vec3: the axis part is kept, and the vec1-vec2
    // plane is turned. Applying it to vec1 gives cosx*vec1 + sinx*vec2, which is the new pointer
    // direction.
    for (int i = 0; i < 3; ++ i) {
      for (int j = 0; j < 3; ++ j) {
        mouseRot4[i][j] =
            vec3[i] * vec3[j] +
            cosx * (vec1[i] * vec1[j] + vec2[i] * vec2[j]) +
            sinx * (vec2[i] * vec1[j] - vec1[i] * vec2[j]);
      }
    }
    if (!bRotate4d) {
      graphicsPanel.add3rotation(mouseRot4);
    } else {
      // Embeds the 3x3 rotation in a 4x4 identity before the axes are exchanged.
      for (int i = 0; i < 3; ++ i) {
        mouseRot4[3][i] = 0.;
        mouseRot4[i][3] = 0.;
      }
      mouseRot4[3][3] = 1.;
      // exchange the roles of the third and fourth axes (rows, then columns)
      for (int i = 0; i < 4; ++ i) {
        // The sign flip makes the exchange a 90-degree turn of the z-w plane, so the result is
        // still a rotation.
        double tmp = mouseRot4[2][i];
        mouseRot4[2][i] = mouseRot4[3][i];
        mouseRot4[3][i] = -tmp;
      }
      for (int i = 0; i < 4; ++ i) {
        double tmp = mouseRot4[i][2];
        mouseRot4[i][2] = mouseRot4[i][3];
        mouseRot4[i][3] = -tmp;
      }
      graphicsPanel.add4rotation(mouseRot4);
    }
  }

  /**
   * A mismatch restarts the count at 1 if the key equals the first character, so a repeated first
   * character does not lose the match.
   */
  private void handleKeyPressed(KeyEvent e) {
    if (e.getKeyChar() == SPECIAL_STRING.charAt(specialKeyCount)) {
      specialKeyCount ++;
      if (specialKeyCount == SPECIAL_STRING.length()) {
        specialKeyCount = 0;
        graphicsPanel.notifySpecialKeySeq();
      }
    } else if (e.getKeyChar() == SPECIAL_STRING.charAt(0)) {
      specialKeyCount = 1;
    } else {
      specialKeyCount = 0;
    }
  }

  /**
   * Scales the vector in place to unit length and returns its original length.
   */
  private static double normalize3Vec(double[] vec) {
    double length = 0;
    for (int i = 0; i < 3; ++ i) {
      length += vec[i] * vec[i];
    }
    length = Math.sqrt(length);
    for (int i = 0; i < 3; ++ i) {
      vec[i] /= length;
    }
    return length;
  }
}
