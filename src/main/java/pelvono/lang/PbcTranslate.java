/*
 * Translates a compiled program body, a stream of one-byte opcodes each followed by its operand
 * bytes, into the bytes of a JVM class file built with ASM. translate walks the stream once and
 * keeps all its state in locals: the current MethodVisitor, the frame kind (4 or 6 for a method, 5
 * for a block), argument and variable counts, and a table of labels shared by jumps and label
 * marks. A method header opens a static invoke method. Each method-end op closes the open method
 * and opens a static block$N method, so a header must come before any op that emits code. Sends,
 * literals and block creation become invokedynamic calls bootstrapped in RtCallSite, with names
 * carried as hex text built by createHexStringFromBytes.
 */
package pelvono.lang;

import static org.objectweb.asm.Opcodes.*;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import pelvono.lang.callsite.RtCallSite;
import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

public class PbcTranslate
{

    public PbcTranslate()
    {

    }

    /**
     * Parses pairs of hex digits into bytes, high digit first, so "0aff" gives {0x0a, (byte)
     * 0xff}; with an odd length the last digit is dropped because the array holds len / 2 bytes
     * and the loop stops before len - 1.
     */
    static public byte[] createByteArrayFromString(String string)
    {
	int len = string.length();
	byte[] data = new byte[len / 2];
	for (int i = 0; i < len - 1; i += 2)
	{
	    data[i / 2] = (byte) ((Character.digit(string.charAt(i), 16) << 4) + Character
		    .digit(string.charAt(i + 1), 16));
	}
	return data;
    }

    /**
     * Renders count bytes from start as two lowercase hex digits each, so {0x0a, (byte) 0xff}
     * gives "0aff"; translate uses this text, twice the byte length, as the name of its
     * invokedynamic calls.
     */
    static public String createHexStringFromBytes(byte[] bytes, int start, int count)
    {
	StringBuffer string = new StringBuffer(count * 2);
	String tmp = null;
	for (int i = start; i < start + count; i++)
	{
	    // Masking with 0xff keeps negative bytes in 0..255, so (byte) 0xff prints as ff rather
	    // than ffffffff.
	    tmp = Integer.toHexString(bytes[i] & 0xff);
	    // Single-digit values get a leading zero so every byte takes exactly two characters.
	    if (tmp.length() == 1)
	    {
		string.append("0");
	    }
	    string.append(tmp);
	}
	return string.substring(0);
    }

