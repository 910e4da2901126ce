package kd.isc.iscb.util.err;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * A bundle of error messages. Implementing interfaces declare constants of the nested types, whose
 * templates hold the placeholders #{0}, #{1}, ... filled from the arguments of create(..)/wrap(..).
 */
public interface ResourceBundle {

	abstract class Message {
		private final String template;
		private final Class<?> owner;

		protected Message(String template, Class<?> owner) {
			this.template = template;
			this.owner = owner;
		}

		public Class<?> getOwner() {
			return owner;
		}

		public String getTemplate() {
			return template;
		}

		protected String format(String... args) {
			StringBuilder sb = new StringBuilder(template.length() + 32);
			int i = 0;
			while (true) {
				int j = template.indexOf("#{", i);
				int k = j < 0 ? -1 : template.indexOf('}', j);
				if (k < 0) {
					sb.append(template, i, template.length());
					return sb.toString();
				}
				sb.append(template, i, j);
				String index = template.substring(j + 2, k);
				try {
					int n = Integer.parseInt(index.trim());
					if (args != null && n >= 0 && n < args.length && args[n] != null) {
						sb.append(args[n]);
					}
				} catch (NumberFormatException e) {
					sb.append(template, j, k + 1);
				}
				i = k + 1;
			}
		}

		@Override
		public String toString() {
			return template;
		}
	}

	/** An error caused by another throwable. */
	class E extends Message {
		public E(String template, Class<?> owner) {
			super(template, owner);
		}

		public IscBizException create(Throwable cause, String... args) {
			return new IscBizException(format(args), cause);
		}
	}

	/** An error without cause. */
	class C extends Message {
		public C(String template, Class<?> owner) {
			super(template, owner);
		}

		public IscBizException create(String... args) {
			return new IscBizException(format(args));
		}
	}

	/** A wrapper of a throwable; #{0} is the message of the cause. */
	class X extends Message {
		public X(String template, Class<?> owner) {
			super(template, owner);
		}

		public IscBizException wrap(Throwable cause) {
			return new IscBizException(format(StringUtil.getMessage(cause)), cause);
		}
	}
}
