/*
 * Four fixed slots rather than a list, each read and written through its own getter and setter. An
 * unset slot is null, and an unset size or margins is 0.
 */
package pl.torrotec.navbarapps.model;

/**
 * The four emojis shown on the bar with their size and spacing; stored as JSON in the emojiData
 * pref.
 */
public class EmojiPreferencesData {
    /**
     * Each slot holds a whole EmojiData, so its emoji, name and flags travel with it.
     */
    private EmojiData emoji1;
    private EmojiData emoji2;
    private EmojiData emoji3;
    private EmojiData emoji4;
    /**
     * Plain ints with no range check: any value, including a negative one, is kept as given.
     */
    private int size;
    private int margins;

    public EmojiData getEmoji1() {
        return emoji1;
    }

    public void setEmoji1(EmojiData emoji1) {
        this.emoji1 = emoji1;
    }

    public EmojiData getEmoji2() {
        return emoji2;
    }

    public void setEmoji2(EmojiData emoji2) {
        this.emoji2 = emoji2;
    }

    public EmojiData getEmoji3() {
        return emoji3;
    }

    public void setEmoji3(EmojiData emoji3) {
        this.emoji3 = emoji3;
    }

    public EmojiData getEmoji4() {
        return emoji4;
    }

    public void setEmoji4(EmojiData emoji4) {
        this.emoji4 = emoji4;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getMargins() {
        return margins;
    }

    public void setMargins(int margins) {
        this.margins = margins;
    }
}
