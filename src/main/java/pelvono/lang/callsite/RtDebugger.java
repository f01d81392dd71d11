/*
 * Static bridge between the runtime and its debugger. Native primitives for stack variables,
 * thread control, heap walks and sizes are wrapped into RtObject results. Errors and walkbacks are
 * sent as messages to runtime globals through method handles. The profiling hooks update counters
 * on an RtCallSite. Stepping shares state through RtFixedObjects._debugThread and _debugDepth: the
 * debugStep methods set it and debugEntry checks it. getRiBytecodesFor lists a class's bytecode
 * with RiAsmClassVisitor.
 */
package pelvono.lang.callsite;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;

import org.objectweb.asm.ClassReader;

import pelvono.lang.asm.EmitHelper;
import pelvono.lang.asm.RiAsmClassVisitor;
import pelvono.lang.exception.RtNonLocalReturn;
import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

/**
 * Static-only helpers for the Pelvono debugger. The native methods are implemented outside Java.
 */
public class RtDebugger {
	
	/**
	 * Set to true by VMInit.
	 */
	public static boolean debugAgent=false;
	
	private RtDebugger() {} // block constructor
	
	public final static native RtObject getStackVariable(Thread thread, int depth, int slot, int args);
	
	public final static native int suspendThreadPrim(Thread thread);
	public final static native int resumeThreadPrim(Thread thread);
	public final static native int stopThreadPrim(Thread thread, ThreadDeath object);
	public final static void killThread(Thread debugThread){
		if (RtFixedObjects._debugEnable) {
			// With _debugEnable set, the thread is stopped through the native primitive with a new
			// ThreadDeath; otherwise Thread.stop is called directly.
			stopThreadPrim(debugThread,new ThreadDeath());
		} else debugThread.stop();
		}
	
	public final static native int getLastErrorCode();
	
	public final static native RtObject[] allInstancesPrim(RtObject target);
	public final static native RtObject[] allReferencesPrim(RtObject target);

	public final static native long getObjectSize(Object obj);
	public final static native int getStackSize(Thread obj);
	
	public static void VMInit (){
		System.out.println("Debug Agent started");
		debugAgent=true;
	
	}

	public static final RtObject getTempVar(RtObject thread, RtObject frame, RtObject slot, RtObject args) {
		int varIndex=(int) slot.getLongValue();
		Thread dThrd = (Thread) thread.objBody();
		// A dead thread answers a string object and is never passed to the native read.
		if (!dThrd.isAlive()) return new RtObject("dead thread"); 
		RtObject rtn=null;
		rtn=getStackVariable(dThrd, (int) frame.getLongValue(), varIndex, (int) args.getLongValue());
		if (rtn == null) return new RtObject("error null var");
		return rtn;
	}
	
	public static final RtObject allInstances(RtObject target){
		RtObject[] rtn=null;
		// The primitive gets the target's second instance variable, while allReferences passes the
		// target itself.
		rtn=allInstancesPrim(target.instVarAt(2));
		if (rtn==null) return RtObject.createNewArray(0);
		RtObject newArray=RtObject.createNewArray(rtn.length);
		int j=1;
		for (int i=0;i<rtn.length;i++){
		// instanceof is false for null, so null entries are skipped and the rest are packed from
		// slot 1. From [a, null, b], a lands in slot 1 and b in slot 2; j ends at 3, so the size
		// is set to 2.
		if (rtn[i] instanceof RtObject) newArray.instVarAtPut(j++, rtn[i]);
		}
		newArray.sizeField(j-1);
		return newArray;
	}
	
	public static final RtObject allReferences(RtObject target){
		RtObject[] rtn=null;
		 rtn=allReferencesPrim(target);
		if (rtn==null) return RtObject.createNewArray(0);
		RtObject newArray=RtObject.createNewArray(rtn.length);
		int j=1;
		for (int i=0;i<rtn.length;i++){
		if (rtn[i] instanceof RtObject) newArray.instVarAtPut(j++, rtn[i]);
		}
		newArray.sizeField(j-1);
		return newArray;
	}
	
	/**
	 * Sends debug:resume: to the global RiRmtViewDebugger class with msg and false. invokeExact
	 * needs the exact (RtObject, RtObject, RtObject)RtObject call type, hence the cast.
	 */
	public static void queueWalkback(String msg) throws Throwable {
		RtObject name=new RtObject("RiRmtViewDebugger").asSymbol();
		RtObject cls = RtObject.getGlobal(name);
		MethodHandle mh =cls.lookupSelf(new RtObject("debug:resume:").asSymbol());
		RtObject result=null;
		try {
			result = (RtObject) mh.invokeExact(new RtObject(msg), RtFixedObjects._false, cls);
		} catch (Throwable e2) {
			throw e2;
		}
		
	}
	
