package garnono.moigorod.views;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each font from the assets once and hands out the same Typeface afterwards.
 */
public class FontCache {
    private static final HashMap<String, Typeface> fontCache = new HashMap<>();

    public static synchronized Typeface get(String name, Context context) {
        Typeface typeface = fontCache.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), name);
            fontCache.put(name, typeface);
        }
        return typeface;
    }
}
