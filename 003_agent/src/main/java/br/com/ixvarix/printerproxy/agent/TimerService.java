/*
 * Process-wide singleton that wraps one java.util.Timer.
 */
package br.com.ixvarix.printerproxy.agent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Agenda as tarefas do agente numa única thread (daemon).
 */
public class TimerService {

	private static final TimerService INSTANCE = new TimerService();

	/**
	 * A daemon thread, so it never keeps the JVM alive by itself. All tasks share it: a slow task
	 * delays the others, and an exception escaping a task ends the thread and cancels every later
	 * run.
	 */
	private final Timer timer = new Timer("gpp-agent-timer", true);

	public static TimerService instance() {
		return INSTANCE;
	}

	public void agendarExecucaoUnica(TimerTask task, long delayMs) {
		timer.schedule(task, delayMs);
	}

	public void agendarExecucaoPeriodica(TimerTask task, long delayMs, long periodoMs) {
		// Fixed-delay scheduling: each run is timed from when the previous one actually started,
		// so a late run shifts all the later ones.
		timer.schedule(task, delayMs, periodoMs);
	}
}
