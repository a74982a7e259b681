/*
 * One page of conversations, built by ForumService.getConversations.
 */
package app.data.model;

import java.util.List;

public class ConversationPage {
    public List<ForumConversation> conversations;
}
