package kd.isc.iscb.platform.core.sf.parser.t;

/**
 * 错误连线
 */
public class ErrorTransitionParser extends NormalTransitionParser {

}
