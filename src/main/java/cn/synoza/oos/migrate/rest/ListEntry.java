/*
 * Carries one listed source object: source and target credentials and buckets, sizes and etags
 * both from listing and from the later get, and the fields used by Atmos sync-file migrations.
 * getTargetKey derives the upload key from these fields.
 */
package cn.synoza.oos.migrate.rest;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * 用于描述一个列表对象
 *
 */
/**
 * 
 * 一个列表对象,会记录从源端获取时的状态,比如数据原始大小,原始eTag
 * 默认情况下,targetkey 为空,一般不会被用到,这个东西主要为了用于如下场景,比如从ATMOS上传到OOS端时,想把目录重名为其他名字,由其他程序通过sql来生成
 * 需要原样上传key到OOS,这时通过targetKey可以达到这个要求.
 * 另外如果targetKeyPrefix不为空,targetkey为空,那么targetKey = targetKeyPrefix+"/"+key.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListEntry {
	/**
	 * 获取到的对象名
	 */
	private String key;
	/**
	 * 上传到目标端时,目标对象名,规则参见类说明
	 */
	public String targetkey;
	
	/**
	 * 上次修改时间,从List接口获取
	 */
	public Date lastModified;
	/**
	 * 源端的etag
	 */
	public String eTag;				//源eTag
	
	/**
	 * 源端的尺寸,注意由于目前我们存储系统中的尺寸因为做了compress或encrypt,返回的对象尺寸size可能有变化,所以这里会保存真实原始尺寸
	 */
	public long size; 				//源size
	
	/**
	 * 可以忽略
	 */
	public String storageClass;
	
	public String sourceAk;
	public String sourceSk;
	public String targetAk;
	public String targetSk;
	public String sourceBucket;
	public String targetBucket;
	
	public String targetKeyPrefix;			//上传目标时的key前缀
	public long realSize;		//get的时候获取的对象原始大小
	public String realEtag;		//get的时候获取的Etag
	public int sourceStatusCode;
	
	//根据listentry生成的key,通过读取syntype获取新值并写入,其他情况下都为null或空
	public String type;
	
	public String contentType;
	
	//以下是为实现atmos文件迁移时,按sync.csv模式迁移时,所使用的字段
	public String fileName;
	public long lineNo;
	public String folder;
	public String atmosId;
	
	/**
	 * Prints only the key, lastModified, eTag, size, realSize and storageClass; credentials and
	 * target fields are left out.
	 */
	public String toString(){
		return "ListEntry [key=" + key + ", lastModified=" + lastModified
				+ ", eTag=" + eTag + ", size=" + size + ", realSize="
				+ realSize + ", storageClass=" + storageClass + "]";
	}
	/**
	 * Takes effect in getTargetKey only when folder is also non-empty.
	 */
	public boolean createAtmosFolder = false; 
	public void setKey(String key){
		this.key=  key;
	}
	
	public String getKey(){
		return key;
	}
	
	/**
	 * A non-null targetkey wins, even an empty one. Otherwise, with prefix "p", createAtmosFolder
	 * true, folder "f" and key "k", the result is "p/f/k". With no folder it is "p/k". With a null
	 * or empty prefix it is "f/k" or "k".
	 */
	public String getTargetKey(){
		if(targetkey != null)
			return targetkey;
		if(targetKeyPrefix == null || targetKeyPrefix.isEmpty()){
			if(createAtmosFolder == true && folder != null && ! folder.isEmpty())
				return folder+"/"+key;
			else
				return key;
		}else{
			if(createAtmosFolder == true && folder != null && ! folder.isEmpty())
				return targetKeyPrefix+"/"+folder+"/"+key;
			else
				return targetKeyPrefix+"/"+key;
		}
	}
}
