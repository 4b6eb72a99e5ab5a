package com.pelmetia.mobile.messages.messagedetail.ui;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelmetia.mobile.common.activity.BaseActivity;

/**
 * Base activity whose content is shown in a list view.
 */
public abstract class BaseListActivity extends BaseActivity {

    protected ListView listView;
    protected ListAdapter listAdapter;

    /**
     * Get the activity's list view widget.
     */
    protected ListView getListView() {
        // Looked up once by android.R.id.list and cached, so the layout must contain a ListView
        // with that id.
        if (listView == null) {
            listView = (ListView) findViewById(android.R.id.list);
        }
        return listView;
    }

    /**
     * Set the adapter of the activity's list view.
     */
    protected void setListAdapter(ListAdapter adapter) {
        // Resolves the list view first so an adapter can be set before any other lookup.
        listView = getListView();
        listView.setAdapter(adapter);
        listAdapter = adapter;
    }

}
