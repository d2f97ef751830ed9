package com.prirebex.mobile;

public final class R {

  private R() {}

  public static final class color {
    private color() {}


    public static int colorPrimary = 0x7f050031;


    public static int colorPrimaryDark = 0x7f050032;


    public static int iconBackground = 0x7f050063;


    public static int splashscreen_background = 0x7f0503b3;
  }

  public static final class drawable {
    private drawable() {}


    public static int __node_modules_pnpm_exporouter5507_patch_hash5fdaabf210bbfaaea1f792c2d08bc4afbf26127a097080be6dbbc069e_45e912c1b8f7b0c6b19e63f4ccc8b8d4_node_modules_exporouter_assets_arrow_down = 0x7f070028;


    public static int __node_modules_pnpm_exporouter5507_patch_hash5fdaabf210bbfaaea1f792c2d08bc4afbf26127a097080be6dbbc069e_45e912c1b8f7b0c6b19e63f4ccc8b8d4_node_modules_exporouter_assets_error = 0x7f070029;


    public static int __node_modules_pnpm_exporouter5507_patch_hash5fdaabf210bbfaaea1f792c2d08bc4afbf26127a097080be6dbbc069e_45e912c1b8f7b0c6b19e63f4ccc8b8d4_node_modules_exporouter_assets_file = 0x7f07002a;


    public static int __node_modules_pnpm_exporouter5507_patch_hash5fdaabf210bbfaaea1f792c2d08bc4afbf26127a097080be6dbbc069e_45e912c1b8f7b0c6b19e63f4ccc8b8d4_node_modules_exporouter_assets_forward = 0x7f07002b;


    public static int __node_modules_pnpm_exporouter5507_patch_hash5fdaabf210bbfaaea1f792c2d08bc4afbf26127a097080be6dbbc069e_45e912c1b8f7b0c6b19e63f4ccc8b8d4_node_modules_exporouter_assets_pkg = 0x7f07002c;


    public static int __node_modules_pnpm_exporouter5507_patch_hash5fdaabf210bbfaaea1f792c2d08bc4afbf26127a097080be6dbbc069e_45e912c1b8f7b0c6b19e63f4ccc8b8d4_node_modules_exporouter_assets_sitemap = 0x7f07002d;


    public static int __node_modules_pnpm_exporouter5507_patch_hash5fdaabf210bbfaaea1f792c2d08bc4afbf26127a097080be6dbbc069e_45e912c1b8f7b0c6b19e63f4ccc8b8d4_node_modules_exporouter_assets_unmatched = 0x7f07002e;


    public static int __node_modules_pnpm_maplibremaplibrereactnative1121_patch_hash5e2cd55e28680374c06a25763ab09fc7521cf_415095d1406a9cd7fe8d1fa91498567f_node_modules_maplibre_maplibrereactnative_lib_module_assets_heading = 0x7f07002f;


    public static int __node_modules_pnpm_reactnavigationelements2911_reactnavigationnative7134_reactnative0832_p_220f685bd0376de99ffc1c5581ea3141_node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f070030;


    public static int __node_modules_pnpm_reactnavigationelements2911_reactnavigationnative7134_reactnative0832_p_220f685bd0376de99ffc1c5581ea3141_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f070031;


    public static int __node_modules_pnpm_reactnavigationelements2911_reactnavigationnative7134_reactnative0832_p_220f685bd0376de99ffc1c5581ea3141_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f070032;


    public static int __node_modules_pnpm_reactnavigationelements2911_reactnavigationnative7134_reactnative0832_p_220f685bd0376de99ffc1c5581ea3141_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f070033;


    public static int __node_modules_pnpm_reactnavigationelements2911_reactnavigationnative7134_reactnative0832_p_220f685bd0376de99ffc1c5581ea3141_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f070034;


    public static int assets_mapground_ghost_0_0_0 = 0x7f070084;


    public static int assets_mapground_ghost_1_0_0 = 0x7f070085;


    public static int assets_mapground_ghost_1_0_1 = 0x7f070086;


    public static int assets_mapground_ghost_1_1_0 = 0x7f070087;


    public static int assets_mapground_ghost_1_1_1 = 0x7f070088;


    public static int assets_mapground_ghost_2_0_0 = 0x7f070089;


    public static int assets_mapground_ghost_2_0_1 = 0x7f07008a;


    public static int assets_mapground_ghost_2_0_2 = 0x7f07008b;


    public static int assets_mapground_ghost_2_0_3 = 0x7f07008c;


    public static int assets_mapground_ghost_2_1_0 = 0x7f07008d;


    public static int assets_mapground_ghost_2_1_1 = 0x7f07008e;


    public static int assets_mapground_ghost_2_1_2 = 0x7f07008f;


    public static int assets_mapground_ghost_2_1_3 = 0x7f070090;


    public static int assets_mapground_ghost_2_2_0 = 0x7f070091;


    public static int assets_mapground_ghost_2_2_1 = 0x7f070092;


    public static int assets_mapground_ghost_2_2_2 = 0x7f070093;


