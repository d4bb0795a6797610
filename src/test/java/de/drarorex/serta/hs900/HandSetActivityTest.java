/*
 * Drives HandSetActivity under Robolectric with its Bluetooth adapter and checks several
 * behaviours: the splash and page flipping, connecting to the saved address, the frames sent while
 * a view is held, the LED and status levels set from a received frame, the menu, and what back and
 * pause do. Each test first calls start or startConnected, which store the preferences, set the
 * adapter state and register the box before the activity is built, because the activity reads them
 * while it is set up. Bluetooth work runs on other threads in real time. waitFor therefore
 * alternates idling the main looper with real sleeps, and awaitFrames polls the socket's output
 * sink.
 */
package de.drarorex.serta.hs900;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import de.talnofen.lib.bluetooth.BluetoothSearchActivityBaseClass;
import de.talnofen.lib.bluetooth.PacketCodec;
import de.talnofen.lib.bluetooth.ResId;

@RunWith(RobolectricTestRunner.class)
public class HandSetActivityTest
{
	/**
	 * The address boxAt registers the box under, and the address stored as saved by the tests that
	 * connect.
	 */
	static final String MAC = "00:11:22:33:44:55";

	/**
	 * Set by start and read by the helpers and tests; a second start in the same test replaces all
	 * four.
	 */
	ActivityController<HandSetActivity> controller;
	HandSetActivity activity;
	ViewFlipper flipper;
	TextView message;

	/** Prepares the phone (Bluetooth on or off, the box at MAC) and starts the app with the given saved address. */
	void start(String savedMac, boolean bluetoothOn)
	{
		// Everything here must happen before the activity is built, since its setup already reads
		// the saved address and the adapter state.
		Context context = RuntimeEnvironment.getApplication();
		// With null nothing is written, so a value committed earlier in the same test, such as the
		// vibration flag, is kept.
		if (savedMac != null)
			context.getSharedPreferences("MyPrefsFile", 0).edit().putString("lastMAC", savedMac).commit();
		// Off makes the activity report that Bluetooth must be switched on instead of trying to
		// connect, as showsWhyItCannotConnect checks.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
		boxAt(MAC);
		// setup runs create, start and resume, so the splash frame is showing and the connection
		// attempt may already be running when this returns.
		controller = Robolectric.buildActivity(HandSetActivity.class).setup();
		activity = controller.get();
		flipper = (ViewFlipper) activity.findViewById(R.id.flipper);
		message = (TextView) activity.findViewById(R.id.textViewMessage);
	}

	/** Gives the box a Bluetooth class without the networking service: the app then takes the shadow's one RFCOMM socket. */
	public static void boxAt(String mac)
	{
		Parcel parcel = Parcel.obtain();
		// A BluetoothClass is read back from a parcel holding one int, so writing 0 gives a class
		// with no service bits set.
		parcel.writeInt(0);
		// Rewinds to the start so createFromParcel reads the int just written instead of reading
		// past the end.
		parcel.setDataPosition(0);
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
	}

	void startConnected() throws InterruptedException
	{
		start(MAC, true);
		// The splash is not skipped, so this also shows the connection goes ahead while the splash
		// frame is on screen.
		waitFor(() -> "connected".equals(message.getText().toString()));
	}

	void skipSplash()
	{
		// Moves the main looper's clock on by 3.6 s, which runs the delayed task that leaves the
		// splash frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
	}

