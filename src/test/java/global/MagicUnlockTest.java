/*
 * Drives the app end to end under Robolectric: the main screen and its settings dialog, the
 * broadcasts that decide which service runs, boot scheduling, and both services' sensor handling.
 * Helpers send broadcasts and drain the main looper, fake proximity readings, and read what the
 * shadows recorded, such as started and stopped services, the next alarm and the keyguard state.
 * State shared across tests lives in AppPrefs and static fields such as LockState.locked. For that
 * reason setUp adds the proximity sensor before anything loads the services, and tearDown clears
 * the lock flag.
 */
package global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Switch;

import activities.MainActivity;
import com.binarybuilding.magicunlock.R;
import java.util.Arrays;
import lock.LockState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import receivers.OnRunningCheckReceiver;
import services.ForegroundMagicService;
import services.MagicService;
import views.SettingsView;
import views.ZPTextView;

@RunWith(RobolectricTestRunner.class)
public class MagicUnlockTest {
	/**
	 * Prefix shared by every preference key and broadcast action the tests use.
	 */
	private static final String KEY = "com.binarybuilding.magicunlock.";
	private static final String RUNNING_CHECK = KEY + "INTENT_RUNNING_CHECK";

	private Application app;
	private SensorManager sensorManager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Before any test loads the services, whose static fields take the proximity sensor.
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
	}

	@After
	public void tearDown() {
		// LockState.locked is static and outlives a test, so a test that leaves it true would stop
		// the services listening in later tests.
		LockState.locked = false;
	}

	/**
	 * Runs the queued main-looper tasks so broadcast receivers and posted work finish before the
	 * assertions.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		idle();
	}

	private ShadowSensorManager sensors() {
		return shadowOf(sensorManager);
	}

	/**
	 * The 400 ms pause is needed because a reading that comes right after screen on is expected to
	 * be ignored, as magicServiceListensOnlyWhileEnabledAndUnlocked checks.
	 */
	private void wave() throws InterruptedException {
		Thread.sleep(400);
		reading();
	}

	private void reading() {
		// A proximity value of 0 is the near reading a hand over the sensor gives.
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)).setValues(new float[] {0f}).build());
		idle();
	}

	private boolean keyguardEnabled() {
		KeyguardManager keyguardManager = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		return shadowOf(keyguardManager.newKeyguardLock("test")).isEnabled();
	}

	private String nextStarted() {
		// Each call takes one entry off the shadow's queue of started services, so repeated calls
		// return them in start order and then null once the queue is empty.
		Intent intent = shadowOf(app).getNextStartedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private String nextStopped() {
		Intent intent = shadowOf(app).getNextStoppedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private ScheduledAlarm nextAlarm() {
		// Peeks without removing the alarm; returns null when none is scheduled.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	private void setAvailableMemoryMb(long mb) {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		// 0x100000 bytes make one megabyte, so 53 becomes 55574528 bytes.
		memoryInfo.availMem = mb * 0x100000L;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
	}

	@Test
	public void startOpensLauncherActivity() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Checks that the manifest makes MainActivity the launcher entry before starting it
		// through that intent.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		assertTrue(activity.getApplication() instanceof MainApp);
		// Off because nothing is stored yet, and AppPrefs reads an unset key as false.
		assertFalse(((Switch) activity.findViewById(R.id.magic_switch)).isChecked());
		assertEquals("Settings", ((Button) activity.findViewById(R.id.settings_button)).getText().toString());
	}

	@Test
	public void switchTurnsMagicUnlockOnAndOff() {
		Switch magicSwitch = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.magic_switch);

		// setChecked fires the activity's listener, which stores the flag, updates the keyguard
		// and broadcasts the running check.
		magicSwitch.setChecked(true);
		// Delivers the running-check broadcast the switch sent, so nextStarted has a service to
		// return.
		idle();
		assertTrue(AppPrefs.getBoolean(KEY + "KEY_SERVICE_ON_STATUS"));
		assertFalse(keyguardEnabled());
		// The default priority 2 with no free memory picks the foreground service.
		assertEquals(ForegroundMagicService.class.getName(), nextStarted());

		// No idle is needed here, because the store and the keyguard update happen inside the
		// listener call.
		magicSwitch.setChecked(false);
		assertFalse(AppPrefs.getBoolean(KEY + "KEY_SERVICE_ON_STATUS"));
		assertTrue(keyguardEnabled());
	}

	@Test
	public void settingsStoreTheUsersChoices() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.settings_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		RadioButton low = dialog.findViewById(R.id.radio_btn_low);
		RadioButton medium = dialog.findViewById(R.id.radio_btn_medium);
		RadioButton high = dialog.findViewById(R.id.radio_btn_high);
		CheckBox boot = dialog.findViewById(R.id.dialog_start_at_boot_checkbox);
		CheckBox fast = dialog.findViewById(R.id.dialog_fast_sensor_checkbox);

		// The stored priority already reads 2 before any click, even though an unset int reads 0,
		// so opening the screen is expected to store the medium default.
		assertTrue(medium.isChecked());
		assertFalse(boot.isChecked());
		assertEquals(2, AppPrefs.getInt(KEY + "KEY_PRIORITY"));

		// Low stores 1, medium 2 and high 3, the ordinal plus one that MainActivity writes.
		low.performClick();
		assertEquals(1, AppPrefs.getInt(KEY + "KEY_PRIORITY"));
		high.performClick();
		assertEquals(3, AppPrefs.getInt(KEY + "KEY_PRIORITY"));
		// The three radio buttons act as one group, so checking high clears the other two.
		assertFalse(low.isChecked() || medium.isChecked());

		boot.performClick();
		assertTrue(AppPrefs.getBoolean(KEY + "KEY_START_AT_BOOT"));
		// Both the stored key and MainApp.fastSensor must change, the pair that setFastSensor
		// updates together.
		fast.performClick();
		assertTrue(AppPrefs.getBoolean(KEY + "KEY_FAST"));
		assertTrue(MainApp.fastSensor);

		// The done button reaches MainActivity.onDone, which dismisses the dialog.
		dialog.findViewById(R.id.dialog_done_button).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void settingsRestoreStoredChoices() {
		// These values are stored before the view is built, because the view is expected to read
		// them while it is constructed.
		AppPrefs.putInt(KEY + "KEY_PRIORITY", 3);
		AppPrefs.putBoolean(KEY + "KEY_START_AT_BOOT", true);
		AppPrefs.putBoolean(KEY + "KEY_FAST", true);
		SettingsView view = new SettingsView(app);

		assertTrue(((RadioButton) view.findViewById(R.id.radio_btn_high)).isChecked());
		assertFalse(((RadioButton) view.findViewById(R.id.radio_btn_medium)).isChecked());
		assertTrue(((CheckBox) view.findViewById(R.id.dialog_start_at_boot_checkbox)).isChecked());
		assertTrue(((CheckBox) view.findViewById(R.id.dialog_fast_sensor_checkbox)).isChecked());
	}

	@Test
	public void settingsLayoutInflatesZPTextView() {
		// Child 0 is the inflated layout root, and its first child is the Priority heading.
		ViewGroup content = (ViewGroup) new SettingsView(app).getChildAt(0);
		assertTrue(content.getChildAt(0) instanceof ZPTextView);
		assertEquals("Priority", ((ZPTextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void runningCheckStartsServiceOfPriority() {
		AppPrefs.putBoolean(KEY + "KEY_SERVICE_ON_STATUS", true);
		AppPrefs.putInt(KEY + "KEY_PRIORITY", 1);
		broadcast(RUNNING_CHECK);

		// A priority-1 check with unlocking on is expected to set magicEnabled, start MagicService
		// and record a restart stamp.
		assertTrue(MagicService.magicEnabled);
		assertEquals(MagicService.class.getName(), nextStarted());
		assertTrue(AppPrefs.getLong(KEY + "KEY_RESTART_TIME_STAMP") > 0);
	}

	@Test
	public void serviceWatchRules() {
		AppPrefs.putInt(KEY + "KEY_PRIORITY", 3);
		broadcast(KEY + "INTENT_ALARM_CHECK");
		// KEY_SERVICE_ON_STATUS is still unset and reads false, so even priority 3 starts no
		// service.
		assertNull("priority 3 starts nothing while disabled", nextStarted());

		AppPrefs.putBoolean(KEY + "KEY_SERVICE_ON_STATUS", true);
		broadcast(KEY + "INTENT_ALARM_CHECK");
		assertEquals(ForegroundMagicService.class.getName(), nextStarted());

		AppPrefs.putInt(KEY + "KEY_PRIORITY", 2);
		// Priority 2 chooses by free memory: 53 MB picks MagicService and 52 MB the foreground
		// service, so the threshold lies between the two.
		setAvailableMemoryMb(53);
		broadcast(RUNNING_CHECK);
		assertEquals(MagicService.class.getName(), nextStarted());
		setAvailableMemoryMb(52);
		broadcast(RUNNING_CHECK);
		assertEquals(ForegroundMagicService.class.getName(), nextStarted());

		// Priority 1 stops a running foreground service even when MagicService runs too.
		AppPrefs.putInt(KEY + "KEY_PRIORITY", 1);
		ActivityManager.RunningServiceInfo magic = new ActivityManager.RunningServiceInfo();
		magic.service = new ComponentName(app, MagicService.class);
		ActivityManager.RunningServiceInfo foreground = new ActivityManager.RunningServiceInfo();
		foreground.service = new ComponentName(app, ForegroundMagicService.class);
		// The shadow activity manager now reports both services as running.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(magic, foreground));
		broadcast(RUNNING_CHECK);
		// MagicService already runs, so nothing starts, and only the foreground service is
		// stopped.
		assertNull(nextStarted());
		assertEquals(ForegroundMagicService.class.getName(), nextStopped());

		// Called directly with an action it does not handle, to check that it neither starts nor
		// stops anything.
		new OnRunningCheckReceiver().onReceive(app, new Intent(KEY + "INTENT_OTHER"));
		assertNull(nextStarted());
		assertNull(nextStopped());
	}

	@Test
	public void serviceWatchRestartsServicesAfterTwoHours() {
		AppPrefs.putInt(KEY + "KEY_PRIORITY", 1);
		// Two hours and one second ago, just past the two-hour age at which a check restarts the
		// services.
		long old = System.currentTimeMillis() - 2 * 60 * 60 * 1000 - 1000;
		AppPrefs.putLong(KEY + "KEY_RESTART_TIME_STAMP", old);
		broadcast(RUNNING_CHECK);

		// Both services stop, then only MagicService starts again, because priority 1 uses it.
		assertEquals(MagicService.class.getName(), nextStopped());
		assertEquals(ForegroundMagicService.class.getName(), nextStopped());
		assertEquals(MagicService.class.getName(), nextStarted());
		assertTrue(AppPrefs.getLong(KEY + "KEY_RESTART_TIME_STAMP") > old);

		broadcast(RUNNING_CHECK);
		// The stamp was renewed by the first check, so the second check finds it less than two
		// hours old.
		assertNull("a fresh stamp stops nothing", nextStopped());
	}

	@Test
	public void bootSchedulesRunningCheckOnlyWhenStartAtBootStored() {
		AppPrefs.putInt(KEY + "KEY_PRIORITY", 1);
		// Without KEY_START_AT_BOOT stored, the boot broadcast schedules nothing.
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertNull(nextAlarm());

		AppPrefs.putBoolean(KEY + "KEY_START_AT_BOOT", true);
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		ScheduledAlarm alarm = nextAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
		// The alarm is expected 111000 ms, or 111 seconds, of elapsed realtime after the
		// broadcast. The exact match relies on the clock not moving between the broadcast and this
		// line.
		assertEquals(SystemClock.elapsedRealtime() + 111000L, alarm.triggerAtTime);
		assertEquals(RUNNING_CHECK, shadowOf(alarm.operation).getSavedIntent().getAction());
		// Firing sends the running-check intent, and idle delivers it, so priority 1 starts
		// MagicService.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		idle();
		assertEquals(MagicService.class.getName(), nextStarted());
	}

	@Test
	public void magicServiceUnlocksOnWaveAfterScreenOn() throws Exception {
		// Unlocking is turned on first, because the disabled case is shown not to listen.
		AppPrefs.putBoolean(KEY + "KEY_SERVICE_ON_STATUS", true);
		ServiceController<MagicService> controller = Robolectric.buildService(MagicService.class).create().startCommand(0, 1);
		MagicService service = controller.get();
		// Screen on is what makes the service register its sensor listener.
		broadcast(Intent.ACTION_SCREEN_ON);
		assertTrue(sensors().hasListener(service));

		wave();
		assertFalse(keyguardEnabled());
		// A wave disables the keyguard and removes the listener until the next screen on.
		assertFalse(sensors().hasListener(service));

		controller.destroy();
		// Destroying the service while unlocking is on schedules a check 2500 ms later.
		assertEquals(SystemClock.elapsedRealtime() + 2500, nextAlarm().triggerAtTime);
	}

	@Test
	public void magicServiceListensOnlyWhileEnabledAndUnlocked() throws Exception {
		ServiceController<MagicService> controller = Robolectric.buildService(MagicService.class).create().startCommand(0, 1);
		MagicService service = controller.get();
		broadcast(Intent.ACTION_SCREEN_ON);
		// KEY_SERVICE_ON_STATUS is unset at this point, so the service stays off the sensor.
		assertFalse("disabled", sensors().hasListener(service));

		AppPrefs.putBoolean(KEY + "KEY_SERVICE_ON_STATUS", true);
		controller.startCommand(0, 2);
		LockState.locked = true;
		broadcast(Intent.ACTION_SCREEN_ON);
		assertFalse("locked", sensors().hasListener(service));

		LockState.locked = false;
		broadcast(Intent.ACTION_SCREEN_ON);
		reading();
		// The immediate reading is ignored, yet the listener stays registered.
		assertTrue("a reading right after screen on is ignored", keyguardEnabled());
		assertTrue(sensors().hasListener(service));

		LockState.locked = true;
		wave();
		// Setting LockState.locked after screen on still blocks the unlock and removes the
		// listener.
		assertTrue("locked after screen on", keyguardEnabled());
		assertFalse(sensors().hasListener(service));

		LockState.locked = false;
		broadcast(Intent.ACTION_SCREEN_ON);
		broadcast(Intent.ACTION_SCREEN_OFF);
		// Screen off removes the listener that screen on added.
		assertFalse(sensors().hasListener(service));

		AppPrefs.putBoolean(KEY + "KEY_SERVICE_ON_STATUS", false);
		controller.destroy();
		// With unlocking off, destroying schedules no check, unlike the enabled case above.
		assertNull("no restart check while disabled", nextAlarm());
	}

	@Test
	public void foregroundServiceShowsNotificationAndUnlocksOnWave() throws Exception {
		ServiceController<ForegroundMagicService> controller = Robolectric.buildService(ForegroundMagicService.class).create().startCommand(0, 1);
		ForegroundMagicService service = controller.get();
		// 11 is the notification id the foreground service is expected to post under.
		assertEquals(11, shadowOf(service).getLastForegroundNotificationId());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(R.drawable.ic_stat_notif, notification.getSmallIcon().getResId());
		assertEquals("Magic Unlock", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Wave over the sensor to unlock", notification.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification is expected to open MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Gated by the lock state alone: it listens even while unlocking is off.
		broadcast(Intent.ACTION_SCREEN_ON);
		// The listener is registered even though KEY_SERVICE_ON_STATUS is still unset at this
		// point.
		assertTrue(sensors().hasListener(service));
		AppPrefs.putBoolean(KEY + "KEY_SERVICE_ON_STATUS", true);
		wave();
		assertFalse(keyguardEnabled());
		assertFalse(sensors().hasListener(service));

		controller.destroy();
		// Destroying the service is expected to take it out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
