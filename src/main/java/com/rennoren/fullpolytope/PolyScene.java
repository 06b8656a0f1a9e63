package com.rennoren.fullpolytope;

/**
 * Polygons and vertices taken from a FullPolytope, without the element contents.
 */
public class PolyScene {
    
    public int dim;
    public FullPolygon [] polygons;
    public double [][] verts;
    
    public PolyScene() {
    }
    
    /**
     * polygons come from PolyUtils.makePolygons, while verts are used by reference from poly.
     */
    public PolyScene(FullPolytope poly) {
        this(PolyUtils.makePolygons(poly), poly.verts, poly.dim);
    }
    
    public PolyScene(FullPolygon [] polygons, double [][] verts, int dim) {
        this.dim = dim;
        this.polygons = polygons;
        this.verts = verts;
    }
    
    /**
     * Make a scene with a compound of scene1 and scene2.
     * The vertices are concatenated, and the vertex indices of scene2's polygons are
     * offset by the number of scene1 vertices.
     * @param proportion Proportion in [0,1]; scene1 vertices are scaled by 1-proportion and
     * scene2 vertices by proportion
     */
    public static PolyScene makeCompoundScene(PolyScene scene1, PolyScene scene2, double proportion) {
        if(proportion<0.0 || proportion>1.0) throw new IllegalArgumentException("proportion");
        if(scene1.dim != scene2.dim) throw new IllegalArgumentException("scene1.dim not equal to scene2.dim");
        int dim = scene1.dim;
        
        // Verts
        int nV1 = scene1.verts.length;
        int nV2 = scene2.verts.length;
        double [][] verts = new double [nV1+nV2][dim];
        int i=0;
        double [][] verts1 = scene1.verts;
        double m = 1.0 - proportion;
        for(int j=0; j<nV1; j++) {
            double [] v0 = verts[i++];
            double [] v = verts1[j];
            for(int k=dim-1; k>=0; --k)
                v0[k] = m * v[k];
        }
        double [][] verts2 = scene2.verts;
        for(int j=0; j<nV2; j++) {
            double [] v0 = verts[i++];
            double [] v = verts2[j];
            for(int k=dim-1; k>=0; --k)
                v0[k] = proportion * v[k];
        }
        
        // Polygons
        FullPolygon [] polygons1 = scene1.polygons;
        FullPolygon [] polygons2 = scene2.polygons;
        int nP1 = polygons1.length;
        int nP2 = polygons2.length;
        FullPolygon [] polygons = new FullPolygon[nP1+nP2];
        // scene1's polygon objects are placed in the result as they are, not duplicated.
        System.arraycopy(polygons1, 0, polygons, 0, nP1);
        int k=nP1;
        for(int l=0; l<nP2; l++) {
            FullPolygon polygon = polygons2[l];
            int [] vertIdx = polygon.vertIndices;
            int nx = vertIdx.length;
            int [] newIdx = new int[nx];
            for(int m0=0; m0<nx; ++m0)
                newIdx[m0] = nV1 + vertIdx[m0];
            FullPolygon newPolygon = new FullPolygon();
            // The normal array is shared with scene2's polygon.
            newPolygon.normal = polygon.normal;
            newPolygon.vertIndices = newIdx;
            polygons[k++] = newPolygon;
        }
        
        PolyScene scene = new PolyScene();
        scene.dim = dim;
        scene.polygons = polygons;
        scene.verts = verts;
        return scene;
    }
}
