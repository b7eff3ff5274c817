/*
 * Serializable carrier for the update check: package url, release notes and version name, each
 * with its own marker for none.
 */
package com.galnelix.data;

import java.io.Serializable;

/**
 * 版本更新信息
 */
public class Element implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 安装包地址，null或"error"表示无更新 */
	public String mDownLoadPath;
	/** 更新说明，"kong"表示无说明 */
	public String mDesc;
	/** 版本名称 */
	public String mVersion;
}
