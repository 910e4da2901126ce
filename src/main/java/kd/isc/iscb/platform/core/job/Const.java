package kd.isc.iscb.platform.core.job;

/**
 * Polling intervals are in seconds, while TIME_UP_FRONT is in milliseconds.
 */
interface Const {

    // 调度将提前这么多毫秒, 可以避免错过执行时间, 但是并不一定正好在指定的时间执行
    final long TIME_UP_FRONT = 500;

    // 主动轮询的间隔值, 秒. 该值设置的大了任务的延迟会比较大, 设置的太小了执行线程不够
    final int MAX_POLLING_INTERVAL = 1800; // 30 分钟

    final int MIN_POLLING_INTERVAL = 5; // 5 秒

}
