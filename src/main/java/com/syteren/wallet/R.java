package com.syteren.wallet;

public final class R {
	private R() {
	}

	public static final class mipmap {
		public static int ic_launcher = 2131558400;
		public static int ic_launcher_round = 2131558401;
		public static int syteren_logo = 2131558402;

		private mipmap() {
		}
	}

	public static final class drawable {
		public static int ic_launcher_background = 2131230816;
		public static int ic_launcher_foreground = 2131230817;
		public static int ic_gcash = 2131230815;
		public static int ic_qrph = 2131230818;

		private drawable() {
		}
	}

	public static final class color {
		public static int ic_launcher_background = 2131099702;
		public static int nexus_background = 2131099716;
		public static int nexus_surface = 2131099717;
		public static int nexus_accent = 2131099715;

		private color() {
		}
	}

	public static final class xml {
		public static int data_extraction_rules = 2131820545;
		public static int network_security_config = 2131820546;
		public static int backup_rules = 2131820544;

		private xml() {
		}
	}

	public static final class string {
		public static int app_name = 2131623964;

		private string() {
		}
	}

	public static final class style {
		public static int Theme_SyteRen = 2131689744;
		public static int Base_Theme_SyteRen = 2131689546;

		private style() {
		}
	}
}
