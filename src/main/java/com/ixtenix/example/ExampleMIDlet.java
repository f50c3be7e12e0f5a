/*
 * Runs a few MEUtil helpers once at startup and prints what each returns. It reads the locale,
 * writes and reads back a stored string, word-wraps a sentence to a width of 60, and reads the
 * device identifier, then ends the MIDlet.
 */
package com.ixtenix.example;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import com.ixtenix.util.MEUtil;

/** Calls MEUtil the way a phone app would and prints what each call returned. */
public class ExampleMIDlet extends MIDlet {
	
	protected void startApp(){
		System.out.println("getLocale: "+MEUtil.getLocale());
		MEUtil.writeStringToDB("example", "Hello, world");
		System.out.println("readStringFromDB: "+MEUtil.readStringFromDB("example"));
		Vector lines = MEUtil.makeWordWrapArray("The quick brown fox jumps over the lazy dog", Font.getDefaultFont(), 60);
		System.out.println("makeWordWrapArray: "+lines);
		System.out.println("getDeviceIdentifier: "+MEUtil.getDeviceIdentifier());
		// Ends the MIDlet right after the prints, so the work runs once per launch.
		notifyDestroyed();
	}
	
	protected void pauseApp(){
	}
	
	protected void destroyApp(boolean unconditional){
	}
}
