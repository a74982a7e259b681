package app.core.helper;

import android.content.Context;
import android.text.Html;

public class ForumTitleFormatter {

    /**
     * A module or forum name as a title: forum names carry HTML entities, which are decoded.
     */
    public static String format(Context context, String name) {
        return Html.fromHtml(name, Html.FROM_HTML_MODE_LEGACY).toString();
    }
}
