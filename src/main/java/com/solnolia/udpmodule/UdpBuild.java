/*
 * Runs two UDP channels, video and control, from one shared instance. Each channel binds a
 * DatagramSocket on its configured port and starts a receive thread. That thread reuses one packet
 * and hands every non-empty datagram to a single callback. Sends resolve localIp each time and
 * post the datagram on a thread pool, to the same port the channel listens on. Both receive loops
 * share one running flag, so stopUDPSocket ends both channels, closes both sockets and drops the
 * callback. A receive error on either channel's current thread does the same. Ports must be set
 * before the matching start call, because they are read when the socket is bound.
 */
package com.solnolia.udpmodule;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UDP通信管理类
 */
public class UdpBuild {
    private static final String TAG = "UdpModule";

    /**
     * 单例.
     */
    private static volatile UdpBuild udpBuild;

    /**
     * DatagramSocket.receive truncates any longer video datagram to this many bytes.
     */
    private static final int BUFFER_LENGTH = 1472;
    private DatagramSocket videoClient;

    private Thread clientThread;
    private DatagramSocket controlClient;
    private DatagramPacket receivePacket;
    private DatagramPacket receiveControlPacket;
    private Thread controlThread;

    /**
     * 接收数据.
     */
    private byte[] receiveByte = new byte[BUFFER_LENGTH];
    /**
     * Control datagrams are truncated to 32 bytes in the same way.
     */
    private byte[] receiveControlByte = new byte[32];

    /**
     * 停止UDP所需字段
     */
    private boolean isThreadRunning = false;

    /**
     * 每个处理器对应的线程数.
     */
    private static final int POOL_SIZE = 5;
    /**
     * The destination host for both channels, resolved again on every send.
     */
    private String localIp = "192.168.1.1";
    private int videoPort = 7080;
    private int controlPort = 7090;

