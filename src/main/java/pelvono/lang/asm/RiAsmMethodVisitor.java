/*
 * Prints a text listing of one method's bytecode while ASM walks it. Each visit callback writes
 * one line into the EmitHelper instance: an indent, a description tag, the operands, then a
 * newline. Instruction lines get an empty tag. Invokedynamic sites are rendered as readable sends
 * or constant pushes by decoding their hex-encoded names. Annotation callbacks return a new
 * RiAsmAnnotationVisitor, which handles the nested values. visitCode and visitEnd write nothing.
 */
package pelvono.lang.asm;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class RiAsmMethodVisitor extends MethodVisitor {

	/**
	 * Instance returned by EmitHelper.instance(). RtDebugger.getRiBytecodesFor resets it before a
	 * class is read and reads its output afterwards, so the lines written here form that text.
	 */
	private EmitHelper emit;

	public RiAsmMethodVisitor() {
		// At this API level ASM calls the four-argument visitMethodInsn overload defined below.
		super(Opcodes.ASM4);
		emit = EmitHelper.instance();
	}

	public AnnotationVisitor visitAnnotationDefault() {
		emit.indent().descr("ANNOTATION DEFAULT").newLine();
		return new RiAsmAnnotationVisitor();
	}

	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		emit.indent().descr("ANNOTATION").out(desc).out("visible=" + visible)
				.newLine();
		return new RiAsmAnnotationVisitor();
	}

	public AnnotationVisitor visitParameterAnnotation(int parameter,
			String desc, boolean visible) {
		emit.indent().descr("PARAMETER ANNO").out(parameter).out(desc)
				.out("visible=" + visible).newLine();
		return new RiAsmAnnotationVisitor();
	}

	public void visitAttribute(Attribute attr) {
		emit.indent().descr("ATTRIBUTE").out(attr).newLine();
	}

	/**
	 * Writes nothing, so the method's code section starts directly with its first frame, label or
	 * instruction line.
	 */
	public void visitCode() {
	}

	public void visitFrame(int type, int nLocal, Object[] local, int nStack,
			Object[] stack) {
		emit.indent().descr("FRAME").out(type).out("localVarCnt=" + nLocal)
				.out(local).out("stackCnt=" + nStack).out(stack).newLine();
	}

	public void visitInsn(int opcode) {
		// The empty description gives instruction lines no tag, unlike FRAME or LABEL lines, so
		// the line begins with the mnemonic.
		emit.indent().descr("");
		emit.opcode(opcode).newLine();
	}

	public void visitIntInsn(int opcode, int operand) {
		emit.indent().descr("");
		emit.opcode(opcode).out(operand).newLine();
	}

	public void visitVarInsn(int opcode, int var) {
		emit.indent().descr("");
		emit.opcode(opcode).out(var).newLine();
	}

	public void visitTypeInsn(int opcode, String type) {
		emit.indent().descr("");
		emit.opcode(opcode).out(type).newLine();
	}

	public void visitFieldInsn(int opcode, String owner, String name,
			String desc) {
		emit.indent().descr("");
		emit.opcode(opcode).out(owner).out(name).out(desc).newLine();
	}

	public void visitMethodInsn(int opcode, String owner, String name,
			String desc) {
		emit.indent().descr("");
		emit.opcode(opcode).out(owner).out(name).out(desc).newLine();
	}

	public void visitInvokeDynamicInsn(String name, String desc, Handle bsm,
			Object... bsmArgs) {
		// Every invokedynamic goes through finishInvokeDynamic, which picks between raw-name,
		// constant and send forms.
		finishInvokeDynamic(name, desc, bsm, bsmArgs);
	}

	/**
	 * Call-site names are hex-encoded. If the name does not decode, or the encoded form is longer
	 * than twice the decoded length plus 3 (a block creation, block$N), the raw name is printed on
	 * its own line. For example, a decoded length of 5 allows up to 13 encoded characters.
	 */
	private void finishInvokeDynamic(String name, String desc, Handle bsm,
			Object... bsmArgs) {
		String convertedName = emit.convertHexNameToString(name);
		// The null check runs first, so the length comparison never reads a name that failed to
		// decode. For example, 20 encoded characters against 8 decoded gives 20 > 19, so the raw
		// name is printed.
		if (convertedName == null || name.length() > (convertedName.length() * 2) + 3) {
			emit.indent().descr("");
			emit.out(name);
		} else if (bsm.getName().equals("bootStrapConstant")) {
			emit.indent().descr("Push Constant ");
			// Decodes the name again and drops its first decoded character before printing it as
			// the constant.
			emit.out(emit.convertHexNameToString(name).substring(1));
		} else {
			if (bsm.getName().equals("bootStrapSuper")) {
				emit.indent().descr("Perform Super ");
			} else {
				emit.indent().descr("Perform ");
			}
			emit.out(emit.convertHexNameToString(name));
			emit.out("  line ");
			// The source line is the second bootstrap argument of a self send and the third of a
			// super send, which carries its superclass name first.
			emit.out(bsmArgs[bsm.getName().equals("bootStrapSuper") ? 2 : 1]);
		}
		// Ends the line for all three branches above.
		emit.newLine();
	}

	public void visitJumpInsn(int opcode, Label label) {
		emit.indent().descr("JUMP").opcode(opcode).out(label).newLine();
	}

	public void visitLabel(Label label) {
		emit.indent().descr("LABEL").out(label).newLine();
	}

	public void visitLdcInsn(Object cst) {
		emit.indent().descr("");

		emit.out("ldc");
		// Strings are wrapped in quotes; other constants are followed by their class name. An
		// Integer 5 prints as 5(java.lang.Integer).
		if (cst.getClass() == String.class) {
			emit.out("\"" + cst + '"');
		} else {
			emit.out(cst).out("(" + cst.getClass().getName() + ')');
		}
		emit.newLine();
	}

	public void visitIincInsn(int var, int increment) {
		emit.indent().descr("");
		// Printed without a mnemonic, as the local slot followed by incr=, e.g. var 3 incr=-1.
		emit.out("var").out(var).out("incr=" + increment).newLine();
	}

	public void visitTableSwitchInsn(int min, int max, Label defaultLabel,
			Label... labels) {
		emit.indent().descr("TABLESWITCH")
				.out("Cases{" + min + ".." + max + '}');
		emit.out("Case Labels").out(labels).out("Default:").out(defaultLabel)
				.newLine();
	}

	public void visitLookupSwitchInsn(Label defaultLabel, int[] keys,
			Label[] labels) {
		// Unlike the table switch, keys and labels are printed as two parallel arrays, matched by
		// position.
		emit.indent().descr("LOOKUPSWITCH").out("Cases").out(keys);
		emit.out("Case Labels").out(labels).out("Default:").out(defaultLabel)
				.newLine();
	}

	public void visitMultiANewArrayInsn(String desc, int dims) {
		emit.indent().descr("MULTIANEWARRAY").out(desc).out("dimensions=" + dims)
				.newLine();
	}

	public void visitTryCatchBlock(Label startLabel, Label endLabel,
			Label handlerLabel, String type) {
		emit.indent().descr("TRY CATCH").out("try start:").out(startLabel)
				.out("end:").out(endLabel);
		emit.out("Handler:").out(handlerLabel).out("type=" + type).newLine();
	}

	public void visitLocalVariable(String name, String desc, String signature,
			Label startLabel, Label endLabel, int index) {
		// String.valueOf and StringBuilder.append turn a null name or a null signature into the
		// text null, so a local with no generic signature prints as name=null.
		emit.indent().descr("LOCAL VAR").out(new java.lang.StringBuilder(
				String.valueOf(name)).append('=').append(signature).toString()).out(
				"type=" + desc).out("start:").out(startLabel);
		emit.out("end:").out(endLabel).out("index=" + index).newLine();
	}

	public void visitLineNumber(int line, Label startLabel) {
		// Line numbers go to emit.lineNumber instead of the shared line format. When the class is
		// read through getRiBytecodesFor, SKIP_DEBUG is set, so ASM makes no call here.
		emit.lineNumber(line, startLabel);
	}

	public void visitMaxs(int maxStack, int maxLocals) {
		emit.indent().descr("");
		emit.out("maxStack " + maxStack + ", maxLocals " + maxLocals).newLine();
	}

	public void visitEnd() {

	}
}
