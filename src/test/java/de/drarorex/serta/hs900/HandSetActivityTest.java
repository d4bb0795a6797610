package de.drarorex.serta.hs900;

import static org.junit.Assert.assertArrayEquals;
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
import android.os.Looper;
import android.os.Parcel;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.InputStream;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.talnofen.lib.bluetooth.PacketCodec;
import de.talnofen.lib.bluetooth.ResId;

@RunWith(RobolectricTestRunner.class)
public class HandSetActivityTest
{
	static final String MAC = "00:11:22:33:44:55";

	ActivityController<HandSetActivity> controller;
	HandSetActivity activity;
	ViewFlipper flipper;
	TextView message;

	/** Prepares the phone (Bluetooth on or off, the box at MAC) and starts the app with the given saved address. */
	void start(String savedMac, boolean bluetoothOn)
	{
		Context context = RuntimeEnvironment.getApplication();
		if (savedMac != null)
			context.getSharedPreferences("MyPrefsFile", 0).edit().putString("lastMAC", savedMac).commit();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(bluetoothOn);
		// A class without the networking service: the app takes the shadow's one RFCOMM socket
		Parcel parcel = Parcel.obtain();
		parcel.writeInt(0);
		parcel.setDataPosition(0);
		shadowOf(adapter.getRemoteDevice(MAC)).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
		controller = Robolectric.buildActivity(HandSetActivity.class).setup();
		activity = controller.get();
		flipper = (ViewFlipper) activity.findViewById(R.id.flipper);
		message = (TextView) activity.findViewById(R.id.textViewMessage);
	}

	@After
	public void stop()
	{
		if (controller != null && !activity.isFinishing())
			controller.pause();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 250; i++)
		{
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
		return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	static byte[] nextFrame(InputStream sink) throws Exception
	{
		byte[] frame = new byte[8];
		for (int i = 0; i < 250 && sink.available() < 8; i++)
			Thread.sleep(20);
		assertEquals(8, sink.read(frame));
		return frame;
	}

	View page(int page, int child)
	{
		return ((ViewGroup) flipper.getChildAt(page)).getChildAt(child);
	}

	static void touch(View view, int action)
	{
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	@Test
	public void startsOnSplashThenHomeWithVersionAndStoredVibration()
	{
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0).edit().putBoolean("vibrate", true).commit();
		start(null, true);

		assertEquals(2, flipper.getDisplayedChild());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals("V1.0.1", ((TextView) activity.findViewById(ResId.version_info)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(ResId.toggleVibrate)).isChecked());
		// 300px design width at 600, on Robolectric's 320x470 screen capped by 470 * 0.55
		assertEquals(300 * 259 / 600, page(0, 0).getLayoutParams().width);
	}

	@Test
	public void connectsToSavedDevice() throws Exception
	{
		start(MAC, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
		waitFor(() -> "connected".equals(message.getText().toString()));
		assertEquals(View.VISIBLE, message.getVisibility());
		assertTrue(socket().isConnected());
	}

	@Test
	public void showsWhyItCannotConnect() throws Exception
	{
		start(null, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
		waitFor(() -> "no device".equals(message.getText().toString()));
		controller.pause();
		start(MAC, false);
		waitFor(() -> "please switch Bluetooth on".equals(message.getText().toString()));
	}

	@Test
	public void heldKeySendsItsFrameAndVibratesWhenToggled() throws Exception
	{
		start(MAC, true);
		waitFor(() -> "connected".equals(message.getText().toString()));
		InputStream sink = shadowOf(socket()).getOutputStreamSink();
		PacketCodec codec = new PacketCodec(null);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

		touch(page(0, 0), MotionEvent.ACTION_DOWN);
		for (int count = 0; count < 3; )
			if (java.util.Arrays.equals(codec.buildPacket(1), nextFrame(sink)))
				count++;
		assertFalse(shadowOf(vibrator).isVibrating());
		touch(page(0, 0), MotionEvent.ACTION_UP);
		for (int count = 0; count < 3; )
			if (java.util.Arrays.equals(codec.buildPacket(0), nextFrame(sink)))
				count++;

		((CheckBox) activity.findViewById(ResId.toggleVibrate)).setChecked(true);
		touch(page(0, 1), MotionEvent.ACTION_DOWN);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(30, shadowOf(vibrator).getMilliseconds());
	}
}
