package kd.isc.iscb.platform.core.api.parsers.model;

import java.io.Serializable;

/**
 * 对各种API定义的抽象模型.
 */
public interface Model extends Serializable {
}
