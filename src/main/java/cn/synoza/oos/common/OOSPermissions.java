/*
 * Lists permission actions that are checked on buckets and on objects.
 */
package cn.synoza.oos.common;

public enum OOSPermissions {
	//只有bucket信息需要解析bucket的权限
	ListBucket,
	ListBucketMultipartUploads,
	//只有对象信息需要需要解析object的权限
	AbortMultipartUpload,
	DeleteObject,
	GetObject,
	ListMultipartUploadParts,
	PutObject;
}
