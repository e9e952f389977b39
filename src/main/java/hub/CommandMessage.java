package hub;

import java.util.Map;

/** 带参数的命令：gamecity:// 命令地址及其参数 */
public class CommandMessage {
    public String uri;
    public Map<String, Object> params;
}