	public static void queueWalkback(String msg, Throwable e) throws Throwable {
		RtObject name=new RtObject("RiRmtViewDebugger").asSymbol();
		RtObject cls = RtObject.getGlobal(name);
		MethodHandle mh =cls.lookupSelf(new RtObject("debug:resume:").asSymbol());
		RtObject result=null;
		try {
			result = (RtObject) mh.invokeExact(new RtObject(msg), RtFixedObjects._false, cls);
		} catch (Throwable e2) {
			throw e2;
		}
		
	}
	
	public static void queueError(String msg, Throwable e) throws Throwable {


		StackTraceElement[] list=null;
		// A null exception means the current thread's own stack trace is reported.
		if (e == null) list=Thread.currentThread().getStackTrace();
		else {
			list=e.getStackTrace();
		}

		
		ArrayList<RtObject> frames= new ArrayList<RtObject>();
		RtObject holder=null;
		for (int i=0; i<list.length;i++){
			StackTraceElement element=list[i];
			if (element.getClassName().startsWith("rtPbc.",0)) { //only frames from compiled image
				holder=RtObject.createNewArray(3);
				holder.instVarAtPut(1, new RtObject(element.getFileName()));
				holder.instVarAtPut(2,new RtObject(element.getLineNumber()));
				// The third element is the index into list, so a frame at index 4 matches slot 5
				// of jFrames below.
				holder.instVarAtPut(3, new RtObject(i));
				frames.add(holder);
			}
		}
		RtObject rtn=RtObject.createNewArray(frames.size());
		for (int i=0; i<frames.size();i++){
		rtn.instVarAtPut(i+1, frames.get(i));
		}
		RtObject jFrames=	RtObject.createNewArray(list.length);
		for (int i=0; i<list.length;i++){
			jFrames.instVarAtPut(i+1, new RtObject(list[i].toString()));
		}
		//launch error frame
		RtObject name=new RtObject("RiRmtViewDebugger").asSymbol();
		RtObject cls = RtObject.getGlobal(name);
		MethodHandle mh =null;
		mh=cls.lookupSelf(new RtObject("inspectError:frames:jFrames:").asSymbol());
		RtObject result=(RtObject) (mh.invokeExact(new RtObject(msg), rtn, jFrames, cls));  // send error
		// The error is rethrown after the debugger has been sent the frames.
		throw e; 
		
	}

	public static void queueErrorToConsole(String msg, Throwable	 e) {
		System.out.println("non pelvono error " + msg);
	    StackTraceElement[] list=null;
		if (e == null) list=Thread.currentThread().getStackTrace();
		else {
			System.out.println(e);
			e.printStackTrace();
			list=e.getStackTrace();
		}
		for (int i=0; i<list.length;i++){
			StackTraceElement element=list[i];
			if (element.getClassName().startsWith("rtPbc.",0)) { //only frames from compiled image
				System.out.println("  " + element.getFileName() + "  " +  element.getLineNumber());
				}
		}
	}

	public static RtObject[] profileEntry(RtCallSite site, RtObject[] args) {
		// Counts the call and stamps its entry time. The arguments are returned unchanged, so
		// values pass through.
		site._callCount++;
		site._callEntry=System.nanoTime();
		return args;
	}
	public static RtObject profileExit(RtCallSite site, RtObject rtn) {
		site._callExit=System.nanoTime();
		// Adds the elapsed nanoseconds since the matching profileEntry to the site's total.
		site._callTotal+=site._callExit-site._callEntry;
		return rtn;
	}
	public static void profileNlExit(RtCallSite site, RtNonLocalReturn e) throws RtNonLocalReturn {
		// Records the exit time without adding to _callTotal, then rethrows so the non-local
		// return keeps unwinding.
		site._callExit=System.nanoTime();
		throw e;
	}
	
