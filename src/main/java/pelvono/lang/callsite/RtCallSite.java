/*
 * Implements invokedynamic call sites for message sends to self or super. The bootstrap builds an
 * RtCallSite whose first target is a fallback: it looks up the method for the receiver's class,
 * puts a class-identity guard for that class in front of the previous target, and then invokes the
 * method. Later sends from a class already seen skip the lookup. The receiver is always the last
 * argument of a site. When debugging is enabled, the guard chain lives in an inner site wrapped by
 * debug and profile hooks. Other bootstraps build constant sites for literals, Java method calls
 * and block handles, and the static prims translate compiled methods into classes and perform a
 * selector with an argument array.
 */
package pelvono.lang.callsite;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.util.Arrays;

import pelvono.lang.PbcTranslate;
import pelvono.lang.RtClassLoader;
import pelvono.lang.exception.RtDebugTerminateThread;
import pelvono.lang.exception.RtException;
import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;
import pelvono.lang.primitives.JavaAccessPrims;

// call site for standard messages to self or super

public class RtCallSite       extends  MutableCallSite {
	private RtObject     _selector;		    // smalltalk selector as symbol
	/**
	 * Holds airity - 1 RtObject entries, so the guard built in the fallbacks can drop every
	 * argument except the trailing receiver.
	 */
	private Class[]      _dropArray;	    // array of classes to effect number of args
	private int          _airity;           // parameter count of the call site
	public int           _registered;  		// 1 once registered, 0 otherwise
	/**
	 * Incremented by each fallback, so it counts the guards chained since the last reset and also
	 * indexes the receiver log.
	 */
	private int          _depth;			// count of how many cacheEntries
	/**
	 * Filled only while profiling, with at most ten entries.
	 */
	private RtObject []   _receivers = null;	// receivers seen at this site
	/**
	 * The first target installed at bootstrap; the invalidate and deregister methods restore it,
	 * which drops every cached guard.
	 */
	private MethodHandle _fallback;
    private MethodHandle _test;             // actual test
    private RtObject     _sClassName;       // superClass symbol for super sends
    /**
     * Non-null only when debugging was enabled at bootstrap; it then holds the guard chain, while
     * this site's own target is the debug and profile wrapper around it.
     */
    private MutableCallSite _realSite = null;
    public String        _callerName;		// name of the calling method
    public String        _callerLine;		// separate lines in case of multiple sends
	public int           _callCount = 0;	// times entered throughout client code
	public long          _callEntry = 0;
	public long          _callExit  = 0;
	public long          _callTotal = 0;
	
	private RtPolymorphicCache _pic;		
	/**
	 * When set, self sends resolve through an RtPolymorphicCache instead of the guardWithTest
	 * chain.
	 */
	private static boolean _usePic = false;		// default is off
	
	public RtCallSite(
	  MethodType type, 
	  String     name) {		
		super(type);
		// decode hex name into selector
		int len = name.length();
		byte[] bytes = new byte[len / 2];
	    for (int i = 0; i < len - 1; i += 2) {
	        bytes[i / 2] = (byte) ((Character.digit(name.charAt(i), 16) << 4)
	                               + Character.digit(name.charAt(i+1), 16));
	    }		
		// Interned as a symbol so that invalidateSelector can compare selectors by identity.
		_selector = new RtObject(new String(bytes)).asSymbol();
	}
	
	public static void addSite(RtCallSite site) throws ReflectiveOperationException {
	    // Registering lets the static deregisterAll and invalidate paths reach this site; the
	    // fallbacks call this only while _registered is 0.
	    RtFixedObjects.callSites.add(site);
	    site._registered = 1;
	}

	public static synchronized void deregisterAll() {
	    RtFixedObjects.callSites.deregister();
	}

	public static int numberOfSites() {
	    return RtFixedObjects.callSites.numberOfSites();
	}
	
	public void addReceiver(RtObject rcvr) {
	    if (_receivers == null) {
	        _receivers = new RtObject[10];
	    }
	    // The fallback increments _depth before calling this, so depth 1 writes slot 0 and depth
	    // 10 writes slot 9, the last slot of the array.
	    if (_depth <= 10) {
	        // _depth already incremented at fallback
	        _receivers[_depth - 1] = rcvr;
	    }
	}

