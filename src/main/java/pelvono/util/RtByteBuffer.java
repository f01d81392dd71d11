package pelvono.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Growable bytes. sep(c) writes the separator only when the buffer already holds bytes, so
 * strings separated by '+' come out as a+b+c. Strings are written as UTF-8.
 */
public class RtByteBuffer {

	private ByteArrayOutputStream _bytes = new ByteArrayOutputStream();

	public RtByteBuffer append(byte b) {
		_bytes.write(b);
		return this;
	}

	public RtByteBuffer append(byte[] b) {
		_bytes.write(b, 0, b.length);
		return this;
	}

	public RtByteBuffer append(String s) {
		return append(s.getBytes(StandardCharsets.UTF_8));
	}

	public RtByteBuffer sep(char c) {
		if (_bytes.size() > 0) _bytes.write(c);
		return this;
	}

	public byte[] toBytes() {
		return _bytes.toByteArray();
	}
}
