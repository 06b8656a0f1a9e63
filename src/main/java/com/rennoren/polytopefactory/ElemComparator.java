/*
 * Orders int arrays lexicographically; on a shared prefix the shorter sorts first.
 */
package com.rennoren.polytopefactory;

import java.util.Comparator;

public class ElemComparator implements Comparator<int[]> {
	public int compare(int[] e0, int[] e1) {
		int m = Math.min(e0.length, e1.length);
		for(int i = 0; i < m; i++) {
	  		int c0 = e0[i], c1 = e1[i];
	  		if (c0 < c1) return -1;
	  		if (c0 > c1) return 1;
	  	}
	  	// Example: {1,2} sorts before {1,2,0}.
	  	if (e0.length < e1.length) return -1;
	  	if (e0.length > e1.length) return 1;
	  	return 0;
	}
}
