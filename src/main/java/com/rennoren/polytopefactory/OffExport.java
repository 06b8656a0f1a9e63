/*
 * Writes 3- and 4-dimensional polytopes as OFF text, with an optional color per facet (3D) or per
 * cell (4D). offExportFromID builds a polytope from its id, snaps and standardizes its vertices,
 * derives a ColorInfo from how its top elements split the facets, and for compounds can merge in
 * the inner polytope with black facets. The dispatchers pick off3Export or off4Export by
 * dimension; each writes a header, the counts, the vertices, then the faces or cells through the
 * shared print helpers. ColorInfo holds one color index per facet and a formatted color string per
 * index, and a negative index is printed as black.
 */
package com.rennoren.polytopefactory;

import com.rennoren.fullpolytope.EdgeJoiner;
import com.rennoren.fullpolytope.FullPolytope;
import com.rennoren.fullpolytope.PolyUtils;
import com.rennoren.quat.Isoclinic;
import com.rennoren.util.RandomColors;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * Exports polytopes to OFF file format
 */
public class OffExport {
	/**
	 * Absolute values below this print as zero in the non-exact vertex format, so rounding noise
	 * such as -3e-15 is written as " 0.000000000000000000" instead of a tiny negative number.
	 */
	private static final double SMALL_ERROR_MARGIN = 1.0e-12;
	
	/**
	 * The positive pattern starts with a space, so positive and negative coordinates take the same
	 * width and the columns line up.
	 */
	private static final DecimalFormat coordFormat = new DecimalFormat(" 0.000000000000000000;-0.000000000000000000");
	/**
	 * Format for the color components written after facet and cell lines
	 */
	private static final DecimalFormat colorFormat = new DecimalFormat("0.000");
	
	/**
	 * Alpha for facet color format
	 */
	private static final double alpha = 1.0;

	/**
	 * Written for any facet or cell whose color index is negative; it uses the same "r g b a"
	 * layout as the generated colors.
	 */
	private static final String black = "0.000 0.000 0.000 " + colorFormat.format(alpha);
	
	public static void main(String[] args) { 
		// Each id is exported twice: once as is and once in compound form, which gets an
		// "X"-prefixed file name.
		RegularPolytopeID[] ids = RegularPolytopeInfo.getAllIDs();
		for(int i = 0; i < ids.length; i++) {
			RegularPolytopeID id = ids[i];
			System.out.println("exporting " + id);
			offExportFromID(id, "E:/newbtemp/deleteme-off-files", false);
			offExportFromID(id, "E:/newbtemp/deleteme-off-files", true);
		}
	}

	/**
	 * Exports the polytope for the id to an OFF file in dirPath.
	 * If compound is set and the id represents a compound, the inner polytope is combined
	 * with it, its facets colored black, and the file name is prefixed with "X".
	 * 
	 * @param	id _
	 * @param	dirPath _
	 * @param 	compound _
	 */
	public static void offExportFromID(RegularPolytopeID id, String dirPath, boolean compound) {
		FullPolytope poly = PolytopeFactory.makePolytope(id);
		FloatNames.exactifyVerts(poly.verts);
		PolyUtils.standardizePolytope(poly, true);
		
		String fileNameStart = compound ? "X" : "";
		String idStr = id.toString();
		String fileName = RegularPolytopeInfo.idToFileName(idStr);
		String path = dirPath + "/" + fileNameStart + fileName + ".off";

		// The color info is computed before any combining, so its indices refer to the outer
		// polytope's facets only; it is null when the polytope is not a usable compound.
		ColorInfo colorInfo = getCompoundColorInfo(poly);
		
		if(compound) {
			RegularPolytopeInfo rpInfo = RegularPolytopeInfo.getInfo(id);
			
			if(rpInfo.isCompound()) {
				// The inner polytope's id is built from the dimension and the group digits; for
				// example, dim 4 with group {3,3,5} gives "POLY4_335".
				int[] g = rpInfo.parseGroup();
				StringBuilder sidBuilder = new StringBuilder();
				sidBuilder.append("POLY");
				sidBuilder.append(rpInfo.getDim());
				sidBuilder.append('_');
				
				for(int i = 0; i < g.length; i++) {
					sidBuilder.append(g[i]);					
				}
				RegularPolytopeInfo inner = RegularPolytopeInfo.getInfo(sidBuilder.toString());
				
				FullPolytope innerPoly = PolytopeFactory.makePolytope(inner.getID());
				FloatNames.exactifyVerts(innerPoly.verts);
				PolyUtils.standardizePolytope(innerPoly, true);
				
				// The inner polytope goes first, so its facets take the low indices; this is why
				// the black entries are prepended rather than appended.
				poly = combinePolytopes(innerPoly, poly);
				// The count of inner facets (elements of dimension dim-1) is the number of leading
				// black entries needed to keep the color indices aligned with the combined facet
				// list.
				colorInfo = prependBlackColorInfo(colorInfo, innerPoly.elems[innerPoly.dim-1].length);
			}
		}
		
		try {
			PrintStream ps = new PrintStream(path);
			offExport(ps, poly, true, colorInfo, fileName);
			ps.close();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			throw new RuntimeException("FileNotFoundException writing " + path);
		}
		
	}

