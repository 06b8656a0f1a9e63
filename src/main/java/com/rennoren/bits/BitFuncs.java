package com.rennoren.bits;

import java.util.Arrays;

/**
 * Various miscellaneous helper functions to deal with arrays of bits
 */

public final class BitFuncs {

// Static Methods
//===============

    /**
    * Return the specified bit (0 .. n-1) of a bit array
    *
    * @param byteArray      the byte array
    * @param bitIndex       starting at zero please
    *
    * @return               whether set or not
    */

    static public boolean testBit(byte[] byteArray, int bitIndex) {
        if (byteArray == null) throw new NullPointerException("byteArray");
        if (bitIndex < 0 || bitIndex >= byteArray.length * 8) throw new IllegalArgumentException("bitIndex");

        // Bits are numbered low bit first within each byte. Bit 10 is bit 2 of byteArray[1] (10 >>
        // 3 = 1, 10 & 7 = 2). The & 1 discards the sign extension of negative bytes.
        return (byteArray[bitIndex >> 3] >> (bitIndex & 7) & 1) != 0;
    }

    /**
    * Set the specified bit (0 .. n-1) in a bit array
    *
    * @param byteArray      the byte array
    * @param bitValue       the value
    * @param bitIndex       starting at zero please
    */

    static public void setBit(byte[] byteArray, boolean bitValue, int bitIndex) {
        if (byteArray == null) throw new NullPointerException("byteArray");
        if (bitIndex < 0 || bitIndex >= byteArray.length * 8) throw new IllegalArgumentException("bitIndex");

        int i = bitIndex >> 3;
        int j = bitIndex & 7;

        if (bitValue) {
            // Compound assignment narrows the int result back to byte, so no explicit cast is
            // needed.
            byteArray[i] |= 1 << j;
        } else {
            byteArray[i] &= ~(1 << j);
        }
    }

    /**
    * Set a range of bits in a bit array
    *
    * @param byteArray      the byte array
    * @param bitValue       the value
    * @param startIndex     starting at zero please
    * @param bitCount       number of bits to set
    */

    static public void setBits(byte[] byteArray, boolean bitValue, int startIndex, int bitCount) {
        if (byteArray == null) throw new NullPointerException("byteArray");
        if (startIndex < 0) throw new IllegalArgumentException("startIndex");
        if (bitCount < 0) throw new IllegalArgumentException("bitCount");
        // startIndex is checked against the array end only when the range overruns. A startIndex
        // equal to the bit length with bitCount 0 is accepted as an empty range.
        if (startIndex+bitCount > byteArray.length * 8) {
            if (startIndex > byteArray.length * 8) {
                throw new IllegalArgumentException("startIndex");
            }
            throw new IllegalArgumentException("bitCount");
        }

        if (bitCount == 0) return;

        // The range is split into a partial head byte, whole middle bytes and a partial tail byte.
        // Example: startIndex 3 with bitCount 20 covers bits 3..22. The head sets bits 3..7 of
        // byte 0, the tail sets bits 0..6 of byte 2, and byte 1 is filled whole (5 + 7 + 8 = 20).
        int startBytePos = startIndex >> 3;
        int startBitPos = startIndex & 7;
        int endBitPos = startIndex+bitCount-1;
        int endBytePos = endBitPos >> 3;
        endBitPos = endBitPos & 7;

        if (startBitPos != 0) {
            int i = 8 - startBitPos;
            // The range may end inside the first byte, so the head is capped at bitCount.
            if (i > bitCount) i = bitCount;

            bitCount -= i;

            int j = i + startBitPos;
            int b = byteArray[startBytePos];

            if (bitValue) {
                while (startBitPos < j) b |= (1 << (startBitPos++));
            } else {
                while (startBitPos < j) b &= ~(1 << (startBitPos++));
            }

            byteArray[startBytePos++] = (byte)b;

            // The whole range lay within the head byte.
            if (bitCount == 0) return;
        }

        // endBitPos 7 means the range ends on a byte boundary, so the last byte is filled whole
        // along with the middle.
        if (endBitPos != 7) {
            int j;
            int b;

            // j is the number of bits left between head and tail. Zero means nothing remains for
            // the whole-byte fill.
            j = bitCount - (1 + endBitPos);
            b = byteArray[endBytePos];

            if (bitValue) {
                while (endBitPos >= 0) b |= (1 << (endBitPos--));
            } else {
                while (endBitPos >= 0) b &= ~(1 << (endBitPos--));
            }

            byteArray[endBytePos--] = (byte)b;
            if (j == 0) return;
        }

        // The remaining bits start and end on byte boundaries, so at least one whole byte lies
        // between startBytePos and endBytePos inclusive.
        int i = endBytePos - startBytePos + 1;

        Arrays.fill(byteArray, startBytePos, startBytePos+i, (byte) (bitValue == true ? 0xFF : 0x00));
    }

