/*
 * Tints a menu item's icon with a colour resource.
 */
package app.core.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuIconTinter {

    /**
     * Tints the item's icon with the colour resource colorResId.
     */
    public static void tint(Context context, MenuItem item, int colorResId) {
        // mutate gives the drawable its own state, so the tint does not spread to other users of
        // the same icon resource.
        Drawable icon = DrawableCompat.wrap(item.getIcon()).mutate();
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorResId));
        item.setIcon(icon);
    }
}
