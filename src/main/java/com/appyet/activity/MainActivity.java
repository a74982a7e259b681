/*
 * Hosts the forum screens for a single module, whose id comes from an integer resource, under a
 * themed toolbar and a navigation bar with forums and conversations buttons. Each button replaces
 * the content frame's fragment and passes the module id in its arguments. A hosted fragment can
 * register an ActivityFragmentCallback to get back presses first. The activity also lets fragments
 * hide or show the app bar, and it handles conversation picks, which it reads from the shared
 * forum state.
 */
package com.appyet.activity;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.appyet.view.NavigationBar;
import com.daily.bible.verse.app.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.callback.ActivityFragmentCallback;
import app.data.model.ForumConversation;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumBrowseRootFragment;
import app.forum.browse.ForumConversationBoxFragment;

/**
 * The launcher: a toolbar over a content frame that the navigation bar switches between the
 * forum module's forums and conversations.
 */
public class MainActivity extends AppCompatActivity implements
        ForumBrowseFragment.ForumBrowseListener, ForumConversationBoxFragment.OnConversationSelectedListener {

    private ApplicationContext appContext;
    private View appBar;
    private ActivityFragmentCallback fragmentCallback;
    private long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appContext = (ApplicationContext) getApplicationContext();
        // Fixed for the build, so both screens this activity opens are for this one module.
        moduleId = getResources().getInteger(R.integer.forum_module_id);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar colour is the theme's action bar colour string, which Color.parseColor must
        // accept, e.g. "#3F51B5".
        toolbar.setBackgroundColor(Color.parseColor(appContext.themeManager.getThemeStyle().ActionBarBgColor));
        setSupportActionBar(toolbar);
        appBar = findViewById(R.id.app_bar);
        // Stored on the application object, where code outside this activity can reach it.
        appContext.navigationBar = new NavigationBar(findViewById(R.id.navigation_bar));

        findViewById(R.id.nav_forums).setOnClickListener(v -> showForums());
        findViewById(R.id.nav_conversations).setOnClickListener(v -> showConversations());
        // On recreation the fragment manager restores the previous fragment, so the forums screen
        // is added only on first launch.
        if (savedInstanceState == null) {
            showForums();
        }
    }

    public void showForums() {
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        show(new ForumBrowseRootFragment(), args);
    }

    public void showConversations() {
        // Without a callback, back presses on this tab go straight to the default behaviour, which
        // finishes the activity.
        fragmentCallback = null;
        findViewById(R.id.app_bar_search).setVisibility(View.GONE);
        getSupportActionBar().setTitle(R.string.conversations);
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        show(new ForumConversationBoxFragment(), args);
    }

    private void show(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        // replace is used without addToBackStack, so switching tabs leaves nothing for back to
        // return to.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    public void setFragmentCallback(ActivityFragmentCallback fragmentCallback) {
        this.fragmentCallback = fragmentCallback;
    }

    @Override
    public void onBackPressed() {
        // The callback gets the first chance: with one child back stack entry it pops that entry
        // and the activity stays; with none it returns false and the default runs.
        if (fragmentCallback == null || !fragmentCallback.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public boolean isToolbarShown() {
        return appBar.getVisibility() == View.VISIBLE;
    }

    /** Hides the toolbar and the search bar, then runs endAction when there is one. */
    public void hideToolbar(Runnable endAction) {
        // The app bar holds the toolbar and the search bar, so one visibility change hides both;
        // endAction runs right after, synchronously.
        appBar.setVisibility(View.GONE);
        if (endAction != null) {
            endAction.run();
        }
    }

    public void showToolbar(Runnable endAction) {
        appBar.setVisibility(View.VISIBLE);
        if (endAction != null) {
            endAction.run();
        }
    }

    /** Shows the conversation that the inbox stored in the forum state. */
    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        // The conversation comes from the shared forum state, which must be set before this call.
        ForumConversation conversation = appContext.forumState.selectedConversation;
        List<String> names = new ArrayList<String>();
        for (Object participant : conversation.participants.values()) {
            // Each participant map holds the username as UTF-8 bytes, decoded back here; e.g.
            // users u1 and u2 give the message "u1, u2", in the map's iteration order.
            names.add(new String((byte[]) ((HashMap<?, ?>) participant).get("username"),
                    StandardCharsets.UTF_8));
        }
        new AlertDialog.Builder(this).setTitle(conversation.title)
                .setMessage(String.join(", ", names))
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
