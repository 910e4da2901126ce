/*
 * Exposes the script system variable THIS_URL, which evaluates to
 * UrlService.getDomainContextUrl().
 */
package kd.isc.iscb.platform.core.dc.e;

import javax.script.ScriptContext;

import kd.bos.url.UrlService;
import kd.isc.iscb.util.script.core.SysVariable;

public class ThisURL implements SysVariable {

    @Override
    public String name() {
        return "THIS_URL";
    }

    @Override
    public Object eval(ScriptContext ctx) {
        return UrlService.getDomainContextUrl();
    }

}