    /**
     * Returns null for an empty body; otherwise returns the class file named name, with sourceName
     * as its debug source, holding static invoke methods from method headers and a static block$N
     * method after each method-end op. cm is read only by super sends, for the class name passed
     * to their bootstrap.
     */
    static public byte[] translate(RtObject cm, String name, String sourceName, RtObject bytecode)
    {
	// convenience variables used by the vm to build the class.
	byte[] pelvonoBytecodes = bytecode.objBodyBytes();
	// A missing or empty body counts as a failed compile and yields no class.
	int len = pelvonoBytecodes == null ? 0 : pelvonoBytecodes.length;
	// if the length of bytes is zero, the compile blew.
	if (len == 0)
	    return null;

	// COMPUTE_FRAMES makes ASM derive stack map frames and maximum sizes, which is why each method
	// ends with visitMaxs(-1, -1) and those arguments are ignored.
	ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
	cw.visit(V1_7, ACC_PUBLIC + ACC_SUPER, name,
		null, "java/lang/Object", // extends guy
		null);
	cw.visitSource(sourceName, null);

	// Labels are indexed by the unsigned operand byte and created on first use, whether that use
	// is a jump or the label mark, so forward jumps need no second pass.
	Label[] labels = new Label[255]; // pbc code can have a max of 255
					 // labels
	labels[0] = new Label();
	Label tmpLabel = null;
	// beginMain and endMain bound the try range of an op-6 method; cLabel starts its handler and
	// endCatch is the rethrow path.
	Label beginMain = new Label();
	Label endMain = new Label();
	Label cLabel = new Label();
	Label endCatch = new Label();
	Label beginBlock = null;
	Label endBlock = null;
	Label primFail = null;
	int labelNumber = 0;
	int argCount = 0;
	int selSize = 0;
	MethodVisitor mv = null;
	String descriptor = null;
	MethodType bsmType = null;
	int mArgs = 0;
	int mVars = 0;
	int mBlocks = 0;
	int bArgs = 0;
	int blockNum = 0;
	// 4 and 6 mark method bodies opened by op 4 and op 6, 5 a block body; the slot layout that the
	// variable ops use depends on it.
	int frameType = 4;// start out as main Method
	String[] bsmArgs = new String[1];
	bsmArgs[0] = "dummy";
	// Updated by op 2 and passed as text to send bootstraps, so each send reports the last line
	// marked before it.
	int lineNumber = 1;
	String[] exceptions = new String[1];
	// Declared as thrown by method and block bodies whose flag bit 128 is set.
	exceptions[0] = "pelvono/lang/exception/RtNonLocalReturn";

	// ndx is advanced inside each case by the operand bytes that op reads, so each case must
	// consume exactly its operands for the next opcode to be read at the right position.
	for (int ndx = 0; ndx < len;)
	{
	    byte rbc = pelvonoBytecodes[ndx++];

	    switch (rbc)
	    {
	    case 0:

		// op_noop

		break;

	    case 1:

		// op_goto_label

		int next = (pelvonoBytecodes[ndx++] & (0xff));
		// The label is placed here; jumps with the same number, emitted before or after, branch to
		// this point.
		labelNumber = next;
		if (labels[labelNumber] == null)
		    labels[labelNumber] = new Label();

		mv.visitLabel(labels[labelNumber]);

		break;

	    case 2:

		//
		// op_line_num

		//

		lineNumber = 0;
		// Four bytes, big-endian: 00 00 01 2C gives 300.
		for (int i = 1; i <= 4; i++)
		{
		    lineNumber = (lineNumber * 256) + (pelvonoBytecodes[ndx++] & 0xff);
		}

		// Each line entry needs its own label at the current code position.
		tmpLabel = new Label();
		mv.visitLabel(tmpLabel);
		mv.visitLineNumber(lineNumber, tmpLabel);

		break;

	    case 4:

		//
		// op_method_begin

		mArgs = pelvonoBytecodes[ndx++];
		// The variable count is a two-byte big-endian value: 01 02 gives 258.
		mVars = ((pelvonoBytecodes[ndx++] & 0xff) * 256) + (pelvonoBytecodes[ndx++] & 0xff);
		mBlocks = 0;
		// The invoke method takes mArgs + 1 RtObject parameters, the receiver and its arguments,
		// and returns RtObject; mArgs = 2 gives three RtObject parameters.
		Class[] argTypes = new Class[mArgs + 1];
		java.util.Arrays.fill(argTypes, RtObject.class);
		descriptor = (MethodType.methodType(RtObject.class, argTypes)).toMethodDescriptorString();
		mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC, "invoke", descriptor, null,
			null);
		mv.visitCode();
		mv.visitLabel(labels[0]);

		break;

	    case 5:

		//
		// op_method_end
		//
		//

		if (beginBlock == null)
		{ // in method not block

		    // Closing a method records debug names for its parameters as 1..mArgs+1, its variable
		    // array slot, and its variables as 21, 22 and so on, then finishes it before the block
		    // header is read.
		    endBlock = new Label();
		    mv.visitLabel(endBlock);
		    for (int j = 1; j <= mArgs + 1; j++)
		    {
			mv.visitLocalVariable(Integer.toString(j), "Lpelvono/lang/object/RtObject;",
				null, beginMain, endBlock, j - 1);
		    }

		    mv.visitLocalVariable("rmtVars", "[Lpelvono/lang/object/RtObject;", null, beginMain,
			    endBlock, mArgs + 1);
		    for (int j = 1; j <= mVars; j++)
		    {
			mv.visitLocalVariable(Integer.toString(j + 20), "Lpelvono/lang/object/RtObject;",
				null, beginMain, endBlock, j + mArgs + 1);
		    }

		}

		else
		{ // in block

		    // Closing a block records its arguments at slots 1..bArgs and its variable array at
		    // slot 0.
		    endBlock = new Label();
		    mv.visitLabel(endBlock);
		    for (int j = 1; j <= bArgs; j++)
		    {
			mv.visitLocalVariable(Integer.toString(j), "Lpelvono/lang/object/RtObject;",
				null, beginBlock, endBlock, j);
		    }

		    mv.visitLocalVariable("blockVars", "[Lpelvono/lang/object/RtObject;", null,
			    beginBlock, endBlock, 0);

		}
		mv.visitMaxs(-1, -1);
		mv.visitEnd();

		// From here on the variable ops use block layout, slot 0 holding an RtObject[] and block
		// arguments from slot 1. mVars keeps the value from the last method header, which the env
		// ops use to index that array.
		frameType = 5;
		blockNum = pelvonoBytecodes[ndx++];
		String blkNum = Integer.valueOf(blockNum).toString();
		bArgs = pelvonoBytecodes[ndx++];
		// Bit 128 of this flag byte makes the block declare RtNonLocalReturn as thrown.
		next = pelvonoBytecodes[ndx++] & 0xff; // flags, mainly for catch

		argTypes = new Class[bArgs + 1];
		java.util.Arrays.fill(argTypes, RtObject.class);
		// The first parameter is the variable array, so a block with bArgs = 1 takes an RtObject[]
		// and one RtObject.
		argTypes[0] = RtObject[].class;
		descriptor = (MethodType.methodType(RtObject.class, argTypes)).toMethodDescriptorString();
		if ((next & 128) != 0)
		{
		    mv = cw.visitMethod(ACC_PUBLIC + ACC_STATIC, "block$" + blkNum, descriptor, null,
			    exceptions);
		    mv.visitCode();
		}
		else
		{
		    mv = cw.visitMethod(ACC_PUBLIC + ACC_STATIC, "block$" + blkNum, descriptor, null,
			    null);
		    mv.visitCode();
		}

		next = (pelvonoBytecodes[ndx++] & 0xff); // argCount for block

		mv.visitCode();

		// A non-null beginBlock tells the next method-end and the final cleanup that the open
		// method is a block.
		beginBlock = new Label();
		mv.visitLabel(beginBlock);

		break;

	    case 6:

		//
		// op_method_begin1
		//

		frameType = 6;
		mArgs = pelvonoBytecodes[ndx++];
		mVars = ((pelvonoBytecodes[ndx++] & 0xff) * 256) + (pelvonoBytecodes[ndx++] & 0xff);
		// Bit 128 of this byte, not of the flag byte after it, decides whether the method gets a
		// handler for non-local returns.
		mBlocks = pelvonoBytecodes[ndx++];
		next = pelvonoBytecodes[ndx++] & 0xff; // flags. needed for catch

		argTypes = new Class[mArgs + 1];
		java.util.Arrays.fill(argTypes, RtObject.class);
		descriptor = (MethodType.methodType(RtObject.class, argTypes)).toMethodDescriptorString();

		if ((mBlocks & 128) != 0)
		{
		    mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC, "invoke", descriptor, null,
			    exceptions);
		    mv.visitCode();

		    // The range runs from beginMain, marked once the variable array exists, to endMain,
		    // which op 30 marks together with the handler code at cLabel.
		    mv.visitTryCatchBlock(beginMain, endMain, cLabel,
			    "pelvono/lang/exception/RtNonLocalReturn");
		}
		else
		{
		    mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC, "invoke", descriptor, null,
			    null);
		    mv.visitCode();
		}
		// SIPUSH takes a signed short, so mVars must be at most 32767 here.
		mv.visitIntInsn(Opcodes.SIPUSH, mVars);
		// Each invoke of such a method gets a fresh array of mVars elements in slot mArgs + 1,
		// just past the parameters; block creation receives this array and non-local returns use
		// its identity as their tag.
		mv.visitTypeInsn(Opcodes.ANEWARRAY, "pelvono/lang/object/RtObject");
		mv.visitVarInsn(Opcodes.ASTORE, mArgs + 1);
		mv.visitLabel(beginMain);

