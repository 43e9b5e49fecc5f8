/*
 * One-method hook through which the remote logger passes event data on to another logger.
 */
package com.norrolio.logger;

/**
 * A logger outside the remote log, such as analytics, that receives the logger's outside events.
 */
public interface IOutsideRemoteLogger {

	void sendEvent(String data);
}
