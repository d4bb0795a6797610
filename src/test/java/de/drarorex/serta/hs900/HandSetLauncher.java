/*
 * Starts HandSetActivity with Bluetooth on, no saved address and no box registered, and prints
 * what the screen shows instead of asserting anything. It prints the frame shown at start and
 * after the splash, the message text and whether it is visible, and the version text on the info
 * page. The splash delay is run by advancing the looper's clock, and the connection attempt is
 * given real time followed by an idle so its result reaches the message view.
 */
package de.drarorex.serta.hs900;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.talnofen.lib.bluetooth.ResId;

/**
 * Starts the app as Android would, under Robolectric (its host here), and prints what the
 * screen shows. Robolectric's shadow Bluetooth adapter stands in for the phone's Bluetooth.
 * Run: mvn test -Dtest=HandSetLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class HandSetLauncher
{
	@Test
	public void start() throws Exception
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ActivityController<HandSetActivity> controller = Robolectric.buildActivity(HandSetActivity.class).setup();
		HandSetActivity activity = controller.get();
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.flipper);
		System.out.println("frame shown at start: " + flipper.getDisplayedChild() + " of " + flipper.getChildCount());
		// The splash delay runs on Robolectric's clock, the Bluetooth threads in real time
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
		// Three real seconds for the connection attempt; the idle after it delivers what that
		// attempt posted to the main thread.
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();
		TextView message = (TextView) activity.findViewById(R.id.textViewMessage);
		System.out.println("frame shown after the splash: " + flipper.getDisplayedChild());
		System.out.println("message: " + message.getText() + (message.getVisibility() == android.view.View.VISIBLE ? "" : " (hidden)"));
		System.out.println("info page: " + ((TextView) activity.findViewById(ResId.version_info)).getText());
		// Pausing closes the connection so it does not carry on after the test.
		controller.pause();
	}
}