	public RtObject getSiteInfo() {
	    // The accumulated total is divided by one million before it is reported.
	    double time = _callTotal / 1000000.0;
	    // Seven slots: caller, line, selector, depth, call count, scaled time and, when receivers
	    // were logged, an array of their class titles.
	    RtObject rtn = RtObject.createNewArray(7);
	    rtn.instVarAtPut(1, new RtObject(_callerName));
	    rtn.instVarAtPut(2, new RtObject(_callerLine));
	    rtn.instVarAtPut(3, _selector);
	    rtn.instVarAtPut(4, new RtObject(_depth));
	    rtn.instVarAtPut(5, new RtObject(_callCount));
	    rtn.instVarAtPut(6, new RtObject(time));
	    if (_receivers != null) {
	        // Depth can exceed ten after many cache misses, so the count is capped at the array
	        // length.
	        int count = Math.min(_depth, _receivers.length); // only the first 10 were recorded
	        RtObject rcvr = RtObject.createNewArray(count);
	        for (int i=1; i <= count; i++) {
	            rcvr.instVarAtPut(i,new RtObject(_receivers[i-1].classTitle()));	            
	        }
	        rtn.instVarAtPut(7, rcvr);
	        return rtn;
	    }
	    return rtn;
	}
	
	/**
	 * Only the counters are reset; the cache chain, depth and receiver log stay as they are.
	 */
	public void clearSiteInfo() {
	    _callCount = 0;
	    _callTotal = 0;
	}
	
	public void deregister() {
		// With the polymorphic cache only the cache is emptied and _registered stays at 1;
		// otherwise the guard chain is thrown away and the next send goes through the fallback,
		// which registers the site again.
		if (_usePic) {
		    _pic.clearCache();
		} else {
			this.setRealTarget(_fallback);
			_registered = 0;
			_depth = 0;
			_callCount = 0;
			_receivers = null;
		}
	}
	
	public void invalidateSelector(RtObject sel) {
		// Identity comparison: the argument must be the same interned symbol object that the
		// constructor produced.
		if (sel == _selector) {	
			System.out.println(_callerName);
			if (_usePic) {
			    _pic.clearCache();
			} else {
				this.setRealTarget(_fallback);
				_depth = 0;
				_callCount = 0;
				_receivers = null;
			}
		}
	}

	public void invalidateCallerName(String name) {
		// Matches on the calling method's name, so every site inside one method is reset together.
		if (name.equals(_callerName)) {	
			System.out.println(_callerName);
			if (_usePic) {
			    _pic.clearCache();
			} else {
				this.setRealTarget(_fallback);
				_depth = 0;
				_callCount = 0;
				_receivers = null;
			}
		}
	}

	public void setSuperClassName(String name) {
		_sClassName = (new RtObject(name)).asSymbol();
	}

	public void setCallerName(String name,String line) {
		_callerName = name;
		_callerLine = line;
	}
	
    public RtObject getSelector() { return _selector; }
	
	public void setAirity(int count) {
		_airity = count;
		// Airity counts the receiver, so a unary send (airity 1) gets an empty array. Airity must
		// be set before setBootstrapTarget, which uses it to spread and collect the arguments.
		_dropArray = new Class[_airity - 1];
		Arrays.fill(_dropArray, RtObject.class);
	}
	
	public int getAirity() { return _airity; }
	
	public Class[] dropArray() { return _dropArray; }
	
	public int getDepth() { return _depth; }
	
