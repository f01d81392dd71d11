package pelvono.lang.primitives;

import java.math.BigInteger;

import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

/**
 * Static integer primitives. A binary primitive here returns the shared _primFail object when its
 * argument does not carry the small-int mark; it does not throw.
 */
public class IntegerPrims {

    public static RtObject primIntegerAdd(RtObject rcvr, RtObject arg1){
        // Bit 0 of shape marks a small int. Any other argument fails before its long value is
        // read.
        if ((arg1.shape() & 1) != 1) {    // test for small int
            return RtFixedObjects._primFail;
        }
        try {
            // addExact throws on long overflow, and the catch recomputes the sum exactly. For
            // example, Long.MAX_VALUE + 1 gives a BigInteger of 2^63.
            long c = Math.addExact(rcvr.getLongValue(), arg1.getLongValue());
            return RtObject.newInteger(c);
        } catch (ArithmeticException e) {
            // The operands are read again from the objects, because the overflowed sum was never
            // produced.
            BigInteger op1b = BigInteger.valueOf(rcvr.getLongValue());
            BigInteger op2b = BigInteger.valueOf(arg1.getLongValue());
            return RtObject.newBigInteger(op1b.add(op2b));
        }
    }

    // inplace up opereator (action primitive, +=)...
    public static RtObject primIntegerInc(RtObject rcvr, RtObject arg1){
        if ((arg1.shape() & 1) != 1) {    // test for small int
            return RtFixedObjects._primFail;
        }
        long c;
        try {
            c = Math.addExact(rcvr.getLongValue(), arg1.getLongValue());
        } catch (ArithmeticException e) {
            return RtFixedObjects._primFail;
        }
        // The receiver is mutated in place and returned, so every holder of rcvr sees the new
        // value. Unlike primIntegerAdd, this has no BigInteger path: a sum beyond the long range
        // fails the primitive and leaves the receiver as it was.
        rcvr.setLongValue(c);
        return rcvr;
    }

    public static RtObject primIntegerNew(RtObject rcvr){
        // Returns a distinct object holding the same long value.
        return new RtObject(rcvr.getLongValue());
    }

    public static RtObject primIntegerReplace(RtObject rcvr, RtObject arg1){
        // Mutates the receiver. The argument is not checked for the small-int mark.
        rcvr.setLongValue(arg1.getLongValue());
        return rcvr;
    }

    public static RtObject primIntegerMult(RtObject rcvr, RtObject arg1){
        if ((arg1.shape() & 1) != 1) {    // test for small int
            return RtFixedObjects._primFail;
        }
        try {
            // For example, 2^32 * 2^32 overflows a long and comes back as a BigInteger of 2^64.
            long c = Math.multiplyExact(rcvr.getLongValue(), arg1.getLongValue());
            return RtObject.newInteger(c);
        } catch (ArithmeticException e) {
            BigInteger op1b = BigInteger.valueOf(rcvr.getLongValue());
            BigInteger op2b = BigInteger.valueOf(arg1.getLongValue());
            return RtObject.newBigInteger(op1b.multiply(op2b));
        }
    }

    public static RtObject primIntegerSub(RtObject rcvr, RtObject arg1){
        if ((arg1.shape() & 1) != 1) {    // test for small int
            return RtFixedObjects._primFail;
        }
        try {
            // For example, Long.MIN_VALUE - 1 overflows and comes back as a BigInteger.
            long c = Math.subtractExact(rcvr.getLongValue(), arg1.getLongValue());
            return RtObject.newInteger(c);
        } catch (ArithmeticException e) {
            BigInteger op1b = BigInteger.valueOf(rcvr.getLongValue());
            BigInteger op2b = BigInteger.valueOf(arg1.getLongValue());
            return RtObject.newBigInteger(op1b.subtract(op2b));
        }
    }

    public static RtObject primIntegerDivide(RtObject rcvr, RtObject arg1){
        if ((arg1.shape() & 1) != 1) {    // test for small int
            return RtFixedObjects._primFail;
        }
        // Long division truncates toward zero: -7 / 2 = -3. A zero argument throws
        // ArithmeticException out of this primitive.
        long c = rcvr.getLongValue() / arg1.getLongValue();
        return RtObject.newInteger(c);
    }

    public static RtObject primIntegerBitAnd(RtObject rcvr, RtObject arg1){
        if ((arg1.shape() & 1) != 1) {    // test for small int
            return RtFixedObjects._primFail;
        }
        long c = rcvr.getLongValue() & arg1.getLongValue();
        return RtObject.newInteger(c);
    }

    public static RtObject primIntegerNotEquals(RtObject rcvr, RtObject arg1){
        if ((arg1.shape() & 1) != 1) {    // test for small int
            return RtFixedObjects._primFail;
        }
        // Compares values, not object identity.
        if (rcvr.getLongValue() == arg1.getLongValue()) {
            return RtFixedObjects._false;
        } else {
            return RtFixedObjects._true;
        }
    }

    public static RtObject primIntegerBitXor(RtObject rcvr, RtObject arg1){
        if ((arg1.shape() & 1) != 1) {    // test for small int
            return RtFixedObjects._primFail;
        }
        long c = rcvr.getLongValue() ^ arg1.getLongValue();
        return RtObject.newInteger(c);
    }

    public static RtObject primIntegerQuo(RtObject rcvr, RtObject arg1){
        if ((arg1.shape() & 1) != 1) {    // test for small int
            return RtFixedObjects._primFail;
        }
        // Truncates toward zero, the same as primIntegerDivide.
        long c = rcvr.getLongValue() / arg1.getLongValue();
        return RtObject.newInteger(c);
    }

