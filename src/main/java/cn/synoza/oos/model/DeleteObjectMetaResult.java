/*
 * Collects what a delete removed, for usage accounting. The caller supplies the shared PinData and
 * the target object, then optionally attaches the multipart-upload map, and then calls
 * putDeletedObjMetas once with the deleted object metadata. That call records each normal object
 * in PinData and adds its size to deleteSize, then adds the part sizes that Utils returns for each
 * upload left in the map.
 */
package cn.synoza.oos.model;

import cn.synoza.oos.common.Utils;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.server.count.PinData;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class DeleteObjectMetaResult {
	
	private boolean allSuccess;
	private List<ObjectMeta> objectMetas;
	/**
	 * A map set here is the caller's own object, so the pruning in putDeletedObjMetas removes
	 * entries from the caller's map too.
	 */
	private Map<InitialUploadMeta,List<UploadMeta>> multiUploadMap;
	private PinData pinData;
	private ObjectMeta object;
	/**
	 * Sizes are only ever added, never reset, so a second putDeletedObjMetas call would count the
	 * same sizes again.
	 */
	private long deleteSize;
	
	public DeleteObjectMetaResult(PinData pinData,ObjectMeta object){
		this.pinData = pinData;
		this.object = object;
	}
	
	public long getDeleteSize() {
		return deleteSize;
	}
	public boolean getAllSuccess(){
		return allSuccess;
	}
	public void putDeletedObjMetas(boolean allSuccess, List<ObjectMeta> objectMetas){
		this.allSuccess = allSuccess;
		this.objectMetas = objectMetas;		
		// After a partial failure, uploads whose uploadId matches no returned object timestamp
		// are dropped from the map, so their parts are not counted; with no object returned, all are.
		if(!this.allSuccess && MapUtils.isNotEmpty(multiUploadMap)){		
			multiUploadMap.keySet().removeIf(initial -> {
				return objectMetas == null || objectMetas.stream().noneMatch(o -> initial.uploadId.equals(String.valueOf(o.timestamp)));
			});
		}
		if (CollectionUtils.isNotEmpty(objectMetas)) {			
			for(ObjectMeta o : objectMetas){
				// Objects that are not normal objects are neither recorded in PinData nor counted
				// in deleteSize.
				if(o.isNormalObject()){
					pinData.originalObjects.add(new PinData.OriginalObject(o));
					deleteSize = deleteSize + o.size;
				}				
			}
		}
		if(MapUtils.isNotEmpty(multiUploadMap)){
			for(InitialUploadMeta initial : multiUploadMap.keySet()){
				deleteSize = deleteSize + Utils.setDeleteUploadPartSize(multiUploadMap.get(initial), pinData, object, initial);
			}
		}
	}

	public List<ObjectMeta> getObjectMetas() {
		return objectMetas;
	}
	public void setMultiUploadMap(Map<InitialUploadMeta, List<UploadMeta>> multiUploadMap){
		this.multiUploadMap = multiUploadMap;
	}
	public Map<InitialUploadMeta, List<UploadMeta>> getMultiUploadMap(){
		return this.multiUploadMap;
	}
}
