package com.brivera.tgps.v2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** Jobs 1-3: the main screen */
public class MainScreenTest extends AppTest
{
	String drawn(int id)
	{
		return drawnText(main.findViewById(id));
	}

	@Test
	public void liveFixRedrawsPositionSpeedAndTime()
	{
		Settings.XYZMode = 0;
		Settings.SpeedModeView = 0;
		fix(37.975, 23.735, 120, 10, 90);
		String t1 = drawn(R.id.t1);
		assertTrue(t1, t1.contains("23.735") && t1.contains("37.975") && t1.contains("120"));
		fix(37.976, 23.736, 130, 20, 90);
		t1 = drawn(R.id.t1);
		assertTrue(t1, t1.contains("23.736") && t1.contains("130"));
		String t2 = drawn(R.id.t2);
		assertTrue(t2, t2.contains("72"));
	}
}
