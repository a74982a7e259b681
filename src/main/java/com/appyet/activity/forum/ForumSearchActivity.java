/*
 * Puts a ForumTopicFragment in search display mode into the browse frame, copying the module id
 * and the query from the starting intent into the fragment's arguments.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.daily.bible.verse.app.R;

import app.core.model.forum.DisplayMode;
import app.forum.browse.ForumTopicFragment;

/**
 * Lists the topics of the ARG_MODULE_ID module that match ARG_SEARCH_QUERY.
 */
public class ForumSearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_browse_root);
        // This runs only on first creation; after a recreate the fragment manager restores the
        // fragment with its arguments, so it is not built twice.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            // A missing query is passed on as null.
            args.putString("ARG_SEARCH_QUERY", getIntent().getStringExtra("ARG_SEARCH_QUERY"));
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.forum_browse_root_frame, fragment).commit();
        }
    }
}
