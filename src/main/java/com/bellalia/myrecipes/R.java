package com.bellalia.myrecipes;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f040002;
        public static int lavender_40 = 0x7f040010;
        public static int lavender_60 = 0x7f040011;
        public static int lavender_80 = 0x7f040012;
        public static int lavender_dark = 0x7f040013;
        public static int light_green_40 = 0x7f040014;
        public static int light_green_60 = 0x7f040015;
        public static int light_green_80 = 0x7f040016;
        public static int light_green_dark = 0x7f040017;
        public static int white = 0x7f04001c;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f06001d;
        public static int ic_launcher_foreground = 0x7f06001e;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
        private mipmap() {}
    }

    public static final class string {
        public static int add = 0x7f0b0000;
        public static int add_recipe = 0x7f0b0001;
        public static int add_recipe_hint = 0x7f0b0002;
        public static int add_to_favorites = 0x7f0b0003;
        public static int add_to_favorites_hint = 0x7f0b0004;
        public static int already_have_account = 0x7f0b0005;
        public static int app_name = 0x7f0b0007;
        public static int avatar = 0x7f0b0008;
        public static int back = 0x7f0b0009;
        public static int back_button = 0x7f0b000a;
        public static int back_to_login = 0x7f0b000b;
        public static int calories = 0x7f0b0013;
        public static int cancel = 0x7f0b0014;
        public static int carbs = 0x7f0b0015;
        public static int categories = 0x7f0b0016;
        public static int category_baking = 0x7f0b0017;
        public static int category_breakfasts = 0x7f0b0018;
        public static int category_drinks = 0x7f0b0019;
        public static int category_hot_dishes = 0x7f0b001a;
        public static int category_other = 0x7f0b001b;
        public static int category_snacks = 0x7f0b001c;
        public static int category_soups = 0x7f0b001d;
        public static int category_sweet = 0x7f0b001e;
        public static int choose_from_popular = 0x7f0b001f;
        public static int clear_all = 0x7f0b0020;
        public static int clear_history = 0x7f0b0021;
        public static int clear_search = 0x7f0b0022;
        public static int click_to_watch_video = 0x7f0b0023;
        public static int close = 0x7f0b0024;
        public static int confirm_password = 0x7f0b0039;
        public static int cooked = 0x7f0b003a;
        public static int cooked_at = 0x7f0b003b;
        public static int cooking_history = 0x7f0b003c;
        public static int cooking_history_desc = 0x7f0b003d;
        public static int cooking_history_empty = 0x7f0b003e;
        public static int cooking_history_title = 0x7f0b003f;
        public static int cooking_method = 0x7f0b0040;
        public static int cooking_time = 0x7f0b0041;
        public static int create_account = 0x7f0b0042;
        public static int create_account_button = 0x7f0b0043;
        public static int create_account_title = 0x7f0b0044;
        public static int create_via_google = 0x7f0b0045;
        public static int cuisine_all = 0x7f0b0046;
        public static int cuisine_american = 0x7f0b0047;
        public static int cuisine_chinese = 0x7f0b0048;
        public static int cuisine_french = 0x7f0b0049;
        public static int cuisine_georgian = 0x7f0b004a;
        public static int cuisine_indian = 0x7f0b004b;
        public static int cuisine_italian = 0x7f0b004c;
        public static int cuisine_japanese = 0x7f0b004d;
        public static int cuisine_mexican = 0x7f0b004e;
        public static int cuisine_nationality = 0x7f0b004f;
        public static int cuisine_other = 0x7f0b0050;
        public static int cuisine_russian = 0x7f0b0051;
        public static int cuisine_turkish = 0x7f0b0052;
        public static int cuisine_ukrainian = 0x7f0b0053;
        public static int cuisine_uzbek = 0x7f0b0054;
        public static int decrease = 0x7f0b0055;
        public static int dishes = 0x7f0b0058;
        public static int drinks = 0x7f0b0059;
        public static int email = 0x7f0b005b;
        public static int english = 0x7f0b005c;
        public static int enter_email = 0x7f0b005d;
        public static int enter_ingredients_placeholder = 0x7f0b005e;
        public static int enter_name = 0x7f0b005f;
        public static int enter_name_error = 0x7f0b0060;
        public static int enter_password = 0x7f0b0061;
        public static int enter_password_error = 0x7f0b0062;
        public static int entries_count = 0x7f0b0063;
        public static int failed_to_load_image = 0x7f0b0064;
        public static int failed_to_open_video = 0x7f0b0065;
        public static int fats = 0x7f0b0066;
        public static int favorite_recipes = 0x7f0b0067;
        public static int favorite_recipes_desc = 0x7f0b0068;
        public static int favorites = 0x7f0b0069;
        public static int forgot_password = 0x7f0b006a;
        public static int gemini_api_error_message = 0x7f0b006b;
        public static int gemini_api_error_ok = 0x7f0b006c;
        public static int gemini_api_error_title = 0x7f0b006d;
        public static int google_signin_error = 0x7f0b006e;
        public static int grams = 0x7f0b006f;
        public static int hide_password = 0x7f0b0070;
        public static int increase = 0x7f0b0072;
        public static int ingredients = 0x7f0b0074;
        public static int ingredients_history = 0x7f0b0075;
        public static int kbju_per_100g = 0x7f0b0076;
        public static int kbju_per_portion = 0x7f0b0077;
        public static int kbju_title = 0x7f0b0078;
        public static int kcal = 0x7f0b0079;
        public static int language = 0x7f0b007a;
        public static int login = 0x7f0b007b;
        public static int login_by_email = 0x7f0b007c;
        public static int login_by_google = 0x7f0b007d;
        public static int login_error = 0x7f0b007e;
        public static int login_tab = 0x7f0b007f;
        public static int login_to_account = 0x7f0b0080;
        public static int login_to_save = 0x7f0b0081;
        public static int login_to_use_profile = 0x7f0b0082;
        public static int logo = 0x7f0b0083;
        public static int mark_as_cooked = 0x7f0b00bd;
        public static int mark_cooked_hint = 0x7f0b00be;
        public static int min_6_chars = 0x7f0b00bf;
        public static int most_popular_recipes = 0x7f0b00c0;
        public static int my_recipes = 0x7f0b00c1;
        public static int my_recipes_desc = 0x7f0b00c2;
        public static int my_recipes_desc_screen = 0x7f0b00c3;
        public static int my_recipes_title = 0x7f0b00c4;
        public static int my_recipes_title_screen = 0x7f0b00c5;
        public static int name = 0x7f0b00c6;
        public static int no_account = 0x7f0b00c8;
        public static int no_added_recipes = 0x7f0b00c9;
        public static int no_favorites = 0x7f0b00ca;
        public static int no_recipes = 0x7f0b00cb;
        public static int no_recipes_found = 0x7f0b00cc;
        public static int normal_list = 0x7f0b00cd;
        public static int not_authorized = 0x7f0b00ce;
        public static int odnoklassniki = 0x7f0b00d0;
        public static int other_app = 0x7f0b00d1;
        public static int password = 0x7f0b00d2;
        public static int password_min_length = 0x7f0b00d3;
        public static int password_recovery = 0x7f0b00d4;
        public static int password_reset_error = 0x7f0b00d5;
        public static int passwords_dont_match = 0x7f0b00d6;
        public static int popular_recipes = 0x7f0b00d7;
        public static int popular_recipes_desc = 0x7f0b00d8;
        public static int popular_recipes_not_found = 0x7f0b00d9;
        public static int portion = 0x7f0b00da;
        public static int portions = 0x7f0b00db;
        public static int profile = 0x7f0b00dc;
        public static int proteins = 0x7f0b00dd;
        public static int recalculated_for_servings = 0x7f0b00e0;
        public static int recipe_added_to_history = 0x7f0b00e1;
        public static int recipes = 0x7f0b00e2;
        public static int recipes_count = 0x7f0b00e3;
        public static int register = 0x7f0b00e4;
        public static int register_tab = 0x7f0b00e5;
        public static int registration_error = 0x7f0b00e6;
        public static int remove = 0x7f0b00e7;
        public static int remove_from_favorites = 0x7f0b00e8;
        public static int remove_from_history = 0x7f0b00e9;
        public static int repeat_password = 0x7f0b00ea;
        public static int russian = 0x7f0b00eb;
        public static int search_by_ingredients = 0x7f0b00ec;
        public static int search_placeholder = 0x7f0b00ed;
        public static int search_recipes = 0x7f0b00ee;
        public static int sections = 0x7f0b00ef;
        public static int send_instructions = 0x7f0b00f1;
        public static int separate_dishes_drinks = 0x7f0b00f2;
        public static int separate_dishes_drinks_desc = 0x7f0b00f3;
        public static int separate_types = 0x7f0b00f4;
        public static int servings = 0x7f0b00f5;
        public static int servings_count = 0x7f0b00f6;
        public static int settings = 0x7f0b00f7;
        public static int settings_desc = 0x7f0b00f8;
        public static int share = 0x7f0b00f9;
        public static int share_recipe = 0x7f0b00fa;
        public static int shopping_list = 0x7f0b00fb;
        public static int show_kbju = 0x7f0b00fc;
        public static int show_password = 0x7f0b00fd;
        public static int show_recipes = 0x7f0b00fe;
        public static int sign_in_via = 0x7f0b00ff;
        public static int sign_out = 0x7f0b0100;
        public static int statistics = 0x7f0b0104;
        public static int time = 0x7f0b0109;
        public static int total_cooked = 0x7f0b010c;
        public static int video_tutorial = 0x7f0b010d;
        public static int vk = 0x7f0b010e;
        private string() {}
    }

    public static final class style {
        public static int Theme_MyRecipes = 0x7f0c000a;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
        private xml() {}
    }
}
