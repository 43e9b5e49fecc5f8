/*
 * Holds one process-wide Factory in a static field. getFactory returns null until setFactory runs,
 * and each later setFactory replaces the earlier factory.
 */
package com.norrolio.logger;

/**
 * Gives the platform's remote logger to code that does not know the platform. The program's start
 * sets the factory.
 */
public class RemoteLogger {

	public interface Factory {
		PlatformRemoteLogger getRemoteLogger();
	}

	private static Factory sFactory;

	public static Factory getFactory() {
		return sFactory;
	}

	public static void setFactory(Factory factory) {
		sFactory = factory;
	}
}
