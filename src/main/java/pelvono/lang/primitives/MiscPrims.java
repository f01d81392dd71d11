/*
 * Runtime primitives for globals, call-site invalidation, an identity dictionary, clocks and
 * dates, and a small benchmark. The dictionary primitives share one layout: receiver slot 1 holds
 * the entry count, and slot 2 holds an array of alternating key and value slots. Keys sit at odd
 * indexes and are probed linearly from a hash of the key. The date primitives write five receiver
 * slots (seconds of day, day of month, month, year, day of year). primDateGetGmtSec reads the
 * first four back to turn them into seconds since the epoch the code builds.
 */
package pelvono.lang.primitives;

import java.util.Calendar;
import java.util.TimeZone;

import pelvono.lang.callsite.RtCallSite;
import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

public class MiscPrims {

    /**
     * Ignores the receiver and the first, third and fourth arguments, and answers the second as
     * is.
     */
    public static RtObject primDoDoDoDo(RtObject rcvr, RtObject arg1, RtObject arg2, RtObject arg3, RtObject arg4){
        return arg2;
    }

    /**
     * Reads the receiver's long value and wraps it in a fresh integer object through newInteger.
     */
    public static RtObject primCharToInt(RtObject rcvr){
        return RtObject.newInteger(rcvr.getLongValue());
    }

    /**
     * Calls RtCallSite.deregisterAll and answers true whatever it did.
     */
    public static RtObject primClearCodeCache(RtObject rcvr){
        RtCallSite.deregisterAll();
        return RtFixedObjects._true;
    }

    public static RtObject primGetAllGlobals(RtObject rcvr) {
        return RtFixedObjects.globals;
    }


    /**
     * Looks arg1 up through RtObject.getGlobal; primGetClass runs the same lookup.
     */
    public static RtObject primGetGlobal(RtObject rcvr, RtObject arg1) throws Throwable {
        return RtObject.getGlobal(arg1);
    }

    /**
     * Stores arg2 under arg1 and answers arg2, the stored value, rather than the receiver;
     * primClassAtPut is the same store.
     */
    public static RtObject primGlobalAtPut (RtObject rcvr, RtObject arg1, RtObject arg2) {
        RtObject.putGlobal(arg1, arg2);
        return arg2;
    }

    // classes live in the globals table
    public static RtObject primGetAllClasses(RtObject rcvr) {
        return RtFixedObjects.globals;
    }


    public static RtObject primGetSymbolTable(RtObject rcvr) {
        return RtFixedObjects.symbolTable;
    }   

    public static RtObject primGetAllCharacters(RtObject rcvr) {
        return RtFixedObjects.allCharacters;
     }
    
    public static RtObject primGetClass(RtObject rcvr, RtObject arg1) throws Throwable {
        return RtObject.getGlobal(arg1);
    }

    public static RtObject primClassAtPut (RtObject rcvr, RtObject arg1, RtObject arg2) {
        RtObject.putGlobal(arg1, arg2);
        return arg2;
    }

    /**
     * The probe starts at an odd index, so each key sits at index i and its value at i+1. Example:
     * a 20-slot array and hash 13 give (13 % 10)*2+1 = 7, so arg1 is looked for at 7, 9, 11 and
     * on. Keys match by reference only. A missing key answers the nil slot that ended the search.
     */
    public static RtObject primIndentityDictAt(RtObject rcvr, RtObject arg1){
        RtObject objs = rcvr.instVarAt(2);
        int lastIndex = objs.sizeField();
        int hash = (int) ByteStringPrims.primStringHash(arg1).getLongValue();
        int index = (hash % (lastIndex/2))*2 + 1;
        RtObject test;
        for(test = objs.instVarAt(index);
                (test != RtFixedObjects._nil) & (test != arg1);
                test = objs.instVarAt(index)) {
            index += 2;
            // Past lastIndex-1 the probe restarts at 1, the first key slot.
            if (index > lastIndex -1) {index = 1;} // wrap around
        }
        // found: return the value stored after the key
        if (test != RtFixedObjects._nil) {
            test = objs.instVarAt(index+1);
        }
        return test;
    }

