package pelvono.lang.primitives;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import pelvono.lang.exception.RtDebugTerminateThread;
import pelvono.lang.object.RtObject;

/** Semaphore support and thread operations */

public class SyncPrims {

	// the signals of each semaphore that no wait has taken yet
	private static final Map<RtObject, Integer> signals = Collections.synchronizedMap(new WeakHashMap<RtObject, Integer>());

	// <Object> waitSem
	// modeled after java sync thread handling
	public static RtObject primSemWait(
			RtObject rcvr                 // <Object>
			)
	{

	    // wait needs rcvr's monitor. The wait lasts until a signal is kept and takes it; an
	    // interrupt (the kill primitive) ends the thread.
	    synchronized(rcvr){
			try {
				while (signals.getOrDefault(rcvr, 0) == 0)
					rcvr.wait();
				signals.merge(rcvr, -1, Integer::sum);
			} catch (InterruptedException e) {
				throw new RtDebugTerminateThread();
			}	    	
	    }
		
		return rcvr;
	}
		
	public static RtObject primSemSignal(
			RtObject rcvr                 // <Object>
			)
	{

	    synchronized(rcvr){
			// notify wakes at most one waiter. A signal with no waiter is kept for the next wait.
			signals.merge(rcvr, 1, Integer::sum);
			rcvr.notify();	    	
	    }
	    
		return rcvr;
	}
		
	public static RtObject primNameThread(
			RtObject rcvr,                 // <Object>
			RtObject name               // <Object>
			)
	{

		Thread thd = (Thread) rcvr.objBody();
		thd.setName(new String(name.objBodyBytes()));
		return rcvr;
	}

	public static RtObject primKillThread(
			RtObject rcvr                 // <Object>
			)
	{
		Thread thd = (Thread) rcvr.objBody();
		// interrupt only sets the flag and wakes blocking calls; a thread waiting in primSemWait or
		// in the wait kinds 11 and 14 of DebugPrims.primDebugStep then ends. It does not stop a
		// thread that is running.
		thd.interrupt();
		return rcvr;
	}

	public static RtObject primGetThread(
			RtObject rcvr                 // <Object>
			)
	{

		// Stores the current thread in rcvr's body, where the name and kill primitives cast it
		// back.
		rcvr.objBody(Thread.currentThread());
		return rcvr;
	}

}
