package org.valroto.cores;

import java.util.Timer;

/*
 * Holds the launcher's shared executor, on which the frame schedules its repeating tasks.
 */
public class CoresManager {
	public static Timer fastExecutor;

	public static void init() {
		fastExecutor = new Timer("Fast Executor");
	}
}
