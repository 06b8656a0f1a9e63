/*
 * Render results from the worker, each tagged with its run sequence.
 */
import java.awt.Image;

public interface IRenderListener {
  
  /**
   * Software-rendered frame together with its descriptive status text.
   */
  void returnImage(Image internalImage, String internalImageDesc, long runSeq);

  /**
   * Polyhedron and settings for a renderer that draws it itself.
   */
  void returnPolyhedronForOpenGL(MyPolyhedron polyhedron, GraphicsConfig graphicsConfig, Rot3Config rot3Config, long runSeq);
}
