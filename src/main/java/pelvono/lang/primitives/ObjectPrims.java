/*
 * Static primitives that the runtime calls on RtObject receivers. They run block bodies held as
 * method handles, raise and catch language exceptions, read and write indexed and named slots,
 * grow arrays and instance layouts, and create instances from a class's stored shape. Several
 * report failure by answering RtFixedObjects._primFail, often after setting _primErrorString. Bad
 * indexes instead queue a debugger walkback and answer nil or the stored value. A class keeps its
 * shape integer in instance variable 3, with the low 16 bits as body kind and the upper bits as
 * instance variable count.
 */
package pelvono.lang.primitives;

import java.lang.invoke.MethodHandle;

import pelvono.lang.callsite.RtBlockMh;
import pelvono.lang.callsite.RtCallSite;
import pelvono.lang.callsite.RtDebugger;
import pelvono.lang.exception.RtDebugTerminateThread;
import pelvono.lang.exception.RtException;
import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

public class ObjectPrims {



        
	/**
	 * The body must be an RtBlockMh, which detaches the block from its context; any other body
	 * throws ClassCastException.
	 */
	public static RtObject primBlockDisconnect(RtObject receiver) {
		RtBlockMh tmp = (RtBlockMh) receiver.objBody();
		tmp.disconnectContext(receiver);
		return receiver;
	}
	/**
	 * invokeExact throws WrongMethodTypeException unless the body's type is exactly ()RtObject;
	 * the one- and two-argument variants below need (RtObject)RtObject and
	 * (RtObject,RtObject)RtObject in the same way.
	 */
	public static RtObject primBlockInvoke(RtObject receiver) throws Throwable {
		MethodHandle mh = (MethodHandle) receiver.objBody();
		return (RtObject) mh.invokeExact();
	}
	/**
	 * The block runs holding the Java monitor of lock, so blocks sharing a lock never overlap; the
	 * monitor is released even when the block throws.
	 */
	public static RtObject primBlockInvokeSync(RtObject receiver, RtObject lock) throws Throwable {
		MethodHandle mh = (MethodHandle) receiver.objBody();
		RtObject rtn;
		synchronized (lock) {
			rtn = (RtObject) mh.invokeExact();
		}
		return rtn;
	}
	public static RtObject primBlockInvokeWith(RtObject receiver,
			RtObject argument) throws Throwable {
		MethodHandle mh = (MethodHandle) receiver.objBody();
		return (RtObject) mh.invokeExact(argument);
	}
	public static RtObject primBlockInvokeWithWith(RtObject receiver,
			RtObject firstArg, RtObject secondArg) throws Throwable {
		MethodHandle mh = (MethodHandle) receiver.objBody();
		return (RtObject) mh.invokeExact(firstArg, secondArg);
	}
	/**
	 * If the block raises an RtException, catch:with: is looked up on the handler and called with
	 * the exception's name, its value and the handler, and its answer is returned. A missing
	 * method, or a lookup or call failing with a non-runtime throwable, yields _primFail plus a
	 * walkback; an RtException from the handler propagates.
	 */
	public static RtObject primBlockTry(RtObject receiver, RtObject handler)
			throws Throwable {
		MethodHandle mh = (MethodHandle) receiver.objBody();
		RtObject rtn = null;
		try {
			rtn = (RtObject) mh.invokeExact();
		} catch (RtDebugTerminateThread e) {
			throw e;
		} catch (RtException e) {// runtime exceptions
			RtObject sel = new RtObject("catch:with:").asSymbol();
			RtObject result = null;
			try {
				mh = handler.lookupSelf(sel);
				if (mh == null) {
					RtFixedObjects._primErrorString = new RtObject(
							"method lookup failure");
					RtDebugger.queueWalkback("Expected RtExceptionHandler not " + handler.toString());
					return RtFixedObjects._primFail;
				}
			} catch (Throwable e1) {
				RtFixedObjects._primErrorString = new RtObject(
						"method lookup failure");
				RtDebugger.queueWalkback("exception handler lookup failure");
				return RtFixedObjects._primFail;
			}
			try {
				rtn = (RtObject) mh.invokeExact(e._name,
						e._value,handler);
			} catch (RtException e1) {// runtime exceptions
				throw e1;
			} catch (Throwable e1) { // unintended irregular exceptions
				e1.printStackTrace();
				RtFixedObjects._primErrorString = new RtObject(
						"exception handler failure");
				RtDebugger.queueWalkback("exception handler failure");
				return RtFixedObjects._primFail;
			}
		}
		return rtn;
	}
	/**
	 * Throws the receiver as the exception value under the given name, so the nearest enclosing
	 * primBlockTry receives both; it never returns normally.
	 */
	public static RtObject primThrow(RtObject receiver, RtObject name)
			throws Throwable {
		try {
			throw new RtException(name, receiver);
		} catch (RtException e) {
			throw e;
		}
	}
	
	
	/**
	 * The body is replaced by a copy one slot longer, with the object last and the size field
	 * updated, so a 3-element array becomes 4. Receiver identity is kept, so existing references
	 * see the growth.
	 */
	public static RtObject primAppendObjectToArray(RtObject receiver, RtObject object) {
		RtObject[] old = receiver.objBodyArray();
		RtObject[] b =  new RtObject[old.length +1];
		System.arraycopy(old, 0, b, 0, old.length);
		b[b.length-1] = object;
		receiver.objBody(b);
		receiver.sizeField(b.length);
		return receiver;
	}

