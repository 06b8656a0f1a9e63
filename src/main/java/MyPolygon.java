public class MyPolygon {
	public MyVertex[] verts;
	public double[][] actualVerts;
	/**
	 * Polygon normal, normalized.
	 * null if not yet computed or if the polygon is degenerate.
	 */
	public double[] normal;
	public boolean bUseVertNormals;
	public int nverts;
	public MyPolygon next;
	public int colorIndex;
	
	/**
	 * Add a vertex, with automatic growth of the verts array.
	 */
	public void addVert(MyVertex mv) {
		// When full, grow by eight slots; verts and actualVerts are always resized together so the
		// same index names the same vertex in both.
		if (verts == null  ||  nverts == verts.length) {
			int newsize = nverts + 8;
			MyVertex newverts[] = new MyVertex[newsize];
			double[][] newactual = new double[newsize][];
			if (nverts > 0) {
				System.arraycopy(verts, 0, newverts, 0, nverts);
				System.arraycopy(actualVerts, 0, newactual, 0, nverts);
			}
			verts = newverts;
			actualVerts = newactual;
		}
		verts[nverts] = mv;
		// This stores the vertex's own coordinate array, so later changes to mv.vert show up here
		// too.
		actualVerts[nverts] = mv.vert;
		nverts++;
	}
	
	/**
	 * @return length of the summed cross products (twice the area), or 0 for a degenerate polygon
	 */
	public double calcNormal() {
	    if (nverts < 3) throw new RuntimeException("nverts is " + nverts);
	    double sx = 0.0, sy = 0.0, sz = 0.0;
	    double[] previous = actualVerts[0];
	    int k = 1;
	    // k runs one ahead of i and wraps to 0, so the last pass pairs the final vertex with the
	    // first. For the unit square (0,0,0),(1,0,0),(1,1,0),(0,1,0) the sums give sz = 2, so the
	    // area is 2.
	    for (int i = 0;   i < nverts;   i++) {
	        double[] current = actualVerts[k];
	        sx += previous[1]*current[2] - previous[2]*current[1];
	        sy += previous[2]*current[0] - previous[0]*current[2];
	        sz += previous[0]*current[1] - previous[1]*current[0];
	        if (++k == nverts) k = 0;
	        previous = current;
	    }
	    double area = Math.sqrt(sx*sx + sy*sy + sz*sz);
	    // Sums below 1e-10 count as degenerate, which clears any earlier normal.
	    if (area < 1e-10) {
	    	normal = null;	// degenerate polygon, so null normal
	    	return 0.0;
	    } else {
	    	double invArea = 1.0 / area;
	    	if (normal == null) normal = new double[3];
	    	normal[0] = sx * invArea;
	    	normal[1] = sy * invArea;
	    	normal[2] = sz * invArea;
	    }
	    return area;
	}
}
