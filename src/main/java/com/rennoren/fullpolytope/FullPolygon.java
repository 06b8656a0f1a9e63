/*
 * Plain holder pairing a polygon's vertex index list with a normal vector.
 */
package com.rennoren.fullpolytope;

public class FullPolygon {
    public int[] vertIndices;
    public double[] normal;
}
