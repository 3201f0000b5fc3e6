/*
 * Lets the user pick images by camera or gallery and returns them to a callback as PNG byte arrays
 * scaled to fit a requested size. openPhotoBrowser stores the bounds and callback, then shows a
 * two-item chooser on the UI thread; the chosen item opens the PictureSelector camera or gallery,
 * whose result reaches resultCallbackListener. That listener passes the selection to
 * ProcessImageTask, which loads and encodes each image in the background and reports a PhotoList
 * in onPostExecute. The dialog-cancel, selector-cancel and task-completion paths each invoke the
 * callback if it is set and then null it. Bounds and callback are shared fields, so a second open
 * before completion replaces them.
 */
package com.garvabex.unityide.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.garvabex.unityide.controller.IPhotoBrowserController;
import com.garvabex.unityide.models.PhotoList;
import com.garvabex.unityide.unitycall.CallbackObject;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoBrowser implements IPhotoBrowserController {

    /**
     * Set by each openPhotoBrowser call and read later on the background thread by
     * downSampleLoadBitmap.
     */
    private int maxWidth;
    private int maxHeight;
    /**
     * Pending callback for the current request; nulled as soon as it has been invoked.
     */
    private CallbackObject selectPhotoComplete;


    private OnResultCallbackListener<LocalMedia> resultCallbackListener = new OnResultCallbackListener<LocalMedia>() {
        @Override
        public void onResult(List<LocalMedia> result) {
            Glide.get(activity).clearMemory();
            // Decoding runs off the UI thread because downSampleLoadBitmap blocks on
            // FutureTarget.get().
            new ProcessImageTask().execute(result);
        }

        @Override
        public void onCancel() {
            Glide.get(activity).clearMemory();
            if(selectPhotoComplete != null) {
                // Cancelling the selector reports failure with no data.
                selectPhotoComplete.CallFuncObject(false, null);
            }
            selectPhotoComplete = null;
        }
    };

    private Activity activity;

    public PhotoBrowser(Activity activity) {
        this.activity = activity;
    }

    /**
     * Converts the selected media to PNG bytes in doInBackground, then reports to the pending
     * callback on the UI thread.
     */
    private class ProcessImageTask extends AsyncTask<List<LocalMedia>, Integer, PhotoList> {

        @Override
        protected PhotoList doInBackground(List<LocalMedia>[] mediaResult) {

            // With no argument there is nothing to process; returning null makes onPostExecute
            // report failure.
            if (mediaResult.length <= 0)return null;

            final List<LocalMedia> media = mediaResult[0];
            final List<byte[]> photoDatas = new ArrayList<>();
            for (LocalMedia m : media) {
                Bitmap imageBitmap = downSampleLoadBitmap(m);
                // Images that fail to load are skipped, so the PhotoList may hold fewer entries
                // than were selected, possibly none.
                if(imageBitmap == null) continue;

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 does not change the output.
                imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] imageByte = stream.toByteArray();
                photoDatas.add(imageByte);
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The bitmap is recycled right after encoding because only its bytes are kept.
                imageBitmap.recycle();
            }

            // Even an empty list is returned non-null, so it is still reported as success.
            return new PhotoList(photoDatas);
        }

        @Override
        protected void onPostExecute(PhotoList photoList) {

            if(selectPhotoComplete != null){
                if (photoList != null) {
                    selectPhotoComplete.CallFuncObject(true, photoList);
                } else {
                    selectPhotoComplete.CallFuncObject(false, null);
                }
            }

            // Clearing the callback keeps a later, unrelated result from reaching it again.
            selectPhotoComplete = null;
        }
    }




    // Loads the image scaled down to fit within maxWidth x maxHeight, never scaled up
    private Bitmap downSampleLoadBitmap(LocalMedia media)
    {
        try {
            int width = media.getWidth();
            int height = media.getHeight();
            // Example: a 4000x3000 photo with bounds of 1000x1000 gives ratios 0.25 and 0.333; the
            // smaller, 0.25, yields 1000x750. A 500x400 photo gives ratios 2 and 2.5, so the rate
            // is clamped to 1 and its size is kept.
            float ratWidth = maxWidth / (float)width;
            float ratHeight = maxHeight / (float)height;
            float rate = Math.min(ratWidth, ratHeight);
            rate = Math.min(1.0f, rate);
            int newWidth = (int) (width * rate);
            int newHeight = (int) (height * rate);
            // Requests a bitmap at the computed size, cropped to fill it, bypassing the memory
            // cache but using disk caching; get() blocks until it is ready.
            FutureTarget <Bitmap> futureBitmap = Glide.with(activity).asBitmap().load(media.getPath()).centerCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).submit(newWidth, newHeight);
            return futureBitmap.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private void pictureFromCamera(){
        PictureSelector.create(activity).openCamera(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine()).forResult(resultCallbackListener);
    }

    /**
     * Allows up to nine images in multiple-selection mode, with no camera entry inside the
     * gallery.
     */
    private void pictureFromGallery(){
        PictureSelector.create(activity).openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .maxSelectNum(9)
                .isWeChatStyle(true)
                .isMaxSelectEnabledMask(true)
                .isCamera(false)
                .selectionMode(PictureConfig.MULTIPLE)
                .forResult(resultCallbackListener);
    }


    @Override
    public void openPhotoBrowser(int maxWidth, int maxHeight, CallbackObject callback)
    {
        // Stored before the dialog appears so the later asynchronous steps see this request's
        // bounds and callback.
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.selectPhotoComplete = callback;

        // Posting to the UI thread lets callers on other threads open the dialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String lang = activity.getResources().getConfiguration().locale.getLanguage();
                String item1 = "";
                String item2 = "";
                // Any language code containing "en" gets English labels; all others get Chinese
                // ones, in the same camera-then-album order.
                if(lang.contains("en")){
                    item1 ="Camera";
                    item2 = "Photo album";
                }else{
                    item1 ="相机";
                    item2 = "相册";
                }
                CharSequence[] items = new CharSequence[]{item1, item2};
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // Position follows the items array: 0 opens the camera, 1 the album.
                        switch (position){
                            case 0: {
                                pictureFromCamera();
                                break;
                            }
                            case 1: {
                                pictureFromGallery();
                                break;
                            }
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out of the chooser reports failure, just as a cancelled selector
                        // does.
                        if(selectPhotoComplete != null){
                            selectPhotoComplete.CallFuncObject(false, null);
                        }
                        selectPhotoComplete = null;
                    }
                }).create().show();
            }
        });

    }
}
