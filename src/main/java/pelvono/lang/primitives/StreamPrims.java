package pelvono.lang.primitives;

import java.util.Arrays;

import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

/** StreamPrims.java
 * Primitives for streams over byte collections.
 */

public class StreamPrims {

	/**
	 * Slot 1 is the byte collection, slot 2 the position, slot 3 the exclusive read end. A
	 * position equal to the end already counts as at end.
	 */
	public static RtObject primAtEnd(RtObject rcvr // The Write or Read Stream	
			){
		long pos = rcvr.instVarAt(2).getLongValue();
		long end = rcvr.instVarAt(3).getLongValue();

		if (pos >= end)

		// Return the true object
		{
			return RtFixedObjects._true;
		}
		// Return the false object
		else {
			return RtFixedObjects._false;
		}
	}

	// returns bytes or chars through a byte value
	public static RtObject primUpToByte(RtObject rcvr, // Read Stream byte
														// value
			RtObject value) {
		// The value to find is a byte or char
		if ((rcvr.instVarAt(1).shape() & 4) == 0) {
			// Only a collection whose shape has bit 4 set has a byte body. Anything else fails
			// here, before the byte[] cast.
			return RtFixedObjects._primFail;
		}
		// The read stream collection
		byte[] collection = rcvr.instVarAt(1).objBodyBytes();
		// The read stream position
		int pos = (int) rcvr.instVarAt(2).getLongValue();
		// The read stream end
		int end = (int) rcvr.instVarAt(3).getLongValue() - 1;
		// The position of the value
		int stop = -1;
		// Remember where the slice starts, since pos advances during the search.
		int start = pos;
		// The value to find
		byte target = (byte) value.getLongValue();

		// Find the value position
		while (pos <= end && stop == -1) {
			// The value is found
			if ((collection[pos] == target)) {
				// Set the value position
				stop = pos;
			}
			// Next position to search
			else {
				pos++;
			}
		}
		// Not found: take the rest of the collection
		if (stop < 0) {
			// With no match the slice runs to the read end. For "ab,cd" at position 0 with target
			// ',', the result is "ab" and the position becomes 3. The target itself is skipped and
			// never returned.
			stop = end + 1;
		}
		// Set the read stream position past the value, at most the end
		rcvr.instVarAtPut(2, RtObject.newInteger(Math.min(stop + 1, end + 1)));

		// Return the slice of collection with new position
		return new RtObject(Arrays.copyOfRange(collection, start, stop));

	}

	// ReadStream = next:value
	public static RtObject primNextIndexByte(RtObject rcvr, // Read Stream byte
															// value
			RtObject value) {
		// The value to find is a byte or char
		if ((rcvr.instVarAt(1).shape() & 4) == 0) {
			// The result is the 1-based index of the first match at or after the position, or 0 if
			// none. The position is never moved.
			return RtFixedObjects._primFail;
		}
		// The read stream collection
		byte[] collection = rcvr.instVarAt(1).objBodyBytes();
		// The read stream position
		int pos = (int) rcvr.instVarAt(2).getLongValue();
		// The read stream end
		int end = (int) rcvr.instVarAt(3).getLongValue() - 1;
		// The value to find
		byte target = (byte) value.getLongValue();
		// The position of the value
		RtObject rtn = null;

		// Find the value position
		while (pos <= end && rtn == null) {
			// The value is found
			if ((collection[pos] == target)) {
				// Return the value position
				rtn = new RtObject(pos + 1);
			}
			// Next position to search
			else
				pos++;
		}

		// The value is not found
		if (rtn == null) {
			// Return 0 value not found
			return new RtObject(0L);
		} else {
			// Return the value position
			return rtn;
		}
	}

	// support of makeReader
	public static RtObject primNextEol(
			RtObject rcvr // <any string ReadStream>
			) {

		// The value to find is a byte or char
		if ((rcvr.instVarAt(1).shape() & 4) == 0) {
			return RtFixedObjects._primFail;
		}
		// The read stream collection
		byte[] collection = rcvr.instVarAt(1).objBodyBytes();

		// The read stream position
		int pos = (int) rcvr.instVarAt(2).getLongValue();
		// The read stream end
		int end = (int) rcvr.instVarAt(3).getLongValue() - 1;
		// The position of the newline
		RtObject rtn = null;

		// Find the newline character
		while (pos <= end && rtn == null) {
			// The newline found ?
			if ((collection[pos] == 10) || (collection[pos] == 13)) {
				// Return the value position
				rtn = new RtObject(pos);
			}
			// Next position to search
			else
				pos++;
		}
		// The value is not found
		if (rtn == null) {
			// Return a result at the end of the collection
			return new RtObject(end + 1);
		}
		// Return the value position
		else {
			// Unlike next:, this index is 0-based. With no CR or LF it equals the read end. The
			// position is not changed.
			return rtn;
		}

	}

