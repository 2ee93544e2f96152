/*
 * Bottom sheet that lets the user take a photo with the camera or pick one from the gallery; both
 * end up in one cache file under the app's external pictures folder. The camera writes straight to
 * that file through EXTRA_OUTPUT, and copyPhotoFromGallery copies a gallery pick into it
 * afterwards. onActivityResult then reports TYPE_CAMERA or TYPE_GALLERY to the bottom-list
 * listener together with the file path, and closes the sheet. The file name is fixed, so each pick
 * overwrites the previous one.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.wellelio.nutapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class PickPhotoBLDialog extends BottomListDialog implements View.OnClickListener {
    public static final String TYPE_CAMERA = "pick_photo_camera";
    public static final String TYPE_GALLERY = "pick_photo_gallery";

    /**
     * The two request codes are distinct so that onActivityResult can tell the sources apart.
     */
    public static final int REQUEST_CODE_PICK_FROM_CAMERA = 0X11;
    public static final int REQUEST_CODE_PICK_FROM_GALLERY = 0X12;

    public static PickPhotoBLDialog newInstance() {
        return new PickPhotoBLDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_content_pick_photo, null);
        view.findViewById(R.id.tv_camera).setOnClickListener(this);
        view.findViewById(R.id.tv_gallery).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_camera:
                // Without an activity there is no context for the cache file, so the sheet just
                // closes.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    dismissDialog();
                    return;
                }
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File imageCacheFile = getImageCacheFile(activity);
                Uri uri = null;
                // From Android N a file URI cannot be handed to another app, so a FileProvider
                // content URI is used with read and write grants for the camera app; older
                // versions take the plain file URI.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        uri = FileProvider.getUriForFile(activity,
                                String.format("%s.fileprovider", "com.wellelio.trangjan.findeasy"), imageCacheFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    uri = Uri.fromFile(imageCacheFile);
                }
                // uri stays null when FileProvider throws; then no camera is started and the sheet
                // closes.
                if (uri == null) {
                    dismissDialog();
                    return;
                }
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                //Check whether there is a way to take pictures
                PackageManager packageManager = getActivity().getPackageManager();
                // Starts the camera only if some activity can handle the intent; otherwise the
                // sheet closes with no result.
                if (packageManager.queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                    gotoActivityForResult(cameraIntent, REQUEST_CODE_PICK_FROM_CAMERA);
                } else {
                    dismissDialog();
                }
                break;
            case R.id.tv_gallery:
                // The gallery intent is not checked beforehand; a missing handler is caught in
                // gotoActivityForResult.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                gotoActivityForResult(galleryIntent, REQUEST_CODE_PICK_FROM_GALLERY);
                break;
            case R.id.tv_cancel:
                dismissDialog();
                break;
        }
    }

    /**
     * A failed start is only printed; the sheet stays open and no result arrives.
     */
    private void gotoActivityForResult(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick closes the sheet without calling the listener.
        if (resultCode != Activity.RESULT_OK) {
            dismissAllowingStateLoss();
            return;
        }

        String type = "";
        // An unknown request code leaves type empty, so the sheet closes with no callback.
        switch (requestCode) {
            case REQUEST_CODE_PICK_FROM_CAMERA:
                type = PickPhotoBLDialog.TYPE_CAMERA;
                break;
            case REQUEST_CODE_PICK_FROM_GALLERY:
                // A copy failure is logged and the cache file removed, and the gallery type is
                // still reported. The path is added only if the cache file exists.
                if(!copyPhotoFromGallery(getActivity(), data)){
                    Timber.e("take picture from gallery error");
                    if (getActivity() != null) {
                        getImageCacheFile(getActivity()).delete();
                    }
                }
                type = PickPhotoBLDialog.TYPE_GALLERY;
                break;
        }

        if (!TextUtils.isEmpty(type) && mBottomListTypeListener != null) {
            Bundle bundle = new Bundle();
            // Both sources end in the same file, so one lookup serves camera and gallery alike.
            File imageCacheFile = getImageCacheFile(getActivity());
            if (imageCacheFile.exists()) {
                bundle.putString(PickPhotoBLDialog.KEY_PICK_PHOTO_PATH, imageCacheFile.getPath());
            }
            mBottomListTypeListener.onTypeResult(type, bundle);
        }

        dismissDialog();
    }

    private static final int BUFFER_SIZE = 8192;

    public static final String KEY_PICK_PHOTO_PATH = "pick_photo_path";

    /**
     * Throws IllegalArgumentException for a null context instead of returning null; the file is in
     * the app's external pictures directory and always has the same name.
     */
    private File getImageCacheFile(Context context) {
        if(context == null){
            throw new IllegalArgumentException("context is null.");
        }
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(directory, "temp_image.png");
    }

    private String getImageCacheFilePath(Context context) {
        return getImageCacheFile(context).getPath();
    }

    /**
     * Copies in chunks of up to BUFFER_SIZE bytes until read returns -1; 20000 bytes are written
     * as 8192, 8192 and 3616. Neither stream is closed here.
     */
    private void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[BUFFER_SIZE];

        int bytesRead;
        while ((bytesRead = input.read(buffer, 0, BUFFER_SIZE)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Copies the picked content URI into the cache file, overwriting it, and closes both streams
     * through try-with-resources. Any failure, including a null result intent, returns false
     * instead of throwing.
     */
    private boolean copyPhotoFromGallery(Context context, Intent intent){
        //copy the photo in the gallery
        try (InputStream inputStream =
                     context.getContentResolver().openInputStream(intent.getData());
             FileOutputStream fileOutputStream =
                     new FileOutputStream(getImageCacheFilePath(context))) {
            copyStream(inputStream, fileOutputStream);
            return true;
        } catch (IOException e) {
            //handle copy error
            Timber.i(e, "when take picture from gallery");
            return false;
        }catch (Exception e) {
            Timber.i(e, "when take picture from gallery");
            return false;
        }
    }

    /**
     * Allows state loss so the sheet can also be closed after the host's state is saved, as may
     * happen from onActivityResult.
     */
    private void dismissDialog() {
        dismissAllowingStateLoss();
    }
}
