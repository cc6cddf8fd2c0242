package pl.torrotec.navbarapps;

/**
 * The attribute arrays the custom views pass to obtainStyledAttributes (see res/values/attrs.xml).
 * A view reads attribute i at index i of its array. Each array must be sorted by attribute id,
 * which attrs.xml ensures by declaring the attributes in this order.
 */
public final class AppStyles {

    /**
     * No index constants exist, so the index notes on each array are the contract. A new attribute
     * goes in at its sorted place here and in attrs.xml, and that shifts every later index read by
     * views using that array.
     */
    public static final class Styleables {

        /** 0 enabled, 1 image, 2 checkedImage, 3 hasCheckBox, 4 fadeExperts, 5 subtitle, 6 title. */
        public static final int[] FeatureView = {
                R.attr.enabled, R.attr.image, R.attr.checkedImage, R.attr.hasCheckBox,
                R.attr.fadeExperts, R.attr.subtitleText, R.attr.titleText
        };

        /** 0 subtitle, 1 title. */
        public static final int[] DoubleTextView = {R.attr.subtitleText, R.attr.titleText};

        /** 0 subtitle, 1 title. */
        public static final int[] DoubleCheckbox = {R.attr.subtitleText, R.attr.titleText};

        /** 0 subtitle, 1 title. */
        public static final int[] MusicEqualizerColorView = {R.attr.subtitleText, R.attr.titleText};

        /** 0 unchecked icon, 1 checked icon, 2 title. */
        public static final int[] MusicEqualizerSizeView = {
                R.attr.iconUnchecked, R.attr.iconChecked, R.attr.titleText
        };

        /** 0 icon. */
        public static final int[] MusicEqualizerPreviewView = {R.attr.previewIcon};
    }
}
