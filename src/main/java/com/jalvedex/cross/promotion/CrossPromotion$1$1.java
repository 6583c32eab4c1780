package com.jalvedex.cross.promotion;

final class CrossPromotion$1$1 implements CrossPromotion$ConnectedDelegate {
  private CrossPromotion$1 parent;

  CrossPromotion$1$1(CrossPromotion$1 parent) {
    this.parent = parent;
  }
  
  @Override
  public final void finished(boolean isSuccess) {

    if (isSuccess) {
      // 连接成功后发送获取虚拟ID的广播
      parent.promotion.sendBroadCast(parent.context);
    }
  }
}
