/*
 * Encodes queued semi-planar YUV frames to H.264 with MediaCodec and writes them to an MP4 file
 * through MediaMuxer. Calls go init, then start, then putData for each frame, then release. start
 * runs a loop that takes one frame from a 10-slot queue, waits for an input buffer and drains
 * whatever output is ready. When the output format arrives, it adds the muxer track and starts the
 * muxer. getArgbFromBitmap and encodeYUV420SP turn a Bitmap into the byte layout that is queued.
 */
package com.solnolia.udpmodule;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

public class VideoEncode {
    private MediaCodec mediaCodec;
    /**
     * Nanosecond start time from init, used as the base for presentation timestamps.
     */
    private long time;
    private byte[] inputData;
    public byte[] configbyte;
    private volatile boolean isRunning = false;
    private Thread encodeThread;
    /**
     * Holds at most 10 frames; putData drops the oldest to make room.
     */
    public ArrayBlockingQueue<byte[]> yuv420Queue = new ArrayBlockingQueue<>(10);
    private MediaMuxer mediaMuxer;
    /**
     * Stays -1 until the muxer track is added, and release checks it before stopping the muxer.
     */
    private int mVideoTrack = -1;
    private File saveFile;

    /**
     * 初始化编码器
     *
     * @param width    宽度
     * @param height   高度
     * @param saveFile 保存的视频文件
     */
    public void init(int width, int height, File saveFile) {
        this.saveFile = saveFile;
        time = System.nanoTime();
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // For 640×480 this is 640*480*5 = 1,536,000 bits per second.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5);

        // Asks for one key frame every second.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }
            mediaMuxer = new MediaMuxer(saveFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("LGS", e.getLocalizedMessage());
        }
    }

    /**
     * 向阻塞队列中添加一帧数据
     *
     * @param buffer 一帧数据
     */
    public void putData(byte[] buffer) {
        // When the queue is full the oldest frame is removed, so the 11th frame replaces the first
        // and add does not throw for lack of room.
        if (yuv420Queue.size() >= 10) {
            yuv420Queue.poll();
        }
        yuv420Queue.add(buffer);
    }

    /**
     * 开启编码线程
     */
    public void start() {
        // A second start while the loop is running does nothing.
        if (isRunning) {
            return;
        }
        isRunning = true;
        encodeThread = new Thread(() -> {
            while (isRunning) {
                if (yuv420Queue.size() > 0) {
                    inputData = yuv420Queue.poll();
                } else {
                    inputData = null;
                }
                if (inputData != null) {
                    try {
                        // A timeout of -1 waits for a free input buffer as long as it takes.
                        int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
                        if (inputBufferIndex >= 0) {
                            ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
                            ((Buffer) inputBuffer).clear();
                            inputBuffer.put(inputData);
                            //计算pts
                            long pts = (System.nanoTime() - time) / 1000;
                            mediaCodec.queueInputBuffer(inputBufferIndex, 0, inputData.length, pts, 0);
                        }

                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        // A timeout of 0 does not wait, so output for this frame may be drained on
                        // a later pass.
                        int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                        // The format change comes before the first encoded output, so the track
                        // exists before any writeData call.
                        if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                            mVideoTrack = mediaMuxer.addTrack(mediaCodec.getOutputFormat());
                            mediaMuxer.start();
                        }

                        // Drains every ready buffer; a negative code such as INFO_TRY_AGAIN_LATER
                        // ends the drain.
                        while (outputBufferIndex >= 0) {
                            ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputBufferIndex);
                            writeData(outputBuffer, bufferInfo, mVideoTrack);
                            mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        encodeThread.start();
    }

    void writeData(ByteBuffer data, MediaCodec.BufferInfo bufferInfo, int videoTrack) {
        // Codec config data is carried in the track format that addTrack received, so it is
        // skipped by setting size to 0.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            bufferInfo.size = 0;
        }
        if (bufferInfo.size != 0) {
            ((Buffer) data).position(bufferInfo.offset);
            ((Buffer) data).limit(bufferInfo.offset + bufferInfo.size);
            // The position and limit set above bound the write to the sample's valid bytes.
            mediaMuxer.writeSampleData(videoTrack, data, bufferInfo);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.i("LGS", "BUFFER_FLAG_END_OF_STREAM received");
            }
        }
    }

    private void saveVideo(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        byte[] output = new byte[bufferInfo.size];
        buffer.get(output);
    }

    /**
     * 释放资源
     */
    public void release() {
        // Clearing the flag ends the encode loop, and the frame in hand is finished before the
        // muxer is stopped and the codec released. The muxer was started only if a track was added.
        isRunning = false;
        if (encodeThread != null) {
            try {
                encodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mediaMuxer != null) {
            if (mVideoTrack >= 0) {
                mediaMuxer.stop();
            }
            mediaMuxer.release();
            mediaMuxer = null;
        }
        // Reset so the next init and start add a fresh track.
        mVideoTrack = -1;
        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        }
    }


    public int[] getArgbFromBitmap(Bitmap bitmap) {
        // One ARGB int per pixel, row by row, with the stride equal to the width.
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return argb;
    }

    public void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
        // The Y plane fills the first frameSize bytes, and the interleaved U and V bytes follow
        // from frameSize.
        final int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;
        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff);

                // Fixed-point RGB-to-YUV: white (255,255,255) gives Y = (56228 >> 8) + 16 = 235,
                // and U = V = 128 because each chroma row's coefficients add up to zero.
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                yuv420sp[yIndex++] = (byte) (Y < 0 ? 0 : (Y > 255 ? 255 : Y));

                // Only even rows and even columns write chroma, so each 2×2 block gets one U,V
                // pair from its top-left pixel. For 640×480 that is 240*320*2 = 153600 bytes.
                // index parity matches column parity only because the width is even.
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv420sp[uvIndex++] = (byte) (U < 0 ? 0 : (U > 255 ? 255 : U));
                    yuv420sp[uvIndex++] = (byte) (V < 0 ? 0 : (V > 255 ? 255 : V));
                }
                index++;
            }
        }
    }
}
