package app.data.model;

import java.util.Date;
import java.util.HashMap;

public class ForumConversation {
    public String id;
    public String title;
    public String authorId;
    public Date updateTime;
    /** Participant id to a map with "username" (byte[]) and "icon_url" (String). */
    public HashMap<String, Object> participants;
}
