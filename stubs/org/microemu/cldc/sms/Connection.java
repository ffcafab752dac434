/*
 * Every message made here is a TextMessage whatever type is asked, and receive throws; in JSR 120
 * other types give binary or multipart messages and receive blocks until one arrives.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS network, put ahead of MicroEmulator's own sms:// connection, which
 * sends nothing: a text message sent here is written as one line to standard output.
 */
public class Connection implements MessageConnection, ClosedConnection {
	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		if (name.substring(name.indexOf("//") + 2).length() == 0) {
			throw new IllegalArgumentException("No address: " + name);
		}
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, final String messageAddress) {
		return new TextMessage() {
			private String to = messageAddress;
			private String text;

			public String getAddress() {
				return to;
			}

			public Date getTimestamp() {
				return null;
			}

			public void setAddress(String addr) {
				to = addr;
			}

			public String getPayloadText() {
				return text;
			}

			public void setPayloadText(String data) {
				text = data;
			}
		};
	}

	public int numberOfSegments(Message msg) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("This stand-in receives no messages");
	}

	public void send(Message msg) throws IOException {
		System.out.println("SMS to " + msg.getAddress() + ": " + ((TextMessage) msg).getPayloadText());
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}
}