	/**
	 * Returns a ColorInfo whose first nInnerFacets entries are -1 (black), followed by the
	 * existing indices. For example, 4 inner facets and 8 existing indices give 12 entries. The
	 * constructor picks new random colors for the same ncolors, and a null input stays null.
	 */
	public static ColorInfo prependBlackColorInfo(ColorInfo in, int nInnerFacets) {
		if (in == null)	return null;
		int[] colorIndices = new int[nInnerFacets + in.colorIndices.length];
		Arrays.fill(colorIndices, 0, nInnerFacets, -1); // negative colorIndex means black
		System.arraycopy(in.colorIndices, 0, colorIndices, nInnerFacets, in.colorIndices.length);
		return new ColorInfo(in.ncolors, colorIndices);
	}

	/**
	 * Writes polytope to the file at <code>path</code> in OFF format
	 * @param path
	 * @param poly
	 * @param useExactForm
	 * @param colorInfo optional coloring of the facets; if null the facets are written uncolored.
	 * @param comments
	 */
	public static void offExport(String path, FullPolytope poly, boolean useExactForm, ColorInfo colorInfo, String... comments) {
		// Only dimensions 3 and 4 have an OFF layout here; any other dimension is rejected before
		// the file is opened.
		switch(poly.dim) {
		case 3:
			off3Export(path, poly, useExactForm, colorInfo, comments);
			break;
		case 4:
			off4Export(path, poly, useExactForm, colorInfo, comments);
			break;
		default:
			throw new IllegalArgumentException("polytope.dim");
		}
	}
		
		
	public static void offExport(PrintStream ps, FullPolytope poly, boolean useExactForm, ColorInfo colorInfo, String... comments) {
		switch(poly.dim) {
		case 3:
			off3Export(ps, poly, useExactForm, colorInfo, comments);
			break;
		case 4:
			off4Export(ps, poly, useExactForm, colorInfo, comments);
			break;
		default:
			throw new IllegalArgumentException("polytope.dim");
		}
	}
		
	/**
	 * Opens the file, delegates to the stream version and closes it. A missing directory or an
	 * unwritable path becomes an unchecked RuntimeException.
	 */
	public static void off3Export(String path, FullPolytope poly, boolean useExactForm, ColorInfo colorInfo, String... comments) {
		try {
			PrintStream ps = new PrintStream(path);
			off3Export(ps, poly, useExactForm, colorInfo, comments);
			ps.close();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			throw new RuntimeException("FileNotFoundException writing " + path);
		}
	}

