package cn.smssdk;

/**
 * Stand-in for MOB's SMS verification callback (no registry serves the SDK).
 */
public class EventHandler {

	public void afterEvent(int event, int result, Object data) {
	}
}
