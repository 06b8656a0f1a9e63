/**
 * Polyhedron render data: a linked list of edge polygons and vertex positions with per-vertex
 * sizes and color indices, bound at construction to a non-null recycler that doRecycle hands this
 * object to at most once.
 */
public class MyPolyhedron
{
	private IPolyRecycler recycler;
	private boolean bForOpenGL;
	public MyPolygon edgePolys;
	public double radius;
	public int colorCount;
	public String desc;
	public boolean b4dStruts;
	public double[][] verts;
	public double[] vertSizes;
	public int[] vertColorIndices;
	public double vertRadius;
	public double maxVertSize;

	public MyPolyhedron( IPolyRecycler argRecycler
					   , boolean aForOpenGL
					   )
	{
		if (argRecycler == null) throw new NullPointerException("recycler");
		recycler = argRecycler;
		bForOpenGL = aForOpenGL;
	}
	
	public boolean isForOpenGL()
	{
		return bForOpenGL;
	}

	public MyPolygon getEdgePolysTail()
	{
		return getTail( edgePolys );
	}
	
	/**
	 * Follows next links to the last polygon; an empty list gives null.
	 */
	private MyPolygon getTail( MyPolygon poly )
	{
		if (poly == null) return null;
		while (poly.next != null)
		{
			poly = poly.next;
		}
		return poly;
	}

	/**
	 * Send this polyhedron back to the recycler IF AND ONLY IF
	 * it hasn't already been recycled.
	 */
	public synchronized void doRecycle()
	{
		// Clearing the recycler under the lock makes any later call do nothing.
		if (recycler != null)
		{
			recycler.recyclePolyhedron( this );
			recycler = null;
		}
	}
}
