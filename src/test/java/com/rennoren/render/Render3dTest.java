/*
 * Draws with Render3d and reads pixels back. Each drawing runs init, settings, beginDrawing,
 * drawPoly calls and endDrawing before the image is read. One test checks that the lit colour does
 * not depend on the length of the normal. The other draws two crossing planes and requires drawing
 * with edges to give the same red or not-red middle row as drawing without them. This holds for
 * normals facing either way and for masks of 0 and 0xffffff.
 */
package com.rennoren.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.image.PixelGrabber;

import org.junit.Test;

public class Render3dTest {

  private static final int W = 120, H = 40;

  /**
   * Two planes, each running past the right border, cross in depth at column 100: the red one is
   * behind left of it and in front right of it. Returns the middle row.
   */
  private static int[] middleRow(boolean edges, boolean back, int mask) throws Exception {
    Render3d r = new Render3d();
    Image img = r.init(W, H);
    r.enableLighting(false);
    r.enableBackFaces(true);
    r.setEdges(edges);
    r.beginDrawing();
    r.setMask(mask);
    double[] normal = {0, 0, back ? -1 : 1};
    r.setBothFaceColors(new double[] {1, 0, 0});
    // Red depth runs from -100 at x = 0 to 100 at x = 200, and blue runs the other way, so the
    // depths meet at x = 100. At x = 110 red is at 10 and blue at -10.
    r.drawPoly(new double[][] {{0, 2, -100}, {200, 2, 100}, {200, 38, 100}, {0, 38, -100}}, normal);
    r.setBothFaceColors(new double[] {0, 0, 1});
    r.drawPoly(new double[][] {{0, 2, 100}, {200, 2, -100}, {200, 38, -100}, {0, 38, 100}}, normal);
    r.endDrawing();
    int[] row = new int[W];
    PixelGrabber g = new PixelGrabber(img, 0, H / 2, W, 1, row, 0, W);
    assertTrue(g.grabPixels(5000));
    return row;
  }

  /** The colour of a lit square facing the viewer, drawn with a normal of the given length. */
  private static int litSquare(double normalLength) throws Exception {
    Render3d r = new Render3d();
    Image img = r.init(W, H);
    // The light points along +z, the side the square's normal faces.
    r.setLightSource("LIGHT1", new double[] {0, 0, 1}, new double[] {0.3, 0.3, 0.3});
    r.enableLighting(true);
    r.beginDrawing();
    r.setBothFaceColors(new double[] {1, 1, 1});
    r.drawPoly(new double[][] {{0, 0, 0}, {W, 0, 0}, {W, H, 0}, {0, H, 0}}, new double[] {0, 0, normalLength});
    r.endDrawing();
    int[] px = new int[1];
    assertTrue(new PixelGrabber(img, W / 2, H / 2, 1, 1, px, 0, 1).grabPixels(5000));
    return px[0];
  }

  @Test
  public void lightingDoesNotDependOnTheNormalsLength() throws Exception {
    // Hex strings make a failure show both colours readably.
    assertEquals(Integer.toHexString(litSquare(1)), Integer.toHexString(litSquare(2)));
  }

  private static boolean red(int rgb) {
    // Red here means some red and no blue, so blue pixels and background both count as not red.
    return (rgb & 0xff0000) != 0 && (rgb & 0xff) == 0;
  }

  @Test
  public void rowsWithEdgesKeepTheDepthOrderPastTheRightBorder() throws Exception {
    for (boolean back : new boolean[] {false, true}) {
      for (int mask : new int[] {0, 0xffffff}) {
        int[] plain = middleRow(false, back, mask);
        int[] edged = middleRow(true, back, mask);
        // Columns 110 and 90 lie on either side of the crossing, which confirms the depth order
        // before the rows are compared.
        assertTrue(red(plain[110]));
        assertTrue(!red(plain[90]));
        // The comparison starts at column 2, clear of the planes' left side at x = 0, where edge
        // lines are drawn.
        for (int x = 2; x < W; x++) {
          assertEquals("column " + x + " back " + back + " mask " + mask, red(plain[x]), red(edged[x]));
        }
      }
    }
  }
}