	private void setBootstrapTarget(MethodHandle mh) {
		// Debugging is checked only here, at bootstrap, so enabling it later does not wrap sites
		// that already exist.
		if (RtFixedObjects._debugEnable) {
			// The inner site holds the real target, so later setRealTarget calls change the cached
			// methods while the outer debug wrapper stays in place.
			_realSite = new MutableCallSite(mh);
			MethodHandle invoker = _realSite.dynamicInvoker();
			MethodHandles.Lookup lookup = MethodHandles.lookup();
			MethodHandle debugEntry = null;
			MethodHandle profileEntry = null;			
			MethodHandle profileExit = null;
			MethodType mt = MethodType.methodType(void.class, RtObject.class);
			try {
			  debugEntry = lookup.findStatic(RtDebugger.class, "debugEntry", mt);
			} catch(Throwable e) { e.printStackTrace(); }
			// foldArguments runs debugEntry on the leading argument before each call; its void
			// result adds no argument.
			invoker = MethodHandles.foldArguments(invoker, debugEntry);
			if (RtFixedObjects._profileEnable) {
			    // add profile filters
			    mt = MethodType.methodType(RtObject[].class, RtCallSite.class, RtObject[].class);
				try {
					profileEntry = lookup.findStatic(RtDebugger.class, "profileEntry", mt);
			    } catch(Throwable e) { e.printStackTrace(); }
			    profileEntry   = MethodHandles.insertArguments(profileEntry,0,this);
			    // The hooks need the arguments as one array: the invoker is spread into an array,
			    // profileEntry may replace that array, and the result is collected back to airity
			    // separate arguments.
			    invoker = invoker.asSpreader(RtObject[].class, this.getAirity());
			    invoker = MethodHandles.filterArguments(invoker, 0, profileEntry);
			    invoker = invoker.asCollector(RtObject[].class, this.getAirity());
			    mt = MethodType.methodType(RtObject.class, RtCallSite.class, RtObject.class);
			    try {
			    	profileExit = lookup.findStatic(RtDebugger.class, "profileExit", mt);
			    } catch(Throwable e) { e.printStackTrace(); }
			    profileExit = MethodHandles.insertArguments(profileExit,0,this);
			    // profileExit sees, and may replace, each value returned by the send.
			    invoker = MethodHandles.filterReturnValue(invoker, profileExit);
			}
			_realSite.setTarget(mh);
			this.setTarget(invoker);	    
		} else {
		    this.setTarget(mh);
		}
	}
	
	/**
	 * Writes to the inner site when one exists, so the guard chain never overwrites the debug
	 * wrapper.
	 */
	private void setRealTarget(MethodHandle mh) {
		if (_realSite == null) {
			this.setTarget(mh);
		} else {
		    _realSite.setTarget(mh);
		}
	}
	
	private MethodHandle getRealTarget() {
		if (_realSite == null) {
			return this.getTarget();
		}
		return _realSite.getTarget();
	}

	/**
	 * The guard used by both bootstraps: with oldClass bound and the leading arguments dropped, it
	 * passes only when the receiver's class object is the one seen at lookup time.
	 */
	public static boolean test(RtObject oldClass,RtObject receiver) {
		 return receiver.classField() == oldClass;
	}

	public static boolean test0(RtObject oldClass,RtObject receiver) {
		 return receiver.classField() == oldClass;
	}
	
	/**
	 * test1 and test2 have the same check with one or two leading arguments ignored.
	 */
	public static boolean test1(RtObject oldClass,RtObject drop1,RtObject receiver) {
		 return receiver.classField() == oldClass;
	}

	public static boolean test2(RtObject oldClass,RtObject drop1,RtObject drop2,RtObject receiver) {
		 return receiver.classField() == oldClass;
	}
	
	// invokedynamic callbacks 
    public static ConstantCallSite bootStrapConstant(
      MethodHandles.Lookup callerLookup, 
      String               template,
      MethodType    type, 
      Object        arg) {
        // The site returns the same object on every execution; the type and arg parameters are not
        // used.
        RtObject constant = RtObject.createConstant(template);
        MethodHandle mh = MethodHandles.constant(RtObject.class, constant);
		return new ConstantCallSite(mh);
    }

