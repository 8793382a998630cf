/*
 * Resolves a cell tower's identifiers into a latitude/longitude string off the main thread and
 * hands it to a Handler. The constructor stores the radio type and cell identifiers.
 * doInBackground runs updateLocation, which issues an HTTP GET, parses the semicolon-separated
 * key=value reply and fills webResponse. onPostExecute then posts webResponse to the handler on
 * the main thread. webResponse is the only state shared between the background and main-thread
 * steps, and it stays empty when the lookup fails.
 */
package com.nordabex;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncTaskForTowerToLoc extends AsyncTask<Void, Void, Void> {  
     /**
      * Appended to the request URL, and replaced by *** wherever it appears in the logged copy of
      * that URL.
      */
     private static final String API_KEY = "YOUR_API_KEY";
     Context context;
     Handler handler;
     /**
      * Result handed to the handler. It starts empty and is only overwritten when the reply
      * carries status 0, so any failure delivers an empty string.
      */
     String webResponse ="";
     String CID = "";
     String LAC = "";
     String MNC = "";
     String MCC = "";
     String RAT = "";
     /**
      * The parameters come in the order RAT, CID, LAC, MCC, MNC, which differs from the order used
      * in the URL; callers must match this signature, since fields are assigned by name.
      */
     public AsyncTaskForTowerToLoc(Context context, Handler handler, String RAT, String CID, String LAC, String MCC, String MNC) {
           this.context = context;
           this.handler = handler;
           this.RAT = RAT;
           this.CID = CID;
           this.LAC = LAC;
           this.MNC = MNC;
           this.MCC = MCC;
          
     }
     @Override
     protected void onPreExecute() {
          super.onPreExecute();
     }
     @Override
     protected Void doInBackground(Void... params) {
          try {
               // Any IOException, including a non-200 reply or a reply without a status key, is
               // printed and swallowed, so onPostExecute still runs with whatever webResponse
               // holds.
               updateLocation(CID, LAC, MNC, MCC);
          } catch (IOException e1) {
               e1.printStackTrace();
          }
          return null;
     }
     @Override
     protected void onPostExecute(Void result) {
          // Runs on the main thread after doInBackground, and the handler must be non-null. The
          // message carries HIT_WEBSERVICE as its what code and the response string as obj, e.g.
          // "12.5,77.3" or "".
          Message message = handler.obtainMessage();
          message.what = UIHandler.HIT_WEBSERVICE;
          message.obj = webResponse;
          handler.sendMessage(message);
          super.onPostExecute(result);
     }

     /**
      * Helper function for creating hex representations of certain parameters in the URL.
      * 
      * The hex string will also be added paddings, i.e. leading zeros until the string is
      * minLen characters long.
      * 
      * @param v number to format as hex
      * @param minLen minimum length of string
      * @return hex string representation of v
      */
     String getPaddedHex(int v, int minLen) {
         // Integer.toHexString treats negatives as unsigned, so -1 becomes ffffffff. For example,
         // v=26 with minLen=4 gives 1a, which is padded to 001a.
         String s = Integer.toHexString(v);
         
         while ( s!=null && s.length() < minLen)
             s = "0" + s;
         
         return s;
     }
     
     /**
      * Helper function for creating int representation of certain parameters in the URL.
      * 
      * The int string will also be added paddings, i.e. leading zeros until the string is
      * minLen characters long.
      * 
      * @param v number to format as decimal
      * @param minLen minimum length of string
      * @return int string representation of v
      */
     String getPaddedInt(int v, int minLen) {
         // For example, v=7 with minLen=3 gives 7, which is padded to 007; a string already minLen
         // long or longer is returned unchanged.
         String s = Integer.toString(v);
         
         while ( s!=null && s.length() < minLen)
             s = "0" + s;
         
         return s;
     }

     /**
      * Asks the location API for the position of the given cell and, when the returned
      * status is 0, stores "lat,lon" in webResponse.
      * 
      * @param CID cell id
      * @param LAC location area code
      * @param MNC mobile network code
      * @param MCC mobile country code
      * @throws IOException
      */
     private void updateLocation(String CID, String LAC, String MNC, String MCC)
             throws IOException {
 
         InputStream in = null;
         ByteArrayOutputStream bos = null;
         HttpClient client = null;
         try {
         	// The cell parameter lists RAT,MNC,MCC,LAC,CID in that order; RAT comes from the field
         	// and the rest from the arguments.
         	String URLCall = "http://location-api.com/cps/?key=" + API_KEY + "&cell=" + RAT + "," + MNC + "," + MCC + "," + LAC + "," + CID;
         	Log.e("MUMBAI", URLCall.replace(API_KEY, "***"));
             // Do the HTTP request and get the response inputstream
             HttpGet httpget = new HttpGet(URLCall);
             client = new DefaultHttpClient();
             // Non-200 replies are rejected before the body is read, and the finally block still
             // releases the client.
             HttpResponse response = client.execute(httpget);
             int status = response.getStatusLine().getStatusCode();
             if (status != HttpStatus.SC_OK) {
                 throw new IOException( "HTTP response code: " + status );
             }
             HttpEntity httpentity = response.getEntity();
             in = httpentity.getContent();
             
             // read the inputstream to a byte[]
             bos = new ByteArrayOutputStream();
             int read = 0;
             byte[] buff = new byte[256];
             // Copies the body in 256-byte chunks until end of stream, so replies of any length
             // are collected whole.
             while ((read = in.read(buff, 0, 256)) != -1) {
                 bos.write(buff, 0, read);
             }
             bos.flush();
             
             // convert the byte[] to a String
             byte[] byteArray = bos.toByteArray();
             if ( byteArray != null )
             {
	             // Decoded with the platform default charset.
	             String str = new String(byteArray);
	             Log.e("MUMBAI", str);
	             System.out.println ( str );
	             
	             // parse the values returned by the API call
	             Map<String, String> map = new HashMap<String, String>();
	             // For example, status=0;lat=12.5;lon=77.3 becomes three entries. Pieces without
	             // exactly one '=' are skipped, and a repeated key keeps its last value.
	             for (String pair : str.split(";")) {
	                 String[] p = pair.split("=");
	                 if (p.length == 2) {
	                     map.put(p[0], p[1]);
	                 }
	             }
	             
	             if ( map.containsKey("status") )
	             {
	             	// parseInt yields -1 for an empty or non-numeric status, which falls to the
	             	// default branch and leaves webResponse unchanged.
	             	switch (parseInt(map.get("status"))) {
		             case 0:
		                 // set the location
		             	webResponse = map.get("lat")+","+map.get("lon");
		                 break;
		             default:
		                 break;
		             }
	             } else {
	                 // Reached when no piece is named status, e.g. for an empty body;
	                 // doInBackground swallows it.
	                 throw new IOException( "Something went wrong");
	             }
             }
         } catch (MalformedURLException ex) {
             Log.e("ERROR", ex.getMessage() );
         } catch (IllegalArgumentException iae) {
             // HttpGet rejects an unparseable URI with IllegalArgumentException; it is rethrown as
             // IOException so the caller's single catch covers it.
             throw new IOException("URL was incorrect. Did you forget to set the API_KEY?");
         } finally {
             if (bos!=null) try { bos.close(); } catch(Exception e) {}
             if (in!=null) try { in.close(); } catch(Exception e) {}
             // Both streams are closed quietly and the connection manager is shut down on every
             // path, because each call creates its own client.
             if (client!=null) client.getConnectionManager().shutdown();
         }
     }

/**
 * Returns -1 instead of throwing for null, empty or non-numeric input: "abc" gives -1 and "0"
 * gives 0.
 */
static int parseInt(String v) {
    try {
        if ( v != null && v.length() > 0 )
            return Integer.parseInt(v);
    } catch (Exception ex) {
        ex.printStackTrace();
    }
    return -1;
}
}
