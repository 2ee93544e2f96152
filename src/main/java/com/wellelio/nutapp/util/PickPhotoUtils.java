/*
 * Sends a picked photo to the system crop screen for a 400 by 400 square PNG, then finds the
 * cropped file. beginCropImage records the output path in a static field before it starts the crop
 * activity. getOutput falls back to that path when the returned intent carries no URI, so it gives
 * a useful answer only after a beginCropImage in the same process.
 */
package com.wellelio.nutapp.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;

import timber.log.Timber;

/**
 * Square crop of a picked photo by the system crop screen. The result comes back to the activity
 * under REQUEST_CODE_CROP; getOutput reads the cropped file's path from it.
 */
public class PickPhotoUtils {
    public static final int REQUEST_CODE_CROP = 6709;

    private static final String ACTION_CROP = "com.android.camera.action.CROP";
    private static final int OUTPUT_SIZE = 400;

    private static String sOutputPath;

    private PickPhotoUtils() {

    }

    /**
     * 裁剪图片，输出到同目录下的新文件(每次一个新文件，头像路径不会被下一次选择覆盖).
     *
     * @param path 相机或相册得到的图片路径
     */
    public static void beginCropImage(Activity activity, String path) {
        if (activity == null || TextUtils.isEmpty(path)) {
            return;
        }
        File source = new File(path);
        // The millisecond timestamp gives each crop its own file beside the source, named like
        // crop_<millis>.png.
        File output = new File(source.getParentFile(), "crop_" + System.currentTimeMillis() + ".png");
        Uri sourceUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sourceUri = FileProvider.getUriForFile(activity,
                    String.format("%s.fileprovider", "com.wellelio.trangjan.findeasy"), source);
        } else {
            sourceUri = Uri.fromFile(source);
        }
        Intent intent = new Intent(ACTION_CROP);
        intent.setDataAndType(sourceUri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", OUTPUT_SIZE);
        intent.putExtra("outputY", OUTPUT_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        // Stored before the launch, so that getOutput can find the file even when the crop screen
        // returns no data.
        sOutputPath = output.getPath();
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_CROP);
        } catch (ActivityNotFoundException | SecurityException e) {
            Timber.e(e, "no crop screen");
        }
    }

    /**
     * 裁剪结果的文件路径，没有时返回null.
     */
    public static String getOutput(Intent result) {
        Uri uri = result == null ? null : result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (uri == null && result != null) {
            uri = result.getData();
        }
        if (uri == null) {
            // Only an existing file counts, so a crop that wrote nothing yields null.
            return sOutputPath != null && new File(sOutputPath).exists() ? sOutputPath : null;
        }
        return uri.getPath();
    }
}