		break;

	    case 8:

		//
		// op_jump

		//
		next = (pelvonoBytecodes[ndx++] & (0xff));
		labelNumber = next;
		if (labels[labelNumber] == null)
		    labels[labelNumber] = new Label();

		// The target may not be placed yet; ASM resolves it once op 1 marks that label.
		mv.visitJumpInsn(Opcodes.GOTO, labels[labelNumber]);

		break;

	    case 9:

		//
		// op_jump_if_true

		//

		next = (pelvonoBytecodes[ndx++] & (0xff));
		labelNumber = next;
		if (labels[labelNumber] == null)
		    labels[labelNumber] = new Label();

		// IF_ACMPEQ compares references, so only the _true object itself branches; the tested
		// value is popped either way.
		mv.visitFieldInsn(Opcodes.GETSTATIC, "pelvono/lang/object/RtFixedObjects", "_true",
			Type.getDescriptor(RtObject.class));
		mv.visitJumpInsn(Opcodes.IF_ACMPEQ, labels[labelNumber]);

		break;

	    case 10:

		//
		// op_jump_if_false

		//

		next = (pelvonoBytecodes[ndx++] & (0xff));
		labelNumber = next;
		if (labels[labelNumber] == null)
		    labels[labelNumber] = new Label();

		// As in op 9, only the _false object itself branches.
		mv.visitFieldInsn(Opcodes.GETSTATIC, "pelvono/lang/object/RtFixedObjects", "_false",
			Type.getDescriptor(RtObject.class));
		mv.visitJumpInsn(Opcodes.IF_ACMPEQ, labels[labelNumber]);

		break;

	    case 16:

		//
		// op_self_send

		//
		//
		argCount = pelvonoBytecodes[ndx++];
		// Operands are the argument count, the selector length and the selector bytes; the
		// receiver and arguments, argCount + 1 values, must already be on the operand stack.
		selSize = (pelvonoBytecodes[ndx++] & 0xff);

		String selName = createHexStringFromBytes(pelvonoBytecodes, ndx, selSize);

		ndx += selSize;
		argTypes = new Class[argCount + 1];
		java.util.Arrays.fill(argTypes, RtObject.class);

		descriptor = (MethodType.methodType(RtObject.class, argTypes)).toMethodDescriptorString();
		// The bootstrap takes its static arguments as Object[], here the source name and line
		// number as strings.
		bsmType = MethodType.methodType(RtCallSite.class, MethodHandles.Lookup.class, String.class,
			MethodType.class, Object[].class);