	public static void off3Export(PrintStream ps, FullPolytope poly, boolean useExactForm, ColorInfo colorInfo, String... comments) {
		
		if(poly.dim != 3) {
			throw new IllegalArgumentException("polytope.dim");
		}
		
		// In the counts line, elems[2] (faces) is written before elems[1] (edges).
		ps.println("OFF");
		printComments(ps, comments);
		ps.println("# NumVertices, NumEdges, NumCells");
		
		ps.print(poly.verts.length);
		ps.print(' ');
		ps.print(poly.elems[2].length);
		ps.print(' ');
		ps.println(poly.elems[1].length);
		
		// The faces are written as vertex lists, so these vertex positions are what the face
		// indices refer to.
		printVerts(ps, poly.verts, 3, useExactForm);

		ps.println('#');
		int[][] faces = poly.elems[2];
		int[][] edges = poly.elems[1];
		
		// In 3D, the top-level elements written are the faces, so the color index is looked up per
		// face.
		if (colorInfo != null) {
			printColoredFaces(ps, faces, edges, colorInfo);
		} else {
			printSimpleFaces(ps, faces, edges);
		}
	}

	public static void off4Export(String path, FullPolytope poly, boolean useExactForm, ColorInfo colorInfo, String... comments) {
		try {
			PrintStream ps = new PrintStream(path);
			off4Export(ps, poly, useExactForm, colorInfo, comments);
			ps.close();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			throw new RuntimeException("FileNotFoundException writing " + path);
		}
	}
	
	public static void off4Export(PrintStream ps, FullPolytope poly, boolean useExactForm, ColorInfo colorInfo, String... comments) {
		
		if(poly.dim != 4) {
			throw new IllegalArgumentException("polytope.dim");
		}
		
		// The 4D layout writes vertices, then all faces as vertex lists, then cells as lists of
		// face indices, with an optional color on each cell.
		ps.println("4OFF");
		printComments(ps, comments);
		ps.println("# NumVertices, NumFaces, NumEdges, NumCells");
		
		ps.print(poly.verts.length);
		ps.print(' ');
		ps.print(poly.elems[2].length);
		ps.print(' ');
		ps.print(poly.elems[1].length);
		ps.print(' ');
		ps.println(poly.elems[3].length);
		
		printVerts(ps, poly.verts, 4, useExactForm);

		ps.println('#');
		// Faces are always written uncolored here; any color goes on the cells instead.
		printSimpleFaces(ps, poly.elems[2], poly.elems[1]); //uncolored for this format		
		
		if(colorInfo != null) {
			makeColors(colorInfo.ncolors);
			// Colors come from colorInfo.colors, the strings the ColorInfo constructor already
			// built, indexed by each cell's color index.
			printColoredCells(ps, poly.elems[3], colorInfo);
		} else {
			printSimpleCells(ps, poly.elems[3]);	
		}
	}

	private static void printComments(PrintStream ps, String... comments) {
		// A null or empty comments array writes nothing; otherwise the comment lines are framed by
		// bare "#" lines.
		if(comments != null && comments.length > 0) {
			ps.println("#");
			for(int i = 0; i < comments.length; i++) {
				ps.print("# ");
				ps.println(comments[i]);
			}
			ps.println("#");
		}
	}

	/**
	 * Only the first dim entries of each vertex are written, comma-separated, one vertex per line.
	 */
	private static void printVerts(PrintStream ps, double[][] verts, int dim, boolean useExactForm) {
		ps.println("#");
		ps.println("# Vertices");
		
		for(int i = 0; i < verts.length; i++) {
			double[] p = verts[i];
			for(int j = 0; j < dim; j++) {
				if(j > 0) ps.print(", ");
				
				final double x = p[j];
				if(useExactForm) {
					ps.print(FloatNames.exactifyToString(x, 20));
				} else {
					// Snapping to 0.0 also avoids DecimalFormat printing a negative-zero sign.
					final double c = Math.abs(x) < SMALL_ERROR_MARGIN ? 0.0 : x;
					ps.print(coordFormat.format(c));
				}
			}
			ps.println();
		}
	}

