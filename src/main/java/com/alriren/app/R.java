package com.alriren.app;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int icon = 0x7f020000;
		public static final int screen = 0x7f020001;
	}

	public static final class id {
		public static final int camera = 0x7f060001;
		public static final int container = 0x7f060000;
		public static final int landscape_rotate_instructions = 0x7f060004;
		public static final int portrait_rotate_instructions = 0x7f060003;
		public static final int record_button = 0x7f060002;
		public static final int video_timer = 0x7f060005;
	}

	public static final class layout {
		public static final int apparatus_activity_main = 0x7f030000;
		public static final int apparatus_camera = 0x7f030001;
	}

	public static final class string {
		public static final int activity_name = 0x7f050010;
		public static final int app_name = 0x7f050000;
		public static final int auto_focus = 0x7f050008;
		public static final int ffc = 0x7f050002;
		public static final int flash = 0x7f05000c;
		public static final int launch_camera_app = 0x7f050006;
		public static final int launch_full_screen = 0x7f05000d;
		public static final int launcher_name = 0x7f05000f;
		public static final int lock_to_landscape = 0x7f050005;
		public static final int mirror_ffc = 0x7f05000e;
		public static final int no_image = 0x7f05000a;
		public static final int record = 0x7f050003;
		public static final int show_zoom = 0x7f05000b;
		public static final int single_shot_mode = 0x7f050009;
		public static final int standard = 0x7f050001;
		public static final int stop = 0x7f050004;
		public static final int take_picture = 0x7f050007;
	}

	public static final class xml {
		public static final int config = 0x7f040000;
	}
}
