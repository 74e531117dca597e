package cn.synoza.oos.migrate.model;

/**
 * Pair of access key and secret key; keyPrefix is carried alongside but takes no part in equality.
 */
public class AkSkInfo {
	private String ak;
	private String sk;
	private String keyPrefix = "";
	public AkSkInfo(){}
	/**
	 * Returns true if the specified object is another AkSkInfo equivalent to
	 * this one, or false otherwise.
	 * <p>
	 * In order for two AkSkInfo objects to be considered equivalent, they
	 * must represent the exact same AK SK Pair.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof AkSkInfo) {
			AkSkInfo other = (AkSkInfo) obj;

			// Equal only when both ak and sk are non-null and match, so an object with a null ak
			// or sk is not even equal to itself.
			if (ak != null && other.ak != null && ak.equals(other.ak)) {
				if (sk != null && other.sk != null && sk.equals(other.sk)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 31 * (ak == null ? 0 : ak.hashCode()) + (sk == null ? 0 : sk.hashCode());
	}
	
	public AkSkInfo(String ak,String sk){
		this.ak = ak;
		this.sk = sk;
	}
	public String getAk() {
		return ak;
	}
	public void setAk(String ak) {
		this.ak = ak;
	}
	public String getSk() {
		return sk;
	}
	public void setSk(String sk) {
		this.sk = sk;
	}
	public String getKeyPrefix() {
		return keyPrefix;
	}
	public void setKeyPrefix(String keyprefix) {
		this.keyPrefix = keyprefix;
	}
	

}