	private static void printSimpleFaces(PrintStream ps, int[][] faces, int[][] edges) {
		ps.println("#");
		ps.println("# Faces");

		EdgeJoiner edgeJoiner = new EdgeJoiner();
		for(int i = 0; i < faces.length; i++) {
			// EdgeJoiner.merge builds the face's vertex list from its edge indices and the shared
			// edge table; that list's length is written as the vertex count.
			int[] vList = edgeJoiner.merge(faces[i], edges);
			ps.print(vList.length);
			ps.print(' ');
			// Each index is preceded by a space, which together with the space above leaves two
			// spaces between the count and the first index.
			for(int j = 0; j < vList.length; j++) {
				ps.print(' ');
				ps.print(vList[j]);
			}
			ps.println();
		}
	}

	private static void printColoredFaces(PrintStream ps, int[][] faces, int[][] edges, ColorInfo colorInfo) {
		ps.println("#");
		ps.println("# Faces");
		
		EdgeJoiner edgeJoiner = new EdgeJoiner();
		for(int i = 0; i < faces.length; i++) {
			int[] vList = edgeJoiner.merge(faces[i], edges);
			ps.print(vList.length);
			ps.print(' ');
			for(int j = 0; j < vList.length; j++) {
				ps.print(' ');
				ps.print(vList[j]);
			}
			// colorIndices is indexed by face position, so it must have at least faces.length
			// entries.
			int colorIndex = colorInfo.colorIndices[i];
			ps.print(' ');
			if(colorIndex < 0)	{
				ps.print(black); // negative colorIndex means black
			} else {
				ps.print(colorInfo.colors[colorIndex]);
			}
			ps.println();
		}
	}
	
	   /**
	   * @return for compound polytopes - colorInfo, mapping polytope[dim-1] (usually polygons) 
	   * to polytope[dim] (usually polyhedra).
	   * Null if compoundPoly doesn't represent usable compound.
	   */
	  public static ColorInfo getCompoundColorInfo(FullPolytope compoundPoly) {
	    // Assigns each facet the index of the one top-level element containing it. It returns null
	    // if there are fewer than two top elements, if a facet appears in two of them, or if any
	    // facet is in none. Example: 2 cells of 4 faces over 8 faces gives [0,0,0,0,1,1,1,1] with
	    // 2 colors.
	    int[][] cells = compoundPoly.elems[compoundPoly.dim];
	    if(cells.length < 2) return null;
	    int[] colorIndices = new int[compoundPoly.elems[compoundPoly.dim-1].length];
	    // -1 marks a facet not yet claimed, which lets the loop detect sharing and lets the second
	    // loop detect facets left unused.
	    Arrays.fill(colorIndices, -1);
	    
	    for(int i = 0; i < cells.length; i++) {
	      int[] cell = cells[i];
	      for(int j = 0; j < cell.length; j++) {
	        int face = cell[j];
	        if(colorIndices[face] >= 0)
	          return null;
	        colorIndices[face] = i;
	      }
	    }
	    for(int i = 0; i < colorIndices.length; i++) {
	      if(colorIndices[i] < 0)
	        return null;
	    }
	    return new ColorInfo(cells.length, colorIndices);
	  }
	  
