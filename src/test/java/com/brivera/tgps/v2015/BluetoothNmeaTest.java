/*
 * Checks the Bluetooth receiver path and the NMEA parsers of Act_NmeaData. The first test chooses
 * a bonded device in Act_Bluetooth and writes sentences into its socket's input feeder. The app
 * reads that socket on its own thread, so the test polls GpsInformation.Current. It then
 * disconnects, reconnects and breaks the link, and checks that the phone's gps positions take over
 * again. The other two tests call the static parsers directly with single sentences.
 */
package com.brivera.tgps.v2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.ArrayList;
import java.util.Collections;

/** Job 39 and the NMEA sentence rules that jobs 38 and 39 rest on */
public class BluetoothNmeaTest extends AppTest
{
	/**
	 * Latitude and longitude are degrees followed by minutes, so 33 + 52.128/60 gives 33.8688 S
	 * and 151 + 12.558/60 gives 151.2093 E, at an altitude of 58.0.
	 */
	static final String GGA = "$GPGGA,020304,3352.1280,S,15112.5580,E,1,04,1.2,58.0,M,22.1,M,,*63";
	/**
	 * Mode 3 with satellites 05 and 12 in use, which is why nSat is expected to be 2 below.
	 */
	static final String GSA = "$GPGSA,A,3,05,12,,,,,,,,,,,2.0,1.2,1.6*32";
	/**
	 * A group of one sentence with three satellites, each given as PRN, elevation, azimuth and
	 * SNR.
	 */
	static final String GSV = "$GPGSV,1,1,03,05,40,120,41,12,65,300,38,20,10,045,20*45";
	/**
	 * 37 + 51.65/60 is about 37.8608 S and 145 + 7.36/60 is about 145.1227 E; the course field is
	 * empty.
	 */
	static final String RMC = "$GPRMC,081836,A,3751.65,S,14507.36,E,000.0,,130998,011.3,E*49";

	static BluetoothDevice device(String address, String name)
	{
		BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
		shadowOf(d).setName(name);
		return d;
	}

