/*
 * Tests the object primitives in two ways: by calling them directly, and by sending messages to
 * methods that the boot step maps onto them. Booting happens once for the class and defines four
 * classes and the methods the translated sends need, so every test sees the same globals. Tests
 * that check printed messages call reset() first and then compare output(), which holds only what
 * was printed after that call. The last test covers JavaAccessPrims.toString.
 */
package pelvono.lang.primitives;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelvono.PelvonoTestApp.*;
import static pelvono.lang.primitives.ObjectPrims.*;

import java.math.BigInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.lang.exception.RtException;
import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

/** ObjectPrims and JavaAccessPrims.toString. */
class ObjectPrimsTest {

	/**
	 * Builds a method whose body only calls the named primitive of ObjectPrims with the given
	 * argument count; side is "class" or "instance", as the calls in boot use it.
	 */
	static String prim(String side, String cls, String sel, int args, String prim) {
		return method(side, cls, sel, primMethod(args, prim, "/ObjectPrims"));
	}

	@BeforeAll
	static void boot() throws Exception {
		// The fourth argument of cls is a count and the third a kind or null; the Tagged test
		// shows that both end up packed in one slot of the class.
		start(packageStream("test", cls("Handler", "Object", null, 0) + cls("Pair", "Object", null, 2)
				+ cls("FloatArray", "Object", "floatArray", 0) + cls("Tagged", "Object", "indexed", 2), prim("class", "Array", "new:", 1, "primObjectNewSize")
				+ prim("instance", "Array", "at:put:", 2, "primObjectAtPut") + prim("instance", "Array", "grow:", 1, "primObjectGrow")
				+ prim("instance", "Object", "perform:with:", 2, "primObjectPerformWithArgs")
				+ prim("instance", "Object", "throw:", 1, "primThrow") + prim("instance", "RtBlock", "try:", 1, "primBlockTry")
				// catch: name with: value ^name
				+ method("instance", "Handler", "catch:with:", begin(2, 0, 0) + var(1) + RET + END)
				// try: h ^[7 throw: #boom] try: h
				+ method("class", "RtSystem", "try:", begin(1, 0, 0) + var(1) + block(0, 1) + send(1, "try:") + RET
						+ blockBegin(1, 0, 0) + lit("3boom") + lit("47") + send(1, "throw:") + RET + END)));
	}

	/**
	 * FAIL is the object the tests expect when a primitive gives up, as opposed to NIL, which some
	 * primitives answer instead.
	 */
	static final RtObject FAIL = RtFixedObjects._primFail, NIL = RtFixedObjects._nil;
	static RtObject num(long n) { return RtObject.newInteger(n); }
	static RtObject sym(String s) { return new RtObject(s).asSymbol(); }

	@Test
	void translatedAtPutGrowPerform_andABlockThatThrowsIntoItsHandler() throws Throwable {
		// new: 2 makes an Array of two slots; at:put: then puts x in slot 1, which perform:with:
		// later reads back.
		RtObject arr = send(global("Array"), "new:", num(2)), x = new RtObject("x");
		send(arr, "at:put:", num(1), x);
		// grow: answers the receiver itself, not a copy, and adds the given number of slots: 2 + 1
		// = 3.
		assertSame(arr, send(arr, "grow:", num(1)));
		assertEquals(3, arr.sizeField());
		// perform:with: sends at: with the elements of the array as its arguments, so this is arr
		// at: 1, which answers x.
		assertSame(x, send(arr, "perform:with:", sym("at:"), array(num(1))));
		// RtSystem try: runs a block that throws #boom; the Handler's catch:with: answers the name
		// it is given, so the whole send answers that symbol.
		assertSame(sym("boom"), send(global("RtSystem"), "try:", primObjectNew(global("Handler"))));
	}

	@Test
	void growKeepsTheElementsOfAFloatArray() throws Throwable {
		RtObject fa = primObjectNewSize(global("FloatArray"), num(2));
		RiDataPrims.floatAtPut(fa, num(1), new RtObject(1.5));
		RiDataPrims.floatAtPut(fa, num(2), new RtObject(2.5));
		// Growing by 3 takes the body from 2 doubles to 5; the two stored values are kept and the
		// new ones start at 0.
		primObjectGrow(fa, num(3));
		assertEquals(5, primObjectSize(fa).getLongValue());
		assertArrayEquals(new double[] { 1.5, 2.5, 0, 0, 0 }, fa.objBodyDoubleArray());
	}

	@Test
	void aClassWithATypeAndAVariableCountKeepsBoth_itsNewInstanceHasThatManySlots() {
		// Slot 3 of the class packs the count 2 into the low 16 bits and the kind above them: (2
		// << 16) | 2 = 131074.
		assertEquals((2 << 16) | 2, global("Tagged").instVarAt(3).getLongValue());
		assertEquals(2, primObjectNew(global("Tagged")).objBodyArray().length);
	}

	@Test
	void newFailsForASizeNotASmallInteger_aCopyOfAnIndexedInstanceTakesTheNewSize() throws Throwable {
		// A size given as a double is not a small integer, so new: fails; a negative size fails as
		// well.
		assertSame(FAIL, primObjectNewSize(global("Array"), new RtObject(2.0)));
		assertSame(FAIL, primObjectNewSize(global("Array"), num(-1)));
		RtObject fa = primObjectNewSize(global("FloatArray"), num(1));
		// The copy is a new instance of fa's class with the new size 4, so its body holds 4
		// doubles rather than 1.
		RtObject copy = primObjectNewFromInstanceSize(fa, num(4));
		assertEquals(4, primObjectSize(copy).getLongValue());
		assertEquals(4, copy.objBodyDoubleArray().length);
	}

