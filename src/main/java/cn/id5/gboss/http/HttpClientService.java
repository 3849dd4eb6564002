/*
 * Wraps one pooled Apache HttpClient and offers GET, form POST and raw string POST calls that
 * report transport failures as status 500 in the returned HttpResponseData instead of throwing
 * them. Callers use custom(), optionally set the pool wait and per-route limit, then call build(),
 * which creates the client the request methods depend on. Each request method builds a per-call
 * RequestConfig from its timeout and the pool wait, adds the headers and executes the request. It
 * then reads the body as a string in the given charset or UTF-8. Finally it records elapsed time,
 * closes the response and releases the connection. The shared client retries only some I/O
 * failures and keeps idle connections alive for the server's stated time or 60 seconds.
 */
package cn.id5.gboss.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * HTTP请求发送
 *
 */
public class HttpClientService {

	private static final Logger logger = Logger
			.getLogger(HttpClientService.class);
	/**
	 * Null until build() runs; a request on an unbuilt instance throws inside the try and comes
	 * back as status 500.
	 */
	private CloseableHttpClient httpClient;
	// 从连接池获取连接的超时时间
	private int connectionRequestTimeout = 500;
	// 每个路由的最大连接数
	private int maxConnPerRoute = 100;

	/**
	 * Returns a fresh instance with the defaults of 500 ms pool wait and 100 connections per
	 * route; nothing is created until build().
	 */
	public static HttpClientService custom() {
		return new HttpClientService();
	}

	/**
	 * The pool size is fixed here from maxConnPerRoute, so setMaxConnPerRoute after build has no
	 * effect on this client.
	 */
	public HttpClientService build() {
		this.httpClient = createDeafultHttpClient();
		return this;
	}

	/**
	 * 从连接池获取连接的超时时间
	 */
	public HttpClientService setConnectionRequestTimeout(
			int connectionRequestTimeout) {
		// Milliseconds; read on every request when the RequestConfig is built, so a change after
		// build still applies to later calls.
		this.connectionRequestTimeout = connectionRequestTimeout;
		return this;
	}

	/**
	 * 每个路由的最大连接数
	 */
	public HttpClientService setMaxConnPerRoute(int maxConnPerRoute) {
		// Used only by build, as both the per-route and the total connection limit.
		this.maxConnPerRoute = maxConnPerRoute;
		return this;
	}