    /**
    * Set all bits in a bit array
    *
    * @param byteArray      the byte array
    * @param bitValue       the value
    */

    static public void setAllBits(byte[] byteArray, boolean bitValue) {
        // Every byte is filled, including bits beyond any used length the caller keeps. A null
        // array throws NullPointerException from Arrays.fill.
        Arrays.fill(byteArray, (byte) (bitValue == true ? 0xFF : 0x00));
    }

    /**
    * Search from the specified location to find whether the specified number of bits with the specified value exist
    *
    * @param byteArray          the array of bytes
    * @param bitValue           the value for which to search
    * @param startIndexRaw      in bits
    * @param byteArrayBitsUsed  maximum number of bits used
    * @param runLengthWanted    number of consecutive bits we want
    *
    * @return                   the bit position containing the first consecutive bit, else -1
    */

    static public int findConsecutiveBits(byte[] byteArray, boolean bitValue, int startIndexRaw, int byteArrayBitsUsed, int runLengthWanted) {
        if (byteArray == null) throw new NullPointerException("byteArray");
        if (startIndexRaw < 0) throw new IllegalArgumentException("startIndex");
        if (runLengthWanted < 1) throw new IllegalArgumentException("bitCount");
        if (byteArrayBitsUsed < 0 || byteArrayBitsUsed > byteArray.length * 8) throw new IllegalArgumentException("byteArrayBitsUsed");
        // A run starting at startIndexRaw cannot fit, which also covers a startIndexRaw past the
        // used range.
        if (startIndexRaw+runLengthWanted > byteArrayBitsUsed) return -1;

        int startIndexInWords = startIndexRaw/8;                // Round down to nearest word
        int byteArrayWordsUsed = (byteArrayBitsUsed+7)/8;       // Round up to nearest word
        int bitIndex = startIndexRaw % 8;                       // Position of first bit to test within word
        int bitCount = 0;                                       // Contiguous bits currently matching
        int bitStart = 0;                                       // Start of sequence
        // A byte equal to searchCompleted holds no matching bit and breaks any run. A byte equal
        // to searchSucceeded matches in every bit. Comparing the sign-extended int word with these
        // works because the byte is promoted the same way, so 0xFF is -1 on both sides.
        byte searchCompleted = (byte) (bitValue == true ? 0 : 255);
        byte searchSucceeded = (byte) (bitValue == true ? 255 : 0);
        int oneOrZero = (bitValue == true ? 1 : 0);

        for (int currentWord = startIndexInWords; currentWord < byteArrayWordsUsed; currentWord++) {
            int word = byteArray[currentWord];

            if (word == searchCompleted) {
                bitCount = 0;
            } else if (word == searchSucceeded) {
                if (bitCount == 0) {
                    // A full byte starts its run at bitIndex, which is nonzero only for the first
                    // byte scanned. Example: startIndexRaw 13 begins at bit 5 of byte 1.
                    bitStart = (currentWord*8)+bitIndex;
                }
                bitCount += (8-bitIndex);

                if (bitCount >= runLengthWanted) {
                    // The last byte is rounded up, so a run can reach past byteArrayBitsUsed. Any
                    // later run would start further right, so -1 here is final.
                    if (bitStart+runLengthWanted > byteArrayBitsUsed) {
                            return -1;
                    } else {
                        return bitStart;
                    }
                }

            } else {
                do {
                    // Bits are tested low to high from bitIndex. bitCount carries across bytes, so
                    // a run may span byte boundaries.
                    if (((word >> bitIndex) & 1) == oneOrZero) {
                        if (bitCount++ == 0) {
                            bitStart = (currentWord*8)+bitIndex;
                        }

                        if (bitCount == runLengthWanted) {
                            if (bitStart+runLengthWanted > byteArrayBitsUsed) {
                                return -1;
                            } else {
                                return bitStart;
                            }
                        }
                    } else {
                        bitCount = 0;
                    }
                } while (++bitIndex < 8);
            }

            // Only the first byte starts part-way through; every later byte starts at bit 0.
            bitIndex = 0;
        }

        // If we get here there is no match

        return -1;
    }

