/*
 * Holds a flat table of named int constants and nothing else: no methods and no state. Each field
 * is public static final and set from a literal, so Java treats it as a compile-time constant and
 * copies its value into every class that reads it. Editing a value here therefore changes nothing
 * in callers that are already compiled until they are rebuilt. Values rise from top to bottom, but
 * not by one everywhere, so no value should be worked out from another by adding an offset.
 */
package com.google.android.material;

/**
 * Declared final, so no subclass can add or shadow constants. Callers read the fields statically
 * and never need an instance.
 */
public final class DrawableIds {

    /**
     * This is the lowest value in the table. From here through
     * abc_spinner_textfield_background_material, each constant is exactly one more than the one
     * before it: 63 fields covering 2131230772 to 2131230834.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230772;

    public static final int abc_action_bar_item_background_material = 2131230773;

    public static final int abc_btn_borderless_material = 2131230774;

    public static final int abc_btn_check_material = 2131230775;

    /**
     * Sits one above abc_btn_check_material (2131230775 + 1 = 2131230776). That adjacency holds
     * only inside a consecutive run and must not be assumed across the breaks noted further down.
     */
    public static final int abc_btn_check_material_anim = 2131230776;

    public static final int abc_btn_check_to_on_mtrl_000 = 2131230777;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131230778;

    public static final int abc_btn_colored_material = 2131230779;

    public static final int abc_btn_default_mtrl_shape = 2131230780;

    public static final int abc_btn_radio_material = 2131230781;

    public static final int abc_btn_radio_material_anim = 2131230782;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230783;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230784;

    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230785;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230786;

    public static final int abc_cab_background_internal_bg = 2131230787;

    public static final int abc_cab_background_top_material = 2131230788;

    public static final int abc_cab_background_top_mtrl_alpha = 2131230789;

    public static final int abc_control_background_material = 2131230790;

    public static final int abc_dialog_material_background = 2131230791;

    public static final int abc_edit_text_material = 2131230792;

    public static final int abc_ic_ab_back_material = 2131230793;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230794;

    public static final int abc_ic_clear_material = 2131230795;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230796;

    public static final int abc_ic_go_search_api_material = 2131230797;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230798;

    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230799;

    public static final int abc_ic_menu_overflow_material = 2131230800;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230801;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230802;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131230803;

    public static final int abc_ic_search_api_material = 2131230804;

    public static final int abc_ic_voice_search_api_material = 2131230805;

    public static final int abc_item_background_holo_dark = 2131230806;

    public static final int abc_item_background_holo_light = 2131230807;

    public static final int abc_list_divider_material = 2131230808;

    public static final int abc_list_divider_mtrl_alpha = 2131230809;

    public static final int abc_list_focused_holo = 2131230810;

    public static final int abc_list_longpressed_holo = 2131230811;

    public static final int abc_list_pressed_holo_dark = 2131230812;

    public static final int abc_list_pressed_holo_light = 2131230813;

    public static final int abc_list_selector_background_transition_holo_dark = 2131230814;

    public static final int abc_list_selector_background_transition_holo_light = 2131230815;

    public static final int abc_list_selector_disabled_holo_dark = 2131230816;

    public static final int abc_list_selector_disabled_holo_light = 2131230817;

    public static final int abc_list_selector_holo_dark = 2131230818;

    public static final int abc_list_selector_holo_light = 2131230819;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230820;

    public static final int abc_popup_background_mtrl_mult = 2131230821;

    public static final int abc_ratingbar_indicator_material = 2131230822;

    public static final int abc_ratingbar_material = 2131230823;

    public static final int abc_ratingbar_small_material = 2131230824;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230825;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230826;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230827;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131230828;

    public static final int abc_scrubber_track_mtrl_alpha = 2131230829;

    public static final int abc_seekbar_thumb_material = 2131230830;

    public static final int abc_seekbar_tick_mark_material = 2131230831;

    public static final int abc_seekbar_track_material = 2131230832;

    public static final int abc_spinner_mtrl_am_alpha = 2131230833;

    public static final int abc_spinner_textfield_background_material = 2131230834;

    /**
     * The values jump from 2131230834 to 2131230837, so 2131230835 and 2131230836 match no field
     * here. Code that walks ids by incrementing would reach values that have no name in this
     * class.
     */
    public static final int abc_switch_thumb_material = 2131230837;

    public static final int abc_switch_track_mtrl_alpha = 2131230838;

    public static final int abc_tab_indicator_material = 2131230839;

    public static final int abc_tab_indicator_mtrl_alpha = 2131230840;

    public static final int abc_text_cursor_material = 2131230841;

    /**
     * The values 2131230842 through 2131230844 are skipped after abc_text_cursor_material. The run
     * then resumes and rises by one through avd_show_password at 2131230852.
     */
    public static final int abc_textfield_activated_mtrl_alpha = 2131230845;

    public static final int abc_textfield_default_mtrl_alpha = 2131230846;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230847;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131230848;

