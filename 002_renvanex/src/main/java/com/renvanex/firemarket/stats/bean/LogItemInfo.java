package com.renvanex.firemarket.stats.bean;

/**
 * log_cache表中的一条缓存日志
 */
public class LogItemInfo {

	private int id;
	/** 事件名 */
	private String action;
	/** 事件内容(json) */
	private String data;
	private int flag;
	private String remark;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
