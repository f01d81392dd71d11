package pelvono.lang.primitives;

import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

public class VmPrims {

	// class var association lookup
	public static RtObject primGetClassVarAssoc(RtObject rcvr, // <instance>
			RtObject key) { // class var name
		RtObject tClass = null;
		// If rcvr's class is a metaclass, rcvr is itself a class, so the search starts at rcvr.
		if (ObjectPrims.primObjectClass(rcvr).classField() == RtFixedObjects.RtMetaClassCf) {
			tClass = rcvr;
		} else {
			tClass = ObjectPrims.primObjectClass(rcvr);
		}
		// Look into the class variable identity dictionary
		RtObject vars = null;
		RtObject rtn = RtFixedObjects._nil;
		while (true) {
			vars = tClass.instVarAt(8);
			if (MiscPrims.primIndentityDictIncludesKey(vars, key) == RtFixedObjects._true) {
				// Answers the association itself. Its slot 1 holds the value.
				return MiscPrims.primIndentityDictAt(vars, key);
			}
			// Continue along the chain reached through slot 1 of slot 1. The first class that
			// holds the key wins, and nil ends the search.
			tClass = tClass.instVarAt(1).instVarAt(1);
			if (tClass != RtFixedObjects._nil) {
				continue;
			} else {
				break;
			}
		}

		// If we get here the class variable was not found, and we return nil.
		return rtn;
	}

	// class var put
	public static RtObject primClassVarAtPut(RtObject rcvr, // <instance>
			RtObject key, // class var name String
			RtObject value // newValue
	) {
		RtObject assoc = primGetClassVarAssoc(rcvr, key);
		if (assoc == RtFixedObjects._nil) {
			// An unknown key creates nothing. The value is still returned.
			return value;
		}

		// Store the new value
		assoc.instVarAtPut(1, value);

		return value;
	}

	// class class var put
	public static RtObject primClassVarAtPut(RtObject rcvr, // <instance>
			RtObject className, RtObject key, // class var name String
			RtObject value // newValue
	) {
		// Only the named class is searched, with no walk up the chain.
		RtObject tClass = RtObject.getGlobal(className);
		// Look into the class variable identity dictionary
		RtObject vars = tClass.instVarAt(8);

		RtObject assoc = MiscPrims.primIndentityDictAt(vars, key);

		// Store the new value
		assoc.instVarAtPut(1, value);

		return value;
	}

	// get class var
	public static RtObject primGetClassVar(RtObject rcvr, // <instance>
			RtObject key // class var name String
	) {
		RtObject tClass = null;
		if (ObjectPrims.primObjectClass(rcvr).classField() == RtFixedObjects.RtMetaClassCf) {
			tClass = rcvr;
		} else {
			tClass = ObjectPrims.primObjectClass(rcvr);
		}
		// Look into the class variable identity dictionary
		RtObject vars = null;
		RtObject rtn = RtFixedObjects._nil;
		while (true) {
			vars = tClass.instVarAt(8);
			if (MiscPrims.primIndentityDictIncludesKey(vars, key) == RtFixedObjects._true) {
				// Answers the value in slot 1 rather than the association.
				return MiscPrims.primIndentityDictAt(vars, key).instVarAt(1);
			}
			tClass = tClass.instVarAt(1).instVarAt(1);
			if (tClass != RtFixedObjects._nil) {
				continue;
			} else {
				break;
			}
		}

		// If we get here the class variable was not found, and we return nil.
		return rtn;
	}

	// get class var
	public static RtObject primGetClassVar(RtObject rcvr, // <instance>
			RtObject className, RtObject key // class var name String
	) {
		RtObject tClass = RtObject.getGlobal(className);
		RtObject vars = tClass.instVarAt(8);
		// Only the named class is consulted.
		return MiscPrims.primIndentityDictAt(vars, key).instVarAt(1);
	}

	public static RtObject primGetGlobal(RtObject rcvr,
			RtObject name) throws Throwable { // Global variable key
		return RtObject.getGlobal(name);
	}

	public static RtObject primGlobalAtPut(RtObject rcvr,
			RtObject name, // Global variable key
			RtObject value) { // Global variable value

		RtObject.putGlobal(name, value);
		return value;
	}

	/**
	 * Same lookup as primGetGlobal, so any global is answered, not only classes.
	 */
	public static RtObject primGetClass(RtObject rcvr,
			RtObject name) throws Throwable { // Global variable key
		return RtObject.getGlobal(name);
	}

	///////////////////////////////////////////////////////////////////////////////////////

	public static RtObject pushInstVarOne(RtObject rcvr) {
		return rcvr.instVarAt(1);
	}

	public static RtObject storeInstVarOne(RtObject rcvr, RtObject value) {
		return rcvr.instVarAtPut(1, value);
	}

}