    public static ConstantCallSite bootStrapJavaCall(
    	MethodHandles.Lookup callerLookup, 
		String               template,
		MethodType    type, 
		Object        arg) {
    	// template is a hex-coded, tab-separated list of items
    	int len = template.length();
		byte[] bytes = new byte[len / 2];
	    for (int i = 0; i < len - 1; i += 2) {
	        bytes[i / 2] = (byte) ((Character.digit(template.charAt(i), 16) << 4)
	                               + Character.digit(template.charAt(i+1), 16));
	    }		
		// items[0] picks a static or an instance call and items[1] names the method in the
		// caller's class; the argument filters come from items[4] or items[3] up to the last two
		// items, and the return filter is chosen from the whole item list.
		String items[] = (new String(bytes)).split("\t");    	
    	MethodHandle root =   null;
    	MethodHandle mh   =   null;
    	MethodHandle[] argFilters = null;
    	MethodHandle rtnFilter = JavaAccessPrims.getReturnFilter(callerLookup, items);
    	if ("jStatic".equals(items[0])) {
    		argFilters = JavaAccessPrims.getArgFilters(Arrays.copyOfRange(items, 4, items.length - 2));
    		MethodType descriptor = MethodType.methodType(RtObject.class,RtObject[].class);
    		try {
    		  // Static Java methods take one RtObject array and answer an RtObject.
    		  root = callerLookup.findStatic(callerLookup.lookupClass(),items[1],descriptor);
    		  // A leading RtObject parameter is added so the static form has the same shape as the
    		  // virtual form, which takes the receiver first; the receiver value is ignored.
    		  mh = MethodHandles.dropArguments(root,0,RtObject.class);
    	      // Starting at position 0, each argument filter adapts the argument at its position.
    	      mh = MethodHandles.filterArguments(mh,0,argFilters);
    	      mh = MethodHandles.filterReturnValue(mh, rtnFilter);
    		} catch (ReflectiveOperationException e) { e.printStackTrace(); }
    	} else {
    		// else method
    		argFilters = JavaAccessPrims.getArgFilters(Arrays.copyOfRange(items, 3, items.length - 2));
    		MethodType descriptor = MethodType.methodType(RtObject.class,RtObject[].class);
    		try {
    		  // findVirtual makes the lookup class instance the first parameter, followed by the
    		  // argument array.
    		  root       = callerLookup.findVirtual(callerLookup.lookupClass(),items[1],descriptor); 
    		  mh = MethodHandles.filterArguments(root,0,argFilters);
    	      mh = MethodHandles.filterReturnValue(mh, rtnFilter);
    		} catch (ReflectiveOperationException e) { e.printStackTrace(); }
    	}
		if (mh == null) // the named method was not found: the send answers nil
			return new ConstantCallSite(MethodHandles.dropArguments(MethodHandles.constant(RtObject.class, RtFixedObjects._nil), 0, type.parameterList()));
		// the site passes the receiver, then the arguments, which the method takes as one array
		return new ConstantCallSite(mh.asCollector(RtObject[].class, type.parameterCount() - 1).asType(type));
    	
    }
	
    public static ConstantCallSite bootStrapBlockNoArg(
      MethodHandles.Lookup callerLookup, 
      String               name,
      MethodType    type, 
      Object        arg) {
    	// The call site itself answers the block's method handle; primCreateNoArgBlock later binds
    	// the captured variable array to its first parameter.
    	MethodType descriptor = MethodType.methodType(RtObject.class,RtObject[].class);
    	try {
    		MethodHandle mh       = callerLookup.findStatic(callerLookup.lookupClass(),name,descriptor);
              MethodHandle mhNew = MethodHandles.constant(MethodHandle.class,mh);
            return new ConstantCallSite(mhNew);
		} catch (ReflectiveOperationException e) { e.printStackTrace(); }
    	// Null is returned when the named method is not found in the caller's class.
    	return null;
    }

    public static ConstantCallSite bootStrapBlock1Arg(
      MethodHandles.Lookup callerLookup, 
      String               name,
      MethodType    type, 
      Object        arg) {
    	// One-argument block methods take the captured variables, then the block argument.
    	MethodType descriptor = MethodType.methodType(RtObject.class,RtObject[].class,RtObject.class);
    	try {
    		MethodHandle mh       = callerLookup.findStatic(callerLookup.lookupClass(),name,descriptor);
              MethodHandle mhNew = MethodHandles.constant(MethodHandle.class,mh);
            return new ConstantCallSite(mhNew);
		} catch (ReflectiveOperationException e) { e.printStackTrace(); }
    	return null;
    }

    public static ConstantCallSite bootStrapBlock2Arg(
      MethodHandles.Lookup callerLookup, 
      String               name,
      MethodType    type, 
      Object        arg) {
    	// Two-argument block methods take the captured variables, then both block arguments.
    	MethodType descriptor = MethodType.methodType(RtObject.class,RtObject[].class,RtObject.class,RtObject.class);
    	try {
    		MethodHandle mh       = callerLookup.findStatic(callerLookup.lookupClass(),name,descriptor);
              MethodHandle mhNew = MethodHandles.constant(MethodHandle.class,mh);
            return new ConstantCallSite(mhNew);
		} catch (ReflectiveOperationException e) { e.printStackTrace(); }
    	return null;
    }
    
