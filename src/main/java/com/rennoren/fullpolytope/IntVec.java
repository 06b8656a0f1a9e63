/*
 * Growable int buffer whose public array ar holds count valid entries. append grows to twice the
 * needed size, addElement doubles when full, and contains scans linearly from the end.
 */
package com.rennoren.fullpolytope;

/** Growable int array. **/
public class IntVec {
    public IntVec() {
        ar = new int[8];
        count = 0;
    }

    public void append (int[] toAppend) {
        int n = toAppend.length;
        int max = n + count;
        if (max > ar.length) {
            int[] bigger = new int[2*max];
            System.arraycopy (ar,0, bigger,0, count);
            ar = bigger;
        }
        System.arraycopy (toAppend,0, ar,count, n);
        count = count + n;
    }

    public void addElement (int toAdd) {
        if (count==ar.length) {
            // Doubling relies on a nonzero length; the constructor starts with 8.
            int[] bigger = new int[2*count];
            System.arraycopy (ar, 0, bigger,0, count);
            ar = bigger;
        }
        ar[count] = toAdd;
        count++;
    }

    public boolean contains (int toTest) {
        int [] ar = this.ar;
        int i = this.count - 1;
        for ( ; i>=0; i--) {
            if (ar[i] == toTest) return true;
        }
        return false;
    }

    public int[] ar;
    public int count;
}
