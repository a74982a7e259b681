package com.appyet.data;

/**
 * A module of the app, as the resources define it.
 */
public class Module {
    public long id;
    public String name;
    /** The forum server's base URL. */
    public String url;
    public boolean restricted;
    public boolean searchEnabled;

    public String getName() {
        return name;
    }
}
