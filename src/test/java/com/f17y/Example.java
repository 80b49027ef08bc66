/*
 * Runs both native modules end to end on a real video under Robolectric, driven by system
 * properties. It first compresses the video and prints how the promise settled. The shadowed
 * MediaMetadataRetriever only returns frames registered with it. So the test then decodes the
 * frame at the requested second with JCodec, turns it into a bitmap scaled to fit the requested
 * size, and registers that bitmap. Only then does it ask the extractor for the image and print the
 * outcome.
 */
package com.f17y;

import android.graphics.Bitmap;
import android.net.Uri;

import com.f17y.VideoCompressor.VideoCompressor;
import com.f17y.VideoImageExtractor.VideoImageExtractor;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Plays the React Native host for both modules; the README says how to run it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {

    @Test
    public void run() throws Exception {
        // The video, seconds and size properties are required: a missing seconds or size makes
        // parsing throw before any module runs. toPath and imageFile fall back to empty strings.
        String video = System.getProperty("video");
        double seconds = Double.parseDouble(System.getProperty("seconds"));
        int size = Integer.parseInt(System.getProperty("size"));
        Host host = new Host();
        Host.Call compressed = new Host.Call(), extracted = new Host.Call();
        host.<VideoCompressor>module("FYVideoCompressor")
                .compressVideo(video, System.getProperty("toPath", ""), "", compressed.promise);
        System.out.println("FYVideoCompressor: " + compressed.await());

        // getPath() turns the video URI into a file path JCodec can open, and cropped() drops any
        // decoder padding outside the crop window.
        Picture frame = FrameGrab.getFrameAtSec(new File(Uri.parse(video).getPath()), seconds).cropped();
        int width = frame.getWidth(), height = frame.getHeight();
        Picture rgb = Picture.create(width, height, ColorSpace.RGB);
        // After conversion, plane 0 holds three bytes per pixel in R, G, B order, which the loop
        // below indexes as 3 * i.
        ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
        byte[] data = rgb.getPlaneData(0);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // JCodec keeps samples as signed bytes shifted down by 128, so adding 128 restores
            // 0..255 (-128 gives 0, 127 gives 255). 0xff000000 makes each ARGB pixel opaque.
            pixels[i] = 0xff000000 | (data[3 * i] + 128) << 16 | (data[3 * i + 1] + 128) << 8 | (data[3 * i + 2] + 128);
        }
        // Fits the longer side into size without enlarging: a 1920x1080 frame with size 480 gets
        // 0.25 and becomes 480x270, while a 320x180 frame keeps scale 1.
        float scale = Math.min(1, (float) size / Math.max(width, height));
        // The shadow keys frames by source, time in microseconds and requested box, so 1.5 seconds
        // is registered at 1,500,000 for a size-by-size request.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(host.context, Uri.parse(video)),
                (long) (seconds * 1000 * 1000), size, size, Bitmap.createScaledBitmap(
                        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888),
                        Math.round(width * scale), Math.round(height * scale), true));

        host.<VideoImageExtractor>module("FYVideoImageExtractor")
                .extractImageFromVideo(video, seconds, System.getProperty("imageFile", ""), size, extracted.promise);
        System.out.println("FYVideoImageExtractor: " + extracted.await());
    }
}
