/*
 * Downloads one fixed object with a default-configured client and prints the content length from
 * its metadata. It then reads the body to the end in 4096-byte chunks and prints the number of
 * bytes actually read, so the two figures can be compared.
 */
package cn.synoza.oos.migrate.utils;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.IOException;

public class TestGet {
	 static final String endPoint = "oos-js.ctyunapi.cn";
	 static final String awsAccessKeyId = "YOUR_ACCESS_KEY_ID"; 
	 static final String awsSecretAccessKey = "YOUR_SECRET_ACCESS_KEY"; 
	 static final String bucket = "189cloud001"; 
	 
	
	public static void main(String[] args) {
		 AmazonS3Client client = new AmazonS3Client(new AWSCredentials() {
		
			 public String getAWSAccessKeyId() { 
				 return awsAccessKeyId; 
			 }
			
			 public String getAWSSecretKey() { 
				 return awsSecretAccessKey; 
			 }
		 });
		
		 //if use oos 
		 client.setEndpoint(endPoint); 
		 
		 GetObjectRequest getObjectRequest = new GetObjectRequest(bucket,"af59a163-9040-4545-bca0-dfe3bb6d76a6");
		 S3Object object = client.getObject(getObjectRequest);
		 System.out.println(object.getObjectMetadata().getContentLength());
		 S3ObjectInputStream stream = null;
		 try {
			 stream = object.getObjectContent();
			 byte[] b = new byte[4096];
			 int totalLen = 0;
			 int len = -1;
			 // read returns -1 at end of stream; the loop also stops on a zero-length read.
			 while ((len = stream.read(b)) > 0) {
				 totalLen += len;
			 }
				System.out.println("read finish. total:" + totalLen);

		 } catch (IOException e) {
			 e.printStackTrace();
		 } finally {
			 // Closing in finally releases the stream even after a read error, and any error from
			 // close is ignored.
			 if (stream != null) {
				 try {
					 stream.close();
				 } catch (IOException e) {}
			 }
		 }
	}

}
