/*
 * Boots a package whose class record declares four class variables, and binds selectors to
 * VmPrims, MiscPrims and RtObject primitives. One test covers globals, GMT dates and timed
 * benchmarks through translated sends. Another reads and writes class variables through a
 * subclass, and the last drives the identity dictionary primitives directly to watch the table
 * grow.
 */
package pelvono.lang.primitives;

import static org.junit.jupiter.api.Assertions.*;
import static pelvono.PelvonoTestApp.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

/** Globals, class variables, identity dictionaries, dates and the benchmarks. */
class MiscPrimsTest {

	static final String PKG = packageStream("misc",
			"class=TMisc\nsuper=Object\nclassVariableNames=Alpha;Beta;Gamma;Count\n\n" + cls("TMiscSub", "TMisc", null, 0),
			method("instance", "Object", "cv:", primMethod(1, "primGetClassVar", "/VmPrims"))
			+ method("instance", "Object", "cv:put:", primMethod(2, "primClassVarAtPut", "/VmPrims"))
			+ method("class", "TMisc", "countAssoc", begin(0, 0, 0) + lit("FTMisc Count") + RET + END)
			+ method("class", "TMisc", "global:put:", primMethod(2, "primGlobalAtPut", "/MiscPrims"))
			+ method("class", "TMisc", "global:", primMethod(1, "primGetGlobal", "/MiscPrims"))
			+ method("class", "TMisc", "hanoi:", primMethod(1, "benchmarkHanoi", "/MiscPrims"))
			+ method("instance", "Integer", "hanoi", primMethod(0, "benchmarkHanoi", "pelvono/lang/object/RtObject"))
			+ method("instance", "Integer", "fib", primMethod(0, "benchmarkFib", "pelvono/lang/object/RtObject"))
			+ method("instance", "Array", "gmtSecs:", primMethod(1, "primDateGetDateForGmtSecs", "/MiscPrims"))
			+ method("instance", "Array", "gmtSec", primMethod(0, "primDateGetGmtSec", "/MiscPrims")));

	@BeforeAll
	static void boot() throws Exception { start(PKG); }

	static RtObject sym(String s) { return new RtObject(s).asSymbol(); }
	static RtObject num(long n) { return RtObject.newInteger(n); }

	@Test
	void globalsDatesAndBenchmarksFromTranslatedMethods() throws Throwable {
		RtObject misc = global("TMisc"), v = num(123456789);
		assertSame(v, send(misc, "global:put:", sym("TmAnswer"), v));
		assertSame(v, send(misc, "global:", sym("TmAnswer")));
		assertSame(RtFixedObjects._nil, send(misc, "global:", sym("TmNoSuchGlobal")));

		// seconds since 1990-01-01 GMT -> seconds since midnight, day, month, year, day of year: 2021-09-09 01:46:40
		RtObject date = send(RtObject.createNewArray(5), "gmtSecs:", num(1_000_000_000));
		long[] fields = new long[5];
		for (int i = 0; i < 5; i++) fields[i] = date.instVarAt(i + 1).getLongValue();
		assertArrayEquals(new long[] { 6400, 9, 9, 2021, 252 }, fields);
		// Each of the 2000 calls must answer exactly the seconds the array was filled from,
		// however the clock's current milliseconds fall. 6400 s is 1 h 46 min 40 s.
		for (int i = 0; i < 2000; i++) assertEquals(1_000_000_000, send(date, "gmtSec").getLongValue()); // whatever the clock's ms

		// Each benchmark answers its elapsed time as a Float, which must lie strictly between 0
		// and 5000.
		for (RtObject ms : new RtObject[] { send(misc, "hanoi:", num(12)), send(num(12), "hanoi"), send(num(20), "fib") }) {
			assertSame(RtFixedObjects.floatCf, ms.classField());
			assertTrue(ms.getDoubleValue() > 0 && ms.getDoubleValue() < 5000, ms.toString());
		}
	}

