/*
 * Sends HTTP POST and GET requests with the Apache client and returns the response body as a
 * string. Each public method builds a fresh client, sends its request, stores the response in a
 * field and hands off to readResponse. readResponse checks the status, unpacks gzip bodies and
 * reads the text. Because the response passes between methods through a field, one instance should
 * not run two requests at once.
 */
package com.telratia.itzme.data;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

import android.net.Uri;

public class BaseHttp {
	
	private HttpClient mHttpClient = null;  
	private HttpPost mHttpPost = null;
	private HttpGet mHttpGet = null;
	private HttpResponse mHttpResponse = null;
	
	/**
	 * Connect and socket-read timeouts in milliseconds: 15 s to connect, 30 s of silence while
	 * reading.
	 */
	private final int TIME_CONNECTION = 15000;
	private final int TIME_SO = 30000;

  	public String doPost(String url, UrlEncodedFormEntity paramsEntity) throws Exception {	    	
		initHttpClient();
		
    	paramsEntity.setContentEncoding("UTF-8");
    	mHttpPost = new HttpPost(url);
    	mHttpPost.setEntity(paramsEntity);
		mHttpResponse = mHttpClient.execute(mHttpPost);	    	
    	return readResponse();
    }    
    
    public String doGet(String url, List<NameValuePair> params) throws Exception{
    	initHttpClient();
    	
    	// Example: url "base" with a=1 and b=2 builds "base?a=1&b=2&", which the trim below turns
    	// into "base?a=1&b=2". With an empty list it builds "base?" and becomes "base".
    	StringBuilder sb = new StringBuilder(url);
    	sb.append("?");
    	for (NameValuePair valuePair : params)
        {
            
    		sb.append(Uri.encode(valuePair.getName())).append("=").append(Uri.encode(valuePair.getValue())).append("&");
        }   
    	// Names and values are percent-encoded as UTF-8, a space as %20.
    	url = sb.toString().replace(" ", "%20");
    	// drop the trailing '&' (or the '?' when there are no parameters)
    	mHttpGet = new HttpGet(url.substring(0, url.length() - 1));
    	mHttpResponse = mHttpClient.execute(mHttpGet);    	
    	return readResponse();
    }
    
    public String loadUrl(String url) throws Exception{
    	 initHttpClient();
    	 
    	 mHttpGet = new HttpGet(url);
    	 mHttpResponse = mHttpClient.execute(mHttpGet);    	
    	 return readResponse();
    }
    
    /**
     * A new client is made per request, so nothing is shared between calls.
     */
    private void initHttpClient() throws Exception{    	
    	mHttpClient = new DefaultHttpClient();
		mHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIME_CONNECTION);
		mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TIME_SO);
    }
    
    private String readResponse() throws Exception{  
    	int status = mHttpResponse.getStatusLine().getStatusCode();
    	// Integer division keeps only the status class: 200 or 204 gives 2 and passes, while 404
    	// gives 4 and throws with the status line. A 2xx response with no entity also throws.
    	if (status / 100 != 2 || mHttpResponse.getEntity() == null) {
    		throw new Exception("HTTP " + mHttpResponse.getStatusLine());
    	}
    	InputStream inputStream =null;
    	String encoding = "";
    	Header h = mHttpResponse.getFirstHeader("Content-Encoding");  
    	if(h != null) {  
    		encoding = h.getValue();            
    	}  
        // The match is a case-insensitive substring test, so "GZIP" also unwraps the stream.
        if(encoding.toLowerCase().indexOf("gzip") > -1) {  
        	inputStream = new GZIPInputStream(mHttpResponse.getEntity().getContent());  
        } else {  
        	inputStream = mHttpResponse.getEntity().getContent();  
        }  
    	
		BufferedReader reader = new BufferedReader(new InputStreamReader(  
				inputStream));  
		StringBuilder sb = new StringBuilder();
		String line = "";
		try {
			// readLine strips line terminators, so the lines are joined with nothing between them.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			} 
		} finally {
			reader.close();
			inputStream.close();
		}
		
		if(sb.toString() != null)
			return new String(sb.toString().getBytes(), "UTF-8");
		else
			return "";
    }
}
