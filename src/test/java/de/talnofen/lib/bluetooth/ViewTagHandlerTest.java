/*
 * Tests ViewTagHandler. It reads a view's tag of semicolon-separated tokens into a key code,
 * masks, a flip target and a noResize flag, registers LED and status views with the activity, and
 * rescales the view's size and padding from its design size. The views are built on a
 * HandSetActivity that is only created, not resumed. The last test goes through the activity's
 * scaleViews and setLevels instead of the handler directly.
 */
package de.talnofen.lib.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.drarorex.serta.hs900.HandSetActivity;
import de.drarorex.serta.hs900.R;

@RunWith(RobolectricTestRunner.class)
public class ViewTagHandlerTest
{
	/**
	 * Declared as HandControlActivity because ledViews, statusViews, scaleViews and setLevels are
	 * reached through that type.
	 */
	HandControlActivity activity;

	@Before
	public void create()
	{
		activity = Robolectric.buildActivity(HandSetActivity.class).create().get();
	}

	View view(Object tag, int width, int height)
	{
		View v = new Button(activity);
		v.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		v.setTag(tag);
		return v;
	}

	@Test
	public void parsesEachTokenOfTheTag()
	{
		// Numbers take a 0x prefix or plain decimal. Each mask adds the view to the matching
		// activity list, and without a flip token flipTarget stays -1.
		View v = view("key0x10;ledMask0x04;statusMask3;noResize", 100, 50);
		ViewTagHandler handler = new ViewTagHandler(activity, v);
		assertEquals(16, handler.keyCode);
		assertEquals(4, handler.ledMask);
		assertEquals(3, handler.statusMask);
		assertTrue(handler.noResize);
		assertEquals(-1, handler.flipTarget);
		assertTrue(activity.ledViews.contains(v));
		assertTrue(activity.statusViews.contains(v));

		// A leading 0 is octal
		handler = new ViewTagHandler(activity, view("flip010", 100, 50));
		assertEquals(8, handler.flipTarget);
		assertFalse(handler.noResize);
	}

	@Test(expected = NumberFormatException.class)
	public void rejectsAnUnparsableNumber()
	{
		// A key token with no number makes the constructor throw.
		new ViewTagHandler(activity, view("keyX", 100, 50));
	}

	@Test
	public void rescalesSizeAndPaddingFromTheDesignSize()
	{
		View v = view(null, 120, 60);
		v.setPadding(30, 6, 12, 0);
		ViewTagHandler handler = new ViewTagHandler(activity, v);
		// The second call gives the same result, so scaling starts from the stored design size,
		// not the current one. For example, 120 × 704 / 600 = 140.8 becomes 140, 60 becomes 70,
		// and padding 30, 6 and 12 becomes 35, 7 and 14.
		handler.rescale(v, 704, 600);
		handler.rescale(v, 704, 600);
		assertEquals(140, v.getLayoutParams().width);
		assertEquals(70, v.getLayoutParams().height);
		assertEquals(35, v.getPaddingLeft());
		assertEquals(7, v.getPaddingTop());
		assertEquals(14, v.getPaddingRight());

		// match_parent and wrap_content stay as they are, also on a screen narrower than the design
		v = view(null, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		new ViewTagHandler(activity, v).rescale(v, 259, 600);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, v.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, v.getLayoutParams().height);

		// An image of wrap_content size takes its picture's size plus padding
		ImageView image = new ImageView(activity);
		ShapeDrawable picture = new ShapeDrawable();
		picture.setIntrinsicWidth(100);
		picture.setIntrinsicHeight(40);
		image.setImageDrawable(picture);
		image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		image.setPadding(10, 5, 10, 5);
		handler = new ViewTagHandler(activity, image);
		// 100 + 10 + 10 = 120 wide and 40 + 5 + 5 = 50 high.
		assertEquals(120, handler.baseWidth);
		assertEquals(50, handler.baseHeight);

		// noResize leaves size and padding as they are
		v = view("noResize", 120, 60);
		new ViewTagHandler(activity, v).rescale(v, 704, 600);
		assertEquals(120, v.getLayoutParams().width);
	}

	@Test
	public void ledImageWithOnlyABackgroundFollowsTheLedState()
	{
		ImageView led = new ImageView(activity);
		led.setLayoutParams(new LinearLayout.LayoutParams(60, 60));
		led.setBackgroundResource(R.drawable.led);
		led.setTag("ledMask0x01");
		LinearLayout page = new LinearLayout(activity);
		page.addView(led);
		// scaleViews walks the page and sets up the tagged image. Since the image has only a
		// background, setLevels(1, 0) puts level 1 on that background.
		activity.scaleViews(page, 600, 0.55f);
		activity.setLevels(1, 0);
		assertEquals(1, led.getBackground().getLevel());
	}
}
