/*
 * Builds a boot stream holding one ACTIONS item with one record, appends a CHECKSUM item, and
 * reads it back through CffReader. The reader is used strictly in stream order: the header, then
 * records until null, then the end marker, then the checksum item.
 */
package pelvono.cff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class CffReaderTest {

	private static final String BOOT = ":ACTIONS handler=RtBootLoader\npackage\ntitle=core\nattributes=ri.sys.Cid=core\n\n:end\n";

	/**
	 * Adds the platform-encoded bytes of s, each taken as unsigned 0 to 255.
	 */
	private static int sum(String s) {
		int sum = 0;
		for (byte b : s.getBytes()) sum += b & 0xff;
		return sum;
	}

	@Test
	void bootStreamReadsHeaderRecordsAndChecksum() throws IOException {
		// Picks the value that brings the byte sum to a multiple of 256, so a sum of 200 mod 256
		// gives 56. The outer % 256 turns 256 into 0.
		int good = (256 - sum(BOOT) % 256) % 256;
		CffReader reader = new CffReader(new ByteArrayInputStream((BOOT + ":CHECKSUM\n" + good + "\n").getBytes()));
		CffItemHeader header = reader.getNextItemAndAttributes();
		assertEquals("ACTIONS", header.getName());
		assertEquals("RtBootLoader", header.getAttributes().getValFor("handler"));
		HashMap<String, String> record = reader.readMultiLineAsMap();
		assertEquals("package", record.get("omapName"));
		assertEquals("ri.sys.Cid=core", record.get("attributes"));
		assertNull(reader.readMultiLineAsMap());
		assertNull(reader.getNextItemAndAttributes().getName());
		assertEquals("CHECKSUM", reader.getNextItemAndAttributes().getName());
		assertEquals(0, reader.getChecksum() % 256);
		assertNull(reader.getNextItemAndAttributes());

		reader = new CffReader(new ByteArrayInputStream((BOOT + ":CHECKSUM\n" + (good + 1) + "\n").getBytes()));
		while (!"CHECKSUM".equals(reader.getNextItemAndAttributes().getName()))
			;
		assertNotEquals(0, reader.getChecksum() % 256);
	}
}
