package cn.norvevik.qianlong.event;

/**
 * 重新拉取建议的事件
 * 
 */
public class AdviceEvent {
}
