package pelvono.cff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import pelvono.lang.object.RtObject;
import pelvono.lang.primitives.ByteStringPrims;
import pelvono.sm.SmOmap;

/**
 * Reads a CFF text stream: ASCII lines ending in '\n'. A header line is ":NAME key=value ...",
 * ":end" ends a section. Records are key=value lines (split at the first '='); a line without '='
 * names the record (kept under "omapName"); a blank line ends a record. The checksum line after
 * ":CHECKSUM" plus the sum of all bytes read before the ":CHECKSUM" line is a multiple of 256 in a
 * valid stream.
 */
public class CffReader {

	private InputStream _in;
	private String _pushedBack = null;
	private int _sum = 0; // bytes of all lines read so far
	private int _lineStart = 0; // bytes read before the last line
	private int _sumBeforeHeader = 0; // bytes read before the last header line

	public CffReader(InputStream in) {
		_in = in;
	}

	/**
	 * Undoes ByteStringPrims.primStringMap through its twin primStringUnmap.
	 */
	public static String unmapChars(String s) {
		return ByteStringPrims.primStringUnmap(new RtObject(s)).asJavaString();
	}

	/**
	 * Skips lines up to the next header. Answers null at the end of the stream.
	 */
	public CffItemHeader getNextItemAndAttributes() throws IOException {
		String line;
		do {
			line = nextLine();
			if (line == null) return null;
		} while (!line.startsWith(":"));
		_sumBeforeHeader = _lineStart;
		String[] parts = line.substring(1).trim().split(" +");
		SmOmap attributes = new SmOmap(null);
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0) attributes.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
		}
		return new CffItemHeader(parts[0].equals("end") ? null : parts[0], attributes);
	}

	/**
	 * The next record, or null when the section ends (":end", a header, the end of the stream).
	 * The header that ends a section is left for getNextItemAndAttributes.
	 */
	public HashMap<String, String> readMultiLineAsMap() {
		HashMap<String, String> map = null;
		String line;
		while ((line = nextLine()) != null) {
			if (line.startsWith(":")) {
				_pushedBack = line;
				break;
			}
			if (line.isEmpty()) {
				if (map != null) break;
				continue;
			}
			if (map == null) map = new HashMap<String, String>();
			int eq = line.indexOf('=');
			if (eq < 0) map.put("omapName", line);
			else map.put(line.substring(0, eq), line.substring(eq + 1));
		}
		return map;
	}

	/**
	 * Reads the number on the line after ":CHECKSUM" and adds the sum of the bytes before that
	 * header.
	 */
	public int getChecksum() {
		String line = nextLine();
		return (line == null ? 0 : Integer.parseInt(line.trim())) + _sumBeforeHeader;
	}

	private String nextLine() {
		if (_pushedBack != null) {
			String line = _pushedBack;
			_pushedBack = null;
			return line;
		}
		_lineStart = _sum;
		try {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = _in.read()) != -1) {
				_sum += c;
				if (c == '\n') break;
				line.write(c);
			}
			if (c == -1 && line.size() == 0) return null;
			return line.toString(StandardCharsets.US_ASCII);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
