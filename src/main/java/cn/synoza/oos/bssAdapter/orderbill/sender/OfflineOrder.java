/*
 * Accumulates per-minute usage records into billing totals and renders them as two-decimal
 * strings. Each addUsage call keeps the largest combined size seen, adds download bytes and
 * successful request counts, and takes owner id, storage class and region from the latest record.
 * The getters scale the totals, round half up and return ZERO for small values. At least one
 * addUsage must come before getStorageClass, since storageClass starts null.
 */
package cn.synoza.oos.bssAdapter.orderbill.sender;

import cn.synoza.oos.metadata.MinutesUsageMeta;

import java.math.BigDecimal;

public class OfflineOrder {

	private long downFlowSum;
	private long ghRequestSum;
	private long oRequestSum;
	private long peakSizeMax;

	private long ownerId;
	private String storageClass;
	private String regionName;
	private String ownerName;
	private String companyName;
	private String poolId;
	public static final String ZERO = "0";

	/**
	 * After two-decimal rounding any positive result is at least 0.01 and passes this bound, so
	 * only zero or negative totals yield ZERO.
	 */
	private static final BigDecimal MIN_VALUE = new BigDecimal(0.0001);
	public OfflineOrder(String name, String companyName, String poolId) {
		this.ownerName  = name;
		this.companyName = companyName;
		this.poolId = poolId;
	}

	public void addUsage(MinutesUsageMeta metaValue) {
		// The four size fields are summed per record, and only the maximum across records is kept,
		// not a running sum.
		long peakSize = metaValue.sizeStats.size_peak
				+ metaValue.sizeStats.size_preChangeComplete
				+ metaValue.sizeStats.size_preDeleteComplete
				+ metaValue.sizeStats.size_completePeak;
		peakSizeMax = peakSizeMax > peakSize ? peakSizeMax : peakSize;
		downFlowSum += metaValue.flowStats.flow_download;
		// Non-2xx GET/HEAD responses are subtracted, so only successful requests count, and the
		// total can go negative.
		ghRequestSum += metaValue.requestStats.req_get
				+ metaValue.requestStats.req_head
				+ metaValue.requestStats.req_noNetGet
				+ metaValue.requestStats.req_noNetHead
				- metaValue.codeRequestStats.getNetGHRequestNon2xxNum()
				- metaValue.codeRequestStats.getNoNetGHRequestNon2xxNum();

		oRequestSum += metaValue.requestStats.req_other
				+ metaValue.requestStats.req_noNetOther
				+ metaValue.requestStats.req_put
				+ metaValue.requestStats.req_noNetPut
				+ metaValue.requestStats.req_post
				+ metaValue.requestStats.req_noNetPost
				+ metaValue.requestStats.req_delete
				+ metaValue.requestStats.req_noNetDelete
				- metaValue.codeRequestStats.getNetOthersRequestNon2xxNum()
				- metaValue.codeRequestStats.getNoNetOthersRequestNon2xxNum();

		// These take the last record's values, overwriting earlier ones.
		ownerId = metaValue.getUsrId();
		storageClass = metaValue.storageType;
		regionName = metaValue.regionName;
	}
	
	public String getFlow() {
		// For example, 1610612736 bytes divided by 2^30 gives 1.5, returned as "1.50".
		double result = downFlowSum / (1024.0 * 1024.0 * 1024.0);
		BigDecimal flowResult = BigDecimal.valueOf(result).setScale(2, BigDecimal.ROUND_HALF_UP);
		return flowResult.compareTo(MIN_VALUE) >= 0 ? String.valueOf(flowResult) : ZERO;
	}
	
	public String getGHRequest() {
		// For example, 12345 requests give 1.2345, returned as "1.23".
		double result = ghRequestSum / (10.0 * 1000.0);
		BigDecimal ghRequestResult = BigDecimal.valueOf(result).setScale(2, BigDecimal.ROUND_HALF_UP);
		return ghRequestResult.compareTo(MIN_VALUE) >= 0 ? String.valueOf(ghRequestResult) : ZERO;
	}
	
	public String getOtherRequest() {
		double result = oRequestSum / (1000.0);
		BigDecimal otherRequestResult = BigDecimal.valueOf(result).setScale(2, BigDecimal.ROUND_HALF_UP);
		return otherRequestResult.compareTo(MIN_VALUE) >= 0 ? String.valueOf(otherRequestResult) : ZERO;
	}
	
	public String getSize() {
		double result = peakSizeMax / (1024.0 * 1024.0 * 1024.0);
		BigDecimal peakSizeResult = BigDecimal.valueOf(result).setScale(2, BigDecimal.ROUND_HALF_UP);
		return peakSizeResult.compareTo(MIN_VALUE) >= 0 ? String.valueOf(peakSizeResult) : ZERO;
	}
	
	public long getOwnerId() {
		return ownerId;
	}
	
	public String getStorageClass() {
		// Any class other than STANDARD_IA is reported as an empty string.
		return storageClass.equals("STANDARD_IA") ? "STANDARD_IA" : "";
	}
	
	public String getRegionName() {
		return regionName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public String getPoolId() {
		return poolId;
	}
}
