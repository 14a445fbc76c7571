/*
 * Compile-time integer constants for Android resources: a_3 holds dimension resource ids, and b_2
 * holds attribute-id arrays together with the index of each attribute inside its array. Code that
 * reads styled attributes passes one of the arrays to obtain a TypedArray and then reads slots
 * using the matching index constants. The constants are static final primitives, so they are
 * inlined wherever they are used; changing a value here only takes effect in code that is
 * recompiled against it.
 */
package android.support.v7.d;

public final class a_2 {

    /**
     * Dimension resource ids, one per named dimension; the names say which widget or notification
     * layout each belongs to, but nothing in this class reads them.
     */
    public static final class a_3 {
        public static final int compat_button_inset_horizontal_material = 0x7f07004d;
        public static final int compat_button_inset_vertical_material = 0x7f07004e;
        public static final int compat_button_padding_horizontal_material = 0x7f07004f;
        public static final int compat_button_padding_vertical_material = 0x7f070050;
        public static final int compat_control_corner_material = 0x7f070051;
        public static final int fastscroll_default_thickness = 0x7f07007b;
        public static final int fastscroll_margin = 0x7f07007c;
        public static final int fastscroll_minimum_range = 0x7f07007d;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f070085;
        public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f070086;
        public static final int item_touch_helper_swipe_escape_velocity = 0x7f070087;
        public static final int notification_action_icon_size = 0x7f07008a;
        public static final int notification_action_text_size = 0x7f07008b;
        public static final int notification_big_circle_margin = 0x7f07008c;
        public static final int notification_content_margin_start = 0x7f07008d;
        public static final int notification_large_icon_height = 0x7f07008e;
        public static final int notification_large_icon_width = 0x7f07008f;
        public static final int notification_main_column_padding_top = 0x7f070090;
        public static final int notification_media_narrow_margin = 0x7f070091;
        public static final int notification_right_icon_size = 0x7f070092;
        public static final int notification_right_side_padding_top = 0x7f070093;
        public static final int notification_small_icon_background_padding = 0x7f070094;
        public static final int notification_small_icon_size_as_large = 0x7f070095;
        public static final int notification_subtext_size = 0x7f070096;
        public static final int notification_top_pad = 0x7f070097;
        public static final int notification_top_pad_large_text = 0x7f070098;
    }

    /**
     * Styleable data: the int arrays at the end list attribute ids, and every other constant is a
     * position in the array named by its prefix, so CoordinatorLayout_statusBarBackground = 1
     * selects 0x7f040181, the second entry of CoordinatorLayout.
     */
    public static final class b_2 {
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0x00000000;
        public static final int CoordinatorLayout_Layout_layout_anchor = 0x00000001;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 0x00000002;
        public static final int CoordinatorLayout_Layout_layout_behavior = 0x00000003;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 0x00000004;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 0x00000005;
        public static final int CoordinatorLayout_Layout_layout_keyline = 0x00000006;
        public static final int CoordinatorLayout_keylines = 0x00000000;
        public static final int CoordinatorLayout_statusBarBackground = 0x00000001;
        /**
         * The FontFamilyFont indices are not declared in numeric order: android_fontWeight is 1
         * and android_fontStyle is 2, matching the order of the ids in the FontFamilyFont array
         * rather than the order of these lines.
         */
        public static final int FontFamilyFont_android_font = 0x00000000;
        public static final int FontFamilyFont_android_fontStyle = 0x00000002;
        public static final int FontFamilyFont_android_fontWeight = 0x00000001;
        public static final int FontFamilyFont_font = 0x00000003;

        public static final int FontFamilyFont_fontStyle = 0x00000004;
        public static final int FontFamilyFont_fontWeight = 0x00000005;
        public static final int FontFamily_fontProviderAuthority = 0x00000000;
        public static final int FontFamily_fontProviderCerts = 0x00000001;
        public static final int FontFamily_fontProviderFetchStrategy = 0x00000002;
        public static final int FontFamily_fontProviderFetchTimeout = 0x00000003;
        public static final int FontFamily_fontProviderPackage = 0x00000004;

        public static final int FontFamily_fontProviderQuery = 0x00000005;

        /**
         * The RecyclerView indices also start out of order (descendantFocusability 1 before
         * orientation 0), and the trailing ones run 2 to 10, so spanCount = 9 reads the tenth id,
         * 0x7f040177, of the RecyclerView array.
         */
        public static final int RecyclerView_android_descendantFocusability = 1;

        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
        /**
         * Every array lists its ids in ascending numeric order, and each index constant above is
         * tied to one position, so reordering, inserting or removing an id means renumbering every
         * constant that shares the array's prefix.
         */
        public static final int[] CoordinatorLayout = { 0x7f0400f2, 0x7f040181 };
        /**
         * Seven ids, indexed 0 to 6 by the CoordinatorLayout_Layout_* constants; the first is a
         * platform attribute, hence the android_ prefix on index 0.
         */
        public static final int[] CoordinatorLayout_Layout = { 0x010100b3, 0x7f0400f9, 0x7f0400fa, 0x7f0400fb, 0x7f040127, 0x7f040130, 0x7f040131 };
        public static final int[] FontFamily = { 0x7f0400cf, 0x7f0400d0, 0x7f0400d1, 0x7f0400d2, 0x7f0400d3, 0x7f0400d4 };
        /**
         * Six ids read through FontFamilyFont_* indices 0 to 5; the first three are platform
         * attributes, the last three app attributes.
         */
        public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x7f0400cd, 0x7f0400d5, 0x7f0400d6 };
        /**
         * Eleven ids, so valid RecyclerView_* indices run 0 to 10, with stackFromEnd = 10 naming
         * the last slot.
         */
        public static final int[] RecyclerView = { 0x010100c4, 0x010100f1, 0x7f0400c8, 0x7f0400c9, 0x7f0400ca, 0x7f0400cb, 0x7f0400cc, 0x7f0400f8, 0x7f040167, 0x7f040177, 0x7f04017d };
    }
}
