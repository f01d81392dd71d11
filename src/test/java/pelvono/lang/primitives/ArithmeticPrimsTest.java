/*
 * Exercises the arithmetic primitives through translated sends to test-package methods bound to
 * them, and also by calling them directly. The value helpers check the representation as well as
 * the number, showing whether a result stayed a small integer or became a BigInteger.
 */
package pelvono.lang.primitives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static pelvono.PelvonoTestApp.*;

import java.math.BigInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

/** IntegerPrims, RtBigInteger and FloatPrims. */
class ArithmeticPrimsTest {

	@BeforeAll
	static void boot() throws Exception {
		// Each method is only its primitive, so a failing primitive makes the send answer nil, as
		// the 3 + 1.5 check shows.
		start(packageStream("test", "", method("instance", "Integer", "+", primMethod(1, "primIntegerAdd", "/IntegerPrims"))
				+ method("instance", "BigInteger", "-", primMethod(1, "primSubtract", "/RtBigInteger"))
				+ method("instance", "Float", "+", primMethod(1, "primFloatAdd", "/FloatPrims"))
				+ method("instance", "Float", "truncated", primMethod(0, "primFloatTruncated", "/FloatPrims"))
				+ method("instance", "BigInteger", "mod:power:", primMethod(2, "primModPower", "/RtBigInteger"))));
	}

	static RtObject num(long n) { return RtObject.newInteger(n); }
	static RtObject big(BigInteger b) { return RtObject.newBigInteger(b); }
	static final BigInteger TWO63 = BigInteger.ONE.shiftLeft(63);
	static final RtObject FAIL = RtFixedObjects._primFail;

	/** A small integer (shape 1) of value v, or a big integer of exactly that value. */
	static void value(long v, RtObject o) { assertEquals(1, o.shape()); assertEquals(v, o.getLongValue()); }
	static void value(BigInteger v, RtObject o) { assertSame(RtFixedObjects.bigIntegerCf, o.classField()); assertEquals(v, o.objBody()); }

	@Test
	void translatedSendsOverflowIntoABigIntegerAndBack_aWrongArgumentTakesTheFailBranch() throws Throwable {
		// Long.MAX_VALUE + 1 is 2^63, which no long holds, so the sum comes back big. Subtracting
		// 1 brings it back to a small integer.
		RtObject sum = send(num(Long.MAX_VALUE), "+", num(1));
		value(TWO63, sum);
		value(Long.MAX_VALUE, send(sum, "-", num(1)));
		assertEquals(7.5, send(new RtObject(2.5), "+", num(5)).getDoubleValue());
		assertSame(RtFixedObjects._nil, send(num(3), "+", new RtObject(1.5)));
		// 1 << 40 is 1099511627776, and the console line names the class Integer, so the value
		// stayed small.
		send(global("RtSystem"), "writeToConsole:", num(1L << 40));
		awaitOutput("Integer 1099511627776\n");
	}

	@Test
	void floatTruncationGoesTowardZero() throws Throwable {
		value(-2, send(new RtObject(-2.7), "truncated"));
		value(2, send(new RtObject(2.7), "truncated"));
	}

	@Test
	void integerOverflowGoesBig_andBigResultsThatFitComeBackSmall() {
		value(TWO63.negate().subtract(BigInteger.ONE), IntegerPrims.primIntegerSub(num(Long.MIN_VALUE), num(1)));
		value(BigInteger.ONE.shiftLeft(64), IntegerPrims.primIntegerMult(num(1L << 32), num(1L << 32)));
		// 1 << 62 still fits in a long while 1 << 63 does not. -3 << 62 is -3 * 2^62, below
		// Long.MIN_VALUE, so it goes big, while -3 << 61 still fits.
		value(1L << 62, IntegerPrims.primIntegerBitShift(num(1), num(62)));
		value(TWO63, IntegerPrims.primIntegerBitShift(num(1), num(63)));
		value(BigInteger.valueOf(-3).shiftLeft(62), IntegerPrims.primIntegerBitShift(num(-3), num(62)));
		value(-3L << 61, IntegerPrims.primIntegerBitShift(num(-3), num(61)));
		// A negative count shifts right, so -20 by -2 gives -5, and shifting 1 right by 64 leaves
		// 0.
		value(-5, IntegerPrims.primIntegerBitShift(num(-20), num(-2)));
		value(0, IntegerPrims.primIntegerBitShift(num(1), num(-64)));
		value(5, RtBigInteger.primAdd(big(BigInteger.ONE.shiftLeft(64)), big(BigInteger.ONE.shiftLeft(64).negate().add(BigInteger.valueOf(5)))));
	}

