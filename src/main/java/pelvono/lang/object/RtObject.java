/*
 * Models the runtime's values as one Java class, where a shape tag says where the value lives: a
 * long in _primBody for integers, characters and floats, or an RtObject, byte or double array, or
 * another Java object in _objBody. Factories and the make/basicNew methods set the class field,
 * shape and size together, so that the shape checks in the accessors, in growArray and in toString
 * find the body they expect. Slots are read and written through 1-based instVarAt and
 * instVarAtPut, and a null slot reads as nil. createConstant rebuilds literals from hex text, and
 * the lookup methods walk chains of class objects, using each class as an identity dictionary from
 * selectors to methods.
 */
package pelvono.lang.object;

import java.lang.invoke.MethodHandle;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

import pelvono.lang.callsite.RtBlockMh;
import pelvono.lang.callsite.RtCallSite;
import pelvono.lang.callsite.RtDebugger;
import pelvono.lang.primitives.ByteStringPrims;
import pelvono.lang.primitives.IntegerPrims;
import pelvono.lang.primitives.MiscPrims;
import pelvono.lang.primitives.ObjectPrims;

/**
 * Class identity is checked by comparing _classField with the shared objects in RtFixedObjects, so
 * factories must set the class field for those checks to succeed.
 */
public class RtObject {

	// shape values:
	// 1 integer or character held in _primBody
	// 2 array of RtObjects
	// 4 byte array
	// 8 float held in _primBody
	// 16 java object body (java holder / utf8 string / big integer / block)
	// 32 double array
	// slotted objects keep their instance var count in the upper 16 bits

	private int _shape;
	/**
	 * Holds the element count for the indexed shapes 2, 4 and 32, and 0 for slotted objects, which
	 * keep their count in the shape instead.
	 */
	private int _sizeField;
	/**
	 * Holds the class object; isMetaClass, isByteString and toString compare it by reference.
	 */
	private RtObject _classField;
	/**
	 * Holds the raw long for shape 1, or the bits from Double.doubleToLongBits for shape 8, so
	 * readers must know the shape to decode it.
	 */
	private long _primBody;
	/**
	 * Holds the body that matches the shape; the casting accessors below assume the shape was
	 * checked first and throw ClassCastException otherwise.
	 */
	private Object _objBody;

	public void sizeField(int sizeField) {
		_sizeField = sizeField;
	}

	public int sizeField() {
		return _sizeField;
	}

	public void classField(RtObject classField) {
		_classField = classField;
	}

	public RtObject classField() {
		return _classField;
	}
	
	public void primBody(long primBody) {
		_primBody = primBody;
	}

	public void objBody(java.lang.Object objBody) {
		_objBody = objBody;
	}

	public java.lang.Object objBody() {
		return _objBody;
	}

	public RtObject[] objBodyArray() {
		return (RtObject[])_objBody;
	}

	public byte[] objBodyBytes() {
		return (byte[])_objBody;
	}

	public double[] objBodyDoubleArray() {
		return (double[]) _objBody;
	}

	public void shape(int shape) {
		// Only the low 16 bits are kept, so this setter wipes any instance var count held in the
		// upper bits; setShape or createNewInstance must be used for slotted objects.
		_shape = shape & 0x0000FFFF;
	}

	public int shape() {
		// The mask drops the instance var count, so a slotted object reports 0 here, while the raw
		// field is non-zero.
		return _shape & 0x0000FFFF;
	}

	public void setShape(int newShape, int varSize) {
		// The old body is cleared first so that shapes with no array (1, 8, 16) do not keep a
		// stale body of the wrong type.
		_objBody = null; //blow it away
		_shape = newShape;
		// Shape 0 means a slotted object: for example, varSize 3 stores 3 << 16 = 196608 with 3
		// empty slots and size 0.
		if (newShape == 0) {
			_shape = varSize << 16;
			_objBody = new RtObject[varSize];
			_sizeField = 0;
		}
		if (newShape == 2) {
			_objBody = new RtObject[varSize];
			_sizeField = varSize;
		}
		if (newShape == 4) {
			_objBody = new byte[varSize];
			_sizeField = varSize;
		}
		if (newShape == 8) {
			// float
			_primBody = Double.doubleToLongBits(0.0);
			_sizeField = varSize;
		}
		if (newShape == 32) {
			_objBody = new double[varSize];
			_sizeField = varSize;
		}
	}
	
