/*
 * Builds SOAP envelopes for the querySingle and queryBatch operations with dom4j and pulls the
 * return text out of their replies. The two request builders differ only in the operation element
 * name. Each places user name, password, type and param as CDATA children of that element, after
 * an empty Header. The two parsers likewise differ only in the response and return element names
 * they walk to, and both reject input that has a DOCTYPE declaration. main prints a sample
 * request, then parses a fixed sample reply and passes its text to Des2.decodeValue.
 */
package cn.id5.gboss.http;

import cn.id5.gboss.util.Des2;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class SOAPMessage {
	/**
	 * Demonstration entry point that runs the single-call builder and parser on fixed values and
	 * prints each result.
	 */
	public static void main(String[] args) throws DocumentException {
		System.out.println(SOAPMessage.requestMessage("1", "2", "3", "4"));
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><querySingleResponse xmlns=\"http://app.service.validator.businesses.gboss.id5.cn\"><querySingleReturn>S078JKKtSvAMWap/sIGpd4eiphXoB0MB8EfFuFogsz8RLhrqnYxuAI8jchhX2zrYlCcVJcbeIfkwP7h6A+13QRIPDjUZPyuGoRHHl4EmIc43V81xC3h4JQtjgBbWbu9/khJBgkdSvCDdTGkXROVKa+QS8gpI01kyDnp9O56l6kJu8P/ZApcgYZOBfcGe1gU4XO+IJFNAzOE=</querySingleReturn></querySingleResponse></soapenv:Body></soapenv:Envelope>";
		String retval = SOAPMessage.responsMessage(xml);
		String xmlDATA = Des2.decodeValue("12345678", retval, "gbk");
		System.out.println(xmlDATA);
	}

	/**
	 * 单笔验证(querySingle)请求报文
	 */
	public static String requestMessage(String userName, String pwd,
			String type, String param) {
		try {
			Document document = DocumentHelper.createDocument();
			Element root = document.addElement("soapenv:Envelope")
					.addNamespace("soapenv",
							"http://schemas.xmlsoap.org/soap/envelope/")
					.addNamespace("app",
							"http://app.service.validator.businesses.gboss.id5.cn");
			Element header = DocumentHelper.createElement("soapenv:Header");
			root.add(header);
			Element body = DocumentHelper.createElement("soapenv:Body");
			Element appQuerySingle = DocumentHelper
					.createElement("app:querySingle");
			// CDATA keeps characters such as < and & in the values from being read as markup in
			// the request.
			Element appUserName = DocumentHelper.createElement("app:userName_")
					.addCDATA(userName);
			appQuerySingle.add(appUserName);
			Element appPassword = DocumentHelper.createElement("app:password_")
					.addCDATA(pwd);
			appQuerySingle.add(appPassword);
			Element appType = DocumentHelper.createElement("app:type_")
					.addCDATA(type);
			appQuerySingle.add(appType);
			Element appParam = DocumentHelper.createElement("app:param_")
					.addCDATA(param);
			appQuerySingle.add(appParam);
			body.add(appQuerySingle);
			root.add(body);
			// Serializes the root element only, so the output carries no XML declaration line.
			return root.asXML();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 批量验证(queryBatch)请求报文
	 */
	public static String requestMessageBatch(String userName, String pwd,
			String type, String param) {
		try {
			Document document = DocumentHelper.createDocument();
			Element root = document.addElement("soapenv:Envelope")
					.addNamespace("soapenv",
							"http://schemas.xmlsoap.org/soap/envelope/")
					.addNamespace("app",
							"http://app.service.validator.businesses.gboss.id5.cn");
			Element header = DocumentHelper.createElement("soapenv:Header");
			root.add(header);
			Element body = DocumentHelper.createElement("soapenv:Body");
			Element appQueryBatch = DocumentHelper
					.createElement("app:queryBatch");
			Element appUserName = DocumentHelper.createElement("app:userName_")
					.addCDATA(userName);
			appQueryBatch.add(appUserName);
			Element appPassword = DocumentHelper.createElement("app:password_")
					.addCDATA(pwd);
			appQueryBatch.add(appPassword);
			Element appType = DocumentHelper.createElement("app:type_")
					.addCDATA(type);
			appQueryBatch.add(appType);
			Element appParam = DocumentHelper.createElement("app:param_")
					.addCDATA(param);
			appQueryBatch.add(appParam);
			body.add(appQueryBatch);
			root.add(body);
			return root.asXML();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 批量验证(queryBatch)请求报文返回的报文
	 */
	public static String responsMessageBatch(String xml)
			throws DocumentException {
		// Null or empty input yields an empty string, which is what a failed HTTP call with null
		// data produces.
		if (xml == null || xml.length() == 0) {
			return "";
		}
		Document document = null;
		SAXReader reader = new SAXReader();
		try {
			// With this Xerces feature on, parsing fails on any DOCTYPE; if the parser rejects the
			// feature, the SAXException is rethrown as DocumentException.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		document = reader.read(new StringReader(xml));
		// element() matches local names, so the soapenv prefix does not matter. If any element is
		// absent, for example in a SOAP fault reply, element() returns null and the next call
		// throws NullPointerException to the caller.
		Element elm = document.getRootElement().element("Body")
				.element("queryBatchResponse").element("queryBatchReturn");
		// getText returns the element's text content, which is still encoded when the client runs
		// with encryption on.
		return elm.getText();
	}

	/**
	 * 单笔验证(querySingle)请求报文返回的报文
	 */
	public static String responsMessage(String xml)
			throws DocumentException {
		if (xml == null || xml.length() == 0) {
			return "";
		}
		Document document = null;
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		document = reader.read(new StringReader(xml));
		Element elm = document.getRootElement().element("Body")
				.element("querySingleResponse").element("querySingleReturn");
		return elm.getText();
	}
}
