/*
 * Stand-in for the phone's WMA (JSR 120), which no registry serves:
 * MicroEmulator's Connector opens "sms://" addresses through this class.
 * There is no phone network: send() writes each message to standard
 * output, one line a message, with its address and its text.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{
	private String address;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
	{
		// an address with no number is refused, as the phone does
		if (name.length() <= "sms://".length())
		{
			throw new IllegalArgumentException("Bad address: " + name);
		}
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	/**
	 * The type is ignored and the result is always text, unlike WMA, where BINARY_MESSAGE gives a
	 * binary message.
	 */
	public Message newMessage(String type)
	{
		return new Text();
	}

	public void send(Message msg)
	{
		System.out.println("SMS " + address + " " + ((Text) msg).text);
	}

	public void close()
	{
	}

	private static class Text implements TextMessage
	{
		private String text;

		public void setPayloadText(String data)
		{
			text = data;
		}
	}
}
