/*
 * Records a change to a user, group, policy or access key of an account. The row key is a
 * one-letter type code, the account id and the name, joined by '|'. User, group and policy names
 * are lowercased in keys, so case variants share a row; access key names keep their case.
 */
package cn.synoza.oos.metadata;

import org.apache.hadoop.hbase.util.Bytes;

public class IamChangeEvent {

  public static enum ChangeType {
    USER("u"), GROUP("g"), POLICY("p"), ACCESSKEY("a");

    public String value;

    private ChangeType(String value) {
      this.value = value;
    }

    /**
     * Returns null for any unknown code.
     */
    public static ChangeType fromValue(String value) {
      for (ChangeType enumEntry : values()) {
        if (enumEntry.value.equals(value)) {
          return enumEntry;
        }
      }
      return null;
    }
  }

  public ChangeType type;
  public String accountId;
  public String name;
  public long timestamp;

  public IamChangeEvent() {
  }

  public IamChangeEvent(ChangeType type, String accountId, String name) {
    this.type = type;
    this.accountId = accountId;
    this.name = name;
  }

  /**
   * For example, USER, account "a1" and name "Bob" give "u|a1|bob", while an access key name is
   * kept as given. A null name throws here for non-access-key types.
   */
  public byte[] getRowKey() {
    if (this.type == ChangeType.ACCESSKEY) {
      return Bytes.toBytes(type.value + "|" + accountId + "|" + name);
    } else {
      return Bytes.toBytes(type.value + "|" + accountId + "|" + name.toLowerCase());
    }

  }

  /**
   * Reads back the name as stored, which is lowercased for non-access-key types. The timestamp is
   * not in the row key, so it stays unchanged.
   */
  public void parseRowKey(byte[] rowKey) {
    String rowkey = Bytes.toString(rowKey);
    String[] strs = rowkey.split("\\|");
    type = ChangeType.fromValue(strs[0]);
    accountId = strs[1];
    name = strs[2];

  }

  /**
   * An access key is keyed by name alone; other types are keyed by account and lowercased name.
   */
  public String getKey() {
    if (type == ChangeType.ACCESSKEY) {
      return name;
    } else {
      return accountId + "|" + name.toLowerCase();
    }
  }

  @Override
  public String toString() {
    return "[accountId=" + accountId + ", name=" + name + ", type=" + type + ", timestamp=" + timestamp + "]";
  }

}
