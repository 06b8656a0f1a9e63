/**
 * Single callback that accepts a MyPolyhedron handed back for recycling.
 */
public interface IPolyRecycler {

  public void recyclePolyhedron(MyPolyhedron mp);

}
