// Stand-in for the host platform's API (kd.bos): the runtime form metadata of an entity. This host has no form designs; a form's
// controls are the attachment panels listed under "attachmentpanels" in the entity's metadata/<entity>.json, if any.
package kd.bos.metadata.dao;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;

public class MetadataDao {
	/** A form's id is its number here. */
	public static String getIdByNumber(String number, MetaCategory category) {
		return number;
	}

	public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
		List<ControlAp<?>> items = new ArrayList<>();
		try (InputStream in = MetadataDao.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
			if (in != null) {
				JSONObject meta = JSON.parseObject(in, JSONObject.class);
				if (meta.getJSONArray("attachmentpanels") != null) {
					for (Object key : meta.getJSONArray("attachmentpanels")) {
						items.add(new AttachmentPanelAp(String.valueOf(key)));
					}
				}
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException("cannot read metadata of " + id, e);
		}
		return new FormMetadata(items);
	}
}
