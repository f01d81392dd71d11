package pelvono.lang.asm;

/**
 * Thrown when a jvm mnemonic is not recognized.
 */

public class UndefinedBytecodeException extends Exception {
	/**
	 * The mnemonic is quoted so that empty or blank names stay visible.
	 */
	public UndefinedBytecodeException(String mnemonic) {
		super("Unrecognized jvm mnemonic '" + mnemonic + "'");
	}
}
