/*
 * Keeps one shared registry that looks up an API key and a channel name by package name, plus a
 * push channel id kept between setPushChannelId and getPushChannelId. getInstance creates the maps
 * through init, so lookups assume that call came first.
 */
package com.lorrivel.snakerpg;

import java.util.HashMap;

public class ApiKeyList {
    private static ApiKeyList mInstance = null;
    private HashMap<String, String> keyList = null;
    private HashMap<String, String> channelList = null;
    private  String mChannelId = ""; 
    /**
     * Lazily builds the single instance and calls init before returning it, so both maps exist for
     * any lookup.
     */
    public static ApiKeyList getInstance(){
        if (mInstance == null) {
            mInstance = new ApiKeyList(); 
            mInstance.init();
        }
        return mInstance;
    }

    /**
     * Returns "" for an empty or unknown package name, so callers never receive null.
     */
    public String  getApiKeyByPackageName(String packageName){
        if( packageName.isEmpty() || packageName.equals("")){
            return "";
        }
        if (keyList.containsKey(packageName)) {
            return keyList.get(packageName);
        }else{
             return "";
        } 
    } 
    /**
     * Falls back to "develop" for an empty or unregistered package name.
     */
    public String  getChannelByPackageName(String packageName){
        if( packageName.isEmpty() || packageName.equals("")){
            return "develop";
        }
        if (channelList.containsKey(packageName)) {
            return channelList.get(packageName);
        }else{
             return "develop";
        } 
    }

    public    String   getPushChannelId(){
		return mChannelId;
    } 

    public   void    init( ){
        keyList  = new HashMap<String, String>();
        channelList = new HashMap<String, String>();
    } 

    public    void   setPushChannelId(String push_usr_id){
		mChannelId = push_usr_id;
    }
}
