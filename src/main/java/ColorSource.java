/**
 * Keeps one color table per source and rebuilds it only when the inputs change. makeColors
 * compares the config's stereo mode, color mode and colorSeq, and the polyhedron's color count,
 * against the values saved at the last rebuild. If all match it returns the cached array;
 * otherwise it asks RandomColors2 for fresh colors in the mode that fits the stereo mode.
 * indexToColor then maps a face's color index to one RGB triple for the active color mode.
 * makeColors is synchronized, so concurrent callers see either the old table or the new table with
 * its saved values.
 */
public class ColorSource
{
/********************************************************************************/
/*										*/
/*   Private Storage								*/
/*										*/
/********************************************************************************/

private float			[][] colorArray;
/**
 * Config colorSeq at the last rebuild; a new value forces fresh random colors even when the modes
 * and count are unchanged.
 */
private long			colorSeq;
private int			lastStereoMode;
private int			lastColorMode;
private int			lastColorCount;
private RandomColors2		colorPicker;

/**
 * One shared array that indexToColor hands out for the MMA and WHITE modes, so every caller gets
 * the same instance.
 */
private static float [] faceColorWhite = new float[] { 1.0f, 1.0f, 1.0f };


/********************************************************************************/
/*										*/
/*   Constructors								*/
/*										*/
/********************************************************************************/

public ColorSource()
{
   // The -1 values also equal the NONE constants, so they cannot force a rebuild alone; the first
   // call still rebuilds because colorArray starts null.
   lastStereoMode = -1;
   lastColorMode = -1;
   lastColorCount = -1;
   colorPicker = new RandomColors2();
}




/********************************************************************************/
/*										*/
/*   Processing methods 							*/
/*										*/
/********************************************************************************/

/**
 * Creates or reuses colorArray based on stereo mode and color mode, and saves
 * (lastStereoMode, colorSeq), and returns the new or reused colorArray.
 * Returns null for the anaglyph mono color modes.
 */
public synchronized float [][] makeColors(GraphicsConfig config, MyPolyhedron r)
{
   int colorCount = r.colorCount;
   // Mono mode needs a single color however many the polyhedron has.
   if (config.colorMode == GraphicsConfig.COLORMODE_MONO)
      colorCount = 1;

   // The length check uses the possibly reduced count, but lastColorCount holds the raw
   // r.colorCount. For example, with r.colorCount 5 in mono mode, a cached one-row array matches
   // colorCount 1 and lastColorCount 5.
   if (colorArray != null &&
         colorArray.length == colorCount &&
         config.stereoMode == lastStereoMode &&
         config.colorSeq == colorSeq &&
         config.colorMode == lastColorMode &&
         r.colorCount == lastColorCount)
   {
      return colorArray;
   }
   if (config.stereoMode == GraphicsConfig.STEREOMODE_ANAGLYPH) {
      // These two modes return before any saved value is updated, so the previous table and its
      // keys stay cached for the next call.
      if (config.colorMode == GraphicsConfig.COLORMODE_ANAMONOCYAN) {
         return null;
      } else if (config.colorMode == GraphicsConfig.COLORMODE_ANAMONOBLACK) {
         return null;
      }
      colorArray = colorPicker.pickColors(RandomColors2.MODE_ANAGLYPH, colorCount);
   } else if (config.stereoMode == GraphicsConfig.STEREOMODE_COLORCODE) {
      colorArray = colorPicker.pickColors(RandomColors2.MODE_COLORCODE, colorCount);
   } else {
      colorArray = colorPicker.pickColors(RandomColors2.MODE_NORMAL, colorCount);
   }
   // Record the keys only after a successful rebuild, so the next call with the same inputs reuses
   // this array.
   lastStereoMode = config.stereoMode;
   lastColorCount = r.colorCount;
   colorSeq = config.colorSeq;
   lastColorMode = config.colorMode;
   return colorArray;
}

/**
 * Creates colorArray from the best scoring of a set of random candidate colors.
 *
 * @param makeFaceCol Make face colors otherwise edge colors
 */
private void makeSpecialColors(boolean makeFaceCol, int colCount) {
   // Generate edge and face colors

   int n = 2 + 3 * colCount;
   float[][] colorCandidates = colorPicker.pickColors(RandomColors2.MODE_NORMAL, n);
   float[] ca = new float[n];
   for (int i = 0; i < n; i++)
      ca[i] = makeFaceCol
      ? colorCandidates[i][0] * colorCandidates[i][0] * (colorCandidates[i][1] + colorCandidates[i][2])
      : (colorCandidates[i][0] + colorCandidates[i][1]) * colorCandidates[i][2] * colorCandidates[i][2];
   colorArray = new float[colCount][3];
   for (int i = 0; i < colCount; i++) {
      int mx = 0;
      for (int j = 1; j < ca.length; j++)
         if (ca[j] > ca[mx])
            mx = j;
      colorArray[i] = colorCandidates[mx];
      ca[mx] = -1f;
   }
}

/**
 * Returns a row of c for the random and anaglyph color modes, and the shared white array for MMA
 * and WHITE. Any other mode, including both anaglyph mono modes, gives null. c may be null only in
 * those non-indexing modes, and colorIndex must be within c's bounds.
 */
public static float[] indexToColor(float[][] c, int colorIndex, int colorMode) {
   float[] v;
   switch (colorMode) {
   case GraphicsConfig.COLORMODE_RANDOM:
   case GraphicsConfig.COLORMODE_ANACOLORCYAN:
   case GraphicsConfig.COLORMODE_ANACOLORBLACK:
      v = c[colorIndex];
      break;
   case GraphicsConfig.COLORMODE_MMA:
   case GraphicsConfig.COLORMODE_WHITE:
      v = faceColorWhite;
      break;
   case GraphicsConfig.COLORMODE_MONO:
      // Mono always takes the first row, matching the one-row table makeColors builds for this
      // mode.
      v = c[0];
      break;
   default:
      v = null;
      break;
   }
   return v;
}


}	// end of class ColorSource




/* end of ColorSource.java */
