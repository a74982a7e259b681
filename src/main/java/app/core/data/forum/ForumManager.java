/*
 * Caches one ForumModule per module id and holds the raw categories and forums XML of one module
 * at a time, both in memory and as files in the app's files directory. The expected order is
 * loadCachedForums, then saveForumData with freshly fetched XML when hasForumData is false, then
 * loadCategories before loadForums, because loadForums puts the module's categories at the head of
 * its forums list. Server calls go through ForumService with the cached ForumModule, so a token
 * stored by signIn is sent with later calls for that module. The methods that read or write the
 * XML fields or the module map are synchronized on the manager.
 */
package app.core.data.forum;

import android.content.Context;

import com.appyet.manager.ModuleManager;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.data.model.ConversationPage;
import app.data.model.ForumTopic;
import app.service.ForumService;

/**
 * Keeps the forum modules and their categories and forums. The server's categories XML and
 * forums XML are kept in memory and in the app's files, so they load without the server later.
 */
public class ForumManager {
    private final Context context;
    private final ModuleManager moduleManager;
    private final ForumService forumClient;
    /**
     * Filled lazily by getForumModule, and entries are never removed, so each module keeps its
     * loaded lists and token for the manager's lifetime.
     */
    private final HashMap<Long, ForumModule> forumModules = new HashMap<Long, ForumModule>();
    /** The module whose XML is kept below. */
    private long dataModuleId;
    /**
     * Null until loaded or saved, and null again after clearCategories; loadCategories parses it,
     * so it must be set before that call.
     */
    private String categoriesXml;
    /**
     * Null until loaded or saved, and null again after clearForums; loadForums parses it, so it
     * must be set before that call.
     */
    private String forumsXml;

    public ForumManager(Context context, ModuleManager moduleManager, ForumService forumClient) {
        this.context = context;
        this.moduleManager = moduleManager;
        this.forumClient = forumClient;
    }

    /**
     * Creates the ForumModule on first request, but only when the module manager knows the id;
     * otherwise it returns null and caches nothing, so a later request tries again.
     */
    public synchronized ForumModule getForumModule(long moduleId) {
        ForumModule forumModule = forumModules.get(moduleId);
        if (forumModule == null && moduleManager.getModule(moduleId) != null) {
            forumModule = new ForumModule(moduleManager.getModule(moduleId));
            forumModules.put(moduleId, forumModule);
        }
        return forumModule;
    }

    /**
     * A linear scan of the loaded list, which starts with the categories, so a category that
     * shares an id with a forum is found first; returns null when forums are not loaded or no id
     * matches.
     */
    public ForumItem getForum(long moduleId, String forumId) {
        List<ForumItem> forums = getForumModule(moduleId).forums;
        if (forums != null) {
            for (ForumItem forum : forums) {
                if (forum.id.equals(forumId)) {
                    return forum;
                }
            }
        }
        return null;
    }

    /** Reads the module's kept XML from the app's files into memory. */
    public synchronized void loadCachedForums(long moduleId) throws IOException {
        // Recorded first, so that a later saveForumData writes to this module's files.
        dataModuleId = moduleId;
        // read gives null for a missing file, so a module that was never saved leaves hasForumData
        // false.
        categoriesXml = read(file(moduleId, "categories"));
        forumsXml = read(file(moduleId, "forums"));
    }

    public synchronized boolean hasForumData() {
        return categoriesXml != null && forumsXml != null;
    }

    public synchronized void saveForumData(String categoriesXml, String forumsXml) throws IOException {
        this.categoriesXml = categoriesXml;
        this.forumsXml = forumsXml;
        // Memory is updated before the files, so if a write throws, the new XML is still in use
        // until the next load; the file names use the module of the last loadCachedForums.
        write(file(dataModuleId, "categories"), categoriesXml);
        write(file(dataModuleId, "forums"), forumsXml);
    }