	/**
	 * other's elements follow the receiver's in a new body on the receiver; sizes 2 and 3 give 5.
	 */
	public static RtObject primAppendArray(RtObject receiver, RtObject other) {
		RtObject[] first = receiver.objBodyArray();
		RtObject[] last = other.objBodyArray();
		RtObject[] b =  new RtObject[first.length + last.length];
		System.arraycopy(first, 0, b, 0, first.length);
		System.arraycopy(last, 0, b, first.length, last.length);
		receiver.objBody(b);
		receiver.sizeField(b.length);
		return receiver;
	}


	public static RtObject primObjectGrow(RtObject receiver, RtObject size) {
		
		receiver.growArray((int) size.getLongValue());
		return receiver;
	}

	// the instance variable count is kept in the upper 16 bits of the class shape
	public static RtObject primClassChangeInstanceVarSize(RtObject receiver, RtObject size) {
		// A new count is allowed only while the low 16 bits are zero. The whole shape is then
		// replaced, so size 3 stores 3 << 16 = 196608.
		int shape = (int) receiver.instVarAt(3).getLongValue();
		if ((shape & 0xFFFF) != 0) return RtFixedObjects._primFail;
		int top;
		top = ((int) size.getLongValue()) << 16;
		receiver.instVarAtPut(3,new RtObject(top));
		return receiver;
	}
	
	
	/**
	 * Only a target whose shape is 0 may change its count; the receiver, not the target, is
	 * answered.
	 */
	public static RtObject primObjectAddInstanceVars(RtObject receiver, RtObject count, RtObject target) {
		if (target.shape() != 0)
				return  RtFixedObjects._primFail;
		target.addInstanceVar((int) count.getLongValue());
		return receiver;
	}
	public static RtObject primObjectRmvInstanceVar(RtObject receiver, RtObject count, RtObject target) {
		if (target.shape() != 0)
			return  RtFixedObjects._primFail;
		target.removeInstanceVar((int)count.getLongValue());
		return receiver;
	}


	public static RtObject primObjectAllReferencesPrim(RtObject receiver) {
		return RtDebugger.allReferences(receiver);
	}

	public static RtObject primObjectAllInstancesPrim(RtObject receiver) {
		return RtDebugger.allInstances(receiver);
	}
	public static RtObject primObjectPerformWithArgs(RtObject receiver,
			RtObject selector, RtObject args) throws Throwable {
		return RtCallSite.primObjectPerformWithArgs(receiver,selector,args);
	}

	// small integers (shape 1) compare by value, everything else by identity
	public static RtObject primObjectIdentEquals(RtObject receiver, RtObject other) {
		// The non-short-circuit & evaluates both shapes; two small integers of unequal value
		// answer false without an identity check.
		if (receiver.shape() == 1
				& other.shape() == 1) {
			if (receiver.getLongValue() == other.getLongValue()) {
				return RtFixedObjects._true;
			}
		} else {
			if (receiver == other) {
				return RtFixedObjects._true;
			}
		}
		return RtFixedObjects._false;
	}
	public static RtObject primObjectClassFieldGet(RtObject receiver) {
		return receiver.classField();
	}
	public static RtObject primObjectClassFieldPut(RtObject receiver, RtObject classObject) {
		receiver.classField(classObject);
		return receiver;
	}

	public static RtObject primObjectSize(RtObject receiver) {
		return RtObject.newInteger(receiver.sizeField());
	}

	public static RtObject primObjectShape(RtObject receiver) {
		return RtObject.newInteger(receiver.shape());
	}

	// shape bit 2 marks object-indexed, bit 4 byte-indexed bodies
	public static RtObject primObjectAt(RtObject receiver, RtObject index)
			throws Throwable {
		if ((receiver.shape() & 2) == 2
				|| (receiver.shape() & 4) == 4) {
			// Indexes are 1-based. For bytes, index 1 reads byte 0 as an unsigned value, so a
			// stored -1 answers 255; object-indexed bodies go through instVarAt with the index
			// unchanged.
			int c = (int) index.getLongValue();
			try {
				if ((receiver.shape() & 4) == 4) {
					return  RtObject.newInteger(receiver.objBodyBytes()[c-1] & 0xff);
				} else {
					return receiver.instVarAt(c);
				}
			} catch (IndexOutOfBoundsException e) {
				RtDebugger.queueWalkback("Index Out Of Bounds",e);
				return RtFixedObjects._nil;
			}
		}else{
			RtDebugger.queueWalkback("Object not indexed");
			return RtFixedObjects._nil;
		}
	}

