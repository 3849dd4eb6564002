/*
 * Runs one query from the command line: it fills a config with encryption on, calls the single or
 * batch query chosen by the first argument, and prints the status, elapsed time, body and parsed
 * status.
 */
import cn.id5.gboss.GbossClient;
import cn.id5.gboss.GbossConfig;
import cn.id5.gboss.http.HttpResponseData;
import cn.id5.gboss.util.XMLUtils;

/**
 * 示例: GbossExample single|batch 产品代码 参数 [服务地址]
 */
public class GbossExample {
	public static void main(String[] args) throws Exception {
		GbossConfig config = new GbossConfig();
		// A fourth argument replaces the local default endpoint.
		config.setEndpoint(args.length > 3 ? args[3] : "http://127.0.0.1:8080/services/QueryValidatorServices");
		config.setAccount("demo");
		config.setAccountpwd("demo123");
		config.setTimeout(5000);
		config.setEncrypted(true);
		config.setDesKey("12345678");
		config.setDesCharset("GBK");
		GbossClient client = new GbossClient(config);
		// Any first argument other than exactly "batch" takes the single query; with fewer than
		// three arguments main throws ArrayIndexOutOfBoundsException.
		HttpResponseData data = "batch".equals(args[0]) ? client.invokeBatch(args[1], args[2])
				: client.invokeSingle(args[1], args[2]);
		System.out.println("status: " + data.getStatus() + ", time: " + data.getTime() + " ms");
		System.out.println(data.getData());
		if (data.getData() != null && data.getData().length() > 0) {
			System.out.println("message/status: " + XMLUtils.getObjStatusDemo(data.getData()));
		}
	}
}
