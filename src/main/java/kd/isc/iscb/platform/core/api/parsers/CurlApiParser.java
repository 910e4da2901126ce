/*
 * Wraps the given text in a new HttpItem, which becomes the returned Model.
 */
package kd.isc.iscb.platform.core.api.parsers;

import kd.isc.iscb.platform.core.api.parsers.model.Model;
import kd.isc.iscb.platform.core.api.quick.HttpItem;

public class CurlApiParser implements ApiParser {

    @Override
    public Model parse(String apiName) {
        return new HttpItem(apiName);
    }
}