    public static final int abc_textfield_search_material = 2131230849;

    public static final int abc_vector_test = 2131230850;

    public static final int avd_hide_password = 2131230851;

    public static final int avd_show_password = 2131230852;

    /**
     * The value jumps by eight from avd_show_password (2131230852 to 2131230860). The eight btn_
     * fields that follow run consecutively up to 2131230867.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230860;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230861;

    public static final int btn_checkbox_unchecked_mtrl = 2131230862;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230863;

    public static final int btn_radio_off_mtrl = 2131230864;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131230865;

    public static final int btn_radio_on_mtrl = 2131230866;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131230867;

    /**
     * This is the largest jump so far, from 2131230867 to 2131230926, leaving 58 values unnamed
     * here. The five design_ fields from this one on are consecutive.
     */
    public static final int design_fab_background = 2131230926;

    public static final int design_ic_visibility = 2131230927;

    public static final int design_ic_visibility_off = 2131230928;

    public static final int design_password_eye = 2131230929;

    public static final int design_snackbar_background = 2131230930;

    /**
     * From here to the m3_ block the values are scattered: 2131230950, then 2131230959, then a run
     * from 2131230962 to 2131230968.
     */
    public static final int ic_clock_black_24dp = 2131230950;

    public static final int ic_keyboard_black_24dp = 2131230959;

    public static final int ic_m3_chip_check = 2131230962;

    public static final int ic_m3_chip_checked_circle = 2131230963;

    public static final int ic_m3_chip_close = 2131230964;

    public static final int ic_mtrl_checked_circle = 2131230965;

    public static final int ic_mtrl_chip_checked_black = 2131230966;

    public static final int ic_mtrl_chip_checked_circle = 2131230967;

    public static final int ic_mtrl_chip_close_circle = 2131230968;

    /**
     * The m3_ and material_ fields form one unbroken run from 2131230988 to 2131231005.
     */
    public static final int m3_appbar_background = 2131230988;

    public static final int m3_popupmenu_background_overlay = 2131230989;

    public static final int m3_radiobutton_ripple = 2131230990;

    public static final int m3_selection_control_ripple = 2131230991;

    public static final int m3_tabs_background = 2131230992;

    public static final int m3_tabs_line_indicator = 2131230993;

    public static final int m3_tabs_rounded_line_indicator = 2131230994;

    public static final int m3_tabs_transparent_background = 2131230995;

    public static final int material_cursor_drawable = 2131230996;

    public static final int material_ic_calendar_black_24dp = 2131230997;

    public static final int material_ic_clear_black_24dp = 2131230998;

    public static final int material_ic_edit_black_24dp = 2131230999;

    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231000;

    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231001;

    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231002;

    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231003;

    public static final int material_ic_menu_arrow_down_black_24dp = 2131231004;

    public static final int material_ic_menu_arrow_up_black_24dp = 2131231005;

    /**
     * A new run starts at 2131231013 and continues without a break through navigation_empty_icon
     * and on to notification_action_background at 2131231024.
     */
    public static final int mtrl_dialog_background = 2131231013;

    public static final int mtrl_dropdown_arrow = 2131231014;

    public static final int mtrl_ic_arrow_drop_down = 2131231015;

    public static final int mtrl_ic_arrow_drop_up = 2131231016;

    public static final int mtrl_ic_cancel = 2131231017;

    public static final int mtrl_ic_error = 2131231018;

    public static final int mtrl_navigation_bar_item_background = 2131231019;

    public static final int mtrl_popupmenu_background = 2131231020;

    public static final int mtrl_popupmenu_background_overlay = 2131231021;

    public static final int mtrl_tabs_default_indicator = 2131231022;

    public static final int navigation_empty_icon = 2131231023;

    public static final int notification_action_background = 2131231024;

    /**
     * The value 2131231025 is skipped, so notification_action_background and notification_bg are
     * two apart rather than one. The fields after this one run consecutively to 2131231036.
     */
    public static final int notification_bg = 2131231026;

    public static final int notification_bg_low = 2131231027;

    public static final int notification_bg_low_normal = 2131231028;

    public static final int notification_bg_low_pressed = 2131231029;

    public static final int notification_bg_normal = 2131231030;

    public static final int notification_bg_normal_pressed = 2131231031;

    public static final int notification_icon_background = 2131231032;

    public static final int notification_template_icon_bg = 2131231033;

    public static final int notification_template_icon_low_bg = 2131231034;

    public static final int notification_tile_bg = 2131231035;

    public static final int notify_panel_notification_icon_bg = 2131231036;

    /**
     * The values jump from 2131231036 to 2131231298. The table as a whole spans 537 values,
     * 2131230772 to 2131231308, but names only 142 of them.
     */
    public static final int test_custom_background = 2131231298;

    public static final int tooltip_frame_dark = 2131231307;

    public static final int tooltip_frame_light = 2131231308;
}
