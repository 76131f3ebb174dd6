/*
 * Bridges script calls to the UDP channels and can record the video stream. setCallBack forwards
 * each control or video datagram to script as hex text, tagged with its type. While recording,
 * video datagrams are also rebuilt into one encoded image by packData. Each image is decoded to a
 * Bitmap, scaled to 640×480, converted to YUV on its own thread and queued into VideoEncode.
 * startEncode creates and starts the encoder and sets isSaveVideo, and stopEncode clears it,
 * releases the encoder and returns the file name. The rebuild state (curId, curCount, curByte) is
 * used only from the video receive thread.
 */
package com.solnolia.udpmodule;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.net.DatagramPacket;

public class UdpModule extends UniModule {
    private String TAG = "UdpModule";
    private VideoEncode videoEncode;
    private File saveFile;
    private boolean isSaveVideo = false;
    private Thread saveVideoThread;
    /**
     * 640*480*3/2 = 460800 bytes: a 307200-byte Y plane plus 153600 bytes of interleaved chroma.
     * Only its length is used.
     */
    private byte[] yuv420 =new byte[640*480*3/2];
    /**
     * The packet id of the frame being joined.
     */
    private byte curId = 18;
    /**
     * The number of sub-packets joined so far into curByte, the payload being rebuilt.
     */
    private int curCount = 0;
    private byte[] curByte = new byte[0];
    private String videoFileName;
    /**
     * Returned to script when stopUdpSocket finishes.
     */
    public static int SUCCESS_CODE = 1001;
    public static String[] permissionsREAD = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @UniJSMethod(uiThread = false)
    public void setVideoPort(int port) {
        UdpBuild.getUdpBuild().setVideoPort(port);
    }

    @UniJSMethod(uiThread = false)
    public void setControlPort(int port) {
        UdpBuild.getUdpBuild().setControlPort(port);
    }

    @UniJSMethod(uiThread = false)
    public void setLocalAddress(String address) {
        UdpBuild.getUdpBuild().setIpAddress(address);
    }

    /**
     * Expects a "data" hex string and a "type" of "video" or "control"; any other type is dropped,
     * and a missing type throws here.
     */
    @UniJSMethod(uiThread = false)
    public void sendMsg(JSONObject data) {
        String msgStr = data.getString("data");
        String type = data.getString("type");
        byte[] msg = HexUtils.Str2Hex(msgStr);
        Log.e(TAG, "sendMsg" + HexUtils.byte2HexStr(msg));
        if (type.equals("video")) {
            UdpBuild.getUdpBuild().sendMessage(msg);
        } else if (type.equals("control")) {
            UdpBuild.getUdpBuild().sendControlMsg(msg);
        }
    }

