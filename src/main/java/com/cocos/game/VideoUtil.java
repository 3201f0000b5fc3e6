/*
 * Copies the first video track of a media file, sample by sample and without decoding, into a new
 * MP4 container through MediaExtractor and MediaMuxer, and separately saves one decoded frame of a
 * video as a JPEG. compressVideo checks both paths, finds the track with getVideoTrackIndex, then
 * reads each encoded sample and writes it with its original flags and timestamp. Only that one
 * track is added to the muxer, so other tracks such as audio are not carried into the output.
 */
package com.cocos.game;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoUtil
{

    static String TAG = "VideoUtil";
    private static final int TIMEOUT_US = 10000;
    private static final int BIT_RATE = 500000;

    public static boolean compressVideo(String srcPath, String dstPath) throws IOException
    {
        File file = new File(srcPath);
        if (!file.exists() || !file.isFile())
        {
            Log.e(TAG, "compressMp4Video: src file not exist or not a file.");
            return false;
        }

        File dstFile = new File(dstPath);
        // An existing destination is removed first; if it cannot be deleted, nothing is written
        // and false is returned.
        if (dstFile.exists() && !dstFile.delete())
        {
            Log.e(TAG, "compressMp4Video: dst file exists and delete failed.");
            return false;
        }

        // Defaults: 30 is kept when the track format carries no frame rate, and the key-frame
        // interval stays 1 throughout.
        int srcFrameRate = 30;
        int srcKeyFrameInterval = 1;
        {
            MediaExtractor mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(srcPath);
            int trackIndex = getVideoTrackIndex(mediaExtractor);
            long duration = 0;
            if(trackIndex >= 0)
            {
                MediaFormat mediaFormat = mediaExtractor.getTrackFormat(trackIndex);
                duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                if (mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE))
                {
                    srcFrameRate = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                }
                System.out.println(String.format("tekken::inputFormat:%d %d  %d", srcFrameRate, srcKeyFrameInterval, duration));
                // With the interval fixed at 1, the multiply and divide by one million cancel, so
                // the limit is the frame rate times the duration value, which MediaFormat gives in
                // microseconds; for example, 30 and 2,000,000 give 60,000,000.
                long maxFrameCount = srcFrameRate * (duration * 1000 * 1000 /srcKeyFrameInterval) / (1000 * 1000);
                // The muxer is created only after a video track is found, so no output file
                // appears when the source has none.
                MediaMuxer mediaMuxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                // The samples are not decoded, so the track keeps the source's format.
                int muxerTrackIndex = mediaMuxer.addTrack(mediaFormat);
                mediaMuxer.start();


                mediaExtractor.selectTrack(trackIndex);
                ByteBuffer byteBuffer = ByteBuffer.allocate(1024 * 1024);
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int videoFrame = 0;
                // Copy samples unchanged until the computed frame limit is reached.
                while (true)
                {
                    int sampleSize = mediaExtractor.readSampleData(byteBuffer, 0);
                    if (sampleSize == -1)
                    {
                        break;
                    }
                    bufferInfo.size = sampleSize;
                    bufferInfo.offset = 0;
                    // Flags and the presentation time are copied so that key frames and timing
                    // stay as in the source.
                    bufferInfo.flags = mediaExtractor.getSampleFlags();
                    bufferInfo.presentationTimeUs = mediaExtractor.getSampleTime();
                    mediaMuxer.writeSampleData(muxerTrackIndex, byteBuffer, bufferInfo);
                    mediaExtractor.advance();
                    videoFrame++;
                    // The copy ends at end of stream or after maxFrameCount samples, whichever
                    // comes first.
                    if(videoFrame >= maxFrameCount){
                        break;
                    }
                }
                // stop finishes the MP4 file before the muxer and the extractor are released.
                mediaMuxer.stop();
                mediaMuxer.release();
                mediaExtractor.release();
            }
            else
            {
                Log.e(TAG, "compressMp4Video: can not found video track index.");
                mediaExtractor.release();
                return false;
            }

        }

        return true;
    }

    /**
     * Returns the index of the first track whose MIME type starts with "video/", logging each MIME
     * type it checks, or -1 when no track matches.
     */
    private static int getVideoTrackIndex(MediaExtractor mediaExtractor)
    {
        for (int i = 0; i < mediaExtractor.getTrackCount(); i++)
        {
            MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            Log.i(TAG, "getVideoTrackIndex: " + mime);

            if (mime.startsWith("video/"))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the frame at or near time 0 as a JPEG at quality 70. Returns false when no frame can
     * be decoded or writing the file throws an IOException.
     */
    public static boolean saveFirstFrame(String encodedVideo, String savedFrameFile){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(encodedVideo);
        Bitmap bitmap = retriever.getFrameAtTime(0);
        File jpegCover = new File(savedFrameFile);
        try {
            // The retriever is released before the null check, so it is freed on both the failure
            // path and the success path.
            retriever.release();
            if (bitmap == null) {
                return false;
            }
            FileOutputStream fileOutputStream = new FileOutputStream(jpegCover);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
            fileOutputStream.close();
            return true;
        }catch (IOException e){
            e.printStackTrace();
            return false;
        }
    }
}