	@Test
	void negativeNumbers_floorDivisionAndModuloFloor_theFloatExponentHasNoSign() {
		// -7 / 2 is -3.5. primIntegerFF floors it to -4, and primIntegerBB leaves -7 - (-4 * 2) =
		// 1. primIntegerQuo truncates to -3, and primIntegerRem leaves -1.
		value(-4, IntegerPrims.primIntegerFF(num(-7), num(2)));
		value(1, IntegerPrims.primIntegerBB(num(-7), num(2)));
		value(-3, IntegerPrims.primIntegerQuo(num(-7), num(2)));
		value(-1, IntegerPrims.primIntegerRem(num(-7), num(2)));
		// -1.0 has the biased IEEE 754 exponent 1023 of 1.0, because the sign bit is not part of
		// the exponent.
		value(1023, FloatPrims.primFloatExponent(new RtObject(-1.0)));
	}

	@Test
	void anArgumentOfTheWrongKindFailsThePrimitive() {
		assertSame(FAIL, IntegerPrims.primIntegerAdd(num(3), new RtObject(1.5)));
		assertSame(FAIL, IntegerPrims.primIntegerLessThan(num(3), new RtObject("x")));
		assertSame(FAIL, RtBigInteger.primAdd(big(TWO63), new RtObject(1.5)));
		assertSame(FAIL, FloatPrims.primFloatMult(new RtObject(2.0), new RtObject("x")));
		assertEquals(6.0, FloatPrims.primFloatMult(new RtObject(2.0), num(3)).getDoubleValue());
	}

	@Test
	void bigIntegerDivisionTruncates_moduloTakesTheArgumentsSign_bytesRoundTrip() {
		// -(2^70 + 1) / 2 is -(2^69 + 0.5). The division truncates it to -2^69, while primBB
		// answers 1, matching the sign of the positive argument.
		RtObject minus = big(BigInteger.ONE.shiftLeft(70).add(BigInteger.ONE).negate());
		value(BigInteger.ONE.shiftLeft(69).negate(), RtBigInteger.primDivide(minus, num(2)));
		value(1, RtBigInteger.primBB(minus, num(2)));
		value(BigInteger.ONE.shiftLeft(67), RtBigInteger.primShift(big(BigInteger.ONE.shiftLeft(70)), num(-3)));
		// 2^64 - 1 is eight 0xff bytes, and primFromBytes reads them back as the same positive
		// value.
		RtObject bytes = RtBigInteger.primAsBytes(big(BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE)));
		assertEquals(8, bytes.objBodyBytes().length); // no sign byte
		value(BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE), RtBigInteger.primFromBytes(null, bytes));
	}

	@Test
	void rsaKeyEncryptsAndDecryptsWithModPow() throws Throwable {
		RtObject key = RtBigInteger.primRsaKey(null, num(512));
		value(65537, key.instVarAt(1)); // the public exponent is a small integer
		BigInteger n = (BigInteger) key.instVarAt(3).objBody();
		assertEquals(512, n.bitLength());
		RtObject plain = RtBigInteger.primFromBytes(null, new RtObject("hi"));
		// Encrypts with the modulus in slot 3 and the public exponent in slot 1, and slot 2
		// decrypts. The ASCII bytes of 'hi' make the number 0x6869.
		RtObject cipher = send(plain, "mod:power:", key.instVarAt(3), key.instVarAt(1));
		assertEquals(BigInteger.valueOf(0x6869).modPow(BigInteger.valueOf(65537), n), cipher.objBody());
		value(0x6869, send(cipher, "mod:power:", key.instVarAt(3), key.instVarAt(2)));
	}
}
