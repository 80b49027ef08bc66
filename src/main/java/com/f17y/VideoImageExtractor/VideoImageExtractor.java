/*
 * Exposes a React Native method that takes one frame from a video, bounds its longer side by
 * imageSize, saves it as a JPEG and resolves the promise with the file path. A
 * MediaMetadataRetriever is pointed at the source, read once, then released before any file is
 * written. Failures to open the source or write the file reject the promise, and a missing frame
 * rejects with the generateThumbnailFailed code.
 */
package com.f17y.VideoImageExtractor;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoImageExtractor extends ReactContextBaseJavaModule {

    public VideoImageExtractor(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "FYVideoImageExtractor";
    }

    @ReactMethod
    public void extractImageFromVideo(String videoFileRaw, Double timeSeconds, String imageFileRaw, Integer imageSize, Promise promise) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // An unreadable source makes setDataSource throw a RuntimeException; returning right
            // after rejecting keeps the frame calls off an unset retriever.
            retriever.setDataSource(this.getReactApplicationContext(), Uri.parse(videoFileRaw));
        } catch (RuntimeException e) {
            promise.reject(e);
            return;
        }
        Bitmap thumbnail;

        // getScaledFrameAtTime exists only from API 27 (O_MR1) and scales inside the retriever to
        // fit within imageSize by imageSize while keeping the aspect ratio; older versions scale
        // by hand below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)    {
            // Seconds become microseconds, e.g. 1.5 s gives 1500000; OPTION_CLOSEST_SYNC returns
            // the nearest sync frame, which may sit before or after the requested time.
            thumbnail = retriever.getScaledFrameAtTime(
                    (long) (timeSeconds * 1000 * 1000),
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    imageSize,
                    imageSize
            );
        } else {
            thumbnail = retriever.getFrameAtTime((long) (timeSeconds * 1000 * 1000), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (thumbnail !=null) {
                int width = thumbnail.getWidth();
                int height = thumbnail.getHeight();
                // Scale down so the longer side fits imageSize
                if (Math.max(width, height)>imageSize)   {
                    // Example: a 1920x1080 frame with imageSize 480 gives scale 0.25 and a 480x270
                    // bitmap; frames already within the bound are kept unchanged.
                    float scale = (float)imageSize / Math.max(width, height);
                    thumbnail = Bitmap.createScaledBitmap(
                            thumbnail,
                            (int) (width * scale),
                            (int) (height * scale),
                            true
                    );
                }
            }
        }
        try {
            retriever.release();
        } catch (IOException e) {
        }

        if (thumbnail != null){
            try {

                String imagePath;

                if (imageFileRaw !=null && !imageFileRaw.isEmpty()){
                    imagePath = imageFileRaw;
                } else {
                    try {
                        // With no output path, a new unique file in the cache directory, named
                        // from the prefix and suffix strings, receives the JPEG.
                        imagePath = File.createTempFile("prefix", "suffix", this.getReactApplicationContext().getCacheDir()).getAbsolutePath();
                    } catch (IOException ioE) {
                        promise.reject(ioE);
                        return;
                    }
                }

                FileOutputStream fos = new FileOutputStream(imagePath);
                // Quality 80 out of 100.
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();


                promise.resolve(imagePath);
                return;
            }
            catch (IOException e) {
                promise.reject("BCVideoImageExtractor.writeToFileFailed", e.getMessage());
                return;
            }

        }

        // Reached only when the retriever produced no frame.
        promise.reject("BCVideoImageExtractor.generateThumbnailFailed", "Failed to generate thumbnail for the video");
    }

}
