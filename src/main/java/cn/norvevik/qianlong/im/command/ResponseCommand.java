package cn.norvevik.qianlong.im.command;

/**
 * 所有的响应命令都必须继承于该类
 */
public abstract class ResponseCommand extends BaseCommand {
    // 响应码
    public int rcode = 0;
}
