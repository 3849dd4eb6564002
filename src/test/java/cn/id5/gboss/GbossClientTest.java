/*
 * Tests GbossClient end to end against a local ValidatorServiceStub: each test builds a fresh stub
 * and client through client(), sends a single or batch query, and checks the reply XML. The @After
 * method stops the stub field, so every test must call client() first.
 */
package cn.id5.gboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.id5.gboss.http.HttpResponseData;
import cn.id5.gboss.stubs.ValidatorServiceStub;
import cn.id5.gboss.util.XMLUtils;

import org.junit.After;
import org.junit.Test;

public class GbossClientTest {
	private static final String ZHANG_SAN = "张三,110101199001010011";
	private ValidatorServiceStub stub;

	/**
	 * The stub expects account demo and password demo123, so the password argument chooses right
	 * or wrong credentials; a null desKey turns encryption off on both sides, and start(0) picks a
	 * free port.
	 */
	private GbossClient client(String desKey, String password) throws Exception {
		stub = new ValidatorServiceStub("demo", "demo123", desKey, "GBK");
		GbossConfig config = new GbossConfig();
		config.setEndpoint(stub.start(0));
		config.setAccount("demo");
		config.setAccountpwd(password);
		config.setTimeout(5000);
		config.setEncrypted(desKey != null);
		config.setDesKey(desKey);
		config.setDesCharset("GBK");
		return new GbossClient(config);
	}

	@After
	public void stop() {
		stub.stop();
	}

	@Test
	public void singleEncrypted() throws Exception {
		HttpResponseData data = client("12345678", "demo123").invokeSingle("0101", ZHANG_SAN);
		assertEquals("0", XMLUtils.getObjStatusDemo(data.getData()));
		assertTrue(data.getData(), data.getData().contains("<result>一致</result>"));
	}

	@Test
	public void batchGivesEachResult() throws Exception {
		// Batch records are joined with ';'. The second person gets the not-found result, so that
		// person must be absent from the registry file.
		String data = client("12345678", "demo123").invokeBatch("0101", ZHANG_SAN + ";钱八,120101199906060066").getData();
		assertTrue(data, data.contains("<name>张三</name><idNumber>110101199001010011</idNumber><result>一致</result>"));
		assertTrue(data, data.contains("<name>钱八</name><idNumber>120101199906060066</idNumber><result>库中无此号</result>"));
	}

	@Test
	public void plainMode() throws Exception {
		String data = client(null, "demo123").invokeSingle("0101", ZHANG_SAN).getData();
		assertTrue(data, data.contains("<result>一致</result>"));
	}

	@Test
	public void wrongPasswordGivesNoRecord() throws Exception {
		String data = client("12345678", "wrong").invokeSingle("0101", ZHANG_SAN).getData();
		assertFalse(data, "0".equals(XMLUtils.getObjStatusDemo(data)));
		assertFalse(data, data.contains("<record>"));
	}

	@Test
	public void stoppedServiceGives500() throws Exception {
		GbossClient client = client("12345678", "demo123");
		// Stopping the stub before the call makes the connection fail, which the client reports as
		// status 500 with an empty body rather than as an exception.
		stub.stop();
		HttpResponseData data = client.invokeSingle("0101", ZHANG_SAN);
		assertEquals(500, data.getStatus());
		assertEquals("", data.getData());
	}
}
