/*
 * Lists the session's templates and lets the user mark one of them as selected. A row tap clears
 * the selected flag on every template, sets it on those whose id matches the tapped one, then
 * refreshes the list. The Done button is wired to the caller's listener, which is left to read the
 * choice and close the dialog.
 */
package com.dormetia.dialog;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.adapters.TemplateListAdapter;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.enums.Constant;
import com.dormetia.support.Theme;

public class SelectTemplateDialog extends CustomDialog implements Constant {

    private TemplateListAdapter adapter;

    public SelectTemplateDialog(BaseActivity context, View.OnClickListener onClickListener) {
        super(App.getInstance(), context, 0, App.getInstance().getLayoutInflater().inflate(R.layout.dialog_select_template, null));
        ListView listView = customView.findViewById(R.id.listView);
        adapter = new TemplateListAdapter(App.getInstance());
        // The adapter holds the session's template list, so the flags changed on tap are the ones
        // it redraws.
        adapter.setItems(App.getInstance().getSession().getTemplates());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes the same session list the adapter was given.
                Theme selectedTheme = App.getInstance().getSession().getTemplates().get(position);

                for(Theme s : App.getInstance().getSession().getTemplates()) {
                    s.setSelected(false);

                    // Every template with the tapped id ends up selected and all others cleared.
                    if (s.getId() == selectedTheme.getId()) {
                        s.setSelected(true);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

        customView.findViewById(R.id.button_done).setOnClickListener(onClickListener);
    }
}