    /**
     * 回调.
     */
    private OnUDPReceiveCallbackBlock udpReceiveCallback;
    /**
     * 线程池.
     */
    private ExecutorService mThreadPool = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors() * POOL_SIZE);

    /**
     * Instances come only from getUdpBuild, so every caller shares the same sockets and callback.
     */
    private UdpBuild() {
    }

    public void setIpAddress(String ipAddress) {
        localIp = ipAddress;
    }

    /**
     * Read when the socket is bound and again on each send, so changing it after start retargets
     * sends but leaves the bound port as it was.
     */
    public void setVideoPort(int port) {
        videoPort = port;
    }

    public void setControlPort(int port) {
        controlPort = port;
    }

    /**
     * Double-checked locking on the volatile field creates the instance once, even when several
     * threads call this at the same time.
     */
    public static UdpBuild getUdpBuild() {
        if (udpBuild == null) {
            synchronized (UdpBuild.class) {
                if (udpBuild == null) {
                    udpBuild = new UdpBuild();
                }
            }
        }
        return udpBuild;
    }

    /**
     * 启动UDP服务.
     */
    public void startUDPSocket() {
        // A running channel is left alone, so its port is never bound a second time.
        if (videoClient != null) {
            return;
        }
        try {
            videoClient = new DatagramSocket(videoPort);
            if (receivePacket == null) {
                receivePacket = new DatagramPacket(receiveByte, BUFFER_LENGTH);
            }
            startVideoSocketThread();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public void startControlUdp() {
        if (controlClient != null) {
            return;
        }
        try {
            controlClient = new DatagramSocket(controlPort);
            if (receiveControlPacket == null) {
                receiveControlPacket = new DatagramPacket(receiveControlByte, 32);
            }
            startControlSocketThread();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动UDP线程.
     */
    private void startVideoSocketThread() {
        clientThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveVideoMessage();
            }
        });
        // This flag is shared with the control loop, so both loops run until stopUDPSocket clears
        // it.
        isThreadRunning = true;
        clientThread.start();
    }

    private void startControlSocketThread() {
        controlThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveControlMessage();
            }
        });
        isThreadRunning = true;
        controlThread.start();
    }

    /**
     * 接收UDP消息.
     */
    private void receiveVideoMessage() {
        // receive blocks here; closing the socket in stopUDPSocket wakes it with a
        // SocketException, which ends this loop.
        while (isThreadRunning) {
            if (videoClient != null) {
                try {
                    videoClient.receive(receivePacket);
                } catch (IOException e) {
                    // Any receive error ends this thread. Only the channel's current thread also
                    // shuts down both channels: stopUDPSocket clears it, so a restart's sockets and
                    // callback stay.
                    Log.e(TAG, "UDP数据包接收失败！线程停止");
                    if (clientThread == Thread.currentThread()) {
                        stopUDPSocket();
                    }
                    //如果接收数据时阻塞是状态reset，会报错SocketException
                    e.printStackTrace();
                    return;
                }
            }
            if (receivePacket == null || receivePacket.getLength() == 0) {
                Log.e(TAG, "无法接收UDP数据或者接收到的UDP数据为空");
                continue;
            }

            if (udpReceiveCallback != null) {
                // The callback runs on this receive thread and gets the shared packet, whose
                // buffer the next receive overwrites, so it must copy any bytes it keeps.
                udpReceiveCallback.OnParserComplete(receivePacket);
            }

            if (receivePacket != null) {
                // Puts the length back to the full buffer after receive set it to the last
                // datagram's size.
                receivePacket.setLength(BUFFER_LENGTH);
            }
        }
    }

    /**
     * Mirrors the video loop, with the 32-byte control packet and the OnParseCmd callback.
     */
    private void receiveControlMessage() {
        while (isThreadRunning) {
            if (controlClient != null) {
                try {
                    controlClient.receive(receiveControlPacket);
                } catch (IOException e) {
                    Log.e(TAG, "UDP数据包接收失败！线程停止");
                    if (controlThread == Thread.currentThread()) {
                        stopUDPSocket();
                    }
                    //如果接收数据时阻塞是状态reset，会报错SocketException
                    e.printStackTrace();
                    return;
                }
            }
            if (receiveControlPacket == null || receiveControlPacket.getLength() == 0) {
                Log.e(TAG, "无法接收UDP数据或者接收到的UDP数据为空");
                continue;
            }

            if (udpReceiveCallback != null) {
                udpReceiveCallback.OnParseCmd(receiveControlPacket);
            }

            if (receiveControlPacket != null) {
                receiveControlPacket.setLength(32);
            }
        }
    }

    /**
     * 停止UDP服务.
     */
    public void stopUDPSocket() {
        isThreadRunning = false;
        receivePacket = null;
        receiveControlPacket = null;
        if (clientThread != null) {
            clientThread.interrupt();
        }
        if (controlThread != null) {
            controlThread.interrupt();
        }
        // The thread fields are cleared before the sockets are closed, so the woken receive
        // threads fail the current-thread check and return without stopping again.
        clientThread = null;
        controlThread = null;

        if (videoClient != null) {
            videoClient.close();
            videoClient = null;
        }

        if (controlClient != null) {
            controlClient.close();
            controlClient = null;
        }

        // After a restart, setUdpReceiveCallback must be called again, or received data is
        // dropped.
        removeCallback();
    }

    /**
     * 发送UDP消息.
     *
     * @param message 消息字节
     */
    public void sendMessage(byte[] message) {
        Log.e(TAG, "sendMessage=" + message.length);
        if (videoClient == null) {
            // Sending first starts the video channel, including its receive thread, if it is not
            // running.
            startUDPSocket();
        }
        // Without a socket, as when the port is in use, there is nothing to send from.
        final DatagramSocket client = videoClient;
        if (client == null) {
            return;
        }
        // The send uses the captured socket, so a later stop that nulls the field can't cause a
        // null dereference; sending on a closed socket throws an IOException, which is printed.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress serverAddress = InetAddress.getByName(localIp);
                    DatagramPacket packet = new DatagramPacket(message, message.length,
                            serverAddress, videoPort);
                    client.send(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Mirrors sendMessage for the control socket and port.
     */
    public void sendControlMsg(byte[] msg) {
        if (controlClient == null) {
            startControlUdp();
        }
        final DatagramSocket client = controlClient;
        if (client == null) {
            return;
        }
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress serverAddress = InetAddress.getByName(localIp);
                    DatagramPacket packet = new DatagramPacket(msg, msg.length,
                            serverAddress, controlPort);
                    client.send(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 设置接受数据回调通知.
     *
     * @param reply 回调
     */
    public void setUdpReceiveCallback(OnUDPReceiveCallbackBlock reply) {
        // A single callback serves both channels, and a new one replaces the old one.
        this.udpReceiveCallback = reply;
    }

    public void removeCallback() {
        this.udpReceiveCallback = null;
    }

    /**
     * OnParseCmd receives control datagrams and OnParserComplete receives video datagrams, both on
     * their receive threads.
     */
    public interface OnUDPReceiveCallbackBlock {
        void OnParseCmd(DatagramPacket packet);

        void OnParserComplete(DatagramPacket packet);
    }
}
