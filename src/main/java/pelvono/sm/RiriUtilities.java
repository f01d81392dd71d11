package pelvono.sm;

import java.util.ArrayList;
import java.util.Arrays;

import pelvono.util.GuruUtilities;

/**
 * Reads riri, the text form that SmPortalForPelvono.asRiriBytes writes. An omap is
 * name+key=value+value (entries joined by '+', a keyless entry is the bare value; the first part
 * is the name when it holds no '='). A value ~a~b is an array, ~name~k=v~k2=v2 a nested omap
 * (any part holding '='). An array alone is a+b+c. The first byte tells the kind: 28 omaps
 * (each after a byte 28), 29 a string, 30 a list.
 */
public class RiriUtilities {

	private RiriUtilities() {}

	public static ArrayList<SmOmap> ririStringToOmaps(byte[] riri) {
		ArrayList<SmOmap> omaps = new ArrayList<SmOmap>();
		for (String text : GuruUtilities.asString(riri).split("\u001c")) {
			if (!text.isEmpty()) omaps.add(asOmap(text.split("\\+"), false));
		}
		return omaps;
	}

	public static String ririBytesToString(byte[] riri) {
		return GuruUtilities.asString(Arrays.copyOfRange(riri, 1, riri.length));
	}

	public static SmArray ririBytesToList(byte[] riri) {
		SmArray list = new SmArray();
		String text = ririBytesToString(riri);
		if (!text.isEmpty()) list.addAll(Arrays.asList(text.split("\\+")));
		return list;
	}

	private static SmOmap asOmap(String[] parts, boolean nested) {
		int first = parts.length > 0 && parts[0].indexOf('=') < 0 ? 1 : 0;
		SmOmap map = new SmOmap(first == 1 ? parts[0] : null);
		for (int i = first; i < parts.length; i++) {
			int eq = parts[i].startsWith("~") ? -1 : parts[i].indexOf('='); // ~... is a keyless value
			String value = eq < 0 ? parts[i] : parts[i].substring(eq + 1);
			map.put(eq < 0 ? null : parts[i].substring(0, eq), nested ? value : asValue(value));
		}
		return map;
	}

	private static Object asValue(String text) {
		if (!text.startsWith("~")) return text;
		String[] parts = text.substring(1).split("~");
		if (text.indexOf('=') >= 0) return asOmap(parts, true);
		SmArray array = new SmArray();
		array.addAll(Arrays.asList(parts));
		return array;
	}
}
