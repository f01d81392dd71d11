/*
 * Picks MethodHandles and filter arrays for calls that cross into Java, keyed on the strings in
 * items, and wraps a Java string form as a runtime object. getReturnFilter looks only at the last
 * item. getMethodTypes and getArgFilters size their arrays from the remaining items.
 */
package pelvono.lang.primitives;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import pelvono.lang.object.RtObject;

public class JavaAccessPrims {

    /**
     * Only the last item "object" yields a handle, to the pass-through returnFilterObject. Any
     * other value, or a failed lookup (stack trace printed), answers null.
     */
    public static MethodHandle  getReturnFilter(MethodHandles.Lookup callerLookup, String[] items) {
        String test = items[items.length-1];
        MethodType descriptor = null;
        MethodHandle mh = null;
        if (test.equals("object")) {
            descriptor = MethodType.methodType(RtObject.class, RtObject.class );
            try {
                return callerLookup.findStatic(JavaAccessPrims.class, "returnFilterObject", descriptor);
            } catch (NoSuchMethodException e) {
                    e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return mh;
    }
    
    public static RtObject returnFilterObject(RtObject rtn) {
        return rtn;
    }

    /**
     * One slot per item except the last. Every entry is left null, the Java array default.
     */
    public static MethodType[] getMethodTypes (String[] items) {
        return new MethodType[items.length-1];
    }
    
    public static MethodHandle[] getArgFilters(String[] items){
        return new MethodHandle[items.length-1];
        
    }

    public static RtObject toString(RtObject arg) {
        return  new RtObject(arg.objBody().toString());
    }

}
