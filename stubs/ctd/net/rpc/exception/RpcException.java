/* Stand-in for the absent framework ctd.*: failure of a remote call itself (not of the remote method), written from this project's callers. */
package ctd.net.rpc.exception;

/**
 * Unchecked, so that it passes service proxies unwrapped. isConnectFailed() tells that the
 * provider could not be reached, so the call never ran there.
 */
public class RpcException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private int code;
	private boolean connectFailed;

	public RpcException(int code, String message) {
		super(message);
		this.code = code;
	}

	public RpcException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public RpcException(int code, String message, Throwable cause, boolean connectFailed) {
		super(message, cause);
		this.code = code;
		this.connectFailed = connectFailed;
	}

	public int getCode() {
		return code;
	}

	public boolean isConnectFailed() {
		return connectFailed;
	}
}
