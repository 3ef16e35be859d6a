/*
 * Orders two VersionPresetMelody objects by description, or two ArrayLists by their first
 * elements' strings; any other pair compares equal.
 */
package util;

import java.util.ArrayList;

import objects.VersionPresetMelody;

public class Comparer implements IComparer {
	public int compare(Object o1, Object o2) {
		int n = 0;

		if (o1 instanceof VersionPresetMelody
				&& o2 instanceof VersionPresetMelody) {
			n = (((VersionPresetMelody) o1).description
					.compareTo(((VersionPresetMelody) o2).description));
		} else if (o1 instanceof ArrayList && o2 instanceof ArrayList) {
			// An empty list makes get(0) throw IndexOutOfBoundsException.
			n = ((ArrayList<?>) o1).get(0).toString()
					.compareTo(((ArrayList<?>) o2).get(0).toString());
		}

		return n;
	}
}