		bsmArgs = new String[2];
		bsmArgs[0] = sourceName;
		bsmArgs[1] = Integer.valueOf(lineNumber).toString();
		mv.visitInvokeDynamicInsn(selName, descriptor, new Handle(Opcodes.H_INVOKESTATIC,
			"pelvono/lang/callsite/RtCallSite", "bootStrapSelf", bsmType.toMethodDescriptorString()),
			bsmArgs);
		break;

	    case 17:

		// op_super_send

		//
		//
		argCount = pelvonoBytecodes[ndx++];
		selSize = (pelvonoBytecodes[ndx++] & 0xff);

		// get source code from name byte stream
		selName = createHexStringFromBytes(pelvonoBytecodes, ndx, selSize);
		ndx += selSize;
		// A second length-prefixed field follows the selector and is skipped without being read.
		selSize = (pelvonoBytecodes[ndx++] & 0xff);

		// skip the source code
		ndx += selSize;

		bsmArgs = new String[3];
		// The extra first static argument is the class name reached through cm.instVarAt(4), as a
		// Java string.
		bsmArgs[0] = cm.instVarAt(4).classNameForInstances().asJavaString();
		bsmArgs[1] = sourceName;
		bsmArgs[2] = Integer.valueOf(lineNumber).toString();

		//
		// produce all the parms for the bootstrap
		// methodType

		argTypes = new Class[argCount + 1];
		java.util.Arrays.fill(argTypes, RtObject.class);

		descriptor = (MethodType.methodType(RtObject.class, argTypes)).toMethodDescriptorString();
		bsmType = MethodType.methodType(RtCallSite.class, MethodHandles.Lookup.class, String.class,
			MethodType.class, Object[].class);

		mv.visitInvokeDynamicInsn(selName, descriptor, new Handle(Opcodes.H_INVOKESTATIC,
			"pelvono/lang/callsite/RtCallSite", "bootStrapSuper", bsmType.toMethodDescriptorString()),
			bsmArgs);

		break;

	    case 19:

		// op_primitive_send

		//

		argCount = pelvonoBytecodes[ndx++];
		// Pushes parameter slots 0..argCount-1, so the primitive receives the method's own
		// parameters, and its result is returned at once; code after this op runs only when
		// reached through a label.
		for (int i = 0; i < argCount; i++)
		    mv.visitVarInsn(Opcodes.ALOAD, i);

		argTypes = new Class[argCount];
		java.util.Arrays.fill(argTypes, RtObject.class);

		bsmType = MethodType.methodType(RtObject.class, argTypes);
		selSize = (pelvonoBytecodes[ndx++] & 0xff);
		byte[] selBuffer = new byte[selSize];
		System.arraycopy(pelvonoBytecodes, ndx, selBuffer, 0, selSize);
		ndx += selSize;

		selSize = (pelvonoBytecodes[ndx++] & 0xff);
		byte[] classNameBuffer = new byte[selSize];
		System.arraycopy(pelvonoBytecodes, ndx, classNameBuffer, 0, selSize);
		ndx += selSize;

		// Class and method names here are the raw bytes decoded as text, not hex; the descriptor
		// has argCount RtObject parameters.
		mv.visitMethodInsn(INVOKESTATIC, new String(classNameBuffer), new String(selBuffer),
			bsmType.toMethodDescriptorString(), false);
		mv.visitInsn(ARETURN);

		break;

	    case 20:

		//
		// op_primitive_send1
		//
		//

		// not in production

		System.out.println("deprecated prim 14");

		break;

	    case 21:

		//
		// op_primitive_require

		//
		//
		//

		argCount = pelvonoBytecodes[ndx++];
		// Unlike op 19, nothing is pushed: the operands must already be on the stack, and the
		// result stays there.
		argTypes = new Class[argCount];
		java.util.Arrays.fill(argTypes, RtObject.class);

		bsmType = MethodType.methodType(RtObject.class, argTypes);
		selSize = (pelvonoBytecodes[ndx++] & 0xff);
		selBuffer = new byte[selSize];
		System.arraycopy(pelvonoBytecodes, ndx, selBuffer, 0, selSize);
		ndx += selSize;

		selSize = (pelvonoBytecodes[ndx++] & 0xff);
		// A zero class-name length selects VmPrims under primRoot.
		if (selSize == 0)
		{
		    // no class name given
		    descriptor = RtFixedObjects.primRoot + "/VmPrims";
		}
		else
		{
		    classNameBuffer = new byte[selSize];
		    System.arraycopy(pelvonoBytecodes, ndx, classNameBuffer, 0, selSize);
		    ndx += selSize;
		    descriptor = new String(classNameBuffer);

		}

