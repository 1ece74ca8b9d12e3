package com.zalvarix.dsnana;

/**
 * Resource identifiers for the app. Nested classes are final; their
 * constructors are private so they cannot be instantiated.
 */
public final class R {

    private R() {
    }

    public static final class array {
        public static int movement_control_modes = 2130903040;
        public static int render_scales = 2130903041;
        public static int upscaler_methods = 2130903042;

        private array() {
        }
    }

    public static final class id {
        public static int btnA = 2131296344;
        public static int btnAddBreakpoint = 2131296345;
        public static int btnAddWatch = 2131296346;
        public static int btnB = 2131296347;
        public static int btnChooseFolder = 2131296348;
        public static int btnContinue = 2131296349;
        public static int btnDebugger = 2131296350;
        public static int btnFastForward = 2131296351;
        public static int btnFirstScan = 2131296352;
        public static int btnL = 2131296353;
        public static int btnMemGo = 2131296354;
        public static int btnMemNext = 2131296355;
        public static int btnMemPrev = 2131296356;
        public static int btnNextScan = 2131296357;
        public static int btnPause = 2131296358;
        public static int btnR = 2131296359;
        public static int btnResetScan = 2131296360;
        public static int btnSelect = 2131296361;
        public static int btnSettings = 2131296362;
        public static int btnStart = 2131296363;
        public static int btnStop = 2131296364;
        public static int btnUtilityToggle = 2131296365;
        public static int btnX = 2131296366;
        public static int btnY = 2131296367;
        public static int checkIcon = 2131296377;
        public static int colorItemRoot = 2131296387;
        public static int colorLabel = 2131296388;
        public static int colorSwatch = 2131296389;
        public static int controlBar = 2131296396;
        public static int debugPager = 2131296405;
        public static int debugTabs = 2131296406;
        public static int debugToolbar = 2131296407;
        public static int dpadMove = 2131296425;
        public static int etMemAddr = 2131296444;
        public static int etPrimaryDns = 2131296445;
        public static int etSearchValue = 2131296446;
        public static int etSecondaryDns = 2131296447;
        public static int faceButtonsGroup = 2131296451;
        public static int icFastForward = 2131296480;
        public static int icPause = 2131296481;
        public static int icUtilityToggle = 2131296482;
        public static int ivLogo = 2131296495;
        public static int ivRomIcon = 2131296496;
        public static int ndsScreen = 2131296575;
        public static int pausedBanner = 2131296610;
        public static int pausedDivider = 2131296611;
        public static int rowAccent = 2131296630;
        public static int rvBreakpoints = 2131296632;
        public static int rvColors = 2131296633;
        public static int rvMemory = 2131296634;
        public static int rvRoms = 2131296635;
        public static int rvSearchResults = 2131296636;
        public static int rvWatch = 2131296637;
        public static int shaderBackground = 2131296661;
        public static int spinCompareType = 2131296675;
        public static int spinValueType = 2131296676;
        public static int spinnerMovementControls = 2131296677;
        public static int spinnerRenderScale = 2131296678;
        public static int spinnerUpscalerMethod = 2131296679;
        public static int startSelectGroup = 2131296691;
        public static int stickMove = 2131296696;
        public static int switchAutoHideControlsWithController = 2131296701;
        public static int switchDiagnostics = 2131296702;
        public static int switchFloatingMiniScreen = 2131296703;
        public static int switchHideOnScreenControls = 2131296704;
        public static int switchLiveTransport = 2131296705;
        public static int throttlePad = 2131296736;
        public static int toolbar = 2131296742;
        public static int tvBpAddr = 2131296754;
        public static int tvBpDelete = 2131296755;
        public static int tvDiagnostics = 2131296756;
        public static int tvEmptyState = 2131296757;
        public static int tvFps = 2131296758;
        public static int tvHexRow = 2131296759;
        public static int tvPausedAt = 2131296760;
        public static int tvRegisters = 2131296761;
        public static int tvResultAddr = 2131296762;
        public static int tvResultValue = 2131296763;
        public static int tvResultWatch = 2131296764;
        public static int tvRomFolderPath = 2131296765;
        public static int tvRomName = 2131296766;
        public static int tvRomsLabel = 2131296767;
        public static int tvScanStatus = 2131296768;
        public static int tvWatchAddr = 2131296769;
        public static int tvWatchDelete = 2131296770;
        public static int tvWatchLabel = 2131296771;
        public static int tvWatchValue = 2131296772;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_debugger = 2131492892;
        public static int activity_emulator = 2131492893;
        public static int activity_main = 2131492894;
        public static int activity_settings = 2131492895;
        public static int bottom_sheet_accent_picker = 2131492896;
        public static int bottom_sheet_settings = 2131492897;
        public static int fragment_dbg_breakpoints = 2131492914;
        public static int fragment_dbg_memory = 2131492915;
        public static int fragment_dbg_search = 2131492916;
        public static int fragment_dbg_watch = 2131492917;
        public static int item_accent_color = 2131492918;
        public static int item_cartridge = 2131492919;
        public static int item_dbg_breakpoint = 2131492920;
        public static int item_dbg_hex_row = 2131492921;
        public static int item_dbg_search_result = 2131492922;
        public static int item_dbg_watch = 2131492923;
        public static int item_rom = 2131492924;

