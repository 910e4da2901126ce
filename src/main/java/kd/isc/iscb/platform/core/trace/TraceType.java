/*
 * Trace item kinds with display titles; constant names prefix the item names built by
 * TraceStack.run, and getTime formats a duration.
 */
package kd.isc.iscb.platform.core.trace;

/**
 * 业务跟踪项的类型.
 */
public enum TraceType {
	EXE_SFP("执行服务流程"), EXE_SFF("执行服务流程(无实例)"), NEW_SFP("新建服务流程实例"), REDO_SFP("重做服务流程"),
	TM_SFP("终止服务流程"), JUMP_SFP("跳转服务流程节点"), IGN_SFP("忽略服务流程节点"), SFP_TW("服务流程定时等待"),
	EXE_RPC("调用服务"), EXE_APIF("调用API"), EXE_APIL("调用API(日志)"), EXE_DCS("执行集成方案"), IERP_BOTP("单据转换"),
	IMQC("消费集成消息"), XMQB("处理外部消息"), XMQC("消费外部消息"), XMQP("发布外部消息"), XMQP2("重发外部消息");

	private final String title;

	TraceType(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * 可读的耗时, 如 "1小时2分3.456秒"
	 */
	public static String getTime(int millis) {
		if (millis < 1000) {
			return millis + "毫秒";
		}
		StringBuilder s = new StringBuilder();
		// For 3723456 ms: hours 1, minutes 2, and the remaining 3456 ms gives 3 plus .456, so
		// "1小时2分3.456秒". Minutes appear as 0 when hours are set, so 3600000 gives "1小时0分0秒".
		int hours = millis / 3600000;
		int minutes = millis / 60000 % 60;
		if (hours > 0) {
			s.append(hours).append("小时");
		}
		if (hours > 0 || minutes > 0) {
			s.append(minutes).append("分");
		}
		int ms = millis % 60000;
		s.append(ms / 1000);
		if (ms % 1000 != 0) {
			s.append('.').append(String.format("%03d", ms % 1000));
		}
		return s.append("秒").toString();
	}
}