	public RtObject() {
		_shape = 0;
	}
	
	public static RtObject basicNew(java.lang.String className) {
		// The class is found by turning its name into a symbol and reading it from the globals,
		// then primObjectNew builds the instance.
		RtObject name = (new RtObject(className)).asSymbol();
		RtObject cls = getGlobal(name);
		return ObjectPrims.primObjectNew(cls);
	}

	/**
	 * creates a new instance with size instance variables,
	 * the count is kept in the upper bits of _shape
	 */
	public static RtObject createNewInstance(int size) {
		RtObject rtn = new RtObject();
		rtn._sizeField = 0;
		// The count goes above bit 16, so the low shape bits stay 0; a size of 65536 or more would
		// overflow into the sign bit.
		rtn._shape = size << 16;
		RtObject[] tmp = new RtObject[size];
		rtn._objBody = tmp;
		return rtn;
	}

	/**
	 * changes the shape to include count more instance vars
	 */
	public void addInstanceVar(int count) {
		RtObject[] old = (RtObject[]) _objBody;
		// The old count is read from the upper bits, and the new shape word keeps no low bits:
		// size 3 plus count 2 gives shape 5 << 16, with slots 4 and 5 left null, which read as
		// nil.
		int size = _shape >> 16;
		_shape = (size + count) << 16;
		RtObject[] tmp = new RtObject[size + count];
		System.arraycopy(old, 0, tmp, 0, size);
		_objBody = tmp;
	}

	/**
	 * removes the instance var at the 1-based index from the shape and restructures the memory
	 */
	public void removeInstanceVar(int index) {
		RtObject[] old = (RtObject[]) _objBody;
		int size = _shape >> 16;
		_shape = (size - 1) << 16;
		RtObject[] tmp = new RtObject[size - 1];
		// Copies the slots before the removed one, then shifts the rest down by one: with size 4
		// and index 2, old[0] goes to tmp[0], and old[2..3] go to tmp[1..2].
		System.arraycopy(old, 0, tmp, 0, index - 1);
		System.arraycopy(old, index, tmp, index - 1, size - index);
		_objBody = tmp;
	}

	/**
	 * creates a new instance of the given class with size instance variables
	 */
	public static RtObject createNewInstance(RtObject cField, int size) {
		RtObject rtn = new RtObject();
		rtn._sizeField = 0;
		rtn._shape = size << 16;
		rtn._classField = cField;
		RtObject[] tmp = new RtObject[size];
		rtn._objBody = tmp;
		return rtn;
	}

	/**
	 * creates an empty Array of the specified size
	 */

	public static RtObject createNewArray(int size) {
		RtObject rtn = new RtObject();
		rtn._sizeField = size;
		rtn._shape = 2;
		RtObject[] tmp = new RtObject[size];
		rtn._objBody = tmp;
		// New elements are null, and instVarAt reads them as nil until they are stored.
		rtn._classField = RtFixedObjects.arrayCf;

		return rtn;

	}

	public RtObject basicNewArray(int size) {
		// Unlike createNewArray, this leaves the class field unchanged, so the caller must have
		// set it.
		_sizeField = size;
		_shape = 2;
		RtObject[] tmp = new RtObject[size];
		_objBody = tmp;
		return this;
	}
	
	/**
	 * grow an array by size elements
	 */
	
