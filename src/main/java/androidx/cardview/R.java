package androidx.cardview;

public final class R {
  private R() {
  }

  public static final class attr {
    /**
     * Background color for CardView.
     */
    public static final int cardBackgroundColor = 0x7F040076;
    /**
     * Corner radius for CardView.
     */
    public static final int cardCornerRadius = 0x7F040077;
    /**
     * Elevation for CardView.
     */
    public static final int cardElevation = 0x7F040078;
    /**
     * Maximum Elevation for CardView.
     */
    public static final int cardMaxElevation = 0x7F04007A;
    /**
     * Add padding to CardView to prevent intersections between the Card content and rounded corners.
     */
    public static final int cardPreventCornerOverlap = 0x7F04007B;
    /**
     * Add compat padding to CardView.
     */
    public static final int cardUseCompatPadding = 0x7F04007C;
    /**
     * Inner padding between the edges of the Card and children of the CardView.
     */
    public static final int contentPadding = 0x7F0400CE;
    /**
     * Inner padding between the bottom edge of the Card and children of the CardView.
     */
    public static final int contentPaddingBottom = 0x7F0400CF;
    /**
     * Inner padding between the left edge of the Card and children of the CardView.
     */
    public static final int contentPaddingLeft = 0x7F0400D0;
    /**
     * Inner padding between the right edge of the Card and children of the CardView.
     */
    public static final int contentPaddingRight = 0x7F0400D1;
    /**
     * Inner padding between the top edge of the Card and children of the CardView.
     */
    public static final int contentPaddingTop = 0x7F0400D2;

    public static final int cardViewStyle = 0x7F04007D;

    private attr() {
    }
  }

  public static final class color {
    public static final int cardview_dark_background = 0x7F06002E;
    public static final int cardview_light_background = 0x7F06002F;
    public static final int cardview_shadow_end_color = 0x7F060030;
    public static final int cardview_shadow_start_color = 0x7F060031;

    private color() {
    }
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow = 0x7F070053;
    public static final int cardview_default_elevation = 0x7F070054;
    public static final int cardview_default_radius = 0x7F070055;

    private dimen() {
    }
  }

  public static final class style {

    public static final int Base_CardView = 0x7F120011;
    public static final int CardView = 0x7F1200E4;
    public static final int CardView_Dark = 0x7F1200E5;
    public static final int CardView_Light = 0x7F1200E6;

    private style() {
    }
  }

  public static final class styleable {
    /**
     * Attributes that can be used with a CardView.
     *
     * @see #CardView_android_minHeight
     * @see #CardView_android_minWidth
     * @see #CardView_cardBackgroundColor
     * @see #CardView_cardCornerRadius
     * @see #CardView_cardElevation
     * @see #CardView_cardMaxElevation
     * @see #CardView_cardPreventCornerOverlap
     * @see #CardView_cardUseCompatPadding
     * @see #CardView_contentPadding
     * @see #CardView_contentPaddingBottom
     * @see #CardView_contentPaddingLeft
     * @see #CardView_contentPaddingRight
     * @see #CardView_contentPaddingTop
     */
    public static final int[] CardView =
        {
            0x0101013F, 0x01010140, 0x7F040076,
            0x7F040077, 0x7F040078, 0x7F04007A,
            0x7F04007B, 0x7F04007C, 0x7F0400CE,
            0x7F0400CF, 0x7F0400D0, 0x7F0400D1,
            0x7F0400D2
        };
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#minHeight}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_android_minHeight = 1;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#minWidth}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_android_minWidth = 0;
    /**
     * <p>This symbol is the offset where the {@link com.pelradex.idea.silencelaunch.R.attr#cardBackgroundColor}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_cardBackgroundColor = 2;
    /**
     * <p>This symbol is the offset where the {@link com.pelradex.idea.silencelaunch.R.attr#cardCornerRadius}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_cardCornerRadius = 3;
    /**
     * <p>This symbol is the offset where the {@link com.pelradex.idea.silencelaunch.R.attr#cardElevation}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_cardElevation = 4;
    /**
     * <p>This symbol is the offset where the {@link com.pelradex.idea.silencelaunch.R.attr#cardMaxElevation}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_cardMaxElevation = 5;
    /**
     * <p>This symbol is the offset where the {@link com.pelradex.idea.silencelaunch.R.attr#cardPreventCornerOverlap}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_cardPreventCornerOverlap = 6;
    /**
     * <p>This symbol is the offset where the {@link com.pelradex.idea.silencelaunch.R.attr#cardUseCompatPadding}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_cardUseCompatPadding = 7;
    /**
     * <p>This symbol is the offset where the {@link com.pelradex.idea.silencelaunch.R.attr#contentPadding}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_contentPadding = 8;
    /**
     * <p>This symbol is the offset where the {@link com.pelradex.idea.silencelaunch.R.attr#contentPaddingBottom}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_contentPaddingBottom = 9;
    /**
     * <p>This symbol is the offset where the {@link com.pelradex.idea.silencelaunch.R.attr#contentPaddingLeft}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_contentPaddingLeft = 10;
    /**
     * <p>This symbol is the offset where the {@link com.pelradex.idea.silencelaunch.R.attr#contentPaddingRight}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_contentPaddingRight = 11;
    /**
     * <p>This symbol is the offset where the {@link com.pelradex.idea.silencelaunch.R.attr#contentPaddingTop}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_contentPaddingTop = 12;

    private styleable() {
    }
  }
}
