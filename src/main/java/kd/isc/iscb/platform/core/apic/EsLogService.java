/*
 * Stores API call logs through EsLogUtil. Unlike the database variant, updateLog writes the
 * outcome fields onto the log object itself and then saves the whole record again, rather than
 * updating selected columns.
 */
package kd.isc.iscb.platform.core.apic;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.platform.core.log.es.EsLogUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class EsLogService implements ApiLogService{
    public static EsLogService INSTANCE = new EsLogService();

    @Override
    public void saveLog(DynamicObject log) {
        EsLogUtil.saveLogToEs(log);
    }

    @Override
    public void updateLog(DynamicObject log, Object result, DynamicObject apiObj) {
		// Same field rules as the database variant: a Throwable gives state F and a 50-length
		// trimmed error, and anything else gives state S and an out_digest digest of the JSON.
		if (result instanceof Throwable) {
			log.set("state", "F");
			String s = StringUtil.toString((Throwable) result);
			log.set("result", StringUtil.trim(s, 50));
			log.set("result_tag", StringUtil.trim(s, IscApiSetting.getApiLogParamSize()));
		} else {
			log.set("state", "S");
			String s = Json.toString(result);
			log.set("result", MQUtil.parseMsgDigest(s, D.s(apiObj.get("out_digest"))));
			log.set("result_tag", StringUtil.trim(s, IscApiSetting.getApiLogParamSize()));
		}
		log.set("end_time", new Timestamp(System.currentTimeMillis()));
        // The whole mutated object is saved again, so every field set earlier on the log is
        // written once more.
        EsLogUtil.saveLogToEs(log);
    }

    private EsLogService() {
    }
}