    /**
     * Same probe as primIndentityDictAt, answering only whether a slot holding arg1 was met before
     * a nil slot.
     */
    public static RtObject primIndentityDictIncludesKey(RtObject rcvr, RtObject arg1){
        RtObject objs = rcvr.instVarAt(2);
        int lastIndex = objs.sizeField();
        int hash = (int) ByteStringPrims.primStringHash(arg1).getLongValue();
        int index = (hash % (lastIndex/2))*2 + 1;
        RtObject test;
        for(test = objs.instVarAt(index);
                (test != RtFixedObjects._nil) & (test != arg1);
                test = objs.instVarAt(index)) {
            index += 2;
            if (index > lastIndex-1) {index = 1;} // wrap around
        }
        if (test != RtFixedObjects._nil) {
            return RtFixedObjects._true;
        } else{
            return RtFixedObjects._false;
        }
    }

    /**
     * Synchronized on the class, so puts into any of these dictionaries run one at a time across
     * threads.
     */
    public static synchronized RtObject primIdentityDictAtPut(RtObject rcvr, RtObject arg1, RtObject arg2){
        RtObject objs = rcvr.instVarAt(2);
        int lastIndex = objs.sizeField();
        // Growth happens before the insert once count*20 reaches (lastIndex-2)*9. Example: with
        // lastIndex 22 the bound is 180, so a put arriving with 9 entries stored (9*20 = 180)
        // grows the array first.
        if ((rcvr.instVarAt(1).getLongValue() * 20) >= ((lastIndex -2) * 9)) {
            // need to expand the array
            RtObject oldObjs = rcvr.instVarAt(2);
            // The new size is double plus ten: 22 becomes 54. The new array's own size then sets
            // lastIndex for rehashing.
            RtObject newObjs = RtObject.createNewArray(objs.sizeField()*2+10);
            // grow the array
            lastIndex = newObjs.sizeField();
            // for each value in objs add to new objs
            for (int i = 1 ; i < oldObjs.sizeField(); i += 2) {
                RtObject next = oldObjs.instVarAt(i);
                if (next != RtFixedObjects._nil) {
                    // Each old key is rehashed against the new size and placed in the first nil
                    // key slot, without comparing keys.
                    int hash = (int) ByteStringPrims.primStringHash(next).getLongValue();
                    int index = (hash % (lastIndex/2))*2 + 1;
                    RtObject test;
                    for(test = newObjs.instVarAt(index);
                            (test != RtFixedObjects._nil);
                            test = newObjs.instVarAt(index)) {
                        index += 2;
                        if (index > lastIndex) {index = 1;} // wrap around
                    }
                    newObjs.instVarAtPut(index, next); // key
                    newObjs.instVarAtPut(index+1, oldObjs.instVarAt(i+1)); //value
                }
            }
            // switch new objs into this shape
            rcvr.instVarAtPut(2,newObjs);
            // objs and lastIndex now both describe the new array, so the insert below probes it
            // and not the old one.
            objs = newObjs;
        }
        //now array is larger
        int hash = (int) ByteStringPrims.primStringHash(arg1).getLongValue();
        // Same probe as the lookups; the loop ends on a nil slot for a new key or on arg1 itself
        // for an existing key.
        int index = (hash % (lastIndex/2))*2 + 1;
        RtObject test;
        for(test = objs.instVarAt(index);
                (test != RtFixedObjects._nil) & (test != arg1);
                test = objs.instVarAt(index)) {
            index += 2;
            if (index > lastIndex) {index = 1;} // wrap around
        }
        // A new key raises the count in slot 1 by storing a fresh integer object there.
        if (test == RtFixedObjects._nil) {
            objs.instVarAtPut(index+1, arg2);
            objs.instVarAtPut(index, arg1);
            long newSize = rcvr.instVarAt(1).getLongValue() + 1;
            rcvr.instVarAtPut(1, new RtObject(newSize));
        } else {
            objs.instVarAtPut(index+1, arg2);
            // do not change size
        }
        // Answers the stored value, not the receiver.
        return arg2;
    }

    /**
     * Milliseconds since the Unix epoch from the default Calendar, wrapped as a long-valued
     * object.
     */
    public static RtObject primCurrentTime(RtObject rcvr){
        long msecs = Calendar.getInstance().getTimeInMillis();
        return new RtObject(msecs);
    }

    /**
     * System.nanoTime has meaning only as a difference between two readings, as benchmarkHanoi
     * uses it.
     */
    public static RtObject primGetNanoTime(RtObject rcvr){
        return new RtObject(System.nanoTime());
    }

