/*
 * Performs arithmetic, statistics and replacement operations over double arrays held in runtime
 * objects, plus conversion of a double to and from eight bytes. Almost every array method reads
 * its operand objects as a count, then a stride and a one-based start offset per array, and walks
 * both arrays in step for count elements. Complex values are stored as adjacent pairs, real part
 * then imaginary. An out-of-range index at any point queues a debugger walkback with the message
 * "Index Out Of Bounds" and returns the _primFail marker, and any elements written before the
 * failure stay written.
 */
package pelvono.lang.primitives;

import java.nio.ByteBuffer;

import pelvono.lang.callsite.RtDebugger;
import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

/**
 * The RiDataPrims class contains performance dependent primitive
 * operations primarily on arrays. 
 *  
 */
public class RiDataPrims {

	/**
	 * Serializes the double into eight bytes using ByteBuffer's default big-endian order, so the
	 * sign and exponent land in bytes[0] and bytes[1].
	 */
	public static byte[] toByteArray(double value) {
	    byte[] bytes = new byte[8];
	    ByteBuffer.wrap(bytes).putDouble(value);
	    return bytes;
	}

	/**
	 * Reads the first eight bytes as a big-endian double, the inverse of toByteArray; an array
	 * shorter than eight bytes makes ByteBuffer throw BufferUnderflowException, which this method
	 * does not catch.
	 */
	public static double toDouble(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getDouble();
	}

	/* *************************************************************************
	 * Array Copy
	 * ************************************************************************/
	public static final RtObject fsCopyFloats(RtObject op1Rt, RtObject len,
			RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt,
			RtObject op2SizeRt, RtObject op2OffRt) throws Throwable {

		// Each long argument is narrowed to int by a plain cast, which keeps only the low 32 bits,
		// so values beyond the int range wrap rather than fail.
		int count = (int) len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double[] op2 = op2Rt.objBodyDoubleArray();
		int op1Size = (int) op1SizeRt.getLongValue();
		int op2Size = (int) op2SizeRt.getLongValue();
		// Offsets arrive one-based and are turned into zero-based Java indices here, so an offset
		// of 1 means element [0]; an offset of 0 becomes -1 and fails on the first access.
		int op1Off = (int) op1OffRt.getLongValue() - 1;
		int op2Off = (int) op2OffRt.getLongValue() - 1;

		try {

			// Source and destination advance by their own strides, so with count 3, op1Size 2,
			// op1Off 1, op2Size 1 and op2Off 1, elements [0], [2], [4] are copied into [0], [1],
			// [2]; a count of zero or less copies nothing.
			for (int i = 0; i < count; i++) {
				// Elements are copied one at a time in ascending order, so when both operands are
				// the same array and the ranges overlap, later reads see values already written by
				// earlier steps.
				op2[op2Off] = op1[op1Off];
				op1Off = op1Off + op1Size;
				op2Off = op2Off + op2Size;
			}

		} catch (IndexOutOfBoundsException e) {
            // Only IndexOutOfBoundsException is turned into a primitive failure; other exceptions,
            // such as a null body array, propagate to the caller through the throws clause.
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}

		// The source object is returned, not the destination, even though only the destination
		// changes.
		return op1Rt;
	}

	/* *************************************************************************
	 * Array At
	 * ************************************************************************/
	public static RtObject floatAt(RtObject rcvr, RtObject arg1)
			throws Throwable {

		try {
			// The index is one-based, so an argument of 1 reads body element [0].
			int c = (int) arg1.getLongValue();
			// The element is boxed into a fresh runtime object each call; an index of 0 or past
			// the end raises ArrayIndexOutOfBoundsException, which the catch below turns into
			// _primFail.
			return new RtObject(rcvr.objBodyDoubleArray()[c - 1]);
		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}
	}

	/* *************************************************************************
	 * Array At Put
	 * ************************************************************************/
	public static RtObject floatAtPut(RtObject rcvr, RtObject arg1,
			RtObject arg2) throws Throwable {

		try {
					// The index is one-based like floatAt, so an argument of 3 writes body element
					// [2].
					int c = (int) arg1.getLongValue();
			// The value is read as a double from arg2 before the store, so a non-float argument is
			// converted by getDoubleValue rather than rejected here.
			rcvr.objBodyDoubleArray()[c - 1] = arg2.getDoubleValue();
			// The stored value object is returned rather than the receiver.
			return arg2;
		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}
	}

