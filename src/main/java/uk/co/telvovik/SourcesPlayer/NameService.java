/*
 * Hands out increasing IDs from one static counter that reset() returns to 1.
 */
package uk.co.telvovik.SourcesPlayer;

public class NameService {
	private static final int START_ID = 1;
	private static int ID = START_ID;


	public static int getID() {
		return ID++;
	}


	public static void reset() {
		ID = START_ID;
	}


	/**
	 * Moves the counter past a name's trailing digits, e.g. "src12" makes ID at least 13; with no
	 * trailing digits parseInt fails and nothing changes.
	 */
	public static void checkTrueName(String t_name) {
		if (t_name != null) {
			int index = t_name.length() - 1; // last char
			while (index >= 0 && Character.isDigit(t_name.charAt(index)))
				index--;
			String num_part = t_name.substring(index + 1);
			try {
				int id = Integer.parseInt(num_part);
				if (id >= ID)
					ID = id + 1; // reserve the index for this (existing?) name
			} catch (Exception ignored) {
			}
		}
	}


}
