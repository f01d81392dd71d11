/*
 * Carries a bus message: four topic parts, a QoS, header bytes and a CBOR payload. add and addCbor
 * append at the payload's write end, while nextItemType, nextBytes, nextOmap and skipItem take
 * items from its read position, which starts at the first item and which rewind sets back there.
 */
package pelvono.sm;

/**
 * A message on the Still bus: a topic (channel/api/messageId/source), a QoS, header bytes and a
 * CBOR payload that is read from its own read position.
 */
public class SystemMessage {

	public byte[] _header = new byte[0];
	public SmCborBuffer _payload = new SmCborBuffer();
	private String _channel;
	private String _api;
	private String _messageId;
	private String _source;
	private int _qos = 0;

	public SystemMessage(String channel, String api, String messageId, String source) {
		_channel = channel;
		_api = api;
		_messageId = messageId;
		_source = source;
	}

	public int getQos() {
		return _qos;
	}

	public void setQos(int qos) {
		_qos = qos;
	}

	public String getChannel() {
		return _channel;
	}

	public String getApi() {
		return _api;
	}

	public String getMessageId() {
		return _messageId;
	}

	public void setMessageId(String messageId) {
		_messageId = messageId;
	}

	public String getSource() {
		return _source;
	}

	/**
	 * Joins the four parts with '/'; a null part appears as the text null.
	 */
	public String getTopic() {
		return _channel + "/" + _api + "/" + _messageId + "/" + _source;
	}

	public String getPrintTopic() {
		return getTopic() + " qos " + _qos;
	}

	public SmCborBuffer getPayload() {
		return _payload;
	}

	public void add(byte[] bytes) {
		_payload.put(bytes);
	}

	public void add(SmOmap map) {
		_payload.put(map);
	}

	/**
	 * The bytes are copied as they are, so they must form whole CBOR items or later reads lose
	 * their place.
	 */
	public void addCbor(byte[] encoded) {
		_payload.append(encoded);
	}

	public void rewind() {
		_payload.rewind();
	}

	public String nextItemType() {
		return _payload.type();
	}

	public byte[] nextBytes() {
		return _payload.getByteArray();
	}

	/**
	 * Answers null, taking nothing, when the next item is not an omap; nextBytes instead takes the
	 * item and then fails its cast.
	 */
	public SmOmap nextOmap() {
		return _payload.getOmap();
	}

	public void skipItem() {
		_payload.skipItem();
	}

	public boolean isError() {
		return "error".equals(_api);
	}
}