    public static int assets_mapground_ghost_2_2_3 = 0x7f070094;


    public static int assets_mapground_ghost_2_3_0 = 0x7f070095;


    public static int assets_mapground_ghost_2_3_1 = 0x7f070096;


    public static int assets_mapground_ghost_2_3_2 = 0x7f070097;


    public static int assets_mapground_ghost_2_3_3 = 0x7f070098;


    public static int assets_mapground_ghost_3_0_0 = 0x7f070099;


    public static int assets_mapground_ghost_3_0_1 = 0x7f07009a;


    public static int assets_mapground_ghost_3_0_2 = 0x7f07009b;


    public static int assets_mapground_ghost_3_0_3 = 0x7f07009c;


    public static int assets_mapground_ghost_3_0_4 = 0x7f07009d;


    public static int assets_mapground_ghost_3_0_5 = 0x7f07009e;


    public static int assets_mapground_ghost_3_0_6 = 0x7f07009f;


    public static int assets_mapground_ghost_3_0_7 = 0x7f0700a0;


    public static int assets_mapground_ghost_3_1_0 = 0x7f0700a1;


    public static int assets_mapground_ghost_3_1_1 = 0x7f0700a2;


    public static int assets_mapground_ghost_3_1_2 = 0x7f0700a3;


    public static int assets_mapground_ghost_3_1_3 = 0x7f0700a4;


    public static int assets_mapground_ghost_3_1_4 = 0x7f0700a5;


    public static int assets_mapground_ghost_3_1_5 = 0x7f0700a6;


    public static int assets_mapground_ghost_3_1_6 = 0x7f0700a7;


    public static int assets_mapground_ghost_3_1_7 = 0x7f0700a8;


    public static int assets_mapground_ghost_3_2_0 = 0x7f0700a9;


    public static int assets_mapground_ghost_3_2_1 = 0x7f0700aa;


    public static int assets_mapground_ghost_3_2_2 = 0x7f0700ab;


    public static int assets_mapground_ghost_3_2_3 = 0x7f0700ac;


    public static int assets_mapground_ghost_3_2_4 = 0x7f0700ad;


    public static int assets_mapground_ghost_3_2_5 = 0x7f0700ae;


    public static int assets_mapground_ghost_3_2_6 = 0x7f0700af;


    public static int assets_mapground_ghost_3_2_7 = 0x7f0700b0;


    public static int assets_mapground_ghost_3_3_0 = 0x7f0700b1;


    public static int assets_mapground_ghost_3_3_1 = 0x7f0700b2;


    public static int assets_mapground_ghost_3_3_2 = 0x7f0700b3;


    public static int assets_mapground_ghost_3_3_3 = 0x7f0700b4;


    public static int assets_mapground_ghost_3_3_4 = 0x7f0700b5;


    public static int assets_mapground_ghost_3_3_5 = 0x7f0700b6;


    public static int assets_mapground_ghost_3_3_6 = 0x7f0700b7;


    public static int assets_mapground_ghost_3_3_7 = 0x7f0700b8;


    public static int assets_mapground_ghost_3_4_0 = 0x7f0700b9;


    public static int assets_mapground_ghost_3_4_1 = 0x7f0700ba;


    public static int assets_mapground_ghost_3_4_2 = 0x7f0700bb;


    public static int assets_mapground_ghost_3_4_3 = 0x7f0700bc;


    public static int assets_mapground_ghost_3_4_4 = 0x7f0700bd;


    public static int assets_mapground_ghost_3_4_5 = 0x7f0700be;


    public static int assets_mapground_ghost_3_4_6 = 0x7f0700bf;


    public static int assets_mapground_ghost_3_4_7 = 0x7f0700c0;


    public static int assets_mapground_ghost_3_5_0 = 0x7f0700c1;


    public static int assets_mapground_ghost_3_5_1 = 0x7f0700c2;


    public static int assets_mapground_ghost_3_5_2 = 0x7f0700c3;


    public static int assets_mapground_ghost_3_5_3 = 0x7f0700c4;


    public static int assets_mapground_ghost_3_5_4 = 0x7f0700c5;


    public static int assets_mapground_ghost_3_5_5 = 0x7f0700c6;


    public static int assets_mapground_ghost_3_5_6 = 0x7f0700c7;


    public static int assets_mapground_ghost_3_5_7 = 0x7f0700c8;


    public static int assets_mapground_ghost_3_6_0 = 0x7f0700c9;


    public static int assets_mapground_ghost_3_6_1 = 0x7f0700ca;


    public static int assets_mapground_ghost_3_6_2 = 0x7f0700cb;


    public static int assets_mapground_ghost_3_6_3 = 0x7f0700cc;


    public static int assets_mapground_ghost_3_6_4 = 0x7f0700cd;


    public static int assets_mapground_ghost_3_6_5 = 0x7f0700ce;


    public static int assets_mapground_ghost_3_6_6 = 0x7f0700cf;


    public static int assets_mapground_ghost_3_6_7 = 0x7f0700d0;


    public static int assets_mapground_ghost_3_7_0 = 0x7f0700d1;


