/*
 * Holds the runtime's shared singletons: the nil, true, false and primitive-failure objects, class
 * fields of core types, a cache of small integers, the globals dictionary, the symbol table, a
 * 256-entry character table, and the debug and profile flags. initialize must run first: it reads
 * the flags from the option map, then builds the globals dictionary, symbol table, character array
 * and integer cache. initializeBaseClasses runs once the named classes are registered as globals,
 * and it fills in the remaining class fields and the characters. The flag methods translate
 * between Java booleans and the shared _true and _false objects.
 */
package pelvono.lang.object;

import java.util.HashMap;

import pelvono.SmPortalForPelvono;
import pelvono.lang.callsite.RtCallSite;
import pelvono.lang.callsite.RtCallSites;

/** This class is and hold the fixed object used
*  in the system.
*/

public class RtFixedObjects {

/**
 * Each thread sees only the message it stored itself through setThreadMessage.
 */
private static ThreadLocal<RtObject> threadMsg = new ThreadLocal<RtObject>();

public final static RtObject _nil = new RtObject();

/**
 * setProfileFlag and setDebugFlag test for this exact instance with ==.
 */
public final static RtObject _true = new RtObject();

public final static RtObject _false = new RtObject();

public final static RtObject _primFail = new RtObject();

public static RtObject _primErrorString    = new RtObject("");

public static SmPortalForPelvono smPortal = null;

	/* Class fields of the core types. The non-final ones
       are set in initializeBaseClasses.
     */
	public final static RtObject integerCf = RtObject.createNewInstance(5);
	public final static RtObject stringCf = RtObject.createNewInstance(5);
	public final static RtObject symbolCf = RtObject.createNewInstance(5);
	public final static RtObject arrayCf = RtObject.createNewInstance(5);
	public final static RtObject RtDictionaryCf = RtObject.createNewInstance(5);
	public final static RtObject RtMethodLookupCf = RtObject.createNewInstance(5);
	public final static RtObject RtClassCf = RtObject.createNewInstance(5);
	public final static RtObject RtMetaClassCf = RtObject.createNewInstance(5);
	public final static RtObject associationCf = RtObject.createNewInstance(5);	
	public static RtObject floatCf = null;
	public static RtObject charCf = null;
	public static RtObject bytesCf = null;
	public static RtObject RtCompiledMethodCf = null;
	public static RtObject blockCf = null;
	public static RtObject block1ArgCf = null;
	public static RtObject block2ArgCf = null;
	public static RtObject javaHolderCf = null;
	public static RtObject utf8StringCf = null;
	public static RtObject bigIntegerCf = null;
	public static RtObject threadCf = null;
	public static RtObject smCborBufferCf = null;
	
	public static RtObject[] integerCache;
	/**
	 * The cache covers -2000 through 4000 inclusive, which is 6001 values.
	 */
	public final static long intCacheMax = 4000;
	public final static long intCacheMin = -2000;
	
	public static RtCallSites callSites = new RtCallSites();
	
