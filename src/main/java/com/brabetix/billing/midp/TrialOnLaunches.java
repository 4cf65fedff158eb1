/*
 * Gates the game on a launch count kept as the decimal text of record 1 in the MasLaunches store.
 * expirationOnLaunches only reads the count and, at the limit, replaces the screen;
 * setIsCheckedExpiration reads it again and writes it plus one. So a launcher calls the check
 * first and counts the launch only when the check passed.
 */
package com.brabetix.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Counts the launches that passed the check in a record store of its own; once
 * MAS_EXPIRATION_LAUNCHES are used, every launch shows DISPLAY_MESSAGE instead of the game.
 */
public class TrialOnLaunches {
	private static final String LAUNCHES_RECORD_STORE = "MasLaunches";

	/**
	 * True when the trial has expired; the MIDlet's Display then shows DISPLAY_MESSAGE on a
	 * screen with no commands, so there is no way back to the game.
	 */
	public static boolean expirationOnLaunches(MIDlet midlet) {
		// The limit is reached, not passed: with a limit of 1, a new store reads 0 and passes, and
		// after one counted launch it reads 1 and expires.
		if (readLaunches() < MasUrl.MAS_EXPIRATION_LAUNCHES) {
			return false;
		}
		Form expired = new Form(null);
		expired.append(MasUrl.DISPLAY_MESSAGE);
		Display.getDisplay(midlet).setCurrent(expired);
		return true;
	}

	/**
	 * Counts the launch that has just passed the check.
	 */
	public static void setIsCheckedExpiration() {
		int launches = readLaunches();
		try {
			RecordStore store = RecordStore.openRecordStore(LAUNCHES_RECORD_STORE, true);
			byte[] data = String.valueOf(launches + 1).getBytes();
			// An empty store gets the record added, which becomes record 1; every later count
			// overwrites record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			System.out.println("launch count write error " + e.getMessage());
		}
	}

	/**
	 * A store that can't be read counts as used up, so the check never passes on an error.
	 */
	private static int readLaunches() {
		try {
			RecordStore store = RecordStore.openRecordStore(LAUNCHES_RECORD_STORE, true);
			int launches = 0;
			if (store.getNumRecords() > 0) {
				launches = Integer.parseInt(new String(store.getRecord(1)));
			}
			store.closeRecordStore();
			return launches;
		} catch (Exception e) {
			System.out.println("launch count read error " + e.getMessage());
			return MasUrl.MAS_EXPIRATION_LAUNCHES;
		}
	}
}