	public RtObject growArray(int size) {
		// The size is raised for every shape, but only shapes 2, 4 and 32 get a larger body;
		// growing 3 elements by 2 copies the 3 old entries into a new array of 5.
		_sizeField = _sizeField + size;
		if (_shape == 2) {
			RtObject[] old = (RtObject[]) _objBody;
			RtObject[] tmp = new RtObject[_sizeField];
			System.arraycopy(old, 0, tmp, 0, old.length);
			_objBody = tmp;
		}
		if (_shape == 4) {
			byte[] old = (byte[]) _objBody;
			byte[] tmp = new byte[_sizeField];
			System.arraycopy(old, 0, tmp, 0, old.length);
			_objBody = tmp;
		}
		if (_shape == 32) {
			double[] old = (double[]) _objBody;
			double[] tmp = new double[_sizeField];
			System.arraycopy(old, 0, tmp, 0, old.length);
			_objBody = tmp;
		}
		return this;
	}
	//creates a Message object from selector, arguments and receiver
	public static RtObject[] createMessage(RtObject[] args) {
		RtObject name = (new RtObject("Message")).asSymbol();
		RtObject cls = getGlobal(name);
		RtObject msg = ObjectPrims.primObjectNew(cls);
		msg.instVarAtPut(3, args[args.length - 1]);
		msg.instVarAtPut(1, args[0]);
		RtObject newArray = null;
		// Two args means a selector and a receiver only, so the argument Array is empty.
		if (args.length == 2) {
			newArray = RtObject.createNewArray(0);
		} else {
			RtObject[] newArgs = Arrays.copyOfRange(args, 1, args.length - 1);
			newArray = RtObject.createNewArray(newArgs.length);
			// The copied slice replaces the body allocated by createNewArray; its length equals
			// the size already set.
			newArray.objBody(newArgs);
		}
		msg.instVarAtPut(2, newArray);
		RtObject[] rtn = new RtObject[2];
		rtn[0] = msg;
		rtn[1] = args[args.length - 1];
		return rtn;
	}
	
	//creates a Message object from selector, argument array and receiver
	public static RtObject[] createMessage2(RtObject[] args) {
		RtObject name = (new RtObject("Message")).asSymbol();
		RtObject cls = getGlobal(name);
		RtObject msg = ObjectPrims.primObjectNew(cls);
		msg.instVarAtPut(3, args[2]);
		msg.instVarAtPut(2, args[1]);
		msg.instVarAtPut(1, args[0]);
		RtObject[] rtn = new RtObject[2];
		rtn[0] = msg;
		rtn[1] = args[2];
		return rtn;
	}

	public RtObject(byte[] bytes) {
		_objBody = bytes;
		_shape = 4;
		_classField = RtFixedObjects.bytesCf;
		_sizeField = bytes.length;
	}

	public RtObject makeByteArray() {
		_classField = RtFixedObjects.bytesCf;
		_shape = 4;
		return this;
	}

	public RtObject basicNewBytes(int size) {
		_sizeField = size;
		_shape = 4;
		_objBody = new byte[size];
		return this;
	}
	
	

	public static RtObject createByteArrayFromString(java.lang.String string) {
		RtObject rtn = new RtObject();
		int len = string.length();
		byte[] data = new byte[len / 2];
		// Two hex digits make one byte: "0aff10" gives 0x0A, 0xFF and 0x10. With an odd length the
		// last digit is ignored, because both the loop bound and len / 2 drop it.
		for (int i = 0; i < len - 1; i += 2) {
			data[i / 2] = (byte) ((Character.digit(string.charAt(i), 16) << 4)
					+ Character.digit(string.charAt(i + 1), 16));
		}
		rtn.sizeField(len / 2);
		rtn.objBody(data);
		rtn.makeByteArray();
		return rtn;
	}

	/**
	 * an ASCII encoded string, unmappable characters are dropped
	 */

	public RtObject(java.lang.String string) {
		try {
			// The encoder drops unmappable characters, so "héllo" becomes 4 bytes for "hllo".
			// Malformed input is still reported and lands in the catch, which leaves the shape at
			// 0, the body null and the class field null.
			CharsetEncoder encoder = Charset.forName("US-ASCII").newEncoder();
			encoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
			ByteBuffer bytes;
			bytes = encoder.encode(CharBuffer.wrap(string.toCharArray()));
			// The backing array of the encoder's buffer can be longer than the encoded data, so it
			// is cut to the limit.
			_objBody = Arrays.copyOf(bytes.array(), bytes.limit());
			_shape = 4; //bytes
			_classField = RtFixedObjects.stringCf;
			_sizeField = bytes.limit();
		} catch (CharacterCodingException e) {
			RtDebugger.queueErrorToConsole("String to bytes conversion error", e);

		}
	}

	public RtObject makeString() {
		_classField = RtFixedObjects.stringCf;
		_shape = 4;
		return this;
	}

