package dreisoft.tresos.lib2.api.log;

/**
 * Stand-in for the host tool's error log: prints what is logged to standard error.
 */
public final class Log {
	private Log() {
	}

	public static void log(Throwable throwable) {
		throwable.printStackTrace();
	}
}
