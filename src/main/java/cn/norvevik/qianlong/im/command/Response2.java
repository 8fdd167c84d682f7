/*
 * Reply with a result code, where 0 means success to RequestCommand, plus extra text.
 */
package cn.norvevik.qianlong.im.command;

/**
 * 带有响应码和附加信息的响应命令
 */
public abstract class Response2 extends BaseCommand {
    public int rcode;
    public String other;
}
