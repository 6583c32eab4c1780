package com.jalvedex.cross.promotion;

import android.content.Context;

import com.jalvedex.cross.utils.Connector;

/**
 * 
 * 填充使用的线程
 * 
 */
final class CrossPromotion$1 extends Thread {
  private String appid;
  private String appkey;
  final Context context;
  final CrossPromotion promotion;

  CrossPromotion$1(CrossPromotion promotion, String appid, String appkey,
      Context context) {
    this.promotion = promotion;
    this.appid = appid;
    this.appkey = appkey;
    this.context = context;
  }

  @Override
  public final void run() {
    // Blocks this thread, not the caller of the constructor.
    Connector.connect(appid, appkey, new CrossPromotion$1$1(this));
  }
}
