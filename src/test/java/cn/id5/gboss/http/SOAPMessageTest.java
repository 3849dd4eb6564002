/*
 * Runs SOAPMessage.main with System.out captured as UTF-8, then checks the text for a querySingle
 * request and a decoded sample reply with status -9994.
 */
package cn.id5.gboss.http;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SOAPMessageTest {

	@Test
	public void mainPrintsRequestAndDecodedSample() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Restored in finally so that a failing main still puts the original output stream back.
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			SOAPMessage.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String text = out.toString("UTF-8");
		assertTrue(text, text.contains("<app:querySingle><app:userName_><![CDATA[1]]>"));
		assertTrue(text, text.contains("<status>-9994</status>"));
		assertTrue(text, text.contains("<value>参数数据加密错误</value>"));
	}
}
