package com.rennoren.fullpolytope;

class PolyElem {
	/** Indices of subelements */
	int [] sub;
	/** Number of used elements in sub[] */
	int subCount;
	
	/**
	 * Ensure that the subelement array is large enough for a particular number of elements.
	 * @param minSize Minimum size you require it to be.
	 * @param bOverAlloc If true, it will overalloc by doubling strategy (or to 8 when
	 * the array doesn't exist yet and only one element is required).  Otherwise it
	 * allocates exactly minSize.
	 */
	void checkSubAlloc(int minSize, boolean bOverAlloc) {
		// The old contents are copied over and subCount is untouched. With bOverAlloc, minSize 5
		// allocates 10, and a first request for 1 allocates 8.
		if(sub!=null && sub.length>=minSize) return;
		if(bOverAlloc)
			minSize = (minSize==1 && sub==null) ? 8 : 2*minSize;
		int [] newsub = new int[minSize];
		if(sub != null)
			System.arraycopy(sub, 0, newsub, 0, sub.length);
		sub = newsub;
	}

	/**
	 * Shrink the allocated array to exactly subCount elements.
	 */
	void minimizeSubAlloc() {
		// Leaves sub alone if it already has exactly subCount entries.
		if(sub!=null && sub.length==subCount) return;
		int [] newsub = new int[subCount];
		if(sub != null)
			System.arraycopy(sub, 0, newsub, 0, subCount);
		sub = newsub;
	}


}
