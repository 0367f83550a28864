package com.dormetia.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import com.dormetia.App;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.logic.PhotoItem;
import com.jaltelix.cache.FileCache;
import com.jaltelix.util.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View360Manager 
 * Manages the vehicle item data for 360 degree view functionality.
 * This class handles caching and extracting of photos used for the 360 degree view.
 */
public class View360Manager {
	private static final String TAG = "View360Manager";
	
	/** Notify classes about the progress for caching of photos. */
	public interface View360Notifier {
		void notifier(int currentStep, int totalSteps);
		void completion();
	}

	private App app;
	private FileCache fileCache;

	private List<View360Item> outside = new ArrayList<View360Item>();
	private List<View360Item> trunk = new ArrayList<View360Item>();
	private List<View360Item> engine = new ArrayList<View360Item>();
	private List<View360Item> inside = new ArrayList<View360Item>();
	private List<View360Item> tire = new ArrayList<View360Item>();
	private List<View360Item> dashboard = new ArrayList<View360Item>();
	private List<View360Item> transmission = new ArrayList<View360Item>();
	private List<View360Item> compartment = new ArrayList<View360Item>();
	private List<View360Item> odometer = new ArrayList<View360Item>();
	
	private String image360FilePath;
	
	private List<PhotoItem> firstQuarterOutside = new ArrayList<PhotoItem>();
	private List<PhotoItem> secondQuarterOutside = new ArrayList<PhotoItem>();
	private List<PhotoItem> thirdQuarterOutside = new ArrayList<PhotoItem>();
	private List<PhotoItem> fourthQuarterOutside = new ArrayList<PhotoItem>();
	
	private int numberOfSequences;
	
	private int current, total;
	
	/**
	 * Setup the data using the JSON object that contains information for the vehicle item.
	 * @param vehicle The JSONObject representation including vehicle information.
	 * @throws JSONException If accessing data fails due to unknown keys.
	 */
	public void setupData(JSONObject vehicle) throws JSONException {
		// The app and file cache are taken here, so this method must run before cacheWithNotifier.
		app = App.getInstance();
		fileCache = app.getFileCache();
		
		populateArray(outside, vehicle.getJSONArray("outside"));
		populateArray(trunk, vehicle.getJSONArray("trunk"));
		populateArray(engine, vehicle.getJSONArray("engine"));
		populateArray(inside, vehicle.getJSONArray("inside"));
		populateArray(tire, vehicle.getJSONArray("tire"));
		populateArray(dashboard, vehicle.getJSONArray("dashboard"));
		populateArray(transmission, vehicle.getJSONArray("transmission"));
		populateArray(compartment, vehicle.getJSONArray("compartment"));
		populateArray(odometer, vehicle.getJSONArray("odometer"));
	}
	/**
	 * Populate the array from JSON data.
	 * @param ref The array that the photos get stored to.
	 * @param array The JSONArray where the data is pulled from.
	 * @throws JSONException If accessing data fails due to unknown keys.
	 */
	private void populateArray(List<View360Item> ref, JSONArray array) throws JSONException {
		// The list is cleared first, so calling this again replaces the earlier data instead of
		// appending to it. A missing key throws, which can leave earlier categories already
		// replaced.
		ref.clear();
		for (int i=0; i<array.length(); i++) {
			View360Item item360 = new View360Item(array.getJSONObject(i));
			ref.add(item360);
		}
	}
	
	/**
	 * Get a complete list of silhouette elements.
	 * @return All silhouette elements.
	 */
	public List<Silhouettable> getAllSilhouettes() {
		List<Silhouettable> list = new ArrayList<Silhouettable>();
		// The outside and inside lists are not included here.
		List<List<View360Item>> arrays = Arrays.asList(tire, trunk, engine, dashboard, transmission, compartment, odometer);
		
		for (List<View360Item> array: arrays) {
			for (Silhouettable sil: array) {
				list.add(sil);
			}
		}
		
		return list;
	}
	