	public static RtCallSite bootStrapSelf(
	  MethodHandles.Lookup callerLookup, 
	  String               name,
	  MethodType           type, 
	  Object... arg) {
	  RtCallSite site           = new RtCallSite(type,name);
	  // For self sends, the static bootstrap arguments are the caller name, then the caller line.
	  site.setCallerName((String)arg[0], (String)arg[1]);
	  // The parameter count includes the receiver, so a keyword send with two arguments has airity
	  // 3.
	  site.setAirity(type.parameterCount());
      MethodHandles.Lookup lookup = MethodHandles.lookup();
      MethodType mt               = 
        MethodType.methodType(RtObject.class,RtCallSite.class,Object[].class);
	  if (!_usePic) {
		try {
		  MethodHandle mh  = lookup.findStatic(RtCallSite.class, "fallbackSelf",mt);
		  MethodHandle mh2 = MethodHandles.insertArguments(mh,0,site);        // for fallback lookupSelf
		  // The fallback is bound to this site and collects all airity arguments into one array,
		  // matching the site's type.
		  MethodHandle mh3 = mh2.asCollector(RtObject[].class,site.getAirity());
		  site.setBootstrapTarget(mh3);
		  // Keeping the bootstrap target lets the invalidate and deregister methods return the
		  // site to this state.
		  site._fallback = mh3;
		} catch (ReflectiveOperationException e) { e.printStackTrace();	}
		try {
		  mt = MethodType.methodType(boolean.class,RtObject.class, RtObject.class);
		  site._test = lookup.findStatic(RtCallSite.class, "test",mt);
		} catch (NoSuchMethodException e) { e.printStackTrace();
		} catch (IllegalAccessException e) { e.printStackTrace(); }
	  } else {
		  site.initPic();
			try {
			  MethodHandle mh  = lookup.findStatic(RtCallSite.class, "picSelf",mt);
			  MethodHandle mh2 = MethodHandles.insertArguments(mh,0,site);
			  MethodHandle mh3 = mh2.asCollector(RtObject[].class,site.getAirity());
			  site.setBootstrapTarget(mh3);
			  site._fallback = mh3;
			} catch (ReflectiveOperationException e) { e.printStackTrace();	}
	  }
	  return site;
	}
	
	public static MethodHandle doesNotUnderstand(RtCallSite site, RtObject rcvr) throws Throwable {
	  MethodHandle dnu = null;
	  // some common cases can be ruled out easily
	  byte[] selector = site._selector.objBodyBytes();
      // A unary send that matches the first prefix pattern answers false instead of raising
      // doesNotUnderstand:.
      if (site.getAirity() == 1 && selector.length > 3 
        && selector[0] == 105 && selector[1] == 115 && selector[2] <= 90) {
    	// all unary "isXxx" messages 
    	dnu = MethodHandles.constant(RtObject.class,RtFixedObjects._false);
    	dnu = MethodHandles.dropArguments(dnu,0,RtObject.class);
    	return dnu;
      }
      // Second prefix pattern, for unary sends only; it also answers false without a method
      // lookup.
      if (site.getAirity() == 1
        && selector.length > 4  && selector[0] == 105 && selector[1] == 115
          && selector[2] == 97 && selector[3] <= 90) {
        	// "isaXxx" messages with no arguments
    	dnu = MethodHandles.constant(RtObject.class,RtFixedObjects._false);
    	dnu = MethodHandles.dropArguments(dnu,0,RtObject.class);
    	return dnu;
      }
      // TODO add other common protocols
	  dnu = rcvr.lookupSelf((new RtObject("doesNotUnderstand:")).asSymbol());
      // The handler takes two arguments, which are spread from an array so that createMessage can
      // build them.
      dnu = dnu.asSpreader(RtObject[].class, 2);
      MethodType mt = MethodType.methodType(RtObject[].class,RtObject[].class);
      MethodHandle createMsg = 
            MethodHandles.lookup().findStatic(RtObject.class, "createMessage",mt);
      // createMessage turns the selector plus all the site's arguments into the two-element array
      // that the spreader expects.
      dnu = MethodHandles.filterArguments(dnu, 0, createMsg);
      // Collects airity + 1 values: the selector bound on the next line plus every site argument,
      // so the result has the site's airity.
      dnu = dnu.asCollector(RtObject[].class,site.getAirity() + 1);
      dnu = MethodHandles.insertArguments(dnu, 0, site.getSelector());		
	  return dnu;
	}

