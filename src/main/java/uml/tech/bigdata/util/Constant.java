/*
 * Shared string keys, log table names, a gateway topic name and the command type codes that may be
 * resent. DID matches the "did" key that StreamingApp reads from parsed maps.
 */
package uml.tech.bigdata.util;

public class Constant {
    public static final String DID = "did"; //设备号

    public static final String RESULT = "RESULT"; //处理结果

    /**
     * ID and COMMAND_TYPE map to the positional keys "params1" and "params3".
     */
    public static final String ID = "params1"; //设备号

    public static final String COMMAND_TYPE = "params3";

    public static final String COMMAND_UPDATE = "UPDATE"; //命令设置锁定状态
    public static final String COMMAND_CONTROL = "CONTROL"; //命令设置控制状态
    public static final String COMMAND_SETARG = "SETARG"; //命令设置参数命令



    public static final String F002 = "F002";
    public static final String F003 = "F003";
    public static final String F_143="143";

    /**
     * 升级日志子系统表
     */
    public static final String TABLE_NAME_UPGRADE = "tb_upgrade_log";
    /**
     * 锁定限制表
     */
    public static final String TABLE_NAME_LOCK = "tb_lock_log";

    /**
     * 命令表
     */
    public static final String TABLE_NAME_COMMAND = "tb_command_log";

    /**
     * 网关国标命令转发topic
     */
    public static String COMMAND_TOPIC_G4 = "DS_REQUEST_NJ_GB4";

    /**
     * 支持重发的命令类型：1：天线参数，5：控制，7：主机升级参数 ，9状态，12：STM32数据升级
     */
    public static Integer[] RESEND_COMMAND_TYPE = {1, 5, 7, 9, 12};

}
