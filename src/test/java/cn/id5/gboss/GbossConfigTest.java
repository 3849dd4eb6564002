/*
 * Checks that init rejects a config with no endpoint and that the exception message names the
 * missing field.
 */
package cn.id5.gboss;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class GbossConfigTest {

	@Test
	public void initNamesMissingEndpoint() {
		GbossConfig config = new GbossConfig();
		config.setAccount("demo");
		config.setAccountpwd("demo123");
		try {
			config.init();
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("endpoint"));
		}
	}
}
