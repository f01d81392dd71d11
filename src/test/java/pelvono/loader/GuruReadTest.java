/*
 * Checks that PelvonoLoader's private guruRead answers a query string with the matching record's
 * bytes through a guru store backed by a temporary directory, and with null when no record
 * matches.
 */
package pelvono.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelvono.SmPortalForPelvono;

class GuruReadTest {

	@Test
	void guruCellAnswersTheLoadersQueryWithTheLastMatchOrAnError(@TempDir Path store) throws Exception {
		Files.writeString(store.resolve("a.cff"), "old");
		Files.writeString(store.resolve("a.cff.props"), "ri.sys.Cid=core\nri.sys.Kind=pkg\n");
		Files.writeString(store.resolve("b.cff"), "new");
		// The property lines here are in a different order than in a.cff.props, which does not
		// stop this record from matching.
		Files.writeString(store.resolve("b.cff.props"), "ri.sys.Kind=pkg\nri.sys.Cid=core\n");
		Files.writeString(store.resolve("c.cff"), "other");
		// This record lacks Kind, so it fails the two-parameter query.
		Files.writeString(store.resolve("c.cff.props"), "ri.sys.Cid=core\n");
		HashMap<String, String> map = new HashMap<>();
		map.put("guruDir", store.toString());
		// The guruDir entry in the start map is what makes initConnection put a directory-backed
		// guru cell on the shared bus.
		new SmPortalForPelvono(null, map);
		Method guruRead = PelvonoLoader.class.getDeclaredMethod("guruRead", String.class);
		guruRead.setAccessible(true);
		// Both a.cff and b.cff match; b.cff sorts after a.cff, so the last match gives "new".
		assertEquals("new", new String((byte[]) guruRead.invoke(null, "ri.sys.Cid=core;ri.sys.Kind=pkg")));
		// No record has Cid=none, so the cell replies with api "error" and guruRead gives null.
		assertNull(guruRead.invoke(null, "ri.sys.Cid=none"));
	}
}
