package pelvono.lang.primitives;

import pelvono.lang.object.RtObject;

/** Semaphore support and thread operations */

public class SyncPrims {

	// <Object> waitSem
	// modeled after java sync thread handling
	public static RtObject primSemWait(
			RtObject rcvr                 // <Object>
			)
	{

	    // wait needs rcvr's monitor. An interrupt ends the wait, and rcvr is still returned.
	    synchronized(rcvr){
			try {
				rcvr.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	    	
	    }
		
		return rcvr;
	}
		
	public static RtObject primSemSignal(
			RtObject rcvr                 // <Object>
			)
	{

	    synchronized(rcvr){
			// notify wakes at most one waiter. A signal with no waiter is not remembered.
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
		// interrupt only sets the flag and wakes blocking calls. It does not stop the thread.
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
