/*
 * Unchecked exception for resource service failures, so callers need not declare it.
 */
package cn.com.valvozo.resource.exception;

/** 
 * @Description: 资源服务异常
 *    
  */
public class ResourceException extends RuntimeException {

	public ResourceException(String message) {
		super(message);
	}

	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
