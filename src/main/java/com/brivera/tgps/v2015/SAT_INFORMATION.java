/*
 * Plain holder for one satellite's values, with public fields defaulting to zero or false.
 */
package com.brivera.tgps.v2015;

// Satellite state
public class SAT_INFORMATION {
	public boolean InFix = false; 
	public double Ele  = 0;
	public int Prn  = 0;
	public double Az   = 0;
	public double Snr  = 0;
	public boolean Almanac = false;
	public boolean Emepheris = false;

	SAT_INFORMATION() {}
}
