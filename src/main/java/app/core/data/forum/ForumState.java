package app.core.data.forum;

import app.data.model.ForumConversation;

/**
 * What one screen hands to another: the conversation last tapped in the inbox.
 */
public class ForumState {
    public ForumConversation selectedConversation;
}