	public static RtObject createUtf8String(java.lang.String val) {
		RtObject rtn = new RtObject();
		rtn.classField(RtFixedObjects.utf8StringCf);
		// The Java String itself is the body, so the byte accessors and asJavaString cannot be
		// used on this object.
		rtn._shape = 16;
		rtn._objBody = val;
		return rtn;
	}

	public RtObject asSymbol() {
		return ByteStringPrims.primSymbolFromString(this);
	}

	public RtObject(double primBody) {
		_primBody = Double.doubleToLongBits(primBody);
		_shape = 8;
		_classField = RtFixedObjects.floatCf;
	}

	public RtObject makeFloat() {
		_classField = RtFixedObjects.floatCf;
		_shape = 8;
		return this;
	}

	public final void setDoubleValue(double val) {
		_primBody = Double.doubleToLongBits(val);
	}

	public final double getDoubleValue() {
		// An odd shape marks a value held as a plain long, which is converted numerically, so 3
		// becomes 3.0 rather than the bits being read as a double.
		if ((_shape & 0x00000001) == 1) { //tagged integer
			return _primBody;
		}
		return Double.longBitsToDouble(_primBody);
	}

	/**
	 * creates a new double array
	 */
	
	public RtObject basicNewFloats(int size) {
		_sizeField = size;
		_shape = 32;
		_objBody = new double[size]; 
		return this;
	}

	public RtObject(long primBody) {
		_primBody = primBody;
		_shape = 1;
		_classField = RtFixedObjects.integerCf;
	}
	//small values come from the shared cache

	public static RtObject newInteger(long val) {
		// Values inside the cache range share one object: intCacheMin maps to index 0. Outside the
		// range, each call allocates a new object.
		if (val >= RtFixedObjects.intCacheMin && val <= RtFixedObjects.intCacheMax) {
			return RtFixedObjects.integerCache[(int) (val - RtFixedObjects.intCacheMin)];
		}
		return new RtObject(val);
	}

	public static RtObject newBigInteger(java.math.BigInteger val) {
		// bitLength leaves out the sign, so every value from -2^63 to 2^63-1 fits in a long and
		// goes to newInteger; only larger values keep the BigInteger as the body.
		if (val.bitLength() <= 63) {
			return newInteger(val.longValue());
		}
		RtObject rtn = new RtObject();
		rtn._classField = RtFixedObjects.bigIntegerCf;
		rtn._shape = 16;
		rtn.objBody(val);
		return rtn;
	}

	public RtObject makeCharacter() {
		_classField = RtFixedObjects.charCf;
		_shape = 1;
		return this;
	}

	public final void setLongValue(long val) {
		_primBody = val; 
	}

	public final long getLongValue() {
		if ((_shape & 0x00000001) == 1) { //tagged integer
			return _primBody;
		}
		// A float is cast toward zero, so 2.9 gives 2 and -2.9 gives -2.
		return (long) Double.longBitsToDouble(_primBody); //float value truncated
	}

	public static RtObject createChar(int val) {
		// Only the low 8 bits select the character, and the +1 adjusts for 1-based slots: 65 reads
		// slot 66, and so does 321, since 321 & 255 is 65.
		return RtFixedObjects.allCharacters.instVarAt((val & 0x000000FF) + 1);
	}

	public RtObject createJavaHolder(RtObject cf, java.lang.Object body) {
		_classField = cf;
		_objBody = body;
		_shape = 16;
		return this;
	}

	public RtObject makeJavaHolder() {
		_classField = RtFixedObjects.javaHolderCf;
		_shape = 16;
		return this;
	}

	public static RtObject createBlock(MethodHandle mh) {
		RtObject rtn = new RtObject();
		rtn.classField(RtFixedObjects.blockCf);
		rtn._shape = 16;
		rtn._objBody = mh;
		return rtn;
	}

	public static RtObject createBlock1Arg(MethodHandle mh) {
		RtObject rtn = new RtObject();
		rtn.classField(RtFixedObjects.block1ArgCf);
		rtn._shape = 16;
		rtn._objBody = mh;
		return rtn;
	}

	public static RtObject createBlock2Arg(MethodHandle mh) {
		RtObject rtn = new RtObject();
		rtn.classField(RtFixedObjects.block2ArgCf);
		rtn._shape = 16;
		rtn._objBody = mh;
		return rtn;
	}

