/*
 * Checks edge joining: the cube from PolytopeFactory has six distinct faces of four corners each,
 * and consecutive corners differ in exactly one coordinate. EdgeJoiner and EdgeJoiner2 must both
 * close every order and direction of a pentagon's edges into one loop. EdgeJoiner returns the
 * vertex loop directly, while the test reads EdgeJoiner2's reordered index array and its per-edge
 * reversal flags to rebuild the loop. nextPermutation drives the enumeration and assertLoop judges
 * each result.
 */
package com.rennoren.fullpolytope;

import static org.junit.Assert.assertEquals;

import com.rennoren.polytopefactory.PolytopeFactory;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class EdgeJoinerTest {

  @Test
  public void cubeFacesAreLoopsOfFourCorners() {
    FullPolytope cube = PolytopeFactory.makeNCube(3);
    int[][] faces = cube.polygonVertexIndices[0];
    assertEquals(6, faces.length);
    Set<Set<Integer>> distinctFaces = new HashSet<Set<Integer>>();
    for (int[] face : faces) {
      Set<Integer> corners = new HashSet<Integer>();
      for (int v : face) corners.add(v);
      assertEquals(4, corners.size());
      distinctFaces.add(corners);
      for (int i = 0; i < 4; i++) {
        double[] a = cube.verts[face[i]], b = cube.verts[face[(i + 1) % 4]];
        int differing = 0;
        for (int k = 0; k < 3; k++) if (a[k] != b[k]) differing++;
        assertEquals("neighbours in the loop share a cube edge", 1, differing);
      }
    }
    assertEquals(6, distinctFaces.size());
  }

  /** Every order and direction of a pentagon's edges must join into the one loop. */
  @Test
  public void bothJoinersCloseEveryOrderOfEdges() {
    int n = 5;
    int[][] edges = new int[2 * n][];
    for (int i = 0; i < n; i++) {
      edges[i] = new int[] {i, (i + 1) % n};
      // Edge n + i is edge i reversed, so adding n to an index flips that edge's direction.
      edges[n + i] = new int[] {(i + 1) % n, i};
    }
    int[] order = {0, 1, 2, 3, 4};
    do {
      // 32 direction choices for each of the 120 orders give 3840 cases.
      for (int flips = 0; flips < (1 << n); flips++) {
        int[] indices = new int[n];
        for (int i = 0; i < n; i++) indices[i] = order[i] + (((flips >> i) & 1) != 0 ? n : 0);

        // Cloned so that neither joiner sees an array changed by the other.
        int[] loop = new EdgeJoiner().merge(indices.clone(), edges);
        assertLoop(loop);

        int[] reordered = indices.clone();
        boolean[] reversed = new EdgeJoiner2().merge(reordered, edges);
        int[] loop2 = new int[n];
        for (int i = 0; i < n; i++) {
          int[] e = edges[reordered[i]];
          loop2[i] = reversed[i] ? e[1] : e[0];
          // The end of each edge, in its chosen direction, must be the start of the next edge,
          // wrapping from the last edge to the first.
          assertEquals(reversed[i] ? e[0] : e[1], edges[reordered[(i + 1) % n]][reversed[(i + 1) % n] ? 1 : 0]);
        }
        assertLoop(loop2);
      }
    } while (nextPermutation(order));
  }

  private static void assertLoop(int[] loop) {
    int n = loop.length;
    for (int i = 0; i < n; i++) {
      // The step is brought into 0..n-1 and must be 1 throughout if the loop starts forward, or n
      // - 1 if it starts backward. For example, 0,4,3,2,1 gives steps of 4.
      int step = ((loop[(i + 1) % n] - loop[i]) % n + n) % n;
      assertEquals("loop " + java.util.Arrays.toString(loop), loop[1] == (loop[0] + 1) % n ? 1 : n - 1, step);
    }
  }

  /**
   * Lexicographic successor: it finds the rightmost ascent, swaps in the next larger value and
   * reverses the tail. It returns false once the order is descending, so starting from sorted
   * order the do-while loop visits all 120 permutations.
   */
  private static boolean nextPermutation(int[] a) {
    int i = a.length - 2;
    while (i >= 0 && a[i] >= a[i + 1]) i--;
    if (i < 0) return false;
    int j = a.length - 1;
    while (a[j] <= a[i]) j--;
    int t = a[i]; a[i] = a[j]; a[j] = t;
    for (int l = i + 1, r = a.length - 1; l < r; l++, r--) { t = a[l]; a[l] = a[r]; a[r] = t; }
    return true;
  }
}
