/*
 * Collects QFilter conditions in insertion order and returns them as an array for query helpers.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 逐个添加条件 (AND) 构造 QFilter 数组.
 */
public final class QFilterUtil {

	private QFilterUtil() {
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		/**
		 * build copies the list into a new array on each call, so the builder can keep adding
		 * conditions after building.
		 */
		private final List<QFilter> filters = new ArrayList<QFilter>();

		private Builder() {
		}

		public Builder put(String field, String compare, Object value) {
			filters.add(new QFilter(field, compare, value));
			return this;
		}

		public QFilter[] build() {
			return filters.toArray(new QFilter[filters.size()]);
		}
	}
}
