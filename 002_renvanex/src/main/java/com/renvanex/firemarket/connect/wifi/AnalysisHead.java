package com.renvanex.firemarket.connect.wifi;

/**
 * 中转服务器消息的解析状态。MarketSocketThread 每找到一个"B!"包头就新建一个，包头与连接头它自己解析。
 */
public class AnalysisHead {
}
