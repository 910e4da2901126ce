/*
 * Groups the FTP script functions into one toolkit. The constructor hands an instance of each
 * function class to register, which is inherited from AbstractToolKit, so scripts can reach each
 * function by the name its class returns from name(). Every registered function that is called
 * from a script expects an FtpConnectionWrapper as its first argument.
 */
package kd.isc.iscb.platform.core.connector.ftp.script;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ftp.script.function.Delete;
import kd.isc.iscb.platform.core.connector.ftp.script.function.Exists;
import kd.isc.iscb.platform.core.connector.ftp.script.function.GetBytes;
import kd.isc.iscb.platform.core.connector.ftp.script.function.GetString;
import kd.isc.iscb.platform.core.connector.ftp.script.function.List;
import kd.isc.iscb.platform.core.connector.ftp.script.function.Mkdir;
import kd.isc.iscb.platform.core.connector.ftp.script.function.PutBytes;
import kd.isc.iscb.platform.core.connector.ftp.script.function.PutInputStream;
import kd.isc.iscb.platform.core.connector.ftp.script.function.Rmdir;
import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * <pre>
 * Ftp函数工具集
 * </pre>
 */
public class FtpToolKit extends AbstractToolKit implements NativeFunction {

	/**
	 * Nine functions are registered. The List used here is this package's own script function, not
	 * java.util.List.
	 */
	public FtpToolKit() {
        register(new List());
        register(new GetBytes());
        register(new GetString());
        register(new Delete());
        register(new PutBytes());
        register(new PutInputStream());
        register(new Rmdir());
        register(new Mkdir());
        register(new Exists());
	}
	
	@Override
	public Object call(ScriptContext arg0, Object[] args) {
		return null;
	}

	public boolean isFor(Object objects) {
		return false;
	}

	

}
