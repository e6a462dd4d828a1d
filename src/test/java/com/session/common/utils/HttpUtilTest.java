/*
 * Starts a local HttpServer on a free port before each test and sends real HttpUtil requests to
 * it. It checks form encoding from field annotations, the offline, HTTP-error and
 * refused-connection replies, per-call timeouts, and writeToLocal's dated entries. HttpUtil's
 * connect flag is static, so stop resets it after every test.
 */
package com.session.common.utils;

import static org.junit.Assert.assertEquals;

import com.google.gson.annotations.SerializedName;
import com.session.common.FieldAlias;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpUtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private String url;
	/**
	 * Counts handled requests, so the offline test can prove nothing reached the server.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	class Base {
		String first = "1";
	}

	/**
	 * Field rules required by the expected reply: the inherited field comes first, SerializedName
	 * wins over FieldAlias, transient and static fields are left out, and null is sent as an empty
	 * value.
	 */
	class Form extends Base {
		private static final long serialVersionUID = 1L;
		@FieldAlias("user_name") String name = "张三";
		@SerializedName("pwd") String password = "p w";
		@FieldAlias("alias") @SerializedName("serialized") String both = "b";
		transient String skipped = "t";
		String empty = null;
	}

	@Before
	public void start() throws Exception {
		// Port 0 lets the OS pick a free port; the real one is read back into url after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a sleeping /slow handler run without blocking other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		// /echo 回送请求体，/fail 回 500，/slow 一秒后回 "slow"
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] body = read(exchange.getRequestBody());
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/fail")) {
				// A length of -1 sends the 500 status with no body.
				exchange.sendResponseHeaders(500, -1);
			} else {
				if (path.equals("/slow")) {
					// If interrupted, it returns without answering.
					try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
					body = "slow".getBytes("UTF-8");
				}
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// This runs even when an assertion fails midway, so a false flag never leaks into the next
		// test.
		HttpUtil.setConnect(true);
		server.stop(0);
	}

	private static byte[] read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies the body until read reports end of stream.
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	@Test
	public void postSendsFieldsAsUtf8Form() {
		String reply = HttpUtil.post(url + "/echo", new Form());
		// 张三 is percent-encoded as UTF-8, the space becomes '+', and the reply ends with a newline
		// after the echoed body.
		assertEquals("first=1&user_name=%E5%BC%A0%E4%B8%89&pwd=p+w&serialized=b&empty=\n", reply);
	}

	@Test
	public void postErrorPaths() throws Exception {
		// Offline mode returns a canned 404 JSON reply, and the request count staying 0 shows no
		// request was sent.
		HttpUtil.setConnect(false);
		assertEquals("{\"msg\":\"没有连接到网络\",\"code\":404}", HttpUtil.post(url + "/echo"));
		assertEquals(0, requests.get());
		HttpUtil.setConnect(true);

		// A non-2xx response yields the status line instead of a body.
		assertEquals("HTTP/1.1 500 Internal Server Error", HttpUtil.post(url + "/fail"));

		// Binding and then closing a socket gives a port with no listener, so the connection is
		// refused and code 99 comes back.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int closedPort = socket.getLocalPort();
		socket.close();
		String refused = HttpUtil.post("http://127.0.0.1:" + closedPort + "/");
		assertEquals("{\"code\":99,\"msg\":\"无法连接到服务器，请检查你的网络或稍后重试\"}", refused);
	}

	@Test
	public void timedPostRestoresStoredTimeouts() {
		// The per-call timeouts make this call fail, while the next call to the same slow path
		// succeeds, showing the stored timeouts were restored.
		assertEquals("{\"code\":99,\"msg\":\"无法连接到服务器，请检查你的网络或稍后重试\"}",
				HttpUtil.post(url + "/slow", null, 1000, 200));
		assertEquals("slow\n", HttpUtil.post(url + "/slow"));
	}

	@Test
	public void writeToLocalAppendsOrReplacesDatedEntries() throws Exception {
		// The parent directories do not exist yet, so writeToLocal must create them.
		File file = new File(folder.getRoot(), "missing/dir/log.txt");
		String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
		// Each entry is today's date, CRLF, the text, CRLF, then the platform line separator.
		String entry = date + "\r\n%s\r\n" + System.lineSeparator();

		HttpUtil.writeToLocal(file.getPath(), "one", true);
		HttpUtil.writeToLocal(file.getPath(), "two", true);
		assertEquals(String.format(entry, "one") + String.format(entry, "two"), new String(Files.readAllBytes(file.toPath()), "UTF-8"));

		// With append false, the whole file is replaced by the single new entry.
		HttpUtil.writeToLocal(file.getPath(), "three", false);
		assertEquals(String.format(entry, "three"), new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}
}
