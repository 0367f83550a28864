/*
 * Holds one silhouette's fields as parsed from a JSON object; the whole object is Serializable, so
 * it can be saved within larger serialized objects. imagePath does not come from JSON and stays
 * null until setImagePath is called.
 */
package com.dormetia.logic;

import android.graphics.Bitmap;

import com.dormetia.App;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Silhouette implements Serializable {
	private int id;
	private int stockId;
	private int silhouetteId;
	private String position;
	private String url;
	private String description;
	private String imagePath;
	
	public Silhouette(JSONObject silhouetteJson) throws JSONException{
		// id is required: getInt throws JSONException when it is missing, while the other keys
		// fall back to -1 or null.
		id = silhouetteJson.getInt("id");
		stockId = silhouetteJson.isNull("stock_id") ? -1 : silhouetteJson.getInt("stock_id");
		silhouetteId = silhouetteJson.isNull("silhouette_id") ? -1 : silhouetteJson.getInt("silhouette_id");
		position = (silhouetteJson.isNull("post_position")) ? null : silhouetteJson.getString("post_position");
		url = (silhouetteJson.isNull("url")) ? null : silhouetteJson.getString("url");
		description = (silhouetteJson.isNull("description")) ? null : silhouetteJson.getString("description");
	}
	
	public int getId(){
		return id;
	}
	
	public int getStockId(){
		return stockId;
	}
	
	public int getSilhouetteId(){
		return silhouetteId;
	}
	
	public String getPosition(){
		return position;
	}
	
	public String getUrl(){
		return url;
	}
	
	public String getDescription(){
		return description;
	}
	
	public String getImageKey(){
		// For id 42 this gives "42silhouette", the key getBitmap uses to look up the app's file
		// cache.
		return id + "silhouette";
	}
	
	public String getImagePath(){
		return imagePath;
	}
	
	public void setImagePath(String path){
		imagePath = path;
	}
	
	public Bitmap getBitmap(){
		return App.getInstance().getFileCache().getBitmap(getImageKey());
	}
}
