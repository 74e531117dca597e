package cn.synoza.oos.metadata;

/**
 * One key-value record of a liveplus-&lt;name&gt; table. oldValue and newValue serve the
 * conditional update: the row changes to newValue only while it still holds oldValue.
 */
public class LivePlusRecordMeta {

	private String key;
	private String value;
	private String oldValue;
	private String newValue;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}
}
