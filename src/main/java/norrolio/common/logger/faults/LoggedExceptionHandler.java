package norrolio.common.logger.faults;

/**
 * An uncaught exception handler that stores the crash in the remote log.
 */
public interface LoggedExceptionHandler extends Thread.UncaughtExceptionHandler {
}
