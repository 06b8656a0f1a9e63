import java.util.Date;
import java.util.Random;

public class RandomColors2 {

	//***************
	//  data members
	//***************

	public static final int MODE_NORMAL = 0;
	public static final int MODE_ANAGLYPH = 1;
	public static final int MODE_COLORCODE = 2;

	private static float[] white = { 1, 1, 1 };

	private Random rand;
	private int[] wrkArray;
	private static final int[] anaColors = { 0x00ffffff, 0x00ffff00, 0x00ff00ff,
		0x00a77c51, 0x00901e8e, 0x00f3677e, 0x00ffb4c8, 0x00a7517c };

	//***************
	//  Constructors
	//***************

	public RandomColors2() {
		// Seeded from the current time, so each instance picks different colors.
		this.rand = new Random((new Date()).getTime());
	}

	//***************
	//  pickColors()
	//***************

	// we pick n colors for a poly graph

	public float[][] pickColors(int mode, int ncolors) {

		if (ncolors < 0) {
			throw new IllegalArgumentException("ncolors");
		}

		switch (mode) {

		case MODE_NORMAL:
			return pickColorsNormal(ncolors);

		case MODE_ANAGLYPH:
			return pickColorsAnaglyph(ncolors);

		case MODE_COLORCODE:
			return pickColorsColorCode(ncolors);

		default:
			throw new IllegalArgumentException("mode");
		}
	}

	//***************
	//  prepIntArray
	//***************

	private int[] prepIntArray(int ncolors) {

		// wrkArray is reused between calls. Only the first ncolors entries of the result are
		// meaningful, and the next call overwrites them.
		if (wrkArray == null || wrkArray.length < ncolors) {
			wrkArray = new int[ncolors];
		}

		int[] myArray = wrkArray;

		for (int ii = 0; ii < ncolors; ii++) {
			myArray[ii] = ii;
		}

		shuffle(myArray, ncolors);

		return (myArray);
	}

	//*********************
	//  pickColorsAnaglyph
	//*********************

	private float[][] pickColorsAnaglyph(int ncolors) {

		// anaColors is a table of all the colors supported for
		// anaglyphs; we visit them in shuffled order.  if we get
		// more colors requested than we've got, we just wrap around
		// in anaColors, and have a few colors that are exactly the
		// same.

		int tabSize = anaColors.length;
		int[] myArray = prepIntArray(tabSize);

		float[][] mpFloats = new float[ncolors][3];

		for (int ii = 0; ii < ncolors; ii ++) {

			// Wraps when more colors are asked for than the table holds. With 10 colors and 8
			// entries, colors 8 and 9 repeat the first two.
			int myRand = myArray[ii % tabSize];

			hexToFloatColor(anaColors[myRand], mpFloats[ii]);
		}

		return (mpFloats);
	}

	//***********************
	//  pickColorsColorCode
	//***********************

	private float[][] pickColorsColorCode(int ncolors) {

		// same table as for anaglyphs, but converted with
		// hexToFloatColor2().

		int tabSize = anaColors.length;
		int[] myArray = prepIntArray(tabSize);

		float[][] mpFloats = new float[ncolors][3];

		for (int ii = 0; ii < ncolors; ii ++) {

			int myRand = myArray[ii % tabSize];

			hexToFloatColor2(anaColors[myRand], mpFloats[ii]);
		}

		return (mpFloats);
	}

	//*********************
	//  pickColorsNormal
	//*********************

