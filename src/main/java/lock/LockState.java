package lock;

/**
 * Whether the app's own lock holds; both services stop listening to the sensor while it does.
 */
public class LockState {

	public static boolean locked = false;
}
