package com.github.quickhull3d;

/** Checks that a 3-d convex hull is consistent: each face is planar, no
 * vertex lies outside any face, and each vertex lies on at least three
 * faces.
 */
public class HullChecker
{
   /**
    * Scratch buffers shared by every call, so one instance runs one check at a time.
    */
   private double[] wkline1 = new double[3];
   private double[] wkline2 = new double[3];
   private double[] wkCross = new double[3];

   /**
    * An absolute tolerance. Face normals are unit length, so it amounts to a distance of 1e-8 in
    * vertex units.
    */
   private final static double ERROR_MARGIN = 1.0e-8;

   /**
    * Returns null when every check passes, otherwise a message naming the first face or vertex
    * that failed.
    */
   public String checkHull(
      Point3d[] vertices,
      int nVertices,
      Point3d[] verticesArray,
      int[][] faces)
   {
      try
      {
         checkHullHelper(
            vertices,
            nVertices,
            verticesArray,
            faces);
         return null;
      }
      catch (HullCheckException e)
      { return e.getMessage(); }
   }

   private void checkHullHelper(
      Point3d[] vertices,
      int nVertices,
      Point3d[] verticesArray,
      int[][] faces)
   {
      int nFaces = faces.length;
      double[][] faceEquations = new double[nFaces][];

      // Validate all faces and get face equations (and each face normal)

      for (int i = 0; i < nFaces; ++i)
      {
         int[] iFace = faces[i];
         // Adds the face index in front, giving messages such as "face 3: vertices are not
         // coplanar".
         try
         { faceEquations[i] = getFaceEquation(verticesArray, iFace, i); }
         catch (HullCheckException e)
         { throw new HullCheckException("face " + i + ": " + e.getMessage()); }
      }

      // Validate that no vertices are outside any face, and
      // that each is "on" at least 3 faces (some small error margin)

      int vc = verticesArray.length;
      for (int i = 0; i < vc; ++i)
      {
         Point3d p = verticesArray[i];
         int nfaces_on_point = 0;

         for (int j = 0; j < nFaces; ++j)
         {
            double dot = dotProd(faceEquations[j], p);
            // Normals point outward, so any excess over D beyond the margin puts the vertex
            // outside that face.
            if (dot > faceEquations[j][3] + ERROR_MARGIN)
               throw new HullCheckException("vert " + i + " is outside face " + j);
            else if (dot > faceEquations[j][3] - ERROR_MARGIN)
               ++nfaces_on_point;
         }

         // A hull corner meets at least three faces. Fewer means the vertex lies on an edge,
         // inside a face, or off the surface.
         if (nfaces_on_point < 3)
         {
            StringBuilder sb = new StringBuilder();
            sb.append("vert ");
            sb.append(i);
            sb.append(" belongs to ");
            if (nfaces_on_point == 0)
               sb.append("no faces");
            else if (nfaces_on_point == 1)
               sb.append("one face");
            else
               sb.append(nfaces_on_point).append(" faces");
            if (nfaces_on_point > 0)
            {
               sb.append(": ");
               int listed = 0;
               for (int j = 0; j < nFaces; ++j)
               {
                  if (dotProd(faceEquations[j], p) > faceEquations[j][3] - ERROR_MARGIN)
                  {
                     if (listed > 0)
                        sb.append(',');
                     sb.append(j);
                     ++listed;
                  }
               }
            }

            throw new HullCheckException(sb.toString());
         }
      }
   }

   /**
    * Returns {A, B, C, D}, where (A,B,C) is the unit normal from the first three vertices.
    * Vertices ordered counterclockwise seen from outside give an outward normal. Example: (0,0,0),
    * (1,0,0), (1,1,0) give (0,0,1,0), and point (0,0,1) then lies outside.
    */
   private double[] getFaceEquation(
      Point3d[] vertices,
      int[] iFace,
      int i)
   {
      if (iFace.length < 3)
         throw new HullCheckException("has only " + iFace.length + " vertices");
      Point3d p0 = vertices[iFace[0]];
      Point3d p1 = vertices[iFace[1]];
      Point3d p2 = vertices[iFace[2]];

      wkline1[0] = p1.x - p0.x;
      wkline1[1] = p1.y - p0.y;
      wkline1[2] = p1.z - p0.z;

      wkline2[0] = p2.x - p1.x;
      wkline2[1] = p2.y - p1.y;
      wkline2[2] = p2.z - p1.z;

      // Get the cross product as the equation of the plane of the first
      // 3 vertices of this face (i.e., 4 values: A, B, C, D to get the
      // coefficients in the equation Ax + By + Cz = D).  If this is a triangle
      // these define the face being measured.  If this is a quad
      // (four-sided), this is the equation of a plane that
      // will tell us whether further points are coplanar.

      crossProd(wkline1, wkline2, wkCross);

      double plane_d = dotProd(wkCross, p0);

      // Check coplanarity
      for (int j = 1 /* not 0 */; j < iFace.length; ++j)
      {
         // j starts at 1 because p0 fixed D and matches it exactly.
         Point3d pj = vertices[iFace[j]];
         double v = dotProd(wkCross, pj);

         if (Math.abs(plane_d - v) > ERROR_MARGIN)
            throw new HullCheckException("vertices are not coplanar");
      }

      double[] faceEquation = new double[4];
      faceEquation[0] = wkCross[0];
      faceEquation[1] = wkCross[1];
      faceEquation[2] = wkCross[2];
      faceEquation[3] = plane_d;
      return faceEquation;
   }

   private double dotProd(
      double[] faceEquation,
      Point3d p)
   {
      return faceEquation[0] * p.x + faceEquation[1] * p.y + faceEquation[2] * p.z;
   }

   private static void crossProd(
      double[] vIn1,
      double[] vIn2,
      double[] v)
   {
      // Normalize the result
      double vx = vIn1[1] * vIn2[2] - vIn2[1] * vIn1[2];
      double vy = vIn2[0] * vIn1[2] - vIn1[0] * vIn2[2];
      double vz = vIn1[0] * vIn2[1] - vIn2[0] * vIn1[1];
      double length = Math.sqrt(vx * vx + vy * vy + vz * vz);
      // Collinear or repeated first vertices give a near-zero cross product. This is reported as a
      // failure rather than divided by.
      if (length < ERROR_MARGIN)
         throw new HullCheckException("cross product can't be normalized");
      v[0] = vx / length;
      v[1] = vy / length;
      v[2] = vz / length;
   }

   private static class HullCheckException
      extends RuntimeException
   {
      private HullCheckException(String message)
      { super(message); }
   }
}
