/*
 * Renders a polyhedron with one vertex sphere through PolyRenderer into a 200 by 200 picture and
 * finds which rows and columns hold any pixel that differs from the top-left one. The sphere must
 * reach the right edge and cover as many columns as rows, within two, so that no part of it is cut
 * off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.PixelGrabber;

import org.junit.Test;

/** The pure-Java renderer's fit of the object into the picture. */
public class PolyRendererTest {

  /** Without 4d struts the vertex spheres are drawn enlarged, and the fit must allow for that. */
  @Test
  public void enlargedVertexSpheresStayInsideThePicture() throws Exception {
    MySphere sphere = new MySphere();
    MyPolyhedron poly = new MyPolyhedron(p -> { }, false);
    poly.radius = 1;
    poly.vertRadius = 1;
    poly.verts = new double[][] {{1, 0, 0}};
    poly.vertSizes = new double[] {sphere.inRadius};
    poly.maxVertSize = sphere.inRadius;
    poly.vertColorIndices = new int[] {0};
    poly.colorCount = 1;
    GraphicsConfig config = new GraphicsConfig();
    config.stereoMode = GraphicsConfig.STEREOMODE_SINGLE;
    int n = 200;
    Image img = new PolyRenderer(new ColorSource(), sphere)
        .doRender(config, new Rot3Config(), new Dimension(n, n), poly);
    int[] px = new int[n * n];
    assertTrue(new PixelGrabber(img, 0, 0, n, n, px, 0, n).grabPixels(5000));
    boolean[] rows = new boolean[n], columns = new boolean[n];
    for (int i = 0; i < n * n; i++) {
      // Pixel 0 stands for the background; flat index i lies in row i / n and column i % n.
      if (px[i] != px[0]) rows[i / n] = columns[i % n] = true;
    }
    assertTrue("reaches the right edge", columns[n - 1]);
    // Both counts widen to the double overload, so 2 is a tolerance in pixels; a sphere clipped at
    // the right would cover fewer columns than rows.
    assertEquals("as wide as high, not cut off", count(rows), count(columns), 2);
  }

  private static int count(boolean[] b) {
    int k = 0;
    for (boolean x : b) if (x) k++;
    return k;
  }
}
