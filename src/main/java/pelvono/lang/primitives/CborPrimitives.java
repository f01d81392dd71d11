/*
 * Connects runtime objects to an SmCborBuffer held as the body of an SmCborBuffer runtime object.
 * The put, start and end primitives append values, keys and nested containers. After primRewind,
 * primGetNextItem reads items back according to the buffer's reported type. SmArray and SmOmap
 * runtime objects keep their Java value in instance variable 1, an RtJavaObject whose body is that
 * value. getRtObjectFor, asArray and asAssocArray use this layout to turn Java values into runtime
 * objects.
 */
package pelvono.lang.primitives;

import java.util.ArrayList;

import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;
import pelvono.sm.RiriUtilities;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.util.GuruUtilities;

public
class CborPrimitives {
	public static
	RtObject newBuffer(RtObject smBufferClass) {
		RtObject rtn;
		rtn = RtObject.basicNew("SmCborBuffer");
		rtn.objBody(new SmCborBuffer());
		return(rtn);
	}
	public static
	RtObject primPutRiri(RtObject smBuffer, RtObject riri) {
		var buffer = (SmCborBuffer) smBuffer.objBody();
		var omaps = RiriUtilities.ririStringToOmaps(riri.objBodyBytes());
		// Each omap produced from the receiver bytes is serialized and appended in the order
		// returned.
		omaps.forEach(map -> buffer.append(map.toBytes()));
		return(smBuffer);
	}

	public static
	RtObject primPutObject(RtObject smBuffer, RtObject src)
	{
		var buffer = (SmCborBuffer) smBuffer.objBody();

		// Shape bits are tested in order, so the float bit wins over the integer bit, and that
		// over the byte-body bit. Objects that match none of these and are not SmArray or SmOmap
		// are skipped, and the buffer is returned unchanged.
		if ((src.shape() & 8) == 8) {
			buffer.put(src.getDoubleValue());
			return(smBuffer);
		}
		if ((src.shape() & 1) == 1) {
			buffer.put(src.getLongValue());
			return(smBuffer);
		}
		if((src.shape() & 4) == 4) {
			// Only instances of the string class go in as text; any other byte body is written as
			// raw bytes.
			if(src.classField() == RtFixedObjects.stringCf) {
				buffer.put(GuruUtilities.asString(src.objBodyBytes()));
			} else {
				buffer.put(src.objBodyBytes());
			}
			return(smBuffer);
		}
		if(src.className().equals("SmArray")) {
			buffer.put((SmArray) src.instVarAt(1).objBody());
		}
		if(src.className().equals("SmOmap")) {
			buffer.put((SmOmap) src.instVarAt(1).objBody());
		}
		return(smBuffer);
	}

	public static
	RtObject primPutKeyValue(RtObject smBuffer, RtObject key, RtObject value)
	{
		var buffer = (SmCborBuffer) smBuffer.objBody();
		// Writes the key as text and then the value, so a map entry is a key followed by its
		// value.
		buffer.put(GuruUtilities.asString(key.objBodyBytes()));
		primPutObject(smBuffer, value);
		return (smBuffer);
	}

	public static
	RtObject primGetNextItem(RtObject smBuffer)
	{
		var buffer = (SmCborBuffer) smBuffer.objBody();
		RtObject rtn = RtFixedObjects._nil;
		// An unrecognised type answers nil; Array and Omap results get the same wrapper layout
		// used by getRtObjectFor.
		var type = buffer.type();

		if (type.equals("Array")) {
			rtn = RtObject.basicNew("SmArray");
			var val = RtObject.basicNew("RtJavaObject");
			val.objBody(buffer.getArray());
			rtn.instVarAtPut(1, val);
		}
		if(type.equals("Bytes")) {
			return(new RtObject(buffer.getByteArray()));
		}
		if(type.equals("String")) {
			return(new RtObject(buffer.getString()));
		}
		if(type.equals("Integer")) {
			return(new RtObject(buffer.getLong()));
		}
		if (type.equals("Float")) {
			return(new RtObject(buffer.getDouble()));
		}
		if (type.equals("Omap")) {
			rtn = RtObject.basicNew("SmOmap");
			var val = RtObject.basicNew("RtJavaObject");
			val.objBody(buffer.getOmap());
			rtn.instVarAtPut(1, val);
		}

		return(rtn);

	}

