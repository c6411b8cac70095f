/*
 * Drains encoded video from one of two encoders into a MediaMuxer: a software X264Encoder fed with
 * the latest ImageReader image, or a MediaCodec whose output buffers are copied out. Before
 * draining, codec or x264Encoder must be set, along with muxer and, for x264, imageReader and
 * encodeResult. drainEncoder2 is called repeatedly, then once with true to flush, then
 * releaseEncoder. bufferInfo is reused for every sample written.
 */
package app.media;

import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import com.dorsazo.libx264.X264EncodeResult;
import com.dorsazo.libx264.X264Encoder;
import com.dorsazo.libx264.X264Params;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class MovieEncoder {
    public MediaCodec codec;
    public MediaMuxer muxer;
    public int trackIndex;
    public boolean muxerStarted;
    public final MediaCodec.BufferInfo bufferInfo;
    public X264Encoder x264Encoder;
    public ImageReader imageReader;
    public X264EncodeResult encodeResult;
    public int width;
    public int height;

    public MovieEncoder() {
        this.bufferInfo = new MediaCodec.BufferInfo();
    }

    // Rounds up to a multiple of 8 on st-rk3368 devices and to a multiple of 4 elsewhere.
    public static int alignToEncoderStride(int encoderFlags) {
        int model = Build.MODEL.startsWith("st-rk3368") ? 8 : 4;
        int mod = encoderFlags % model;
        if (mod == 0) {
            return encoderFlags;
        } else {
            return (encoderFlags + model) - mod;
        }
    }

    public final void drainEncoder2(boolean endOfStream) {
        Log.d("MovieEncoder", "drainEncoder(" + endOfStream + ")");

        // signalEndOfInputStream tells a Surface-input MediaCodec that no more frames will come;
        // the codec loop below then waits for its end-of-stream buffer.
        if (endOfStream) {
            Log.d("MovieEncoder", "sending EOS to encoder");
            if (this.codec != null) {
              codec.signalEndOfInputStream();
            }
        }

        if (this.x264Encoder != null) {
          if (endOfStream) {
            Log.d("MovieEncoder", "end of stream reached");
            // Encoding with a null frame writes each returned result as a sample until err is -6,
            // the only exit, so the image step below is not reached when flushing.
            while (true) {
              this.x264Encoder.encodeFrame(null, this.encodeResult, 15, 0);
              if (this.encodeResult.err == -6) {
                Log.d("MovieEncoder", "end of stream reached----");
                return;
              }
              this.bufferInfo.offset = 0;
              this.bufferInfo.size = this.encodeResult.data.limit();
              this.bufferInfo.presentationTimeUs = this.encodeResult.pts;
              // Flag 1 is MediaCodec.BUFFER_FLAG_KEY_FRAME; other frames get no flags.
              if (this.encodeResult.isKey) {
                this.bufferInfo.flags = 1;
              } else {
                this.bufferInfo.flags = 0;
              }
              this.muxer.writeSampleData(this.trackIndex, this.encodeResult.data, this.bufferInfo);
              Log.d("MovieEncoder", "sent " + this.bufferInfo.size + " bytes to muxer(end)");
            }
          }
          
          // acquireLatestImage drops older queued images, so each call encodes at most one frame,
          // the newest, and does nothing if none is ready.
          final Image img = this.imageReader.acquireLatestImage();
          if (img != null) {
                ByteBuffer buffer = img.getPlanes()[0].getBuffer();
                Log.d("MovieEncoder", "drainEncoder, image: " + buffer);
                ((Buffer) this.encodeResult.data).position(0);
                // Image timestamps are in nanoseconds; dividing by 1000 gives the microseconds the
                // muxer uses, e.g. 33,366,000 ns becomes 33,366 µs.
                this.x264Encoder.encodeFrame(buffer, this.encodeResult, 15, img.getTimestamp()/1000);
                ((Buffer) buffer).position(0);
                // Closing the image returns its slot to the ImageReader; without this the reader
                // would run out of images.
                img.close();
                Log.d("MovieEncoder", "drainEncoder: " + X264Params.errorToString(this.encodeResult.err));
                // err -5 writes nothing and returns, 0 writes one sample, and any other value
                // throws.
                if (this.encodeResult.err != -5) {
                    if (this.encodeResult.err != 0) {
                        throw new IllegalStateException("x264 encode error:" + this.encodeResult.err);
                    }
                    this.bufferInfo.offset = 0;
                    this.bufferInfo.size = this.encodeResult.data.limit();
                    this.bufferInfo.presentationTimeUs = this.encodeResult.pts;
                    if (this.encodeResult.isKey) {
                        this.bufferInfo.flags = 1;
                    } else {
                        this.bufferInfo.flags = 0;
                    }
                    this.muxer.writeSampleData(this.trackIndex, this.encodeResult.data, this.bufferInfo);
                    Log.d("MovieEncoder", "sent " + this.bufferInfo.size + " bytes to muxer");
                    return;
                }
            }
        } else if (this.codec != null) {
            ByteBuffer[] encoderOutputBuffers = this.codec.getOutputBuffers();
            while (true) {
                // Waits up to 1000 µs per call; negative results are MediaCodec info codes: -1 try
                // again later, -2 output format changed, -3 output buffers changed.
                int encoderStatus = this.codec.dequeueOutputBuffer(this.bufferInfo, 1000);
                // Without end of stream, an empty poll ends this drain; while flushing, the loop
                // keeps polling until the end-of-stream flag arrives.
                if (encoderStatus == -1) {
                    if (!endOfStream) {
                        break;
                    }
                    Log.d("MovieEncoder", "no output available, spinning to await EOS");
                } else if (encoderStatus == -3) {
                    encoderOutputBuffers = this.codec.getOutputBuffers();
                } else if (encoderStatus == -2) {
                    // The track is added and the muxer started here, from the codec's reported
                    // format; a second format change throws, as does data that arrives before this
                    // point.
                    if (this.muxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }
                    MediaFormat newFormat = this.codec.getOutputFormat();
                    Log.d("MovieEncoder", "encoder output format changed: " + newFormat);
                    this.trackIndex = this.muxer.addTrack(newFormat);
                    this.muxer.start();
                    this.muxerStarted = true;
                } else if (encoderStatus < 0) {
                    Log.w("MovieEncoder", "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                } else {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }
                    // Flag 2 is BUFFER_FLAG_CODEC_CONFIG: that data already reaches the muxer
                    // through the output format, so its size is zeroed rather than written.
                    if ((this.bufferInfo.flags & 2) != 0) {
                        Log.d("MovieEncoder", "ignoring BUFFER_FLAG_CODEC_CONFIG");
                        this.bufferInfo.size = 0;
                    }
                    if (this.bufferInfo.size != 0) {
                        if (this.muxerStarted) {
                            ((Buffer) encodedData).position(this.bufferInfo.offset);
                            ((Buffer) encodedData).limit(this.bufferInfo.offset + this.bufferInfo.size);
                            this.muxer.writeSampleData(this.trackIndex, encodedData, this.bufferInfo);
                            Log.d("MovieEncoder", "sent " + this.bufferInfo.size + " bytes to muxer");
                        } else {
                            throw new RuntimeException("muxer hasn't started");
                        }
                    }
                    // Each dequeued buffer must be returned to the codec, or the codec runs out of
                    // output buffers.
                    this.codec.releaseOutputBuffer(encoderStatus, false);
                    // Flag 4 is BUFFER_FLAG_END_OF_STREAM; it ends the drain either way and is
                    // logged as unexpected when no flush was asked for.
                    if ((this.bufferInfo.flags & 4) == 0) {
                        continue;
                    } else if (!endOfStream) {
                        Log.w("MovieEncoder", "reached end of stream unexpectedly");
                        return;
                    } else {
                        Log.d("MovieEncoder", "end of stream reached");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Stops and releases whichever encoder exists, then the muxer, nulling each one so a repeated
     * call skips it.
     */
    public final void releaseEncoder() {
        Log.d("MovieEncoder", "releasing encoder objects");
        if (this.codec != null) {
            this.codec.stop();
            this.codec.release();
            this.codec = null;
        }
        if (this.x264Encoder != null) {
            this.x264Encoder.releaseEncoder();
            this.x264Encoder = null;
            this.imageReader.close();
            this.imageReader = null;
        }
        if (this.muxer != null) {
            this.muxer.stop();
            this.muxer.release();
            this.muxer = null;
        }
    }
}
