package com.galsavel.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Something that can be recorded and written to a stream: a drawing operation on the scenery, or
 * a record such as App.Options that ImageLoader keeps in a record store. Subclasses override what
 * they use; the rest does nothing.
 */
public class DrawCommand {
	public void setCircle(int x, int y, int radius, int color) {
	}

	public void setStamp(int x, int y, int stampIndex) {
	}

	public void setLine(int startX, int startY, int endX, int endY, int color) {
	}

	/**
	 * Draws the recorded operation again.
	 */
	public void replay() {
	}

	public void readFrom(DataInputStream in) throws IOException {
	}

	public void writeTo(DataOutputStream out) throws IOException {
	}

	public void readState(DataInputStream is) throws IOException {
	}

	public void writeState(DataOutputStream os) throws IOException {
	}
}
