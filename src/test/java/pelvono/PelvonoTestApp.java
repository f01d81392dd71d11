package pelvono;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;
import pelvono.util.GuruUtilities;

/**
 * Test support: a pbc assembler (each helper answers hex text to concatenate), a writer of CFF
 * package streams, and a starter that runs the sample app of stubs/guru plus a test package
 * through SmPortalForPelvono. In a method of n arguments, stack var 1..n are the arguments, n+1 the
 * receiver and n+2.. the temps; in a block, var 1.. are the block arguments. A send wants its
 * arguments, then the receiver, on the stack. Pelvono code can hand values to the test with
 * prim(1, "record", REC) (see record/recorded).
 */
public class PelvonoTestApp {

	public static final String POP = "30", DUP = "31", NIL = "2c01", TRUE = "2c02", FALSE = "2c03", RET = "1e",
			NLR = "1f", END = "00", REC = "pelvono/PelvonoTestApp";

	public static String b(int n) { return String.format("%02x", n & 0xff); }
	/** A length byte, then the text's bytes. */
	public static String hex(String s) {
		StringBuilder h = new StringBuilder(b(s.length()));
		for (byte c : s.getBytes(StandardCharsets.ISO_8859_1)) h.append(b(c));
		return h.toString();
	}
	/** Op 06; blocks is its mBlocks byte (bit 128: the method catches non-local returns of its blocks). */
	public static String begin(int args, int vars, int blocks) { return "06" + b(args) + b(vars >> 8) + b(vars) + b(blocks) + "00"; }
	// 23/24: push/store (pops) a stack var; 25/26: the same for var n of the variable array (blocks share it);
	// 21: push the receiver's instance var n
	public static String var(int n) { return "23" + b(n); }
	public static String store(int n) { return "24" + b(n); }
	public static String env(int n) { return "25" + b(n); }
	public static String envStore(int n) { return "26" + b(n); }
	public static String instVar(int n) { return "21" + b(n); }
	public static String send(int args, String sel) { return "10" + b(args) + hex(sel); }
	public static String superSend(int args, String sel) { return "11" + b(args) + hex(sel) + "00"; }
	public static String prim(int args, String sel, String cls) { return "16" + b(args) + hex(sel) + hex(cls); }
	/** A literal constant: a type char then text (RtObject.createConstant): "1text" string, "42" integer, "8Name" global. */
	public static String lit(String typed) {
		String h = hex(typed);
		return "40" + (typed.length() < 256 ? h : "00" + String.format("%08x", typed.length()) + h.substring(2));
	}
	/** Pushes a new block num; its code follows the method's RET, from blockBegin(num, args, flags) (flags bit 128: it may throw a non-local return). */
	public static String block(int args, int num) { return "18" + b(args) + b(num); }
	public static String blockBegin(int num, int args, int flags) { return "05" + b(num) + b(args) + b(flags) + b(args); }
	public static String label(int l) { return "01" + b(l); }
	public static String jump(int l) { return "08" + b(l); }
	public static String jumpTrue(int l) { return "09" + b(l); }
	public static String jumpFalse(int l) { return "0a" + b(l); }
	/** A method of args arguments that answers the primitive's result, or nil when it fails. */
	public static String primMethod(int args, String sel, String cls) { return begin(args, 0, 0) + prim(args, sel, cls) + POP + NIL + RET + END; }

	/** A CLASSES record; type is null, bytes, indexed, integer, float, java or floatArray. */
	public static String cls(String name, String sup, String type, int varCnt) {
		return "class=" + name + "\n" + (sup == null ? "" : "super=" + sup + "\n") + (type == null ? "" : "type=" + type + "\n")
				+ (varCnt == 0 ? "" : "varCnt=" + varCnt + "\n") + "\n";
	}

	/** A METHODS record; side is "instance" or "class". */
	public static String method(String side, String cls, String selector, String pbc) {
		return side + "\nclass=" + cls + "\nselector=" + selector + "\npbc=" + pbc + "\n\n";
	}

	/** A package stream: INFO, CLASSES, METHODS and a valid CHECKSUM. */
	public static String packageStream(String title, String classes, String methods) {
		return checksummed(":INFO\ntitle=" + title + "\n:end\n:CLASSES\n" + classes + ":end\n:METHODS\n" + methods + ":end\n");
	}

