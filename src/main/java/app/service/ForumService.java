/*
 * Talks to a module's forum server over HTTP at the module's base URL, and sends the module's
 * session token as an X-Token header when there is one. The raw categories and forums XML are
 * fetched by getXml, which throws on any status other than 200. Every other call goes through
 * call, which never throws and reports the outcome in a ServiceResult. Each typed method copies
 * the status and message with copy, then builds its data from the answer's XML root only on
 * success. ForumManager also uses parseXml and readText for its cached XML.
 */
package app.service;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import app.core.data.forum.ForumModule;
import app.data.model.ConversationPage;
import app.data.model.ForumConversation;
import app.data.model.ForumTopic;
import app.util.ErrorLogger;

/**
 * Client of a module's forum server. Answers are XML; a failed call answers
 * {@code <error>message</error>} with an error status.
 */
public class ForumService {

    /**
     * success is true only for an HTTP 200 whose body parsed, and data is null whenever success is
     * false.
     */
    public static class ServiceResult<T> {
        public boolean success;
        /** The server's error text when the call failed. */
        public String message;
        public T data;
    }

    public String getCategoriesXml(ForumModule module) throws IOException {
        return getXml(module, "/categories");
    }

    public String getForumsXml(ForumModule module) throws IOException {
        return getXml(module, "/forums");
    }

    public ServiceResult<List<ForumTopic>> getTopics(ForumModule module, String forumId) {
        // encode keeps ids with spaces or ampersands from breaking the query, e.g. "a b&c" becomes
        // "a+b%26c".
        return topics(call(module, "/topics?forum=" + encode(forumId), null));
    }

    public ServiceResult<List<ForumTopic>> searchTopics(ForumModule module, String query) {
        return topics(call(module, "/search?q=" + encode(query), null));
    }

    /** On success data is the session token. */
    public ServiceResult<String> signIn(ForumModule module, String username, String password) {
        // The credentials go in a POST body, not in the URL.
        ServiceResult<Element> r = call(module, "/signin",
                "username=" + encode(username) + "&password=" + encode(password));
        ServiceResult<String> result = copy(r);
        if (r.success) {
            // The token is an attribute of the answer's root element; a missing attribute gives an
            // empty string, which is still non-null.
            result.data = r.data.getAttribute("token");
        }
        return result;
    }

    public ServiceResult<ConversationPage> getConversations(ForumModule module, int page, int pageSize) {
        ServiceResult<Element> r = call(module, "/conversations?page=" + page + "&size=" + pageSize, null);
        ServiceResult<ConversationPage> result = copy(r);
        if (r.success) {
            result.data = new ConversationPage();
            result.data.conversations = new ArrayList<ForumConversation>();
            // getElementsByTagName searches all descendants, so conversation elements may sit at
            // any depth under the root.
            NodeList list = r.data.getElementsByTagName("conversation");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                ForumConversation c = new ForumConversation();
                c.id = e.getAttribute("id");
                c.title = e.getAttribute("title");
                c.authorId = e.getAttribute("author");
                // The updated attribute must be decimal milliseconds since the epoch; any other
                // text throws NumberFormatException, which escapes this method because call has
                // already returned.
                c.updateTime = new Date(Long.parseLong(e.getAttribute("updated")));
                c.participants = new HashMap<String, Object>();
                NodeList people = e.getElementsByTagName("participant");
                for (int j = 0; j < people.getLength(); j++) {
                    Element p = (Element) people.item(j);
                    HashMap<String, Object> participant = new HashMap<String, Object>();
                    // The username is stored as UTF-8 bytes, the form MainActivity decodes when it
                    // lists participants.
                    participant.put("username", p.getAttribute("username").getBytes(StandardCharsets.UTF_8));
                    // A missing icon attribute reads as an empty string, so icon_url is left out
                    // of the map rather than stored empty.
                    if (p.getAttribute("icon").length() > 0) {
                        participant.put("icon_url", p.getAttribute("icon"));
                    }
                    // Participants are keyed by id, so two elements with the same id keep only the
                    // later one.
                    c.participants.put(p.getAttribute("id"), participant);
                }
                result.data.conversations.add(c);
            }
        }
        return result;
    }

    /** recipients: usernames separated by commas. On success data is the new conversation's id. */
    public ServiceResult<String> newConversation(ForumModule module, String recipients, String title,
            String text) {
        ServiceResult<Element> r = call(module, "/conversations", "to=" + encode(recipients)
                + "&title=" + encode(title) + "&text=" + encode(text));
        ServiceResult<String> result = copy(r);
        if (r.success) {
            result.data = r.data.getAttribute("id");
        }
        return result;
    }

    public static Element parseXml(String xml) throws Exception {
        // Returns the root element; a null or malformed string makes the parser throw.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    public static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies up to 8 KB at a time until read signals the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The whole body is decoded as UTF-8 in one go, so multi-byte characters split across
            // reads stay intact.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }

    private ServiceResult<List<ForumTopic>> topics(ServiceResult<Element> r) {
        ServiceResult<List<ForumTopic>> result = copy(r);
        if (r.success) {
            result.data = new ArrayList<ForumTopic>();
            NodeList list = r.data.getElementsByTagName("topic");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                ForumTopic topic = new ForumTopic();
                topic.id = e.getAttribute("id");
                topic.title = e.getAttribute("title");
                topic.author = e.getAttribute("author");
                result.data.add(topic);
            }
        }
        return result;
    }

    /**
     * Only success and message carry over; data stays null for the caller to fill on success.
     */
    private static <T> ServiceResult<T> copy(ServiceResult<?> r) {
        ServiceResult<T> result = new ServiceResult<T>();
        result.success = r.success;
        result.message = r.message;
        return result;
    }

    private String getXml(ForumModule module, String path) throws IOException {
        HttpURLConnection connection = open(module, path, null);
        // Unlike call, this throws, so callers must handle IOException for any status other than
        // 200.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(path + ": HTTP " + connection.getResponseCode());
        }
        return readText(connection.getInputStream());
    }

    /** A GET, or a POST of the form when it is not null. */
    private ServiceResult<Element> call(ForumModule module, String path, String form) {
        ServiceResult<Element> result = new ServiceResult<Element>();
        try {
            HttpURLConnection connection = open(module, path, form);
            // Any status other than 200, e.g. 401 or 500, counts as failure, and the error stream
            // is read instead.
            result.success = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            Element root = parseXml(readText(result.success ? connection.getInputStream()
                    : connection.getErrorStream()));
            if (result.success) {
                result.data = root;
            } else {
                // For an answer such as <error>Not allowed</error>, the message becomes "Not
                // allowed".
                result.message = root.getTextContent();
            }
        } catch (Exception ex) {
            // Reached on network, timeout or parse errors, including a 200 whose body is not XML
            // after success was set true above, so success is reset here; message stays null.
            result.success = false;
            ErrorLogger.log(ex);
        }
        return result;
    }

    private HttpURLConnection open(ForumModule module, String path, String form) throws IOException {
        // The path, with its query string, is appended to the module's base URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(module.module.url + path).openConnection();
        // Timeouts of 5 s to connect and 10 s to read make a stalled server fail the call instead
        // of blocking it indefinitely.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        if (module.token != null) {
            connection.setRequestProperty("X-Token", module.token);
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Setting doOutput and writing the body make HttpURLConnection send a POST, and
            // getOutputStream connects implicitly.
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String encode(String value) {
        try {
            // Form encoding turns spaces into "+"; UTF-8 is always available, so the checked
            // exception is wrapped as unchecked.
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
