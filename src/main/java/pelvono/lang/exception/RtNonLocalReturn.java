package pelvono.lang.exception;

import pelvono.lang.object.RtObject;

/*
 *   Class : RtNonLocalReturn
 *   A Class for PelvoNo returns from nested Closures in the 
 *   stack of java calls.
 *   This allows a return from within a block to the 
 *   original PelvoNo method
 */

public class RtNonLocalReturn extends Exception implements Cloneable{
	
	public RtObject _return;
	public RtObject[] _tag;
	
	public RtNonLocalReturn(){ super(); }; // Do not set _return or _tag

	public RtNonLocalReturn(RtObject ret, RtObject[] tag){
		super();
		_return = ret;
		_tag = tag;
	};
	
	/*
	 * Returns a clone of this exception set to the given
	 * return value and tag, so the original object is not
	 * itself rethrown.
    */
	public RtNonLocalReturn copyInit(RtObject ret, RtObject[] tag ){
	RtNonLocalReturn rtn = null;
	// The class implements Cloneable, so the shallow copy succeeds and both fields are overwritten
	// below.
	try{ rtn = (RtNonLocalReturn) super.clone(); }
	catch(CloneNotSupportedException e){ e.printStackTrace(); };
	rtn.setReturnValue(ret);
	rtn.setTagValue(tag);
	return rtn;
};
	
/* No stack trace is captured. */

	@Override
	public Throwable fillInStackTrace(){  
		// Skipping the stack walk keeps each throw cheap when this is used for control flow.
		return this ;
	};
	
	public final RtObject getReturnValue(){ 
		// Reading is destructive: a second call returns null until setReturnValue is called again.
		RtObject tmp = _return;
		_return = null;   // To prevent memory leaks
		return tmp;
	};
	
	public final RtObject[] getTagValue(){ 
		return _tag; 
	};
	
	public final void setReturnValue(RtObject rtn){ 
		_return = rtn; 
	};

	public final void setTagValue(RtObject[] rtn){ 
		_tag = rtn; 
	};
}
