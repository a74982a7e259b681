package app.core.data.forum;

/**
 * A category or a forum of a module; categories have parentId "-1".
 */
public class ForumItem {
    public String id;
    public String parentId;
    public String name;
    public String url;
    public boolean isCategory;
    public boolean accessible = true;
}
