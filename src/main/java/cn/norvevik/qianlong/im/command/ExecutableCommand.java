/*
 * Commands that can be executed and that create a ResponseCommand as their reply.
 */
package cn.norvevik.qianlong.im.command;

/**
 * 所有的可执行命令都必须继承于此命令
 */
public abstract class ExecutableCommand extends BaseCommand {
    public abstract ResponseCommand createResponse();

    /**
     * 执行该命令
     */
    public abstract void execute();
}
