/*
 * A topic read from the id, title and author attributes of a topic element.
 */
package app.data.model;

public class ForumTopic {
    public String id;
    public String title;
    public String author;
}
