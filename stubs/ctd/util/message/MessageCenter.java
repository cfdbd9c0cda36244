/* Stand-in for the absent framework ctd.*: message publishing, written from this project's callers. */
package ctd.util.message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Publishes a message on a topic. Nothing in this application subscribes, so messages are logged. */
public class MessageCenter {

	private static final Logger logger = LoggerFactory.getLogger(MessageCenter.class);

	public static void pub(String topic, Object msg) {
		logger.info("[{}] {}", topic, msg);
	}
}
