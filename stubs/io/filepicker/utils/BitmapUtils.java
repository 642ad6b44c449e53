// Stand-in for io.filepicker.utils.BitmapUtils (not in the served filepicker AAR): sampled bitmap
// decoding, saving into the app's own picture folder, and loading from a URL on a worker thread.
package io.filepicker.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import de.greenrobot.event.EventBus;

public class BitmapUtils {

    private static final int DEFAULT_SIZE = 96;

    public static Bitmap decodeSampledBitmapFromFile(String path) {
        return decodeSampledBitmapFromFile(path, DEFAULT_SIZE, DEFAULT_SIZE);
    }

    /** Decodes the file (a path or a file:// URI), sampled down to about the given size; null if unreadable. */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        if (path == null) return null;
        if (path.startsWith("file://")) path = Uri.parse(path).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Decodes a content or file URI, sampled down to about size x size; null if unreadable. */
    public static Bitmap decodeUri(Uri uri, ContentResolver resolver, Context context, int size) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = sampleSize(options, size, size);
            options.inJustDecodeBounds = false;
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Saves the bitmap as a PNG file in the app's files folder and returns its absolute path, or null. */
    public static String saveBitmapToPerAppGalleryFile(Context context, Bitmap bitmap) {
        File folder = new File(context.getFilesDir(), "gallery");
        File file = new File(folder, "icon_" + System.currentTimeMillis() + ".png");
        try {
            folder.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Downloads the image on a worker thread, sampled down to about size x size, and posts the Bitmap
     * on EventBus; when it cannot be loaded, posts a Drawable instead.
     */
    public static void loadBitmapFromUrl(final String url, Context context, final int size) {
        new Thread(() -> {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                byte[] data = bytes.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                options.inSampleSize = sampleSize(options, size, size);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventBus.getDefault().post(bitmap != null ? bitmap : new ColorDrawable());
        }).start();
    }

    private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
