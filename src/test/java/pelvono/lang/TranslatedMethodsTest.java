package pelvono.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelvono.PelvonoTestApp.*;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;
import pelvono.lang.primitives.DebugPrims;
import pelvono.lang.primitives.ObjectPrims;

/** Pbc methods of a test package, loaded by PelvonoLoader, translated and sent through RtCallSite. */
class TranslatedMethodsTest {

	static final String[] CONSTANTS = { "1hello", "3foo:", "442", "4-123456789012345678901234567890", "52.5", "665", "9",
			"Aa\tb", "Bx\ty:", "C1\t-2", "D1.5\t2.5", "E65\t66", "8TstB", "7obj" };
	static final String LINE42 = "020000002a";

	static String methods() {
		StringBuilder m = new StringBuilder();
		for (int i = 0; i < CONSTANTS.length; i++)
			m.append(method("instance", "TstA", "c" + i, begin(0, 0, 0) + lit(CONSTANTS[i]) + RET + END));
		return m
			// RtSystem objectFromString: s  ^s
			.append(method("class", "RtSystem", "objectFromString:", begin(1, 0, 0) + var(1) + RET + END))
			// Integer plus: an op 22 primitive; when it fails the code after it answers 'failed'
			+ method("instance", "Integer", "plus:", begin(1, 0, 0) + prim(1, "primIntegerAdd", "/IntegerPrims") + POP
					+ lit("1failed") + RET + END)
			// val ^1, overridden in TstB as ^super val plus: 10 (a super send on line 42); twice ^self val plus: self val
			+ method("instance", "TstA", "val", begin(0, 0, 0) + lit("41") + RET + END)
			+ method("instance", "TstB", "val", begin(0, 0, 0) + lit("410") + LINE42 + var(1) + superSend(0, "val")
					+ send(1, "plus:") + RET + END)
			+ method("instance", "TstA", "twice", begin(0, 0, 0) + var(1) + send(0, "val") + var(1) + send(0, "val")
					+ send(1, "plus:") + RET + END)
			// x isFoo, x isFoo: 5, x frob: 7 (unary:, keyword:, frobOf:)
			+ method("instance", "TstA", "unary:", begin(1, 0, 0) + var(1) + send(0, "isFoo") + RET + END)
			+ method("instance", "TstA", "keyword:", begin(1, 0, 0) + lit("45") + var(1) + send(1, "isFoo:") + RET + END)
			+ method("instance", "TstA", "frobOf:", begin(1, 0, 0) + lit("47") + var(1) + send(1, "frob:") + RET + END)
			+ method("instance", "TstB", "doesNotUnderstand:", begin(1, 0, 0) + var(1) + RET + END)
			// ^['zero'] value; t := 10. ^[:x | t plus: x] value: 5; ^[:x :y | x // y] value: -7 value: 2
			+ method("instance", "TstA", "b0", begin(0, 0, 0) + block(0, 1) + send(0, "value") + RET
					+ blockBegin(1, 0, 0) + lit("1zero") + RET + END)
			+ method("instance", "TstA", "b1", begin(0, 1, 0) + lit("410") + envStore(1) + lit("45") + block(1, 1)
					+ send(1, "value:") + RET + blockBegin(1, 1, 0) + var(1) + env(1) + send(1, "plus:") + RET + END)
			+ method("instance", "TstA", "b2", begin(0, 0, 0) + lit("4-7") + lit("42") + block(2, 1) + send(2, "value:value:")
					+ RET + blockBegin(1, 2, 0) + var(2) + var(1) + send(1, "//") + RET + END)
			// [^'early'] value. ^'after'
			+ method("instance", "TstA", "nlr", begin(0, 0, 128) + block(0, 1) + send(0, "value") + POP + lit("1after")
					+ RET + blockBegin(1, 0, 128) + lit("1early") + NLR + END)
			// a Java send (op 23) of x to the static block$1 of this method's own class, which gets the
			// arguments as its variable array and answers the first; items 2 to 5 are not read
			+ method("instance", "TstA", "java:", begin(1, 0, 0) + "1701" + hex("jStatic\tblock$1\t-\t-\targ\t-\tobject") + RET
					+ blockBegin(1, 0, 0) + env(1) + RET + END)
			// x == true ifTrue: 'yes' else x == false ifTrue: 'no' else 'other'
			+ method("instance", "TstA", "pick:", begin(1, 0, 0) + var(1) + jumpTrue(1) + var(1) + jumpFalse(2)
					+ lit("1other") + jump(3) + label(1) + lit("1yes") + jump(3) + label(2) + lit("1no") + label(3) + RET + END);
	}

	static RtObject a, b, nil;

	@BeforeAll
	static void boot() throws Exception {
		start(packageStream("test", cls("TstA", "Object", null, 0) + cls("TstB", "TstA", null, 0), methods()));
		a = ObjectPrims.primObjectNew(global("TstA"));
		b = ObjectPrims.primObjectNew(global("TstB"));
		nil = RtFixedObjects._nil;
	}

	static RtObject sym(String s) { return new RtObject(s).asSymbol(); }
	static RtObject num(long n) { return RtObject.newInteger(n); }
	static String text(RtObject o) { return new String(o.objBodyBytes()); }
	static List<RtObject> elements(RtObject array) { return Arrays.asList(array.objBodyArray()); }

