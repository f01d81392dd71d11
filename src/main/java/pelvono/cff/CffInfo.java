package pelvono.cff;

import java.util.HashMap;

/**
 * The key=value lines of an INFO section.
 */
public class CffInfo {

	private HashMap<String, String> _values;

	public CffInfo(CffReader reader) {
		_values = reader.readMultiLineAsMap();
		if (_values == null) _values = new HashMap<String, String>();
	}

	public String getAsString(String key) {
		return _values.get(key);
	}
}
