package app.util;

/**
 * Either a key and value, or a key with label and description; fields the chosen constructor
 * leaves out stay null. An uploaded picture's entry holds its id, file name and MIME type.
 */
public class TextEntry implements UploadedPicture {
	private String key, label, description, value;
	public TextEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}
	public TextEntry(String key, String label, String description) {
		this.key = key;
		this.label = label;
		this.description = description;
	}
	public String getLabel() {
		return label;
	}
	public String getDescription() {
		return description;
	}
	public String getValue() {
		return value;
	}
	public String getKey() {
		return key;
	}
	@Override
	public String getId() {
		return key;
	}
	@Override
	public String getFileName() {
		return label;
	}
	@Override
	public String getMimeType() {
		return description;
	}
}
