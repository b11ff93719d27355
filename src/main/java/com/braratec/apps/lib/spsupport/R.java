package com.braratec.apps.lib.spsupport;

 public final class R {
    public static final class attr {
		public static final int aspectRatio = 0x7f0100a5;
        public static final int svgImageSizeX = 0x7f010101;
        public static final int svgImageSizeY = 0x7f010102;
        public static final int svgTraceTime = 0x7f010103;
        public static final int svgTraceTimePerGlyph = 0x7f010104;
        public static final int svgFillStart = 0x7f010105;
        public static final int svgFillTime = 0x7f010106;
    }
    public static final class drawable {
		public static final int ic_launcher = 0x7f0200b3;
    }
    public static final class layout {
		public static final int main = 0x7f03003d;
    }
    public static final class string {
		public static final int app_name = 0x7f05006e;
    }
    public static final class styleable {
		public static final int[] AspectRatioLayout = {
			0x7f0100a5
		};
		public static final int AspectRatioLayout_aspectRatio = 0;
		public static final int[] SPView = {
			0x7f010101, 0x7f010102, 0x7f010103, 0x7f010104,
			0x7f010105, 0x7f010106
		};
		public static final int SPView_svgImageSizeX = 0;
		public static final int SPView_svgImageSizeY = 1;
		public static final int SPView_svgTraceTime = 2;
		public static final int SPView_svgTraceTimePerGlyph = 3;
		public static final int SPView_svgFillStart = 4;
		public static final int SPView_svgFillTime = 5;
    }
}
