package app.core.model.forum;

/**
 * What ForumTopicFragment lists: a forum's topics, or the topics matching a search.
 */
public enum DisplayMode {
    Browse, Search
}
