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
import androidx.collection.LruCache;

import com.github.mmin18.widget.RealtimeBlurView;
import com.ortiz.touchview.TouchImageView;

// This is the PNG fragment
// This fragment is used to display PNG images and to retrieve them from the server
public class PNGFrag1 extends BaseFragment {
    private static final String TAG = "PNGFrag1";
    static SharedPreferences settings;
    static SharedPreferences.Editor editor;
    private final String PNGSIZE = "l/";
    private final String PNGURL = "https://songs.example:15678/png/";
    private String cantarePNG1 = null;
    private TouchImageView imageView;
    private ImageView imageViewE;
    private ProgressBar circleLoader;
    private RealtimeBlurView blurView;
    private LruCache<String, Bitmap> memoryCache;
    final String PNGERR3 = "ro.ixsalio.imnuricrestine.PNGERR3";
    final String PACKAGE = "ro.ixsalio.imnuricrestine";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.png_frag1, container, false);
        settings = requireActivity().getSharedPreferences("IPref", Context.MODE_PRIVATE);
        editor = settings.edit();
        circleLoader = view.findViewById(R.id.circle_loader);
        imageView = view.findViewById(R.id.img_view);
        imageViewE = view.findViewById(R.id.img_view_error);
        blurView = view.findViewById(R.id.blur_view);
        blurView.setClipToOutline(true);
        // Zoom is limited to 5x.
        imageView.setMinZoom(-1f);
        imageView.setMaxZoom(5f);
        // Fetch the cantarePNG1 from the arguments
        cantarePNG1 = getArguments().getString("cantarePNG1", "0");
        // Init image cache
        initMemoryCache();
        // Load the image off the main thread
        new Thread(this::loadImage).start();
        return view;
    }

    public static synchronized PNGFrag1 getInstance(String cantarePNG) {
        PNGFrag1 fragment = new PNGFrag1();
        Bundle args = new Bundle();
        args.putString("cantarePNG1", cantarePNG);
        fragment.setArguments(args);
        return fragment;
    }

    private void changePNGTheme() {
        if (!settings.getBoolean("switchTheme", false)) {
            // mutate() gives this drawable its own state, so the tint does not reach other users
            // of the same drawable.
            imageView.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.imn_light), PorterDuff.Mode.SRC_IN);
        } else if (settings.getBoolean("switchTheme", false)) {
            imageView.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.imn_dark), PorterDuff.Mode.SRC_IN);
        }
    }

    // Memory image caching
    private void initMemoryCache() {
        // Capacity is an eighth of the max heap in KiB, e.g. a 256 MiB heap gives 32768 KiB.
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        memoryCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entries are sized in KiB, the same unit as maxSize.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    private void loadImage() {
        // The download can outlast the screen: the activity is taken while attached, and the
        // result is shown only if this fragment still is.
        Activity activity = getActivity();
        if (cantarePNG1 != null && activity != null) {
            if (!cantarePNG1.equals("0")) {
                // The image loads in a new thread, so we need to access the ProgressBar via the main thread
                activity.runOnUiThread(() -> {
                    circleLoader.setVisibility(View.VISIBLE);
                    blurView.setVisibility(View.VISIBLE);
                });
                // ------------- Specific image cache (memory) ---------------
                Bitmap bitmap = getBitmapFromMemCache(PNGURL + PNGSIZE + cantarePNG1, memoryCache);
                if (bitmap == null) {
                    bitmap = getBitmapFromURL(PNGURL + PNGSIZE + cantarePNG1);
                    addBitmapToMemoryCache(PNGURL + PNGSIZE + cantarePNG1, bitmap, memoryCache);
                }
                // Adds 250 of padding around the image.
                Bitmap resizedBitmap = addPadding(bitmap, 250);
                // Scaling happens only when MaxSize is at most 4096, to MaxSize minus 800 per
                // side, e.g. 4096 gives 3296.
                if (settings.getInt("MaxSize", 0) <= 4096) {
                    resizedBitmap = resizePNG(resizedBitmap, settings.getInt("MaxSize", 0) - 800, settings.getInt("MaxSize", 0) - 800);
                }
                // Recycle the original bitmap when a new one was produced
                if (bitmap != resizedBitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                // A null result shows the error image and sends PNGERR3 so the text view can turn
                // transparent.
                if (resizedBitmap == null) {
                    // The image loads in a new thread, so we need to access the ImageView and ProgressBar via the main thread
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) return;
                        imageView.setImageDrawable(null);
                        circleLoader.setVisibility(View.INVISIBLE);
                        blurView.setVisibility(View.INVISIBLE);
                        // Send broadcast to initiate contentTextView transparency
                        activity.sendOrderedBroadcast(new Intent(PNGERR3).setPackage(PACKAGE), null);
                        imageViewE.setVisibility(View.VISIBLE);
                    });
                } else {
                    // Effectively final copy for use inside the lambda.
                    Bitmap finalBitmap = resizedBitmap;
                    // The image loads in a new thread, so we need to access the ImageView via the main thread
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) return;
                        imageView.setImageBitmap(finalBitmap);
                        imageViewE.setVisibility(View.INVISIBLE);
                        circleLoader.setVisibility(View.INVISIBLE);
                        blurView.setVisibility(View.INVISIBLE);
                        // Change the theme color according to the global config (dark or light)
                        changePNGTheme();
                    });
                }
            }
        }
    }
}