    /**
    * Search backwards from the specified location to find whether the specified number of bits with the specified value exist
    *
    * @param byteArray          the array of bytes
    * @param bitValue           the value for which to search
    * @param startIndexRaw      in bits
    * @param endIndexRaw        in bits
    * @param runLengthWanted    number of consecutive bits we want
    *
    * @return                   the bit position containing the last consecutive bit, else -1
    */

    static public int findLastConsecutiveBits(byte[] byteArray, boolean bitValue, int startIndexRaw, int endIndexRaw, int runLengthWanted) {
        if (byteArray == null) throw new NullPointerException("byteArray");
        if (startIndexRaw < 0) throw new IllegalArgumentException("startIndex");
        if (runLengthWanted < 1) throw new IllegalArgumentException("bitCount");
        // endIndexRaw is exclusive. The scan starts at bit endIndexRaw-1 and moves down toward
        // startIndexRaw.
        if (endIndexRaw < 0 || endIndexRaw > byteArray.length * 8) throw new IllegalArgumentException("endIndex");
        if (startIndexRaw+runLengthWanted > endIndexRaw) return -1;

        int startIndexInWords = startIndexRaw/8;                // Round down to nearest word
        int endIndexInWords = (endIndexRaw+7)/8;                // Round up to nearest word
        // Example: endIndexRaw 10 gives endIndexInWords 2 and bitIndex 17-16 = 1, so the first bit
        // tested is bit 1 of byte 1, i.e. bit 9. An endIndexRaw of 16 gives bit 7 of byte 1.
        int bitIndex = (endIndexRaw+7)-(endIndexInWords*8);     // Initial position of first bit to test within word (bit 0 .. 7)
        int bitCount = 0;                                       // Contiguous bits currently matching
        int bitStart = 0;                                       // Start of sequence (bit number)
        byte searchCompleted = (byte) (bitValue == true ? 0 : 255);
        byte searchSucceeded = (byte) (bitValue == true ? 255 : 0);
        int oneOrZero = (bitValue == true ? 1 : 0);

        // bitIndex is reset to 7 only after the first byte, which may start part-way down.
        for (int currentWord = endIndexInWords-1; currentWord >= startIndexInWords; bitIndex = 7, currentWord--) {
            int word = byteArray[currentWord];

            if (word == searchCompleted) {
                bitCount = 0;
            } else if (word == searchSucceeded) {
                if (bitCount == 0) {
                    // bitStart is the highest bit of the run, and that highest bit is what gets
                    // returned, not the lowest.
                    bitStart = (currentWord*8)+bitIndex;
                }
                // bitIndex+1 bits of this byte lie at or below bitIndex.
                bitCount += (bitIndex+1);

                if (bitCount >= runLengthWanted) {
                    // The run's lowest bit is bitStart+1-runLengthWanted. If that falls below
                    // startIndexRaw, no run further down can qualify, so -1 is final.
                    if (bitStart+1-runLengthWanted < startIndexRaw) {
                        return -1;
                    } else {
                        return bitStart;
                    }
                }
            } else {
                do {
                    if (((word >> bitIndex) & 1) == oneOrZero) {
                        if (bitCount++ == 0) {
                            bitStart = (currentWord*8)+bitIndex;
                        }

                        if (bitCount == runLengthWanted) {
                            if (bitStart+1-runLengthWanted < startIndexRaw) {
                                return -1;
                            } else {
                                return bitStart;
                            }
                        }
                    } else {
                        bitCount = 0;
                    }
                } while (--bitIndex >= 0);
            }
        }

        // If we get here there is no match

        return -1;
    }