    /**
     * Creates {@link ColorInfo} grouping the cells of the polytope by the orbits
     * of the right or left isoclinic matrices of the quaternion generators.
     * 
     * @param poly
     * @param rightIso
     * @return
     */
    public static ColorInfo getIsoclinicColorInfo(FullPolytope poly, boolean rightIso) {
    	int dim = poly.dim;
      double[][][] xforms = new double[2][][];
      // The generators always come from POLY4_C5P343V335, whatever polytope is passed.
      double[][] quatGen = POLY4_C5P343V335.getQuatGen();
    	
      if(rightIso) {
        xforms[0] = Isoclinic.quatToRightIsoclinicMatrix(quatGen[0]);
        xforms[1] = Isoclinic.quatToRightIsoclinicMatrix(quatGen[1]);
      } else {
        xforms[0] = Isoclinic.quatToLeftIsoclinicMatrix(quatGen[0]);
        xforms[1] = Isoclinic.quatToLeftIsoclinicMatrix(quatGen[1]);
      }
      
      // Each isoclinic matrix acts on the polytope's elements. The cells are then split into orbit
      // groups, and each group index becomes one color.
      int[][][] permGen = CompoundOrbitSplitter.getAllPermuts(poly, xforms);
      int[][] cellSplits = CompoundOrbitSplitter.splitElems(poly.elems[dim].length, permGen[dim]);
      int[][] cells = poly.elems[dim];
      int[] colorGroupIndices = new int[poly.elems[dim-1].length];
      for(int i = 0; i < cellSplits.length; i++) {
        int[] split = cellSplits[i];
        for(int j = 0; j < split.length; j++) {
          int[] cell = cells[split[j]];
          for(int k = 0; k < cell.length; k++) {
            int face = cell[k];
            // A facet gets the group of the last cell listed that contains it; a facet in no cell
            // keeps Java's default of 0.
            colorGroupIndices[face] = i;
          }
        }        
      }
      return new ColorInfo(cellSplits.length, colorGroupIndices);
    }

	
	/**
	 * This matches printSimpleCells, but appends the cell's color string. A negative index prints
	 * black.
	 */
	private static void printColoredCells(PrintStream ps, int[][] cells, ColorInfo colorInfo) {
		ps.println("#");
		ps.println("# Cells");
		
		for(int i = 0; i < cells.length; i++) {
			int[] cell = cells[i];
			ps.print(cell.length);
			ps.print(' ');
			for(int j = 0; j < cell.length; j++) {
				ps.print(' ');
				ps.print(cell[j]);
			}
			int colorIndex = colorInfo.colorIndices[i];
			ps.print(' ');
			if(colorIndex < 0)	{
				ps.print(black); // negative colorIndex means black
			} else {
				ps.print(colorInfo.colors[colorIndex]);
			}
			ps.println();
		}
	}

	private static void printSimpleCells(PrintStream ps, int[][] cells) {
		ps.println("#");
		ps.println("# Cells");
		
		for(int i = 0; i < cells.length; i++) {
			int[] cell = cells[i];
			ps.print(cell.length);
			ps.print(' ');
			for(int j = 0; j < cell.length; j++) {
				ps.print(' ');
				ps.print(cell[j]);
			}
			ps.println();
		}
	}
	
	/**
	 * Picks n colors with RandomColors and formats each as an "r g b a" string with alpha 1.0.
	 */
	private static String[] makeColors(int n) {
	  RandomColors rc = new RandomColors();
	  float[][] floats = rc.pickColors(n);
	  return floatsToColorString(floats);
	}
	
	private static String[] floatsToColorString(float[][] floats) {
	  int n = floats.length;
    String[] colorStrings = new String[n];
    for(int i = 0; i < n; i++) {
      float[] frgb = floats[i];
      // 23 is the length of one formatted entry: four "0.000" values plus three separating spaces.
      StringBuilder sb = new StringBuilder(23);
      for(int j = 0; j < 3; j++) {
        if(j > 0) sb.append(' ');
        sb.append(colorFormat.format(frgb[j]));
      }
      sb.append(' ');
      sb.append(colorFormat.format(alpha));
      colorStrings[i] = sb.toString();
    }
    return colorStrings;
	}
	