	/* *************************************************************************
	 * Array Add
	 * ************************************************************************/
	public static final RtObject fsAdd(RtObject op1Rt, RtObject len,
			RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt,
			RtObject op2SizeRt, RtObject op2OffRt) throws Throwable {

		int count = (int) len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double[] op2 = op2Rt.objBodyDoubleArray();
		int op1Size = (int) op1SizeRt.getLongValue();
		int op2Size = (int) op2SizeRt.getLongValue();
		int op1Off = (int) op1OffRt.getLongValue() - 1;
		int op2Off = (int) op2OffRt.getLongValue() - 1;

		try {

			for (int i = 0; i < count; i++) {
				// Accumulates in place into the second array: each strided op2 element becomes
				// itself plus the matching op1 element, and op1 is only read.
				op2[op2Off] = op1[op1Off] + op2[op2Off];
				op1Off = op1Off + op1Size;
				op2Off = op2Off + op2Size;
			}

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}

		return op1Rt;
	}

	/* *************************************************************************
	 * Array Complex Multiply
	 * ************************************************************************/
	public static final RtObject fsCmplxMult(RtObject op1Rt, RtObject len,
			RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt,
			RtObject op2SizeRt, RtObject op2OffRt) throws Throwable {

		int count = (int) len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double[] op2 = op2Rt.objBodyDoubleArray();
		int op1Size = (int) op1SizeRt.getLongValue();
		int op2Size = (int) op2SizeRt.getLongValue();
		int op1Off = (int) op1OffRt.getLongValue() - 1;
		int op2Off = (int) op2OffRt.getLongValue() - 1;

		try {

			for (int i = 0; i < count; i++) {
				// Each step reads a complex pair at the current offset and the next slot, so an
				// offset pointing at the last element fails on the +1 read; a stride of 2 walks
				// densely packed pairs.
				double a = op1[op1Off];
				double b = op1[op1Off + 1];
				double c = op2[op2Off];
				double d = op2[op2Off + 1];

				// Both parts are computed from the saved a, b, c and d before either is stored, so
				// writing the real part never disturbs the imaginary result; for (1+2i)(3+4i) this
				// gives real 3-8=-5 and imaginary 4+6=10.
				op2[op2Off] = a * c - b * d;
				op2[op2Off + 1] = a * d + b * c;

				op1Off += op1Size;
				op2Off += op2Size;
			}

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}
		return op1Rt;
	}

	/* *************************************************************************
	 * Array Complex Reciprical
	 * ************************************************************************/
	public static final RtObject fsCmplxRecip(RtObject op1Rt, RtObject len,
			RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt,
			RtObject op2SizeRt, RtObject op2OffRt) throws Throwable {

		int count = (int) len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double[] op2 = op2Rt.objBodyDoubleArray();
		int op1Size = (int) op1SizeRt.getLongValue();
		int op2Size = (int) op2SizeRt.getLongValue();
		int op1Off = (int) op1OffRt.getLongValue() - 1;
		int op2Off = (int) op2OffRt.getLongValue() - 1;

		try {

			for (int i = 0; i < count; i++) {
				double a = op1[op1Off];
				double b = op1[op1Off + 1];
				// Here c holds the squared magnitude a*a+b*b rather than an op2 value; the
				// reciprocal is the conjugate divided by it, so 3+4i gives c=25 and a result of
				// 0.12-0.16i.
				double c = a * a + b * b;
				// A zero pair makes c zero and both results 0.0/0.0, which is NaN in double
				// arithmetic and raises no exception.
				op2[op2Off] = a / c;
				op2[op2Off + 1] = -b / c;
				op1Off += op1Size;
				op2Off += op2Size;
			}

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}

		return op1Rt;
	}
	
