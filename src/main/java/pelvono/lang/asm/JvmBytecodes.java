package pelvono.lang.asm;

import org.objectweb.asm.util.Printer;

/**
 * JVM opcode mnemonics, from ASM's Printer table.
 */
public class JvmBytecodes {

	private JvmBytecodes() {}

	/**
	 * The mnemonic of an opcode given as a signed byte.
	 */
	public static String asString(byte opcode) {
		return Printer.OPCODES[opcode & 0xFF];
	}
}
