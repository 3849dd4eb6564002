/*
 * 验证服务(SOAP)的替身, 仅供试用和测试: 真实服务在此无法访问。
 * 只回答 querySingle / queryBatch, 人员库为 stubs/registry.txt (每行 "姓名,身份证号")。
 */
package cn.id5.gboss.stubs;

import cn.id5.gboss.util.Des2;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ValidatorServiceStub {
	public static final String ACCOUNT = "demo";
	public static final String PASSWORD = "demo123";
	public static final String DES_KEY = "12345678";
	public static final String DES_CHARSET = "GBK";
	public static final String PATH = "/services/QueryValidatorServices";

	private final String account;
	private final String password;
	// 为null时不加密
	private final String desKey;
	private final String desCharset;
	// 身份证号 -> 姓名
	private final Map<String, String> registry = new HashMap<String, String>();
	private HttpServer server;

	public ValidatorServiceStub(String account, String password, String desKey, String desCharset) throws IOException {
		this.account = account;
		this.password = password;
		this.desKey = desKey;
		this.desCharset = desCharset;
		for (String line : Files.readAllLines(Paths.get("stubs", "registry.txt"), StandardCharsets.UTF_8)) {
			String[] person = line.split(",");
			if (person.length == 2) {
				registry.put(person[1].trim(), person[0].trim());
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		System.out.println(new ValidatorServiceStub(ACCOUNT, PASSWORD, DES_KEY, DES_CHARSET).start(port));
	}

	/**
	 * 在127.0.0.1上启动, 返回服务地址
	 */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		byte[] answer;
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element query = reader.read(exchange.getRequestBody()).getRootElement().element("Body")
					.elements().get(0);
			String operation = query.getName();
			String data = answer(operation.equals("queryBatch"), query.elementText("userName_"),
					query.elementText("password_"), query.elementText("type_"), query.elementText("param_"));
			Document document = DocumentHelper.createDocument();
			Element body = document.addElement("soapenv:Envelope", "http://schemas.xmlsoap.org/soap/envelope/")
					.addElement("soapenv:Body", "http://schemas.xmlsoap.org/soap/envelope/");
			body.addElement(operation + "Response", "http://app.service.validator.businesses.gboss.id5.cn")
					.addElement(operation + "Return", "http://app.service.validator.businesses.gboss.id5.cn")
					.setText(data);
			answer = document.asXML().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			code = 500;
			answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(code, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/**
	 * 验证结果报文, 有密钥时加密
	 */
	private String answer(boolean batch, String userName, String pwd, String type, String param) throws Exception {
		Element data = DocumentHelper.createDocument().addElement("data");
		Element message = data.addElement("message");
		if (desKey != null) {
			type = Des2.decodeValue(desKey, type, desCharset);
			param = Des2.decodeValue(desKey, param, desCharset);
		}
		if (!account.equals(userName) || !password.equals(pwd)) {
			message.addElement("status").setText("-9990");
			message.addElement("value").setText("用户名或密码错误");
		} else if (type == null || param == null) {
			message.addElement("status").setText("-9994");
			message.addElement("value").setText("参数数据加密错误");
		} else {
			message.addElement("status").setText("0");
			message.addElement("value").setText("处理成功");
			for (String record : batch ? param.split(";") : new String[] { param }) {
				String[] person = record.split(",", 2);
				String name = person[0].trim();
				String id = person.length > 1 ? person[1].trim() : "";
				Element element = data.addElement("record");
				element.addElement("name").setText(name);
				element.addElement("idNumber").setText(id);
				element.addElement("result").setText(!registry.containsKey(id) ? "库中无此号"
						: registry.get(id).equals(name) ? "一致" : "不一致");
			}
		}
		String xml = data.getDocument().asXML();
		return desKey == null ? xml : Des2.encode(desKey, xml, desCharset);
	}
}