	/* *************************************************************************
	 * Array Cosine
	 * ************************************************************************/
	public static final RtObject fsCosine(RtObject op1Rt, RtObject len,
			RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt,
			RtObject op2SizeRt, RtObject op2OffRt) throws Throwable {

		int count = (int) len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double[] op2 = op2Rt.objBodyDoubleArray();
		int op1Size = (int) op1SizeRt.getLongValue();
		int op2Size = (int) op2SizeRt.getLongValue();
		int op1Off = (int) op1OffRt.getLongValue() - 1;
		int op2Off = (int) op2OffRt.getLongValue() - 1;

		try {

			for (int i = 0; i < count; i++) {

				// Math.cos takes its argument in radians, so an input of Math.PI stores -1.0.
				op2[op2Off] = Math.cos(op1[op1Off]);
				op1Off = op1Off + op1Size;
				op2Off = op2Off + op2Size;

			}

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}

		return op1Rt;
	}

	/* *************************************************************************
	 * Array Divide
	 * ************************************************************************/
	public static final RtObject fsDivide(RtObject op1Rt, RtObject len,
			RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt,
			RtObject op2SizeRt, RtObject op2OffRt) throws Throwable {

		int count = (int) len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double[] op2 = op2Rt.objBodyDoubleArray();
		int op1Size = (int) op1SizeRt.getLongValue();
		int op2Size = (int) op2SizeRt.getLongValue();
		int op1Off = (int) op1OffRt.getLongValue() - 1;
		int op2Off = (int) op2OffRt.getLongValue() - 1;

		try {

			for (int i = 0; i < count; i++) {
				// The op1 element is the divisor and the op2 element the dividend, so op2 8 and
				// op1 2 store 4; a zero divisor gives Infinity or NaN rather than an exception.
				op2[op2Off] = op2[op2Off] / op1[op1Off];
				op1Off = op1Off + op1Size;
				op2Off = op2Off + op2Size;
			}

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}

		return op1Rt;
	}

	/* *************************************************************************
	 * Array DivideRev
	 * ************************************************************************/
	public static final RtObject fsDivideRev(RtObject op1Rt, RtObject len,
			RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt,
			RtObject op2SizeRt, RtObject op2OffRt) throws Throwable {

		int count = (int) len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double[] op2 = op2Rt.objBodyDoubleArray();
		int op1Size = (int) op1SizeRt.getLongValue();
		int op2Size = (int) op2SizeRt.getLongValue();
		int op1Off = (int) op1OffRt.getLongValue() - 1;
		int op2Off = (int) op2OffRt.getLongValue() - 1;

		try {

			for (int i = 0; i < count; i++) {
				// This reverses fsDivide: op1 is the dividend and the old op2 element the divisor,
				// so op1 8 and op2 2 store 4.
				op2[op2Off] = op1[op1Off] / op2[op2Off];
				op1Off = op1Off + op1Size;
				op2Off = op2Off + op2Size;
			}

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}
		return op1Rt;
	}

	/* *************************************************************************
	 * Array Fill
	 * ************************************************************************/
	public static final RtObject fsFill(RtObject op1Rt, RtObject len,
			RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt)
			throws Throwable {

		int count = (int) len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double op2 = op2Rt.getDoubleValue();
		// The fill starts from zero, not from op2, so the first written element is always 0.0 when
		// count is positive.
		double value = 0.0;
		int op1Size = (int) op1SizeRt.getLongValue();
		int op1Off = (int) op1OffRt.getLongValue() - 1;

		try {

			for (int i = 0; i < count; i++) {
				op1[op1Off] = value;
				op1Off = op1Off + op1Size;
				// The step is added after each store, producing a ramp: op2 0.5 and count 4 write
				// 0.0, 0.5, 1.0, 1.5; repeated addition lets rounding error build up over long
				// fills.
				value = value + op2;
			}

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}

		return op1Rt;
	}

	/* *************************************************************************
	 * Array Log
	 * ************************************************************************/
	public static final RtObject fsLog(RtObject op1Rt, RtObject len,
			RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt,
			RtObject op2SizeRt, RtObject op2OffRt) throws Throwable {

		int count = (int) len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double[] op2 = op2Rt.objBodyDoubleArray();
		int op1Size = (int) op1SizeRt.getLongValue();
		int op2Size = (int) op2SizeRt.getLongValue();
		int op1Off = (int) op1OffRt.getLongValue() - 1;
		int op2Off = (int) op2OffRt.getLongValue() - 1;

		try {

			for (int i = 0; i < count; i++) {

				// Math.log10 is the base-ten logarithm: 100 stores 2, zero stores negative
				// Infinity and a negative input stores NaN.
				op2[op2Off] = Math.log10(op1[op1Off]);
				op1Off = op1Off + op1Size;
				op2Off = op2Off + op2Size;

			}

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}

		return op1Rt;
	}

