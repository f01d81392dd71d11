package pelvono.cff;

import pelvono.sm.SmOmap;

/**
 * A CFF header line ":NAME key=value ...": its name (null for ":end") and its attributes.
 */
public class CffItemHeader {

	private String _name;
	private SmOmap _attributes;

	public CffItemHeader(String name, SmOmap attributes) {
		_name = name;
		_attributes = attributes;
	}

	public String getName() {
		return _name;
	}

	public SmOmap getAttributes() {
		return _attributes;
	}
}