	/**
	 * Cache corresponding photos using the FileCache in combination with a notifier for progress.
	 * @param notifier The notifier object for progress updates.
	 */
	public void cacheWithNotifier(final View360Notifier notifier) {
		current = 1;
		// The total counts all nine categories, which matches the number of progress posts made by
		// cacheArray.
		total = outside.size()+trunk.size()+engine.size()+inside.size()+tire.size()+dashboard.size()+transmission.size()+compartment.size()+odometer.size();
				
		// Downloads run in order on the job handler. The completion is posted to the UI handler
		// after every list has been processed, so it arrives after all progress posts.
		app.getJobHandler().post(new Runnable() {
			
			@Override
			public void run() {
				cacheArray(outside, notifier);
				cacheArray(trunk, notifier);
				cacheArray(engine, notifier);
				cacheArray(inside, notifier);
				cacheArray(dashboard, notifier);
				cacheArray(transmission, notifier);
				cacheArray(compartment, notifier);
				cacheArray(odometer, notifier);
				cacheArray(tire, notifier);
				
				app.getUiHandler().post(new Runnable() {
					
					@Override
					public void run() {
						notifier.completion();
					}
				});
			}
		});
	}
	/**
	 * Cache the whole array while using the notifier for progress updates.
	 * @param ref The array with the items.
	 * @param notifier The corresponding notifier.
	 */
	private void cacheArray(List<View360Item> ref, final View360Notifier notifier) {
		for (final View360Item item : ref) {
			// Progress is posted before the item's download starts. The counter is advanced on the
			// UI thread, so the steps arrive as 1 to total in posting order.
			app.getUiHandler().post(new Runnable() {
				
				@Override
				public void run() {
					notifier.notifier(current++, total);
				}
			});
			// Items whose key is already cached are skipped, but they still count as a progress
			// step.
			if (!fileCache.containsKey(item.getImageKey())) {
				// not cached, yet
				fileCache.downloadSync(item.getImageKey(), item.getUrl(), new FileCache.FileCacheCallback() {
					
					@Override
					public void onDownloadDone(String key, Bitmap bitmap) {
						
					}
				});
			}
		}
	}
	
	/**
	 * Get the cached outside photos.
	 * @return The array of items for the outside photos.
	 */
	public List<View360Item> getOutside() {
		return outside;
	}
	/**
	 * Get the cached trunk photos.
	 * @return The array of items for the trunk photos.
	 */
	public List<View360Item> getTrunk() {
		return trunk;
	}
	/**
	 * Get the cached engine photos.
	 * @return The array of items for the engine photos.
	 */
	public List<View360Item> getEngine() {
		return engine;
	}
	/**
	 * Get the cached inside photos.
	 * @return The array of items for the inside photos.
	 */
	public List<View360Item> getInside() {
		return inside;
	}
	/**
	 * Get the cached tire photos.
	 * @return The array of items for the tire photos.
	 */
	public List<View360Item> getTire() {
		return tire;
	}
	/**
	 * Get the cached dashboard photos.
	 * @return The array of items for the dashboard photos.
	 */
	public List<View360Item> getDashboard() {
		return dashboard;
	}
	/**
	 * Get the cached transmission photos.
	 * @return The array of items for the transmission photos.
	 */
	public List<View360Item> getTransmission() {
		return transmission;
	}
	/**
	 * Get the cached compartment photos.
	 * @return The array of items for the compartment photos.
	 */
	public List<View360Item> getCompartment() {
		return compartment;
	}
	/**
	 * Get the cached odometer photos.
	 * @return The array of items for the odometer photos.
	 */
	public List<View360Item> getOdometer() {
		return odometer;
	}

	/**
	 * Get the photos file path.
	 * @return The path for the photos.
	 */
	public String getImage360FilePath() {
		return image360FilePath;
	}

	/**
	 * Set the photos file path.
	 * @param image360FilePath The path for the photos.
	 */
	public void setImage360FilePath(String image360FilePath) {
		this.image360FilePath = image360FilePath;
	}
	
	class ExtractItem {
		Uri uri;
		Activity activity;
		int videoCount;
		
		public ExtractItem(Uri uri, Activity activity, int videoCount) {
			this.uri = uri;
			this.activity = activity;
			this.videoCount = videoCount;
		}
	}
	
	boolean extracting = false;
	List<ExtractItem> extractQueue = new ArrayList<ExtractItem>();
	