	/* *************************************************************************
	 * Array Magnitude Squared
	 * ************************************************************************/
	public static final RtObject fsMagSquared(RtObject op1Rt, RtObject len,
			RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt,
			RtObject op2SizeRt, RtObject op2OffRt) throws Throwable {

		int count = (int) len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double[] op2 = op2Rt.objBodyDoubleArray();
		int op1Size = (int) op1SizeRt.getLongValue();
		int op2Size = (int) op2SizeRt.getLongValue();
		int op1Off = (int) op1OffRt.getLongValue() - 1;
		int op2Off = (int) op2OffRt.getLongValue() - 1;

		try {

			for (int i = 0; i < count; i++) {

				// Reads the real and imaginary parts of one complex pair and stores a single real
				// result per pair, so 3+4i stores 25; op2 usually uses a stride of 1 while op1
				// uses 2.
				double x = op1[op1Off];
				double y = op1[op1Off + 1];
				op2[op2Off] = x * x + y * y;

				op1Off = op1Off + op1Size;
				op2Off = op2Off + op2Size;
			}

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}

		return op1Rt;
	}
	
	/* *************************************************************************
	 * Array  Max
	 * ************************************************************************/	
	public static final RtObject fsMax(RtObject op1Rt, RtObject len, 
						RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt) 
						throws Throwable {
		
		int count = (int)len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double[] op2 = op2Rt.objBodyDoubleArray();
		int op1Size = (int)op1SizeRt.getLongValue();
		int op1Off = (int)op1OffRt.getLongValue()-1;
		try {
		// The first element is read before the loop, so even a count of zero needs a valid start
		// offset and then returns index 1 with that element as the maximum.
		double max = op1[op1Off];
		int index = 1;

		
			for (int i=0;i<count;i++) {	
				// The comparison is strict, so on ties the earliest position is kept, and a NaN
				// element never replaces the current maximum.
				if(op1[op1Off] > max) {
					max = op1[op1Off];
					// The returned index counts steps from 1, not array positions, so with stride
					// 2 the element at [4] reports index 3.
					index = i + 1;
				}
					
				op1Off = op1Off + op1Size;
			}
					
			// The maximum is delivered through slot [0] of the op2 array, regardless of any
			// offset, while the index is the method's return value.
			op2[0] = max;
			return new RtObject(index);

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}
	}

	/* *************************************************************************
	 * Array  Mean
	 * ************************************************************************/	
	public static final RtObject fsMean(RtObject op1Rt, RtObject len, 
						RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt) 
						throws Throwable {
		
		int count = (int)len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double[] op2 = op2Rt.objBodyDoubleArray();
		int op1Size = (int)op1SizeRt.getLongValue();
		int op1Off = (int)op1OffRt.getLongValue()-1;
		double sum=0.0;
		
		try {
		
			for (int i=0;i<count;i++) {	
				// The sum walks the strided elements like every other reduction here.
				sum+=op1[op1Off];
				op1Off = op1Off + op1Size;
			}
					
			// The sum is a double and count an int, so a count of zero gives NaN rather than an
			// ArithmeticException.
			op2[0] = sum/count;
			// The mean travels back only through op2[0]; the returned object is the source array.
			return op1Rt;	

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}
	}

	/* *************************************************************************
	 * Array  Min
	 * ************************************************************************/	
	public static final RtObject fsMin(RtObject op1Rt, RtObject len, 
						RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt) 
						throws Throwable {
		
		int count = (int)len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double[] op2 = op2Rt.objBodyDoubleArray();
		int op1Size = (int)op1SizeRt.getLongValue();
		int op1Off = (int)op1OffRt.getLongValue()-1;
		try {
		// As in fsMax, the start element is read before the loop and must exist even when count is
		// zero.
		double min = op1[op1Off];
		int index = 1;
		
		
			for (int i=0;i<count;i++) {	
				// Strict less-than keeps the first position on ties; values 5, 2, 2 report index
				// 2.
				if(op1[op1Off] < min) {
					min = op1[op1Off];
					index = i + 1;
				}
					
				op1Off = op1Off + op1Size;
			}
					
			op2[0] = min;
			// The index is one-based in steps of the walk and the minimum itself goes to op2[0].
			return new RtObject(index);

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}
	}
	
