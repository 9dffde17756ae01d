/*
 * Checks a receiver address and port once and keeps them in static fields, then sends each string
 * as one UDP datagram on a background AsyncTask. initUdpClient should succeed (isUdpEnabled true)
 * before scheduleSend is called, because scheduleSend does not check the flag itself.
 */
package com.fenlelio.vwa.util;

import android.os.AsyncTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class UdpClient {
	
	private static boolean udpEnable = false;
	private static boolean udpBroadcast = false;
	private static InetAddress udpReceiver;
	private static Integer udpPort;
	
	/**
	 * Returns null on success, or a message on failure. udpEnable is cleared first, so any failure
	 * leaves sending disabled.
	 */
	public static String initUdpClient(String rcvAddr, String rcvPort, Boolean bcast) {
		String errMsg = null;
		udpEnable = false;
		try {
			udpPort = Integer.parseInt(rcvPort);
		} catch (NumberFormatException e) {
			return "UDP port \""+rcvPort+"\" invalid - not enabled.";
		}
		if ( udpPort<0 | udpPort>65535) {
			errMsg = "UDP port "+rcvPort+" out of range - not enabled.";			
		} else {
			try {
				udpReceiver = InetAddress.getByName(rcvAddr);
			} catch (UnknownHostException e) {
				errMsg = "UDP receiver \""+rcvAddr+"\" invalid - not enabled.";
				return errMsg;
			}
			byte bytes[] = udpReceiver.getAddress();
			// compare the last octet as unsigned value; only IPv4 (4 bytes) has broadcast addresses
			int lastByte = bytes[3] & 0xFF;
			if (bcast==false && bytes.length==4 && (lastByte==0 || lastByte==255)) {
				errMsg = "UDP address \""+rcvAddr+"\" requires the broadcast flag - not enabled.";
			} else {
				udpBroadcast = bcast;
				udpEnable = true;
			}			
		}
		return errMsg;
	}
	
	public static boolean isUdpEnabled() {
		return udpEnable;
	}
	
	public static void scheduleSend(String data) {
		// The receiver and port are captured now, but the broadcast flag is read only when the
		// task runs.
		UdpSendTask sendTask = new UdpSendTask (data, udpReceiver, udpPort);
    	sendTask.execute();
	}

    private static class UdpSendTask extends AsyncTask<Void, Void, Void> {
    	
    	String data;
    	InetAddress address;
    	Integer port;

        UdpSendTask(String d, InetAddress a, Integer p) {
        	data = d;
        	address = a;
        	port = p;
        }

        @Override
        protected Void doInBackground(Void... params) {
        	
        	DatagramSocket socket = null;
        	try { 
	        	try {
	        		socket = new DatagramSocket();
	        		// Encodes with the platform default charset.
	        		byte[] payload = data.getBytes();
	        		DatagramPacket packet = new DatagramPacket(payload, payload.length, address, port);
	        		socket.setBroadcast(udpBroadcast);
	        		socket.send(packet);	 

	        	} catch (Exception e) {
	                // A failed send is only logged and is not retried.
	                e.printStackTrace();
	        	}
	        	
        	} finally {
        		if ( socket!=null )
        			socket.close();
          		// Drops references once the send is done.
          		data = null;
          		address = null;
        	}
        	return null;
        }
    }

}