		mv.visitMethodInsn(INVOKESTATIC, descriptor, new String(selBuffer),
			bsmType.toMethodDescriptorString(), false);

		break;

	    case 22:

		//
		//
		// op_primitive_or_fail
		//
		//
		//

		argCount = pelvonoBytecodes[ndx++];
		//
		//
		// this instruction uses last object for failure.
		// so its a little different.
		//
		mv.visitVarInsn(Opcodes.ALOAD, argCount);
		// Slot argCount is pushed before slots 0..argCount-1, so the call receives argCount + 1
		// values with the last parameter slot first; argCount = 1 pushes slot 1 then slot 0.
		for (int i = 0; i < argCount; i++)
		    mv.visitVarInsn(Opcodes.ALOAD, i);

		argTypes = new Class[argCount + 1];
		java.util.Arrays.fill(argTypes, RtObject.class);

		bsmType = MethodType.methodType(RtObject.class, argTypes);
		selSize = (pelvonoBytecodes[ndx++] & 0xff);
		selBuffer = new byte[selSize];
		System.arraycopy(pelvonoBytecodes, ndx, selBuffer, 0, selSize);
		ndx += selSize;

		selSize = (pelvonoBytecodes[ndx++] & 0xff);
		classNameBuffer = new byte[selSize];
		System.arraycopy(pelvonoBytecodes, ndx, classNameBuffer, 0, selSize);
		ndx += selSize;

		// A class name starting with '/' is relative to primRoot: "/Foo" becomes primRoot +
		// "/Foo".
		if (classNameBuffer[0] == '/')
		{
		    selName = RtFixedObjects.primRoot + new String(classNameBuffer);
		}
		else
		{
		    selName = new String(classNameBuffer);

		}

		mv.visitMethodInsn(INVOKESTATIC, selName, new String(selBuffer),
			bsmType.toMethodDescriptorString(), false);

		// The result is duplicated and compared by reference with getPrimFail(): any other value
		// is returned, while the failure value jumps past the return and stays on the stack for
		// the code that follows.
		primFail = new Label(); // failed guy
		mv.visitInsn(Opcodes.DUP);

		mv.visitMethodInsn(INVOKESTATIC, "pelvono/lang/object/RtFixedObjects", "getPrimFail",
			MethodType.methodType(RtObject.class).toMethodDescriptorString(), false);

		mv.visitJumpInsn(IF_ACMPEQ, primFail);
		mv.visitInsn(ARETURN);

		mv.visitLabel(primFail);
		break;

	    case 23:

		//
		// op_java_send
		//
		//

		System.out.println("oops");

		Label startTryCatchBlock = new Label();
		Label endTryCatchBlock = new Label();
		Label handleThrowable = new Label();
		argCount = pelvonoBytecodes[ndx++];

		//
		// keep the receiver, dropped by
		// bootstrap

		mv.visitVarInsn(Opcodes.ALOAD, argCount);
		// As in op 22, slot argCount is pushed before slots 0..argCount-1.
		for (int i = 0; i < argCount; i++)
		    mv.visitVarInsn(Opcodes.ALOAD, i);

		//
		// raw source code stored in byte stream.
		// size of zero == constant 1 u32
		//
		selSize = (pelvonoBytecodes[ndx++] & 0xff);
		// A zero length byte means a four-byte big-endian length follows, so 00 00 00 01 00 gives
		// 256 bytes.
		int cSize = 0;

		if (selSize == 0)
		{
		    for (int i = 1; i <= 4; i++)
		    {
			cSize = (cSize * 256) + (pelvonoBytecodes[ndx++] & 0xff);
		    }
		    selSize = cSize;

		}

		selName = createHexStringFromBytes(pelvonoBytecodes, ndx, selSize);
		ndx += selSize;
		// the call takes the receiver and the arguments pushed above
		argTypes = new Class[argCount + 1];
		java.util.Arrays.fill(argTypes, RtObject.class);

		bsmType = MethodType.methodType(ConstantCallSite.class, MethodHandles.Lookup.class, String.class,
			MethodType.class, Object.class);

		bsmArgs = new String[1];
		bsmArgs[0] = "dummy";

		// The call takes the argCount + 1 pushed values and returns RtObject, linked by
		// bootStrapJavaCall using the hex name.
		mv.visitInvokeDynamicInsn(selName, MethodType.methodType(RtObject.class, argTypes).toMethodDescriptorString(), new Handle(
			Opcodes.H_INVOKESTATIC, "pelvono/lang/callsite/RtCallSite", "bootStrapJavaCall",
			bsmType.toMethodDescriptorString()), bsmArgs);

		break;
	    case 24:

		// creating of a block

		argCount = pelvonoBytecodes[ndx++];
		// The second operand is the block number, naming the block$N method that op 5 opened with
		// that number.
		selSize = (pelvonoBytecodes[ndx++] & 0xff);

		blkNum = (Integer.valueOf(selSize)).toString();

