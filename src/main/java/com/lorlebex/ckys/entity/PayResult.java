package com.lorlebex.ckys.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * The result map of an Alipay payV2 call. resultStatus "9000" means paid.
 */
public class PayResult implements Serializable {
	private String resultStatus = "";
	private String result = "";

	public PayResult(Map<String, String> rawResult) {
		for (String key : rawResult.keySet()) {
			if (key.equals("resultStatus")) {
				resultStatus = rawResult.get(key);
			} else if (key.equals("result")) {
				result = rawResult.get(key);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
