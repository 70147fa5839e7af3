/*
 * Network and image helpers. executePost sends name/value fields as a URL-encoded POST through
 * Apache HttpClient and returns the response body as one string. returnBitMap downloads an image
 * over HttpURLConnection and decodes it through getSakBitMap. getSakBitMap and getBitmapFromByte
 * both pick a decode sample size from the byte count, and getBitmapByte goes the other way,
 * encoding a Bitmap as PNG bytes. Most failures are printed and reported as an empty string or
 * null rather than thrown.
 */
package com.ralrenia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpTool {
	/**
	 * Each entry of queryStrings is read as {name, value}. Any exception, including a shorter
	 * array or a network error, ends with "" being returned.
	 */
	public String executePost(String urlString, ArrayList<String[]> queryStrings) {
		BufferedReader in = null;
		String rtn = "";
		try {
	    	HttpClient client = new DefaultHttpClient();
	    	HttpPost request = new HttpPost();
	      request.setURI(new URI(urlString));
	    	List <NameValuePair> nvps = new ArrayList <NameValuePair>();
	    	for(int i = 0; i < queryStrings.size(); i ++){
	    		String []s = queryStrings.get(i);
	    		// The value's bytes in the platform charset are turned back into one ISO-8859-1
	    		// char per byte. The form entity, which encodes in ISO-8859-1 by default, then
	    		// writes those same bytes out percent-encoded, so non-Latin text reaches the
	    		// server in the platform's encoding.
	    		nvps.add(new BasicNameValuePair(s[0], new String(s[1].getBytes(), "8859_1")));
	    	}
	    	UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nvps);
	
	    	request.setEntity(formEntity);
	    	HttpResponse response = client.execute(request);
	    	
	    	in = new BufferedReader(new 
	    			InputStreamReader(response.getEntity().getContent()));
	    	StringBuffer sb = new StringBuffer("");
	    	String line = "";
	    	// readLine drops line breaks, so a body of several lines comes back joined with no
	    	// separators.
	    	while ((line = in.readLine()) != null) {
	    		sb.append(line);
	    	}
	    	rtn = sb.toString();
		} catch (Exception e){
			e.printStackTrace();
		}finally {
			// Closing the reader also closes the response content stream under it.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return rtn;
	}
    public Bitmap returnBitMap(String url) {
        URL myFileUrl = null;
        Bitmap bitmap = null;
        try {
            myFileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // A malformed URL returns null without opening any connection.
        if (myFileUrl == null) {
            return bitmap;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl
                    .openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            // The finally block closes the download stream even if decoding throws.
            try { bitmap = this.getSakBitMap(is); } finally { is.close(); }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
	public byte[] getBitmapByte(Bitmap bitmap){
		ByteArrayOutputStream out = new ByteArrayOutputStream();
	    // PNG is lossless, so the quality value 100 has no effect on the output.
	    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out );
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	      // Reading after close is still valid, because closing a ByteArrayOutputStream keeps its
	      // buffer.
	      return out.toByteArray();
	  }
	
	public Bitmap getBitmapFromByte(byte[] bytes){
		try {
	      if(bytes != null){
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inSampleSize = 1;
	        options.inJustDecodeBounds = false;
	        options.inInputShareable=true;
	        options.inPurgeable=true;
	        // Size thresholds: under 100000 bytes decodes at full size, under 200000 at 1/2 per
	        // side, and larger inputs at sample 3. Example: a 150000-byte 1000x800 image decodes
	        // to 500x400.
	        if(bytes.length < 100000)
	        	options.inSampleSize = 1;
	        else if(bytes.length < 200000)
	        	options.inSampleSize = 2;
	        else
	        	options.inSampleSize = 3;
	        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	      }else{
	        return null;
	      }
		} catch (Exception e) {
			// Any exception during option setup or decoding returns null instead of reaching the
			// caller.
			return null;
		}
	  }
    public Bitmap getSakBitMap(InputStream is){
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	byte[] bytes = getBytes(is);
    	int size = 1;
        // larger images are decoded at a reduced sample size
        if (bytes.length < 100000)
         size = 1;
        else if (bytes.length < 200000)
         size = 2;
        else
         size = 3;
    	
    	opts.inSampleSize = size;
    	opts.inJustDecodeBounds = false;
    	opts.inInputShareable = true;
    	opts.inPurgeable = true;
    	// decodeByteArray returns null for bytes it cannot decode, including the empty array that
    	// getBytes returns after a read error.
    	return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
    }
    /**
     * Reads the stream in 2048-byte chunks until read returns -1, and leaves closing the stream to
     * the caller. A read error throws away any partial data and returns an empty array.
     */
    private byte[] getBytes(InputStream is) {

	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	byte[] buffer = new byte[2048];

	int len = 0;
	try {
	    while ((len = is.read(buffer, 0, buffer.length)) != -1) {
		baos.write(buffer, 0, len);
		baos.flush();
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	    return new byte[0];
	}

	return baos.toByteArray();

    }
}
