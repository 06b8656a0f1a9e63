/**
 * Turns one row of a fixed table of long values into a string: getSymmetry picks the row, unpacks
 * each long into six bytes and cuts the result at the first zero byte.
 */
public class Symmetry {
	/**
	 * Rows differ in length, and the type argument indexes them directly, so a value outside 0 to
	 * 10 throws ArrayIndexOutOfBoundsException.
	 */
	private static final long[][] longArray = {
		{
			2354359425597727136L, 2609650370098102951L, 4226764991638423456L, 2356329137971296356L, 0L
		},
		{
			3761202313100996227L, 1706498393838577281L, 3509140352633274743L, 1670349843675545600L
		},
		{
			2609650370098102951L, 4226764991638423456L, 2678293728827480877L, 4048698521329099776L
		},
		{
			3110949069437447363L, 3965397702624304384L
		},
		{
			2428204322693120565L, 3723506364346957991L, 1480852721782811589L, 1166103829377892813L,
			4119969247804389419L, 3544447174153863168L
		},
		{
			2355764153681707573L, 3723506542418171786L, 3653029701564479105L, 3607260800466550784L
		},
		{
			3761202313100996227L, 1709175285000769191L, 4147443890234434454L, 3578452415552366645L,
			3615059611690791932L, 4013952005621088256L
		},
		{
			2933155052833147304L, 4228175321570079136L, 2678293728827546375L, 4012414797668160928L,
			2609085563149359765L, 3940674802379612545L, 3977239320566410435L, 3960869692783984640L
		},
		{
			2428204322693120565L, 3723506364346957991L, 1480852721782647844L, 1166103829353200067L,
			3760312132695856032L, 2751852962165658624L
		},
		{
			2355764153681707573L, 3723506542418171786L, 3653029701564479105L, 3607260800466550784L		
		},
		{
			3761202313100996227L, 1706498393838577281L, 3509140352633274743L, 1670349844073052962L,
			3509417600612302848L
		},
	};
	
	public static String getSymmetry(int type) {
		long[] lx = longArray[type];
		int bytesPerWord = 6;
		byte[] b8x = new byte[lx.length * bytesPerWord];
		int ip = 0;
		long lv = 0;
		int ib2 = bytesPerWord;
		// Every sixth byte loads the next long, divided by 32749, then its low byte is taken first
		// and shifted away.
		for (int i = 0; i < b8x.length; i++) {
			if (ib2 == bytesPerWord) {
				ib2 = 0;
				lv = lx[ip] / 32749;
				ip++;
			}
			byte c = (byte) (lv % 256);    
			// Within each group of six the byte order is reversed: i=0 lands in slot 5, i=5 in
			// slot 0, i=6 in slot 11.
			b8x[(i / bytesPerWord) * bytesPerWord
			    + (bytesPerWord - 1)  - (i % bytesPerWord)] = c;
			lv /= 256;
			ib2++;
		}
		int ix;
		// With no zero byte, ix ends at b8x.length and the whole array is used.
		for (ix = 0; ix < b8x.length; ix++)
			if (b8x[ix] == 0)
				break;
		// This String constructor decodes with the platform default charset.
		return new String(b8x, 0, ix);
	}
}