	/* *************************************************************************
	 * Array Multiplication
	 * ************************************************************************/
	public static final RtObject fsMult(RtObject op1Rt, RtObject len,
			RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt,
			RtObject op2SizeRt, RtObject op2OffRt) throws Throwable {

		int count = (int) len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double[] op2 = op2Rt.objBodyDoubleArray();
		int op1Size = (int) op1SizeRt.getLongValue();
		int op2Size = (int) op2SizeRt.getLongValue();
		int op1Off = (int) op1OffRt.getLongValue() - 1;
		int op2Off = (int) op2OffRt.getLongValue() - 1;

		try {

			for (int i = 0; i < count; i++) {
				// Multiplies into op2 in place, with op1 read only.
				op2[op2Off] = op1[op1Off] * op2[op2Off];
				op1Off = op1Off + op1Size;
				op2Off = op2Off + op2Size;
			}

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}

		return op1Rt;
	}

	/* *************************************************************************
	 * Array Negate
	 * ************************************************************************/
	public static final RtObject fsNegate(RtObject op1Rt, RtObject len,
			RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt,
			RtObject op2SizeRt, RtObject op2OffRt) throws Throwable {

		int count = (int) len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double[] op2 = op2Rt.objBodyDoubleArray();
		int op1Size = (int) op1SizeRt.getLongValue();
		int op2Size = (int) op2SizeRt.getLongValue();
		int op1Off = (int) op1OffRt.getLongValue() - 1;
		int op2Off = (int) op2OffRt.getLongValue() - 1;

		try {

			for (int i = 0; i < count; i++) {
				// Negation flips the sign bit, so 0.0 becomes -0.0 and NaN stays NaN.
				op2[op2Off] = -op1[op1Off];
				op1Off = op1Off + op1Size;
				op2Off = op2Off + op2Size;
			}

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}

		return op1Rt;
	}
	
	/* *************************************************************************
	 * Array Phase
	 * ************************************************************************/	
	public static final RtObject fsPhase(RtObject op1Rt, RtObject len, 
						RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt, 
						RtObject op2SizeRt, RtObject op2OffRt) 
						throws Throwable {
		
		int count = (int)len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double[] op2 = op2Rt.objBodyDoubleArray();
		int op1Size = (int)op1SizeRt.getLongValue();
		int op2Size = (int)op2SizeRt.getLongValue();
		int op1Off = (int)op1OffRt.getLongValue()-1;
		int op2Off = (int)op2OffRt.getLongValue()-1;
		
		try {
		
			for (int i=0;i<count;i++) {	
				// Stores the arc tangent of imaginary over real, which lies within minus to plus
				// half pi; (1,1) and (-1,-1) both store pi/4, a zero real part gives plus or minus
				// half pi, and a zero pair gives NaN.
				op2[op2Off] = Math.atan(op1[op1Off+1]/op1[op1Off]);	
				
				op1Off = op1Off + op1Size;
				op2Off = op2Off + op2Size;
			}
			
			return op1Rt;

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}
	}
	
	/* *************************************************************************
	 * Array Replace Complex Zeros
	 * ************************************************************************/	
	public static final RtObject fsReplaceComplexZeros(RtObject op1Rt, RtObject len, 
						RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt) 
						throws Throwable {
		
		int count = (int)len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double op2 = op2Rt.getDoubleValue();
		int op1Size = (int)op1SizeRt.getLongValue();
		int op1Off = (int)op1OffRt.getLongValue()-1;
		
		try {
		
			for (int i=0;i<count;i++) {	
				// The non-short-circuit & evaluates both comparisons every time, so the imaginary
				// slot is always read; == 0 matches both 0.0 and -0.0.
				if((op1[op1Off] == 0 )&(op1[op1Off+1] == 0)) {
					// Only pairs whose real and imaginary parts are both zero are replaced, and
					// both parts receive the same op2 value, so 0+0i with op2 1e-9 becomes
					// 1e-9+1e-9i.
					op1[op1Off] = op2;
					op1[op1Off + 1] = op2;
				}
					
				op1Off = op1Off + op1Size;
			}
				
			return op1Rt;

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}
	}
	
