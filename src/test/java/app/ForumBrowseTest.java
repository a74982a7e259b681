/*
 * Drives MainActivity's forum screens against the server from AppTestCase: categories and forums,
 * topic lists, link rows, refresh, search, the scroll-driven bars, failures, and colours for
 * forums that need sign-in. Navigation goes through open, which clicks a row by name, and browse,
 * which waits for the shown list fragment to finish loading before it is read. Row names are
 * compared as they come, so &amp; stays encoded in them, while the action bar title is decoded.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.daily.bible.verse.app.R;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumManager;
import app.core.helper.BackgroundTask;
import app.data.model.ForumTopic;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumTopicFragment;

public class ForumBrowseTest extends AppTestCase {

    /** The forum list shown, once loaded. */
    private static ForumBrowseFragment browse(MainActivity activity) throws InterruptedException {
        // Both checks are needed: just after a click the old fragment may still be shown, or the
        // new one may still be loading. forumChild idles the looper on every poll.
        waitUntil(() -> forumChild(activity) instanceof ForumBrowseFragment
                && ((ForumBrowseFragment) forumChild(activity)).loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        return (ForumBrowseFragment) forumChild(activity);
    }

    private static List<String> names(ForumBrowseFragment fragment) {
        List<String> names = new ArrayList<String>();
        for (Object item : rows(fragment.listView)) {
            names.add(((ForumItem) item).name);
        }
        return names;
    }

    private static void open(ForumBrowseFragment fragment, String name) {
        // Positions given to performItemClick count header views, so the +1 skips the one header;
        // a name not in the list gives -1 and clicks position 0.
        fragment.listView.performItemClick(null, names(fragment).indexOf(name) + 1, 0);
    }

    private static List<String> topics(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (Object topic : rows(list)) {
            titles.add(((ForumTopic) topic).title);
        }
        return titles;
    }

    @Test
    public void startShowsTheModulesCategories() throws Exception {
        MainActivity activity = startMain();
        ForumBrowseFragment list = browse(activity);
        // The root shows the module's categories in this order.
        assertEquals(Arrays.asList("General", "Community"), names(list));
        assertEquals(View.VISIBLE, list.listView.getVisibility());
        assertEquals("Community Forum", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void categoryOpensItsForumsAndBackReturns() throws Exception {
        MainActivity activity = startMain();
        open(browse(activity), "General");
        assertEquals(Arrays.asList("News", "Help &amp; Support"), names(browse(activity)));
        // Back pops one forum level instead of closing the activity.
        activity.onBackPressed();
        assertEquals(Arrays.asList("General", "Community"), names(browse(activity)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void forumWithSubForumsShowsItselfFirstAndItsDecodedTitle() throws Exception {
        MainActivity activity = startMain();
        open(browse(activity), "General");
        open(browse(activity), "Help &amp; Support");
        ForumBrowseFragment help = browse(activity);
        // A forum with subforums lists itself first, so its own topics stay reachable from its
        // row.
        assertEquals(Arrays.asList("Help &amp; Support", "Android help"), names(help));
        // The title is a SpannableString because it carries a colour span.
        SpannableString title = (SpannableString) activity.getSupportActionBar().getTitle();
        assertEquals("Help & Support", title.toString());
        // a white action bar takes a black title
        assertEquals(Color.BLACK, title.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());

        // the forum itself opens its topics
        open(help, "Help &amp; Support");
        waitUntil(() -> forumChild(activity) instanceof ForumTopicFragment);
        ListView topics = forumChild(activity).getView().findViewById(R.id.list);
        // The adapter appears only once loading ends, so the list is read after that.
        waitUntil(() -> topics.getAdapter() != null);
        // This forum has no topics, so the empty view shows instead of rows.
        assertEquals(Arrays.asList(), topics(topics));
        assertEquals(View.VISIBLE, forumChild(activity).getView().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void leafForumListsItsTopics() throws Exception {
        MainActivity activity = startMain();
        open(browse(activity), "General");
        open(browse(activity), "News");
        waitUntil(() -> forumChild(activity) instanceof ForumTopicFragment);
        ListView topics = forumChild(activity).getView().findViewById(R.id.list);
        waitUntil(() -> topics.getAdapter() != null);
        assertEquals(Arrays.asList("Welcome to the forum", "Rules of the forum"), topics(topics));
        // Back from a topic list returns to the forum list it was opened from.
        activity.onBackPressed();
        assertEquals(Arrays.asList("News", "Help &amp; Support"), names(browse(activity)));
    }

    @Test
    public void topicsFailWithEmptyViewAndError() throws Exception {
        MainActivity activity = startMain();
        open(browse(activity), "General");
        ForumBrowseFragment general = browse(activity);
        // The server stops after General has loaded, so only the topic request fails.
        server.stop();
        open(general, "News");
        waitUntil(() -> forumChild(activity) instanceof ForumTopicFragment);
        View empty = forumChild(activity).getView().findViewById(R.id.empty);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowWithUrlOpensIt() throws Exception {
        MainActivity activity = startMain();
        open(browse(activity), "Community");
        open(browse(activity), "Website");
        // Robolectric records the start without running it; NEW_TASK is the flag that
        // ApplicationContext.startActivity adds to every intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void refreshAndPullFetchWhatTheServerAdded() throws Exception {
        MainActivity activity = startMain();
        ForumBrowseFragment list = browse(activity);
        // Lines are added after the first load, so Events and Prayer can only come from new
        // fetches: one made by the refresh menu item, the other by the pull callback onRefresh.
        addData("category|3|Events");
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitUntil(() -> names(list).contains("Events"));
        addData("category|4|Prayer");
        list.onRefresh();
        waitUntil(() -> names(list).contains("Prayer"));
    }

    @Test
    public void searchListsMatchingTopics() throws Exception {
        MainActivity activity = startMain();
        ForumBrowseFragment list = browse(activity);
        assertTrue(list.searchMenuItem.isVisible());
        // Submitting the query starts ForumSearchActivity rather than filtering this list. The
        // upper-case query still finds Favourite verses, so matching ignores case.
        list.searchView.setQuery("VERSES", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());

        // Robolectric only records started activities, so the search activity is built from the
        // captured intent to carry its extras.
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        ListView topics = search.findViewById(R.id.list);
        waitUntil(() -> topics.getAdapter() != null);
        assertEquals(Arrays.asList("Favourite verses"), topics(topics));
    }

    @Test
    public void searchBarShowsInMode2AndExpandsTheSearch() throws Exception {
        // Mode 2 is stored before startMain, as Settings reads the preference afresh on each call.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("search_bar_mode", 2).commit();
        MainActivity activity = startMain();
        ForumBrowseFragment list = browse(activity);
        TextView searchBar = activity.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, searchBar.getVisibility());
        searchBar.performClick();
        assertTrue(list.searchMenuItem.isActionViewExpanded());
    }

    @Test
    public void scrollingUpHidesToolbarAndNavigationBar() throws Exception {
        MainActivity activity = startMain();
        ForumBrowseFragment list = browse(activity);
        View navigationBar = activity.findViewById(R.id.navigation_bar);
        // The GONE and VISIBLE states checked here are the ones NavigationBar.hide and show set.
        list.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarShown());
        assertEquals(View.GONE, navigationBar.getVisibility());
        list.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(activity.isToolbarShown());
        assertEquals(View.VISIBLE, navigationBar.getVisibility());
    }

    @Test
    public void serverDownShowsEmptyViewAndError() throws Exception {
        // The server stops before the first start, so the very first load fails.
        server.stop();
        ForumBrowseFragment list = browse(startMain());
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keptForumsLoadAfterRestartWithoutServerUntilRefreshed() throws Exception {
        browse(startMain());
        server.stop();
        // A new ForumManager drops whatever the first one held. With the server down, the second
        // list can only come from what the first load kept.
        app.forumManager = new ForumManager(app, app.moduleManager, app.forumClient);
        ForumBrowseFragment list = browse(startMain());
        assertEquals(Arrays.asList("General", "Community"), names(list));

        // A refresh asks the server again, which fails, so the kept rows give way to the empty
        // view and the error toast.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitUntil(() -> list.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inaccessibleForumsDimOnceSignedIn() throws Exception {
        MainActivity activity = startMain();
        open(browse(activity), "Community");
        ForumBrowseFragment list = browse(activity);
        int moderators = names(list).indexOf("Moderators");
        // list.adapter has no header, unlike the ListView's positions, so the index from names
        // maps straight onto it. A null convertView gives a fresh row.
        TextView row = list.adapter.getView(moderators, null, list.listView).findViewById(R.id.title);
        assertEquals(app.getColor(R.color.theme_light_title), row.getCurrentTextColor());

        // Signs in through the forum manager; the same row, built again, changes from the title
        // colour to the footer colour.
        assertTrue(app.forumManager.signIn(1, "alice", "secret").success);
        row = list.adapter.getView(moderators, null, list.listView).findViewById(R.id.title);
        assertEquals(app.getColor(R.color.theme_light_footer), row.getCurrentTextColor());
    }
}