    public synchronized void loadCategories(long moduleId) throws Exception {
        List<ForumItem> categories = new ArrayList<ForumItem>();
        // Finds category elements at any depth under the root; a null categoriesXml makes the
        // parse throw.
        NodeList list = ForumService.parseXml(categoriesXml).getElementsByTagName("category");
        for (int i = 0; i < list.getLength(); i++) {
            ForumItem category = item((Element) list.item(i));
            // Categories get parentId "-1" so they stand as top-level entries beside forums, whose
            // parentId comes from the XML.
            category.parentId = "-1";
            category.isCategory = true;
            categories.add(category);
        }
        getForumModule(moduleId).categories = categories;
    }

    /** Fills the module's forums with its categories followed by the forums of the kept XML. */
    public synchronized void loadForums(long moduleId) throws Exception {
        ForumModule forumModule = getForumModule(moduleId);
        List<ForumItem> forums = new ArrayList<ForumItem>();
        // When loadCategories has not run, the list holds only forums.
        if (forumModule.categories != null) {
            forums.addAll(forumModule.categories);
        }
        NodeList list = ForumService.parseXml(forumsXml).getElementsByTagName("forum");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            ForumItem forum = item(e);
            // getAttribute returns an empty string, not null, for a missing attribute, so parentId
            // and url are never null here.
            forum.parentId = e.getAttribute("parent");
            forum.url = e.getAttribute("url");
            // Only the literal value "false" blocks a forum; a missing attribute or any other
            // value, e.g. "0", leaves it accessible.
            forum.accessible = !"false".equals(e.getAttribute("accessible"));
            forums.add(forum);
        }
        // The list is replaced as a whole, so a caller holding the previous list does not see it
        // change.
        forumModule.forums = forums;
    }

    public synchronized void clearForums(long moduleId) {
        forumsXml = null;
        // The delete result is ignored, so a missing file is not an error; the in-memory list is
        // cleared too, so getForum returns null until the next load.
        file(moduleId, "forums").delete();
        getForumModule(moduleId).forums = null;
    }

    public synchronized void clearCategories(long moduleId) {
        categoriesXml = null;
        file(moduleId, "categories").delete();
        getForumModule(moduleId).categories = null;
    }

    public ForumService.ServiceResult<List<ForumTopic>> getTopics(long moduleId, String forumId) {
        return forumClient.getTopics(getForumModule(moduleId), forumId);
    }

    public ForumService.ServiceResult<List<ForumTopic>> searchTopics(long moduleId, String query) {
        return forumClient.searchTopics(getForumModule(moduleId), query);
    }

    /** Signs the module in when the server accepts the username and password. */
    public ForumService.ServiceResult<String> signIn(long moduleId, String username, String password) {
        ForumModule forumModule = getForumModule(moduleId);
        ForumService.ServiceResult<String> result = forumClient.signIn(forumModule, username, password);
        if (result.success) {
            // The token is kept on the shared ForumModule; ForumService sends it with every later
            // request for this module, and isLoggedIn turns true.
            forumModule.token = result.data;
        }
        return result;
    }

    public ForumService.ServiceResult<ConversationPage> getConversations(long moduleId, int page,
            int pageSize) {
        return forumClient.getConversations(getForumModule(moduleId), page, pageSize);
    }

    public ForumService.ServiceResult<String> newConversation(long moduleId, String recipients,
            String title, String text) {
        return forumClient.newConversation(getForumModule(moduleId), recipients, title, text);
    }

    private static ForumItem item(Element e) {
        ForumItem item = new ForumItem();
        item.id = e.getAttribute("id");
        item.name = e.getAttribute("name");
        return item;
    }

    private File file(long moduleId, String kind) {
        // E.g. module 12 and kind "forums" give forum_12_forums.xml in the files directory.
        return new File(context.getFilesDir(), "forum_" + moduleId + "_" + kind + ".xml");
    }

    private static String read(File file) throws IOException {
        // readText decodes the file as UTF-8 and closes the stream.
        return file.exists() ? ForumService.readText(new FileInputStream(file)) : null;
    }

    private static void write(File file, String text) throws IOException {
        // Overwrites any earlier file; the stream is closed even when the write fails.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
