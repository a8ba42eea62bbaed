package com.brivera.tgps.v2015;

import android.os.Bundle;

import java.util.Scanner;

/**
 * The help screen: Act_Html showing the help page (res/raw/help.html) in R.layout.help.
 */
public class Act_Help extends Act_Html
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AlsoMap = false;
        AlsoTrack = null;
        s = new Scanner(getResources().openRawResource(R.raw.help), "UTF-8").useDelimiter("\\A").next();
        super.onCreate(savedInstanceState);
    }
}
