package com.jalvedex.cross.promotion;

import android.content.Context;

import com.jalvedex.cross.internal.AppConfig;
import com.jalvedex.cross.utils.Connector;

/**
 * 
 * 填充使用的线程
 * 
 */
final class CrossPromotion$3 extends Thread {
  final CrossPromotion promotion;
  final Context context;

  CrossPromotion$3(CrossPromotion promotion, Context context) {
    this.promotion = promotion;
    this.context = context;
  }

  @Override
  public final void run() {
    // Credentials come from AppConfig as set in the constructor.
    Connector.connect(AppConfig.APP_ID, AppConfig.APP_KEY, new CrossPromotion$3$1(this));
  }
}
