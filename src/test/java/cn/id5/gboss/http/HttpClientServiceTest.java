/*
 * Tests HttpClientService against an in-process JDK HTTP server on a free loopback port: /echo
 * returns the method, raw query and body, and /slow holds each reply for 300 ms. The tests cover
 * value encoding for GET and form POST, the report for a refused connection, and 30 parallel calls
 * through a pool allowing 50 connections per route.
 */
package cn.id5.gboss.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpClientServiceTest {
	private HttpServer server;
	private String url;
	private HttpClientService service = HttpClientService.custom().build();
	private Map<String, String> values = new HashMap<String, String>();

	@Before
	public void start() throws Exception {
		// 回显请求方法、查询串和请求体
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The reply joins the method, raw query and body with single spaces, so an absent query
		// prints as null and an empty body leaves a trailing space.
		server.createContext("/echo", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			for (int b; (b = in.read()) != -1;) {
				body.write(b);
			}
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
					+ new String(body.toByteArray(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		// 每个请求停留300毫秒
		server.createContext("/slow", exchange -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		// Without this executor the server would handle requests one at a time, and the 30 slow
		// calls would queue one behind another.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
		// The space in "a b" becomes a plus sign in both the query and the form body.
		values.put("name", "a b");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static void assertAnswer(HttpResponseData data, String expected) {
		assertEquals(200, data.getStatus());
		assertEquals(expected, data.getData());
		assertTrue(data.getHeaders().length > 0);
		assertTrue(data.getTime() >= 0);
	}

	@Test
	public void getSendsQueryAndPostSendsForm() throws Exception {
		assertAnswer(service.httpGet(url, 2000, null, values, null), "GET name=a+b ");
		assertAnswer(service.httpPostForm(url, 2000, null, values, null), "POST null name=a+b");
	}

	@Test
	public void deadPortGives500() throws Exception {
		// Binding port 0 and then closing the socket gives a port where normally nothing listens,
		// so the connection is refused.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		HttpResponseData data = service.httpGet("http://127.0.0.1:" + port + "/", 2000, null, values, null);
		assertEquals(500, data.getStatus());
		// The service itself leaves data null on a refused connection.
		assertNull(data.getData());
	}

	@Test
	public void thirtyCallsAtOnceWithPerRouteLimitOfFifty() throws Exception {
		// GbossClient的连接池设置
		HttpClientService pooled = HttpClientService.custom().setConnectionRequestTimeout(100)
				.setMaxConnPerRoute(50).build();
		// A caller made to wait for a connection would pass the 100 ms request timeout well before
		// a 300 ms /slow reply could free one, so thirty 200s show that no call waited.
		ExecutorService callers = Executors.newFixedThreadPool(30);
		List<Future<HttpResponseData>> answers = new ArrayList<Future<HttpResponseData>>();
		for (int i = 0; i < 30; i++) {
			answers.add(callers.submit(() -> pooled.httpPostStringEntity(url.replace("/echo", "/slow"), 5000, null, "x", null)));
		}
		for (Future<HttpResponseData> answer : answers) {
			assertEquals(200, answer.get().getStatus());
		}
		callers.shutdown();
	}
}
