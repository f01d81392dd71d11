/*
 * Starts the sample app of stubs/guru through the portal, with test packages whose pbc methods
 * hand values to the test through the record primitive, then drives it from standard input, the
 * bus and direct RtSystem sends. PKG's receiveMessage: records each message twice, as its argument
 * and as getThreadMessage's answer, so received takes two values per message. The recorded queue,
 * the captured output and the cached receiveMessage: are static, so each test begins with start or
 * reset.
 */
package pelvono;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelvono.PelvonoTestApp.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;
import pelvono.loader.PelvonoLoader;
import pelvono.portal.StillBus;
import pelvono.portal.StillHost;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/** The sample app of stubs/guru started through the portal and the stand-in bus. */
class HostAppTest {

	// receiveMessage: hands the message and getThreadMessage to the test; RtSystem sends and unsubscribes
	static final String PKG = packageStream("test", "",
			method("class", "RtSystem", "record:", primMethod(1, "record", REC))
			+ method("class", "RtSystem", "send:", primMethod(1, "primSendAsyncSM", "/PelvonoPrims"))
			+ method("class", "RtSystem", "sendSync:option:", primMethod(2, "primSendSyncSM", "/PelvonoPrims"))
			+ method("class", "RtSystem", "unsubscribe:", primMethod(1, "primUnsubscribe", "/PelvonoPrims"))
			+ method("class", "RiSystemMessageManager", "getThreadMessage", primMethod(0, "getThreadMessage", "/PelvonoPrims"))
			+ method("class", "RiSystemMessageManager", "receiveMessage:", begin(1, 0, 0) + var(1) + lit("8RtSystem")
					+ send(1, "record:") + POP + var(2) + send(0, "getThreadMessage") + lit("8RtSystem") + send(1, "record:")
					+ POP + var(2) + RET + END));
	// launch: keeps 'kept' in a global; exit: hands it, then its argument, to the test
	static final String EXIT_PKG = packageStream("exit", "", method("class", "RtSystem", "record:", primMethod(1, "record", REC))
			+ method("class", "RtSystem", "globalAt:", primMethod(1, "primGetGlobal", "/MiscPrims"))
			+ method("class", "RtSystem", "globalAt:put:", primMethod(2, "primGlobalAtPut", "/MiscPrims"))
			+ method("class", "RtSystem", "launch:", begin(1, 0, 0) + lit("3TstKept") + lit("1kept") + lit("8RtSystem")
					+ send(2, "globalAt:put:") + RET + END)
			+ method("class", "RtSystem", "exit:", begin(1, 0, 0) + lit("3TstKept") + lit("8RtSystem") + send(1, "globalAt:")
					+ lit("8RtSystem") + send(1, "record:") + POP + var(1) + lit("8RtSystem") + send(1, "record:") + RET + END));

	static RtObject str(String s) { return new RtObject(s); }
	static String text(RtObject o) { return new String(o.objBodyBytes()); }

	/** The next message that receiveMessage: got, checked to be what getThreadMessage answered there. */
	static RtObject received() throws InterruptedException {
		RtObject msg = recorded(5000);
		// The second value is getThreadMessage's answer inside receiveMessage:, and it must be the
		// very object that was delivered.
		assertSame(msg, recorded(5000));
		return msg;
	}

	@Test
	void hostProgramLaunchesTheAppWithItsStartParameters_unknownAppLaunchesNothing() throws Exception {
		reset();
		InputStream in = System.in;
		// Each input line is a channel, then a text; the checks below expect both texts and a
		// topic of the form channel/text/digits/still to be printed.
		System.setIn(new ByteArrayInputStream("pelvono hello\ndemo world\n".getBytes()));
		try {
			StillHost.main(new String[] { "guruDir=stubs/guru", "rtLoad=demo", "extra=1" });
		} finally {
			// Standard input is put back even when main throws, so later tests do not read these
			// lines.
			System.setIn(in);
		}
		String out = output(); // the two messages are taken on threads of their own, so their lines may interleave
		assertTrue(out.contains("launched\nInteger 3\n"), out);
		assertTrue(out.matches("(?s).*\n\\d+\n"), "no exit line last in:\n" + out); // the sample exit: prints the stop request's id
		// Each pattern must match a whole output line, with digits standing for the message id.
		for (String line : new String[] { "hello", "world", "pelvono/text/\\d+/still", "demo/text/\\d+/still" })
			assertTrue(out.lines().anyMatch(l -> l.matches(line)), line + " missing in:\n" + out);

		// Settings are applied after the defaults, so rtLoad=nothing replaces rtLoad=demo; start's
		// reset leaves only this run's output to check.
		start(null, "rtLoad=nothing");
		assertTrue(output().contains("GR error") && !output().contains("launched"), output());
	}

