/*
 * Covers the photo and video paths: camera capture, album picks, the custom camera's answer,
 * saving to the album, and VideoUtil's first-frame and track-copy helpers. NativeUtils starts an
 * activity for a result. The test plays the answer back through activity.onActivityResult and
 * reads the JSON that reaches the script after "onPickPhoto: ". Robolectric shadows supply image
 * sizes, video frames, durations and tracks, keyed by file path. MediaProvider answers the
 * media-store query the app makes after a camera shot.
 */
package com.cocos.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.cocos.game.htcamera.HTCameraActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    /**
     * setUp starts this afresh before each test.
     */
    private AppActivity activity;

    /** The host's media store: what the camera app wrote is found at this path. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Every query returns this path. Tests set it before delivering a camera result, and it
         * stays null until then. It is static because setUp registers an instance it keeps no
         * reference to.
         */
        static String data;

        @Override public boolean onCreate() { return true; }
        /**
         * Returns a content Uri ending in "1", so the app has a non-null Uri to pass as the
         * capture's EXTRA_OUTPUT.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The cursor holds one row with only the DATA column, whatever projection or selection
            // was asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{data});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        activity = AppHost.start().get();
        // Registering under the "media" authority makes the MediaStore content URIs the app uses
        // resolve to this provider. It happens after start-up, so start-up sees none of it.
        ShadowContentResolver.registerProviderInternal("media", new MediaProvider());
    }

    /**
     * Writes a solid red bitmap as a real JPEG at quality 90, so decoding it later reports the
     * given width and height.
     */
    private File jpeg(String name, int width, int height) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static JSONObject pickPhoto() throws Exception {
        String event = AppHost.await("CocosScript", "onPickPhoto: ");
        // Clearing the log after each read means the next await cannot match this same event
        // again.
        ShadowLog.clear();
        // Drops the prefix, leaving the JSON object the app sent.
        return new JSONObject(event.substring("onPickPhoto: ".length()));
    }

    private static BitmapFactory.Options size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are read, so outWidth and outHeight are set without loading the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    @Test
    public void takePhotoAsksForPermissionsThenTheCameraAnswerIsCompressed() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // "all" opens the in-app HTCameraActivity without checking permissions or the camera
        // feature.
        NativeUtils.takePhoto("all");
        ShadowActivity.IntentForResult custom = shadow.getNextStartedActivityForResult();
        assertEquals(HTCameraActivity.class.getName(), custom.intent.getComponent().getClassName());
        // "image" with nothing granted asks for three permissions at request code 1002 and starts
        // nothing.
        NativeUtils.takePhoto("image");
        assertEquals(1002, shadow.getLastRequestedPermission().requestCode);
        assertEquals(3, shadow.getLastRequestedPermission().requestedPermissions.length);

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The device must also report a camera before the system capture intent is started.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        NativeUtils.takePhoto("image");
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(NativeUtils.PHOTO_CAMERA, capture.requestCode);
        assertNotNull(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        MediaProvider.data = jpeg("camera.jpg", 3000, 2000).getPath();
        // The result comes with null data, as it does when EXTRA_OUTPUT is set. The app therefore
        // finds the file through the media query that MediaProvider answers.
        activity.onActivityResult(NativeUtils.PHOTO_CAMERA, Activity.RESULT_OK, null);
        JSONObject picked = pickPhoto();
        assertEquals("image", picked.getString("type"));
        BitmapFactory.Options saved = size(picked.getString("imageUrl"));
        // Example: the 3000x2000 shot must come back at most 1500 pixels wide.
        assertTrue(saved.outWidth + "x" + saved.outHeight, saved.outWidth <= 1500 && saved.outWidth < 3000);
    }

    private File video(String name, long durationMs) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(file.getPath()), 0, frame);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return file;
    }

    @Test
    public void albumPicksAreCompressedOrGiveAFirstFrame() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // "gif" starts no picker at all.
        NativeUtils.pickImageFromAlbum("gif");
        assertEquals(null, shadow.getNextStartedActivityForResult());
        NativeUtils.pickImageFromAlbum("image");
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpeg("album.jpg", 2000, 2000))));
        JSONObject image = pickPhoto();
        // Example: a 2000x2000 pick is saved 1000 pixels wide.
        assertEquals(1000, size(image.getString("imageUrl")).outWidth);
        // As on Android, a file that is no image decodes to nothing.
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notAnImage = new File(activity.getFilesDir(), "notes.jpg");
        java.nio.file.Files.write(notAnImage.toPath(), "text".getBytes());
        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAnImage)));
        assertEquals("{\"type\":\"cancel\"}", pickPhoto().toString());

        NativeUtils.pickImageFromAlbum("video");
        pick = shadow.getNextStartedActivityForResult();
        assertEquals("video/*", pick.intent.getType());
        File clip = video("clip.MP4", 60_000);
        // The upper-case extension is still treated as video. Its path comes back unchanged
        // together with a first-frame image.
        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        JSONObject video = pickPhoto();
        assertEquals(clip.getPath(), video.getString("videoUrl"));
        assertTrue(new File(video.getString("imageUrl")).length() > 0);

        NativeUtils.pickImageFromAlbum("all");
        pick = shadow.getNextStartedActivityForResult();
        // "all" asks for images and MP4 videos together.
        assertEquals("image/* video/mp4", pick.intent.getType());

        // 301,000 ms is just over five minutes, so this pick is refused.
        File tooLong = video("long.mp4", 301_000);
        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tooLong)));
        // Runs the main-looper work due within the next two seconds before the toast is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("不支持超过5分钟的视频上传", ShadowToast.getTextOfLatestToast());
        // pickPhoto cleared the log earlier, so an empty script list means the refused video sent
        // no event at all.
        assertTrue(AppHost.script().isEmpty());
    }

    @Test
    public void customCameraAnswerBecomesAPick() throws Exception {
        File photo = jpeg("shot.jpg", 10, 10);
        // Request code 1234 with "type" and "filepath" extras is handled as the custom camera's
        // answer. An image comes back under its own path.
        activity.onActivityResult(1234, Activity.RESULT_OK,
                new Intent().putExtra("type", "image").putExtra("filepath", photo.getPath()));
        assertEquals(photo.getPath(), pickPhoto().getString("imageUrl"));
        File clip = video("rec.mp4", 3_000);
        activity.onActivityResult(1234, Activity.RESULT_OK,
                new Intent().putExtra("type", "video").putExtra("filepath", clip.getPath()));
        // For a video answer the event names a first-frame file ending in "_first.jpg". The log is
        // cleared by hand because pickPhoto was not used.
        String event = AppHost.await("CocosScript", "onPickPhoto: {\"type\":\"video\"");
        assertTrue(event, event.contains("_first.jpg"));
        ShadowLog.clear();
        // A cancelled answer sends a cancel pick and shows a toast.
        activity.onActivityResult(1234, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", pickPhoto().getString("type"));
        assertEquals("取消拍照", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveToAlbumNeedsWritePermission() throws Exception {
        File photo = jpeg("keep.jpg", 10, 10);
        // No write permission is granted in this test, so the save reports false to the script.
        NativeUtils.saveImageToAlbum(photo.getPath(), "keep");
        assertEquals("onSaveImageToAlbum: false", AppHost.await("CocosScript", "onSaveImageToAlbum"));
    }

    @Test
    public void videoFirstFrameAndTrackCopy() throws Exception {
        File clip = video("v.mp4", 1_000);
        File frame = new File(activity.getFilesDir(), "frame.jpg");
        // The frame that video() registered is written out, and its width of 64 shows that bitmap
        // was used.
        assertTrue(VideoUtil.saveFirstFrame(clip.getPath(), frame.getPath()));
        assertEquals(64, size(frame.getPath()).outWidth);
        // A path with nothing registered gives no frame, so the call returns false.
        assertFalse(VideoUtil.saveFirstFrame(new File(activity.getFilesDir(), "blank.mp4").getPath(), frame.getPath()));

        File copy = new File(activity.getFilesDir(), "copy.mp4");
        // A missing source file makes the copy return false.
        assertFalse(VideoUtil.compressVideo(new File(activity.getFilesDir(), "none.mp4").getPath(), copy.getPath()));
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 64, 48);
        format.setLong(MediaFormat.KEY_DURATION, 1_000_000);
        // Adds one video track whose single sample holds six bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), format, new byte[]{1, 2, 3, 4, 5, 6});
        assertTrue(VideoUtil.compressVideo(clip.getPath(), copy.getPath()));
        // The copy holds exactly the sample bytes, so the sample passes through unchanged.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, java.nio.file.Files.readAllBytes(copy.toPath()));
        File audioOnly = video("a.mp4", 1_000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audioOnly.getPath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1), new byte[]{1});
        // A file with only an audio track returns false, because a video track is required.
        assertFalse(VideoUtil.compressVideo(audioOnly.getPath(), copy.getPath()));
    }
}