	@Test
	void classVariablesComeFromClassesRecordAndAreFoundUpTheSuperclassChain() throws Throwable {
		RtObject misc = global("TMisc"), sub = global("TMiscSub"), inst = ObjectPrims.primObjectNew(sub);
		// Reads a count of 4 and a 26-slot table, and a count of 0 for the subclass, which
		// declares no variables of its own.
		RtObject dict = misc.instVarAt(8); // four names: the 8-slot table grew on load
		assertEquals("4 26 0", dict.instVarAt(1).getLongValue() + " " + dict.instVarAt(2).sizeField() + " "
				+ sub.instVarAt(8).instVarAt(1).getLongValue());
		// The put through TMiscSub lands in TMisc's Count and answers the stored value.
		assertEquals(7, send(sub, "cv:put:", sym("Count"), num(7)).getLongValue());
		assertEquals(7, send(inst, "cv:", sym("Count")).getLongValue());
		// countAssoc answers the binding for Count, whose slot 1 is the value just stored.
		assertSame(num(7), send(misc, "countAssoc").instVarAt(1));
		// Beta is declared but never set, so it reads nil.
		assertSame(RtFixedObjects._nil, send(inst, "cv:", sym("Beta")));
		// an unknown name answers nil, and a put to it creates nothing
		assertEquals(5, send(inst, "cv:put:", sym("Nope"), num(5)).getLongValue());
		assertSame(RtFixedObjects._nil, send(sub, "cv:", sym("Nope")));
		assertEquals(4, dict.instVarAt(1).getLongValue());
	}

	@Test
	void identityDictionaryGrowsAndKeepsEveryEntry() {
		// Slot 1 counts the entries and slot 2 is the table, which starts at 8 slots.
		RtObject dict = RtObject.createNewInstance(3);
		dict.instVarAtPut(1, num(0));
		dict.instVarAtPut(2, RtObject.createNewArray(8));
		StringBuilder sizes = new StringBuilder();
		// Before put 4, the count of 3 gives 60 >= (8 - 2) * 9 = 54, so the table grows to 26.
		// Later, 11 * 20 = 220 >= 216 at put 12, and 27 * 20 = 540 >= 540 at put 28. Each new size
		// is twice the old plus 10: 8, 26, 62, 134.
		for (int i = 1, last = 0; i <= 30; i++) {
			MiscPrims.primIdentityDictAtPut(dict, sym("key" + i), num(i));
			// A size is recorded only when it changes; the first put records 8 because last starts
			// at 0.
			if (dict.instVarAt(2).sizeField() != last) sizes.append(i + ":" + (last = dict.instVarAt(2).sizeField()) + " ");
		}
		// grows when a put finds count * 20 >= (slots - 2) * 9
		assertEquals("1:8 4:26 12:62 28:134 ", sizes.toString());
		assertEquals(30, dict.instVarAt(1).getLongValue());
		// Every key is still found after three regrowths.
		for (int i = 1; i <= 30; i++) assertEquals(i, MiscPrims.primIndentityDictAt(dict, sym("key" + i)).getLongValue());

		// Putting an existing key replaces its value without adding to the count.
		MiscPrims.primIdentityDictAtPut(dict, sym("key5"), num(-5));
		assertEquals(30, dict.instVarAt(1).getLongValue());
		assertEquals(-5, MiscPrims.primIndentityDictAt(dict, sym("key5")).getLongValue());
		assertSame(RtFixedObjects._false, MiscPrims.primIndentityDictIncludesKey(dict, sym("key31")));
		assertSame(RtFixedObjects._nil, MiscPrims.primIndentityDictAt(dict, sym("key31")));
		// keys match by identity: an equal string that is not the symbol is not found
		assertSame(RtFixedObjects._nil, MiscPrims.primIndentityDictAt(dict, new RtObject("key7")));
	}
}
