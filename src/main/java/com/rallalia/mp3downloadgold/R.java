package com.rallalia.mp3downloadgold;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int custom_theme_color=0x7f050000;
    }
    public static final class drawable {
        public static final int application_exit=0x7f020000;
        public static final int ball_yellow=0x7f020001;
        public static final int bg=0x7f020002;
        public static final int black_button=0x7f020003;
        public static final int black_item=0x7f020004;
        public static final int button_black=0x7f020005;
        public static final int download=0x7f020006;
        public static final int fourshared=0x7f020007;
        public static final int go_down_blue=0x7f020008;
        public static final int green_button=0x7f020009;
        public static final int ic_launcher=0x7f02000a;
        public static final int ic_stat_gcm=0x7f02000b;
        public static final int info_rosso=0x7f02000c;
        public static final int jingle=0x7f02000d;
        public static final int logo=0x7f02000e;
        public static final int mistletoe=0x7f02000f;
        public static final int nota=0x7f020010;
        public static final int play=0x7f020011;
        public static final int quattro=0x7f020012;
        public static final int red_button=0x7f020013;
        public static final int remove=0x7f020014;
        public static final int right=0x7f020015;
        public static final int sacco=0x7f020016;
        public static final int santa=0x7f020017;
        public static final int sbg=0x7f020018;
        public static final int sbg_disabled=0x7f020019;
        public static final int sbg_messaggio=0x7f02001a;
        public static final int sbg_small=0x7f02001b;
        public static final int search=0x7f02001c;
        public static final int settings=0x7f02001d;
        public static final int stop=0x7f02001e;
    }
    public static final class id {
        public static final int a_no=0x7f080003;
        public static final int a_ok=0x7f080002;
        public static final int archivio=0x7f080021;
        public static final int bug=0x7f080025;
        public static final int cp_conferma=0x7f080006;
        public static final int cp_retype=0x7f080005;
        public static final int d_ads=0x7f080011;
        public static final int d_ascolta=0x7f080000;
        public static final int d_download=0x7f08000f;
        public static final int d_immaginetta=0x7f08000b;
        public static final int d_preview=0x7f08000e;
        public static final int d_setta=0x7f080001;
        public static final int d_titolo=0x7f08000d;
        public static final int d_versioni=0x7f08000c;
        public static final int d_web=0x7f08000a;
        public static final int dv_list=0x7f080014;
        public static final int fs_login=0x7f08001e;
        public static final int fs_password=0x7f08001c;
        public static final int fs_signup=0x7f08001d;
        public static final int fs_tv_password=0x7f08001b;
        public static final int fs_tv_username=0x7f080019;
        public static final int fs_username=0x7f08001a;
        public static final int layout_root=0x7f080013;
        public static final int logout=0x7f08002b;
        public static final int main_ad2=0x7f080016;
        public static final int main_ad3=0x7f080017;
        public static final int main_ll=0x7f080012;
        public static final int main_relative=0x7f080015;
        public static final int my_content=0x7f08001f;
        public static final int my_toolbar=0x7f080026;
        public static final int rs_immaginetta=0x7f080027;
        public static final int rs_info=0x7f080029;
        public static final int rs_titolo=0x7f080028;
        public static final int s_cambia_server=0x7f08002a;
        public static final int s_lista=0x7f080018;
        public static final int scaricate=0x7f080022;
        public static final int search=0x7f080020;
        public static final int status_icon=0x7f080007;
        public static final int status_progress=0x7f080009;
        public static final int status_text=0x7f080008;
        public static final int textView1=0x7f080004;
        public static final int tnx=0x7f080010;
        public static final int vanilla=0x7f080023;
        public static final int vota=0x7f080024;
    }
    public static final class layout {
        public static final int actions=0x7f030000;
        public static final int alert=0x7f030001;
        public static final int conferma_password=0x7f030002;
        public static final int custom_notification=0x7f030003;
        public static final int dettagli=0x7f030004;
        public static final int dialog_version=0x7f030005;
        public static final int downloads=0x7f030006;
        public static final int foursharedlogin=0x7f030007;
        public static final int main=0x7f030008;
        public static final int newversion=0x7f030009;
        public static final int row_mp3=0x7f03000a;
        public static final int suonerie=0x7f03000b;
    }
    public static final class menu {
        public static final int info=0x7f070000;
    }
    public static final class string {
        public static final int already_registered=0x7f060022;
        public static final int app_name=0x7f060000;
        public static final int archivio=0x7f060001;
        public static final int ascolta=0x7f060006;
        public static final int attendi=0x7f060012;
        public static final int buffer=0x7f06000a;
        public static final int bug_report=0x7f060032;
        public static final int caricamento=0x7f060005;
        public static final int chiudi=0x7f060016;
        public static final int choosesong=0x7f06001f;
        public static final int download_abilitato=0x7f06000e;
        public static final int download_completato=0x7f06000c;
        public static final int downloadfolder=0x7f06001c;
        public static final int empty=0x7f060019;
        public static final int error_config=0x7f060021;
        public static final int errore_connessione=0x7f06000b;
        public static final int gcm_deleted=0x7f060028;
        public static final int gcm_error=0x7f060026;
        public static final int gcm_message=0x7f060025;
        public static final int gcm_recoverable_error=0x7f060027;
        public static final int gcm_registered=0x7f060023;
        public static final int gcm_unregistered=0x7f060024;
        public static final int giascaricata=0x7f06001b;
        public static final int impostazioni=0x7f060017;
        public static final int info=0x7f060003;
        public static final int nessun_file=0x7f06000f;
        public static final int new_version=0x7f060020;
        public static final int no=0x7f060014;
        public static final int no_connessione=0x7f060011;
        public static final int ok=0x7f060015;
        public static final int options_clear=0x7f060030;
        public static final int options_exit=0x7f060031;
        public static final int options_register=0x7f06002e;
        public static final int options_unregister=0x7f06002f;
        public static final int preview=0x7f06001d;
        public static final int rate_to_enable=0x7f06001e;
        public static final int scarica=0x7f060008;
        public static final int scaricando=0x7f060009;
        public static final int scaricate=0x7f060002;
        public static final int searchwords=0x7f06001a;
        public static final int server_register_error=0x7f06002c;
        public static final int server_registered=0x7f06002a;
        public static final int server_registering=0x7f060029;
        public static final int server_unregister_error=0x7f06002d;
        public static final int server_unregistered=0x7f06002b;
        public static final int setta=0x7f060010;
        public static final int si=0x7f060013;
        public static final int stop=0x7f060007;
        public static final int tnx=0x7f06000d;
        public static final int vota=0x7f060004;
        public static final int warning=0x7f060018;
    }
    public static final class style {
        public static final int ButtonText=0x7f040000;
        public static final int CustomDialogTheme=0x7f040001;
        public static final int NotificationText=0x7f040002;
        public static final int NotificationTitle=0x7f040003;
    }
}