	/**
	 * Reads the state text of the first device row as the list adapter builds it.
	 */
	static String state(ListView lv)
	{
		return ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.text3)).getText().toString();
	}

	/** Job 39 */
	@Test
	public void bluetoothReceiverGivesPositionAndSatellitesUntilDisconnected() throws Exception
	{
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		shadowOf(ba).setEnabled(true);
		shadowOf(ba).setBondedDevices(Collections.singleton(device("00:11:22:33:44:55", "GPS receiver")));
		// Cleared first, so the count of 3 awaited below can only come from this test's GSV
		// sentence.
		GpsInformation.Current.Sats.clear();
		drawer(14);
		Act_Bluetooth b = started(Act_Bluetooth.class);
		ListView lv = b.findViewById(R.id.list);
		assertEquals("GPS receiver", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.text1)).getText());
		shadowOf(lv).performItemClick(0);
		idle();
		pick(0);
		// The connection is made on another thread, so the test polls instead of idling once.
		until(() -> Act_Bluetooth.CurrentDevice != null);
		ShadowBluetoothSocket s = Shadow.extract(Act_Bluetooth.CurrentDevice.s);
		s.getInputStreamFeeder().write((GGA + "\r\n" + GSA + "\r\n" + GSV + "\r\n").getBytes());
		// p.y holds latitude and p.x longitude; the negative value shows that the S hemisphere
		// turned the sign.
		until(() -> Math.abs(GpsInformation.Current.p.y + 33.8688) < 1e-9 && GpsInformation.Current.Sats.size() == 3);
		assertEquals(151.2093, GpsInformation.Current.p.x, 1e-9);
		assertEquals(58.0, GpsInformation.Current.p.z, 1e-9);
		assertEquals(2, GpsInformation.Current.nSat);
		assertEquals(20, GpsInformation.Current.Sats.get(2).Snr, 0);
		// A group of two sentences replaces the earlier list of three. Of its seven satellites,
		// PRN 4 has an empty SNR and is missing from the six expected below.
		s.getInputStreamFeeder().write((RMC + "\r\n$GPGSV,2,1,07,04,15,270,,06,01,010,30,13,06,292,28,17,42,170,41*79\r\n"
			+ "$GPGSV,2,2,07,20,10,045,20,25,05,010,15,29,30,200,33*43\r\n").getBytes());
		until(() -> Math.abs(GpsInformation.Current.p.y + 37.8608) < 1e-4 && GpsInformation.Current.Sats.size() == 6);
		assertEquals(145.1227, GpsInformation.Current.p.x, 1e-4);
		StringBuilder sats = new StringBuilder();
		for (SAT_INFORMATION t : GpsInformation.Current.Sats)
			sats.append(String.format("%d %.0f %.0f %.0f|", t.Prn, t.Ele, t.Az, t.Snr));
		assertEquals("6 1 10 30|13 6 292 28|17 42 170 41|20 10 45 20|25 5 10 15|29 30 200 33|", sats.toString());
		assertEquals(b.getString(R.string.on), state(lv));
		shadowOf(lv).performItemClick(0);
		idle();
		pick(0);
		// Picking the connected row again disconnects, and CurrentDevice is already null without
		// any waiting.
		assertNull(Act_Bluetooth.CurrentDevice);
		// With the receiver gone, a gps position from the phone moves the current position again.
		fix(37.975, 23.735, 120, 0, 0);
		assertEquals(37.975, GpsInformation.Current.p.y, 0);
		assertEquals(b.getString(R.string.off), state(lv));
		// Exactly one NMEA listener is registered on the host after connecting and disconnecting.
		assertEquals(1, host().nmeaListeners.size());
		// Connected again (the host hands out a new socket), the receiver then goes out of range:
		// the phone's own fixes return
		ShadowBluetoothDevice.reset();
		shadowOf(lv).performItemClick(0);
		idle();
		pick(0);
		until(() -> Act_Bluetooth.CurrentDevice != null);
		java.io.PipedOutputStream link = ((ShadowBluetoothSocket) Shadow.extract(Act_Bluetooth.CurrentDevice.s)).getInputStreamFeeder();
		// The writer thread ends after one write. Once the data is read, PipedInputStream reports
		// the dead writer as an IOException, which the app takes as the receiver being out of
		// range.
		Thread lost = new Thread(() -> { try { link.write((GGA + "\r\n").getBytes()); } catch (java.io.IOException e) { } });
		lost.start();
		lost.join();
		until(() -> Act_Bluetooth.CurrentDevice == null);
		fix(37.976, 23.735, 120, 0, 0);
		assertEquals(37.976, GpsInformation.Current.p.y, 0);
		// Scanning starts discovery, and a found-device broadcast adds a second row beside the
		// bonded device.
		menu(b, R.id.mm_scan);
		assertTrue(ba.isDiscovering());
		b.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("66:77:88:99:AA:BB", "Phone")));
		idle();
		assertEquals(2, lv.getAdapter().getCount());
	}

	/** Jobs 38, 39 rule: south and west hemispheres turn the sign; fix quality, status, speed and course fields, runs of empty fields */
	@Test
	public void positionSentencesHonourHemispheres()
	{
		// Both S and W turn the sign. Fix quality 2 counts as valid, and the 22.1 after the first
		// M is stored in MSL.
		Act_NmeaData.GPS_GGA g = Act_NmeaData.ParseGGA("$GPGGA,020304,3352.1280,S,15112.5580,W,2,04,1.2,58.0,M,22.1,M,,*71");
		assertEquals(-33.8688, g.y, 1e-9);
		assertEquals(-151.2093, g.x, 1e-9);
		assertTrue(g.Validity);
		assertEquals(22.1, g.MSL, 0);
		// Quality 0 with empty HDOP and altitude gives an invalid result rather than an exception.
		assertFalse(Act_NmeaData.ParseGGA("$GPGGA,020304,3352.1280,N,15112.5580,E,0,00,,,M,,M,,*60").Validity);
		Act_NmeaData.GPS_RMC r = Act_NmeaData.ParseRMC("$GPRMC,020305,A,3352.1280,S,15112.5580,W,5.0,90.0,010125,,*2F");
		assertEquals(-33.8688, r.y, 1e-9);
		assertEquals(-151.2093, r.x, 1e-9);
		assertEquals(5.0, r.SpeedKN, 0);
		assertEquals(90.0, r.Bearing, 0);
		assertTrue(r.Validity);
		// Status V marks the RMC position invalid.
		assertFalse(Act_NmeaData.ParseRMC("$GPRMC,020305,V,3352.1280,N,15112.5580,E,5.0,90.0,010125,,*2F").Validity);
		// Empty speed and course fields leave Bearing at 0, and the variation 011.3 reads as 11.3.
		r = Act_NmeaData.ParseRMC("$GPRMC,020305,A,3352.1280,S,15112.5580,W,,,010125,011.3,E*2F");
		assertEquals(0, r.Bearing, 0);
		assertEquals(11.3, r.MagVar, 0);
		Act_NmeaData.GPS_GLL l = Act_NmeaData.ParseGLL("$GPGLL,3352.1280,S,15112.5580,W,020306,A,A*4E");
		assertEquals(-33.8688, l.y, 1e-9);
		assertEquals(-151.2093, l.x, 1e-9);
		assertTrue(l.Validity);
	}

	/** Job 39 rule: a GSV group completes on its last sentence; satellites named in GSA are in the fix */
	@Test
	public void satelliteGroupCompletesOnLastSentence()
	{
		ArrayList<String> group = new ArrayList<>();
		// ParseGSV returns the sentence number and collects each sentence in group. The first
		// sentence carries four satellites and the second carries the fifth.
		assertEquals(1, Act_NmeaData.ParseGSV("$GPGSV,2,1,05,05,40,120,41,12,65,300,38,20,10,045,20,25,05,010,15*71", group));
		assertEquals(2, Act_NmeaData.ParseGSV("$GPGSV,2,2,05,29,30,200,33*4B", group));
		// InFix is set for the PRNs that GSA lists as in use, 05 and 12, so the first two entries
		// are marked.
		ArrayList<Act_NmeaData.ALL_SAT_INFO> all = Act_NmeaData.ParseGSVFull(Act_NmeaData.ParseGSA(GSA), group);
		assertEquals(5, all.size());
		assertEquals(12, all.get(1).PRN);
		assertEquals(65, all.get(1).ELE, 0);
		assertEquals(300, all.get(1).AZI, 0);
		assertEquals(38, all.get(1).SNR, 0);
		assertTrue(all.get(0).InFix && all.get(1).InFix);
		assertFalse(all.get(2).InFix || all.get(4).InFix);
		// A new sentence 1 starts the group over and drops the two sentences collected before it.
		assertEquals(1, Act_NmeaData.ParseGSV("$GPGSV,2,1,05,05,40,120,41*71", group));
		assertEquals(1, group.size());
	}
}
