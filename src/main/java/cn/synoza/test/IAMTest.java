/*
 * Builds AWS SDK clients for S3, IAM and STS with 30-second timeouts and fixed endpoints, and runs
 * single IAM and S3 operations against them. main calls the S3, IAM and STS factories, sets a
 * system property for S3 signing, then creates an access key for a fixed user through the IAM
 * client and prints it. The other static methods create a virtual MFA device and save its QR code
 * image to disk, or run a checkpointed multipart file upload. Each factory builds a fresh
 * ClientConfiguration and credentials on every call, so clients share no configuration objects.
 */
package cn.synoza.test;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.PropertiesCredentials;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClient;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyResult;
import com.amazonaws.services.identitymanagement.model.CreateUserRequest;
import com.amazonaws.services.identitymanagement.model.CreateVirtualMFADeviceRequest;
import com.amazonaws.services.identitymanagement.model.CreateVirtualMFADeviceResult;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.multipleupload.MultipleUpload;
import com.amazonaws.services.s3.multipleupload.model.UploadFileRequest;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;

import java.io.FileOutputStream;

public class IAMTest {

	private static String  myBucketName = "testphpb";
	private static String  myLocation = "QingDao";
	
	/**
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		        CreateAccessKeyResult result = new CreateAccessKeyResult();
				try {
					
					getAmazonS3();
					//创建 Amazon client 
					AmazonIdentityManagement iamClient = getIamS3_hwl();
					AWSSecurityTokenServiceClient stsClient = getStSClient();
					
					System.out.println("\n\n");
				    System.out.println("=========== IAM Java Sample Boot OK!================\n\n\n");
				     
				    // disable V4 signing
					System.setProperty("com.amazonaws.services.s3.enableV4", "false");
					IAMTest myTest=new IAMTest() ;
					
					// Any service or client exception from the IAM call propagates to the catch
					// below, so the success banners print only when every earlier step has
					// returned.
					myTest.testCreateAccessKey( iamClient );
				    
				    System.out.println("                congratulation!                   \n\n\n");
					System.out.println("========== IAM Java Sample Test OK!================\n");
					
					
				} catch (Exception ex) {
					// The exception is rethrown unchanged, so main still ends with its original
					// type and stack trace after the banner is printed.
					System.out.println("===Please check the next exception:===============");
					throw ex;
				}
			}
		
	
	
	/**
	 * Creates an IAM user with a fixed name; IAM rejects duplicate user names, so a second run
	 * fails once the user already exists.
	 */
	private void testCreateUser(AmazonIdentityManagement iamClient) {
		 CreateUserRequest request  = new CreateUserRequest(); 
		 request.setUserName( "testuser" );
		 iamClient.createUser( request );
		
	}

	/**
	 * The named user must already exist for the key to be created, and IAM caps the number of
	 * access keys per user, so repeated runs eventually fail.
	 */
	private void testCreateAccessKey(AmazonIdentityManagement iamClient) {
		String username="testuser5";
		
		CreateAccessKeyRequest request=  new CreateAccessKeyRequest();
		request.setUserName( username );
		CreateAccessKeyResult aKeyResult =iamClient.createAccessKey( request );
		System.out.println(aKeyResult.getAccessKey().toString());
	}
	
