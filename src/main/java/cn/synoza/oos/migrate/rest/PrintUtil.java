/*
 * Logs an HTTP response at info level. printHeaders joins each header's values with commas.
 * printContent logs the body in 4096-byte chunks and then the total byte count, falling back to
 * the error stream when getInputStream fails. printErrorContent logs only the error stream. Read
 * failures are logged instead of thrown, and streams are always closed quietly.
 */
package cn.synoza.oos.migrate.rest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 打印http 返回信息 
 *
 */
public class PrintUtil {

	
	private static final Log log = LogFactory.getLog(PrintUtil.class);

	/**
	 * 打印一个http请求中所有Header
	 * @param connection
	 */
	public static void printHeaders(URLConnection connection){
		if(connection == null){
			log.info("null");
			return ;
		}
		Map<String,List<String>> headers;
		headers = connection.getHeaderFields();
		if(headers == null){
			log.info("headers:null");
			return;
		}
		// HttpURLConnection reports the status line under a null key, so it is logged as "null:"
		// followed by the status line.
		Iterator<Map.Entry<String,List<String>>> it =headers.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String,List<String>> entry = it.next();
			String value="";
			for(int i=0;i<entry.getValue().size();++i){
				if(i!=0)
					value+=",";
				value+=entry.getValue().get(i);
			}
			log.info(entry.getKey()+":"+value);
		}
		
	
	}
	
	/**
	 * 打印conn中的内容
	 * @param conn
	 */
	public static void printContent(HttpURLConnection conn){
		byte[] bt = new byte[4096];
		InputStream in = null;
		int len=-1;
		int readed=0;
		try {
			// getInputStream throws for error statuses, and the body is then in the error stream.
			// If that is also null, the original exception is rethrown and logged by the outer
			// catch.
			try {
				in = conn.getInputStream();
			} catch (IOException e) {
				in = conn.getErrorStream();
				if(in == null)
					throw e;
			}
			
			if(in == null){
				log.error("input stream isnull");
				in=conn.getErrorStream();
			}
			while((len=in.read(bt))!=-1){
				// Each chunk is decoded on its own with the platform default charset.
				log.info(new String(bt,0,len));
				readed+=len;
			}
			log.info("readed:"+readed);
		} catch (IOException e) {
			log.error(e.getMessage(),e);
		} finally {
			closeQuietly(in);
		}
	}
	
	public static void printErrorContent(HttpURLConnection conn){
		byte[] bt = new byte[4096];
		InputStream in = null;
		int len=-1;
		try {
			in=conn.getErrorStream();
			// Returns after logging when there is no error stream, as with a successful response.
			if(in == null){
				log.info("error stream is null");
				return;
			}
			while((len=in.read(bt))!=-1){
				log.info(new String(bt,0,len));
			}
		} catch (IOException e) {
			log.error(e.getMessage(),e);
		} finally {
			closeQuietly(in);
		}
	}
	
	/**
	 * Close failures are logged, not thrown, so they cannot replace an earlier exception raised
	 * inside a finally block.
	 */
	private static void closeQuietly(InputStream in){
		if(in == null)
			return;
		try {
			in.close();
		} catch (IOException e) {
			log.error(e.getMessage(),e);
		}
	}
	
	/**
	 * 打印相应Header 及内容,
	 * @param connection
	 */
	public static void printResponse(HttpURLConnection connection){
		// Headers are read first, because reading the content consumes and closes the response
		// stream.
		printHeaders(connection);
		printContent(connection);
	}
	
	
	public static void main(String[] args){
		URL url;
		try {
			url = new URL("http://www.baidu.com");
			HttpURLConnection HttpURLConnection =  ConnectionUtil.getHttpURLConnection(url);
			printResponse(HttpURLConnection);
		} catch (IOException e) {
			log.error(e.getMessage(),e);
		}
		
	}
}
