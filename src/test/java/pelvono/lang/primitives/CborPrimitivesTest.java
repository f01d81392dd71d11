/*
 * Binds SmCborBuffer, SmOmap and SmArray selectors to CborPrimitives, and builds two class methods
 * in Pelvono bytecode that fill a buffer and then rewind it. The tests write through sends,
 * compare the encoded bytes, and read items back with next. asArray and assoc turn the items read
 * into Pelvono arrays, and next answers nil once the buffer is used up.
 */
package pelvono.lang.primitives;

import static org.junit.jupiter.api.Assertions.*;
import static pelvono.PelvonoTestApp.*;

import java.util.HexFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;
import pelvono.sm.SmCborBuffer;

/** CBOR buffers from Pelvono code. */
class CborPrimitivesTest {

	static final String C = "/CborPrimitives";
	/**
	 * sample and line keep the buffer in variable 2 and finish with rewind, so the tests read from
	 * the first item.
	 */
	static final String PKG = packageStream("cbor", "",
			method("class", "SmCborBuffer", "new", primMethod(0, "newBuffer", C))
			+ method("instance", "SmCborBuffer", "put:", primMethod(1, "primPutObject", C))
			+ method("instance", "SmCborBuffer", "at:put:", primMethod(2, "primPutKeyValue", C))
			+ method("instance", "SmCborBuffer", "putRiri:", primMethod(1, "primPutRiri", C))
			+ method("instance", "SmCborBuffer", "startArray", primMethod(0, "primStartArray", C))
			+ method("instance", "SmCborBuffer", "startOmap:", primMethod(1, "primStartOmap", C))
			+ method("instance", "SmCborBuffer", "end", primMethod(0, "primEndArray", C))
			+ method("instance", "SmOmap", "assoc", primMethod(0, "asAssocArray", C))
			+ method("instance", "SmArray", "asArray", primMethod(0, "asArray", C))
			// b := SmCborBuffer new. b startArray; put: 7; put: 2.5; put: 'txt'; end; at: 'k' put: -3; rewind
			+ method("class", "SmCborBuffer", "sample", begin(0, 0, 0) + lit("8SmCborBuffer") + send(0, "new") + store(2)
					+ var(2) + send(0, "startArray") + POP + lit("47") + var(2) + send(1, "put:") + POP
					+ lit("52.5") + var(2) + send(1, "put:") + POP + lit("1txt") + var(2) + send(1, "put:") + POP
					+ var(2) + send(0, "end") + POP + lit("1k") + lit("4-3") + var(2) + send(2, "at:put:") + POP
					+ var(2) + send(0, "rewind") + RET + END)
			// b := SmCborBuffer new. b startOmap: 'line'; at: 'text' put: 'alpha'; at: 'size' put: 10; end; rewind
			+ method("class", "SmCborBuffer", "line", begin(0, 0, 0) + lit("8SmCborBuffer") + send(0, "new") + store(2)
					+ lit("1line") + var(2) + send(1, "startOmap:") + POP + lit("1text") + lit("1alpha") + var(2)
					+ send(2, "at:put:") + POP + lit("1size") + lit("410") + var(2) + send(2, "at:put:") + POP
					+ var(2) + send(0, "end") + POP + var(2) + send(0, "rewind") + RET + END));

	@BeforeAll
	static void boot() throws Exception { start(PKG); }

	static String text(RtObject o) { return new String(o.objBodyBytes()); }
	/** The text of slots from..to, joined by spaces. */
	static String texts(RtObject a, int from, int to) {
		StringBuilder s = new StringBuilder();
		// Puts a space before every text but the first.
		for (int i = from; i <= to; i++) s.append(i > from ? " " : "").append(text(a.instVarAt(i)));
		return s.toString();
	}

	@Test
	void pelvonoMethodWritesItemsThatNextReadsBack() throws Throwable {
		RtObject buf = send(global("SmCborBuffer"), "sample");
		// In CBOR, 9f opens an indefinite array that ff closes, 07 is the integer 7, and fb starts
		// the eight-byte double 2.5. 63 starts a three-byte text and 22 is the integer -3. The
		// at:put: after end writes its key and value as two top-level items.
		assertEquals("9f07" + "fb4004000000000000" + "63747874" + "ff" + "616b" + "22",
				HexFormat.of().formatHex(((SmCborBuffer) buf.objBody()).toBytes()));
		// The whole array comes back as one item of three elements, and the key and value then
		// follow as separate items.
		RtObject items = send(send(buf, "next"), "asArray");
		assertEquals("3 7 2.5 txt", items.sizeField() + " " + items.instVarAt(1).getLongValue() + " "
				+ items.instVarAt(2).getDoubleValue() + " " + text(items.instVarAt(3)));
		assertEquals("k", text(send(buf, "next")));
		assertEquals(-3, send(buf, "next").getLongValue());
		assertSame(RtFixedObjects._nil, send(buf, "next"));
	}

	@Test
	void atPutInAnOpenOmapIsOneKeyedPair() throws Throwable {
		RtObject line = send(send(send(global("SmCborBuffer"), "line"), "next"), "assoc");
		assertEquals("line text alpha size", texts(line, 1, 4));
		// There are five slots: the omap name, then text, alpha, size and the integer 10.
		assertEquals("5 10", line.sizeField() + " " + line.instVarAt(5).getLongValue());
	}

	@Test
	void ririOmapsGoThroughTheBufferAndBackAsAssocArrays_bytesStayBytes_nilWritesNothing() throws Throwable {
		RtObject buf = send(global("SmCborBuffer"), "new");
		send(buf, "putRiri:", new RtObject("\u001cgreet+to=world+tags=~a~b+pos=~pt~x=1~y=2\u001cn=5".getBytes()));
		send(buf, "put:", new RtObject(new byte[] { 1, 2, 3 }));
		send(buf, "put:", RtFixedObjects._nil);
		send(buf, "rewind");

		RtObject greet = send(send(buf, "next"), "assoc");
		// There are seven slots: the name, the pairs to/world and tags/array, then the key pos
		// followed by its omap.
		assertEquals(7, greet.sizeField());
		assertEquals("greet to world tags", texts(greet, 1, 4));
		assertEquals("a b", texts(send(greet.instVarAt(5), "asArray"), 1, 2));
		assertEquals("pos", text(greet.instVarAt(6)));
		assertEquals("pt x 1 y 2", texts(send(greet.instVarAt(7), "assoc"), 1, 5));
		RtObject unnamed = send(send(buf, "next"), "assoc");
		assertSame(RtFixedObjects._nil, unnamed.instVarAt(1));
		assertEquals("n 5", texts(unnamed, 2, 3));

		RtObject bytes = send(buf, "next");
		assertSame(RtFixedObjects.bytesCf, bytes.classField());
		assertArrayEquals(new byte[] { 1, 2, 3 }, bytes.objBodyBytes());
		// The nil put wrote nothing, so the buffer is used up once the bytes item is read.
		assertSame(RtFixedObjects._nil, send(buf, "next"));
	}
}
