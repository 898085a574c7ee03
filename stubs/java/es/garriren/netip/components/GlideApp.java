// Stand-in for GlideApp, the class Glide generates from an app module (Glide comes only as AARs
// that need further AARs and resources). A stand-in: with(View).load(byte[]).into(ImageView) and
// clear(View), decoding with the platform's ImageDecoder (animated images too) or BitmapFactory.
package es.garriren.netip.components;

import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class GlideApp {

    private GlideApp() { }

    public static RequestManager with(View view) { return new RequestManager(); }

    public static final class RequestManager {

        public RequestBuilder load(byte[] bytes) { return new RequestBuilder(bytes); }

        public void clear(View view) {
            if (!(view instanceof ImageView)) return;
            ImageView imageView = (ImageView) view;
            runOnMain(imageView, () -> {
                Drawable drawable = imageView.getDrawable();
                if (drawable instanceof Animatable) ((Animatable) drawable).stop();
                imageView.setImageDrawable(null);
            });
        }
    }

    public static final class RequestBuilder {
        private final byte[] bytes;

        private RequestBuilder(byte[] bytes) { this.bytes = bytes; }

        public void into(ImageView view) throws IOException {
            Drawable drawable = decode(view);
            runOnMain(view, () -> {
                view.setImageDrawable(drawable);
                if (drawable instanceof Animatable) ((Animatable) drawable).start();
            });
        }

        private Drawable decode(ImageView view) throws IOException {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    return ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
                } catch (IOException e) {
                    // Formats ImageDecoder refuses still get a BitmapFactory try.
                }
            }
            android.graphics.Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) throw new IOException("Image can't be decoded");
            return new BitmapDrawable(view.getResources(), bitmap);
        }
    }

    private static void runOnMain(View view, Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else view.post(runnable);
    }
}