    /**
     * Fills receiver slots 1 to 5 from the local clock in the default time zone and answers the
     * receiver. Slot 1 is seconds since midnight: 13:05:09 gives 13*3600 + 5*60 + 9 = 47109.
     */
    public static RtObject primCurrentDate(RtObject rcvr){
        Calendar cal = Calendar.getInstance();
        int dayInYear = cal.get(Calendar.DAY_OF_YEAR);
        int days = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH)+1; // zero based
        int year = cal.get(Calendar.YEAR);
        int seconds = (cal.get(Calendar.HOUR_OF_DAY)*60*60) 
                + cal.get(Calendar.MINUTE)*60 
                + cal.get(Calendar.SECOND);
        rcvr.instVarAtPut(1, new RtObject(seconds));
        rcvr.instVarAtPut(2, new RtObject(days));
        rcvr.instVarAtPut(3, new RtObject(month));
        rcvr.instVarAtPut(4, new RtObject(year));
        rcvr.instVarAtPut(5, new RtObject(dayInYear));
        return rcvr;
    }

    /**
     * Same slot layout as primCurrentDate, but read in GMT, so the hour and possibly the day can
     * differ from the local result.
     */
    public static RtObject primGetGmtDate(RtObject rcvr){
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        int days = cal.get(Calendar.DAY_OF_MONTH);
        int dayInYear = cal.get(Calendar.DAY_OF_YEAR);
        int month = cal.get(Calendar.MONTH)+1; // zero based
        int year = cal.get(Calendar.YEAR);
        int seconds = cal.get(Calendar.HOUR_OF_DAY)*60*60 
                + cal.get(Calendar.MINUTE)*60 
                + cal.get(Calendar.SECOND);
        rcvr.instVarAtPut(1, new RtObject(seconds));
        rcvr.instVarAtPut(2, new RtObject(days));
        rcvr.instVarAtPut(3, new RtObject(month));
        rcvr.instVarAtPut(4, new RtObject(year));
        rcvr.instVarAtPut(5, new RtObject(dayInYear));
        return rcvr;
    }

    /**
     * arg1 counts seconds from the epoch built below. It is turned into milliseconds and added to
     * the epoch's millisecond time, then the fields are read out in GMT into the same five slots.
     * Example: arg1 90061 lands one day, one hour, one minute and one second after the epoch.
     */
    public static RtObject primDateGetDateForGmtSecs(RtObject rcvr, RtObject arg1){
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Calendar epoch = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        epoch.set(Calendar.YEAR, 1990);
        epoch.set(Calendar.MONTH, Calendar.JANUARY);
        epoch.set(Calendar.DAY_OF_MONTH, 1);
        epoch.set(Calendar.HOUR_OF_DAY, 0);
        epoch.set(Calendar.MINUTE, 0);
        epoch.set(Calendar.SECOND, 0);
        cal.setTimeInMillis(arg1.getLongValue()*1000 + epoch.getTimeInMillis());
        int days = cal.get(Calendar.DAY_OF_MONTH);
        int dayInYear = cal.get(Calendar.DAY_OF_YEAR);
        int month = cal.get(Calendar.MONTH)+1; // zero based
        int year = cal.get(Calendar.YEAR);
        int seconds = (cal.get(Calendar.HOUR_OF_DAY)*60*60) 
                + cal.get(Calendar.MINUTE)*60 
                + cal.get(Calendar.SECOND);
        rcvr.instVarAtPut(1, new RtObject(seconds));
        rcvr.instVarAtPut(2, new RtObject(days));
        rcvr.instVarAtPut(3, new RtObject(month));
        rcvr.instVarAtPut(4, new RtObject(year));
        rcvr.instVarAtPut(5, new RtObject(dayInYear));
        return rcvr;
    }

    /**
     * Works the other way from the date fills: reads seconds of day, day, month and year from
     * slots 1 to 4 and answers the seconds between that GMT time and the epoch. Example: slot 1 at
     * 3725 splits into 1 hour, 2 minutes and 5 seconds.
     */
    public static RtObject primDateGetGmtSec(RtObject rcvr){
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Calendar epoch = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        epoch.set(Calendar.YEAR, 1990);
        epoch.set(Calendar.MONTH, Calendar.JANUARY);
        epoch.set(Calendar.DAY_OF_MONTH, 1);
        epoch.set(Calendar.HOUR_OF_DAY, 0);
        epoch.set(Calendar.MINUTE, 0);
        epoch.set(Calendar.SECOND, 0);
        int totalSecs = (int) rcvr.instVarAt(1).getLongValue();
        int hours = totalSecs / 3600;
        int min = (totalSecs - (hours*3600)) / 60;
        int secs = totalSecs - (hours * 3600) - (min*60);
        cal.set(Calendar.YEAR, (int) rcvr.instVarAt(4).getLongValue()); // year
        cal.set(Calendar.MONTH, (int) rcvr.instVarAt(3).getLongValue() -1); // month zero based
        cal.set(Calendar.DAY_OF_MONTH, (int) rcvr.instVarAt(2).getLongValue()); // day
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, secs);
        // Copying the epoch's millisecond field gives both calendars the same sub-second part, so
        // the difference is whole seconds before dividing by 1000.
        cal.set(Calendar.MILLISECOND, epoch.get(Calendar.MILLISECOND));
        long delta = cal.getTimeInMillis() -  epoch.getTimeInMillis();
        return new RtObject(delta/1000);
    }

    public static RtObject primDateGetCurrentGmtSec(RtObject rcvr){
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Calendar epoch = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        epoch.set(Calendar.YEAR, 1990);
        epoch.set(Calendar.MONTH, Calendar.JANUARY);
        epoch.set(Calendar.DAY_OF_MONTH, 1);
        epoch.set(Calendar.HOUR_OF_DAY, 0);
        epoch.set(Calendar.MINUTE, 0);
        epoch.set(Calendar.SECOND, 0);
        // The division by 1000 truncates, dropping any leftover milliseconds.
        long delta = cal.getTimeInMillis() -  epoch.getTimeInMillis();
        return new RtObject(delta/1000);
    }

    /**
     * Forwards the selector to the shared call-site registry held in RtFixedObjects and answers
     * nil; invalidateCaller and removeCaller do the same for a caller name.
     */
    public static RtObject invalidateSelector(RtObject rcvr, RtObject selector) {
        RtFixedObjects.callSites.invalidateSelector(selector);
        return RtFixedObjects._nil;
    }

    public static RtObject invalidateCaller(RtObject rcvr, RtObject callerName) {
        RtFixedObjects.callSites.invalidateCaller(callerName);
        return RtFixedObjects._nil;
    }

    public static RtObject removeCaller(RtObject rcvr, RtObject callerName) {
        RtFixedObjects.callSites.removeCaller(callerName);
        return RtFixedObjects._nil;
    }


    // times a towers of Hanoi run, result in milliseconds
    public static RtObject benchmarkHanoi(RtObject rcvr, RtObject disks){
        long t0 = System.nanoTime();
        MiscPrims.testMove(disks, new RtObject(1L),  new RtObject(2L),  new RtObject(3L));
        // Elapsed nanoseconds divided by 1e6 give fractional milliseconds: 2,500,000 ns becomes
        // 2.5.
        double mSec = (System.nanoTime() - t0) / 1000000.0;
        return new RtObject(mSec);
    }

    /**
     * Recursive towers of Hanoi that moves nothing. Each call with a count other than one makes
     * two calls with the count lowered through primIntegerSub and the peg roles swapped, so the
     * timed cost is the recursion and the primitive calls. It stops when primObjectIdentEquals
     * reports the count matching a fresh one object; if it does so at one, 3 disks make 7 calls in
     * all.
     */
    public static RtObject testMove(RtObject numberOfDisks, RtObject source, RtObject dest, RtObject temp) {
        RtObject one = new RtObject(1L);
        if (ObjectPrims.primObjectIdentEquals(numberOfDisks, one) == RtFixedObjects._true) {
            return RtFixedObjects._nil;
        } else {
            RtObject next =  IntegerPrims.primIntegerSub(numberOfDisks, one);
            MiscPrims.testMove(next, source, temp, dest);
            // A fresh difference object is made for the second recursive call instead of reusing
            // the first.
            next =  IntegerPrims.primIntegerSub(numberOfDisks, one);
            MiscPrims.testMove(next, temp, dest, source);
        }
        return RtFixedObjects._nil;
    }
}
