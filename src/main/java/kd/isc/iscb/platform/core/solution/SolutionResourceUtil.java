/*
 * Copies a solution logo into the local image file service. The logo path is cut down to a bare
 * file name, and a tenant- and account-scoped image path is built around a newly generated id. The
 * bytes come from one of two sources, chosen per tenant by the isc.retrieve.image.type property:
 * an HTTP GET against a configured file server, or PublicResourceUtil's image download endpoint.
 * The method returns the URL the image file service gives back for the upload.
 * removeUnnecessaryFields separately strips creator, modifier and the deployment flag from a data
 * map in place.
 */
package kd.isc.iscb.platform.core.solution;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;

public class SolutionResourceUtil {
    private final static Log LOGGER = LogFactory.getLog(SolutionResourceUtil.class);

    /**
     * logoPath must be non-null. Example: "/a/b/logo.png&v=1.0" gives simpleName "logo.png&v=1.0",
     * which is then cut at '&' to "logo.png". The random id keeps repeated uploads of the same
     * name on distinct paths. The stream is closed in the finally block whether or not the upload
     * throws.
     */
    public static String uploadLogoToFileServer(String logoPath) {
        //缺少了域名等信息
        int slashIndex = logoPath.lastIndexOf('/');
        String simpleName = logoPath.substring(slashIndex + 1);
        int ampIndex = simpleName.indexOf('&');
        simpleName = ampIndex == -1 ? simpleName : simpleName.substring(0, ampIndex);
        long randId = IDService.get().genLongId();
        String path = FileNameUtils.getImageFileName(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), "iscb", "isc_solution_center_m", randId, simpleName);
        InputStream in = null;
        try {
            in = getInputStream(logoPath);
            FileItem fileItem = new FileItem(simpleName, path, in);
            fileItem.setCreateNewFileWhenExists(true);
            String urlLogo = FileServiceFactory.getImageFileService().upload(fileItem);
            LOGGER.info("upload image " + simpleName + " success. path: " + path + "; urlLogo: " + urlLogo);
            return urlLogo;
        } finally {
            DbUtil.close(in);
        }
    }

    private static InputStream getInputStream(String logoPath) {
        // Only the exact value "fileserver" selects the direct HTTP route; any other value,
        // including an unset property, uses the download API.
        if ("fileserver".equals(SystemPropertyUtils.getProptyByTenant("isc.retrieve.image.type", RequestContext.get().getTenantId()))) {
            String fileServer = getFileServer();
            // This is plain concatenation with no separator added, so the file server string and
            // logoPath must already join into a valid URL.
            String urlCloud = String.format("%s%s", fileServer, logoPath);
            return NetUtil.httpAccess(urlCloud, "GET", new byte[0], "image/jpg", null, NetUtil.TIMEOUT);
        } else {
            Map<String, Object> params = new LinkedHashMap<>(2);
            params.put("path", logoPath);
            return PublicResourceUtil.downloadImage("kapi/v2/kdec/iscb/download/image", params);
        }
    }

    /**
     * A non-empty fileserver entry from the app info wins; otherwise the JVM system property is
     * returned, which may be null.
     */
    private static String getFileServer() {
        Map<String, Object> appInfo = PublicResourceUtil.getAppInfo();
        String fileserver = D.s(appInfo.get("fileserver"));
        if (StringUtils.isNotEmpty(fileserver)) {
            return fileserver;
        }
        return System.getProperty("solution.resource.fileserver");
    }

    /**
     * Mutates the caller's map; keys that are absent are simply ignored by Map.remove.
     */
    public static void removeUnnecessaryFields(Map<String, Object> data) {
        data.remove("creator");
        data.remove("modifier");
        data.remove("is_deployed");
    }
}
