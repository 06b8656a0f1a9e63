/**
 * Vertex position and normal as three-element arrays, plus an in-use flag.
 */
public class MyVertex {
	public double[] vert = new double[3];
	public double[] normal = new double[3];
	public boolean bInUse;
}
