/*
 * Maps the simple type names offered for flow data to the shared DataType constants, with one
 * constant per type and getType returning the matching DataType.
 */
package kd.isc.iscb.platform.core.sf.parser;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;

public enum SimpleDataTypes {
	STRING {
		@Override
		public DataType getType() {
			return DataTypes.STRING;
		}
	},
	INTEGER {
		@Override
		public DataType getType() {
			return DataTypes.INTEGER;
		}
	},
	DECIMAL {
		@Override
		public DataType getType() {
			return DataTypes.DECIMAL;
		}
	},
	BOOLEAN {
		@Override
		public DataType getType() {
			return DataTypes.BOOLEAN;
		}
	},
	LONG {
		@Override
		public DataType getType() {
			return DataTypes.LONG;
		}
	},
	DATETIME {
		@Override
		public DataType getType() {
			return DataTypes.DATETIME;
		}
	},
	DATE {
		@Override
		public DataType getType() {
			return DataTypes.DATE;
		}
	},
	TIME {
		@Override
		public DataType getType() {
			return DataTypes.TIME;
		}
	},
	/**
	 * A variant has no fixed type, so it maps to UNKNOWN rather than to a concrete type.
	 */
	VARIANT {
		@Override
		public DataType getType() {
			return DataTypes.UNKNOWN;
		}
	},
	;

	public abstract DataType getType();

}