	public static RtObject rcvMessage = null;												

public static RtObject globals = null;

public static RtObject symbolTable = null;

public static RtObject allCharacters = null;

public static String primRoot = "pelvono/lang/primitives";

public static Thread _debugThread = null;

public static int _debugDepth = 0;

public static boolean _debugEnable = false;

public static RtCallSite _breakpoint = null;

/*
This flag controls whether profiling counts are kept.
*/

public static boolean _profileEnable = false;


// Not instantiable
private RtFixedObjects(){};

public static RtObject getThreadMessage(){
	return RtFixedObjects.threadMsg.get();
};

public static void setThreadMessage(RtObject msg){
	RtFixedObjects.threadMsg.set(msg);
};

public static void initialize(HashMap<String,String> map){

String flag = null;

flag = map.get("rtProfile");
// Only whether the key maps to a non-null value matters; the value's text is not read.
if(flag != null) _profileEnable = true; else _profileEnable = false;

flag = map.get("rtDebug");
if(flag != null) _debugEnable = true; else _debugEnable = false;

initializeGlobals();
initializeIntCache();

};

public static void initializeIntCache(){
  // Size is 4000 - (-2000) + 1 = 6001, and value i sits at index i + 2000, so -2000 is at index 0
  // and 4000 at index 6000.
  int size = (int) (intCacheMax - intCacheMin) + 1;
  integerCache = new RtObject[size];
  for(int i = (int) intCacheMin; i <= intCacheMax; i++){
    integerCache[(i-((int) intCacheMin))] = new RtObject(i);
    }
};

public static void initializeGlobals(){
RtObject newDict = RtObject.createNewInstance(3);
// Slot 1 holds the entry count, slot 2 a 3000-slot array and slot 3 nil.
newDict.instVarAtPut(1, new RtObject(0L));  // Zero entries
newDict.instVarAtPut(2, RtObject.createNewArray(3000));
newDict.instVarAtPut(3, _nil);
newDict.classField(RtDictionaryCf);

globals = newDict;

RtObject tmp = RtObject.createNewInstance(2);
/* Top of the Dictionary Object is initialized */
tmp.instVarAtPut(1, new RtObject(0L));
// Same count-then-array shape as globals, but with 30000 slots and no third field.
tmp.instVarAtPut(2, RtObject.createNewArray(30000));

symbolTable = tmp;

// Left empty here; initializeBaseClasses fills all 256 slots.
tmp = RtObject.createNewArray(256);   /* Top of the array char */

allCharacters = tmp;

};

private static RtObject getInstanceMethodLookup(String className){
// Slot 2 of a class global is used as its instance-side lookup, while getClassMethodLookup takes
// the class field instead.
return  RtObject.getGlobal(new RtObject(className).asSymbol()).instVarAt(2);
};

private static RtObject getClassMethodLookup(String className){
return  RtObject.getGlobal(new RtObject(className).asSymbol()).classField();
};

private static RtObject getGlobalNamed(String name){
return   RtObject.getGlobal(new RtObject(name).asSymbol());
};

public static void initializeBaseClasses(){
/*
 Set up superClass and SuperMetaClass for object
*/

RtObject tmpClass = RtObject.getGlobal(new RtObject("Object").asSymbol());
// A one-element array holding nil is stored in Object's slot 1, so its superclass list ends at
// nil.
RtObject tSuperArray = RtObject.createNewArray(1);
tSuperArray.instVarAtPut(1, _nil);
tmpClass.instVarAtPut(1, tSuperArray);

RtObject objClass = getInstanceMethodLookup("Object");
// Object's instance-side slots 4 and 5 are set to nil, while its class side gets RtClass's
// instance lookup in both slots.
objClass.instVarAtPut(4, _nil);
objClass.instVarAtPut(5, _nil);

objClass = getClassMethodLookup("Object");
objClass.instVarAtPut(4, getInstanceMethodLookup("RtClass"));
objClass.instVarAtPut(5, getInstanceMethodLookup("RtClass"));

// Each of these class fields is slot 2 of the global with that name, so those classes must already
// be in globals.
floatCf = RtObject.getGlobal(new RtObject("Float").asSymbol()).instVarAt(2);
charCf = RtObject.getGlobal(new RtObject("Character").asSymbol()).instVarAt(2);
bytesCf = RtObject.getGlobal(new RtObject("ByteArray").asSymbol()).instVarAt(2);
blockCf = RtObject.getGlobal(new RtObject("RtBlock").asSymbol()).instVarAt(2);
block1ArgCf = RtObject.getGlobal(new RtObject("RtBlock1Arg").asSymbol()).instVarAt(2);
block2ArgCf = RtObject.getGlobal(new RtObject("RtBlock2Arg").asSymbol()).instVarAt(2);
RtCompiledMethodCf = RtObject.getGlobal(new RtObject("RtCompiledMethod").asSymbol()).instVarAt(2);
utf8StringCf = RtObject.getGlobal(new RtObject("Utf8String").asSymbol()).instVarAt(2);
javaHolderCf = RtObject.getGlobal(new RtObject("RtJavaObject").asSymbol()).instVarAt(2);
bigIntegerCf = RtObject.getGlobal(new RtObject("BigInteger").asSymbol()).instVarAt(2);
threadCf = RtObject.getGlobal(new RtObject("RtThread").asSymbol()).instVarAt(2);
smCborBufferCf = RtObject.getGlobal(new RtObject("SmCborBuffer").asSymbol()).instVarAt(2);

// The fixed objects take their class field from False, True and UndefinedObject, and _primFail
// takes Object's.
_false.classField(RtObject.getGlobal(new RtObject("False").asSymbol()).instVarAt(2));
_true.classField(RtObject.getGlobal(new RtObject("True").asSymbol()).instVarAt(2));
_nil.classField(RtObject.getGlobal(new RtObject("UndefinedObject").asSymbol()).instVarAt(2));
_primFail.classField(RtObject.getGlobal(new RtObject("Object").asSymbol()).instVarAt(2));

tmpClass = RtObject.getGlobal(new RtObject("RtSymbolSet").asSymbol());
symbolTable.classField(tmpClass.instVarAt(2));

/*
 * Initialize allCharacters
 */

RtObject allChars = allCharacters;
RtObject nextChar = null;

// instVarAtPut indexes from 1, so slot i holds character code i - 1; for example, slot 66 holds
// code 65.
for (int i = 1; i < 257; i++){
	nextChar = new RtObject(i - 1);
	nextChar.makeCharacter();
	allChars.instVarAtPut(i, nextChar);
	};
};

public static RtObject setProfileFlag(RtObject bool){
	// Only the _true object enables profiling; _false, nil or any other object disables it, and
	// _true is returned either way.
	if (bool == _true)
		_profileEnable = true;
	 else
		_profileEnable = false;
	return _true;
};

public static RtObject getProfileFlag(){
	if (_profileEnable) 
		return _true;
	else
		return _false;
};

public static RtObject setDebugFlag(RtObject bool){
	// Same rule as setProfileFlag: only _true turns debugging on.
	if (bool == _true)
		_debugEnable = true;
	 else
		_debugEnable = false;
	return _true;
};
/*
 * Returns the boolean value for the flag _debugEnable.
 */

public static RtObject getDebugFlag(){
	if (_debugEnable) 
		return _true;
	else
		return _false;
};

public static RtObject getPrimFail(){

// Returns the shared instance itself, so identity checks against _primFail hold.
return _primFail;
};
}