	public static RtObject fallbackSelf(RtCallSite site, Object... args) throws Throwable {
      if (site._registered == 0) {
    	addSite(site);
      }
      // Incremented before addReceiver, which relies on the new value.
      site._depth++;
      int last = args.length;
      // The receiver is the last argument, after the message arguments.
      RtObject rcvr = (RtObject)args[last-1];
      if (RtFixedObjects._profileEnable) {
        site.addReceiver(rcvr);
      }
      MethodHandle test = site._test;
      // The guard is bound to the receiver's class at the time of this miss, so only later
      // receivers of that same class take the new path.
      test = MethodHandles.insertArguments(test,0,rcvr.classField());
      test = MethodHandles.dropArguments(test,0,site.dropArray());	  
      // test now takes all arguments of the call site
	  MethodHandle newTarget = rcvr.lookupSelf(site.getSelector());
	  // A null lookup result means the class has no method for the selector.
	  if (newTarget == null) {
		  // send doesNotUnderstand:
		  newTarget = doesNotUnderstand(site, rcvr);
	  }
      // The new guard is placed in front of the current chain: a matching class runs the method
      // directly, and any other class falls through to older guards and finally to the fallback.
      // With three classes seen, a send passes through up to three tests.
      MethodHandle gwt =  MethodHandles.guardWithTest(test, newTarget, site.getRealTarget()); 
      site.setRealTarget(gwt);
      // This first call runs the method directly, since the guard chain is only used from the next
      // send.
      MethodHandle invoke = newTarget.asSpreader(Object[].class, site.getAirity());
	  return (RtObject)invoke.invokeExact(args);
	}
	
	public static RtObject picSelf(RtCallSite site, Object... args) throws Throwable {
      int last = args.length;
      RtObject rcvr = (RtObject)args[last-1];
      // The cache resolves and stores the method itself, so this path adds no guard to the site.
      MethodHandle invoke = site.picLookupSelf(rcvr,site); 
	  return (RtObject)invoke.invokeExact(args);
	}
	
	public static RtCallSite bootStrapSuper(
	  MethodHandles.Lookup callerLookup, 
	  String               name,
	  MethodType           type, Object... arg) {
	  RtCallSite site           = new RtCallSite(type,name);
	  // For super sends, arg[0] names the superclass and arg[1] and arg[2] hold the caller name
	  // and line.
	  site.setCallerName((String)arg[1], (String)arg[2]);
	  site.setAirity(type.parameterCount());
	  site.setSuperClassName((String)arg[0]);
	  MethodHandles.Lookup lookup = MethodHandles.lookup();
	  MethodType mt = 
	        MethodType.methodType(RtObject.class,RtCallSite.class,Object[].class);
	  MethodHandle mh = null;
	  try {
	    // Super sends have no polymorphic cache variant; they always use the guard chain.
	    mh = lookup.findStatic(RtCallSite.class, "fallbackSuper",mt);
		MethodHandle mh2 = MethodHandles.insertArguments(mh,0,site);
		MethodHandle mh3 = mh2.asCollector(RtObject[].class,site.getAirity());
		site.setBootstrapTarget(mh3);
		site._fallback = mh3;
	  } catch (ReflectiveOperationException e) { e.printStackTrace();	}
	  try {
	    mt = MethodType.methodType(boolean.class,RtObject.class, RtObject.class);
	    site._test = lookup.findStatic(RtCallSite.class, "test",mt);
	  } catch (NoSuchMethodException e) { e.printStackTrace();
	  } catch (IllegalAccessException e) { e.printStackTrace(); }
	  return site;
	}

	public static RtObject fallbackSuper(RtCallSite site, Object... args) throws Throwable, IllegalAccessException {
	  int last = args.length;
	  RtObject rcvr = (RtObject)args[last-1];
      if (site._registered == 0) {
    	addSite(site);
      }
      site._depth++;
      MethodHandle test = site._test;
      // The guard keys on the receiver's class; the superclass named at the site is fixed, so the
      // receiver's class and the selector decide the method.
      test = MethodHandles.insertArguments(test,0,rcvr.classField());
      test = MethodHandles.dropArguments(test,0,site.dropArray());	  
      // test now takes all arguments of the call site
	  MethodHandle newTarget = rcvr.lookupSuper(site.getSelector(),site._sClassName);
	  if (newTarget == null) {
		  // send doesNotUnderstand:
		  newTarget = doesNotUnderstand(site, rcvr);
	  }
      MethodHandle gwt = MethodHandles.guardWithTest(test, newTarget, site.getRealTarget()); 
      site.setRealTarget(gwt);
      MethodHandle invoke = newTarget.asSpreader(Object[].class, site.getAirity());
	  return (RtObject)invoke.invokeExact(args);
	}
	
