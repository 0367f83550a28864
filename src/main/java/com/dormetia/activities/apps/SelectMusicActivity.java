/*
 * Lets the user preview seven bundled music tracks and add one as the soundtrack of the current
 * work video. Tapping a row copies that track's low-quality raw resource into storage, then
 * combines audio with the first current work item on the job handler. On success the combined file
 * replaces that work item and the screen closes. Each row's play/stop button sends message 1005
 * with its index. handleMessage turns 1005 into playback of the full-quality track and 1006 into a
 * reset of the playing row.
 */
package com.dormetia.activities.apps;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.helpers.StorageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SelectMusicActivity extends BaseActivity {

	private ListView listView;
	/**
	 * -1 means no row is playing; otherwise it holds the row index, 0 to 6, that shows the stop
	 * icon.
	 */
	private int playing;
	private AudioAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_music);

		playing = -1;

		listView = (ListView) findViewById(R.id.listView);

		adapter = new AudioAdapter();


		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Positions match the adapter's seven rows; each maps to the low-quality version
				// of the track.
				int resId = -1;
				switch (position) {
					case 0:
						resId = R.raw.successful_revolution_low;
						break;
					case 1:
						resId = R.raw.morning_moon_low;
						break;
					case 2:
						resId = R.raw.platinum_low;
						break;
					case 3:
						resId = R.raw.successful_team_low;
						break;
					case 4:
						resId = R.raw.ambience_low;
						break;
					case 5:
						resId = R.raw.sign_of_the_cross_low;
						break;
					case 6:
						resId = R.raw.step_into_the_sunshine_low;
						break;
				}

				// Any preview is stopped before the copy and the combining start.
				stopSound();

				String cacheSong = app.getNewAudioFileName();
				try {
					copyRAWtoSDCard(resId, cacheSong);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Copy exceptions are only printed, so the file's existence is the real failure
				// check; the error also shows the free storage space.
				if (!new File(cacheSong).exists()) {
					showError("Error copying resource audio to storage. \nStorage Available: " + StorageHelper.bytesToHuman(StorageHelper.getFreeExternalMemory()));
					return;
				}

				combineAudio(true, false);
			}
		});
	}

	public void closeAction(View view) {
		finish();
	}

	/**
	 * Copies in 1024-byte chunks until read returns no data. The finally block closes both streams
	 * even when the copy fails.
	 */
	private void copyRAWtoSDCard(int id, String path) throws IOException {
		InputStream in = getResources().openRawResource(id);
		FileOutputStream out = new FileOutputStream(path);

		byte[] buff = new byte[1024];
		int read = 0;

		try {
			while ((read = in.read(buff)) > 0) {
				out.write(buff, 0, read);
			}

			out.flush();
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Shows the progress message 1002 after one second. The actual work starts after two seconds
	 * on the job handler. When isSilence is true, no audio URI is passed.
	 */
	protected void combineAudio(final boolean rawAudio, final boolean isSilence) {
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				app.dispatchMessage(1002, "Combining audio...");
			}
		}, 1000L);

		app.getJobHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				final String file = app.newFileName("with_audio", MediaHelpers.MEDIA_TYPE_VIDEO);
				Uri audioUri = isSilence ? null : Uri.parse(app.getAudioFileName());
				try {
					MediaHelpers.addSoundTrack(Uri.parse(session.getCurrentWorkItems().get(0)), audioUri, rawAudio, file, SelectMusicActivity.this, new MediaHelpers.MediaProcessCallback() {
						@Override
						public void onSuccess() {
							session.setVideoCombined(file);
							session.setWithAudio(true);

							// Runs on the UI thread: it deletes the source audio and the original
							// video, then makes the combined file the only work item.
							SelectMusicActivity.this.uiHandler.post(new Runnable() {
								@Override
								public void run() {
									Helpers.deleteFile(app.getAudioFileName());
									Helpers.deleteFile(session.getCurrentWorkItems().get(0));

									session.getCurrentWorkItems().clear();
									session.getCurrentWorkItems().add(file);

									finish();
								}
							});
						}

						@Override
						public void onException(Exception e) {
							// A failure reported by the callback and an exception thrown by the
							// call are both sent as message 1001 with the error text.
							logError(e);
							app.dispatchMessage(1001, SelectMusicActivity.this.getResourceString(R.string.error_adding_sound_track) + "\n" + e.getMessage());
						}
					});
				} catch (Exception ex) {
					logError(ex);
					app.dispatchMessage(1001, SelectMusicActivity.this.getResourceString(R.string.error_adding_sound_track) + "\n" + ex.getMessage());
				} finally {
					// Message 1003 is sent however the call ends, so the progress display is
					// always told to finish.
					app.dispatchMessage(1003);
				}
			}
		}, 2000L);
	}

	public void onAudioStopped() {
		playing = -1;
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
			case 1005:
				// message.obj is the row index sent by the play button; here it selects the
				// full-quality track, not the low one used for combining.
				final int track = (int) message.obj;
				int resId = -1;
				switch (track) {
					case 0:
						resId = R.raw.successful_revolution;
						break;
					case 1:
						resId = R.raw.morning_moon;
						break;
					case 2:
						resId = R.raw.platinum;
						break;
					case 3:
						resId = R.raw.successful_team;
						break;
					case 4:
						resId = R.raw.ambience;
						break;
					case 5:
						resId = R.raw.sign_of_the_cross;
						break;
					case 6:
						resId = R.raw.step_into_the_sunshine;
						break;
				}

				playSound(resId);
				return true;
			case 1006:
				onAudioStopped();
				return true;
		}
		return super.handleMessage(message);
	}

	class AudioAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Fixed at seven rows, matching the seven tracks handled in the click and message
			// switches.
			return 7;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0l;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			// A new row view is inflated on every call, and the recycled view is ignored.
			view = app.getLayoutInflater().inflate(R.layout.item_dialog_audio, null);

			final ImageButton playPause = (ImageButton) view.findViewById(R.id.button_play);
			TextView track = (TextView) view.findViewById(R.id.track);

			track.setText("TRACK " + (position + 1));
			playPause.setTag(new Integer(position));
			playPause.setImageResource(R.drawable.ic_play_2x);

			if (playing == position) {
				playPause.setImageResource(R.drawable.ic_stop_2x);
			}

			playPause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Integer tag = (Integer) view.getTag();
					// Tapping the playing row clears the selection; tapping any other row marks
					// that row instead. Message 1005 is sent either way, and the list redraws so
					// the icons follow the playing field.
					if (playing == tag) {
						playing = -1;
					} else {
						playing = tag;
					}

					app.dispatchMessage(1005, tag);

					notifyDataSetChanged();
				}
			});

			return view;
		}
	}
}
