/*
 * Sets this hand-control screen's layout and binds the inherited flipper and message view fields
 * to it.
 */
package de.drarorex.serta.hs900;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.talnofen.lib.bluetooth.HandControlActivity;

public class HandSetActivity extends HandControlActivity
{


	@Override
	public void setupViews()
	{
		setContentView(R.layout.handschalteractivity);

		flipper = (ViewFlipper)findViewById(R.id.flipper);
		messageView = (TextView)findViewById(R.id.textViewMessage);
		// Hidden with GONE, the message takes no layout space initially.
		messageView.setVisibility(View.GONE);
	}
}