	@Test
	void busMessagesReachReceiveMessageAsTheFourSlotArray() throws Exception {
		start(PKG);
		for (String channel : new String[] { "pelvono", "demo" }) { // its own channel, then the topic launch: subscribed to
			SystemMessage sm = new SystemMessage(channel, "text", null, "still");
			SmArray at = new SmArray();
			at.add(3L);
			at.add(4.5);
			// The payload holds two items: an omap named greeting with to=world, at=[3, 4.5] and
			// n, an unnamed omap k=5, then the string hello.
			sm.add(new SmOmap("greeting").put("to", "world").put("at", at).put("n", new SmOmap(null).put("k", 5L)));
			sm._payload.put("hello");
			StillBus.instance().send(sm);
			// Slot 1 is the header bytes, slot 2 the topic parts (1 to 4 channel, api, id, source;
			// 6 the full topic), slot 3 the riri params, slot 4 the payload buffer.
			RtObject msg = received(), topic = msg.instVarAt(2);
			assertEquals(4, msg.sizeField());
			assertEquals(0, msg.instVarAt(1).objBodyBytes().length);
			assertEquals(channel + ",text," + sm.getMessageId() + ",still," + sm.getTopic(), text(topic.instVarAt(1)) + ","
					+ text(topic.instVarAt(2)) + "," + text(topic.instVarAt(3)) + "," + text(topic.instVarAt(4)) + "," + text(topic.instVarAt(6)));
			// Only the first payload item shows in riri: the array becomes ~3~4.5 and the nested
			// omap ~k=5, the forms RiriUtilities reads back.
			assertEquals("greeting+to=world+at=~3~4.5+n=~k=5", text(msg.instVarAt(3).instVarAt(1)));
			SmCborBuffer payload = (SmCborBuffer) msg.instVarAt(4).objBody();
			payload.rewind();
			assertEquals("greeting", payload.getOmap().getName());
			assertEquals("hello", payload.getString());
		}
	}

	/**
	 * Empty header, topic guru/action/nil/app and one riri param: byte 28, then omap GR whose
	 * query value ~ri.sys.Cid=cid reads back as an unnamed omap holding ri.sys.Cid=cid.
	 */
	static RtObject guruQuery(String cid) {
		return array(new RtObject(new byte[0]), array(str("guru"), str("action"), RtFixedObjects._nil, str("app")),
				array(new RtObject(("\u001cGR+query=~ri.sys.Cid=" + cid).getBytes())));
	}

	@Test
	void appSendsAsyncWithRiriAndCborParams_syncToGuru_thenUnsubscribes() throws Throwable {
		start(PKG);
		RtObject sys = global("RtSystem"), nil = RtFixedObjects._nil;
		// The riri reads as omap greeting with to=world and, under a null key, the nested omap
		// k=v; the CBOR head 0x62 is major type 3 with length 2, the string hi.
		RtObject riri = new RtObject("\u001cgreeting+to=world+~k=v".getBytes()), cbor = new RtObject(new byte[] { 0x62, 'h', 'i' });
		RtObject toDemo = array(new RtObject(new byte[0]), array(str("demo"), str("note"), nil, str("app")), array(riri, cbor));
		// send: answers true here and false after the unsubscribe below.
		assertSame(RtFixedObjects._true, send(sys, "send:", toDemo));
		RtObject msg = received();
		assertEquals("demo/note/", text(msg.instVarAt(2).instVarAt(6)).substring(0, 10));
		assertEquals("greeting+to=world+~k=v", text(msg.instVarAt(3).instVarAt(1)));
		SmCborBuffer payload = (SmCborBuffer) msg.instVarAt(4).objBody();
		payload.rewind();
		SmOmap greeting = payload.getOmap();
		assertEquals("world", greeting.getValFor("to"));
		assertEquals("v", greeting.<SmOmap>getValFor(null).getValFor("k")); // ~k=v is a keyless nested omap
		assertEquals("hi", payload.getString());

		RtObject reply = send(sys, "sendSync:option:", guruQuery("demo-core"), nil); // not the record that sorts first
		assertEquals("reply", text(reply.instVarAt(2).instVarAt(2)));
		// The reply carries the record's riri, then the guru file's bytes as its second param.
		assertTrue(text(reply.instVarAt(3).instVarAt(1)).startsWith("record+name=demo-core+"));
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/guru/demo-core")), reply.instVarAt(3).instVarAt(2).objBodyBytes());
		assertEquals("error", text(send(sys, "sendSync:option:", guruQuery("none"), nil).instVarAt(2).instVarAt(2)));

		send(sys, "unsubscribe:", str("demo"));
		assertSame(RtFixedObjects._false, send(sys, "send:", toDemo));
		assertNull(recorded(300));
	}

	@Test
	void loaderExitSendsExitToTheRunningApp() throws Exception {
		start(EXIT_PKG);
		// Clears what starting printed and recorded, so the checks cover only the exit.
		reset();
		PelvonoLoader.exit("rid-42");
		// exit: records the value launch: kept in the global first, then its argument, the request
		// id.
		assertEquals("kept", text(recorded(5000)));
		assertEquals("rid-42", text(recorded(5000)));
		assertTrue(output().isEmpty(), output()); // nothing loads again
	}
}
