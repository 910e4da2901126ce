/*
 * Checks whether a cached import or export file fits a JSON template. It reads only the file's
 * first line from the common temp file cache, decoded as UTF-8, and passes it to the FileTag given
 * at construction; try-with-resources closes the stream.
 */
package kd.isc.iscb.platform.core.dc.f.validate;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.isc.iscb.platform.core.dc.f.tag.FileTag;

public class JsonFileValidator implements FileValidator{
	
	private FileTag fileTag;

	public JsonFileValidator(FileTag fileTag) {
		this.fileTag = fileTag;
	}

	@Override
	public boolean validate(String cacheFileUrl) throws Exception{
	    TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
	    try (InputStream input = downLoad.getInputStream(cacheFileUrl)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            // On an empty file readLine returns null, so null is what suit receives.
            String line = reader.readLine();
            return fileTag.suit(line);
        }
	}

}
