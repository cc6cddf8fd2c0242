package pl.torrotec.navbarapps.model;

/**
 * One entry of assets/emojis.json (an emoji, or a category header when header is true), also
 * stored as one of the four picked emojis.
 */
public class EmojiData {
    /**
     * header and popular have no setters, so only the data read in can set them.
     */
    private String emoji;
    private String name;
    private boolean header;
    private boolean popular;
    /**
     * Starts true; only setEnabled turns it off.
     */
    private boolean enabled = true;

    public String getEmoji() {
        return emoji;
    }

    public void setEmoji(String emoji) {
        this.emoji = emoji;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHeader() {
        return header;
    }

    public boolean isPopular() {
        return popular;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
