/*
 * A ChatSendCommand variant with request code 7 and response code 8, fixed to chat type 1; all
 * other behaviour is inherited from ChatSendCommand.
 */
package cn.norvevik.qianlong.im.command.chat;

public class ChatStatusCommand extends ChatSendCommand<ChatStatusCommand.ChatStatusResponse> {
    public final static short CMD = 7;

    @Override
    public short getCommandCode() {
        return CMD;
    }

    @Override
    protected int getChatType() {
        return 1;
    }

    public static class ChatStatusResponse extends ChatResponse {

        public final static short CMD = 8;

        @Override
        public short getCommandCode() {
            return CMD;
        }
    }
}
