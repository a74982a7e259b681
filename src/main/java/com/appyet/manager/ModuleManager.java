/*
 * Builds the one forum module from integer, string and boolean resources when constructed, and
 * hands out that same object whenever its id is asked for.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.res.Resources;

import com.appyet.data.Module;
import com.daily.bible.verse.app.R;

/**
 * The app's modules, read from the resources (values/modules.xml).
 */
public class ModuleManager {
    private final Module forumModule = new Module();

    public ModuleManager(Context context) {
        Resources res = context.getResources();
        forumModule.id = res.getInteger(R.integer.forum_module_id);
        forumModule.name = res.getString(R.string.forum_module_name);
        forumModule.url = res.getString(R.string.forum_server_url);
        forumModule.restricted = res.getBoolean(R.bool.forum_module_restricted);
        forumModule.searchEnabled = res.getBoolean(R.bool.forum_module_search_enabled);
    }

    public Module getModule(long id) {
        // Every other id gives null, for example 0, which ForumSearchActivity passes when its
        // intent has no module extra, unless the resource id is itself 0.
        return id == forumModule.id ? forumModule : null;
    }
}
