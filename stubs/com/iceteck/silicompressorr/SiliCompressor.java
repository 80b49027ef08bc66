/*
 * Stand-in for the SiliCompressor library, which no reachable registry serves. Only the members
 * that this project calls. The video track is re-encoded as H.264 with JCodec, scaled down to fit
 * within 720x480; audio is not carried.
 */
package com.iceteck.silicompressorr;

import android.content.Context;
import android.net.Uri;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.Format;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.common.model.Size;
import org.jcodec.scale.BicubicResampler;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

public class SiliCompressor {

    /**
     * The context is ignored and each call returns a new instance, whereas the library keeps one
     * shared instance built from the context it is first given.
     */
    public static SiliCompressor with(Context context) {
        return new SiliCompressor();
    }

    public String compressVideo(Uri videoUri, String destinationDir) throws URISyntaxException, IOException {
        File output = File.createTempFile("VIDEO_", ".mp4", new File(destinationDir));
        try (SeekableByteChannel in = NIOUtils.readableChannel(new File(videoUri.getPath()));
             SeekableByteChannel out = NIOUtils.writableChannel(output)) {
            FrameGrab grab = FrameGrab.createFrameGrab(in);
            DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
            Rational fps = Rational.R((int) Math.round(meta.getTotalFrames() * 1000 / meta.getTotalDuration()), 1000);
            SequenceEncoder encoder = new SequenceEncoder(out, fps, Format.MOV, Codec.H264, null);
            BicubicResampler resampler = null;
            Transform toRgb = null;
            Picture scaled = null, rgb = null;
            for (Picture frame; (frame = grab.getNativeFrame()) != null; ) {
                if (resampler == null) {
                    int width = frame.getCroppedWidth(), height = frame.getCroppedHeight();
                    double scale = Math.min(1, Math.min(720.0 / width, 480.0 / height));
                    Size size = new Size((int) (width * scale) & ~1, (int) (height * scale) & ~1);
                    resampler = new BicubicResampler(new Size(width, height), size);
                    toRgb = ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB);
                    scaled = Picture.create(size.getWidth(), size.getHeight(), frame.getColor());
                    rgb = Picture.create(size.getWidth(), size.getHeight(), ColorSpace.RGB);
                }
                resampler.resample(frame.cropped(), scaled);
                toRgb.transform(scaled, rgb);
                encoder.encodeNativeFrame(rgb);
            }
            encoder.finish();
        } catch (JCodecException | RuntimeException e) {
            throw new IOException(e);
        }
        return output.getAbsolutePath();
    }
}