	/* *************************************************************************
	 * Array Replace Negatives
	 * ************************************************************************/	
	public static final RtObject fsReplaceNegatives(RtObject op1Rt, RtObject len, 
						RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt) 
						throws Throwable {
		
		int count = (int)len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double op2 = op2Rt.getDoubleValue();
		int op1Size = (int)op1SizeRt.getLongValue();
		int op1Off = (int)op1OffRt.getLongValue()-1;
		
		try {
		
			for (int i=0;i<count;i++) {	
				// Only values strictly below zero are replaced; -0.0 compares equal to zero and
				// NaN compares false, so neither is touched.
				if(op1[op1Off] < 0)
					op1[op1Off] = op2;
				
				op1Off = op1Off + op1Size;
			}
				
			return op1Rt;

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}
	}
	
	/* *************************************************************************
	 * Array Replace Real Zeros
	 * ************************************************************************/	
	public static final RtObject fsReplaceRealZeros(RtObject op1Rt, RtObject len, 
						RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt) 
						throws Throwable {
		
		int count = (int)len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double op2 = op2Rt.getDoubleValue();
		int op1Size = (int)op1SizeRt.getLongValue();
		int op1Off = (int)op1OffRt.getLongValue()-1;
		
		try {
		
			for (int i=0;i<count;i++) {	
				// The test matches 0.0 and -0.0 alike, and values merely close to zero are left as
				// they are.
				if(op1[op1Off] == 0)
					op1[op1Off] = op2;
				
				op1Off = op1Off + op1Size;
			}
					
			return op1Rt;

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}
	}
	
	/* *************************************************************************
	 * Array  Root mean square
	 * ************************************************************************/	
	public static final RtObject fsRms(RtObject op1Rt, RtObject len, 
						RtObject op1SizeRt, RtObject op1OffRt) 
						throws Throwable {
		
		int count = (int)len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		int op1Size = (int)op1SizeRt.getLongValue();
		int op1Off = (int)op1OffRt.getLongValue()-1;
        double sum = 0.0;
        
        try {
        
        	for (int i=0;i<count;i++) {	
				double x = op1[op1Off];
				// Squares are summed in one pass; values 3 and 4 give a sum of 25.
				sum += x*x;
				op1Off = op1Off + op1Size;
			}
		
			// The root mean square is returned as a new runtime object rather than written into an
			// array, so 3 and 4 give sqrt(25/2) about 3.54; a count of zero gives NaN.
			return new RtObject(Math.sqrt(sum/count));

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}
	}

	/* *************************************************************************
	 * Array	Scale
	 * ************************************************************************/	
	public static final RtObject fsScale(RtObject op1Rt, RtObject len, 
						RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt)
						throws Throwable {
		
		int count = (int)len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double op2 = op2Rt.getDoubleValue();
		int op1Size = (int)op1SizeRt.getLongValue();
		int op1Off = (int)op1OffRt.getLongValue()-1;
		
		try {
		
			for (int i=0;i<count;i++) {	
				// Multiplies each strided element in place by the single scalar read from op2.
				op1[op1Off] =  op1[op1Off]*op2;
				
				op1Off = op1Off + op1Size;
			}
					
			return op1Rt;

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}
	}
	
	/* *************************************************************************
	 * Array Sine
	 * ************************************************************************/	
	public static final RtObject fsSine(RtObject op1Rt, RtObject len, 
						RtObject op1SizeRt, RtObject op1OffRt, 
						RtObject op2Rt, 
					    RtObject op2SizeRt, RtObject op2OffRt) 
					    throws Throwable {
		
		int count = (int)len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double[] op2 = op2Rt.objBodyDoubleArray();
		int op1Size = (int)op1SizeRt.getLongValue();
		int op2Size = (int)op2SizeRt.getLongValue();
		int op1Off = (int)op1OffRt.getLongValue()-1;
		int op2Off = (int)op2OffRt.getLongValue()-1;

		try {
		
			for (int i=0;i<count;i++) {	
				// Math.sin takes radians, so Math.PI/2 stores 1.0.
				op2[op2Off] = Math.sin(op1[op1Off]);	
				op1Off = op1Off + op1Size;
				op2Off = op2Off + op2Size;
			}
			
			return op1Rt;

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}
	}
	
