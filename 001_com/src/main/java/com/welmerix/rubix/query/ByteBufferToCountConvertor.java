/*
 * Converts a byte array one way into a double by wrapping it in a ByteBuffer and applying the
 * supplied BinaryFunction. Reverse conversion, value listing and object conversion all throw
 * UnsupportedOperationException.
 */
package com.welmerix.rubix.query;

import com.welmerix.rubix.core.BinaryFunction;
import com.welmerix.rubix.util.Utility;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByteBufferToCountConvertor extends AbstractConvertor<Double, byte[]> implements IDimensionValueTransformer<Double, byte[]>{

	private static Logger logger = LoggerFactory.getLogger(ByteBufferToCountConvertor.class);

	private BinaryFunction binaryFunction;

	public ByteBufferToCountConvertor(BinaryFunction binaryFunction){
		super(ConvertorType.STATIC);
		this.binaryFunction = binaryFunction;
	}
	@Override
	public byte[] convertFrom(Double id) {
		throw new UnsupportedOperationException("Unsupported Operation");
	}

	@Override
	public Double convertTo(byte[] id) {
		// The keyed and array forms inherited from the base class end up here, and the key is
		// dropped.
		return binaryFunction.toDouble(Utility.byteArrayToByteBuffer(id));
	}

	@Override
	public Set<Double> getAllValues() {
		throw new UnsupportedOperationException("Unsupported Operation");
	}

	@Override
	public Double convertObjectToBaseType(Object obj) {
		throw new UnsupportedOperationException("Unsupported Operation");
	}


}