    /**
     * Byte.parseByte takes decimal values from -128 to 127, so an entry such as "200" throws
     * NumberFormatException.
     */
    public byte[] to_byte(String[] array) {
        byte[] bytes = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            bytes[i] = Byte.parseByte(array[i]);
        }
        return bytes;
    }

    @UniJSMethod(uiThread = false)
    public void setCallBack(UniJSCallback callBack) {
        // Replaces any earlier receive callback; the methods below run on the UDP receive threads.
        UdpBuild.getUdpBuild().setUdpReceiveCallback(new UdpBuild.OnUDPReceiveCallbackBlock() {
            @Override
            public void OnParserComplete(DatagramPacket packet) {
                // getData returns the whole 1472-byte buffer, so the header reads below never go
                // out of range. For datagrams shorter than 4 bytes they see leftover bytes from
                // earlier datagrams.
                byte[] receiveData = packet.getData();
                //包序号
                byte curPacketId = receiveData[0];
                //结束标志
                byte curEndFlag = receiveData[1];
                //子包数
                byte subpackageCount = receiveData[2];
                //去掉4字节包头后的数据位
                byte[] subpackageData = subBytes(receiveData, 4, Math.max(packet.getLength() - 4, 0));
                JSONObject map = new JSONObject();
                map.put("type", "video");
                // Script receives the whole datagram, header included, not just the payload.
                map.put("data", HexUtils.byte2HexStr(subBytes(receiveData, 0, packet.getLength())));
                if (callBack != null) {
                    // invokeAndKeepAlive keeps the script callback usable, so it can fire for
                    // every datagram.
                    callBack.invokeAndKeepAlive(map);
                }
                if (isSaveVideo) {
                    packData(curEndFlag, subpackageData, subpackageCount, curPacketId);
                }
            }

            @Override
            public void OnParseCmd(DatagramPacket packet) {
                JSONObject map = new JSONObject();
                map.put("type", "control");
                map.put("data", HexUtils.byte2HexStr(subBytes(packet.getData(), 0, packet.getLength())));
                if (callBack != null) {
                    callBack.invokeAndKeepAlive(map);
                }
            }
        });
    }

    /**
     * Rebuilds one image from sub-packets. Packets with end flag 0 and the same id build up, and a
     * packet with a non-zero end flag appends its data. The image is decoded only if the count
     * then equals subpackageCount. Example: subpackageCount 3 needs two flag-0 packets, then one
     * end packet, for a count of 3. The end packet's id is not compared.
     */
    private void packData(byte curEndFlag, byte[] subpackageData, int subpackageCount, byte curPacketId) {
        // An end packet is appended whatever its id. subpackageCount comes from a byte, so header
        // values above 127 arrive negative.
        if (curEndFlag != 0) {
            curByte = HexUtils.byteMerger(curByte, subpackageData);
            curCount++;
            if (curCount == subpackageCount) {
                handleData(BitmapFactory.decodeByteArray(curByte, 0, curByte.length));
            }
            // Reset on both outcomes, so an image whose count does not match is discarded.
            curByte = new byte[0];
            curCount = 0;

        } else {
            // A packet continues the image only with the current id and while the count is below
            // subpackageCount. Otherwise, for example when the id goes from 5 to 6 partway
            // through, the partial data is dropped and this packet starts a new image.
            if (curId == curPacketId && curCount < subpackageCount) {
                curCount++;
                curByte = HexUtils.byteMerger(curByte, subpackageData);
            } else {
                curId = curPacketId;
                curCount = 1;
                // subBytes made a fresh copy, so holding it here shares no buffer with the receive
                // packet.
                curByte = subpackageData;
            }
        }
    }

    /**
     * Copies count bytes from begin; count 0 gives an empty array, and a range past src throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        for (int i = begin; i < begin + count; i++)
            bs[i - begin] = src[i];
        return bs;
    }

    @UniJSMethod(uiThread = false)
    public void stopUdpSocket(JSCallback callBack) {
        // This also removes the receive callback, so setCallBack is needed again after the
        // channels restart.
        UdpBuild.getUdpBuild().stopUDPSocket();
        if (callBack != null) {
            JSONObject map = new JSONObject();
            map.put("code", SUCCESS_CODE);
            callBack.invoke(map);
        }
    }

    /**
     * decodeByteArray returns null for bytes it cannot decode, and that frame is skipped.
     */
    private void handleData(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // The YUV buffer and encoder are fixed at 640×480, so frames of any other size are scaled
        // to fit.
        final Bitmap frame = (bitmap.getWidth() == 640 && bitmap.getHeight() == 480)
                ? bitmap
                : Bitmap.createScaledBitmap(bitmap, 640, 480, true);
        // Each frame gets a new thread, and the field keeps only the latest, so stopEncode
        // interrupts only that one.
        saveVideoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int[] out = videoEncode.getArgbFromBitmap(frame);
                // Each frame gets its own buffer: conversions may overlap, and the queue keeps it.
                byte[] frameYuv = new byte[yuv420.length];
                videoEncode.encodeYUV420SP(frameYuv, out, 640, 480);
                videoEncode.putData(frameYuv);
              }
    });
        saveVideoThread.start();
    }

    @UniJSMethod(uiThread = false)
    public void stopEncode(UniJSCallback callBack) {
        Log.e("LGS", "stop");
        // Clearing the flag first stops the receive thread from starting new frames before the
        // encoder is released.
        isSaveVideo = false;
        if (null != videoEncode) {
            videoEncode.release();
        }
        if (saveVideoThread != null) {
            saveVideoThread.interrupt();
        }
        // The file name is reported only if the output file exists.
        if (callBack != null && saveFile != null && saveFile.exists()) {
            JSONObject map = new JSONObject();
            map.put("videoFileName", videoFileName);
            callBack.invoke(map);
        }
    }

    @UniJSMethod(uiThread = false)
    public void startEncode(boolean record) {
        // One encoder is kept across recordings, and init builds a new codec and muxer each time.
        if (videoEncode == null) {
            videoEncode = new VideoEncode();
        }
        isSaveVideo = record;
        if (isSaveVideo) {
            videoFileName = FileUtil.getVideoFileName(true,true, mUniSDKInstance.getContext());
            saveFile = new File(videoFileName);
            // init must come before start, since the encode loop uses the codec and muxer that
            // init creates.
            videoEncode.init(640, 480, saveFile);
            videoEncode.start();
            Log.e("LGS", "start=" + videoFileName);
        }
    }
}
