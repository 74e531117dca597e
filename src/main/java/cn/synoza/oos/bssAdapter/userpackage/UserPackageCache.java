/*
 * Serves pages of user package records as JSON objects, each enriched with its package
 * definition's limits and a derived usage figure. listAll keeps the full record list as a single
 * cached value that is reloaded at most hourly, so successive pages slice the same snapshot. Each
 * page then runs one package metadata lookup per record.
 */
package cn.synoza.oos.bssAdapter.userpackage;

import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.PackageMeta;
import cn.synoza.oos.metadata.UserPackage;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UserPackageCache {
	
	private static MetaClient client =  MetaClient.getGlobalClient();
	
	/**
	 * Holds one entry under a fixed key, so the whole list is cached as one value that expires an
	 * hour after it was loaded.
	 */
	private static Cache<String, List<UserPackage>> userPackageCache = CacheBuilder.newBuilder()
			.initialCapacity(1).maximumSize(1).expireAfterWrite(1, TimeUnit.HOURS).build();

	public static List<UserPackage> listAll() throws ExecutionException {
		// The loader runs only on a cache miss; a checked exception from it reaches the caller
		// wrapped in ExecutionException.
		return userPackageCache.get("temp", new Callable<List<UserPackage>>() {
			@Override
			public List<UserPackage> call() throws Exception {
				return client.userPackageListAll();
			}

		});
	}
	public static List<JSONObject> userPackageSelectForBssUserPackage(int pageIndex)
			throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		List<UserPackage> allPackages = listAll();
		// 每页1000条
		List<UserPackage> userPackages = allPackages.subList(
				pageIndex * 1000,
				Math.min((pageIndex + 1) * 1000,
						allPackages.size()));
		// With 2500 records, page 2 spans indexes 2000 to 2499 because the end is capped at the
		// list size; a pageIndex whose start is past the size makes subList throw.
		for (UserPackage userPackage : userPackages) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ownerId", userPackage.usrId);
			jsonObject.put("packageId", userPackage.packageId);
			PackageMeta packageMeta = new PackageMeta(
					userPackage.packageId);
			// The call fills packageMeta in place, and the lines below read its limits from it.
			client.packageMateSelect(packageMeta);
			jsonObject.put("storage", packageMeta.storage);
			jsonObject.put("flow", packageMeta.flow);
			jsonObject.put("ghRequest", packageMeta.ghRequest);
			jsonObject.put("otherRequest", packageMeta.otherRequest);
			// Each used figure is the package limit minus the user record's value; for example,
			// 100 and 30 give 70.
			jsonObject.put("usedStorage", packageMeta.storage
					- userPackage.storage);
			jsonObject.put("usedFlow", packageMeta.flow - userPackage.flow);
			jsonObject.put("usedGhRequest", packageMeta.ghRequest
					- userPackage.ghRequest);
			jsonObject.put("usedOtherRequest", packageMeta.otherRequest
					- userPackage.otherRequest);
			jsonObject.put("packageStart", userPackage.packageStart);
			jsonObject.put("packageEnd", userPackage.packageEnd);
			jsonObject.put("isClose", userPackage.isClose);
			list.add(jsonObject);
		}
		return list;
	}

}
