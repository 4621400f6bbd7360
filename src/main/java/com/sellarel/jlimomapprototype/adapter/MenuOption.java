package com.sellarel.jlimomapprototype.adapter;

/**
 * Model representing a menu option Defines the data needed to display an
 * individual menu option
 */
public class MenuOption {

	/**
	 * Exactly one image source is set. The other holds -1 or null depending on the constructor
	 * used.
	 */
	private final int id;
	private final String text;
	private final int imageId;
	private final String imageFileName;

	public MenuOption(int id, String text, int imageId) {
		this.id = id;
		this.text = text;
		this.imageId = imageId;
		this.imageFileName = null;
	}

	public MenuOption(int id, String text, String imageFileName) {
		this.id = id;
		this.text = text;
		// -1 marks that there is no resource id. The adapter only uses ids above 0.
		this.imageId = -1;
		this.imageFileName = imageFileName;
	}

	public String getOptionText() {
		return text;
	}

	public int getOptionImageId() {
		return imageId;
	}

	public int getId() {
		return id;
	}

	public String getImageFileName() {
		return imageFileName;
	}

}
