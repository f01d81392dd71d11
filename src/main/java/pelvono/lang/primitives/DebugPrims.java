/*
 * Static primitives let the runtime's debugger and profiler act on Java threads, timers and the
 * call-site registry on behalf of language objects. Most entry points test an integer kind against
 * a chain of ifs. A kind that matches no returning branch falls through to a default result:
 * _true, or _false in the five-argument variant. A receiver's Java body (objBody) must already
 * hold the Thread or Timer a branch casts it to. Shared state is held in static fields of
 * RtFixedObjects: the profile and debug flags, the debug thread and the call-site registry.
 */
package pelvono.lang.primitives;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import pelvono.lang.callsite.RtCallSite;
import pelvono.lang.callsite.RtDebugger;
import pelvono.lang.exception.RtDebugTerminateThread;
import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

public class DebugPrims {
	// kind 1: repeating timer, kind 2: daemon thread running a block, kind 3: call site lookup
	public static RtObject primDebugStepWithWithWith(RtObject rcvr, RtObject kind, RtObject target, RtObject timeOrName, RtObject periodOrClass) {
		// The Timer is stored as the receiver's body so that kind 15 of primDebugStep can cancel
		// it later. The block first runs after delay milliseconds, then every period milliseconds.
		if (kind.getLongValue() == 1) {
			long delay = timeOrName.getLongValue();
			long period = periodOrClass.getLongValue();
			Timer timer = new Timer();
			rcvr.objBody(timer);
			final RtObject block = target;
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// A java.util.Timer thread dies on an uncaught exception and cancels every
					// later run, so each failure is caught and printed here.
					try {
						ObjectPrims.primBlockInvoke(block);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}, delay, period);
		}
		// The thread is first named "RtTimer", but that name is then replaced by the bytes of
		// periodOrClass, decoded with the platform default charset.
		if (kind.getLongValue() == 2) {
			final RtObject block = target;
			Thread t = new Thread("RtTimer") {
				@Override
				public void run() {
					try {
						ObjectPrims.primBlockInvoke(block);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			};
			// Thread.setPriority throws IllegalArgumentException for values outside 1 to 10.
			t.setPriority((int) timeOrName.getLongValue());
			t.setName(new String(periodOrClass.objBodyBytes()));
			// As a daemon, the thread does not keep the JVM alive once the other threads end.
			t.setDaemon(true);
			t.start();
		}
		if (kind.getLongValue() == 3) {
			RtCallSite site = null;
			// A nil class argument is passed to the lookup as null. The result is nil when no site
			// matches; otherwise it is the site's info object.
			if (periodOrClass == RtFixedObjects._nil) {
				site = RtFixedObjects.callSites.findCallSite(target.asJavaString(), timeOrName.asJavaString(), null);
			} else {
				site = RtFixedObjects.callSites.findCallSite(target.asJavaString(), timeOrName.asJavaString(), periodOrClass.asJavaString());
			}
			if (site == null) {
				return RtFixedObjects._nil;
			}
			return site.getSiteInfo();
		}
		// Kinds 1 and 2 also end here, so they answer false even though they started a timer or a
		// thread.
		return RtFixedObjects._false;
	}

	/**
	 * Dispatches on kind, with value as the single argument. Kinds without a branch, such as 6,
	 * still answer true.
	 */
	public static RtObject primDebugStepWithArg(RtObject rcvr, RtObject kind, RtObject value) throws InterruptedException {
		if (kind.getLongValue() == 1) {
			Thread thread = (Thread) rcvr.objBody();
			synchronized (thread) { // ends when the thread ends or the time is up
				// wait(0) waits with no time limit, and a negative time throws
				// IllegalArgumentException. The result is true whether the thread ended or the
				// time ran out.
				thread.wait(value.getLongValue());
			}
			return RtFixedObjects._true;
		}
		if (kind.getLongValue() == 2) {
			((Thread) rcvr.objBody()).setPriority((int) value.getLongValue());
			return RtFixedObjects._true;
		}
		if (kind.getLongValue() == 3) {
			// The caller must already hold the receiver's monitor, otherwise wait throws
			// IllegalMonitorStateException.
			rcvr.wait(value.getLongValue());
		}
		if (kind.getLongValue() == 4) {
			Thread.sleep(value.getLongValue());
		}
		if (kind.getLongValue() == 5) {
			// Any value other than the false object, nil included, turns profiling on.
			if (value == RtFixedObjects._false) {
				RtFixedObjects._profileEnable = false;
			} else {
				RtFixedObjects._profileEnable = true;
			}
		}
		if (kind.getLongValue() == 7) {
			if (value == RtFixedObjects._false) {
				RtFixedObjects._debugEnable = false;
			} else {
				RtFixedObjects._debugEnable = true;
			}
		}
		return RtFixedObjects._true;
	}

	public static RtObject primDebugStepWithWith(RtObject rcvr, RtObject value, RtObject second, RtObject third) {
		value.getLongValue();
		return RtFixedObjects._true;
	}

	/**
	 * Kinds 0 to 4 hand the receiver's Thread to the matching RtDebugger control operation.
	 */
	public static RtObject primDebugStep(RtObject rcvr, RtObject kind) {
		if (kind.getLongValue() == 0) {
			RtDebugger.killThread((Thread) rcvr.objBody());
			return RtFixedObjects._true;
		}
		if (kind.getLongValue() == 1) {
			RtDebugger.debugStepRun((Thread) rcvr.objBody());
			return RtFixedObjects._true;
		}
		if (kind.getLongValue() == 2) {
			RtDebugger.debugStepSuspend((Thread) rcvr.objBody());
			return RtFixedObjects._true;
		}
		if (kind.getLongValue() == 3) {
			RtDebugger.debugStepOver((Thread) rcvr.objBody());
			return RtFixedObjects._true;
		}
		if (kind.getLongValue() == 4) {
			RtDebugger.debugStepIn((Thread) rcvr.objBody());
			return RtFixedObjects._true;
		}
		if (kind.getLongValue() == 5) {
			// The exception is thrown in the calling thread and unwinds it, not the receiver's
			// thread.
			throw new RtDebugTerminateThread();
		}
		if (kind.getLongValue() == 6) {
			// Each frame becomes a 3-slot array of file name, line number and stack position, with
			// 0 at the top, stored in 1-based slots. For example, a two-frame stack gives an array
			// of size 2 whose slot 1 holds {file, line, 0}.
			StackTraceElement[] list = ((Thread) rcvr.objBody()).getStackTrace();
			ArrayList<RtObject> frames = new ArrayList<RtObject>();
			RtObject holder = null;
			for (int i = 0; i < list.length; i++) {
				StackTraceElement element = list[i];
				holder = RtObject.createNewArray(3);
				holder.instVarAtPut(1, new RtObject(element.getFileName()));
				holder.instVarAtPut(2, new RtObject(element.getLineNumber()));
				holder.instVarAtPut(3, new RtObject(i));
				frames.add(holder);
			}
			RtObject rtn = RtObject.createNewArray(frames.size());
			for (int i = 0; i < frames.size(); i++) {
				rtn.instVarAtPut(i + 1, frames.get(i));
			}
			return rtn;
		}
		if (kind.getLongValue() == 7) {
			// Only threads with a nonempty stack are printed: a blank line, the thread, its state
			// and its top frame.
			Map<Thread, StackTraceElement[]> tMap = Thread.getAllStackTraces();
			Iterator<Thread> keys = tMap.keySet().iterator();
			while (keys.hasNext()) {
				Thread thread = keys.next();
				StackTraceElement[] stack = tMap.get(thread);
				if (stack == null || stack.length <= 0) {
					continue;
				}
				System.out.println(" ");
				System.out.println(thread);
				System.out.println(thread.getState());
				System.out.println(stack[0]);
			}
			return RtFixedObjects._true;
		}
		if (kind.getLongValue() == 8) {
			// rough timing of a million trivial operations
			long test = 2;
			long avg = 0;
			long start = 0;
			long end = 0;
			long startTime = System.nanoTime();
			// avg adds up the timed gaps of each iteration, while endTime - startTime covers the
			// whole loop. Both figures include the cost of nanoTime itself.
			for (int i = 0; i < 1000000; i++) {
				start = System.nanoTime();
				test = test & i;
				end = System.nanoTime();
				avg = avg + end - start;
			}
			long endTime = System.nanoTime();
			System.out.println(avg);
			System.out.println(endTime - startTime);
			return RtFixedObjects._true;
		}
		if (kind.getLongValue() == 10) {
			// The receiver's second instance variable supplies the bytes, and the returned string
			// is wrapped as a new object.
			String jvm = RtDebugger.getRiBytecodesFor(rcvr.instVarAt(2).objBodyBytes());
			return new RtObject(jvm);
		}
		if (kind.getLongValue() == 11) {
			// As with kind 14, the caller must hold the receiver's monitor before waiting.
			try {
				rcvr.wait();
			} catch (InterruptedException e) {
				throw new RtDebugTerminateThread(); // the kill primitive interrupted the wait
			}
		}
		if (kind.getLongValue() == 12) {
			// notify and notifyAll require the caller to hold the receiver's monitor.
			rcvr.notify();
		}
		if (kind.getLongValue() == 13) {
			rcvr.notifyAll();
		}
		if (kind.getLongValue() == 14) {
			try {
				rcvr.wait();
			} catch (InterruptedException e) {
				throw new RtDebugTerminateThread(); // the kill primitive interrupted the wait
			}
		}
		if (kind.getLongValue() == 15) {
			// The body must be the Timer stored by kind 1 of primDebugStepWithWithWith. Cancelling
			// it stops all runs not yet started.
			Timer tmp = (Timer) rcvr.objBody();
			tmp.cancel();
		}
		if (kind.getLongValue() == 16) {
			try {
				RtCallSite.primGetMethodHandle(rcvr);
			} catch (Throwable e) {
				// Failures are printed with a title built from instance variables 4 and 5 and are
				// not rethrown.
				String methodTitle = rcvr.instVarAt(4).classTitleForInstances() + " " + new String(rcvr.instVarAt(5).objBodyBytes());
				System.out.println(e.getMessage() + methodTitle);
			}
		}
		if (kind.getLongValue() == 17) {
			ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
			// activeCount is only an estimate, and enumerate leaves any unused slots null, which
			// is why elements are null-checked. Only the current group and its subgroups are
			// scanned, and only threads whose names start with "Rt" are kept.
			Thread[] threads = new Thread[rootGroup.activeCount()];
			rootGroup.enumerate(threads);
			ArrayList<RtObject> frames = new ArrayList<RtObject>();
			RtObject holder = null;
			for (int i = 0; i < threads.length; i++) {
				Thread element = threads[i];
				if (element != null && element.getName().startsWith("Rt", 0)) {
					holder = RtObject.createNewArray(3);
					holder.instVarAtPut(1, new RtObject(element.getName()));
					holder.instVarAtPut(2, new RtObject(element.getId()));
					holder.instVarAtPut(3, new RtObject(element.getState().toString()));
					frames.add(holder);
				}
			}
			RtObject rtn = RtObject.createNewArray(frames.size());
			for (int i = 0; i < frames.size(); i++) {
				rtn.instVarAtPut(i + 1, frames.get(i));
			}
			return rtn;
		}

		if (kind.getLongValue() == 18) {

			Thread thd = (Thread) rcvr.objBody();
			StackTraceElement[] list = thd.getStackTrace();
			// Unlike kind 6, this keeps every Java frame as its full toString text.
			RtObject jFrames = RtObject.createNewArray(list.length);
			for (int i = 0; i < list.length; i++) {
				jFrames.instVarAtPut(i + 1, new RtObject(list[i].toString()));
			}
			return jFrames;
		}
		if (kind.getLongValue() == 19) {
			if (RtFixedObjects._debugThread == null) {
				return RtFixedObjects._false;
			} else {
				return RtFixedObjects._true;
			}
		}

		if (kind.getLongValue() == 20) {
			return RtFixedObjects._primErrorString;
		}
		if (kind.getLongValue() == 21) {
			if (RtFixedObjects._debugEnable) {
				return RtFixedObjects._true;
			} else {
				return RtFixedObjects._false;
			}
		}
		if (kind.getLongValue() == 22) {
			if (RtFixedObjects._profileEnable) {
				return RtFixedObjects._true;
			} else {
				return RtFixedObjects._false;
			}
		}
		if (kind.getLongValue() == 23) {
			// The site is looked up under fixed names, and its arity is read and then discarded.
			RtCallSite site = RtFixedObjects.callSites.findCallSite("test", "test", null);
			if (site != null) site.getAirity();
		}
		return RtFixedObjects._true;
	}

	public static RtObject primCopyStack(RtObject rcvr) {
		// Works like kind 6 of primDebugStep, but keeps only frames whose class name starts with
		// "rtPbc.". Slot 3 still holds the position in the full Java stack, so positions can skip.
		// If frames 2 and 4 of five match, the result holds two entries with positions 2 and 4.
		Thread thd = (Thread) rcvr.objBody();
		StackTraceElement[] list = thd.getStackTrace();
		ArrayList<RtObject> frames = new ArrayList<RtObject>();
		RtObject holder = null;
		for (int i = 0; i < list.length; i++) {
			StackTraceElement element = list[i];
			if (element.getClassName().startsWith("rtPbc.", 0)) {
				holder = RtObject.createNewArray(3);
				holder.instVarAtPut(1, new RtObject(element.getFileName()));
				holder.instVarAtPut(2, new RtObject(element.getLineNumber()));
				holder.instVarAtPut(3, new RtObject(i));
				frames.add(holder);
			}
		}
		RtObject rtn = RtObject.createNewArray(frames.size());
		for (int i = 0; i < frames.size(); i++) {
			rtn.instVarAtPut(i + 1, frames.get(i));
		}
		return rtn;
	}

	// the second and third arguments arrive swapped relative to getTempVar
	public static RtObject primGetStackVar(RtObject rcvr, RtObject frame, RtObject args, RtObject slot) {
		return RtDebugger.getTempVar(rcvr, frame, slot, args);
	}

	public static RtObject getAllSiteInfo(RtObject rcvr) {
		return RtFixedObjects.callSites.getAllSitesInfo();
	}
	
	public static RtObject clearAllSiteInfo(RtObject rcvr) {
		RtFixedObjects.callSites.clearAllSitesInfo();
		// The receiver is returned, not _true.
		return rcvr;
	}
	
	public static RtObject setProfileFlag(RtObject rcvr, RtObject bool) {
		// Only the _true object enables profiling; anything else, nil included, disables it. This
		// is the reverse of kind 5 of primDebugStepWithArg, where anything but _false enables.
		if (bool== RtFixedObjects._true) {
			RtFixedObjects._profileEnable=true;
		} else {
			RtFixedObjects._profileEnable=false;
		}
		return RtFixedObjects._true;
	}
	
	public static RtObject getProfileFlag(RtObject rcvr) {
		if (RtFixedObjects._profileEnable) {
			return RtFixedObjects._true;
		} else {
			return RtFixedObjects._false;
		}
	}
	
	public static RtObject setDebugFlag(RtObject rcvr, RtObject bool) {
		// As with the profile flag, only the _true object turns debugging on.
		if (bool== RtFixedObjects._true) {
			RtFixedObjects._debugEnable=true;
		} else {
			RtFixedObjects._debugEnable=false;
		}
		return RtFixedObjects._true;
	}
	
	public static RtObject getDebugFlag(RtObject rcvr) {
		if (RtFixedObjects._debugEnable) {
			return RtFixedObjects._true;
		} else {
			return RtFixedObjects._false;
		}
	}
	public static RtObject primGetSiteInfoForSelector(RtObject rcvr, RtObject selector) {
		// The selector object is passed as it is here, while primGetSiteInfo converts it to a Java
		// string first.
		return RtFixedObjects.callSites.getAllSitesInfoForSelector(selector);
	}
	public static RtObject primGetSiteInfo(RtObject rcvr, RtObject selector) {
		return RtFixedObjects.callSites.getAllSitesInfo(selector.asJavaString());
	}
}
