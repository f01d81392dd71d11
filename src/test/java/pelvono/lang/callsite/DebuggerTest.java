/*
 * Boots a test package with the debug agent on and drives a Pelvono thread through it. stepInto
 * starts a thread that sends calc: 7, arms a step on it, releases it and waits for the
 * debugStepRefresh: notice. The tests then read its frames and stack variables, and either resume
 * it to its result or kill it. The last test queries allInstances and allReferences. The debug
 * flags in RtFixedObjects are static, so boot saves them and restore puts them back.
 */
package pelvono.lang.callsite;

import static org.junit.jupiter.api.Assertions.*;
import static pelvono.PelvonoTestApp.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;
import pelvono.lang.primitives.DebugPrims;
import pelvono.lang.primitives.ObjectPrims;

/** Stepping, stack variables, kill, allInstances and allReferences through the native debug agent. */
class DebuggerTest {

	// TstDbg calc: x  | t | t := 42. [nil]. ^x plus: t   (x is var 1, the receiver var 2, t var 3; the block gives the
	// method a local-variable table)
	static final String PKG = packageStream("test", cls("TstDbg", "Object", null, 0) + cls("TstHolder", "Object", null, 1),
			method("class", "RtSystem", "debugStepRefresh:", primMethod(1, "record", REC))
			+ method("instance", "Integer", "plus:", primMethod(1, "primIntegerAdd", "/IntegerPrims"))
			+ method("instance", "TstDbg", "calc:", begin(1, 1, 1) + lit("442") + store(3) + block(0, 1) + POP + var(3)
					+ var(1) + send(1, "plus:") + RET + blockBegin(1, 0, 0) + NIL + RET + END));

	/**
	 * Holds the debug settings from before this class ran; restore writes them back after all
	 * tests.
	 */
	static boolean enableWas;
	static Thread threadWas;
	static int depthWas;

	@BeforeAll
	static void boot() throws Exception {
		enableWas = RtFixedObjects._debugEnable;
		threadWas = RtFixedObjects._debugThread;
		depthWas = RtFixedObjects._debugDepth;
		// rtDebug=1 loads the agent; if the agent or the enable flag did not come up, the
		// assertion fails every test of the class.
		start(PKG, "rtDebug=1");
		assertTrue(RtDebugger.debugAgent && RtFixedObjects._debugEnable);
	}

	@AfterAll
	static void restore() {
		RtFixedObjects._debugEnable = enableWas;
		RtFixedObjects._debugThread = threadWas;
		RtFixedObjects._debugDepth = depthWas;
	}

	static RtObject num(long n) { return RtObject.newInteger(n); }
	static RtObject tstDbg() { return ObjectPrims.primObjectNew(global("TstDbg")); }

	/**
	 * Each test gets its own queue and latch. The stepped thread puts its answer, or whatever it
	 * threw, into results.
	 */
	final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
	final CountDownLatch go = new CountDownLatch(1);

	/** A thread that sends calc: 7 once go opens, held by an RtThread as the runtime holds it, after debugStepIn. */
	RtObject stepInto() throws Exception {
		Thread t = new Thread(() -> {
			try {
				// Waits until the step is armed, so the send cannot run past the point where it
				// should stop.
				go.await();
				results.add(send(tstDbg(), "calc:", num(7)));
			} catch (Throwable e) {
				results.add(e);
			}
		}, "RtDebugTest");
		t.setDaemon(true);
		t.start();
		RtObject holder = ObjectPrims.primObjectNew(global("RtThread"));
		holder.objBody(t);
		RtFixedObjects._debugThread = t;
		// The step request of kind 4 must answer true before the latch opens.
		assertSame(RtFixedObjects._true, DebugPrims.primDebugStep(holder, num(4)));
		go.countDown();
		RtObject note = recorded(5000); // debugStepRefresh: names the thread that sends it
		assertNotNull(note, "no debugStepRefresh:");
		assertEquals("RtDebugStep", new String(note.objBodyBytes()));
		assertTrue(t.isAlive());
		// No result within 200 ms means the thread is held at the step rather than finished.
		assertNull(results.poll(200, TimeUnit.MILLISECONDS), "the thread did not stop");
		return holder;
	}