	// run time translation
	public static MethodHandle primGetMethodHandle(RtObject cm) throws Throwable {
		// A nil method answers a null handle.
		if (cm == RtFixedObjects._nil) {
			return null;
		}
	   // Slot 3 caches the invoker from an earlier translation, so each compiled method is
	   // translated at most once while the cache slot is set.
	   if (cm.instVarAt(3) != RtFixedObjects._nil) {
	    return (MethodHandle)cm.instVarAt(3).objBody();
	   }
	   RtObject result = null;
	   // Slot 1 is the input to translation; when it is nil, the method is first sent recompile to
	   // try to rebuild it.
	   if (cm.instVarAt(1) == RtFixedObjects._nil) {
		   // run a message to recompile the method if possible
		   MethodHandle mh = null;
		   try {
	     	mh = cm.lookupSelf(new RtObject("recompile").asSymbol());
		   } catch (Throwable e1) {
			   e1.printStackTrace();
		   }
		   try {
	 		result = (RtObject)mh.invokeExact(cm);
		   } catch (Throwable e) { e.printStackTrace();
		         RtDebugger.queueErrorToConsole("error with method compile", e);
		   }
	   }
	   // The title, built from the class in slot 4 and the selector bytes in slot 5, is used only
	   // in diagnostics.
	   String methodTitle   = cm.instVarAt(4).classTitleForInstances() + " "
	                       + (new String(cm.instVarAt(5).objBodyBytes()));
	   String cName = RtClassLoader.primNextClassName();
	   byte[] bytecodes = null;
       try { bytecodes = PbcTranslate.translate(cm, cName, methodTitle, cm.instVarAt(1));
             if (bytecodes == null) {
            	 System.out.println("translation failed");
            	 return null;
             }
             // The bytecodes are kept in slot 2 of the method.
             cm.instVarAtPut(2,new RtObject(bytecodes));
           } catch(Exception e) {
        	   e.printStackTrace();
        	   RtDebugger.queueWalkback("pbc translation failed for " + methodTitle);
           }
       Class<?> newClass = RtClassLoader.primCreateMethodClass(cName,bytecodes);
       if (newClass == null) { System.out.println("null class generated for method"); return null; }
       // Only the low byte of slot 7 holds the argument count: a value of 258 gives 258 & 255 = 2,
       // and so a type with three RtObject parameters once the receiver is added.
       int airity = (int)(cm.instVarAt(7).getLongValue() & 255);
       Class[] argTypes = new Class[airity+1];
       Arrays.fill(argTypes, RtObject.class);
       MethodType type = MethodType.methodType(RtObject.class,argTypes);
       try { 
    	 MethodHandle invoker = MethodHandles.lookup().findStatic(newClass,"invoke",type);
    	 RtObject rtInvoke = new RtObject();
    	 // The handle is wrapped in a Java-holder object so it can be stored in slot 3 for the
    	 // check at the top.
    	 rtInvoke.objBody(invoker);
    	 rtInvoke.makeJavaHolder();
    	 cm.instVarAtPut(3,rtInvoke);
         return invoker;
       } catch (ReflectiveOperationException e) {
    	 System.out.println("method creation failure");
    	 System.out.println(methodTitle);
    	 System.out.println(airity);
    	 System.out.println(type);
    	 e.printStackTrace();		
    	}
		return null;
	}

	public static RtObject primCreateNoArgBlock(RtObject []vars, MethodHandle mh) {
		// Binds the captured variable array as the first parameter, so the block handle takes only
		// the block's own arguments.
		MethodHandle newMH = MethodHandles.insertArguments(mh,0, new Object[]{vars});
		return RtObject.createBlock(newMH);
	}

