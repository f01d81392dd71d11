/*
 * Tests threads, timers, semaphores and monitor waits reached through SyncPrims and the step kinds
 * of DebugPrims. BLOCK hands the thread that runs it to the test through record:, and recorded
 * waits for it. every: and spawn: are translated methods that pass BLOCK to the four-argument
 * step, kind 1 for a repeating timer and kind 2 for a named thread. Other tests wait on a Java
 * thread, on a semaphore that is signalled or killed, and on a lock that another thread notifies.
 */
package pelvono.lang.primitives;

import static org.junit.jupiter.api.Assertions.*;
import static pelvono.PelvonoTestApp.*;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.lang.exception.RtDebugTerminateThread;
import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

/** Threads, timers and semaphores (SyncPrims, DebugPrims timer, thread and wait kinds). */
class SyncPrimsTest {

	// [RtSystem record: RtThread new current]: hands the thread that runs the block to the test
	static final String BLOCK = blockBegin(1, 0, 0) + lit("8RtThread") + send(0, "new") + send(0, "current")
			+ lit("8RtSystem") + send(1, "record:") + RET;
	static final String STEP = "step:with:with:with:";
	/**
	 * every: keeps the holder in a temporary and answers it, so the test can later cancel the
	 * timer by sending step: 15 to it.
	 */
	static final String PKG = packageStream("sync", "",
			method("class", "Object", "new", primMethod(0, "primObjectNew", "/ObjectPrims"))
			+ method("class", "RtSystem", "record:", primMethod(1, "record", REC))
			+ method("instance", "RtThread", "current", primMethod(0, "primGetThread", "/SyncPrims"))
			+ method("instance", "RtJavaObject", STEP, primMethod(4, "primDebugStepWithWithWith", "/DebugPrims"))
			+ method("instance", "RtJavaObject", "step:", primMethod(1, "primDebugStep", "/DebugPrims"))
			+ method("instance", "RtJavaObject", "step:with:", primMethod(2, "primDebugStepWithArg", "/DebugPrims"))
			// every: period -- h := RtJavaObject new. h step: 1 with: BLOCK with: 0 with: period. ^h
			+ method("class", "RtSystem", "every:", begin(1, 0, 1) + lit("41") + block(0, 1) + lit("40") + var(1)
					+ lit("8RtJavaObject") + send(0, "new") + DUP + store(3) + send(4, STEP) + POP + var(3) + RET + BLOCK + END)
			// spawn: name -- ^RtJavaObject new step: 2 with: BLOCK with: 5 with: name
			+ method("class", "RtSystem", "spawn:", begin(1, 0, 1) + lit("42") + block(0, 1) + lit("45") + var(1)
					+ lit("8RtJavaObject") + send(0, "new") + send(4, STEP) + RET + BLOCK + END));

	@BeforeAll
	static void boot() throws Exception { start(PKG); }

	static RtObject num(long n) { return RtObject.newInteger(n); }

	/**
	 * Polls for up to 200 * 10 ms, about 2 s, then asserts the state so a slow thread gives a
	 * clear failure.
	 */
	static void awaitState(Thread t, Thread.State state) throws InterruptedException {
		for (int i = 0; i < 200 && t.getState() != state; i++) Thread.sleep(10);
		assertEquals(state, t.getState());
	}

	@Test
	void timerFiresUntilCancelled_threadRunsTheBlockUnderItsName() throws Throwable {
		RtObject sys = global("RtSystem"), timer = send(sys, "every:", num(20));
		// Two firings recorded on the same thread show the timer runs every time on one thread,
		// whose name starts with "Timer-".
		Thread fired = (Thread) recorded(2000).objBody();
		assertSame(fired, recorded(2000).objBody());
		assertTrue(fired.getName().startsWith("Timer-"), fired.getName());
		// Step kind 15 cancels the timer and answers true; the timer's thread then ends.
		assertSame(RtFixedObjects._true, send(timer, "step:", num(15)));
		fired.join(2000);
		assertFalse(fired.isAlive());
		while (recorded(0) != null) ; // runs that had begun before the cancel

		// Spawning answers false; the new thread gets the given name, is a daemon and has priority
		// 5.
		assertSame(RtFixedObjects._false, send(sys, "spawn:", new RtObject("RtWorker")));
		Thread worker = (Thread) recorded(2000).objBody();
		assertEquals("RtWorker", worker.getName());
		assertTrue(worker.isDaemon());
		assertEquals(5, worker.getPriority());
	}

