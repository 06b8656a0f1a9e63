/*
 * Builds regular compound polytopes in 3 or 4 dimensions from a symmetry group, an instruction
 * string and Schläfli values; main prints vertex and element counts for every compound ID.
 * makeCompound fills instance fields in a fixed order. It parses the instructions, generates unit
 * vertices under the group, and rotates them so vertex 0 lies on the last axis. It then picks the
 * section of vertices at the height of a chosen vertex and matches a (dim-1)-dimensional vertex
 * figure onto that section. The matched vertices yield dim-1 transforms that generate one
 * component, whose vertices are renumbered onto the full vertex set, and each element level is
 * then expanded into symmetry orbits. Results live in shared fields, so an instance holds one
 * build at a time and getFirstElemCounts reports the last one.
 */
package com.rennoren.polytopefactory;

import com.rennoren.fullpolytope.FullPolytope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class RegularCompoundFactory {

    public static void main( String[] args ) {
        new RegularCompoundFactory().go();
    }

    /**
     * Every compound ID is built and printed on one line: ID, Schläfli symbol, section,
     * n=(vertices, then element counts for dimensions 1..dim), the instructions, and each
     * dimension's orbit sizes. A build whose dimension differs from its info stops the run.
     */
    private void go() {
        Calendar calStart = Calendar.getInstance();
        int countCompounds = 0;
        RegularPolytopeID[] ids = RegularPolytopeInfo.getAllIDs();
        for ( int i = 0; i < ids.length; i++ ) {
            RegularPolytopeInfo info = RegularPolytopeInfo.getInfo(ids[i]);
            if ( info.isCompound() ) {
                countCompounds++;
                int dim = info.getDim();
                FullPolytope fp = makeCompound(info.getID());
                if ( fp.dim != dim ) throw new RuntimeException("bad dim");
                // Read only after makeCompound, which fills the counts for dimensions 1 to dim-1.
                int[][] firstElemCounts = this.getFirstElemCounts();

                System.out.print(info.getID());
                System.out.print(' ');
                System.out.print(info.getSchlafli());
                System.out.print(" sec=");
                System.out.print(info.getSection());
                System.out.print(" n=(");
                System.out.print(fp.verts.length);
                for ( int d = 1; d <= dim; d++ ) {
                    System.out.print(',');
                    System.out.print(fp.elems[d].length);
                }
                System.out.print(") instructions=\"");
                System.out.print(info.getInstructions());
                System.out.print("\", firstElemCounts=(");
                for ( int j = 0; j < firstElemCounts.length; j++ ) {
                    int[] firstElemCount = firstElemCounts[j];
                    System.out.print('(');
                    for ( int k = 0; k < firstElemCount.length; k++ ) {
                        if ( k > 0 ) System.out.print(',');
                        System.out.print(firstElemCount[k]);
                    }
                    System.out.print(')');
                }
                System.out.print(')');
                System.out.println();
            }
        }
        System.out.println();
        System.out.println("count: "+countCompounds);
        Calendar calEnd = Calendar.getInstance();
        long milliseconds = calEnd.getTimeInMillis() - calStart.getTimeInMillis();
        // Adding 500 rounds to the nearest second: 1499 ms gives 1, 1500 ms gives 2.
        long seconds = (milliseconds+500L)/1000L;
        System.out.println("elapsed time: "+seconds+" seconds");
    }

    /**
     * Unknown and non-compound IDs both raise IllegalArgumentException; compounds are built with
     * vert0 null, so the group's first center seeds the vertices.
     */
    public FullPolytope makeCompound( RegularPolytopeID id ) {
        RegularPolytopeInfo info = RegularPolytopeInfo.getInfo(id);
        if ( info == null ) {
            throw new IllegalArgumentException("id: "+id);
        } else if ( info.isCompound() ) {
            int dim = info.getDim();
            int[] symmGroup = info.parseGroup();
            String instructions = info.getInstructions();
            SchlafliValue[] schlafliValues = info.getSchlafliValues();
            return makeCompound(dim,symmGroup,instructions,schlafliValues,null);
        } else {
            throw new IllegalArgumentException("id (non-compound): "+id);
        }
    }

    /**
     * A null vert0 seeds the orbit at symmInfo.centers[0] under the group generators; a given
     * vert0 adds the last reflection as an extra generator. Each step reads fields set by earlier
     * ones: alignment precedes section selection, the section radius precedes section scaling, and
     * the vertex figure precedes the vertex map.
     */
    public FullPolytope makeCompound( int dim, int[] symmGroup, String instructions, SchlafliValue[] schlafliValues, double[] vert0 ) {
        this.tfa = new TransformFromAngle(dim);
        this.dim = dim;
        this.schlafliValues = schlafliValues;
        // Must follow the dim assignment, since parsing checks list lengths against dim-1.
        parseInstructions(instructions);

        PolytopeFactory.SymmInfo symmInfo;
        switch ( dim ) {
            case 3:
                symmInfo = PolytopeFactory.make3DGenerators(symmGroup[0],symmGroup[1]);
                break;
            case 4:
                symmInfo = PolytopeFactory.make4DGenerators(symmGroup[0],symmGroup[1],symmGroup[2]);
                break;
            default:
                throw new RuntimeException("dim is "+dim);
        }

        double[][][] gens = symmInfo.xforms;
        if ( vert0 == null ) {
            vert0 = symmInfo.centers[0];
        } else {
            gens = new double[symmInfo.xforms.length+1][][];
            System.arraycopy(symmInfo.xforms,0,gens,0,symmInfo.xforms.length);
            gens[symmInfo.xforms.length] = symmInfo.reflections[dim-1];
        }
        this.vertInfo = PolytopeFactory.makeVertTransforms(gens, vert0, dim);
        // Unit length matters: the section radius is later computed as sqrt(1 − z²).
        normalizeVertices( vertInfo.verts, dim );
        this.alignedVerts = makeAlignedVerts(vertInfo.verts, dim);
        // With reflections on, the first dim-1 group permutations are kept and the last slot gets
        // the vertex permutation of the last reflection.
        if ( bIncludeReflections ) {
            this.maybeExpandedVertPermuts = new int[dim][];
            System.arraycopy(vertInfo.permut, 0, maybeExpandedVertPermuts, 0, dim - 1);
            maybeExpandedVertPermuts[dim-1] = getVertexPermutFromMatrix(symmInfo.reflections[dim-1], vertInfo.verts, dim);
        } else {
            this.maybeExpandedVertPermuts = vertInfo.permut;
        }
        loadSectionVertIndices();
        makeSectionVerts();
        switch ( dim ) {
            case 3:
                load2dPolytope();
                break;
            case 4:
                load3dPolytope();
                break;
            default:
                throw new RuntimeException("dim is "+dim);
        }
        // Entries 0..dim-2 come from the instruction brackets; the rest are found by matching
        // coordinates.
        int[] vertMap = initVertMap();
        mapRemainingPolytopeVerts(vertMap,vertexFigureCoords);
        return makePolytopeFromVertexFigure(vertMap);
    }


    /**
     * Returns a deep copy, so callers cannot change the stored counts; null before any build has
     * parsed instructions. Row d-1 holds dimension d: the orbit size of element 0, then the orbit
     * size of each listed extra element.
     */
    public int[][] getFirstElemCounts() {
        if ( counts == null ) {
            return null;
        } else {
            int[][] copy = new int[counts.length][];
            for ( int i = 0; i < counts.length; i++ ) {
                int[] elemCounts = counts[i];
                int iMax = elemCounts.length;
                copy[i] = new int[iMax];
                System.arraycopy(counts[i],0,copy[i],0,iMax);
            }
            return copy;
        }
    }

    /**
     * For vertex-figure vertex i below dim-1, stores the position of main vertex vertMapElems[i]
     * within sectionVertIndices; later entries stay zero until mapRemainingPolytopeVerts fills
     * them. Example: sectionVertIndices {0, 4, 9} and vertMapElems[i] = 9 give vertMap[i] = 2. A
     * listed vertex outside the section aborts.
     */
    private int[] initVertMap() {
        int[] vertMap = new int[vertexFigurePolytope.verts.length];
        for ( int i = 0; i < dim-1; i++ ) {
            int elemIndex = vertMapElems[i];
            // map elemIndex to section vert index in sectionVertIndices
            int vertIndex = -1;
            // The section indices are distinct, so search direction does not change the result.
            for ( int j = sectionVertIndices.length-1; j >= 0; j-- ) {
                if ( sectionVertIndices[j] == elemIndex ) {
                    vertIndex = j;
                    break;
                }
            }
            if ( vertIndex < 0 ) throw new RuntimeException("unable to map section verts");
            vertMap[i] = vertIndex;
        }
        return vertMap;
    }

    /**
     * transforms[0] comes from the face transform and the rest from the vertex figure; generating
     * from vertex 0 gives one component, every vertex of which must coincide with a main vertex.
     */
    private FullPolytope makePolytopeFromVertexFigure( int[] vertMap ) {
        // build the transforms that generate the polytope from the vertex figure, then remap onto the main verts
        this.transforms = new double[dim-1][dim][dim];
        makeFaceTransform(vertMap);
        makeVertexFigureTransforms(vertMap);
        FullPolytope sub = makeSubPolytope(transforms, vertInfo.verts[0], dim);
        int[] subToMainVertMap = mapSubPolyVerts( sub.verts, vertInfo.verts, dim );
        if ( subToMainVertMap == null ) throw new RuntimeException("verts don't map");
        // From here edges refer to main vertex indices, so orbits under the main permutations line
        // up with sub.verts.
        sub.verts = vertInfo.verts;
        int[][] edges = sub.elems[1];
        for ( int i = 0; i < edges.length; i++ ) {
            int[] edge = edges[i];
            for ( int j = 0; j < edge.length; j++ ) {
                int k = subToMainVertMap[edge[j]];
                edge[j] = k;
            }
            // Sorting gives each remapped element ascending indices; makeElemMap matches elements
            // by exact index sequence, so order matters there.
            Arrays.sort(edge);
        }

        // Each level's orbits are taken under the permutations returned for the level below,
        // starting from the vertex permutations.
        int[][] elemPermuts = maybeExpandedVertPermuts;
        for ( int d = 1; d <= dim; d++ ) {
            elemPermuts = makeElems(sub, elemPermuts, d);
        }
        return sub;
    }

    /**
     * Replaces sub.elems[d] with the orbit of element 0 under elemPermuts. Below the top
     * dimension, the orbit of each element in firstElems[d-1] is appended via combineElemInfo and
     * every orbit size goes into counts[d-1]. Example: firstElems[d-1] = {3} gives counts {orbit
     * of element 0, orbit of element 3}. At d == dim only element 0's orbit is kept. Returns the
     * new level's permutations for use at d+1.
     */
    private int[][] makeElems( FullPolytope sub, int[][] elemPermuts, int d ) {
        int[][] elemsIn = sub.elems[d];
        PolytopeFactory.ElemInfo elemInfo = PolytopeFactory.makeElemTransforms(elemPermuts, elemsIn[0], false);
        if ( d < dim ) {
            int[] firstElemIndices = this.firstElems[d-1];
            int[] counts = new int[1+firstElemIndices.length];
            this.counts[d-1] = counts;
            counts[0] = elemInfo.elems.length;
            for ( int i = 0; i < firstElemIndices.length; i++ ) {
                int firstElemIdx = firstElemIndices[i];
                PolytopeFactory.ElemInfo thisElemInfo = PolytopeFactory.makeElemTransforms(elemPermuts, elemsIn[firstElemIdx], false);
                counts[i+1] = thisElemInfo.elems.length;
                elemInfo = PolytopeFactory.combineElemInfo(elemInfo, thisElemInfo);
            }
        }
        sub.elems[d] = elemInfo.elems;
        if ( d < dim ) {
            // renumber the next-higher elems to the new elem indices
            int[] vertIndexForElemIndex = makeElemMap(elemsIn, elemInfo.elems);
            int[][] nextElems = sub.elems[d+1];
            for ( int i = 0; i < nextElems.length; i++ ) {
                int[] nextElem = nextElems[i];
                for ( int j = 0; j < nextElem.length; j++ ) {
                    int k = vertIndexForElemIndex[nextElem[j]];
                    nextElem[j] = k;
                }
                Arrays.sort(nextElem);
            }
        }
        return elemInfo.permut;
    }

    /**
     * Conjugates the vertex figure's transforms into main space: transforms[1] always and
     * transforms[2] only in 4D, giving dim-1 generators with the face transform.
     */
    private void makeVertexFigureTransforms( int[] vertMap ) {
        double[][] forwardsRot = get3dTo4dTransform(vertMap);
        // The transpose inverts the rotation because it is built from two orthonormal frames.
        double[][] backwardsRot = new double[dim][dim];
        for ( int i = 0; i < dim; i++ ) {
            for ( int j = 0; j < dim; j++ ) {
                backwardsRot[i][j] = forwardsRot[j][i];
            }
        }
        transformMatrixFrom3dTo4d(vertexFigureTransforms[0], forwardsRot, backwardsRot, transforms[1],dim);
        if ( dim == 4 ) {
            transformMatrixFrom3dTo4d(vertexFigureTransforms[1], forwardsRot, backwardsRot, transforms[2],dim);
        }
    }

    /**
     * Builds two frames of dim rows each. The first holds vertex-figure vertices 0..dim-2 with w
     * appended, plus the last axis; the second holds the main vertices they map to, plus main
     * vertex 0. After Gram–Schmidt on both, output[j][k] sums in3d[j]·in4d[k] over the rows, so a
     * row vector times output sends each first-frame row onto the matching second-frame row.
     */
    private double[][] get3dTo4dTransform(int[] vertMap) {
        double[][] mainVerts = vertInfo.verts;
        double[][] subVerts = vertexFigurePolytope.verts;
        double[][] mainVerts3d = new double[dim][dim];
        double[][] mainVerts4d = new double[dim][dim];
        // For a unit vertex-figure vertex u, (u, Z/R3) is (R3·u, Z) divided by R3, the shape of an
        // aligned section vertex with height Z and horizontal length R3, so both frames share the
        // same angles. Example: Z = 0.6 gives R3 = 0.8 and w = 0.75.
        double w = sectionZ/sectionR3;
        int idx4d = dim-1;
        for ( int i = 0; i < idx4d; i++ ) {
            System.arraycopy(subVerts[i],0,mainVerts3d[i],0,idx4d);
            mainVerts3d[i][idx4d] = w;
            int mappedIdx = vertMap[i];
            double[] mainVert = mainVerts[sectionVertIndices[mappedIdx]];
            System.arraycopy(mainVert,0,mainVerts4d[i],0,dim);
        }
        Arrays.fill(mainVerts3d[idx4d],0.0);
        mainVerts3d[idx4d][idx4d] = 1.0;
        // Main vertex 0 pairs with the last axis, where alignment places it in the coordinates the
        // first frame uses.
        System.arraycopy(mainVerts[0],0,mainVerts4d[idx4d],0,dim);
        orthonormalize(mainVerts3d,dim);
        orthonormalize(mainVerts4d,dim);
        double[][] output = new double[dim][dim];
        for ( int i = 0; i < dim; i++ ) {
            double[] in3d = mainVerts3d[i];
            double[] in4d = mainVerts4d[i];
            for ( int j = 0; j < dim; j++ ) {
                double[] out = output[j];
                double f = in3d[j];
                for ( int k = 0; k < dim; k++ ) {
                    out[k] += f * in4d[k];
                }
            }
        }
        return output;
    }

    /**
     * Maps both ends of the vertex figure's first edge to main vertex indices through vertMap and
     * sectionVertIndices. It then passes vertex 0 and the midpoints of its edges to those two
     * vertices to TransformFromAngle to fill transforms[0].
     */
    private void makeFaceTransform( int[] vertMap ) {
        double[][] mainVerts = vertInfo.verts;
        int[] seedEdge = vertexFigurePolytope.elems[1][0];
        int i = vertMap[seedEdge[0]];
        i = sectionVertIndices[i];
        double[] centerOfEdgeA = new double[dim];
        int j = vertMap[seedEdge[1]];
        j = sectionVertIndices[j];
        double[] centerOfEdgeB = new double[dim];
        vecAverage(mainVerts[0],mainVerts[i],centerOfEdgeA,dim);
        vecAverage(mainVerts[0],mainVerts[j],centerOfEdgeB,dim);
        tfa.makeTransformFromAngle(mainVerts[0],centerOfEdgeA,centerOfEdgeB,transforms[0]);
    }

    /**
     * Dividing by R3 makes the first dim-1 coordinates of a unit aligned section vertex a unit
     * vector, comparable to vertex-figure dot products; only those entries are compared later.
     * Example: R3 = 0.8 turns (0.48, 0.64, 0, 0.6) into (0.6, 0.8, 0).
     */
    private void makeSectionVerts() {
        int n = sectionVertIndices.length;
        sectionVerts = new double[n][3];
        double w = 1.0/sectionR3;
        for ( int i = 0; i < n; i++ ) {
            int idx = sectionVertIndices[i];
            double[] free = alignedVerts[idx];
            double[] aligned = sectionVerts[i];
            for ( int j = 0; j < 3; j++ ) {
                aligned[j] = w*free[j];
            }
        }
    }

    /**
     * Each vertex-figure vertex from dim-1 on goes to the first section vertex whose dot products
     * with section vertices vertMap[0..dim-2] equal its stored coordinates within ERROR_MARGIN.
     * subCoords[i][k] is the dot of vertex-figure vertex i with vertex k, so this compares Gram
     * coordinates. An unmatched vertex aborts the build.
     */
    private void mapRemainingPolytopeVerts( int[] vertMap, double[][] subCoords ) {
        for ( int i = dim-1; i < subCoords.length; i++ ) {
            double[] subCoord = subCoords[i];
            boolean bMapped = false;
            for ( int j = 0; j < sectionVerts.length; j++ ) {
                double[] sectionCoord = sectionVerts[j];
                boolean bMatch = true;
                for ( int k = 0; k < dim-1; k++ ) {
                    double coord = subCoord[k];
                    int mappedIdx = vertMap[k];
                    double[] vPrevSection = sectionVerts[mappedIdx];
                    double dot = PolytopeFactory.dotProduct(sectionCoord,vPrevSection,dim-1);
                    if ( Math.abs(coord-dot) > ERROR_MARGIN ) {
                        bMatch = false;
                        break;
                    }
                }
                if ( bMatch ) {
                    vertMap[i] = j;
                    bMapped = true;
                    break;
                }
            }
            if ( !bMapped ) throw new RuntimeException("couldn't map the dim-1 polytope to the section vertices");
        }
    }

    /**
     * Selects every aligned vertex whose last coordinate matches that of vertex vertMapElems[0]
     * within ERROR_MARGIN; indices come out ascending and include that vertex. The height is kept
     * as sectionZ and sqrt(1 − Z²) as sectionR3, the section's radius on the unit sphere.
     */
    private void loadSectionVertIndices() {
        int firstIdx = vertMapElems[0];
        double[] prototype = alignedVerts[firstIdx];
        double zCoord = prototype[dim-1];
        ArrayList<Integer> goodIndices = new ArrayList<>();
        int n = alignedVerts.length;
        for ( int i = 0; i < n; i++ ) {
            double[] vertFree = alignedVerts[i];
            double z = vertFree[dim-1];
            if ( Math.abs(z-zCoord) < ERROR_MARGIN ) {
                goodIndices.add(i);
            }
        }
        int m = goodIndices.size();
        sectionVertIndices = new int[m];
        for ( int i = 0; i < m; i++ ) {
            sectionVertIndices[i] = goodIndices.get(i);
        }
        sectionZ = zCoord;
        sectionR3 = Math.sqrt(1.0-zCoord*zCoord);
    }

    /**
     * The vertex figure is the polygon for the value m/n in schlafliValues[1]; each vertex's
     * coordinates are its dot products with polygon vertices 0 and 1, the form
     * mapRemainingPolytopeVerts matches.
     */
    private void load2dPolytope() {
        SchlafliValue p = schlafliValues[1];
        int m = p.getNumerator();
        int n = p.getDenominator();
        vertexFigurePolytope = PolytopeFactory.makePolygon(m,n,0.0);
        double[][] verts2 = vertexFigurePolytope.verts;
        this.vertexFigureCoords = new double[verts2.length][2];
        for ( int i = 0; i < vertexFigureCoords.length; i++ ) {
            double[] vert = verts2[i];
            double[] coords = vertexFigureCoords[i];
            for ( int j = 0; j < 2; j++ ) {
                coords[j] = PolytopeFactory.dotProduct(vert,verts2[j],2);
            }
        }

        // The single vertex-figure transform is the 2×2 rotation by 2πn/m; for 5/2 that is 144
        // degrees.
        double sin = Math.sin(2.0*Math.PI*n/m);
        double cos = Math.cos(2.0*Math.PI*n/m);
        this.vertexFigureTransforms = new double[1][][];
        this.vertexFigureTransforms[0] = new double[2][2];
        this.vertexFigureTransforms[0][0][0] = cos;
        this.vertexFigureTransforms[0][0][1] = -sin;
        this.vertexFigureTransforms[0][1][0] = sin;
        this.vertexFigureTransforms[0][1][1] = cos;
    }

    /**
     * The vertex figure is the polytope {p,q} from schlafliValues[1] and [2], built by
     * RegularPolytopeFactory; coordinates are dot products with its first three vertices. Its two
     * transforms are products of the generators named in its transform strings.
     */
    private void load3dPolytope() {
        SchlafliValue p = schlafliValues[1];
        SchlafliValue q = schlafliValues[2];
        RegularPolytopeFactory polytopeFactory = new RegularPolytopeFactory();
        RegularPolytopeInfo vertexFigureInfo = RegularPolytopeFactory.getInfoForSchlafliValues( p, q );
        vertexFigurePolytope = polytopeFactory.makePolytope(vertexFigureInfo.getID());
        double[][] verts3 = vertexFigurePolytope.verts;
        this.vertexFigureCoords = new double[verts3.length][3];
        for ( int i = 0; i < verts3.length; i++ ) {
            double[] x = verts3[i];
            double[] coords = vertexFigureCoords[i];
            for ( int j = 0; j < 3; j++ ) {
                coords[j] = PolytopeFactory.dotProduct(x,verts3[j],3);
            }
        }
        int[] symmGroup = vertexFigureInfo.parseGroup();
        PolytopeFactory.SymmInfo wythoffInfo = PolytopeFactory.make3DGenerators(symmGroup[0],symmGroup[1]);
        double[][] vt = new double[3][3];
        this.vertexFigureTransforms = new double[2][3][3];
        double[][] vt2 = new double[3][3];
        String[] strTransforms = vertexFigureInfo.parseTransforms();
        for ( int i = 0; i < 2; i++ ) {
            for ( int j = 0; j < 3; j++ ) {
                Arrays.fill(vt[j],0.0);
                vt[j][j] = 1.0;
            }
            String strTransform = strTransforms[i];
            int nFactors = strTransform.length();
            // Each letter selects generator c − 'P', so 'P', 'Q', 'R' give 0, 1, 2; starting from
            // the identity, the running matrix is multiplied by each generator in string order.
            for ( int j = 0; j < nFactors; j++ ) {
                char c = strTransform.charAt(j);
                // generator letters start at 'P'
                int k = c - 'P';
                double[][] elem = wythoffInfo.xforms[k];
                PolytopeFactory.matrixMult(vt,elem,vt2,3);
                // Swapping buffers keeps matrixMult's output array separate from its inputs.
                double[][] temp = vt;
                vt = vt2;
                vt2 = temp;
            }
            // The finished matrix is stored and the array it replaces becomes the next scratch,
            // cleared by the identity reset at the loop's top.
            double[][] temp = this.vertexFigureTransforms[i];
            this.vertexFigureTransforms[i] = vt;
            vt = temp;
        }
    }


    /**
     * The string must be at least 12 characters and start with 'S'; the first non-digit after it
     * turns reflections on only if it is 'R'. The "[]" list gives dim-1 main vertex indices for
     * vertMapElems. The "()" list gives dim-1 firstElems entries, each <a:b:...>, a plain 0 for
     * none, or one nonzero index. Example for dim 4: "(0,<2:7>,5)" gives {}, {2,7}, {5}. counts
     * gets one null slot per entry.
     */
    private void parseInstructions( String instructions ) {
        int len = instructions.length();
        if ( len < 12 ) throw new RuntimeException("bad instructions: "+instructions);
        if ( instructions.charAt(0) != 'S' ) throw new RuntimeException("programming error");
        for ( int i = 1; i < len; i++ ) {
            char c = instructions.charAt(i);
            if ( c < '0' || c > '9' ) {
                this.bIncludeReflections = c == 'R';
                break;
            }
        }
        String temp = RegularPolytopeInfo.getEnclosedSubstring(instructions,"[]");
        if ( temp == null ) throw new RuntimeException("bad instructions");
        String[] vals = RegularPolytopeInfo.splitDelimitedString(temp,',');
        if ( vals.length != dim-1 ) throw new RuntimeException("bad instructions");
        this.vertMapElems = new int[vals.length];
        for ( int i = 0; i < vals.length; i++ ) {
            vertMapElems[i] = Integer.parseInt(vals[i]);
        }
        temp = RegularPolytopeInfo.getEnclosedSubstring(instructions,"()");
        if ( temp == null ) throw new RuntimeException("bad instructions");
        vals = RegularPolytopeInfo.splitDelimitedString(temp,',');
        if ( vals.length != dim-1 ) throw new RuntimeException("bad instructions");
        this.firstElems = new int[vals.length][];
        this.counts = new int[vals.length][];
        for ( int i = 0; i < vals.length; i++ ) {
            String val = vals[i];
            len = val.length();
            if ( len > 1 && val.charAt(0) == '<' && val.charAt(len-1) == '>' ) {
                String[] parts = RegularPolytopeInfo.splitDelimitedString(val.substring(1,len-1),':');
                len = parts.length;
                int[] elemSequence = new int[len];
                this.firstElems[i] = elemSequence;
                for ( int j = 0; j < len; j++ ) {
                    elemSequence[j] = Integer.parseInt(parts[j]);
                }
            } else {
                int firstElem = Integer.parseInt(val);
                if ( firstElem == 0 ) {
                    firstElems[i] = new int[0];
                } else {
                    firstElems[i] = new int[1];
                    firstElems[i][0] = firstElem;
                }
            }
        }
    }

    /**
     * Applies m to each vertex and records the index it lands on within ERROR_MARGIN, giving the
     * vertex permutation the matrix induces; a vertex that lands on none aborts.
     */
    public static int[] getVertexPermutFromMatrix( double[][] m, double[][] verts, int dim ) {
        int n = verts.length;
        int[] permut = new int[n];
        double[] vertOut = new double[dim];
        for ( int i = 0; i < n; i++ ) {
            PolytopeFactory.vecTransform(m,verts[i],vertOut,dim);
            int j = findVertex( vertOut, verts, dim );
            if ( j >= 0 ) {
                permut[i] = j;
            } else {
                throw new RuntimeException("programming error for v="+i);
            }
        }
        return permut;
    }

    /**
     * Sorts the targets by index sequence and binary-searches each source, so map[i] is the index
     * in toElems of the element equal to fromElems[i]. A missing element aborts; with duplicate
     * targets, which copy is found is not fixed.
     */
    private static int[] makeElemMap( int[][] fromElems, int[][] toElems ) {
        ElemTagalong[] tagalongs = new ElemTagalong[toElems.length];
        for ( int i = 0; i < toElems.length; i++ ) {
            ElemTagalong tagalong = new ElemTagalong();
            tagalongs[i] = tagalong;
            tagalong.ix = i;
            tagalong.elem = toElems[i];
        }
        Arrays.sort(tagalongs);
        int[] map = new int[fromElems.length];
        ElemTagalong q = new ElemTagalong();
        for ( int i = 0; i < fromElems.length; i++ ) {
            q.elem = fromElems[i];
            int j = Arrays.binarySearch(tagalongs,q);
            if ( j < 0 ) throw new RuntimeException("programming error");
            map[i] = tagalongs[j].ix;
        }
        return map;
    }

    /**
     * Pairs an element's index list with its position so sorting keeps the original index.
     */
    private static class ElemTagalong implements Comparable<ElemTagalong> {
        int ix;
        int[] elem;

        /**
         * Lexicographic on indices with a proper prefix first: [1,2] < [1,2,0] and [1,3] >
         * [1,2,5].
         */
        @Override
        public int compareTo( ElemTagalong other ) {
            int[] mine = elem;
            int[] theirs = other.elem;
            int max = Math.min(mine.length,theirs.length);
            for ( int i = 0; i < max; i++ ) {
                int idx1 = mine[i];
                int idx2 = theirs[i];
                if ( idx1 < idx2 ) return -1;
                else if ( idx1 > idx2 ) return 1;
            }
            if ( mine.length < theirs.length ) return -1;
            else if (mine.length > theirs.length) return 1;
            else return 0;
        }
    }

    /**
     * Linear search returning the first vertex equal within tolerance, or −1.
     */
    private static int findVertex( double[] vert, double[][] verts, int dim ) {
        int n = verts.length;
        for ( int i = 0; i < n; i++ ) {
            if ( vertexEqual(vert, verts[i], dim) ) return i;
        }
        return -1;
    }

    /**
     * Equality means every coordinate differs by at most ERROR_MARGIN, not a Euclidean distance
     * bound.
     */
    private static boolean vertexEqual( double[] v1, double[] v2, int dim ) {
        for ( int i = 0; i < dim; i++ ) {
            double f = Math.abs(v1[i]-v2[i]);
            if ( f > ERROR_MARGIN ) return false;
        }
        return true;
    }

    /**
     * Normalizes in place; the caller's arrays change.
     */
    public static void normalizeVertices( double[][] verts, int dim ) {
        for ( int i = 0; i < verts.length; i++ ) {
            PolytopeFactory.normalizeVec(verts[i], dim);
        }
    }

    public static double[][] makeAlignedVerts( double[][] verts, int dim ) {
        switch ( dim ) {
            case 3:
                return makeAlignedVerts3(verts);
            case 4:
                return makeAlignedVerts4(verts);
            default:
                throw new IllegalArgumentException("dim");
        }
    }

    /**
     * Returns verts itself when vertex 0 already sits on +z, the case where both helper vectors
     * would be zero; otherwise rotates every vertex into a new array.
     */
    private static double[][] makeAlignedVerts3( double[][] verts ) {
        double[] firstVert = verts[0];
        if ( Math.abs(firstVert[2]-1.0) < ERROR_MARGIN ) {
            return verts;
        } else {
            double[][] out = new double[verts.length][3];
            double[] vx1 = new double[3];
            // vx1 is +z minus its projection onto vertex 0, normalized: the direction orthogonal
            // to vertex 0 in the plane it spans with +z.
            vx1[0] = -firstVert[2]*firstVert[0];
            vx1[1] = -firstVert[2]*firstVert[1];
            vx1[2] = 1.0-firstVert[2]*firstVert[2];
            PolytopeFactory.normalizeVec(vx1,3);
            double[] vz1 = new double[]{ 0.0, 0.0, 1.0 };
            double[] vy1 = new double[3];
            // vy1 is minus vertex 0's horizontal part, normalized, lying in that same plane
            // orthogonal to +z.
            for ( int i = 0; i < 2; i++ ) {
                vy1[i] = -firstVert[i];
            }
            PolytopeFactory.normalizeVec(vy1,3);
            double f;
            double[][] matrix = new double[3][3];
            for ( int i = 0; i < 3; i++ ) {
                matrix[i][i] = 1.0;
                for ( int j = 0; j < 3; j++ ) {
                    // matrix[j][i] = δij + (vz1[i] − v[i])·v[j] + (vy1[i] − vx1[i])·vx1[j], the
                    // identity with the orthonormal pair (v, vx1) replaced by (vz1, vy1). Both
                    // pairs span the plane of vertex 0 and +z, so this rotates within that plane,
                    // taking vertex 0 to +z and fixing orthogonal directions.
                    f = (vz1[i]-firstVert[i])*firstVert[j] + (vy1[i]-vx1[i])*vx1[j];
                    matrix[j][i] += f;
                }
            }
            for ( int i = 0; i < verts.length; i++ ) {
                PolytopeFactory.vecTransform(matrix,verts[i],out[i],3);
            }
            return out;
        }
    }

    /**
     * Same construction as the 3D case, with the fourth coordinate as the target axis.
     */
    private static double[][] makeAlignedVerts4( double[][] verts ) {
        double[] firstVert = verts[0];
        if ( Math.abs(firstVert[3]-1.0) < ERROR_MARGIN ) {
            return verts;
        } else {
            double[][] out = new double[verts.length][4];
            double[] vx1 = new double[4];
            vx1[0] = -firstVert[3]*firstVert[0];
            vx1[1] = -firstVert[3]*firstVert[1];
            vx1[2] = -firstVert[3]*firstVert[2];
            vx1[3] = 1.0-firstVert[3]*firstVert[3];
            PolytopeFactory.normalizeVec(vx1,4);
            double[] vz1 = new double[]{ 0.0, 0.0, 0.0, 1.0 };
            double[] vy1 = new double[4];
            for ( int i = 0; i < 3; i++ ) {
                vy1[i] = -firstVert[i];
            }
            PolytopeFactory.normalizeVec(vy1,4);
            double f;
            double[][] matrix = new double[4][4];
            for ( int i = 0; i < 4; i++ ) {
                matrix[i][i] = 1.0;
                for ( int j = 0; j < 4; j++ ) {
                    f = (vz1[i]-firstVert[i])*firstVert[j] + (vy1[i]-vx1[i])*vx1[j];
                    matrix[j][i] += f;
                }
            }
            for ( int i = 0; i < verts.length; i++ ) {
                PolytopeFactory.vecTransform(matrix,verts[i],out[i],4);
            }
            return out;
        }
    }

    public static void vecAverage( double[] v1, double[] v2, double[] v, int dim ) {
        for ( int i = 0; i < dim; i++ ) {
            v[i] = 0.5*(v1[i]+v2[i]);
        }
    }

    /**
     * Modified Gram–Schmidt on the rows in place: each row is normalized, then its component is
     * removed from all later rows. Requires linearly independent rows.
     */
    public static void orthonormalize( double[][] vx, int dim ) {
        for ( int i = 0; i < dim; i++ ) {
            double[] vx1 = vx[i];
            PolytopeFactory.normalizeVec(vx1,dim);
            for ( int j = i+1; j < dim; j++ ) {
                double[] vx2 = vx[j];
                double dot = PolytopeFactory.dotProduct(vx1,vx2,dim);
                for ( int k = 0; k < dim; k++ ) {
                    vx2[k] -= dot*vx1[k];
                }
            }
        }
    }

    /**
     * Pads the (dim-1)-square mIn to dim×dim with 1 in the last diagonal slot, then multiplies
     * aInv, the padded matrix and aIn in that order. Works for dim 3, padding a 2×2 matrix.
     */
    public static void transformMatrixFrom3dTo4d( double[][] mIn, double[][] aIn, double[][] aInv, double[][] mOut, int dim ) {
        double[][] m1 = new double[dim][dim];
        double[][] m2 = new double[dim][dim];
        int idx = dim - 1;
        for ( int i = 0; i < idx; i++ ) {
            System.arraycopy(mIn[i],0,m1[i],0,idx);
            m1[i][idx] = 0.0;
        }
        Arrays.fill(m1[idx],0.0);
        m1[idx][idx] = 1.0;
        PolytopeFactory.matrixMult(aInv,m1,m2,dim);
        PolytopeFactory.matrixMult(m2,aIn,mOut,dim);
    }

    /**
     * Vertices are the orbit of vert0 under the transforms. The first edge joins vertex 0 to its
     * image under the first vertex permutation. The first face and cell are seeded from the first
     * one or two permutations of the level below, and each level is its first element's orbit. Any
     * dim other than 3 is treated as 4.
     */
    public static FullPolytope makeSubPolytope( double[][][] transforms, double[] vert0, int dim ) {
        PolytopeFactory.VertInfo vertInfo = PolytopeFactory.makeVertTransforms(transforms, vert0, dim);
        int[] firstEdge = new int[]{ 0, vertInfo.permut[0][0] };
        PolytopeFactory.ElemInfo edgeInfo = PolytopeFactory.makeElemTransforms(vertInfo.permut, firstEdge, false);
        int[] firstFace = PolytopeFactory.createFirstElem( 0, new int[][]{ edgeInfo.permut[0] } );
        PolytopeFactory.ElemInfo faceInfo = PolytopeFactory.makeElemTransforms(edgeInfo.permut, firstFace, false);
        if ( dim == 3 ) {
            return PolytopeFactory.make3DPolytope(vertInfo,edgeInfo,faceInfo);
        } else {
            // d = 4
            int[] firstCell = PolytopeFactory.createFirstElem( 0, new int[][]{ faceInfo.permut[0], faceInfo.permut[1] } );
            PolytopeFactory.ElemInfo cellInfo = PolytopeFactory.makeElemTransforms(faceInfo.permut,firstCell,false);
            return PolytopeFactory.make4DPolytope(vertInfo,edgeInfo,faceInfo,cellInfo);
        }
    }

    /**
     * Per-coordinate matching like findVertex, but returns null instead of throwing when any sub
     * vertex has no match.
     */
    public static int[] mapSubPolyVerts( double[][] subverts, double[][] verts, int dim ) {
        int[] map = new int[subverts.length];
        for ( int i = 0; i < subverts.length; i++ ) {
            double[] vSub = subverts[i];
            boolean bFound = false;
            for ( int j = 0; j < verts.length; j++ ) {
                double[] v1 = verts[j];
                boolean bFoundHere = true;
                for ( int k = 0; k < dim; k++ ) {
                    if ( Math.abs(v1[k]-vSub[k]) > RegularCompoundFactory.ERROR_MARGIN ) {
                        bFoundHere = false;
                        break;
                    }
                }
                if ( bFoundHere ) {
                    map[i] = j;
                    bFound = true;
                    break;
                }
            }
            if ( !bFound ) return null;
        }
        return map;
    }

    /**
     * Per-coordinate tolerance for every floating-point comparison in this class.
     */
    private static final double ERROR_MARGIN = 1.0e-09;
    private int dim;
    private boolean bIncludeReflections;
    private TransformFromAngle tfa;
    private SchlafliValue[] schlafliValues;
    /**
     * Main vertex indices for vertex-figure vertices 0..dim-2; entry 0 also fixes the section
     * height.
     */
    private int[] vertMapElems;
    /**
     * Per element dimension 1..dim-1, the extra element indices whose orbits are added.
     */
    private int[][] firstElems;
    private int[][] counts;
    private PolytopeFactory.VertInfo vertInfo;
    private double[][] alignedVerts;
    /**
     * Vertex permutations the orbits start from: the group's, or its first dim-1 plus the last
     * reflection's.
     */
    private int[][] maybeExpandedVertPermuts;
    private FullPolytope vertexFigurePolytope;
    /**
     * Row i holds the dot products of vertex-figure vertex i with vertex-figure vertices 0..dim-2.
     */
    private double[][] vertexFigureCoords;
    private double[][][] vertexFigureTransforms;
    /**
     * Ascending main vertex indices of the section; vertMap values index into this array.
     */
    private int[] sectionVertIndices;
    private double sectionZ;
    private double sectionR3;
    /**
     * Section vertices divided by sectionR3, in section order.
     */
    private double[][] sectionVerts;
    /**
     * The dim-1 generator matrices of one component, rebuilt per build.
     */
    private double[][][] transforms;
}