	public static String checksummed(String body) {
		int sum = 0;
		for (byte c : body.getBytes(StandardCharsets.US_ASCII)) sum += c & 0xff;
		return body + ":CHECKSUM\n" + (256 - sum % 256) % 256 + "\n";
	}

	private static final ByteArrayOutputStream captured = new ByteArrayOutputStream();
	private static final LinkedBlockingQueue<RtObject> recorded = new LinkedBlockingQueue<RtObject>();
	public static Path guruDir;

	/**
	 * Copies stubs/guru to a temp dir, adds the test package stream (when not null) and app "test"
	 * whose boot stream lists the demo package then the test package, and starts the portal with
	 * guruDir and rtLoad=test (rtLoad=demo without a test package); settings are extra key=value
	 * start parameters. System.out is captured from here on (see output); see reset.
	 */
	public static SmPortalForPelvono start(String testPackage, String... settings) throws Exception {
		guruDir = Files.createTempDirectory("guru");
		try (var files = Files.list(Path.of("stubs/guru"))) {
			for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, guruDir.resolve(f.getFileName()));
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("guruDir", guruDir.toString());
		map.put("rtLoad", "demo");
		if (testPackage != null) {
			Files.writeString(guruDir.resolve("test-core"), testPackage);
			Files.writeString(guruDir.resolve("test-core.props"), "ri.sys.Cid=test-core\n");
			Files.writeString(guruDir.resolve("test"), checksummed(":ACTIONS handler=RtBootLoader\npackage\ntitle=demo\n"
					+ "attributes=ri.sys.Cid=demo-core\n\npackage\ntitle=test\nattributes=ri.sys.Cid=test-core\n:end\n"));
			Files.writeString(guruDir.resolve("test.props"), "ri.sys.RevisionOf=test\nri.sys.Cid=test\n");
			map.put("rtLoad", "test");
		}
		map.putAll(GuruUtilities.stringsAsHashMap(settings));
		reset();
		return new SmPortalForPelvono(null, map);
	}

	/** Captures System.out afresh, clears the recorded values and the receiveMessage: an earlier start cached. */
	public static synchronized void reset() {
		if (!(System.out instanceof Tee)) System.setOut(new Tee(System.out));
		captured.reset();
		recorded.clear();
		RtFixedObjects.rcvMessage = null;
	}

	/** What was printed since the last reset. */
	public static String output() {
		synchronized (captured) { return captured.toString(StandardCharsets.UTF_8); }
	}

	/** Waits up to 5 s for text to be printed; answers the output, or throws AssertionError. */
	public static String awaitOutput(String text) throws InterruptedException {
		for (int i = 0; i < 100 && !output().contains(text); i++) Thread.sleep(50);
		if (!output().contains(text)) throw new AssertionError("no \"" + text + "\" in output:\n" + output());
		return output();
	}

	/** Primitive for Pelvono code (prim(1, "record", REC)): hands value to the test. */
	public static RtObject record(RtObject rcvr, RtObject value) {
		recorded.add(value);
		return value;
	}

	/** The next recorded value, or null after waiting millis. */
	public static RtObject recorded(long millis) throws InterruptedException {
		return recorded.poll(millis, TimeUnit.MILLISECONDS);
	}

	public static RtObject global(String name) {
		return RtObject.getGlobal(new RtObject(name).asSymbol());
	}

	/** Sends selector to rcvr with args, the way SmPortalForPelvono.launch sends launch:. */
	public static RtObject send(RtObject rcvr, String selector, RtObject... args) throws Throwable {
		MethodHandle mh = rcvr.lookupSelf(new RtObject(selector).asSymbol());
		if (mh == null) throw new AssertionError(rcvr + " does not understand " + selector);
		List<Object> all = new ArrayList<Object>(Arrays.asList((Object[]) args));
		all.add(rcvr);
		return (RtObject) mh.invokeWithArguments(all);
	}

	/** A Pelvono array of the given elements. */
	public static RtObject array(RtObject... elements) {
		RtObject a = RtObject.createNewArray(elements.length);
		for (int i = 0; i < elements.length; i++) a.instVarAtPut(i + 1, elements[i]);
		return a;
	}

	private static class Tee extends PrintStream {
		Tee(PrintStream original) {
			super(new OutputStream() {
				public void write(int c) {
					original.write(c);
					synchronized (captured) { captured.write(c); }
				}
				public void write(byte[] bytes, int off, int len) {
					original.write(bytes, off, len);
					synchronized (captured) { captured.write(bytes, off, len); }
				}
			}, true);
		}
	}
}
