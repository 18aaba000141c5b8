/*
 * Wraps an SqlConnection that stores JSON strings under keys, and parses what it reads back into
 * ContentJson; the ST_ constants are the keys that clearAllCache wipes.
 */
package id.go.garledor.simas.utils;

import java.util.ArrayList;
import java.util.List;

public class Storage {
	
	public final static String ST_USER				    = "user";
	public final static String ST_DASHBOARD		        = "dashboard";
    public final static String ST_INVENTARIS            = "inventaris";
    public final static String ST_PENGHAPUSAN 	        = "penghapusan";
	
	/**
	 * The field is static, so every Storage shares the connection set by the most recent
	 * constructor call.
	 */
	private static SqlConnection appDB;
	
	public Storage(SqlConnection appDB){
		this.appDB = appDB;
	}	
	/**
	 * setCurrentUser replaces any stored user; getCurrentUser returns null when none is stored,
	 * which HttpConnection checks before adding the token header.
	 */
	public void setCurrentUser 	 (String user ){	this.setDataReplace(user, Storage.ST_USER); }
	public ContentJson getCurrentUser(){				    return getData(Storage.ST_USER); }

	public void setData	(String data, String key) {	appDB.setContent(data, key); }
	public void setDataCurrentDate(String data, String key) {	appDB.setContentCurrentDate(data, key); }
	public ContentJson getData(String key){			    String d = appDB.getContent(key); return d != null ? new ContentJson(d) : null;	}
	public ContentJson getDataCurrentDate(String key){	String d = appDB.getContentCurrentDate(key); return d != null ? new ContentJson(d) : null;	}
	public int getDataSizeCurrentDate(String key){			    return appDB.getSizeStartWithCurrentDate(key);   }
	public int getDataSize(String key){			        return appDB.getSizeStartWith(key);   }

	public void setDataReplace(String data, String key){
		removeData(key);
		appDB.setContent(data, key);
	}

	public ArrayList<ContentJson> getDataAll(String key){
		return this.getDataAll(key, false);
	}

	/**
	 * The starts-with query always runs; with today set, its result is replaced by the
	 * current-date query. Returns null when the query gives null, otherwise one ContentJson per
	 * element's toString.
	 */
	public ArrayList<ContentJson> getDataAll(String key, boolean today){
		List d = appDB.getContentStartWith(key);

		if(today)
			d = appDB.getContentStartWithCurrentDate(key);

		ArrayList<ContentJson> ret = null;

		if(d != null){
			ret 				   = new ArrayList<>();
			for(int i=0; i<d.size(); i++){
				ret.add(new ContentJson(d.get(i).toString()));
			}
		}

		return ret;
	}

	public void removeData(String key){				appDB.removeContentAll(key); }
	public void removeDataStartWith(String key){ 	appDB.removeContentAllStartWith(key); }

	/**
	 * Runs both the exact-key and the starts-with removal for key.
	 */
	public void removeDataAll(String key){
		removeData(key);
		removeDataStartWith(key);
	}

	public void removeDataBeforeToday(String key){	appDB.removeContentBeforeCurrentAllStartWith(key); }

	public void clearAllCache() {
		removeDataAll(Storage.ST_USER);
        removeDataAll(Storage.ST_DASHBOARD);
        removeDataAll(Storage.ST_INVENTARIS);
        removeDataAll(Storage.ST_PENGHAPUSAN);
	}
}