    public static RtObject primIntegerLessOrEqual(RtObject rcvr, RtObject arg1){
        if ((arg1.shape() & 1) != 1) {    // test for small int
            return RtFixedObjects._primFail;
        }
        if (rcvr.getLongValue() <= arg1.getLongValue()) {
            return RtFixedObjects._true;
        } else {
            return RtFixedObjects._false;
        }
    }

    public static RtObject primIntegerLessThan(RtObject rcvr, RtObject arg1){
        if ((arg1.shape() & 1) != 1) {    // test for small int
            return RtFixedObjects._primFail;
        }
        if (rcvr.getLongValue() < arg1.getLongValue()) {
            return RtFixedObjects._true;
        } else {
            return RtFixedObjects._false;
        }
    }

    public static RtObject primIntegerGreaterThan(RtObject rcvr, RtObject arg1){
        if ((arg1.shape() & 1) != 1) {    // test for small int
            return RtFixedObjects._primFail;
        }
        if (rcvr.getLongValue() > arg1.getLongValue()) {
            return RtFixedObjects._true;
        } else {
            return RtFixedObjects._false;
        }
    }

    public static RtObject primIntegerGreaterOrEqual(RtObject rcvr, RtObject arg1){
        if ((arg1.shape() & 1) != 1) {    // test for small int
            return RtFixedObjects._primFail;
        }
        if (rcvr.getLongValue() >= arg1.getLongValue()) {
            return RtFixedObjects._true;
        } else {
            return RtFixedObjects._false;
        }
    }

    public static RtObject primIntegerBitOr(RtObject rcvr, RtObject arg1){
        if ((arg1.shape() & 1) != 1) {    // test for small int
            return RtFixedObjects._primFail;
        }
        long c = rcvr.getLongValue() | arg1.getLongValue();
        return RtObject.newInteger(c);
    }

    public static RtObject primIntegerFF(RtObject rcvr, RtObject arg1){
        if ((arg1.shape() & 1) != 1) {    // test for small int
            return RtFixedObjects._primFail;
        }
        // Floored division: -7 // 2 = -4, where quo: truncates to -3.
        long c = Math.floorDiv(rcvr.getLongValue(), arg1.getLongValue());
        return RtObject.newInteger(c);
    }

    public static RtObject primIntegerBB(RtObject rcvr, RtObject arg1){
        if ((arg1.shape() & 1) != 1) {    // test for small int
            return RtFixedObjects._primFail;
        }
        // The result takes the sign of the argument: -7 \\ 2 = 1, where rem: gives -1.
        long c = Math.floorMod(rcvr.getLongValue(), arg1.getLongValue());
        return RtObject.newInteger(c);
    }

    public static RtObject primIntegerEquals(RtObject rcvr, RtObject arg1){
        if ((arg1.shape() & 1) != 1) {    // test for small int
            return RtFixedObjects._primFail;
        }
        if (rcvr.getLongValue() == arg1.getLongValue()) {
            return RtFixedObjects._true;
        } else {
            return RtFixedObjects._false;
        }
    }

    public static RtObject primIntegerBar(RtObject rcvr, RtObject arg1){
        if ((arg1.shape() & 1) != 1) {    // test for small int
            return RtFixedObjects._primFail;
        }
        // Same result as primIntegerBitOr.
        long c = rcvr.getLongValue() | arg1.getLongValue();
        return RtObject.newInteger(c);
    }

    public static RtObject primIntegerAt(RtObject rcvr, RtObject arg1){
        long value = rcvr.getLongValue();
        // Splits the low 32 bits into four bytes, most significant first. For example, 0x12345678
        // gives {0x12, 0x34, 0x56, 0x78}.
        byte[] c = { 
                (byte)(value >>> 24), (byte)(value >> 16 & 0xff),  (byte)(value >> 8 & 0xff),  (byte)(value & 0xff) };
        // Bytes are signed, so the answer is in -128..127 (0xFF gives -1). An index outside 0..3
        // throws ArrayIndexOutOfBoundsException.
        return RtObject.newInteger(c[(int)arg1.getLongValue()]);
    }

    public static RtObject primIntegerRem(RtObject rcvr, RtObject arg1){
        if ((arg1.shape() & 1) != 1) {    // test for small int
            return RtFixedObjects._primFail;
        }
        // The result takes the sign of the receiver: -7 % 2 = -1.
        long c = rcvr.getLongValue() % arg1.getLongValue();
        return RtObject.newInteger(c);
    }

    public static RtObject primIntegerBitShift(RtObject rcvr, RtObject arg1){
        long shift = arg1.getLongValue();
        long arg = rcvr.getLongValue();
        // A positive shift goes left. Zero and negative shifts take the right-shift branch.
        if (shift > 0L) {      
            long tmp; 
            if(arg >= 0L) {
                tmp = Long.highestOneBit(arg);
            } else {
                tmp = Long.highestOneBit(~arg);
            }
            // For arg 1, tmp is 1 and max is 63, so a shift of 62 stays a long and a shift of 63
            // becomes a BigInteger. For arg 0, max is 64.
            int max = Long.numberOfLeadingZeros(tmp);
            // shifting into the sign bit or beyond overflows a long
            if (max <= shift) {
                BigInteger op1 = BigInteger.valueOf(arg);
                return RtObject.newBigInteger(op1.shiftLeft((int)shift));
            } else {
                long d =  arg << (int)shift;
                return RtObject.newInteger(d);
            }
        } else {    
            // This is an arithmetic shift, so the sign is kept. The count is held at 63, since Java
            // uses only its low six bits: a shift of -64 gives 0 (or -1 for a negative value).
            long d =  arg >> (int) Math.min(63L, -shift);
            return RtObject.newInteger(d);
        }
    }    
}