		// The current frame's variable array is pushed, slot mArgs + 1 in an op-6 method or slot 0
		// in a block, and becomes the first argument of the creation call.
		if (frameType == 6)
		    mv.visitVarInsn(Opcodes.ALOAD, mArgs + 1);
		if (frameType == 5)
		    mv.visitVarInsn(Opcodes.ALOAD, 0);

		// The bootstrap is chosen by block arity; only 0, 1 and 2 arguments have one here.
		switch (argCount)
		{
		case 0:
		    descriptor = "bootStrapBlockNoArg";
		    break;
		case 1:
		    descriptor = "bootStrapBlock1Arg";
		    break;
		case 2:
		    descriptor = "bootStrapBlock2Arg";
		    break;
		}

		//
		// dummy is a placeholder bootstrap argument
		//
		bsmArgs = new String[1];
		bsmArgs[0] = "dummy";

		// This call takes nothing and yields a MethodHandle for the block method, left above the
		// array so primCreate...Block receives (RtObject[], MethodHandle).
		mv.visitInvokeDynamicInsn("block$" + blkNum, MethodType.methodType(MethodHandle.class)
			.toMethodDescriptorString(), new Handle(Opcodes.H_INVOKESTATIC,
			"pelvono/lang/callsite/RtCallSite", descriptor, MethodType.methodType(
				ConstantCallSite.class, MethodHandles.Lookup.class, String.class,
				MethodType.class, Object.class).toMethodDescriptorString()), bsmArgs);

		// -- build our block object

		switch (argCount)
		{
		case 0:
		    descriptor = "primCreateNoArgBlock";
		    break;
		case 1:
		    descriptor = "primCreate1ArgBlock";
		    break;
		case 2:
		    descriptor = "primCreate2ArgBlock";
		    break;
		}
		mv.visitMethodInsn(INVOKESTATIC, "pelvono/lang/callsite/RtCallSite", descriptor,
			MethodType.methodType(RtObject.class, RtObject[].class, MethodHandle.class)
				.toMethodDescriptorString(), false);

		break;

	    case 30:

		//
		//
		// op_return_done
		//
		//
		// has special feature to handle catch
		// blocks.

		if (frameType == 6 && (pelvonoBytecodes[ndx] == 5 && (mBlocks & 128) != 0))
		{
		    // Taken only for the final return of an op-6 method with bit 128 set, found by peeking
		    // at the next opcode without advancing. It ends the try range and returns normally,
		    // then emits the handler: it compares the caught exception's _tag with this
		    // invocation's array by reference, returns its _return when they match, and rethrows
		    // it otherwise so returns aimed at other invocations pass through.
		    mv.visitLabel(endMain);
		    mv.visitInsn(Opcodes.ARETURN);
		    mv.visitLabel(cLabel);
		    mv.visitInsn(Opcodes.DUP);

		    mv.visitFieldInsn(GETFIELD, "pelvono/lang/exception/RtNonLocalReturn", "_tag",
			    Type.getDescriptor(RtObject[].class));

		    mv.visitVarInsn(Opcodes.ALOAD, mArgs + 1);
		    mv.visitJumpInsn(Opcodes.IF_ACMPNE, endCatch);
		    mv.visitFieldInsn(Opcodes.GETFIELD, "pelvono/lang/exception/RtNonLocalReturn",
			    "_return", Type.getDescriptor(RtObject.class));
		    mv.visitInsn(Opcodes.ARETURN);

		    mv.visitLabel(endCatch);
		    mv.visitInsn(Opcodes.ATHROW);

		}
		else
		    mv.visitInsn(ARETURN);

		break;

	    case 31:

		//
		//
		// op_non_local_return
		//
		//

		if (frameType == 6)
		{
		    // The value is parked in the first slot past the frame layout, mArgs + 2 or bArgs + 2,
		    // so it can be pushed after NEW and DUP; the tag is the frame's variable array, slot
		    // mArgs + 1 in a method and slot 0 in a block.
		    mv.visitVarInsn(Opcodes.ASTORE, mArgs + 2);
		    mv.visitTypeInsn(Opcodes.NEW, "pelvono/lang/exception/RtNonLocalReturn");
		    mv.visitInsn(Opcodes.DUP);
		    mv.visitVarInsn(Opcodes.ALOAD, mArgs + 2);
		    mv.visitVarInsn(Opcodes.ALOAD, mArgs + 1);
		}

		if (frameType == 5)
		{
		    mv.visitVarInsn(Opcodes.ASTORE, bArgs + 2);
		    mv.visitTypeInsn(Opcodes.NEW, "pelvono/lang/exception/RtNonLocalReturn");
		    mv.visitInsn(Opcodes.DUP);
		    mv.visitVarInsn(Opcodes.ALOAD, bArgs + 2);
		    mv.visitVarInsn(Opcodes.ALOAD, 0);
		}

