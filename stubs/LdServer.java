// Stand-in for the notification server that NotifyMail sends to; it is not part of the program.
// Start: java stubs/LdServer.java [port]   (port 8778 when none is given)
// Prints one line per frame: header, length and the XML text (UTF-16 big-endian, as format=unicode
// sends it, without its trailing \0), then replies a little-endian int 1.
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class LdServer
{
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8778;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")))
		{
			System.out.println("LdServer listening on 127.0.0.1:" + port);
			while (true)
			{
				try (Socket sock = server.accept())
				{
					DataInputStream in = new DataInputStream(sock.getInputStream());
					OutputStream out = sock.getOutputStream();
					byte[] head = new byte[8];
					while (true)
					{
						try
						{
							in.readFully(head);
						}
						catch (EOFException e) {
							break; // closed between frames
						}
						ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
						int header = b.getInt();
						int length = b.getInt();
						byte[] text = new byte[length];
						in.readFully(text);
						String xml = new String(text, StandardCharsets.UTF_16BE);
						if (xml.endsWith("\0")) {
							xml = xml.substring(0, xml.length() - 1);
						}
						System.out.println(header + " " + length + " " + xml);
						out.write(new byte[] { 1, 0, 0, 0 });
						out.flush();
					}
				}
				catch (IOException e) {
					System.out.println("connection error: " + e);
				}
			}
		}
	}
}
