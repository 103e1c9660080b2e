package com.galsavel.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Loads images, translates key codes into actions, splits text, keeps records and draws random
 * numbers for the whole game.
 */
public final class ImageLoader {
	protected static int[][] keyMap;

	protected static final Random generator = new Random();

	/**
	 * Loads "/name.png"; null when it cannot be loaded.
	 */
	public static final Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		}

		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Each row of the map lists the key codes of one action.
	 */
	public static final void setKeyMap(int[][] map) {
		keyMap = map;
	}

	/**
	 * The row of the key map that holds the code, or -1 when no row does.
	 */
	public static final int keyAction(int keyCode) {
		for (int action = 0; action < keyMap.length; ++action) {
			for (int n = 0; n < keyMap[action].length; ++n) {
				if (keyMap[action][n] == keyCode) {
					return action;
				}
			}
		}

		return -1;
	}

	/**
	 * Splits at every separator; empty pieces are kept, so "a||b" gives "a", "" and "b".
	 */
	public static final String[] split(String s, char separator) {
		Vector pieces = new Vector();
		int start = 0, end;

		while ((end = s.indexOf(separator, start)) != -1) {
			pieces.addElement(s.substring(start, end));
			start = end + 1;
		}

		pieces.addElement(s.substring(start));

		String[] result = new String[pieces.size()];

		pieces.copyInto(result);

		return result;
	}

	/**
	 * Reads record id of the record store into obj; false when the store or the record is missing
	 * or cannot be read.
	 */
	public static final boolean loadData(String recordName, DrawCommand obj, int id) {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(recordName, false);
			obj.readState(new DataInputStream(new ByteArrayInputStream(store.getRecord(id))));

			return true;
		}

		catch (Exception e) {
			return false;
		}

		finally {
			close(store);
		}
	}

	/**
	 * Writes obj as record id of the record store, creating the store and the record as needed.
	 */
	public static final void saveData(String recordName, DrawCommand obj, int id) {
		RecordStore store = null;

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			obj.writeState(new DataOutputStream(bytes));

			byte[] data = bytes.toByteArray();

			store = RecordStore.openRecordStore(recordName, true);

			if (store.getNumRecords() < id) {
				store.addRecord(data, 0, data.length);
			}
			else {
				store.setRecord(id, data, 0, data.length);
			}
		}

		catch (Exception e) {
		}

		finally {
			close(store);
		}
	}

	private static void close(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		}

		catch (Exception e) {
		}
	}

	/**
	 * A number from 0 to n - 1, and 0 when n is 0 or less.
	 */
	public static final int random(int n) {
		if (n <= 0) {
			return 0;
		}

		return generator.nextInt(n);
	}
}