	/* *************************************************************************
	 * Array  Square Root
	 * ************************************************************************/	
	public static final RtObject fsSqRoot(RtObject op1Rt, RtObject len, 
						RtObject op1SizeRt, RtObject op1OffRt, 
						RtObject op2Rt, 
					    RtObject op2SizeRt, RtObject op2OffRt) 
					    throws Throwable {
		
		int count = (int)len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double[] op2 = op2Rt.objBodyDoubleArray();
		int op1Size = (int)op1SizeRt.getLongValue();
		int op2Size = (int)op2SizeRt.getLongValue();
		int op1Off = (int)op1OffRt.getLongValue()-1;
		int op2Off = (int)op2OffRt.getLongValue()-1;

		try {
		
			for (int i=0;i<count;i++) {	
				// Math.sqrt returns NaN for negative inputs and keeps the sign of -0.0.
				op2[op2Off] = Math.sqrt(op1[op1Off]);	
				op1Off = op1Off + op1Size;
				op2Off = op2Off + op2Size;
			}
			
			return op1Rt;

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}
	}
	

	/* *************************************************************************
	 * Array Offset
	 * ************************************************************************/	
	public static final RtObject fsOffset(RtObject op1Rt, RtObject len, 
						RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt)
						throws Throwable {
	
		int count = (int)len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double op2 = op2Rt.getDoubleValue();
		int op1Size = (int)op1SizeRt.getLongValue();
		int op1Off = (int)op1OffRt.getLongValue()-1;
		
		try {
		
			for (int i=0;i<count;i++) {	
				// Adds the scalar op2 to each strided element in place, the additive counterpart
				// of fsScale.
				op1[op1Off] =  op1[op1Off]+op2;
				op1Off = op1Off + op1Size;
			}
					
			return op1Rt;

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}
	}

	/* *************************************************************************
	 * Array Standard Deviation
	 * ************************************************************************/	
	public static final RtObject fsStdDev(RtObject op1Rt, RtObject len, 
						RtObject op1SizeRt, RtObject op1OffRt) 
						throws Throwable {
		
		int count = (int)len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		int op1Size = (int)op1SizeRt.getLongValue();
		int op1Off = (int)op1OffRt.getLongValue()-1;
		double avg = 0.0;
		
		try {
		for(int i=0;i<count;i++) {
			// The first pass only sums the elements to find the mean; the division by count
			// follows the loop.
			avg +=op1[op1Off];
			op1Off = op1Off + op1Size;
		}
		
		avg = avg/count;
		// The offset was advanced by the first pass and must be reset to the start before the
		// second, or the deviation pass would read past the data.
		op1Off = (int)op1OffRt.getLongValue()-1;
        double sum = 0.0;
        
        
        	for (int i=0;i<count;i++) {	
				double x = op1[op1Off] - avg;
				// Squared deviations from the mean are accumulated in the second pass.
				sum += x*x;
				op1Off = op1Off + op1Size;
			}
		
			// Divides by count, not count minus one, giving the population deviation: values
			// 2,4,4,4,5,5,7,9 have mean 5, squared deviations summing to 32, and a result of
			// sqrt(32/8)=2.
			return new RtObject(Math.sqrt(sum/count));

		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}
	}
	
	/* *************************************************************************
	 * Array ComplexQuadraticCorrection
	 * ************************************************************************/	
	public static final RtObject fsCmpxQuadCorrect(RtObject op1Rt, RtObject len, 
						RtObject op1SizeRt, RtObject op1OffRt, RtObject op2Rt)
						throws Throwable {
		
		int count = (int)len.getLongValue();
		double[] op1 = op1Rt.objBodyDoubleArray();
		double op2 = op2Rt.getDoubleValue();
		int op1Size = (int)op1SizeRt.getLongValue();
		int op1Off = (int)op1OffRt.getLongValue()-1;
		
		try {
			for (int i = 0; i< count;i++) {	
				// Adds the imaginary part times op2 to the real part and leaves the imaginary part
				// unchanged, so 1+2i with op2 0.5 becomes 2+2i.
				op1[op1Off] = op1[op1Off+1]*op2+op1[op1Off];	
				op1Off = op1Off + op1Size;
			}
			
			return op1Rt;
		
		} catch (IndexOutOfBoundsException e) {
            RtDebugger.queueWalkback("Index Out Of Bounds", e);
            return RtFixedObjects._primFail;        
		}
	}
}
