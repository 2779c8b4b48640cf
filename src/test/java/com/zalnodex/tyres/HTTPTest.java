package com.zalnodex.tyres;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// HTTP and HTTPS against a small server in this test that writes real HTTP/1.1 answers, one a connection
public class HTTPTest {
	/**
	 * The two servers that answer reads ports from, and the default TLS context saved so
	 * stopServers can restore it.
	 */
	static ServerSocket plain, tls;
	static SSLContext machineDefault;

	@BeforeClass
	public static void startServers() throws Exception {
		// a throwaway key, trusted by this JVM's default TLS context only while these tests run
		Path store = Files.createTempDirectory("tls").resolve("key.p12");
		char[] pass = "secret".toCharArray();
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
			"-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "secret",
			"-alias", "test", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "1").inheritIO().start();
		// Waiting for exit code 0 makes sure the key store file is complete before it is loaded.
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try( InputStream in = Files.newInputStream(store) ) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store also serves as trust material, so the self-signed certificate is its own
		// trust anchor.
		tmf.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		machineDefault = SSLContext.getDefault();
		SSLContext.setDefault(context);
		// Port 0 lets the system pick a free port, and both servers listen only on loopback.
		plain = serve(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
		tls = serve(context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress()));
	}

	@AfterClass
	public static void stopServers() throws Exception {
		SSLContext.setDefault(machineDefault);
		plain.close();
		tls.close();
	}

	/**
	 * Accepts one connection at a time and answers it; try-with-resources closes each socket. Any
	 * exception is swallowed, so a bad request ends only that connection. Once the server is
	 * closed, accept fails and isClosed ends the loop. The thread is a daemon, so it does not keep
	 * the JVM alive.
	 */
	static ServerSocket serve(ServerSocket server) {
		Thread loop = new Thread(() -> {
			while( !server.isClosed() )
				try( Socket socket = server.accept() ) {
					answer(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
				} catch(Exception e) {
				}
		});
		loop.setDaemon(true);
		loop.start();
		return server;
	}

	@SuppressWarnings("deprecation")
	static void answer(DataInputStream in, OutputStream out) throws Exception {
		// A request line such as "GET /len HTTP/1.1" splits on spaces, and index 1 gives "/len".
		String path = in.readLine().split(" ")[1];
		Map<String, String> headers = new HashMap<String, String>();
		// Header lines are read until the blank line. The name is the text before the first colon
		// and the value is the trimmed rest; a repeated name keeps the last value.
		for( String line; !(line = in.readLine()).isEmpty(); )
			headers.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
		// head collects the status line and header lines, each ending in CRLF. body is used only
		// if no case sets raw.
		String head = "HTTP/1.1 200 OK\r\n", body = "";
		byte[] raw = null;
		switch( path ) {
		case "/len":
			// The three cookies include a value containing '=' and an empty value. The cookie test
			// expects them back as "empty=;session=abc;token=a=b", without the Path attribute.
			head += "Set-Cookie: session=abc; Path=/\r\nSet-Cookie: token=a=b\r\nSet-Cookie: empty=\r\n";
			body = "hello";
			break;
		case "/cookie":
			body = headers.get("Cookie");
			break;
		case "/chunk":
			head += "Transfer-Encoding: chunked\r\n";
			// Chunk sizes are hex: 5 bytes "hello", then 6 bytes " world" with a chunk extension,
			// then the zero chunk. They join to "hello world". No Content-Length is added because
			// raw is set.
			raw = "5\r\nhello\r\n6;ext=1\r\n world\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
			break;
		case "/gzip":
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try( GZIPOutputStream gzip = new GZIPOutputStream(zipped) ) {
				gzip.write("zipped body".getBytes(StandardCharsets.UTF_8));
			}
			raw = zipped.toByteArray();
			// Content-Length counts the compressed bytes, not the 11 bytes of text.
			head += "Content-Encoding: gzip\r\nContent-Length: " + raw.length + "\r\n";
			break;
		case "/rel":
			// Assigning head replaces the 200 status line. The relative Location is resolved
			// against the same plain server.
			head = "HTTP/1.1 302 Found\r\nLocation: /len\r\n";
			break;
		case "/abs":
			head = "HTTP/1.1 301 Moved Permanently\r\nLocation: http://127.0.0.1:" + plain.getLocalPort() + "/chunk\r\n";
			break;
		case "/tls":
			// The redirect points to the TLS server, so following it gives an HTTPS object.
			head = "HTTP/1.1 302 Found\r\nLocation: https://127.0.0.1:" + tls.getLocalPort() + "/len\r\n";
			break;
		case "/refuse":
			head = "HTTP/1.1 401 Unauthorized\r\n";
			body = "login first";
			break;
		case "/post":
			// The interim 100 response is sent only when the client asks for it. Exactly
			// Content-Length bytes of body are then read.
			if( "100-continue".equals(headers.get("Expect")) ) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
			byte[] content = new byte[Integer.parseInt(headers.get("Content-Length"))];
			in.readFully(content);
			body = "got " + new String(content, StandardCharsets.UTF_8);
			break;
		}
		// Every case that set no raw bytes, including an unknown path (200 with empty body), gets
		// its body as UTF-8 with a matching Content-Length.
		if( raw == null ) {
			raw = body.getBytes(StandardCharsets.UTF_8);
			head += "Content-Length: " + raw.length + "\r\n";
		}
		// Connection: close tells the client that each connection carries a single request.
		out.write((head + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(raw);
		out.flush();
	}

	@Test
	public void mainEscapesItsArgument() {
		// System.out is swapped for a buffer and restored in finally, so a failing main cannot
		// leave the output redirected.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			HTTP.main(new String[] { "a b&c_1" });
		} finally {
			System.setOut(out);
		}
		// A space becomes %20 and & becomes %26, while the underscore stays as it is.
		assertEquals("a%20b%26c_1", printed.toString().trim());
	}

	@Test
	public void getReadsEachKindOfBodyAndSendsCookiesBack() throws Exception {
		HTTP http = new HTTP("127.0.0.1", plain.getLocalPort());
		http.doGet("/len");
		assertEquals(200, http.code());
		assertEquals("hello", http.getBody());
		// The cookies set by /len are sent back on the next request through the same HTTP object,
		// so cookies live in the instance.
		http.doGet("/cookie");
		assertEquals("empty=;session=abc;token=a=b", http.getBody());
		http.doGet("/chunk");
		assertEquals("hello world", http.getBody());
		http.doGet("/gzip");
		assertEquals("zipped body", http.getBody());
	}

	@Test
	public void redirectsAreFollowed() throws Exception {
		HTTP http = new HTTP("127.0.0.1", plain.getLocalPort());
		http.doGet("/rel");
		assertEquals("hello", http.followRedirect().getBody());
		http.doGet("/abs");
		assertEquals("hello world", http.followRedirect().getBody());
		// A new instance is used here, so no cookies are carried over from the earlier requests.
		http = new HTTP("127.0.0.1", plain.getLocalPort());
		http.doGet("/tls");
		HTTP followed = http.followRedirect();
		assertTrue(followed instanceof HTTPS);
		assertEquals(200, followed.code());
		assertEquals("hello", followed.getBody());
	}

	@Test(expected = SSLHandshakeException.class)
	public void httpsRefusesACertificateForAnotherName() throws Exception {
		new HTTPS("localhost", tls.getLocalPort()).doGet("/chunk");
	}

	@Test
	public void postSendsItsBodyAfterContinue() throws Exception {
		HTTP http = new HTTP("127.0.0.1", plain.getLocalPort());
		http.doPost("/post", "a=1&b=2");
		assertEquals(200, http.code());
		assertEquals("got a=1&b=2", http.getBody());
		// A 401 answer still gives its code and its body.
		http.doPost("/refuse", "a=1");
		assertEquals(401, http.code());
		assertEquals("login first", http.getBody());
	}

	@Test
	public void queryStringsAreBuiltAndRead() throws Exception {
		// "&amp;" is read as a separator, the repeated key a collects "1" then "2", and %20
		// decodes to a space.
		Map params = HTTP.getParameterMap("http://host/page?a=1&amp;b=x%20y&a=2");
		assertArrayEquals(new String[] { "1", "2" }, (String[]) params.get("a"));
		assertArrayEquals(new String[] { "x y" }, (String[]) params.get("b"));
		// makeQueryString and the hidden fields write the space back as %20, while formEncode uses
		// + and encodes & as %26.
		assertEquals("a=1&a=2&b=x%20y", HTTP.makeQueryString(params));
		assertEquals("<input type=\"hidden\" name=\"a\" value=\"1\" />\n"
			+ "<input type=\"hidden\" name=\"a\" value=\"2\" />\n"
			+ "<input type=\"hidden\" name=\"b\" value=\"x%20y\" />\n", HTTP.makeFormQueryFields(params));
		assertEquals("q=a+b%26c", HTTP.formEncode(Collections.singletonMap("q", "a b&c")));
	}
}