	private static
	RtObject getRtObjectFor(Object val) {
		// Classes are matched exactly, so subclasses of SmArray or SmOmap fall through to nil.
		// Integer is widened to long, and val must be non-null because getClass is called on it.
		var clazz = val.getClass();
		if(clazz == String.class) {
			return(new RtObject((String)val));
		}
		if(clazz == Long.class) {
			return(new RtObject(((Long)val).longValue()));
		}
		if(clazz == Integer.class) {
			return(new RtObject(((Integer)val).longValue()));
		}
		if(clazz == Double.class) {
			return(new RtObject(((Double)val).doubleValue()));
		}
		if(clazz == SmArray.class) {
			RtObject rtn = RtObject.basicNew("SmArray");
			var tmp = RtObject.basicNew("RtJavaObject");
			tmp.objBody(val);
			rtn.instVarAtPut(1, tmp);
			return(rtn);
		}
		if(clazz == SmOmap.class) {
			RtObject rtn = RtObject.basicNew("SmOmap");
			var tmp = RtObject.basicNew("RtJavaObject");
			tmp.objBody(val);
			rtn.instVarAtPut(1, tmp);
			return(rtn);
		}
		if(val instanceof byte[]) {
			return(new RtObject((byte[])val));
		}
		if(clazz == Boolean.class){
			if((Boolean)val)
				return(RtFixedObjects._true);
			else
				return(RtFixedObjects._false);
		}
		return(RtFixedObjects._nil);
	}

	public static
	RtObject primStartArray(RtObject smBuffer)
	{
		var buffer = (SmCborBuffer) smBuffer.objBody();
		buffer.startArray();
		return (smBuffer);
	}

	public static
	RtObject primStartOmap(RtObject smBuffer, RtObject name)
	{
		var buffer = (SmCborBuffer) smBuffer.objBody();
		// A nil name is passed to the buffer as Java null.
		if(name == RtFixedObjects._nil)
			buffer.startOmap(null);
		else
			buffer.startOmap(name.asJavaString());
		return (smBuffer);
	}

	public static
	RtObject primEndArray(RtObject smBuffer)
	{
		var buffer = (SmCborBuffer) smBuffer.objBody();
		buffer.end();
		return (smBuffer);
	}

	public static
	RtObject primRewind(RtObject smBuffer)
	{
		var buffer = (SmCborBuffer) smBuffer.objBody();
		buffer.rewind();
		return (smBuffer);
	}

	public static
	RtObject asArray(RtObject smArray)
	{
		var array = (SmArray) smArray.instVarAt(1).objBody();

		var objs = new ArrayList<RtObject>();
		// Elements are converted in the array's iteration order into 1-based slots of a new
		// runtime array.
		array.forEach(y -> objs.add(getRtObjectFor(y)));
		int size = objs.size();
		RtObject rtn = RtObject.createNewArray(size);
		for(int i=0; i<size; i++) {
			rtn.instVarAtPut(i+1,objs.get(i));
		}
		return(rtn);
	}

	public static
	RtObject asAssocArray(RtObject smOmap)
	{
		var omap = (SmOmap) smOmap.instVarAt(1).objBody();

		var objs = new ArrayList<RtObject>();
		// The result holds the name (or nil) in slot 1, then key and value pairs. An omap named
		// "x" holding a->1 and b->2 becomes "x","a",1,"b",2, with size 1+2*entries.
		if (omap.getName() == null)
			objs.add(RtFixedObjects._nil);
		else
			objs.add(new RtObject(omap.getName()));
		omap.forEach((k,v) -> {
			objs.add(new RtObject(k));
			objs.add(getRtObjectFor((v)));
	});
		int size = objs.size();
		RtObject rtn = RtObject.createNewArray(size);
		for(int i = 0; i<size; i++) {
			rtn.instVarAtPut(i+1, objs.get(i));
		}
		return(rtn);
	}


}
