package pelvono.lang.exception;

/*
 This class is signaled to terminate debug thread.
 No new PelvoNo objects are created.
*/

public class RtDebugTerminateThread extends RuntimeException {

	/**
	 * As a RuntimeException it can unwind through methods that declare no throws clause.
	 */
	public RtDebugTerminateThread(){  
    super();   // Do not even initialized PelvoNo objects
 		};
 	}