    /**
    * Find the longest run of contiguous bits with a specified value, between the specified positions
    *
    * @param byteArray          the array of bytes
    * @param bitValue           the value for which to search
    * @param byteArrayBitsUsed  maximum number of bits used
    * @param startIndexRaw      in bits, inclusive
    * @param whereRef           if not null, used to store 'where' in the array (-1 if not found)
    *
    * @return                   number of bits found
    */

    static public int countConsecutiveBits(byte[] byteArray, boolean bitValue, int byteArrayBitsUsed, int startIndexRaw, int[] whereRef) {
        if (byteArray == null) throw new NullPointerException("byteArray");
        if (startIndexRaw < 0) throw new IllegalArgumentException("startIndex");
        if (byteArrayBitsUsed < 0 || byteArrayBitsUsed > byteArray.length * 8) throw new IllegalArgumentException("byteArrayBitsUsed");
        // whereRef is a one-element out parameter; an empty array could not hold the result.
        if (whereRef != null && whereRef.length == 0) throw new IllegalArgumentException("whereRef");

        int startByteRaw = startIndexRaw/8;                             // in bytes
        int endByteRaw = (byteArrayBitsUsed+7)/8;                       // Round up to nearest byte
        int bitIndex = startIndexRaw % 8;                               // Starting bit to test within word
        // With no matching bit, the method returns 0 and stores -1.
        int where = -1;                                                 // Start of the longest sequence, -1 if none
        int bitCountCandidate = 0;                                      // longest contiguous bit length found so far
        int bitStart = 0;                                               // Start of sequence
        int bitCount = 0;                                               // contiguous bit length currently
        byte searchCompleted = (byte) (bitValue == true ? 0 : 0xFF);
        byte searchSucceeded = (byte) (bitValue == true ? 0xFF : 0);
        int oneOrZero = (bitValue == true ? 1 : 0);

        for (int currentWord = startByteRaw; currentWord < endByteRaw; currentWord++) {
            int word = byteArray[currentWord];

            if (word == searchCompleted) {
                bitCount = 0;
            } else if (word == searchSucceeded) {
                if (bitCount == 0) {
                    bitStart = (currentWord*8)+bitIndex;
                }
                bitCount += (8-bitIndex);

                // Only a strictly longer run replaces the candidate, so among equal lengths the
                // earliest one wins.
                if (bitCount > bitCountCandidate) {
                    // The last byte is rounded up, so a run reaching past byteArrayBitsUsed is
                    // clipped before comparing. Example: with byteArrayBitsUsed 12, a run starting
                    // at bit 8 in a full byte 1 counts 8 but is clipped to 4.
                    if (bitStart+bitCount > byteArrayBitsUsed) {
                        bitCount = byteArrayBitsUsed-bitStart;
                        if (bitCount > bitCountCandidate) {
                            bitCountCandidate = bitCount;
                            where = bitStart;
                        }
                    } else {
                        bitCountCandidate = bitCount;
                        where = bitStart;
                    }
                }
            } else {
                do {
                    if (((word >> bitIndex) & 1) == oneOrZero) {
                        if (bitCount++ == 0) {
                            bitStart = (currentWord*8)+bitIndex;
                        }
                        if (bitCount > bitCountCandidate) {
                            // The remaining bits of this byte lie past byteArrayBitsUsed, and this
                            // is the last byte scanned, so the scan ends here.
                            if (bitStart+bitCount > byteArrayBitsUsed) {
                                break;
                            }
                            bitCountCandidate = bitCount;
                            where = bitStart;
                        }
                    } else {
                        bitCount = 0;
                    }
                } while (++bitIndex < 8);
            }

            bitIndex = 0;
        }

        if (whereRef != null) {
            whereRef[0] = where;
        }

        return bitCountCandidate;
    }

