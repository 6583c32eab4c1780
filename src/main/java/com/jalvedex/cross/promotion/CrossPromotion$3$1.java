package com.jalvedex.cross.promotion;

import com.jalvedex.cross.utils.CommonUtils;

final class CrossPromotion$3$1 implements com.jalvedex.cross.promotion.CrossPromotion$ConnectedDelegate {
  private CrossPromotion$3 parent;

  CrossPromotion$3$1(CrossPromotion$3 parent) {
    this.parent = parent;
    
  }
  
  @Override
  public final void finished(boolean isSuccess) {
    if (isSuccess) {
      // Calls prepareFullScreenAD again; if the panel URL is still empty it will connect once
      // more.
      parent.promotion.prepareFullScreenAD(parent.context);
    } else {
      CommonUtils.log("Network connection failed.");
    }
  }
}
