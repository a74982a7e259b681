/*
 * Gives each Robolectric test a running forum server on the port of the app's forum_server_url.
 * The server reads a temporary copy of the stubs data file, which tests may append to without
 * changing the checked-in one. startServer runs before every test and stopServer after it. Tests
 * build MainActivity with startMain, use waitUntil to let background loads finish, and use
 * forumChild and rows to read what the screens show.
 */
package app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.daily.bible.verse.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ForumServer;

/** Runs the forum server stand-in on the app's server port over a copy of its data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ApplicationContext app;
    protected ForumServer server;
    protected Path data;

    @Before
    public void startServer() throws IOException {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        Path dir = Files.createTempDirectory("forum");
        data = dir.resolve("forum-data.txt");
        // Both paths are relative to the working directory of the test run; a missing stubs file
        // throws here and fails the test during setup.
        Files.copy(Paths.get("stubs/forum-data.txt"), data);
        Files.copy(Paths.get("stubs/avatar.png"), dir.resolve("avatar.png"));
        server = new ForumServer(port(), data);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected int port() {
        // The port comes from the same URL resource that ModuleManager gives the module, so app
        // and server agree; a URL without an explicit port gives -1.
        return URI.create(app.getString(R.string.forum_server_url)).getPort();
    }

    protected void addData(String line) throws IOException {
        // Appends one record per call, for example category|3|Events; later requests pick it up,
        // as the refresh test shows.
        Files.write(data, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    protected static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs whatever background work has posted to the main thread; the 20 ms sleep
            // lets that work go on between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition was false, and fail throws, which
            // ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The fragment in MainActivity's forum frame. */
    protected static Fragment forumChild(MainActivity activity) {
        // Idling first runs pending fragment transactions so the nested fragment is in place.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
    }

    /** The rows of a list, headers and footers left out. */
    @SuppressWarnings("unchecked")
    protected static <T> List<T> rows(ListView list) {
        List<T> rows = new ArrayList<T>();
        // Example: one header, 20 rows and one footer give getCount 22 and indices 1 to 20.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            rows.add((T) list.getItemAtPosition(i));
        }
        return rows;
    }
}
