/*
 * Holds a map from integer keys to lists of Silhouette objects and saves the whole manager to a
 * private file by serialization. save writes on a new thread and returns at once; the static load
 * reads on the calling thread and returns the stored manager, or a new empty one when the file is
 * missing or unreadable.
 */
package com.dormetia.logic;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;

public class SilhouettesManager implements Serializable {
	/**
	 * Declared as HashMap, which is Serializable, so the map is written along with the manager;
	 * the static fields are not written.
	 */
	private HashMap<Integer, List<Silhouette>> silhouettes;
	private final static String TAG = "SilhouettesManager";
	private final static String FILE_NAME = "silhouettes";
	
	public SilhouettesManager(){
		this.silhouettes = new HashMap<Integer, List<Silhouette>>();
	}
	
	/**
	 * Returns the live map, not a copy, so changes made through it are what the next save writes.
	 */
	public HashMap<Integer, List<Silhouette>> getSilhouettes(){
		return silhouettes;
	}
	
	public void save(final Context context){
		final Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				FileOutputStream fos = null;
				ObjectOutputStream out = null;
				try {
				    fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
				    out = new ObjectOutputStream(fos);
				    // The lock is the manager itself, so only code that also synchronizes on it is
				    // kept out while the map is written; other changes can cause a
				    // ConcurrentModificationException, which is only logged.
				    synchronized (SilhouettesManager.this) {
				    	out.writeObject(SilhouettesManager.this);
				    }
				} catch (IOException e) {
					Log.e(TAG, null, e);
				} catch (ConcurrentModificationException e){
					Log.e(TAG, "There was a problem saving at this time.", e);
				} finally {
					try {
						
						// out is closed before fos so its buffered bytes reach the file first.
						if (out != null)
			    			out.close();
						if (fos != null)
							fos.close();
						
					} catch (Exception e){
						Log.e(TAG, null, e);
					}
				}
			}
		});
		
		thread.setName(TAG);
		thread.start();
	}
	
	public static SilhouettesManager load(Context context){
		FileInputStream fis = null;
		ObjectInputStream in = null;
		try {
			fis = context.openFileInput(FILE_NAME);
			in = new ObjectInputStream(fis);
			return (SilhouettesManager) in.readObject();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Arquivo não foi encontrado. Provavelmente é a primeira vez que será salvo.");
		} catch (IOException e) {
			Log.e(TAG, null, e);
			// Unreadable data, including a bad cast caught below, is deleted so the next load
			// starts from a new empty manager.
			context.deleteFile(FILE_NAME);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, null, e);
			context.deleteFile(FILE_NAME);
		} catch (Exception e) {
			Log.e(TAG, null, e);
			context.deleteFile(FILE_NAME);
		} finally {
			try {
				if (in != null)
					in.close();
				if (fis != null)
					fis.close();
			} catch (Exception e) {
				Log.e(TAG, null, e);
			}
		}
		
		return new SilhouettesManager();
	}
}