	/**
	 * The IAM call sits outside the try block, so its failures propagate to the caller, while
	 * errors from reading the seed or writing the image are only printed. IAM returns the seed and
	 * QR code only in this creation response.
	 */
	public static void createVirtualMFADevice(AmazonIdentityManagement client)
    {
         String deviceName = "testMFA6";
         CreateVirtualMFADeviceRequest request = new CreateVirtualMFADeviceRequest();
        	 request.setPath("/aaa/bbb/ccc/");
        	 request.setVirtualMFADeviceName(deviceName);
         CreateVirtualMFADeviceResult result = client.createVirtualMFADevice(request);
         try{
        	// The array is sized to the bytes remaining in the seed buffer; for example, position
        	// 0 and limit 32 give a 32-byte array. The get then advances the position, and clear
        	// resets position and limit so the buffer reads from the start again.
        	byte[] bytes = new byte[result.getVirtualMFADevice().getBase32StringSeed().remaining()];
	   	 	result.getVirtualMFADevice().getBase32StringSeed().get(bytes,0, bytes.length);
	   	 	result.getVirtualMFADevice().getBase32StringSeed().clear();
	   	 	
	   	 	FileOutputStream fos = new FileOutputStream("C:\\ctyun\\a.png");
	   	 	// array() writes the whole backing array of the QR buffer, independent of its position
	   	 	// and limit.
	   	 	fos.write(result.getVirtualMFADevice().getQRCodePNG().array());
	   	 	fos.close();
         }catch (Exception e) {
        	 e.printStackTrace();
		}
         
         // Runs whether or not the image file was written, because the try block above swallows
         // its exceptions.
         System.out.println(result.getVirtualMFADevice().toString());
    }
	
	public static void multiUpload(AmazonS3 ossClient){
		try {  
			 //使用分段上传 
	         String bucketName = "javatest6"; 
	         String key = "OOS开发者文档-v6 - 副本.pdf"; 
	         String uploadFile = "D:\\DOC_DEV_SVN\\001-产品需求文档\\用户手册\\开发者文档\\OOS开发者文档-v6 - 副本.pdf"; 
	         UploadFileRequest request = new UploadFileRequest(bucketName, key); 
	         request.setUploadFile(uploadFile); 
	         request.setTaskNum(1); 
	         // 5*1024*1024 is 5,242,880 bytes per part.
	         request.setPartSize(5*1024*1024); //分段大小
	         request.setEnableCheckpoint(true); 
	         MultipleUpload multiUpload = new MultipleUpload(request,ossClient); 
	         CompleteMultipartUploadResult result = multiUpload.upload(); 
	         System.out.println("location:  " + result.getLocation());
	         System.out.println("Upload complete. Upload object name:" + result.getKey()); 
	      } catch (AmazonServiceException ase) { 
	         System.out.println("Caught an AmazonServiceException, which means your request made it "
	               + "to OOS, but was rejected with an error response for some reason."); 
	         System.out.println("Error Message:    " + ase.getMessage()); 
	         System.out.println("HTTP Status Code: " + ase.getStatusCode()); 
	         System.out.println("OOS Error Code:   " + ase.getErrorCode()); 
	         System.out.println("Request ID:       " + ase.getRequestId()); 
	      } catch (AmazonClientException ace) { 
	         System.out.println("Caught an AmazonClientException, which means the client encountered "
	               + "a serious internal problem while trying to communicate with OOS, "
	               + "such as not being able to access the network."); 
	         System.out.println("Error Message: " + ace.getMessage()); 
	      } 
	}
	
    /**
     * Builds the same kind of client as getAmazonS3: plain HTTP, payload signing on, and the same
     * endpoint host.
     */
    public static AmazonS3 getAmazonS3_()
    {
    	 ClientConfiguration clientConfig = new ClientConfiguration();
 		
 		// 30*1000 milliseconds is 30 seconds, for both connecting and waiting on socket reads.
 		clientConfig.setConnectionTimeout(30*1000);
 		clientConfig.setSocketTimeout(30*1000);
 		clientConfig.setProtocol(Protocol.HTTP);
    	 		
    	 S3ClientOptions.Builder options = S3ClientOptions.builder();
    	 options.setPayloadSigningEnabled(true);
    	 //创建 Amazon client 
	  AmazonS3 ossClient = new AmazonS3Client(new PropertiesCredentials(
		"YOUR_ACCESS_KEY", "YOUR_SECRET_KEY"), clientConfig);
		// An endpoint without a scheme takes its scheme from the client configuration, so this
		// host is reached over HTTP.
		ossClient.setEndpoint("oos-hazz.ctyunapi.cn");
		ossClient.setS3ClientOptions(options.build());
		return  ossClient;
    	 
     }
    
