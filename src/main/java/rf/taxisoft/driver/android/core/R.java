package rf.taxisoft.driver.android.core;

public final class R {
    private R() {}

    public static final class string {
        public static int account_money_not_enough = 0x7f10001b;
        public static int app_name = 0x7f100023;
        public static int error_action_approve_photo = 0x7f1002b4;
        public static int error_action_address_search = 0x7f1002b2;
        public static int error_action_address_tags = 0x7f1002b3;
        public static int error_action_arrival_time = 0x7f1002b5;
        public static int error_action_balance = 0x7f1002b6;
        public static int error_action_call_client = 0x7f1002b7;
        public static int error_action_call_operator = 0x7f1002b8;
        public static int error_action_cancel_order = 0x7f1002b9;
        public static int error_action_client_money = 0x7f1002ba;
        public static int error_action_confirm_order = 0x7f1002bb;
        public static int error_action_curb = 0x7f1002bc;
        public static int error_action_driver_info = 0x7f1002bd;
        public static int error_action_driver_option = 0x7f1002be;
        public static int error_action_finish_order = 0x7f1002bf;
        public static int error_action_goodbye = 0x7f1002c0;
        public static int error_action_help = 0x7f1002c1;
        public static int error_action_markup_add = 0x7f1002c2;
        public static int error_action_markup_remove = 0x7f1002c3;
        public static int error_action_order_left = 0x7f1002c4;
        public static int error_action_order_state = 0x7f1002c5;
        public static int error_action_phrases = 0x7f1002c6;
        public static int error_action_promise_payment = 0x7f1002c7;
        public static int error_action_push_token = 0x7f1002c8;
        public static int error_action_referrals = 0x7f1002c9;
        public static int error_action_route = 0x7f1002ca;
        public static int error_action_shift_end = 0x7f1002cb;
        public static int error_action_shift_load = 0x7f1002cc;
        public static int error_action_shift_pause = 0x7f1002cd;
        public static int error_action_shift_resume = 0x7f1002ce;
        public static int error_action_shift_start = 0x7f1002cf;
        public static int error_action_transactions = 0x7f1002d0;
        public static int error_action_zone = 0x7f1002d1;
        public static int sound_event_new_message = 0x7f10086e;
        public static int sound_event_new_order = 0x7f10086f;
        public static int sound_event_order_assigned = 0x7f100870;
        public static int sound_event_order_unassigned = 0x7f100871;
        public static int sound_event_orders_updated = 0x7f100872;
        public static int sound_name_none = 0x7f100876;
        public static int sound_name_neworder = 0x7f100875;
        public static int sound_name_ordersupdated = 0x7f100877;
        public static int state_confirm = 0x7f10087e;
        public static int state_confirm_command = 0x7f10087f;
        public static int state_finish = 0x7f100880;
        public static int state_finish_command = 0x7f100881;
        public static int state_left = 0x7f100883;
        public static int state_left_command = 0x7f100884;
        public static int state_loading = 0x7f100885;
        public static int state_none = 0x7f100886;
        public static int state_onspot = 0x7f100889;
        public static int state_onspot_command = 0x7f10088a;
        public static int state_payment = 0x7f10088b;
        public static int state_payment_command = 0x7f10088c;
        public static int state_ride = 0x7f10088f;
        public static int state_ride_command = 0x7f100890;
        public static int state_unknown = 0x7f100892;
        public static int tariff_by_distance = 0x7f10089c;
        public static int tariff_by_time = 0x7f10089d;
        public static int tariff_fixed = 0x7f10089e;
        public static int tariff_precalc = 0x7f1008a4;

        private string() {}
    }

    public static final class raw {
        public static int bc_assigned = 0x7f0f0000;
        public static int bc_call = 0x7f0f0001;
        public static int bc_message = 0x7f0f0002;
        public static int bc_offer = 0x7f0f0003;
        public static int listupdated = 0x7f0f0005;
        public static int msg_sound_beep = 0x7f0f0007;
        public static int msg_sound_bell = 0x7f0f0008;
        public static int msg_sound_drop = 0x7f0f0009;
        public static int msg_sound_melody = 0x7f0f000a;
        public static int neworder = 0x7f0f000b;
        public static int order_sound_chime = 0x7f0f000c;
        public static int order_sound_loud = 0x7f0f000d;
        public static int order_sound_phone = 0x7f0f000e;
        public static int order_sound_siren = 0x7f0f000f;

        private raw() {}
    }
}