        private layout() {
        }
    }

    public static final class anim {
        public static int slide_in_left = 2130772012;
        public static int slide_in_right = 2130772013;
        public static int slide_out_left = 2130772014;
        public static int slide_out_right = 2130772015;

        private anim() {
        }
    }

    public static final class string {
        public static int accent_color = 2131755035;
        public static int accent_color_summary = 2131755036;
        public static int app_name = 2131755038;
        public static int auto_hide_controls_with_controller = 2131755040;
        public static int auto_hide_controls_with_controller_summary = 2131755041;
        public static int change_folder = 2131755055;
        public static int choose_roms_folder = 2131755059;
        public static int diagnostics_hot_audio = 2131755061;
        public static int diagnostics_hot_copy = 2131755062;
        public static int diagnostics_hot_emu = 2131755063;
        public static int diagnostics_hot_upload = 2131755064;
        public static int diagnostics_line_1 = 2131755065;
        public static int diagnostics_line_2 = 2131755066;
        public static int diagnostics_line_3 = 2131755067;
        public static int diagnostics_line_4 = 2131755068;
        public static int diagnostics_overlay = 2131755069;
        public static int diagnostics_overlay_summary = 2131755070;
        public static int ds_dns_servers = 2131755071;
        public static int ds_dns_servers_summary = 2131755072;
        public static int edit_screen_layout = 2131755073;
        public static int edit_screen_layout_summary = 2131755074;
        public static int emulator_settings = 2131755075;
        public static int floating_bottom_screen = 2131755081;
        public static int floating_bottom_screen_summary = 2131755082;
        public static int fps_format = 2131755083;
        public static int hide_on_screen_controls = 2131755085;
        public static int hide_on_screen_controls_summary = 2131755086;
        public static int layout_saved = 2131755089;
        public static int live_transport = 2131755090;
        public static int live_transport_permission_denied = 2131755091;
        public static int live_transport_summary = 2131755092;
        public static int load_rom = 2131755093;
        public static int more_controls = 2131755132;
        public static int movement_controls = 2131755133;
        public static int movement_controls_summary = 2131755134;
        public static int no_folder_selected = 2131755197;
        public static int no_rom_loaded = 2131755198;
        public static int no_roms_found = 2131755199;
        public static int pause = 2131755205;
        public static int primary_dns = 2131755206;
        public static int recent = 2131755207;
        public static int render_scale = 2131755208;
        public static int render_scale_summary = 2131755209;
        public static int resume = 2131755210;
        public static int rom_load_failed = 2131755211;
        public static int roms_label = 2131755212;
        public static int save_layout = 2131755213;
        public static int secondary_dns = 2131755218;
        public static int select_button = 2131755219;
        public static int settings = 2131755220;
        public static int start_button = 2131755223;
        public static int start_emulator_to_edit = 2131755224;
        public static int stop = 2131755226;
        public static int tagline = 2131755227;
        public static int upscaler_method = 2131755228;
        public static int upscaler_method_summary = 2131755229;
        public static int virtual_joystick = 2131755230;
        public static int virtual_joystick_summary = 2131755231;

