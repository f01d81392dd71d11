package pelvono.sm;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A sequence of CBOR items (RFC 8949) with a write end and a read position.
 * An omap is a CBOR map: a keyless value has the key null (0xF6) and a name is a first pair keyed
 * by undefined (0xF7). Containers opened with start... are indefinite-length and closed by end().
 * A one-value put writes just its item: in an open omap the items alternate key, value. The reader
 * takes both length forms.
 * type() names the next item: "end", "Null", "Boolean", "Integer", "Float", "Bytes", "String",
 * "Array", "Omap" (anything else reads as "Unknown").
 */
public class SmCborBuffer {

	private byte[] _bytes = new byte[64];
	private int _length = 0;
	private int _pos = 0;

	// ---- writing

	public SmCborBuffer put(String s) {
		return putItem(s);
	}

	public SmCborBuffer put(byte[] b) {
		return putItem(b);
	}

	public SmCborBuffer put(long n) {
		return putItem(n);
	}

	public SmCborBuffer put(double d) {
		return putItem(d);
	}

	public SmCborBuffer put(SmArray a) {
		return putItem(a);
	}

	public SmCborBuffer put(SmOmap m) {
		return putItem(m);
	}

	/**
	 * A key=value pair in the open omap: the key's item, then the value's.
	 */
	public SmCborBuffer put(String key, String value) {
		return put(key).put(value);
	}

	public SmCborBuffer startArray() {
		write(0x9F);
		return this;
	}

	public SmCborBuffer startOmap(String name) {
		write(0xBF);
		if (name != null) {
			write(0xF7);
			writeString(name);
		}
		return this;
	}

	/**
	 * Closes the innermost open array or omap.
	 */
	public SmCborBuffer end() {
		write(0xFF);
		return this;
	}

	/**
	 * Appends already encoded items.
	 */
	public SmCborBuffer append(byte[] encoded) {
		for (byte b : encoded) write(b);
		return this;
	}

	public byte[] toBytes() {
		return Arrays.copyOf(_bytes, _length);
	}

	private SmCborBuffer putItem(Object v) {
		writeValue(v);
		return this;
	}

	private void write(int b) {
		if (_length == _bytes.length) _bytes = Arrays.copyOf(_bytes, _length * 2);
		_bytes[_length++] = (byte) b;
	}

	private void writeHead(int major, long n) {
		major <<= 5;
		if (n < 24) {
			write(major | (int) n);
			return;
		}
		int count = n < 0x100 ? 1 : n < 0x10000 ? 2 : n < 0x100000000L ? 4 : 8;
		write(major | (count == 1 ? 24 : count == 2 ? 25 : count == 4 ? 26 : 27));
		for (int i = count - 1; i >= 0; i--) write((int) (n >>> (8 * i)));
	}

	private void writeString(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeHead(3, b.length);
		for (byte x : b) write(x);
	}

	private void writeValue(Object v) {
		if (v == null) {
			write(0xF6);
		} else if (v instanceof String) {
			writeString((String) v);
		} else if (v instanceof byte[]) {
			writeHead(2, ((byte[]) v).length);
			for (byte x : (byte[]) v) write(x);
		} else if (v instanceof Long || v instanceof Integer) {
			long n = ((Number) v).longValue();
			if (n >= 0) writeHead(0, n); else writeHead(1, -1 - n);
		} else if (v instanceof Double) {
			write(0xFB);
			long bits = Double.doubleToLongBits((Double) v);
			for (int i = 7; i >= 0; i--) write((int) (bits >>> (8 * i)));
		} else if (v instanceof Boolean) {
			write((Boolean) v ? 0xF5 : 0xF4);
		} else if (v instanceof SmArray) {
			writeHead(4, ((SmArray) v).size());
			((SmArray) v).forEach(this::writeValue);
		} else if (v instanceof SmOmap) {
			SmOmap m = (SmOmap) v;
			int[] count = { m.getName() == null ? 0 : 1 };
			m.forEach((k, x) -> count[0]++);
			writeHead(5, count[0]);
			if (m.getName() != null) {
				write(0xF7);
				writeString(m.getName());
			}
			m.forEach((k, x) -> {
				writeValue(k);
				writeValue(x);
			});
		} else {
			throw new IllegalArgumentException("no CBOR form for " + v.getClass());
		}
	}

