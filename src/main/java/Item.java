import javax.microedition.lcdui.Image;

/**
 * An item with an image, a title, a description and a style name.
 */
public class Item extends Container {
	/**
	 * Specify an image representing the item.
	 */
	private Image image;

	/**
	 * The title of the item.
	 */
	private String title;
	
	/**
	 * A description of the item.
	 */
	private String description;
	
	/**
	 * The style name for the item.
	 */
	private String style = "normal";
	
	/**
	 * Constructs an item from a single text string.
	 * @param title the text of the item, used as its description
	 */
	public Item(String title) {
		// The single string becomes the text, with no label or image.
		initialize(null, null, title);
	}

	/**
	 * Default constructor.
	 */
	public Item() {
	}

	/**
	 * Constructs an item from a title, an image, and a description.
	 * @param title the title of the item
	 * @param image the image for the item
	 * @param description a description of the item
	 */
	public Item(String title, Image image, String description) {
		initialize(title, image, description);
	}
	
	/**
	 * Initializes members for this item.
	 * @param title the title of the item
	 * @param image the image for the item
	 * @param description a description of the item
	 */
	private void initialize(String title, Image image, String description) {
		// Values go to the Container label and text. The title and description fields here are
		// left untouched, so getTitle and getDescription return null until their setters are
		// called.
		setLabel(title);
		this.image = image;
		setText(description);
		// Items built with content are selectable; the default constructor does not set this.
		setSelectable(true);
	}

	/**
	 * Returns the image that is part of the item.
	 * @return the image of the item
	 */
	public final Image getImage() {
	    return image;
	}
	
	/**
	 * Sets the image of the item.
	 * @param image the image for the item
	 */
	public final void setImage(Image image) {
	    this.image = image;
	}
	
	/**
	 * Returns the title of the item.
	 * @return the title of the item
	 */
	public final String getTitle() {
	    return title;
	}
	
	/**
	 * Sets the title of the item.
	 * @param title the title of the item
	 */
	public final void setTitle(String title) {
	    this.title = title;
	}
	
	/**
	 * Returns the description of the item.
	 * @return the description of the item
	 */
	public final String getDescription() {
	    return description;
	}
	
	/**
	 * Sets the description of the item.
	 * @param description the description of the item
	 */
	public final void setDescription(String description) {
	    this.description = description;
	}

	/**
	 * Returns the style name of the item.
	 * @return the style name of the item
	 */
	public final String getStyle() {
	    return style;
	}
	
	/**
	 * Sets the style name of the item.
	 * @param style the style name of the item
	 */
	public final void setStyle(String style) {
	    this.style = style;
	}
	
	/**
	 * Final and empty, so subclasses of Item cannot react to events here.
	 */
	protected final void onEvent(GraphicsContext graphicsContext) {
	}
	
}