	private float[][] pickColorsNormal(int ncolors) {

		// we will start by picking a random point on the color wheel

		float[][] mpFloats = new float[ncolors][3];

		if (ncolors == 0) {
			return (mpFloats);
		}

		// With more than one color there is a 35% chance that one of them is white.
		boolean bWhite = (ncolors > 1 && rand.nextDouble() < 0.35);
		double rwDouble = rand.nextDouble();
		// Colors are spread over one turn of the wheel, from rwDouble to just below rwDouble + 1.
		double parentDouble = rwDouble + 1;
		int colNum = 0;

		if (bWhite) {
			System.arraycopy(white, 0, mpFloats[colNum], 0, 3);
			colNum++;
		}

		makeOneNormalColor(rwDouble, mpFloats[colNum]);

		colNum++;

		int cc = (bWhite ? ncolors - 1 : ncolors);

		while (cc > 1) {

			// each further color steps a random fraction of the
			// remaining way around the wheel.

			rwDouble += (parentDouble - rwDouble) / cc *
				(0.6 + 0.9 * rand.nextDouble());

			makeOneNormalColor(rwDouble, mpFloats[colNum]);

			colNum++;
			cc--;
		}

		// Shuffle so that white, when picked, is not always first.
		shuffle(mpFloats);

		return (mpFloats);
	}

	//*****************************
	//  makeOneNormalColor
	//*****************************

	private void makeOneNormalColor(double rwVal, float[] color) {

		// Wrap back into one turn of the wheel.
		while (rwVal > 1) {
			rwVal --;
		}

		// The wheel is split into three sections, one per channel. For example, 0.5 gives r1 = 1
		// and r2 = 0.5, so the channels are 0, 0.84, 0.84. The fourth roots brighten the mix.
		double rValue = rwVal * 3;
		int r1 = (int) (Math.round(Math.floor(rValue)));
		double r2 = rValue - r1;

		if (r1 < 0 || r1 > 2) {
			throw new RuntimeException("programming error, r1 is " +
				r1);
		}

		int r3 = ((r1 + 1) % 3);
		int r4 = ((r3 + 1) % 3);

		float mainC = (float) (Math.sqrt(Math.sqrt(1.0 - r2)));
		float otherC = (float) (Math.sqrt(Math.sqrt(r2)));
		float sideC = 0;

		color[r1] = mainC;
		color[r3] = otherC;
		color[r4] = sideC;
	}

	//***************
	//  shuffle
	//***************

	private void shuffle(int[] myArray, int ncolors) {

		for (int ii = 0; ii < ncolors; ii ++) {

			// Fisher-Yates shuffle: rr is chosen from ii to ncolors - 1, giving each order the
			// same chance.
			int rr = ii + rand.nextInt(ncolors - ii);
			int intSwap = myArray[rr];
			myArray[rr] = myArray[ii];
			myArray[ii] = intSwap;
		}
	}

	//***************
	//  shuffle
	//***************

	private void shuffle(float[][] myArray) {

		int ncolors = myArray.length;

		for (int ii = 0; ii < ncolors; ii ++) {

			int rr = ii + rand.nextInt(ncolors - ii);
			float[] swap = myArray[rr];
			myArray[rr] = myArray[ii];
			myArray[ii] = swap;
		}
	}

	//***************
	//  hexToFloatColor
	//***************

	private static void hexToFloatColor(int myHex, float[] mpOut) {

		// Dividing by 256 gives 0 to 255/256, so 0xff maps to about 0.996.
		mpOut[0] = ((float) ((myHex & 0x00ff0000) >> 16)) / 256.0f;
		mpOut[1] = ((float) ((myHex & 0x0000ff00) >> 8)) / 256.0f;
		mpOut[2] = ((float) ((myHex & 0x000000ff))) / 256.0f;
	}

	//***************
	//  hexToFloatColor2
	//***************

	private static void hexToFloatColor2(int myHex, float[] mpOut) {

		// same as hexToFloatColor(), but it switches the order of
		// the RGB fields, and takes the quad root of each field.

		mpOut[2] = ((float) ((myHex & 0x00ff0000) >> 16)) / 256.0f;
		mpOut[1] = ((float) ((myHex & 0x0000ff00) >> 8)) / 256.0f;
		mpOut[0] = ((float) ((myHex & 0x000000ff))) / 256.0f;

		for (int ii = 0; ii < 3; ii++) {
			// Fourth root brightens each channel. For example, 0x80 gives 0.5, which becomes about
			// 0.84.
			mpOut[ii] = (float) Math.pow(mpOut[ii], 0.25);
		}
	}
}
