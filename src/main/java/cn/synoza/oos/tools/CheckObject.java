/*
 * Command-line tool that gets, puts or deletes buckets and objects on an S3-compatible endpoint
 * through the AWS SDK client. exec parses the options and takes the access and secret key from the
 * options when ak is given. Otherwise it looks up the primary key pair in HBase, by owner name or
 * else by the bucket's owner. It then builds one client and passes it to get, put or delete,
 * chosen by the method option without regard to case. get itself decides between listing buckets,
 * listing a bucket and downloading one object, depending on which options are empty.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.oos.hbase.HBaseClient;
import cn.synoza.oos.metadata.AkSkMeta;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.OwnerMeta;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import common.tuple.Pair;
import common.util.GetOpt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CheckObject implements Program {

	/**
	 * The mode depends on which arguments are null or empty. With no bucket it lists all buckets;
	 * with a bucket but no object it lists that bucket one level deep; with both it downloads the
	 * object to a local file and then prints its raw metadata.
	 */
	private void get(AmazonS3Client client, String bucketName,
			String objectName, String localfile, String prefix) {
		if (bucketName==null || bucketName.length()==0){
			//list all buckets
			List<Bucket> buckets = client.listBuckets();
			Iterator<Bucket> iter = buckets.iterator();
			int count = 0;
			while (iter.hasNext()){
				Bucket bucket = iter.next();
				count++;
				System.out.println("bucket name:"+bucket.getName()+" createDate:\""+bucket.getCreationDate()+"\"");
			}
			System.out.println("bucket count:"+count);
		}else if (objectName==null || objectName.length()==0){
			//list bucket objects
			if(prefix==null) prefix="";
			// Keys and common prefixes are counted separately across all pages, so the printed
			// totals cover the whole listing and not only the last page.
			int countObj = 0;
			int countDir = 0;
			String marker = "";
			while (true){
				// With delimiter "/" the keys below the next slash after the prefix are rolled up
				// into common prefixes, which are printed as dirs. Each request asks for at most
				// 999 entries after marker, and marker is empty for the first page.
				ListObjectsRequest listRequest = new ListObjectsRequest( 
						bucketName, prefix, marker, "/", 999);
				ObjectListing ol = client.listObjects(listRequest);
				List<S3ObjectSummary> objects = ol.getObjectSummaries();
				Iterator<S3ObjectSummary> iterObj = objects.iterator();
				while (iterObj.hasNext()){
					S3ObjectSummary objectSummary = iterObj.next();
					String listObj = objectSummary.getKey();
					countObj++;
					System.out.println("object:"+listObj);
				}
				List<String> commonPrefixs = ol.getCommonPrefixes();
				Iterator<String> iterDir = commonPrefixs.iterator();
				while (iterDir.hasNext()){
					System.out.println("dir:"+iterDir.next());
					countDir++;
				}
				// Paging stops only when the server reports the listing as not truncated;
				// otherwise the next request resumes after the returned next marker.
				if (!ol.isTruncated()){
					break;
				}
				marker = ol.getNextMarker();
			}
			System.out.println("object count:"+countObj);
			System.out.println("directory count:"+countDir);
		}else {
			//get object
			Date date = new Date();  
			SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMddHHmmss");
			String dstFileName;
			// Without a local file the name is built from bucket, current time and object; for
			// example, bucket b and object o give b-yyyyMMddHHmmss-o with the timestamp filled in.
			if (localfile== null || localfile.length()==0){
				dstFileName = bucketName+"-"+dateFormat.format(date)+"-"+objectName;
			}else{
				dstFileName = localfile;
			}
			File f = new File(dstFileName);
			System.out.println("bucket:"+bucketName+" object:"+objectName+" destnation file name:"+f.getAbsolutePath());
			S3Object object = client.getObject(bucketName, objectName);
			// Try-with-resources closes both streams. The copy moves up to 1024 bytes per read
			// until read returns -1, and an IOException is rethrown unchecked with the bucket,
			// object and absolute path.
			try (S3ObjectInputStream in = object.getObjectContent()){
				try (FileOutputStream fos = new FileOutputStream(f)){
					int r = -1;
					byte[] buf = new byte[1024];
					while((r=in.read(buf))!=-1 ){
						fos.write(buf,0,r);
					}
				}
			} catch (IOException e) {
				throw new RuntimeException("failed to download "+bucketName+"/"+objectName+" to "+f.getAbsolutePath(), e);
			}
			// The metadata comes from the object already fetched, so it is printed only after the
			// download has completed without an exception.
			Map<String, Object> metas = object.getObjectMetadata().getRawMetadata();
			Iterator<String> iterKey = metas.keySet().iterator();
			while(iterKey.hasNext()){
				String keyName = iterKey.next();
				System.out.println("key:"+keyName+" value:"+metas.get(keyName));
			}
		}	
	}
	
	/**
	 * An empty object name makes this create the bucket. Otherwise the local file must be named
	 * and must exist before it is uploaded as bucket/object.
	 */
	private void put(AmazonS3Client client, String bucketName,
			String objectName, String localfile) {
		if(bucketName==null || bucketName.length()==0)
			throw new IllegalArgumentException("put method. bucketname null.");
		
		if (objectName==null || objectName.length()==0){
			client.createBucket(bucketName);
		}else{
			if(localfile==null || localfile.length()==0)
				throw new IllegalArgumentException("you upload file is null");
			File uploadFile = new File(localfile);
			if(!uploadFile.exists()){
				throw new RuntimeException(uploadFile.getAbsolutePath()+" does not exist");
			}
			System.out.println("upload file:"+uploadFile.getAbsolutePath()+" to "+bucketName+"/"+objectName);
			client.putObject(bucketName, objectName, uploadFile);
		}
	}

	/**
	 * Both bucket and object must be non-empty, so this path removes single objects only and never
	 * a bucket.
	 */
	private void delete(AmazonS3Client client, String bucketName,
			String objectName) {
		if(bucketName==null || bucketName.length()==0)
			throw new IllegalArgumentException("delete method. bucketname null.");
		
		if (objectName==null || objectName.length()==0)
			throw new IllegalArgumentException("delete method. objectname null.");
		else
			System.out.println("delete object:"+bucketName+"/"+objectName);
			client.deleteObject(bucketName, objectName);
	}

	public static void main(String[] args) throws Exception {
		new CheckObject().exec(args);
	}
	
	@Override
	public String usage() {
		return "bin/oos 200m checkobject -method [get|put|delete] -bucket x [-object x] -endpoint x [-ak x -sk x -localfile x -ownerName x]\n";
	}

	@Override
	public void exec(String[] args) throws Exception {
		// method and endpoint are required. An empty value for either aborts with an
		// IllegalArgumentException before any key lookup or network use.
		GetOpt opt = new GetOpt("[method]:[bucket]:[object]:[endpoint]:[localfile]:[ak]:[sk]:[prefix]:[ownerName]:", args);
		String method =opt.getOpt("method");
		String endpoint = opt.getOpt("endpoint");
		if (method == null||method.length()==0||endpoint == null||endpoint.length()==0) {
			throw new IllegalArgumentException();
		}
		String bucketName =opt.getOpt("bucket");
		String ak =opt.getOpt("ak");
		String sk =opt.getOpt("sk");
		String ownerName =opt.getOpt("ownerName");
		// An explicit ak wins. Otherwise an owner name is tried before the bucket, and each lookup
		// replaces both ak and sk with that owner's primary pair.
		if (ak == null||ak.length()==0)
		{
			if((ownerName!=null)&&!(ownerName.equalsIgnoreCase("")))
			{
	        	System.out.println("We now try to get ak sk from owner name");
	        	Pair<String, String> aksk = getAkskFromOwnerName(ownerName);
	        	ak= aksk.first();
	        	sk=aksk.second();	
			}
			else if ((bucketName != null)&&!(bucketName.equalsIgnoreCase("")))
			{
	        	System.out.println("We now try to get ak sk from bucket owner");
				Pair<String, String> aksk = getAkskFromBucketOwner(bucketName);
	        	ak= aksk.first();
	        	sk=aksk.second();	
			}
			else
			{
				throw new IllegalArgumentException("you do not provide any way to get ak sk");
			}
		}	
		AmazonS3Client client = getClient(ak, sk, endpoint);
		final String objectName=opt.getOpt("object");
		final String localfile=opt.getOpt("localfile");
		final String prefix=opt.getOpt("prefix");
		if (method.equalsIgnoreCase("get")) {
			get(client, bucketName,objectName,localfile,prefix);
		}
		else if (method.equalsIgnoreCase("put")) {
			 put(client, bucketName,objectName,localfile);
		}
		else if (method.equalsIgnoreCase("delete")) {
			delete(client, bucketName,objectName);
		}
		else {
			throw new IllegalAccessException("Unsupported method: "+method);
		}			
	}

	/**
	 * Resolves the bucket's owner in HBase, then that owner's primary key pair. After a successful
	 * bucketSelect the owner id is read from the same BucketMeta. A missing bucket or a missing
	 * primary pair ends in a RuntimeException.
	 */
	private Pair<String, String> getAkskFromBucketOwner(String bucketName) throws IOException{
		Pair<String, String> aksk = new Pair<String, String>();
		BucketMeta bucketMeta = new BucketMeta(bucketName);
		HBaseClient oosClient = HBaseClient.getInstance();
		if (oosClient.bucketSelect(bucketMeta)){
			AkSkMeta akskMeta = new AkSkMeta(bucketMeta.ownerId);
			if (oosClient.akskSelectPrimaryKeyByOwnerId(akskMeta)){
				aksk.first(akskMeta.accessKey);
				aksk.second(akskMeta.getSecretKey());
				return aksk;				
			}
			else
			{
				throw new RuntimeException("bucket:"+bucketName+" owner does not have primary ak sk");
			}				
		}
		else
		{
			throw new RuntimeException("bucket:"+bucketName+" doesnot exist");
		}
		
	}
	
	/**
	 * Does the same two-step lookup as the bucket case but starts from the owner name. The owner
	 * id is taken from the OwnerMeta once ownerSelect reports a match.
	 */
	private Pair<String, String> getAkskFromOwnerName(String ownerName) throws Exception {
		Pair<String, String> aksk = new Pair<String, String>();
		OwnerMeta ownerMeta = new OwnerMeta(ownerName);
		HBaseClient oosClient = HBaseClient.getInstance();
		if (oosClient.ownerSelect(ownerMeta)){
			AkSkMeta akskMeta = new AkSkMeta(ownerMeta.getId());
			if (oosClient.akskSelectPrimaryKeyByOwnerId(akskMeta))
			{
				aksk.first(akskMeta.accessKey);
				aksk.second(akskMeta.getSecretKey());
				return aksk;				
			}
			else
			{
				throw new RuntimeException("owner"+ownerName+"does not have primary ak sk");
			}				
		}	
		else {
			throw new RuntimeException("owner " + ownerName + " does not exist");
		}
	}
	
	/**
	 * Wraps ak and sk in an anonymous AWSCredentials that returns the captured values, then points
	 * the client at the given endpoint instead of the SDK default.
	 */
	private AmazonS3Client getClient(final String ak, final String sk, String endpoint){
		System.out.println("ak:"+ak);
		AmazonS3Client client = new AmazonS3Client (new AWSCredentials() {
			@Override
			public String getAWSSecretKey() {
				return sk;
			}
			@Override
			public String getAWSAccessKeyId() {
				return ak;
			}});
		client.setEndpoint(endpoint);
		return client;
	}
}
