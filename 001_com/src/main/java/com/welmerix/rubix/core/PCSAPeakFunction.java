package com.welmerix.rubix.core;

import com.welmerix.rubix.cds.ByteBuffer;

public class PCSAPeakFunction extends PCSAFunction implements BinaryFunction {
	
	@Override
	public ByteBuffer compute(ByteBuffer bitArray1, ByteBuffer bitArray2) {
		if (bitArray1 == null)
			return bitArray2;
		if (bitArray2 == null)
			return bitArray1;
		if (toDouble(bitArray1) > toDouble(bitArray2))
			return bitArray1;
		// On a tie, or when bitArray2 is larger (for example 3.0 against 5.0), bitArray2 itself is
		// returned.
		return bitArray2;
	}
}
