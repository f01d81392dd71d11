/*
 * Caches, for one selector, up to eight receiver class fields paired with spreader method handles.
 * lookupSelf matches the receiver's class field by identity against each slot. On a miss it asks
 * the receiver, falls back to a doesNotUnderstand handle, registers the site if its _registered
 * field is zero, stores the result and prints the selector.
 */
package pelvono.lang.callsite;

import java.lang.invoke.MethodHandle;

import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

public class RtPolymorphicCache {

private RtObject[] _mDicts = new RtObject[8];

private MethodHandle[] _methods = new MethodHandle[8];

private int _insertIndex = 0;

private int _misses = 0; 

private RtObject _selector;

private boolean _super = false;

private RtObject _className;


public RtPolymorphicCache(RtObject selector){
  clearCache();
  _selector = selector;
};



public void clearCache() {
for ( int i = 0; i < 8; i++){
	_mDicts[i] = RtFixedObjects._nil;
	_methods[i]  = null;
};
}


public MethodHandle lookupSelf(RtObject rcvr, RtCallSite site) throws Throwable {
	RtObject methodDict = rcvr.classField();
	if(_mDicts[0] == methodDict) return _methods[0];
	else if(_mDicts[1] == methodDict) return _methods[1];
	else if(_mDicts[2] == methodDict) return _methods[2];
	else if(_mDicts[3] == methodDict) return _methods[3];
	else if(_mDicts[4] == methodDict) return _methods[4];
	else if(_mDicts[5] == methodDict) return _methods[5];
	else if(_mDicts[6] == methodDict) return _methods[6];
	else if(_mDicts[7] == methodDict) return _methods[7];

MethodHandle mh = rcvr.lookupSelf(_selector);
MethodHandle invoke = null;
	
if(site._registered == 0){
	RtCallSite.addSite(site);	
	};
if(mh == null){
		mh = RtCallSite.doesNotUnderstand(site, rcvr);
		// The spreader lets callers pass all arguments as one Object[] sized to the site's arity.
		invoke =  mh.asSpreader(Object[].class,site.getAirity()); 
		}
else {
		invoke =  mh.asSpreader(Object[].class,site.getAirity());
	};

// Cache slots are reused round-robin once all eight are filled
_mDicts[_insertIndex] = methodDict;
_methods[_insertIndex] = invoke;
_insertIndex++;
// After the eighth miss the index wraps from 7 to 0, so the oldest slot is overwritten next.
if(_insertIndex > 7) _insertIndex = 0;

_misses++;

System.out.println(_selector.asJavaString());

return invoke;
}

}
