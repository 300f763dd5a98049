package com.valbetec.saywhat.widget;

/**
 * The profile photo.
 */
public class Avatar {

	/**
	 * Marks a screen whose avatar the user can replace with a picked image.
	 */
	public interface Croppable {
	}
}
