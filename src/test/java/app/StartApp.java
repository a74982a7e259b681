package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.appyet.activity.MainActivity;

import org.junit.Test;

import java.io.FileOutputStream;

import app.core.data.forum.ForumItem;
import app.core.helper.BackgroundTask;
import app.forum.browse.ForumBrowseFragment;

/**
 * The app's start (left out of the test run): the forum server stand-in, then MainActivity under
 * Robolectric; prints the title and the rows once the forum list has loaded and, where native
 * graphics run (-Drobolectric.graphicsMode=NATIVE), saves target/start.png.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        MainActivity activity = startMain();
        waitUntil(() -> forumChild(activity) instanceof ForumBrowseFragment
                && ((ForumBrowseFragment) forumChild(activity)).loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (Object row : rows(((ForumBrowseFragment) forumChild(activity)).listView)) {
            System.out.println("  " + ((ForumItem) row).name);
        }
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        }
    }
}