	@After
	public void stop()
	{
		// Pausing closes the socket, as pauseClosesTheSocket checks. An activity that is already
		// finishing, as after back, is left alone.
		if (controller != null && !activity.isFinishing())
			controller.pause();
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Up to 250 rounds of 20 ms, about 5 s of real time. Idling each round delivers whatever
		// the Bluetooth threads posted to the main thread before the condition is read.
		for (int i = 0; i < 250; i++)
		{
			// idle runs only tasks that are already due and does not move the clock, so delayed
			// tasks such as the splash still need skipSplash.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("condition not reached within 5 s");
	}

	BluetoothSocket socket() throws Exception
	{
		// The shadow device hands out one socket, the one the app connected
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		// Callers feed this socket's input stream or read its output sink, and isConnected reports
		// whether the app still holds it open.
		return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	/** Reads what the app sends until three frames equal the expected one; fails after 30 frames or 5 s without one. */
	static void awaitFrames(InputStream sink, byte[] expected) throws Exception
	{
		// Eight bytes at a time, the length of a frame from buildPacket, as PacketCodecTest shows.
		byte[] frame = new byte[8];
		int count = 0;
		// Frames that differ are read and dropped, so three exact matches must turn up within 30
		// frames.
		for (int frames = 0; frames < 30 && count < 3; frames++)
		{
			// Waits until a whole frame is available, so the read below fills all eight bytes and
			// stays aligned on frame boundaries.
			for (int i = 0; i < 250 && sink.available() < 8; i++)
				Thread.sleep(20);
			assertTrue("no frame sent", sink.available() >= 8);
			sink.read(frame);
			if (Arrays.equals(expected, frame))
				count++;
		}
		assertEquals(3, count);
	}

	View page(int page, int child)
	{
		// page is the flipper's child index and child the index inside that page's layout, so the
		// tests depend on the layout's child order.
		return ((ViewGroup) flipper.getChildAt(page)).getChildAt(child);
	}

	static void touch(View view, int action)
	{
		// Sent straight to the view with time 0 at (1, 1), bypassing the activity's own dispatch
		// that swipe goes through.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	void swipe(float fromX, float toX)
	{
		// Three events 50 ms apart at y 400, passed through the activity's dispatchTouchEvent. For
		// example, swipe(300, 50) moves right to left and shows the next content page.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 400, 0));
	}

	@Test
	public void startsOnSplashThenHomeWithVersionAndStoredVibration()
	{
		// Stored before start so the vibration checkbox comes up ticked from the preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0).edit().putBoolean("vibrate", true).commit();
		start(null, true);

		// Frame 2 is the splash, and content page 0 shows once the splash delay has run.
		assertEquals(2, flipper.getDisplayedChild());
		skipSplash();
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals("V1.0.1", ((TextView) activity.findViewById(ResId.version_info)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(ResId.toggleVibrate)).isChecked());
		// 300px design width at 600, on Robolectric's 320x470 screen capped by 470 * 0.55
		assertEquals(300 * 259 / 600, page(0, 0).getLayoutParams().width);
	}

	@Test
	@Config(qualifiers = "land")
	public void locksTheOrientationItStartsIn()
	{
		// Robolectric's landscape screen is 470x320 at rotation 90
		start(null, true);
		// A landscape start locks landscape, so a later rotation does not recreate the activity in
		// the other orientation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void connectsToSavedDevice() throws Exception
	{
		start(MAC, true);
		skipSplash();
		waitFor(() -> "connected".equals(message.getText().toString()));
		assertEquals(View.VISIBLE, message.getVisibility());
		assertTrue(socket().isConnected());
	}

	@Test
	public void showsWhyItCannotConnect() throws Exception
	{
		start(null, true);
		skipSplash();
		waitFor(() -> "no device".equals(message.getText().toString()));
		// The first activity is paused, closing its connection, before a second one is started
		// with Bluetooth off.
		controller.pause();
		start(MAC, false);
		waitFor(() -> "please switch Bluetooth on".equals(message.getText().toString()));
	}

	@Test
	public void heldKeySendsItsFrameAndVibratesWhenToggled() throws Exception
	{
		startConnected();
		InputStream sink = shadowOf(socket()).getOutputStreamSink();
		// With null streams the codec is used here only to build the frames to expect.
		PacketCodec codec = new PacketCodec(null);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

		// Holding page 0's first view repeats the frame built from 1, and releasing it repeats the
		// frame built from 0.
		touch(page(0, 0), MotionEvent.ACTION_DOWN);
		awaitFrames(sink, codec.buildPacket(1));
		// Vibration stays off until the checkbox is ticked.
		assertFalse(shadowOf(vibrator).isVibrating());
		touch(page(0, 0), MotionEvent.ACTION_UP);
		awaitFrames(sink, codec.buildPacket(0));

		((CheckBox) activity.findViewById(ResId.toggleVibrate)).setChecked(true);
		touch(page(0, 1), MotionEvent.ACTION_DOWN);
		assertTrue(shadowOf(vibrator).isVibrating());
		// With the box ticked, a press gives one 30 ms pulse.
		assertEquals(30, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void receivedFrameSetsLedAndStatusLevels() throws Exception
	{
		startConnected();
		// Header 0x06: eight bytes follow, the value in bytes 2 to 5, the channel in 6, the checksum last
		byte[] frame = { 0x06, 0, 0, 0, 0, 0, 0x03, 0x06, 0 };
		// The checksum is the complement of the signed sum of the first eight bytes: 6 + 3 + 6 =
		// 15, so frame[8] is ~15, that is 0xF0. The value is 3 and the channel 6.
		int sum = 0;
		for (int i = 0; i < 8; i++)
			sum += frame[i];
		frame[8] = (byte) ~sum;
		// The app's reading thread takes the frame from the socket's input stream, and waitFor
		// idles the looper until the views show the new levels.
		shadowOf(socket()).getInputStreamFeeder().write(frame);

		ImageView led = (ImageView) page(0, 3);
		ImageView status = (ImageView) page(0, 4);
		// ledMask0x01 and statusMask0x03
		waitFor(() -> led.getDrawable().getLevel() == 1 && status.getDrawable().getLevel() == 2);
	}

	@Test
	public void swipesAndFlipsBetweenContentPages()
	{
		start(null, true);
		skipSplash();
		// Right to left shows page 1, and left to right goes back to page 0.
		swipe(300, 50);
		assertEquals(1, flipper.getDisplayedChild());
		swipe(50, 300);
		assertEquals(0, flipper.getDisplayedChild());
		// Views on the pages flip as well: page 0's third view leads to page 1, and page 1's
		// second view leads back.
		touch(page(0, 2), MotionEvent.ACTION_DOWN);
		assertEquals(1, flipper.getDisplayedChild());
		touch(page(1, 1), MotionEvent.ACTION_DOWN);
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void swipesStayOnContentPages()
	{
		start(null, true);
		// Still on the splash frame
		swipe(50, 300);
		assertEquals(2, flipper.getDisplayedChild());
		skipSplash();
		swipe(50, 300);
		assertEquals(0, flipper.getDisplayedChild());
		// A second right-to-left swipe on page 1 changes nothing, since it is the last content
		// page.
		swipe(300, 50);
		swipe(300, 50);
		assertEquals(1, flipper.getDisplayedChild());
		// On the options page, frame 3, swipes in either direction keep it shown.
		shadowOf(activity).clickMenuItem(ResId.options);
		swipe(300, 50);
		assertEquals(3, flipper.getDisplayedChild());
		swipe(50, 300);
		assertEquals(3, flipper.getDisplayedChild());
	}

	@Test
	public void menuShowsPagesAndOpensDeviceSearch()
	{
		start(null, true);
		// A PopupMenu supplies an empty Menu for onCreateOptionsMenu to fill, so the titles can be
		// read without an action bar.
		Menu menu = new PopupMenu(activity, flipper).getMenu();
		activity.onCreateOptionsMenu(menu);
		assertEquals("Options", menu.findItem(ResId.options).getTitle().toString());
		assertEquals("Info", menu.findItem(ResId.info).getTitle().toString());
		assertEquals("Select device", menu.findItem(ResId.selectDevice).getTitle().toString());

		shadowOf(activity).clickMenuItem(ResId.options);
		assertEquals(3, flipper.getDisplayedChild());
		shadowOf(activity).clickMenuItem(ResId.info);
		assertEquals(4, flipper.getDisplayedChild());
		// Home returns to page 0 from any page.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(0, flipper.getDisplayedChild());
		shadowOf(activity).clickMenuItem(ResId.selectDevice);
		// Select device starts the search activity, and Robolectric records the intent it used.
		assertEquals(BluetoothSearchActivityBaseClass.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backLeavesOptionsThenStoresVibrationAndFinishes() throws Exception
	{
		startConnected();
		shadowOf(activity).clickMenuItem(ResId.options);
		// Back on the options page only returns to page 0. Back on page 0 stores the vibration
		// choice and finishes the activity.
		activity.onBackPressed();
		assertEquals(0, flipper.getDisplayedChild());
		assertFalse(activity.isFinishing());

		((CheckBox) activity.findViewById(ResId.toggleVibrate)).setChecked(true);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertTrue(activity.getSharedPreferences("MyPrefsFile", 0).getBoolean("vibrate", false));
		// The socket is closed on another thread after finishing, hence the wait.
		waitFor(() -> !isConnected());
	}

	@Test
	public void pauseClosesTheSocket() throws Exception
	{
		startConnected();
		controller.pause();
		waitFor(() -> !isConnected());
	}

	/**
	 * Turns the checked exception from socket() into an AssertionError so this can be called
	 * inside a BooleanSupplier.
	 */
	boolean isConnected()
	{
		try {
			return socket().isConnected();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