	/**
	 * Extract images from a video file.
	 * @param uri The uri of the video file from where the images get extracted.
	 * @param activity The activity from where the method gets called.
	 * @param videoCount The position of the video.
	 * @param completion The callback for completion.
	 */
	public synchronized void extract(final Uri uri, final Activity activity, final int videoCount, final ExtractCompletion completion) {
		// Only one extraction runs at a time. Calls made while busy are queued and run later, one
		// by one, with the completion passed to the call that is running. The flag and the queue
		// are used under this object's lock, by callers and by the finishing worker alike.
		if (extracting) {
			extractQueue.add(new ExtractItem(uri, activity, videoCount));
			return;
		}
		extracting = true;
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Log.d(TAG, "Extracting images");
				
				List<List<PhotoItem>> photoLists = Arrays.asList(firstQuarterOutside, secondQuarterOutside, thirdQuarterOutside, fourthQuarterOutside);
				// The videoCount value picks the target list and must be 0 to 3. Any other value
				// throws inside the worker thread.
				List<PhotoItem> photos = photoLists.get(videoCount);
				
				MediaMetadata media = MediaMetadata.instanceFor(uri, activity);
				if (media != null) {
					long duration = media.getDuration();
					Log.d(TAG, "Duration: "+duration);
					// A zero duration (probably a 0 time video) takes no frames below, and the
					// queue and the completion still go on at the end.
					// The step is a 120th of the duration, but it is never below 1: a duration
					// under 120 gives 0, so a fixed step of 300 is used. For example, a duration
					// of 50 gives a step of 300, and because the first frame time (100) is not
					// below 50, no frames are taken.
					long incrementFactor = duration/120;
					Log.d(TAG, "incrementFactor: "+incrementFactor);
					if (incrementFactor <= 0)
						incrementFactor = 300;
					Log.d(TAG, "incrementFactor: "+incrementFactor);
					
					// we want to cap images to 100
					long numberOfImages = duration/incrementFactor;
					// This raises the step one at a time until no more than 100 frames fit. For
					// example, a duration of 60000 starts with a step of 500, which gives 120
					// frames, and stops at a step of 600, which gives 100 frames.
					while (numberOfImages > 100) {
						incrementFactor++;
						numberOfImages = duration/incrementFactor;
					}
					Log.d(TAG, "incrementFactor: "+incrementFactor);
					Log.d(TAG, "numberOfImages: "+numberOfImages);
					System.out.println();
					
					int imgs = 0;
					long img = 100;
					// Frames are taken at 100, 100+step, and so on, as long as the time is below
					// the duration. A frame that fails to decode or save is skipped, so the photo
					// list can be shorter than numberOfImages.
					while (img < duration) {
						Bitmap bitmap = media.getFrameAtTime(img);
						if (bitmap != null) {
							Log.d(TAG, "Extracted size: "+bitmap.getWidth()+"x"+bitmap.getHeight());
							bitmap = ThumbnailUtils.extractThumbnail(bitmap, 1024, 576);
							String file = App.getInstance().newFileName("v360", MediaHelpers.MEDIA_TYPE_PICTURE, ""+img);
							if (ImageUtils.saveBitmap(bitmap, file)) {
								imgs++;
								photos.add(new PhotoItem(file));
								Log.d(TAG, "Extracted image saved to "+file);
							}
							else {
								Log.d(TAG, "Error saving extracted image.");
							}
						}
						else {
							Log.e(TAG, "Failed extracting bitmap");
						}
						
						img += incrementFactor;
					}
					Log.d(TAG, "Extract images done. imgs: "+imgs);
				}
				else {
					Log.e(TAG, "Error creating MediaMetadata");
				}
				
				Log.d(TAG, "Extract images done.");
				synchronized (View360Manager.this) {
					extracting = false;
					
					// Each finished extraction starts the next queued one. The completion fires only
					// once the queue is empty.
					if (extractQueue.size() > 0) {
						ExtractItem item = extractQueue.remove(0);
						extract(item.uri, item.activity, item.videoCount, completion);
					}
					else {
						// call completion
						completion.onExtractDone();
					}
				}
			}
		});
		t.setName("View360 Extract Photos");
		t.start();
	}
	
	public interface ExtractCompletion {
		void onExtractDone();
	}

	/**
	 * Get the first quarter items for the outside.
	 * @return Part of the array for outside that should be displayed.
	 */
	public List<PhotoItem> getFirstQuarterOutside() {
		// With 4 sequences each video has its own list. With 1 sequence, firstQuarterOutside is
		// cut into four equal parts, and with any other value into two. For example, 10 photos and
		// 1 sequence give an interval of 2, so this method returns indices 0 to 1 and the leftover
		// indices 8 to 9 are never returned.
		if (numberOfSequences == 4)
			return firstQuarterOutside;
		
		List<PhotoItem> photos = new ArrayList<PhotoItem>();
		int divisor = numberOfSequences == 1 ? 4 : 2;
		int interval = firstQuarterOutside.size()/divisor;
		
		for (int i=0; i<interval; i++) {
			photos.add(firstQuarterOutside.get(i));
		}
		
		return photos;
	}
	/**
	 * Get the second quarter items for the outside.
	 * @return Part of the array for outside that should be displayed.
	 */
	public List<PhotoItem> getSecondQuarterOutside() {
		if (numberOfSequences == 4)
			return secondQuarterOutside;
		
		List<PhotoItem> photos = new ArrayList<PhotoItem>();
		int divisor = numberOfSequences == 1 ? 4 : 2;
		int interval = firstQuarterOutside.size()/divisor;
		
		// With 2 sequences this returns the upper half of firstQuarterOutside. For example, 10
		// photos give indices 5 to 9.
		int maxUpper = numberOfSequences == 1 ? 2*interval : firstQuarterOutside.size();
		for (int i=interval; i<Math.min(firstQuarterOutside.size(), maxUpper); i++) {
			photos.add(firstQuarterOutside.get(i));
		}
		
		return photos;
	}
	/**
	 * Get the third quarter items for the outside.
	 * @return Part of the array for outside that should be displayed.
	 */
	public List<PhotoItem> getThirdQuarterOutside() {
		if (numberOfSequences == 4)
			return thirdQuarterOutside;
		
		List<PhotoItem> photos = new ArrayList<PhotoItem>();
		int divisor = numberOfSequences == 1 ? 4 : 2;
		// Outside the 1-sequence case, the third and fourth parts are the two halves of
		// secondQuarterOutside instead of slices of the first list.
		List<PhotoItem> prevArray = numberOfSequences == 1 ? firstQuarterOutside : secondQuarterOutside;
		int interval = prevArray.size()/divisor;
		
		int min = numberOfSequences == 1 ? 2*interval : 0;
		int maxUpper = numberOfSequences == 1 ? 3*interval : interval;
		for (int i=min; i<Math.min(prevArray.size(), maxUpper); i++) {
			photos.add(prevArray.get(i));
		}
		
		return photos;
	}
	/**
	 * Get the fourth quarter items for the outside.
	 * @return Part of the array for outside that should be displayed.
	 */
	public List<PhotoItem> getFourthQuarterOutside() {
		if (numberOfSequences == 4)
			return fourthQuarterOutside;
		
		List<PhotoItem> photos = new ArrayList<PhotoItem>();
		int divisor = numberOfSequences == 1 ? 4 : 2;
		List<PhotoItem> prevArray = numberOfSequences == 1 ? firstQuarterOutside : secondQuarterOutside;
		int interval = prevArray.size()/divisor;
		
		// With 1 sequence this returns the last full quarter. For example, 10 photos give indices
		// 6 to 7, and the remainder left by the integer division is dropped.
		int min = numberOfSequences == 1 ? 3*interval : interval;
		int maxUpper = numberOfSequences == 1 ? 4*interval : prevArray.size();
		for (int i=min; i<Math.min(prevArray.size(), maxUpper); i++) {
			photos.add(prevArray.get(i));
		}
		
		return photos;
	}
	
	/**
	 * Set the amount of sequences the data should be represented in.
	 * @param num The total number of sequences.
	 */
	public void setNumberOfSequences(int num) {
		numberOfSequences = num;
	}
	
	/**
	 * Released the stored photos and cleans up.
	 */
	public void clear() {
		firstQuarterOutside.clear();
		secondQuarterOutside.clear();
		thirdQuarterOutside.clear();
		fourthQuarterOutside.clear();
		
		// Only the silhouette categories have their photos released. The outside and inside items
		// keep theirs.
		List<List<View360Item>> arrays = Arrays.asList(tire, trunk, engine, dashboard, transmission, compartment, odometer);
		
		for (List<View360Item> array: arrays) {
			for (View360Item item: array) {
				item.setPhoto(null);
			}
		}
	}
}
