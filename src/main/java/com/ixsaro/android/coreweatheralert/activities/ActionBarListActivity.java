/*
 * Gives an ActionBarActivity the list behaviour of ListActivity. Once a content view is set, it
 * finds the ListView with id android.R.id.list and sends that list's row clicks to
 * onListItemClick, which subclasses override.
 */
package com.ixsaro.android.coreweatheralert.activities;

import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * An ActionBarActivity that, like ListActivity, shows the ListView with the id @android:id/list
 * of its content view and passes row clicks to onListItemClick.
 */
public class ActionBarListActivity extends ActionBarActivity {

    private ListView listView;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // The layout must hold a ListView with id android.R.id.list, or findViewById gives null
        // and the next line throws. Because this runs after each setContentView, the field and
        // listener always follow the current layout.
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick((ListView) parent, v, position, id);
            }
        });
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Works only after a content view has been set, since listView stays null until
     * onContentChanged runs.
     */
    public void setListAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public ListAdapter getListAdapter() {
        return listView.getAdapter();
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
