package com.solnolia.udpmodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;

@RunWith(RobolectricTestRunner.class)
public class UdpModuleTest {
    /**
     * Bytes per recorded frame: 640*480 = 307200 luma bytes, which assertFramesOfLuma checks, plus
     * half as many again, 460800 in all. Because the registered encoder copies input to output,
     * the video file grows by exactly this much per frame.
     */
    private static final int FRAME = 640 * 480 * 3 / 2;

    /** Records what the module hands to JS, as the runtime's callback would pass it on. */
    static class Recorder implements UniJSCallback {
        /**
         * Unbounded, so the module's threads never block when they hand over a result.
         */
        final BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();

        @Override
        public void invoke(Object data) {
            results.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            results.add((JSONObject) data);
        }

        JSONObject next() throws InterruptedException {
            // Returns null after five seconds without a result, so a missing reply fails the
            // caller at its next getString.
            return results.poll(5, TimeUnit.SECONDS);
        }
    }

    private UdpModule module;
    private DatagramSocket camera;
    private int videoPort;
    private int controlPort;
    private final Recorder callBack = new Recorder();

    @Before
    public void setUp() throws Exception {
        module = new UdpModule();
        module.mUniSDKInstance = new UniModule.UniSDKInstance(RuntimeEnvironment.getApplication());
        camera = new DatagramSocket();
        videoPort = freePort();
        controlPort = freePort();
        module.setLocalAddress("127.0.0.1");
        module.setVideoPort(videoPort);
        module.setControlPort(controlPort);
        module.setCallBack(callBack);
    }

    @After
    public void tearDown() throws Exception {
        // A null callback is accepted here: tearDown wants no answer, only the ports released.
        module.stopUdpSocket(null);
        camera.close();
    }

    private static int freePort() throws Exception {
        // Lets the system pick an ephemeral port, then closes the socket so the module can bind
        // that port later.
        try (DatagramSocket socket = new DatagramSocket()) {
            return socket.getLocalPort();
        }
    }

    /**
     * A receive still blocked on a closed socket holds its port a moment, so this waits up to a
     * second for it.
     */
    private static DatagramSocket bindOnceFree(int port) throws Exception {
        // Up to 21 tries with 50 ms sleeps between them; the 21st failure is rethrown.
        for (int i = 0; ; i++) {
            try {
                return new DatagramSocket(port);
            } catch (BindException e) {
                if (i == 20) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    private static JSONObject msg(String type, String data) {
        JSONObject msg = new JSONObject();
        msg.put("type", type);
        msg.put("data", data);
        return msg;
    }

    private void sendToVideoPort(byte[] data) throws Exception {
        camera.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), videoPort));
    }

    private void assertReceived(String type, String hex) throws Exception {
        JSONObject got = callBack.next();
        assertEquals(type, got.getString("type"));
        assertEquals(hex, got.getString("data"));
    }

