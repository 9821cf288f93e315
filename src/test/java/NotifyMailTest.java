/*
 * Tests NotifyMail end to end against a loopback ServerSocket opened before each test and closed
 * after it. Each test writes mail files under accounts/<domain>/<user>/Maildir/new, then writes
 * notify.properties pointing at that tree and at the socket's port, and only then builds
 * NotifyMail. round() runs mailNotify while a pool thread accepts one connection, reads
 * length-prefixed UTF-16BE XML frames and replies to each one. The tests then check the XML text
 * and which files gained an R prefix.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs in surefire's working folder, where NotifyMail reads notify.properties; the test plays the
// notification server.
public class NotifyMailTest
{
	@TempDir
	Path dir;
	private ServerSocket server;

	@BeforeEach
	public void listen() throws Exception
	{
		// Port 0 lets the system pick a free port, and start() passes it on as ldport; with a
		// backlog of 1, the one connection NotifyMail opens can queue before accept() runs.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	@AfterEach
	public void close() throws Exception
	{
		server.close();
	}

	private NotifyMail start(String ct) throws Exception
	{
		Files.createDirectories(dir.resolve("temp"));
		Properties props = new Properties();
		props.setProperty("rootdir", dir.resolve("accounts").toString());
		props.setProperty("temp", dir.resolve("temp").toString());
		props.setProperty("ldport", String.valueOf(server.getLocalPort()));
		props.setProperty("ct", ct);
		// The path is relative, so this overwrites the working folder's file on every call, and
		// NotifyMail is built only after the stream has closed.
		try (FileOutputStream out = new FileOutputStream("notify.properties"))
		{
			props.store(out, null);
		}
		return new NotifyMail();
	}

	private Path mail(String user, String name, String text) throws Exception
	{
		// The user argument holds a path, so "a.com/alice" gives accounts/a.com/alice/Maildir/new.
		Path box = Files.createDirectories(dir.resolve("accounts/" + user + "/Maildir/new"));
		return Files.writeString(box.resolve(name), text);
	}

	// One round of mailNotify against a server that takes one connection and answers each frame.
	private List<String> round(NotifyMail nm) throws Exception
	{
		// accept() runs on a pool thread, so mailNotify below can connect and write while frames
		// are read.
		CompletableFuture<List<String>> frames = CompletableFuture.supplyAsync(() -> {
			List<String> xml = new ArrayList<String>();
			try (Socket sock = server.accept())
			{
				DataInputStream in = new DataInputStream(sock.getInputStream());
				byte[] head = new byte[8];
				while (true)
				{
					try
					{
						in.readFully(head);
					}
					catch (EOFException e) {
						// EOF at a frame boundary means the client closed, so an empty list means
						// a connection was opened and closed without any frame.
						return xml;
					}
					// The first four bytes of each header must be exactly 00 80 00 00.
					assertArrayEquals(new byte[] { 0, (byte) 0x80, 0, 0 }, Arrays.copyOf(head, 4));
					// The last four bytes are a little-endian byte count; for example, 10 00 00 00
					// reads 16 bytes, which is 8 UTF-16 chars.
					byte[] text = new byte[ByteBuffer.wrap(head, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
					in.readFully(text);
					xml.add(new String(text, StandardCharsets.UTF_16BE));
					// a length field other than the payload's bytes cuts the text or shifts the next frame
					assertTrue(xml.get(xml.size() - 1).matches("<\\?xml[^\0]*</imsp>\0"), xml.toString());
					// One little-endian int 1 is sent back for every frame read.
					sock.getOutputStream().write(new byte[] { 1, 0, 0, 0 });
				}
			}
			catch (Exception e) {
				// Wrapping makes frames.get throw, so an assertion failure or I/O error fails the
				// test.
				throw new RuntimeException(e);
			}
		});
		nm.mailNotify();
		// The 10-second bound stops a missing connection from hanging the test.
		return frames.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void notifiesEachReceiverOnOneConnection() throws Exception
	{
		Path a = mail("a.com/alice", "1700000000_1_host",
				"N\r\nFrom: Bob <bob@b.org>\r\nSubject: =?UTF-8?B?5L2g5aW9?=\r\n\r\nbody\r\n");
		Path b = mail("b.org/bob", "1700000001_2_host",
				"N\r\nFrom: Alice <alice@a.com>\r\nSubject: x & <y>\r\n\r\nbody\r\n");
		NotifyMail nm = start("1");

		List<String> frames = round(nm);
		// Two receivers give two frames on one connection; the base64 subject decodes to 你好, and &
		// < > are escaped.
		assertEquals(2, frames.size());
		String all = String.join("", frames);
		assertTrue(all.contains("<newcount>1</newcount><mailreceiver>alice@a.com</mailreceiver><mailinfo><mailid>1</mailid>"
				+ "<mailsender>bob@b.org</mailsender><mailsubject>你好</mailsubject>"), all);
		assertTrue(all.contains("<newcount>1</newcount><mailreceiver>bob@b.org</mailreceiver><mailinfo><mailid>1</mailid>"
				+ "<mailsender>alice@a.com</mailsender><mailsubject>x &amp; &lt;y&gt;</mailsubject>"), all);
		// Notified files are renamed with an R prefix in the same folder.
		assertTrue(Files.exists(a.resolveSibling("R1700000000_1_host")) && Files.notExists(a));
		assertTrue(Files.exists(b.resolveSibling("R1700000001_2_host")) && Files.notExists(b));

		// A second round finds nothing left to send.
		assertEquals(List.of(), round(nm));
	}

	@Test
	public void skipsOldStaleAndMisnamedFiles() throws Exception
	{
		Path old = mail("a.com/alice", "1700000000_1_host", "O\r\nFrom: x <x@y.z>\r\n\r\n");
		Path stale = mail("a.com/alice", "1700000000_2_host", "N\r\nFrom: x <x@y.z>\r\n\r\n");
		stale.toFile().setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		Path misnamed = mail("a.com/alice", "mail.txt", "N\r\nFrom: x <x@y.z>\r\n\r\n");
		NotifyMail nm = start("1");

		assertEquals(List.of(), round(nm));
		// An O-marked mail is renamed but never sent.
		assertTrue(Files.exists(old.resolveSibling("R1700000000_1_host")) && Files.notExists(old));
		// A file modified two days ago and a name without the digit_digit_host shape are both left
		// in place.
		assertTrue(Files.exists(stale) && Files.exists(misnamed));
	}

	@Test
	public void carriesCtMailsAndParsesEmptyAndQHeaders() throws Exception
	{
		mail("a.com/alice", "1700000000_1_host", "N\r\nFrom:\r\nSubject:\r\n\r\nbody\r\n");
		mail("a.com/alice", "1700000000_2_host", "N\r\nFrom: x <x@y.z>\r\nSubject: =?UTF-8?Q?caf=C3=A9?=\r\n\r\n");
		// With ct=2, both of alice's mails go in one frame with newcount 2 and mailids 1 and 2.
		NotifyMail nm = start("2");

		List<String> frames = round(nm);
		assertEquals(1, frames.size());
		String xml = frames.get(0);
		assertTrue(xml.contains("<newcount>2</newcount>") && xml.contains("<mailid>1</mailid>")
				&& xml.contains("<mailid>2</mailid>"), xml);
		// An empty From or Subject is rendered as 空.
		assertTrue(xml.contains("<mailsender>空</mailsender><mailsubject>空</mailsubject>"), xml);
		assertTrue(xml.contains("<mailsender>x@y.z</mailsender><mailsubject>café</mailsubject>"), xml);
	}

	@Test
	public void leavesMailAloneWhenNoServerListens() throws Exception
	{
		Path a = mail("a.com/alice", "1700000000_1_host", "N\r\nFrom: x <x@y.z>\r\n\r\n");
		NotifyMail nm = start("1");
		// With the listener closed, the connect fails and the mail keeps its name.
		server.close();

		nm.mailNotify();
		assertTrue(Files.exists(a));
	}
}
