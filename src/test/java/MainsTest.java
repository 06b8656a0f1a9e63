/*
 * Runs command-line mains the way their users run them: each in a child JVM with the test
 * classpath, inside a fresh temporary working folder. run fails on a timeout, a nonzero exit code
 * or any output on stderr, and returns stdout. Tests then match lines of that output, or read the
 * OFF files a main wrote into the folder. Off parses OFF and 4OFF files, and its checkFaces checks
 * that each face has distinct vertices lying in one plane, then counts how many faces use each
 * edge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rennoren.polytopefactory.RegularPolytopeInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line mains, each run as its user runs it: a JVM of its own in a working folder. */
public class MainsTest {

  /**
   * A new folder for each test; it is also the child's working directory, so files written with
   * relative paths land in it.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File offDir() {
    // The exports are read from this folder beneath the temporary root; mkdirs must create it, so
    // every file found there afterwards came from this run.
    File dir = new File(tmp.getRoot(), "E:/newbtemp/deleteme-off-files");
    assertTrue(dir.mkdirs());
    return dir;
  }

  /** Runs the class's main; returns its standard output after checking the exit code. */
  private String run(String mainClass) throws Exception {
    File out = new File(tmp.getRoot(), "stdout.txt");
    File err = new File(tmp.getRoot(), "stderr.txt");
    // Uses the same java executable and classpath as the test JVM; output goes to files rather
    // than pipes, so a main that prints a lot cannot stall on a full pipe.
    Process p = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), mainClass)
        .directory(tmp.getRoot()).redirectOutput(out).redirectError(err).start();
    // waitFor returns false once 300 seconds pass without an exit.
    assertTrue(mainClass + " ran too long", p.waitFor(300, TimeUnit.SECONDS));
    String stderr = read(err);
    assertEquals(mainClass + ": " + stderr, 0, p.exitValue());
    // The exit-code message shows stderr first; a zero exit with warnings on stderr still fails.
    assertEquals(mainClass + " printed errors", "", stderr);
    return read(out);
  }

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  private static int countLines(String text, String regex) {
    int n = 0;
    // Splits on \n and counts lines the regex matches in full.
    for (String line : text.split("\n")) if (line.matches(regex)) n++;
    return n;
  }

  // ---------------------------------------------------------------- OFF files

  /** An OFF or 4OFF file: its counts, vertices, and the lists after the vertices. */
  static class Off {
    /**
     * Numbers from the second non-comment line: vertices, faces, then edges for OFF or cells for
     * 4OFF.
     */
    int[] counts;
    double[][] verts;
    List<String[]> faces = new ArrayList<String[]>();
    List<String[]> cells = new ArrayList<String[]>();

    Off(File f) throws Exception {
      List<String> lines = new ArrayList<String>();
      // Comment lines and blank lines are dropped and the rest trimmed, so later indices count
      // only data lines.
      for (String l : Files.readAllLines(f.toPath())) if (!l.startsWith("#") && !l.trim().isEmpty()) lines.add(l.trim());
      boolean four = lines.get(0).equals("4OFF");
      assertTrue(four || lines.get(0).equals("OFF"));
      String[] c = lines.get(1).split("\\s+");
      counts = new int[c.length];
      for (int i = 0; i < c.length; i++) counts[i] = Integer.parseInt(c[i]);
      verts = new double[counts[0]][];
      for (int i = 0; i < counts[0]; i++) {
        // The optional comma lets "1, 2, 3" and "1 2 3" both parse; any comma left is stripped
        // before parsing.
        String[] v = lines.get(2 + i).split(",?\\s+");
        verts[i] = new double[v.length];
        for (int j = 0; j < v.length; j++) verts[i][j] = Double.parseDouble(v[j].replace(",", ""));
      }
      // Faces start after the two header lines and counts[0] vertex lines.
      int at = 2 + counts[0];
      for (int i = 0; i < counts[1]; i++) faces.add(lines.get(at++).split("\\s+"));
      // Cells are read only from 4OFF files, whose cell count is the fourth header number.
      if (four) for (int i = 0; i < counts[3]; i++) cells.add(lines.get(at++).split("\\s+"));
      // Every data line must have been consumed, so a wrong count in the header fails here.
      assertEquals("nothing after the listed elements in " + f, lines.size(), at);
    }

    int[] face(int i) {
      String[] s = faces.get(i);
      // The first token is the vertex count n, and only the next n tokens are read; anything after
      // them is ignored.
      int[] idx = new int[Integer.parseInt(s[0])];
      for (int j = 0; j < idx.length; j++) idx[j] = Integer.parseInt(s[1 + j]);
      return idx;
    }

    /** The colour written after a cell's face indices. */
    String cellColor(int i) {
      String[] s = cells.get(i);
      int n = Integer.parseInt(s[0]);
      // Yields the empty string when nothing follows the indices.
      return String.join(" ", java.util.Arrays.copyOfRange(s, 1 + n, s.length));
    }

    /** Each face: distinct vertices in one plane. Returns the edge counts of the face loops. */
    Map<String, Integer> checkFaces() {
      Map<String, Integer> edges = new HashMap<String, Integer>();
      for (int i = 0; i < faces.size(); i++) {
        int[] f = face(i);
        Set<Integer> distinct = new HashSet<Integer>();
        for (int v : f) distinct.add(v);
        assertEquals("face " + i + " repeats a vertex", f.length, distinct.size());
        assertTrue("face " + i + " is not planar", planar(f));
        for (int j = 0; j < f.length; j++) {
          int a = f[j], b = f[(j + 1) % f.length];
          // Ordering the ends lets both directions share one key: face [3,1,2] counts 1-3, 1-2 and
          // 2-3.
          String key = Math.min(a, b) + "-" + Math.max(a, b);
          edges.merge(key, 1, Integer::sum);
        }
      }
      return edges;
    }

    /**
     * Gram-Schmidt on differences from the first vertex, in any dimension: a third direction
     * longer than 1e-6 after projection means not planar. Example: (0,0,0), (1,0,0), (0,1,0),
     * (0,0,1) leaves (0,0,1) with length 1, so the result is false.
     */
    private boolean planar(int[] f) {
      List<double[]> basis = new ArrayList<double[]>();
      for (int j = 1; j < f.length; j++) {
        double[] d = diff(verts[f[j]], verts[f[0]]);
        for (double[] b : basis) {
          double dot = 0;
          for (int k = 0; k < d.length; k++) dot += d[k] * b[k];
          for (int k = 0; k < d.length; k++) d[k] -= dot * b[k];
        }
        double len = 0;
        for (double x : d) len += x * x;
        len = Math.sqrt(len);
        if (len > 1e-6) {
          if (basis.size() == 2) return false;
          for (int k = 0; k < d.length; k++) d[k] /= len;
          basis.add(d);
        }
      }
      return true;
    }

    double edgeLength(int a, int b) {
      double[] d = diff(verts[a], verts[b]);
      double s = 0;
      for (double x : d) s += x * x;
      return Math.sqrt(s);
    }

    private static double[] diff(double[] a, double[] b) {
      double[] d = new double[a.length];
      for (int k = 0; k < a.length; k++) d[k] = a[k] - b[k];
      return d;
    }
  }

  @Test
  public void offExportWritesPlainAndXFileForEveryPolytope() throws Exception {
    File dir = offDir();
    run("com.rennoren.polytopefactory.OffExport");
    // Two files for each polytope ID, as the test name says, a plain one and an X one.
    assertEquals(2 * RegularPolytopeInfo.getAllIDs().length, dir.list().length);

    Off cell24 = new Off(new File(dir, "P343.off"));
    assertEquals("[24, 96, 96, 24]", java.util.Arrays.toString(cell24.counts));
    // The 96 distinct edges found from the faces must equal the header's third count.
    assertEquals(96, cell24.checkFaces().size());

    Off compound = new Off(new File(dir, "C3P433V343.off"));
    Set<String> colors = new HashSet<String>();
    for (int i = 0; i < compound.cells.size(); i++) colors.add(compound.cellColor(i));
    // Cell colours must take exactly three distinct values in this file.
    assertEquals("one colour per component", 3, colors.size());
    Off withInner = new Off(new File(dir, "XC3P433V343.off"));
    // The X file lists more faces than the plain one.
    assertTrue(withInner.counts[1] > compound.counts[1]);
  }

  @Test
  public void fiveColor120CellHasPlanarRegularPentagons() throws Exception {
    File dir = offDir();
    run("com.rennoren.polytopefactory.POLY4_C5P343V335");
    Off off = new Off(new File(dir, "P533-5Color-1L.off"));
    assertEquals("[600, 720, 1200, 120]", java.util.Arrays.toString(off.counts));
    Map<String, Integer> edges = off.checkFaces();
    // 1200 distinct edges from the faces, and each edge is as long as the first edge of face 0
    // within 1e-9, shows the pentagons are regular as well as planar.
    assertEquals(1200, edges.size());
    double len = off.edgeLength(off.face(0)[0], off.face(0)[1]);
    for (String e : edges.keySet()) {
      String[] ab = e.split("-");
      assertEquals(e, len, off.edgeLength(Integer.parseInt(ab[0]), Integer.parseInt(ab[1])), 1e-9);
    }
    Set<String> colors = new HashSet<String>();
    for (int i = 0; i < off.cells.size(); i++) colors.add(off.cellColor(i));
    // The cells must use exactly five distinct colours.
    assertEquals(5, colors.size());
  }

  @Test
  public void polytopeFactoryWritesThreeMorphingPolyhedra() throws Exception {
    run("com.rennoren.polytopefactory.PolytopeFactory");
    for (int i = 1; i <= 3; i++) {
      // This main writes deleteme1.off to deleteme3.off straight into the working folder.
      Off off = new Off(new File(tmp.getRoot(), "deleteme" + i + ".off"));
      Map<String, Integer> edges = off.checkFaces();
      // In 3D OFF the third header count is the edge count; each edge used by exactly two faces
      // means a closed surface.
      assertEquals(off.counts[2], edges.size());
      for (Map.Entry<String, Integer> e : edges.entrySet()) {
        assertEquals("edge " + e.getKey() + " of deleteme" + i, 2, (int) e.getValue());
      }
    }
  }

  // ---------------------------------------------------------------- printing mains

  @Test
  public void regularCompoundFactoryListsEveryCompound() throws Exception {
    String out = run("com.rennoren.polytopefactory.RegularCompoundFactory");
    assertTrue(out.contains("count: 55"));
    // Exactly 55 lines name a compound and its counts, matching the printed total.
    assertEquals(55, countLines(out, "POLY\\d_C\\S+ .*n=\\(.*"));
    assertTrue(out.contains("POLY4_C3P433V343 2{3,4,3}[3{4,3,3}] sec=1 n=(24,96,72,24,3)"));
  }

  @Test
  public void polygonSimplifierSplitsTheStar() throws Exception {
    String out = run("com.rennoren.polytopefactory.PolygonSimplifier");
    assertEquals(20, countLines(out, "vert \\d+: \\(.*\\)"));
    assertEquals(11, countLines(out, "polygon \\d+: [\\d,]+"));
  }

  @Test
  public void rectParserParsesItsSample() throws Exception {
    String out = run("RectParser");
    // The sample's text, one of its polygons and four endPolyhedron lines must appear in the
    // output.
    assertTrue(out.contains("parsing: {5}x{10/3r}p1432 & {5/2r}x{5/2r} & {5/2}x{5/2r} & {5/2r}x{5/2}p1423"));
    assertTrue(out.contains("    polygon index 1: {10/3 r}\n  endPolyhedron index 0 p1432"));
    assertEquals(4, countLines(out, "  endPolyhedron index \\d.*"));
    // Also checked in this JVM: a formula with one polygon gives null and the same message the
    // picker shows.
    RectParser parser = new RectParser();
    assertNull(parser.buildPolytope("{5}x"));
    assertEquals("Polytope 1: only one polygon", parser.getErrorString());
  }

  @Test
  public void randomRotationFinishesOk() throws Exception {
    String out = run("com.rennoren.randomrotation.RandomRotation");
    assertTrue(out.startsWith("rot4 = {"));
    // The output must end with finished OK and a newline, so later output would fail the test.
    assertTrue(out.endsWith("finished OK\n"));
  }

  @Test
  public void floatNamesChecksItsTable() throws Exception {
    String out = run("com.rennoren.polytopefactory.FloatNames");
    // The consistency line must come first, then 17 lines made only of = signs, and a line reading
    // 0.31.
    assertTrue(out.startsWith("floatValues and exactVals are consistent\n"));
    assertEquals(17, countLines(out, "=+"));
    assertTrue("1/(2*G) to two places", out.contains("\n 0.31\n"));
  }

  @Test
  public void developerMainsRunToTheirEnd() throws Exception {
    // These mains must print exactly this text, or nothing, and exit cleanly.
    assertEquals("breakpoint\n", run("com.rennoren.quat.QuatSqrt"));
    assertEquals("breakpoint\n", run("com.rennoren.fullpolytope.ElemCollapser"));
    assertEquals("", run("com.rennoren.polytopefactory.PolytopeFactory_deleteme"));
  }
}
