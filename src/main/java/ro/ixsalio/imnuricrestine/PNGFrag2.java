/*
 * Fragment that shows one zoomable hymn image, picked by the number passed to getInstance, over a
 * blur and progress overlay. onCreateView wires the views, reads that number and builds the memory
 * cache, then starts loadImage on a new thread. loadImage takes the bitmap from the cache or the
 * network, pads and may resize it, then posts either the image or the error view back to the UI
 * thread. The shared preferences decide the size cap and the colour tint.
 */
package ro.ixsalio.imnuricrestine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import com.github.mmin18.widget.RealtimeBlurView;
import com.ortiz.touchview.TouchImageView;

public class PNGFrag2 extends BaseFragment {

    private static final String TAG = "PNGFrag2";

    private RealtimeBlurView blurView;
    private ProgressBar circleLoader;
    private TouchImageView imageView2;
    private ImageView imageViewE;
    /**
     * The full image address is PNGURL + PNGSIZE + number, and that same string is the
     * memory-cache key.
     */
    private final String PNGSIZE = "l/";
    private final String PNGURL = "https://media-host.example:15678/png/";
    private String cantarePNG2 = null;

    /**
     * A new cache is built on each onCreateView, so a hit can only come from an earlier load held
     * by the same cache object.
     */
    private LruCache<String, Bitmap> memoryCache;

    static SharedPreferences settings;
    static SharedPreferences.Editor editor;

    final String PNGERR3 = "ro.ixsalio.imnuricrestine.PNGERR3";
    final String PACKAGE = "ro.ixsalio.imnuricrestine";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.png_frag2, container, false);

        // settings is static and shared by every instance, and each new view reassigns it.
        settings = requireActivity().getSharedPreferences("IPref", Context.MODE_PRIVATE);
        editor = settings.edit();

        circleLoader = view.findViewById(R.id.circle_loader);
        imageView2 = view.findViewById(R.id.img_view2);
        imageViewE = view.findViewById(R.id.img_view_error);

        blurView = view.findViewById(R.id.blur_view);
        blurView.setClipToOutline(true);

        imageView2.setMinZoom(-1);
        imageView2.setMaxZoom(5);

        Bundle bundle = getArguments();
        // The default "0" makes loadImage return without loading anything.
        cantarePNG2 = bundle.getString("cantarePNG2", "0");

        // The cache must exist before the thread starts, because loadImage reads it straight away.
        initMemoryCache();

        // Loading can reach the network, so it runs off the UI thread, and every view change in
        // loadImage is posted back with runOnUiThread.
        new Thread(this::loadImage).start();

        return view;
    }

    /**
     * Stores the number in the arguments Bundle, which onCreateView reads back.
     */
    public static synchronized PNGFrag2 getInstance(String cantarePNG2) {
        PNGFrag2 mFragment = new PNGFrag2();
        Bundle bundle = new Bundle();
        bundle.putString("cantarePNG2", cantarePNG2);
        mFragment.setArguments(bundle);
        return mFragment;
    }

    private void changePNGTheme() {
        // mutate() gives this drawable its own state, so the SRC_IN tint does not change other
        // users of the same drawable. An unset switchTheme picks the light colour.
        if (!settings.getBoolean("switchTheme", false))
            imageView2.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.imn_light), PorterDuff.Mode.SRC_IN);
        else if (settings.getBoolean("switchTheme", false))
            imageView2.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.imn_dark), PorterDuff.Mode.SRC_IN);
    }

    private void initMemoryCache() {
        // The budget is counted in kilobytes and is an eighth of the heap limit: a 256 MB limit
        // gives 262144 KB / 8 = 32768 KB.
        final int cacheSize = (int) ((Runtime.getRuntime().maxMemory() / 1024) / 8);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Returns kilobytes so each entry is weighed in the same unit as cacheSize.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    private void loadImage() {

        // The download can outlast the screen: the activity is taken while attached, and the
        // result is shown only if this fragment still is.
        Activity activity = getActivity();
        // Nothing is loaded for a missing or "0" number, or once the fragment has no activity.
        if (cantarePNG2 == null || cantarePNG2.equals("0") || activity == null)
            return;

        activity.runOnUiThread(() -> {
            circleLoader.setVisibility(View.VISIBLE);
            blurView.setVisibility(View.VISIBLE);
        });

        //fetch from memory cache first
        Bitmap bitmapOriginal = getBitmapFromMemCache(PNGURL + PNGSIZE + cantarePNG2, memoryCache);
        if (bitmapOriginal == null) {
            //fetch from the network now
            bitmapOriginal = getBitmapFromURL(PNGURL + PNGSIZE + cantarePNG2);
            addBitmapToMemoryCache(PNGURL + PNGSIZE + cantarePNG2, bitmapOriginal, memoryCache);
        }

        // Adds 250 of padding before any resize.
        Bitmap bitmapPadded = addPadding(bitmapOriginal, 250);
        Bitmap bitmap = bitmapPadded;
        // When MaxSize is 4096, both resize arguments are 3296. An unset MaxSize reads as 0, which
        // also takes this branch, with -800 for both.
        if (settings.getInt("MaxSize", 0) <= 4096) {
            bitmap = resizePNG(bitmapPadded, settings.getInt("MaxSize", 0) - 800,
                    settings.getInt("MaxSize", 0) - 800);
        }

        // The original is recycled only when a different bitmap object will be shown, so an image
        // passed through unchanged is not freed.
        if (bitmapOriginal != bitmap && !bitmapOriginal.isRecycled())
            bitmapOriginal.recycle();

        if (bitmap == null) {
            activity.runOnUiThread(() -> {
                // The fragment may have been detached while the download ran, and its views must
                // not be touched then.
                if (!isAdded()) return;
                imageView2.setImageDrawable(null);
                circleLoader.setVisibility(View.INVISIBLE);
                blurView.setVisibility(View.INVISIBLE);
                // The ordered broadcast is limited to this app's package.
                activity.sendOrderedBroadcast(
                        new Intent(PNGERR3).setPackage(PACKAGE),
                        null);
                imageViewE.setVisibility(View.VISIBLE);
            });
        } else {
            Bitmap finalBitmap = bitmap;
            activity.runOnUiThread(() -> {
                if (!isAdded()) return;
                imageView2.setImageBitmap(finalBitmap);
                imageViewE.setVisibility(View.INVISIBLE);
                circleLoader.setVisibility(View.INVISIBLE);
                blurView.setVisibility(View.INVISIBLE);
                // The tint is applied after setImageBitmap because it changes the drawable that
                // call installs.
                changePNGTheme();
            });
        }
    }
}