	/**
	 * Http Get请求封装.
	 */
	public HttpResponseData httpGet(String url, int timeout,
			Map<String, String> headers, Map<String, String> values,
			Charset charset) {
		long startTime = System.currentTimeMillis();
		String uri = url;
		HttpGet httpGet = null;
		CloseableHttpResponse response = null;
		HttpResponseData retData = new HttpResponseData();
		try {
			// The timeout argument, in milliseconds, bounds both the connect and each socket read;
			// the pool wait comes from the field.
			RequestConfig config = RequestConfig.custom()
					.setConnectionRequestTimeout(connectionRequestTimeout)
					.setConnectTimeout(timeout).setSocketTimeout(timeout)
					.build();
			// Values are form-encoded and appended after "?"; e.g. {a=1, b=x y} in UTF-8 yields
			// "url?a=1&b=x+y", in the map's iteration order.
			if (values != null) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (Map.Entry<String, String> entry : values.entrySet()) {
					params.add(new BasicNameValuePair(entry.getKey(), entry
							.getValue()));
				}
				String str = EntityUtils
						.toString(new UrlEncodedFormEntity(params,
								charset == null ? Consts.UTF_8 : charset));
				uri += "?" + str;
			}
			logger.info("[Get rquest] uri =  " + uri);
			httpGet = new HttpGet(uri);
			httpGet.setConfig(config);
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					httpGet.addHeader(new BasicHeader(entry.getKey(), entry
							.getValue()));
				}
			}
			response = this.httpClient.execute(httpGet, new BasicHttpContext());
			retData.setStatus(response.getStatusLine().getStatusCode());
			retData.setHeaders(response.getAllHeaders());
			HttpEntity entity = response.getEntity();
			// A response without an entity leaves data null, while status and headers are still
			// filled in.
			if (entity != null) {
				retData.setData(EntityUtils.toString(entity,
						charset == null ? Consts.UTF_8 : charset));
			}
			// EntityUtils.consume accepts null, so this line also runs for responses without a
			// body.
			EntityUtils.consume(entity);
			logger.info("[Get response] uri =  " + uri + " ,status = "
					+ retData.getStatus() + ",response = " + retData.getData()
					+ ", esttime = "
					+ (System.currentTimeMillis() - startTime));
		} catch (Exception ex) {
			// Any failure, including connect errors, timeouts and an unbuilt client, is reported
			// as 500 here, so that status does not always come from the server.
			retData.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			logger.error("[Get error]", ex);
			logger.error("[Get error] uri = " + uri + " , value = " + values
					+ " esttime = " + (System.currentTimeMillis() - startTime));
			// The finally block still runs after this return, so elapsed time is recorded and the
			// connection released on failure too.
			return retData;
		} finally {
			// Milliseconds for the whole call, including reading the body, set on both success and
			// failure.
			retData.setTime(System.currentTimeMillis() - startTime);
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
			if (httpGet != null) {
				httpGet.releaseConnection();
			}
		}
		return retData;
	}

	/**
	 * Http Post请求封装.
	 */
	public HttpResponseData httpPostForm(String url, int timeout,
			Map<String, String> headers, Map<String, String> values,
			Charset charset) throws IOException {
		long startTime = System.currentTimeMillis();
		HttpPost httpPost = null;
		CloseableHttpResponse response = null;
		HttpResponseData retData = new HttpResponseData();
		try {
			logger.info("[post rquest] uri = " + url + " ,values = " + values);
			RequestConfig config = RequestConfig.custom()
					.setConnectionRequestTimeout(connectionRequestTimeout)
					.setConnectTimeout(timeout).setSocketTimeout(timeout)
					.build();
			httpPost = new HttpPost(url);
			httpPost.setConfig(config);
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					httpPost.addHeader(new BasicHeader(entry.getKey(), entry
							.getValue()));
				}
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// With a null map no entity is set, so the POST goes out without a body.
			if (values != null) {
				for (Map.Entry<String, String> entry : values.entrySet()) {
					params.add(new BasicNameValuePair(entry.getKey(), entry
							.getValue()));
				}
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
						charset == null ? Consts.UTF_8.name() : charset.name());
				httpPost.setEntity(entity);
			}
			response = this.httpClient
					.execute(httpPost, new BasicHttpContext());
			retData.setStatus(response.getStatusLine().getStatusCode());
			retData.setHeaders(response.getAllHeaders());
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				retData.setData(EntityUtils.toString(entity,
						charset == null ? Consts.UTF_8 : charset));
			}
			EntityUtils.consume(entity);
			logger.info("[Post response] uri = " + url + " ,status = "
					+ retData.getStatus() + ",response = " + retData.getData()
					+ ", esttime = "
					+ (System.currentTimeMillis() - startTime));
		} catch (Exception ex) {
			retData.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			logger.error("[Post error]", ex);
			logger.error("[Post error] uri = " + url + " , value = " + values
					+ " esttime = " + (System.currentTimeMillis() - startTime));
			return retData;
		} finally {
			retData.setTime(System.currentTimeMillis() - startTime);
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
			if (httpPost != null) {
				httpPost.releaseConnection();
			}
		}
		return retData;
	}

	/**
	 * Http Post 请求封装.
	 */
	public HttpResponseData httpPostStringEntity(String url, int timeout,
			Map<String, String> headers, String values, Charset charset)
			throws ClientProtocolException, IOException {
		long startTime = System.currentTimeMillis();
		HttpPost httpPost = null;
		CloseableHttpResponse response = null;
		HttpResponseData retData = new HttpResponseData();
		try {
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(timeout).setSocketTimeout(timeout)
					.setConnectionRequestTimeout(connectionRequestTimeout)
					.build();// 设置请求超时时间
			httpPost = new HttpPost(url);
			httpPost.setConfig(config);
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					httpPost.addHeader(new BasicHeader(entry.getKey(), entry
							.getValue()));
				}
			}
			// A null string sends the POST without a body. Otherwise the text is encoded in the
			// given charset, or UTF-8, and that charset name is also set as the entity's content
			// encoding.
			if (values != null) {
				StringEntity reEntity = new StringEntity(values,
						charset == null ? Consts.UTF_8.name() : charset.name());
				reEntity.setContentEncoding(charset == null ? Consts.UTF_8
						.name() : charset.name());
				httpPost.setEntity(reEntity);
			}
			response = this.httpClient
					.execute(httpPost, new BasicHttpContext());
			retData.setStatus(response.getStatusLine().getStatusCode());
			retData.setHeaders(response.getAllHeaders());
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				retData.setData(EntityUtils.toString(entity,
						charset == null ? Consts.UTF_8 : charset));
			}
			EntityUtils.consume(entity);
			logger.info("[Post response] uri = " + url + " ,status = "
					+ retData.getStatus() + ",response = " + retData.getData()
					+ ", esttime = "
					+ (System.currentTimeMillis() - startTime));
		} catch (Exception ex) {
			// Only the URL and time are logged here, not the request body.
			retData.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			logger.error("[Post error]", ex);
			// 请求体可能包含账号密码，不写入日志
			logger.error("[Post error] uri = " + url
					+ " esttime = " + (System.currentTimeMillis() - startTime));
			return retData;
		} finally {
			retData.setTime(System.currentTimeMillis() - startTime);
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
			if (httpPost != null) {
				httpPost.releaseConnection();
			}
		}
		return retData;
	}

	/**
	 * 
	 * 创建默认配置的HttpClient实例
	 */
	public CloseableHttpClient createDeafultHttpClient() {
		// 请求重试
		HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {
			@Override
			public boolean retryRequest(IOException exception,
					int executionCount, HttpContext context) {
				// executionCount is the number of attempts made so far, starting at 1, so a
				// request runs at most three times: after attempts 1 and 2 it may retry, after
				// attempt 3 it stops.
				if (executionCount >= 3) {// 如果超过最大重试次数,那么就不要继续了
					logger.info("Maximum tries reached, exception would be thrown to outer block");
					return false;
				}
				// This test comes before the idempotence check, so requests with a body such as
				// POST are also retried when the server drops the connection without answering.
				if (exception instanceof NoHttpResponseException) {
					logger.info("No response from server on " + executionCount
							+ " call");
					return true;
				}
				// SocketTimeoutException is an InterruptedIOException, so a read timeout ends the
				// call after that attempt without retrying.
				if (exception instanceof InterruptedIOException) {
					return false;
				}
				if (exception instanceof UnknownHostException) {
					return false;
				}
				if (exception instanceof ConnectTimeoutException) {
					return false;
				}
				if (exception instanceof SSLException) {
					return false;
				}

				HttpClientContext clientContext = HttpClientContext
						.adapt(context);
				HttpRequest request = clientContext.getRequest();
				// Requests carrying an entity, such as POST, count as non-idempotent and are not
				// retried for the remaining I/O errors, while GET is.
				boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
				if (idempotent) {
					// 如果请求被认为是幂等的，那么就重试
					return true;
				}
				return false;
			}
		};

		// Use custom keep alive strategy
		ConnectionKeepAliveStrategy keepAliveStrategy = new DefaultConnectionKeepAliveStrategy() {
			@Override
			public long getKeepAliveDuration(HttpResponse response,
					HttpContext context) {
				long keepAlive = super.getKeepAliveDuration(response, context);
				// -1 means the server sent no Keep-Alive timeout, so an idle connection is kept
				// for 60000 ms.
				if (keepAlive == -1) {
					// 如果服务器没有设置keep-alive这个参数，我们就把它设置成60秒
					// If the duration is -1, apply default value 60 seconds
					keepAlive = 60000;
				}
				return keepAlive;
			}
		};
		// Uses the library's default TLS socket factory and its default certificate and host name
		// checks.
		SSLConnectionSocketFactory sslsf = SSLConnectionSocketFactory.getSocketFactory();
		// Total and per-route limits are both maxConnPerRoute, so the 50 set by GbossClient caps
		// the whole pool at 50 connections across all hosts.
		return HttpClients.custom().setSSLSocketFactory(sslsf)
				.setRetryHandler(myRetryHandler) // 请求重试
				.setMaxConnPerRoute(maxConnPerRoute)
				.setMaxConnTotal(maxConnPerRoute) // 总数默认20，不可小于每个路由的最大连接数
				.setKeepAliveStrategy(keepAliveStrategy) // 长连接保持
				.build();
	}
}
