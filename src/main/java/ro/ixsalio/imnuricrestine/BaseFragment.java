package ro.ixsalio.imnuricrestine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;

import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BaseFragment extends Fragment {

    /**
     * Each side grows by padding, so 100x50 with padding 10 becomes 120x70 with the source's
     * config. A missing image (null) stays null.
     */
    public static Bitmap addPadding(Bitmap bitmap, int padding) {
        if (bitmap == null) return null;
        Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth() + padding * 2,
                bitmap.getHeight() + padding * 2, bitmap.getConfig());
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(bitmap, padding, padding, null);
        return outputBitmap;
    }

    /**
     * Fits the image inside the box and keeps its aspect ratio. If either bound is zero or
     * negative, or the image is null, the same object is returned unscaled. For example, 400x200
     * into 300x300 gives 300x150. The int casts truncate.
     */
    public static Bitmap resizePNG(Bitmap image, int maxWidth, int maxHeight) {
        if (image != null && maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) (maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) (maxWidth / ratioBitmap);
            }
            image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
            return image;
        } else {
            return image;
        }
    }

    /**
     * This is a blocking network call, and Android throws if it runs on the main thread. It
     * returns null on IOException, and also when the data can't be decoded.
     */
    public Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * An existing key keeps its first bitmap. A missing bitmap (null) is not cached.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap, LruCache<String, Bitmap> memCache) {
        if (bitmap != null && getBitmapFromMemCache(key, memCache) == null) {
            memCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key, LruCache<String, Bitmap> memCache) {
        return memCache.get(key);
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        return (int) (dp * displayMetrics.density + 0.5f);
    }

}
