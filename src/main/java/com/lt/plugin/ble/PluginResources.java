/*
 * Groups fixed int constants in a nested StringResources class, one per named string entry, for
 * plugin code to read by field name. The outer class is final and holds nothing but this nested
 * class.
 */
package com.lt.plugin.ble;

public final class PluginResources {
    public final static class StringResources {
        /**
         * A blank final that gets its value in the static block below, so it isn't a compile-time
         * constant. Other classes read it from this class at run time. Every field with an
         * initializer is a constant expression that the compiler copies into each class using it,
         * so changing one of those values takes effect only after the users are recompiled.
         */
        public final static int plugin_ble_perm_no;
        public final static int plugin_not_packaged = 2131624148;
        public final static int plugin_not_packaged2 = 2131624149;
        public final static int plugin_cancel = 2131624142;
        public final static int plugin_go_setting = 2131624143;
        public final static int plugin_m_n = 2131624144;
        public final static int plugin_m_n2 = 2131624145;
        public final static int title_settings_dialog = 2131624195;
        public final static int rationale_ask_again = 2131624153;
        public final static int plugin_request_perm_setting = 2131624150;
        public final static int rationale_ask = 2131624152;

        public final static int search_menu_title = 2131624160;
        public final static int status_bar_notification_info_overflow = 2131624183;
        public final static int abc_action_bar_up_description = 2131623961;
        public final static int abc_action_menu_overflow_description = 2131623962;
        public final static int abc_action_mode_done = 2131623963;
        public final static int abc_action_bar_home_description = 2131623960;
        public final static int abc_toolbar_collapse_description = 2131623998;
        public final static int abc_search_hint = 2131623990;
        public final static int abc_searchview_description_search = 2131623993;
        public final static int abc_searchview_description_query = 2131623992;
        public final static int abc_searchview_description_clear = 2131623991;
        public final static int abc_searchview_description_submit = 2131623994;
        public final static int abc_searchview_description_voice = 2131623995;
        public final static int abc_shareactionprovider_share_with_application = 2131623997;
        public final static int abc_shareactionprovider_share_with = 2131623996;
        public final static int abc_capital_on = 2131623967;
        public final static int abc_capital_off = 2131623966;
        public final static int abc_menu_enter_shortcut_label = 2131623983;
        public final static int abc_menu_delete_shortcut_label = 2131623982;
        public final static int abc_menu_shift_shortcut_label = 2131623986;
        public final static int abc_menu_space_shortcut_label = 2131623987;
        public final static int abc_menu_function_shortcut_label = 2131623984;
        public final static int abc_activity_chooser_view_see_all = 2131623964;

        public final static int abc_activitychooserview_choose_application = 2131623965;

        public final static int abc_menu_meta_shortcut_label = 2131623985;

        public final static int abc_menu_sym_shortcut_label = 2131623988;

        public final static int abc_prepend_shortcut_label = 2131623989;

        public final static int abc_menu_ctrl_shortcut_label = 2131623981;

        public final static int abc_menu_alt_shortcut_label = 2131623980;

        public final static int abc_font_family_subhead_material = 2131623978;

        public final static int abc_font_family_title_material = 2131623979;

        public final static int abc_font_family_caption_material = 2131623971;

        public final static int abc_font_family_headline_material = 2131623976;

        public final static int abc_font_family_body_2_material = 2131623969;

        public final static int abc_font_family_button_material = 2131623970;

        public final static int abc_font_family_menu_material = 2131623977;

        public final static int abc_font_family_display_3_material = 2131623974;

        public final static int abc_font_family_display_4_material = 2131623975;

        public final static int abc_font_family_display_1_material = 2131623972;

        public final static int abc_font_family_display_2_material = 2131623973;

        public final static int abc_font_family_body_1_material = 2131623968;

        public final static int plugin_no_perm_file = 2131624147;
        public final static int plugin_no_perm = 2131624146;

        static {
            // A blank static final must be assigned exactly once here. Removing this line, or
            // assigning it twice, fails compilation.
            plugin_ble_perm_no = 2131624141;
        }
    }
}
