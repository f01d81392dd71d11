// Stand-in for the Still host program: these machines have no Still host, so this short program starts the portal.
package pelvono.portal;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import pelvono.SmPortalForPelvono;
import pelvono.loader.PelvonoLoader;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;

/**
 * The key=value arguments are the start map. Each standard-input line "CHANNEL TEXT" goes on the
 * bus as a message (api "text") from source "still" with TEXT as one CBOR string item. At the end
 * of input it waits for the message threads the portal started (named "RtRecvSm"), stops the app
 * with PelvonoLoader.exit (the stop request's id a new shortUUID) and ends.
 */
public class StillHost {

	public static void main(String[] args) throws Exception {
		SmPortalForPelvono portal = new SmPortalForPelvono(null, GuruUtilities.stringsAsHashMap(args));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.isBlank()) continue;
			int sp = line.indexOf(' ');
			SystemMessage sm = new SystemMessage(sp < 0 ? line : line.substring(0, sp), "text", null, "still");
			sm._payload.put(sp < 0 ? "" : line.substring(sp + 1));
			StillBus.instance().send(sm);
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("RtRecvSm")) t.join(5000);
		}
		PelvonoLoader.exit(Long.toString(portal.shortUUID()));
	}
}