		// the constructor call taking (value, tag)
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "pelvono/lang/exception/RtNonLocalReturn", "<init>", MethodType.methodType(
			void.class, RtObject.class, RtObject[].class).toMethodDescriptorString(), false);

		mv.visitInsn(Opcodes.ATHROW);
		break;

	    case 33:

		//
		//
		// op_env_get
		//
		//
		//

		next = pelvonoBytecodes[ndx++] & 0xff;
		// The env object is slot mArgs in a method; in a block it is element mVars - 1 of the
		// slot-0 array. instVarAt then reads the field numbered by the unsigned operand, pushed as
		// an int constant.
		if (frameType == 4)
		    mv.visitVarInsn(Opcodes.ALOAD, mArgs);
		if (frameType == 6)
		    mv.visitVarInsn(Opcodes.ALOAD, mArgs);
		if (frameType == 5)
		{
		    mv.visitVarInsn(Opcodes.ALOAD, 0);
		    mv.visitIntInsn(Opcodes.SIPUSH, mVars - 1);
		    mv.visitInsn(Opcodes.AALOAD);
		}
		mv.visitLdcInsn(next);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "pelvono/lang/object/RtObject", "instVarAt",
			MethodType.methodType(RtObject.class, int.class).toMethodDescriptorString(), false);

		break;

	    case 34:

		//
		//
		// op_env_put
		//
		//
		//
		next = pelvonoBytecodes[ndx++] & 0xff;
		// Stack order before the call is the RtObject already there, then index, then env,
		// matching instVarAtPut(RtObject, int, RtObject); its result is popped so the op leaves
		// nothing.
		mv.visitLdcInsn(next);

		if (frameType == 4)
		    mv.visitVarInsn(Opcodes.ALOAD, mArgs);
		if (frameType == 6)
		    mv.visitVarInsn(Opcodes.ALOAD, mArgs);
		if (frameType == 5)
		{
		    mv.visitVarInsn(Opcodes.ALOAD, 0);
		    mv.visitIntInsn(Opcodes.SIPUSH, mVars - 1);
		    mv.visitInsn(Opcodes.AALOAD);
		}

		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "pelvono/lang/object/RtObject", "instVarAtPut",
			MethodType.methodType(RtObject.class, RtObject.class, int.class, RtObject.class)
				.toMethodDescriptorString(), false);

		mv.visitInsn(Opcodes.POP);

		break;

	    case 35:

		//
		//
		// stack_var_get
		//
		//
		//

		next = pelvonoBytecodes[ndx++] & 0xff;

		// Variable numbers are 1-based. In an op-4 method number n is slot n - 1. In an op-6
		// method numbers above mArgs + 1 skip the array slot: with mArgs = 2, numbers 1..3 are
		// slots 0..2 and 4 is slot 4. In a block number n is slot n, after the array in slot 0.
		if (frameType == 4)
		    mv.visitVarInsn(ALOAD, next - 1);
		if (frameType == 6)
		{
		    if (next > mArgs + 1)
			mv.visitVarInsn(ALOAD, next);
		    else
			mv.visitVarInsn(ALOAD, next - 1);
		}

		if (frameType == 5)
		    mv.visitVarInsn(Opcodes.ALOAD, next);
		break;

	    case 36:

		//
		// stack_var_put
		//

		//
		//
		next = pelvonoBytecodes[ndx++] & 0xff;

		// Each store pops into the same slot that op 35 loads for that number.
		if (frameType == 4)
		    mv.visitVarInsn(ASTORE, next - 1);
		if (frameType == 6)
		{ // stores are weird. their value
		    // is on the stack
		    if (next > mArgs + 1)
			mv.visitVarInsn(ASTORE, next);
		    else
			mv.visitVarInsn(ASTORE, next - 1);
		}
		if (frameType == 5)
		    mv.visitVarInsn(Opcodes.ASTORE, next);
		break;

	    case 37:

		//
		//
		// stack_env_get
		//
		//
		//

		next = pelvonoBytecodes[ndx++] & 0xff;

		// Reads element next - 1 of the frame array, so number 1 is index 0; an op-4 method has no
		// array and gets no code here.
		if (frameType == 6)
		{ // frame is a frame of m_0_0
		    mv.visitVarInsn(Opcodes.ALOAD, mArgs + 1);
		    mv.visitIntInsn(Opcodes.SIPUSH, next - 1);
		    mv.visitInsn(Opcodes.AALOAD);
		}
		if (frameType == 5)
		{ // frame is a frame of a block

		    mv.visitVarInsn(Opcodes.ALOAD, 0);
		    mv.visitIntInsn(Opcodes.SIPUSH, next - 1);
		    mv.visitInsn(Opcodes.AALOAD);
		}
		break;

	    case 38:

		//
		//
		// stack_env_put
		//
		//
		//

		next = pelvonoBytecodes[ndx++] & 0xff;

		if (frameType == 6)
		{ // frame is a frame of m_0_0
		    // The two SWAPs turn value into array, index, value, the order AASTORE needs, leaving
		    // nothing on the stack.
		    mv.visitVarInsn(Opcodes.ALOAD, mArgs + 1);
		    mv.visitInsn(Opcodes.SWAP);
		    mv.visitIntInsn(Opcodes.SIPUSH, next - 1);
		    mv.visitInsn(Opcodes.SWAP);
		    mv.visitInsn(Opcodes.AASTORE);
		}
		if (frameType == 5)
		{ // frame is a frame of a block

		    mv.visitVarInsn(Opcodes.ALOAD, 0);
		    mv.visitInsn(Opcodes.SWAP);
		    mv.visitIntInsn(Opcodes.SIPUSH, next - 1);
		    mv.visitInsn(Opcodes.SWAP);
		    mv.visitInsn(Opcodes.AASTORE);
		}
		break;

	    case 44:
		next = pelvonoBytecodes[ndx++] & 0xff;
		// Operands 1, 2 and 3 push nil, true and false; any other value pushes nothing.
		if (next == 1)
		    mv.visitFieldInsn(GETSTATIC, "pelvono/lang/object/RtFixedObjects", "_nil",
			    Type.getDescriptor(RtObject.class));
		if (next == 2)
		    mv.visitFieldInsn(GETSTATIC, "pelvono/lang/object/RtFixedObjects", "_true",
			    Type.getDescriptor(RtObject.class));
		if (next == 3)
		    mv.visitFieldInsn(GETSTATIC, "pelvono/lang/object/RtFixedObjects", "_false",
			    Type.getDescriptor(RtObject.class));
		break;
	    case 48:

		//
		// pops a single slot
		//
		mv.visitInsn(Opcodes.POP);
		break;

	    case 49:

		//
		// duplicates the top slot
		//

		mv.visitInsn(Opcodes.DUP);
		break;

	    case 64:

		//
		//
		// stack_literal_get;
		//
		//
		//
		//

		selSize = (pelvonoBytecodes[ndx++] & 0xff);
		// Same length scheme as op 23: a zero byte is followed by a four-byte big-endian length.
		cSize = 0;

		if (selSize == 0)
		{
		    for (int i = 1; i <= 4; i++)
		    {
			cSize = (cSize * 256) + (pelvonoBytecodes[ndx++] & 0xff);
		    }
		    selSize = cSize;

		}

		// The literal's bytes become the hex name of an argument-less invokedynamic that
		// bootStrapConstant links to an RtObject.
		selName = createHexStringFromBytes(pelvonoBytecodes, ndx, selSize);
		ndx += selSize;

		bsmType = MethodType.methodType(ConstantCallSite.class, MethodHandles.Lookup.class, String.class,
			MethodType.class, Object.class);

		bsmArgs = new String[1];
		bsmArgs[0] = "dummy";

		mv.visitInvokeDynamicInsn(selName, "()Lpelvono/lang/object/RtObject;", new Handle(
			Opcodes.H_INVOKESTATIC, "pelvono/lang/callsite/RtCallSite", "bootStrapConstant",
			bsmType.toMethodDescriptorString()), bsmArgs);

		break;

	    default:
		// Unknown opcodes are reported with ndx, already past the opcode byte, and decoding
		// continues with the following byte.
		System.out.println(sourceName);
		System.out.println("bad op code at");
		System.out.println(ndx);
		break;

	    }

	}
	// When the stream ends the last open method is finished here: a block gets the same debug
	// entries op 5 writes for blocks.
	if (beginBlock != null)
	{

	    endBlock = new Label();
	    mv.visitLabel(endBlock);
	    for (int i = 1; i <= bArgs; i++)
	    {
		mv.visitLocalVariable(Integer.toString(i), "Lpelvono/lang/object/RtObject;", null, beginBlock,
			endBlock, i);
	    }
	    mv.visitLocalVariable("blockVars", "[Lpelvono/lang/object/RtObject;", null, beginBlock, endBlock, 0);

	}

	// An op-4 method that never reached op 5 gets its parameter and variable debug entries over
	// beginMain..endMain.
	if (frameType == 4)
	{
	    mv.visitLabel(endMain);
	    for (int i = 1; i <= mArgs + 1; i++)
	    {
		mv.visitLocalVariable(Integer.toString(i), "Lpelvono/lang/object/RtObject;", null, beginMain, endMain, i - 1);

	    }
	    for (int i = 1; i <= mVars; i++)
	    {
		mv.visitLocalVariable(Integer.toString(i + 20), "Lpelvono/lang/object/RtObject;", null, beginMain, endMain, i
			+ mArgs + 2);
	    }
	}

	mv.visitMaxs(-1, -1);
	mv.visitEnd();

	// The class is ended only after its last open method was ended just above.
	cw.visitEnd();
	return cw.toByteArray();
    }
}
