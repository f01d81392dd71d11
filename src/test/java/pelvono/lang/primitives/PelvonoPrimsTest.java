/*
 * Checks the PelvonoPrims utilities by booting a package that maps class-side selectors of
 * RtSystem onto those primitives and then sending to RtSystem. One test covers the clock, the
 * unique and system ids, and console and log output. The other saves bytes to a file named by
 * their SHA-1 hash and reads them back. The portal returned by start is kept so the system id can
 * be compared with its cell id.
 */
package pelvono.lang.primitives;

import static org.junit.jupiter.api.Assertions.*;
import static pelvono.PelvonoTestApp.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.SmPortalForPelvono;
import pelvono.lang.object.RtObject;

/** Guru utilities of PelvonoPrims. */
class PelvonoPrimsTest {

	static final String P = "/PelvonoPrims";
	/**
	 * The package declares no classes; both uniqueId and uniqueId: use primUniqueGuruId, with zero
	 * arguments and with one.
	 */
	static final String PKG = packageStream("guru", "",
			method("class", "RtSystem", "guruTime", primMethod(0, "primGuruTime", P))
			+ method("class", "RtSystem", "uniqueId", primMethod(0, "primUniqueGuruId", P))
			+ method("class", "RtSystem", "uniqueId:", primMethod(1, "primUniqueGuruId", P))
			+ method("class", "RtSystem", "systemId", primMethod(0, "primSystemGuruId", P))
			+ method("class", "RtSystem", "save:", primMethod(1, "primSaveGuruFile", P))
			+ method("class", "RtSystem", "read:", primMethod(1, "primReadGuruFile", P))
			+ method("class", "RtSystem", "emit:", primMethod(1, "primWriteToEmit", P)));
	static SmPortalForPelvono portal;

	@BeforeAll
	static void boot() throws Exception { portal = start(PKG); }

	static RtObject sys() { return global("RtSystem"); }
	static String text(RtObject o) { return new String(o.objBodyBytes()); }

	@Test
	void timeIdsAndOutputFromTranslatedMethods() throws Throwable {
		// guruTime counts seconds since 1990-01-01 UTC; the delta of 2 allows for the clock
		// ticking over between the two readings.
		long expected = (Instant.now().getEpochSecond() - Instant.parse("1990-01-01T00:00:00Z").getEpochSecond());
		assertEquals(expected, send(sys(), "guruTime").getLongValue(), 2);
		// Two ids with no argument must be positive and different from each other.
		long id1 = send(sys(), "uniqueId").getLongValue(), id2 = send(sys(), "uniqueId").getLongValue();
		assertTrue(id1 > 0 && id2 > 0 && id1 != id2, id1 + " " + id2);
		// The argument is read as a base-36 number: "zz" is 35 * 36 + 35 = 1295 = 36 * 36 - 1.
		assertEquals(36 * 36 - 1, send(sys(), "uniqueId:", new RtObject("zz")).getLongValue());
		// Upper case gives the same value as the lower-case base-36 parse, so case is ignored.
		assertEquals(Long.parseLong("pelvono1", 36), send(sys(), "uniqueId:", new RtObject("PELVONO1")).getLongValue());
		assertEquals(portal.getCellId(), send(sys(), "systemId").getLongValue());

		reset();
		send(sys(), "writeToConsole:", new RtObject("to the console"));
		send(sys(), "writeToConsole:", RtObject.newInteger(41));
		send(sys(), "emit:", new RtObject("to the log"));
		send(sys(), "emit:", RtObject.newInteger(42));
		// A string is written as it is and an integer as "Integer n"; emit: puts "[pelvono] "
		// before a string but not before an integer.
		assertEquals("to the console\nInteger 41\n[pelvono] to the log\nInteger 42\n", output());
	}

	@Test
	void guruFileIsSavedUnderItsSha1NameAndReadBack() throws Throwable {
		byte[] content = "abc".getBytes();
		String name = text(send(sys(), "save:", new RtObject(content)));
		// This is the SHA-1 of "abc" in lower-case hex, and save: answers it as the file name.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", name);
		Path file;
		// The file is looked for in java.io.tmpdir by prefix, since only the start of its name is
		// known.
		try (var files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
			file = files.filter(f -> f.getFileName().toString().startsWith(name)).findFirst().orElseThrow();
		}
		try {
			assertArrayEquals(content, Files.readAllBytes(file));
			RtObject read = send(sys(), "read:", new RtObject(file.toString()));
			assertArrayEquals(content, read.objBodyBytes());
		} finally {
			// The file is deleted even when an assertion fails, so later runs do not find a stale
			// copy.
			Files.delete(file);
		}
	}
}
