import com.rennoren.fullpolytope.FullPolytope;
import com.rennoren.fullpolytope.PolyUtils;
import com.rennoren.polytopefactory.PolytopeFactory;
import com.rennoren.polytopefactory.RegularPolytopeID;

import java.util.ArrayList;

/**
 * Approximate unit sphere, made by repeatedly subdividing the
 * triangular faces of a regular polyhedron.
 */
public class MySphere
{
	public double verts[][];
	/** index triples for the spherical triangles. */
	public int tri[][];
	/** normal for each of above triangles  */
	public double faceNormals[][];
	public double inRadius;
	
	public MySphere()
	{
		makeSphere(1);
	}
	
	/**
	 * Makes a "sphere" by subdividing the faces of a regular polyhedron.
	 * @param depth number of subdivision passes
	 */
	private void makeSphere( int depth )
	{
		/** Triangles we're working on at the moment. */
		int tz[][];
		FullPolytope p = PolytopeFactory.makePolytope( RegularPolytopeID.POLY3_35 );
		ArrayList<double[]> vertexData = new ArrayList<double[]>( 12 );
		// Normalize the initial vertices and collect them.
		for (int i = 0;   i < 12;   i++)
		{
			vecNormalize(p.verts[i]);
			vertexData.add( p.verts[i] );
		}
		// Faces are read as three indices each, so the faces must be triangles.
		tz = p.polygonVertexIndices[0];
		for (int h = 0;   h < depth;   h++)
		{
			/*	For each triangle, add the normalized midpoints of its
				three edges to the vertex list, and split the triangle
				into four smaller ones.
			*/
			int nt = tz.length;
			// Each pass turns every triangle into four. One pass over T triangles gives 4T
			// triangles and 3T new vertices.
			int tznew[][] = new int[4*nt][3];
			int tiznew = 0;
			for (int t = 0;   t < nt;   t++)
			{
				int tt[] = tz[t];
				// Midpoints for edges j to j+1 go at im+j. Neighbouring triangles do not share
				// them, so a shared edge adds one midpoint per triangle.
				int im = vertexData.size();
				for (int j = 0;   j < 3;   j++)
				{
					int jplus = (j + 1) % 3;
					vertexData.add( vecAverage( tt[j], tt[jplus], vertexData ));
				}
				// Add the central triangle, using all three new vertices
				int tt4[] = tznew[tiznew++];
				for (int j = 0;   j < 3;   j++)
				{
					tt4[j] = im + j;
				}
				// Add three corner triangles.
				for (int i = 0;   i < 3;   i++)
				{
					tt4 = tznew[tiznew++];
					tt4[0] = tt[i];
					tt4[1] = im + i;
					// Corner i uses its vertex, the midpoint of its outgoing edge and the midpoint
					// of its incoming edge, so each corner keeps the parent's winding.
					tt4[2] = im + ((i + 2) % 3);
				}
			}
			tz = tznew;
		}
		
		/**** polish up and store *****/
		
		// Turn the ArrayList into a double[][].
		verts = new double[ vertexData.size() ][];
		vertexData.toArray( verts );
		tri = tz;
		double dependentVertices[][] = new double [2][3];
		doFacePolygons( verts, tri, dependentVertices );
	}
	
	/** triangle array must be triangulated! */
	private void doFacePolygons( double[][] vertices, int[][] triangles, double[][] dependentVertices )
	{
		int nTris;
        nTris = triangles.length;
        faceNormals = new double[ nTris ][3];
        // This starts above any possible value. Each |n·v| is the distance from the origin to a
        // face plane when n has unit length.
        double lowestDotProduct = 1000.0;
        for (int iTri = 0;   iTri < nTris;   iTri++)
        {
            int face[] = triangles[iTri];
            boolean bNormalOK = PolyUtils.getFaceNormal3(vertices, face, dependentVertices, faceNormals[iTri]);
            if (! bNormalOK) throw new RuntimeException("programming error");
            int iFirstCorner = face[0];
            double dp = Math.abs(dotProduct3( faceNormals[iTri], vertices[iFirstCorner] ));
            if (dp < lowestDotProduct) lowestDotProduct = dp;
        }
		
		inRadius = lowestDotProduct;
	}
	
	private static double dotProduct3( double[] a, double[] b )
	{
		return a[0]*b[0]
			 + a[1]*b[1]
			 + a[2]*b[2]
			 ;
	}
	
	private static double[] vecAverage(int index0, int index1, ArrayList<double[]> vertexList)
	{
		double[] va = new double[3];
		double[] v0 = vertexList.get( index0 );
		double[] v1 = vertexList.get( index1 );
		for (int i = 0;   i < 3;   i++)
		{
			va[i] = v0[i] + v1[i];
		}
		vecNormalize( va );
		return va;
	}
	
	private static void vecNormalize( double[] vec )
	{
		double ss = 0.0;
		for (int i = 0;   i < 3;   i++)
		{
			double dx = vec[i];
			ss += dx*dx;
		}
		// A zero vector gives 1/0, which is infinite, so every component becomes non-finite.
		double s = 1.0 / Math.sqrt( ss );
		for (int i = 0;   i < 3;   i++)
		{
			vec[i] *= s;
		}
	}	
}
