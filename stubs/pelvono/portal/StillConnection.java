// Stand-in for the Still host's connection to its message bus: these machines have no Still host.
package pelvono.portal;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A portal's link to the in-process bus: its node name, cell id and subscriptions.
 */
public class StillConnection {

	public String _nodeName;
	public long _cellId;
	public final StillBus _bus;
	final Set<String> _subscriptions = ConcurrentHashMap.newKeySet();

	public StillConnection(StillBus bus) {
		_bus = bus;
	}

	/**
	 * "x/#" matches the topics that start with "x/"; any other subscription matches exactly.
	 */
	boolean subscribedTo(String topic) {
		for (String s : _subscriptions) {
			if (s.endsWith("/#") ? topic.startsWith(s.substring(0, s.length() - 1)) : topic.equals(s)) return true;
		}
		return false;
	}
}
