// Stand-in for the public NTP time server that ByteCodec.getNetworkTime asks for the trusted time: a UDP
// server on 127.0.0.1 answering each client packet with this machine's clock. Point ByteCodec.ntpHost/ntpPort at it.
package com.elrifen.standin.cloud;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class NtpStandIn {
    private final DatagramSocket socket;

    /** Port 0 picks a free one ({@link #port()}). */
    public NtpStandIn(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "ntp-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(new byte[48], 48);
                socket.receive(in);
                NtpV3Impl request = new NtpV3Impl(), reply = new NtpV3Impl();
                request.setDatagramPacket(in);
                // Receive, reference and transmit times share one reading here. A real NTP server
                // stamps receipt on arrival and transmission on sending.
                TimeStamp now = TimeStamp.getCurrentTime();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setVersion(NtpV3Packet.VERSION_3);
                reply.setStratum(1);
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(now);
                reply.setReferenceTime(now);
                reply.setTransmitTime(now);
                DatagramPacket out = reply.getDatagramPacket();
                out.setSocketAddress(in.getSocketAddress());
                socket.send(out);
            } catch (IOException e) {
                // closed, or one bad datagram: the loop ends or goes on
            }
        }
    }
}