	@Test
	void atAndAtPut_bytesKeepTheLowByte_outOfRangeOrNotIndexedAnswersNil() throws Throwable {
		RtObject bytes = new RtObject(new byte[2]);
		// A byte slot keeps only the low byte: 300 - 256 = 44, and -1 is stored as 0xFF and read
		// back unsigned as 255.
		primObjectAtPut(bytes, num(1), num(300));
		primObjectAtPut(bytes, num(2), num(-1));
		assertEquals(44, primObjectAt(bytes, num(1)).getLongValue());
		assertEquals(255, primObjectAt(bytes, num(2)).getLongValue());
		// The three failing calls below print one line each: index 2 of a one-element array, slot
		// 1 of a Pair with no indexed part, and index 1 of an empty array.
		reset();
		assertSame(NIL, primObjectAt(array(num(1)), num(2)));
		assertSame(NIL, primObjectAt(primObjectNew(global("Pair")), num(1)));
		// Even when it fails, at:put: answers the value it was given.
		assertEquals(num(5), primObjectAtPut(array(), num(1), num(5)));
		assertEquals("Index Out Of Bounds\nObject not indexed\nIndex Out Of Bounds\n", output());
	}

	@Test
	void appendAnObjectAndAnArray_anArrayToItselfDoubles() {
		// Appending to an array of 2 gives 3 elements, the new one in the last slot.
		RtObject a = primAppendObjectToArray(array(num(1), num(2)), num(3));
		assertEquals(3, a.sizeField());
		assertSame(num(3), a.instVarAt(3));
		// Appending a to itself uses its 3 elements as they stand, giving 6; slot 4 repeats slot
		// 1.
		primAppendArray(a, a);
		assertEquals(6, a.sizeField());
		assertSame(num(1), a.instVarAt(4));
	}

	@Test
	void instVarsAreAddedAtTheEndAndRemovedClosingTheGap() throws Throwable {
		RtObject p = primObjectNew(global("Pair")), x = new RtObject("x");
		// x goes into slot 2 so the test can check that adding a slot keeps it where it is and
		// removing slot 1 moves it down.
		primObjectInstVarAtPut(p, num(2), x);
		// The added slot goes after the two that exist and starts as nil.
		primObjectAddInstanceVars(NIL, num(1), p);
		assertEquals(3, p.instVarCount());
		assertSame(x, primObjectInstVarAt(p, num(2)));
		assertSame(NIL, primObjectInstVarAt(p, num(3)));
		// Removing slot 1 shifts the remaining slots down, so x moves from slot 2 to slot 1.
		primObjectRmvInstanceVar(NIL, num(1), p);
		assertEquals(2, p.instVarCount());
		assertSame(x, p.instVarAt(1));
		// Adding a slot to an Array instance fails.
		assertSame(FAIL, primObjectAddInstanceVars(NIL, num(1), array()));
		assertSame(NIL, primObjectInstVarAt(p, num(9)));
	}

	@Test
	void performSpreadsTheArguments_unknownGoesToDoesNotUnderstand_anUncaughtThrowFails() throws Throwable {
		RtObject a = array(num(4));
		// The two elements of the array become the arguments of at:put:, so a at: 1 put: 9 runs
		// and answers 9.
		assertSame(num(9), primObjectPerformWithArgs(a, sym("at:put:"), array(num(1), num(9))));
		assertSame(num(9), a.instVarAt(1));
		reset();
		// An unknown selector goes to doesNotUnderstand, which prints the selector and answers
		// nil.
		assertSame(NIL, primObjectPerformWithArgs(a, sym("frob:"), array(num(1))));
		assertEquals("Symbol #frob:\n", output());
		// With no try: around it, throw: does not reach a handler and the perform fails.
		assertSame(FAIL, primObjectPerformWithArgs(num(5), sym("throw:"), array(sym("oops"))));
	}

	@Test
	void throwCarriesNameAndValue_aHandlerWithoutCatchWithFailsTheTry() throws Throwable {
		// primThrow raises an RtException whose name is the argument and whose value is the
		// receiver.
		RtException e = assertThrows(RtException.class, () -> primThrow(num(5), sym("oops")));
		assertSame(sym("oops"), e._name);
		assertSame(num(5), e._value);
		reset();
		// 1 is not a handler, so the try: primitive fails with a message and the send answers nil.
		assertSame(NIL, send(global("RtSystem"), "try:", num(1))); // the primitive fails
		assertTrue(output().startsWith("Expected RtExceptionHandler"), output());
	}

	@Test
	void javaToStringOfABody() {
		// 2^64 = 18446744073709551616 does not fit in a long, so this checks the big-integer path
		// of toString.
		RtObject big = RtObject.newBigInteger(BigInteger.ONE.shiftLeft(64));
		assertEquals("18446744073709551616", new String(JavaAccessPrims.toString(big).objBodyBytes()));
		RtObject s = JavaAccessPrims.toString(RtObject.createUtf8String("h\u00e9llo"));
		assertArrayEquals("hllo".getBytes(), s.objBodyBytes()); // what ASCII cannot hold is dropped
		assertEquals(4, s.sizeField());
	}
}
