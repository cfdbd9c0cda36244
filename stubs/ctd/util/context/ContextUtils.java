/* Stand-in for the absent framework ctd.*: the per-thread context holder, written from this project's callers. */
package ctd.util.context;

/**
 * One {@link Context} per thread, created on first use and never null. Request dispatchers call
 * {@link #setContext(Context)} or {@link #clear()} so that each request starts afresh.
 */
public class ContextUtils {

	private static final ThreadLocal<Context> holder = new ThreadLocal<Context>() {
		@Override
		protected Context initialValue() {
			return new Context();
		}
	};

	public static Context getContext() {
		return holder.get();
	}

	/** Reads a key (or dotted path) of the current thread's context. */
	public static Object get(String name) {
		return holder.get().get(name);
	}

	public static void put(String name, Object value) {
		holder.get().put(name, value);
	}

	/** Makes ctx the current thread's context; null clears it. */
	public static void setContext(Context ctx) {
		if (ctx == null) {
			holder.remove();
		} else {
			holder.set(ctx);
		}
	}

	/** Drops the current thread's context; the next access gets an empty one. */
	public static void clear() {
		holder.remove();
	}
}
