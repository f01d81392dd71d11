// Stand-in for the guru store cell of the Still host: these machines have no guru store, so this
// cell answers GR queries from a directory (start-map setting guruDir).
package pelvono.portal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;

/**
 * A record is a file NAME with its properties in NAME.props (key=value lines). A GR query omap
 * holds query -> the omap of parameters and may hold sort=last: the answer is the record whose
 * properties hold every parameter (with sort=last the one whose name sorts last), as a reply
 * holding an omap of its name and properties, then its bytes. No match, or any other request,
 * gets api "error".
 */
public class GuruStoreCell {

	private final Path _dir;

	public GuruStoreCell(Path dir) {
		_dir = dir;
	}

	public SystemMessage handle(SystemMessage sm) {
		SystemMessage reply = new SystemMessage("guru", "error", sm.getMessageId(), "guru");
		sm.rewind();
		SmOmap action = sm.nextOmap();
		sm.rewind();
		if (action == null || !"GR".equals(action.getName())) return reply;
		Object params = action.getValFor("query");
		SmOmap query = params instanceof SmOmap ? (SmOmap) params : new SmOmap(null);
		try (Stream<Path> files = Files.list(_dir)) {
			List<Path> matches = files.filter(f -> matches(f, query)).sorted().collect(Collectors.toList());
			if (matches.isEmpty()) return reply;
			Path record = matches.get("last".equals(action.getValFor("sort")) ? matches.size() - 1 : 0);
			SmOmap info = new SmOmap("record").put("name", record.getFileName().toString());
			props(record).forEach(info::put);
			reply = new SystemMessage("guru", "reply", sm.getMessageId(), "guru");
			reply.add(info);
			reply.add(Files.readAllBytes(record));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return reply;
	}

	private static boolean matches(Path file, SmOmap query) {
		if (file.toString().endsWith(".props") || !Files.exists(Path.of(file + ".props"))) return false;
		HashMap<String, String> props = props(file);
		boolean[] all = { true };
		query.forEach((k, v) -> all[0] &= v.equals(props.get(k)));
		return all[0];
	}

	private static HashMap<String, String> props(Path file) {
		try {
			return GuruUtilities.stringsAsHashMap(Files.readAllLines(Path.of(file + ".props")).toArray(new String[0]));
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}
}