	@Test
	void waitForAThreadEndsWhenTheThreadEnds() throws Throwable {
		Thread t = new Thread(() -> { try { Thread.sleep(200); } catch (InterruptedException e) { } });
		RtObject holder = send(global("RtJavaObject"), "new");
		holder.objBody(t);
		t.start();
		long start = System.nanoTime();
		// Kind 1 with a limit of 5000 waits for the thread held in the receiver to end and answers
		// true, well before 4 s.
		assertSame(RtFixedObjects._true, send(holder, "step:with:", num(1), num(5000)));
		assertFalse(t.isAlive());
		assertTrue(System.nanoTime() - start < 4_000_000_000L);
	}

	@Test
	void semaphoreWaitEndsOnSignalOrKill_aSignalWithNoWaiterIsKept() throws Exception {
		RtObject sem = new RtObject();
		// The signal is given before anyone waits, so the first wait must return at once and
		// answer the semaphore.
		SyncPrims.primSemSignal(sem);
		assertSame(sem, assertTimeoutPreemptively(Duration.ofSeconds(2), () -> SyncPrims.primSemWait(sem)));
		for (String end : new String[] { "signal", "kill" }) {
			RtObject holder = new RtObject();
			AtomicReference<Object> answer = new AtomicReference<Object>();
			Thread t = new Thread(() -> {
				// The thread stores itself in holder so the test can name it and kill it through
				// holder.
				SyncPrims.primGetThread(holder);
				try { answer.set(SyncPrims.primSemWait(sem)); } catch (RtDebugTerminateThread e) { answer.set(e); }
			});
			t.start();
			// Naming and signalling wait until the thread is blocked inside the wait.
			awaitState(t, Thread.State.WAITING);
			assertSame(t, holder.objBody());
			SyncPrims.primNameThread(holder, new RtObject("RtSem-" + end));
			assertEquals("RtSem-" + end, t.getName());
			// A signal wakes the wait, which answers the semaphore; a kill makes the wait throw
			// RtDebugTerminateThread instead.
			if (end.equals("signal")) SyncPrims.primSemSignal(sem); else SyncPrims.primKillThread(holder);
			t.join(2000);
			if (end.equals("signal")) assertSame(sem, answer.get()); else assertInstanceOf(RtDebugTerminateThread.class, answer.get());
		}
	}

	static final RtObject lock = new RtObject();
	/**
	 * Kind 3 waits on the receiver for up to 5000 and kind 12 notifies it; both are public static
	 * so the method lookup can find them.
	 */
	public static RtObject waitOnLock() throws InterruptedException { return DebugPrims.primDebugStepWithArg(lock, num(3), num(5000)); }
	public static RtObject notifyLock() { return DebugPrims.primDebugStep(lock, num(12)); }

	@Test
	void waitKindsWaitOnTheReceiverOnlyUnderItsLock_notifyWakesThem() throws Throwable {
		// Waiting without holding the monitor of lock throws, as Object.wait does.
		assertThrows(IllegalMonitorStateException.class, () -> DebugPrims.primDebugStepWithArg(lock, num(3), num(10)));
		var find = MethodHandles.lookup();
		MethodType type = MethodType.methodType(RtObject.class);
		RtObject waiter = RtObject.createBlock(find.findStatic(SyncPrimsTest.class, "waitOnLock", type));
		AtomicReference<Object> answer = new AtomicReference<Object>();
		Thread t = new Thread(() -> {
			// primBlockInvokeSync runs the block with lock as its receiver; the waiting block is
			// expected to answer true.
			try { answer.set(ObjectPrims.primBlockInvokeSync(waiter, lock)); } catch (Throwable e) { answer.set(e); }
		});
		t.start();
		// TIMED_WAITING shows the wait is under way, so the notify below has a waiter to wake.
		awaitState(t, Thread.State.TIMED_WAITING);
		ObjectPrims.primBlockInvokeSync(RtObject.createBlock(find.findStatic(SyncPrimsTest.class, "notifyLock", type)), lock);
		t.join(3000); // well before the 5 s the wait was given
		assertSame(RtFixedObjects._true, answer.get());
	}
}