	public static void debugEntry(RtObject arg) {
		// Only the thread under debug can stop here, and only when its stack size is at or below
		// _debugDepth. After a step over at size 40, a callee at 45 runs on and the thread stops
		// once back at 40 or less.
		if (RtFixedObjects._debugThread == Thread.currentThread() )
			if (getStackSize(RtFixedObjects._debugThread)  <= RtFixedObjects._debugDepth )
				{
				// Notification runs on its own thread, because the next call suspends this one.
				notifyDebugStep();
				suspendThreadPrim( RtFixedObjects._debugThread);
			}
		}
	public static void notifyDebugStep(){
		Thread t = new Thread("RtDebugStep") {
			  
			public void run() {
				debugStepPrivate();
				}
		};
		// Daemon, so a pending notification never keeps the JVM alive.
		t.setDaemon(true);
		t.start();
		
	}
	public static void debugStepPrivate() {
		RtObject name=new RtObject("RtSystem").asSymbol();
		RtObject cls = RtObject.getGlobal(name);
		MethodHandle mh =null;
		try {
			// If the lookup throws, mh stays null and the invokeExact below fails inside its own
			// try, which prints and reports the error to the console.
			mh=cls.lookupSelf(new RtObject("debugStepRefresh:").asSymbol());  // notify Pelvono of suspension/step
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
		RtObject result=null;
		try {
				result=(RtObject)(mh.invokeExact(new RtObject(Thread.currentThread().getName()), cls));
				} catch (Throwable e) {
					e.printStackTrace();
					queueErrorToConsole("error with debug notify", e);
				}
	}
	
	
	public static void debugStepOver(Thread thd) {
		// Depth is the current stack size, so calls made from this point go deeper than the limit
		// and run on.
		RtFixedObjects._debugDepth=RtDebugger.getStackSize(thd);
		RtFixedObjects._debugThread=thd;
		RtDebugger.resumeThreadPrim(RtFixedObjects._debugThread);
	}
	public static void debugStepIn(Thread thd) {
		// Adding 100 lets debugEntry stop in callees up to 100 levels deeper.
		RtFixedObjects._debugDepth=RtDebugger.getStackSize(thd)+100;
		RtFixedObjects._debugThread=thd;
		RtDebugger.resumeThreadPrim(RtFixedObjects._debugThread);
	}
	public static void debugStepRun(Thread thd) {
		RtFixedObjects._debugDepth=0;
		// With no debug thread set, debugEntry stops nothing and the thread runs freely.
		RtFixedObjects._debugThread=null;
		RtDebugger.resumeThreadPrim(thd);
	}
	public static void debugStepSuspend(Thread thd) {
		if (RtFixedObjects._debugEnable)
			suspendThreadPrim(thd);
		else thd.suspend();
	}
	public static void debugStepDone(Thread thd) {
		// Clears the step state without resuming the thread.
		RtFixedObjects._debugDepth=0;
		RtFixedObjects._debugThread=null;
	}


	public static String getRiBytecodesFor(byte[] in) {
		
		boolean  shortClassnames=true; //printing short names or full
		boolean showCode=true;  
		boolean showDebug=false; 
		boolean showFrames=true;  
		boolean expandFrames=true;  
		boolean showDescriptions=true;
		EmitHelper emit=EmitHelper.instance();
		// The emitter is shared with RiAsmMethodVisitor, so it is reset here so that only this
		// class's text is returned.
		emit.reset();
		RiAsmClassVisitor cv=new RiAsmClassVisitor();
		
		ClassReader cr;
		emit.showLineNumbers(showDebug);
		emit.showDescriptions(showDescriptions);
		emit.shortClassnames(shortClassnames);
		try {
			 cr=new ClassReader(in);
			emit.setClassReader(cr);
			int ow2Flags=0;
			if (!showCode) ow2Flags |= ClassReader.SKIP_CODE;
			// With the fixed settings above, the flags come to SKIP_DEBUG | EXPAND_FRAMES.
			if (!showDebug) ow2Flags |= ClassReader.SKIP_DEBUG;
			if (!showFrames) ow2Flags |= ClassReader.SKIP_FRAMES;
			if (expandFrames) ow2Flags |= ClassReader.EXPAND_FRAMES;
			cr.accept(cv,ow2Flags);
			
		} catch (Exception e) {
			// On a parse failure the trace is printed and whatever text was emitted so far is
			// still returned.
			e.printStackTrace();
		}
		
		return emit.getOutput();
	}
	
	public static RtObject setDebugSite(RtObject className, RtObject selector, RtObject lineNumber) {
		// Stores the matching call site, or null when none matches, as the breakpoint; always
		// answers true.
		RtFixedObjects._breakpoint= RtFixedObjects.callSites.findCallSite(selector.asJavaString(),className.asJavaString(),lineNumber.asJavaString());
		return RtFixedObjects._true;
	}
	
	public static RtObject clearDebugSite() {
		// Drops the breakpoint; always answers true.
		RtFixedObjects._breakpoint=null;
		return RtFixedObjects._true;
	}

}
