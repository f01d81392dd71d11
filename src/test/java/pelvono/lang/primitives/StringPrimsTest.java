/*
 * Tests the byte-string and stream primitives on strings, byte arrays and ReadStream instances
 * built by stream. Booting defines ReadStream with four slots and translated next, upTo: and
 * atEnd, and also maps String asSymbol onto the interning primitive. The other tests call the
 * primitives directly for reading, growing writes, wrong-kind arguments, indexing, replacement,
 * mapping, symbol interning with its probing, and pattern search.
 */
package pelvono.lang.primitives;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelvono.PelvonoTestApp.*;
import static pelvono.lang.primitives.ByteStringPrims.*;
import static pelvono.lang.primitives.StreamPrims.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

/** ByteStringPrims and StreamPrims. A stream is slot 1 its bytes, 2 the position, 3 the read end, 4 the size. */
class StringPrimsTest {

	@BeforeAll
	static void boot() throws Exception {
		start(packageStream("test", cls("ReadStream", "Object", null, 4),
				method("instance", "ReadStream", "next", primMethod(0, "primNextByteOrChar", "/StreamPrims"))
				+ method("instance", "ReadStream", "upTo:", primMethod(1, "primUpToByte", "/StreamPrims"))
				+ method("instance", "ReadStream", "atEnd", primMethod(0, "primAtEnd", "/StreamPrims"))
				+ method("instance", "String", "asSymbol", primMethod(0, "primSymbolFromString", "/ByteStringPrims"))));
	}

	static final RtObject FAIL = RtFixedObjects._primFail, T = RtFixedObjects._true;
	static RtObject num(long n) { return RtObject.newInteger(n); }
	static RtObject chr(char c) { return RtObject.createChar(c); }
	static String text(RtObject o) { return new String(o.objBodyBytes()); }

	/**
	 * Builds a stream over bytes at the given position and read end, with slot 4 set to the size
	 * of the bytes.
	 */
	static RtObject stream(RtObject bytes, int pos, int end) {
		RtObject s = RtObject.createNewInstance(global("ReadStream").instVarAt(2), 4);
		s.instVarAtPut(1, bytes);
		s.instVarAtPut(2, num(pos));
		s.instVarAtPut(3, num(end));
		s.instVarAtPut(4, num(bytes.sizeField()));
		return s;
	}

	@Test
	void translatedStreamReadsUpToAByteThenCharacters_andInternsASymbol() throws Throwable {
		// Starting at position 0 with read end 4 over "ab,c": upTo: answers "ab" and moves past
		// the comma, so next answers c.
		RtObject s = stream(new RtObject("ab,c"), 0, 4);
		assertEquals("ab", text(send(s, "upTo:", chr(','))));
		assertSame(chr('c'), send(s, "next"));
		assertSame(T, send(s, "atEnd"));
		assertSame(RtFixedObjects._nil, send(s, "next")); // the primitive fails at the end
		// asSymbol interns, so two different strings "ab" give the same symbol.
		assertSame(new RtObject("ab").asSymbol(), send(new RtObject("ab"), "asSymbol"));
	}

	@Test
	void aByteStreamAtItsEnd() {
		// The position starts at 1, just past 'a'.
		RtObject s = stream(new RtObject(new byte[] { 'a', -1, 'b' }), 1, 3);
		// The answer is the 1-based index of 'b' in the whole byte array, searching from the
		// position.
		assertEquals(3, primNextIndexByte(s, chr('b')).getLongValue()); // 1-based, from the position
		// The byte -1 is read unsigned, as 255.
		assertEquals(255, primNextByte(s).getLongValue());
		assertEquals("b", text(primUpToByte(s, chr('x')))); // no match: the rest
		assertEquals(3, s.instVarAt(2).getLongValue());
		assertSame(T, primAtEnd(s));
		assertSame(FAIL, primNextByte(s));
		assertEquals(0, text(primUpToByte(s, chr('x'))).length());
		assertEquals(3, primNextEol(s).getLongValue());
		// 'a' lies before the position, so nothing is found and the answer is 0.
		assertEquals(0, primNextIndexByte(s, chr('a')).getLongValue());
	}

	@Test
	void writingPastTheSizeGrowsTheBytes_andMovesTheReadEnd() throws Throwable {
		// Position and read end are both 2, the size of "ab", so the next write lands past the
		// end.
		RtObject w = stream(new RtObject("ab"), 2, 2);
		primNextPutByte(w, chr('c'));
		// The bytes grow from 2 to 2 * 2 + 1 = 5, filled with zero bytes.
		assertEquals("abc\0\0", text(w.instVarAt(1))); // twice the old size plus one
		primNextPutBytes(w, new RtObject("de"));
		assertEquals("abcde", text(w.instVarAt(1)));
		// The two bytes fill positions 4 and 5, so position, read end and size all become 5.
		assertEquals(5, w.instVarAt(2).getLongValue());
		assertEquals(5, w.instVarAt(3).getLongValue());
		assertEquals(5, w.instVarAt(4).getLongValue());
		assertSame(RtFixedObjects.stringCf, w.instVarAt(1).classField()); // the grown collection keeps its class
		// Setting the position back to 0 shows that the grown bytes read like any others.
		w.instVarAtPut(2, num(0));
		assertSame(chr('a'), send(w, "next"));
	}