    /**
    * Count the number of initial bits of the specified value in the array
    *
    * @param byteArray          the bit array
    * @param bitValue           true or false
    * @param byteArrayBitsUsed  bits used from the starting byte
    * @param startByteRaw       starting byte
    *
    * @return                   count of initial bits
    */

    static public int countInitialBits(byte[] byteArray, boolean bitValue, int byteArrayBitsUsed, int startByteRaw) {
        if (byteArray == null) throw new NullPointerException("byteArray");
        if (startByteRaw < 0 || startByteRaw > byteArray.length) throw new IllegalArgumentException("byteArrayStart");
        // byteArrayBitsUsed counts from startByteRaw, not from the start of the array.
        if (byteArrayBitsUsed < 0 || byteArrayBitsUsed > (byteArray.length-startByteRaw) * 8) throw new IllegalArgumentException("byteArrayBitsUsed");

        // Example: startByteRaw 2 with byteArrayBitsUsed 10 scans bytes 2 and 3.
        int endByteRaw = (byteArrayBitsUsed+7)/8+startByteRaw;                       // Round up to nearest byte
        byte searchCompleted = (byte) (bitValue == true ? 0 : 0xFF);
        byte searchSucceeded = (byte) (bitValue == true ? 0xFF : 0);
        int oneOrZero = (bitValue == true ? 1 : 0);

        int bitCount = 0;

        for (int currentWord = startByteRaw; currentWord < endByteRaw; currentWord++) {
            int word = byteArray[currentWord];

            // Counting starts at bit 0 of startByteRaw and stops at the first mismatch.
            if (word == searchCompleted) {
                break;
            } else if (word == searchSucceeded) {
                bitCount += 8;
            } else {
                int bitIndex = 0;
                do {
                    if (((word >> bitIndex) & 1) == oneOrZero) {
                        bitCount++;
                    } else {
                        break;
                    }
                } while (++bitIndex < 8);

                // A byte that is neither all matching nor all non-matching must hold a mismatch,
                // so counting ends with it.
                break;
            }
        }

        // The last byte is counted whole, so the result is clipped. Example: with
        // byteArrayBitsUsed 10 and two 0xFF bytes, the count is 16 and 10 is returned.
        return (bitCount > byteArrayBitsUsed) ? byteArrayBitsUsed : bitCount;
    }

    /**
    * Count the number of final bits of the specified value in the array
    *
    * @param byteArray          the bit array
    * @param bitValue           true or false
    * @param byteArrayBitsUsed  bits used from the start of the array
    *
    * @return                   count of final bits
    */

    static public int countFinalBits(byte[] byteArray, boolean bitValue, int byteArrayBitsUsed) {
        if (byteArray == null) throw new NullPointerException("byteArray");
        if (byteArrayBitsUsed < 0 || byteArrayBitsUsed > byteArray.length * 8) throw new IllegalArgumentException("byteArrayBitsUsed");

        int endByteRaw = byteArrayBitsUsed / 8;
        int endBitRaw = byteArrayBitsUsed % 8;
        int bitCount = 0;

        // Step back to the last used bit. Example: byteArrayBitsUsed 16 gives bit 7 of byte 1, and
        // 10 gives bit 1 of byte 1. With 0, endByteRaw becomes -1 and the result is 0.
        if (--endBitRaw < 0) {
            endByteRaw--;
            endBitRaw = 7;
        }

        byte searchCompleted = (byte) (bitValue == true ? 0 : 0xFF);
        byte searchSucceeded = (byte) (bitValue == true ? 0xFF : 0);
        int oneOrZero = (bitValue == true ? 1 : 0);

        while (endByteRaw >= 0) {
            int word = byteArray[endByteRaw];

            if (word == searchCompleted) {
                break;
            } else if (word == searchSucceeded) {
                // Only bits at or below endBitRaw count, so a partly used last byte adds
                // endBitRaw+1, not 8.
                bitCount += (endBitRaw+1);
            } else {
                do {
                    if (((word >> endBitRaw) & 1) == oneOrZero) {
                        bitCount++;
                    } else {
                        // Counting runs from high bit to low bit and stops at the first mismatch.
                        return bitCount;
                    }
                } while (--endBitRaw >= 0);
            }

            endBitRaw = 7;
            endByteRaw--;
        }

        return bitCount;
    }

