package com.tm.v.d.router;

import com.tm.prefs.AppPrefs;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps normalised MAC keys to router types and mirrors the Easybox and Fritzbox keys into AppPrefs
 * as "#"-joined lists.
 */
public class RouterDetector {

	public enum RouterType{
		FRITZBOX, EASYBOX, UNKNOWN, NOT_SUPPORTED;
	}

	private static RouterDetector instance;
	
	private HashMap<String, RouterType> macTypes = new HashMap<String, RouterType>();
	
	private RouterDetector(){
		initialize();
	}
	
	/**
	 * Created on the first call and reused afterwards.
	 */
	public static RouterDetector getInstance(){
		if(instance==null){
			instance = new RouterDetector();
		}
		return instance;
	}
	
	private void initialize(){
		if (macTypes == null || macTypes.isEmpty()){			
			populateDefaults();
		}
	}
	
	public void addMacType(String mac, RouterType type){
		if(mac == null)
			return;
		
		// Colons are stripped, so "00:04:0E:12:34:56" becomes "00040E123456". Anything that is not
		// 12 characters long afterwards is ignored.
		mac = mac.trim().replace(":", "");
		if(mac.length()!=12){
			return;
		}
		// The key keeps the first five characters and appends six zeros, e.g. "00040" + "000000".
		// An existing key keeps its first type.
		mac = mac.substring(0, 5) + "000000";
		if(mac != null && macTypes != null && !macTypes.containsKey(mac)){
			macTypes.put(mac, type);
		}
		
		// Persists even when no new key was added.
		save();
	}
	
	public RouterType getRouterType(String mac){
		if(mac==null)
			return RouterType.UNKNOWN;
		
		// Uses the same normalisation as addMacType, so both build identical keys. Null or a wrong
		// length gives UNKNOWN.
		mac = mac.trim().replace(":", "");
		if(mac.length()!=12){
			return RouterType.UNKNOWN;
		}
		
		mac = mac.substring(0, 5) + "000000";
		
		if(macTypes.containsKey(mac)){
			return macTypes.get(mac);
		} else {
			return RouterType.UNKNOWN;
		}
	}
	
	private void populateDefaults(){

		if(macTypes == null)
			macTypes = new HashMap<String, RouterType>();
		
		// An empty stored Easybox list means nothing is saved yet, so the built-in table is used
		// and persisted. Otherwise both stored lists are loaded instead of the table.
		if(AppPrefs.getOuiEasybox().length() == 0){
			macTypes.put("002308", RouterType.EASYBOX);
			macTypes.put("8A252C", RouterType.EASYBOX);
			macTypes.put("944A0C", RouterType.EASYBOX);
			macTypes.put("507E5D", RouterType.EASYBOX);
			macTypes.put("00264D", RouterType.EASYBOX);
			macTypes.put("00040E", RouterType.FRITZBOX);
			macTypes.put("00150C", RouterType.FRITZBOX);
			macTypes.put("001A4F", RouterType.FRITZBOX);
			macTypes.put("001C4A", RouterType.FRITZBOX);
			macTypes.put("001F3F", RouterType.FRITZBOX);
			macTypes.put("0024FE", RouterType.FRITZBOX);
			macTypes.put("0896D7", RouterType.FRITZBOX);
			macTypes.put("246511", RouterType.FRITZBOX);
			macTypes.put("3431C4", RouterType.FRITZBOX);
			macTypes.put("3481C4", RouterType.FRITZBOX);
			macTypes.put("5C4979", RouterType.FRITZBOX);
			macTypes.put("9CC7A6", RouterType.FRITZBOX);
			macTypes.put("BC0543", RouterType.FRITZBOX);
			macTypes.put("C02506", RouterType.FRITZBOX);
			macTypes.put("C80E14", RouterType.FRITZBOX);
			
			save();
		} else {
			addEntries(AppPrefs.getOuiEasybox(), RouterType.EASYBOX);
			addEntries(AppPrefs.getOuiFritzbox(), RouterType.FRITZBOX);
		}
	}
	
	private void addEntries(String ouisString, RouterType type){
		if(ouisString==null || ouisString.length()<=0)
			return;
		
		// Entries are "#"-separated. Empty pieces are skipped and existing keys are not
		// overwritten.
		String[] ouis = ouisString.split("#");
		if(ouis.length>0){
			for(String oui : ouis){
				if(oui.length()>0 && !macTypes.containsKey(oui)){
					macTypes.put(oui, type);					
				}
			}
		}
	}
	
	private void save(){
		if(macTypes==null||macTypes.isEmpty())
			return;
		
		StringBuilder easyboxOuis = new StringBuilder(256);
		StringBuilder fritzboxOuis = new StringBuilder(256);

		// At most 100 keys per type are written, and HashMap order decides which ones. Every key
		// is followed by "#", including the last.
		int max = 100;
		int fbCount = 0, ebCount = 0;
		for(Map.Entry<String,RouterType> e : macTypes.entrySet()){
	        if(e.getValue() == RouterType.EASYBOX && ebCount<max){
	        	easyboxOuis.append(e.getKey()).append("#");
	        	ebCount++;
	        } else if(e.getValue() == RouterType.FRITZBOX && fbCount<max){
	        	fritzboxOuis.append(e.getKey()).append("#");
	        	fbCount++;
	        }
	    }
		
		AppPrefs.setOuiEasybox(easyboxOuis.toString());
		AppPrefs.setOuiFritzbox(fritzboxOuis.toString());
	}
	
}
