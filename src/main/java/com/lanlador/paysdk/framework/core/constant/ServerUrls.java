/*
 * Builds server page addresses by joining AppEnvService's resourceUrl and clientPath with each
 * constant's relative path.
 */
package com.lanlador.paysdk.framework.core.constant;

import com.lanlador.paysdk.framework.core.AppEnvService;

/**
 * 服务端页面地址(相对接入方资源目录)
 */
public enum ServerUrls {
	URL_YINHANGKARENZHENG("bankcard_auth.html"); // 银行卡认证说明

	private final String path;

	ServerUrls(String path) {
		this.path = path;
	}

	public String getUrl() {
		// Plain concatenation with no separator added, read on every call so the current
		// environment values apply.
		return AppEnvService.getInstance().resourceUrl + AppEnvService.getInstance().clientPath + path;
	}
}
