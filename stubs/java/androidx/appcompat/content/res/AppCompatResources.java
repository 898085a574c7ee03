// Stand-in for androidx.appcompat's AppCompatResources (its AAR needs its own generated R).
// A stand-in: getDrawable hands on to androidx.core's ContextCompat.getDrawable.
package androidx.appcompat.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public final class AppCompatResources {

    private AppCompatResources() { }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}
