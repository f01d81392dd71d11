/*
 * Checks two message formats: the text form that RiriUtilities parses into SmOmap objects, and the
 * CBOR items of SmCborBuffer, which are written, walked by type, reread after rewind and
 * round-tripped through toBytes.
 */
package pelvono.sm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SmFormatsTest {

	@Test
	void ririOmapListReadsNamesEntriesKeylessValuesAndArrays() {
		ArrayList<SmOmap> omaps = RiriUtilities.ririStringToOmaps("\u001cperson+name=bob+tall+tags=~a~b\u001cx=1".getBytes());
		assertEquals(2, omaps.size());
		SmOmap person = omaps.get(0);
		assertEquals("person", person.getName());
		List<String> keys = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		person.forEach((k, v) -> { keys.add(k); values.add(v); });
		// Entry 1 is keyless, so the check reads its value "tall" while its key is null.
		assertEquals(List.of("name", "tall", "tags"), List.of(keys.get(0), values.get(1), keys.get(2)));
		assertNull(keys.get(1));
		assertEquals(List.of("a", "b"), values.get(2));
		assertNull(omaps.get(1).getName());
		assertEquals("1", omaps.get(1).getValFor("x"));
	}

	@Test
	void omapWithNameAndNestedOmapRoundTripsThroughCbor() {
		SmCborBuffer buffer = new SmCborBuffer();
		buffer.startOmap("GR").put("query").startOmap(null).put("k", "v").end().put("sort", "last").end();
		buffer.put(new byte[] { 1, 2 }).put(-300L).put(2.5);
		assertEquals("Omap", buffer.type());
		SmOmap map = buffer.getOmap();
		assertEquals("GR", map.getName());
		// getOmap has already consumed the omap, so the walk begins at the byte array.
		assertEquals(List.of("Bytes", "Integer", "Float", "end"), types(buffer));
		// After rewind, skipItem passes over the whole omap, nested omap included.
		buffer.rewind();
		buffer.skipItem();
		assertArrayEquals(new byte[] { 1, 2 }, buffer.getByteArray());
		assertEquals(-300L, buffer.getLong());
		assertEquals(2.5, buffer.getDouble());
		assertEquals("v", map.<SmOmap>getValFor("query").getValFor("k")); // a one-value put is a key, then its value
		assertEquals("last", map.getValFor("sort"));
		SmCborBuffer again = new SmCborBuffer().append(map.toBytes());
		assertEquals("GR", again.getOmap().getName());
	}

	/**
	 * Lists each item's type up to and including "end", leaving the buffer at its end.
	 */
	private static List<String> types(SmCborBuffer buffer) {
		List<String> types = new ArrayList<>();
		while (!buffer.type().equals("end")) {
			types.add(buffer.type());
			buffer.skipItem();
		}
		types.add(buffer.type());
		return types;
	}
}
