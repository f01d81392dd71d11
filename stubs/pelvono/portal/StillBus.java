// Stand-in for the Still message bus: these machines have no Still host, so one in-process bus
// carries the messages between the portals and the guru store cell.
package pelvono.portal;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import pelvono.sm.SystemMessage;

/**
 * The process's one bus. A message goes to the cell named by its channel (a portal under its
 * channel, the guru cell under "guru") and to every portal with a matching subscription.
 */
public class StillBus {

	private static final StillBus _instance = new StillBus();
	private final AtomicLong _ids = new AtomicLong(System.currentTimeMillis());
	private final Map<String, PelvonoAppPortal> _portals = new ConcurrentHashMap<String, PelvonoAppPortal>();
	private volatile GuruStoreCell _guru = null;

	public static StillBus instance() {
		return _instance;
	}

	public long shortUUID() {
		return _ids.incrementAndGet();
	}

	/**
	 * A portal registered under a channel replaces the one registered there before.
	 */
	public void register(PelvonoAppPortal portal) {
		_portals.put(portal._channel, portal);
	}

	public void setGuruCell(GuruStoreCell guru) {
		_guru = guru;
	}

	/**
	 * Answers whether any cell took the message.
	 */
	public boolean send(SystemMessage sm) {
		giveId(sm);
		boolean taken = false;
		if (sm.getChannel().equals("guru") && _guru != null) {
			_guru.handle(sm);
			taken = true;
		}
		for (PelvonoAppPortal portal : new ArrayList<PelvonoAppPortal>(_portals.values())) {
			if (portal._channel.equals(sm.getChannel()) || portal._connection.subscribedTo(sm.getTopic())) {
				sm.rewind();
				portal.passSmToApp(sm);
				taken = true;
			}
		}
		return taken;
	}

	/**
	 * The guru cell's reply; any other channel gets a reply with api "error".
	 */
	public SystemMessage sendSync(SystemMessage sm) {
		giveId(sm);
		if (sm.getChannel().equals("guru") && _guru != null) return _guru.handle(sm);
		return new SystemMessage(sm.getChannel(), "error", sm.getMessageId(), "bus");
	}

	private void giveId(SystemMessage sm) {
		if (sm.getMessageId() == null) sm.setMessageId(Long.toString(shortUUID()));
	}
}