	/**
	 * No indexed check here: anything without the byte bit is written as an object array at index
	 * c-1. A bad index queues a walkback but the value is still answered; byte stores keep the low
	 * 8 bits, so 300 stores 44.
	 */
	public static RtObject primObjectAtPut(RtObject receiver, RtObject index,
			RtObject value) throws Throwable {
		int c = (int) index.getLongValue();
		try {
			if ((receiver.shape() & 4) == 4) {
				receiver.objBodyBytes()[c-1] = (byte) value.getLongValue();	
			} else {
				RtObject[] b = receiver.objBodyArray();
				b[c-1] = value;
			}
		} catch (IndexOutOfBoundsException e) {
			RtDebugger.queueWalkback("Index Out Of Bounds",e);
		}
		return value;

	}

	public static RtObject primObjectClass(RtObject receiver) {
		return  receiver.classField().instVarAt(3);
	}
	
	public static RtObject primObjectInstVarAt(RtObject receiver, RtObject index)
			throws Throwable {
		try {
			return receiver.instVarAt((int) index.getLongValue());
		} catch (IndexOutOfBoundsException e) {
			RtDebugger.queueWalkback("Index Out Of Bounds",e);
			return RtFixedObjects._nil;
		}
	}

	public static RtObject primObjectInstVarAtPut(RtObject receiver, RtObject index,
			RtObject value) throws Throwable {
		try {
			receiver.instVarAtPut((int) index.getLongValue(), value);
		} catch (IndexOutOfBoundsException e) {
			RtDebugger.queueWalkback("Index Out Of Bounds",e);
			return RtFixedObjects._nil;
		}
		return value;
	}

	public static RtObject primObjectHash(RtObject receiver) {
		return new RtObject(receiver.hashCode());
	}

	//new
		public static RtObject primObjectNew(RtObject receiver) {
			// The receiver is a class. Slot 2 becomes the new object's class field, and shape
			// 0x00030000 splits into kind 0 with 3 instance variables.
			int shape = (int) receiver.instVarAt(3).getLongValue();
			RtObject rtn = new RtObject();
			rtn.classField(receiver.instVarAt(2));
			rtn.setShape(shape & 0xFFFF, shape >> 16);
			return rtn;
		}
		/**
		 * Array types fail here; primObjectNewFromInstanceSize handles them, with the given size
		 * in the count's place.
		 */
		public static RtObject primObjectNewFromInstance(RtObject receiver) {
			if(receiver.isArrayType()){
				return RtFixedObjects._primFail;
			}else{
				RtObject rtn = new RtObject();
				rtn.classField(receiver.classField());
				rtn.setShape(receiver.shape() & 0xFFFF, receiver.instVarCount());
				return rtn;
			}
		}
		public static RtObject primObjectNewFromInstanceSize(RtObject receiver,RtObject size) {
			if(receiver.isArrayType()){
				RtObject rtn = new RtObject();
				rtn.classField(receiver.classField());
				rtn.setShape(receiver.shape() & 0xFFFF, (int) size.getLongValue());
				return rtn;
			}else{
				return RtFixedObjects._primFail;
			}
		}
	/**
	 * Size must be a small integer of at least 0. The class shape's low byte picks the body, so
	 * shape 2 with size 5 gives 5 object slots. Any other low byte allocates no body, but the
	 * class field is still set.
	 */
	public static RtObject primObjectNewSize(RtObject receiver,RtObject size) {

		if ((size.shape() & 1) != 1){
			return RtFixedObjects._primFail;
		}
		int index = (int) size.getLongValue();
		if(index < 0){
			return RtFixedObjects._primFail;
		}
		int shape = (int) receiver.instVarAt(3).getLongValue();
		RtObject rtn = new RtObject();
		// low byte of the class shape selects the body type: bytes, floats or objects
		if ((shape & 0xFF) == 4) {
			rtn.basicNewBytes((int) size.getLongValue());
		}
		if ((shape & 0xFF) == 32) {
			rtn.basicNewFloats((int) size.getLongValue());
		}
		if ((shape & 0xFF) == 2) {
			rtn.basicNewArray((int) size.getLongValue());
		}
		rtn.classField(receiver.instVarAt(2));
		return rtn;
	}
	public static RtObject primObjectClassName(RtObject receiver) {
		return new RtObject(receiver.classTitleForInstances());
	}
	
	
	}