        private string() {
        }
    }

    public static final class style {
        public static int ShapeAppearance_Dsnana_BottomSheet = 2131820885;
        public static int Theme_Dsnana = 2131821096;
        public static int Theme_Dsnana_Blue = 2131821097;
        public static int Theme_Dsnana_BottomSheet = 2131821098;
        public static int Theme_Dsnana_Cyan = 2131821099;
        public static int Theme_Dsnana_Emulator = 2131821100;
        public static int Theme_Dsnana_Green = 2131821101;
        public static int Theme_Dsnana_Orange = 2131821102;
        public static int Theme_Dsnana_Pink = 2131821103;
        public static int Theme_Dsnana_Purple = 2131821104;
        public static int Widget_Dsnana_BottomSheet = 2131821379;
        public static int Widget_Dsnana_Button = 2131821380;
        public static int Widget_Dsnana_Button_Outlined = 2131821381;
        public static int Widget_Dsnana_Button_Text = 2131821382;
        public static int Widget_Dsnana_Card = 2131821383;

        private style() {
        }
    }

    public static final class drawable {
        public static int bottom_sheet_handle = 2131230841;
        public static int card_ripple_bg = 2131230850;
        public static int cartridge_notch = 2131230851;
        public static int circle_button_bg = 2131230852;
        public static int color_item_bg = 2131230853;
        public static int color_swatch_circle = 2131230854;
        public static int ds_icon_frame = 2131230860;
        public static int fps_badge_bg = 2131230861;
        public static int ic_launcher_background = 2131230872;
        public static int ic_launcher_foreground = 2131230873;
        public static int screen_bezel = 2131230954;
        public static int shine_animated = 2131230955;
        public static int shine_border = 2131230956;
        public static int shine_gradient = 2131230957;
        public static int shine_highlight = 2131230958;
        public static int shine_rotate = 2131230959;
        public static int transgenics = 2131230963;
        public static int virtual_button_bg = 2131230964;
        public static int virtual_pill_bg = 2131230965;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int accent_blue = 2131099674;
        public static int accent_blue_bg = 2131099675;
        public static int accent_blue_dim = 2131099676;
        public static int accent_cyan = 2131099677;
        public static int accent_cyan_bg = 2131099678;
        public static int accent_cyan_dim = 2131099679;
        public static int accent_green = 2131099680;
        public static int accent_green_bg = 2131099681;
        public static int accent_green_dim = 2131099682;
        public static int accent_orange = 2131099685;
        public static int accent_orange_bg = 2131099686;
        public static int accent_orange_dim = 2131099687;
        public static int accent_pink = 2131099688;
        public static int accent_pink_bg = 2131099689;
        public static int accent_pink_dim = 2131099690;
        public static int accent_purple = 2131099691;
        public static int accent_purple_bg = 2131099692;
        public static int accent_purple_dim = 2131099693;
        public static int black = 2131099700;
        public static int divider = 2131099757;
        public static int divider_subtle = 2131099758;
        public static int purple_200 = 2131100399;
        public static int purple_500 = 2131100400;
        public static int purple_700 = 2131100401;
        public static int screen_bezel = 2131100404;
        public static int screen_gap = 2131100405;
        public static int surface_card = 2131100410;
        public static int surface_dark = 2131100411;
        public static int surface_darkest = 2131100412;
        public static int surface_elevated = 2131100413;
        public static int surface_overlay = 2131100414;
        public static int teal_200 = 2131100421;
        public static int teal_700 = 2131100422;
        public static int text_disabled = 2131100423;
        public static int text_primary = 2131100424;
        public static int text_secondary = 2131100425;
        public static int text_tertiary = 2131100426;
        public static int white = 2131100429;

        private color() {
        }
    }

    public static final class transition {
        public static int cartridge_launch = 2131951616;

        private transition() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }
}
