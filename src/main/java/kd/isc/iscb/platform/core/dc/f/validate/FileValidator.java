package kd.isc.iscb.platform.core.dc.f.validate;

/**
 * 导入导出模板文件校验
 *
 */
public interface FileValidator {

	/**
	 * 导入导出的文件类型校验
	 * 
	 * @param cacheFileUrl 文件缓存
	 * 
	 * @return 校验是否通过
	 */
	boolean validate(String cacheFileUrl) throws Exception;
	
}