	/** Stack var slot of the frame at depth, polled (bounded) until the thread has suspended itself. */
	static RtObject stackVar(RtObject holder, int depth, int slot) throws InterruptedException {
		RtObject v = null;
		// Retries up to 100 times, 20 ms apart, until the slot answers an Integer. After that it
		// returns the last answer, whatever its class.
		for (int i = 0; i < 100; i++) {
			v = DebugPrims.primGetStackVar(holder, num(depth), num(1), num(slot));
			if (v.classField() == RtFixedObjects.integerCf) break;
			Thread.sleep(20);
		}
		return v;
	}

	@Test
	void stepInStopsAtASend_readsAFrameVariable_runFinishes() throws Exception {
		RtObject holder = stepInto();
		Thread t = (Thread) holder.objBody();
		RtObject frames = DebugPrims.primCopyStack(holder);
		assertTrue(frames.sizeField() >= 1, "no rtPbc frame");
		// Slot 3 of the first copied frame holds its depth, which must lie inside the native
		// stack.
		int depth = (int) frames.instVarAt(1).instVarAt(3).getLongValue(); // innermost Pelvono frame: calc:
		assertTrue(depth > 0 && depth < RtDebugger.getStackSize(t), "depth " + depth);
		// Following the layout of calc:, slot 3 is t, already set to 42, and slot 1 is the
		// argument 7.
		assertEquals(42, stackVar(holder, depth, 3).getLongValue()); // t
		assertEquals(7, stackVar(holder, depth, 1).getLongValue()); // x
		// Kind 1 resumes the thread and clears _debugThread, so calc: answers 7 plus 42, which is
		// 49.
		assertSame(RtFixedObjects._true, DebugPrims.primDebugStep(holder, num(1)));
		assertNull(RtFixedObjects._debugThread);
		Object result = results.poll(5, TimeUnit.SECONDS);
		assertTrue(result instanceof RtObject, String.valueOf(result));
		assertEquals(49, ((RtObject) result).getLongValue());
		t.join(2000);
		assertFalse(t.isAlive());
	}

	@Test
	void killAStoppedThread_allInstances_allReferences() throws Exception {
		// kind 0 with rtDebug stops the thread through the agent; it dies once resumed
		RtObject holder = stepInto();
		Thread t = (Thread) holder.objBody();
		// Kind 0 marks the stopped thread for killing, but it dies only once kind 1 lets it run.
		// The ThreadDeath it then throws is caught by the thread's lambda and queued.
		assertSame(RtFixedObjects._true, DebugPrims.primDebugStep(holder, num(0)));
		assertEquals(0, RtDebugger.getLastErrorCode());
		assertSame(RtFixedObjects._true, DebugPrims.primDebugStep(holder, num(1)));
		Object died = results.poll(5, TimeUnit.SECONDS);
		assertTrue(died instanceof ThreadDeath, String.valueOf(died));
		t.join(2000);
		assertFalse(t.isAlive());

		RtObject a = tstDbg(), b = tstDbg(), c = tstDbg(), other = ObjectPrims.primObjectNew(global("TstHolder"));
		RtObject found = RtDebugger.allInstances(global("TstDbg"));
		// Only the first sizeField entries are results; the backing array can be longer.
		List<RtObject> all = Arrays.asList(found.objBodyArray()).subList(0, found.sizeField());
		assertTrue(all.containsAll(List.of(a, b, c)), all.toString());
		assertFalse(all.contains(other));
		for (RtObject o : all) assertSame(a.classField(), o.classField());

		RtObject holderOfA = ObjectPrims.primObjectNew(global("TstHolder"));
		holderOfA.instVarAtPut(1, a);
		RtObject arrayOfA = array(b, a);
		RtObject refs = RtDebugger.allReferences(a);
		List<RtObject> refList = Arrays.asList(refs.objBodyArray()).subList(0, refs.sizeField());
		assertTrue(refList.contains(holderOfA) && refList.contains(arrayOfA), refList.toString());
		// Only objects holding a in a slot count: other holds nothing, and b only shares the array
		// with a.
		assertFalse(refList.contains(other) || refList.contains(b));
		assertFalse(Arrays.asList(RtDebugger.allReferences(c).objBodyArray()).contains(holderOfA));
	}
}
