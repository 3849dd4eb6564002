/*
 * Checks that the status and value of a sample reply can be read through getObjStatusDemo and
 * through XPath, on both a parsed document and raw text.
 */
package cn.id5.gboss.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XMLUtilsTest {
	private static final String ANSWER = "<data><message><status>-9994</status><value>参数数据加密错误</value></message></data>";

	@Test
	public void readsStatusAndValue() throws Exception {
		assertEquals("-9994", XMLUtils.getObjStatusDemo(ANSWER));
		assertEquals("-9994", XMLUtils.getObjByXPath(XMLUtils.getDocument(ANSWER), "/data/message/status"));
		assertEquals("参数数据加密错误", XMLUtils.getObjByXPath(ANSWER, "/data/message/value"));
	}
}
