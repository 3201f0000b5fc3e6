/*
 * Shows a captured photo full-screen in a dialog and reports the user's choice through a
 * PreviewDialogCallback. setPreviewImage must run before show: it reads the EXIF orientation,
 * decodes the file, rotates the bitmap upright and marks the dialog ready. If no bitmap was
 * loaded, show reports -2 and closes the dialog again. The retake button and the back key report
 * -1 and the select button reports 0, each passing the stored path.
 */
package com.cocos.game.htcamera;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garvabex.xhtxy.R;

import java.io.File;
import java.io.IOException;

public class CameraPicViewer extends Dialog {

    /**
     * Receives every result code; while null, button presses and back presses are not reported to
     * anyone.
     */
    private HTCameraConst.PreviewDialogCallback mListener = null;
    private String mImageFilePath = null;
    /**
     * Becomes true only once a bitmap has been decoded and placed in the image view; show() relies
     * on it.
     */
    private Boolean mIsInitSuccess = false;


    public CameraPicViewer(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // 设置为XML页面, 全屏, 黑背景
        setContentView(R.layout.camera_pic_view);
        setCancelable(true);

        ImageButton retakeBtn = findViewById(R.id.retake_pic_button);
        ImageButton okButton = findViewById(R.id.select_pic_button);

        // Retake reports -1 to the listener first and then closes the dialog.
        retakeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null) {
                    mListener.onPreviewDialogCallBack(-1, mImageFilePath);
                }
                dismiss();
            }
        });

        // Select reports 0 but does not dismiss, so the dialog stays open after the callback
        // returns.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null) {
                    mListener.onPreviewDialogCallBack(0, mImageFilePath);
                }
            }
        });
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees (90, 180 or 270); a missing file,
     * unreadable EXIF data, or a normal or mirrored tag all yield 0.
     */
    private int getOrientation(String file) {
        File imgFile = new File(file);
        if(!imgFile.exists()) {
            return 0;
        }
        int retVal = 0;
        try {
            ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    retVal = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    retVal = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    retVal = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            // On a read error the method falls through and returns 0, so the image is shown
            // unrotated.
            e.printStackTrace();
        }

        return retVal;
    }

    @Override
    public void onBackPressed() {
        if(mListener != null) {
            mListener.onPreviewDialogCallBack(-1, mImageFilePath);
        }
        // The listener is told before super.onBackPressed cancels the dialog, which is possible
        // because it was made cancelable.
        super.onBackPressed();
    }


    public void setListener(HTCameraConst.PreviewDialogCallback listener) {
        mListener = listener;
    }

    public void setPreviewImage(String imageFilePath) {
        // A null or empty path is ignored, leaving mIsInitSuccess false so a later show() fails
        // with -2.
        if((imageFilePath != null) && !imageFilePath.isEmpty()) {
            mImageFilePath = imageFilePath;
            Log.i("CameraPicViewer","setPreviewImage:" + imageFilePath);
            int orientation = getOrientation(imageFilePath);
            Matrix matrix = new Matrix();
            // For a 4000x3000 photo tagged ROTATE_90, the matrix turns it 90 degrees and
            // createBitmap below returns an upright 3000x4000 bitmap.
            matrix.postRotate(orientation);

            Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath);
            // decodeFile returns null for an undecodable file, so rotation is skipped then; the
            // filter flag smooths the rotated pixels.
            if((orientation != 0) && (bitmap != null)) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            if(bitmap != null) {
                ImageView imageView = findViewById(R.id.imageView);
                imageView.setImageBitmap(bitmap);
                mIsInitSuccess = true;
            }
        }
    }


    @Override
    public void show() {
        super.show();
        // The dialog is shown before the check, so a failed load briefly opens and then closes it.
        if(!mIsInitSuccess) {
            if(mListener != null) {
                mListener.onPreviewDialogCallBack(-2, mImageFilePath);
            }
            dismiss();
        }
    }
}