	//
	// nextByte and nextChar
	//
	public static RtObject primNextByte(RtObject rcvr // <ReadwriteStream>
			) {
		// emulate nextByte

		// The value to find is a byte or char
		if ((rcvr.instVarAt(1).shape() & 4) == 0) {
			return RtFixedObjects._primFail;
		}
		// The read stream position
		int pos = (int) rcvr.instVarAt(2).getLongValue();
		// The read stream end
		int end = (int) rcvr.instVarAt(3).getLongValue();
		// Reading at or past the end fails rather than answering nil.
		if (pos >= end) {
			return RtFixedObjects._primFail;
		}

		// The read stream collection
		byte[] collection = rcvr.instVarAt(1).objBodyBytes();
		// increment location and store back
		pos++;
		rcvr.instVarAtPut(2, RtObject.newInteger(pos));
		// The position is stored before the read. Masking with 0xFF gives 0..255, so byte -1 reads
		// as 255.
		return RtObject.newInteger(collection[pos - 1] & 0xFF);
	}

	public static RtObject primNextByteOrChar(RtObject rcvr // <ReadwriteStream>
			) {
		// emulate nextByte

		// The value to find is a byte or char
		if ((rcvr.instVarAt(1).shape() & 4) == 0) {
			return RtFixedObjects._primFail;
		}
		// The read stream position
		int pos = (int) rcvr.instVarAt(2).getLongValue();
		// The read stream end
		int end = (int) rcvr.instVarAt(3).getLongValue();
		if (pos >= end) {
			return RtFixedObjects._primFail;
		}

		// The read stream collection
		byte[] collection = rcvr.instVarAt(1).objBodyBytes();
		// increment location and store back
		pos++;
		rcvr.instVarAtPut(2, RtObject.newInteger(pos));
		int ret = collection[pos - 1] & 0xFF;
		// Byte strings answer characters. Other byte collections answer integers.
		if (rcvr.instVarAt(1).isByteString()) {
			return RtObject.createChar(ret);
		} else {
			return RtObject.newInteger(ret);
		}
	}

	//
	// nextPut and nextPutChar
	//
	public static RtObject primNextPutByte(RtObject rcvr, // <ReadwriteStream>
			RtObject value // char
	) {
		if ((rcvr.instVarAt(1).shape() & 4) == 0) {
			return RtFixedObjects._primFail;
		}
		// The read stream position
		int pos = (int) rcvr.instVarAt(2).getLongValue();

		// grow the collection if needed
		checkWriteSize(rcvr, pos, 1);

		// reload the collection since checkWriteSize may have replaced it
		byte[] collection = rcvr.instVarAt(1).objBodyBytes();

		// Only the low 8 bits are kept, so 300 is stored as 44.
		collection[pos] = (byte) value.getLongValue();

		// increment location. Write and read location are the same at this point
		pos++;

		rcvr.instVarAtPut(2, RtObject.newInteger(pos));
		// The read end drops to the write position, so bytes after it can no longer be read.
		rcvr.instVarAtPut(3, RtObject.newInteger(pos));
		// end can be assumed to be current size
		rcvr.instVarAtPut(4, RtObject.newInteger(collection.length));

		return value;
	}

	// note that caller should pass in a byte array
	public static RtObject primNextPutBytes(RtObject rcvr, RtObject bytes) {
		// The stream collection and the argument must both hold bytes
		if ((rcvr.instVarAt(1).shape() & 4) == 0) {
			return RtFixedObjects._primFail;
		}
		// The argument must also have a byte body for the copy below.
		if ((bytes.shape() & 4) == 0) {
			return RtFixedObjects._primFail;
		}

		// The read stream position
		int pos = (int) rcvr.instVarAt(2).getLongValue();
		// sizeField is used as the number of bytes copied.
		int addSize = bytes.sizeField();
		checkWriteSize(rcvr, pos, addSize);

		// reload the collection since checkWriteSize may have replaced it
		byte[] collection = rcvr.instVarAt(1).objBodyBytes();

		// now copy this to collection at pos position
		System.arraycopy(bytes.objBodyBytes(), 0, collection, pos, addSize);

		// increment location. Write and read location are the same at this point
		pos += addSize;

		rcvr.instVarAtPut(2, RtObject.newInteger(pos));
		rcvr.instVarAtPut(3, RtObject.newInteger(pos));
		// end can be assumed to be current size
		rcvr.instVarAtPut(4, RtObject.newInteger(collection.length));

		return bytes;
	}

	// grows the stream collection when size more bytes at pos won't fit
	private static void checkWriteSize(RtObject rcvr, int pos, int size) {
		// is it time to grow?
		int oldSize = rcvr.instVarAt(1).sizeField();
		// Is there room to add these elements?
		if ((size + pos) <= oldSize) {
			return;
		}
		// grow - create new array and reset array
		// old size * 2 + new additional elements
		int newSize = oldSize * 2 + size;
		byte[] oldBytes = rcvr.instVarAt(1).objBodyBytes();
		byte[] newBytes = new byte[newSize];
		System.arraycopy(oldBytes, 0, newBytes, 0, oldBytes.length);
		// Slot 1 now holds a new object of the old one's class, so callers must fetch the
		// collection again afterwards.
		RtObject grown = new RtObject(newBytes);
		grown.classField(rcvr.instVarAt(1).classField());
		rcvr.instVarAtPut(1, grown);
	}
}