	@Test
	void anArgumentOfTheWrongKindFailsThePrimitive() throws Throwable {
		RtObject array = array(num(1));
		// Each call gets an Array where bytes are needed, whether as the stream's collection, the
		// bytes to write or the source of a replace.
		assertSame(FAIL, primUpToByte(stream(array, 0, 1), num(1)));
		assertSame(FAIL, primNextPutBytes(stream(new RtObject("ab"), 0, 0), array));
		assertSame(FAIL, primBytesReplaceFromToWithStartingAt(new RtObject("ab"), num(1), num(1), array, num(1)));
	}

	@Test
	void stringAtPutReplaceCompareAndMap() throws Throwable {
		RtObject s = new RtObject("hello");
		primStringAtPut(s, num(1), num(300));
		assertSame(chr(','), primStringAt(s, num(1))); // 300 keeps its low byte, 44
		reset();
		assertSame(RtFixedObjects._nil, primStringAt(s, num(6)));
		assertTrue(output().contains("Index Out Of Bounds"), output());
		// Positions 2 to 4 take the bytes of "XYZW" from its 2nd onward, giving ",YZWo"; positions
		// 4 and 5 then become '-'.
		primBytesReplaceFromToWithStartingAt(s, num(2), num(4), new RtObject("XYZW"), num(2));
		primBytesReplaceFromToWithByte(s, num(4), num(5), chr('-'));
		assertEquals(",YZ--", text(s));
		// The comparison is case-sensitive.
		assertSame(RtFixedObjects._false, primStringEquals(new RtObject("ab"), new RtObject("AB")));
		RtObject m = primStringMap(new RtObject("a;b,\r\n"));
		// Letters stay as they are, while ';', ',', '\r' and '\n' become 12, 11, 15 and 14; unmap
		// turns them back.
		assertArrayEquals(new byte[] { 'a', 12, 'b', 11, 15, 14 }, m.objBodyBytes());
		assertEquals("a;b,\r\n", text(primStringUnmap(m)));
	}

	@Test
	void aSymbolIsInternedOnce_fromACopyOfTheBytes() {
		RtObject s = new RtObject("fresh:"), sym = primSymbolFromString(s);
		assertSame(RtFixedObjects.symbolCf, sym.classField());
		// Changing the source after interning leaves the symbol as it was, since the symbol holds
		// a copy of the bytes.
		s.objBodyBytes()[0] = 'F';
		assertEquals("fresh:", text(sym));
		assertSame(sym, primSymbolFromString(new RtObject("fresh:")));
		// A symbol given as its own source answers itself.
		assertSame(sym, primSymbolFromString(sym));
		assertEquals(6075, primStringHash(new RtObject("ab")).getLongValue());
	}

	@Test
	void symbolProbesWrapFromTheLastSlot_alsoWhenTheTableGrows() {
		// The table is swapped for one holding a count of 0 and 10 slots; the real table comes
		// back in finally.
		RtObject table = RtFixedObjects.symbolTable, small = RtObject.createNewInstance(2);
		small.instVarAtPut(1, num(0));
		small.instVarAtPut(2, RtObject.createNewArray(10));
		RtFixedObjects.symbolTable = small;
		// 89 mod 10 = 9 and 119 mod 10 = 9, and 89 mod 30 = 29 and 119 mod 30 = 29, so both start
		// at the last slot and the second must wrap to slot 0.
		try { // "Y" (89) and "w" (119) start at the last slot of 10, and of 30 after the growth
			RtObject y = primSymbolFromString(new RtObject("Y")), w = primSymbolFromString(new RtObject("w"));
			for (String s : new String[] { "a", "b", "c", "d", "e", "f", "g" }) primSymbolFromString(new RtObject(s));
			// Nine symbols make the table grow from 10 slots to 30.
			assertEquals(30, small.instVarAt(2).sizeField());
			assertSame(y, primSymbolFromString(new RtObject("Y")));
			assertSame(w, primSymbolFromString(new RtObject("w")));
		} finally {
			RtFixedObjects.symbolTable = table;
		}
	}

	@Test
	void patternSearchAnswersTheOneBasedStart() {
		// pos is a mutable integer: the search starts from it and writes the 1-based start of the
		// match into it.
		RtObject data = new RtObject("xabaabab"), pattern = new RtObject("abab"), pos = new RtObject(1L);
		assertSame(pos, primMatchBytePattern(data, pattern, pos));
		// "abab" first appears at 1-based 5 in "xabaabab"; the match "aba" at 2 breaks at the next
		// byte.
		assertEquals(5, pos.getLongValue());
		RtObject table = primMatchBytePatternFailFunction(pattern);
		// The fail table lets the fast search find the same start of 5.
		assertEquals(5, primMatchBytePatternFast(data, pattern, table).getLongValue());
		assertSame(RtFixedObjects._nil, primMatchBytePattern(data, new RtObject("abb"), pos));
		assertEquals(5, pos.getLongValue()); // a miss leaves the position
	}
}
