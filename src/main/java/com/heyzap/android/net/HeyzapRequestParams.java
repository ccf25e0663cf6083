/*
 * Request parameters for loopj that can be built from a JSONObject, a map or a single pair. A
 * large string can be stored gzipped and Base64 encoded, and the set of pairs yields a cache key
 * that ignores order. Through Parcelable, the string parameters travel as a Bundle. writeToParcel
 * and the private Parcel constructor call the subclass hooks saveExtraData and loadExtraData on
 * the same outer Bundle, so both sides must use matching keys.
 */
package com.heyzap.android.net;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import android.util.Base64;
import com.loopj.android.http.RequestParams;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.heyzap.JSONObject;

public class HeyzapRequestParams extends RequestParams implements android.os.Parcelable {

	public HeyzapRequestParams() {
	}
	
	public HeyzapRequestParams(JSONObject params) {
		Iterator<String> paramKeys = params.keys();
		while(paramKeys.hasNext()) {
			String key = paramKeys.next();
			// optString stores each value in string form, so numbers and nested objects are put as
			// their text.
			this.put(key, params.optString(key));
		}
	}
	
	public HeyzapRequestParams(Map<String, String> source){
		super(source);
	}
	
	public HeyzapRequestParams(String key, String value){
		super(key, value);
	}
	
	/**
	 * putCompressable("log", s) stores a gzip of s's bytes in the default charset, Base64 encoded
	 * with flag 2 (NO_WRAP), under the key "log_gz64".
	 */
	public void putCompressable(String key, String bigString) throws IOException{
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        BufferedOutputStream gos = new BufferedOutputStream(new GZIPOutputStream(os),2048);
        gos.write(bigString.getBytes());
        // The compressed bytes are complete only after close(), which flushes the buffer and
        // writes the gzip trailer before os is read.
        gos.close();
        this.put(key+"_gz64", Base64.encodeToString(os.toByteArray(), 2));
        os.close();
	}
	
    /**
     * Sorting the encoded key=value pairs makes the key independent of parameter order, so "a=1&b=2"
     * and "b=2&a=1" give the same key. The key depends on which pairs occur.
     */
    public String getCacheKey() {
    	String[] pairs = getParamString().split("&");
    	Arrays.sort(pairs);

    	// Arrays.toString renders the sorted pairs as text such as "[a=1, b=2]".
    	return Arrays.toString(pairs);
    }
    
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		Bundle paramsBundle = new Bundle();
		// Only the string pairs in urlParams are written to the parcel.
		for (Map.Entry<String, String> entry : this.urlParams.entrySet()) {
			paramsBundle.putString(entry.getKey(), entry.getValue());
		}
		Bundle savedData = new Bundle();
		// Keeping the parameters in their own nested Bundle stops parameter names from clashing
		// with keys that subclasses add in saveExtraData.
		savedData.putBundle("paramsBundle", paramsBundle);
		this.saveExtraData(savedData);
		savedData.writeToParcel(dest, flags);	
	}

	public Map<String, String> toMap() {
		// Returns the live urlParams map, so changes made through it change these parameters.
		return urlParams;
	}


	public static final Parcelable.Creator<HeyzapRequestParams> CREATOR = new Parcelable.Creator<HeyzapRequestParams>() {
	
	public HeyzapRequestParams createFromParcel(Parcel in) {
	    return new HeyzapRequestParams(in);
	}
	
	public HeyzapRequestParams[] newArray(int size) {
	    return new HeyzapRequestParams[size];
	}
	};
	
	private HeyzapRequestParams(Parcel in) {
		this();
		// Reads back the outer Bundle that writeToParcel wrote, then refills urlParams from its
		// nested "paramsBundle".
		Bundle savedBundle = Bundle.CREATOR.createFromParcel(in);
		Bundle paramsBundle = savedBundle.getBundle("paramsBundle");
        for (String key : paramsBundle.keySet()) {
            urlParams.put(key, paramsBundle.getString(key));
        }
        this.loadExtraData(savedBundle);
	}
	
	/**
	 * Empty by default, and subclasses override both hooks together to carry extra state through a
	 * parcel.
	 */
	public void saveExtraData(Bundle savedData) {
		
	}
	
	public void loadExtraData(Bundle savedData) {
		
	}

}
