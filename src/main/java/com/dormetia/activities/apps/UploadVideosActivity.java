/*
 * Lists pending video uploads and sends them to the server one at a time. onCreate reads each file
 * in the app's to-upload list as JSON, marks it as v360 or not by its file name, and fills the
 * adapter in the same order. Tapping a row uploads that row. Upload-all starts at row 0, and after
 * each success clearItem removes the file, the row and the list entry, then starts row 0 again
 * until none are left. The two AsyncTasks differ only in the JSON key holding the metadata and in
 * the endpoint. Both show progress in the progress dialog and clear the item only on status
 * "success".
 */
package com.dormetia.activities.apps;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dormetia.R;
import com.dormetia.activities.adapters.UploadListAdapter;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.ProgressHttpEntityWrapper;
import com.dormetia.network.RestUtils;
import com.jaltelix.util.Crashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadVideosActivity extends BaseActivity
{
	private UploadListAdapter mAdapter;
	/**
	 * Index of the upload in flight; clearItem uses it to remove the same entry from the adapter
	 * and the app's list.
	 */
	private int uploadingPosition;
	/**
	 * When true, each successful upload starts the next one; any failure ends the chain, since
	 * clearItem is only reached on success.
	 */
	private boolean uploadAll = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_videos);
		uploadAll = false;
		((ImageButton)findViewById(R.id.btnBack)).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ListView listView = (ListView)findViewById(R.id.listViewVideos);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A single tap turns chain mode off, even if an upload-all was running.
				uploadAll = false;
				uploadPosition(position);
			}
		});
		// Items are added in the same order as app.getToUpload(), which keeps row indexes and list
		// indexes aligned.
		List<JSONObject> _jobUpload = new LinkedList<JSONObject>();
		for( File f: app.getToUpload() )
		{
			try {
				BufferedReader reader = new BufferedReader( new FileReader(f) );
				String line;
				String allText = "";
				while(( line = reader.readLine() )!=null)
				{
					// Lines are joined without separators; line breaks between JSON tokens are not
					// needed to parse it.
					allText += line;
				}
				JSONObject data = new JSONObject(allText);
				// For example, a file named "upload_v360_a.json" gets v360 true, and any other
				// name gets false.
				if (f.getName().startsWith("upload_v360"))
				{
					data.put("v360", true);
				}
				else
				{
					data.put("v360", false);
				}
				_jobUpload.add(data);
				reader.close();
			} catch (Exception e) {
				// Any read or parse failure logs the error, dispatches message 1001 with the
				// exception text and returns before the adapter is built, so nothing is listed.
				Crashlytics.log(Log.ERROR, TAG, e.getMessage());
				Log.e(TAG, null, e);
				app.dispatchMessage(1001, e.toString());
				return;
			}
		}
		mAdapter = new UploadListAdapter(app, this);
		mAdapter.setItems(_jobUpload);
		listView.setAdapter(mAdapter);
	}
	
	private void uploadPosition( int index )
	{
		// Adapter rows and the app's upload file list are kept at the same indexes; clearItem
		// depends on that. When loading failed in onCreate there is no adapter and nothing to upload.
		JSONObject data = mAdapter != null ? (JSONObject) mAdapter.getItem(index) : null;
		if( data==null )
			return;
		// The index is stored before the task starts, because clearItem reads it when the upload
		// finishes.
		uploadingPosition = index;
		app.dispatchMessage(1002, "Uploading...");
		boolean v360 = false;
		try {
			// When the flag cannot be read, v360 stays false and the normal upload is used.
			v360 = data.getBoolean("v360");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (v360)
		{
			new DoUploadV360().execute(data);
		}
		else
		{
			new DoUpload().execute(data);
		}
	}

	public void uploadAllAction(View view)
	{
		uploadAll = true;
		// Always starts at row 0; clearItem removes each finished row, so the next pending item
		// moves up into row 0.
		uploadPosition(0);
	}
	
	/**
	 * The order is: delete the file on disk, drop the adapter row, drop the list entry, all at the
	 * same index. After that the next upload starts only in upload-all mode and only if rows
	 * remain.
	 */
	private synchronized void clearItem()
	{
		Helpers.deleteFile(app.getToUpload().get(uploadingPosition).getAbsolutePath());
		mAdapter.removeItem(uploadingPosition);
		app.getToUpload().remove(uploadingPosition);
		if (uploadAll && mAdapter.getCount() > 0)
		{
			uploadPosition(0);
		}
	}
	
	private class DoUpload extends AsyncTask<JSONObject, Void, String> {

		@Override
		protected String doInBackground(JSONObject... args) {
			JSONObject data = args[0];
			try {
				// The item must hold a "compressedfile" path and a "metadata" object. A missing
				// key throws, is logged, and the task returns null.
				String compressed = data.getString("compressedfile");
				File toUpload = new File(compressed);
				JSONObject metadata = data.getJSONObject("metadata");
				FileBody uploadFileBody = new FileBody(toUpload);
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				// The request is multipart: the metadata JSON as a text part and the video file as
				// the file part.
				builder.addTextBody("PayloadMetaData", metadata.toString());
				builder.addPart("payload-data", uploadFileBody);
				return RestUtils.doPostFile(builder.build(), "https://admin.dealerapp.example/res-tful/android-video", session.getAuthorization(),
						new ProgressHttpEntityWrapper.ProgressCallback() {
							@Override
							public void progress(float progress) {
								// The float is truncated, so 99.7 shows "Uploading 99%". At
								// exactly 100 the text changes to "Processing".
								int percentage = (int) progress;
								setProgressDialogMessage("Uploading " + percentage + "%");
								if (percentage == 100) {
									setProgressDialogMessage("Processing");
								}
							}
						});
			} catch (Exception e) {
				Crashlytics.log(Log.ERROR, TAG, e.getMessage());
				Log.e(TAG, null, e);
			}
			// Null is returned after any failure in building or sending the request.
			return null;
		}
		
		@Override
		protected void onPostExecute(String response)
		{
			// The dialog is dismissed first, whatever the outcome.
			dismissProgressDialog();
			try {
				// A null or non-JSON response cannot be parsed here; the exception is only logged
				// and the item stays listed.
				JSONObject json = new JSONObject(response);
				if ("success".equalsIgnoreCase(json.getString("status"))) {
					clearItem();
				} else {
					app.dispatchMessage(1001, "Error uploading data to the server. Possible internet/bandwidth connection issues.");
				}
			}
			catch (Exception e)
			{
				Crashlytics.log(Log.ERROR, TAG, e.getMessage());
				Log.e(TAG, null, e);
			}
		}
	}

	private class DoUploadV360 extends AsyncTask<JSONObject, Void, String> {

		@Override
		protected String doInBackground(JSONObject... args) {
			JSONObject data = args[0];
			try {
				String compressed = data.getString("compressedfile");
				File toUpload = new File(compressed);
				// v360 items keep their metadata under "payload" instead of "metadata"; everything
				// else matches DoUpload apart from the endpoint.
				JSONObject metadata = data.getJSONObject("payload");
				Log.d(TAG, "File size: " + toUpload.length());
				Log.d(TAG, "Payload: \n" + metadata);
				FileBody uploadFileBody = new FileBody(toUpload);
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.addTextBody("PayloadMetaData", metadata.toString());
				builder.addPart("payload-data", uploadFileBody);
				return RestUtils.doPostFile(builder.build(), "https://admin.dealerapp.example/res-tful/view360v4", session.getAuthorization(),
						new ProgressHttpEntityWrapper.ProgressCallback() {
							@Override
							public void progress(float progress) {
								int percentage = (int) progress;
								setProgressDialogMessage("Uploading " + percentage + "%");
								if (percentage == 100) {
									setProgressDialogMessage("Processing");
								}
							}
						});
			} catch (Exception e) {
				Crashlytics.log(Log.ERROR, TAG, e.getMessage());
				Log.e(TAG, null, e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String response)
		{
			// Handled the same as DoUpload: the item is cleared on "success", otherwise message
			// 1001 is dispatched or the error is logged.
			dismissProgressDialog();
			try {
				JSONObject json = new JSONObject(response);
				if ("success".equalsIgnoreCase(json.getString("status"))) {
					clearItem();
				} else {
					app.dispatchMessage(1001, "Error uploading data to the server. Possible internet/bandwidth connection issues.");
				}
			}
			catch (Exception e)
			{
				Crashlytics.log(Log.ERROR, TAG, e.getMessage());
				Log.e(TAG, null, e);
			}
		}
	}
}
