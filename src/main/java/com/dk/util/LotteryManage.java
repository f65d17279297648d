package com.dk.util;

import com.dk.bean.LotteryInfo;

public class LotteryManage {

	/**
	 * A fresh result for one card: the coins won, or the no-win text when there are none.
	 */
	public static LotteryInfo getLottery(int coin, String pid) {
		return new LotteryInfo(coin > 0 ? coin + "枚金币" : "谢谢参与");
	}
}