    /**
    * Logically 'or' bit array from source to dest
    *
    * @param srcByteArray       the source bit array
    * @param srcStart           start byte (0 = first byte)
    * @param destByteArray      the destination bit array
    * @param destStart          start byte (0 = first byte)
    * @param numBytes           number of bytes to process
    */

    static public void bitwiseOrInto(byte[] srcByteArray, int srcStart, byte[] destByteArray, int destStart, int numBytes) {
        if (srcByteArray == null) throw new NullPointerException("srcByteArray");
        if (destByteArray == null) throw new NullPointerException("destByteArray");
        if (numBytes < 0) throw new IllegalArgumentException("count");

        if (srcStart < 0) throw new IllegalArgumentException("srcStart");
        // All bounds are checked before any write, so a rejected call leaves dest unchanged.
        if (srcStart+numBytes > srcByteArray.length) throw new IllegalArgumentException("srcStart+count");

        if (destStart < 0) throw new IllegalArgumentException("destStart");
        if (destStart+numBytes > destByteArray.length) throw new IllegalArgumentException("destStart+count");

        int srcPtr = srcStart;
        int destPtr = destStart;

        while (numBytes > 0) {
            // Compound assignment narrows the result back to byte.
            destByteArray[destPtr] |= srcByteArray[srcPtr];

            destPtr++;
            srcPtr++;
            numBytes--;
        }
    }

    /**
    * Return an index in the specified range of a bit with the specified boolean value
    *
    * @param byteArray          the bit array
    * @param startIndex         the starting bitIndex
    * @param endIndex           the endIndex+1
    * @param bitValue           true or false
    *
    * @return                   index of the first matching bit, else -1
    */

    static public int indexOfBit(byte[] byteArray, int startIndex, int endIndex, boolean bitValue) {
        if (byteArray == null) throw new NullPointerException("byteArray");
        if (endIndex < 0 || endIndex > byteArray.length * 8) throw new IllegalArgumentException("endIndex");
        if (startIndex < 0) throw new IllegalArgumentException("startIndex");

        // endIndex is exclusive, so an empty or inverted range finds nothing. Past this check,
        // startIndex < endIndex <= byteArray.length*8, so every byte read is in range.
        if (startIndex >= endIndex) return -1;

        byte searchCompleted = (byte) (bitValue == true ? 0 : 0xFF);
        int oneOrZero = (bitValue == true ? 1 : 0);
        int bitIndex = startIndex % 8;
        int endByte = (endIndex+7)/8;

        // Loop through whole bytes

        for (int i = startIndex/8; i < endByte; i++) {
            int b = byteArray[i];                           // Current byte

            if (b == searchCompleted) {                     // All bits are zero or one so not found
                bitIndex = 0;                               // Ensure first and subsequent bytes start on left margin
                continue;
            }

            // Loop within byte

            do {
                if (((b >> bitIndex) & 1) == oneOrZero) {   // There's been a match
                    // Matches are found in ascending order, so one at or beyond endIndex means
                    // none lies inside the range.
                    int result = (i*8)+bitIndex;

                    if (result >= endIndex) {               // Match lies beyond endIndex
                        return -1;
                    } else {
                        return result;
                    }
                }
            } while (++bitIndex < 8);

            bitIndex = 0;                                   // Ensure first and subsequent bytes start on left margin
        }

        // If we get here there is no match

        return -1;
    }

    /**
    * Return a string representation of a byte array in 0/1s
    *
    * @param byteArray          the bit array
    * @param maxBitLength       max num of bits to print
    *
    * @return                   bit array as string
    */

    static public String toString(byte[] byteArray, int maxBitLength) {
        // Each bit is read through testBit, so a maxBitLength beyond byteArray.length*8 throws
        // IllegalArgumentException. Bit 0 comes first in the string.
        StringBuilder result = new StringBuilder(maxBitLength);

        for (int i = 0; i < maxBitLength; i++) result.append(testBit(byteArray, i) ? '1' : '0');
        return result.toString();

    }

} // BitFuncs