	public static RtObject createBlock(RtBlockMh mh, int argCount) {
		RtObject rtn = new RtObject();
		// An argCount outside 0 to 2 leaves the class field null.
		if (argCount == 0)
			rtn.classField(RtFixedObjects.blockCf);
		if (argCount == 1)
			rtn.classField(RtFixedObjects.block1ArgCf);
		if (argCount == 2)
			rtn.classField(RtFixedObjects.block2ArgCf);
		rtn._shape = 16;
		rtn._objBody = mh;
		return rtn;

	}

	/**
	 * the number of instance vars, kept in the upper 16 bits of the shape
	 */

	public int instVarCount() {
		// An arithmetic shift, which gives 0 for every non-slotted shape, since those fit in the
		// low 16 bits.
		return _shape >> 16;
	}

	public final boolean isMetaClass() {
		if (_classField == RtFixedObjects.RtMetaClassCf) {
			return true;
		}
		return false;
	}

	public final boolean isByteString() {
		if (_classField == RtFixedObjects.stringCf) {
			return true;
		}
		return false;
	}

	public final java.lang.String className() {
		RtObject iClass = ObjectPrims.primObjectClass(this);
		return iClass.classNameForInstances().asJavaString();
	}

	public final java.lang.String classTitle() {
		if (_classField == null) {
			return "null class field";
		}
		if (isMetaClass()) {
			// A metaclass takes its name from slot 4 of the object in its slot 1.
			return (" metaClass for " + instVarAt(1).instVarAt(4));
		}
		RtObject iClass = ObjectPrims.primObjectClass(this);
		// A nil class from primObjectClass is reported in the text rather than followed, since its
		// slots would be read as a class.
		if (iClass == RtFixedObjects._nil) {
			return "null class";
		}
		return iClass.classTitleForInstances();
	}

	/**
	 * returns the name of the class held by the receiver
	 */
	public RtObject classNameForInstances() {
		RtObject name = RtFixedObjects._nil;
		if (isMetaClass()) {
			name = instVarAt(1).instVarAt(4);
			if (name == RtFixedObjects._nil) {
				// A nil name is replaced by a new string, so callers that compare names by
				// reference never match this fallback.
				name = new RtObject("Unknown");
			}
		} else {
			name = instVarAt(4);
			if (name == RtFixedObjects._nil) {
				name = new RtObject("Unknown");
			}
		}
		return name;
	}

	public java.lang.String classTitleForInstances() {
		java.lang.String name = "";
		if (isMetaClass()) {
			// Reads the name's bytes directly, so the name must be a byte-shaped string; a nil
			// name is not handled here as it is in classNameForInstances.
			name = new java.lang.String(instVarAt(1).instVarAt(4).objBodyBytes()) + " class";

		} else {
			name = new java.lang.String(instVarAt(4).objBodyBytes());
		}
		return name;
	}

	public final boolean isArrayType() {
		int tmp = shape();
		// Uses the masked shape, so slotted objects are never array types.
		return (tmp == 2 | tmp == 4 | tmp == 32);
	}

	/**
	 * returns the value of the instance var at the 1-based index
	 */
	public RtObject instVarAt(int index) {
		RtObject[] vars = (RtObject[]) _objBody;
		// Null slots read as nil, so arrays and instances need no filling after they are
		// allocated; the index is not checked, so 0 or an index past the end throws.
		if (vars[index - 1] == null) {
			return RtFixedObjects._nil;
		}
		return vars[index - 1];
	}

	/**
	 * stores the value of the instance var at the 1-based index
	 */

	public RtObject instVarAtPut(int index, RtObject val) {
		RtObject[] vars = (RtObject[]) _objBody;
		vars[index - 1] = val;
		return val;
	}
	
	/**
	 * The same store as the instance method, but with the receiver passed last.
	 */
	public static RtObject instVarAtPut(RtObject val, int index, RtObject rcvr) {
		RtObject[] vars = (RtObject[]) rcvr.objBody();
		vars[index - 1] = val;
		return val;
	}
	
	/**
	 * gets a global from globals by using symbol
	 */

	public static RtObject getGlobal(RtObject name) {
		// The globals dictionary is keyed by identity, so the name must be the symbol object
		// returned by asSymbol, not just any string with the same text.
		return MiscPrims.primIndentityDictAt(RtFixedObjects.globals, name);
	}

