/*
 * Holds an exchange result: a list of gift entries plus a tip string. Each nested entry decides
 * from its status and star values whether it can be exchanged or commented on, and which button
 * label to show. getExchangeBtText calls canComment for the exchanged case, so both depend on the
 * same two fields.
 */
package com.dk.bean;

import com.peldenix.bean.annotation.AdfJsonColumn;

import java.util.ArrayList;

public class ExchangeResult extends BaseBean {
    public ExchangeResult(String mJson) {
        super(mJson);
    }

    @AdfJsonColumn
    public ArrayList<ExchangeInfo> gift;
    @AdfJsonColumn
    public String taketip;

    public static class ExchangeInfo extends BaseBean {
        public ExchangeInfo(String mJson) {
            super(mJson);
        }

        @AdfJsonColumn
        public String lid; // Exchanid
        @AdfJsonColumn
        public String name;
        @AdfJsonColumn
        public String pic;
        @AdfJsonColumn
        public String price;
        @AdfJsonColumn
        public int sid; // Shopid
        @AdfJsonColumn
        public String giftid;
        @AdfJsonColumn
        public String comment;
        @AdfJsonColumn
        public String qrcode;
        @AdfJsonColumn
        public int ticket; // 兑换券类型
        @AdfJsonColumn
        public String xtime;
        @AdfJsonColumn
        public int status;
        @AdfJsonColumn
        public int star;
        /** 总的个数 */
        @AdfJsonColumn
        public String num;

        /**
         * 是否能做兑换操作
         */
        public boolean canDoExchange() {
            return status == 0;
        }

        /**
         * 是否能去做评论操作(只有兑换后的
         * status=1 而且没有评分过的，才能去做点评)
         */
        public boolean canComment() {
            // Commenting needs both status 1 and star 0; for example status 1 with star 3 gives
            // false, and status 0 with star 0 also gives false.
            return status == 1 ? star == 0 : false;
        }

        public String getExchangeBtText() {
            String tText = "";
            switch (status) {
                case 0: // 未兑换
                    tText = "领取";
                    break;
                case 1: // 已兑换
                    // Status 1 splits on canComment: star 0 gives the go-rate label, and any other
                    // star gives the already-rated label.
                    tText = canComment() ? "去评价"
                            : "已评价";
                    break;
                case 2: // 已过期
                    tText = "已过期";
                    break;
                // Any status other than 0, 1 or 2, negative values included, shows the same
                // expired label as status 2.
                default:
                    tText = "已过期";
                    break;
            }
            return tText;
        }
    }
}