	public static RtObject primCreate1ArgBlock(RtObject []vars, MethodHandle mh) {
		MethodHandle newMH = MethodHandles.insertArguments(mh,0, new Object[]{vars});
		return RtObject.createBlock1Arg(newMH);
	}

	public static RtObject primCreate2ArgBlock(RtObject []vars, MethodHandle mh) {
		MethodHandle newMH = MethodHandles.insertArguments(mh,0, new Object[]{vars});
		return RtObject.createBlock2Arg(newMH);
	}

	public static RtObject primObjectPerformWithArgs(RtObject rcvr, RtObject sel, RtObject args) throws Throwable {
		MethodHandle mh = null;
		MethodHandle mh2 = null;
		MethodHandle mh3 = null;
		RtObject result = null;
		try {
		 mh = rcvr.lookupSelf(sel);
		} catch (Throwable e1) {
			RtDebugger.queueWalkback("method lookup failure");
			RtFixedObjects._primErrorString = new RtObject("method lookup failure");
		    return RtFixedObjects._primFail;
		}
		try {
		  // Null from the lookup means there is no method, so the send is redirected to
		  // doesNotUnderstand:.
		  if (mh == null) {
		    mh = rcvr.lookupSelf((new RtObject("doesNotUnderstand:")).asSymbol());
		    mh = mh.asSpreader(RtObject[].class, 2);
	        MethodType mt = MethodType.methodType(RtObject[].class,RtObject[].class);
	        MethodHandle createMsg = 
	           MethodHandles.lookup().findStatic(RtObject.class, "createMessage2",mt);
	        mh = MethodHandles.filterArguments(mh, 0, createMsg);
	        mh = mh.asCollector(RtObject[].class,3);
	        // Inserting the receiver at position 2 and the selector at position 0 leaves a handle
	        // that takes only the argument object.
	        mh = MethodHandles.insertArguments(mh, 2, rcvr);
	        mh = MethodHandles.insertArguments(mh, 0, sel);
	        result = (RtObject)mh.invokeExact(args);
	      } else {
	        Object[] array = (Object[])args.objBody();
	        // The receiver is bound after the last argument, matching the receiver-last order:
	        // with two arguments, (a1, a2, rcvr) becomes (a1, a2), and that pair is then spread
	        // from the array.
	        mh2 = MethodHandles.insertArguments(mh, array.length, rcvr);
	        mh3 = mh2.asSpreader(Object[].class, array.length);
	        result = (RtObject)mh3.invokeExact(array);
	      }
		} catch (RuntimeException e) {
			  RtFixedObjects._primErrorString = new RtObject("perfrom runtime error");
				throw e;
			} catch (java.lang.NoSuchMethodError e) {
		    	RtFixedObjects._primErrorString = new RtObject("no such method failure");
				RtDebugger.queueWalkback("Missing method "
				  + e.getStackTrace()[0].toString(),e);
		    	return RtFixedObjects._primFail;
		} catch (RtException e) {
	    	RtFixedObjects._primErrorString = new RtObject("exception not caught");
			RtDebugger.queueWalkback("Exception not caught "
		      + e._name.toString(),e);
	    	return RtFixedObjects._primFail;

		} catch (Throwable e) {
			
		System.out.println("perform fail");
		System.out.println(e);
		RtDebugger.queueError(e.toString(),e);
		RtFixedObjects._primErrorString = new RtObject("perform failure");
		// Any other failure is queued for the debugger and ends the thread.
		throw new RtDebugTerminateThread();
	  }
	  // A null result from the method is answered as nil.
	  if (result == null) return RtFixedObjects._nil;
	  return result;
	}
	
	public boolean match(String caller, String selector,String lineNumber) {
		   if (!(_callerName).equals(caller)) return false;
		   if (!(_selector.asJavaString()).equals(selector)) return false;
		   // A null line number matches a site on any line of the caller.
		   if (lineNumber != null) {
		       if (!(_callerLine).equals(lineNumber)) return false;
		   }
		   return true;
	}
	
	  public void initPic() {
		  // Must run before picSelf or picLookupSelf; bootStrapSelf calls it only when the cache
		  // flag is set.
		  _pic = new RtPolymorphicCache(_selector);
	  }
	  public MethodHandle picLookupSelf(RtObject rcvr, RtCallSite site) throws Throwable {
	    return _pic.lookupSelf(rcvr, site);
	  }
	}
