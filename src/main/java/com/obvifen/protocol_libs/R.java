package com.obvifen.protocol_libs;

public final class R {

    public static final class drawable {
        public static final int qd_common_back_bg = 2130903110;
        public static final int qd_common_protocol_agree_btn_bg = 2130903111;
        public static final int qd_common_protocol_cancel_btn_bg = 2130903112;
        public static final int qd_common_protocol_dialog_l_bg = 2130903113;
        public static final int qd_common_protocol_dialog_p_bg = 2130903114;

        private drawable() {
        }
    }

    public static final class id {
        public static final int obvifen_common_protocol_agree_btn = 2130968708;
        public static final int obvifen_common_protocol_back_ly = 2130968709;
        public static final int obvifen_common_protocol_cancel_btn = 2130968710;
        public static final int obvifen_common_protocol_content_bar = 2130968711;
        public static final int obvifen_common_protocol_content_ly = 2130968712;
        public static final int obvifen_common_protocol_content_web = 2130968713;

        private id() {
        }
    }

    public static final class layout {
        public static final int qd_common_protocol_dialog = 2131034144;

        private layout() {
        }
    }

    private R() {
    }
}
