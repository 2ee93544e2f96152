package com.umeng.message.push;

public final class R {

    private R() {
    }

    /**
     * 颜色资源
     */
    public static final class color {
        private color() {
        }

        public static final int upush_notification_content_color = 2131100502; //内容
        public static final int upush_notification_title_color = 2131100503; //标题
    }

    /**
     * 控件id
     */
    public static final class id {
        private id() {
        }

        public static final int upush_notification_app_name = 2131297462;

        public static final int upush_notification_banner = 2131297463; //横幅

        public static final int upush_notification_content = 2131297464; //通知文本内容
        public static final int upush_notification_content_layout = 2131297465; //正文

        public static final int upush_notification_date = 2131297466; //时间

        public static final int upush_notification_large_iv = 2131297467; //推送大图

        public static final int upush_notification_shade_iv = 2131297468; //阴影

        public static final int upush_notification_small_icon = 2131297469;     // 通知栏小图标

        public static final int upush_notification_title = 2131297470;    //内容标题

        public static final int upush_notification_top_layout = 2131297471; //顶部部分

    }

    /**
     * 图层
     */
    public static final class layout {
        private layout() {
        }

        public static final int upush_notification_banner_layout = 2131493166; //横幅图层

        public static final int upush_notification_shade_layout = 2131493167; //阴影图层

    }

    /**
     * 字符串
     */
    public static final class string {
        private string() {
        }

        public static final int app_name = 2131886166;//应用名称

    }
}
