/*
 * Float primitives over RtObject doubles, built on java.lang.Math and the bit layout of IEEE
 * doubles. Binary operations first mask arg.shape() with 9 and answer _primFail when neither bit
 * is set. Otherwise both operands are read through getDoubleValue and the result is wrapped in a
 * new RtObject. Unary operations, and primFloatFromInt and primFloatTimesTwoPower, read their
 * values without this check.
 */
package pelvono.lang.primitives;

import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

public class FloatPrims {

    public static RtObject primFloatAdd(RtObject rcvr, RtObject arg) {
        // Mask 9 tests bits 1 and 8, and either bit lets the argument through. Shape 8 passes
        // because 8 & 9 = 8, while shape 6 fails because 6 & 9 = 0.
        if ((arg.shape() & 9) == 0) {
            return RtFixedObjects._primFail;
        }
        double value = rcvr.getDoubleValue() + arg.getDoubleValue();
        return new RtObject(value);
    }

    public static RtObject primFloatFromInt(RtObject rcvr, RtObject arg) {
        // Long values above 2^53 in size can lose precision when converted to double.
        double value = arg.getLongValue();
        return new RtObject(value);
    }

    public static RtObject primFloatMult(RtObject rcvr, RtObject arg) {
        if ((arg.shape() & 9) == 0) {
            return RtFixedObjects._primFail;
        }
        double value = rcvr.getDoubleValue() * arg.getDoubleValue();
        return new RtObject(value);
    }

    public static RtObject primFloatPower(RtObject rcvr, RtObject arg) {
        if ((arg.shape() & 9) == 0) {
            return RtFixedObjects._primFail;
        }
        // Math.pow(x, 0) gives 1.0 even when x is NaN.
        double value = Math.pow(rcvr.getDoubleValue(), arg.getDoubleValue());
        return new RtObject(value);
    }

    public static RtObject primFloatSub(RtObject rcvr, RtObject arg) {
        if ((arg.shape() & 9) == 0) {
            return RtFixedObjects._primFail;
        }
        double value = rcvr.getDoubleValue() - arg.getDoubleValue();
        return new RtObject(value);
    }

    public static RtObject primFloatDivide(RtObject rcvr, RtObject arg) {
        if ((arg.shape() & 9) == 0) {
            return RtFixedObjects._primFail;
        }
        // Division by zero does not fail: 1.0 / 0.0 gives Infinity and 0.0 / 0.0 gives NaN.
        double value = rcvr.getDoubleValue() / arg.getDoubleValue();
        return new RtObject(value);
    }

    public static RtObject primFloatLn(RtObject rcvr) {
        double value = rcvr.getDoubleValue();
        // A negative value gives NaN, and zero gives -Infinity.
        return new RtObject(Math.log(value));
    }

    public static RtObject primFloatExp(RtObject rcvr) {
        double value = rcvr.getDoubleValue();
        return new RtObject(Math.exp(value));
    }

    public static RtObject primFloatTruncated(RtObject rcvr) {
        double value = rcvr.getDoubleValue();
        // Truncation goes toward zero, so 2.7 gives 2 and -2.7 gives -2. Math.round maps NaN to 0
        // and clamps beyond the long range.
        return RtObject.newInteger(Math.round(value < 0 ? Math.ceil(value) : Math.floor(value)));
    }

    public static RtObject primFloatArcTan(RtObject rcvr) {
        double value = rcvr.getDoubleValue();
        return new RtObject(Math.atan(value));
    }

    public static RtObject primFloatSqrt(RtObject rcvr) {
        double value = rcvr.getDoubleValue();
        return new RtObject(Math.sqrt(value));
    }

    public static RtObject primFloatTimesTwoPower(RtObject rcvr, RtObject arg) {
        double exponent = arg.getDoubleValue();
        // The exponent is not rounded, so 3.0 with exponent 0.5 gives about 4.24. Large exponents
        // overflow to Infinity.
        double result = Math.pow(2, exponent) * rcvr.getDoubleValue();
        return new RtObject(result);
    }

    public static RtObject primFloatCos(RtObject rcvr) {
        double value = rcvr.getDoubleValue();
        return new RtObject(Math.cos(value));
    }

    public static RtObject primFloatSin(RtObject rcvr) {
        double value = rcvr.getDoubleValue();
        return new RtObject(Math.sin(value));
    }

    public static RtObject primFloatTan(RtObject rcvr) {
        double value = rcvr.getDoubleValue();
        return new RtObject(Math.tan(value));
    }

    public static RtObject primFloatRandom(RtObject rcvr) {
        double value = rcvr.getDoubleValue();
        // For a positive receiver the result lies in [0, value); for a negative one it lies in
        // (value, 0].
        return new RtObject((Math.random() * value));
    }

    public static RtObject primFloatLessThan(RtObject rcvr, RtObject arg) {
        if ((arg.shape() & 9) == 0) {
            return RtFixedObjects._primFail;
        }
        // The comparison is false whenever either side is NaN.
        if (rcvr.getDoubleValue() < arg.getDoubleValue()) {
            return RtFixedObjects._true;
        } else {
            return RtFixedObjects._false;
        }
    }

    public static RtObject primFloatEquals(RtObject rcvr, RtObject arg) {
        if ((arg.shape() & 9) == 0) {
            return RtFixedObjects._primFail;
        }
        // Double.compare makes NaN equal to NaN and keeps 0.0 apart from -0.0, unlike ==.
        if (Double.compare(rcvr.getDoubleValue(), arg.getDoubleValue()) == 0) {
            return RtFixedObjects._true;
        } else {
            return RtFixedObjects._false;
        }
    }

    public static RtObject primFloatSignificand(RtObject rcvr) {
        // Only the 52 stored fraction bits are kept, without the implicit leading 1. So 1.0 and
        // 2.0 both give 0, and 1.5 gives 2^51.
        long mantissa = Double.doubleToLongBits(rcvr.getDoubleValue()) & 0x000FFFFFFFFFFFFFL;
        return RtObject.newInteger(mantissa);
    }

    public static RtObject primFloatExponent(RtObject rcvr) {
        // The sign bit is masked off, leaving the biased exponent: 1.0 and -1.0 both give 1023.
        long exponent = (Double.doubleToLongBits(rcvr.getDoubleValue()) >> 52) & 0x7FF;
        // Zero and subnormals give 0, while NaN and the infinities give 2047.
        return RtObject.newInteger(exponent);
    }

    /**
     * Only finite values answer true.
     */
    public static RtObject primFloatValid(RtObject rcvr) {
        // Check for NaN
        if (Double.isNaN(rcvr.getDoubleValue())) {
            return RtFixedObjects._false;
        }

        // Check for Inf
        if (Double.isInfinite(rcvr.getDoubleValue())) {
            return RtFixedObjects._false;
        }
        
        return RtFixedObjects._true;
    }
}
