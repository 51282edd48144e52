package com.example.autoftpuploader;

public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f030004;
    public static int window_background = 0x7f030009;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f050006;
    public static int ic_launcher_monochrome = 0x7f050007;
    public static int ic_stat_upload = 0x7f050008;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_round = 0x7f090001;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;
    public static int notification_channel_description = 0x7f0a004b;
    public static int notification_channel_name = 0x7f0a004c;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_AutoFtpUploader = 0x7f0b000a;

    private style() {
    }
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0d0000;

    private xml() {
    }
  }
}
