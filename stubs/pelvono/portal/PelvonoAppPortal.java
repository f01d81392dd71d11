// Stand-in for the Still host's app portal: these machines have no Still host. It links a portal
// to the in-process StillBus and logs to standard output.
package pelvono.portal;

import java.nio.file.Path;
import java.util.HashMap;

import pelvono.sm.SystemMessage;

/**
 * Base of an app's portal on the bus. initConnection prepares the connection (and the guru store
 * cell when the start map names a guruDir); createConnection registers the portal as a cell under
 * its _channel. logDebug prints only when the start map holds logDebug.
 */
public class PelvonoAppPortal {

	public String _channel;
	public StillConnection _connection;
	private boolean _logDebug = false;

	public void initConnection(HashMap<String, String> map) {
		_logDebug = map.containsKey("logDebug");
		_connection = new StillConnection(StillBus.instance());
		if (map.get("guruDir") != null) _connection._bus.setGuruCell(new GuruStoreCell(Path.of(map.get("guruDir"))));
	}

	public void createConnection(Object options) {
		_connection._cellId = shortUUID();
		_connection._bus.register(this);
	}

	public void log(String msg) {
		System.out.println("[" + _connection._nodeName + "] " + msg);
	}

	public void logError(String msg) {
		System.out.println("[" + _connection._nodeName + "] error: " + msg);
	}

	public void logDebug(String msg) {
		if (_logDebug) log(msg);
	}

	public boolean logDebug() {
		return _logDebug;
	}

	public boolean sendSmToCell(SystemMessage sm) {
		return _connection._bus.send(sm);
	}

	public SystemMessage sendSyncSmToCell(SystemMessage sm, String syncId) {
		return _connection._bus.sendSync(sm);
	}

	public void subscribe(String topic) {
		_connection._subscriptions.add(topic);
	}

	public void unsubscribe(String topic) {
		_connection._subscriptions.remove(topic);
	}

	public long getCellId() {
		return _connection._cellId;
	}

	public long shortUUID() {
		return _connection._bus.shortUUID();
	}

	/**
	 * Called by the bus for each message this portal takes.
	 */
	public void passSmToApp(SystemMessage sm) {
	}
}
