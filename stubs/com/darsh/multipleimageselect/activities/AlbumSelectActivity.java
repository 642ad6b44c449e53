// Stand-in for com.darsh.multipleimageselect.activities.AlbumSelectActivity (multiple image select
// library): picks one image through the system picker (ACTION_GET_CONTENT) and returns its file path
// as the extra "images" (ArrayList<Image>). Content URIs are copied to a file in the cache folder.
package com.darsh.multipleimageselect.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class AlbumSelectActivity extends Activity {

    private static final int PICK_IMAGE = 1;

    /**
     * No intent extras are read, so a selection limit the caller passes has no effect; the
     * library's picker honours it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String path = resultCode == RESULT_OK && data != null ? toFilePath(data.getData()) : null;
        if (path == null) {
            setResult(RESULT_CANCELED);
        } else {
            ArrayList<Image> images = new ArrayList<>();
            images.add(new Image(path));
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        }
        finish();
    }

    private String toFilePath(Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        File file = new File(getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