    /**
     * Returns an S3 client, not an IAM client, aimed at the IAM host over HTTPS with payload
     * signing turned off.
     */
    public static AmazonS3 getIamS3()
    {
    	 ClientConfiguration clientConfig = new ClientConfiguration();
    	 clientConfig.setConnectionTimeout(30*1000);
  		clientConfig.setSocketTimeout(30*1000);
  		clientConfig.setProtocol(Protocol.HTTPS);
    	 
  		 AmazonS3 ossClient= new AmazonS3Client(new PropertiesCredentials("YOUR_ACCESS_KEY", "YOUR_SECRET_KEY"), clientConfig);
  		 ossClient.setEndpoint("oos-cn-iam.ctyunapi.cn");
  		S3ClientOptions.Builder options0 = S3ClientOptions.builder();
  		options0.setPayloadSigningEnabled(false);
 	 	ossClient.setS3ClientOptions(options0.build());
 	 	return ossClient;

    }
     /**
      * Returns the IAM client that main uses; its host has no scheme, so the HTTPS protocol set
      * below decides how it is reached.
      */
     public static AmazonIdentityManagement getIamS3_hwl()
     {
    	 ClientConfiguration clientConfig = new ClientConfiguration();
    	
  		clientConfig.setConnectionTimeout(30*1000);
  		clientConfig.setSocketTimeout(30*1000);
  		clientConfig.setProtocol(Protocol.HTTPS);
    	 		
     AmazonIdentityManagement	 iamClient = new AmazonIdentityManagementClient(new PropertiesCredentials(
 		"YOUR_ACCESS_KEY", "YOUR_SECRET_KEY"), clientConfig);
     iamClient.setEndpoint("oos-cn-iam.ctyunapi.cn");
 		S3ClientOptions.Builder options = S3ClientOptions.builder();
		options.setPayloadSigningEnabled(false);
		return iamClient;
    	 
     }
     /**
      * The STS client reaches the same host as the IAM clients, but over plain HTTP.
      */
     public static AWSSecurityTokenServiceClient  getStSClient()
     {
    	 ClientConfiguration clientConfig = new ClientConfiguration();
    	
 		clientConfig.setConnectionTimeout(30*1000);
 		clientConfig.setSocketTimeout(30*1000);
 		clientConfig.setProtocol(Protocol.HTTP);
   	 		
    	 
    	 AWSSecurityTokenServiceClient  stsClient = new AWSSecurityTokenServiceClient(new PropertiesCredentials(
 		"YOUR_ACCESS_KEY", "YOUR_SECRET_KEY"), clientConfig);
 		stsClient.setEndpoint("oos-cn-iam.ctyunapi.cn");
 	 	
 	 	 
 	 	return  stsClient;
    	 
     }
     /**
      * This is the S3 factory that main calls first; it sets payload signing through
      * S3ClientOptions after the endpoint is set.
      */
     public static AmazonS3 getAmazonS3()
     {
    	 ClientConfiguration clientConfig = new ClientConfiguration();
  		
  		clientConfig.setConnectionTimeout(30*1000);
  		clientConfig.setSocketTimeout(30*1000);
  		clientConfig.setProtocol(Protocol.HTTP);
    	 		
    	 S3ClientOptions.Builder options = S3ClientOptions.builder();
     	 options.setPayloadSigningEnabled(true);
     	 //创建 Amazon client 
 	  AmazonS3 ossClient = new AmazonS3Client(new PropertiesCredentials(
 		"YOUR_ACCESS_KEY", "YOUR_SECRET_KEY"), clientConfig);
 		ossClient.setEndpoint("oos-hazz.ctyunapi.cn");
 		ossClient.setS3ClientOptions(options.build());
 		return  ossClient;
     	 
      }


}
