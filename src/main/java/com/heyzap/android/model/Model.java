/*
 * Base class for models. Its nested listener classes have empty callbacks, so subclasses override
 * only the outcome they care about. The static lookup hooks and getKey throw RuntimeException
 * unless a class supplies its own version.
 */
package com.heyzap.android.model;

public class Model {
    public static class OnRefreshListener {
        public void onSuccess(Model model) {}
        
        public void onFailure(Model model) {}
    }
    
    public static class OnPostResponseListener {
        public void onSuccess(Model model) {}
        
        public void onFailure(Model model) {}
    }
    
    /**
     * Because this method is static, the version that runs is chosen by the class named in the
     * call, not by the runtime type of an object.
     */
    public static String getEndpoint() {
    	throw new RuntimeException("You must override getEndpoint in model classes.");
    }
    public static String getQueryParam() {
    	throw new RuntimeException("You must override getQueryParam in model classes.");
    }
    public static String getJsonObjectName() {
    	throw new RuntimeException("You must override getJsonObjectName in model classes.");
    }
    public static String getObjectKeyName() {
    	throw new RuntimeException("You must override getObjectKeyName in model classes.");
    }
    public String getKey() {
    	throw new RuntimeException("You must override getKey in model classes.");
    }
}
