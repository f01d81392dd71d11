package pelvono.sm;

import java.util.ArrayList;
import java.util.function.BiConsumer;

/**
 * An ordered map with an optional name. Keys are strings or null (a keyless value) and may repeat.
 */
public class SmOmap {

	private String _name;
	private ArrayList<String> _keys = new ArrayList<String>();
	private ArrayList<Object> _values = new ArrayList<Object>();

	public SmOmap(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public SmOmap put(String key, Object value) {
		_keys.add(key);
		_values.add(value);
		return this;
	}

	public void forEach(BiConsumer<String, Object> action) {
		for (int i = 0; i < _keys.size(); i++) action.accept(_keys.get(i), _values.get(i));
	}

	/**
	 * The first value stored under key, or null. The caller names the value's type.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValFor(String key) {
		int i = _keys.indexOf(key);
		return i < 0 ? null : (T) _values.get(i);
	}

	/**
	 * The omap as one CBOR item.
	 */
	public byte[] toBytes() {
		SmCborBuffer buffer = new SmCborBuffer();
		buffer.put(this);
		return buffer.toBytes();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(_name == null ? "" : _name).append('{');
		forEach((k, v) -> sb.append(k).append('=').append(v).append(' '));
		return sb.append('}').toString();
	}
}
