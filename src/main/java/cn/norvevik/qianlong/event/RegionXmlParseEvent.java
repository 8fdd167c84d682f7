package cn.norvevik.qianlong.event;

/**
 * Region XML解析完成的事件
 * 
 */
public class RegionXmlParseEvent {
}
