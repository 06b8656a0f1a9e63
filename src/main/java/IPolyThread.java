/**
 * Supplies a MyPolygon and a MyVertex array for given counts.
 */
public interface IPolyThread {
  
  public MyPolygon getPolys(int polyCount);
  
  public MyVertex[] getVerts(int vertexCount); 
}