    @Test
    public void sentCommandsComeBackOnTheirChannelAndEveryVideoDatagramReachesJs() throws Exception {
        // Mixed-case hex is accepted; the reply carries the same bytes in upper case.
        module.sendMsg(msg("control", "a1B2c3"));
        assertReceived("control", "A1B2C3");

        module.sendMsg(msg("video", "0102"));
        assertReceived("video", "0102");
        // After a video command, any datagram the camera sends to the video port is reported as
        // hex as well, whatever its length.
        sendToVideoPort(new byte[] {(byte) 0xFF, 0, 7});
        assertReceived("video", "FF0007");
        sendToVideoPort(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        assertReceived("video", "0102030405060708090A");

        // A type other than video or control gets no reply within 300 ms.
        module.sendMsg(msg("audio", "0102"));
        assertNull(callBack.results.poll(300, TimeUnit.MILLISECONDS));

        // A port in use sends nothing and crashes no thread.
        module.stopUdpSocket(null);
        // The default handler catches an exception on any thread, the module's included, and the
        // finally puts the previous handler back so later tests are unaffected.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try (DatagramSocket taken = bindOnceFree(videoPort)) {
            module.sendMsg(msg("video", "01"));
            // Gives the module's thread time to run into the bound port before the crash slot is
            // checked.
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertNull(crash[0]);
    }

    @Test
    public void stopAnswersAndFreesBothPorts() throws Exception {
        // Opening both channels and waiting for both replies makes sure each port is bound before
        // stop is called.
        module.sendMsg(msg("video", "01"));
        module.sendMsg(msg("control", "02"));
        callBack.next();
        callBack.next();

        Recorder stopped = new Recorder();
        module.stopUdpSocket(stopped);
        // The stop answers once, with code 1001.
        assertEquals(1001, stopped.next().getIntValue("code"));
        // Binding each port again shows that the module released it.
        bindOnceFree(videoPort).close();
        bindOnceFree(controlPort).close();
    }

    @Test
    public void publicHelpersTurnDecimalsToBytesAndCopyARange() {
        // Decimal strings become signed bytes: "-1" stays -1 rather than becoming 255.
        assertArrayEquals(new byte[] {12, -1, 127}, module.to_byte(new String[] {"12", "-1", "127"}));
        // Starts at index 2 and copies 2 bytes, so {1,2,3,4,5} gives {3,4}.
        assertArrayEquals(new byte[] {3, 4}, UdpModule.subBytes(new byte[] {1, 2, 3, 4, 5}, 2, 2));
    }

    private static byte[] jpeg(int color) {
        // A solid colour at quality 100 keeps the decoded luma nearly uniform, which the ±3
        // tolerance in assertFramesOfLuma relies on.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** Sends one JPEG as sub-packets of at most 600 bytes, each behind the 4-byte header. */
    private void sendFrame(int id, byte[] jpeg, boolean loseLast) throws Exception {
        // Ceiling division: a 1300-byte JPEG gives (1300+599)/600 = 3 parts of 600, 600 and 100
        // bytes.
        int parts = (jpeg.length + 599) / 600;
        // With loseLast, the final part, the one that marks the frame's end, is never sent.
        for (int i = 0; i < (loseLast ? parts - 1 : parts); i++) {
            int length = Math.min(600, jpeg.length - i * 600);
            byte[] packet = new byte[4 + length];
            // Header: byte 0 is the frame id, byte 1 is set only on the last part, byte 2 is the
            // part count and byte 3 stays zero.
            packet[0] = (byte) id;
            packet[1] = (byte) (i == parts - 1 ? 1 : 0);
            packet[2] = (byte) parts;
            System.arraycopy(jpeg, i * 600, packet, 4, length);
            sendToVideoPort(packet);
        }
    }

    /** Starts the video channel, then recording, as a page does before the camera streams. */
    private void startRecording() throws Exception {
        // Input and output buffers are one frame each, and every input is copied out unchanged, so
        // the file holds raw frames.
        ShadowMediaCodec.addEncoder("video/avc", new CodecConfig(FRAME, FRAME, (in, out) -> out.put(in)));
        // Waiting for the reply makes sure the video port is bound before the camera streams.
        module.sendMsg(msg("video", "00"));
        callBack.next();
        module.startEncode(true);
    }

    /** Waits until the video file holds the frames wanted, stops recording and returns the file. */
    private byte[] stopRecording(int frames) throws Exception {
        // Only the folder is used: the call creates it when missing and names where recordings
        // land.
        File dir = new File(FileUtil.getVideoFileName(true, true, RuntimeEnvironment.getApplication()))
                .getParentFile();
        // Polls up to 200 times at 50 ms, ten seconds in all, until the first file in the folder
        // reaches frames*FRAME bytes; this expects that folder to hold just this one recording.
        for (int i = 0; i < 200 && dir.listFiles()[0].length() < (long) frames * FRAME; i++) {
            Thread.sleep(50);
        }
        Recorder stopped = new Recorder();
        module.stopEncode(stopped);
        File saved = new File(stopped.next().getString("videoFileName"));
        // The reply must name the same file that was polled.
        assertEquals(dir.listFiles()[0], saved);
        byte[] video = Files.readAllBytes(saved.toPath());
        // An exact size shows that no frame was added or lost.
        assertEquals(frames * FRAME, video.length);
        return video;
    }

    private static void assertFramesOfLuma(byte[] video, int luma) {
        for (int f = 0; f < video.length; f += FRAME) {
            for (int i = f; i < f + 640 * 480; i++) {
                // & 0xff reads each byte as 0..255, and the message shows the stray value.
                assertTrue("Y " + (video[i] & 0xff), Math.abs((video[i] & 0xff) - luma) <= 3);
            }
        }
    }

    @Test
    public void recordsCameraFramesIntoTheVideoFile() throws Exception {
        byte[] red = jpeg(Color.RED);
        startRecording();
        sendFrame(1, red, false);
        sendFrame(2, red, false);
        // Two whole frames sent, two frames in the file, each at red's luma.
        assertFramesOfLuma(stopRecording(2), 82);

        // A recording stopped before any frame still answers.
        module.startEncode(true);
        Recorder stopped = new Recorder();
        module.stopEncode(stopped);
        assertTrue(new File(stopped.next().getString("videoFileName")).exists());
    }

    @Test
    public void aFrameWithALostSubPacketIsDroppedAndTheNextStillDecodes() throws Exception {
        byte[] blue = jpeg(Color.BLUE);
        startRecording();
        // Frame 1 lacks its last part, so only frames 2 and 3 reach the file; every frame must
        // have blue's luma, so a red one would fail.
        sendFrame(1, jpeg(Color.RED), true);
        sendFrame(2, blue, false);
        sendFrame(3, blue, false);
        assertFramesOfLuma(stopRecording(2), 41);
    }
}
