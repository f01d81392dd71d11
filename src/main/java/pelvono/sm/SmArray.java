package pelvono.sm;

import java.util.ArrayList;

/**
 * An ordered list of values (String, byte[], Long, Double, Boolean, SmArray, SmOmap or null).
 */
public class SmArray extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;
}
