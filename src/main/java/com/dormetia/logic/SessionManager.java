/*
 * Keeps one Session in a private app file using Java serialization and reads it back. save hands
 * the write to a new thread that holds a class-wide lock and also locks the session while it is
 * written; load reads on the calling thread and returns a new Session when the file is missing or
 * unreadable, deleting the file when it is unreadable. exists only proves that the file opens and
 * starts with a valid stream header. isSessionValid checks a Session's required fields and that
 * every image path it refers to still exists on disk.
 */
package com.dormetia.logic;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dormetia.helpers.Helpers;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ConcurrentModificationException;

public class SessionManager {
	private final static String TAG = "SessionManager";
	private final static String FILE_NAME = "aov.data";
	
	public SessionManager(){
		
	}
	
	/**
	 * Returns at once; the write runs on its own thread, so the file may not be written yet when
	 * this returns, and failures are only logged. Writes run one at a time, so two saves in quick
	 * succession do not write the file together.
	 */
	public void save(final Context context, final Session session){
		final Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				// The lock is on the class, not the instance, so saves from different
				// SessionManager objects also wait for each other.
				synchronized (SessionManager.class) {
					FileOutputStream fos = null;
					ObjectOutputStream out = null;
					try {
					    // MODE_PRIVATE replaces any earlier file, so a save that fails partway can
					    // leave a truncated file, which load then deletes.
					    fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
					    out = new ObjectOutputStream(fos);
					    // This only keeps out code that also synchronizes on the session; any
					    // other change to its collections during serialization throws
					    // ConcurrentModificationException, which is only logged.
					    synchronized (session) {
					    	out.writeObject(session);
					    }
					} catch (IOException e) {
						Log.e(TAG, null, e);
					} catch (ConcurrentModificationException e){
						Log.e(TAG, "There was a problem saving at this time.", e);
					} finally {
						// out is closed first so that its buffered bytes are flushed into fos
						// before fos closes.
						try {
							
							if (out != null)
				    			out.close();
							if (fos != null)
								fos.close();
							
						} catch (Exception e){
							Log.e(TAG, null, e);
						}
					}
				}
			}
		});
		
		thread.setName(TAG);
		thread.start();
	}
	
	public Session load(Context context){
		FileInputStream fis = null;
		ObjectInputStream in = null;
		try {
			fis = context.openFileInput(FILE_NAME);
			in = new ObjectInputStream(fis);
			// A file that holds some other type fails this cast with ClassCastException; the
			// general catch below then deletes the file.
			return (Session) in.readObject();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Arquivo não foi encontrado. Provavelmente é a primeira vez que será salvo.");
		} catch (IOException e) {
			Log.e(TAG, null, e);
			// Unreadable or outdated data is removed, so the next load finds no file instead of
			// failing again.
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
		
		// Reached after any failure, including a missing file, so callers get a new Session
		// instead of null.
		return new Session();
	}
	
	public void delete(Context context){
		try {
			context.deleteFile(FILE_NAME);
		} catch (Exception e) {
			Log.e(TAG, null, e);
		}
	}
	
	/**
	 * Unlike load, this never deletes the file and never reads the object, so it can return true
	 * for a file that load still rejects.
	 */
	public boolean exists(Context context){
		FileInputStream fis = null;
		ObjectInputStream in = null;
		try {
			fis = context.openFileInput(FILE_NAME);
			in = new ObjectInputStream(fis);
			//If the stream header can be read
			return true;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Arquivo não foi encontrado.");
		} catch (IOException e) {
			Log.e(TAG, null, e);
		} catch (Exception e){
			Log.e(TAG, null, e);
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
		
		return false;
	}

	public boolean isSessionValid(Session session, Activity activity){
		Log.d(TAG, "isSessionValid");

		// A selected app that is neither AOV nor CMA, null included, needs a repair item; AOV and
		// CMA instead need both a dealer and a current stock item.
		if ((session.getSelectedApp() != Session.App.AOV && session.getSelectedApp() != Session.App.CMA) && session.getRepairItem() == null){
			return false;
		} else if ((session.getSelectedDealer() == null || session.getCurrentStockItem() == null) && (session.getSelectedApp() == Session.App.CMA || session.getSelectedApp() == Session.App.AOV)){
			return false;
		}

		//Verifica se as imagens ainda existem
		if (session.getCurrentWorkItems() == null || session.getCurrentWorkItems().size() == 0)
			return false;

		//Verifica se as imagens ainda estão no cache da sessão
		for (String path : session.getCurrentWorkItems()){
			// Every work item must exist; the first missing path is logged and makes the session
			// invalid.
			if (Helpers.fileExistsAtPath(path))
				continue;

			Log.e(TAG, "missing: " + path);
			return false;
		}

		// Additional and silhouette pictures may be null and are then skipped, but any entry
		// present must have its file on disk.
		if (session.getAdditionalPictures() != null){
			for (PhotoItem photo : session.getAdditionalPictures()){
				if (Helpers.fileExistsAtPath(photo.getPath()))
					continue;

				Log.e(TAG, "missing: " + photo.getPath());
				return false;
			}
		}

		if (session.getSilhouettePictures() != null){
			for (Silhouette silhouette : session.getSilhouettePictures().values()){
				if (Helpers.fileExistsAtPath(silhouette.getImagePath()))
					continue;

				Log.e(TAG, "missing: " + silhouette.getImagePath());
				return false;
			}
		}

		return true;
	}
}