    public static int assets_mapground_ghost_3_7_1 = 0x7f0700d2;


    public static int assets_mapground_ghost_3_7_2 = 0x7f0700d3;


    public static int assets_mapground_ghost_3_7_3 = 0x7f0700d4;


    public static int assets_mapground_ghost_3_7_4 = 0x7f0700d5;


    public static int assets_mapground_ghost_3_7_5 = 0x7f0700d6;


    public static int assets_mapground_ghost_3_7_6 = 0x7f0700d7;


    public static int assets_mapground_ghost_3_7_7 = 0x7f0700d8;


    public static int assets_onboarding_herowonder = 0x7f0700d9;


    public static int assets_onboarding_notespreview = 0x7f0700da;


    public static int assets_onboarding_scripturepreview = 0x7f0700db;


    public static int assets_splash = 0x7f0700dc;


    public static int ic_launcher_background = 0x7f0700ff;


    public static int rn_edit_text_material = 0x7f07016b;


    public static int splashscreen_logo = 0x7f070171;
  }

  public static final class integer {
    private integer() {}


    public static int react_native_dev_server_port = 0x7f090046;
  }

  public static final class mipmap {
    private mipmap() {}


    public static int ic_launcher = 0x7f0d0000;


    public static int ic_launcher_foreground = 0x7f0d0001;


    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class raw {
    private raw() {}


    public static int __node_modules_pnpm_expogooglefontsmaterialsymbols0427_node_modules_expogooglefonts_materialsymbols_100thin_materialsymbols_100thin = 0x7f0f0000;


    public static int __node_modules_pnpm_expogooglefontsmaterialsymbols0427_node_modules_expogooglefonts_materialsymbols_200extralight_materialsymbols_200extralight = 0x7f0f0001;


    public static int __node_modules_pnpm_expogooglefontsmaterialsymbols0427_node_modules_expogooglefonts_materialsymbols_300light_materialsymbols_300light = 0x7f0f0002;


    public static int __node_modules_pnpm_expogooglefontsmaterialsymbols0427_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f0f0003;


    public static int __node_modules_pnpm_expogooglefontsmaterialsymbols0427_node_modules_expogooglefonts_materialsymbols_500medium_materialsymbols_500medium = 0x7f0f0004;


    public static int __node_modules_pnpm_expogooglefontsmaterialsymbols0427_node_modules_expogooglefonts_materialsymbols_600semibold_materialsymbols_600semibold = 0x7f0f0005;


    public static int __node_modules_pnpm_expogooglefontsmaterialsymbols0427_node_modules_expogooglefonts_materialsymbols_700bold_materialsymbols_700bold = 0x7f0f0006;


    public static int assets_databases_faithionarycore = 0x7f0f0007;


    public static int assets_fonts_cormorantgaramondsemiboldsemibold = 0x7f0f0008;


    public static int assets_fonts_cormorantgaramondvariable = 0x7f0f0009;


    public static int assets_fonts_crimsonproblack = 0x7f0f000a;


    public static int assets_fonts_crimsonprobold = 0x7f0f000b;


    public static int assets_fonts_crimsonproitalicvariable = 0x7f0f000c;


    public static int assets_fonts_crimsonpromedium = 0x7f0f000d;


    public static int assets_fonts_crimsonproregular = 0x7f0f000e;


    public static int assets_fonts_crimsonprosemibold = 0x7f0f000f;


    public static int assets_fonts_dmsansbold = 0x7f0f0010;


    public static int assets_fonts_dmsansextrabold = 0x7f0f0011;


    public static int assets_fonts_dmsansmedium = 0x7f0f0012;


    public static int assets_fonts_dmsansregular = 0x7f0f0013;


    public static int assets_fonts_dmsanssemibold = 0x7f0f0014;


    public static int assets_fonts_dmsansvariable = 0x7f0f0015;


    public static int assets_fonts_glyphs_cormorantgaramonditalic_0255 = 0x7f0f0016;


    public static int assets_fonts_glyphs_cormorantgaramonditalic_256511 = 0x7f0f0017;


    public static int assets_fonts_glyphs_dmsans_0255 = 0x7f0f0018;


    public static int assets_fonts_glyphs_dmsans_256511 = 0x7f0f0019;


    public static int assets_fonts_glyphs_robotocondensed_0255 = 0x7f0f001a;


    public static int assets_fonts_glyphs_robotocondensed_256511 = 0x7f0f001b;


    public static int assets_fonts_robotocondensedbold = 0x7f0f001c;


    public static int assets_fonts_robotocondensedvariable = 0x7f0f001d;


    public static int keep = 0x7f0f001e;
  }

  public static final class string {
    private string() {}


    public static int app_name = 0x7f10001d;


    public static int expo_splash_screen_resize_mode = 0x7f100056;


    public static int expo_splash_screen_status_bar_translucent = 0x7f100057;


    public static int react_native_dev_server_ip = 0x7f1000de;
  }

  public static final class style {
    private style() {}


    public static int AppTheme = 0x7f11000d;


    public static int Theme_App_SplashScreen = 0x7f110266;
  }
}
