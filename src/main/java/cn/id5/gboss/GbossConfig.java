/*
 * Holds the settings a client needs as plain mutable fields; init checks them in order and names
 * the first missing one, and it asks for the DES key and charset only when encryption is on.
 */
package cn.id5.gboss;

/**
 * 客户端配置
 */
public class GbossConfig {
	private String account;
	private String accountpwd;
	// 服务地址
	private String endpoint;
	// 连接及读取超时(毫秒)
	private int timeout;
	// 是否DES加密
	private boolean encrypted;
	/**
	 * Both DES fields may stay null while encrypted is false.
	 */
	private String desKey;
	private String desCharset;

	/**
	 * 检查配置是否完整
	 */
	public void init() throws Exception {
		check("endpoint", endpoint);
		check("account", account);
		check("accountpwd", accountpwd);
		if (encrypted) {
			check("desKey", desKey);
			check("desCharset", desCharset);
		}
	}

	/**
	 * Null, empty and whitespace-only values all count as missing, since "  " trims to length 0.
	 */
	private static void check(String name, String value) throws Exception {
		if (value == null || value.trim().length() == 0) {
			throw new Exception(name + " 未配置");
		}
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getAccountpwd() {
		return accountpwd;
	}

	public void setAccountpwd(String accountpwd) {
		this.accountpwd = accountpwd;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * init never checks the timeout, so an unset one stays at the int default of 0.
	 */
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public String getDesKey() {
		return desKey;
	}

	public void setDesKey(String desKey) {
		this.desKey = desKey;
	}

	public String getDesCharset() {
		return desCharset;
	}

	public void setDesCharset(String desCharset) {
		this.desCharset = desCharset;
	}
}