	public static RtObject putGlobal(RtObject name, RtObject value) {
		return MiscPrims.primIdentityDictAtPut(RtFixedObjects.globals, name, value);
	}

	/**
	 * creates an object from a hex encoded constant,
	 * the first decoded character selects the type of the constant
	 */

	public static RtObject createConstant(java.lang.String constant) {
		// The hex text decodes as in createByteArrayFromString, then the first character picks the
		// type and the rest is the value: a decoded "4123" is the integer 123, and "9" alone is
		// nil.
		int len = constant.length();
		byte bytes[] = new byte[len / 2];
		for (int i = 0; i < len - 1; i += 2) {
			bytes[i / 2] = (byte) ((Character.digit(constant.charAt(i), 16) << 4)
					+ Character.digit(constant.charAt(i + 1), 16));
		}
		java.lang.String template = new java.lang.String(bytes);
		char type = template.charAt(0);
		if (type == '9') {
			return RtFixedObjects._nil; // nil
		}
		java.lang.String value = template.substring(1);
		if (type == '1') {
			return new RtObject(value); //a string
		}
		if (type == '3') {
			return (new RtObject(value)).asSymbol(); //a symbol
		}
		if (type == '4') {
			// Up to 18 digits always fit in a long, so only longer values go through BigInteger,
			// and newBigInteger still returns a plain integer when the value fits in 63 bits.
			if (value.length() > 18) {
				System.out.println(value);
				java.math.BigInteger big = new java.math.BigInteger(value);
				return newBigInteger(big);
			} else {
				return newInteger(new Long(value).longValue()); //integer
			}
		}
		if (type == '5') {
			return new RtObject(new Double(value).doubleValue()); //float
		}
		if (type == '6') {
			return createChar(new Integer(value).intValue()); //character
		}
		if (type == '7') { //object built by RtSystem objectFromString:
			RtObject name = (new RtObject("RtSystem")).asSymbol();
			RtObject cls = getGlobal(name);
			MethodHandle mh = null;
			RtObject rtn = RtFixedObjects._nil;
			try {
				// The lookup starts at the class field of the global, so the selector is looked up
				// as a class-side method.
				mh = cls.lookupSelf((new RtObject("objectFromString:")).asSymbol());
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
			try {
				// invokeExact needs the call-site type (RtObject, RtObject) returning RtObject to
				// match the handle exactly, so the value goes in as a Pelvono string. If the
				// lookup above failed, mh is null and the resulting exception is caught here, so
				// the constant is nil.
				rtn = (RtObject)mh.invokeExact(new RtObject(value), cls);
			} catch (Throwable e) {
				e.printStackTrace();
				RtDebugger.queueErrorToConsole("error with object from string", e);
			}

			return rtn;
		}
		if (type == '8') {
			RtObject name = (new RtObject(value)).asSymbol();
			return getGlobal(name); //a global
		}
		if (type == 'F') { //association of a class variable
			// The value holds a class name and a variable name separated by a space; the class's
			// slot 8 is searched for that variable by identity.
			java.lang.String[] subStrings = value.split(" ");
			RtObject name = (new RtObject(subStrings[0])).asSymbol();
			RtObject tClass = getGlobal(name);
			RtObject var = (new RtObject(subStrings[1])).asSymbol();
			RtObject vars = tClass.instVarAt(8);
			return MiscPrims.primIndentityDictAt(vars, var);
		}
		// array constants - elements are delimited by tabs
		if (type == 'A') { //array of strings
			// Splitting an empty value would give one empty element, so an empty value is handled
			// first and gives an empty array.
			if (value.length() == 0) {
				return createNewArray(0);
			}
			java.lang.String[] subStrings = value.split("\t");
			RtObject rtn = createNewArray(subStrings.length);
			for (int i = 0; i < subStrings.length; i++) {
				rtn.instVarAtPut(i + 1, new RtObject(subStrings[i]));
			}
			return rtn;
		}
		if (type == 'B') { //array of symbols
			if (value.length() == 0) {
				return createNewArray(0);
			}
			java.lang.String[] subStrings = value.split("\t");
			RtObject rtn = createNewArray(subStrings.length);
			for (int i = 0; i < subStrings.length; i++) {
				rtn.instVarAtPut(i + 1, (new RtObject(subStrings[i])).asSymbol());

			}
			return rtn;
		}
		if (type == 'C') { //array of integers
			if (value.length() == 0) {
				return createNewArray(0);
			}
			java.lang.String[] subStrings = value.split("\t");
			RtObject rtn = createNewArray(subStrings.length);
			for (int i = 0; i < subStrings.length; i++) {
				// These elements are built directly rather than through newInteger, so each one is
				// a separate object.
				RtObject tmp = new RtObject(new Long(subStrings[i]).longValue());
				tmp.classField(RtFixedObjects.integerCf);
				rtn.instVarAtPut(i + 1, tmp);
			}
			return rtn;
		}
		if (type == 'D') { //array of floats
			if (value.length() == 0) {
				return createNewArray(0);
			}
			java.lang.String[] subStrings = value.split("\t");
			RtObject rtn = createNewArray(subStrings.length);
			for (int i = 0; i < subStrings.length; i++) {
				RtObject tmp = new RtObject(new Double(subStrings[i]).doubleValue());
				tmp.classField(RtFixedObjects.floatCf);
				rtn.instVarAtPut(i + 1, tmp);
			}
			return rtn;
		}
		if (type == 'E') { //array of characters
			if (value.length() == 0) {
				return createNewArray(0);
			}
			java.lang.String[] subStrings = value.split("\t");
			RtObject rtn = createNewArray(subStrings.length);
			for (int i = 0; i < subStrings.length; i++) {
				// Character codes go through createChar, so only their low 8 bits count.
				RtObject tmp = createChar(new Integer(subStrings[i]).intValue());
				rtn.instVarAtPut(i + 1, tmp);
			}
			return rtn;
		}
		// An unrecognized type character gives nil rather than an error.
		return RtFixedObjects._nil; // unknown case
	}

	
	/**
	 * looks up a selector in the receiver's class chain
	 * and returns the method handle of the method found, or null
	 */
	
	public MethodHandle lookupSelf( RtObject selector) throws Throwable {
		RtObject cf = classField();
		RtObject method = RtFixedObjects._nil;
		// An object with no class field has nothing to search, so the result is null.
		if (cf == null) {
			return null;
		}
		do {
			method  = MiscPrims.primIndentityDictAt(cf, selector);
			if (method != RtFixedObjects._nil) {
				return RtCallSite.primGetMethodHandle(method);
			}
			// Slot 4 links each class to the next one searched; the walk ends when it reaches nil.
			cf = cf.instVarAt(4); //superclass
		} while (cf != RtFixedObjects._nil);
		return null;
	}

	//looks up a selector starting above the class named className
	
	public MethodHandle lookupSuper(RtObject selector, RtObject className) throws Throwable {
		RtObject cf = classField();
		// Walks up through slot 5 until the name read through slot 3 is the same object as
		// className; reaching the top without a match returns null.
		while (cf.instVarAt(3).classNameForInstances() != className) {
			if (cf.instVarAt(5) == RtFixedObjects._nil) {
				return null;
			}
			cf = cf.instVarAt(5);
		}
		// The search starts one class above the matched one, so methods of the matched class are
		// skipped.
		cf = cf.instVarAt(5);
		if (cf == RtFixedObjects._nil) {
			return null;
		}
		RtObject method = RtFixedObjects._nil;
		do {
			method  = MiscPrims.primIndentityDictAt(cf, selector);
			if (method != RtFixedObjects._nil) {
				return RtCallSite.primGetMethodHandle(method);
			}
			cf = cf.instVarAt(5); //superclasses
		} while (cf != RtFixedObjects._nil);
		return null;
	}
	
	/**
	 * Walks the same chain as lookupSelf, but returns the method object itself, with nil when
	 * nothing is found or the class field is null.
	 */
	public RtObject lookupMethodSelf(RtObject selector) {
		RtObject cf = classField();
		RtObject method = RtFixedObjects._nil;
		if (cf == null) {
			return method;
		}
		do {
			method  = MiscPrims.primIndentityDictAt(cf, selector);
			if (method != RtFixedObjects._nil) {
				return method;
			}
			cf = cf.instVarAt(4); //superclass
		} while (cf != RtFixedObjects._nil);
		return method;
	}

	@Override
	public java.lang.String toString() {
		java.lang.String cls = "unknown ";
		java.lang.String inst = "";
		if (_classField == null) {
			cls = "null class ";
		} else {
			if (isMetaClass()) {
				// A metaclass returns at once, with no description of the instance.
				cls = " metaClass for " + instVarAt(1).instVarAt(4);
				return cls;
			}
			RtObject iClass = ObjectPrims.primObjectClass(this);
			if (iClass != RtFixedObjects._nil) {
				cls = iClass.classTitleForInstances();
			}
		}

		// The class text is built first, but nil returns its own fixed text.
		if (this == RtFixedObjects._nil) {
			return "nil ";
		}
		// Exact shape comparisons are used here, so slotted objects match none of these branches
		// and print only their class text.
		if (_shape == 1) {
			Long value = getLongValue();
			inst = value.toString();
		}
		if (_shape == 8) {
			Double value = getDoubleValue();
			inst = value.toString();
		}
		if (_shape == 4) {
			inst = "byte[] instance";
			if (_classField == RtFixedObjects.stringCf) {
				inst = new java.lang.String(objBodyBytes());
			}
			if (_classField == RtFixedObjects.symbolCf) {
				inst = new java.lang.String(objBodyBytes());
				inst = ("#" + inst);
			}
		}
		if (_shape == 2) {
			if (_classField == RtFixedObjects.arrayCf) {
				inst = "Array";
			} else {
				inst = "array instance";
			}
		}
		return cls + " " + inst;
	}

	public java.lang.String asJavaString() {
		if (this == RtFixedObjects._nil) {
			return null;
		}
		// new String(byte[]) decodes with the platform's default charset.
		return new java.lang.String(objBodyBytes());
	}

	/**
	 * performance tests, the result is the elapsed time in milliseconds
	 */
	
	public static RtObject benchmarkHanoi(RtObject disks) {
		// The elapsed nanoseconds are divided by 1,000,000: 2,500,000 ns gives 2.5 ms, returned as
		// a float object.
		long t0 = System.nanoTime();
		testMove(disks, new RtObject(1L), new RtObject(2L), new RtObject(3L));
		double mSec = (System.nanoTime() - t0) / 1000000.0;
		return new RtObject(mSec);
	}

	public static RtObject testMove(RtObject numberOfDisks, RtObject source, RtObject dest, RtObject temp) {
		RtObject one = new RtObject(1L);
		// Recursion stops when primObjectIdentEquals reports the count equal to one; otherwise
		// there are two recursive calls with the count minus one, swapping the peg roles the way
		// Tower of Hanoi moves do, with no moves recorded.
		if (ObjectPrims.primObjectIdentEquals(numberOfDisks, one) == RtFixedObjects._true) {
			return RtFixedObjects._nil;
		}
		RtObject next;
		next = IntegerPrims.primIntegerSub(numberOfDisks, one);
		testMove(next, source, temp, dest);
		next = IntegerPrims.primIntegerSub(numberOfDisks, one);
		testMove( next,  temp, dest, source);
		return RtFixedObjects._nil;
	}

	public static RtObject benchmarkFib(RtObject value) {
		long t0 = System.nanoTime();
		testFib(value);
		double mSec = (System.nanoTime() - t0) / 1000000.0;
		return new RtObject(mSec);
	}

	public static RtObject testFib(RtObject value) {
		RtObject one = new RtObject(1L);
		RtObject two = new RtObject(2L);
		// Returns the value itself for 1 and 2, so when those comparisons match, 3 gives 2 + 1 = 3
		// and 4 gives 3 + 2 = 5.
		if (ObjectPrims.primObjectIdentEquals(value, two) == RtFixedObjects._true
				|| ObjectPrims.primObjectIdentEquals(value, one) == RtFixedObjects._true) {
			return value;
		}
		RtObject next;
		RtObject next2;
		next = IntegerPrims.primIntegerSub(value, one);
		next2 = IntegerPrims.primIntegerSub(value, two);
		return IntegerPrims.primIntegerAdd(testFib(next), testFib(next2));
	}

}
