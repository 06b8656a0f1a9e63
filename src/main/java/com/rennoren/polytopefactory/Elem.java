/*
 * Wraps a copied int list as a hash key; equality needs the same count and order.
 */
package com.rennoren.polytopefactory;

public class Elem {
	public int[] sub;
	public int subCount;
	public int hashCode;
	public int index;
	public Elem() {
		super();
	}
	public Elem(int[] s, int sCount, int index) {
		sub = new int[sCount];
		this.subCount = sCount;
		this.index = index;
		System.arraycopy(s, 0, sub, 0, sCount);
		// Hash is cached, so computeHashCode must be rerun after sub or subCount change.
		computeHashCode();
	}
	public int hashCode() {
		return hashCode;
	}
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Elem)) return false;
		Elem elem = (Elem) obj;
		if (elem.subCount != subCount) return false;
		for(int i = subCount-1; i >= 0; i--) {
			if (sub[i] != elem.sub[i]) return false;
		}
		return true;
	}	
	
	public void computeHashCode() {
		// XOR ignores order: {1,2,3} and {3,2,1} both hash to 0.
		hashCode = 0;
		for(int i = subCount-1; i >= 0; i--) {
			hashCode ^= sub[i];
		}
	}
}
