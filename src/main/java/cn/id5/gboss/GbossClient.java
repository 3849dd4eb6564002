/*
 * Sends single or batch validation requests as SOAP envelopes over HTTP POST and returns the HTTP
 * result with its data replaced by the text of the reply's return element. Each call builds the
 * envelope from the configured account and password. When the config reports encryption, product
 * and params first pass through Des2.encode, and the extracted reply passes through
 * Des2.decodeValue. The client posts to the configured endpoint. All calls share one pooled
 * HttpClientService and read the config at call time.
 */
package cn.id5.gboss;

import cn.id5.gboss.http.HttpClientService;
import cn.id5.gboss.http.HttpResponseData;
import cn.id5.gboss.http.SOAPMessage;
import cn.id5.gboss.util.Des2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GbossClient {
    private static final Logger logger = LoggerFactory.getLogger(GbossClient.class);
    /**
     * Read on every call through getConfig, so replacing it with setConfig changes key, charset,
     * endpoint and the encryption switch for later requests.
     */
    private GbossConfig config;
    /**
     * Built once per client: waits at most 100 ms for a pooled connection and allows 50
     * connections per route, which is also the pool total.
     */
    private HttpClientService httpService = HttpClientService.custom()
	    .setConnectionRequestTimeout(100)
	    .setMaxConnPerRoute(50)
	    .build();

    public GbossClient(GbossConfig config) {
		this.config = config;
		try {
			// A failing init is only logged, so the client is still constructed and later calls
			// use whatever state the config then holds.
			this.config.init();
		} catch (Exception e) {
			logger.error("初始化配置错误:", e);
		}
    }

    /**
     * 单笔验证
     */
    public HttpResponseData invokeSingle(String product, String params) throws Exception {

		HttpResponseData httpInvokeData = invoke(SOAPMessage.requestMessage(config.getAccount(),
			config.getAccountpwd(), getProduct(product), getParams(params)));
		// A failed HTTP call comes back as status 500 with null data, which the parser turns into
		// an empty string instead of throwing.
		String xmlData = SOAPMessage.responsMessage(httpInvokeData.getData());
		// Replaces the raw SOAP body with the inner payload; status, headers and time still come
		// from the HTTP layer.
		setGbossData(httpInvokeData, xmlData);
		return httpInvokeData;
    }

    /**
     * 批量验证
     */
    public HttpResponseData invokeBatch(String product, String params) throws Exception {

		HttpResponseData httpInvokeData = invoke(SOAPMessage.requestMessageBatch(config.getAccount(),
			config.getAccountpwd(), getProduct(product), getParams(params)));
		String xmlData = SOAPMessage.responsMessageBatch(httpInvokeData.getData());
		setGbossData(httpInvokeData, xmlData);
		return httpInvokeData;
    }

    private String getProduct(String product) throws Exception {
		// Only product and params go through this switch; account and password are placed in the
		// envelope as given.
		if (getConfig().isEncrypted()) {
			return Des2.encode(getConfig().getDesKey(), product, getConfig().getDesCharset());
		}
		return product;
    }

    private String getParams(String params) throws Exception {
		if (getConfig().isEncrypted()) {
			return Des2.encode(getConfig().getDesKey(), params, getConfig().getDesCharset());
		}
		return params;
    }

    private HttpResponseData invoke(String xmlBody) throws ClientProtocolException, IOException {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept-Encoding", "gzip,deflate");
		headers.put("Content-Type", "text/xml;charset=UTF-8");
		headers.put("SOAPAction", "");
		// A null charset makes the service encode the body and read the reply as UTF-8, matching
		// the Content-Type header above.
		return httpService.httpPostStringEntity(config.getEndpoint(), config.getTimeout(), headers, xmlBody, null);
	}
    
    private void setGbossData(HttpResponseData httpInvokeData,String xmlData){
    	if (getConfig().isEncrypted()) {
			httpInvokeData.setData(Des2.decodeValue(getConfig().getDesKey(), xmlData, getConfig().getDesCharset()));
		} else {
			httpInvokeData.setData(xmlData);
		}
    }

    public GbossConfig getConfig() {
	return config;
	}

	public void setConfig(GbossConfig config) {
	this.config = config;
	}
}