	@Test
	void literalConstantsOfEachKind() throws Throwable {
		RtObject[] c = new RtObject[CONSTANTS.length];
		for (int i = 0; i < c.length; i++) c[i] = send(a, "c" + i);
		assertEquals("hello", text(c[0]));
		assertSame(RtFixedObjects.stringCf, c[0].classField());
		assertSame(sym("foo:"), c[1]);
		assertEquals(42, c[2].getLongValue());
		assertSame(RtFixedObjects.integerCf, c[2].classField());
		assertEquals(new BigInteger("-123456789012345678901234567890"), c[3].objBody());
		assertEquals(2.5, c[4].getDoubleValue());
		assertSame(RtObject.createChar(65), c[5]);
		assertSame(nil, c[6]);
		assertEquals(List.of("a", "b"), elements(c[7]).stream().map(e -> text(e)).toList());
		assertEquals(List.of(sym("x"), sym("y:")), elements(c[8]));
		assertEquals(List.of(1L, -2L), elements(c[9]).stream().map(e -> e.getLongValue()).toList());
		assertEquals(List.of(1.5, 2.5), elements(c[10]).stream().map(e -> e.getDoubleValue()).toList());
		assertEquals(List.of(RtObject.createChar(65), RtObject.createChar(66)), elements(c[11]));
		assertSame(global("TstB"), c[12]);
		assertEquals("obj", text(c[13])); // RtSystem objectFromString: got the text as a Pelvono string
	}

	@Test
	void selfAndSuperSends_primitiveAndItsFailureBranch() throws Throwable {
		assertEquals(1, send(a, "val").getLongValue());
		assertEquals(11, send(b, "val").getLongValue()); // super val plus: 10
		assertEquals(2, send(a, "twice").getLongValue());
		assertEquals(22, send(b, "twice").getLongValue()); // self val finds the override
		assertEquals(7, send(num(3), "plus:", num(4)).getLongValue());
		assertEquals("failed", text(send(num(3), "plus:", new RtObject("x"))));
	}

	@Test
	void doesNotUnderstand() throws Throwable {
		reset();
		assertSame(RtFixedObjects._false, send(a, "unary:", a));
		// isFoo: with an argument is no unary isXxx: it reaches Object>>doesNotUnderstand: of the
		// sample app, which prints the selector and answers nil
		assertSame(nil, send(a, "keyword:", a));
		assertEquals(List.of("Symbol #isFoo:"), output().lines().toList());
		RtObject msg = send(a, "frobOf:", b); // TstB>>doesNotUnderstand: answers the Message
		assertSame(sym("frob:"), msg.instVarAt(1));
		assertEquals(List.of(7L), elements(msg.instVarAt(2)).stream().map(e -> e.getLongValue()).toList());
		assertSame(b, msg.instVarAt(3));
	}

	@Test
	void blocksNonLocalReturnAndJumps() throws Throwable {
		assertEquals("zero", text(send(a, "b0")));
		assertEquals(15, send(a, "b1").getLongValue());
		assertEquals(-4, send(a, "b2").getLongValue()); // -7 // 2 floors
		assertEquals("early", text(send(a, "nlr")));
		assertEquals("yes", text(send(a, "pick:", RtFixedObjects._true)));
		assertEquals("no", text(send(a, "pick:", RtFixedObjects._false)));
		assertEquals("other", text(send(a, "pick:", nil)));
	}

	@Test
	void javaSendHandsTheArgumentsToTheNamedMethod_hexNamesTakeTwoDigitsForEveryByte() throws Throwable {
		RtObject x = new RtObject("x");
		assertSame(x, send(a, "java:", x));
		assertEquals("61e90a", PbcTranslate.createHexStringFromBytes(new byte[] { 'a', (byte) 0xe9, 10 }, 0, 3));
	}

	static List<String> dump(RtObject rcvr, String selector) throws Throwable {
		send(rcvr, selector); // translates the method: slot 2 of its compiled method holds the class bytes
		RtObject cm = rcvr.lookupMethodSelf(sym(selector));
		return text(DebugPrims.primDebugStep(cm, num(10))).lines().map(String::trim).toList();
	}

	@Test
	void disassemblyPutsSendsConstantsAndBlockCreationOnLinesOfTheirOwn() throws Throwable {
		List<String> lines = dump(a, "b1");
		assertTrue(lines.stream().anyMatch(l -> l.matches("Push Constant\\s+10")), String.join("\n", lines));
		assertTrue(lines.stream().anyMatch(l -> l.matches("Perform\\s+value:\\s+line\\s+1")), String.join("\n", lines));
		assertTrue(lines.stream().anyMatch(l -> l.matches("Perform\\s+plus:\\s+line\\s+1")), String.join("\n", lines));
		int block = lines.indexOf("block$1");
		assertTrue(block > 0, String.join("\n", lines));
		assertTrue(lines.get(block + 1).matches("INVOKESTATIC .*primCreate1ArgBlock.*"), lines.get(block + 1));

		List<String> superDump = dump(b, "val");
		assertTrue(superDump.stream().anyMatch(l -> l.matches("Perform Super\\s+val\\s+line\\s+42")), String.join("\n", superDump));
		assertFalse(superDump.stream().anyMatch(l -> l.contains("TstB val")), String.join("\n", superDump));
	}
}
