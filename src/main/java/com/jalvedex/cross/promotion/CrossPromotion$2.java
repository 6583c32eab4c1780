package com.jalvedex.cross.promotion;

import android.app.Activity;

import com.jalvedex.cross.internal.AppConfig;
import com.jalvedex.cross.utils.Connector;

/**
 * 
 * 填充使用的线程
 * 
 */
final class CrossPromotion$2 extends Thread {
  final CrossPromotion promotion;
  final Activity activity;
  final int showType;
  final boolean panelMode;

  CrossPromotion$2(CrossPromotion promotion, boolean mode, Activity activity, int showType) {
    this.promotion = promotion;
    this.panelMode = mode;
    this.activity = activity;
    this.showType = showType;
  }

  @Override
  public final void run() {
    // Uses the app id and key stored by the constructor.
    Connector.connect(AppConfig.APP_ID, AppConfig.APP_KEY, new CrossPromotion$2$1(this));
  }
}
