/*
 * Browses a server-side video library as folders and files, or a user's intros and outros, inside
 * one dialog. load starts the request and calls showLoading. Each response or failure ends in
 * updateUI, which rebuilds the item rows. Entering a folder pushes it onto selectedFolders, and
 * the back button pops it to reload the parent. Selecting a file reports it and closes the dialog.
 * Play hides the dialog and hands the listener a callback that shows it again.
 */
package com.dormetia.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.logic.Session;
import com.dormetia.network.SessionManager;
import com.dormetia.network.requests.CustomVideoLibraryResponse;
import com.dormetia.network.requests.UserIntrosOutrosResponse;
import com.dormetia.support.AOVFile;

import java.util.ArrayList;
import java.util.List;

public class CustomVideoLibraryDialog extends CustomDialog {

    /**
     * Only load writes this, and only to true, so after one intros/outros load it stays set for
     * the dialog's lifetime.
     */
    private boolean wasIntroOutro;
    private final CustomVideoLibraryDialogListener listener;
    /**
     * Stack of folders the user has entered, innermost last; empty means the current view is a
     * root.
     */
    private List<AOVFile> selectedFolders;

    public interface CustomVideoLibraryDialogListener {
        void onFileSelected(AOVFile selectedFile);

        void onPlayVideo(AOVFile file, Runnable endCallback);
    }

    public CustomVideoLibraryDialog(Activity context, final CustomVideoLibraryDialogListener listener) {
        super(App.getInstance(), context, 0, App.getInstance().getLayoutInflater().inflate(R.layout.dialog_custom_video_library, null));
        this.listener = listener;
        this.selectedFolders = new ArrayList<>();

        // The back button starts invisible because nothing has been entered yet; updateUI shows it
        // when there is somewhere to go back to.
        customView.findViewById(R.id.button_back).setVisibility(View.INVISIBLE);

        customView.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        customView.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the innermost folder and loads the folder it sits in, e.g. entering folder
                // id 5 from root 0 pushes it, and back loads its getIdFolder, 0. With the stack
                // empty, back returns to the intros/outros view only if that view was visited.
                if (selectedFolders.size() > 0) {
                    AOVFile f = selectedFolders.remove(selectedFolders.size() -1);
                    load(f.getIdFolder().intValue(), false);
                } else if (wasIntroOutro) {
                    load(0, true);
                }
            }
        });

        customView.findViewById(R.id.text_no_items_to_show).setVisibility(View.GONE);

        customView.findViewById(R.id.button_custom_video_library).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps from the intros/outros view to the library root; the stack is not cleared
                // here.
                load(0, false);
            }
        });
    }

    /**
     * Folder is only used for library loads; intros/outros are fetched for the session user
     * instead.
     */
    public void load(long folder, final boolean introOutro) {

        if (introOutro) {
            wasIntroOutro = true;
        }

        Session session = app.getSession();
        showLoading(introOutro);

        if (introOutro) {
            SessionManager.shared().getIntrosOutros(session.getUser().getId(), "", new SessionManager.RequestCallback<UserIntrosOutrosResponse>() {
                @Override
                public void onResponse(UserIntrosOutrosResponse response) {
                    updateUI(response.getFiles(), introOutro);
                }

                @Override
                public void onFailure(Throwable t) {
                    t.printStackTrace();
                    // A failed request is shown as an empty list, so the user sees the empty-state
                    // text rather than an endless spinner.
                    updateUI(new ArrayList<AOVFile>(), introOutro);
                }
            });
        } else {
            SessionManager.shared().getCustomVideoLibrary(folder, "", new SessionManager.RequestCallback<CustomVideoLibraryResponse>() {
                @Override
                public void onResponse(CustomVideoLibraryResponse response) {
                    updateUI(response.getFiles(), introOutro);
                }

                @Override
                public void onFailure(Throwable t) {
                    t.printStackTrace();
                    updateUI(new ArrayList<AOVFile>(), introOutro);
                }
            });
        }
    }

    private void showLoading(boolean introOutro) {
        // The button into the library is visible only while showing intros/outros. The old rows
        // are cleared and the progress bar is shown until updateUI runs.
        customView.findViewById(R.id.button_custom_video_library).setVisibility(introOutro ? View.VISIBLE : View.GONE);
        customView.findViewById(R.id.text_no_items_to_show).setVisibility(View.GONE);
        LinearLayout layoutItems = customView.findViewById(R.id.layout_items);
        layoutItems.removeAllViews();

        customView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    public void updateUI(List<AOVFile> files, final boolean introOutro) {
        TextView textItemsToShow = customView.findViewById(R.id.text_no_items_to_show);

        if (files.size() == 0) {
            if (introOutro) {
                textItemsToShow.setText("No Intros or Outros");
            } else {
                textItemsToShow.setText("No items to show");
            }
        }

        // The empty-state text is visible only for an empty list, worded by whether intros/outros
        // or library items were asked for.
        textItemsToShow.setVisibility(files.size() > 0 ? View.GONE : View.VISIBLE);
        customView.findViewById(R.id.progress_bar).setVisibility(View.GONE);

        // Back is shown inside any entered folder, or at the library root when the user arrived
        // there from intros/outros.
        if (selectedFolders.size() > 0) {
            customView.findViewById(R.id.button_back).setVisibility(View.VISIBLE);
        } else {
            customView.findViewById(R.id.button_back).setVisibility(View.INVISIBLE);

            if(!introOutro && wasIntroOutro) {
                customView.findViewById(R.id.button_back).setVisibility(View.VISIBLE);
            }
        }

        LinearLayout layoutItems = customView.findViewById(R.id.layout_items);
        layoutItems.removeAllViews();

        for (AOVFile f : files) {
            String name = f.getName();

            View view = app.getLayoutInflater().inflate(R.layout.list_item_custom_video_library_dialog, null);
            ImageView imageFolder = view.findViewById(R.id.image_folder);
            // Folders show the folder icon and hide play; files show play and hide the icon.
            imageFolder.setVisibility(f.getFolder() ? View.VISIBLE : View.INVISIBLE);

            TextView textName = view.findViewById(R.id.text_name);
            textName.setText(name);

            final ImageButton buttonPlay = view.findViewById(R.id.button_play);
            buttonPlay.setVisibility(f.getFolder() ? View.INVISIBLE : View.VISIBLE);

            buttonPlay.setTag(f);
            buttonPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is hidden while the video plays; the listener runs the callback
                    // to show it again when playback ends.
                    mDialog.dismiss();
                    listener.onPlayVideo((AOVFile) v.getTag(), new Runnable() {
                        @Override
                        public void run() {
                            mDialog.show();
                        }
                    });
                }
            });

            view.findViewById(R.id.button_select).setTag(f);
            view.findViewById(R.id.button_select).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AOVFile f = (AOVFile) v.getTag();

                    // A file ends the dialog with onFileSelected. A folder is pushed onto the
                    // stack before loading its contents, so back can return from it.
                    if (!f.getFolder()) {
                        listener.onFileSelected((AOVFile) v.getTag());
                        dismiss();
                    } else {
                        selectedFolders.add(f);
                        load(f.getId().intValue(), false);
                    }
                }
            });

            layoutItems.addView(view);
        }
    }
}