	// ---- reading

	public void rewind() {
		_pos = 0;
	}

	public String type() {
		if (_pos >= _length) return "end";
		int b = _bytes[_pos] & 0xFF;
		switch (b >> 5) {
		case 0:
		case 1:
			return "Integer";
		case 2:
			return "Bytes";
		case 3:
			return "String";
		case 4:
			return "Array";
		case 5:
			return "Omap";
		}
		if (b == 0xF4 || b == 0xF5) return "Boolean";
		if (b == 0xF6) return "Null";
		if (b == 0xFA || b == 0xFB) return "Float";
		if (b == 0xFF) return "end";
		return "Unknown";
	}

	public long getLong() {
		return (Long) readValue();
	}

	public double getDouble() {
		return (Double) readValue();
	}

	public String getString() {
		return (String) readValue();
	}

	public byte[] getByteArray() {
		return (byte[]) readValue();
	}

	public SmArray getArray() {
		return (SmArray) readValue();
	}

	/**
	 * The next omap, or null, taking nothing, when the next item is not an omap.
	 */
	public SmOmap getOmap() {
		return type().equals("Omap") ? (SmOmap) readValue() : null;
	}

	/**
	 * Takes the next item without answering it.
	 */
	public void skipItem() {
		readValue();
	}

	private int next() {
		return _bytes[_pos++] & 0xFF;
	}

	/**
	 * The argument of a head whose first byte was b; -1 for the indefinite form.
	 */
	private long readArg(int b) {
		int info = b & 0x1F;
		if (info < 24) return info;
		if (info == 31) return -1;
		int count = 1 << (info - 24);
		long n = 0;
		for (int i = 0; i < count; i++) n = (n << 8) | next();
		return n;
	}

	private boolean atBreak() {
		if ((_bytes[_pos] & 0xFF) != 0xFF) return false;
		_pos++;
		return true;
	}

	private Object readValue() {
		int b = next();
		int major = b >> 5;
		if (major == 7) {
			switch (b) {
			case 0xF4:
				return Boolean.FALSE;
			case 0xF5:
				return Boolean.TRUE;
			case 0xFA:
				return (double) Float.intBitsToFloat((int) readArg(b));
			case 0xFB:
				return Double.longBitsToDouble(readArg(b));
			default:
				return null; // null, undefined and other simple values
			}
		}
		long n = readArg(b);
		switch (major) {
		case 0:
			return n;
		case 1:
			return -1 - n;
		case 2:
		case 3:
			byte[] bytes = n >= 0 ? readBytes((int) n) : readChunks();
			return major == 2 ? bytes : new String(bytes, StandardCharsets.UTF_8);
		case 4:
			SmArray array = new SmArray();
			for (long i = 0; n < 0 ? !atBreak() : i < n; i++) array.add(readValue());
			return array;
		case 5:
			SmOmap map = null;
			String name = null;
			for (long i = 0; n < 0 ? !atBreak() : i < n; i++) {
				boolean named = (_bytes[_pos] & 0xFF) == 0xF7;
				Object key = readValue();
				Object value = readValue();
				if (named && map == null) {
					name = (String) value;
				} else {
					if (map == null) map = new SmOmap(name);
					map.put((String) key, value);
				}
			}
			return map == null ? new SmOmap(name) : map;
		default:
			return readValue(); // a tag: the tagged item stands for itself
		}
	}

	private byte[] readBytes(int n) {
		byte[] b = Arrays.copyOfRange(_bytes, _pos, _pos + n);
		_pos += n;
		return b;
	}

	private byte[] readChunks() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (!atBreak()) out.writeBytes(readBytes((int) readArg(next())));
		return out.toByteArray();
	}
}
