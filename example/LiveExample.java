/*
 * Reads an FLV file tag by tag and publishes each audio, video or data tag through the live
 * receiver of a stream published as myStream. It then creates a second client on the same
 * application instance, has one of its streams play myStream, and runs one doIdle pass. That pass
 * writes the client's RTMP output into a buffer, which is saved to the second argument. The
 * printed counts show how many tags were read, how many packets the publishing stream kept, and
 * how many bytes reached the playing client.
 */
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Publishes an FLV file into a live stream, has a client play it, and writes what the client
 * was sent (RTMP) to a file.
 *
 * java -cp target/classes example/LiveExample.java IN.flv OUT.bin
 */
public class LiveExample
{
	public static void main(String[] args) throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		ApplicationInstance appInstance = new ApplicationInstance(vhost, "live", "_definst_");

		// the publisher's stream: its receiver takes each FLV tag as a message
		MediaStream publishStream = new Client(appInstance, new ByteArrayOutputStream()).createStream();
		// The publishing client writes into a buffer that nothing here reads.
		publishStream.publish("myStream");
		ILiveReceiver receiver = publishStream.getLiveReceiver();

		int tags = 0;
		try (DataInputStream in = new DataInputStream(new FileInputStream(args[0])))
		{
			in.skipBytes(5); // "FLV", version, flags
			// With the usual header length of 9 this skips only the 4 bytes of the first previous
			// tag size.
			in.skipBytes(in.readInt() - 9 + 4); // the rest of the header, the first previous tag size
			while (true)
			{
				int type;
				try
				{
					// Masking with 0x1f drops the top three bits and leaves the tag type. An end
					// of file here, before a new tag starts, is the only normal way out of the
					// loop.
					type = in.readUnsignedByte() & 0x1f;
				}
				catch (EOFException e)
				{
					break;
				}
				int size = (in.readUnsignedShort() << 8) | in.readUnsignedByte();
				// The lower 24 bits come first and the extension byte supplies bits 24 to 31. For
				// example, bytes 00 01 00 followed by 01 give 256 | 16777216 = 16777472.
				long timecode = ((in.readUnsignedShort() << 8) | in.readUnsignedByte()) | ((long) in.readUnsignedByte() << 24);
				in.skipBytes(3); // stream id
				byte[] data = new byte[size];
				in.readFully(data);
				in.skipBytes(4); // previous tag size
				if (type == 8)
				{
					receiver.startAudioPacket();
					receiver.addAudioData(data, 0, size, size, timecode);
				}
				else if (type == 9)
				{
					receiver.startVideoPacket();
					receiver.addVideoData(data, 0, size, size, timecode);
				}
				else if (type == 18)
				{
					receiver.startDataPacket();
					receiver.addDataData(data, 0, size, size, timecode);
				}
				// Every tag is counted, including tags of other types, which are read but not
				// published.
				tags++;
			}
		}
		System.out.println("tags published: " + tags);
		System.out.println("packets in the play list: " + publishStream.getPlayPackets().size());

		// a client that plays the stream
		ByteArrayOutputStream clientOut = new ByteArrayOutputStream();
		Client client = new Client(appInstance, clientOut);
		client.createStream().play("myStream", -2, -1);
		// A single pass builds one buffer from all of the client's streams and writes it to
		// clientOut, so the byte count printed below covers only this pass.
		client.doIdle();
		try (FileOutputStream out = new FileOutputStream(args[1]))
		{
			clientOut.writeTo(out);
		}
		System.out.println("bytes sent to the client: " + clientOut.size());
	}
}
