/*
 * Performs one HTTP GET for a path on a given host and port as a Callable, so it can be run on an
 * executor. A 200 response returns the live body stream, which the caller then owns and must
 * close. Any other status closes the error stream, disconnects and throws an OstorException
 * carrying that status.
 */
package cn.synoza.oos.ostor.tools;

import cn.synoza.oos.ostor.OstorException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Callable;

class HttpGet implements Callable<InputStream>{

	private InetSocketAddress soaddr;
	private String path;
	
	HttpGet(InetSocketAddress soaddr,String path) {
		this.soaddr=soaddr;
		this.path=path;
	}
	
	@Override
	public InputStream call() throws Exception {
	    HttpURLConnection conn=null;
		try{			
			URL url=new URL("http", soaddr.getHostName(), soaddr.getPort(), path);
			conn=(HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();
			int code=conn.getResponseCode();
			// Only 200 counts as success; other 2xx codes take the error path.
			if(code==200){//ok
				return conn.getInputStream();
			}else{
				InputStream err=conn.getErrorStream();
				if(err!=null){
					try{
						err.close();
					}catch(IOException e){
					}
				}
				conn.disconnect();
				// handleError throws for every code, so the null return below is never reached.
				handleError(code);
				return null;
			}		
		}catch(Throwable t){		
			throw t;
		}
	}

	/**
	 * Maps 404, 400 and 512 to their own messages; any other code, such as 302 or 503, is reported
	 * as an internal server error with that code.
	 */
	private void handleError(int code) throws OstorException{
		if(code==404){//No Found Page
 		   throw new OstorException("No Found Exception",404);
 	   }else if(code==400){//Illegal
 		   throw new OstorException("Illegal Argument",code);
 	   }else if(code == 512){//CRC
 		  throw new OstorException("Crc check failed",code);
 	   }else{//Internal Server Error
 		   throw new OstorException("Internal Server Error",code);
 	   }
	}
}
