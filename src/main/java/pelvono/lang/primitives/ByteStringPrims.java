/*
 * Provides the primitives for runtime objects whose body is a byte array: comparison and equality,
 * 1-based indexed access, in-place byte remapping, symbol interning, bulk replacement, and byte or
 * pattern search. Out-of-range indexes are caught, reported through RtDebugger.queueWalkback, and
 * the primitive still returns a normal value. primSymbolFromString probes its table with
 * primStringHash, so the two must stay consistent. Pattern search builds a Knuth-Morris-Pratt
 * failure table per call, or takes one precomputed by primMatchBytePatternFailFunction and passed
 * to primMatchBytePatternFast.
 */
package pelvono.lang.primitives;

import java.util.Arrays;

import pelvono.lang.callsite.RtDebugger;
import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

public
class
ByteStringPrims

    {
    public static RtObject
    primStringLessOrEquals(RtObject rcvr, RtObject arg1)

	{
	// Bytes are decoded with the platform default charset and compared ignoring case, so "abc"
	// against "ABD" answers true.
	String
	stringRcvr
	= new String(rcvr.objBodyBytes());

	String
	stringArg
	= new String(arg1.objBodyBytes());

	if (stringRcvr.compareToIgnoreCase(stringArg) <= 0)
	    return RtFixedObjects._true;

	else
	    return RtFixedObjects._false;
	}

    public static RtObject
    primStringAtPut(RtObject rcvr, RtObject arg1, RtObject arg2)
	throws
	    Throwable

	{
	try

	    {
	    // Indexes are 1-based and only the low 8 bits of the value are stored, so 300 is written
	    // as 44; an out-of-range index writes nothing.
	    rcvr.objBodyBytes()[(int) arg1.getLongValue() - 1]
		= (byte) arg2.getLongValue();

	    return arg2;
	    }

	catch
	(IndexOutOfBoundsException e)

	    {
	    RtDebugger.queueWalkback("Index Out Of Bounds", e);
	    return arg2;
	    }
	}

    public static RtObject
    primStringAt(RtObject rcvr, RtObject arg1)
	throws
	Throwable

	{
	try

	    {
	    return RtObject.createChar(rcvr.objBodyBytes()[(int) arg1.getLongValue() - 1]);
	    }

	catch
	(IndexOutOfBoundsException e)

	    {
	    RtDebugger.queueWalkback("Index Out Of Bounds", e);
	    return RtFixedObjects._nil;
	    }
	}

    public static RtObject
    primStringEquals(RtObject rcvr, RtObject arg1)

	{
	// The cast requires both bodies to be byte arrays; unlike primStringLessOrEquals, the
	// comparison is exact and case-sensitive.
	if (Arrays.equals((byte[]) rcvr.objBody(), (byte[]) arg1.objBody()))
	    return RtFixedObjects._true;

	else
	    return RtFixedObjects._false;
	}

    public static RtObject
    primStringMap(RtObject rcvr)

	{
	// Rewrites the receiver in place rather than copying. primStringUnmap reverses it only for
	// strings that held none of bytes 11, 12, 14 or 15 beforehand, since unmapping turns those
	// into separators too.
	byte[]
	bytes
	= rcvr.objBodyBytes();

	for (int i = 0; i < bytes.length; ++i)

	    {
	    byte
	    b
	    = bytes[i];

	    switch (b)

		{
		case 10	: bytes[i] = 14; break;	// LFD -> SO
		case 13	: bytes[i] = 15; break; // CR -> SI
		case 59	: bytes[i] = 12; break; // SEMI -> FF
		case 44	: bytes[i] = 11; break; // COMMA -> VT
		default	: bytes[i] = b; break;
		}
	    }

	return rcvr;
	}

    public static RtObject
    primStringUnmap(RtObject rcvr)

	{
	byte[]
	bytes
	= rcvr.objBodyBytes();

	for (int i = 0; i < bytes.length; ++i)

	    {
	    byte
	    b
	    = bytes[i];

	    switch (b)

		{
		case 14	: bytes[i] = 10; break;	// SO -> LFD
		case 15	: bytes[i] = 13; break; // SI -> CR
		case 12	: bytes[i] = 59; break; // FF -> SEMI
		case 11	: bytes[i] = 44; break; // VT -> COMMA
		default	: bytes[i] = b; break;
		}
	    }

	return rcvr;
	}

    public static synchronized RtObject
    primSymbolFromString(RtObject rcvr)

	{
	// The table is a dictionary: slot 1 holds the entry count and slot 2 an open-addressed array
	// of symbols, with nil marking empty slots.
	if (rcvr.classField() == RtFixedObjects.symbolCf)
	    return rcvr;

	RtObject
	dict
	= RtFixedObjects.symbolTable;

	RtObject
	objs
	= dict.instVarAt(2);

	int
	lastIndex
	= objs.sizeField();

	// Grows once count*10 reaches (size-2)*9. With 100 slots, 89 entries gives 890 >= 882, so the
	// array grows to 210. Without growth, count stays below size, so at least one nil slot remains
	// and probing terminates.
	if
	(dict.instVarAt(1).getLongValue() * 10 >= (lastIndex - 2) * 9)

	    {
	    RtObject
	    oldObjs
	    = dict.instVarAt(2);

	    RtObject
	    newObjs
	    = RtObject.createNewArray((objs.sizeField() * 2) + 10);

	    dict.instVarAtPut(2, newObjs);
	    lastIndex = newObjs.sizeField();

	    // Every surviving symbol is rehashed into the new array because slot positions depend on
	    // the array size.
	    for (int i = 1; i <= oldObjs.sizeField(); ++i)

		{
		RtObject
		next
		= oldObjs.instVarAt(i);

		if (next == RtFixedObjects._nil)
		    continue;

		int
		hash
		= (int) primStringHash(next).getLongValue();

		// The hash is between 0 and 16383, so this gives a 1-based index from 1 to lastIndex;
		// collisions probe linearly and wrap to 1.
		int
		index
		= (hash % lastIndex) + 1;

		RtObject
		test
		= newObjs.instVarAt(index);

		while (test != RtFixedObjects._nil)

		    {
		    if (++index > lastIndex)
			index = 1;

		    test = newObjs.instVarAt(index);
		    }

		newObjs.instVarAtPut(index, next);
		}

	    objs = newObjs;
	    }

	int
	hash
	= (int) primStringHash(rcvr).getLongValue();

	int
	index
	= (hash % lastIndex) + 1;

	RtObject
	test
	= objs.instVarAt(index);

	// Probing stops at an empty slot or at a symbol with the same bytes, so equal strings always
	// resolve to the same symbol object.
	while (test != RtFixedObjects._nil && !Arrays.equals(test.objBodyBytes(), rcvr.objBodyBytes()))

	    {
	    if (++index > lastIndex)
		index = 1;

	    test = objs.instVarAt(index);
	    }

	if (test == RtFixedObjects._nil)

	    {
	    // The bytes are cloned so later changes to the receiver string cannot alter the interned
	    // symbol.
	    test = new RtObject(rcvr.objBodyBytes().clone());
	    test.classField(RtFixedObjects.symbolCf);
	    objs.instVarAtPut(index, test);
	    long
	    newSize
	    = dict.instVarAt(1).getLongValue() + 1;

	    dict.instVarAtPut(1, new RtObject(newSize));
	    return test;
	    }

	else

	    return test;
	}

    public static RtObject
    primBytesReplaceFromToWithStartingAt(RtObject rcvr, RtObject arg1, RtObject arg2, RtObject arg3, RtObject arg4)

	throws
	    Throwable

	{
	// Only a shape-4 source is accepted; any other shape answers the primitive-failure marker.
	if (arg3.shape() != 4)
	    return RtFixedObjects._primFail;

	int
	count
	= (int) arg2.getLongValue() - (int) arg1.getLongValue() + 1;

	try

	    {
	    // Copies the inclusive 1-based range arg1..arg2 from the source at 1-based arg4. For
	    // arg1=3, arg2=5, arg4=1, source bytes 0..2 go to receiver bytes 2..4. A negative count
	    // raises the caught exception.
	    System.arraycopy(arg3.objBody(), (int) arg4.getLongValue() - 1, rcvr.objBody(), (int) arg1.getLongValue() - 1, count);

	    return rcvr;
	    }

	catch
	(IndexOutOfBoundsException e)

	    {
	    RtDebugger.queueWalkback("Index Out Of Bounds", e);
	    return rcvr;
	    }
	}

    public static RtObject
    primBytesReplaceCountWith(RtObject rcvr, RtObject arg1, RtObject arg2)

	throws
	    Throwable

	{
	try

	    {
	    System.arraycopy(arg2.objBodyBytes(), 0, rcvr.objBodyBytes(), 0, (int) arg1.getLongValue());

	    return rcvr;
	    }

	catch
	(IndexOutOfBoundsException e)

	    {
	    RtDebugger.queueWalkback("Index Out Of Bounds", e);
	    return rcvr;
	    }
	}

    public static RtObject
    primBytesReplaceFromToWithByte(RtObject rcvr, RtObject arg1, RtObject arg2, RtObject arg3)

	throws
	    Throwable

	{
	try

	    {
	    // The exclusive end index arg2 makes the 1-based range arg1..arg2 inclusive.
	    Arrays.fill((byte []) rcvr.objBody(), (int) arg1.getLongValue() - 1, (int) arg2.getLongValue(), (byte) arg3.getLongValue());

	    return rcvr;
	    }

	catch
	(IndexOutOfBoundsException e)

	    {
	    RtDebugger.queueWalkback("Index Out Of Bounds", e);
	    return rcvr;
	    }
	}

    public static RtObject
    primMatchByte(RtObject rcvr, RtObject arg1, RtObject arg2)

	{
	int
	start
	= (int) arg2.getLongValue() - 1;

	byte
	match
	= (byte) arg1.getLongValue();

	byte[]
	data
	= rcvr.objBodyBytes();

	// On a hit, arg2 itself is overwritten with the 1-based position and returned. On a miss, it
	// is set to the data length and nil is answered.
	for (int i = start; i < data.length;)

	    {
	    if (data[i] == match)

		{
		arg2.setLongValue(i + 1);
		return arg2;
		}

	    else
		++i;
	    }

	arg2.setLongValue(data.length);

	return RtFixedObjects._nil;
	}

    // Knuth-Morris-Pratt search starting at the 1-based position in arg2
    public static RtObject
    primMatchBytePattern(RtObject rcvr, RtObject arg1, RtObject arg2)

	{
	byte[]
	pattern
	= arg1.objBodyBytes();

	byte[]
	data
	= rcvr.objBodyBytes();

	int[]
	failure
	= primMatchBytePatternFailCk(pattern);

	int
	j
	= 0;

	int
	start
	= (int) arg2.getLongValue() - 1;

	for (int i = start; i < data.length;)

	    {
	    while (j > 0 && pattern[j] != data[i])
		j = failure[j - 1];

	    if (pattern[j] == data[i])
		++j;

	    if (j == pattern.length)

		{
		// The match ends at 0-based i, so its 1-based start is i-len+2. Pattern "cab" in "abcab"
		// ends at i=4, giving 3. On a miss, arg2 is left unchanged.
		arg2.setLongValue(i - pattern.length + 2);
		return arg2;
		}

	    ++i;
	    }

	return RtFixedObjects._nil;
	}

    // Builds the Knuth-Morris-Pratt failure table for the pattern
    private static int[]
    primMatchBytePatternFailCk(byte[] pattern)

	{
	int[]
	failure
	= new int[pattern.length];

	int
	j
	= 0;

	for (int i = 1; i < pattern.length;)

	    {
	    while (j > 0 && pattern[j] != pattern[i])
		j = failure[j - 1];

	    if (pattern[j] == pattern[i])
		++j;

	    // failure[i] is the length of the longest proper prefix of pattern[0..i] that is also its
	    // suffix; "abab" gives 0,0,1,2.
	    failure[i] = j;

	    ++i;
	    }

	return failure;
	}

    // Knuth-Morris-Pratt search using a precomputed failure table held in arg3
    public static RtObject
    primMatchBytePatternFast(RtObject rcvr, RtObject arg1, RtObject arg3)

	{
	byte[]
	pattern
	= arg1.objBodyBytes();

	byte[]
	data
	= rcvr.objBodyBytes();

	// arg3 must hold the table built for this same pattern. The scan always starts at the first
	// byte and answers a fresh integer rather than updating an argument.
	int[]
	failure
	= (int[]) arg3.objBody();

	int
	j
	= 0;

	int
	start
	= 0;

	for (int i = start; i < data.length;)

	    {
	    while (j > 0 && pattern[j] != data[i])
		j = failure[j - 1];

	    if (pattern[j] == data[i])
		++j;

	    if (j == pattern.length)
		return new RtObject(i - pattern.length + 2);

	    ++i;
	    }

	return RtFixedObjects._nil;
	}

    public static RtObject
    primMatchBytePatternFailFunction(RtObject string)

	{
	byte[]
	pattern
	= string.objBodyBytes();

	int[]
	failure
	= new int[pattern.length];

	int
	j
	= 0;

	for (int i = 1; i < pattern.length;)

	    {
	    while (j > 0 && pattern[j] != pattern[i])
		j = failure[j - 1];

	    if (pattern[j] == pattern[i])
		++j;

	    failure[i] = j;

	    ++i;
	    }

	RtObject
	rtn
	= new RtObject();

	// Wraps the int table in a Java-holder object so it can be kept and passed back to
	// primMatchBytePatternFast.
	rtn.makeJavaHolder();
	rtn.objBody(failure);

	return rtn;
	}

    public static RtObject
    primStringHash(RtObject rcvr)

	{
	byte[]
	bytes
	= rcvr.objBodyBytes();

	int
	totalHash
	= 0;

	// Bytes are folded from last to first and masked to 14 bits, so the running value never
	// overflows. "ab" gives 98, then 98*61+97 = 6075; an empty string gives 0.
	for (int i = bytes.length - 1; i >= 0; --i)

	    {
	    int
	    hash
	    = bytes[i] & 255;

	    totalHash = ((totalHash * 61) + hash) & 16383;
	    }

	return RtObject.newInteger(totalHash);
	}
    }
