/*
 * Checks the conversation inbox, the sign-in and new-conversation forms, paging and refresh
 * against the server from AppTestCase. Users are signed in straight through the forum manager
 * before MainActivity starts, and extra conversations are appended to the data copy as
 * pipe-separated lines before the inbox loads. submit fills a form's fields by position, so it
 * depends on the forms adding their fields in order with the button right after them.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.daily.bible.verse.app.R;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.data.model.ForumConversation;
import app.forum.browse.ForumConversationBoxFragment;
import app.util.DateUtils;

public class ForumConversationTest extends AppTestCase {

    private static ForumConversationBoxFragment openInbox(MainActivity activity) {
        // forumChild is called only for its looper idle, so the click's fragment transaction has
        // run before content_frame is read.
        activity.findViewById(R.id.nav_conversations).performClick();
        forumChild(activity);
        // The inbox sits straight in content_frame, not in the nested browse frame.
        return (ForumConversationBoxFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (Object conversation : rows(list)) {
            titles.add(((ForumConversation) conversation).title);
        }
        return titles;
    }

    /** Fills the form's fields in order and presses its button. */
    private static void submit(android.app.Activity form, String... values) {
        // The form's own views are the first child of the activity's content view.
        ViewGroup fields = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < values.length; i++) {
            ((EditText) fields.getChildAt(i)).setText(values[i]);
        }
        // With three values the button is child 3; passing fewer values than there are fields
        // would click a field instead.
        fields.getChildAt(values.length).performClick();
    }

    private MainActivity signedIn() {
        // Signing in before startMain makes the inbox load as a signed-in user.
        assertTrue(app.forumManager.signIn(1, "alice", "secret").success);
        return startMain();
    }

    @Test
    public void signedOutInboxShowsServerMessageAndNewGoesToSignIn() throws Exception {
        ForumConversationBoxFragment inbox = openInbox(startMain());
        // The text comes from the server's answer, not from the generic error message.
        waitUntil(() -> "Please sign in to see your conversations".equals(ShadowToast.getTextOfLatestToast()));
        // Without a session, the new-conversation item opens the sign-in form instead.
        inbox.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        assertEquals(ForumSignInActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInRefusesWrongPasswordThenSignsIn() throws Exception {
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class,
                new Intent().putExtra("ARG_MODULE_ID", 1L)).setup().get();
        submit(signIn, "alice", "wrong");
        waitUntil(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        // A refused sign-in leaves the module signed out and the form open for a second try.
        assertTrue(!app.forumManager.getForumModule(1).isLoggedIn());
        submit(signIn, "alice", "secret");
        waitUntil(signIn::isFinishing);
        assertTrue(app.forumManager.getForumModule(1).isLoggedIn());
    }

    /** The signed-in inbox over 22 more conversations, its first page loaded. */
    private ListView inboxOf22() throws Exception {
        for (int i = 0; i < 22; i++) {
            // The fifth field is a time in milliseconds, one lower for each i, so Old 0 is the
            // newest of these and Old 21 the oldest.
            addData("conversation|" + (100 + i) + "|2|Old " + i + "|" + (1600000000000L - i) + "|1,2|");
        }
        ListView list = openInbox(signedIn()).getView().findViewById(R.id.list);
        waitUntil(() -> list.getCount() > 0);
        return list;
    }

    /** Tells the list that its end shows. */
    private static void scrollToEnd(ListView list) {
        // Robolectric does not scroll, so the listener is called by hand with first visible 10,
        // visible count getCount()-10 and total getCount(), which puts the last row on screen.
        shadowOf(list).getOnScrollListener().onScroll(list, 10, list.getCount() - 10, list.getCount());
    }

    @Test
    public void inboxPagesTwentyAtATime() throws Exception {
        ListView list = inboxOf22();
        // The 2 conversations from the data file plus these 22 make 24. The first page holds 20,
        // and a footer shows that more may follow.
        assertEquals(20, rows(list).size());
        assertEquals(1, list.getFooterViewsCount());

        scrollToEnd(list);
        waitUntil(() -> rows(list).size() > 20);
        // The next page adds the other 4 and, being short of 20, removes the footer; Old 21 comes
        // last as the oldest.
        assertEquals(24, rows(list).size());
        assertEquals("Old 21", titles(list).get(23));
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void failedLaterPageKeepsTheLoadedConversations() throws Exception {
        ListView list = inboxOf22();
        // Stopping the server here fails only the later page; the list keeps its 20 rows and stays
        // visible.
        server.stop();
        scrollToEnd(list);
        waitUntil(() -> app.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(20, rows(list).size());
    }

    @Test
    public void cardShowsAuthorAvatarTimeAndTitle() throws Exception {
        // A time from today shows as a clock time and the fixed older one as a date, both in the
        // default time zone.
        Date now = new Date();
        addData("conversation|50|1|Today|" + now.getTime() + "|1,2|");
        // This line's title is empty, which hides the title view.
        addData("conversation|51|2||1710000000001|1,2|");
        ListView list = openInbox(signedIn()).getView().findViewById(R.id.list);
        waitUntil(() -> list.getCount() > 0);

        // Through the header-wrapping adapter, position 1 is the newest card and position 2 the
        // next one.
        View today = list.getAdapter().getView(1, null, list);
        assertEquals("alice", ((TextView) today.findViewById(R.id.conversationauthor)).getText().toString());
        assertEquals(DateUtils.formatTime(app, now, TimeZone.getDefault()),
                ((TextView) today.findViewById(R.id.conversationtime)).getText().toString());
        assertEquals("Today", ((TextView) today.findViewById(R.id.conversationtitle)).getText().toString());
        // Only the first card's author has an avatar, so only that card's image view gets a
        // controller.
        assertNotNull(((SimpleDraweeView) today.findViewById(R.id.usericon)).getController());

        View older = list.getAdapter().getView(2, null, list);
        assertEquals("bob", ((TextView) older.findViewById(R.id.conversationauthor)).getText().toString());
        assertEquals(DateUtils.formatDate(app, new Date(1710000000001L), TimeZone.getDefault()),
                ((TextView) older.findViewById(R.id.conversationtime)).getText().toString());
        assertEquals(View.GONE, older.findViewById(R.id.conversationtitle).getVisibility());
        assertNull(((SimpleDraweeView) older.findViewById(R.id.usericon)).getController());
    }

    @Test
    public void tapShowsTheConversation() throws Exception {
        ListView list = openInbox(signedIn()).getView().findViewById(R.id.list);
        waitUntil(() -> list.getCount() > 0);
        // Position 1, just after the header, is the newest conversation; its dialog shows that
        // conversation's title, and the message names a participant.
        list.performItemClick(null, 1, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Meeting on Sunday", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("carol"));
    }

    @Test
    public void refreshReloadsFromTheFirstPage() throws Exception {
        ForumConversationBoxFragment inbox = openInbox(signedIn());
        ListView list = inbox.getView().findViewById(R.id.list);
        waitUntil(() -> list.getCount() > 0);
        // The data file alone fills less than a page, so no footer shows.
        assertEquals(0, list.getFooterViewsCount());
        long now = System.currentTimeMillis();
        for (int i = 0; i < 20; i++) {
            // The times are one millisecond apart, so Newest 0 leads.
            addData("conversation|" + (60 + i) + "|3|Newest " + i + "|" + (now - i) + "|1,3|");
        }
        inbox.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // Refresh loads page one afresh, replacing the old rows: exactly the 20 newest, not 20
        // added to the 2 shown before.
        waitUntil(() -> rows(list).size() == 20);
        assertEquals("Newest 0", titles(list).get(0));

        // the first page is full again, so the list pages on
        assertEquals(1, list.getFooterViewsCount());
        scrollToEnd(list);
        // The second page brings back the 2 original conversations, making 22 in all.
        waitUntil(() -> rows(list).size() == 22);
    }

    @Test
    public void newConversationIsSentAndReloadsTheInbox() throws Exception {
        MainActivity activity = signedIn();
        ForumConversationBoxFragment inbox = openInbox(activity);
        ListView list = inbox.getView().findViewById(R.id.list);
        waitUntil(() -> list.getCount() > 0);
        inbox.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        // The inbox starts the form for a result, and the form is built from that same intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class,
                started.intent).setup().get();

        submit(form, "nobody", "Picnic", "Saturday?");
        // An unknown recipient is refused with the server's message, leaving the form open.
        waitUntil(() -> "Unknown recipient: nobody".equals(ShadowToast.getTextOfLatestToast()));
        submit(form, "bob", "Picnic", "Saturday?");
        waitUntil(form::isFinishing);
        assertEquals(1, shadowOf(form).getResultCode());

        // Robolectric does not deliver the form's result, so code 1 is handed to MainActivity by
        // hand, after which the inbox reloads.
        shadowOf(activity).receiveResult(started.intent, 1, null);
        waitUntil(() -> titles(list).contains("Picnic"));
        // The new conversation is the newest, so it comes first.
        assertEquals("Picnic", titles(list).get(0));
    }
}
