package com.gmail.fenyeer.puffsnow;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
        public static final int backgroundColor=0x7f010000;
        public static final int textColor=0x7f010001;
        public static final int backgroundTransparent=0x7f010002;
    }
    public static final class drawable {
        public static final int add=0x7f020000;
        public static final int bg1=0x7f020001;
        public static final int bg2=0x7f020002;
        public static final int bg3=0x7f020003;
        public static final int bg4=0x7f020004;
        public static final int bg5=0x7f020005;
        public static final int edit=0x7f020006;
        public static final int icon=0x7f020007;
        public static final int more=0x7f020008;
        public static final int save=0x7f020009;
        public static final int send=0x7f02000a;
        public static final int set=0x7f02000b;
        public static final int snow_1=0x7f02000c;
        public static final int snow_2=0x7f02000d;
        public static final int snow_3=0x7f02000e;
        public static final int snow_4=0x7f02000f;
        public static final int snow_5=0x7f020010;
        public static final int snow_6=0x7f020011;
        public static final int snow_7=0x7f020012;
        public static final int sub=0x7f020013;
    }
    public static final class id {
        public static final int adView=0x7f070001;
        public static final int add=0x7f070002;
        public static final int more=0x7f070007;
        public static final int puffView=0x7f070000;
        public static final int save=0x7f070004;
        public static final int send=0x7f070005;
        public static final int set=0x7f070006;
        public static final int sub=0x7f070003;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int menu=0x7f060000;
    }
    public static final class string {
        public static final int add=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int edit=0x7f050006;
        public static final int finger_summary_off=0x7f050011;
        public static final int finger_summary_on=0x7f050010;
        public static final int finger_title=0x7f05000f;
        public static final int mic_summary_off=0x7f05000e;
        public static final int mic_summary_on=0x7f05000d;
        public static final int mic_title=0x7f05000c;
        public static final int more=0x7f050008;
        public static final int no_sdcard=0x7f050012;
        public static final int save=0x7f050005;
        public static final int save_as_success=0x7f050013;
        public static final int send=0x7f050007;
        public static final int sensor_summary_off=0x7f05000b;
        public static final int sensor_summary_on=0x7f05000a;
        public static final int sensor_title=0x7f050009;
        public static final int set=0x7f050004;
        public static final int share=0x7f050003;
        public static final int sub=0x7f050002;
    }
    public static final class styleable {
        public static final int[] net_youmi_android_AdView = {
            0x7f010000, 0x7f010001, 0x7f010002
        };
        public static final int net_youmi_android_AdView_backgroundColor = 0;
        public static final int net_youmi_android_AdView_textColor = 1;
        public static final int net_youmi_android_AdView_backgroundTransparent = 2;
    };
    public static final class xml {
        public static final int setting=0x7f040000;
    }
}
