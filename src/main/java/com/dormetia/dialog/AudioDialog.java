/*
 * Shows seven audio track rows, each with a play/stop button, and tracks which single row counts
 * as playing. The adapter reads the shared playing index to pick each row's icon. A button tap
 * toggles that index, sends app message 1005 with the row index and redraws the list.
 * onAudioStopped lets outside code reset the index.
 */
package com.dormetia.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;

public class AudioDialog extends CustomDialog {

    /**
     * Index of the row showing the stop icon; -1 means no row, so every row shows play.
     */
    private int playing = -1;
    private ListView listView;
    private AudioAdapter adapter;

    public AudioDialog(App app, Context context, AdapterView.OnItemClickListener onItemClickListener) {
        super(app, context, R.string.select_audio_track, app.getLayoutInflater().inflate(R.layout.dialog_audio, null));
        listView = customView.findViewById(R.id.listView);
        adapter = new AudioAdapter();
        listView.setAdapter(adapter);
        // Row taps go to the caller's listener, while the play buttons inside rows handle their
        // own clicks.
        listView.setOnItemClickListener(onItemClickListener);
    }

    public void onAudioStopped() {
        playing = -1;
        adapter.notifyDataSetChanged();
    }

    class AudioAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and labelled from position + 1, so position 0
            // reads TRACK 1.
            View view = app.getLayoutInflater().inflate(R.layout.item_dialog_audio, null);
            ImageButton buttonPlay = view.findViewById(R.id.button_play);

            TextView textTrack = view.findViewById(R.id.track);
            textTrack.setText("TRACK " + (position + 1));

            // The position rides on the button so the click handler can tell which row was tapped.
            buttonPlay.setTag(new Integer(position));
            buttonPlay.setImageResource(R.drawable.ic_play_2x);
            if (playing == position) {
                buttonPlay.setImageResource(R.drawable.ic_stop_2x);
            }
            buttonPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer index = (Integer) v.getTag();

                    // Tapping the playing row clears the index; tapping any other row moves it
                    // there, e.g. playing 2, tap 4 gives 4. Message 1005 carries the tapped index
                    // either way.
                    if (playing == index) {
                        playing = -1;
                    } else {
                        playing = index;
                    }

                    app.dispatchMessage(1005, index);
                    adapter.notifyDataSetChanged();
                }
            });

            return view;
        }
    }
}
