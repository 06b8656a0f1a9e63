/*
 * Pluggable renderer: init returns its canvas, and submitConfig supplies each frame.
 */
import java.awt.Canvas;

public interface IOpenGLRenderer {
  
  public Canvas init(ColorSource colorSource, MySphere mySphere);
  
  public void submitConfig(GraphicsConfig graphicsConfig, Rot3Config rot3Config, MyPolyhedron myPolyhedron);
  
  public void destroy();
}