	private static String[] makeColors_deleteme(int n) {
		String[] colorStrings = new String[n];
		double[] rgb = new double[3];
		
		for(int i = 0; i < n; i++) {
			double W = 3.0 * i / n;
			int cin = (int) Math.floor(W);
			double cfrac = W - cin;
			
			double c1 = Math.cos((Math.PI / 2.0) * cfrac);
			double c2 = Math.sin((Math.PI / 2.0) * cfrac);
			double c3 = 0.0;

			rgb[cin] = c1;
			rgb[(cin+1)%3] = c2;
			rgb[(cin+2)%3] = c3;

			StringBuilder sb = new StringBuilder(23);
			
			for(int j = 0; j < 3; j++) {
				if(j > 0) sb.append(' ');
				sb.append(colorFormat.format(rgb[j]));
			}
			sb.append(' ');
			sb.append(colorFormat.format(alpha));
			colorStrings[i] = sb.toString();
			System.out.println(colorStrings[i]);
		}

		return colorStrings;
	}
	
	
	/**
	 * Merges q into p when both share the same vertex list in the same order, checked entry by
	 * entry with VertComparator. The vertex array is shared with p rather than copied. Elements of
	 * p keep their indices; elements of q are appended after them with their sub-element indices
	 * shifted.
	 */
	public static FullPolytope combinePolytopes(FullPolytope p, FullPolytope q) {
		VertComparator vc = new VertComparator();
		int nverts = p.verts.length;
		if(q.verts.length != nverts)
			throw new RuntimeException("verts not shared");
		for(int i = 0; i < nverts; i++) {
			if(vc.compare(p.verts[i], q.verts[i]) != 0)
				throw new RuntimeException("verts mismatch");
		}
		
		FullPolytope out = new FullPolytope();
		out.dim = p.dim;
		out.verts = p.verts;
		
		out.elems = new int[p.dim+1][][];
		int offset = 0;
		// Edges (dim 1) reference vertices, which are shared, so the offset starts at 0. Each
		// higher level references the level below, where q's entries start after p's plen
		// elements. For example, if p has 30 edges, q's faces refer to edges 30 and up.
		for(int dim = 1; dim <= p.dim; dim++) {
			int[][] pEls = p.elems[dim];
			int[][] qEls = q.elems[dim];
			int plen = pEls.length;
			int qlen = qEls.length;
			
			int[][] oEls = new int[plen+qlen][];
			out.elems[dim] = oEls;
			System.arraycopy(pEls, 0, oEls, 0, plen);
			for(int i = 0; i < qlen; i++) {
				int[] qEl = qEls[i];
				int[] oEl = new int[qEl.length];
				for(int j = 0; j < qEl.length; j++) {
					oEl[j] = qEl[j] + offset;
				}
				oEls[plen+i] = oEl;
			}
			// q's next-level elements refer to these, shifted past p's
			offset = plen;
		}
		return out;
	}
	
	/**
	 * @return for each element of dimension dim-1, the index of the top-level element containing it
	 */
	public static int[] makeCompoundColorIndices(FullPolytope poly) {
		// Unlike getCompoundColorInfo, this neither checks nor rejects: a shared facet takes the
		// last containing element's index, and an unused facet stays 0.
		int dim = poly.dim;
		int[] colorIndices = new int[poly.elems[dim-1].length];
		int[][] cells = poly.elems[dim];
		for(int i = 0; i < cells.length; i++) {
			int[] cell = cells[i];
			for(int j = 0; j < cell.length; j++) {
				colorIndices[cell[j]] = i;
			}
		}
		return colorIndices;
	}
	
  /**
   * Pairs one color index per facet or cell with ncolors preformatted color strings. The outer
   * class reads the private fields directly.
   */
  public static class ColorInfo {
    private int ncolors;
    private int[] colorIndices;
    private String[] colors;
    
    /**
     * Uses randomly picked colors
     * 
     * @param ncolors
     * @param colorIndices
     */
    public ColorInfo(int ncolors, int[] colorIndices) { this(ncolors, colorIndices, null); }
    
    /**
     * 
     * @param ncolors
     * @param colorIndices
     * @param colors rgb floats, one entry per color; random colors are picked if null
     */
    public ColorInfo(int ncolors, int[] colorIndices, float[][] colors) {
      // When colors are given, there must be exactly one per color index; random colors are
      // generated only when none are given.
      if(colors != null && colors.length != ncolors) {
        throw new IllegalArgumentException("wrong number of colors");
      }
      this.ncolors = ncolors;
      this.colorIndices = colorIndices;
      if(colors == null) {
      	this.colors = makeColors(ncolors);
      } else {
      	this.colors = floatsToColorString(colors);
      }
    }
  }
	
}
