package app.core.data.forum;

import com.appyet.data.Module;

import java.util.List;

/**
 * A forum module's server settings, its session and its loaded categories and forums
 * ({@link #forums} holds both).
 */
public class ForumModule {
    public final Module module;
    public List<ForumItem> categories;
    public List<ForumItem> forums;
    /** The session token, set once sign-in succeeds. */
    public String token;

    public ForumModule(Module module) {
        this.module = module;
    }

    public boolean isRestricted() {
        return module.restricted;
    }

    public boolean isSearchEnabled() {
        return module.searchEnabled;
    }

    public boolean isLoggedIn() {
        return token != null;
    }
}
