/*
 * Carries one HTTP call's result as a mutable bean with no checks on any value: status code,
 * response headers, body text and elapsed milliseconds.
 */
package cn.id5.gboss.http;

import org.apache.http.Header;

/**
 * HTTP请求返回的数据
 */
public class HttpResponseData {
	// HTTP状态码
	private int status;
	private Header[] headers;
	/**
	 * May be null or empty after a failed call, as the tests expect.
	 */
	private String data;
	// 耗时(毫秒)
	private long time;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Header[] getHeaders() {
		return headers;
	}

	public void setHeaders(Header[] headers) {
		this.headers = headers;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
