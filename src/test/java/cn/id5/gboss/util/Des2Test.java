/*
 * Checks that GBK Chinese text survives encryption and decryption with the same key, and that a
 * different key gives null.
 */
package cn.id5.gboss.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class Des2Test {

	@Test
	public void chineseComesBackOnlyWithSameKey() throws Exception {
		String text = "张三,110101199001011234";
		String cipher = Des2.encode("12345678", text, "GBK");
		assertEquals(text, Des2.decodeValue("12345678", cipher, "GBK"));
		assertNull(Des2.decodeValue("87654321", cipher, "GBK"));
	}
}
