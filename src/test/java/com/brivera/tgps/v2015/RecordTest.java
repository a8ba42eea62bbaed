package com.brivera.tgps.v2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.brivera.xml.XML;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 4, 5 and the custom thresholds of job 40: recording a track */
public class RecordTest extends AppTest
{
	@Before
	public void fromHere()
	{
		Settings.RecordOnMessages = 30;
		Settings.RecordOnMessagesReceived = 0;
		fix(37.975, 23.735, 100, 10, 0);
	}

	/** The latitudes of the points in the track files whose names start with prefix, a list for each file */
	List<List<Double>> saved(String prefix)
	{
		List<List<Double>> l = new ArrayList<>();
		for (File f : Func.getListFiles(Func.GetTracksRoot()))
			if (f.getName().startsWith(prefix))
			{
				List<Double> y = new ArrayList<>();
				for (XML.XMLElement p : new XML(f.getPath()).GetRootElement().GetChildren())
					y.add(Func.dv(p.FindVariableZ("y", false, false).GetValue()));
				l.add(y);
			}
		return l;
	}

	void stop()
	{
		menu(main, R.id.mm_runcancel);
		answer(null);
		until(() -> Running.RunningTrack == null && saved("rec_").size() == 1);
	}

	/** Job 4: side panel Record, Driving: fixes that turn or climb are recorded, slow or straight ones are not */
	@Test
	public void panelPresetRecordsTrack()
	{
		drawer(3);
		pick(0);
		assertEquals(10, Settings.TrackChangeAngle);
		started(Act_Map.class);
		fix(37.976, 23.736, 100, 10, 0);
		fix(37.977, 23.737, 100, 10, 45);
		fix(37.978, 23.738, 125, 10, 45);
		fix(37.979, 23.739, 125, 1, 90);
		stop();
		List<Double> y = saved("rec_").get(0);
		assertEquals(3, y.size());
		assertEquals(37.977, y.get(0), 1e-6);
		assertEquals(37.979, y.get(2), 1e-6);
	}

	/** Job 5: Back while recording asks to stop; yes saves the track and the app stays */
	@Test
	public void backWhileRecordingAsksAndSaves()
	{
		menu(main, R.id.mm_recordwalking);
		fix(37.976, 23.736, 100, 1, 10);
		MainScreenTest.back(this);
		MainScreenTest.back(this);
		assertEquals(main.getString(R.string.mb0_5a) + " ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(null);
		until(() -> Running.RunningTrack == null && saved("rec_").size() == 1);
		assertEquals(2, saved("rec_").get(0).size());
		assertEquals(main.getString(R.string.ok), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	/** Job 40 (Act_CustomRecord): thresholds typed in the custom screen govern the recording that leaving it starts */
	@Test
	public void customThresholdsThenRecording()
	{
		drawer(3);
		pick(4);
		Activity c = started(Act_CustomRecord.class);
		SettingsTest.edit(this, (android.preference.PreferenceActivity) c, "cur_c1_1", "20");
		assertEquals(null, Running.RunningTrack);
		opened.remove(opened.size() - 1).pause().stop().destroy();
		assertNotNull(Running.RunningTrack);
		fix(37.976, 23.736, 100, 4, 90);
		fix(37.977, 23.737, 100, 8, 180);
		fix(37.978, 23.738, 100, 8, 180);
		stop();
		List<Double> y = saved("rec_").get(0);
		assertEquals(2, y.size());
		assertEquals(37.977, y.get(0), 1e-6);
	}

	/** Jobs 4/5 rule: a fix at 0,0 is never kept, every 30th fix is kept however slow, and the point after the last is added on stop */
	@Test
	public void zeroFixDroppedEveryThirtiethKept()
	{
		menu(main, R.id.mm_recorddriving);
		fix(0, 0, 500, 30, 180);
		for (int i = 1; i <= 30; i++)
			fix(37.975 + i * 1e-4, 23.735, 100, 0, 0);
		assertEquals(1, Running.RunningTrack.w.size());
		assertEquals(37.978, Running.RunningTrack.w.get(0).y, 1e-6);
		stop();
		assertEquals(2, saved("rec_").get(0).size());
	}

	/** Jobs 4/5 rule: a recording that reaches the split size saves what it has and goes on with a fresh list */
	@Test
	public void longRecordingSplitsIntoFiles()
	{
		int max = Settings.RecordSplitMax;
		Settings.RecordSplitMax = 2;
		try
		{
			menu(main, R.id.mm_recordentire);
			fix(37.976, 23.736, 100, 10, 10);
			fix(37.977, 23.737, 100, 10, 20);
			List<List<Double>> split = saved("");
			assertEquals(1, split.size());
			assertEquals(2, split.get(0).size());
			fix(37.978, 23.738, 100, 10, 30);
			fix(37.979, 23.739, 100, 10, 40);
			assertEquals(37.979, Running.RunningTrack.w.get(Running.RunningTrack.w.size() - 1).y, 1e-6);
			assertTrue(Running.RunningTrack.w.get(0).y > 37.9775);
		}
		finally
		{
			Settings.RecordSplitMax = max;
		}
		stop();
	}
}
